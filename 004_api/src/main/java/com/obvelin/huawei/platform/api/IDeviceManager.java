package com.obvelin.huawei.platform.api;

import com.obvelin.huawei.platform.api.chips.Chip;

import java.io.File;
import java.util.List;

/**
 * Chip IDs are strings; findChipByName resolves one to its Chip.
 */
public interface IDeviceManager {

	/** Add the device changed listener. */
	public void addDeviceChangedListener(IDeviceChangedListener listener);
	
	/** Remove the device changed listener. */
	public void removeDeviceChangedListener(IDeviceChangedListener listener);
	
	/** Get the chip ID of the current device in SDK. */
	public String getCurrentDevice();
	
	/** Get the list of all chip IDs in SDK. */
	public List<String> getAllDevices();
	
	/** Update the chip config file. */
	public void updateDevices(File configFile, boolean isUpdate) throws Exception;

    /** Set the chip ID being selected. */
    public void setCurrentDevice(String deviceID);

	/** Get the Chip object from its name. */
	public Chip findChipByName(String name);
}
