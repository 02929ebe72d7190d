package com.selnelor.fastboot.packagers.hipro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.selnelor.fastboot.model.FileSystem;
import com.selnelor.fastboot.model.FlashType;
import com.selnelor.fastboot.model.PartitionItem;
import com.selnelor.fastboot.utilitily.HiToolUtils;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The USB package of the partition tab's Create USB Package (HiPro serial): a header naming each
 * checked image with its length, offset, flash range, flash type and yaffs flag, with the CRC of
 * the header in it; then each image as its length, its CRC and its bytes.
 */
public class HiproPackagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void packagesTheCheckedPartitions() throws Exception {
		HiToolUtils.setCmdLine(true);
		// images of several parts each
		HiproPackager.FILE_PART_SIZE = 1000;
		try {
			byte[][] images = { new byte[5000], new byte[2345], new byte[10] };
			List<PartitionItem> parts = new ArrayList<PartitionItem>();
			for (int i = 0; i < images.length; i++) {
				new Random(i).nextBytes(images[i]);
				PartitionItem part = new PartitionItem();
				part.setChecked(i != 1);
				part.setFile(tmp.newFile());
				Files.write(part.getFile().toPath(), images[i]);
				part.setStart(i * 0x100000L);
				part.setLength(0x80000L);
				part.setFlashType(i == 0 ? FlashType.spi : FlashType.nand);
				part.setFileSystem(i == 2 ? FileSystem.yaffs : FileSystem.none);
				parts.add(part);
			}
			HiproPackager packager = new HiproPackager(null);
			packager.setPartitionItems(parts);
			File out = new File(tmp.getRoot(), "usb_update.bin");
			// saved over an older package
			Files.write(out.toPath(), new byte[300]);
			assertEquals(HiproPackager.PACK_STATUS_SUCCESS,
					packager.doPackage(new SubProgressMonitor(new NullProgressMonitor(), 10), out.getPath()));

			ByteBuffer pkg = ByteBuffer.wrap(Files.readAllBytes(out.toPath()));
			int headerLength = 22 + 30 + 2 * 32;
			assertEquals(0x4C4F4144, pkg.getInt(0));
			assertEquals(headerLength, pkg.getInt(8));
			assertEquals(pkg.capacity(), pkg.getLong(12));
			byte[] header = Arrays.copyOf(pkg.array(), headerLength);
			Arrays.fill(header, 4, 8, (byte) 0);
			assertEquals(crc32(header), pkg.getInt(4));
			assertEquals(2, pkg.getShort(22 + 28));
			int offset = headerLength;
			for (int k = 0; k < 2; k++) {
				int i = k * 2;
				int map = 22 + 30 + 32 * k;
				assertEquals(images[i].length, pkg.getInt(map));
				assertEquals(offset, pkg.getInt(map + 4));
				assertEquals(i * 0x100000L, pkg.getLong(map + 8));
				assertEquals(i * 0x100000L + 0x80000L, pkg.getLong(map + 16));
				assertEquals("spi 0, nand 1", i == 0 ? 0 : 1, pkg.getInt(map + 24));
				assertEquals(i == 2 ? 0x10000 : 0, pkg.getInt(map + 28));
				byte[] data = Arrays.copyOfRange(pkg.array(), offset + 8, offset + 8 + images[i].length);
				assertEquals(images[i].length, pkg.getInt(offset));
				assertEquals(crc32(data), pkg.getInt(offset + 4));
				assertArrayEquals(images[i], data);
				offset += 8 + images[i].length;
			}
			assertEquals(offset, pkg.capacity());
		} finally {
			HiproPackager.FILE_PART_SIZE = 4 * 1024 * 1024;
		}
	}

	/** CRC-32 with the polynomial 0x04C11DB7 from 0xFFFFFFFF, high bit first, no final xor. */
	private static int crc32(byte[] data) {
		int crc = 0xFFFFFFFF;
		for (byte b : data) {
			crc ^= (b & 0xFF) << 24;
			for (int bit = 0; bit < 8; bit++) {
				crc = crc < 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
			}
		}
		return crc;
	}
}
