/*
 * Plain holder of five strings: message and format text in Zh and En variants, and an args string,
 * each null until set.
 */
package com.selnelor.proc.model;

public class DubugRemarkModel {
	private String messageZh;
	private String messageEn;
	/**
	 * Kept as one string, and this class never splits or parses it.
	 */
	private String args;
	private String formatZh;
	private String formatEn;
	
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

	public String getArgs() {
		return args;
	}

	public void setArgs(String args) {
		this.args = args;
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
