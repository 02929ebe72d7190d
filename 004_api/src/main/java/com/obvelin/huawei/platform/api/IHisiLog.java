/*
 * Logging contract with five message methods, where only the error method also takes a Throwable.
 */
package com.obvelin.huawei.platform.api;

public interface IHisiLog {

	public void logInfo(String msg);

	public void logWarning(String msg);
	
	public void logError(String msg, Throwable t);
	
	public void logOk(String msg);
	
	public void logCancel(String msg);
	
}
