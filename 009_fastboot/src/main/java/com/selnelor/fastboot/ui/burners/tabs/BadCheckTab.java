/*
 * Supplies a tab titled from Messages whose control is a new BadCheckComposite for the given
 * burner.
 */
package com.selnelor.fastboot.ui.burners.tabs;

import com.selnelor.fastboot.Messages;
import com.selnelor.fastboot.model.define.IBurner;
import com.selnelor.fastboot.model.devices.ITab;
import com.selnelor.fastboot.ui.burners.BadCheckComposite;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabItem;

public class BadCheckTab implements ITab {

    @Override
    public String getTitle() {
        return Messages.BadCheckTab_Title;
    }

    @Override
    public Composite createControl(Composite parent, int style, IBurner burner) {
        return new BadCheckComposite(parent, style, burner);
    }

    /**
     * The TabItem is ignored, so the composite never gets a reference to its own tab.
     */
    @Override
    public void bindTabItem(TabItem tabItem) {
    }

}
