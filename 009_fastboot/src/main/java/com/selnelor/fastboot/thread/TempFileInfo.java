/*
 * Holds one temporary file together with its required burn size, start address offset and burn
 * state, as plain mutable fields that are never checked.
 */
package com.selnelor.fastboot.thread;

import java.io.File;

/**
 * 临时文件信息
 */
public class TempFileInfo {
	private File zipTempFile; // 临时zip
	private long tempFileBurnNeedSize;// 此临时文件(原始镜像文件)的长度	
	private long startAddressOffset; // 起始地址偏移
	private boolean burnState; // 临时文件的烧写状态

	/**
	 * Every field keeps its Java default: a null file, zero sizes and a false state.
	 */
	public TempFileInfo() {

	}

	/**
	 * startAddressOffset stays 0 until its setter is called.
	 */
	public TempFileInfo(File zipTempFile, long tempFileBurnNeedSize,
			boolean burnState) {
		this.zipTempFile = zipTempFile;
		this.tempFileBurnNeedSize = tempFileBurnNeedSize;
		this.burnState = burnState;
	}

	public File getZipTempFile() {
		return zipTempFile;
	}

	public void setZipTempFile(File zipTempFile) {
		this.zipTempFile = zipTempFile;
	}

	public long getTempFileBurnNeedSize() {
		return tempFileBurnNeedSize;
	}

	public void setTempFileBurnNeedSize(long tempFileBurnNeedSize) {
		this.tempFileBurnNeedSize = tempFileBurnNeedSize;
	}

	public boolean isBurnState() {
		return burnState;
	}

	public void setBurnState(boolean burnState) {
		this.burnState = burnState;
	}

	public long getStartAddressOffset() {
		return startAddressOffset;
	}

	public void setStartAddressOffset(long startAddressOffset) {
		this.startAddressOffset = startAddressOffset;
	}

}
