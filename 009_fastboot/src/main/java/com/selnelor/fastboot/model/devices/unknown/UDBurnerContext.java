/*
 * Builds the list of burners offered for a device described by UDProperties, choosing burner
 * classes from the property keys. CommonPartition=1 selects common, address and fastboot burners.
 * Otherwise TYPE decides between BVT-worker variants and plain partition, address and fastboot
 * burners, and each of these adds an eMMC burner when EMMC is positive. Optional burners then
 * follow from BADCHECK, NOTSPI, CHECKSUM, DDRBURN and LIGHTDEBUG, and the list order becomes the
 * order of getBurners.
 */
package com.selnelor.fastboot.model.devices.unknown;

import com.selnelor.fastboot.model.ToolType;
import com.selnelor.fastboot.model.define.IBurner;
import com.selnelor.fastboot.model.devices.IBurnerContext;
import com.selnelor.fastboot.model.devices.IDeviceSetting;
import com.selnelor.fastboot.model.devices.burners.AddressBurner;
import com.selnelor.fastboot.model.devices.burners.BadCheckBurner;
import com.selnelor.fastboot.model.devices.burners.BoardCheckBurner;
import com.selnelor.fastboot.model.devices.burners.CheckSumBurner;
import com.selnelor.fastboot.model.devices.burners.CommonBurner;
import com.selnelor.fastboot.model.devices.burners.DdrBurner;
import com.selnelor.fastboot.model.devices.burners.EmmcBurner;
import com.selnelor.fastboot.model.devices.burners.FastbootBurner;
import com.selnelor.fastboot.model.devices.burners.MergeBurner;
import com.selnelor.fastboot.model.devices.burners.PartitionBurner;
import com.selnelor.fastboot.model.devices.burners.bvt.BVTAddressBurnerWorker;
import com.selnelor.fastboot.model.devices.burners.bvt.BVTEmmcBurnerWorker;
import com.selnelor.fastboot.model.devices.burners.bvt.BVTFastbootBurnerWorker;
import com.selnelor.fastboot.model.devices.burners.bvt.BVTPartitionBurnerWorker;
import com.selnelor.fastboot.serial.workers.EmmcPartitionBurnerWorker;
import com.selnelor.fastboot.serial.workers.FastbootBurnerWorker;
import com.selnelor.fastboot.serial.workers.PartitionBurnerWorker;

import java.util.ArrayList;

public class UDBurnerContext implements IBurnerContext {

	IDeviceSetting deviceSetting;
	IBurner[]      burners;

	private UDBurnerContext() {

	}

	/**
	 * Returns null when init fails, which happens only for null properties.
	 */
	public static UDBurnerContext build(UDProperties properties, IDeviceSetting deviceSetting, ToolType toolType) {
		UDBurnerContext burnContext = new UDBurnerContext();
		if (burnContext.init(properties, deviceSetting, toolType)) {
			return burnContext;
		}
		return null;
	}

