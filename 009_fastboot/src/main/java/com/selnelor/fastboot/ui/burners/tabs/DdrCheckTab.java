/*
 * Supplies the DDR check tab to the tab framework: its title comes from Messages and its content
 * is a new DdrCheckComposite for the given burner, while bindTabItem and setFocus do nothing.
 */
package com.selnelor.fastboot.ui.burners.tabs;

import com.selnelor.fastboot.Messages;
import com.selnelor.fastboot.model.define.IBurner;
import com.selnelor.fastboot.model.devices.ITab;
import com.selnelor.fastboot.ui.burners.DdrCheckComposite;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabItem;

public class DdrCheckTab implements ITab {

	@Override
	public String getTitle() {
		return Messages.FastbootView_TabDdrCheck;
	}

	@Override
	public Composite createControl(Composite parent, int style, IBurner burner) {
		return new DdrCheckComposite(parent, style, burner);
	}

	@Override
	public void bindTabItem(TabItem tabItem) {
	}

	public void setFocus() {
	}
	

}
