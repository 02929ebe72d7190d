package com.obvelin.huawei.ddrtraining.model;

import java.util.ArrayList;
import java.util.List;

public class Loop {
	private String description;
	/** The key register of bit training. */
	private String mainRegister;
	/** The register names listed in the description. */
	private final List<String> registerNames = new ArrayList<String>();
	private final List<Group> groups = new ArrayList<Group>();

	public void setDescription(String description) {
		this.description = description;
	}

	public void setMainRegister(String mainRegister) {
		this.mainRegister = mainRegister;
	}

	public List<String> getRegisterNames() {
		return registerNames;
	}

	public List<Group> getGroups() {
		return groups;
	}

	/**
	 * The registers defined in the register groups of this loop, in script order.
	 */
	public List<Register> getRegisterList() {
		List<Register> registers = new ArrayList<Register>();
		for (Group group : groups) {
			for (RegisterGroup registerGroup : group.getRegisterGroups()) {
				registers.addAll(registerGroup.getRegisters());
			}
		}
		return registers;
	}
}
