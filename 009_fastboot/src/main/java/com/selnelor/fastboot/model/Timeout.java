/*
 * Shares fixed timeout, frame timing and loop-count values as int constants so every transfer path
 * uses the same numbers.
 */
package com.selnelor.fastboot.model;

public class Timeout {

    public static final int TIMEOUT_PING = 5000;
    public static final int receiveTimeout = 5000;
    public static final int TIME_FRAME_HEAD = 30;
    public static final int TIME_FRAME_COMMAND = 30;
    public static final int TIME_FRAME_DATA = 500;
    public static final int TIMEOUT_SEND_FRAME = 10000;
    public static final int TIMEOUT_SEND_FRAME_BOARD = 15000;
    public static final int LOOP = 1000;
    public static final int TIME_WAIT_FASTBOOT_INFO = 500;

}
