/*
 * Enforces tool licenses inside an OSGi runtime through scheduled tasks. startMonitoring hands the
 * scheduler three tasks: one rereads a registry file in the configuration location when its
 * modification time changes, one checks every build's license properties, and one checks encrypted
 * bundle activators once. Build checks accept signed properties through LicenseChecker; otherwise
 * they validate a platform license, a stored registration code or a time or usage condition.
 * Failures go to disableBundles, which publishes framework events and logs, while activator
 * failures call the registry's disableBundle. Shared state lives in BundleRegistry, PropertyStore
 * and the file read by loadRegistry.
 */
package unnamed;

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

public class LicenseEnforcer {

    /**
     * Keys, field names, separators, bundle ids and condition names, decoded once at class load.
     * propertySeparator and fieldSeparator are passed to String.split, so they are read as regular
     * expressions.
     */
    private static String usageCountConditionType = StringCodec.decode("27988572849333618");
    private static String platformBundleId = StringCodec.decode("44975845576599891314511085142816151461019359216123777208932144120131455251045");
    private static String versionKey = StringCodec.decode("1816241331776060286322");
    private static String activatorClassSuffix = StringCodec.decode("51004554965875");
    private static String registryFileName = StringCodec.decode("2147852068452889159015");
    private static String infoKey = StringCodec.decode("1768842863");
    private static String propertySeparator = StringCodec.decode("16448");
    private static String buildIdKey = StringCodec.decode("7094692702250232164");
    private static String activatorHeaderKey = StringCodec.decode("88338785475672371835552635359350517618");
    private static String timeKey = StringCodec.decode("464957780934671400004965");
    private static String usageTimeConditionType = StringCodec.decode("28548185394803557");
    private static String toolNameKey = StringCodec.decode("2147852068157609045349");
    private static String digestAlgorithm = StringCodec.decode("1397244209");
    private static String pluginsKey = StringCodec.decode("36034978083527504076355497587");
    private static String signedStreamPath = StringCodec.decode("401213019706758367787217716188376678");
    private static String platformLicenseType = StringCodec.decode("2166225907184315950436");
    private static String platformBundleAltTwo = StringCodec.decode("175686896783593325447308926339125591644606871937983504722391187969264477040");
    private static String startTimeField = StringCodec.decode("495873782388");
    private static String passwordSalt = StringCodec.decode("1718773093");
    private static String timeConditionType = StringCodec.decode("111567956439653");
    private static String fieldSeparator = StringCodec.decode("35");
    private static String licenseKey = StringCodec.decode("7811884079824597093");
    private static String licenseSaltPrefix = StringCodec.decode("6875986606611457401");
    private static String platformBundleAltOne = StringCodec.decode("686276940560911427528550493512209342361745593507748065321840578004940137");
    private static String platformToolName;
    /**
     * Event type codes passed to publishFrameworkEvent by disableBundles: the warning code for
     * platform bundles and the error code for other tools.
     */
    public static final int WARNING_EVENT_CODE = -1;
    public static final int ERROR_EVENT_CODE = -10;

    static {
        platformToolName = "Platform";
    }

    /**
     * Each registry file key has the form tool, separator, version, and each value has the form
     * regTime, separator, regCode. A key or value without the separator throws, and the catch logs
     * it, which also skips the remaining entries.
     */
    static void checkRegistryEntries() {
        try {
            Properties registry = loadRegistry();
            if (registry == null) {
                return;
            }
            Set<Object> keys = registry.keySet();
            for(Object entry:keys) {
                String key = (String)entry;
                String value = registry.getProperty(key);
                String[] parts = key.split(propertySeparator);
                String tool = parts[0];
                String version = parts[1];
                parts = value.split(propertySeparator);
                String regTime = parts[0];
                String regCode = parts[1];
                if (isUnregistered(tool, version)) {
                    registerTool(tool, version, regTime, regCode);
                }
            }
        } catch (Exception e) {
            BundleLogListener.logError(e.getMessage(), e);
        }
    }

