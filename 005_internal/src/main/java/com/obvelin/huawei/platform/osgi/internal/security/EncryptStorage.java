package com.obvelin.huawei.platform.osgi.internal.security;

import com.obvelin.huawei.platform.osgi.internal.RC4;
import com.obvelin.huawei.platform.osgi.internal.log.EclipseLogListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.eclipse.core.runtime.adaptor.LocationManager;
import org.eclipse.osgi.service.datalocation.Location;

public class EncryptStorage {

	private static String USER_HOME = StringConstants
			.decode("2166584234454673223013");

	private static String STORAGE = StringConstants.decode("32497644330903397");

	private static String TOOLS_STAT = StringConstants
			.decode("549850129523939642466676");

	private static String JAVA_HOME = StringConstants
			.decode("1962377779334091861349");

	private static String SECURE_KEY = StringConstants
			.decode("115392895296831387209524601");

	private static String STAT = StringConstants.decode("1937006964");

	private static Properties storage;

	private static Properties stat;

	static synchronized Properties getStorage() {
		if (storage == null) {
			try {
				storage = loadStorageFile();
			} catch (IOException e) {
				EclipseLogListener.logPlatformError(e.getMessage(), e);
			}
		}
		return storage;
	}

	protected static void saveStorageFile(Properties props) {

		File file = getStorageFile();
		FileOutputStream out = null;

		try {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			props.save(buf, ""); //$NON-NLS-1$
			byte[] byteArr = buf.toByteArray();
			RC4 cipher = new RC4(SECURE_KEY);
			byteArr = cipher.rc4(byteArr);
			out = new FileOutputStream(file);
			out.write(byteArr);
		} catch (Exception e) {
			EclipseLogListener.logPlatformError(e.getMessage(), e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					EclipseLogListener.logPlatformError(e.getMessage(), e);
				}

			}
		}
	}

	protected static Properties loadStorageFile() throws IOException {

		File file = getStorageFile();
		byte[] content = getContents(file);
		RC4 cipher = new RC4(SECURE_KEY);
		content = cipher.rc4(content);
		Properties p = new Properties();
		p.load(new ByteArrayInputStream(content));
		return p;
	}

	private static File getStorageFile() {
		return createEncryptionFile(STORAGE);

	}

	private static byte[] getContents(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream((int) file
					.length());
			byte[] buffer = new byte[512];
			int len;
			while ((len = in.read(buffer)) > 0)
				out.write(buffer, 0, len);
			out.close();
			return out.toByteArray();
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				// ignored
			}
		}
	}

	static synchronized void syncStatFile() {
		FileOutputStream out = null;

		try {

			Location location = LocationManager.getConfigurationLocation();
			File file = new File(location.getURL().getFile(), TOOLS_STAT);
			Properties prop = EncryptStorage.getStat();
			out = new FileOutputStream(file);
			prop.save(out, null); //$NON-NLS-1$
		} catch (Exception e) {
			EclipseLogListener.logPlatformError(e.getMessage(), e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					EclipseLogListener.logPlatformError(e.getMessage(), e);
				}

			}
		}
	}

	static synchronized void saveStatFile(Properties props) {
		File file = getStatFile();
		FileOutputStream out = null;

		try {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			props.save(buf, ""); //$NON-NLS-1$
			byte[] byteArr = buf.toByteArray();
			RC4 cipher = new RC4(SECURE_KEY);
			byteArr = cipher.rc4(byteArr);
			out = new FileOutputStream(file);
			out.write(byteArr);
		} catch (Exception e) {
			EclipseLogListener.logPlatformError(e.getMessage(), e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					EclipseLogListener.logPlatformError(e.getMessage(), e);
				}

			}
		}
	}

	static synchronized Properties loadStatFile() throws IOException {
		File file = getStatFile();
		byte[] content = getContents(file);
		RC4 cipher = new RC4(SECURE_KEY);
		content = cipher.rc4(content);
		Properties p = new Properties();
		p.load(new ByteArrayInputStream(content));
		return p;
	}

	private static File getStatFile() {
		return createEncryptionFile(STAT);

	}

	private static File createEncryptionFile(String fileName) {
		String javaHome = System.getProperty(JAVA_HOME);
		if (javaHome != null) {
			File file = new File(javaHome, fileName);
			try {
				if (!file.exists() && !file.createNewFile()) {
					return null;
				}
				if (file.canWrite()) {
					return file;
				}
			} catch (IOException e) {
				// fall back to the second location below
			}
		}
		String userHome = System.getProperty(USER_HOME);
		File file = new File(userHome, fileName);
		try {
			if (file.exists() || file.createNewFile()) {
				return file;
			}
		} catch (IOException e) {
			EclipseLogListener.logPlatformError(e.getMessage(), e);
			return file;
		}

		return null;
	}

	static synchronized Properties getStat() {
		if (stat == null) {
			try {
				stat = loadStatFile();
			} catch (IOException e) {
				EclipseLogListener.logPlatformError(e.getMessage(), e);
			}
		}
		return stat;
	}

	public static void saveStat(String key, String value) {
		stat.put(key, value);
	}

	static synchronized void saveStatFile() {
		saveStatFile(stat);
	}

	public static long getLongStat(String key) {
		String v = getStat(key);
		return v == null ? 0 : Long.parseLong(v);
	}

	public static String getStat(String key) {
		Properties s = EncryptStorage.getStat();
		return s.getProperty(key);
	}
}
