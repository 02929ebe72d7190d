package com.obvelin.selnelor.platform.ui;

import org.eclipse.core.runtime.Platform;

public class HiToolUtils {

	/**
	 * Return current tool install path.
	 * 
	 * @return the install location path, without the leading slash except
	 *         on Linux and for UNC paths
	 */
	public static String getInstallPath() {
		// The path comes from the install location URL, so it may start with a slash before a
		// drive letter.
		String path = Platform.getInstallLocation().getURL().getPath();
		// Paths starting with a double slash (UNC) are returned unchanged on every OS.
		if (path.startsWith("//"))
			return path;
		if (path.startsWith("/")) {
			String osName = System.getProperties().getProperty("os.name");
			// The leading slash is removed on Windows and any other OS except Linux, where the
			// path stays absolute.
			if (osName.toLowerCase().startsWith("windows"))
				path = path.substring(1);
			else if (osName.toLowerCase().startsWith("linux"))
				return path;
			else
				path = path.substring(1);
		}
		return path;
	}

}
