package com.obvelin.selnelor.platform.api;

/**
 * Per-plugin logger offering info, warning, error, cancel and ok message levels.
 */
public interface IHisiLog
{

	/**
	 * Logs info message
	 * 
	 * @param message
	 *            the message to log
	 */
	public void logInfo(String message);

	/**
	 * Logs a warning message
	 * 
	 * @param message
	 *            the message to log
	 */
	public void logWarning(String message);

	/**
	 * Logs an error with the given exception
	 * 
	 * @param message
	 *            the message to log
	 * @param exception
	 *            the exception to log
	 */
	public void logError(String message, Throwable exception);

	/**
	 * Logs a cancel message
	 * 
	 * @param message
	 *            the message to log
	 */
	public void logCancel(String message);

	/**
	 * Logs an ok message
	 * 
	 * @param message
	 *            the message to log
	 */
	public void logOk(String message);

}
