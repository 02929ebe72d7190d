/*
 * Registers fallback values in the shared preference store, under the keys that the preference
 * pages edit. A setDefault only supplies a value when none has been stored, so user settings still
 * win. Most defaults are constants. The client MAC comes from IPUtils at run time, and the eMMC
 * write speed depends on the TYPE property of the current chip's device description. The serial
 * port name depends on the OS, and the JTAG model comes from the first row of JTAGPreferencePage's
 * list.
 */
package com.selnelor.fastboot.preferences;

import com.selnelor.fastboot.model.ToolType;
import com.selnelor.fastboot.model.devices.unknown.UnknownDevice;
import com.selnelor.fastboot.utilitily.HiToolUtils;
import com.selnelor.fastboot.utilitily.IPUtils;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;

/**
 * Class used to initialize default preference values.
 */
public class FastbootPreferenceInitializer extends
		AbstractPreferenceInitializer implements PreferenceConstants {

	@Override
	public void initializeDefaultPreferences() {
		// Uses the same store as the preference pages, so these defaults are what the pages show
		// and what "Restore Defaults" brings back.
		IPreferenceStore store = FastbootPreferences.getPreferenceStore();

		store.setDefault("selnelor.fastboot.console.out.debug", false);

		store.setDefault("selnelor.fastboot.update.bootrags", false);

		store.setDefault("selnelor.fastboot.check.network", true);

		store.setDefault("selnelor.fastboot.dialogs.on", true);

		/* clientMac, gatewayIp */
		store.setDefault("selnelor.fastboot.config.client.mac", IPUtils.generatorMAC());
		store.setDefault("selnelor.fastboot.config.client.gateway", "0.0.0.0"); //$NON-NLS-1$
		store.setDefault("selnelor.fastboot.config.client.ip", "0.0.0.0"); //$NON-NLS-1$
		store.setDefault("selnelor.fastboot.config.client.netmask", "0.0.0.0"); //$NON-NLS-1$

		/* default on */
		store.setDefault("selnelor.fastboot.dialogs.on", true);

		// TFTP defaults are grouped here; the page that edits these keys is not part of this set.
		store.setDefault("selnelor.fastboot.tftp.losingpackage.count", 15);

		store.setDefault("selnelor.fastboot.tftp.windowSize.blockCount", 3);

		store.setDefault("selnelor.fastboot.tftp.losingpackage.enable", true);

		store.setDefault("selnelor.fastboot.tftp.timeout.noresponse", 10);
		store.setDefault("selnelor.fastboot.tftp.split.fileSize", 128);
		store.setDefault("selnelor.fastboot.tftp.retry.count", 5);
		store.setDefault("selnelor.fastboot.tftp.speed", 1024);
		store.setDefault("selnelor.fastboot.tftp.port", 69);

		String ChinName = HiToolUtils.getChipName();
		// The chip name picks the device description that the TYPE query below reads.
		UnknownDevice properties = new UnknownDevice(ChinName, ToolType.Composite);
		String boardType = properties.queryForString("TYPE");
		// The null check covers a missing TYPE. The match ignores case, so "dpt" also selects
		// 1024, while any other type gets 3 * 1024 = 3072.
		if (boardType != null && boardType.equalsIgnoreCase("DPT")) {
			store.setDefault("selnelor.fastboot.commands.speed.emmc_write", 1024);
		} else {
			store.setDefault("selnelor.fastboot.commands.speed.emmc_write", 3 * 1024);
		}

		// 30 lies within the 25 to 300 range enforced by the command settings page.
		store.setDefault("selnelor.fastboot.commands.serial_command_timeout", 30);

		//I2C命令默认参数措施
		store.setDefault("selnelor.fastboot.i2c.baudrate", "900K");
		store.setDefault("selnelor.fastboot.i2c.deviceAddress", 0x38);
		store.setDefault("selnelor.fastboot.i2c.delay", 50);
		store.setDefault("selnelor.fastboot.i2c.timeout", 60000);
		// Takes column 0 of row 0 of the JTAG model table as the default model.
		store.setDefault("selnelor.fastboot.jtag.small.borad.model", 
				JTAGPreferencePage.getJtagSmallModelTypeList()[0][0]);
		store.setDefault("selnelor.fastboot.i2c.retry.count", 30);
		
		/* serial default name */
		String os = Platform.getOS();
		// Only these two OS cases set a serial default; any other OS gets no registered default
		// for this key.
		if (Platform.WS_WIN32.equals(os)) {
			store.setDefault("selnelor.fastboot.config.serial", "COM1"); //$NON-NLS-1$
		} else if (Platform.OS_LINUX.equals(os)) {
			store.setDefault("selnelor.fastboot.config.serial", "/dev/ttyS0"); //$NON-NLS-1$
		}

		// The RGB constants come from PreferenceConstants. PreferenceConverter stores each one as
		// a string default that ColorFieldEditor can read back.
		PreferenceConverter.setDefault(store, "selnelor.fastboot.console.out.rgb.default", RGB_DEFAULT);
		PreferenceConverter.setDefault(store, "selnelor.fastboot.console.out.rgb.info", RGB_INFO);
		PreferenceConverter.setDefault(store, "selnelor.fastboot.console.out.rgb.received", RGB_RECEIVED);
		PreferenceConverter.setDefault(store, "selnelor.fastboot.console.out.rgb.warning", RGB_WARNING);

		/* pingSave default on */
		store.setDefault("selnelor.fastboot.config.imageFill.nand.pinSaveMode", true);
		store.setDefault("selnelor.fastboot.tftp.crc.check", true);
		store.setDefault("selnelor.fastboot.tftp.windowSize.open", true);
		store.setDefault("selnelor.fastboot.config.imageFill", "0x00");
		// "Auto" matches the first value in the ethact radio data on the command settings page.
		store.setDefault("selnelor.fastboot.config.ethact","Auto");
		// Both erase checkboxes on the command settings page start unchecked.
		store.setDefault("selnelor.fastboot.config.emmcErase", false);
		store.setDefault("selnelor.fastboot.config.emmcErase.beforeBurn", false);
	}
}
