/*
 * Supplies a tab titled from Messages whose control is a new FastbootComposite for the given
 * burner.
 */
package com.selnelor.fastboot.ui.burners.tabs;

import com.selnelor.fastboot.Messages;
import com.selnelor.fastboot.model.define.IBurner;
import com.selnelor.fastboot.model.devices.ITab;
import com.selnelor.fastboot.ui.burners.FastbootComposite;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabItem;

public class BootTab implements ITab {

    @Override
    public String getTitle() {
        return Messages.FastbootView_TabFastboot;
    }

    @Override
    public Composite createControl(Composite parent, int style, IBurner burner) {
        return new FastbootComposite(parent, style, burner);
    }

    /**
     * The TabItem is ignored, so the composite never gets a reference to its own tab.
     */
    @Override
    public void bindTabItem(TabItem tabItem) {
    }

}
