package org.obvelin.exceptions;

/**
 * Thrown when the remote side does not answer in time.
 */
public class TimeoutException extends Exception {

	private static final long serialVersionUID = 1L;

	public TimeoutException() {
		super();
	}

	public TimeoutException(String message) {
		super(message);
	}

}
