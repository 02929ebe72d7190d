/*
 * Holds one parsed partition table: an optional programmer file plus the Part rows.
 */
package com.selnelor.fastboot.model;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PartitionInfo {

	public static final String PARTITION_INTO = "Partition_Info";
	public static final String att_ProgrammerFile = "ProgrammerFile";

	private File programmerFile;

	public File getProgrammerFile() {
		return programmerFile;
	}

	public void setProgrammerFile(File programmerFile) {
		this.programmerFile = programmerFile;
	}

	private List<PartitionItem> results = new ArrayList<PartitionItem>();

	/**
	 * Returns the live list itself; load adds rows to it directly.
	 */
	public List<PartitionItem> getChildren() {
		return results;
	}

}
