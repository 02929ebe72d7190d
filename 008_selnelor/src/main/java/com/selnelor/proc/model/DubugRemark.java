/*
 * Carries message and format text in Zh and En variants, plus a list of DebugDateArgs that grows
 * over time.
 */
package com.selnelor.proc.model;

import java.util.ArrayList;

public class DubugRemark {
	private String messageZh;
	private String messageEn;
	private String formatZh;
	private String formatEn;
	/**
	 * Starts empty and is never null, and DebugItemInfo.getNewDate treats its last entry as the
	 * newest.
	 */
	private ArrayList<DebugDateArgs> dateList = new ArrayList<DebugDateArgs>(100);
	
	public ArrayList<DebugDateArgs> getDateList() {
		return dateList;
	}

	/**
	 * Appends rather than replaces, so entries keep the order they were added in and repeated
	 * calls add duplicates.
	 */
	public void setDate(DebugDateArgs date) {
		this.dateList.add(date);
	}

	public String getMessageZh() {
		return messageZh;
	}

	public void setMessageZh(String messageZh) {
		this.messageZh = messageZh;
	}

	public String getMessageEn() {
		return messageEn;
	}

	public void setMessageEn(String messageEn) {
		this.messageEn = messageEn;
	}

	public String getFormatZh() {
		return formatZh;
	}

	public void setFormatZh(String formatZh) {
		this.formatZh = formatZh;
	}

	public String getFormatEn() {
		return formatEn;
	}

	public void setFormatEn(String formatEn) {
		this.formatEn = formatEn;
	}
}
