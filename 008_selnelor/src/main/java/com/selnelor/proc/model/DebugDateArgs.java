package com.selnelor.proc.model;

import java.util.List;

/**
 * One firing of a rule: its date, the remark argument names, the values read for them and, when
 * read back from the temp file, the formatted result. id tells the dates of one result apart.
 */
public class DebugDateArgs {
	private int id;
	private String date;
	private String args;
	private List<String> values;
	private String result;

	public int getId() {
		return id;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getArgs() {
		return args;
	}

	public void setArgs(String args) {
		this.args = args;
	}

	public List<String> getValues() {
		return values;
	}

	public void setValues(List<String> values) {
		this.values = values;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	/**
	 * A copy of this firing under the given id.
	 */
	public Object deepClone(int id) {
		DebugDateArgs dateArgs = new DebugDateArgs();
		dateArgs.id = id;
		dateArgs.date = date;
		dateArgs.args = args;
		dateArgs.values = values;
		dateArgs.result = result;
		return dateArgs;
	}
}
