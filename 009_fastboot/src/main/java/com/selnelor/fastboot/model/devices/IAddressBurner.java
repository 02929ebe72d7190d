package com.selnelor.fastboot.model.devices;

import com.selnelor.fastboot.model.define.IErasable;
import com.selnelor.fastboot.model.define.IUploadable;

/**
 * We need the interfaces for address burner class.<br>
 * 1.get length<br>
 * 2.set length<br>
 * 3.get address<br>
 * 4.set address<br>
 * 
 */
public interface IAddressBurner extends IBootBurner ,IErasable,IUploadable  {
	/**
	 * Length and address are kept as strings, so callers hold them in the form they were entered.
	 */
	public String getLength();
	public void setLength(String length);
	public String getAddress();
	public void setAddress(String address);
}
