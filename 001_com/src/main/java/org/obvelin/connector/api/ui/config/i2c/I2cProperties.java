package org.obvelin.connector.api.ui.config.i2c;

import java.util.Arrays;
import java.util.List;

/**
 * The choices and defaults of the I2C settings, the same as the burner's I2C preferences.
 */
public class I2cProperties {

	private static final List<String> BAUD_RATES = Arrays.asList("1000K", "900K", "800K", "700K", "600K", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			"500K", "400K", "300K", "200K", "115200", "100K", "50K"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$

	public List<String> getBaudRateTable() {
		return BAUD_RATES;
	}

	public String getDefaultBaudRate() {
		return "900K"; //$NON-NLS-1$
	}

	public String getfDeviceAddress() {
		return "0x38"; //$NON-NLS-1$
	}
}
