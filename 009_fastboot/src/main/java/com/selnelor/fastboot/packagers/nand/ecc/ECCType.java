package com.selnelor.fastboot.packagers.nand.ecc;

/**
 * value matches the index that FlashOption.toString switches on.
 */
public enum ECCType {
	Ecc1bit(1),
	Ecc4bit(2),
	Ecc16bit1k(3),
	Ecc24bit1k(4),
	Ecc40bit1k(5),
	Ecc64bit1k(6),
	Ecc8bit512(7),
	Ecc13bit(8),
	Ecc24bit(9),
	Ecc27bit(10),
	Ecc41bit(11),
	Ecc60bit(12),
	Ecc80bit(13);

	private int value;

	private ECCType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
