package com.obvelin.huawei.ddrtraining.model;

import java.util.ArrayList;
import java.util.List;

public class Loops {
	/** The max register of bit training, or null. */
	private String register;
	private final List<Loop> loops = new ArrayList<Loop>();

	public String getRegister() {
		return register;
	}

	public void setRegister(String register) {
		this.register = register;
	}

	public List<Loop> getLoops() {
		return loops;
	}
}
