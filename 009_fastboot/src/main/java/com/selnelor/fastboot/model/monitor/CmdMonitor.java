package com.selnelor.fastboot.model.monitor;

import com.selnelor.fastboot.log.Log;

import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Progress monitor of the command line: it prints the task and subtask names.
 */
public class CmdMonitor extends NullProgressMonitor {

	@Override
	public void beginTask(String name, int totalWork) {
		if (name != null && !name.isEmpty()) {
			Log.println(name);
		}
	}

	@Override
	public void subTask(String name) {
		if (name != null && !name.isEmpty()) {
			Log.println(name);
		}
	}
}
