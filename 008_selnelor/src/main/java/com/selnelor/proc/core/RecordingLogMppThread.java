/*
 * Records "<level>[module] message" log text into CSV files. The text is read from a global slot,
 * polled about once per second. Writer() opens the file for appending in UTF-8 and writes a header
 * line only when it creates the file. processLogMpps turns each entry into a quoted row, and
 * saveLogMppItemToFile appends the batch. setActive(true) must be called before run starts, or the
 * loop ends at once. setActive(false) stops the loop, closes the file and resets the action icon.
 */
package com.selnelor.proc.core;

import com.selnelor.log.HiProcLogger;
import com.selnelor.proc.Activator;
import com.selnelor.proc.Messages;
import com.selnelor.proc.server.GlobleInfo;
import com.selnelor.proc.utils.MessageUtils;
import com.selnelor.proc.utils.ProcUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jface.action.IAction;

public class RecordingLogMppThread implements Runnable
{
	/**
	 * Volatile, so a stop set from another thread is seen by the loop.
	 */
	private volatile boolean active;
	private String path;
	private IAction action;
	private String error = "Error";
	private String warning = "Warning";
	private String info = "Info";
	private String tableTitle = "time,level,module,info";
	private String beLessThan = "<";
	private String beMoreThan = ">";
	/**
	 * 2097152 bytes is 2 MiB, the file size after which output rolls to a new file.
	 */
	private int procInfoLength = 2097152;
	private int logMppCount = 0;
	/**
	 * Reused for every batch and emptied at the start of processLogMpps.
	 */
	private StringBuffer buffer = new StringBuffer(20000);
	private int thousand = 1000;
	private File file;

	static Logger logger = LogManager.getLogger(RecordingLogMppThread.class);

	public RecordingLogMppThread(String path, IAction action)
	{
		this.path = path;
		this.action = action;
	}

