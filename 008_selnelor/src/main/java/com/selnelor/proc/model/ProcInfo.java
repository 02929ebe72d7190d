package com.selnelor.proc.model;

/**
 * One proc snapshot: the text the board returned for a proc command and the time it was taken
 * (yyyy-MM-dd HH:mm:ss).
 */
public class ProcInfo {
	private String mess;
	private String time;

	public String getMess() {
		return mess;
	}

	public void setMess(String mess) {
		this.mess = mess;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	/**
	 * A copy holding the same text and time.
	 */
	public Object deepClone() {
		ProcInfo info = new ProcInfo();
		info.setMess(mess);
		info.setTime(time);
		return info;
	}

	/**
	 * The snapshot as the proc view shows and saves it: the text, then the time in brackets on a
	 * line of its own, where offline analysis looks for it among the last lines of a section.
	 */
	@Override
	public String toString() {
		return mess + "\r\n[" + time + "]\r\n";
	}
}
