package com.selnelor.fastboot.model.define;

import com.selnelor.fastboot.model.ToolType;

import org.eclipse.core.runtime.IStatus;

/**
 * Upload operations; the tool type passed in selects how upload runs.
 */
public interface IUploadable {
	 
	/**
	 * check before upload.
	 * 
	 * @return status
	 */
	public IStatus checkBeforeUpload();
	
	/**
	 * upload selected partitions.
	 * 
	 * @param monitor
	 * @param toolType
	 */
	public void upload(IFastbootProgressMonitor monitor, ToolType toolType);
}
