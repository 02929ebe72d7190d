/*
 * Enforces tool licensing on a schedule. A registry properties file in the configuration area
 * holds per-tool registration codes. New codes are validated against each tool's encrypted p2 info
 * and copied into encrypted storage. run starts three tasks: a poll of the registry file's
 * modification time that triggers checkRegistryUpdate, a repeating trial check over every build
 * id, and a one-time check that encrypted bundle activator classes decrypt with a key hashed from
 * a META-INF file. Failed checks disable plugins by publishing framework events, and registry and
 * storage keys join tool id and version with SEP_STR.
 */
package com.obvelin.huawei.platform.osgi.internal.security;

import com.obvelin.huawei.platform.osgi.internal.NTP;
import com.obvelin.huawei.platform.osgi.internal.PluginToolManager;
import com.obvelin.huawei.platform.osgi.internal.RC4;
import com.obvelin.huawei.platform.osgi.internal.log.EclipseLogListener;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.eclipse.core.runtime.adaptor.LocationManager;
import org.eclipse.osgi.framework.internal.core.BundleContextImpl;
import org.eclipse.osgi.framework.internal.core.Framework;
import org.eclipse.osgi.service.datalocation.Location;
import org.osgi.framework.Bundle;

public class ToolLicenseChecker {
	/**
	 * Every String constant here comes from StringConstants.decode at class initialization, and
	 * only the field names say what each one is used for below.
	 */
	private static String EXPIRE = StringConstants.decode("111567956439653");

	private static String COUNTER = StringConstants.decode("27988572849333618");

	private static String UNLIMITED = StringConstants.decode("2166225907184315950436");

	private static String FREE = StringConstants.decode("1718773093");

	private static String SHARP_STR = StringConstants.decode("35");

	private static String com_obvelin_huawei_platform_core = StringConstants.decode("44975845576599891314511085142816151461019359216123777208932144120131455251045");

	private static String com_obvelin_huawei_platform_rcp = StringConstants.decode("175686896783593325447308926339125591644606871937983504722391187969264477040");

	private static String com_obvelin_huawei_platform_ui = StringConstants.decode("686276940560911427528550493512209342361745593507748065321840578004940137");

	private static String Platform_Tool_Name = "Platform"; //$NON-NLS-1$

	private static String BUILD_ID = StringConstants.decode("7094692702250232164");

	private static String BUILD_VER = StringConstants.decode("1816241331776060286322");

	private static String INFO = StringConstants.decode("1768842863");

	private static String CLASS = StringConstants.decode("51004554965875");

	private static String BUILD_TIME = StringConstants.decode("464957780934671400004965");

	private static String LIC_TYPE = StringConstants.decode("7811884079824597093");

	private static String LIC_KEY = StringConstants.decode("6875986606611457401");

	private static String START = StringConstants.decode("495873782388");

	private static String ELLAPSE = StringConstants.decode("28548185394803557");

	/**
	 * These event codes are passed to publishFrameworkEvent by disablePlugins: the platform code
	 * once when one of the core, ui or rcp plugin names is disabled, and the tool code for a tool
	 * not named Platform_Tool_Name.
	 */
	public static final int PLATFROM_DISABLE_EVENT = -1;

	public static final int TOOL_DISABLE_EVENT = -10;

	private static String SEP_STR = StringConstants.decode("16448");

	private static String META_INF_P2_INF = StringConstants.decode("401213019706758367787217716188376678");

	private static String SHA1 = StringConstants.decode("1397244209");

	private static String TOOLS_REG = StringConstants.decode("2147852068452889159015");
	private static String TOOL_NAME = StringConstants.decode("2147852068157609045349");

	/**
	 * Each registry entry has the key "tool SEP version" and the value "time SEP code". An entry
	 * without the separator throws on parts[1], and the catch below then ends the whole pass, so
	 * later entries wait for the next file change.
	 */
	static void checkRegistryUpdate() {
		try {
			Properties props = initRegistry();
			Set<Object> keys = props.keySet();
			for (Object obj : keys) {
				String key = (String) obj;
				String value = props.getProperty(key);
				String[] parts = key.split(SEP_STR);
				String tool = parts[0];
				String version = parts[1];
				parts = value.split(SEP_STR);
				String regTime = parts[0];
				String regCode = parts[1];
				// Only entries that storage does not already report are validated and saved, so an
				// unchanged registry causes no rewrites.
				if (isNewRegisterCode(tool, version)) {
					updateRegisterCode(tool, version, regTime, regCode);
				}
			}
		} catch (Exception e) {
			EclipseLogListener.logPlatformError(e.getMessage(), e);
		}
	}

