/*
 * Holds the package header: the magic number, the CRC, the header length, the total file length
 * and the manufacturer records that HiproPackager fills in and serialises.
 */
package com.selnelor.fastboot.packagers.hipro;

import java.util.ArrayList;

public class UsbHeader {
	int magicNum;
	int headerCrc;
	int headerLength;
	
	/**
	 * This is a long because on series that are not 32-bit it is written as an 8-byte field.
	 */
	long fileLength;
	ArrayList<UsbManuInfo> manuInfos;

	public UsbHeader() {
		super();
	}

	public UsbHeader(int magNum, int hCrc, int hLen, long fLen){
		this.magicNum = magNum;
		this.headerCrc = hCrc;
		this.headerLength = hLen;
		this.fileLength = fLen;
	}

	public ArrayList<UsbManuInfo> getManuInfos() {
		return manuInfos;
	}

	public void setManuInfos(ArrayList<UsbManuInfo> manuInfos) {
		this.manuInfos = manuInfos;
	}
	
	
}
