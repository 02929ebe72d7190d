package com.obvelin.huawei.platform.osgi.internal.security;

/**
 * Base64 decoding of the p2.inf values and keys; line breaks are skipped.
 */
public class Base64 {
	public static byte[] decode(String s) {
		return java.util.Base64.getMimeDecoder().decode(s);
	}
}
