package com.selnelor.fastboot.communication;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class CRC16Test {

	/** The bootrom frames carry CRC-16/XMODEM: 0x31C3 is its check value for "123456789". */
	@Test
	public void checkValueOfKnownVector() {
		byte[] frame = "xx123456789".getBytes(StandardCharsets.US_ASCII);
		assertEquals(0x31C3, CRC16.genCRC16(frame, 2, frame.length, CRC16.CALC_CRC_NORMAL));
	}
}
