/*
 * Checked exception for a closed connector; the no-argument constructor supplies a fixed message,
 * the others pass message and cause straight to Exception.
 */
package org.obvelin.exceptions;

public class ConnectorClosedException extends Exception {
	public ConnectorClosedException() {
		super("Connetor has been closed.");
	}

	public ConnectorClosedException(String message, Throwable cause) {
		super(message, cause);
	}

	public ConnectorClosedException(String message) {
		super(message);
	}

	public ConnectorClosedException(Throwable cause) {
		super(cause);
	}
}
