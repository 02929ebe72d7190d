package com.selnelor.fastboot.model;

import static org.junit.Assert.assertEquals;

import com.selnelor.fastboot.utilitily.HiToolUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The partition tab's table file: what save writes, load reads back.
 */
public class PartitionItemTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Images and programmer in a folder whose name holds "&". */
	@Test
	public void savedTableLoadsBack() throws Exception {
		HiToolUtils.setCmdLine(true);
		File dir = tmp.newFolder("R&D");
		File image = new File(dir, "kernel.img");
		Files.write(image.toPath(), new byte[16]);
		File programmer = new File(dir, "fastboot.bin");
		Files.write(programmer.toPath(), new byte[16]);
		PartitionItem item = new PartitionItem();
		item.setChecked(true);
		item.setName("kernel");
		item.setFlashType(FlashType.emmc);
		item.setStart(0x100000L);
		item.setLength(0x800000L);
		item.setFile(image);
		PartitionInfo info = new PartitionInfo();
		info.setProgrammerFile(programmer);
		info.getChildren().add(item);
		File table = new File(dir, "table.xml");

		PartitionItem.save(table, info);

		PartitionInfo loaded = PartitionItem.load(table, false);
		assertEquals(programmer.getAbsolutePath(), loaded.getProgrammerFile().getAbsolutePath());
		List<PartitionItem> rows = loaded.getChildren();
		assertEquals(1, rows.size());
		assertEquals("kernel", rows.get(0).getName());
		assertEquals(0x800000L, rows.get(0).getLength());
		assertEquals(image.getAbsolutePath(), rows.get(0).getFile().getAbsolutePath());
	}
}
