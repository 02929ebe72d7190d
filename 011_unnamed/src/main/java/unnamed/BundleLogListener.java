/*
 * Forwards OSGi log entries to a java.util.logging Logger that writes to rotating files, and drops
 * entries whose bundle BundleRegistry neither lists as a platform plugin nor marks enabled, or
 * whose message matches the ignore pattern. The static logError and logInfo methods feed the same
 * logger on behalf of the platform bundle. While a message is logged under the shared lock,
 * currentEntry holds the OSGi entry, so the LogFormatter built with this listener can read it
 * through getCurrentEntry.
 */
package unnamed;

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

/**
 * OSGi LogListener that writes the log entries of the platform bundles to a log file.
 */
public class BundleLogListener implements LogListener {
	/**
	 * Static and shared, so each constructed listener adds one more file handler to this same
	 * logger.
	 */
	static Logger logger = Logger.getLogger(BundleLogListener.class.getName());
	private static LogEntry currentEntry = null;
	private static String ignoredMessagePattern = "BundleEvent.*|Access is denied|ServiceEvent.*"; //$NON-NLS-1$
	/**
	 * matches() needs the whole message to fit, so "BundleEvent STARTED" is ignored but a longer
	 * text that merely contains "Access is denied" is not.
	 */
	private static Pattern ignoredPattern = Pattern.compile(ignoredMessagePattern, Pattern.CASE_INSENSITIVE);
	/**
	 * Guards currentEntry and handler registration for instances and static methods alike.
	 */
	private static Object lock = new Object();

	public BundleLogListener(File logDirectory) {
		try {
			// Each file may grow to 10 MB and rotates over 100 files, appending to existing ones;
			// %u keeps concurrent processes apart. If the handler can't be created, the trace is
			// printed and the listener still works, writing nowhere.
			FileHandler fileHandler = new FileHandler(logDirectory.getAbsolutePath() + File.separator + "platform_%u.log", 1024 * 1024 * 10, 100, true);//$NON-NLS-1$
			fileHandler.setLevel(Level.ALL);
			fileHandler.setFormatter(new LogFormatter(this));
			synchronized (lock) {
				logger.addHandler(fileHandler);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void logged(LogEntry osgiLogEntry) {
		synchronized (lock) {
			//Ignore the log entries from no related bundles
			if (!BundleRegistry.getInstance().isPlatformPlugin(osgiLogEntry.getBundle()) && !BundleRegistry.getInstance().isEnabled(osgiLogEntry.getBundle()))
				return;
			//Ignore some unconcerned messages
			if (isIgnored(osgiLogEntry.getMessage()))
				return;
			// Set before logger.log because the handlers format the record in this thread while
			// the lock is held; cleared afterwards so later records see null.
			currentEntry = osgiLogEntry;
			// Default for any level outside the four constants; debug entries are also written as
			// INFO.
			Level javaUtilLogLevel = Level.INFO;
			switch (osgiLogEntry.getLevel()) {
				case LogService.LOG_ERROR :
					javaUtilLogLevel = Level.SEVERE;
					break;
				case LogService.LOG_WARNING :
					javaUtilLogLevel = Level.WARNING;
					break;
				case LogService.LOG_INFO :
					javaUtilLogLevel = Level.INFO;
					break;
				case LogService.LOG_DEBUG :
					javaUtilLogLevel = Level.INFO;
					break;
			}
			if (osgiLogEntry.getException() != null) {
				logger.log(javaUtilLogLevel, osgiLogEntry.getMessage(), osgiLogEntry.getException());
			} else {
				logger.log(javaUtilLogLevel, osgiLogEntry.getMessage());
			}
			currentEntry = null;
		}
	}

	public void close() {
	}

	/**
	 * Returns the full trace and, when findRootCause finds a wrapped cause, that cause's trace
	 * after a "Root exception:" line; null input gives null.
	 */
	private String formatStackTrace(Throwable t) {
		if (t == null) {
			return null;
		}
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);

		// Print the root exception for easier debugging
		Throwable root = findRootCause(t);
		if (root != null) {
			pw.println("Root exception:");
			root.printStackTrace(pw);
		}

		return sw.toString();
	}

	/**
	 * Unwraps BundleException and InvocationTargetException recursively, e.g. an
	 * InvocationTargetException around a BundleException around an IOException yields the
	 * IOException. Any other type gives null, so no root section is printed.
	 */
	private Throwable findRootCause(Throwable t) {
		Throwable root = null;
		if (t instanceof BundleException)
			root = ((BundleException) t).getNestedException();
		if (t instanceof InvocationTargetException)
			root = ((InvocationTargetException) t).getTargetException();
		if (root instanceof InvocationTargetException || root instanceof BundleException) {
			Throwable deeplyNested = findRootCause(root);
			if (deeplyNested != null)
				return deeplyNested;
		}
		return root;
	}

	/**
	 * Returns the entry that is currently being logged, or null if none is.
	 */
	public LogEntry getCurrentEntry() {
		// The formatter calls this from inside logged's synchronized block on the same thread,
		// which reentrant locking allows.
		synchronized (lock) {
			return currentEntry;
		}
	}

	/**
	 * Logs the given message and exception as an error.
	 */
	public static void logError(String message, Exception e) {
		Bundle platformBundle = BundleRegistry.getInstance().getPlatformBundle();
		// Nothing is logged until the registry has found the platform bundle.
		if (platformBundle == null || isIgnored(message)) {
			return;
		}
		synchronized (lock) {
			currentEntry = new ExtendedLogEntryImpl(platformBundle, null, null, LogService.LOG_ERROR, message, e);
			logger.log(Level.SEVERE, message, e);
			currentEntry = null;
		}
	}

	/**
	 * Logs the given message as information.
	 */
	public static void logInfo(String message) {
		if (message == null) {
			return;
		}
		Bundle platformBundle = BundleRegistry.getInstance().getPlatformBundle();
		if (platformBundle == null || isIgnored(message)) {
			return;
		}
		synchronized (lock) {
			currentEntry = new ExtendedLogEntryImpl(platformBundle, null, null, LogService.LOG_ERROR, message, null);
			logger.log(Level.INFO, message);
			currentEntry = null;
		}
	}

	/**
	 * Locks the class monitor, not lock; a null message counts as ignored so it is never logged.
	 */
	private synchronized static boolean isIgnored(String log) {
		if (log == null) {
			return true;
		}
		if (ignoredPattern == null) {
			ignoredPattern = Pattern.compile(ignoredMessagePattern, Pattern.CASE_INSENSITIVE);
		}
		Matcher matcher = ignoredPattern.matcher(log);

		if (matcher.matches()) {
			return true;
		}
		return false;
	}
}
