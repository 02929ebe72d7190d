package org.obvelin.preferences;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "org.obvelin.preferences.messages"; //$NON-NLS-1$
	public static String HiBurn_Whether_to_save_partitions;
	public static String HiBurn_Whether_to_save_emmc_partitions;
	public static String PreferencePage_InstallKOCommand;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
