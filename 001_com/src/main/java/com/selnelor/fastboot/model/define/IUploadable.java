/*
 * Contract for firmware that is checked first and then uploaded while reporting to a progress
 * monitor.
 */
package com.selnelor.fastboot.model.define;

import org.eclipse.core.runtime.IStatus;

public interface IUploadable {

	/**
	 * 上传之前的检查
	 * 
	 * @return
	 */
	IStatus checkBeforeUpload();

	/**
	 * 上传固件
	 * 
	 * @param fastbootMonitor
	 */
	void upload(IFastbootProgressMonitor fastbootMonitor);

}
