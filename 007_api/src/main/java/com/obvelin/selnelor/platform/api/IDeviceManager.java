package com.obvelin.selnelor.platform.api;

import com.obvelin.selnelor.platform.api.chips.Chip;

import java.io.File;
import java.util.List;

/**
 * Tracks the supported chips and the currently selected one, and notifies registered listeners
 * when the selection changes.
 */
public interface IDeviceManager
{

	/**
	 * Registers a listener to be told through deviceChanged when the current device changes.
	 */
	public void addDeviceChangedListener(IDeviceChangedListener listener);

	public void removeDeviceChangedListener(IDeviceChangedListener listener);

	/**
	 * Returns the current selected device
	 */
	public String getCurrentDevice();

	/**
	 * Returns all the supported devices
	 */
	public List<String> getAllDevices();

	/**
	 * Updates all the devices supported by the platform
	 * 
	 * @param xmlFile
	 *            the xml file to parse
	 * @throws Exception
	 */
	public void updateDevices(File xmlFile, boolean newFile) throws Exception;

	/**
	 * Changes the current chip
	 */
	public void setCurrentDevice(String device);

	/**
	 * Finds the chip by the given name
	 * 
	 * @return the found chip, or null
	 */
	public Chip findChipByName(String chipName);
}
