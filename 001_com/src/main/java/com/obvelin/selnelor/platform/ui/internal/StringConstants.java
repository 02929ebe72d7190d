/*
 * Converts a string to a decimal digit string and back by reading its encoded bytes as one
 * big-endian signed integer.
 */
package com.obvelin.selnelor.platform.ui.internal;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;

import org.eclipse.ui.WorkbenchEncoding;

public class StringConstants {
	
	public static String encode(String s) {
		BigInteger i;

		try {
			i = new BigInteger(s.getBytes(WorkbenchEncoding.getWorkbenchDefaultEncoding()));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}

		return i.toString();
	}

	public static String decode(String s) {
		BigInteger i = new BigInteger(s);
		
		String str = i.toString(16);
		if (str.length() % 2 != 0){
			// Padding to an even length keeps each byte as two digits. For example, "abc" becomes
			// "0abc", which is two bytes.
			str = "0" + str;
		}
		byte[] buf = new byte[str.length() / 2];
		for (int k = 0; k < str.length(); k += 2) {
			byte b = (byte) Integer.parseInt(str.substring(k, k + 2), 16);
			buf[k >> 1] = b;
		}
		try {
			return new String(buf, WorkbenchEncoding.getWorkbenchDefaultEncoding());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}
}