	/**
	 * Validates the code against the tool's INFO property and, on success, stores the code, the
	 * info and the two halves of the fourth decrypted field in encrypted storage.
	 */
	private static void updateRegisterCode(String tool, String version, String regTime, String regCode) {
		PluginToolManager manager = PluginToolManager.getInstance();
		Map<String, String> props = manager.getP2Properties(tool + SEP_STR + version);
		String info = props.get(INFO);
		String[] code = validateLicense(tool, version, info, regCode);
		if (code == null) {
			return;
		}
		// The fourth field is split on '='; a field "a=b" stores "a" then "b", while a field
		// without '=' throws here and is logged by checkRegistryUpdate's catch.
		String[] condition = code[3].split("=");
		Properties storage = EncryptStorage.getStorage();
		storage.put(tool + SEP_STR + version, regCode + SEP_STR + info + SEP_STR + condition[0] + SEP_STR + condition[1]);
		EncryptStorage.saveStorageFile(storage);
	}

	public static void run() {
		TaskRunner runner = TaskRunner.getInstance();
		runner.launchRepeat(new Runnable() {
			// This starts at 0, and File.lastModified also returns 0 for a missing file, so a
			// registry file that never exists never triggers a check, while an existing one
			// triggers one on the first run.
			long lastModified;

			public void run() {
				Location location = LocationManager.getConfigurationLocation();
				File regFile = new File(location.getURL().getFile(), TOOLS_REG);
				long last = regFile.lastModified();
				if (last != lastModified) {
					lastModified = last;
					checkRegistryUpdate();
				}
			}

		}, 1 * 60 * 1000, 5 * 1000);
		runner.launchRepeat(new Runnable() {
			public void run() {
				checkTrialExpire();
			}
		}, 0, 20 * 1000);
		runner.launchOnce(new Runnable() {
			public void run() {
				validateP2Info();
			}
		}, 10 * 1000);
	}

	/**
	 * For each bundle with an activator header, reads the activator's class file and skips it when
	 * it is plain. Otherwise the bundle is disabled unless the content decrypts using the hash of
	 * the bundle's META_INF_P2_INF file. A null class stream returns at once, so the remaining
	 * bundles are not checked in that pass.
	 */
	protected static void validateP2Info() {
		PluginToolManager manager = PluginToolManager.getInstance();
		Bundle[] bundles = manager.getBundles();
		for (Bundle b : bundles) {
			String activator = (String) b.getHeaders().get(BUNDLE_ACTIVATOR);
			if (activator == null) {
				continue;
			}
			// An activator "a.b.C" becomes the bundle path "a/b/C" followed by the CLASS suffix.
			String c = activator.replace('.', '/') + CLASS;
			InputStream stream = manager.getBundleFileStream(b, c);
			if (stream == null) {
				return;
			}
			byte[] content = readClassFile(stream);
			if (content == null) {
				continue;
			}
			stream = manager.getBundleFileStream(b, META_INF_P2_INF);
			if (null == stream) {
				manager.disable(b);
			} else {
				// decrypt the file
				boolean success = decryptFile(content, stream);
				if (!success) {
					manager.disable(b);
				}
			}
		}
	}

