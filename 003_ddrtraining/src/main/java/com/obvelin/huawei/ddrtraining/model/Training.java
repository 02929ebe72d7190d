package com.obvelin.huawei.ddrtraining.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A training script: the commands run on the board and the loops of register groups to try.
 */
public class Training {
	/** Byte training unless the script's mode says bit. */
	private boolean byteTraining = true;
	private final List<String> commands = new ArrayList<String>();
	private final List<Loops> loopsList = new ArrayList<Loops>();

	public boolean isByteTraining() {
		return byteTraining;
	}

	public void setByteTraining(boolean byteTraining) {
		this.byteTraining = byteTraining;
	}

	public List<String> getCommands() {
		return commands;
	}

	public List<Loops> getLoopsList() {
		return loopsList;
	}
}
