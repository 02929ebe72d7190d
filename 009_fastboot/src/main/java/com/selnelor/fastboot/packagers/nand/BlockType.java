package com.selnelor.fastboot.packagers.nand;

/**
 * Pages per block.
 */
public enum BlockType {
	BlockSize64(64),
	BlockSize128(128),
	BlockSize256(256),
	BlockSize512(512);

	private int size;

	private BlockType(int size) {
		this.size = size;
	}

	public int getSize() {
		return size;
	}
}
