package com.selnelor.fastboot.model.devices;

/**
 * The interface is for the burn in the emmc, with an option to create
 * the partition table.<br>
 * 
 */
public interface IEmmcBurner extends IPartitionBurner{
	/**
	 * When this is true, a partition table is created before the burn.
	 */
	public boolean isCreatePartitionTable();
	public void setCreatePartitionTable(boolean isCreatePartitionTable);
}
