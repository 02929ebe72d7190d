/*
 * Checked exception that carries only a message string to its callers.
 */
package com.selnelor.proc.utils;

/**
 * User define exception.
 * 
 */
public class HiProcException extends Exception {

	public HiProcException(String message) {
		super(message);
	}
}
