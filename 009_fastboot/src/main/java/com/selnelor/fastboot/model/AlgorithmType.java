/*
 * Two algorithm choices, CRC_16 and CUMULATIVE_SUM, with no behaviour attached.
 */
package com.selnelor.fastboot.model;

public enum AlgorithmType {
	CRC_16,
	CUMULATIVE_SUM
}
