package com.obvelin.huawei.platform.osgi.internal.security;

import com.obvelin.huawei.platform.osgi.internal.HiLogUtils;
import com.obvelin.huawei.platform.osgi.internal.log.EclipseLogListener;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class LogSynManager {

	public static void syncLogFile() {

		FileInputStream in = null;
		try {
			File logsDel = HiLogUtils.findLogDelFile();
			if (logsDel.exists()) {
				in = new FileInputStream(logsDel);
				Properties props = new Properties();
				props.load(in);
				in.close();
				List<File> logFiles = HiLogUtils.findAllLogFiles();
				if (logFiles == null || logFiles.size() <= 0) {
					return;
				}
				for (int i = 0; i < logFiles.size(); i++) {
					File log = logFiles.get(i);
					updateLogFile(log, props);
				}
				logsDel.delete();

			}
		} catch (Exception e) {
			EclipseLogListener.logPlatformError(e.getMessage(), e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					EclipseLogListener.logPlatformError(e.getMessage(), e);
				}
			}
		}

	}

	private static void updateLogFile(File log, Properties props) {
		String read = read(log);

		Collection<Object> values = props.values();
		if (values != null && values.size() > 0) {
			Iterator<Object> iterator = values.iterator();
			while (iterator.hasNext()) {
				String value = (String) iterator.next();
				if (value == null || value.length() <= 0) {
					continue;
				}
				String[] rs = value.split("@");
				if (rs.length != 4) {
					continue;
				}
				String toolSymbolicName = rs[0];
				String toolName = rs[1];
				String level = rs[2];
				String millis = rs[3];
				String find = format(toolSymbolicName, toolName, level, millis);
				int start = read.indexOf(find);
				if (start >= 0) {
					String recordEnd = "</record>" + "\n";
					int end = read.indexOf(recordEnd, start)
							+ recordEnd.length();
					String substring = read.substring(start, end);
					read = read.replace(substring, "");
				}
			}
		}
		write(log, read);
	}

	public static String read(File f) {
		String s = null;
		StringBuffer sb = new StringBuffer();
		BufferedReader br = null;
		if (f.exists()) {
			try {
				br = new BufferedReader(new InputStreamReader(
						new FileInputStream(f),
						System.getProperty("file.encoding")));
				while ((s = br.readLine()) != null) {
					sb.append(s + "\n");
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (br != null)
					try {
						br.close();
					} catch (IOException e) {
						EclipseLogListener.logPlatformError(e.getMessage(), e);
					}
			}
		}
		return sb.toString();
	}

	public static void write(File f, String content) {
		BufferedWriter writer = null;
		try {
			if (f.exists()) {
				writer = new BufferedWriter(new OutputStreamWriter(
						new FileOutputStream(f),
						System.getProperty("file.encoding")));
				writer.write(content);
			}
		} catch (Exception e) {
			EclipseLogListener.logPlatformError(e.getMessage(), e);
		} finally {
			if (writer != null)
				try {
					writer.close();
				} catch (IOException e) {
					EclipseLogListener.logPlatformError(e.getMessage(), e);
				}
		}
	}

	private static String format(String symbolicName, String toolName,
			String level, String millis) {
		StringBuffer sb = new StringBuffer();
		sb.append("<record");//$NON-NLS-1$
		sb.append(" tool-symbolicName=\"" + symbolicName + "\"");
		sb.append(" tool-name=\"" + toolName + "\"");
		sb.append(" level=\"" + level + "\"");
		sb.append(" millis=\"" + millis + "\"");
		sb.append(">");//$NON-NLS-1$//$NON-NLS-2$
		return sb.toString();
	}

}
