package com.obvelin.selnelor.platform.core.internal;

import static org.junit.Assert.assertEquals;

import com.obvelin.selnelor.platform.api.chips.Chip;
import com.obvelin.selnelor.platform.api.chips.Chips;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Arrays;

import org.junit.Test;

/**
 * The chip list the product ships, read the way DeviceManager reads a chip list file.
 */
public class DefaultChipListTest {

	@Test
	public void shippedChipListGivesChipsWithTheirTools() throws Exception {
		Chips chips = (Chips) JaxbUtils.readObject(Chips.class,
				new InputStreamReader(new FileInputStream("../product/root/Resources/Common/ChipProperties/PlatformConfiguration"),
						"UTF-8"), null, null, "PlatformConfiguration");
		assertEquals(6, chips.getChips().size());
		Chip chip = chips.getChips().get(0);
		assertEquals(Arrays.asList("Hi3798MV200", "Hi3798MV200", "STB"),
				Arrays.asList(chip.getId(), chip.getName(), chip.getProductionLine()));
		assertEquals("", chip.getToolList().get(0).getParam());
		assertEquals(Arrays.asList("HiBurn"), chips.getSuitableToolIDs("Hi3798MV100"));
		assertEquals(Arrays.asList("HiProc"), chips.getSuitableToolIDs("Hi3535"));
	}
}
