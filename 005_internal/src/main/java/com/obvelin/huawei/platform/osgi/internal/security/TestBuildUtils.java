/*
 * Decides whether a property map carries a correctly signed test-build flag. isTestBuild drops
 * keys starting with ORG_ECLIPSE_EQUINOX_P2, then requires a SIG entry and a TEST_BUILD value
 * equal to TRUE, ignoring case. It then blanks SIG, turns the rest into text with toString, and
 * checks the Base64 signature against the embedded key. verify builds and runs the checking
 * objects through ReflectUtil, using class and method names held in the constants, and returns
 * false on any exception.
 */
package com.obvelin.huawei.platform.osgi.internal.security;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * check whether current build is a test build or not.
 *
 */
public class TestBuildUtils {

	private static String LINE_SEP = StringConstants.decode("3338");
	private static String SPACE_SEP = StringConstants.decode("605449");
	private static String TEST_BUILD = StringConstants.decode("549665952489735581166692");
	private static String TRUE = StringConstants.decode("1953658213");
	private static String KEY_ALGORITHM = StringConstants.decode("4477761");
	private static String SIGNATURE_ALGORITHM = StringConstants.decode("100682056017579205850321729");
	private static String SIG = StringConstants.decode("7563623");
	private static String ORG_ECLIPSE_EQUINOX_P2 = StringConstants.decode("10674491078084225838530363895422676461838320513026372142");

	private static String JAVA_SECURITY_KEY_FACTORY = StringConstants.decode("2608447482597353261333165008531386025052865138478231286393");
	private static String UPDATE = StringConstants.decode("129125580895333");
	private static String JAVA_SECURITY_SIGNATURE = StringConstants.decode("10189247978895911177082675814575726808219914844178313829");
	private static String GET_INSTANCE = StringConstants.decode("124998463548682745364243301");
	private static String INIT_VERIFY = StringConstants.decode("497885221342885790180985");
	private static String GENERATE_PUBLIC = StringConstants.decode("2097124399582798381219256713636195");
	private static String JAVA_SECURITY_SPEC_X509_ENCODED_KEY_SPEC = StringConstants.decode("52905600271653581246875512122309518518511744853134121544190262448053293812687565497591139");
	private static String VERIFY = StringConstants.decode("130178083284601");
	
	public static boolean isTestBuild(Map<String, String> originalMap) {
		// A null map, an empty map after filtering, a missing SIG or a flag not equal to TRUE each
		// give false before any signature work runs.
		if (originalMap == null) {
			return false;
		}
		// Copying into a new map keeps the caller's map unchanged by the SIG edit below.
		Map<String,String> props = new HashMap<String, String>();
		Set<String> keySet = originalMap.keySet();
		if (keySet != null && keySet.size() > 0) {
			Iterator<String> iterator = keySet.iterator();
			while(iterator.hasNext()) {
				String key = iterator.next();
				// Keys with this prefix are left out of the signed text, so they can change
				// without affecting the result.
				if (!key.startsWith(ORG_ECLIPSE_EQUINOX_P2)) {
					props.put(key, originalMap.get(key));
				}
			}
		}
		if (props.size() == 0) {
			return false;
		}
		
		final String sig = props.get(SIG);
		if (sig == null) {
			return false;
		}
		
		final String isTestBuild = props.get(TEST_BUILD);
		if (!TRUE.equalsIgnoreCase(isTestBuild)) {
			return false;
		}
		
		// SIG stays in the map with an empty value, so the checked text contains the SIG key
		// followed by SPACE_SEP and nothing else. The signature must have been made over text in
		// that form.
		props.put(SIG, "");
		try {
			final String pk = "MIIBuDCCASwGByqGSM44BAEwggEfAoGBAP1/U4EddRIpUt9KnC7s5Of2EbdSPO9EAMMeP4C2USZpRV1AIlH7WT2NWPq/xfW6MPbLm1Vs14E7gB00b/JmYLdrmVClpJ+f6AR7ECLCT7up1/63xhv4O1fnxqimFQ8E+4P208UewwI1VBNaFpEy9nXzrith1yrv8iIDGZ3RSAHHAhUAl2BQjxUjC8yykrmCouuEC/BYHPUCgYEA9+GghdabPd7LvKtcNrhXuXmUr7v6OuqC+VdMCz0HgmdRWVeOutRZT+ZxBxCBgLRJFnEj6EwoFhO3zwkyjMim4TwWeotUfI0o4KOuHiuzpnWRbqN/C/ohNWLx+2J6ASQ7zKTxvqhRkImog9/hWuWfBpKLZl6Ae1UlZAFMO/7PSSoDgYUAAoGBAK0FLREZx6nvY5LPBD7tismbO2rIeIWvCzPo9miqKAYpbmjOFhGksQbox1sS6pI2sNCaxBWHo3/OXueV+o9yYiazgzHiBQMGPP7QJ6KK3oH/g9+bsZRxEybu5kj8nQRVwxiaeklLOPrAkdBcBwCR9+EK6i93d0hPtPXWKul2he3n";

			String str = toString(props);
			// The bytes use the platform file.encoding, the same one StringConstants uses. A
			// Base64 decoding error or any other exception leads to false.
			return verify(str.getBytes(System.getProperty("file.encoding")), Base64.decode(pk), Base64.decode(sig));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			props.put(SIG, sig);
		}
	}

	public static boolean verify(byte[] data, byte[] key, byte[] sign) {
		try {
			// Each step uses the object made by the one before: factory k turns spec x, built from
			// key, into p; s is then initialised with p, given data, and checked against sign.
			Object k = ReflectUtil.getInstance(JAVA_SECURITY_KEY_FACTORY, GET_INSTANCE, KEY_ALGORITHM);
			Object x = ReflectUtil.newInstance(JAVA_SECURITY_SPEC_X509_ENCODED_KEY_SPEC, key);
			Object p = ReflectUtil.invoke(k, GENERATE_PUBLIC, x);
			Object s = ReflectUtil.getInstance(JAVA_SECURITY_SIGNATURE, GET_INSTANCE, SIGNATURE_ALGORITHM);
			ReflectUtil.invoke(s, INIT_VERIFY, p);
			// Wrapping data in a one-element array passes the byte array as a single argument.
			ReflectUtil.invoke(s, UPDATE, new Object[]{data});
			return (Boolean)ReflectUtil.invoke(s, VERIFY, sign);
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Joins the properties, sorted by key, into one {@code String}.
	 * @param props properties to join
	 * @return one line per property
	 */
	private static String toString(Map<String,String> props) {
		// Natural key ordering makes the text independent of HashMap iteration order, which the
		// signature comparison depends on.
		Set<String> keys = new TreeSet<String>();
		keys.addAll(props.keySet());
		StringBuilder sb = new StringBuilder();
		for (String k : keys) {
			String v = props.get(k);
			// Every entry, including the last, ends with LINE_SEP, and a null value is appended as
			// the text null.
			sb.append(k).append(SPACE_SEP).append(v).append(LINE_SEP);
		}
		return sb.toString();
	}
	
}
