package com.obvelin.selnelor.platform.ui.internal;

import static org.junit.Assert.assertEquals;

import com.obvelin.selnelor.platform.api.IDeviceChangedListener;
import com.obvelin.selnelor.platform.api.IDeviceManager;
import com.obvelin.selnelor.platform.api.chips.Chip;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.junit.Test;

/**
 * The Switch Device menu built from the stored chip records, and what choosing an entry does.
 */
public class MenuUtilsTest {

	/**
	 * Holds the current device and the stored records as the device manager gives them.
	 */
	static class Devices implements IDeviceManager {
		String current = "Hi3798MV200";

		public void addDeviceChangedListener(IDeviceChangedListener listener) {
		}

		public void removeDeviceChangedListener(IDeviceChangedListener listener) {
		}

		public String getCurrentDevice() {
			return current;
		}

		public void setCurrentDevice(String device) {
			current = device;
		}

		public List<String> getAllDevices() {
			return Arrays.asList("Hi3798MV200@Hi3798MV200@STB:HiBurn@HiBurn@", "", "Hi3535@Hi3535@IPC:HiProc@HiProc@");
		}

		public void updateDevices(File file, boolean replace) {
		}

		public Chip findChipByName(String name) {
			return null;
		}
	}

	@Test
	public void oneExclusiveEntryPerChipAndChoosingOneSwitchesTheDevice() {
		Devices devices = new Devices();
		MenuManager menu = new MenuManager();
		MenuUtils.fillDeviceList(menu, devices);
		List<IAction> entries = new ArrayList<IAction>();
		for (IContributionItem item : menu.getItems()) {
			if (item instanceof ActionContributionItem) {
				entries.add(((ActionContributionItem) item).getAction());
			}
		}
		assertEquals(2, entries.size());
		assertEquals(Arrays.asList("Hi3798MV200", "Hi3535"), Arrays.asList(entries.get(0).getText(), entries.get(1).getText()));
		assertEquals(Arrays.asList(IAction.AS_RADIO_BUTTON, true, false), Arrays.asList(entries.get(1).getStyle(),
				entries.get(0).isChecked(), entries.get(1).isChecked()));

		entries.get(0).setChecked(false);
		entries.get(0).run();
		assertEquals("Hi3798MV200", devices.current);
		entries.get(1).setChecked(true);
		entries.get(1).run();
		assertEquals("Hi3535", devices.current);
	}
}
