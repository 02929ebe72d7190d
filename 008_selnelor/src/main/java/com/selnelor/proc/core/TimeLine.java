package com.selnelor.proc.core;

/**
 * One named value of the timeline (e.g. "PoolId0", "VDEC1", "media_Mem"), or, under the name
 * "time" or "Time", a point in time (timeValue, epoch milliseconds).
 */
public class TimeLine {
	private String name;
	private float value;
	private long timeValue;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public float getValue() {
		return value;
	}

	public void setValue(float value) {
		this.value = value;
	}

	public long getTimeValue() {
		return timeValue;
	}

	public void setTimeValue(long timeValue) {
		this.timeValue = timeValue;
	}

	/**
	 * The "name,value" pair of a saved timeline row.
	 */
	@Override
	public String toString() {
		return name + "," + value;
	}
}
