package com.selnelor.fastboot.model.devices;

import com.selnelor.fastboot.model.define.IBurner;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabItem;

/**
 * The interface for a group of different elements shown in a tab.
 */
public interface ITab {

	public String getTitle();

	/**
	 * Builds the tab's contents under the given parent for the given burner.
	 */
	public Composite createControl(Composite top, int style, IBurner burner);

	public abstract void bindTabItem(TabItem tabItem);
}
