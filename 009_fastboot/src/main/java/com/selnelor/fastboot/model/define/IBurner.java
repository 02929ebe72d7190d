package com.selnelor.fastboot.model.define;

import com.selnelor.fastboot.model.BurnContext;
import com.selnelor.fastboot.model.devices.ITab;

import java.util.List;

/**
 * A burnable that also exposes its context, its step names and the tab it burns.
 */
public interface IBurner extends IBurnable {

	BurnContext getBurnContext();
	
	List<String> getSteps();
	
	/**
	 * get the tab to burn
	 * @return the tab
	 */
	ITab getTab();
}
