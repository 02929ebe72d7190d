/*
 * Base for burn proxies: it holds the device settings, the partition list and the programmer file
 * that a burn uses. Subclasses implement three phase hooks, one for the bootrom stage, one for
 * waiting while the chip boots and one for the boot stage.
 */
package com.selnelor.fastboot.proxies;

import com.selnelor.fastboot.model.PartitionItem;
import com.selnelor.fastboot.model.devices.IDeviceSetting;

import java.io.File;
import java.util.ArrayList;

public abstract class AbstractBurnProxy {
	protected IDeviceSetting device;
	protected ArrayList<PartitionItem> partitions;
	protected File programmerFile;
	
	public AbstractBurnProxy(IDeviceSetting device,
			ArrayList<PartitionItem> partitions, File programmerFile) {
		super();
		// The constructor stores its values through the public setters. The list is kept by
		// reference, so later changes the caller makes to it are visible here.
		this.setDevice(device);
		this.setPartitions(partitions);
		this.setProgrammerFile(programmerFile);
	}

	//bootrom阶段
	public abstract void doActionsInBootrom();

	//等待芯片boot
	public abstract void waitForBoot();

	//boot阶段
	public abstract void doActionsInBoot();

	public IDeviceSetting getDevice() {
		return device;
	}

	public void setDevice(IDeviceSetting device) {
		this.device = device;
	}

	public ArrayList<PartitionItem> getPartitions() {
		return partitions;
	}

	public void setPartitions(ArrayList<PartitionItem> partitions) {
		this.partitions = partitions;
	}

	public File getProgrammerFile() {
		return programmerFile;
	}

	public void setProgrammerFile(File programmerFile) {
		this.programmerFile = programmerFile;
	}

}
