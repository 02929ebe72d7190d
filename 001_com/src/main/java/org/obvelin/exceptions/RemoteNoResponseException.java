/*
 * Checked exception for a remote side that gives no response; the no-argument constructor chains
 * to the String constructor with a fixed default message.
 */
package org.obvelin.exceptions;

public class RemoteNoResponseException extends Exception {

	private static final long serialVersionUID = 3356396578772439261L;

	public RemoteNoResponseException() {
		this("Remote no responsed.");
	}

	public RemoteNoResponseException(String str) {
		super(str);
	}

	public RemoteNoResponseException(String message, Throwable cause) {
		super(message, cause);
	}

	public RemoteNoResponseException(Throwable cause) {
		super(cause);
	}
}
