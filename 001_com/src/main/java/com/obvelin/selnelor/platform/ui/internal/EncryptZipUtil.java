package com.obvelin.selnelor.platform.ui.internal;

import com.obvelin.huawei.platform.osgi.internal.RC4;
import com.obvelin.selnelor.platform.core.PlatformCoreActivator;
import com.obvelin.selnelor.platform.ui.PlatformUIActivator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * Tool packages: a plain package is a zip archive, an encrypted one is the zip run through RC4
 * under the package key, so it no longer starts with the zip signature.
 */
public class EncryptZipUtil {
	private static final String PACKAGE_KEY = "_tool_package"; //$NON-NLS-1$
	private static final byte[] ZIP_SIGNATURE = { 'P', 'K', 3, 4 };

	/**
	 * True for a file that does not start with the zip signature; an unreadable file counts as
	 * plain.
	 */
	public static boolean isEncrypted(File file) {
		byte[] head = new byte[ZIP_SIGNATURE.length];
		try (InputStream in = new FileInputStream(file)) {
			int n = in.read(head);
			for (int i = 0; i < head.length; i++) {
				if (n < head.length || head[i] != ZIP_SIGNATURE[i]) {
					return true;
				}
			}
		} catch (IOException e) {
			PlatformCoreActivator.getLogger(PlatformUIActivator.getDefault()).logError(e.getMessage(), e);
		}
		return false;
	}

	/**
	 * Writes the decrypted package to target; a failure is logged and leaves no target.
	 */
	public static void decryptZip(File source, File target) {
		try {
			Files.write(target.toPath(), new RC4(PACKAGE_KEY).rc4(Files.readAllBytes(source.toPath())));
		} catch (Exception e) {
			target.delete();
			PlatformCoreActivator.getLogger(PlatformUIActivator.getDefault()).logError(e.getMessage(), e);
		}
	}

	/**
	 * Deletes the folder with all it holds.
	 */
	public static void cleanFolder(File folder) {
		File[] files = folder.listFiles();
		if (files != null) {
			for (File file : files) {
				cleanFolder(file);
			}
		}
		folder.delete();
	}
}
