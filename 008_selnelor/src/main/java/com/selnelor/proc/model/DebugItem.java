/*
 * Plain holder for one debug entry, with an error id, a level and a type as strings, plus a
 * DebugOperator and a DubugRemarkModel.
 */
package com.selnelor.proc.model;

public class DebugItem {

	private String errorId;
	private String level;
	private String type;
	/**
	 * Stored as given with no copy, so the caller and this item share the same operator object.
	 */
	private DebugOperator operator;
	private DubugRemarkModel remark;

	public String getErrorId() {
		return errorId;
	}

	public void setErrorId(String errorId) {
		this.errorId = errorId;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public DebugOperator getOperator() {
		return operator;
	}

	public void setOperator(DebugOperator operator) {
		this.operator = operator;
	}

	public DubugRemarkModel getRemark() {
		return remark;
	}

	public void setRemark(DubugRemarkModel remark) {
		this.remark = remark;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

}