    /**
     * Reads the encrypted info entry from the bundle properties of tool plus separator plus
     * version and decodes it with the registration code. The fourth decoded field must have the
     * form name=value. On success the PropertyStore entry becomes regCode, info, condition name
     * and condition value joined by the separator, and the store is saved. A failed decode leaves
     * the store unchanged.
     */
    private static void registerTool(String tool, String version, String regTime, String regCode) {
        BundleRegistry manager = BundleRegistry.getInstance();
        Map<String, String> props = manager.getBundleProperties(new StringBuilder(tool).append(propertySeparator).append(version).toString());
        String info = props.get(infoKey);
        String[] code = decodeRegistration(tool, version, info, regCode);
        if (code == null) {
            return;
        }
        String[] condition = code[3].split("=");
        Properties registry = PropertyStore.getProperties();
        registry.put(new StringBuilder(tool).append(propertySeparator).append(version).toString(), new StringBuilder(regCode).append(propertySeparator).append(info).append(propertySeparator).append(condition[0]).append(propertySeparator).append(condition[1]).toString());
        PropertyStore.saveProperties(registry);
    }

    public static void startMonitoring() {
        final TaskScheduler runner = TaskScheduler.getInstance();
        runner.scheduleRepeating(new Runnable() {
            // Starts at 0, and File.lastModified also returns 0 for a missing file. No check runs
            // until the file exists, and the first run after it appears always triggers one.
            long lastModified;

            @Override
            public void run() {
                Location location = LocationManager.getConfigurationLocation();
                File regFile = new File(location.getURL().getFile(), registryFileName);
                long last = regFile.lastModified();
                if (last != lastModified) {
                    lastModified = last;
                    LicenseEnforcer.checkRegistryEntries();
                }
            }
        }, 60000, 5000);
        // Build checks run whether or not the registry file changes, so time and usage limits are
        // noticed without any edit to the file.
        runner.scheduleRepeating(new Runnable() {
            @Override
            public void run() {
                LicenseEnforcer.checkBuildIds();
            }
        }, 0, 20000);
        runner.scheduleOnce(new Runnable() {
            @Override
            public void run() {
                LicenseEnforcer.checkBundleActivators();
            }
        }, 10000);
    }

    /**
     * The activator class name becomes an entry path by replacing dots with slashes and adding the
     * suffix, so a.b.Act becomes a/b/Act plus the suffix. Content returned by readClassContent is
     * treated as encrypted. The bundle is disabled when the signed entry is missing or when
     * decrypting with that entry's digest does not yield the class header.
     */
    protected static void checkBundleActivators() {
        BundleRegistry manager = BundleRegistry.getInstance();
        Bundle[] bundles = manager.getBundles();
        for(Bundle bundle:bundles) {
            String activator = (String)bundle.getHeaders().get(activatorHeaderKey);
            if (activator != null) {
                String path = new StringBuilder(activator.replace('.', '/')).append(activatorClassSuffix).toString();
                InputStream stream = manager.openBundleEntry(bundle, path);
                if (stream == null) {
                    return;
                }
                byte[] content = readClassContent(stream);
                if (content != null) {
                    stream = manager.openBundleEntry(bundle, signedStreamPath);
                    if (stream == null) {
                        manager.disableBundle(bundle);
                    } else if (!verifyEncryptedContent(content, stream)) {
                        manager.disableBundle(bundle);
                    }
                }
            }
        }
    }

