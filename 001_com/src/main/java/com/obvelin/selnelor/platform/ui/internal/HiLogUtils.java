package com.obvelin.selnelor.platform.ui.internal;

import com.obvelin.selnelor.platform.core.PlatformCoreActivator;
import com.obvelin.selnelor.platform.core.internal.JaxbUtils;
import com.obvelin.selnelor.platform.core.log.HiLog;
import com.obvelin.selnelor.platform.core.log.HiLogConstants;
import com.obvelin.selnelor.platform.core.log.HiLogs;
import com.obvelin.selnelor.platform.ui.PlatformUIActivator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.widgets.DateTime;

/**
 * Reads the platform log files (obvelin_* in the folder logs of the configuration area, one record
 * element per entry, as the log listener writes them) and marks cleared records in logs/logs.del,
 * from which the log files are cleaned on the next start.
 */
public class HiLogUtils {
	private static final Pattern RECORD = Pattern.compile("<record\\b.*?</record>", Pattern.DOTALL); //$NON-NLS-1$

	static File getLogDirectory() {
		return new File(Platform.getConfigurationLocation().getURL().getFile(), "logs"); //$NON-NLS-1$
	}

	public static File findLogDelFile() {
		return new File(getLogDirectory(), "logs.del"); //$NON-NLS-1$
	}

	/**
	 * The first (start) or last (end) millisecond of the chosen day.
	 */
	public static Calendar convertDate(DateTime date, boolean start) {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(date.getYear(), date.getMonth(), date.getDay());
		if (!start) {
			calendar.add(Calendar.DAY_OF_MONTH, 1);
			calendar.add(Calendar.MILLISECOND, -1);
		}
		return calendar;
	}

	/**
	 * The records between starttime and endtime, of the tools under tool.name and the level under
	 * log.level when those are given.
	 */
	public static List<HiLog> queryLogs(Map<String, Object> conditions) {
		List<HiLog> logs = new ArrayList<HiLog>();
		File[] files = getLogDirectory().listFiles((dir, name) -> name.startsWith("obvelin_") && !name.endsWith(".lck")); //$NON-NLS-1$ //$NON-NLS-2$
		if (files == null) {
			return logs;
		}
		List<?> tools = (List<?>) conditions.get(HiLogConstants.TOOL_NAME_KEY);
		Object level = conditions.get(HiLogConstants.LOG_LEVEL_KEY);
		long start = (Long) conditions.get(HiLogConstants.STARTTIME_KEY);
		long end = (Long) conditions.get(HiLogConstants.ENDTIME_KEY);
		for (File file : files) {
			try {
				// the records of one file, read as one log element
				StringBuilder records = new StringBuilder("<log>"); //$NON-NLS-1$
				Matcher matcher = RECORD.matcher(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
				while (matcher.find()) {
					records.append(matcher.group());
				}
				HiLogs hiLogs = (HiLogs) JaxbUtils.readObject(HiLogs.class, new StringReader(records.append("</log>").toString()), //$NON-NLS-1$
						null, null, file.getName());
				for (HiLog log : hiLogs.getHilogs() == null ? new ArrayList<HiLog>() : hiLogs.getHilogs()) {
					if (log.getMillis() >= start && log.getMillis() <= end && (tools == null || tools.contains(log.getToolName()))
							&& (level == null || level.equals(log.getLevel()))) {
						logs.add(log);
					}
				}
			} catch (Exception e) {
				PlatformCoreActivator.getLogger(PlatformUIActivator.getDefault()).logError(e.getMessage(), e);
			}
		}
		return logs;
	}

	/**
	 * Adds the records to the deleted list, as toolSymbolicName@toolName@level@millis.
	 */
	public static void deleteLogs(List<HiLog> logs, File delFile) {
		Properties deleted = load(delFile);
		for (HiLog log : logs) {
			deleted.setProperty(key(log), key(log));
		}
		delFile.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(delFile)) {
			deleted.store(out, null);
		} catch (IOException e) {
			PlatformCoreActivator.getLogger(PlatformUIActivator.getDefault()).logError(e.getMessage(), e);
		}
	}

	static String key(HiLog log) {
		return log.getToolSymbolicName() + "@" + log.getToolName() + "@" + log.getLevel() + "@" + log.getMillis(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	static Properties load(File file) {
		Properties properties = new Properties();
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			} catch (IOException e) {
				PlatformCoreActivator.getLogger(PlatformUIActivator.getDefault()).logError(e.getMessage(), e);
			}
		}
		return properties;
	}

	/**
	 * Hides the records already cleared but still in the log files.
	 */
	public static class LogViewerFilter extends ViewerFilter {
		private Properties deleted = load(findLogDelFile());

		public void updateCurrentFilterLogs() {
			deleted = load(findLogDelFile());
		}

		@Override
		public boolean select(Viewer viewer, Object parentElement, Object element) {
			return !deleted.containsKey(key((HiLog) element));
		}
	}
}
