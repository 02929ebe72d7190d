package com.selnelor.fastboot.model.define;

import org.eclipse.core.runtime.IStatus;

/**
 * Check operations, with a pre-check that returns a status.
 */
public interface ICheckable {

	/**
	 * check before check action
	 * @return IStatus
	 */
	IStatus checkBeforeCheck();
	
	/**
	 * Runs the check, reporting progress through the given monitor.
	 */
	void check(IFastbootProgressMonitor monitor);
	
}
