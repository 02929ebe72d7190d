/*
 * Lists NAND page sizes, each with a code that FlashOption.toString switches on and a size in
 * bytes. SizeLast has size 0.
 */
package com.selnelor.fastboot.packagers.nand;

public enum PageType {
	Size512(0, 512), 
	Size2K(1, 2048), 
	Size4K(2, 4096), 
	Size8K(3, 8192), 
	Size16K(4, 16384), 
	Size32K(5, 32768), 
	SizeLast(6, 0);
	
	private int value;
	private int size;
	
	private PageType(int value, int size) {
		this.value = value;
		this.size = size;
	}
	
	public int getValue() {
		return value;
	}
	
	public int getPageSize() {
		return size;
	}
}
