/*
 * Supplies the common-partition tab: a title from Messages and a CommonComposite for the given
 * burner. The composite is handed the TabItem that bindTabItem stored.
 */
package com.selnelor.fastboot.ui.burners.tabs;

import com.selnelor.fastboot.Messages;
import com.selnelor.fastboot.model.define.IBurner;
import com.selnelor.fastboot.model.devices.ITab;
import com.selnelor.fastboot.ui.burners.CommonComposite;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabItem;

public class CommonTab implements ITab {

    private TabItem tabItem;

    @Override
    public String getTitle() {
        return Messages.FastbootView_TabCommonPartition;
    }

    @Override
    public Composite createControl(Composite parent, int style, IBurner burner) {
        CommonComposite comp = new CommonComposite(parent, style, burner);
        // bindTabItem must be called before createControl, or the composite receives a null
        // TabItem.
        comp.setTabItem(tabItem);
        return comp;
    }

    @Override
    public void bindTabItem(TabItem tabItem) {
        this.tabItem = tabItem;
    }

}
