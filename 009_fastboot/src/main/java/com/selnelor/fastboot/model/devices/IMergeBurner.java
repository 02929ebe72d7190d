package com.selnelor.fastboot.model.devices;

import com.selnelor.fastboot.model.define.IBurner;
import com.selnelor.fastboot.model.define.IFastbootProgressMonitor;

/**
 * The interface is for the burner which can merge images.<br>
 * 
 */
public interface IMergeBurner extends IBurner{
	/**
	 * Merges the images, reporting progress to the monitor.
	 */
	public void mergeImage(IFastbootProgressMonitor monitor);
}
