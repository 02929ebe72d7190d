/*
 * Plain holder for one PHY result: a GREY, GREEN or RED status, four string fields, and two lists
 * of per-DQ details. It does no checks, and fields stay null until set.
 */
package com.selnelor.fastboot.model;

import java.util.List;

public class phyInfo {
	public static enum STATU{GREY,GREEN,RED};
	private STATU statu;
	
	private String init;
	private String acordqs;
	private String zq;
	private String dq;
	
	/**
	 * Both list setters store the given list reference directly, so later changes the caller makes
	 * to that list show through the getters.
	 */
	private List<String> dqErrList;

	private List<dqInfo> dqInfoList;

	public List<String> getDqErrList() {
		return dqErrList;
	}
	public void setDqErrList(List<String> dqErrList) {
		this.dqErrList = dqErrList;
	}
	public List<dqInfo> getDqInfoList() {
		return dqInfoList;
	}
	public void setDqInfoList(List<dqInfo> dqInfoList) {
		this.dqInfoList = dqInfoList;
	}

	public String getInit() {
		return init;
	}
	public void setInit(String init) {
		this.init = init;
	}
	public String getAcordqs() {
		return acordqs;
	}
	public void setAcordqs(String acordqs) {
		this.acordqs = acordqs;
	}
	public String getZq() {
		return zq;
	}
	public void setZq(String zq) {
		this.zq = zq;
	}
	public String getDq() {
		return dq;
	}
	public void setDq(String dq) {
		this.dq = dq;
	}
	public STATU getStatu() {
		return statu;
	}
	public void setStatu(STATU statu) {
		this.statu = statu;
	}
}
