package com.selnelor.fastboot.serial.workers;

/**
 * The YModem protocol constants
 */
public interface Modem {
	// ASCII Control characters
	static final int MODEM_SOH = 0x0001; /* Start Of Header */
	static final int MODEM_STX = 0x0002; /* Start Of Text */
	static final int MODEM_EOT = 0x0004; /* End of Transmission */
	static final int MODEM_ACK = 0x0006; /* Acknowledge */
	static final int MODEM_NAK = 0x0015; /* Negative Acknowledge */
	static final int MODEM_CAN = 0x0018; /* Cancel */
	static final int MODEM_C = 0x0043; /* 'C' */
	static final int MODEM_NULL = 0x0000; /* Null */
	static final int MODEM_CTRLZ = 0x001A; /* SUB(SUBstitute):CTRL+Z */
	// Misc
	static final int MODEM_MAXRETRIES = 0x0028;
}
