/*
 * Checked exception for a malformed chip XML file and base of ElementNotFoundException; each
 * constructor forwards its arguments to Exception unchanged.
 */
package org.obvelin.exceptions;

public class InvalidChipXMLFileException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidChipXMLFileException() {
		super();
	}

	public InvalidChipXMLFileException(String message, Throwable cause) {
		super(message, cause);
	}

	public InvalidChipXMLFileException(String message) {
		super(message);
	}

	public InvalidChipXMLFileException(Throwable cause) {
		super(cause);
	}

}
