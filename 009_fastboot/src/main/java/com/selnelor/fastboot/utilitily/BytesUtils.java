package com.selnelor.fastboot.utilitily;

import java.util.Arrays;

/**
 * Byte array helpers of the image makers.
 */
public class BytesUtils {

	/**
	 * Copies len bytes of src from srcPos into dest at destPos.
	 */
	public static void copyBytes(byte[] dest, byte[] src, int destPos, int srcPos, int len) {
		System.arraycopy(src, srcPos, dest, destPos, len);
	}

	/**
	 * len bytes of 0xFF, the value of erased flash.
	 */
	public static byte[] genBytesWithFF(int len) {
		byte[] bytes = new byte[len];
		Arrays.fill(bytes, (byte) 0xFF);
		return bytes;
	}

	public static byte[] genBytesWithZero(int len) {
		return new byte[len];
	}

	/**
	 * len bytes repeating the pattern from its start.
	 */
	public static byte[] genBytesFillValues(int len, byte[] pattern) {
		byte[] bytes = new byte[len];
		for (int i = 0; i < len; i++) {
			bytes[i] = pattern[i % pattern.length];
		}
		return bytes;
	}

	public static byte[] genSubBytes(byte[] src, int start, int len) {
		return Arrays.copyOfRange(src, start, start + len);
	}
}
