package com.selnelor.fastboot.serial.workers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.selnelor.fastboot.commands.I2cCommand;
import com.selnelor.fastboot.model.BurnContext;
import com.selnelor.fastboot.model.FlashType;
import com.selnelor.fastboot.model.ToolType;
import com.selnelor.fastboot.model.TransferWay;
import com.selnelor.fastboot.model.config.BurnConfig;
import com.selnelor.fastboot.model.config.PreferenceConfig;
import com.selnelor.fastboot.model.define.IFastbootProgressMonitor;
import com.selnelor.fastboot.model.devices.burners.BadCheckBurner;
import com.selnelor.fastboot.model.devices.burners.BoardCheckBurner;
import com.selnelor.fastboot.model.devices.burners.DdrBurner;
import com.selnelor.fastboot.model.devices.unknown.UnknownDevice;
import com.selnelor.fastboot.utilitily.HiToolUtils;
import com.selnelor.fastboot.utilitily.JarUtility;
import com.selnelor.fastboot.utilitily.LibUtils;
import com.selnelor.fastboot.views.BoardRuns;

import gnu.io.RXTXCommDriver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The burner's jobs over the board's USB, JTAG and I2C ports, through the stand-in device drivers
 * of the install folder, and its bad-block commands over the serial line, against the stand-in
 * board (stubs.board.Board on a socat pty pair, its other ports on the socket that BOARD_SOCKET
 * names).
 */
public class DevicePortsIT {
	private static final String SOCKET = System.getenv("BOARD_SOCKET");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File install;

	private File line;

	private final List<Process> processes = new ArrayList<Process>();

	@Before
	public void setUp() throws Exception {
		assumeTrue("the drivers find the board through BOARD_SOCKET", SOCKET != null);
		install = tmp.newFolder("hiburn");
		FileUtils.copyFileToDirectory(new File(JarUtility.getJarDir(), "hiburn.jar"), install);
		FileUtils.copyDirectoryToDirectory(new File(JarUtility.getJarDir(), "config"), install);
		FileUtils.copyDirectoryToDirectory(new File(JarUtility.getJarDir(), "Resources"), install);
		line = tmp.newFolder("line");
	}

	@After
	public void tearDown() throws Exception {
		for (Process process : processes) {
			process.destroy();
			process.waitFor();
		}
	}

	private Process start(String... command) throws IOException {
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(tmp.newFile()).start();
		processes.add(process);
		return process;
	}

