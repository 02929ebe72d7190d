package com.obvelin.huawei.platform.osgi.internal.log;

import com.obvelin.huawei.platform.osgi.internal.PluginToolManager;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.equinox.log.internal.ExtendedLogEntryImpl;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogListener;
import org.osgi.service.log.LogService;

public class EclipseLogListener implements LogListener {

	static Logger logger = Logger.getLogger(EclipseLogListener.class.getName());

	private static LogEntry logEntry = null;

	private static String filteroutLogPattern = "BundleEvent.*|Access is denied|ServiceEvent.*";
	private static Pattern pattern = Pattern.compile(filteroutLogPattern,
			Pattern.CASE_INSENSITIVE);

	/**
	 * Constructor with Log directory
	 * 
	 * @param logDirectory
	 */
	public EclipseLogListener(File logDirectory) {
		super();

		try {
			FileHandler fileHandler = new FileHandler(logDirectory
					.getAbsolutePath()
					+ File.separator + "obvelin_%u.log", 10 * 1024 * 1024, 100,
					true);
			fileHandler.setLevel(Level.ALL);
			fileHandler.setFormatter(new HiLogFormatter(this));
			logger.addHandler(fileHandler);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Records log entries of the platform and tool bundles.
	 */
	public void logged(LogEntry osgiLogEntry) {

		synchronized (logger) {
			// we just need the log message from platform bundle and tool bundle
			boolean isPlatformBundleEntry = PluginToolManager.getInstance()
					.isPlatformContainsBundle(osgiLogEntry.getBundle());
			if (!isPlatformBundleEntry
					&& !(PluginToolManager.getInstance()
							.isTool(osgiLogEntry.getBundle()))) {
				// do not need to log the message as this is not our notice
				// bundle
				return;
			}

			// check if this log message should be filtered out
			if (isFilteroutLog(osgiLogEntry.getMessage())) {
				return;
			}

			// convert the entry to logEntry
			logEntry = osgiLogEntry;

			// log it
			Level javaUtilLogLevel = Level.INFO;
			switch (osgiLogEntry.getLevel()) {
			case LogService.LOG_DEBUG:
				javaUtilLogLevel = Level.INFO;
				break;
			case LogService.LOG_ERROR:
				javaUtilLogLevel = Level.SEVERE;
				break;
			case LogService.LOG_INFO:
				javaUtilLogLevel = Level.INFO;
				break;
			case LogService.LOG_WARNING:
				javaUtilLogLevel = Level.WARNING;
				break;
			}

			if (osgiLogEntry.getException() != null) {
				Throwable t = osgiLogEntry.getException();
				logger.log(javaUtilLogLevel, osgiLogEntry.getMessage(), t);
			} else {
				logger.log(javaUtilLogLevel, osgiLogEntry.getMessage());
			}

			// clear the log entry
			logEntry = null;

		}
	}

	public void stop() {

	}

	private String getStackTrace(Throwable t) {
		if (t == null)
			return null;
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		Throwable root = getRoot(t);
		if (root != null) {
			pw.println("Root exception:");
			root.printStackTrace(pw);
		}
		return sw.toString();
	}

	/*
	 * May return null if there's no root exception.
	 */
	private Throwable getRoot(Throwable t) {
		Throwable root = null;

		if (t instanceof BundleException)
			root = ((BundleException) t).getNestedException();
		if (t instanceof InvocationTargetException)
			root = ((InvocationTargetException) t).getTargetException();

		if (root instanceof InvocationTargetException
				|| root instanceof BundleException) {
			Throwable deeplyNested = getRoot(root);
			if (deeplyNested != null) {
				root = deeplyNested;
			}
		}

		return root;
	}

	/**
	 * @return the logEntry
	 */
	public LogEntry getLogEntry() {
		return logEntry;
	}

	public static void logPlatformError(String message, Exception e) {
		Bundle platformBundle = PluginToolManager.getInstance()
				.getPlatformBundle();
		if (platformBundle == null || isFilteroutLog(message)) {
			return;
		}

		synchronized (logger) {
			logEntry = new ExtendedLogEntryImpl(platformBundle, null, null,
					LogService.LOG_ERROR, message, e);
			logger.log(Level.SEVERE, message, e);
			logEntry = null;
		}

	}

	public static void logPlatformInfo(String message) {
		if (message == null) {
			return;
		}

		Bundle platformBundle = PluginToolManager.getInstance()
				.getPlatformBundle();
		if (platformBundle == null || isFilteroutLog(message)) {
			return;
		}

		synchronized (logger) {
			logEntry = new ExtendedLogEntryImpl(platformBundle, null, null,
					LogService.LOG_ERROR, message, null);
			logger.log(Level.INFO, message);
			logEntry = null;
		}
	}

	private static synchronized boolean isFilteroutLog(String log) {
		if (log == null) {
			return true;
		}

		if (pattern == null) {
			pattern = Pattern
					.compile(filteroutLogPattern, Pattern.CASE_INSENSITIVE);
		}
		Matcher matcher = pattern.matcher(log);
		if (matcher.matches()) {
			return true;
		}
		return false;
	}
}
