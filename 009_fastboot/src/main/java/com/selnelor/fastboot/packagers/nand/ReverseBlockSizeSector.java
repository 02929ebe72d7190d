/*
 * Plain mutable holder that pairs a NAND IP number and a BlockType with a reverse_sec count. Every
 * field has a getter and a setter, and nothing here checks ranges, nulls or consistency between
 * the fields.
 */
package com.selnelor.fastboot.packagers.nand;

/**
 * Sector count entry indexed by NAND IP and block type.
 */
public class ReverseBlockSizeSector {
	private int nandip;
	private BlockType blocktype;
	/**
	 * Read and written only through the getter, the setter and the constructor; nothing here
	 * derives it.
	 */
	private int reverse_sec;

	public ReverseBlockSizeSector(int nandip, BlockType blocktype,
			int reverse_sec) {
		super();
		this.nandip = nandip;
		this.blocktype = blocktype;
		this.reverse_sec = reverse_sec;
	}

	public int getNandip() {
		return nandip;
	}

	public void setNandip(int nandip) {
		this.nandip = nandip;
	}

	public BlockType getBlocktype() {
		return blocktype;
	}

	public void setBlocktype(BlockType blocktype) {
		this.blocktype = blocktype;
	}

	public int getReverse_sec() {
		return reverse_sec;
	}

	public void setReverse_sec(int reverse_sec) {
		this.reverse_sec = reverse_sec;
	}

}
