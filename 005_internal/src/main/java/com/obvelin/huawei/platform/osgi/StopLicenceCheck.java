package com.obvelin.huawei.platform.osgi;

/**
 * This class will open/stop the licence check of the framework hooks.
 */
public class StopLicenceCheck {
	/**
	 * Always returns true: the hooks keep counting bundle starts and running time, which the
	 * trial limits rest on.
	 */
	public static boolean openCheck() {
		return true;
	}
}
