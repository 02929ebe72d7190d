package com.selnelor.fastboot.commands;

import com.selnelor.fastboot.model.ChipID;

/**
 * Builds the "sf probe" command: chip1 uses sf probe 1, other chips use sf probe 0
 *
 */
public class SFCommand extends SerialCommand {
	private static final String SF_PROBE_CMD = "sf probe ";

	private SFCommand() {
	}

	public static SFCommand getInstance(ChipID cid) {
		String sfcmdStr = "";
		// Only chip1 probes bus 1; every other chip, including a null argument, probes bus 0.
		if (cid == ChipID.chip1) {
			sfcmdStr = SF_PROBE_CMD + "1";
		} else {
			sfcmdStr = SF_PROBE_CMD + "0";
		}
		SFCommand sfCommand = new SFCommand();
		sfCommand.setCommand(sfcmdStr);
		return sfCommand;
	}

}