    /**
     * The digest of the whole signed entry is the RC4 key, so any change to that entry changes the
     * key and makes the decrypted header fail the check. Any exception returns false.
     */
    private static boolean verifyEncryptedContent(byte[] content, InputStream stream) {
        try {
            MessageDigest sha1 = MessageDigest.getInstance(digestAlgorithm);
            byte[] hash = computeDigest(sha1, stream);
            RC4Cipher rc4 = new RC4Cipher(hash);
            byte[] buf = rc4.crypt(content);
            // the decrypted content has to start with the class file magic 0xCAFEBABE
            if ((buf[0] & 255) != 202 || (buf[1] & 255) != 254 || (buf[2] & 255) != 186 || (buf[3] & 255) != 190) {
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads the stream byte by byte through a buffered DigestInputStream; digest() then returns
     * the hash and resets the algorithm. The passed stream is closed in every case, and a failure
     * is printed and returns null instead of throwing.
     */
    public static byte[] computeDigest(MessageDigest algorithm, InputStream fis) throws Exception {
        try {
            BufferedInputStream bis = new BufferedInputStream(fis);
            DigestInputStream dis = new DigestInputStream(bis, algorithm);
            while(dis.read() != -1) {
                // reading the whole stream feeds it into the digest
            }
            byte[] hash = algorithm.digest();
            return hash;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            closeQuietly(fis);
        }
    }

    /**
     * Keeps a close failure from hiding the result of the read or digest that came before it.
     */
    private static void closeQuietly(InputStream in) {
        if (in != null) try {in.close();} catch(IOException e) {}
    }

    /**
     * Returns null when the first single read yields fewer than 4 bytes, when those bytes are the
     * plain class header, or on an error. Otherwise it returns the full content including those 4
     * bytes, so a non-null result has at least 4 bytes. The stream is closed in every case.
     */
    private static byte[] readClassContent(InputStream stream) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream(8192);
            byte[] buf = new byte[4];
            int read = stream.read(buf);
            if (read == buf.length) {
                // a plain class file (0xCAFEBABE) is not encrypted and needs no check
                if ((buf[0] & 255) == 202 && (buf[1] & 255) == 254 && (buf[2] & 255) == 186 && (buf[3] & 255) == 190) {
                    return null;
                }
                out.write(buf);
                buf = new byte[1024];
                // read still holds 4 here, so the loop runs at least once and stops when read
                // returns -1 at end of stream.
                while(read > 0) {
                    read = stream.read(buf);
                    if (read > 0) {
                        out.write(buf, 0, read);
                    }
                }
                byte[] bs = out.toByteArray();
                return bs;
            }
            return null;
        } catch (Exception e) {
            return null;
        } finally {
            closeQuietly(stream);
        }
    }

    /**
     * Returns false only when Properties.contains finds the joined tool, separator and version
     * string in PropertyStore.
     */
    private static boolean isUnregistered(String tool, String version) {
        Properties registry = PropertyStore.getProperties();
        if (registry.contains(new StringBuilder(tool).append(propertySeparator).append(version).toString())) {
            return false;
        }
        return true;
    }

    /**
     * Skips all checks when loadRegistry returns null. Each build goes through checkBuild, so an
     * exception for one build is logged without stopping the others.
     */
    static void checkBuildIds() {
        Properties registry = loadRegistry();
        if (registry == null) {
            return;
        }
        BundleRegistry manager = BundleRegistry.getInstance();
        Set<String> buildIds = manager.getBuildKeys();
        for(String buildKey:buildIds) {
            checkBuild(registry, manager, buildKey);
        }
    }

    /**
     * Passes containsEqual as false, so a time or usage count exactly at its limit is still
     * allowed here.
     */
    public static void checkBuild(Properties registry, BundleRegistry manager, String buildKey) {
        try {
            checkBuildLicense(registry, manager, buildKey, false);
        } catch (Exception e) {
            BundleLogListener.logError(e.getMessage(), e);
        }
    }

    /**
     * Valid signed properties end the check before the license type matters. A platform license
     * type, matched ignoring case, must pass validateLicense. Otherwise, if the registry has an
     * entry for buildId plus separator plus version, its second field is the registration code and
     * must decode. With no entry, the license condition is applied. An empty type, which
     * getLicenseType returns for missing or bad data, applies nothing. A null properties map does
     * nothing.
     */
    public static void checkBuildLicense(Properties registry, BundleRegistry manager, String buildKey, boolean containsEqual) {
        Map<String, String> props = manager.getBundleProperties(buildKey);
        if (props != null) {
            String buildId = props.get(buildIdKey);
            String version = props.get(versionKey);
            String info = props.get(infoKey);
            String toolName = props.get(toolNameKey);
            String licType = getLicenseType(props);
            if (LicenseChecker.verifySignedProperties(props)) {
                return;
            }
            if (platformLicenseType.equalsIgnoreCase(licType)) {
                if (!validateLicense(buildId, version, info)) {
                    disableBundles(props.get(pluginsKey), toolName);
                }
            } else {
                // String.valueOf turns a missing build id into the text null, so the lookup still
                // runs.
                String value = registry.getProperty(new StringBuilder(String.valueOf(buildId)).append(propertySeparator).append(version).toString());
                if (value == null) {
                    if (licType.length() > 0) {
                        applyLicenseCondition(licType, props.get(pluginsKey), toolName, containsEqual);
                    }
                } else {
                    String[] parts = value.split(propertySeparator);
                    String regCode = parts[1];
                    if (decodeRegistration(buildId, version, info, regCode) == null) {
                        disableBundles(props.get(pluginsKey), toolName);
                    }
                }
            }
        }
    }

    /**
     * licType has the form condition:limit, and a type without a colon throws to the caller. With
     * containsEqual set, exactly reaching the limit also disables: for limit 1000, Clock.now()
     * equal to 1000 disables only then. An unrecognized condition always disables.
     */
    private static void applyLicenseCondition(String licType, String plugins, String toolName, boolean containsEqual) {
        String[] parts = licType.split(":");
        String cond = parts[0];
        String limit = parts[1];
        if (cond.equals(timeConditionType)) {
            if (Clock.now() > Long.parseLong(limit)) {
                disableBundles(plugins, toolName);
            } else {
                Long limitValue = Long.parseLong(limit);
                if (Clock.now() == limitValue.longValue() && containsEqual) {
                    disableBundles(plugins, toolName);
                }
            }
        } else if (cond.equals(usageCountConditionType)) {
            long usageValue = maxUsageValue(plugins, usageCountConditionType);
            if (usageValue > Long.parseLong(limit)) {
                disableBundles(plugins, toolName);
            } else {
                Long limitValue = Long.parseLong(limit);
                if (usageValue == limitValue.longValue() && containsEqual) {
                    disableBundles(plugins, toolName);
                }
            }
        } else if (cond.equals(usageTimeConditionType)) {
            // Elapsed seconds since the largest stored start are added to the largest stored used
            // value. With limit 3600, used 3000 and 600 seconds since start, remaining is 0 and
            // the plugins are disabled. A start of 0 adds no elapsed time.
            long seconds = 0;
            long start = maxUsageValue(plugins, startTimeField);
            if (start != 0) {
                seconds = (Clock.now() - start) / 1000;
            }
            double remaining = Double.parseDouble(limit)-maxUsageValue(plugins, usageTimeConditionType)-seconds;
            if (remaining <= 0) {
                disableBundles(plugins, toolName);
            }
        } else {
            disableBundles(plugins, toolName);
        }
    }

    /**
     * Splits the plugin list on semicolons and, for each bundle found, reads name plus separator
     * plus version plus separator plus field from PropertyStore. Returns the largest value, or 0
     * when nothing is found or every value is 0 or less.
     */
    static long maxUsageValue(String plugins, String field) {
        BundleRegistry manager = BundleRegistry.getInstance();
        long max = 0;
        String[] pluginArray = plugins.split(";");
        for(String plugin:pluginArray) {
            Bundle bundle = manager.findBundle(plugin);
            if (bundle != null) {
                String name = bundle.getSymbolicName();
                String version = bundle.getVersion().toString();
                String key = new StringBuilder(String.valueOf(name)).append(propertySeparator).append(version).append(propertySeparator).append(field).toString();
                long value = PropertyStore.getLong(key);
                if (value > max) {
                    max = value;
                }
            }
        }
        return max;
    }

    /**
     * Decrypts the Base64 license entry with an RC4 key made from the salt prefix followed by the
     * time entry, then decodes it with the file.encoding charset. Missing entries or any failure
     * give an empty string, which checkBuildLicense treats as having no condition.
     */
    static String getLicenseType(Map<String, String> props) {
        String lic = props.get(licenseKey);
        String time = props.get(timeKey);
        try {
            if (lic == null || time == null) {
                return "";
            }
            RC4Cipher cipher = new RC4Cipher(new StringBuilder(String.valueOf(licenseSaltPrefix)).append(time).toString());
            byte[] content = cipher.crypt(Base64Codec.decode(lic));
            String text = new String(content, System.getProperty("file.encoding"));
            return text;
        } catch (Exception e) {
            BundleLogListener.logError(e.getMessage(), e);
        }
        return "";
    }

    /**
     * The key is the digest of the registration code. The decrypted text is split on
     * fieldSeparator. Its first field, read as hexadecimal, must equal the fixed constant, and the
     * next two must equal id and version. Returns all fields, and registerTool parses the fourth
     * as its condition. A mismatch returns null; a failure such as too few fields or non-hex text
     * is logged and returns null.
     */
    private static String[] decodeRegistration(String id, String ver, String info, String regCode) {
        try {
            byte[] key = CryptoUtil.digest(regCode.getBytes(System.getProperty("file.encoding")));
            byte[] cryptData = Base64Codec.decode(info);
            byte[] outputData = CryptoUtil.decrypt(cryptData, key);
            String text = new String(outputData, System.getProperty("file.encoding"));
            String[] parts = text.split(fieldSeparator);
            if (0x3ade68b1 != Long.parseLong(parts[0], 0x10)) {
                return null;
            }
            if (!id.equals(parts[1]) || !ver.equals(parts[2])) {
                return null;
            }
            return parts;
        } catch (Exception e) {
            BundleLogListener.logError(e.getMessage(), e);
        }
        return null;
    }

    /**
     * Uses the same text layout as decodeRegistration, but the key is the digest of id, separator,
     * version, separator and salt, so no registration code is involved. The fourth field must
     * equal the platform license type exactly, case included.
     */
    private static boolean validateLicense(String id, String ver, String info) {
        try {
            String password = new StringBuilder(id).append(fieldSeparator).append(ver).append(fieldSeparator).append(passwordSalt).toString();
            byte[] key = CryptoUtil.digest(password.getBytes(System.getProperty("file.encoding")));
            byte[] cryptData = Base64Codec.decode(info);
            byte[] content = CryptoUtil.decrypt(cryptData, key);
            String text = new String(content, System.getProperty("file.encoding"));
            String[] parts = text.split(fieldSeparator);
            if (0x3ade68b1 != Long.parseLong(parts[0], 0x10)) {
                return false;
            }
            if (!id.equals(parts[1]) || !ver.equals(parts[2])) {
                return false;
            }
            if (!platformLicenseType.equals(parts[3])) {
                return false;
            }
            return true;
        } catch (Exception e) {
            BundleLogListener.logError(e.getMessage(), e);
        }
        return false;
    }

    /**
     * The framework comes from the first bundle found that has a bundle context. Only the first
     * platform bundle in the list gets a warning event, and only if the framework is already known
     * at that point. After the loop, bundle holds the last lookup, which may be null, and is the
     * source of the error event sent for any tool other than Platform. A null list throws and is
     * logged.
     */
    private static void disableBundles(String str, String toolName) {
        try {
            BundleRegistry manager = BundleRegistry.getInstance();
            String[] pluginArray = str.split(";");
            boolean disabledPlatform = false;
            Framework framework = null;
            Bundle bundle = null;
            for(String plugin:pluginArray) {
                bundle = manager.findBundle(plugin);
                if (bundle != null) {
                    if (framework == null && bundle.getBundleContext() != null) {
                        framework = ((BundleContextImpl)bundle.getBundleContext()).getFramework();
                    }
                    if ((plugin.equals(platformBundleId) || plugin.equals(platformBundleAltOne) || plugin.equals(platformBundleAltTwo)) && !disabledPlatform) {
                        disabledPlatform = true;
                        if (framework != null) {
                            framework.publishFrameworkEvent(WARNING_EVENT_CODE, bundle, null);
                        }
                    }
                }
            }
            if (toolName != null) {
                if (!toolName.equals(platformToolName) && framework != null) {
                    framework.publishFrameworkEvent(ERROR_EVENT_CODE, bundle, new Exception(toolName));
                }
                BundleLogListener.logInfo(new StringBuilder(toolName).append(" : ").append("Auto disabled by platform license checking.").toString());
            }
        } catch (Exception e) {
            BundleLogListener.logError(e.getMessage(), e);
        }
    }

    /**
     * Synchronized so that tasks on different threads do not create or load the file at the same
     * time. Returns null only when the file neither exists nor can be created. An IOException is
     * logged and returns whatever was loaded so far, which may be empty.
     */
    public static synchronized Properties loadRegistry() {
        Properties registry = new Properties();
        FileInputStream input = null;
        try {
            Location location = LocationManager.getConfigurationLocation();
            File regFile = new File(location.getURL().getFile(), registryFileName);
            if (regFile.exists() || regFile.createNewFile()) {
                input = new FileInputStream(regFile);
                registry.load(input); return registry;
            }
            return null;
        } catch (IOException e) {
            BundleLogListener.logError(e.getMessage(), e);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) { e.printStackTrace(); }
            }
        }
        return registry;
    }
}
