package com.selnelor.fastboot.model.devices;

import com.selnelor.fastboot.model.ChipID;
import com.selnelor.fastboot.model.FlashType;
import com.selnelor.fastboot.model.define.IBurner;

/**
 * we need such interfaces for the burner class.<br/>
 * 1.get flashType<br/>
 * 2.set flashType<br/>
 * 3.get image file<br/>
 * 4.set image file<br/>
 * 
 */
public interface IBootBurner extends IBurner {
	/**
	 * The flash type chooses which flash the image is written to.
	 */
	public FlashType getFlashType();
	public String getFile();
	
	public void setFlashType(FlashType flashType);
	public void setFile(String file);
	
	/**
	 * The getter returns a ChipID and the setter takes a ChipID, though the setter is named for a
	 * flash id.
	 */
	public ChipID getChipID();
	public void setFlashId(ChipID chipID );
	
}
