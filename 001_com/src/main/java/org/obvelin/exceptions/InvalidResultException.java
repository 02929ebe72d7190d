/*
 * Checked exception for an invalid result and base of NullResultException; its constructors only
 * forward message and cause to Exception.
 */
package org.obvelin.exceptions;

public class InvalidResultException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidResultException() {
		super();
	}

	public InvalidResultException(String message, Throwable cause) {
		super(message, cause);
	}

	public InvalidResultException(String message) {
		super(message);
	}

	public InvalidResultException(Throwable cause) {
		super(cause);
	}

}
