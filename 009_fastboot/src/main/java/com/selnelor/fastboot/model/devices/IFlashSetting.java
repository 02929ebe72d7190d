package com.selnelor.fastboot.model.devices;

import com.selnelor.fastboot.model.FlashType;
import com.selnelor.fastboot.model.define.IBurner;

/**
 * The base interface for all flash setting.<br>
 * Each setting need to provide:<br>
 * 1. flash types for burners<br>
 * 2. flash names for burners<br>
 * 
 */
public interface IFlashSetting {
	public FlashType[] getFlashTypes(IBurner burner);
	public String[] getFlashNames(IBurner burner);
	
	public FlashType findFlashType(String name);
	/**
	 * Looks a flash type up by name, limited to those the given burner supports.
	 */
	public FlashType findFlashType(IBurner burner,String name);
}
