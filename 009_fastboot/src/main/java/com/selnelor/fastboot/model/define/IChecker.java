package com.selnelor.fastboot.model.define;

/**
 * A burner that can also check and erase bad blocks.
 */
public interface IChecker extends IBurner,ICheckable {

	/**
	 * erase bad blocks
	 * 
	 * @param monitor
	 */
	void eraseBad(IFastbootProgressMonitor monitor);

}
