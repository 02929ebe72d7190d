/*
 * Converts text to and from a decimal string by reading the text's bytes, in the workbench default
 * encoding, as one big-endian number.
 */
package com.obvelin.selnelor.platform.core.internal;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;

import org.eclipse.ui.WorkbenchEncoding;

public class StringConstants {

	/**
	 * @param str
	 *            text
	 * @return encoded decimal
	 **/
	public static String encode(String str) {
		// Example with an ASCII-compatible encoding: "AB" has bytes 0x41 0x42, which make 0x4142,
		// returned as "16706". Returns null when the encoding is not supported.
		BigInteger bi = null;
		try {
			bi = new BigInteger(str.getBytes(WorkbenchEncoding
					.getWorkbenchDefaultEncoding()));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
		return (bi != null ? bi.toString() : null);
	}

	/**
	 * @param str
	 *            encoded decimal
	 * @return text
	 **/
	public static String decode(String str) {
		BigInteger bi = new BigInteger(str);
		String result = null;
		String temp = bi.toString(16);
		if ((temp.length() % 2) != 0)
			temp = "0" + temp;		
		byte[] bs = new byte[temp.length() / 2];
		// Each pair of hex digits becomes the byte at index i/2; "4142" gives 0x41 and 0x42, which
		// decode to "AB".
		for (int i = 0; i < temp.length();) {			
			int b = Integer.parseInt(temp.substring(i, i + 2), 16);
			bs[i >> 1] = (byte) b;
			i += 2;			
		}
		try {
			result = new String(bs,
					WorkbenchEncoding.getWorkbenchDefaultEncoding());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}
}
