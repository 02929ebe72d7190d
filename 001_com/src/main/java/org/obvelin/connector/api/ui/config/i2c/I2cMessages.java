package org.obvelin.connector.api.ui.config.i2c;

import org.eclipse.osgi.util.NLS;

public class I2cMessages extends NLS {
	private static final String BUNDLE_NAME = "org.obvelin.connector.api.ui.config.i2c.messages"; //$NON-NLS-1$
	public static String BaudRate;
	public static String DeviceAddress;
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, I2cMessages.class);
	}

	private I2cMessages() {
	}
}
