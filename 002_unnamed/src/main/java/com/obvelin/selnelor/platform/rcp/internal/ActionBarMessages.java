/*
 * Holds localized UI strings. Each public static field is filled, at class load, with the value
 * whose key in the messages bundle matches the field's name.
 */
package com.obvelin.selnelor.platform.rcp.internal;

import org.eclipse.osgi.util.NLS;

public class ActionBarMessages extends NLS {
	/**
	 * Names messages.properties in this package; locale variants of that file are picked per
	 * locale.
	 */
	private static final String BUNDLE_NAME = "com.obvelin.selnelor.platform.rcp.internal.messages"; //$NON-NLS-1$

	/**
	 * The fields stay public, static and non-final because NLS assigns them by reflection.
	 * Renaming a field means renaming its key in the bundle too.
	 */
	public static String OpenTerminalError;
	public static String OpenTFTPError;
	public static String ActionBarAdvisorHack_0;
	public static String ActionBarAdvisorHack_1;
	public static String ActionBarAdvisorHack_10;
	public static String ActionBarAdvisorHack_11;
	public static String ActionBarAdvisorHack_12;
	public static String ActionBarAdvisorHack_13;
	public static String ActionBarAdvisorHack_14;
	public static String ActionBarAdvisorHack_15;
	public static String ActionBarAdvisorHack_2;
	public static String ActionBarAdvisorHack_3;
	public static String ActionBarAdvisorHack_4;
	public static String ActionBarAdvisorHack_5;
	public static String ActionBarAdvisorHack_6;
	public static String ActionBarAdvisorHack_7;
	public static String ActionBarAdvisorHack_8;
	public static String ActionBarAdvisorHack_9;
	public static String ActionBarAdvisorHack_16;
	public static String ActionBarAdvisorHack_17;
	public static String ActionBarAdvisorHack_18;
	public static String ActionBarAdvisorHack_19;
	public static String ActionBarAdvisorHack_191;
	public static String ActionBarAdvisorHack_20;
	public static String ActionBarAdvisorHack_21;
	public static String ActionBarAdvisorHack_22;
	public static String ActionBarAdvisorHack_23;
	public static String ActionBarAdvisorHack_Connect;
	public static String ActionBarAdvisorHack_Disconnect;
	public static String ActionBarAdvisorHack_ConnectionManager;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, ActionBarMessages.class);
	}

	/**
	 * Private so the class is used only through its static fields.
	 */
	private ActionBarMessages() {

	}
}
