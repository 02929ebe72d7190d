package com.selnelor.fastboot.views;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.selnelor.fastboot.utilitily.JarUtility;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The serial jobs of the command line against the stand-in board, which stubs/board-serial.sh starts
 * (as root) in a network namespace of its own on a socat pty pair, pointing the install folder's
 * burn.config at it.
 */
public class CmdMainBoardIT {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File install;

	private File line;

	private Process board;

	@Before
	public void setUp() throws Exception {
		assumeTrue("the stand-in board needs root", "root".equals(System.getProperty("user.name")));
		String hiburn = JarUtility.getJarDir();
		install = tmp.newFolder("hiburn");
		FileUtils.copyFileToDirectory(new File(hiburn, "hiburn.jar"), install);
		FileUtils.copyDirectoryToDirectory(new File(hiburn, "config"), install);
		FileUtils.copyDirectoryToDirectory(new File(hiburn, "Resources"), install);
		line = new File(tmp.getRoot(), "line");
	}

	@After
	public void tearDown() throws Exception {
		if (board != null) {
			board.destroy();
			board.waitFor();
		}
	}

	private void startBoard(String... options) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList("sh", "../stubs/board-serial.sh", install.getPath(), line.getPath()));
		command.addAll(Arrays.asList(options));
		File log = tmp.newFile();
		board = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
		for (int i = 0; i < 200 && !new String(Files.readAllBytes(log.toPath())).contains("board serial line on"); i++) {
			Thread.sleep(100);
		}
	}

	private String run(String port, String... args) throws Exception {
		return BoardRuns.cmdMain(install, tmp.getRoot(), port, args);
	}

	private byte[] file(String name, int length) throws Exception {
		return BoardRuns.file(tmp.getRoot(), name, length);
	}

	private byte[] flash(long offset, int length) throws Exception {
		return BoardRuns.flash(line, offset, length);
	}

	/** The boot goes through the bootrom, then to sector 1 of the eMMC, written in sectors. */
	@Test
	public void burnBootToEmmc() throws Exception {
		startBoard("--media", "emmc");
		byte[] boot = file("boot.bin", 20000);
		String out = run(line + "/tty", "--burnboot", "hi3798cv200", "serial", line + "/tty", "emmc", "boot.bin");
		assertTrue(out, out.contains("mmc write 0x0 0x1000000 0x1 0x28") && out.contains("Boot burned successfully."));
		assertArrayEquals(boot, flash(512, boot.length));
	}

	/** The boot partition over serial, the others fetched by the board over TFTP and CRC-checked. */
	@Test
	public void burnPartitionsByXml() throws Exception {
		startBoard();
		byte[][] files = { file("boot.bin", 20000), file("kernel.bin", 1200000), file("rootfs.bin", 300000) };
		Files.writeString(tmp.newFile("parts.xml").toPath(), "<Partition_Info>\n"
				+ "<Part Sel=\"1\" PartitionName=\"fastboot\" FlashType=\"spi\" FileSystem=\"none\" Start=\"0\" Length=\"1M\" SelectFile=\"boot.bin\"/>\n"
				+ "<Part Sel=\"1\" PartitionName=\"kernel\" FlashType=\"spi\" FileSystem=\"none\" Start=\"1M\" Length=\"4M\" SelectFile=\"kernel.bin\"/>\n"
				+ "<Part Sel=\"1\" PartitionName=\"rootfs\" FlashType=\"spi\" FileSystem=\"none\" Start=\"5M\" Length=\"2M\" SelectFile=\"rootfs.bin\"/>\n"
				+ "</Partition_Info>\n");
		String out = run(line + "/tty", "--burn", "-x", "parts.xml");
		assertTrue(out, out.contains("Partition burnt completed!"));
		long[] starts = { 0, 1 << 20, 5 << 20 };
		for (int i = 0; i < files.length; i++) {
			assertArrayEquals(files[i], flash(starts[i], files[i].length));
		}
	}

	/** A board whose DDR spoils what TFTP brings, and a line where no board answers. */
	@Test
	public void errorsOfTheProgram() throws Exception {
		startBoard("--ddr-fault", "0x1080000");
		file("boot.bin", 20000);
		file("kernel.bin", 600000);
		Files.writeString(tmp.newFile("parts.xml").toPath(), "<Partition_Info>\n"
				+ "<Part Sel=\"1\" PartitionName=\"fastboot\" FlashType=\"spi\" FileSystem=\"none\" Start=\"0\" Length=\"1M\" SelectFile=\"boot.bin\"/>\n"
				+ "<Part Sel=\"1\" PartitionName=\"kernel\" FlashType=\"spi\" FileSystem=\"none\" Start=\"1M\" Length=\"1M\" SelectFile=\"kernel.bin\"/>\n"
				+ "</Partition_Info>\n");
		String out = run(line + "/tty", "--burn", "-x", "parts.xml");
		assertTrue(out, out.contains("The CRC of the file received over TFTP does not match.\nPartition kernel burning failed!"));
		assertEquals((byte) 0xFF, flash(1 << 20, 1)[0]);

		Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + tmp.getRoot() + "/dead", "pty,raw,echo=0,link="
				+ tmp.getRoot() + "/dead.board").start();
		try {
			while (!new File(tmp.getRoot(), "dead.board").exists()) {
				Thread.sleep(100);
			}
			out = run(tmp.getRoot() + "/dead", "--burnboot", "hi3798cv200", "serial", tmp.getRoot() + "/dead", "spi", "boot.bin");
			assertTrue(out, out.contains("Failed to send the start frame.\nFailed to download the file."));
		} finally {
			socat.destroy();
		}
	}
}
