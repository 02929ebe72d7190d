package com.selnelor.fastboot.model.define;

import org.eclipse.core.runtime.IStatus;

/**
 * Erase operations; eraseAll ignores user-part handling, unlike erase.
 */
public interface IErasable {
	
	/**
	 * check before erase.
	 * 
	 * @return status
	 */
	public IStatus checkBeforeErase();
	
	/**
	 * erase the selected partitions.
	 * 
	 * @param monitor
	 */
	public void erase(IFastbootProgressMonitor monitor);
	
	/**
	 * eraseall the selected partitions.
	 * this method will directly erase the whole partition. 
	 * without considering if the partition is a user part.  
	 * 
	 * @param monitor
	 */
	public void eraseAll(IFastbootProgressMonitor monitor);

}
