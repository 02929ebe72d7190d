/*
 * Checked exception for a bad hex string, built from either a message or a cause.
 */
package org.obvelin.exceptions;

public class InvalidHexStringException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidHexStringException(String message) {
		super(message);
	}

	public InvalidHexStringException(Throwable cause) {
		super(cause);
	}

}
