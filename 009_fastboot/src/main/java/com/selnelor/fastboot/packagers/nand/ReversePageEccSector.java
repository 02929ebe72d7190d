package com.selnelor.fastboot.packagers.nand;

import com.selnelor.fastboot.packagers.nand.ecc.ECCType;

/**
 * Sector entry indexed by NAND IP, page type and ECC type.
 */
public class ReversePageEccSector {
	private int nandip;
	private PageType pagetype;
	private ECCType ecctype;
	private int reverse_sec;

	public ReversePageEccSector(int nandip, PageType pagetype, ECCType ecctype, int reverse_sec) {
		this.nandip = nandip;
		this.pagetype = pagetype;
		this.ecctype = ecctype;
		this.reverse_sec = reverse_sec;
	}

	public PageType getPagetype() {
		return pagetype;
	}

	public ECCType getEcctype() {
		return ecctype;
	}

	public int getReverse_sec() {
		return reverse_sec;
	}
}
