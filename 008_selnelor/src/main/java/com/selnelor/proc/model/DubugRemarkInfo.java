package com.selnelor.proc.model;

/**
 * One row of a result's history: the date and the formatted remark.
 */
public class DubugRemarkInfo {
	private String date;
	private String remarkZh;

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getRemarkZh() {
		return remarkZh;
	}

	public void setRemarkZh(String remarkZh) {
		this.remarkZh = remarkZh;
	}
}
