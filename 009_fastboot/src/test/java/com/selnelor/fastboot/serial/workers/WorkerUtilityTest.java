package com.selnelor.fastboot.serial.workers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.selnelor.fastboot.communication.CRC16;
import com.selnelor.fastboot.serial.workers.WorkerUtility.ReceiveHelper;
import com.selnelor.fastboot.utilitily.DataUtils;

import org.junit.Test;

public class WorkerUtilityTest {

	/** Sizes as partition tables and board replies write them. */
	@Test
	public void sizes() {
		assertEquals(0x100100, ReceiveHelper.convertToNumber("0x100100"));
		assertEquals(1024, ReceiveHelper.convertToNumber("1024"));
		assertEquals(512 << 10, ReceiveHelper.convertToNumber("512K"));
		assertEquals(2 << 20, ReceiveHelper.convertToNumber("2M"));
		assertEquals(128 << 10, ReceiveHelper.convertToNumber("128KB"));
		assertEquals(64, ReceiveHelper.convertToNumber("64B"));
		assertEquals(-1, ReceiveHelper.convertToNumber("1.5M"));
		assertEquals("1M", ReceiveHelper.convertUnit(1 << 20));
		assertEquals("1536K", ReceiveHelper.convertUnit(1536 << 10));
	}

	/** The fields of "getinfo nand" and of the NAND driver's boot log, and the version line. */
	@Test
	public void replies() {
		String info = "Speed:19200bps|D:0x19291|RX:0| Chip:Sectors:2048|Block:128KB|Page:2KB|OOB:64B|ID:0x2cda90951500|ECC:0\r\n";
		assertEquals(128 << 10, ReceiveHelper.getBlockSize(info));
		assertEquals(2048, ReceiveHelper.getPageSize(info));
		assertEquals(64, ReceiveHelper.getOobSize(info));
		assertEquals(256 << 20, ReceiveHelper.getChipSize(info));
		assertEquals(512 << 20, ReceiveHelper.getNandChipSize("Block:128KB Page:2KB Chip:256MB*2 OOB:64B ECC:4bit"));
		assertEquals(16 << 20, ReceiveHelper.getHi3231V530ChipSize("OOB:0B|ID:0xc8401700|16MB|SPI:120M"));
		assertEquals(-1, ReceiveHelper.getBlockSize("No NAND device found!!!"));
		assertEquals("1.0.2", ReceiveHelper.getVersion("getinfo version\r\nversion: 1.0.2\r\n[EOT](OK)"));
		assertNull(ReceiveHelper.getVersion("[EOT](ERROR)"));
	}

	/** A command goes as a head frame with its length and a data frame with its text. */
	@Test
	public void commandFrames() {
		byte[] head = DataUtils.convertToByte(WorkerUtility.getCommandHeadFrame("reset"));
		assertArrayEquals(new byte[] { (byte) 0xFE, 0, (byte) 0xFF, 1, 0, 0, 0, 5, 0, 0, 0, 0 }, java.util.Arrays.copyOf(head, 12));
		assertEquals(CRC16.genCRC16(head, 0, 12, 1), (head[12] & 0xFF) << 8 | head[13] & 0xFF);
		byte[] data = DataUtils.convertToByte(WorkerUtility.getCommandFrame("reset"));
		assertEquals("reset", new String(data, 3, 5));
		assertArrayEquals(new byte[] { (byte) 0xDA, 1, (byte) 0xFE }, java.util.Arrays.copyOf(data, 3));
		assertEquals(CRC16.genCRC16(data, 0, 8, 1), (data[8] & 0xFF) << 8 | data[9] & 0xFF);
		assertEquals("\u00dareset", new String(DataUtils.convertToByte(WorkerUtility.getUSBCommandFrame("reset")), java.nio.charset.StandardCharsets.ISO_8859_1));
	}
}
