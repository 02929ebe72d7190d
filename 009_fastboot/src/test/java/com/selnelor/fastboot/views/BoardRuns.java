package com.selnelor.fastboot.views;

import static org.junit.Assert.assertEquals;

import com.selnelor.fastboot.utilitily.JarUtility;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * What the tests against the stand-in board share: the command line run as the README starts it,
 * the input files, and the board's flash image.
 */
public class BoardRuns {

	/** Runs CmdMain from the install folder in dir, the port made visible to gnu.io; its output. */
	public static String cmdMain(File install, File dir, String port, String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-Dgnu.io.rxtx.SerialPorts=" + port, "-cp",
				install + "/hiburn.jar" + File.pathSeparator + JarUtility.getJarDir() + "/lib/*", CmdMain.class.getName()));
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
		String out = new String(process.getInputStream().readAllBytes());
		assertEquals(out, 0, process.waitFor());
		return out;
	}

	/** A file of random bytes in dir. */
	public static byte[] file(File dir, String name, int length) throws Exception {
		byte[] data = new byte[length];
		new Random(length).nextBytes(data);
		Files.write(new File(dir, name).toPath(), data);
		return data;
	}

	/** The bytes of the board's flash image (line/flash.bin) at the offset. */
	public static byte[] flash(File line, long offset, int length) throws Exception {
		byte[] flash = Files.readAllBytes(new File(line, "flash.bin").toPath());
		return Arrays.copyOfRange(flash, (int) offset, (int) offset + length);
	}
}
