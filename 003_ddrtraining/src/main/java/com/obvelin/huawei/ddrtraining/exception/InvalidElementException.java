package com.obvelin.huawei.ddrtraining.exception;

public class InvalidElementException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidElementException(String message) {
		super(message);
	}
}
