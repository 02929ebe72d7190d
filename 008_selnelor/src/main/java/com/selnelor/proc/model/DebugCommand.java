package com.selnelor.proc.model;

/**
 * A named board command of the rule file (&lt;commond name value&gt;), e.g. the one the timeline
 * reads the DDR load with.
 */
public class DebugCommand {
	private String name;
	private String command;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}
}
