package com.selnelor.proc.model;

import java.util.ArrayList;

/**
 * One module of the rule file: its name, the proc command that reads it, the names of its device
 * and channel columns ("NULL" when it has no device column), the title of the table its rules
 * read, and the rules.
 */
public class DebugModel {
	private String name;
	private String proc;
	private String device;
	private String channel;
	private String tableTitle;
	private ArrayList<DebugItem> debugItems;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getProc() {
		return proc;
	}

	public void setProc(String proc) {
		this.proc = proc;
	}

	public String getDevice() {
		return device;
	}

	public void setDevice(String device) {
		this.device = device;
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public String getTableTitle() {
		return tableTitle;
	}

	public void setTableTitle(String tableTitle) {
		this.tableTitle = tableTitle;
	}

	public ArrayList<DebugItem> getDebugItems() {
		return debugItems;
	}

	public void setDebugItems(ArrayList<DebugItem> debugItems) {
		this.debugItems = debugItems;
	}
}
