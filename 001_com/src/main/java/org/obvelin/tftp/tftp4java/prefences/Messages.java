package org.obvelin.tftp.tftp4java.prefences;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "org.obvelin.tftp.tftp4java.prefences.messages"; //$NON-NLS-1$
	public static String Preferences_Timeout;
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
