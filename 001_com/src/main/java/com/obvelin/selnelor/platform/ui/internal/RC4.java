package com.obvelin.selnelor.platform.ui.internal;

import java.io.UnsupportedEncodingException;

import org.eclipse.ui.WorkbenchEncoding;

/**
 * RC4 stream cipher; the same call encrypts and decrypts. One instance gives one keystream.
 */
public class RC4 {
	private final byte[] sBox = new byte[256];
	private int streamI;
	private int streamJ;

	public RC4(String key) throws UnsupportedEncodingException {
		byte[] k = key.getBytes(WorkbenchEncoding.getWorkbenchDefaultEncoding());
		for (int i = 0; i < 256; i++) {
			sBox[i] = (byte) i;
		}
		for (int i = 0, j = 0; i < 256; i++) {
			j = (j + (k[i % k.length] & 0xff) + (sBox[i] & 0xff)) & 0xff;
			swap(i, j);
		}
	}

	public byte[] rc4(byte[] input) {
		byte[] result = new byte[input.length];
		for (int i = 0; i < input.length; i++) {
			streamI = (streamI + 1) & 0xff;
			streamJ = (streamJ + (sBox[streamI] & 0xff)) & 0xff;
			swap(streamI, streamJ);
			result[i] = (byte) (input[i] ^ sBox[((sBox[streamI] & 0xff) + (sBox[streamJ] & 0xff)) & 0xff]);
		}
		return result;
	}

	private void swap(int i, int j) {
		byte tmp = sBox[i];
		sBox[i] = sBox[j];
		sBox[j] = tmp;
	}
}
