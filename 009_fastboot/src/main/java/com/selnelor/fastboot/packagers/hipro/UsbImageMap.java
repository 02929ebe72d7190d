/*
 * Describes one image in the package: its source file and size, its offset in the package, its
 * target address range, its flash type and its flash index flags.
 */
package com.selnelor.fastboot.packagers.hipro;

import com.selnelor.fastboot.model.FileSystem;
import com.selnelor.fastboot.model.FlashType;

public class UsbImageMap {
	String fileName;
	long fileLength;
	/**
	 * Set by HiproPackager.loadArguments to the byte position of this image's 8-byte block header
	 * within the package file.
	 */
	long offset;
	long startAddress;
	long endAddress;
	FlashType flashType;
	int flashIndex;
	FileSystem fileSystem;

	public UsbImageMap() {
		super();
	}

	public UsbImageMap(String fName, long fLen, int ofs, long sAddr, long eAddr, FlashType fType,FileSystem fSystem){
		this.fileName = fName;
		this.fileLength = fLen;
		this.offset = ofs;
		this.startAddress = sAddr;
		this.endAddress = eAddr;
		this.flashType = fType;
		this.flashIndex = 0;
		this.fileSystem = fSystem;
	}
}
