package com.selnelor.proc.model;

/**
 * A curve chosen for the timeline (name, e.g. "PoolId0") and the chart it is drawn in
 * (parentName, e.g. "VB").
 */
public class TimeLineSetting {
	private String name;
	private String parentName;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getParentName() {
		return parentName;
	}

	public void setParentName(String parentName) {
		this.parentName = parentName;
	}
}
