/*
 * Holds localized strings that NLS fills from the messages properties bundle when the class is
 * first loaded.
 */
package com.obvelin.selnelor.platform.core;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
 
	private static final String BUNDLE_NAME = "com.obvelin.selnelor.platform.core.messages"; //$NON-NLS-1$
	/**
	 * Each public static field is set from the bundle key with the same name.
	 */
	public static String JaxbUtils_1;
	public static String JaxbUtils_0;
	public static String AllChips;
	public static String PlatformCoreActivator_0;
	public static String PlatformCoreActivator_1;
	public static String ToolManager_0;
	public static String ToolManager_1;
	
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}

	 
}
