package com.selnelor.fastboot.model.devices;

/**
 * We need such interfaces for class which has UI adapter in the<br>
 * Fastboot Arch .<br>
 * 1.set UI adapter<br>
 * 2.get UI adapter<br>
 * 
 */
public interface IUIAdapterable {
	/**
	 * Sets the adapter used to lock and unlock UI controls.
	 */
	public void setUIAdapter(IUIAdapter uiAdapter);
	public IUIAdapter getUIAdapter();
}
