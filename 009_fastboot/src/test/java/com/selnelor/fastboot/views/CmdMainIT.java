package com.selnelor.fastboot.views;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selnelor.fastboot.model.devices.unknown.UnknownDevice;
import com.selnelor.fastboot.packagers.nand.ecc.ECCV610;
import com.selnelor.fastboot.sparse.SparseImages;
import com.selnelor.fastboot.utilitily.AESUtils;
import com.selnelor.fastboot.utilitily.JarUtility;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The command-line jobs, run as the README starts the program: from its install folder, which the
 * program finds as JarUtility does.
 */
public class CmdMainIT {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String run(String... args) throws Exception {
		String install = JarUtility.getJarDir();
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				install + "/hiburn.jar" + File.pathSeparator + install + "/lib/*", CmdMain.class.getName()));
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).directory(tmp.getRoot()).redirectErrorStream(true).start();
		String out = new String(process.getInputStream().readAllBytes());
		assertEquals(out, 0, process.waitFor());
		return out;
	}

	@Test
	public void helpAndVersion() throws Exception {
		String help = run("--help");
		assertTrue(help, help.contains("hiburn.jar --nandimg") && help.contains("--emmcimg | -e"));
		assertTrue(run("-V").startsWith("HiBurn version: 5.2.10"));
	}

	/**
	 * Two page/ECC types of a V610 chip: each page is written as its 1 KiB chunks, each followed by
	 * its ECC, then the OOB; the input is padded to whole blocks.
	 */
	@Test
	public void nandImageWithTwoEccTypes() throws Exception {
		byte[] input = new byte[3000];
		new Random(3).nextBytes(input);
		// option 0: 2K/4bit512, 14 ECC bytes per chunk; option 2: 2K/24bit1K, 42 bytes
		int[][] cases = { { 0, 64, 14 }, { 2, 128, 42 } };
		for (int[] c : cases) {
			File in = tmp.newFile("in" + c[0] + ".bin");
			Files.write(in.toPath(), input);
			run("--nandimg", "hi3798cv200", "nand", in.getName(), "0", "" + c[0], "" + c[1], "0", "0", "0");
			byte[] image = Files.readAllBytes(new File(tmp.getRoot(), in.getName() + ".burn").toPath());
			assertEquals(128 * 1024 / 2048 * (2048 + c[1]), image.length);
			int chunk = (2048 + 2 + 30) / 2;
			byte[] page = Arrays.copyOf(input, 2048);
			byte[] ecc = new byte[c[2]];
			Arrays.fill(ecc, (byte) 0xFF);
			if (c[0] == 0) {
				new ECCV610().ecc_8bit_gen(Arrays.copyOf(page, chunk), chunk, ecc);
			} else {
				new ECCV610().ecc_24bit1k_gen(Arrays.copyOf(page, chunk), chunk, ecc);
			}
			// the two bad block marker bytes sit at the page size, inside the last chunk's data
			assertEquals("bad block marker", (byte) 0xFF, image[2048]);
			assertEquals((byte) 0xFF, image[2049]);
			byte[] main = new byte[2048 + c[1] - 2];
			System.arraycopy(image, 0, main, 0, 2048);
			System.arraycopy(image, 2050, main, 2048, c[1] - 2);
			assertArrayEquals(Arrays.copyOf(page, chunk), Arrays.copyOf(main, chunk));
			assertArrayEquals(ecc, Arrays.copyOfRange(main, chunk, chunk + c[2]));
			assertArrayEquals(Arrays.copyOfRange(page, chunk, 2048), Arrays.copyOfRange(main, chunk + c[2], 2048 + c[2]));
			assertEquals("second page", input[2048], image[2048 + c[1]]);
		}
	}

	/** Without an input file the chip's page/ECC options are listed: the 11 of the Make NAND Image dialog. */
	@Test
	public void nandOptionsOfTheChip() throws Exception {
		String out = run("--nandimg", "hi3798mv200", "nand");
		assertTrue(out, out.contains("8    8K/64bit1k\n9    16K/40bit1k\n10    16K/64bit1k\nChip OOB size:"));
	}

	/**
	 * A fastboot partition and an ext3 partition from a sparse image: the MBR links an extended
	 * partition at the ext3 start, whose EBR describes it; each file follows its table sector.
	 */
	@Test
	public void emmcImage() throws Exception {
		byte[] fastboot = new byte[5000];
		new Random(5).nextBytes(fastboot);
		byte[] data = new byte[SparseImages.BLOCK];
		new Random(6).nextBytes(data);
		SparseImages rootfs = new SparseImages().raw(data).fill(new byte[] { 9, 8, 7, 6 }, 2).dontCare(1, (byte) 0).raw(data);
		Files.write(tmp.newFile("fastboot.bin").toPath(), fastboot);
		Files.write(tmp.newFile("rootfs.img").toPath(), rootfs.sparse());
		Files.writeString(tmp.newFile("emmc.xml").toPath(), "<Partition_Info>\n"
				+ "<Part Sel=\"1\" PartitionName=\"fastboot\" FlashType=\"emmc\" FileSystem=\"none\" Start=\"0\" Length=\"1M\" SelectFile=\"fastboot.bin\"/>\n"
				+ "<Part Sel=\"1\" PartitionName=\"rootfs\" FlashType=\"emmc\" FileSystem=\"ext3/4\" Start=\"1M\" Length=\"2M\" SelectFile=\"rootfs.img\"/>\n"
				+ "</Partition_Info>\n");
		run("--emmcimg", "hi3798cv200", "emmc.bin", "emmc.xml");
		byte[] image = Files.readAllBytes(new File(tmp.getRoot(), "emmc.bin").toPath());
		int mb = 1 << 20;
		assertEquals(mb + 512 + rootfs.expanded().length, image.length);
		assertEntry(image, 0, 1, 0x05, mb / 512, 2 * mb / 512);
		assertEntry(image, mb, 0, 0x83, 1, 2 * mb / 512);
		assertArrayEquals(fastboot, Arrays.copyOfRange(image, 512, 512 + fastboot.length));
		assertArrayEquals(rootfs.expanded(), Arrays.copyOfRange(image, mb + 512, image.length));
	}

	public static void assertEntry(byte[] image, int sector, int index, int type, int start, int size) {
		ByteBuffer table = ByteBuffer.wrap(image, sector + 446 + 16 * index, 16).slice().order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("type", type, table.get(4) & 0xFF);
		assertEquals("start", start, table.getInt(8));
		assertEquals("size", size, table.getInt(12));
		assertEquals(0x55, image[sector + 510] & 0xFF);
		assertEquals(0xAA, image[sector + 511] & 0xFF);
	}

	@Test
	public void errorsOfTheProgram() throws Exception {
		Files.write(tmp.newFile("in.bin").toPath(), new byte[4096]);
		assertTrue(run("--nandimg", "hi9999", "nand", "in.bin", "0", "0", "64", "0", "0", "0")
				.startsWith("Error: The chip is not supported."));
		assertTrue(run("--nandimg", "hi3798cv200", "nand", "none.bin", "0", "0", "64", "0", "0", "0")
				.startsWith("Error: The file none.bin does not exist."));
		assertTrue(run("--nandimg", "hi3798cv200", "nand", "in.bin", "0", "16", "64", "0", "0", "0")
				.startsWith("Error: The parameter pageSizeEccType is invalid."));
		assertTrue(run("--emmcimg", "hi3798cv200", "out.bin", "none.xml").startsWith("Error: The partition table none.xml was not found."));
		assertFalse(new File(tmp.getRoot(), "in.bin.burn").exists());
	}

	/** A chip whose NAND IP version has no image maker (611) is refused with an error. */
	@Test
	public void nandImageOfAChipWithoutItsIp() throws Exception {
		File install = tmp.newFolder("hiburn");
		FileUtils.copyFileToDirectory(new File(JarUtility.getJarDir(), "hiburn.jar"), install);
		FileUtils.copyDirectoryToDirectory(new File(JarUtility.getJarDir(), "config"), install);
		FileUtils.copyDirectoryToDirectory(new File(JarUtility.getJarDir(), "Resources"), install);
		String chip = Files.readString(new File("chips/Hi3798CV200.chip").toPath()).replace("NANDBURN=610", "NANDBURN=611");
		Files.write(new File(install, "Resources/Common/ChipProperties/Hi3798CV200.chip").toPath(),
				AESUtils.encrypt(chip.getBytes(), UnknownDevice.AES_KEY));
		Files.write(tmp.newFile("in.bin").toPath(), new byte[4096]);
		String out = BoardRuns.cmdMain(install, tmp.getRoot(), "none", "--nandimg", "hi3798cv200", "nand", "in.bin", "0", "0", "64", "0",
				"0", "0");
		assertTrue(out, out.contains("Error: The chip does not support making NAND images.\nError: The parameter flash is invalid."));
	}

	/** An f2fs image on an eMMC row of the common partition table passes the file system check. */
	@Test
	public void f2fsImageOnEmmc() throws Exception {
		Files.write(tmp.newFile("boot.bin").toPath(), new byte[20000]);
		Files.write(tmp.newFile("data.img").toPath(), new byte[3000]);
		Files.writeString(tmp.newFile("parts.xml").toPath(), "<Partition_Info>\n"
				+ "<Part Sel=\"1\" PartitionName=\"fastboot\" FlashType=\"spi\" FileSystem=\"none\" Start=\"0\" Length=\"1M\" SelectFile=\"boot.bin\"/>\n"
				+ "<Part Sel=\"1\" PartitionName=\"data\" FlashType=\"emmc\" FileSystem=\"f2fs\" Start=\"1M\" Length=\"1M\" SelectFile=\"data.img\"/>\n"
				+ "</Partition_Info>\n");
		String out = run("--burn", "-x", "parts.xml");
		assertFalse(out, out.contains("yaffs"));
	}
}
