/*
 * Plain holder for one entry: a model name, begin and end indexes, chinpName, device and channel
 * numbers, a time string and two flags.
 */
package com.selnelor.proc.model;

/**
 * 离线系统日志项
 */
public class ProcOffLineInfo {
	private String model;

	/**
	 * beginIndex and endIndex start at 0, and no code here checks that begin is at most end.
	 */
	private int beginIndex;

	private int endIndex;

	private String chinpName;

	private int devNumber;

	private int chnNumber;
	
	/**
	 * Kept as text; nothing here parses or validates the time.
	 */
	private String time;

	/**
	 * valid and use both start false, and only their setters change them.
	 */
	private boolean valid;

	private boolean use;

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public int getBeginIndex() {
		return beginIndex;
	}

	public void setBeginIndex(int beginIndex) {
		this.beginIndex = beginIndex;
	}

	public int getEndIndex() {
		return endIndex;
	}

	public void setEndIndex(int endIndex) {
		this.endIndex = endIndex;
	}

	public String getChinpName() {
		return chinpName;
	}

	public void setChinpName(String chinpName) {
		this.chinpName = chinpName;
	}

	public int getDevNumber() {
		return devNumber;
	}

	public void setDevNumber(int devNumber) {
		this.devNumber = devNumber;
	}

	public int getChnNumber() {
		return chnNumber;
	}

	public void setChnNumber(int chnNumber) {
		this.chnNumber = chnNumber;
	}

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public boolean isUse() {
		return use;
	}

	public void setUse(boolean use) {
		this.use = use;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}
	
}
