package com.obvelin.huawei.ddrtraining.model;

import java.util.ArrayList;
import java.util.List;

public class Group {
	private final List<RegisterGroup> registerGroups = new ArrayList<RegisterGroup>();

	public List<RegisterGroup> getRegisterGroups() {
		return registerGroups;
	}
}
