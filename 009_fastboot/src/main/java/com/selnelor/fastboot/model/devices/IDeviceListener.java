package com.selnelor.fastboot.model.devices;

/**
 * the interface which indicate that the model of the device will be changed<br>
 * 
 */
public interface IDeviceListener {
	/**
	 * Called with the new setting whenever the device model changes.
	 */
	public void deviceChanged(IDeviceSetting newSetting);
}
