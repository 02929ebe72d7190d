/*
 * Appends timestamped usage records to one text file per tool under the Eclipse install location's
 * .metadata/.statistics directory. The public log methods each build a status text and pass it to
 * appendFile, which does all the file work. Each record is written as "[yyyy-MM-dd HH:mm:ss] text"
 * followed by CRLF, in the workbench's default encoding.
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

public class HiToolStatistics
{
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
	 * Single shared instance; the private constructor stops others, so synchronized appendFile
	 * serializes all writes made through it.
	 */
	public static final HiToolStatistics INSTANCE = new HiToolStatistics();

	private HiToolStatistics()
	{
	}

	/**
	 * Returns without writing if the tool name is null or empty, or if the directory cannot be
	 * created; IO failures are printed to stderr and never thrown to the caller.
	 */
	protected synchronized void appendFile(String toolName, String statText)
	{
		BufferedWriter bw = null;
		FileOutputStream outputstream = null;
		if (toolName == null || toolName.isEmpty())
			return;

		// The path is plain text concatenation of the install URL's file part and DIR_STATISTICS.
		String dirPathString = Platform.getInstallLocation().getURL().getFile() + DIR_STATISTICS;
		File targetDir = new File(dirPathString);
		if (!targetDir.exists())
		{
			if (!targetDir.mkdirs())
				return;
		}

		StringBuffer sb = new StringBuffer();
		sb.append(TEXT_BRK_LEFT);

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String curDate = sdf.format(new Date());
		sb.append(curDate);

		sb.append(TEXT_BRK_RIGHT).append(TEXT_BRK_SPACE).append(statText).append(TEXT_ENDLINE);
		char[] bytes = sb.toString().toCharArray();

		// The tool name becomes the file name, so "Foo" writes to .statistics/Foo.std.
		String filePathString = dirPathString + toolName + STAT_FILE_EXT;
		File destFile = new File(filePathString);
		try
		{
			// The true flag opens in append mode, so earlier records are kept.
			outputstream = new FileOutputStream(destFile, true);
			bw = new BufferedWriter(new OutputStreamWriter(outputstream, WorkbenchEncoding.getWorkbenchDefaultEncoding()));
			bw.write(bytes);
		} catch (IOException ioex)
		{
			ioex.printStackTrace();
		} finally
		{
			// Closing the writer flushes the buffered record before the underlying stream is
			// closed.
			if (bw != null)
			{
				try
				{
					bw.close();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			if (outputstream != null)
			{
				try
				{
					outputstream.close();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	public void logToolStart(String toolName)
	{
		appendFile(toolName, TEXT_USE_START);
	}

	public void logToolInUse(String toolName)
	{
		appendFile(toolName, TEXT_USE_STILL);
	}

	public void logToolFinish(String toolName)
	{
		appendFile(toolName, TEXT_USE_FINISH);
	}

	/**
	 * Writes "function|params", or "function|NULL" when params is null or empty, e.g. ("open",
	 * null) gives "open|NULL".
	 */
	public void logUsage(String toolName, String function, String params)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(function).append(TEXT_SEPARATOR);
		if (params != null && !params.isEmpty())
			sb.append(params);
		else
			sb.append(TEXT_NO_PARAMS);
		appendFile(toolName, sb.toString());
	}
}
