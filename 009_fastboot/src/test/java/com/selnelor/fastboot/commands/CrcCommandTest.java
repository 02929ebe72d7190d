package com.selnelor.fastboot.commands;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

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
}
