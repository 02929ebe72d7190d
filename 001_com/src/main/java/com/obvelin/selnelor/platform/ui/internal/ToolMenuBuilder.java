/*
 * Fills a submenu with one action per installed tool that is enabled and suits the current device;
 * each action opens the tool's first declared perspective. The class rebuilds the submenu each
 * time the menu is about to show, and again on device changes using the last menu manager it saw.
 */
package com.obvelin.selnelor.platform.ui.internal;

import com.obvelin.selnelor.platform.api.IDeviceChangedListener;
import com.obvelin.selnelor.platform.api.IDeviceManager;
import com.obvelin.selnelor.platform.api.chips.Chip;
import com.obvelin.selnelor.platform.core.IToolManager;
import com.obvelin.selnelor.platform.core.PlatformCoreActivator;
import com.obvelin.selnelor.platform.core.ToolDescriptor;
import com.obvelin.selnelor.platform.core.internal.DeviceManager;
import com.obvelin.selnelor.platform.ui.Messages;

import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IExtension;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

public class ToolMenuBuilder implements
		IMenuListener, IDeviceChangedListener {
	private String subMenuManagerID;
	private IMenuManager menuManager;

	public ToolMenuBuilder(String subMenuManagerID) {
		this.subMenuManagerID = subMenuManagerID;
		// Registered in the constructor, so every instance listens to device changes from
		// creation.
		DeviceManager.getInstance().addDeviceChangedListener(this);
	}

	public void menuAboutToShow(IMenuManager manager) {
		// Kept so deviceChanged can rebuild; device changes before the first show do nothing.
		menuManager = manager;
		MenuManager allToolsMenu = (MenuManager) manager.find(subMenuManagerID);
		// The submenu must already exist under subMenuManagerID; it is emptied before refilling.
		allToolsMenu.removeAll();
		IDeviceManager dm=DeviceManager.getInstance();
		String currentDevice =dm.getCurrentDevice();
		Map<String,IExtension> reg=PerspectiveUtil.loadPerspectiveRegistry();
		IToolManager m=PlatformCoreActivator.getDefault().getToolManager();
		List<IInstallableUnit> installIUs=m.getInstalledToolIUs();
		List<ToolDescriptor> installTools=m.collectFeatureTools(installIUs);
		for(ToolDescriptor t:installTools){
			if(BundleUtils.isToolEnabled(t)&&BundleUtils.suitableForChip(t, currentDevice)){
				List<String> ids=PerspectiveUtil.finPerspectiveDeclareIds(t,reg);
				// Tools that declare no perspective get no entry, and only the first declared id
				// is used.
				if(ids.size()==0)continue;
				final String id=ids.get(0);
				Action action=new Action(t.getName()){
					public void run(){
						try{
							PerspectiveUtil.openPerspectiveOnTheRight(id);
						}catch(Exception ex){
							// A failed open shows an error dialog with the perspective id appended
							// to the message.
							MessageDialog.openError(Display.getDefault().getActiveShell(),Messages.ToolMenuBuilder_0,Messages.ToolMenuBuilder_1
									+id);
						}
					}
				};
				// Enablement is taken when the menu is built, so it follows the platform state
				// only as of the last rebuild.
				action.setEnabled(PlatformStateControlUtils.isPlatformEnabled());
				allToolsMenu.add(action);
			}
		}
	}
	@Override
	public void deviceChanged(Chip chip) {
		if (menuManager != null) {
			menuAboutToShow(menuManager);
		}
	}

}
