package org.obvelin.connector.api.ui.config.i2c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

public class I2cSettingDialogTest {

	@Test
	public void okSavesChosenBaudRateAndAddress() {
		I2cSetting setting = new I2cSetting();
		I2cSettingDialog dialog = new I2cSettingDialog(new Shell(), setting);
		dialog.setBlockOnOpen(false);
		dialog.open();
		Combo baudRate = find(dialog.getShell(), Combo.class);
		Text address = find(dialog.getShell(), Text.class);
		assertEquals("900K", baudRate.getText());
		assertEquals("0x38", address.getText());
		baudRate.select(baudRate.indexOf("400K"));
		address.setText("0x50");
		dialog.okPressed();
		assertEquals("400K:0x50", setting.getSummary());
	}

	@Test
	public void addressCheckRefusesWhatIsNotHex() {
		assertTrue(I2cSettingsPage.isValidHexString("0x50"));
		assertTrue(I2cSettingsPage.isValidHexString("3A"));
		assertFalse(I2cSettingsPage.isValidHexString("0x5G"));
		assertFalse(I2cSettingsPage.isValidHexString("0X50"));
		assertFalse(I2cSettingsPage.isValidHexString(""));
	}

	private static <T extends Control> T find(Composite parent, Class<T> type) {
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child)) {
				return type.cast(child);
			}
			if (child instanceof Composite) {
				T found = find((Composite) child, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
