package com.selnelor.proc.utils;

import java.io.File;
import java.net.URL;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.service.datalocation.Location;

public class FileUtils {
	/**
	 * Relative path using Windows separators, resolved against the install location by
	 * toAbsolutePath.
	 */
	public static final String tempFileName = "Resources\\HiProc\\Temp\\";
	static Logger logger = LogManager.getLogger(FileUtils.class);

	/**
	 * 将文件路径转换为绝对路径
	 * 
	 * @param filePath
	 * @return
	 */
	public static String toAbsolutePath(String filePath) {
		// Returns null when the platform reports no install location. The callers' Windows
		// separators become the platform's, so the path names the same file on Linux.
		Location location = Platform.getInstallLocation();
		if (location != null) {
			URL url = location.getURL();
			return new StringBuilder(url.getPath()).append("/")
					.append(filePath.replace('\\', File.separatorChar)).toString();
		}
		return null;
	}

	/**
	 * 删除文件
	 * 
	 * @param file
	 * @return
	 */
	public static boolean deleteFile(File file) {
		if (file == null)
			return false;
		// A file that does not exist counts as deleted; false only for null input or a failed
		// delete.
		if (file.exists()) {
			if (!file.delete())
				return false;
		}
		return true;
	}

	public static String getTempFileName() {
		return tempFileName;
	}
}
