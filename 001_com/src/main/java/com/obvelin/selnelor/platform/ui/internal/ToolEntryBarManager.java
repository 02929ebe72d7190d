/*
 * Rebuilds the "tool_entry" tool bar of the active workbench window whenever the device changes.
 * init registers the single instance with DeviceManager, and deviceChanged then clears the tool
 * bar. It adds an entry for the main platform perspective first, then one for each declared
 * perspective whose id contains "com.selnelor" and that BundleUtils reports as an existing tool.
 * Perspectives of tools that do not exist are closed, or replaced by the main perspective if one
 * is currently shown.
 */
package com.obvelin.selnelor.platform.ui.internal;

import com.obvelin.selnelor.platform.api.IDeviceChangedListener;
import com.obvelin.selnelor.platform.api.chips.Chip;
import com.obvelin.selnelor.platform.core.internal.DeviceManager;

import java.util.ArrayList;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.ToolBarContributionItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.eclipse.ui.internal.registry.PerspectiveDescriptor;
import org.eclipse.ui.internal.registry.PerspectiveRegistry;

public class ToolEntryBarManager implements IDeviceChangedListener {

	/**
	 * The only instance, since the constructor is private; it receives device changes after init.
	 */
	public static final ToolEntryBarManager INSTANCE = new ToolEntryBarManager();

	private ToolEntryBarManager() {

	}

	public void init() {
		DeviceManager.getInstance().addDeviceChangedListener(this);
	}

	@Override
	public void deviceChanged(Chip chip) {
		IToolBarManager toolbar = null;
		WorkbenchWindow window = (WorkbenchWindow) PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow();
		// The tool bar is looked up by id on every change; if no "tool_entry" item exists, the
		// method returns without doing anything.
		IContributionItem[] items = window.getCoolBarManager2().getItems();
		for (IContributionItem item : items) {
			if (item instanceof ToolBarContributionItem) {
				ToolBarContributionItem tbci = (ToolBarContributionItem) item;
				if (tbci.getId().equals("tool_entry")) {
					toolbar = tbci.getToolBarManager();
					break;
				}
			}
		}
		if (toolbar == null) {
			return;
		}

		// Cleared first so that repeated device changes rebuild the entries instead of piling them
		// up.
		toolbar.removeAll();

		PerspectiveDescriptor perspective;

		ArrayList<String> perspectivesIds = new ArrayList<String>();
		IExtensionRegistry extReg = Platform.getExtensionRegistry();
		IExtensionPoint ep = extReg.getExtensionPoint("org.eclipse.ui.perspectives");
		IExtension[] extensions = ep.getExtensions();
		for (IExtension extension : extensions) {
			IConfigurationElement[] configurationElements = extension.getConfigurationElements();
			for (IConfigurationElement element : configurationElements) {
				// Ids are read from the raw extension declarations and matched by substring, so
				// any id containing the text qualifies.
				String perspectiveID = element.getAttribute("id");
				if(perspectiveID.contains("com.selnelor")){
					perspectivesIds.add(perspectiveID);	
				}
			}
		}

		PerspectiveRegistry persReg = (PerspectiveRegistry) PlatformUI.getWorkbench().getPerspectiveRegistry();
		// The main perspective is added on every device change. If it has no image, the method
		// returns here with the tool bar left empty and not redrawn.
		perspective = (PerspectiveDescriptor) persReg.findPerspectiveWithId("com.obvelin.selnelor.platform.ui.Perspective");  
		ToolEntryAction action = new ToolEntryAction(perspective.getLabel(), perspective);
		if(!action.init())
		return;
		ActionContributionItem tbci = new ActionContributionItem(action);
		tbci.setMode(ActionContributionItem.MODE_FORCE_TEXT);
		toolbar.add(tbci);

		for(String perspectiveID : perspectivesIds){
			// Declared ids that the registry does not know are skipped.
			perspective = (PerspectiveDescriptor) persReg.findPerspectiveWithId(perspectiveID);   
			if(perspective == null){
				continue;	
			}

			if (!BundleUtils.isExistentTool(perspectiveID)) {
				// The active perspective is compared by reference with the registry's descriptor.
				if(window.getActivePage().getPerspective() == perspective){
					try {
						PerspectiveUtil.openPerspective("com.obvelin.selnelor.platform.ui.Perspective");
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					PerspectiveUtil.closePerpective(perspective.getId());
				}
				continue;
			}
			
			// TOOLS_AND_CLASSES_ARR holds parallel rows: if classMap[2] equals the id, the label
			// is toolsMap[2]. The last match wins, and with no match the label stays empty.
			String toolName = "";
			String[][] toolsAndClasses = BundleUtils.TOOLS_AND_CLASSES_ARR;
			String[] toolsMap = toolsAndClasses[0];
			String[]	classMap = toolsAndClasses[1];
			for (int i = 0; i < classMap.length; i++) {
				String className = classMap[i];
				if(perspectiveID.equals(className)){
					toolName = toolsMap[i];
				}
			}
			action = new ToolEntryAction(toolName, perspective);
			if(!action.init())
			continue;
			tbci = new ActionContributionItem(action);
			tbci.setMode(ActionContributionItem.MODE_FORCE_TEXT);
			toolbar.add(tbci);
		}
		// Forces the cleared and re-added items to be redrawn. The cool bar is updated twice: the
		// first update gives the new items their place in the window, the second shows the tool
		// bar, which stays hidden while it was empty.
		toolbar.update(true);
		window.getCoolBarManager2().update(true);
		window.getCoolBarManager2().update(true);
	}
}
