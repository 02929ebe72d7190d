package com.selnelor.fastboot.model.exceptions;

/**
 * An element of a partition table that cannot be used.
 */
public class InvalidElementException extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidElementException(String message) {
		super(message);
	}
}
