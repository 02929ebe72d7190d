package com.obvelin.selnelor.platform.ui.internal;

/**
 * Base64 decoding of registration codes, licence types and signatures; line breaks are allowed.
 */
public class Base64 {

	public static byte[] decode(String text) {
		return java.util.Base64.getMimeDecoder().decode(text);
	}
}
