/*
 * Single-method callback that is handed a Chip when a device change is notified.
 */
package com.obvelin.huawei.platform.api;

import com.obvelin.huawei.platform.api.chips.Chip;

public interface IDeviceChangedListener {
	
	public void deviceChanged(Chip currentDevice);
	
}
