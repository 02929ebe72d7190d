/*
 * Wraps the product line choices STB, DPT and BVT as a nested enum.
 */
package com.selnelor.fastboot.model;

public class ProductLine {

	public static enum PRODUCTLINE {
		STB, DPT, BVT
	}

}
