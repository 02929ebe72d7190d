package com.selnelor.fastboot.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CrcCommandTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The CRC-32 the board's crc32 command prints after "==>" is checked against the file's. */
	@Test
	public void boardsCrcAgainstTheFile() throws Exception {
		File file = tmp.newFile();
		Files.write(file.toPath(), "123456789".getBytes(StandardCharsets.US_ASCII));
		long crc = CrcCommand.calculateCRC(file);
		assertTrue(CrcCommand.compareFileCRC(crc, CrcCommand.receiveCRC("crc32 for 01000000 ... 01000008 ==> cbf43926\r\n[EOT](OK)\r\n")));
		assertFalse(CrcCommand.compareFileCRC(crc, CrcCommand.receiveCRC("crc32 for 01000000 ... 01000008 ==> cbf43927\r\n[EOT](OK)\r\n")));
	}

	/**
	 * The checksum tab's two sums of a file: the CRC-16 (polynomial 0x8005, from 0xFFFF, each
	 * 32-bit word taken little endian, high byte first) and the cumulative sum of its bytes.
	 */
	@Test
	public void checkSumTabsCrc16AndSum() throws Exception {
		byte[] data = new byte[4096];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (i * 7 + 3);
		}
		File file = tmp.newFile();
		Files.write(file.toPath(), data);
		assertEquals(0x3120, CrcCommand.calculateCRC16(file));
		assertEquals(0x7f800, CrcCommand.calculateCheckSum(file));
		// 1000 bytes: the last read fills 8 of the 32 bytes
		Files.write(file.toPath(), Arrays.copyOf(data, 1000));
		assertEquals(0x94b6, CrcCommand.calculateCRC16(file));
		assertEquals(0x1edec, CrcCommand.calculateCheckSum(file));
	}

	/** An image that cannot be read gives no sum, so the checksum tab reports a failure. */
	@Test
	public void checkSumTabsSumsOfAnUnreadableFile() throws Exception {
		File gone = new File(tmp.getRoot(), "gone.img");
		try {
			CrcCommand.calculateCRC16(gone);
			fail("CRC-16 of a missing file");
		} catch (IOException expected) {
		}
		try {
			CrcCommand.calculateCheckSum(gone);
			fail("sum of a missing file");
		} catch (IOException expected) {
		}
	}
}
