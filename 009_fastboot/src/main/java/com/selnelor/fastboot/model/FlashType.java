/*
 * Kinds of flash medium a partition can target. Helpers choose which kinds a burner offers and
 * summarise the kinds used in a list of partition items. The getItems overloads return display
 * strings, with nandName and spiName standing in for nand and spi, so Enum.valueOf on those two
 * strings throws IllegalArgumentException. The getFlashTypes overloads return constants. ufs is
 * offered to the eMMC burner only when FastbootView.isSupportUfsSeries() is true.
 */
package com.selnelor.fastboot.model;

import com.selnelor.fastboot.model.define.IBurner;
import com.selnelor.fastboot.model.devices.IAddressBurner;
import com.selnelor.fastboot.model.devices.IBootBurner;
import com.selnelor.fastboot.model.devices.ICommonBurner;
import com.selnelor.fastboot.model.devices.IMergeBurner;
import com.selnelor.fastboot.model.devices.IPartitionBurner;
import com.selnelor.fastboot.model.devices.burners.AddressBurner;
import com.selnelor.fastboot.model.devices.burners.CommonBurner;
import com.selnelor.fastboot.model.devices.burners.EmmcBurner;
import com.selnelor.fastboot.model.devices.burners.FastbootBurner;
import com.selnelor.fastboot.model.devices.burners.MergeBurner;
import com.selnelor.fastboot.model.devices.burners.PartitionBurner;
import com.selnelor.fastboot.utilitily.HiToolUtils;
import com.selnelor.fastboot.views.FastbootView;

import java.util.ArrayList;
import java.util.List;

public enum FlashType {
	nand, spi,ddr,emmc,eeprom,ufs;
	public static final String spiName = "spi nor";
	public static final String nandName = "spi nand/nand";

	public static String[] getItems() {
		return new String[]{nandName,spiName,ddr.name(),emmc.name(),eeprom.name(),ufs.name()};
	}
	
	/**
	 * Checks run in order and the first match wins, so a burner implementing both ICommonBurner
	 * and IMergeBurner gets the common list. instanceof also matches implementations and
	 * subclasses.
	 */
	public static String[] getItems(IBurner burner) {
		if(burner instanceof ICommonBurner){
			return new String[]{nandName,spiName,emmc.name()};
		}
		else if(burner instanceof EmmcBurner) {
			if(FastbootView.isSupportUfsSeries()){
				return new String[]{emmc.name(),ufs.name()};
			}
			return new String[]{emmc.name()};
		}
		else if(burner instanceof IMergeBurner) {
			return new String[]{nandName,spiName,emmc.name()};
		}
		else if(burner instanceof IAddressBurner||burner instanceof IPartitionBurner) {
			return new String[]{nandName,spiName};
		}
		else if(burner instanceof IBootBurner) {
			return new String[]{nandName,spiName,ddr.name()};
		}
		
		return getItems();
		
	}

	/**
	 * In command-line mode the type is ignored and nand, spi, emmc and ddr are returned. Otherwise
	 * classes are compared exactly, so a subclass falls through to all six constants.
	 */
	public static FlashType[] getFlashTypes(Class<?> type){
		if(HiToolUtils.isCmdLine()){
			 return new FlashType[]{nand, spi,emmc,ddr};
		}
		if(type == CommonBurner.class){
			return  new FlashType[]{nand, spi,emmc};
		}
		else if(type== EmmcBurner.class){
			if(FastbootView.isSupportUfsSeries()){
				return new FlashType[]{emmc,ufs};
			}
			else{
				return new FlashType[]{emmc};
			}
		}
		else if(type== MergeBurner.class){
			return new FlashType[]{nand, spi,emmc};
		}
		else if(type== AddressBurner.class ||type== PartitionBurner.class) {
			return new FlashType[]{nand, spi};
		}
		else if(type==FastbootBurner.class){
			return new FlashType[]{nand, spi, ddr};
		}
		return values();
	}

	/**
	 * Uses the runtime class, so a null argument throws NullPointerException.
	 */
	public static FlashType[] getFlashTypes(Object type){
		Class<?> class1 = type.getClass();
		return FlashType.getFlashTypes(class1);
	}

	/**
	 * Distinct flash types of all items, checked or not, in first-seen order.
	 */
	public static ArrayList<FlashType> getCurAllFlashTypes(List<PartitionItem> parts) {
		ArrayList<FlashType> hasFlashTypes = new ArrayList<FlashType>();
		for (PartitionItem partitionItem : parts) {
			FlashType flashType = partitionItem.getFlashType();
			if(!hasFlashTypes.contains(flashType)){
				hasFlashTypes.add(flashType);
			}
		}
		return hasFlashTypes;
	}
	/**
	 * Like getCurAllFlashTypes, but only checked items count.
	 */
	public static ArrayList<FlashType> getCurFlashTypes(List<PartitionItem> parts) {
		ArrayList<FlashType> hasFlashTypes = new ArrayList<FlashType>();
		for (PartitionItem partitionItem : parts) {
			if(partitionItem.isChecked()){
				FlashType flashType = partitionItem.getFlashType();
				if(!hasFlashTypes.contains(flashType)){
					hasFlashTypes.add(flashType);
				}
			}
		}
		return hasFlashTypes;
	}

	/**
	 * True when no checked item has another type, so an empty list or a list with nothing checked
	 * also gives true.
	 */
	public static boolean isOnlyEmmc(List<PartitionItem> parts,FlashType flashType) {
		for (PartitionItem partitionItem : parts) {
			if(partitionItem.isChecked()){
				if(partitionItem.getFlashType()!=flashType){
					return false;
				}
			}
		}
		return true;
	}
	/**
	 * True when at least one checked item has the given type; an empty list gives false.
	 */
	public static boolean isEmmc(List<PartitionItem> parts,FlashType flashType) {
		for (PartitionItem partitionItem : parts) {
			if(partitionItem.isChecked()){
				if(partitionItem.getFlashType()==flashType){
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * Unlike isOnlyEmmc, the checked state is ignored: every item must have the type, and an empty
	 * list gives true.
	 */
	public static boolean isOnlySelectCurFlashType(List<PartitionItem> parts,FlashType flashType){
		for (PartitionItem partitionItem : parts) {
			if(partitionItem.getFlashType() != flashType)
				return false;
		}
		return true;
	}
}