	private void startBoard(String... options) throws Exception {
		start("socat", "pty,raw,echo=0,link=" + line + "/port", "pty,raw,echo=0,link=" + line + "/port.board");
		while (!new File(line, "port.board").exists()) {
			Thread.sleep(100);
		}
		Files.deleteIfExists(new File(SOCKET).toPath());
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "stubs.board.Board", "--serial", line + "/port.board", "--flash",
				line + "/flash.bin", "--socket", SOCKET));
		command.addAll(Arrays.asList(options));
		start(command.toArray(new String[0]));
		while (!new File(SOCKET).exists()) {
			Thread.sleep(100);
		}
	}

	private String run(String mode, String... args) throws Exception {
		File config = new File(install, "config/burn.config");
		Files.writeString(config.toPath(), Files.readString(config.toPath()).replaceAll("mode=.*", "mode=" + mode)
				.replaceAll("comport=.*", "comport=" + line + "/port"));
		return BoardRuns.cmdMain(install, tmp.getRoot(), line + "/port", args);
	}

	private byte[] file(String name, int length) throws Exception {
		return BoardRuns.file(tmp.getRoot(), name, length);
	}

	private byte[] flash(long offset, int length) throws Exception {
		return BoardRuns.flash(line, offset, length);
	}

	private void partitions(String... parts) throws Exception {
		StringBuilder xml = new StringBuilder("<Partition_Info>\n");
		for (String part : parts) {
			String[] f = part.split(" ");
			xml.append("<Part Sel=\"1\" PartitionName=\"").append(f[0]).append("\" FlashType=\"spi\" FileSystem=\"none\" Start=\"")
					.append(f[1]).append("\" Length=\"").append(f[2]).append("\" SelectFile=\"").append(f[0]).append(".bin\"/>\n");
		}
		Files.writeString(new File(tmp.getRoot(), "parts.xml").toPath(), xml.append("</Partition_Info>\n").toString());
	}

	/** In this JVM, as the desktop program holds them: the chip's context and a worker's monitors. */
	private BurnContext context(TransferWay way) {
		HiToolUtils.setCmdLine(true);
		assertTrue(new BurnConfig(null).isLoadResult());
		new PreferenceConfig();
		BurnContext context = new UnknownDevice("Hi3798CV200", ToolType.Cmdline).getBurnContext();
		context.getLocalConfig().setComPort(line + "/port");
		context.setTransferWay(way);
		return context;
	}

	/** Makes the port visible to gnu.io, which reads its property once: a driver initialized again registers it. */
	private static void serialPort(String port) {
		System.setProperty("gnu.io.rxtx.SerialPorts", port);
		new RXTXCommDriver().initialize();
	}

	private static void monitors(AbstractBurnerWorker worker) {
		IFastbootProgressMonitor.PROGRESSMONITORCMDLINE.getEvent().setMessage(null);
		worker.setProgressMonitor(IFastbootProgressMonitor.PROGRESSMONITORCMDLINE);
		worker.setProgressMonitor(new NullProgressMonitor());
	}

	/** The boot through the USB bootrom, the kernel with the USB driver's download into DDR. */
	@Test
	public void usbBootromBurnsPartitions() throws Exception {
		startBoard();
		byte[] boot = file("fastboot.bin", 20000);
		byte[] kernel = file("kernel.bin", 300000);
		partitions("fastboot 0 1M", "kernel 1M 4M");
		String out = run("usbbootrom", "--burn", "-x", "parts.xml");
		assertTrue(out, out.contains("Partition burnt completed!"));
		assertArrayEquals(boot, flash(0, boot.length));
		assertArrayEquals(kernel, flash(1 << 20, kernel.length));
	}

	/** The boot loaded by the JTAG probe, the fastboot's commands carried by it. */
	@Test
	public void jtagBurnsTheBoot() throws Exception {
		startBoard();
		byte[] boot = file("boot.bin", 30000);
		String out = run("serial", "--burnboot", "hi3798cv200", "jtag", line + "/port", "spi", "boot.bin");
		assertTrue(out, out.contains("sf write 0x1000000 0x0 0x10000") && out.contains("Boot burned successfully."));
		assertArrayEquals(boot, flash(0, boot.length));
	}

	/** The boot over the I2C bootrom's slave, frames and commands alike. */
	@Test
	public void i2cBootromBurnsTheBoot() throws Exception {
		startBoard();
		byte[] boot = file("fastboot.bin", 20000);
		partitions("fastboot 0 1M");
		String out = run("i2cbootrom", "--burn", "-x", "parts.xml");
		assertTrue(out, out.contains("Partition Burning completed!"));
		assertArrayEquals(boot, flash(0, boot.length));
	}

	/** nand bad lists the board's bad blocks; nand scrub asks, the worker answers y, all is erased. */
	@Test
	public void badBlocksCheckedAndScrubbed() throws Exception {
		startBoard("--media", "nand", "--bad-blocks", "0x40000,0x100000");
		assertTrue(LibUtils.loadRxtxSerialDLL());
		serialPort(line + "/port");
		BadCheckBurner burner = new BadCheckBurner(context(TransferWay.Serial), ToolType.Cmdline);
		BadCheckBurnerWorker worker = new BadCheckBurnerWorker(burner, ToolType.Cmdline);
		monitors(worker);
		worker.setFlashType(FlashType.nand);
		assertTrue(burner.openSerailPort(IFastbootProgressMonitor.PROGRESSMONITORCMDLINE, worker, line + "/port") != null);
		try {
			assertTrue(worker.initBoard());
			assertTrue(worker.getCurReceived(), worker.getCurReceived().contains("Chip:32MB*1"));
			assertTrue(worker.sendCommand("nand bad", 10000));
			assertTrue(worker.getCurReceived().contains("bad blocks:\r\n  00040000\r\n  00100000\r\n[EOT](OK)"));
			Files.write(new File(line, "flash.bin").toPath(), new byte[] { 1, 2, 3 }, java.nio.file.StandardOpenOption.WRITE);
			assertTrue(worker.sendCommand("nand scrub", 10000));
			assertArrayEquals(new byte[] { -1, -1, -1 }, flash(0, 3));
			assertTrue(worker.sendCommand("nand bad", 10000));
			assertTrue(worker.getCurReceived().contains("bad blocks:\r\n[EOT](OK)"));
		} finally {
			worker.close();
		}
	}

	/** Board Check: a DDR training error in the board's report marks training abnormal, though its register file loaded. */
	@Test
	public void boardCheckSeesDdrTrainingError() throws Exception {
		start("socat", "pty,raw,echo=0,link=" + line + "/port", "pty,raw,echo=0,link=" + line + "/port.board");
		while (!new File(line, "port.board").exists()) {
			Thread.sleep(100);
		}
		assertTrue(LibUtils.loadRxtxSerialDLL());
		serialPort(line + "/port");
		BoardCheckBurner burner = new BoardCheckBurner(context(TransferWay.Serial), ToolType.Cmdline);
		BoardBurnerWorker worker = new BoardBurnerWorker(burner, ToolType.Cmdline);
		monitors(worker);
		assertTrue(burner.openSerailPort(IFastbootProgressMonitor.PROGRESSMONITORCMDLINE, worker, line + "/port") != null);
		try (FileOutputStream board = new FileOutputStream(new File(line, "port.board"))) {
			board.write("System startup\r\nReg Name: boot.reg\r\nDDR training failed\r\nSDK Version: 1.0\r\n".getBytes());
			assertTrue(worker.check(new NullProgressMonitor()));
			assertEquals(AbstractBurnerWorker.Light_State_E.abnormal.ordinal(),
					(int) AbstractBurnerWorker.lightCurrentStateMap.get(AbstractBurnerWorker.Light_E.DDR_TRAINING.name()));
		} finally {
			worker.close();
		}
	}

	/** The board's DDR program asks for a file and hands memory back, over the USB driver. */
	@Test
	public void ddrUsbtftpExchange() throws Exception {
		byte[] image = file("image.bin", 5000);
		Files.write(new File(line, "flash.bin").toPath(), image);
		startBoard("--usbtftp", "0x2000000 image.bin;0x2000000 back.bin 0x1388");
		try (SocketChannel power = SocketChannel.open(StandardProtocolFamily.UNIX)) {
			power.connect(UnixDomainSocketAddress.of(SOCKET));
			power.write(ByteBuffer.wrap("power on\n".getBytes()));
		}
		Thread.sleep(1000);
		DdrBurnerWorker worker = new DdrBurnerWorker(new DdrBurner(context(TransferWay.USBBootrom), ToolType.Cmdline), ToolType.Cmdline);
		monitors(worker);
		String[] exchange = new String[2];
		for (int i = 0; i < exchange.length; i++) {
			assertTrue(worker.waitOpenUsb(new NullProgressMonitor()));
			worker.getCurReceived();
			assertTrue(worker.sendCommand(DdrBurnerWorker.commontStart));
			exchange[i] = worker.getCurUsbCommonReceived().trim();
			String[] request = exchange[i].split(" ");
			File file = new File(tmp.getRoot(), request[2]);
			assertTrue(i == 0 ? CallLibUSBWorker.downloadFileByUsb(null, null, null, file, Integer.decode(request[1]))
					: CallLibUSBWorker.uploadFileByUsb(null, null, null, file));
			assertTrue(worker.sendCommand(DdrBurnerWorker.commontEnd));
			CallLibUSBWorker.closeUsb();
		}
		assertEquals("usbtftp 0x2000000 image.bin", exchange[0]);
		assertEquals("usbtftp 0x2000000 back.bin 0x1388", exchange[1]);
		assertArrayEquals(image, Files.readAllBytes(new File(tmp.getRoot(), "back.bin").toPath()));
	}

	/** The JTAG signal test runs while the probe holds the board; I2C without a board. */
	@Test
	public void signalTestAndDevicesThatDoNotAnswer() throws Exception {
		context(TransferWay.I2CBootrom);
		Files.deleteIfExists(new File(SOCKET).toPath());
		assertFalse(CallLibJTAGWorker.jtag_StartSignalTest());
		assertFalse(I2cCommand.I2cOpenChannelForBootrom(0x34, IFastbootProgressMonitor.PROGRESSMONITORCMDLINE));
		startBoard();
		assertTrue(CallLibJTAGWorker.jtag_StartSignalTest());
		assertTrue(CallLibJTAGWorker.jtag_StopSignalTest());
	}
}
