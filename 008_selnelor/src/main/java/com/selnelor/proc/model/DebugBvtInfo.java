package com.selnelor.proc.model;

/**
 * One result of the diagnosis: the rule (errorId, level) that fired on a module's device and
 * channel, with its remark and the dates it fired. count is the number of dates already moved to
 * the temp file; change marks a row whose indicator is still to be refreshed.
 */
public class DebugBvtInfo {
	private String name;
	private String device;
	private String channel;
	private String errorId;
	private String level;
	private DubugRemark remark;
	private boolean change;
	private int count;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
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

	public DubugRemark getRemark() {
		return remark;
	}

	public void setRemark(DubugRemark remark) {
		this.remark = remark;
	}

	public boolean isChange() {
		return change;
	}

	public void setChange(boolean change) {
		this.change = change;
	}

	public int getCount() {
		return count;
	}

	/**
	 * Counts one more date written to the temp file.
	 */
	public void setCount() {
		this.count++;
	}
}
