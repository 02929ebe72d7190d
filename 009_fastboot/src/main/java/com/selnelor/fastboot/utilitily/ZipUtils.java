package com.selnelor.fastboot.utilitily;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zip helpers of the USB package maker.
 */
public class ZipUtils {

	/**
	 * Removes the folder and all it holds.
	 */
	public static boolean deleteAllFiles(File folder) {
		return FileUtils.deleteFile(folder);
	}

	/**
	 * Writes every file under the folder into a zip on out, named by their path inside the
	 * folder, and closes out.
	 */
	public static boolean zipFolderToStream(String folderPath, OutputStream out) {
		File folder = new File(folderPath);
		ZipOutputStream zip = new ZipOutputStream(out);
		try {
			addToZip(zip, folder, "");
			zip.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			try {
				zip.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return false;
		}
	}

	private static void addToZip(ZipOutputStream zip, File folder, String prefix) throws IOException {
		File[] files = folder.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				addToZip(zip, file, prefix + file.getName() + "/");
			} else {
				zip.putNextEntry(new ZipEntry(prefix + file.getName()));
				Files.copy(file.toPath(), zip);
				zip.closeEntry();
			}
		}
	}
}
