package com.obvelin.selnelor.platform.ui.internal;

import com.obvelin.selnelor.platform.core.PlatformCoreActivator;
import com.obvelin.selnelor.platform.ui.PlatformUIActivator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.service.datalocation.Location;

/**
 * Reads and rewrites key/value settings in configuration/config.ini under the install location.
 * Failures are logged, never thrown.
 */
public class IniUtils {
	public final static String NL_KEY = "osgi.nl";
	public final static String DEFAULT_ECLIPSE_INI = "eclipse.ini";
	public final static String DEFAULT_ECLIPSE_CONFIG_INI = "config.ini";

	/**
	 * Find the file configuration/config.ini under the install location.
	 * <code>null</code> if it is not found.
	 * 
	 * @return File
	 */
	public static File findConfigFile() {
		Location location = Platform.getInstallLocation();
		// Uses only the path part of the install URL, so the location is assumed to be a file URL.
		String sLocation = location.getURL().getFile();
		File folder = new File(sLocation);
		if (folder.exists()) {
			File configFile = new File(folder, "configuration"
					+ File.separator + DEFAULT_ECLIPSE_CONFIG_INI);
			if (configFile.exists()) {
				return configFile;
			}
		}
		return null;
	}

	/**
	 * Update the value of key in the file config.ini
	 * 
	 * @param key
	 *            String
	 * @param value
	 *            String
	 */
	public static void updateIniConfiguration(String key, String value) {
		File file = IniUtils.findConfigFile();
		// When config.ini is absent the update is silently dropped; the file is never created.
		if (file != null && file.exists()) {
			updateSetting(file, key, value);
		}
	}

	/**
	 * Get the value of key in the file config.ini. "" if it not found.
	 * 
	 * @param key
	 * @return String
	 */
	public static String getIniConfiguration(String key) {
		File file = IniUtils.findConfigFile();
		if (file != null && file.exists()) {
			return getSetting(file, key);
		}
		// The empty string doubles as "not found" and "no file". Callers check its length rather
		// than null.
		return "";
	}

	/**
	 * Get the value of key from file .
	 * "" if it not found.
	 * @param file
	 * @param key
	 * @return
	 */
	public static String getSetting(File file, String key) {
		FileInputStream fis = null;
		String value = "";
		try {
			fis = new FileInputStream(file);
			Properties properties = new Properties();
			properties.load(fis);
			// Any read error also yields "", because value keeps its initial empty string.
			if (properties.get(key) != null) {
				value = String.valueOf(properties.get(key));
			}
		} catch (Exception e) {
			PlatformCoreActivator.getLogger(PlatformUIActivator.getDefault())
					.logError(e.getMessage(), e);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					PlatformCoreActivator.getLogger(
							PlatformUIActivator.getDefault()).logError(
							e.getMessage(), e);
				}
			}
		}
		return value;
	}

	
	/**
	 * Update the value for the key which it exists. Or add in new key.
	 * @param file
	 * @param key
	 * @param value
	 */
	public static void updateSetting(File file, String key, String value) {
		FileInputStream fis = null;
		Properties properties = null;
		try {
			fis = new FileInputStream(file);
			properties = new Properties();
			properties.load(fis);
			properties.put(key, value);
		} catch (Exception e) {
			PlatformCoreActivator.getLogger(PlatformUIActivator.getDefault())
					.logError(e.getMessage(), e);
			// Returns before writing so a failed or partial load never overwrites the file.
			return;
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
				PlatformCoreActivator.getLogger(PlatformUIActivator.getDefault())
				.logError(e.getMessage(), e);
				// A failed close also aborts the write, even though the load succeeded.
				return;
			}
		}
		// After put the map holds at least one entry, so this only guards the null case.
		if (properties != null && properties.size() > 0) {
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(file);
				properties.store(fos, null);
			} catch (Exception e) {
				PlatformCoreActivator.getLogger(
						PlatformUIActivator.getDefault()).logError(
						e.getMessage(), e);
			} finally {
				try {
					if (fos != null) {
						fos.close();
					}
				} catch (IOException e) {
					PlatformCoreActivator.getLogger(
							PlatformUIActivator.getDefault()).logError(
							e.getMessage(), e);
				}
			}
		}
	}
}