	private boolean init(UDProperties properties, IDeviceSetting deviceSetting, ToolType toolType) {
		this.deviceSetting = deviceSetting;
		if (properties == null) {
			return false;
		}

		ArrayList<IBurner> burnerlist = new ArrayList<>();

		Integer commonPartition = properties.queryForInteger("CommonPartition");		
		if (commonPartition != null && commonPartition.intValue() == 1) {
			burnerlist.add(new CommonBurner(deviceSetting.getBurnContext(), toolType));
			burnerlist.add(new AddressBurner(deviceSetting.getBurnContext(), toolType));
			burnerlist.add(new FastbootBurner(deviceSetting.getBurnContext(), toolType));
			Integer emmcSize = properties.queryForInteger("EMMC");
			// A positive EMMC size sets the eMMC type, which requires deviceSetting to be an
			// UnknownDevice, since any other type fails the cast; in this branch no eMMC burner is
			// added.
			if (emmcSize != null && emmcSize.intValue() > 0) {
				((UnknownDevice) deviceSetting).setEmmcType(emmcSize);
			}	
		} else {
			
			String type = properties.queryForString("TYPE");
			// TYPE is compared ignoring case, so "bvt" also selects the BVT workers.
			if (type != null && type.equalsIgnoreCase("BVT")) {
				// Each anonymous subclass overrides getBurnerWorker to supply a BVT worker; the
				// partition, fastboot and eMMC ones build a new worker on every call.
				burnerlist.add(new PartitionBurner(deviceSetting.getBurnContext(), toolType){
					@Override
					protected PartitionBurnerWorker getBurnerWorker() {
						return new BVTPartitionBurnerWorker(this, toolType);
					}
				});
				burnerlist.add(new AddressBurner(deviceSetting.getBurnContext(), toolType){
					@Override
					protected BVTAddressBurnerWorker getBurnerWorker() {
						// The address burner instead keeps its worker in the inherited field and
						// replaces it only when it is not already a BVTAddressBurnerWorker, so
						// repeated calls reuse one instance.
						if (!(worker instanceof BVTAddressBurnerWorker)) {
							worker = new BVTAddressBurnerWorker(this, toolType);
						}
						return (BVTAddressBurnerWorker) worker;
					}
				});
				burnerlist.add(new FastbootBurner(deviceSetting.getBurnContext(), toolType) {
					@Override
					protected FastbootBurnerWorker getBurnerWorker() {
						return new BVTFastbootBurnerWorker(getFrameSetting(), this);
					}
				});
				Integer emmcSize = properties.queryForInteger("EMMC");
				if (emmcSize != null && emmcSize.intValue() > 0) {
					burnerlist.add(new EmmcBurner(deviceSetting.getBurnContext(), toolType){

						@Override
						public EmmcPartitionBurnerWorker getBurnerWorker() {
							return new BVTEmmcBurnerWorker(this, toolType);
						}
					}
					);
					((UnknownDevice)deviceSetting).setEmmcType(emmcSize);
				}
				
			} else {
				burnerlist.add(new PartitionBurner(deviceSetting.getBurnContext(), toolType));
				burnerlist.add(new AddressBurner(deviceSetting.getBurnContext(), toolType));
				burnerlist.add(new FastbootBurner(deviceSetting.getBurnContext(), toolType));
				Integer emmcSize = properties.queryForInteger("EMMC");
				if (emmcSize != null && emmcSize.intValue() > 0) {
					burnerlist.add(new EmmcBurner(deviceSetting.getBurnContext(), toolType));
					((UnknownDevice)deviceSetting).setEmmcType(emmcSize);
				}
			}
		}

		// BADCHECK, CHECKSUM, DDRBURN and LIGHTDEBUG each add their burner only when the value is
		// exactly 1.
		Integer checkbad = properties.queryForInteger("BADCHECK");
		if (checkbad != null && checkbad.intValue() == 1) {
			burnerlist.add(new BadCheckBurner(deviceSetting.getBurnContext(), toolType));
		}
		
		Integer notspi = properties.queryForInteger("NOTSPI");
		// The merge burner is added only when NOTSPI has no value; any value, 0 included, leaves
		// it out.
		if (notspi == null) {
			burnerlist.add(new MergeBurner(deviceSetting.getBurnContext(), toolType));
		}

		Integer checksum = properties.queryForInteger("CHECKSUM");
		if (checksum != null && checksum.intValue() == 1) {
			burnerlist.add(new CheckSumBurner(deviceSetting.getBurnContext(), toolType));
		}

		Integer ddrburn = properties.queryForInteger("DDRBURN");
		if (ddrburn != null && ddrburn.intValue() == 1) {
			burnerlist.add(new DdrBurner(deviceSetting.getBurnContext(), toolType));
		}

		Integer lightdebug = properties.queryForInteger("LIGHTDEBUG");
		if (lightdebug != null && lightdebug.intValue() == 1) {
			burnerlist.add(new BoardCheckBurner(deviceSetting.getBurnContext(), toolType));
		}

		// init burners
		burners = new IBurner[burnerlist.size()];
		burnerlist.toArray(burners);

		return true;
	}

	@Override
	public IBurner[] getBurners() {
		// Hands out a copy of the array so callers cannot reorder or replace the stored burners;
		// the burner objects themselves are shared.
		return burners.clone();
	}

	@Override
	public IDeviceSetting getDeviceSetting() {
		return deviceSetting;
	}
}
