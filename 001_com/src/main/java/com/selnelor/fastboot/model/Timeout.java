/*
 * Holds shared int timing and loop constants; their units are set by the code that reads them.
 */
package com.selnelor.fastboot.model;

public class Timeout {

	public static final int receiveTimeout = 5000;

	public static final int TIME_FRAME_DATA = 500;

	public static final int LOOP = 1000;

	public static final int TIMEOUT_SEND_FRAME = 10*1000;

	public static final int TIMEOUT_PING = 5*1000;

	public static final int TIMEOUT_SEND_FRAME_BOARD = 15*1000;

	public static final int TIME_WAIT_FASTBOOT_INFO = 500;
}
