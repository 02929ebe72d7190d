/*
 * Holds one selectable NAND flash setup: an ECC type, a page type and an out-of-band (OOB) size,
 * of which only the OOB size can change after construction. toString joins the page and ECC labels
 * with a slash, so a page type of value 1 and an ECC type of value 3 give "2K/16bit1k".
 */
package com.selnelor.fastboot.packagers.nand;

import com.selnelor.fastboot.packagers.nand.ecc.ECCType;

public class FlashOption {
	private ECCType eccType;
	private PageType pageType;
	/**
	 * The dialog treats -1 as "no default OOB size" and leaves its OOB field blank for such an
	 * option.
	 */
	private int oobSize;

	public FlashOption(ECCType eccType, PageType pageType, int oobSize) {
		this.eccType = eccType;
		this.pageType = pageType;
		this.oobSize = oobSize;
	}

	public ECCType getEccType() {
		return eccType;
	}

	public PageType getPageType() {
		return pageType;
	}

	public int getOOBSize() {
		return oobSize;
	}

	public void setOOBSize(int oobSize) {
		this.oobSize = oobSize;
	}

	public String toString() {
		StringBuilder builder = new StringBuilder();
		// Page values outside 0 to 6 get the same "512B" label as value 0.
		switch (pageType.getValue()){
		case 0:builder.append("512B");break;
		case 1:builder.append("2K");break;
		case 2:builder.append("4K");break;
		case 3:builder.append("8K");break;
		case 4:builder.append("16K");break;
		case 5:builder.append("32K");break;
		case 6:builder.append("Last");break;
		default:builder.append("512B");break;
		}
		builder.append("/");
		// ECC values outside 0 to 14 get the same "NoECC" label as value 0.
		switch (eccType.getValue()){
		case 0:builder.append("NoECC");break;
		case 1:builder.append("1bit");break;
		case 2:builder.append("4bit512");break;
		case 3:builder.append("16bit1k");break;
		case 4:builder.append("24bit1k");break;
		case 5:builder.append("40bit1k");break;
		case 6:builder.append("64bit1k");break;
		case 7:builder.append("8bit512");break;
		case 8:builder.append("13bit");break;
		case 9:builder.append("24bit1K");break;
		case 10:builder.append("27bit1K");break;
		case 11:builder.append("41bit1K");break;
		case 12:builder.append("60bit1K");break;
		case 13:builder.append("80bit1K");break;
		case 14:builder.append("Last");break;
		default:builder.append("NoECC");break;
		}
		
		return builder.toString();
	}
}
