/*
 * Appends timestamped tool-usage records to one file per tool under the install location's
 * .metadata/.statistics directory, through a single shared instance. Each public log method passes
 * a content string to the synchronized appendFile, which writes "[yyyy-MM-dd HH:mm:ss] content"
 * plus CRLF in the workbench default encoding. If the directory cannot be created or the file
 * cannot be opened, the record is dropped silently.
 */
package com.obvelin.huawei.platform.api.statistics;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.WorkbenchEncoding;

public class HiToolStatistics {

	private static final String DIR_STATISTICS = ".metadata/.statistics/";
	private static final String STAT_FILE_EXT = ".std";
	private static final String TEXT_BRK_LEFT = "[";
	private static final String TEXT_BRK_RIGHT = "]";
	private static final String TEXT_BRK_SPACE = " ";
	private static final String TEXT_ENDLINE = "\r\n";
	private static final String TEXT_SEPARATOR = "|";
	private static final String TEXT_NO_PARAMS = "NULL";
	private static final String TEXT_USE_START = "USE_START";
	private static final String TEXT_USE_STILL = "USE_STILL";
	private static final String TEXT_USE_FINISH = "USE_FINISH";

	/**
	 * This is the only instance, because the constructor is private.
	 */
	public static final HiToolStatistics INSTANCE = new HiToolStatistics();

	private HiToolStatistics() {
	}

	/**
	 * A null or empty toolID writes nothing. The file name is toolID plus ".std", so the ID must
	 * be valid as a file name.
	 */
	protected synchronized void appendFile(String toolID, String content) {
		if (toolID == null || toolID.isEmpty()) {
			return;
		}
		// DIR_STATISTICS is appended with no separator, so this path must end with one for the
		// directory to land inside the install location.
		String installPath = Platform.getInstallLocation().getURL().getFile();
		String directoryPath = installPath + DIR_STATISTICS;
		File directory = new File(directoryPath);
		if (!directory.exists()) {
			if (!directory.mkdirs()) {
				return;
			}
		}
		StringBuffer text = new StringBuffer();
		text.append(TEXT_BRK_LEFT);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		text.append(format.format(new Date()));
		text.append(TEXT_BRK_RIGHT);
		text.append(TEXT_BRK_SPACE);
		text.append(content);
		text.append(TEXT_ENDLINE);
		char[] textArray = text.toString().toCharArray();
		String filePath = directoryPath + toolID + STAT_FILE_EXT;
		File file = new File(filePath);
		FileOutputStream fos = null;
		BufferedWriter bw = null;
		try {
			// Opens the file in append mode so that earlier records are kept.
			fos = new FileOutputStream(file, true);
			bw = new BufferedWriter(new OutputStreamWriter(fos, WorkbenchEncoding.getWorkbenchDefaultEncoding()));
			bw.write(textArray);
		} catch (IOException e) {
			return;
		} finally {
			if (bw != null) {
				try {
					bw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void logToolStart(String toolID) {
		appendFile(toolID, TEXT_USE_START);
	}

	public void logToolInUse(String toolID) {
		appendFile(toolID, TEXT_USE_STILL);
	}

	public void logToolFinish(String toolID) {
		appendFile(toolID, TEXT_USE_FINISH);
	}

	/**
	 * Writes "menu|params", or "menu|NULL" when params is null or empty; for example, menu "Open"
	 * with no params gives "Open|NULL". A null or empty toolID or menu writes nothing.
	 */
	public void logUsage(String toolID, String menu, String params) {
		if (toolID == null || menu == null || toolID.isEmpty() || menu.isEmpty()) {
			return;
		}
		StringBuilder builder = new StringBuilder();
		builder.append(menu).append(TEXT_SEPARATOR);
		if (params != null && !params.isEmpty()) {
			builder.append(params);
		} else {
			builder.append(TEXT_NO_PARAMS);
		}
		appendFile(toolID, builder.toString());
	}

}
