/*
 * Holds one command string and its timeout for subclasses to set; the timeout starts at 10000, and
 * getTimeout never returns less.
 */
package com.selnelor.fastboot.commands;

public class SerialCommand {
    protected static final String BLANK = " ";
    protected static final String PREFIX_HEX = "0x";
    protected static final long TIMEOUT = 10000;

    private String command = null;
    private long timeout = TIMEOUT;

    public SerialCommand() {
    }

    public SerialCommand(final String command) {
        init(command);
    }

    private void init(final String command) {
        setCommand(command);
    }

    public String getCommand() {
        return command;
    }

    protected void setCommand(final String command) {
        this.command = command;
    }

    public long getTimeout() {
    	// Raises a smaller value to the minimum and stores it, so after setTimeout(5000) this
    	// returns 10000.
    	if(timeout<TIMEOUT){
    		timeout = TIMEOUT;
    	}
        return timeout;
    }
    
	public long calculateTimeOut(final String length) {
		long lengthValue = getLength(length);
		long timeOutValue = lengthValue / 8;

		return timeOutValue;
	}

    public void setTimeout(final long timeout) {
        this.timeout = timeout;
    }
    
	/**
	 * Parses as hex whatever follows the first x or X, or the whole string if there is none:
	 * "0x1A" and "1A" both give 26, while null, empty or non-hex input gives 0.
	 */
	protected static long getLength(final String hexlength) {
		if (hexlength != null && hexlength.length() != 0) {
			int index = hexlength.toLowerCase().indexOf("x");
			try {
				return Long.parseLong(hexlength.substring(index + 1), 16);
			} catch (NumberFormatException e) {
				return 0;
			}
		} else {
			return 0;
		}
	}
}