	/**
	 * Decrypts the content with the hash of the stream as RC4 key and checks
	 * that the result starts with the class file magic number.
	 */
	private static boolean decryptFile(byte[] content, InputStream stream) {
		// Only the first four decrypted bytes are compared, and any failure in hashing or
		// decryption is printed and reported as false, so the bundle gets disabled.
		try {
			MessageDigest sha1 = MessageDigest.getInstance(SHA1);
			byte[] hash = calculateHash(sha1, stream);
			RC4 rc4 = new RC4(hash);
			byte[] buf = rc4.rc4(content);
			if ((buf[0] & 0xFF) == 0xCA && (buf[1] & 0xFF) == 0xFE && (buf[2] & 0xFF) == 0xBA && (buf[3] & 0xFF) == 0xBE) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Obtain a hash value of the stream's bytes
	 * 
	 * @param algorithm
	 *            Message digest algorithm
	 * @param input
	 *            Stream to read, closed afterwards
	 * @return Hash value of the input's bytes
	 * @throws Exception
	 */
	public static byte[] calculateHash(MessageDigest algorithm, InputStream input) throws Exception {
		// The whole stream is consumed one byte at a time to feed the digest. The input is closed
		// in every case, and a read failure returns null instead of throwing.
		try {
			BufferedInputStream bis = new BufferedInputStream(input);
			// Pass the bytes read from the stream to the message digest
			// algorithm via the MessageDigest.update() method
			DigestInputStream dis = new DigestInputStream(bis, algorithm);
			// Read the whole stream to feed the digest
			while (dis.read() != -1)
				;
			// MessageDigest.digest() method is called to compute the digest
			byte[] hash = algorithm.digest();
			return hash;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			close(input);
		}
	}

	private static void close(InputStream in) {
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Returns bytes only for a stream whose first four bytes are present and are not the class
	 * magic, meaning content to be decrypted. A short first read, a plain class file or any
	 * exception gives null, and the stream is always closed.
	 */
	private static byte[] readClassFile(InputStream stream) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream(8192);
			byte[] buf = new byte[4];
			int read;
			read = stream.read(buf);
			if (read != buf.length) {
				// not class file.
				return null;
			} else if ((buf[0] & 0xFF) == 0xCA && (buf[1] & 0xFF) == 0xFE && (buf[2] & 0xFF) == 0xBA && (buf[3] & 0xFF) == 0xBE) {
				// plain, unencrypted class file
				return null;
			} else {
				// The four header bytes are kept so that decryption starts at the beginning of the
				// file.
				out.write(buf);
				buf = new byte[1024];
				while (read > 0) {
					read = stream.read(buf);
					if (read > 0) {
						out.write(buf, 0, read);
					}
				}
			}
			byte[] classBytes = out.toByteArray();
			return classBytes;
		} catch (Exception e) {
			// not class file.
			return null;
		} finally {
			close(stream);
		}
	}

	private static boolean isNewRegisterCode(String tool, String version) {
		Properties storage = EncryptStorage.getStorage();
		if (storage.contains(tool + SEP_STR + version)) {
			return false;
		}
		return true;
	}

	private static String BUNDLE_ACTIVATOR = StringConstants.decode("88338785475672371835552635359350517618");

	/**
	 * Loads the registry once and checks each build id; the wrapper logs per tool, so one failing
	 * tool does not stop the others.
	 */
	static void checkTrialExpire() {
		Properties registry = initRegistry();
		PluginToolManager manager = PluginToolManager.getInstance();
		Set<String> buildIds = manager.getBuildIds();
		for (String toolKey : buildIds) {
			updateTrialState(registry, manager, toolKey);
		}
	}

	/**
	 * Passes containsEqual as false, so a limit that is exactly reached does not disable the tool
	 * on this path.
	 */
	public static void updateTrialState(Properties registry, PluginToolManager manager, String toolKey) {
		try {
			updateTrialState(registry, manager, toolKey, false);
		} catch (Exception e) {
			EclipseLogListener.logPlatformError(e.getMessage(), e);
		}
	}

	/**
	 * Disables the tool's plugins if its license or trial is no longer valid.
	 */
	public static void updateTrialState(Properties registry, PluginToolManager manager, String toolKey, boolean containsEqual) {
		Map<String, String> props = manager.getP2Properties(toolKey);
		if (props != null) {
			String buildId = props.get(BUILD_ID);
			String ver = props.get(BUILD_VER);
			String info = props.get(INFO);
			String toolName = props.get(TOOL_NAME);
			String licType = decodeLicType(props);
			if (TestBuildUtils.isTestBuild(props)) {
				return;
			}
			if (UNLIMITED.equalsIgnoreCase(licType)) {
				if (!validateUnlimited(buildId, ver, info)) {
					disablePlugins(props.get(TOOL_PLUGINS), toolName);
				}
				return;
			}
			String value = registry.getProperty(buildId + SEP_STR + ver);
			if (value == null) {
				if (licType.length() > 0) {
					checkTrialExpire(licType, props.get(TOOL_PLUGINS), toolName, containsEqual);
				}
			} else {
				String[] parts = value.split(SEP_STR);
				// The second field of the registry value is the code, matching the layout read in
				// checkRegistryUpdate.
				String regCode = parts[1];
				if (validateLicense(buildId, ver, info, regCode) == null) {
					disablePlugins(props.get(TOOL_PLUGINS), toolName);
				}
			}
		}
	}

	/**
	 * The license type is "cond:limit"; a value without ':' throws on parts[1], which the
	 * two-argument wrapper logs. An unknown condition disables the plugins outright.
	 */
	private static void checkTrialExpire(String licType, String plugins, String toolName, boolean containsEqual) {
		String[] parts = licType.split(":");
		String cond = parts[0];
		String limit = parts[1];
		if (cond.equals(EXPIRE)) {
			if (NTP.getCurrentInternetTime() > Long.parseLong(limit)) {
				disablePlugins(plugins, toolName);
			} else {
				Long limitValue = Long.parseLong(limit);
				// Reaching the limit exactly disables only when containsEqual is true, which turns
				// the strict greater-than into greater-or-equal.
				if (NTP.getCurrentInternetTime() == limitValue && containsEqual) {
					disablePlugins(plugins, toolName);
				}
			}
		} else if (cond.equals(COUNTER)) {
			long count = maxLongStat(plugins, COUNTER);
			if (count > Long.parseLong(limit)) {
				disablePlugins(plugins, toolName);
			} else {
				Long limitValue = Long.parseLong(limit);
				if (count == limitValue && containsEqual) {
					disablePlugins(plugins, toolName);
				}
			}
		} else if (cond.equals(ELLAPSE)) {
			long seconds = 0;
			long start = maxLongStat(plugins, START);
			if (start != 0l) {
				// With a stored start of 10000 and a current time of 70000, seconds is 60; with
				// limit "100" and a stored ELLAPSE of 30, remaining is 10, so nothing is disabled.
				// A start of 0 counts no running time.
				seconds = (NTP.getCurrentInternetTime() - start) / 1000l;
			}
			double remaining = Double.parseDouble(limit) - maxLongStat(plugins, ELLAPSE) - seconds;
			if (remaining <= 0) {
				disablePlugins(plugins, toolName);
			}
		} else {
			disablePlugins(plugins, toolName);
		}
	}

	/**
	 * Takes the largest stored stat over the ';'-separated plugins, keyed "name SEP version SEP
	 * field". Plugins without a bundle are skipped, and the result is 0 when none is found; stats
	 * 3 and 7 give 7.
	 */
	static long maxLongStat(String plugins, String field) {
		PluginToolManager manager = PluginToolManager.getInstance();
		long max = 0l;
		String[] pArray = plugins.split(";");
		for (String plugin : pArray) {
			Bundle bundle = manager.getBundle(plugin);
			if (bundle != null) {
				String name = bundle.getSymbolicName();
				String version = bundle.getVersion().toString();
				String key = name + SEP_STR + version + SEP_STR + field;
				long stat = EncryptStorage.getLongStat(key);
				if (stat > max) {
					max = stat;
				}
			}
		}
		return max;
	}

	/**
	 * The RC4 key is LIC_KEY concatenated with the BUILD_TIME property, applied to the
	 * Base64-decoded LIC_TYPE and read in the platform's file.encoding. A missing property or any
	 * error returns "", which updateTrialState treats as having no trial condition.
	 */
	static String decodeLicType(Map<String, String> props) {
		String lic = props.get(LIC_TYPE);
		String time = props.get(BUILD_TIME);
		try {
			if (lic == null || time == null) {
				return "";
			}
			RC4 cipher = new RC4(LIC_KEY + time);
			byte[] content = cipher.rc4(Base64.decode(lic));
			String text = new String(content, System.getProperty("file.encoding"));
			return text;
		} catch (Exception e) {
			EclipseLogListener.logPlatformError(e.getMessage(), e);
			return "";
		}
	}

	/**
	 * The key is the MD5 of the code's bytes. The decrypted INFO, split on SHARP_STR, must start
	 * with a hex field equal to 987654321 followed by the matching id and version. All fields are
	 * returned so that updateRegisterCode can read the fourth; any parse or decrypt failure is
	 * logged and gives null.
	 */
	private static String[] validateLicense(String id, String ver, String info, String regCode) {
		try {
			byte[] key = Encrypter.encodeMD5(regCode.getBytes(System.getProperty("file.encoding")));
			byte[] cryptData = Base64.decode(info);
			byte[] outputData = Encrypter.decrypt(cryptData, key);
			String text = new String(outputData, System.getProperty("file.encoding"));
			String[] parts = text.split(SHARP_STR);
			if (987654321L != Long.parseLong(parts[0], 16)) {
				return null;
			}
			if (!id.equals(parts[1]) || !ver.equals(parts[2])) {
				return null;
			}
			return parts;
		} catch (Exception e) {
			EclipseLogListener.logPlatformError(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Uses the same layout as validateLicense, but the key comes from id, version and FREE joined
	 * by SHARP_STR, so no registration code is needed. The fourth field must equal UNLIMITED
	 * exactly, which is case-sensitive unlike the equalsIgnoreCase check in updateTrialState.
	 */
	private static boolean validateUnlimited(String id, String ver, String info) {
		try {
			String pass = id + SHARP_STR + ver + SHARP_STR + FREE;
			byte[] key = Encrypter.encodeMD5(pass.getBytes(System.getProperty("file.encoding")));
			byte[] cryptData = Base64.decode(info);
			byte[] content = Encrypter.decrypt(cryptData, key);
			String text = new String(content, System.getProperty("file.encoding"));
			String[] parts = text.split(SHARP_STR);
			if (987654321L != Long.parseLong(parts[0], 16)) {
				return false;
			}
			if (!id.equals(parts[1]) || !ver.equals(parts[2])) {
				return false;
			}
			if (!UNLIMITED.equals(parts[3])) {
				return false;
			}
			return true;
		} catch (Exception e) {
			EclipseLogListener.logPlatformError(e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Disabling is only signalled: the framework comes from the first bundle with a context, and
	 * the platform event is published at most once with the bundle that matched. The tool event
	 * carries the last bundle of the list and an exception holding the tool name. The log entry is
	 * written whenever a tool name is given.
	 */
	private static void disablePlugins(String str, String toolName) {
		try {
			PluginToolManager manager = PluginToolManager.getInstance();
			String[] pArray = str.split(";");
			boolean disabledPlatform = false;
			Framework framework = null;
			Bundle bundle = null;
			for (String plugin : pArray) {
				bundle = manager.getBundle(plugin);
				if (framework == null && bundle.getBundleContext() != null) {
					framework = ((BundleContextImpl) bundle.getBundleContext()).getFramework();
				}
				if ((plugin.equals(com_obvelin_huawei_platform_core) || plugin.equals(com_obvelin_huawei_platform_ui) || plugin
						.equals(com_obvelin_huawei_platform_rcp)) && !disabledPlatform) {
					disabledPlatform = true;
					framework.publishFrameworkEvent(PLATFROM_DISABLE_EVENT, bundle, null);
				}
			}
			if (toolName != null) {
				if (!toolName.equals(Platform_Tool_Name) && framework != null) {
					framework.publishFrameworkEvent(TOOL_DISABLE_EVENT, bundle, new Exception(toolName));
				}
				EclipseLogListener.logPlatformInfo(toolName + " : " + "Auto disabled by platform license checking.");
			}
		} catch (Exception e) {
			EclipseLogListener.logPlatformError(e.getMessage(), e);
		}
	}

	/**
	 * Synchronized so the scheduled tasks and other callers load the file one at a time. A missing
	 * file is created empty and loaded; if it neither exists nor can be created, null is returned.
	 * On an IOException the error is logged and whatever was loaded so far is returned.
	 */
	public synchronized static Properties initRegistry() {
		Properties props = new Properties();

		FileInputStream in = null;
		try {
			Location location = LocationManager.getConfigurationLocation();
			File regFile = new File(location.getURL().getFile(), TOOLS_REG);
			if (regFile.exists() || regFile.createNewFile()) {
				in = new FileInputStream(regFile);
				props.load(in);
				in.close();
				return props;
			}
			return null;
		} catch (IOException e) {
			EclipseLogListener.logPlatformError(e.getMessage(), e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return props;
	}

	private static String TOOL_PLUGINS = StringConstants.decode("36034978083527504076355497587");

}
