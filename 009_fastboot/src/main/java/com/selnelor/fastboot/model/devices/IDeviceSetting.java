/*
 * Groups what one device provides: its name, frame protocol, burner context, burn context, and
 * flash and file-system settings.
 */
package com.selnelor.fastboot.model.devices;

import com.selnelor.fastboot.model.BurnContext;

public interface IDeviceSetting {
	public String getName();
	
	public IFrameSetting getFrameSetting();
	public IBurnerContext getBurnerContext();
	public BurnContext getBurnContext();
	
	public IFlashSetting getFlashSetting();
	public IFileSystemSetting getFileSystemSetting();
}
