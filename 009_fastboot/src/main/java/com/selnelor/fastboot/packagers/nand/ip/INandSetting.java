package com.selnelor.fastboot.packagers.nand.ip;

import com.selnelor.fastboot.model.define.IBurner;
import com.selnelor.fastboot.packagers.nand.FlashOption;

/**
 * Nand IP interface for calc page data
 */
public interface INandSetting {

	/**
	 * Get all available options for the IP
	 * @param burner
	 * @return available flash options
	 */
	public abstract FlashOption[] getAvailableOptions(IBurner burner);

	/**
	 * Get page data and set extra OOB
	 * @param pagebuf page data with OOB
	 * @param option flash option
	 * @param oobSize OOB size
	 * @return page data, or null if the option is not supported
	 */
	public abstract byte[] genPageData(byte[] pagebuf, FlashOption option, int oobSize);
}
