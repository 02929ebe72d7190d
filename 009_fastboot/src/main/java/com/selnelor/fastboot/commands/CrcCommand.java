/*
 * Builds the device's crc32 check command and computes local file checksums to compare against it.
 * sendCRCCommand formats the command with the file size in hex and a timeout scaled to that size
 * and the configured TFTP speed. receiveCRC pulls the hex value from the device reply, and
 * compareFileCRC tests it against calculateCRC. Command-line mode takes the speed and port from
 * config classes; the UI takes them from preferences.
 */
package com.selnelor.fastboot.commands;

import com.selnelor.fastboot.model.config.BurnConfig;
import com.selnelor.fastboot.model.config.PreferenceConfig;
import com.selnelor.fastboot.preferences.FastbootPreferences;
import com.selnelor.fastboot.utilitily.CRC16;
import com.selnelor.fastboot.utilitily.HiToolUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

public class CrcCommand extends SerialCommand {
	private static final String KEY_CRC32 = "crc32"; //$NON-NLS-1$
	private static final String KEY_FLAG = "==>"; //$NON-NLS-1$
	private static int defaultTftpPort = 69;

	private CrcCommand(String command) {
		setCommand(command);
	}

	/**
	 * Example: a 4096-byte file at address 0x80000000 yields "crc32 0x80000000 1000"; the address
	 * is used as given.
	 */
	public static CrcCommand sendCRCCommand(File file, String address) {
		long fileSize = file.length();
		StringBuilder commandStr = new StringBuilder();
		commandStr.append(KEY_CRC32);
		commandStr.append(" "); //$NON-NLS-1$
		commandStr.append(address);
		commandStr.append(" "); //$NON-NLS-1$
		commandStr.append(Long.toHexString(fileSize));
		CrcCommand crcCommand = new CrcCommand(commandStr.toString());
		crcCommand.setTimeout(calculateTimeout(file.length()));
		return crcCommand;
	}

	public static int getTFTPPort() {
		// 69 is the standard TFTP port, used outside command-line mode.
		return HiToolUtils.isCmdLine() ? BurnConfig.getPort() : defaultTftpPort;
	}

	private static long calculateTimeout(long length) {
		int speed = 0;
		if (HiToolUtils.isCmdLine()) {
			speed = PreferenceConfig.getTftpSpeed();
		} else {
			speed = FastbootPreferences.getInt("selnelor.fastboot.tftp.speed"); //$NON-NLS-1$
		}
		// A zero speed becomes 1 to avoid dividing by zero. Example: 10,000,000 bytes at speed
		// 1,000,000 gives (10 + 2) * 1000 = 12000 ms; the added 2 makes the timeout at least 2000
		// ms.
		if (speed == 0) {
			speed = 1;
		}
		return (length / (speed) + 2) * 1000;
	}

	/**
	 * Sums all bytes as unsigned values. A read error is thrown to the caller.
	 */
	public static int calculateCheckSum(File file) throws IOException {
		int checkSum = 0;
		InputStream inputStream = null;
		try {
			inputStream = new BufferedInputStream(new FileInputStream(file.getPath()));
			byte[] tempBytes = new byte[32];
			int read;
			while ((read = inputStream.read(tempBytes)) != -1) {
				for (int i = 0; i < read; i++) {
					// Masking treats each byte as 0..255; the int sum wraps on overflow.
					checkSum += (tempBytes[i] & 0xff);
				}
			}
		} catch (IOException e) {
			throw e;
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return (int) checkSum;
	}

	public static int calculateCRC16(File file) throws IOException {
		int crc16 = 0xffff;
		InputStream inputStream = null;
		try {
			inputStream = new BufferedInputStream(new FileInputStream(file.getPath()));
			byte[] tempBytes = new byte[32];
			int read;
			while ((read = inputStream.read(tempBytes)) != -1) {

				// Only whole groups of four bytes in each read are converted; bytes past the last
				// whole group are not fed to CRC16.
				int[] dataList = new int[read / 4];
				byte[] bytes = null;
				for (int k = 0; k < dataList.length; ++k) {
					bytes = new byte[4];
					for (int i = 0; i < 4; i++) {
						// Reverses each group of 4 bytes before the int conversion.
						bytes[i] = tempBytes[4 * k + 3 - i];
					}
					dataList[k] = CRC16.bytesToInt(bytes);
				}
				crc16 = CRC16.CRC_CAL_4B(crc16, dataList.length, dataList);
			}
		} catch (IOException e) {
			throw e;
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return (int) (crc16 & 0xffff);
	}

	public static long calculateCRC(File file) throws IOException {
		CRC32 crc32 = new CRC32();
		InputStream inputStream = null;
		try {
			inputStream = new BufferedInputStream(new FileInputStream(file.getPath()));
			int read = 0;
			while ((read = inputStream.read()) != -1) {
				crc32.update(read);
			}
		} catch (IOException e) {
			// A read failure returns 0 instead of throwing, unlike the other two sums.
			return 0;
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return crc32.getValue();
	}

	public static long receiveCRC(String crcStr) {
		int indexOf = crcStr.indexOf(KEY_FLAG);
		int startIndex = indexOf + KEY_FLAG.length();
		// Example: a reply containing "==> 1a2b3c4d\r\n" yields 0x1a2b3c4d; the text between the
		// flag and the first CRLF must be hex, or parseLong throws NumberFormatException.
		String substring = crcStr.substring(startIndex, crcStr.indexOf("\r\n")).trim(); //$NON-NLS-1$
		long crcValue = Long.parseLong(substring, 16);
		return crcValue;
	}

	public static boolean compareFileCRC(long fileCrc, long receiveCrcValue) {
		boolean success = false;
		if (fileCrc == receiveCrcValue) {
			success = true;
		}
		return success;
	}

}
