/*
 * Builds flash erase commands and sizes their timeouts by flash type and erase length.
 */
package com.selnelor.fastboot.commands;

import com.selnelor.fastboot.model.FlashType;

/**
 * Erase partition data command
 *
 */
public class EraseCommand extends SerialCommand {
	private static final String KEY_ERASE = "erase"; //$NON-NLS-1$

	private static final String KEY_EMMC_ERASE = "mmc erase"; //$NON-NLS-1$

	public EraseCommand(String command) {
		setCommand(command);
	}

	public static EraseCommand erase(FlashType flashType, String address, String length) {
		StringBuilder sb = new StringBuilder();
		// SPI flash uses the "sf" prefix and other types use their enum name; address and length
		// get a 0x prefix when it is missing. Example: spi, "100000", "200000" gives "sf erase
		// 0x100000 0x200000".
		if (flashType == FlashType.spi) {
			sb.append("sf"); //$NON-NLS-1$
		} else {
			sb.append(flashType.name());
		}
		sb.append(" ").append(KEY_ERASE).append(" "); //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
		if (!address.startsWith("0x")) { //$NON-NLS-1$
			sb.append("0x"); //$NON-NLS-1$
		}
		sb.append(address).append(" "); //$NON-NLS-1$
		if (!length.startsWith("0x")) { //$NON-NLS-1$
			sb.append("0x"); //$NON-NLS-1$
		}
		sb.append(length);
		EraseCommand eraseCommand = new EraseCommand(sb.toString());
		eraseCommand.setTimeout(calTimeout(length, flashType));

		return eraseCommand;
	}

	public static EraseCommand eraseEmmc(String startAddress, String length, String timeout) {
		StringBuilder sb = new StringBuilder();
		sb.append(KEY_EMMC_ERASE);
		// The eMMC form is "mmc erase 0 <start> <length>" with no 0x added; the separate timeout
		// string, not the length, sizes the timeout.
		sb.append(" ").append(0); //$NON-NLS-1$
		sb.append(" ").append(startAddress).append(" "); //$NON-NLS-1$//$NON-NLS-2$
		sb.append(length);

		EraseCommand eraseCommand = new EraseCommand(sb.toString());
		eraseCommand.setTimeout(calTimeout(timeout, FlashType.emmc));
		return eraseCommand;
	}

	public static long calTimeout(String length, FlashType flashType) {
		long timeout = 30000;
		long unit = 3000;
		if (flashType == FlashType.spi) {
			unit = 30000;
		} else if (flashType == FlashType.nand) {
			unit = 15000;
		} else if (flashType == FlashType.emmc) {
			unit = 15000;
		}

		// A null or empty length keeps the 30000 ms default; otherwise the unit is multiplied by
		// the whole megabytes plus one. Example: nand with getLength giving 5242880 yields 15000 *
		// (5 + 1) = 90000 ms; types other than spi, nand and emmc use 3000.
		if (length == null || length.length() == 0) {
			return timeout;
		} else {
			long lengthValue = getLength(length);
			timeout = unit * (lengthValue / (1024 * 1024) + 1);
		}
		return timeout;
	}
}
