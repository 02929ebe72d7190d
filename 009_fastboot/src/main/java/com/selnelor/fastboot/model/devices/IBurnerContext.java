package com.selnelor.fastboot.model.devices;

import com.selnelor.fastboot.model.define.IBurner;

/**
 * We need such interfaces for the context in the<br/>
 * Fastboot Arch .<br/>
 * 1.get burners<br/>
 * 2.get settings for the device<br/>
 * 
 */
public interface IBurnerContext {
	/**
	 * Returns the burners that this device context offers.
	 */
	public IBurner[] getBurners();
	public IDeviceSetting getDeviceSetting();
}
