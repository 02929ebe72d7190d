/*
 * Holds localized strings for the console save action; the static block has NLS fill each public
 * static String field from the bundle named by BUNDLE_NAME, matching field names to keys.
 */
package org.obvelin.console.tools;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "org.obvelin.console.tools.messages"; //$NON-NLS-1$
	public static String ViewSaveActionDelegate_confirm;
	public static String ViewSaveActionDelegate_console_Warning;
	public static String ViewSaveActionDelegate_fileExists;
	public static String ViewSaveActionDelegate_noContent;
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
