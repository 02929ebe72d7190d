package com.obvelin.huawei.ddrtraining.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers set together, either to their initial value or over a range given by the max, min or
 * default value.
 */
public class RegisterGroup {
	private boolean initValue;
	private boolean sequence;
	private int defaultvalue;
	private int maxvalue;
	private int minvalue;
	private final List<Register> registers = new ArrayList<Register>();

	public boolean isInitValue() {
		return initValue;
	}

	public void setInitValue(boolean initValue) {
		this.initValue = initValue;
	}

	public void setSequence(boolean sequence) {
		this.sequence = sequence;
	}

	public void setDefaultvalue(int defaultvalue) {
		this.defaultvalue = defaultvalue;
	}

	public void setMaxvalue(int maxvalue) {
		this.maxvalue = maxvalue;
	}

	public void setMinvalue(int minvalue) {
		this.minvalue = minvalue;
	}

	public List<Register> getRegisters() {
		return registers;
	}
}
