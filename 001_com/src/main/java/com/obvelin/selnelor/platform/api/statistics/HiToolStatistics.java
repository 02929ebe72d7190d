/*
 * Appends timestamped usage records for named tools to per-tool text files under the install
 * location. Each public log method builds a message and passes it to appendFile. appendFile
 * creates the statistics directory when needed, prefixes a bracketed timestamp and appends one
 * CRLF-terminated line to the tool's .std file. All calls go through the single shared INSTANCE,
 * and appendFile is synchronized on it, so concurrent calls write their lines one at a time.
 */
package com.obvelin.selnelor.platform.api.statistics;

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
	
	// 本singleton的唯一实例
	public static final HiToolStatistics INSTANCE = new HiToolStatistics();

	/*
	 * 私有构造函数，阻止外部创建非singleton实例
	 */
	private HiToolStatistics() {
		
	}
	
	/*
	 * 向指定工具写入文件
	 */
	protected synchronized void appendFile(String toolName, String statText) {
		// A null or empty tool name writes nothing, since the name forms the file name.
		if (toolName == null || toolName.isEmpty()) {
			return;
		}
		// check dir
		String dirPath = Platform.getInstallLocation().getURL().getFile() + DIR_STATISTICS;
		File dir = new File(dirPath);
		if (!dir.exists()) {
			// If the directory cannot be created, the record is dropped silently instead of
			// failing the caller.
			if (!dir.mkdirs()) {
				return;
			}
		}
		// write to file
		StringBuffer sb = new StringBuffer();
		sb.append(TEXT_BRK_LEFT);
		// Each line reads as [yyyy-MM-dd HH:mm:ss], then a space, then the text, then CRLF.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); //设置日期格式
		sb.append(df.format(new Date())) ;
		sb.append(TEXT_BRK_RIGHT);
		sb.append(TEXT_BRK_SPACE);
		sb.append(statText);
		sb.append(TEXT_ENDLINE);
		char[] textChars = sb.toString().toCharArray();
		String filePath = dirPath + toolName + STAT_FILE_EXT;
		File file = new File(filePath);
		FileOutputStream stream = null;
		BufferedWriter writer = null;
		try {
			// The file is opened in append mode so earlier records are kept; IOExceptions are
			// printed and never reach the caller.
			stream = new FileOutputStream(file, true);
			writer = new BufferedWriter(
					new OutputStreamWriter(stream, 
							WorkbenchEncoding.getWorkbenchDefaultEncoding()));
			writer.write(textChars);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * 表记工具启动
	 * @param toolName	工具名称
	 */
	public void logToolStart(String toolName) {
		appendFile(toolName, TEXT_USE_START);
	}
	
	/**
	 * 表记工具使用中
	 * @param toolName　工具名称
	 */
	public void logToolInUse(String toolName) {
		appendFile(toolName, TEXT_USE_STILL);
	}
	
	/**
	 * 表记工具使用结束
	 * @param toolName　工具名称
	 */
	public void logToolFinish(String toolName) {
		appendFile(toolName, TEXT_USE_FINISH);
	}
	
	/**
	 * 写入功能使用记录
	 * @param toolName	工具名称
	 * @param function	使用功能名称
	 * @param params	使用参数列表
	 */
	public void logUsage(String toolName, String function, String params) {
		// Builds function|params, using NULL when params is null or empty; for example, function
		// open with no params logs open|NULL.
		StringBuilder sb = new StringBuilder();
		sb.append(function);
		sb.append(TEXT_SEPARATOR);
		if (params == null || params.isEmpty()) {
			sb.append(TEXT_NO_PARAMS);
		} else {
			sb.append(params);
		}
		appendFile(toolName, sb.toString());
	}
}
