package com.selnelor.fastboot.model.devices;

/**
 * The interface is for the burn which need select partition
 * 
 */
public interface ICommonBurner extends IEmmcBurner {
}
