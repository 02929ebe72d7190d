package com.selnelor.fastboot.model.devices.burners;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selnelor.fastboot.model.PartitionItem;
import com.selnelor.fastboot.model.ToolType;
import com.selnelor.fastboot.model.define.IFastbootProgressMonitor;
import com.selnelor.fastboot.model.devices.unknown.UnknownDevice;
import com.selnelor.fastboot.utilitily.HiToolUtils;
import com.selnelor.fastboot.views.CmdMainIT;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules the eMMC image rests on: reading and checking the partition table, and the chain of
 * extended boot records, on a chip of the install folder.
 */
public class EmmcBurnerIT {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private EmmcBurner burner;

	@Before
	public void device() throws Exception {
		HiToolUtils.setCmdLine(true);
		UnknownDevice device = new UnknownDevice("Hi3798CV200", ToolType.Cmdline);
		assertTrue(device.isValid());
		burner = new EmmcBurner(device.getBurnContext(), ToolType.Cmdline);
		Files.write(tmp.newFile("a.img").toPath(), new byte[] { 1, 2, 3 });
		Files.write(tmp.newFile("big.img").toPath(), new byte[600 * 1024]);
	}

	private List<PartitionItem> load(String... parts) throws Exception {
		StringBuilder xml = new StringBuilder("<Partition_Info>\n<Note/>\n");
		for (String part : parts) {
			String[] f = part.split(" ");
			xml.append("<Part Sel=\"").append(f[0]).append("\" PartitionName=\"p\" FlashType=\"").append(f[1])
					.append("\" FileSystem=\"").append(f[2]).append("\" Start=\"").append(f[3]).append("\" Length=\"")
					.append(f[4]).append("\" SelectFile=\"").append(f[5]).append("\"/>\n");
		}
		File file = tmp.newFile();
		Files.writeString(file.toPath(), xml.append("</Partition_Info>\n").toString());
		List<PartitionItem> items = PartitionItem.load(file, true).getChildren();
		burner.setChildren(items);
		return items;
	}

	private String check(String... parts) throws Exception {
		load(parts);
		return burner.checkCreateImage().getMessage();
	}

	@Test
	public void partitionTableIsReadAndChecked() throws Exception {
		List<PartitionItem> items = load("1 emmc none 0 1M a.img", "2 emmc none 1M 1M a.img", "0 emmc ext4 1M - a.img");
		assertEquals("Sel other than 0 or 1 and other elements are skipped", 2, items.size());
		assertEquals(new File(tmp.getRoot(), "a.img"), items.get(0).getFile());
		assertEquals(-1, items.get(1).getLength());
		assertNull(burner.checkCreateImage());
		assertEquals("The first partition must start at 0.", check("1 emmc none 512K 1M a.img"));
		assertEquals("The partition length in row 2 must not be zero.", check("1 emmc none 0 1M a.img", "1 emmc ext3 1M 0 a.img"));
		assertEquals("The partition address in row 2 must not be less than the end of the previous partition.",
				check("1 emmc none 0 1M a.img", "1 emmc ext3 512K 1M a.img"));
		assertEquals("The flash type in row 2 is invalid.", check("1 emmc none 0 1M a.img", "1 ufs none 1M 1M a.img"));
		assertEquals("The start must be a multiple of 512 bytes, with unit K or M (row 2).",
				check("1 emmc none 0 1M a.img", "1 emmc ext3 0x100100 1M a.img"));
		assertEquals("The file in row 2 is larger than its partition.", check("1 emmc none 0 1M a.img", "1 emmc ext3 1M 512K big.img"));
	}

	/**
	 * Two ext3 partitions: the MBR's extended entry spans both, the first EBR describes the first
	 * and links the second EBR, which sits one sector into the second partition.
	 */
	@Test
	public void extendedBootRecordsChain() throws Exception {
		byte[] b = new byte[1000];
		Arrays.fill(b, (byte) 7);
		Files.write(tmp.newFile("b.img").toPath(), b);
		load("1 emmc none 0 1M a.img", "1 emmc ext3 1M 1M a.img", "1 emmc ext3 2M 1M b.img");
		File out = new File(tmp.getRoot(), "emmc.bin");
		burner.setEmmcImgOutPath(out.getPath());
		burner.createImage(IFastbootProgressMonitor.PROGRESSMONITORCMDLINE);
		byte[] image = Files.readAllBytes(out.toPath());
		int mb = 1 << 20;
		CmdMainIT.assertEntry(image, 0, 1, 0x05, 2048, 4096);
		CmdMainIT.assertEntry(image, mb, 0, 0x83, 1, 2048);
		CmdMainIT.assertEntry(image, mb, 1, 0x05, 2049, 2049);
		CmdMainIT.assertEntry(image, 2 * mb + 512, 0, 0x83, 1, 2048);
		assertArrayEquals(new byte[] { 1, 2, 3 }, Arrays.copyOfRange(image, mb + 512, mb + 515));
		assertArrayEquals(b, Arrays.copyOfRange(image, 2 * mb + 1024, 2 * mb + 1024 + b.length));
	}
}
