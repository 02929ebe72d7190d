/*
 * Plain holder pairing a name with a GREEN or RED status; both stay null until set.
 */
package com.selnelor.fastboot.model;

public class dqInfo {
	private String name; //dq0 dq1
	private STATU statu;  //right wrong
	
	public static enum STATU{GREEN,RED};
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public STATU getStatu() {
		return statu;
	}
	public void setStatu(STATU statu) {
		this.statu = statu;
	}
	

}
