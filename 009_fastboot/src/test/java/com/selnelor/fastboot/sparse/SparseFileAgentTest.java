package com.selnelor.fastboot.sparse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selnelor.fastboot.model.config.PreferenceConfig;
import com.selnelor.fastboot.utilitily.HiToolUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SparseFileAgentTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Raw chunks are copied, fill chunks repeat their word, don't-care chunks get the fill byte. */
	@Test
	public void expandsEachChunkType() throws Exception {
		HiToolUtils.setCmdLine(true);
		byte[] data = new byte[2 * SparseImages.BLOCK];
		new Random(1).nextBytes(data);
		for (String fill : new String[] { "0x00", "0xFF" }) {
			PreferenceConfig.setImgFillData(fill);
			SparseImages image = new SparseImages().raw(data).fill(new byte[] { 1, 2, 3, 4 }, 3)
					.dontCare(2, (byte) (fill.equals("0xFF") ? 0xFF : 0)).raw(data);
			File file = write("img" + fill, image.sparse());
			assertTrue(SparseFileAgent.isAndroidSparseFile(file));
			assertArrayEquals(image.expanded(), Files.readAllBytes(SparseFileAgent.unsparse(file).toPath()));
		}
		PreferenceConfig.setImgFillData("0x00");
	}

	/** A plain image is no sparse image; an unknown chunk type or a raw chunk past the end fails. */
	@Test
	public void rejectsBrokenImages() throws Exception {
		HiToolUtils.setCmdLine(true);
		assertFalse(SparseFileAgent.isAndroidSparseFile(write("plain", new byte[4096])));
		byte[] unknown = new SparseImages().chunk(0xCAC9, 1, new byte[0], new byte[0]).sparse();
		assertNull(SparseFileAgent.unsparse(write("unknown", unknown)));
		byte[] truncated = new SparseImages().raw(new byte[SparseImages.BLOCK]).sparse();
		assertNull(SparseFileAgent.unsparse(write("truncated", java.util.Arrays.copyOf(truncated, truncated.length - 1))));
	}

	private File write(String name, byte[] bytes) throws Exception {
		File file = tmp.newFile(name);
		Files.write(file.toPath(), bytes);
		return file;
	}
}
