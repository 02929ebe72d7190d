/*
 * Holds an error code, a level and a DubugRemark whose date list supplies the newest date.
 */
package com.selnelor.proc.model;

public class DebugItemInfo {
	private String errorcode;

	private String level;

	private DubugRemark remark;

	/**
	 * Returns the date of the last entry in the remark's list, or null when the list is empty;
	 * remark must be set first.
	 */
	public String getNewDate(){
		int size = remark.getDateList().size();
		String date = null;
		if (size != 0) {
			date = remark.getDateList().get(size -1).getDate();
		}
		return date;
	}

	public String getErrorcode() {
		return errorcode;
	}

	public void setErrorcode(String errorcode) {
		this.errorcode = errorcode;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public DubugRemark getRemark() {
		return remark;
	}

	public void setRemark(DubugRemark remark) {
		this.remark = remark;
	}

}
