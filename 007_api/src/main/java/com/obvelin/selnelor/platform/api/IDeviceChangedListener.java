package com.obvelin.selnelor.platform.api;

import com.obvelin.selnelor.platform.api.chips.Chip;

/**
 * Callback for tools that must refresh their state when the project's selected chip changes.
 */
public interface IDeviceChangedListener
{

	/**
	 * Indicates that SoC of the project has been changed, so update all the relevant information about the tool
	 * 
	 * @param current
	 *            the newly selected chip
	 */
	public void deviceChanged(Chip current);
}
