package com.obvelin.huawei.platform.osgi.internal;

import java.io.UnsupportedEncodingException;
import java.util.Random;

/**
 * RC4 stream cipher. The same operation both encrypts and decrypts.
 */
public class RC4 {

	private static final Random random = new Random();

	/**
	 * This method builds an instance of Rc4Cipher with a specified key.
	 * 
	 * @param key
	 *            the cipher key.
	 * @exception NullPointerException
	 *                when the key is missing.
	 * @exception UnsupportedEncodingException
	 *                when the encoding of the key cannot be handled.
	 */
	public RC4(String key) throws NullPointerException, UnsupportedEncodingException {
		// The key bytes depend on the platform default encoding, so the same string can give a
		// different key on another platform.
		this(key.getBytes(System.getProperty("file.encoding")));
	}
	/**
	 * This method builds an instance of Rc4Cipher with a specified key.
	 * 
	 * @param key
	 *            the cipher key.
	 * @exception NullPointerException
	 *                when the key is missing.
	 */
	public RC4(byte[] key) throws NullPointerException {
		int index1 = 0;
		int index2 = 0;

		// Build sBox
		// ~~~~~~~~~~
		for (int i = 0; i < 256; i++) {
			// Identity permutation, which the key then shuffles.
			sBox[i] = (byte) i;
		}

		// Initialization
		// ~~~~~~~~~~~~~~
		streamI = 0;
		streamJ = 0;

		// sBoxInitialization with kay
		// ~~~~~~~~~~~~~~~~~~~~~
		if ((key == null) || (key.length == 0)) {
			// An empty key is rejected too, since key.length is used as a modulus below.
			throw new NullPointerException();
		}
		for (int i = 0; i < 256; i++){
			// & 0xff maps signed bytes to 0..255. The final & 0xff applies to the whole sum,
			// because + binds tighter than &; for example 200 + 100 + 0 = 300 gives 44.
			index2 = (key[index1] & 0xff) + (sBox[i] & 0xff) + index2 & 0xff;
			byte tmp = sBox[i];
			sBox[i] = sBox[index2];
			sBox[index2] = tmp;
			// Key bytes repeat cyclically, so a 5-byte key is used 51 full times plus one more
			// byte.
			index1 = (index1 + 1) % key.length;
		}
	}

	/**
	 * This method crypts/uncrypts a string, encoded with the platform encoding, using sBox.
	 * 
	 * @param data the string to crypt.
	 * @return crypted/uncrypted array of bytes.
	 */
	public byte[] cryptString(String data) {
		if (data == null) {
			return null;
		}
		byte[] tmp;
		try {
			// Uses the same default encoding as the String constructor, so results match only on
			// platforms with the same encoding.
			tmp = data.getBytes(System.getProperty("file.encoding"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
		tmp = rc4(tmp);
		return tmp;

	}
	/**
	 * This method crypts/uncrypt an array of bytes using sBox.
	 * 
	 * @param input the array of bytes to crypt.
	 * @return crypted/uncrypted array of bytes.
	 */
	public byte[] rc4(byte[] input) {
		// Check
		// ~~~~~
		if (input == null) {
			return null;
		}

		// Initialization
		// ~~~~~~~~~~~~~~
		byte[] result = new byte[input.length];

		// crypt or uncrypt
		// ~~~~~~~
		for (int i = 0; i < input.length; i++) {
			// State carries over between calls, so one instance yields one continuous keystream.
			// Decrypting needs a fresh instance with the same key, fed the data in the same order.
			streamI = streamI + 1 & 0xff;
			streamJ = (sBox[streamI] & 0xff) + streamJ & 0xff;
			byte tmp = sBox[streamI];
			sBox[streamI] = sBox[streamJ];
			sBox[streamJ] = tmp;

			int xorIndex = (sBox[streamI] & 0xff) + (sBox[streamJ] & 0xff) & 0xff;
			result[i] = (byte) (input[i] ^ sBox[xorIndex]);
		}

		// Result
		// ~~~~~~
		return result;

	}

	// Private attributes
	// ~~~~~~~~~~~~~~~~~~
	// Permutation state derived from the key
	private byte[] sBox = new byte[256];

	// Stream classes current positions.
	private int streamI, streamJ;


}
