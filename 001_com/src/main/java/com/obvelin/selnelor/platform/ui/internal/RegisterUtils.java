/*
 * Manages per-tool license registration and trial limits. A registration code is accepted when it
 * decrypts the tool's "info" property to a marker, build id and version that match. Accepted codes
 * are stored with a timestamp in a shared, lazily loaded Properties that mirrors "tools.reg" in
 * the configuration area. The expiry and warning checks always skip test builds and unlimited
 * licenses first. A registered tool is then judged by its stored code, and an unregistered one by
 * the trial time left. That time comes from the decoded lic.type and usage counters that are
 * reread from "tools.stat" on each call.
 */
package com.obvelin.selnelor.platform.ui.internal;

import com.obvelin.huawei.platform.osgi.internal.RC4;
import com.obvelin.huawei.platform.osgi.internal.security.Base64;
import com.obvelin.huawei.platform.osgi.internal.security.Encrypter;
import com.obvelin.selnelor.platform.core.PlatformCoreActivator;
import com.obvelin.selnelor.platform.core.ToolDescriptor;
import com.obvelin.selnelor.platform.ui.Messages;
import com.obvelin.selnelor.platform.ui.PlatformUIActivator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.internal.runtime.Activator;
import org.eclipse.osgi.service.datalocation.Location;
import org.eclipse.ui.WorkbenchEncoding;
import org.osgi.framework.Bundle;

@SuppressWarnings("restriction")
public class RegisterUtils {

