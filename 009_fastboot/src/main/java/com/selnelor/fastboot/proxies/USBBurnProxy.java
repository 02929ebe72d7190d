/*
 * USB burn proxy that passes the device settings, partitions and programmer file to the base class
 * and provides its three phase hooks.
 */
package com.selnelor.fastboot.proxies;

import com.selnelor.fastboot.model.PartitionItem;
import com.selnelor.fastboot.model.devices.IDeviceSetting;

import java.io.File;
import java.util.ArrayList;

public class USBBurnProxy extends AbstractBurnProxy {

	public USBBurnProxy(IDeviceSetting device,
			ArrayList<PartitionItem> partitions, File programmerFile) {
		super(device, partitions, programmerFile);
	}

	@Override
	public void doActionsInBootrom() {

	}

	@Override
	public void waitForBoot() {

	}

	@Override
	public void doActionsInBoot() {
	}

}
