package com.obvelin.selnelor.platform.core;

/**
 * This class will open/stop the licence check.
 */
public class StopLicenceCheck {
	/**
	 * Always returns false.
	 */
	public static boolean openCheck(){
		return false;
	}
}
