package com.obvelin.huawei.ddrtraining.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obvelin.huawei.ddrtraining.exception.ElementNotFoundException;
import com.obvelin.huawei.ddrtraining.exception.NoDefinedRegisterException;
import com.obvelin.huawei.ddrtraining.model.Loop;
import com.obvelin.huawei.ddrtraining.model.RegisterGroup;
import com.obvelin.huawei.ddrtraining.model.Training;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.Test;

public class DataLoaderTest {

	private static File script(String name) {
		return new File("src/test/resources/scripts/" + name);
	}

	@Test
	public void loadsValidScriptAndWarnsOfUndescribedRegister() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		Training training;
		try {
			training = DataLoader.loadScript(script("training.xml"));
		} finally {
			System.setOut(out);
		}
		assertFalse(training.isByteTraining());
		assertEquals(Arrays.asList("himm 0x12010000 0x1", "ddr_training"), training.getCommands());
		assertEquals(2, training.getLoopsList().size());
		assertEquals("WDQ", training.getLoopsList().get(0).getRegister());
		Loop write = training.getLoopsList().get(0).getLoops().get(0);
		RegisterGroup init = write.getGroups().get(0).getRegisterGroups().get(0);
		assertTrue(init.isInitValue());
		assertTrue(init.getRegisters().isEmpty());
		assertEquals("WDQS", write.getRegisterList().get(1).getName());
		Loop read = training.getLoopsList().get(1).getLoops().get(0);
		assertEquals(Arrays.asList("RDQ", "RDQS", "RDM"), read.getRegisterNames());
		assertEquals(2, read.getRegisterList().size());
		assertTrue(printed.toString().contains("[Warning]:The register RDM of description attribute is not defined for /training/loops[2]/loop"));
	}

	@Test
	public void refusesScriptsWithMissingElementOrUndefinedRegister() throws Exception {
		try {
			DataLoader.loadScript(script("missing-commands.xml"));
			fail();
		} catch (ElementNotFoundException e) {
			assertEquals("Can not find the Element 'commands' in this path: '/training'.", e.getMessage());
		}
		try {
			DataLoader.loadScript(script("undefined-register.xml"));
			fail();
		} catch (NoDefinedRegisterException e) {
			assertEquals("Undefined register WDM' under the Element '/training/loops[1]/loop/group/registergroup[2]'."
					+ "\nReason:the register undefined in the description attribute", e.getMessage());
		}
	}
}
