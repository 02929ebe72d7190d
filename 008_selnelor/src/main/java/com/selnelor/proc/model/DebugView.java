/*
 * Holds the commands, the bind table and the models for a view, and finds a model by its name.
 */
package com.selnelor.proc.model;

import java.util.ArrayList;

public class DebugView {

	private ArrayList<DebugCommand> commands;

	private DebugBindTable bindTable;
	private ArrayList<DebugModel> debugModels;

	public DebugBindTable getBindTable() {
		return bindTable;
	}

	public void setBindTable(DebugBindTable bindTable) {
		this.bindTable = bindTable;
	}

	public ArrayList<DebugModel> getDebugModels() {
		return debugModels;
	}

	/**
	 * A linear scan that returns the first model whose getName equals name, or null when nothing
	 * matches or the list is null or empty; every model scanned must have a non-null name.
	 */
	public DebugModel getNameByModel(String name) {
		if (null != debugModels && debugModels.size() > 0) {
			for (int i = 0; i < debugModels.size(); i++) {
				if (debugModels.get(i).getName().equals(name)) {
					return debugModels.get(i);
				}
			}
			return null;
		} else {
			return null;
		}
	}

	public void setDebugModels(ArrayList<DebugModel> debugModels) {
		this.debugModels = debugModels;
	}

	public ArrayList<DebugCommand> getCommands() {
		return commands;
	}

	public void setCommands(ArrayList<DebugCommand> commands) {
		this.commands = commands;
	}
}
