/*
 * Builds the byte frames of the bootrom download protocol, each ending with a CRC16 over all bytes
 * before it, high byte first. Start and head frames are 14 bytes each and share one layout: tag,
 * mode, a channel check byte, data size, then two big-endian 32-bit words. Data and tail frames
 * carry the low byte of their number argument followed by its bitwise complement.
 */
package com.selnelor.fastboot.communication;

import com.selnelor.fastboot.utilitily.DataUtils;

/**
 * Builds the frames of the bootrom download protocol.
 */
public class Bootrom {
	/**
	 * Start and head frames use the same tag value, so both kinds begin with the same byte.
	 */
	private static final byte XSTART = (byte) 0xfe;
	private static final byte XHEAD = (byte) 0xfe;
	private static final byte XDATA = (byte) 0xda;
	private static final byte XTAIL = (byte) 0xed;

	public static byte[] genStartFrame() {
		byte start_tag = XSTART;
		byte mode = 0x0;
		byte channel = 0x00;
		byte dsize = 0x01;
		byte[] buff = new byte[14];
		int offset = 0;

		buff[offset++] = start_tag;
		buff[offset++] = mode;
		buff[offset++] = (byte) (channel ^ 0xFF); // CHECK(channel)
		buff[offset++] = dsize;

		// The same random word fills both 32-bit payload slots.
		int random = DataUtils.getRandomValue();
		buff[offset++] = (byte) ((random >> 24) & 0xFF);
		buff[offset++] = (byte) ((random >> 16) & 0xFF);
		buff[offset++] = (byte) ((random >> 8) & 0xFF);
		buff[offset++] = (byte) ((random >> 0) & 0xFF);

		buff[offset++] = (byte) ((random >> 24) & 0xFF);
		buff[offset++] = (byte) ((random >> 16) & 0xFF);
		buff[offset++] = (byte) ((random >> 8) & 0xFF);
		buff[offset++] = (byte) ((random >> 0) & 0xFF);

		// Covers bytes 0 to 11; the two CRC bytes fill offsets 12 and 13, high byte first.
		int crc = CRC16.genCRC16(buff, 0, 12, CRC16.CALC_CRC_NORMAL);
		buff[offset++] = (byte) ((crc >> 8) & 0xFF);
		buff[offset++] = (byte) ((crc >> 0) & 0xFF);
		return buff;
	}

	public static byte[] genHeadFrame(int length, int extraData) {
		byte start_tag = XHEAD;
		byte mode = 0x0;
		byte channel = 0x00;
		byte dsize = 0x01;
		byte[] buff = new byte[14];
		int offset = 0;

		buff[offset++] = start_tag;
		buff[offset++] = mode;
		buff[offset++] = (byte) (channel ^ 0xFF); // CHECK(channel)
		buff[offset++] = dsize;

		buff[offset++] = (byte) ((length >> 24) & 0xFF);
		buff[offset++] = (byte) ((length >> 16) & 0xFF);
		buff[offset++] = (byte) ((length >> 8) & 0xFF);
		buff[offset++] = (byte) ((length >> 0) & 0xFF);

		buff[offset++] = (byte) ((extraData >> 24) & 0xFF);
		buff[offset++] = (byte) ((extraData >> 16) & 0xFF);
		buff[offset++] = (byte) ((extraData >> 8) & 0xFF);
		buff[offset++] = (byte) ((extraData >> 0) & 0xFF);

		int crc = CRC16.genCRC16(buff, 0, 12, CRC16.CALC_CRC_NORMAL);
		buff[offset++] = (byte) ((crc >> 8) & 0xFF);
		buff[offset++] = (byte) ((crc >> 0) & 0xFF);
		return buff;
	}

	public static byte[] genDataFrame(byte[] all, int num) {
		byte start_tag = XDATA;
		// Five extra bytes: the tag, the number, its complement and two CRC bytes.
		byte[] buff = new byte[all.length + 5];
		int offset = 0;
		buff[offset++] = start_tag;
		// Only the low eight bits of num are sent. A num of 1 gives 0x01 then 0xFE, and 256 wraps
		// to 0x00 then 0xFF.
		buff[offset++] = (byte) (num & 0xFF);
		buff[offset++] = (byte) (~num & 0xFF);

		for (int i = 0; i < all.length; i++) {
			buff[offset++] = all[i];
		}

		// The CRC covers the tag, both number bytes and the whole payload.
		int crc = CRC16.genCRC16(buff, 0, all.length + 3, CRC16.CALC_CRC_NORMAL);
		buff[offset++] = (byte) ((crc >> 8) & 0xFF);
		buff[offset++] = (byte) ((crc >> 0) & 0xFF);
		return buff;
	}

	/**
	 * Five bytes: the tag, the low byte of addr, its complement, then the CRC of those three.
	 */
	public static byte[] genTailFrame(int addr) {
		byte start_tag = XTAIL;
		byte[] buff = new byte[5];
		int offset = 0;
		buff[offset++] = start_tag;
		buff[offset++] = (byte) (addr & 0xFF);
		buff[offset++] = (byte) (~addr & 0xFF);

		int crc = CRC16.genCRC16(buff, 0, 3, CRC16.CALC_CRC_NORMAL);
		buff[offset++] = (byte) ((crc >> 8) & 0xFF);
		buff[offset++] = (byte) ((crc >> 0) & 0xFF);
		return buff;
	}

}
