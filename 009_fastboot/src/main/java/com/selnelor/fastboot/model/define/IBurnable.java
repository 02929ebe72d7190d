package com.selnelor.fastboot.model.define;

import org.eclipse.core.runtime.IStatus;

/**
 * Operations for writing images: a pre-burn check returning a status, then the burn itself with or
 * without an explicit target.
 */
public interface IBurnable {
	
	/**
	 * check before burn image
	 * @return status
	 */
	public abstract IStatus checkBeforeBurn();
	
	/**
	 * burn the images
	 * @param monitor
	 */
	public abstract void burn(IFastbootProgressMonitor monitor);
	
	/**
	 * burn the images with given target
	 * @param monitor
	 * @param target
	 */
	public abstract void burn(IFastbootProgressMonitor monitor,String target);
	
}
