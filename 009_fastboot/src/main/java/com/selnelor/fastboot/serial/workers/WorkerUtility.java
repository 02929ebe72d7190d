package com.selnelor.fastboot.serial.workers;

import com.selnelor.fastboot.communication.CRC16;
import com.selnelor.fastboot.model.FlashType;
import com.selnelor.fastboot.model.receive.ReceiveContants;
import com.selnelor.fastboot.utilitily.DataUtils;
import com.selnelor.fastboot.utilitily.StringUtils;

import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base of the burner workers: the CRC of the frames, the frames that carry a fastboot command to
 * the board, and the parsers of the board's replies.
 * <p>
 * A command goes as a head frame, FE 00 FF 01, the length of the command text (4 bytes, big
 * endian), a zero address (4 bytes) and the CRC-16 of those 12 bytes; then as a data frame, DA 01
 * FE, the command text and the CRC-16 of all before it. Over USB the command is one frame, DA and
 * the command text, with no sequence number and no CRC, like the other USB frames.
 */
public class WorkerUtility {
	/** The flash type of a boot that only runs in DDR. */
	public static final FlashType DDR = FlashType.ddr;

	/** CRC-16/XMODEM table (polynomial 0x1021). */
	protected static final int[] crc16_table = new int[256];

	static {
		for (int i = 0; i < 256; i++) {
			int crc = i << 8;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			}
			crc16_table[i] = crc & 0xFFFF;
		}
	}

	/**
	 * CRC-16 of the low bytes of the first len ints, as the bootrom checks it.
	 */
	public static int calc_crc16(int[] buffer, int len, int mode) {
		return CRC16.genCRC16(DataUtils.convertToByte(buffer), 0, len, mode);
	}

	public static void deleteContent(StringBuilder builder) {
		builder.setLength(0);
	}

	public static int[] getCommandHeadFrame(String command) {
		int length = commandBytes(command).length;
		int[] frame = new int[14];
		frame[0] = 0xfe;
		frame[1] = 0x00;
		frame[2] = 0xff;
		frame[3] = 0x01;
		for (int i = 0; i < 4; i++) {
			frame[4 + i] = (length >> (24 - 8 * i)) & 0xff;
		}
		int crc = calc_crc16(frame, 12, 1);
		frame[12] = (crc >> 8) & 0xff;
		frame[13] = crc & 0xff;
		return frame;
	}

	public static int[] getCommandFrame(String command) {
		byte[] text = commandBytes(command);
		int[] frame = new int[text.length + 5];
		frame[0] = 0xda;
		frame[1] = 0x01;
		frame[2] = 0xfe;
		for (int i = 0; i < text.length; i++) {
			frame[3 + i] = text[i] & 0xff;
		}
		int crc = calc_crc16(frame, text.length + 3, 1);
		frame[text.length + 3] = (crc >> 8) & 0xff;
		frame[text.length + 4] = crc & 0xff;
		return frame;
	}

	public static int[] getUSBCommandFrame(String command) {
		byte[] text = commandBytes(command);
		int[] frame = new int[text.length + 1];
		frame[0] = 0xda;
		for (int i = 0; i < text.length; i++) {
			frame[1 + i] = text[i] & 0xff;
		}
		return frame;
	}

	private static byte[] commandBytes(String command) {
		return command.getBytes(Charset.forName(System.getProperty("file.encoding")));
	}

	/**
	 * Parsers of the board's replies. "getinfo nand" answers with fields such as
	 * "Chip:Sectors:2048|Block:128KB|Page:2KB|OOB:64B|ID:0x2cda90951500|ECC:0", and the boot log
	 * of the NAND driver with "Block:128KB Page:2KB Chip:256MB*1 OOB:64B". A size that cannot be
	 * read is -1.
	 */
	public static class ReceiveHelper {
		private static final Pattern SIZE = Pattern.compile("(?i)(0x[0-9a-f]+|[0-9]+)\\s*([KMG]?)(I?B)?");

		/**
		 * A size such as "0x40000", "1024", "512K", "128KB" or "2M" in bytes; -1 when it is not
		 * one.
		 */
		public static long convertToNumber(String text) {
			if (text == null) {
				return -1;
			}
			Matcher m = SIZE.matcher(text.trim());
			if (!m.matches()) {
				return -1;
			}
			String digits = m.group(1);
			long value = digits.toLowerCase().startsWith("0x") ? Long.parseLong(digits.substring(2), 16)
					: Long.parseLong(digits);
			String unit = m.group(2).toUpperCase();
			return unit.isEmpty() ? value : value << (10 * ("KMG".indexOf(unit) + 1));
		}

		/**
		 * The inverse of convertToNumber: "1M", "512K", or plain bytes.
		 */
		public static String convertUnit(long size) {
			return StringUtils.getStorageSizeString(size);
		}

		public static long getBlockSize(String received) {
			return convertToNumber(field(received, ReceiveContants.REFIX_BLOCK));
		}

		public static long getPageSize(String received) {
			return convertToNumber(field(received, ReceiveContants.REFIX_PAGE));
		}

		public static long getOobSize(String received) {
			return convertToNumber(field(received, ReceiveContants.REFIX_OOB));
		}

		/**
		 * "Chip:Sectors:N" is N blocks; "Chip:256MB*2" is two chips of 256 MiB.
		 */
		public static long getChipSize(String received) {
			String chip = field(received, ReceiveContants.REFIX_CHIP);
			if (chip == null) {
				return -1;
			}
			if (chip.startsWith("Sectors:")) {
				long sectors = convertToNumber(chip.substring("Sectors:".length()));
				long block = getBlockSize(received);
				return (sectors < 0 || block < 0) ? -1 : sectors * block;
			}
			String[] sizeAndCount = chip.split("\\*");
			long size = convertToNumber(sizeAndCount[0]);
			long count = sizeAndCount.length > 1 ? convertToNumber(sizeAndCount[1]) : 1;
			return (size < 0 || count < 0) ? -1 : size * count;
		}

		/**
		 * The Hi3231V530 gives the chip size as the field after its ID, as in
		 * "ID:0xc8401700|16MB".
		 */
		public static long getHi3231V530ChipSize(String received) {
			Matcher m = Pattern.compile("ID:[^|\\s]*\\|([^|\\s]+)").matcher(received == null ? "" : received);
			return m.find() ? convertToNumber(m.group(1)) : -1;
		}

		public static long getNandChipSize(String received) {
			return getChipSize(received);
		}

		public static long getNandBlockSize(String received) {
			return getBlockSize(received);
		}

		/**
		 * The text after "version" on the line that starts with it, as in "version: 1.0.0"; null
		 * when there is none.
		 */
		public static String getVersion(String received) {
			if (received == null) {
				return null;
			}
			for (String line : received.split("\r?\n")) {
				String text = line.trim();
				if (text.startsWith(ReceiveContants.REFIX_VERSION)) {
					text = text.substring(ReceiveContants.REFIX_VERSION.length()).replaceFirst("^\\s*:", "").trim();
					if (!text.isEmpty()) {
						return text;
					}
				}
			}
			return null;
		}

		/**
		 * The value after the first "prefix" that starts a field (after '|', a blank or a line
		 * start), up to the next '|' or blank.
		 */
		private static String field(String received, String prefix) {
			if (received == null) {
				return null;
			}
			Matcher m = Pattern.compile("(?:^|[|\\s])" + Pattern.quote(prefix) + "([^|\\s]+)").matcher(received);
			return m.find() ? m.group(1) : null;
		}
	}
}
