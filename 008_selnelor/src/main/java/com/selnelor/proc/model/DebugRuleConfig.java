/*
 * Pairs one DebugBindTable with a list of DebugModel entries; both are kept by reference and stay
 * null until set.
 */
package com.selnelor.proc.model;

import java.util.ArrayList;

public class DebugRuleConfig {
	private DebugBindTable table;
	private ArrayList<DebugModel> debugModel;
	public DebugBindTable getTable() {
		return table;
	}
	public void setTable(DebugBindTable table) {
		this.table = table;
	}
	public ArrayList<DebugModel> getDebugModel() {
		return debugModel;
	}
	public void setDebugModel(ArrayList<DebugModel> debugModel) {
		this.debugModel = debugModel;
	}
}
