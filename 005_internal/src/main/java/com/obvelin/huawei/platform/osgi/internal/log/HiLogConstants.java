package com.obvelin.huawei.platform.osgi.internal.log;

public class HiLogConstants {

	public static final String TOOL_SYMBOLICNAME_KEY = "tool.symbolicname";

	public static final String LOG_LEVEL_KEY = "log.level";

	public static final String STARTTIME_KEY = "starttime";

	public static final String ENDTIME_KEY = "endtime";

	public static final String RECORD_PROPERTY = "record";

	public static final String TOOL_SYMBOLICNAME_PROPERTY = "tool-symbolicName";

	public static final String TOOL_NAME_PROPERTY = "tool-name";

	public static final String LEVEL_PROPERTY = "level";

	public static final String MILLIS_PROPERTY = "millis";

	public static final String DATE_PROPERTY = "date";

	public static final String MESSAGE_PROPERTY = "message";

	public static final String EXCEPTION_PROPERTY = "exception";

}
