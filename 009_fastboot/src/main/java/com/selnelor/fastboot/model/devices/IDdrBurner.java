package com.selnelor.fastboot.model.devices;

import com.selnelor.fastboot.model.define.IBurner;

/**
 * we need the interfaces for the burner class.
 * 
 */
public interface IDdrBurner extends IBurner{
}
