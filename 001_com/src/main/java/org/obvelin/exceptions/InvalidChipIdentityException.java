/*
 * Checked exception for an invalid chip identity; its four constructors mirror those of Exception
 * and only forward message and cause.
 */
package org.obvelin.exceptions;

public class InvalidChipIdentityException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidChipIdentityException() {
		super();
	}

	public InvalidChipIdentityException(String message, Throwable cause) {
		super(message, cause);
	}

	public InvalidChipIdentityException(String message) {
		super(message);
	}

	public InvalidChipIdentityException(Throwable cause) {
		super(cause);
	}

}