	private static Properties registry;
	// formatted values are parsed back with Float.parseFloat, so the separator must be '.'
	private static DecimalFormat ellapseTimeFormat = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.ROOT));

	/**
	 * This is synchronized so that concurrent first calls load the file only once. If loading
	 * returns null the field stays null, and the next call tries again.
	 */
	static synchronized Properties getRegistry() {
		if (registry == null) {
			registry = initRegistry();
		}
		return registry;
	}

	static String decrypt(String text, String password) throws Exception {
		// The key is derived from the password bytes through Encrypter.encodeMD5. The same
		// workbench encoding is used to turn the decrypted bytes back into text.
		byte key[] = Encrypter.encodeMD5(password.getBytes(WorkbenchEncoding.getWorkbenchDefaultEncoding()));
		// Any Base64 or decrypt failure propagates as an exception, and every caller treats that
		// as an invalid code.
		byte[] cryptData = Base64.decode(text);
		byte[] outputData = Encrypter.decrypt(cryptData, key);
		String outputStr = new String(outputData, WorkbenchEncoding.getWorkbenchDefaultEncoding());
		return outputStr;
	}

	public static boolean registerCode(String tool, String version, String info, String code) {
		String text = "";
		try {
			text = decrypt(info, code);
			// The plaintext must read "marker#tool#version". Too few fields throw
			// ArrayIndexOutOfBoundsException, which the catch below turns into false.
			String v[] = text.split("#");
			// The first field, parsed as hex, must equal this constant. A wrong code usually
			// yields text that fails here or throws NumberFormatException.
			if (987654321L != Long.parseLong(v[0], 16)) {
				return false;
			}
			if (!tool.equals(v[1]) || !version.equals(v[2])) {
				return false;
			}
		} catch (Exception e1) {
			return false;
		}

		Properties reg = getRegistry();
		// This replaces any earlier registration for the same tool and version. getRegisterDate
		// reads the prefix of the value and getRegisterCode reads the suffix.
		reg.put(tool + "@@" + version, System.currentTimeMillis() + "@@" + code);
		
		File regFile = getRegistryFile();

		FileOutputStream out = null;
		try {
			out = new FileOutputStream(regFile);
			reg.save(out, "");
			// Closing inside the try means a failing flush is logged and yields false instead of
			// true.
			out.close();
			return true;
		} catch (IOException e) {
			PlatformCoreActivator.getLogger(PlatformUIActivator.getDefault()).logError(e.getMessage(), e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}

		// This is reached only when writing failed. The in-memory registry still holds the new
		// entry.
		return false;
	}

	/**
	 * Returns registration code for specified tool descriptor, null if not
	 * registered
	 */
	public static String getRegisterCode(ToolDescriptor tool) {
		return getRegisterCode(tool.getProperties());
	}

	public static String getRegisterCode(Map<String, String> properties) {
		String id = properties.get("build.id");
		String ver = properties.get("build.ver");
		Properties reg = getRegistry();
		Object time_code = reg.get(id + "@@" + ver);
		
		if (time_code == null) {
			return null;
		}

		String timeCode = (String) time_code;
		// The check needs a non-empty timestamp before the first "@@". A value without a
		// separator, or one that starts with it, gives null.
		if (timeCode.indexOf("@@") > 0) {
			// Everything after the first "@@" is returned, so "123@@ABC" yields "ABC".
			String key = timeCode.substring(timeCode.indexOf("@@") + 2);
			return key;
		}

		return null;
	}

	/**
	 * Returns null when the platform has no configuration location.
	 */
	private static File getRegistryFile() {
		// the registry file lives in the configuration area
		Activator activator = Activator.getDefault();
		Location localConfig = activator.getConfigurationLocation();
		if (localConfig == null){
			return null;
		}
		File regFile = new File(localConfig.getURL().getFile(), "tools.reg");
		return regFile;
	}

	/**
	 * Works the same way as initRegistry but for the statistics file. Nothing is cached, so each
	 * call rereads the file.
	 */
	private static synchronized Properties initStat() {
		FileInputStream in = null;
		try {
			File regFile = getStatFile();
			// An empty file is created on first use so that the load below succeeds. If creation
			// fails the method returns null.
			if (regFile != null && !regFile.exists()) {
				if (!regFile.createNewFile()) {
					return null;
				}
			}

			Properties p = new Properties();
			in = new FileInputStream(regFile);
			p.load(in);
			in.close();

			return p;
		} catch (IOException e) {
			PlatformCoreActivator.getLogger(PlatformUIActivator.getDefault()).logError(e.getMessage(), e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}
	
	private static File getStatFile() {
		// the statistics file lives in the configuration area
		Activator activator = Activator.getDefault();
		Location localConfig = activator.getConfigurationLocation();
		if (localConfig == null){
			return null;
		}
		
		File regFile = new File(localConfig.getURL().getFile(), "tools.stat");
		return regFile;
	}

	/**
	 * Creates an empty "tools.reg" if it is missing, then loads it. Returns null when creation
	 * fails or an IOException is logged.
	 */
	private static synchronized Properties initRegistry() {
		FileInputStream in = null;
		try {
			File regFile = getRegistryFile();
			if (regFile != null && !regFile.exists()) {
				if (!regFile.createNewFile()) {
					return null;
				}
			}

			Properties p = new Properties();
			in = new FileInputStream(regFile);
			p.load(in);
			in.close();

			return p;
		} catch (IOException e) {
			PlatformCoreActivator.getLogger(PlatformUIActivator.getDefault()).logError(e.getMessage(), e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	public static boolean registerCode(Map<String, String> properties, String code) {
		// Test builds and unlimited licenses accept any code without storing anything.
		if (TestBuildUtils.isTestBuild(properties)) {
			return true;
		}

		if (isUnlimited(properties)) {
			return true;
		}

		String id = properties.get("build.id");
		String ver = properties.get("build.ver");
		String info = properties.get("info");
		return registerCode(id, ver, info, code);
	}

	/**
	 * Return true if the tool is configured as unlimited usage
	 */
	public static boolean isUnlimited(Map<String, String> properties) {
		String lic = properties.get("lic.type");
		String time = properties.get("build.time");
		if (lic == null) {
			return false;
		}

		try {
			// The RC4 key is a fixed prefix plus build.time. A missing time is concatenated as
			// "null". The decrypted text is then compared to "unlimited" ignoring case.
			RC4 r = new RC4("_lic_key" + time);

			byte[] content = r.rc4(Base64.decode(lic));
			String text = new String(content, WorkbenchEncoding.getWorkbenchDefaultEncoding());

			if (!"unlimited".equalsIgnoreCase(text))
				return false;

			return true;
		} catch (Exception e) {
			PlatformCoreActivator.getLogger(PlatformUIActivator.getDefault()).logError(e.getMessage(), e);
		}

		return false;
	}

	/**
	 * Returns license type (counter, ellapse, unlimited, etc.) associated with
	 * the properties.
	 * 
	 * @return license type
	 */
	public static String decodeLicType(Map<String, String> map) {
		// This is the same decoding as isUnlimited, but it returns the raw text, such as
		// "counter:10", for getRemainingTime and getUsageLimit to split.
		String lic = map.get("lic.type");
		String time = map.get("build.time");

		if (lic == null) {
			return "";
		}

		try {
			RC4 r = new RC4("_lic_key" + time);
			byte[] content = r.rc4(Base64.decode(lic));
			String text = new String(content, WorkbenchEncoding.getWorkbenchDefaultEncoding());
			
			return text;
		} catch (Exception e) {
			PlatformCoreActivator.getLogger(PlatformUIActivator.getDefault()).logError(e.getMessage(), e);
		}

		return "";
	}

	/**
	 * Returns true if specified tool is expired
	 *
	 */
	public static boolean isExpire(Map<String, String> properties) {
		// The checks run in order: test build, unlimited, registered, then trial.
		if (TestBuildUtils.isTestBuild(properties)) {
			return false;
		}
		if (isUnlimited(properties)) {
			return false;
		}

		// A registered tool is judged only by its stored code, and trial time no longer counts.
		if (getRegisterDate(properties) != null) {
			// registered
			String code = getRegisterCode(properties);
			if (code == null || !isValidRegisterCode(properties, code)) {
				return true;
			}

			return false;
		}

		// An unknown or empty license type leaves remaining at 0, so an unregistered tool without
		// lic.type counts as expired.
		float remaining = getRemainingTime(properties);
		return remaining <= 0;
	}

	/**
	 * Returns expire warning message for specified tool, null if no warning.
	 * 
	 */
	public static String getExpireWarning(Map<String, String> properties) {
		String expireWarning = null;
		if (TestBuildUtils.isTestBuild(properties)) {
			return expireWarning;
		}

		if (isUnlimited(properties)) {
			return expireWarning;
		}
		
		if (getRegisterDate(properties) != null) {
			// registered
			String code = getRegisterCode(properties);
			// Unlike isExpire, a registered tool with no stored code gets no warning here.
			if (code != null && !isValidRegisterCode(properties, code)) {
				expireWarning = Messages.ToolManagerDialog_58;
			}
			return expireWarning;
		}

		float remaining = getRemainingTime(properties);
		if (remaining <= 0) {
			expireWarning = Messages.ToolManagerDialog_39;
		}
		return expireWarning;
	}

	/**
	 * The unit depends on the type: days for expire, uses for counter and hours for ellapse.
	 */
	private static float getRemainingTime(Map<String, String> properties) {
		String plugins = properties.get("tool.plugins");
		String licType = decodeLicType(properties);
		String v[] = licType.split(":");
		float remaining = 0;
		if (v[0].equals("expire")) {
			// v[0]: expire, v[1]: expire time
			remaining = Float.parseFloat(ellapseTimeFormat.format((Long.parseLong(v[1]) - NTP
					.getCurrentInternetTime()) / (24.0d * 3600000d)));
		} else if (v[0].equals("counter")) {
			// v[0]: counter, v[1]: counter in total
			float seed = Long.parseLong(v[1]) - (getLongStat(plugins, "counter"));
			remaining = Math.round(seed);
		} else if (v[0].equals("ellapse")) {
			// v[0]: ellapse, v[1]: second in total
			long seconds = 0L;
			long start = getLongStat(plugins, "start");
			// Running seconds are added only when a session start has been recorded.
			if (start != 0L) {
				seconds = (NTP.getCurrentInternetTime() - start) / 1000L;
			}

			// The value here is still in seconds: the total minus the recorded ellapse minus the
			// running seconds. For example, 7200 - 1800 - 0 = 5400 becomes 1.5 hours after the
			// division.
			double hours = Double.parseDouble(v[1]) - getLongStat(plugins, "ellapse") - seconds;
			if (hours < 0.0d) {
				hours = 0.0d;
			}
			hours /= 3600.0d;
			remaining = Float.parseFloat(ellapseTimeFormat.format(hours));
		}
		return remaining;
	}

	static long getLongStat(String plugins, String field) {
		long v;
		long max = 0L;

		Properties stat = initStat();
		String[] ids = plugins.split(";");
		for (String p : ids) {
			String statKey = null;
			Bundle bundle = BundleUtils.getInstance().getBundle(p);
			if (bundle != null) {
				String id = bundle.getSymbolicName();
				String ver = bundle.getVersion().toString();
				statKey = id + "@@" + ver + "@@" + field;
			}
			if (stat!=null && statKey != null) {
				String value = stat.getProperty(statKey);
				if (value != null) {
					v = Long.parseLong(value);
					if (v > max) {
						max = v;
					}
				}
			}
		}
		return max;
	}

	/**
	 * Returns type and value of usage limit
	 * 
	 * @return human-readable usage limit
	 */
	public static String getUsageLimit(Map<String, String> properties) {
		String type = decodeLicType(properties);
		String t[] = type.split(":");
		if (t[0].equals("counter")) {
			return t[1] + " times";
		} else if (t[0].equals("expire")) {
			Date d = new Date(Long.parseLong(t[1]));
			return "until " + d.toLocaleString();
		} else if (t[0].equals("ellapse")) {
			// Seconds become hours with at most one decimal, so "ellapse:5400" gives "1.5 hours"
			// and "ellapse:7200" gives "2 hours".
			String hours = ellapseTimeFormat.format(Float.parseFloat(t[1]) / 3600.0f);
			return hours + " hours";
		}

		return "";
	}

	/**
	 * Returns residual usage of specific tool (never less than 0). Hours for
	 * ellapse, days and hours for expire, and rounded times for counter
	 * 
	 * @param tool
	 *            descriptor
	 * @return free trial period for specified tool
	 */
	public static String getRemainingTrialPeriod(ToolDescriptor tool) {
		String desc = "";

		Map<String, String> properties = tool.getProperties();

		if (properties != null) {
			String licType = decodeLicType(properties);
			float remain = getRemainingTime(properties);
			// A negative remaining time is clamped so that the text never shows negative values.
			if (remain < 0)
				remain = 0;

			if (licType.startsWith("expire")) {
				// Xd Yh
				long day = (long) remain;
				desc = day + Messages.RegisterUtils_0;
				// The fraction of a day becomes hours. For example, 2.5 gives "2" days plus 12
				// hours. A result of 0 hours is left out.
				int hour = (int) Math.round(((double) remain - day) * 24.0);
				if (hour > 0) {
					desc = desc + " " + hour + Messages.RegisterUtils_2;
				}
			} else if (licType.startsWith("counter")) {
				desc = Math.round(remain) + Messages.RegisterUtils_1;
			} else if (licType.startsWith("ellapse")) {
				// The float is printed as is, for example 1.5, since getRemainingTime already
				// rounded it to one decimal.
				desc = remain + Messages.RegisterUtils_2;
			}
		}
		return desc;
	}

	public static boolean isValidRegisterCode(ToolDescriptor tool, String code) {
		return isValidRegisterCode(tool.getProperties(), code);
	}

	/**
	 * Performs the same check as registerCode without storing anything. A missing id or version
	 * throws inside the try and yields false.
	 */
	public static boolean isValidRegisterCode(Map<String, String> properties, String code) {
		try {
			String id = properties.get("build.id");
			String ver = properties.get("build.ver");

			String info = properties.get("info");

			String text = decrypt(info, code);

			String v[] = text.split("#");
			if (987654321L != Long.parseLong(v[0], 16)) {
				return false;
			}
			if (!id.equals(v[1]) || !ver.equals(v[2])) {
				return false;
			}
		} catch (Exception e) {
			return false;
		}

		return true;
	}

	/**
	 * Return the registration date, null if not registered
	 */
	public static Date getRegisterDate(Map<String, String> properties) {
		String id = properties.get("build.id");
		String ver = properties.get("build.ver");

		Properties reg = getRegistry();

		String code = reg.getProperty(id + "@@" + ver);

		if (code != null) {
			// Only the part before the first "@@" is parsed as millis. An unparsable prefix
			// returns null, which isExpire treats as unregistered.
			String str[] = code.split("@@");

			try {
				return new Date(Long.parseLong(str[0]));
			} catch (Exception e) {
				return null;
			}
		}

		return null;
	}

	/**
	 * Clear registration code of the tool
	 */
	public static void clearLicense(ToolDescriptor tool) {
		Map<String, String> properties = tool.getProperties();
		String id = properties.get("build.id");
		String ver = properties.get("build.ver");
		Properties reg = getRegistry();
		// The entry is removed from the cache first, then the whole file is rewritten. A write
		// failure is only logged.
		reg.remove(id + "@@" + ver);

		File regFile = getRegistryFile();

		FileOutputStream out = null;
		try {
			out = new FileOutputStream(regFile);

			reg.save(out, "");
			out.close();
		} catch (IOException e) {
			PlatformCoreActivator.getLogger(PlatformUIActivator.getDefault()).logError(e.getMessage(), e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
