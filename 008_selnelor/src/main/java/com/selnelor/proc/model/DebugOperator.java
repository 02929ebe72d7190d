package com.selnelor.proc.model;

import java.util.ArrayList;

/**
 * A node of a rule's condition: And/Or hold child operators, the other types compare the cells
 * named in args with each other, with the previous snapshot, or with value. time is the number of
 * seconds an UNChanged value must stay the same.
 */
public class DebugOperator {
	private OperatorType type;
	private ArrayList<String> args;
	private String value;
	private String time;
	private ArrayList<DebugOperator> operstors = new ArrayList<DebugOperator>();

	public OperatorType getType() {
		return type;
	}

	public void setType(OperatorType type) {
		this.type = type;
	}

	public ArrayList<String> getArgs() {
		return args;
	}

	public void setArgs(ArrayList<String> args) {
		this.args = args;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public ArrayList<DebugOperator> getOperstors() {
		return operstors;
	}

	/**
	 * Appends one child operator.
	 */
	public void setOperstors(DebugOperator operstor) {
		this.operstors.add(operstor);
	}
}
