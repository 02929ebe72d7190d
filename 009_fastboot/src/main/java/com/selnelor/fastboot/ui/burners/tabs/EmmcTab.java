/*
 * Supplies the eMMC tab, whose control is an EmmcComposite for the given burner. The title changes
 * when the view supports the UFS series.
 */
package com.selnelor.fastboot.ui.burners.tabs;

import com.selnelor.fastboot.Messages;
import com.selnelor.fastboot.model.define.IBurner;
import com.selnelor.fastboot.model.devices.ITab;
import com.selnelor.fastboot.ui.burners.EmmcComposite;
import com.selnelor.fastboot.views.FastbootView;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabItem;

public class EmmcTab implements ITab {

    @Override
    public String getTitle() {
        // The UFS check runs on every call, so the title reflects the setting at the moment it is
        // requested.
        if (FastbootView.isSupportUfsSeries()) {
            return Messages.FastbootView_TabeMMCAndUFS;
        }
        return Messages.FastbootView_TabeMMC;
    }

    @Override
    public Composite createControl(Composite parent, int style, IBurner burner) {
        return new EmmcComposite(parent, style, burner);
    }

    @Override
    public void bindTabItem(TabItem tabItem) {
    }

}
