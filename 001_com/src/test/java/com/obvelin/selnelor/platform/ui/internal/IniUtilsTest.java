package com.obvelin.selnelor.platform.ui.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The language switch's rewrite of configuration/config.ini, in the form p2 writes that file.
 */
public class IniUtilsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void languageIsWrittenAndSwitchedBackKeepingTheOtherSettings() throws Exception {
		File config = folder.newFile("config.ini");
		Files.write(config.toPath(), ("#written by p2\neclipse.product=com.obvelin.selnelor.platform.rcp.product\n"
				+ "osgi.bundles=reference\\:file\\:a_1.0.0.jar@4,reference\\:file\\:b_1.0.0/@4\\:start\nosgi.nl=en_US\n")
				.getBytes("ISO-8859-1"));
		IniUtils.updateSetting(config, IniUtils.NL_KEY, "zh_CN");
		assertEquals("zh_CN", IniUtils.getSetting(config, IniUtils.NL_KEY));
		IniUtils.updateSetting(config, IniUtils.NL_KEY, "en_US");
		assertEquals("en_US", IniUtils.getSetting(config, IniUtils.NL_KEY));
		assertEquals("reference:file:a_1.0.0.jar@4,reference:file:b_1.0.0/@4:start",
				IniUtils.getSetting(config, "osgi.bundles"));
		assertEquals("com.obvelin.selnelor.platform.rcp.product", IniUtils.getSetting(config, "eclipse.product"));
	}

	@Test
	public void aMissingFileReadsEmptyAndIsNotCreated() {
		File missing = new File(folder.getRoot(), "configuration/config.ini");
		assertEquals("", IniUtils.getSetting(missing, IniUtils.NL_KEY));
		IniUtils.updateSetting(missing, IniUtils.NL_KEY, "zh_CN");
		assertFalse(missing.exists());
	}
}
