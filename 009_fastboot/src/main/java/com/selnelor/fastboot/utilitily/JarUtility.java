package com.selnelor.fastboot.utilitily;

import java.io.File;
import java.net.URISyntaxException;
import java.security.CodeSource;

/**
 * Finds the folder of the jar the command line runs from: its install folder.
 */
public class JarUtility {

	/**
	 * The folder holding the jar (or class folder) of this class; null when it cannot be known.
	 */
	public static String getJarDir() {
		CodeSource source = JarUtility.class.getProtectionDomain().getCodeSource();
		if (source == null) {
			return null;
		}
		try {
			File location = new File(source.getLocation().toURI());
			return location.isFile() ? location.getParent() : location.getPath();
		} catch (URISyntaxException e) {
			return null;
		}
	}
}
