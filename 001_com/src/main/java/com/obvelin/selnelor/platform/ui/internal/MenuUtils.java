/*
 * Builds and rebuilds the device-switching submenu as radio items. fillDeviceList adds a group
 * marker and appends one item per device string from the device manager, checking the current
 * device. refreshDeviceMenu finds the submenu in the active window's menu bar, empties it and
 * refills it from the DeviceManager singleton. Choosing an item sets the current device.
 */
package com.obvelin.selnelor.platform.ui.internal;

import com.obvelin.selnelor.platform.api.IDeviceManager;
import com.obvelin.selnelor.platform.core.internal.DeviceManager;

import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.internal.WorkbenchWindow;

public class MenuUtils {

	/**
	 * Create switch devices
	 * 
	 * @param newMenu
	 * @param deviceManager
	 */
	public static void fillDeviceList(MenuManager newMenu,
			IDeviceManager deviceManager) {
		// appendToGroup below needs this marker in the menu first.
		newMenu.add(new GroupMarker("deviceGroup"));
		String current = deviceManager.getCurrentDevice();
		List<String> devices = deviceManager.getAllDevices();
		for (String d : devices) {
			// Only the text after the first @ is used, as both label and device name: a@b@c gives
			// b, and strings without @ are skipped.
			String[] split = d.split("@");
			if (split != null && split.length > 1) {
				String name = split[1];
				createDeviceMenu(newMenu, deviceManager, current, name, name);
			}
		}
	}

	private static void createDeviceMenu(MenuManager newMenu,
			final IDeviceManager deviceManager, String current, final String d,
			final String name) {
		final Action aDevice = new Action(d, Action.AS_RADIO_BUTTON) {
			@Override
			public void run() {
				// Radio items also run when they lose their check, so only the newly checked item
				// updates the device.
				if (isChecked()) {
					deviceManager.setCurrentDevice(name);
				}
			}
		};
		if (name.equals(current)) {
			aDevice.setChecked(true);
		}
		aDevice.setId("com.obvelin.selnelor.device." + d);
		newMenu.appendToGroup("deviceGroup", aDevice);

		// Each item adds its own listener, so enablement is re-read from the platform state every
		// time the menu shows.
		newMenu.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				aDevice.setEnabled(PlatformStateControlUtils.isPlatformEnabled());
			}
		});
	}

	@SuppressWarnings("restriction")
	public synchronized static void refreshDeviceMenu() {
		IWorkbenchWindow window = Workbench.getInstance().getActiveWorkbenchWindow();
		if (window instanceof WorkbenchWindow) {
			MenuManager menuManager = ((WorkbenchWindow) window).getMenuManager();
			// The path is menu bar, then the menu with id device, then switchDevice; if any step
			// is missing, nothing changes.
			IContributionItem item = menuManager.find("device");
			if (item != null && item instanceof MenuManager) {
				MenuManager deviceMenu = (MenuManager) item;
				IContributionItem switchDeviceItem = deviceMenu.find("switchDevice");
				if (switchDeviceItem != null && switchDeviceItem instanceof MenuManager) {
					MenuManager switchDeviceMenu = (MenuManager) switchDeviceItem;
					switchDeviceMenu.removeAll();
					DeviceManager instance = (DeviceManager) DeviceManager.getInstance();
					fillDeviceList(switchDeviceMenu, instance);
				}
			}
		}
	}
}
