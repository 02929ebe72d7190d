/*
 * Converts between a string and a decimal number string by reading the string's bytes, in the
 * platform file.encoding, as one signed big-endian BigInteger; decode reverses this through the
 * hexadecimal form. Both methods print the stack trace and return null when the encoding is
 * unsupported.
 */
package com.obvelin.huawei.platform.osgi.internal.security;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;

public class StringConstants {

	public static String encode(String s) {
		BigInteger i;
		try {
			i = new BigInteger(s.getBytes(System.getProperty("file.encoding")));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
		return i.toString();
	}

	public static String decode(String s) {
		BigInteger i = new BigInteger(s);
		String str = i.toString(16);
		// Pads to an even number of hex digits so that each pair forms one byte: a41 becomes 0a41,
		// giving bytes 0x0A and 0x41.
		if (str.length() % 2 != 0) {
			str = "0" + str;
		}
		byte[] buf = new byte[str.length() / 2];

		for (int k = 0; k < str.length(); k = k + 2) {
			byte b = (byte) Integer.parseInt(str.substring(k, k + 2), 16);
			buf[k >> 1] = b;
		}
		try {
			return new String(buf, System.getProperty("file.encoding"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}
}
