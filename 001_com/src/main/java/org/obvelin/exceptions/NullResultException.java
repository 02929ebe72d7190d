/*
 * Subtype of InvalidResultException for a null result, so a catch of InvalidResultException also
 * catches it; constructors only forward to the parent.
 */
package org.obvelin.exceptions;

public class NullResultException extends InvalidResultException {

	private static final long serialVersionUID = 1L;

	public NullResultException() {
		super();
	}

	public NullResultException(String message, Throwable cause) {
		super(message, cause);
	}

	public NullResultException(String message) {
		super(message);
	}

	public NullResultException(Throwable cause) {
		super(cause);
	}

}
