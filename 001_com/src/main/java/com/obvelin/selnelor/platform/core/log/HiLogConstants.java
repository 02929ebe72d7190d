/*
 * String constants for logging: dotted keys naming a tool, the log level and start and end times,
 * and property names for the fields of one log record.
 */
package com.obvelin.selnelor.platform.core.log;

public class HiLogConstants {

    public static final String TOOL_SYMBOLICNAME_KEY = "tool.symbolicname"; //$NON-NLS-1$
    public static final String TOOL_NAME_KEY = "tool.name"; //$NON-NLS-1$
    public static final String LOG_LEVEL_KEY = "log.level"; //$NON-NLS-1$
	public static final String STARTTIME_KEY = "starttime";
	public static final String ENDTIME_KEY = "endtime";
	
	/**
	 * The value "record" is the same element name HiLogs binds for each entry in its list, so
	 * changing one alone makes them differ.
	 */
	public static final String RECORD_PROPERTY = "record"; //$NON-NLS-1$
	public static final String TOOL_SYMBOLICNAME_PROPERTY = "tool-symbolicName"; //$NON-NLS-1$
	public static final String TOOL_NAME_PROPERTY = "tool-name"; //$NON-NLS-1$
	public static final String LEVEL_PROPERTY = "level"; //$NON-NLS-1$
	public static final String MILLIS_PROPERTY = "millis"; //$NON-NLS-1$
	public static final String DATE_PROPERTY = "date"; //$NON-NLS-1$
	public static final String MESSAGE_PROPERTY = "message"; //$NON-NLS-1$
	public static final String EXCEPTION_PROPERTY = "exception"; //$NON-NLS-1$
	
}
