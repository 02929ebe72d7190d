package org.obvelin.connector.api.i2c;

import org.eclipse.core.runtime.Platform;

public class I2cUtils {

	/**
	 * The folder the tool is installed in, ending in a slash.
	 */
	public static String getInstallPath() {
		return Platform.getInstallLocation().getURL().getPath();
	}
}
