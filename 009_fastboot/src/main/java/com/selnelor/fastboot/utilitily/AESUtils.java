package com.selnelor.fastboot.utilitily;

import com.selnelor.fastboot.model.devices.unknown.UnknownDevice;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (ECB, PKCS#5 padding) of the .chip files. The 128-bit key is the first 16 bytes of the
 * UTF-8 key text, padded with zeros when shorter.
 */
public class AESUtils {

	public static byte[] decrypt(byte[] data, String key) {
		return crypt(Cipher.DECRYPT_MODE, data, key);
	}

	public static byte[] encrypt(byte[] data, String key) {
		return crypt(Cipher.ENCRYPT_MODE, data, key);
	}

	/**
	 * Empty when the data is missing or does not decrypt, so nothing is read from it.
	 */
	private static byte[] crypt(int mode, byte[] data, String key) {
		if (data == null) {
			return new byte[0];
		}
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			byte[] keyBytes = Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 16);
			cipher.init(mode, new SecretKeySpec(keyBytes, "AES"));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			return new byte[0];
		}
	}

	/**
	 * Build step: encrypts each plain .chip file of the folder args[0] into the folder args[1]
	 * with the key UnknownDevice reads them with.
	 */
	public static void main(String[] args) throws IOException {
		File target = new File(args[1]);
		target.mkdirs();
		File[] chips = new File(args[0]).listFiles();
		for (File chip : chips == null ? new File[0] : chips) {
			byte[] plain = Files.readAllBytes(chip.toPath());
			Files.write(new File(target, chip.getName()).toPath(), encrypt(plain, UnknownDevice.AES_KEY));
		}
	}
}
