package com.obvelin.huawei.platform.osgi.internal.security;

public class Encrypter {
	private static String JAVAX_CRYPTO_SPEC_SECRET_KEY_SPEC = StringConstants
			.decode("187958449800586119358400923312987723425195653526398743365917563628800730467");

	private static String JAVAX_CRYPTO_KEY_GENERATOR = StringConstants
			.decode("667762555652679592407142633138705304024159091588244639608690");

	private static String JAVAX_CRYPTO_CIPHER = StringConstants
			.decode("2372369165658055551685175406144533500231443826");

	private static String DIGEST = StringConstants.decode("110403869045620");

	private static String JAVA_SECURITY_MESSAGE_DIGEST = StringConstants
			.decode("43762486840192036693690957311772906280142613827505875069398512500");

	private static String GET_INSTANCE = StringConstants
			.decode("124998463548682745364243301");

	private static String GENERATE_KEY = StringConstants
			.decode("124998354886937044931274105");

	private static String CIPER_ALGORITHM = StringConstants
			.decode("372630397927317721442788065197747300372205629031");

	private static String MD5 = StringConstants.decode("5063733");

	private static String DO_FINAL = StringConstants
			.decode("28269845878301036");

	private static String GET_ENCODED = StringConstants
			.decode("488275247111073264067940");

	private static String INIT = StringConstants.decode("1768843636");

	private static String KEY_ALGORITHM = StringConstants.decode("4277587");

	// key size: 128 bits
	public static byte[] initKey() throws Exception {

		Object kg = ReflectUtil.getInstance(JAVAX_CRYPTO_KEY_GENERATOR,
				GET_INSTANCE, KEY_ALGORITHM);
		ReflectUtil.invoke(kg, INIT, Integer.valueOf(128));
		return (byte[]) ReflectUtil.invoke(kg, GET_ENCODED);
	}

	public static byte[] encodeMD5(byte[] data) throws Exception {

		Object md = ReflectUtil.getInstance(JAVA_SECURITY_MESSAGE_DIGEST,
				GET_INSTANCE, MD5);
		return (byte[]) ReflectUtil.invoke(md, DIGEST, new Object[] { data });
	}

	public static byte[] encrypt(byte[] data, byte[] key) throws Exception {

		Object k = ReflectUtil.newInstance(JAVAX_CRYPTO_SPEC_SECRET_KEY_SPEC,
				key, KEY_ALGORITHM);
		Object ciper = ReflectUtil.getInstance(JAVAX_CRYPTO_CIPHER,
				GET_INSTANCE, CIPER_ALGORITHM);
		// 1 is the cipher's encrypt mode
		ReflectUtil.invoke(ciper, INIT, Integer.valueOf(1), k);
		return (byte[]) ReflectUtil.invoke(ciper, DO_FINAL,
				new Object[] { data });
	}

	public static byte[] decrypt(byte[] data, byte[] key) throws Exception {

		Object k = ReflectUtil.newInstance(JAVAX_CRYPTO_SPEC_SECRET_KEY_SPEC,
				key, KEY_ALGORITHM);
		Object ciper = ReflectUtil.getInstance(JAVAX_CRYPTO_CIPHER,
				GET_INSTANCE, CIPER_ALGORITHM);
		// 2 is the cipher's decrypt mode
		ReflectUtil.invoke(ciper, INIT, Integer.valueOf(2), k);
		return (byte[]) ReflectUtil.invoke(ciper, DO_FINAL,
				new Object[] { data });
	}
}
