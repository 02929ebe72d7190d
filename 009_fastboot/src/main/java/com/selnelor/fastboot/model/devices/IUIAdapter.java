package com.selnelor.fastboot.model.devices;

import com.selnelor.fastboot.model.PartitionItem;

/**
 * The base interface for all UI Adapters.<br>
 * 1. enable serial selection and reload button.<br>
 * 2. disable serial selection and reload button.<br>
 * 
 */
public interface IUIAdapter {
	public void disableSerialSelection();
	public void enableSerialSelection();
	
	public void disableReloadButton();
	public void enableReloadButton();
	
	public void disableServerIPSelection();
	public void enableServerIPSelection();
	
	/**
	 * Each disable call is paired with an enable call, so controls can be locked during a burn and
	 * released after it.
	 */
	public void disableLocalChange();
	public void enableLocalChange();
	
	public void disableBoradChange();
	public void enableBoradChange();	
	
	/**
	 * Marks the given partition item in the UI.
	 */
	public void highLight(PartitionItem partitionItem);
}
