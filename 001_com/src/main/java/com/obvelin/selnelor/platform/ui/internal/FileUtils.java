package com.obvelin.selnelor.platform.ui.internal;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class FileUtils {

	/**
	 * Copies the file at source over target.
	 */
	public static void copyFile(String source, File target) throws IOException {
		Files.copy(Paths.get(source), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
