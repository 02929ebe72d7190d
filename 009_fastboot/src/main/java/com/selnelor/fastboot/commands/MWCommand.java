/*
 * Builds "mw.b <destination> <fill> <length>" memory-fill commands, where the fill is 0x00 or 0xFF
 * as chosen by the image-fill setting, taken from the command-line config or the Eclipse
 * preference store. Destination and length get "0x" when they lack it, and the timeout is derived
 * from the length at construction.
 */
package com.selnelor.fastboot.commands;

import com.selnelor.fastboot.model.config.PreferenceConfig;
import com.selnelor.fastboot.preferences.FastbootPreferences;
import com.selnelor.fastboot.utilitily.HiToolUtils;

import org.eclipse.jface.preference.IPreferenceStore;

public class MWCommand extends SerialCommand {
	private static final String KEY_MW = "mw.b";

	public static final String HEX_0xFF = "0xFF";
	public static final String HEX_0x00 = "0x00";

	/**
	 * The timeout is computed from the length as passed, not the prefixed form; calculateTimeOut
	 * accepts both.
	 */
	private MWCommand(String command, String length) {
		super();
		setCommand(command);
		init(length);
	}

	private void init(String length) {
		setTimeout(calculateTimeOut(length));
	}

	public static MWCommand mwAddress(String destination, String length) {
		String imgfill = null;
		if(HiToolUtils.isCmdLine()){
			imgfill = String.valueOf(PreferenceConfig.getImgFillData());
		}else{
			IPreferenceStore preferenceStore = FastbootPreferences.getPreferenceStore();
			imgfill = preferenceStore.getString("selnelor.fastboot.config.imageFill");
		}
		// A fill setting of "0x00" (case-insensitive) produces a 0x00 command, and any other
		// value, including null, produces a 0xFF command.
		if(HEX_0x00.equalsIgnoreCase(imgfill)){
			return mwAddress_0x00(destination, length);
		}else{
			return mwAddress_0xFF(destination, length);
		}
	}
	
	/**
	 * Destination "82000000" and length "3bb230c" give "mw.b 0x82000000 0xFF 0x3bb230c"; length
	 * must not be null.
	 */
	private static MWCommand mwAddress_0xFF(String destination, String length) {
		// Format: mw.b 0x82000000 0xFF 0x03bb230c
		StringBuilder sb = new StringBuilder();
        sb.append(KEY_MW)
                .append(BLANK);

        if (destination == null || !destination.startsWith(PREFIX_HEX)) {
            sb.append(PREFIX_HEX);
        }
        sb.append(destination)
                .append(BLANK)
                .append(HEX_0xFF)
                .append(BLANK);

        if (!length.startsWith(PREFIX_HEX)) {
            sb.append(PREFIX_HEX);
        }
        sb.append(length);
		return new MWCommand(sb.toString(), length);
	}


	/**
	 * Identical to mwAddress_0xFF except for the fill value.
	 */
	private static MWCommand mwAddress_0x00(String destination, String length) {
		// Format: mw.b 0x82000000 0x00 0x03bb230c
		StringBuilder sb = new StringBuilder();
		sb.append(KEY_MW)
				.append(BLANK);

		if (destination == null || !destination.startsWith(PREFIX_HEX)) {
			sb.append(PREFIX_HEX);
		}
		sb.append(destination)
				.append(BLANK)
				.append(HEX_0x00)
				.append(BLANK);

		if (!length.startsWith(PREFIX_HEX)) {
			sb.append(PREFIX_HEX);
		}
		sb.append(length);
		return new MWCommand(sb.toString(), length);
	}

	@Override
	public long calculateTimeOut(String length) {
		// length is hex, with or without a "0x" prefix. For
		// example "3C" gives 60 / 30 = 2, and getTimeout then raises it to the 10000 minimum.
		String hex = length.startsWith(PREFIX_HEX) ? length.substring(PREFIX_HEX.length()) : length;
		// Input that is not valid hex throws NumberFormatException, and since the constructor
		// calls this, so does building the command. "0x03bb230c" is 62595852, a timeout of
		// 2086528.
		long lengthValue = Long.parseLong(hex, 16);
		long timeOutValue = (lengthValue / 30);

		return timeOutValue;
	}


}