	@Override
	public void run()
	{
		file = new File(path);
		// Writer() returns null when the file cannot be created or opened, and then the loop never
		// runs.
		OutputStreamWriter bw = Writer();
		String strItem;
		while (active && (null != bw)) {
			strItem = GlobleInfo.intance.getLogMppInfo();

			try {
				// Clearing the slot after reading it keeps the same text from being recorded again
				// on the next poll.
				GlobleInfo.intance.setLogMppInfo(null);
				Thread.sleep(thousand);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (null != strItem) {
				// When the file passes 2 MiB, it is closed and a new path is built from an
				// incremented counter. The new file is then opened, with a header if it is new.
				if (file.length() > procInfoLength) {
					Close(bw);
					bw = null;
					path = ProcUtils.checkLength(path, ".csv",
							getLogMppCount(), "LOGMPPEXCELRESULT");
					file = new File(path);
					bw = Writer();
				}
				
				// Text with none of the level words is dropped without writing anything.
				if ((strItem.indexOf(error) < 0)
						&& (strItem.indexOf(warning) < 0) && (strItem.indexOf(info) <= 0)) {
					continue;
				}
				// Accepted text is also sent to HiProcLogger before it is parsed into rows.
				HiProcLogger.info(strItem);
				processLogMpps(strItem, getCurrentTime(), bw);
			}
		}
		logger.info("close recordinglogmpp :" + active);

		// After stopping, the file is closed and the action gets the run icon again.
		Close(bw);
		action.setImageDescriptor(Activator
				.getImageDescriptor("icons/video_run.ico"));
	}

	private void Close(OutputStreamWriter bw)
	{
		if (null != bw) {
			try {
				bw.close();
			} catch (IOException e) {
				MessageUtils.showMessage(-1, Messages.FileUtils_7,
						e.getMessage());
				logger.info("close recordinglogmpp :" + e.getMessage());
			}
		}
	}

	private OutputStreamWriter Writer()
	{
		OutputStreamWriter osw = null;

		// A new file gets the "time,level,module,info" header. An existing file is appended to
		// without one. If createNewFile returns false, no writer is made.
		if (!file.exists()) {
			boolean result = false;
			try {
				result = file.createNewFile();
			} catch (Exception e1) {
				MessageUtils.showMessage(-1, Messages.FileUtils_7,
						e1.getMessage());
			}
			if (result) {
				try {
					osw = new OutputStreamWriter(new FileOutputStream(
							file.getAbsoluteFile(), true), "UTF-8");
					try {
						osw.write(tableTitle);
					} catch (IOException e) {
						MessageUtils.showMessage(-1, Messages.FileUtils_7,
								e.getMessage());
					}
					try {
						osw.write(System.getProperty("line.separator"));
					} catch (IOException e) {
						MessageUtils.showMessage(-1, Messages.FileUtils_7,
								e.getMessage());
					}
					try {
						osw.flush();
					} catch (IOException e) {
						MessageUtils.showMessage(-1, Messages.FileUtils_7,
								e.getMessage());
					}

				} catch (Exception e) {
					MessageUtils.showMessage(-1, Messages.FileUtils_7,
							e.getMessage());
				}
			}

		} else {
			try {
				osw = new OutputStreamWriter(new FileOutputStream(
						file.getAbsoluteFile(), true), "UTF-8");
				try {
					osw.flush();
				} catch (IOException e) {
					MessageUtils.showMessage(-1, Messages.FileUtils_7,
							e.getMessage());
				}
			} catch (Exception e) {
				MessageUtils.showMessage(-1, Messages.FileUtils_7,
						e.getMessage());
			}
		}

		return osw;
	}

	private String[] split(String str, String delim)
	{
		// StringTokenizer treats each character of delim as a separator and skips empty tokens, so
		// "a<<b" yields [a, b].
		StringTokenizer kenizer = new StringTokenizer(str, delim);
		ArrayList<String> list = new ArrayList<String>();
		while (kenizer.hasMoreElements()) {
			list.add(kenizer.nextToken());
		}
		String[] result = new String[list.size()];

		return list.subList(0, result.length).toArray(result);
	}

	private void processLogMpps(String str, String time, OutputStreamWriter bw)
	{
		buffer.delete(0, buffer.length());
		// "<Error>[vi] lost frame" yields the token "Error>[vi] lost frame". From it come level
		// "Error", module "vi" and info " lost frame".
		String[] r = split(str, beLessThan);//"<"
		String temp;
		for (int i = 0; i < r.length; i++) {
			if (r[i].indexOf(beMoreThan) >= 0) {
				temp = r[i];
				int levelEndIndex = r[i].indexOf(beMoreThan);
				if (levelEndIndex >= 0) {
					String level = new StringBuilder().append(
							temp.substring(0, levelEndIndex)).toString();
					int beginIndex = temp.indexOf("[");
					int endIndex = temp.indexOf("]");
					if (beginIndex >= 0 && endIndex > beginIndex) {
						String module = new StringBuilder().append(
								temp.substring(beginIndex + 1, endIndex))
								.toString();

						// The message after "]" must have at least 5 characters: "]abcd" is
						// dropped and "]abcde" is kept.
						if (temp.length() > endIndex + 5) {

							String info = new StringBuilder().append(
									temp.substring(endIndex + 1)).toString();

							if (null != level.trim() && null != module.trim() && null != info.trim()) {
								// Each row is "time","level","module","info". The time is the
								// moment of processing, not a time taken from the log text.
								buffer.append('"').append(time).append('"');
								buffer.append(",");
								buffer.append('"').append(level).append('"');
								buffer.append(",");
								buffer.append('"').append(module).append('"');
								buffer.append(",");
								buffer.append('"').append(info).append('"');
								buffer.append(System.getProperty("line.separator"));
							}
						}
					}
				}

			}
		}
		// This write runs even when no entry matched, and then only a line separator is written.
		saveLogMppItemToFile(bw, buffer.toString());
	}

	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	/**
	 * Each call raises the counter, so rolled files get numbers 1, 2, 3 and so on.
	 */
	public int getLogMppCount()
	{
		logMppCount++;
		return logMppCount;
	}

	private void saveLogMppItemToFile(OutputStreamWriter bw, String logMpp)
	{
		try {
			bw.write(logMpp);
			bw.write(System.getProperty("line.separator"));
			bw.flush();
		} catch (IOException e) {
			logger.error(e.getMessage());
		}
	}

	private String getCurrentTime()
	{
		SimpleDateFormat tempDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String datetime = tempDate.format(new Date());
		return datetime;
	}
}
