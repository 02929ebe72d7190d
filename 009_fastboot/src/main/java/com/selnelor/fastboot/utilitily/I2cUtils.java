package com.selnelor.fastboot.utilitily;

import com.selnelor.fastboot.Messages;
import com.selnelor.fastboot.log.Log;
import com.selnelor.fastboot.model.FT_STATUS;
import com.selnelor.fastboot.model.define.IFastbootProgressMonitor;

/**
 * Helpers of the I2C channel of the libhiice library.
 */
public class I2cUtils {

	/**
	 * A baud rate setting such as "400k" or "1000K" in bit/s; a plain number is taken as it is.
	 */
	public static int getbaudRateValue(String baudRate) {
		String value = baudRate.trim().toUpperCase();
		if (value.endsWith("K")) {
			return Integer.parseInt(value.substring(0, value.length() - 1)) * 1000;
		}
		return Integer.parseInt(value);
	}

	/**
	 * True for FT_OK; any other status of the library is reported with its message.
	 */
	public static boolean checkI2cReturn(int status) {
		if (status == FT_STATUS.FT_OK.ordinal()) {
			return true;
		}
		Log.errorln(statusMessage(status));
		return false;
	}

	public static boolean checkI2cReturn(int status, IFastbootProgressMonitor monitor) {
		if (status == FT_STATUS.FT_OK.ordinal()) {
			return true;
		}
		monitor.errorln(statusMessage(status));
		return false;
	}

	/**
	 * Messages.Message_FT_I2C followed by the Message_FT_ text of the status.
	 */
	private static String statusMessage(int status) {
		FT_STATUS[] values = FT_STATUS.values();
		FT_STATUS ftStatus = status >= 0 && status < values.length ? values[status] : FT_STATUS.FT_OTHER_ERROR;
		try {
			return Messages.Message_FT_I2C + Messages.class.getField("Message_" + ftStatus.name()).get(null);
		} catch (ReflectiveOperationException e) {
			return Messages.Message_FT_I2C + ftStatus.name();
		}
	}
}
