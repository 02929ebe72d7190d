package com.selnelor.fastboot.utilitily;

import java.security.SecureRandom;

/**
 * Data helpers of the frame builders.
 */
public class DataUtils {
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * The low byte of each int, in order.
	 */
	public static byte[] convertToByte(int[] data) {
		byte[] bytes = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			bytes[i] = (byte) (data[i] & 0xFF);
		}
		return bytes;
	}

	/**
	 * A random 32-bit word, as the start frames carry it.
	 */
	public static int getRandomValue() {
		return RANDOM.nextInt();
	}
}
