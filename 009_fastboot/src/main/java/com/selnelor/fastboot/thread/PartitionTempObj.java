/*
 * Groups the temporary files of one partition, each described by a TempFileInfo, together with a
 * total count and a needWaitZip flag that is false by default.
 */
package com.selnelor.fastboot.thread;

import java.util.ArrayList;
import java.util.List;

/**
 * 此类为临时文件的集合
 */
public class PartitionTempObj {
	private String partitionName;// 分区名
	private int totalTempCount;// 此分区临时文件总个数
	private boolean needWaitZip = false;
	/**
	 * Starts as an empty list. The getter returns this same list, so callers change it directly,
	 * and totalTempCount is set separately rather than taken from the list's size.
	 */
	private List<TempFileInfo> tempFileInfoList = new ArrayList<TempFileInfo>();//临时文件信息集合：包含临时文件，临时文件的大小
		
	public String getPartitionName() {
		return partitionName;
	}
	public void setPartitionName(String partitionName) {
		this.partitionName = partitionName;
	}
	public int getTotalTempCount() {
		return totalTempCount;
	}
	public void setTotalTempCount(int totalTempCount) {
		this.totalTempCount = totalTempCount;
	}
	public List<TempFileInfo> getTempFileInfoList() {
		return tempFileInfoList;
	}
	public void setTempFileInfoList(List<TempFileInfo> tempFileInfoList) {
		this.tempFileInfoList = tempFileInfoList;
	}
	public boolean isNeedWaitZip() {
		return needWaitZip;
	}
	public void setNeedWaitZip(boolean needWaitZip) {
		this.needWaitZip = needWaitZip;
	}
	
}
