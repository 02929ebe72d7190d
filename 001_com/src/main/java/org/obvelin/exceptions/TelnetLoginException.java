/*
 * Checked exception for a failed telnet login; its four constructors mirror those of Exception and
 * pass message and cause through unchanged.
 */
package org.obvelin.exceptions;

public class TelnetLoginException extends Exception {

	private static final long serialVersionUID = 1L;

	public TelnetLoginException() {
		super();
	}

	public TelnetLoginException(String message, Throwable cause) {
		super(message, cause);
	}

	public TelnetLoginException(String message) {
		super(message);
	}

	public TelnetLoginException(Throwable cause) {
		super(cause);
	}

}
