/*
 * Fixed serial line settings (baud rate, framing, parity, flow control, timeout) as shared
 * constants.
 */
package com.selnelor.fastboot;

public interface Constants {
	int RATE = 115200;
	int DATABITS = 8;
	int STOPBITS = 1;
	int PARITY = 0;
	int FLOWCONTROL = 0;
	int TIMEOUT = 2000;
}
