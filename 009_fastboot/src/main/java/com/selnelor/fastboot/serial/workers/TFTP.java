/*
 * Holds one shared string constant, KEY, set to "HiBurn".
 */
package com.selnelor.fastboot.serial.workers;

/**
 * TFTP Definition
 * 
 * 
 */
public interface TFTP {

	public static final String KEY = "HiBurn";
}
