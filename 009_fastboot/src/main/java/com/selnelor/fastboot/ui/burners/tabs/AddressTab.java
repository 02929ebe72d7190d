/*
 * Supplies the address tab: a title from Messages and an AddressComposite for the given burner.
 * The composite also receives the TabItem stored by bindTabItem.
 */
package com.selnelor.fastboot.ui.burners.tabs;

import com.selnelor.fastboot.Messages;
import com.selnelor.fastboot.model.define.IBurner;
import com.selnelor.fastboot.model.devices.ITab;
import com.selnelor.fastboot.ui.burners.AddressComposite;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabItem;

public class AddressTab implements ITab {
    private TabItem tabItem;
    @Override
    public String getTitle() {
        return Messages.FastbootView_TabAddress;
    }

    @Override
    public Composite createControl(Composite parent, int style, IBurner burner) {
        // tabItem is still null here unless bindTabItem ran first.
        return new AddressComposite(parent, style, burner, tabItem);
    }

    @Override
    public void bindTabItem(TabItem tabItem) {
        this.tabItem = tabItem;
    }

}
