/*
 * Drives a boot-flash session against a board: it brings the board's loader up over the link the
 * transfer way selects (serial bootrom, the LibBootrom or LibJTAG native libraries, USB or I2C),
 * then sends text commands to that loader to erase and write a boot image, fetch files by TFTP,
 * XModem or JTAG, and read memory back. burn is the main entry. It picks a boot path, optionally
 * gzips the image and streams it over serial, checks version and boot mode, rounds the erase to
 * the flash block size and hands the lengths to bootBurn. The download helpers share the
 * serialReceived text buffer, an echo offset that clearBuffer and printBuffer advance, and the
 * inherited progress monitor and event. The loader must have printed its start text (seen by
 * waitBootRun or waitBootRunCA) before commands or XModem transfers are sent, and
 * getTempFileDivisionSize must set the static division size before the compressed path builds its
 * unzip address.
 */
package com.selnelor.fastboot.serial.workers;

import com.selnelor.fastboot.Messages;
import com.selnelor.fastboot.analysis.TimeLogger;
import com.selnelor.fastboot.commands.CrcCommand;
import com.selnelor.fastboot.commands.EraseCommand;
import com.selnelor.fastboot.commands.I2cCommand;
import com.selnelor.fastboot.commands.INFOCommand;
import com.selnelor.fastboot.commands.NetCommand;
import com.selnelor.fastboot.commands.SFCommand;
import com.selnelor.fastboot.commands.SerialCommand;
import com.selnelor.fastboot.commands.TFTPCommand;
import com.selnelor.fastboot.commands.UnZipCommand;
import com.selnelor.fastboot.commands.WriteCommand;
import com.selnelor.fastboot.jna.LibBootromByJNA;
import com.selnelor.fastboot.jna.LibJTAGByJNA;
import com.selnelor.fastboot.model.BoardConfig;
import com.selnelor.fastboot.model.BurnContext;
import com.selnelor.fastboot.model.ChipID;
import com.selnelor.fastboot.model.FlashType;
import com.selnelor.fastboot.model.JTAG_STATUS;
import com.selnelor.fastboot.model.LocalConfig;
import com.selnelor.fastboot.model.PartitionItem;
import com.selnelor.fastboot.model.PlatformType;
import com.selnelor.fastboot.model.ToolType;
import com.selnelor.fastboot.model.TransferWay;
import com.selnelor.fastboot.model.config.PreferenceConfig;
import com.selnelor.fastboot.model.define.IBurner;
import com.selnelor.fastboot.model.define.IChecker;
import com.selnelor.fastboot.model.devices.IAddressBurner;
import com.selnelor.fastboot.model.devices.IBootBurner;
import com.selnelor.fastboot.model.devices.IFrameSetting;
import com.selnelor.fastboot.model.devices.burners.AbstractBurner;
import com.selnelor.fastboot.model.devices.unknown.UDFrameSetting;
import com.selnelor.fastboot.model.devices.unknown.UnknownDevice;
import com.selnelor.fastboot.model.event.EventType;
import com.selnelor.fastboot.model.event.FastbootEvent;
import com.selnelor.fastboot.model.receive.ReceiveTimeOutException;
import com.selnelor.fastboot.model.struct.XmodelParameter;
import com.selnelor.fastboot.preferences.FastbootPreferences;
import com.selnelor.fastboot.utilitily.BufferedRandomAccessFile;
import com.selnelor.fastboot.utilitily.BytesArrayUtils;
import com.selnelor.fastboot.utilitily.FileUtils;
import com.selnelor.fastboot.utilitily.GZipUtils;
import com.selnelor.fastboot.utilitily.HiToolUtils;
import com.selnelor.fastboot.views.FastbootView;
import com.obvelin.selnelor.platform.api.statistics.HiToolStatistics;

import gnu.io.SerialPort;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;
import org.obvelin.tftp.hitool.TFTPService;
import org.obvelin.tftp.tftp4java.prefences.TFTPPreferences;

/**
 * Serial I/O, the received-text buffers, prepareFile, downloadFile, sendCommand and the monitor
 * are inherited, and crc16_table, which crc_16 indexes, is not declared in this class.
 */
public class FastbootBurnerWorker extends AbstractBurnerWorker implements Modem {
	/**
	 * Upper bound, 30 000 ms, that the XModem senders wait after an acknowledged EOT for the
	 * loader to print [EOT](OK) or [EOT](ERROR).
	 */
	final static int TIMEOUT_XMODEM_EOT = 30 * 1000;
	/**
	 * Log and error texts reused by the boot paths; msg_BootBurnedSuccessfully is printed both by
	 * burn and by the naked I2C burn path.
	 */
	static String msg_FailedToPrepareFile = "Failed to prepare File!";
	static String msg_FailedToLoadVersion = "Failed to load version info!";
	static String msg_BootBurnedSuccessfully = "Boot burned successfully.";

	/**
	 * Offset from the DDR start address at which the compressed Uart2Compress image is unpacked.
	 * It is static, so one value is shared by every worker instance; getTempFileDivisionSize
	 * writes it, and burn and bootBurn read it to build the unzip address. While it is still 0,
	 * that address equals the start address.
	 */
	private static long tempFileDivisionSize = 0;

	protected final static String BLOCK_MARKED_BAD = "WARNING: block is marked as bad";
	/**
	 * Set by loadVersionInfo from the loader's version reply; null means no version could be
	 * parsed, and initBoard clears it before querying again.
	 */
	protected String version;

	protected BoardConfig boardConfig;
	protected LocalConfig localConfig;
	/**
	 * Whole serial text captured by waitBootRunCA once the start text appears; getBlockSize parses
	 * it for block and page sizes on CA platforms when the info command is refused.
	 */
	String ubootStartLog;

	/**
	 * Error value the native boot libraries give for a user cancel. Callers compare it against the
	 * low 16 bits of the returned code, so 0x00010100 masks to 0x100 = 256 and also counts as a
	 * cancel.
	 */
	private static final int CANCEL_CODE = 256;
	/**
	 * Largest slice, 5 242 880 bytes (5 MiB), that the sliced downloadFileSerial sends with one
	 * loady or loadsbl command; each slice lands at the start address plus the bytes already sent.
	 */
	private static final int SERIAL_SEPARATE_SIZE = 5242880;

	/**
	 * Per-phase timers. In this class tftpTimeLogger brackets each TFTP download and crcLogger
	 * each CRC comparison, and both are null-checked before use.
	 */
	protected TimeLogger burnBootTimeLogger = new TimeLogger();
	protected TimeLogger tftpTimeLogger = new TimeLogger();
	protected TimeLogger burnTimeLogger = new TimeLogger();
	protected TimeLogger waitZipTimeLogger = new TimeLogger();
	protected TimeLogger zipAndPageTimeLogger = new TimeLogger();
	protected TimeLogger unZipTimeLogger = new TimeLogger();
	protected TimeLogger eraseTimeLogger = new TimeLogger();
	protected TimeLogger spellingSparseFileLogger = new TimeLogger();
	protected TimeLogger crcLogger = new TimeLogger();
	protected TimeLogger i2cTimeLogger = new TimeLogger();
	protected TimeLogger flashTimeLogger = new TimeLogger();
	protected TimeLogger resetTimeLogger = new TimeLogger();

	/**
	 * Attempt limit for the transfer-then-CRC loops in the monitored downloadBootAgain and in
	 * jtagAndCheckCRC; each attempt sends the whole file again.
	 */
	protected static final int TFTP_MAX_RETURN_COUNT = 3;

	/**
	 * Caches the local and board configurations from the burner's context. With a null burner both
	 * stay null, so buildNetCommands and getBoardConfig then have nothing to read.
	 */
	public FastbootBurnerWorker(IFrameSetting frameSetting, IBurner burner, ToolType toolType) {
		super(frameSetting, toolType);
		this.burner = burner;
		if (burner != null) {
			BurnContext burnContext = burner.getBurnContext();
			localConfig = burnContext.getLocalConfig();
			boardConfig = burnContext.getBoardConfig();
		}
	}

	/**
	 * Boots the board by the path the transfer way selects, then burns filePath as the boot image
	 * at flash offset 0. Each failed step returns false, most after reporting an error. A DDR
	 * target stops right after boot, because running from DDR needs no flash write. The finally
	 * block prints the Hi3231 CRC and closes the monitor on every exit, including early returns
	 * and exceptions.
	 */
	public boolean burn(IProgressMonitor uimonitor, FlashType flashType, String filePath) throws IOException,
			ReceiveTimeOutException {
		// Usage statistics and the version banner are logged only in the graphical tool, not in
		// command-line mode.
		if (!HiToolUtils.isCmdLine()) {
			HiToolStatistics.INSTANCE.logUsage("HiBurn", "Burn By Fastboot", "ChipName: "
					+ burner.getBurnContext().getDeviceSetting().getName());
			HiToolStatistics.INSTANCE.logToolInUse("HiBurn");
			String versionInfo = getVersionInfo("Burn By Fastboot");
			CallLibJTAGWorker.printDebugInfo(versionInfo);
		}
		try {
			setProgressMonitor(uimonitor);
			uimonitor.beginTask("", 100);

			// For JTAG modes a library worker is constructed with this run's monitor and the
			// library's print and cancel callbacks are registered, so native JTAG output and
			// cancel requests reach this run before any download starts.
			if (HiToolUtils.isJTagTransferMode(burner.getBurnContext().getTransferWay())) {
				SubProgressMonitor subProgressMonitor = new SubProgressMonitor(uimonitor, 100,
						SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK);
				new CallLibJTAGWorker(this.frameSetting, this.burner, subProgressMonitor, this.toolType);
				// register callback
				LibJTAGByJNA.instance.jtag_RegisterPrint(CallLibJTAGWorker.JTAGPRINTINFOCALLBACK);
				LibJTAGByJNA.instance.jtag_RegisterCancel(CallLibJTAGWorker.CANCELCALLBACK);
			}

			FastbootEvent event = getMonitor().getEvent();

			// The event is reset to BURN before any path runs; success is set only on the paths
			// that complete.
			event.init(EventType.BURN);
			setFlashType(flashType);
			TransferWay transferWay = burner.getBurnContext().getTransferWay();
			File file = new File(filePath);
			// Uart2Compress boots the loader through initBoard and then sizes the DDR split that
			// the later unzip address depends on; the image itself is sent further down.
			if (transferWay == TransferWay.Uart2Compress) {
				uimonitor.setTaskName("Init Board");
				ArrayList<FlashType> hasFlashTypes = new ArrayList<FlashType>();
				hasFlashTypes.add(flashType);
				boolean initBoard = this.initBoard(hasFlashTypes);
				if (!initBoard) {
					return false;
				}

				getTempFileDivisionSize();
			} else if (transferWay == TransferWay.Usb2I2c || transferWay == TransferWay.I2CBootrom) {
				// I2C ways are handled end to end by burnSinglePartByI2c at hex offset "0" on
				// chip0, and they never reach the common burn steps below.
				boolean result = burnSinglePartByI2c(uimonitor, file, "0", flashType, true, ChipID.chip0);
				if (result) {
					event.setSuccess(true);
					uimonitor.done();
					return true;
				} else {
					return false;
				}
			} else if (transferWay == TransferWay.USBNonNude) {
				// USB non-nude sends the start frame, waits for the loader unless the target is
				// DDR, then pushes the image to the start address over USB.
				boolean result = false;
				result = bootromByNonNude(uimonitor);
				if (!result) {
					return false;
				}
				result = downloadBootByUSB(uimonitor, file);
				if (!result) {
					return false;
				}
			} else if (((UnknownDevice) burner.getBurnContext().getDeviceSetting()).isSupportBurnByLibBootrom()) {
				// 用LibBootrom 的方式下载fastboot及ddr_init
				if (!programmerDownload(new SubProgressMonitor(uimonitor, 86,
						SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK), filePath,
						((AbstractBurner) burner).getProgrammerFile(), null)) {
					// Devices flagged for LibBootrom get the programmer file and the image through
					// programmerDownload, using 86 of the 100 units; of the first-stage boot
					// paths, only this one adds its own failure message.
					returnError("Failed to download fastboot!");
					return false;
				}
			} else if (burner.getBurnContext().getPlatformType() == PlatformType.NonCA) {
				if (!bootDownload(new SubProgressMonitor(uimonitor, 86,
						SubProgressMonitor.SUPPRESS_SUBTASK_LABEL), filePath)) {
					return false;
				}
			} else {
				if (!programmerDownload(new SubProgressMonitor(uimonitor, 86,
						SubProgressMonitor.SUPPRESS_SUBTASK_LABEL), filePath,
						((AbstractBurner) burner).getProgrammerFile(), null)) {
					return false;
				}
			}
			// A DDR target is only loaded and run. After a 2 s pause the pending output is echoed,
			// the USB receive buffer is emptied and the method ends without writing flash.
			if (flashType == FlashType.ddr) {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					warningln("Error occurs while waiting DDR run.");
					return false;
				}
				received(getCurReceived());
				event.setSuccess(true);
				uimonitor.done();

				deleteContent(usbsReceived);
				return true;
			}

			// Hex address without a prefix where the compressed image is unpacked in DDR. Example:
			// start 0x1000000 and division 0x7800000 give "8800000".
			String unzipAddr = Long.toHexString(tempFileDivisionSize + getHexStartAddressForInt());
			if (burner.getBurnContext().getTransferWay() == TransferWay.Uart2Compress) {
				// Compressed path: copy the image into the tool's folder, gzip it, send the gzip
				// by XModem to the start address, delete both temporary files whatever the result,
				// then have the loader unzip it to unzipAddr.
				File partFile = copyComFileToHiToolPath(uimonitor, file);
				if (partFile == null) {
					return false;
				}

				File compressFile = GZipUtils.compress(uimonitor, partFile, false, true);

				if (compressFile == null) {
					returnError(NLS.bind(Messages.ERROR_INFO_DISK_SPACE_LOW, partFile));
					return false;
				}
				// XmodelParameter carries the total length for progress text; its read length
				// starts at 0 and grows as slices are sent.
				XmodelParameter xmodelPar = new XmodelParameter(compressFile.length(), 0);
				boolean serialResult = downloadFileSerial(new SubProgressMonitor(new SubProgressMonitor(uimonitor, 86,
						SubProgressMonitor.SUPPRESS_SUBTASK_LABEL), 95,
						SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK), xmodelPar, compressFile, false);

				if (compressFile.exists()) {
					FileUtils.deleteFile(compressFile);
				}
				if (partFile.exists()) {
					FileUtils.deleteFile(partFile);
				}
				if (!serialResult) {
					returnError(Messages.ERROR_INFO_Failed_To_Download_File);
					return false;
				}
				UnZipCommand unZipCommand;
				if (burner.getBurnContext().getTransferWay() == TransferWay.Uart2Compress) {
					// send command unzip to unzip the compressed file in memory
					unZipCommand = UnZipCommand.unzip(getHexStartAddress(), unzipAddr);
					// The unzip timeout is derived from the division size, the largest span the
					// loader may have to write.
					sendCommand(unZipCommand.toString(), unZipCommand.calculateTimeOut(Long.toHexString(tempFileDivisionSize)));
				}
				if (flashType == FlashType.ddr) {
					sendCommandNoReturnValue("go " + unzipAddr);
				}
			}

			// The version and boot-mode queries confirm that the loader answers and runs from the
			// chosen flash. A boot mode that cannot be recognised (null) is accepted rather than
			// treated as a mismatch.
			uimonitor.setTaskName("Loading Info");
			if (!loadVersionInfo()) {
				warningln(msg_FailedToLoadVersion);
				return false;
			}

			FlashType loadBootMode = loadBootMode();
			if (flashType != loadBootMode && loadBootMode != null) {
				returnError(NLS.bind(Messages.ERROR_INFO_Invalid_Mode_And_RealMode, loadBootMode.name()));
				return false;
			}
			uimonitor.worked(1);

			uimonitor.setTaskName("Burning Boot");

			// isFastboot is true, so for NAND the erase block size is used even in page mode.
			long blockSize = getBlockSize(flashType, ChipID.chip0, true);
			if (blockSize == 0) {
				String error = "Failed to load blocksize for " + flashType.name();
				returnError(error);
				return false;
			}

			// Both lengths round the file up to whole blocks. Example: 300 000 bytes with 131
			// 072-byte blocks give 3 blocks, 393 216 bytes, passed on as "60000".
			long fileSize = file.length();
			long eraseLength = fileSize;
			if (eraseLength % blockSize != 0) {
				eraseLength = (eraseLength / blockSize + 1) * blockSize;
			}
			long writeLength = 0;
			if (fileSize % blockSize != 0) {
				writeLength = blockSize * (fileSize / blockSize + 1);
			} else {
				writeLength = fileSize;
			}
			// mmc write counts 512-byte sectors, as bootBurn's other callers give them.
			if (flashType == FlashType.emmc) {
				writeLength /= blockSize;
			}

			// Erase and write run at flash offset 0 on chip0; bootBurn picks the DDR source
			// address itself and gets 12 units of the monitor.
			if (!bootBurn(new SubProgressMonitor(uimonitor, 12, SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK),
					flashType, Long.toHexString(eraseLength), Long.toHexString(writeLength), ChipID.chip0)) {
				returnError("Failed to burn boot.");
				return false;
			}

			// 这些系列在JTAG传输方式下不发送reset命令
			TransferWay curTransferWay = burner.getBurnContext().getTransferWay();
			// Reset is skipped only for Hi3231V530, Hi3796MV200 and Hi3716MV410 CA-N series chips
			// on one of the three JTAG ways. Every other case sends reset so the board restarts
			// from the new boot.
			boolean isResetJtag = (FastbootView.isHi3231V530Series() || FastbootView.isHi3796MV200Series() || FastbootView
					.isHi3716MV410_CA_N_Series())
					&& (curTransferWay == TransferWay.JTAG || curTransferWay == TransferWay.JTAGAndNet || curTransferWay == TransferWay.JTAGAndSerial);
			if (!isResetJtag) {
				sendCommandNoReturnValue("reset");
			}

			event.setSuccess(true);
			infoln(msg_BootBurnedSuccessfully);
		} finally {
			// The File from the try block is out of scope here, so the path is wrapped again; the
			// CRC print only does anything for Hi3231 series chips.
			File file = new File(filePath);
			printCrcValue(file);
			uimonitor.done();
		}
		return true;
	}

	/**
	 * Sends the whole file over USB to the start address under a 100-unit sub-monitor. The
	 * sub-monitor gets its 100 units whether or not the send succeeded, and a failure is reported
	 * as a USB download error.
	 */
	protected boolean downloadBootByUSB(IProgressMonitor uimonitor, File file) {
		infoln("\nSend command:\tDownloading File : " + file.getName());
		SubProgressMonitor subProgress = new SubProgressMonitor(uimonitor, 100,
				SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK);
		boolean result = CallLibUSBWorker.downloadFileByUsb(frameSetting, burner, subProgress, file,
				getHexStartAddressForInt());
		subProgress.worked(100);
		if (!result) {
			returnError(Messages.ERROR_INFO_USB_DOWNLOAD_FAILED);
			return false;
		}

		return true;
	}

	protected static final int OUTPUT_PARAM_SIZE = 1;
	/**
	 * TIMEMS is the 10 000 ms passed to waitBootRun. There it is only the pause before USB is
	 * reopened, not the limit for seeing the start text.
	 */
	protected static final int TIMEMS = 10000;

	/**
	 * Erase the flash and write the boot file to it.
	 * 
	 * @param subProgressMonitor
	 * @param flashType
	 * @param eraseLength
	 * @param writeLength
	 * @param chipID
	 * @return
	 * @throws IOException
	 * @throws ReceiveTimeOutException
	 */
	public boolean bootBurn(SubProgressMonitor subProgressMonitor, FlashType flashType, String eraseLength,
			String writeLength, ChipID chipID) throws IOException, ReceiveTimeOutException {

		// Boot images always go to flash offset 0 on the erase/write path.
		String address = "0x0";

		// A null writeLength makes the write cover the same span as the erase.
		String wLen = writeLength;

		if (wLen == null) {
			wLen = eraseLength;
		}

		// The image sits at the DDR start address, except in Uart2Compress mode, where it was
		// unzipped to the start address plus tempFileDivisionSize.
		String ddrAddress = getHexStartAddress();
		String unzipAddr = Long.toHexString(tempFileDivisionSize + getHexStartAddressForInt());
		if (burner.getBurnContext().getTransferWay() == TransferWay.Uart2Compress) {
			ddrAddress = unzipAddr;
		}

		FlashType flash = flashType;
		List<SerialCommand> commands = new ArrayList<SerialCommand>();
		// eMMC and UFS get a single write command and no erase. On CA platforms with a non-zero
		// write command type, eMMC type 2 writes with "0", type 3 with "1", and any other type
		// uses the boot-area write. Otherwise type 2 uses "0" and every other type uses "1".
		if ((flash == FlashType.emmc) || (flash == FlashType.ufs)) {
			commands.clear();
			int commandType = ((UnknownDevice) burner.getBurnContext().getDeviceSetting()).getEmmcWriteCmdType();
			int emmcType = ((UnknownDevice) burner.getBurnContext().getDeviceSetting()).getEmmcType();
			if ((burner.getBurnContext().getPlatformType() != PlatformType.NonCA) && commandType != 0) {
				if (emmcType == 2) {
					commands.add(WriteCommand.writeeMMC(flashType, ddrAddress, "0", wLen));
				}
				else if (emmcType == 3) {
					commands.add(WriteCommand.writeeMMC(flashType, ddrAddress, "1", wLen));
				} else {
					commands.add(WriteCommand.bootWriteeMMC(ddrAddress, "0", wLen));
				}
			} else {
				if (emmcType == 2) {
					commands.add(WriteCommand.writeeMMC(flashType, ddrAddress, "0", wLen));
				} else {
					commands.add(WriteCommand.writeeMMC(flashType, ddrAddress, "1", wLen));
				}
			}
		} else {
			// SPI first needs the select command for the chip; the erase then comes before the
			// write, because flash blocks must be erased before they are written.
			if (flash == FlashType.spi) {
				commands.add(SFCommand.getInstance(chipID));
			}
			commands.add(EraseCommand.erase(flash, address, eraseLength));
			commands.add(WriteCommand.write(flash, ddrAddress, address, wLen));
		}
		try {
			// Each command counts 100 units; the first failed command stops the sequence and later
			// commands are not sent.
			int total = commands.size();
			subProgressMonitor.beginTask("", total * 100);
			subProgressMonitor.setTaskName("Burning Boot");
			for (int i = 0; i < commands.size(); i++) {
				SerialCommand serialCommand = (SerialCommand) commands.get(i);
				subProgressMonitor.subTask("Execute command:" + serialCommand.getCommand());
				if (!sendCommand(serialCommand)) {
					return false;
				}
				subProgressMonitor.worked(100);
			}
			return true;
		} finally {
			subProgressMonitor.done();
		}
	}

	/**
	 * True for the three JTAG transfer ways: JTAG, JTAGAndNet and JTAGAndSerial.
	 */
	private boolean isJTAG() {
		boolean isBootromByJTAG;
		TransferWay transferWay = burner.getBurnContext().getTransferWay();
		isBootromByJTAG = transferWay == TransferWay.JTAGAndNet || transferWay == TransferWay.JTAG
				|| transferWay == TransferWay.JTAGAndSerial;
		return isBootromByJTAG;
	}

	/**
	 * Download the boot file(BOOTROM)
	 * 
	 * @return
	 */
	public boolean bootDownload(String filePath) throws IOException {
		// 获取当前选择的传输方式
		TransferWay transferWay = burner.getBurnContext().getTransferWay();
		// Three boot paths: LibBootrom for flagged devices that are not on a JTAG way, the JTAG
		// library for JTAG ways, and otherwise the inherited serial bootrom download followed by a
		// wait for the loader's start text. This overload has no monitor parameter; the LibBootrom
		// path builds one from the uimonitor field when it is set.
		boolean isSupportLibBootrom = ((UnknownDevice) burner.getBurnContext().getDeviceSetting())
				.isSupportBurnByLibBootrom()
				&& (transferWay != TransferWay.JTAGAndNet
						&& transferWay != TransferWay.JTAG
						&& transferWay != TransferWay.JTAGAndSerial);
		boolean isBootromByJTAG = transferWay == TransferWay.JTAGAndNet || transferWay == TransferWay.JTAG
				|| transferWay == TransferWay.JTAGAndSerial;
		if (isSupportLibBootrom) {
			return burnByLibBootrom(filePath);
		} else if (isBootromByJTAG) {
			// jtagReceived is emptied so that output from an earlier run is not mixed into this
			// boot; on success only Hi3231V530 series chips mark fastboot as started.
			deleteContent(jtagReceived);
			FastbootView.setFastbootStart(false);
			boolean result = burnByJTAG(filePath);
			if (result) { //启动成功
				infoln("Boot started successfully!");
				if (FastbootView.isHi3231V530Series()) {
					FastbootView.setFastbootStart(true);
				}
			}

			return result;
		} else {
			try {
				// With no path, the inherited default files are prepared; a given path that cannot
				// be prepared is reported as an error.
				if (filePath == null || filePath.length() == 0) {
					prepareFile();
				} else {
					if (!prepareFile(filePath)) {
						returnError(msg_FailedToPrepareFile);
						return false;
					}
				}
				if (!downloadFile()) {
					returnError(Messages.ERROR_INFO_Failed_To_Download_File);
					return false;
				}
				infoln("Boot download completed!");
				// A DDR target is finished once downloaded. Flash targets must also print the
				// start text within the wait, otherwise the method falls through to false.
				if (getFlashType() == DDR) {
					return true;
				}
				if (waitBootRun(TIMEMS)) {
					infoln("Boot started successfully!");
					return true;
				}

			} finally {
				// fileList is cleared on every exit from this path, success or failure.
				if (fileList != null) {
					fileList = null;
				}
			}
		}
		return false;
	}

	/**
	 * The TFTP root is switched only when a server directory is already set and differs from the
	 * file's folder. One timed TFTP download goes to the start address. When it succeeds and CRC
	 * checking is on, the result becomes that of checkTFTPCrc32; retrying is left to the caller.
	 */
	protected boolean tftpAndCheckCRC(SubProgressMonitor subProgressMonitor, File file, boolean openTftpCrcCheck)
			throws IOException, ReceiveTimeOutException {
		boolean result = false;
		if (TFTPService.TFTPSERVICE.getServerDirectory() != null
				&& !TFTPService.TFTPSERVICE.getServerDirectory().equals(file.getParentFile())) {
			switchTFTPDownloadHome(file);
		}
		if (tftpTimeLogger != null) {
			tftpTimeLogger.logStart(file.getName(), file.length());
		}
		if (subProgressMonitor != null) {
			subProgressMonitor.setTaskName("Download File : " + file.getName());
		}
		TFTPCommand downloadCommand = TFTPCommand.download(file, getHexStartAddress());
		result = sendCommand(downloadCommand);
		if (tftpTimeLogger != null) {
			tftpTimeLogger.logEnd();
		}
		if (result && openTftpCrcCheck) {
			result = checkTFTPCrc32(subProgressMonitor, file);
		}
		return result;
	}

	/**
	 * Compares the local CRC with the CRC the loader reports for the data at the start address. On
	 * a mismatch it adapts the TFTP window before the caller's next attempt. With window support
	 * and the window option on, a count above 1 drops by one (4 becomes 3, and the log shows 4).
	 * Without window support the count is forced to 1. A refused CRC command leaves the result
	 * false and adjusts nothing.
	 */
	private boolean checkTFTPCrc32(SubProgressMonitor subProgressMonitor, File file) throws IOException,
			ReceiveTimeOutException {
		/** Do CRC check */
		long fileCrcValue = CrcCommand.calculateCRC(file);
		boolean result = false;
		if (crcLogger != null) {
			crcLogger.logStart(file.getName(), file.length());
		}
		if (sendCommand(CrcCommand.sendCRCCommand(file, getHexStartAddress()))) {
			String crcReturnStr = getCurReceived();
			result = CrcCommand.compareFileCRC(fileCrcValue, CrcCommand.receiveCRC(crcReturnStr));
			if (!result) {
				boolean isSupportTFTPWin = ((UnknownDevice) burner.getBurnContext().getDeviceSetting())
						.isSupportTFTPWin();
				if (isSupportTFTPWin) {
					boolean isCheck = false;
					// 在CMD命令下TFTPWIN是否打开从配置文件中得到
					if (HiToolUtils.isCmdLine()) {
						isCheck = PreferenceConfig.isTftpWinSizeOpen();
					} else {
						isCheck = FastbootPreferences.isOpenTftpWindowSize();
					}
					// 如果偏好设置打开tftp窗口值的情况下，
					if (isCheck && (TFTPService.getWinSizeBlockCount() > 0)) {
						if (TFTPService.getWinSizeBlockCount() > 1) {
							TFTPService.setWinSizeBlockCount((TFTPService.getWinSizeBlockCount() - 1));
							infoln("The current Window Size value is " + (TFTPService.getWinSizeBlockCount() + 1));
						}
					}
				} else {
					TFTPService.setWinSizeBlockCount(1);
				}
				warningln("Warn:CRC check failed, TFTP download again.");
			}
		}
		if (crcLogger != null) {
			crcLogger.logEnd();
		}
		return result;
	}

	/**
	 * 老生（包含BC）下使用LibBootrom的方式进行启动
	 * 
	 * @param filePath
	 * @return
	 */
	protected boolean burnByLibBootrom(SubProgressMonitor subProgressMonitor, String filePath) {

		try {
			// The library worker is built and its print and cancel callbacks are registered before
			// the native call, so library output and cancel requests reach this run.
			CallLibBootromWorker callLibBootromWorker = new CallLibBootromWorker(frameSetting, burner,
					subProgressMonitor, toolType);
			// 设置Lib的回调
			LibBootromByJNA.instance.RegisterPrint(callLibBootromWorker.callback);
			LibBootromByJNA.instance.RegisterCancel(callLibBootromWorker.callbackCancel);
			String commName = burner.getBurnContext().getLocalConfig().getComPort();
			// NetNonNude ignores the given file. A null or empty path then sets notBareBurn to 1;
			// any other path sets it to 0.
			if (burner.getBurnContext().getTransferWay() == TransferWay.NetNonNude) {
				filePath = null;
			}
			int notBareBurn = (filePath == null || filePath.isEmpty()) ? 1 : 0;
			// 01 ddr;00 flash
			int ddrOrFlash = (getFlashType() == DDR) ? 1 : 0;
			// One-slot arrays are output parameters that the native call fills: CA type, DDR init
			// address and error code.
			int[] caType = new int[1];
			long[] initDdrAddr = new long[1];
			int[] errorCode = new int[1];
			if (UnknownDevice.isOpenLightDebug()) {
				initLightState();
			}
			infoln(getStartMessage());
			subProgressMonitor.worked(1);
			boolean result = false;
			// Hi3796CV300 uses the overload that also passes the chip name.
			if (("Hi3796CV300").equalsIgnoreCase(HiToolUtils.getChipName())) {
				result = CallLibBootromWorker.bootDownloadByLib(commName, notBareBurn, ddrOrFlash, filePath,
						HiToolUtils.getChipName(), caType, initDdrAddr, errorCode);
			} else {
				result = CallLibBootromWorker.bootDownloadByLib(commName, notBareBurn, ddrOrFlash, filePath, caType,
						initDdrAddr, errorCode);
			}
			// 载重新打开串口
			SerialPort serialPort = ((AbstractBurner) burner).openSerailPort(this.getMonitor(), this, burner
					.getBurnContext().getLocalConfig().getComPort());
			// The serial port is reopened after the library call whatever its result; failing to
			// reopen returns false even after a successful library download.
			if (serialPort == null) {
				return false;
			}
			// On success, caType 1 marks a CA chip. The flag decides in programmerDownload whether
			// the boot is sent a second time, and the returned DDR init address is stored in the
			// frame setting.
			if (result) {
				String caTypeStr = "";
				if (caType[0] == 1) {
					caTypeStr = "CA";
					this.isCaChipByLibBootrom = true;
				} else {
					caTypeStr = "noCA";
					this.isCaChipByLibBootrom = false;
				}
				// 更新ca类型的Label
				updateCaTypeLbl(caTypeStr);
				((UDFrameSetting) frameSetting).setDdrInitAddrByLibBootrom(initDdrAddr[0]);
			} else {
				// 如果改位被置上，则肯定为取消操作
				if ((errorCode[0] & 0x0000FFFF) == CANCEL_CODE) {
					// 处理忽略操作，获悉点击忽略或者本次结束操作
					handleCancel();
					return false;
				}
			}
			// A failure that is not a cancel still reaches here and returns false with the
			// progress marked complete.
			subProgressMonitor.worked(100);
			return result;
		} finally {
			subProgressMonitor.done();
		}
	}

	/**
	 * Same sequence as the monitored overload, but progress is a 50-unit share of the uimonitor
	 * field when that is set, and no work is reported. Here the path is cleared for NetNonNude
	 * before the port name is read. The CA flag and DDR init address are recorded the same way.
	 */
	protected boolean burnByLibBootrom(String filePath) {

		SubProgressMonitor subMonitor = null;
		if (uimonitor != null) {
			subMonitor = new SubProgressMonitor(uimonitor, 50, SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK);
		}
		CallLibBootromWorker callLibBootromWorker = new CallLibBootromWorker(frameSetting, burner, subMonitor, toolType);
		// 设置Lib的回调
		LibBootromByJNA.instance.RegisterPrint(callLibBootromWorker.callback);
		LibBootromByJNA.instance.RegisterCancel(callLibBootromWorker.callbackCancel);
		if (burner.getBurnContext().getTransferWay() == TransferWay.NetNonNude) {
			filePath = null;
		}
		String commName = burner.getBurnContext().getLocalConfig().getComPort();
		int notBareBurn = (filePath == null || filePath.isEmpty()) ? 1 : 0;
		// 01 ddr;00 flash
		int ddrOrFlash = (getFlashType() == DDR) ? 1 : 0;
		int[] caType = new int[1];
		long[] initDdrAddr = new long[1];
		int[] errorCode = new int[1];
		if (UnknownDevice.isOpenLightDebug()) {
			initLightState();
		}
		infoln(getStartMessage());
		boolean result = false;
		if (("Hi3796CV300").equalsIgnoreCase(HiToolUtils.getChipName())) {
			result = CallLibBootromWorker.bootDownloadByLib(commName, notBareBurn, ddrOrFlash, filePath,
					HiToolUtils.getChipName(), caType, initDdrAddr, errorCode);
		} else {
			result = CallLibBootromWorker.bootDownloadByLib(commName, notBareBurn, ddrOrFlash, filePath, caType,
					initDdrAddr, errorCode);
		}
		// 载重新打开串口
		SerialPort serialPort = ((AbstractBurner) burner).openSerailPort(this.getMonitor(), this, burner
				.getBurnContext().getLocalConfig().getComPort());
		if (serialPort == null) {
			return false;
		}
		if (result) {
			String caTypeStr = "";
			if (caType[0] == 1) {
				caTypeStr = "CA";
				this.isCaChipByLibBootrom = true;
			} else {
				caTypeStr = "noCA";
				this.isCaChipByLibBootrom = false;
			}
			// 更新ca类型的Label
			updateCaTypeLbl(caTypeStr);
			((UDFrameSetting) frameSetting).setDdrInitAddrByLibBootrom(initDdrAddr[0]);
		} else {
			// 如果改位被置上，则肯定为取消操作
			if ((errorCode[0] & 0x0000FFFF) == CANCEL_CODE) {
				// 处理忽略操作，获悉点击忽略或者本次结束操作
				handleCancel();
				return false;
			}
		}
		return result;
	}

	/**
	 * 用JTAG方式下载文件
	 * 
	 * @param filePath
	 * @param jtagFrequence
	 * @return
	 */
	protected boolean burnByJTAG(SubProgressMonitor subProgressMonitor, String filePath, int jtagFrequence) {

		try {
			// Downloads through the JTAG library, passing the chip type's ordinal, the serial port
			// name and the caller's JTAG frequency; ddrOrFlash is 1 for DDR targets.
			String commName = burner.getBurnContext().getLocalConfig().getComPort();

			int jtagChipType = FastbootView.getJtagChipTypeByChipName().ordinal();

			int ddrOrFlash = getFlashType() == DDR ? 1 : 0;

			// This slot starts as the frame setting's third file address, and the library may
			// replace it; whatever it holds after the call is what gets stored.
			long[] initDdrAddr = new long[1];
			initDdrAddr[0] = frameSetting.getThirdFileAddress();

			int[] errorCode = new int[1];

			if (FastbootView.isHi3716MV410_CA_N_Series()) {
				infoln("\n" + Messages.ERROR_INFO_Start_JTAG);
			}
			subProgressMonitor.worked(1);
			// 用LibJTAG的方式下载文件
			boolean result = CallLibJTAGWorker.bootDownloadByLib(jtagChipType, commName, ddrOrFlash, initDdrAddr,
					filePath, LibJTAGByJNA.JTAG_DLL_PATH, errorCode, jtagFrequence);

			// A failure is turned into an event message by checkJTAGReturn and returned at once,
			// before any port handling.
			if (!result) {
				checkJTAGReturn(errorCode);
				return result;
			}

			// CA下使用，为<addr>提供addr值
			((UDFrameSetting) frameSetting).setDdrInitAddrByLibBootrom(initDdrAddr[0]);

			// Only the hi3716mv420b03 and hi3231V520 JTAG chip types reopen the serial port here;
			// a failed reopen fails the download.
			if ((FastbootView.getJtagChipTypeByChipName() == LibJTAGByJNA.EJtagChipType.hi3716mv420b03)
					|| FastbootView.getJtagChipTypeByChipName() == LibJTAGByJNA.EJtagChipType.hi3231V520) {
				//JTAG下，部分材料使用Uboot启动，此时串口错误处理
				SerialPort serialPort = ((AbstractBurner) burner).openSerailPort(this.getMonitor(), this, burner
						.getBurnContext().getLocalConfig().getComPort());
				if (serialPort == null) {
					return false;
				}
			}
			subProgressMonitor.worked(100);
			return result;
		} finally {
			subProgressMonitor.done();
		}

	}

	/**
	 * Maps the low 16 bits of the library error code to an event message. A cancel goes to
	 * handleCancel, and codes outside the listed statuses leave the message unchanged. Example:
	 * 0x00010100 masks to 256 and is handled as a cancel.
	 */
	private void checkJTAGReturn(int[] errorCode) {
		int error = errorCode[0] & 0x0000FFFF;
		if (error == CANCEL_CODE) {
			handleCancel();
		} else if (error == JTAG_STATUS.OPENOCD_DEVICE_NOT_FOUND.getErrorCode()) {
			monitor.getEvent().setMessage(Messages.ERROR_JTAG_OPENOCD_DEVICE_NOT_FOUND);
		} else if (error == JTAG_STATUS.SERAIL_PORT_OPEN_FAILED.getErrorCode()) {
			this.monitor.getEvent().setMessage(Messages.SERAIL_PORT_OPEN_FAILED);
		} else if (error == JTAG_STATUS.SERAIL_PORT_NO_DATA.getErrorCode()) {
			this.monitor.getEvent().setMessage(Messages.SERAIL_PORT_NO_DATA);
		} else if (error == JTAG_STATUS.SERAIL_PORT_BOOT_NOT_RUN.getErrorCode()) {
			this.monitor.getEvent().setMessage(Messages.SERAIL_PORT_BOOT_NOT_RUN);
		} else if (error == JTAG_STATUS.BOOT_NOT_RUN.getErrorCode()) {
			this.monitor.getEvent().setMessage(Messages.BOOT_NOT_RUN);
		} else if (error == JTAG_STATUS.INVALID_PARAMETER.getErrorCode()) {
			this.monitor.getEvent().setMessage(Messages.INVALID_PARAMETER);
		} else if (error == JTAG_STATUS.WRONG_CHIP_ID.getErrorCode()) {
			this.monitor.getEvent().setMessage(Messages.WRONG_CHIP_ID);
		} else if (error == JTAG_STATUS.INVALID_BASIC.getErrorCode()) {
			this.monitor.getEvent().setMessage(Messages.INVALID_BASIC);
		} else if (error == JTAG_STATUS.DOWNLOAD_FILE_FAILED.getErrorCode()) {
			this.monitor.getEvent().setMessage(Messages.DOWNLOAD_FILE_FAILED);
		} else if (error == JTAG_STATUS.READ_REG_ERROR.getErrorCode()) {
			this.monitor.getEvent().setMessage(Messages.READ_REG_ERROR);
		} else if (error == JTAG_STATUS.OPERATE_TIME_OUT.getErrorCode()) {
			this.monitor.getEvent().setMessage(Messages.OPERATE_TIME_OUT);
		} else if (error == JTAG_STATUS.INIT_OPENOCD_FAIL.getErrorCode()) {
			this.monitor.getEvent().setMessage(Messages.INIT_OPENOCD_FAIL);
		} else if (error == JTAG_STATUS.INIT_DDR_FAIL.getErrorCode()) {
			this.monitor.getEvent().setMessage(Messages.INIT_DDR_FAIL);
		} else if (error == JTAG_STATUS.CRC32_VERIFY_TIMEOUT.getErrorCode()) {
			this.monitor.getEvent().setMessage(Messages.CRC32_VERIFY_TIMEOUT);
		} else if (error == JTAG_STATUS.BOARD_POWER_OFF.getErrorCode()) {
			this.monitor.getEvent().setMessage(Messages.BOARD_POWER_OFF);
		}

	}

	/**
	 * 用JTAG方式下载文件
	 * 
	 * @param filePath
	 * @return
	 */
	protected boolean burnByJTAG(String filePath) {

		// An empty path becomes null for the library, and a null path stays null. Unlike the
		// monitored overload, this one reads the JTAG frequency from the burn context itself.
		if (filePath != null && filePath.isEmpty()) {
			filePath = null;
		}
		String commName = burner.getBurnContext().getLocalConfig().getComPort();

		int jtagChipType = FastbootView.getJtagChipTypeByChipName().ordinal();

		int ddrOrFlash = getFlashType() == DDR ? 1 : 0;

		long[] initDdrAddr = new long[1];
		initDdrAddr[0] = frameSetting.getThirdFileAddress();

		int[] errorCode = new int[1];

		if (FastbootView.isHi3716MV410_CA_N_Series()) {
			infoln("\n" + Messages.ERROR_INFO_Start_JTAG);
		}
		int jtagFrequence = burner.getBurnContext().getJtagFrequency();
		// 用LibJTAG的方式下载文件
		boolean result = CallLibJTAGWorker.bootDownloadByLib(jtagChipType, commName, ddrOrFlash, initDdrAddr, filePath,
				LibJTAGByJNA.JTAG_DLL_PATH, errorCode, jtagFrequence);

		if (!result) {
			checkJTAGReturn(errorCode);
			return result;
		}

		// CA下使用，为<addr>提供addr值
		((UDFrameSetting) frameSetting).setDdrInitAddrByLibBootrom(initDdrAddr[0]);

		if ((FastbootView.getJtagChipTypeByChipName() == LibJTAGByJNA.EJtagChipType.hi3716mv420b03)
				|| FastbootView.getJtagChipTypeByChipName() == LibJTAGByJNA.EJtagChipType.hi3231V520) {
			SerialPort serialPort = ((AbstractBurner) burner).openSerailPort(this.getMonitor(), this, burner
					.getBurnContext().getLocalConfig().getComPort());
			if (serialPort == null) {
				return false;
			}
		}
		return result;

	}

	/**
	 * Monitored form of bootDownload with the same three paths; each path gives 98 of its 100
	 * units to the download. In the JTAG path fastboot is marked started for every JTAG way except
	 * JTAGAndNet.
	 */
	public boolean bootDownload(SubProgressMonitor subProgressMonitor, String filePath) throws IOException {
		subProgressMonitor.beginTask("", 100);
		// 获取当前选择的传输方式
		TransferWay transferWay = burner.getBurnContext().getTransferWay();
		boolean isSupportLibBootrom = ((UnknownDevice) burner.getBurnContext().getDeviceSetting())
				.isSupportBurnByLibBootrom()
				&& (transferWay != TransferWay.JTAGAndNet
						&& transferWay != TransferWay.JTAG
						&& transferWay != TransferWay.JTAGAndSerial);
		boolean isBootromByJTAG = transferWay == TransferWay.JTAGAndNet || transferWay == TransferWay.JTAG
				|| transferWay == TransferWay.JTAGAndSerial;

		if (isSupportLibBootrom) {
			// 如果配置文件中需要用LibBootrom的方式进行下载
			try {
				subProgressMonitor.setTaskName("Downloading Boot");
				// A LibBootrom failure refreshes the light states before returning false.
				if (!burnByLibBootrom(new SubProgressMonitor(subProgressMonitor, 98,
						SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK), filePath)) {
					updateLightState();
					return false;
				}
				this.infoln("Boot started successfully!");
			} finally {
				subProgressMonitor.done();
			}
			return true;
		} else if (isBootromByJTAG) {
			deleteContent(jtagReceived);
			FastbootView.setFastbootStart(false);
			int jtagFrequence = burner.getBurnContext().getJtagFrequency();
			try {
				subProgressMonitor.setTaskName("Downloading Boot");
				if (!burnByJTAG(new SubProgressMonitor(subProgressMonitor, 98,
						SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK), filePath, jtagFrequence)) {
					return false;
				}
				infoln("Boot started successfully!");
				if (transferWay != TransferWay.JTAGAndNet) {
					FastbootView.setFastbootStart(true);
				}
			} finally {
				subProgressMonitor.done();
			}
			return true;
		} else {
			try {
				subProgressMonitor.setTaskName("Downloading Boot");
				if (filePath == null || filePath.length() == 0) {
					prepareFile();
				} else {
					if (!prepareFile(filePath)) {
						returnError(msg_FailedToPrepareFile);
						return false;
					}
				}
				if (!downloadFile(new SubProgressMonitor(subProgressMonitor, 98,
						SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK))) {
					returnError(Messages.ERROR_INFO_Failed_To_Download_File);
					return false;
				}
				infoln("Boot download completed!");
				if (getFlashType() == DDR) {
					return true;
				}
				subProgressMonitor.subTask("Waiting Boot to Run");
				if (waitBootRun(TIMEMS)) {
					infoln("Boot started successfully!");
					return true;
				}

			} finally {
				if (fileList != null) {
					fileList = null;
				}
				subProgressMonitor.done();
			}
		}
		return false;
	}

	/**
	 * Download two files(programmer and boot)
	 * 
	 * 1. DDRInit Download 2. bootDownload()
	 * 
	 * @param bootFile
	 * @param programmerFile
	 * @return
	 */
	public boolean programmerDownload(String bootFile, String programmerFile) {

		// Boots with a programmer file, then sends the boot file a second time through
		// downloadBootAgain. On the library path, both paths empty or NetNonNude boot with no
		// file. With no programmer file, the boot file is sent and non-CA chips stop there;
		// otherwise the programmer file goes first. The serial bootrom path downloads the chosen
		// file, returns at once for DDR, and then waits with waitBootRunCA.
		try {
			// 如果使用LibBootrom下载
			if (((UnknownDevice) burner.getBurnContext().getDeviceSetting()).isSupportBurnByLibBootrom()) {
				boolean bootAndProgrammerisInVaild = ((bootFile == null || bootFile.isEmpty()) && (programmerFile == null || programmerFile
						.isEmpty()))
						|| (burner.getBurnContext().getTransferWay() == TransferWay.NetNonNude);
				if (bootAndProgrammerisInVaild) {
					// ddrFile fastbootFile
					if (!bootDownload(null)) {
						return false;
					}
				} else {
					boolean programmerInvaild = programmerFile == null || programmerFile.isEmpty();
					if (programmerInvaild) {
						if (!bootDownload(bootFile)) {
							return false;
						}
						// 如果直接sign，此时已经下载完了，如果走下面的代码，就会下载写死的文件了
						if (!this.isCaChipByLibBootrom) {
							return true;
						}
					} else {
						if (!bootDownload(programmerFile)) {
							return false;
						}
					}
				}
			} else if (isJTAG()) {
				boolean programmerInvaild = programmerFile == null || programmerFile.isEmpty();

				if (programmerInvaild) {
					if (!bootDownload(bootFile)) {
						return false;
					}
					// 如果直接sign，此时已经下载完了，如果走下面的代码，就会下载写死的文件了
					if (!this.isCaChipByLibBootrom) {
						// In this class isCaChipByLibBootrom is written only by burnByLibBootrom,
						// so on this JTAG path it holds whatever value it already had.
						return true;
					}
				} else {
					if (!bootDownload(programmerFile)) {
						return false;
					}
				}
			} else {
				boolean bootAndProgisInVaild = (bootFile == null || bootFile.isEmpty())
						&& (programmerFile == null || programmerFile.isEmpty());

				if (!bootAndProgisInVaild) {
					boolean programmerInvaild = programmerFile == null || programmerFile.isEmpty();
					if (programmerInvaild) {
						if (!prepareProgrammerFile(bootFile)) {
							return false;
						}
					} else {
						if (!prepareProgrammerFile(programmerFile)) {
							return false;
						}
					}
					if (!downloadFile()) {
						return false;
					}
					if (getFlashType() == DDR) {
						return true;
					}
				}

				// With both paths empty, nothing is downloaded on this path and the method only
				// waits for the start text.
				if (!waitBootRunCA()) {
					return false;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		if (!downloadBootAgain(bootFile)) { // second time download boot
			return false;
		}

		return true;
	}

	/**
	 * Sends the boot file after the programmer has booted, over network, JTAG or serial; an empty
	 * path is a no-op that returns true. Boot-only burners and checkers count as serial only, so
	 * they never take the network route, even on a network way.
	 */
	private boolean downloadBootAgain(String bootFile) {
		boolean bootFileVaild = (bootFile != null) && (!bootFile.isEmpty());
		if (bootFileVaild) {
			File bFile = new File(bootFile);
			boolean isSerialOnly = (burner instanceof IBootBurner && !(burner instanceof IAddressBurner))
					|| burner instanceof IChecker;
			boolean downloadResult = true;
			TransferWay transferWay = burner.getBurnContext().getTransferWay();
			boolean needOpenNetWork = isNeedOpenNetWork(isSerialOnly, transferWay);

			// The network route configures the loader's network, points the TFTP root at the
			// file's folder and runs a single TFTP download with no CRC check.
			if (needOpenNetWork) {
				try {
					if (!setupNetwork(transferWay)) {
						returnError("Failed to setup network!");
						return false;
					}
					switchTFTPDownloadHome(bFile);
					if (!sendCommand(TFTPCommand.download(bFile, getHexStartAddress()))) {
						downloadResult = false;
					}
				} catch (IOException e) {
					e.printStackTrace();
					downloadResult = false;
				} catch (ReceiveTimeOutException e) {
					e.printStackTrace();
					downloadResult = false;
				}
			} else if (transferWay == TransferWay.JTAG || transferWay == TransferWay.JTAGAndSerial) {
				// JTAGAndNet is not in this branch; with a serial-only burner it falls through to
				// the serial download below.
				boolean result = false;
				try {
					result = jtagAndCheckCRC(bFile);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (ReceiveTimeOutException e) {
					e.printStackTrace();
				}
				if (!result) {
					returnError(Messages.FAILED_TO_DOWNLOAD_FILE_BY_JTAG);
					return false;
				}
			} else {
				// The serial route sends the whole file with one loady and the plain XModem
				// sender; exceptions here count as failure and are not printed.
				try {
					if (!downloadFileSerial(bFile)) {
						downloadResult = false;
					}
				} catch (IOException e) {
					downloadResult = false;
				} catch (ReceiveTimeOutException e) {
					downloadResult = false;
				}

			}
			if (!downloadResult) {
				warningln("\nFailed to downlaod file. Please check the board status and connection, then try again.");
				return false;
			}
		}
		return true;
	}

	/**
	 * Network ways here are Net, UsbTransNet and JTAGAndNet, and only for burners that are not
	 * serial only; unlike the one-argument overload, NetNonNude is not included.
	 */
	private boolean isNeedOpenNetWork(boolean isSerialOnly, TransferWay transferWay) {
		boolean needOpenNetWork = (transferWay == TransferWay.Net || transferWay == TransferWay.UsbTransNet
				|| transferWay == TransferWay.JTAGAndNet) && !isSerialOnly;
		return needOpenNetWork;
	}

	/**
	 * Download the programmer and boot files, taking the SBL partition into account.
	 * 
	 * @param subProgressMonitor
	 * @param bootFile
	 * @param programmerFile
	 * @param parts
	 * @return
	 */
	public boolean programmerDownload(SubProgressMonitor subProgressMonitor, String bootFile, String programmerFile,
			List<PartitionItem> parts) {
		// Monitored form of programmerDownload. It also sends JTAG ways through the library branch
		// and takes an SBL partition into account. When SBL must be downloaded and a boot file
		// exists, the boot file replaces the programmer so that the loader can receive the SBL.
		// After the first stage, DDR targets and SBL cases return without the second boot
		// download.
		subProgressMonitor.setTaskName("Downloading Boot");
		// 如果使用JTAG下载
		if (HiToolUtils.isJTagTransferMode(burner.getBurnContext().getTransferWay())) {
			new CallLibJTAGWorker(this.frameSetting, this.burner, subProgressMonitor, this.toolType);
			// register callback
			LibJTAGByJNA.instance.jtag_RegisterPrint(CallLibJTAGWorker.JTAGPRINTINFOCALLBACK);
			LibJTAGByJNA.instance.jtag_RegisterCancel(CallLibJTAGWorker.CANCELCALLBACK);
		}
		try {
			// 如果使用LibBootrom下载或者jtag下载
			if (((UnknownDevice) burner.getBurnContext().getDeviceSetting()).isSupportBurnByLibBootrom()
					|| (burner.getBurnContext().getTransferWay() == TransferWay.JTAGAndNet
							|| (burner.getBurnContext().getTransferWay() == TransferWay.JTAG) || (burner
							.getBurnContext().getTransferWay() == TransferWay.JTAGAndSerial))) {
				boolean bootAndProgrammerisInVaild = ((bootFile == null || bootFile.isEmpty()) && (programmerFile == null || programmerFile
						.isEmpty()))
						|| (burner.getBurnContext().getTransferWay() == TransferWay.NetNonNude);
				if (bootAndProgrammerisInVaild) {
					// ddrFile fastbootFile
					if (!bootDownload(subProgressMonitor, null)) {
						return false;
					}
				} else {
					boolean programmerInvaild = programmerFile == null || programmerFile.isEmpty();
					if (programmerInvaild) {
						if (!bootDownload(subProgressMonitor, bootFile)) {
							return false;
						}
						// 如果直接sign，此时已经下载完了，如果走下面的代码，就会下载写死的文件了
						if (!this.isCaChipByLibBootrom) {
							return true;
						}
					} else {
						// getNeedDownLoadSBL may show a warning dialog when the SBL entry points
						// to a missing file.
						boolean needDownLoadSBL = getNeedDownLoadSBL(parts);
						if (needDownLoadSBL && bootFile != null && !bootFile.isEmpty()) {
							// 如果需要下载sbl,则需要下载uboot来完成SBL的下载
							if (!bootDownload(subProgressMonitor, bootFile)) {
								return false;
							}
						} else {
							if (!bootDownload(subProgressMonitor, programmerFile)) {
								return false;
							}
						}
					}
				}
			} else {
				// The serial bootrom path gives the file download 40 units, then waits up to 10 s
				// for the start text with waitBootRunCA.
				boolean bootAndProgisInVaild = (bootFile == null || bootFile.isEmpty())
						&& (programmerFile == null || programmerFile.isEmpty());

				if (!bootAndProgisInVaild) {
					boolean programmerInvaild = programmerFile == null || programmerFile.isEmpty();
					if (programmerInvaild) {
						if (!prepareProgrammerFile(bootFile)) {
							return false;
						}
					} else {
						if (!prepareProgrammerFile(programmerFile)) {
							return false;
						}
					}
					subProgressMonitor.subTask("Downloading boot");
					if (!downloadFile(new SubProgressMonitor(subProgressMonitor, 40,
							SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK))) {
						return false;
					}
					if (getFlashType() == DDR) {
						return true;
					}
				}

				subProgressMonitor.subTask("Waiting Boot to Run");
				if (!waitBootRunCA()) {
					return false;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		// 如果已经DDR初始化完成，就不必执行后面的下载boot及待运行指定字符串，直接返回true
		if (getFlashType() == DDR) {
			return true;
		}

		// if contains SBL, then download SBL
		boolean needDownLoadSBL = getNeedDownLoadSBL(parts);
		// 如果需要下载sbl的情况，不需要再下载Boot了
		if (needDownLoadSBL) {
			return true;
		}

		subProgressMonitor.subTask("Preparing");

		if (!downloadBootAgain(subProgressMonitor, bootFile)) { // second time download boot
			return false;
		}
		return true;
	}

	/**
	 * Download the SBL file by serial and then download the boot again.
	 * 
	 * @param parts
	 * @throws ReceiveTimeOutException
	 * @throws IOException
	 */
	protected boolean burnSBL(IProgressMonitor uiMonitor, List<PartitionItem> parts, String programmerPath)
			throws IOException, ReceiveTimeOutException {
		// Runs only when an SBL partition with a usable file is present, and a non-empty
		// programmerPath replaces that file. The SBL goes over serial with loadsbl. Data
		// notifications are then switched back on so waitBootRun sees the serial text. Afterwards
		// the first partition, taken as fastboot, is sent again only when it is checked.
		boolean needDownLoadSBL = getNeedDownLoadSBL(parts);
		if (needDownLoadSBL) {
			File sblFile = getSBLFile(parts);
			if (programmerPath != null && !programmerPath.isEmpty()) { // 如果在程序中指定了sbl的路径
				sblFile = new File(programmerPath);
			}
			if (sblFile == null) {
				return false;
			}
			XmodelParameter xmodelPar = new XmodelParameter(sblFile.length(), 0);
			boolean result = downloadFileSerial(new SubProgressMonitor(uiMonitor, 95,
					SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK), xmodelPar, sblFile, true);
			if (!result) {
				return result;
			}
			getSerialPort().notifyOnDataAvailable(true);
			if (!waitBootRun(TIMEMS)) {
				return false;
			}
			infoln("SBL Started successfully!");
			PartitionItem fastboot = parts.get(0);
			if (!fastboot.isChecked()) {
				return true;
			}
			File file = fastboot.getFile();
			String bootFilePath = file.getPath();
			if (!downloadBootAgain(new SubProgressMonitor(uiMonitor, 95,
					SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK), bootFilePath)) { // second time download boot
				return false;
			}

		}
		return true;
	}

	/**
	 * True only for series that need SBL, and only when the first partition named sbl, in any
	 * case, has an existing regular file. An sbl entry with no file is skipped and the scan
	 * continues. An entry whose file is missing or is a folder shows a warning dialog and ends the
	 * scan with false.
	 */
	protected boolean getNeedDownLoadSBL(List<PartitionItem> parts) {
		boolean result = false;
		// 确保当前材料是需要下载SBL的情况
		if (FastbootView.isNeedDownLoadSBLSeries() && parts != null) {
			boolean hasSBL = false;
			boolean hasSBLFile = false;
			for (PartitionItem partitionItem : parts) {
				String name = partitionItem.getName();
				if (name != null && name.equalsIgnoreCase(PARTITION_SBL)) {
					hasSBL = true;
					File sblFile = partitionItem.getFile();
					if (sblFile == null) {
						continue;
					}
					boolean vaildFile = sblFile.exists() && (!sblFile.isDirectory());
					if (vaildFile) {
						hasSBLFile = true;
					} else {
						MessageDialog.openWarning(Display.getCurrent().getActiveShell(), "HiBurn",
								Messages.WARN_SBL_IS_NOT_SELECT_FILE);
					}
					break;
				}
			}
			if (hasSBL && hasSBLFile) {
				result = true;
			}
		}
		return result;
	}

	private static final String PARTITION_SBL = "sbl";

	/**
	 * Returns the file of the first partition named sbl in any case, or null when no partition has
	 * that name.
	 */
	private File getSBLFile(List<PartitionItem> parts) {
		for (PartitionItem partitionItem : parts) {
			String name = partitionItem.getName();
			if (name.equalsIgnoreCase(PARTITION_SBL)) {
				return partitionItem.getFile();
			}
		}
		return null;
	}

	/**
	 * Monitored second boot download. Network ways, here including NetNonNude, run TFTP; when the
	 * CRC option is on (never for Hi3231V530 series) each attempt is CRC-checked and the whole
	 * download is retried up to TFTP_MAX_RETURN_COUNT times. JTAG ways use jtagAndCheckCRC. Every
	 * other way sends the file by serial XModem with 20 units of progress.
	 */
	private boolean downloadBootAgain(SubProgressMonitor subProgressMonitor, String bootFile) {
		boolean bootFileVaild = (bootFile != null) && (!bootFile.isEmpty());
		if (bootFileVaild) {
			File bFile = new File(bootFile);
			boolean downloadResult = true;
			TransferWay transferWay = burner.getBurnContext().getTransferWay();
			boolean needOpenNetWork = isNeedOpenNetWork(transferWay);

			if (needOpenNetWork) {
				try {
					if (!setupNetwork(transferWay)) {
						returnError("Failed to setup network!");
						return false;
					}
					switchTFTPDownloadHome(bFile);
					boolean result = false;
					int retransmitCount = 0;
					boolean openTftpCrcCheck = true;
					// 在CMD命令下TFTPCrcCheck是否打开从配置文件中得到
					if (HiToolUtils.isCmdLine()) {
						openTftpCrcCheck = PreferenceConfig.isTftpCrcCheck() && !FastbootView.isHi3231V530Series();
					} else {
						openTftpCrcCheck = FastbootPreferences.isOpenTftpCrcCheck()
								&& !FastbootView.isHi3231V530Series();
					}
					if (openTftpCrcCheck) {
						// Each attempt sends the whole file again, and checkTFTPCrc32 may shrink
						// the TFTP window between attempts.
						for (; retransmitCount < TFTP_MAX_RETURN_COUNT; retransmitCount++) {
							result = tftpAndCheckCRC(subProgressMonitor, bFile, openTftpCrcCheck);
							if (result) {
								break;
							}
						}
					} else {
						result = tftpAndCheckCRC(subProgressMonitor, bFile, openTftpCrcCheck);
					}

					// Failing every attempt, or failing the single attempt when checking is off,
					// is reported as a TFTP CRC error.
					if (!result) {
						returnError(Messages.Partition_TFTP_CRC_Failed);
						return false;
					}
				} catch (IOException e) {
					downloadResult = false;
				} catch (ReceiveTimeOutException e) {
					downloadResult = false;
				}
			} else if (transferWay == TransferWay.JTAGAndSerial || transferWay == TransferWay.JTAG
					|| transferWay == TransferWay.JTAGAndNet) {
				// JTAGAndNet already matches the network test above, so only JTAG and
				// JTAGAndSerial reach this branch.
				boolean result = false;
				try {
					result = jtagAndCheckCRC(bFile);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (ReceiveTimeOutException e) {
					e.printStackTrace();
				}
				if (!result) {
					returnError(Messages.Partition_JTAG_CRC_Failed);
					return false;
				}
			} else {
				try {
					XmodelParameter xmodelPar = new XmodelParameter(bFile.length(), 0);
					if (!downloadFileSerial(new SubProgressMonitor(subProgressMonitor, 20,
							SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK), xmodelPar, bFile, false)) {
						downloadResult = false;
					}
				} catch (IOException e) {
					downloadResult = false;
				} catch (ReceiveTimeOutException e) {
					downloadResult = false;
				}

			}
			if (!downloadResult) {
				warningln("\nFailed to downlaod file. Please check the board status and connection, then try again.");
				return false;
			}
		}
		return true;
	}

	/**
	 * Network ways for the monitored download: Net, UsbTransNet, JTAGAndNet and NetNonNude.
	 */
	private boolean isNeedOpenNetWork(TransferWay transferWay) {
		boolean needOpenNetWork = (transferWay == TransferWay.Net || transferWay == TransferWay.UsbTransNet
				|| transferWay == TransferWay.JTAGAndNet || transferWay == TransferWay.NetNonNude);
		return needOpenNetWork;
	}

	/**
	 * Sends the file by JTAG and retries when the CRC check fails. A send failure returns false at
	 * once. If all 3 CRC attempts fail, the method returns false.
	 */
	protected boolean jtagAndCheckCRC(File partfile) throws IOException, ReceiveTimeOutException {
		// The JTAG path uses the same TFTP CRC preference, and Hi3231V530 series chips never
		// check.
		boolean openTftpCrcCheck = false;
		if (HiToolUtils.isCmdLine()) {
			openTftpCrcCheck = PreferenceConfig.isTftpCrcCheck() && !FastbootView.isHi3231V530Series();
		} else {
			openTftpCrcCheck = FastbootPreferences.isOpenTftpCrcCheck() && !FastbootView.isHi3231V530Series();
		}
		if (openTftpCrcCheck) {
			for (int retransmitCount = 0; retransmitCount < TFTP_MAX_RETURN_COUNT; retransmitCount++) {
				boolean result = sendFileByJTAG(partfile);
				if (!result) {
					return false;
				} else {
					result = checkJtagCrc32(partfile);
					if (result) {
						return result;
					}
				}
			}
			return false;
		} else {
			return sendFileByJTAG(partfile);
		}
	}

	/**
	 * Same CRC comparison as checkTFTPCrc32, without any window adjustment; a refused CRC command
	 * gives false.
	 */
	protected boolean checkJtagCrc32(File partfile) throws IOException, ReceiveTimeOutException {
		/** Do CRC check */
		boolean result = false;
		long fileCrcValue = CrcCommand.calculateCRC(partfile);
		if (crcLogger != null) {
			crcLogger.logStart(partfile.getName(), partfile.length());
		}
		if (sendCommand(CrcCommand.sendCRCCommand(partfile, getHexStartAddress()))) {
			String crcReturnStr = getCurReceived();
			result = CrcCommand.compareFileCRC(fileCrcValue, CrcCommand.receiveCRC(crcReturnStr));
			if (!result) {
				warningln("Warn:CRC check failed, JTAG download again.");
			}
		}
		if (crcLogger != null) {
			crcLogger.logEnd();
		}
		return result;
	}

	/**
	 * Rejects a null, missing or folder file. The start address string is parsed as base 16 for
	 * the library, so it has to be plain hex digits.
	 */
	protected boolean sendFileByJTAG(File file) {
		boolean checkFile = file == null || (!file.exists()) || file.isDirectory();
		if (checkFile) {
			return false;
		}
		infoln("\nSend command:\tDownloading File by JTAG: " + file.getName());
		boolean result = CallLibJTAGWorker.sendFileByJtag(file.getPath(), Long.parseLong(getHexStartAddress(), 16));
		return result;
	}

	/**
	 * Polls the active input until the lower-cased text contains "start download process." or 30 s
	 * pass, echoing only the new text each turn. The timeMS argument is not that limit; it is only
	 * the pause before USB is reopened. The loop has no sleep between reads.
	 */
	protected boolean waitBootRun(int timeMS) {

		long startTime = System.currentTimeMillis();
		int offset = 0;
		String temp = "";
		CharSequence subSequence = null;
		// max
		final int i2cBufferSize = 256;
		final int usbBufferSize = 512;
		StringBuilder i2csBuilder = new StringBuilder();
		StringBuilder usbsBuilder = new StringBuilder();
		long timeout = 30000L;
		// 当前是用usbbootrom或nonnude启动
		if (burner.getBurnContext().getTransferWay() == TransferWay.USBBootrom
				|| burner.getBurnContext().getTransferWay() == TransferWay.USBNonNude) {
			// For USB boot ways the old USB handle is closed and the board gets timeMS to restart;
			// polling starts only once USB reopens within 30 s.
			CallLibUSBWorker.closeUsb();
			// The intervening wait
			sleep(timeMS);
			// Create a USB and wait for the device to connect
			boolean openUsbResult = CallLibUSBWorker.openUsb(uimonitor, timeout);
			if (!openUsbResult) {
				return false;
			}
		}
		int indexOf;
		do {
			if (System.currentTimeMillis() - startTime >= timeout) {
				//超时后，需要将料灯的故障情况更新出来，再返回
				if (UnknownDevice.isOpenLightDebug()) {
					lightCurrentStateMap.put(Light_E.FASTBOOT_START.name(), Light_State_E.abnormal.ordinal());
					updateLightState();
				}
				returnError(Messages.ERROR_INFO_Failed_To_Wait_Boot_Running);
				return false;
			}
			// If the IC is set to read characters through I2c,and constantly call
			// receiveBytesByI2c to read I2c data for judging
			// Whether individual files are downloaded
			if (burner.getBurnContext().getTransferWay() == TransferWay.I2CBootrom) {
				try {
					receiveBytesByI2c(i2csBuilder, i2cBufferSize);
					temp = i2csBuilder.toString();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else if (burner.getBurnContext().getTransferWay() == TransferWay.USBBootrom
					|| burner.getBurnContext().getTransferWay() == TransferWay.USBNonNude) {
				try {
					receiveBytesByUsbIgnore(usbsBuilder, usbBufferSize);
					temp = usbsBuilder.toString();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				temp = serialReceived.toString();
			}
			// offset marks how much text has already been echoed. Example: with 40 characters seen
			// before and 55 now, only characters 40 to 54 are echoed and offset moves to 55.
			if (temp.length() > offset) {
				int len = temp.length();
				subSequence = temp.subSequence(offset, len);
				offset += subSequence.length();
				// A chunk that contains the long fixed marker string is echoed with a line break;
				// other chunks are echoed as they are.
				if (subSequence.toString().indexOf("\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014") == -1) {
					received(subSequence.toString());
				} else {
					receivedln(subSequence.toString());
				}
			}

			// The whole accumulated text is searched each turn, not only the new chunk, so a start
			// text split across two reads is still found.
			indexOf = temp.toLowerCase().indexOf("start download process.");
			//料灯情况下BOOTROM USB升级时没有合适的判断启动是否成功
			if (UnknownDevice.isOpenLightDebug() && temp.toString().contains("*** Not upport current start mode")) {
				lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(), Light_State_E.abnormal.ordinal());
				updateLightState();
			}
		} while (indexOf == -1);
		// With light debugging on, the boot text is parsed for the light states before returning.
		if (UnknownDevice.isOpenLightDebug()) {
			readBootInfo(temp);
		}
		received("\n");
		return true;
	}

	/**
	 * Serial-only wait with a fixed 10 s limit for the start text. Once the accumulated text
	 * contains five consecutive spaces, every new chunk is answered with the byte 0xaa, and a
	 * failed send ends the wait with false. The final text is kept in ubootStartLog for
	 * getBlockSize.
	 */
	protected boolean waitBootRunCA() {
		long startTime = System.currentTimeMillis();

		int offset = 0;
		String temp = null;
		CharSequence subSequence = null;
		do {
			if (System.currentTimeMillis() - startTime >= 10000) {
				returnError(Messages.ERROR_INFO_Failed_To_Wait_Boot_Running);
				return false;
			}

			temp = serialReceived.toString();
			if (temp.length() > offset) {
				int len = temp.length();
				subSequence = temp.subSequence(offset, len);
				offset += subSequence.length();
				if (temp.toString().indexOf("     ") == -1) {
					received(subSequence.toString());
				} else {
					try {
						sendBytes(new byte[] { (byte) 0xaa });
					} catch (IOException e) {
						return false;
					}
					receivedln(subSequence.toString());
				}
			}
			int indexOf = temp.toLowerCase().indexOf("start download process.");
			if (indexOf != -1) {
				break;
			}

		} while (true);
		// add to print uboot start log
		this.ubootStartLog = temp;
		received("\n");
		return true;
	}

	/**
	 * Retries opening USB, allowing 30 s per attempt with a 200 ms pause between attempts, until
	 * it opens or the parameter monitor is canceled. Sub-task text goes to the uimonitor field,
	 * while cancellation is read from the uiMonitor parameter.
	 */
	protected boolean waitOpenUsb(IProgressMonitor uiMonitor) {
		CallLibUSBWorker.closeUsb();
		do {
			uimonitor.subTask("Waiting Open Usb");
			// 创建usb并等待设备连接上
			boolean openUsbResult = CallLibUSBWorker.openUsb(uimonitor, 30000L);
			if (openUsbResult) {
				infoln("\nOpen Usb successfully!");
				return true;
			}
			infoln("\nOpen Usb Failed!");
			if (uiMonitor.isCanceled()) {
				return false;
			}
			try {
				// 等待开始帧的重新连接
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} while (true);
	}

	/**
	 * bootrom by usb+nonnude
	 * 
	 * @param uimonitor
	 * @return
	 */
	protected boolean bootromByNonNude(IProgressMonitor uimonitor) {
		// 发送非裸机开始帧
		if (!sendUSBStartFrame()) {
			returnError(Messages.ERROR_INFO_Failed_To_Send_Start_Frame);
			return false;
		}
		// 循环判断FLASH init是否完成
		if (getFlashType() == DDR) {
			return true;
		}
		// Flash targets must then print the start text; for this way waitBootRun first reopens
		// USB.
		uimonitor.subTask("Waiting Boot to Run");
		if (!waitBootRun(TIMEMS)) {
			return false;
		}
		infoln("Boot started successfully!");
		return true;
	}

	/**
	 * Builds the U-Boot network commands: server IP, MAC, IP, netmask and gateway, plus ethact
	 * when the stored key is one of the other known keys. The array has 6 slots only in that case.
	 */
	protected NetCommand[] buildNetCommands(TransferWay transferWay) {
		// The stored ethact key decides the array size: a null value or the first key gives 5
		// commands, any other value 6. Keys 1 to 4 map to ethact "0" to "3", and an unknown key is
		// cut back to the first 5 commands.
		IPreferenceStore preferences = FastbootPreferences.getPreferenceStore();
		String ethactID = preferences.getString("selnelor.fastboot.config.ethact");
		NetCommand[] commands = null;
		if (ethactID == null) {
			commands = new NetCommand[5];
		}
		if (ethactID != null && ethactID.equalsIgnoreCase(NetCommand.getKeyEthact()[0])) {
			commands = new NetCommand[5];
		}
		if (ethactID != null && !ethactID.equalsIgnoreCase(NetCommand.getKeyEthact()[0])) {
			commands = new NetCommand[6];
		}

		// A TFTP server IP set in the TFTP preferences takes precedence over the local
		// configuration's server IP.
		String serverIp = TFTPPreferences.getPRETFTPSERVERIP();
		if (serverIp != null && !serverIp.isEmpty()) {
			commands[0] = NetCommand.setServerIP(serverIp);
		} else {
			commands[0] = NetCommand.setServerIP(localConfig.getServerIp());
		}
		// UsbTransNet sends an empty MAC; the other ways use the board's configured MAC.
		if (transferWay == TransferWay.UsbTransNet) {
			commands[1] = NetCommand.setClientMAC("");
		} else {
			commands[1] = NetCommand.setClientMAC(getBoardConfig().getMac());
		}
		commands[2] = NetCommand.setClientIP(getBoardConfig().getIp());
		commands[3] = NetCommand.setClientNetMask(getBoardConfig().getSubnetMask());
		commands[4] = NetCommand.setClientGateway(getBoardConfig().getGateway());

		if (ethactID == null) {
			return commands;
		} else if (ethactID.equalsIgnoreCase(NetCommand.getKeyEthact()[0])) {
			return commands;
		} else if (ethactID.equalsIgnoreCase(NetCommand.getKeyEthact()[1])) {
			commands[5] = NetCommand.setEthact("0");
		} else if (ethactID.equalsIgnoreCase(NetCommand.getKeyEthact()[2])) {
			commands[5] = NetCommand.setEthact("1");
		} else if (ethactID.equalsIgnoreCase(NetCommand.getKeyEthact()[3])) {
			commands[5] = NetCommand.setEthact("2");
		} else if (ethactID.equalsIgnoreCase(NetCommand.getKeyEthact()[4])) {
			commands[5] = NetCommand.setEthact("3");
		} else {
			return Arrays.copyOf(commands, 5);
		}
		return commands;
	}

	/**
	 * UsbTransNet or USB-to-Ethernet first needs "usb start". An IOException while sending
	 * returns false.
	 */
	protected boolean setupNetwork(TransferWay transferWay) throws ReceiveTimeOutException {
		// Commands go out in array order, and the first refused one ends the setup with false; on
		// success the view's start-network flag is cleared.
		try {
			if (transferWay == TransferWay.UsbTransNet || burner.getBurnContext().isUsbToEthernet()) {
				String usbTransNetCmd = "usb start";
				if (!sendCommand(usbTransNetCmd)) { // for USB Trans Net Mode
					returnError(Messages.Fastboot_NotSupportUsbTransNetWay);
					return false;
				}
			}

			NetCommand[] commands = buildNetCommands(transferWay);
			for (NetCommand command : commands) {
				if (!sendCommand(command)) {
					return false;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		FastbootView.setStartNetwork(false);
		return true;
	}

	/**
	 * Matches the lower-cased reply against nand, spi and emmc in that order, so the first one
	 * present wins. A refused command, an IOException or no match gives null, which callers accept
	 * as unknown.
	 */
	public FlashType loadBootMode() throws ReceiveTimeOutException {
		try {
			if (!sendCommand(INFOCommand.getBootmode())) {
				return null;
			}
		} catch (IOException e) {
			return null;
		}
		String strCurrentLog = getCurReceived().toLowerCase();
		if (strCurrentLog.indexOf(FlashType.nand.name()) > -1) {
			return FlashType.nand;
		} else if (strCurrentLog.indexOf(FlashType.spi.name()) > -1) {
			return FlashType.spi;
		} else if (strCurrentLog.indexOf(FlashType.emmc.name()) > -1) {
			return FlashType.emmc;
		}
		return null;
	}

	/**
	 * Returns the erase unit in bytes, or 0 when it cannot be found. Hi3231V530 series chips
	 * always use 4096 and store it for NAND or SPI. eMMC is always 512. NAND and SPI ask the
	 * loader with the info command (SPI after selecting the chip) and store the block and page
	 * sizes. With isFastboot false and page mode on, NAND returns the page size instead. Other
	 * flash types give 0.
	 */
	public long getBlockSize(FlashType type, ChipID chipID, boolean isFastboot) {
		if (FastbootView.isHi3231V530Series()) {
			if (FlashType.nand == type) {
				setNandBlockSize(4096L);
			} else if (FlashType.spi == type) {
				setSpiBlockSize(4096L);
			}
			return 4096L;
		}
		if (FlashType.emmc == type) {
			return 512L;
		} else if ((FlashType.nand == type) || (FlashType.spi == type)) {

			try {
				if (FlashType.spi == type) {
					sendCommand(SFCommand.getInstance(chipID));
				}
				if (sendCommand(INFOCommand.info(type))) {
					String curReceived = getCurReceived();
					long blockSize = WorkerUtility.ReceiveHelper.getBlockSize(curReceived);
					if (FlashType.nand == type) {
						setPageSize(WorkerUtility.ReceiveHelper.getPageSize(curReceived));
						setNandBlockSize(blockSize);
						if (isPage() && !isFastboot) {
							return getPageSize();
						} else {
							return getNandBlockSize();
						}
					} else if (FlashType.spi == type) {
						setSpiBlockSize(blockSize);
						return getSpiBlockSize();
					}
					return 0;
				}
				// CA平台下从uboot启动日志中获取块大小
				if (burner.getBurnContext().getPlatformType() != PlatformType.CA) {
					return 0;
				}
				// This text comes from the last waitBootRunCA call; on non-CA platforms the method
				// has already returned 0 above.
				long blockSize = WorkerUtility.ReceiveHelper.getBlockSize(ubootStartLog);
				if (FlashType.nand == type) {
					setPageSize(WorkerUtility.ReceiveHelper.getPageSize(ubootStartLog));
					setNandBlockSize(blockSize);
					if (isPage() && !isFastboot) {
						return getPageSize();
					} else {
						return getNandBlockSize();
					}
				} else if (FlashType.spi != type) {
					return 0;
				}
				setSpiBlockSize(blockSize);
				return getSpiBlockSize();
			} catch (IOException e) {
				return 0;
			} catch (ReceiveTimeOutException e) {
				e.printStackTrace();
				return 0;
			}
		}
		return 0;
	}

	/**
	 * Waits timeMS milliseconds. Values below 1 return at once, and an interrupt ends the wait
	 * early without being reported.
	 */
	private void sleep(int timeMS) {
		if (timeMS < 1) {
			return;
		}
		try {
			Thread.sleep(timeMS);
		} catch (Exception e) {
			;
		}
	}

	/**
	 * Fills data from offset to the end with value; the XModem senders use it to pad a short last
	 * block. Example: 100 data bytes pad positions 103 to the end, and the CRC bytes are written
	 * over the tail afterwards.
	 */
	private void resetByte(byte[] data, int offset, byte value) {
		for (int i = offset; i < data.length; i++) {
			data[i] = value;
		}
	}

	/**
	 * Pulls pending serial data into serialReceived, echoes anything past offset (a negative
	 * offset counts as 0) and returns the current length for the next call.
	 */
	protected int printBuffer(int offset) {
		onAdataAvailable(serialReceived);
		if (offset < 0) {
			offset = 0;
		}
		int length = serialReceived.length();
		if (length > offset) {
			received(serialReceived.substring(offset, length));
		}
		return length;
	}

	/**
	 * Reads the whole file into one array sized by available(), then issues loady at the start
	 * address with a 3 s timeout and sends the bytes with the plain XModem sender; a short read
	 * only produces a warning.
	 */
	protected boolean downloadFileSerial(File file) throws IOException, ReceiveTimeOutException {
		info("[Download File by Serial]\nfile = " + file.getAbsolutePath() + "\naddress = " + getHexStartAddress()
				+ "\n");
		boolean result = false;
		FileInputStream in = null;
		byte[] content = null;
		try {
			in = new FileInputStream(file);
			content = new byte[in.available()];
			int read = in.read(content);
			if (read != content.length) {
				warning("File length is read.");
			}
			info("length = " + read + "\n\n");
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e2) {
					;
				}
			}
		}
		String seriadownloadCommand = "loady 0x" + getHexStartAddress() + "\n";
		result = sendCommand(seriadownloadCommand, 3000);
		info("Serial Download Command = " + result + "\n");
		if (result) {
			result = sendXModem(content);
		}
		return result;
	}

	/**
	 * Splits the file into 5 MiB slices, each sent by its own loady, or loadsbl when isSBL, to the
	 * start address plus the bytes already sent. Example: 12 000 000 bytes make 3 slices, the last
	 * of 1 514 240 bytes, loaded at start, start+0x500000 and start+0xA00000. The first failed
	 * slice stops the transfer.
	 */
	protected boolean downloadFileSerial(SubProgressMonitor subProgressMonitor, XmodelParameter xmodelPar, File file,
			boolean isSBL) throws IOException, ReceiveTimeOutException {
		try {
			subProgressMonitor.beginTask("", 100);
			subProgressMonitor.subTask("Serial File Transfer");
			infoln("downloadFileSerial: file=" + file.getAbsolutePath());
			infoln("                    address=" + getHexStartAddress());
			boolean result = false;
			FileInputStream in = null;
			try {
				subProgressMonitor.setTaskName("Reading file content");
				in = new FileInputStream(file);
				// read file content, split into chunks of SERIAL_SEPARATE_SIZE
				int fileLen = in.available();
				int count = (fileLen + SERIAL_SEPARATE_SIZE - 1) / SERIAL_SEPARATE_SIZE;
				int space = fileLen % SERIAL_SEPARATE_SIZE;
				byte[] tempData = new byte[SERIAL_SEPARATE_SIZE];
				int len;
				int read;
				long readLength = 0;
				int startAddressForInt;
				int index = 1;
				// An empty file gives a count of 0 and is still sent as one empty transfer.
				if (count == 0) { // 文件为空的情况
					tempData = new byte[fileLen];
					read = in.read(tempData, 0, tempData.length);
					if (read != tempData.length) {
						warning("File length is read.");
					}
					xmodelPar.setReadLength(xmodelPar.getReadLength() + readLength);
					infoln("                    length=" + read);
					infoln("                    isSBL=" + isSBL);
					if (isSBL) {
						result = sendSBLSubXModel(subProgressMonitor, file, xmodelPar, getHexStartAddress(), tempData);
					} else {
						result = sendSubXModel(subProgressMonitor, file, xmodelPar, getHexStartAddress(), tempData);
					}
					if (!result) {
						return result;
					}
					return result;
				}

				for (int j = 0; j < count; j++) {
					// Only the last slice can be shorter, and its buffer is reallocated to the
					// exact size because the senders transmit the whole array.
					if (j == count - 1) { // 情况为最后的情况
						if (space == 0) {
							len = SERIAL_SEPARATE_SIZE;
						} else {
							len = space;
							tempData = new byte[len];
						}
					} else { // 中间情况都是将其数组全部用完了的情况
						len = SERIAL_SEPARATE_SIZE;
					}
					read = in.read(tempData, 0, len);
					if (read != tempData.length) {
						warning("File length is read.");
					}
					infoln("Partition " + index + "         length=\t" + read);
					startAddressForInt = getHexStartAddressForInt();
					infoln("startAddressForInt length=\t" + startAddressForInt);
					infoln("readLength=\t" + readLength);
					// readLength holds the bytes of earlier slices; it is added into xmodelPar for
					// progress text and to the start address for the slice's load address.
					xmodelPar.setReadLength(xmodelPar.getReadLength() + readLength);
					if (isSBL) {
						result = sendSBLSubXModel(subProgressMonitor, file, xmodelPar,
								Long.toHexString(startAddressForInt + readLength), tempData);
					} else {
						result = sendSubXModel(subProgressMonitor, file, xmodelPar,
								Long.toHexString(startAddressForInt + readLength), tempData);
					}
					readLength += len;
					index++;
					if (!result) {
						return result;
					}
				}
				return result;
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception e2) {
						;
					}
				}
				// worked(2) is added on every exit, before the outer finally closes the monitor.
				subProgressMonitor.worked(2);
			}
		} finally {
			subProgressMonitor.done();
		}
	}

	/**
	 * Send the sub XModel(burn the partition as a sub-file of the whole file)
	 * 
	 * @param subProgressMonitor
	 * @param file
	 * @param xmodelPar
	 * @param ddrAddr
	 * @param tempData
	 * @return
	 * @throws IOException
	 * @throws ReceiveTimeOutException
	 */
	private boolean sendSubXModel(SubProgressMonitor subProgressMonitor, File file, XmodelParameter xmodelPar,
			String ddrAddr, byte[] tempData) throws IOException, ReceiveTimeOutException {
		boolean result;
		// Sends loady for the slice address with a 3 s timeout, clears serialReceived so the
		// XModem handshake starts from fresh text, then sends the slice with the header-frame
		// sender; the file name and total length feed the progress text.
		String seriadownloadCommand = "loady 0x" + ddrAddr + "\n";
		subProgressMonitor.subTask("Sending "
				+ seriadownloadCommand.substring(0, seriadownloadCommand.length() - 1));
		result = sendCommand(seriadownloadCommand, 3000);
		subProgressMonitor.worked(5);
		if (result) {
			deleteContent(serialReceived);
			result = sendXModem(new SubProgressMonitor(subProgressMonitor, 96,
					SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK), xmodelPar.getFileLen(),
					xmodelPar.getReadLength(), tempData, file.getName());
		}
		return result;
	}

	/**
	 * Download partition serial
	 * 
	 * @param subProgressMonitor
	 * @param xmodelParameter
	 * @param file
	 * @param ddrAddr
	 * @return
	 * @throws IOException
	 * @throws ReceiveTimeOutException
	 */
	private boolean sendSBLSubXModel(SubProgressMonitor subProgressMonitor, File file,
			XmodelParameter xmodelParameter, String ddrAddr, byte[] tempData) throws IOException,
			ReceiveTimeOutException {
		boolean result;
		// Builds "loadsbl 0x<addr> 0x<len>", where len is the slice length in hex. Example: a
		// 4096-byte slice at 81000000 gives "loadsbl 0x81000000 0x1000". The bytes then go through
		// the headerless SBL sender.
		StringBuilder seriadownloadCmd = new StringBuilder();
		seriadownloadCmd.append("loadsbl 0x");
		seriadownloadCmd.append(ddrAddr);
		seriadownloadCmd.append(" 0x");
		seriadownloadCmd.append(Long.toHexString(tempData.length));
		seriadownloadCmd.append("\n");
		subProgressMonitor.subTask("Sending "
				+ seriadownloadCmd.toString().substring(0, seriadownloadCmd.toString().length() - 1));
		result = sendCommand(seriadownloadCmd.toString(), 3000);

		subProgressMonitor.worked(5);
		if (result) {
			deleteContent(serialReceived);
			result = sendSBLByXModem(new SubProgressMonitor(subProgressMonitor, 96,
					SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK), xmodelParameter.getFileLen(),
					xmodelParameter.getReadLength(), tempData, file.getName());
		}
		return result;
	}

	/**
	 * Receives length bytes from the loader by XModem with 1K blocks and CRC, writing them to out
	 * as they arrive. Returns the number of bytes collected, or -1 when the user cancels. The
	 * first block is requested by sending 'C' up to 40 times, each time waiting 2 s for a full
	 * 1029-byte block numbered 1.
	 */
	protected int receiveXModem(SubProgressMonitor subProgressMonitor, FileOutputStream out, int length)
			throws IOException {
		try {
			subProgressMonitor.beginTask("", length + 2048);
			getSerialPort().notifyOnDataAvailable(false);
			String string = serialReceived.toString();
			received(string);
			int offset = string.length();
			byte[] content = new byte[0];
			byte[] szDataPack = new byte[1029];
			int toSend = 0x00;
			subProgressMonitor.setTaskName("Receiving  data");

			// Receive the first XModem package
			int retry = 0;
			for (retry = 0; retry < 40; retry++) {
				// check if user clicked "cancel"
				if (subProgressMonitor.isCanceled()) {
					// A cancel sends CAN and returns -1, which never matches a requested length.
					send(0x18);
					return -1;
				}
				// Send a C
				toSend = 0x43;
				if (sendBytes(new byte[] { (byte) toSend }) == 1) {
					if (receiveBytes(szDataPack, 2000) == szDataPack.length) {
						// package: STX + seqNum + (255 - seqNum) + 1024 bytes data + 2 bytes CRC
						if (szDataPack[0] == 0x02 && szDataPack[1] == 0x01 && (szDataPack[2] & 0xFF) == (0xfe)) {
							int crc16 = crc_16(Arrays.copyOfRange(szDataPack, 3, 1027));
							if ((szDataPack[1027] & 0xFF) == ((crc16 >> 8) & 0xFF)
									&& (szDataPack[1028] & 0xFF) == ((crc16) & 0xFF)) {
								toSend = 0x06;
								offset = clearBuffer(offset);
								send(toSend);
								// Only the bytes still owed are kept. Example: for length 300, the
								// first block contributes 300 bytes and the rest of it is padding.
								int realLength = Math.min(length, 1024);
								if (content.length < realLength) {
									content = Arrays.copyOf(content, realLength);
								}
								System.arraycopy(szDataPack, 3, content, 0, realLength);
								out.write(Arrays.copyOfRange(szDataPack, 3, realLength + 3));
								if (content.length == length) {
									receivedln("# " + (content.length >> 10) + "K");
								}
								subProgressMonitor.worked(content.length);
								break;
							}
						}
					}
				}
			}
			// Forty failed requests send CAN and return what was collected, 0 bytes here, which
			// upload treats as a failure.
			if (retry == 40) {
				// Cancel
				toSend = 0x18;
				offset = clearBuffer(offset);
				send(toSend);
				return content.length;
			}

			// Number of 1K blocks, counting a final partial block of length % 1024 bytes.
			int packCount = (length + 1023) >> 10;
			// Receive other package
			for (int i = 1; i < packCount; i++) {
				// check if user clicked "cancel"
				if (subProgressMonitor.isCanceled()) {
					send(0x18);
					return -1;
				}
				// Progress marks: a "#" every 5 blocks and a kilobyte count every 100.
				if ((i % 100) == 0) {
					receivedln("# " + i + "K");
				} else if ((i % 5) == 0) {
					received("#");
				}

				for (retry = 0; retry < 40; retry++) {
					// check if user clicked "cancel"
					if (subProgressMonitor.isCanceled()) {
						send(0x18);
						return -1;
					}

					int receivedCount = receiveBytes(szDataPack, 4000);
					if (receivedCount != 0) {
						if (szDataPack[0] == 2) {
							// i counts the blocks already taken, so a block numbered i repeats the
							// last one and is acknowledged again without being stored. Only number
							// i+1 with a valid complement and CRC is stored; anything else gets a
							// NAK. Example: after 3 blocks, number 3 is acknowledged again and
							// number 4 is stored.
							if ((szDataPack[1] & 0xFF) == (i & 0xFF)) {
								toSend = 0x06;
								offset = clearBuffer(offset);
								send(toSend);
							} else if ((receivedCount == 1029)
									&& ((szDataPack[1] & 0xFF) == ((i + 1) & 0xFF))
									&& ((szDataPack[2] & 0xFF) == (0xff - (szDataPack[1] & 0xFF)))) {
								int crc16 = crc_16(Arrays.copyOfRange(szDataPack, 3, 1027));
								if ((szDataPack[1027] & 0xFF) == ((crc16 >> 8) & 0xFF)
										&& (szDataPack[1028] & 0xFF) == ((crc16) & 0xFF)) {
									toSend = 0x06;
									send(toSend);
									// The received data is intact
									int realLength = Math.min(length - i * 1024, 1024);
									// The last block may be partial. Example: length 2500 gives 3
									// blocks, and the third keeps 2500 - 2048 = 452 bytes.
									int size = i * 1024 + realLength;
									if (content.length < size) {
										// Array growth, filled with 0x00 by default
										content = Arrays.copyOf(content, size);
									}
									System.arraycopy(szDataPack, 3, content, i * 1024, realLength);
									out.write(Arrays.copyOfRange(szDataPack, 3, realLength + 3));
									subProgressMonitor.subTask("uploaded :" + content.length + "/" + length);
									if (content.length == length) {
										receivedln("# " + (content.length >> 10) + "K");
									}
									subProgressMonitor.worked(1024);
									break;
								}
								toSend = 0x15;
								offset = clearBuffer(offset);
								send(toSend);
							} else {
								// Receive the error data
								// NAK
								toSend = 0x15;
								offset = clearBuffer(offset);
								send(toSend);
							}
						} else if ((szDataPack[0] & 0xFF) == 0x18) {
							// A CAN from the sender ends the transfer early; it is acknowledged
							// and the partial length is returned.
							toSend = 0x06;
							offset = clearBuffer(offset);
							send(toSend);
							return content.length;
						}
					}
				}
				if (retry == 40) {
					toSend = 0x18;
					offset = clearBuffer(offset);
					send(toSend);
					return content.length;
				}
			}
			// After the last block, up to 40 single-byte reads look for EOT. EOT is acknowledged
			// and 4 s pass before the echo offset is updated. A late block start is acknowledged,
			// and a CAN ends the wait.
			for (retry = 0; retry < 40; retry++) {
				// read the response
				int read = getSERIAL_IN().read();
				if (read != -1) {
					toSend = read & 0xff;
					if (toSend == 4) { // EOT
						// Send accept
						toSend = 0x06;
						send(toSend);
						sleep(4000);
						offset = clearBuffer(offset);
						return content.length;
					} else {
						if (toSend == 2) {
							toSend = 0x06;
							offset = clearBuffer(offset);
							send(toSend);
						} else if (toSend == 0x18) {
							toSend = 0x06;
							offset = clearBuffer(offset);
							send(toSend);
							break;
						}
					}
				}
			}
			return content.length;
		} finally {
			subProgressMonitor.done();
		}
	}

	/**
	 * Send XModem using traditional methods
	 * 
	 * @param src
	 * @return
	 * @throws IOException
	 */
	public boolean sendXModem(byte[] src) throws IOException {

		// Sends src as plain XModem with 1K blocks and CRC: no header block, block numbers from 1
		// wrapping at 256, and a short last block padded. Notifications stay off while bytes are
		// read directly from the input, and are back on only while waiting for the loader's
		// [EOT](OK) or [EOT](ERROR) text after the EOT is acknowledged.
		getSerialPort().notifyOnDataAvailable(false);
		String string = serialReceived.toString();
		received(string);
		int outOffset = string.length();

		if (HiToolUtils.isDebugOn()) {
			println("File content length:\t" + src.length);
		}
		byte[] modemPack = new byte[1029];

		int tempChar = 0;
		int retry = 0;
		// Waits up to 40 reads, one per second, for the receiver's 'C'; a CAN instead is
		// acknowledged and fails the transfer.
		for (retry = 0; retry < 40; retry++) {
			sleep(1000);
			int read = getSERIAL_IN().read();
			if (read != -1) {
				if (read == 0x43) {
					break;
				} else if (read == 24) {
					outOffset = clearBuffer(outOffset);
					// ACK
					tempChar = 6;
					send(tempChar);
					return false;
				}
			}
		}
		if (retry == 40) {
			outOffset = clearBuffer(outOffset);
			// Cancel
			tempChar = 24;
			send(tempChar);
			return false;
		}

		int contentLength = src.length;
		// The block count rounds up. Example: 2500 bytes give 3 blocks, the last carrying 452 data
		// bytes and 572 padding bytes.
		int packCount = contentLength / 1024;
		if (contentLength % 1024 != 0) {
			packCount++;
		}
		infoln("packCount=\t" + packCount);
		for (int i = 0; i < packCount; i++) {
			infoln("pack index=\t" + (i + 1));
			modemPack[0] = 2;
			modemPack[1] = (byte) ((i + 1) & 0xFF);
			// The third byte is the one's complement of the block number. Example: block 1 sends
			// 01 FE, and block 256 wraps to 00 FF.
			modemPack[2] = (byte) (0xFF & (0xFF - (modemPack[1] & 0xFF)));

			int bufsz = 1024;
			if (bufsz > contentLength - i * 1024) {
				bufsz = contentLength - i * 1024;
			}

			System.arraycopy(src, i * 1024, modemPack, 3, bufsz);
			resetByte(modemPack, 3 + bufsz, (byte) 26);

			byte[] copyOfRange = Arrays.copyOfRange(modemPack, 3, 1027);
			// CRC-16 covers the 1024 data bytes and is stored high byte first.
			int crc_16 = crc_16(copyOfRange);
			modemPack[1027] = (byte) (crc_16 >> 8);
			modemPack[1028] = (byte) crc_16;

			// Each block is sent up to 40 times until an ACK byte comes back; any other reply, NAK
			// included, only causes a resend.
			for (retry = 0; retry < 40; retry++) {
				outOffset = clearBuffer(outOffset);
				if (sendBytes(modemPack) == modemPack.length) {
					int read = getSERIAL_IN().read();
					if (read != -1 && read == 6) {
						break;
					}
				}
			}
			if (retry == 40) {
				// Cancel
				tempChar = 24;
				send(tempChar);
				outOffset = clearBuffer(outOffset);
				return false;
			}
		}

		// EOT is tried up to 40 times. After its ACK, the result depends on the loader's text: the
		// wait lasts at most TIMEOUT_XMODEM_EOT and stops early on [EOT](ERROR).
		for (retry = 0; retry < 40; retry++) {
			// Send a EOT
			outOffset = clearBuffer(outOffset);
			tempChar = 4;
			if (sendBytes(new byte[] { (byte) tempChar }) == 1) {
				// ACK
				int read = getSERIAL_IN().read();
				if (read != -1 && read == 6) {
					infoln("Transfer is finishing, wait a moment please.");
					getSerialPort().notifyOnDataAvailable(true);
					long waitStart = System.currentTimeMillis();
					do {
						if (serialReceived.indexOf("[EOT](OK)") != -1) {
							getSerialPort().notifyOnDataAvailable(false);
							outOffset = clearBuffer(outOffset);
							return true;
						}
					} while (((System.currentTimeMillis() - waitStart) <= TIMEOUT_XMODEM_EOT && serialReceived
							.indexOf("[EOT](ERROR)") == -1));

					getSerialPort().notifyOnDataAvailable(false);
					return false;
				}
			}
		}
		// Cancel
		outOffset = clearBuffer(outOffset);
		tempChar = 24;
		send(tempChar);
		return false;
	}

	/**
	 * Send XModem with a header frame (file name and length) followed by 1K packets
	 * 
	 * @param src
	 * @return
	 * @throws IOException
	 */
	public boolean sendXModem(SubProgressMonitor subProgressMonitor, long fileLen, long readLength, byte[] src,
			String fileName) throws IOException {
		try {
			// YModem-style transfer. After the first 'C', a 133-byte header block numbered 0
			// carries the file name, a NUL and the length in decimal, and a second 'C' is awaited
			// before the 1K blocks. The EOT ending matches the plain sender.
			getSerialPort().notifyOnDataAvailable(false);
			String string = serialReceived.toString();
			received(string);
			int outOffset = string.length();
			byte[] modemPack = new byte[1029];

			int tempChar = 0;
			int retry = 0;
			for (retry = 0; retry < 40; retry++) {
				sleep(1000);
				int read = getSERIAL_IN().read();
				if (read != -1) {
					if (read == 0x43) {
						break;
					} else if (read == 24) {
						outOffset = clearBuffer(outOffset);
						// ACK
						tempChar = 6;
						send(tempChar);
						return false;
					}
				}
			}
			if (retry == 40) {
				outOffset = clearBuffer(outOffset);
				// Cancel
				tempChar = 24;
				send(tempChar);
				return false;
			}

			int contentLength = src.length;
			int packCount = contentLength / 1024;
			if (contentLength % 1024 != 0) {
				packCount++;
			}
			subProgressMonitor.beginTask("", packCount);
			subProgressMonitor.setTaskName("Transfering...");
			// Step 1 : Send Modem the Header Frame
			byte[] modemHeader = new byte[133];
			modemHeader[0] = 1;
			modemHeader[1] = 0;
			modemHeader[2] = (byte) 0xff;
			int fileNameLen = fileName.length();
			BytesArrayUtils.setString(modemHeader, 3, fileNameLen, fileName);
			modemHeader[fileNameLen + 3] = 0;
			// The length written is src.length, the size of this slice. Example: name boot.bin and
			// a 4096-byte slice give "boot.bin", NUL, "4096" and a space, and the rest of the 128
			// bytes stays zero.
			String fileLenStr = Long.toString(contentLength);
			BytesArrayUtils.setString(modemHeader, fileNameLen + 4, fileLenStr.length(), fileLenStr);
			modemHeader[fileNameLen + 4 + fileLenStr.length()] = 0x20; // Add a space to the last.
			// CRC16
			byte[] crcStr = Arrays.copyOfRange(modemHeader, 3, 131);
			// CRC-16 over the 128 header bytes at positions 3 to 130, stored high byte first.
			int crc_16Result = crc_16(crcStr);
			modemHeader[131] = (byte) (crc_16Result >> 8);
			modemHeader[132] = (byte) crc_16Result;
			// The header is sent once without an ACK check; the following wait for 'C' is the only
			// sign that it was taken.
			sendBytes(modemHeader);
			// wait 'C'
			for (retry = 0; retry < 40; retry++) {
				sleep(1000);
				int read = getSERIAL_IN().read();
				if (read != -1) {
					if (read == 0x43) {
						break;
					} else if (read == 24) {
						outOffset = clearBuffer(outOffset);
						// ACK
						tempChar = 6;
						send(tempChar);
						return false;
					}
				}
			}
			if (retry == 40) {
				outOffset = clearBuffer(outOffset);
				// Cancel
				tempChar = 24;
				send(tempChar);
				return false;
			}

			for (int i = 0; i < packCount; i++) {
				// On cancel, CAN is sent twice before returning false.
				if (subProgressMonitor.isCanceled()) { // 中断
					tempChar = 24;
					send(tempChar);
					send(tempChar);
					return false;
				}
				modemPack[0] = 2;
				modemPack[1] = (byte) ((i + 1) & 0xFF);
				modemPack[2] = (byte) (0xFF & (0xFF - (modemPack[1] & 0xFF)));

				int bufsz = 1024;
				if (bufsz > contentLength - i * 1024) {
					bufsz = contentLength - i * 1024;
				}
				// 从modemPack的第三位开始将src的数据拷贝到里面
				System.arraycopy(src, i * 1024, modemPack, 3, bufsz);
				// 如果没有占满的话后续的内容为26（内容为结束符）
				resetByte(modemPack, 3 + bufsz, (byte) 26);

				byte[] copyOfRange = Arrays.copyOfRange(modemPack, 3, 1027);
				int crc_16 = crc_16(copyOfRange);
				modemPack[1027] = (byte) (crc_16 >> 8);
				modemPack[1028] = (byte) crc_16;

				for (retry = 0; retry < 40; retry++) {
					outOffset = clearBuffer(outOffset);
					if (sendBytes(modemPack) == modemPack.length) {
						// add to record the send frame
						if (HiToolUtils.isDebugOn()) {
							println("sendBytes : To send command frame, send timeout="
									+ (TIMEOUT_SEND_FRAME / 1000) + "s, wait response timeout="
									+ (getTimeFrameCommand()) + "ms data is :");
							outputHex(modemPack);
						}
						int read = getSERIAL_IN().read();
						if (read != -1 && read == 6) {
							if (((i + 1) % 100) == 0) {
								receivedln("# " + (i + 1) + "K");
							} else if (((i + 1) % 5) == 0) {
								received("#");
							}
							// Progress text adds this block's offset to readLength, the bytes of
							// earlier slices. Example: block 3 of a slice after 5 242 880 earlier
							// bytes shows 5 245 952.
							long min = Math.min(((i + 1) << 10), src.length);
							subProgressMonitor.subTask("downloaded:" + (min + readLength) + "/" + fileLen);
							// Over a whole slice these steps add up to packCount - 1 units.
							// Example: 4 blocks add 0, 0.5, 1 and 1.5.
							subProgressMonitor.internalWorked(i * 2.0 / packCount);
							break;
						}
					}
				}
				if (retry == 40) {
					// Cancel
					tempChar = 24;
					send(tempChar);
					outOffset = clearBuffer(outOffset);
					return false;
				}
			}

			for (retry = 0; retry < 40; retry++) {
				// Send a EOT
				outOffset = clearBuffer(outOffset);
				tempChar = 4;

				if (sendBytes(new byte[] { (byte) tempChar }) == 1) {
					// ACK
					int read = getSERIAL_IN().read();
					if (read != -1 && read == 6) {
						infoln("\nTransfer is finishing, wait a moment please.");
						getSerialPort().notifyOnDataAvailable(true);
						long waitStart = System.currentTimeMillis();
						do {
							if (serialReceived.indexOf("[EOT](OK)") != -1) {
								getSerialPort().notifyOnDataAvailable(false);
								outOffset = clearBuffer(outOffset);
								return true;
							}
						} while (((System.currentTimeMillis() - waitStart) <= TIMEOUT_XMODEM_EOT && serialReceived
								.indexOf("[EOT](ERROR)") == -1));

						getSerialPort().notifyOnDataAvailable(false);
						return false;
					}
				}
			}
			// Cancel
			outOffset = clearBuffer(outOffset);
			tempChar = 24;
			send(tempChar);
			return false;
		} finally {
			subProgressMonitor.done();
		}
	}

	/**
	 * Prints the bytes as two-digit lowercase hex joined by commas, for example 02,01,fe.
	 */
	private void outputHex(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte temp : data) {
			String hexString = Integer.toHexString((temp & 0xff));
			if (hexString.length() == 2) {
				sb.append(hexString).append(",");
			} else {
				sb.append("0").append(hexString).append(",");
			}
		}
		if (sb.length() > 0) {
			sb.deleteCharAt(sb.length() - 1);
		}
		println(sb.toString());
	}

	/**
	 * Send the SBL file by XModem with 1K packets
	 * 
	 * @param src
	 * @return
	 * @throws IOException
	 */
	public boolean sendSBLByXModem(SubProgressMonitor subProgressMonitor, long fileLen, long readLength, byte[] src,
			String fileName) throws IOException {
		try {
			// Headerless XModem sender for SBL slices: one wait for 'C', then blocks built as in
			// the plain sender, with cancel and progress handled as in the header sender. Each EOT
			// attempt polls at most 150 ms for its ACK before EOT is sent again.
			getSerialPort().notifyOnDataAvailable(false);
			String string = serialReceived.toString();
			received(string);
			final int BUFF_SIZE = 1024;

			int outOffset = string.length();
			byte[] modemPack = new byte[BUFF_SIZE + 5];
			int tempChar = 0;
			int retry = 0;
			for (retry = 0; retry < 40; retry++) {
				sleep(1000);
				int read = getSERIAL_IN().read();
				if (read != -1) {
					if (read == 0x43) {
						break;
					} else if (read == 24) {
						outOffset = clearBuffer(outOffset);
						// ACK
						tempChar = 6;
						send(tempChar);
						return false;
					}
				}
			}
			if (retry == 40) {
				outOffset = clearBuffer(outOffset);
				// Cancel
				tempChar = 24;
				send(tempChar);
				return false;
			}

			int contentLength = src.length;
			int packCount = contentLength / BUFF_SIZE;
			if (contentLength % BUFF_SIZE != 0) {
				packCount++;
			}
			subProgressMonitor.beginTask("", packCount);
			subProgressMonitor.setTaskName("Transfering...");
			for (int i = 0; i < packCount; i++) {
				if (subProgressMonitor.isCanceled()) { // 中断
					tempChar = 24;
					send(tempChar);
					send(tempChar);
					return false;
				}
				modemPack[0] = 2;
				modemPack[1] = (byte) ((i + 1) & 0xFF);
				modemPack[2] = (byte) (0xFF & (0xFF - (modemPack[1] & 0xFF)));

				int bufsz = BUFF_SIZE;
				if (bufsz > contentLength - i * BUFF_SIZE) {
					bufsz = contentLength - i * BUFF_SIZE;
				}
				// 从modemPack的第三位开始将src的数据拷贝到里面
				System.arraycopy(src, i * BUFF_SIZE, modemPack, 3, bufsz);
				// 如果没有占满的话后续的内容为26（内容为结束符）
				resetByte(modemPack, 3 + bufsz, (byte) 26);

				byte[] copyOfRange = Arrays.copyOfRange(modemPack, 3, BUFF_SIZE + 3);
				int crc_16 = crc_16(copyOfRange);
				modemPack[BUFF_SIZE + 3] = (byte) (crc_16 >> 8);
				modemPack[BUFF_SIZE + 4] = (byte) crc_16;

				for (retry = 0; retry < 40; retry++) {
					outOffset = clearBuffer(outOffset);
					if (sendBytes(modemPack) == modemPack.length) {
						int read = getSERIAL_IN().read();
						if (read != -1 && read == 6) {
							if (((i + 1) % 100) == 0) {
								receivedln("# " + (i + 1) + "K");
							} else if (((i + 1) % 5) == 0) {
								received("#");
							}
							long min = Math.min(((i + 1) << 10), src.length);
							subProgressMonitor.subTask("downloaded:" + (min + readLength) + "/" + fileLen);
							subProgressMonitor.internalWorked(i * 2.0 / packCount);
							break;
						}
					}
				}
				if (retry == 40) {
					// Cancel
					tempChar = 24;
					send(tempChar);
					outOffset = clearBuffer(outOffset);
					return false;
				}
			}

			for (retry = 0; retry < 40; retry++) {
				// Send a EOT
				outOffset = clearBuffer(outOffset);
				tempChar = 4;
				if (sendBytes(new byte[] { (byte) tempChar }) == 1) {
					// ACK
					int read = -1;
					long wait = System.currentTimeMillis();
					// tempChar is 4 here, so only an ACK byte ends this inner poll early.
					while ((System.currentTimeMillis() - wait) < 150) {
						read = getSERIAL_IN().read();
						if (read == 6 || tempChar == 24) {
							break;
						}
					}

					if (read == 6) {
						infoln("\nTransfer is finishing, wait a moment please.");
						getSerialPort().notifyOnDataAvailable(true);
						long waitStart = System.currentTimeMillis();
						do {
							if (serialReceived.indexOf("[EOT](OK)") != -1) {
								getSerialPort().notifyOnDataAvailable(false);
								outOffset = clearBuffer(outOffset);
								return true;
							}
						} while (((System.currentTimeMillis() - waitStart) <= TIMEOUT_XMODEM_EOT && serialReceived
								.indexOf("[EOT](ERROR)") == -1));

						getSerialPort().notifyOnDataAvailable(false);
						return false;
					}
				}
			}
			// Cancel
			outOffset = clearBuffer(outOffset);
			tempChar = 24;
			send(tempChar);
			return false;
		} finally {
			subProgressMonitor.done();
		}
	}

	/**
	 * CRC-16 of the data, computed with crc16_table
	 * 
	 * @param data
	 * @return updatecrc
	 */
	public static int crc_16(byte[] data) {
		// Table-driven CRC-16, most significant byte first. Each byte is XORed with the high byte
		// of the running value to index crc16_table, and the entry is XORed into the value shifted
		// left by 8. Bits above 16 build up in the int and are masked off at the end; an empty
		// array gives 0.
		int crc = 0;
		for (int counter = 0; counter < data.length; counter++) {
			int d = data[counter] & 0xff;
			crc = (crc << 8) ^ (crc16_table[((crc >> 8) ^ d) & 0xff]);
		}
		return crc & 0x0000FFFF;
	}

	/**
	 * Pulls pending serial data into serialReceived, echoes the text beyond offset and returns the
	 * new end; when nothing new arrived, the offset comes back unchanged.
	 */
	private int clearBuffer(int offset) {
		onAdataAvailable(serialReceived);
		int tempLength = serialReceived.length();
		if (tempLength > offset) {
			received(serialReceived.substring(offset, tempLength));
			offset = tempLength;
		}
		return offset;
	}

	/**
	 * Read the memory which specified the partition from Flash or the partition of
	 * the memory into the local file.
	 * 
	 * @param subProgressMonitor
	 * 
	 * @param file
	 * @return
	 * @throws ReceiveTimeOutException
	 * @throws IOException
	 */
	protected boolean upload(SubProgressMonitor subProgressMonitor, File file, String hexAddress, String hexLength)
			throws IOException, ReceiveTimeOutException {
		// Asks the loader to send length bytes from hexAddress with "uploadx", clears the serial,
		// I2C and USB buffers, and receives the bytes into file by XModem. It succeeds only when
		// exactly hexLength bytes, parsed as base 16, arrive, so the length has to fit an int. An
		// IOException while receiving is printed and gives false.
		String command = "uploadx 0x" + hexAddress + " 0x" + hexLength + "\n";
		boolean result = sendCommand(command, 3000);
		if (result) {
			int length = Integer.parseInt(hexLength, 16);
			FileOutputStream out = null;
			try {
				infoln("Download :\t" + file.getAbsolutePath());
				out = new FileOutputStream(file);
				deleteContent(serialReceived);
				deleteContent(i2csReceived);
				deleteContent(usbsReceived);
				int receiveXModem = receiveXModem(subProgressMonitor, out, length);
				return receiveXModem == length;
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				subProgressMonitor.done();
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return false;
	}

	/**
	 * Sends the version query and parses the current reply. A refused command returns false, but
	 * an IOException or timeout is only printed, and parsing still runs on whatever text is
	 * present; the result is true only when a version string is found.
	 */
	public boolean loadVersionInfo() {
		try {
			if (!sendCommand(INFOCommand.getVersion())) {
				return false;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ReceiveTimeOutException e) {
			e.printStackTrace();
		}
		version = WorkerUtility.ReceiveHelper.getVersion(getCurReceived());
		if (version != null) {
			return true;
		}
		return false;
	}

	/**
	 * Refreshes the stored NAND or SPI sizes through getBlockSize and discards the returned value;
	 * other flash types do nothing.
	 */
	private void loadBlockSizes(FlashType flash, ChipID chipID, boolean isFastboot) {
		if (flash == FlashType.spi) {
			getBlockSize(FlashType.spi, chipID, isFastboot);
		}
		if (flash == FlashType.nand) {
			getBlockSize(FlashType.nand, chipID, isFastboot);
		}
	}

	/**
	 * Burn a single file by I2c
	 * 
	 * @param uimonitor
	 * @param file
	 * @param startAddress
	 * @return
	 * @throws IOException
	 * @throws ReceiveTimeOutException
	 */
	protected boolean burnSinglePartByI2c(IProgressMonitor uimonitor, File file, String startAddress,
			FlashType flashType, boolean isNakedBurn, ChipID chipID) throws IOException, ReceiveTimeOutException {
		// Streams file to flash over I2C. With I2CBootrom and isNakedBurn it instead boots the
		// board, burns file as the boot image the way burn does, resets, closes I2C and returns.
		// Otherwise the image is copied and gzipped, sent in 124-byte packets and finished with
		// the start address and chipID, and the status is then polled until the board reports the
		// write done.
		boolean result = true;
		// startAddress is hex without a prefix; "0" means flash offset 0.
		long startAddr = Long.parseLong(startAddress, 16);

		if (!file.exists()) {
			returnError(NLS.bind(Messages.PartitionBurnerWork_I2c_Not_Exist, "File"));
			return false;
		}
		// it is necessary to burn boot firstly when it is by I2cBootRom
		if (burner.getBurnContext().getTransferWay() == TransferWay.I2CBootrom) {
			if (isNakedBurn) {
				if (burner.getBurnContext().getPlatformType() == PlatformType.NonCA) {
					if (!bootDownload(new SubProgressMonitor(uimonitor, 86,
							SubProgressMonitor.SUPPRESS_SUBTASK_LABEL), file.getPath())) {
						return false;
					}
				} else {
					if (!programmerDownload(new SubProgressMonitor(uimonitor, 86,
							SubProgressMonitor.SUPPRESS_SUBTASK_LABEL), file.getPath(),
							((AbstractBurner) burner).getProgrammerFile(), null)) {
						return false;
					}
				}
				if (flashType == FlashType.ddr) {
					infoln(msg_BootBurnedSuccessfully);
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						warningln("Error occurs while waiting DDR run.");
						return false;
					}
					received(getCurReceived());
					uimonitor.done();

					return true;
				}
				uimonitor.setTaskName("Loading Info");
				if (loadVersionInfo()) {
					FlashType loadBootMode = loadBootMode();
					if (flashType != loadBootMode && loadBootMode != null) {
						returnError(NLS.bind(Messages.ERROR_INFO_Invalid_Mode_And_RealMode, loadBootMode.name()));
						return false;
					}
					uimonitor.worked(1);
					uimonitor.setTaskName("Burning Boot");
					// isFastboot is false here, so in NAND page mode the page size becomes the
					// rounding unit.
					long blockSize = getBlockSize(flashType, chipID, false);
					if (blockSize == 0) {
						String error = "Failed to load blocksize for " + flashType.name();
						returnError(error);
						return false;
					}
					long fileSize = file.length();
					long eraseLength = fileSize;
					if (eraseLength % blockSize != 0) {
						eraseLength = (eraseLength / blockSize + 1) * blockSize;
					}
					long writeLength = 0;
					if (fileSize % blockSize != 0) {
						writeLength = blockSize * (fileSize / blockSize + 1);
					} else {
						writeLength = fileSize;
					}
					if (!bootBurn(new SubProgressMonitor(uimonitor, 12,
							SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK), flashType, Long.toHexString(eraseLength),
							Long.toHexString(writeLength), ChipID.chip0)) {
						returnError("Failed to burn boot.");
						return false;
					}
					infoln(msg_BootBurnedSuccessfully);
					sendCommandNoReturnValue("reset");

					I2cCommand.I2cCloseChannel();
					infoln("\nI2C channels were closed successfully.");
					return true;
				}
				warningln(msg_FailedToLoadVersion);
				return false;
			} else {
				// just boot by I2cBootRom
				if (FastbootView.isHi3231Series() || FastbootView.isHi3731V110()) {
					// Without a naked burn, only Hi3231 series and Hi3731V110 boot the loader
					// first to read the version and block sizes, and CA platforms carry on with a
					// warning when the version is missing. The I2C channel is closed afterwards
					// and opened again below.
					if (burner.getBurnContext().getPlatformType() == PlatformType.NonCA) {
						// Download Boot
						result = bootDownload(null);
					} else {
						// Download ddrinit and fastboot
						result = programmerDownload(null, ((AbstractBurner) burner).getProgrammerFile());
					}
					if (!result) {
						returnError("Failed to Download Boot!");
						return false;
					}
					if (loadVersionInfo()) {
						loadBlockSizes(flashType, ChipID.chip0, false);
					} else {
						if (burner.getBurnContext().getPlatformType() != PlatformType.CA) {
							returnError("Failed to load version info!");
							return false;
						}
						loadBlockSizes(flashType, ChipID.chip0, false);
						warningln("Warning: Failed to load version info!");
					}
					I2cCommand.I2cCloseChannel();
				}
			}
		}
		// The channel is opened in every case that reaches here, and a failure returns false
		// before any temporary file exists.
		if (I2cCommand.I2cOpenChannel()) {
			infoln("\nI2C channels open success, the bit rate is " + I2cCommand.getBaudRate()
					+ ", device address is 0x" + Integer.toHexString(I2cCommand.getDeviceAddress()));
		} else {
			return false;
		}
		int i2cDelay = FastbootPreferences.getI2cDelay();
		File partFile = copyComFileToHiToolPath(uimonitor, file);
		if (partFile == null) {
			return false;
		}
		File compressFile = GZipUtils.compress(uimonitor, partFile, false, true);
		if (compressFile == null) {
			returnError(NLS.bind(Messages.ERROR_INFO_DISK_SPACE_LOW, partFile));
			return false;
		}
		long compressFileLen = compressFile.length();
		BufferedRandomAccessFile inFile = null;
		try {
			inFile = new BufferedRandomAccessFile(compressFile, "r");
			result = I2cCommand.sendUpgradeStart((int) compressFileLen, true);
			if (!result) {
				closeI2cAndDeleteTempFile(compressFile, partFile);
				return result;
			}
			// Packets are 124 bytes. Example: a 1000-byte gzip gives 9 packets, the last holding 8
			// bytes. Its buffer is reset to zeros first, so the 116 unused bytes go out as 0.
			int dataCount = (int) ((compressFileLen + 124 - 1) / 124); // Calculate the total number of packets
			int dataSpace = (int) compressFileLen % 124; // The last packet size
			uimonitor.setTaskName("Downloading File");
			uimonitor.beginTask("Burn the " + file.getName(), dataCount);
			uimonitor.setTaskName("Downloading File");
			infoln("\n[Download File by I2c]");
			infoln("file = " + compressFile.getAbsolutePath());
			infoln("address = " + startAddr);
			infoln("fileLength = " + compressFileLen);
			int totalOffset = 0;
			double rateLast = 0;
			int total = (int) compressFileLen;
			byte[] data = new byte[124];
			// data index set to 0
			int upgradeIndex = 0;
			if (dataCount == 0) {
				int readLen = inFile.read(data, 0, data.length);
				if (readLen != data.length) {
					return false;
				}
				result = I2cCommand.sendUpgradeRun(upgradeIndex, data);
				if (!result) {
					closeI2cAndDeleteTempFile(compressFile, partFile);
					return result;
				}
				upgradeIndex++;
			} else {
				for (int j = 0; j < dataCount; j++) {
					// uiMonitor to cancel the burning
					if (uimonitor.isCanceled()) {
						// A cancel goes to handleCancel; only when that returns true is the
						// transfer abandoned and the temporary files deleted.
						boolean handleCancel = handleCancel();
						if (handleCancel) {
							closeI2cAndDeleteTempFile(compressFile, partFile);
							if (partFile.exists()) {
								FileUtils.deleteFile(partFile);
							}
							return false;
						}
					}
					int len = 0;
					if (j == dataCount - 1) {
						if (dataSpace == 0) {
							len = 124;
						} else {
							len = dataSpace;
							data = new byte[124]; // Reset data
						}
					} else {
						len = 124;
					}
					int read = inFile.read(data, 0, len);
					if (read < 0) {
						System.out.println("Read Error");
					}
					if (upgradeIndex == 256) { // The index exceeds 255 reset (the range of 1 byte is 0 ~ 255)
						upgradeIndex = 0;
					}
					result = I2cCommand.sendUpgradeRun(upgradeIndex, data);
					if (!result) {
						closeI2cAndDeleteTempFile(compressFile, partFile);
						if (partFile.exists()) {
							FileUtils.deleteFile(partFile);
						}
						return result;
					} else {
						// query the upgrade status every 10 packets
						if (upgradeIndex != 0 && (upgradeIndex % 10 == 0)) {
							// The board is polled after packets whose index is 10, 20 and so on up
							// to 250, the index being the one byte sent with each packet; index 0
							// after a wrap is not polled. Only -1 counts as a failure here.
							int status = I2cCommand.sendGetUpgradeStatus(i2cDelay, monitor);
							// Receive data acknowledgement failed(timeout...)
							if (status == -1) {
								closeI2cAndDeleteTempFile(compressFile, partFile);
								returnError(Messages.PartitionBurnerWork_I2c_Upgrade_Fail);
								return false;
							}
						}
					}
					upgradeIndex++;
					totalOffset += len;
					received("#");

					// A percent line prints whenever progress has climbed at least one point and
					// is not yet 100. Example: 1000 bytes in 124-byte packets report 12%, 24%, 37%
					// and so on.
					double temp = (double) totalOffset * 100 / total;
					// printStatusInfo
					if ((temp - rateLast) >= 1 && ((int) temp) != 100) {
						receivedln(" ---- " + (int) temp + "%");
						rateLast = temp;
					}
					uimonitor.worked(1);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			closeI2cAndDeleteTempFile(compressFile, partFile);
			return false;
		} finally {
			if (inFile != null) {
				inFile.close();
			}
		}
		// The finish command is sent once every packet has been streamed.
		receivedln(" ---- 100%");
		// The finish command carries the flash start address as an int and the target chip.
		result = I2cCommand.sendUpgradeFinish((int) startAddr, chipID);
		if (!result) {
			closeI2cAndDeleteTempFile(compressFile, partFile);
			return result;
		}

		// The I2C timeout preference is compared against elapsed milliseconds in
		// checkUpgradeStatus.
		int waitWriteTimeout = FastbootPreferences.getI2cTimeout();
		result = checkUpgradeStatus(file, waitWriteTimeout, i2cDelay);

		if (!result) {
			closeI2cAndDeleteTempFile(compressFile, partFile);
			return result;
		}

		closeI2cAndDeleteTempFile(compressFile, partFile);
		return true;
	}

	/**
	 * Deletes the compressed file and the copied file when they exist; the I2C channel itself is
	 * not touched here.
	 */
	protected void closeI2cAndDeleteTempFile(File compressFile, File comFatherFile) {
		if (compressFile != null && compressFile.exists()) {
			FileUtils.deleteFile(compressFile);
		}
		if (comFatherFile != null && comFatherFile.exists()) {
			FileUtils.deleteFile(comFatherFile);
		}
	}

	/**
	 * Polls the I2C status until it reads 1 (written) or timeout milliseconds pass; 0 means still
	 * writing and -1 fails at once. currentTime starts at 0, so the first pass always runs. Serial
	 * text gathered meanwhile is echoed before returning, and running out of time is reported as a
	 * flash write timeout.
	 */
	protected boolean checkUpgradeStatus(File file, long timeout, int i2cDelay) {
		long oldTime = System.currentTimeMillis();
		long currentTime = 0;
		boolean burnSuccess = false;
		this.receivedln("Write data to flash...");
		while ((currentTime - oldTime) < timeout) {
			int status = I2cCommand.sendGetUpgradeStatus(i2cDelay, monitor);
			if (status == -1) {
				returnError(Messages.PartitionBurnerWork_I2c_Upgrade_Fail);
				if (serialReceived != null && serialReceived.length() > 0) {
					receivedln(serialReceived.toString());
				}
				return false;
			}
			if (status == 0) {
				// the task did not complete
			} else if (status == 1) {
				receivedln("The " + file.getName() + " burning successfully.");
				burnSuccess = true;
				break;
			}
			currentTime = System.currentTimeMillis();
		}
		if (serialReceived != null && serialReceived.length() > 0) {
			receivedln(serialReceived.toString());
		}
		if (!burnSuccess) {
			returnError(Messages.PartitionBurnerWork_I2c_Upgrade_Write_Flash_Timeout);
		}
		return burnSuccess;
	}

	/**
	 * Download the boot and read the version to determine whether the board is
	 * initialized.
	 * 
	 * @param hasFlashTypes
	 * @return
	 * @throws IOException
	 * @throws ReceiveTimeOutException
	 */
	public boolean initBoard(ArrayList<FlashType> hasFlashTypes) throws IOException, ReceiveTimeOutException {
		// Boots the loader, with the boot only on non-CA and the programmer plus boot on CA, and
		// checks that it answers the version query; CA platforms accept a missing version with a
		// warning. On network ways the loader's network is then configured, but setupNetwork's
		// result does not change the return value.
		if (HiToolUtils.isDebugOn()) {
			println("InitBoard Start");
		}
		if (burner.getBurnContext().getPlatformType() == PlatformType.NonCA) {
			// Download Boot
			if (!bootDownload(null)) {
				return false;
			}
		} else { // Download ddrinit and fastboot
			if (!programmerDownload(null, ((AbstractBurner) burner).getProgrammerFile())) {
				return false;
			}
		}
		// version is cleared so that a value left from an earlier query cannot pass the check.
		version = null;
		boolean loadVersionInfo = loadVersionInfo();
		if (!loadVersionInfo || version == null) {
			// Hi3716CA flow
			if (burner.getBurnContext().getPlatformType() != PlatformType.CA) {
				returnError("Failed to load version info!");
				return false;
			}
			warningln("Warning: Failed to load version info!");
		}

		TransferWay transferWay = burner.getBurnContext().getTransferWay();
		if (isNeedSetupNet(transferWay)) {
			setupNetwork(transferWay);
		}
		return true;
	}

	/**
	 * Ways that need the loader's network configured: Net, UsbTransNet, NetNonNude and JTAGAndNet.
	 */
	public boolean isNeedSetupNet(TransferWay transferWay) {
		boolean result = (transferWay == TransferWay.Net || transferWay == TransferWay.UsbTransNet
				|| transferWay == TransferWay.NetNonNude || transferWay == TransferWay.JTAGAndNet);
		return result;
	}

	protected void switchTFTPDownloadHome(File file) {
		if (file == null) {
			return;
		}
		if (file.isFile()) {
			file = file.getParentFile();
		}

		if (!TFTPService.TFTPSERVICE.isStart()) {
			InetAddress address = null;
			try {
				address = InetAddress.getByName("0.0.0.0");
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}

			int port = FastbootPreferences.getInt("selnelor.fastboot.tftp.port");

			try {
				boolean result = TFTPService.TFTPSERVICE.start(file, address, HiToolUtils.getPortCmd(), port);
				if (!result) {
					warningln(Messages.PartitionBurner_msg_start_Tftp_server_failed_on_port_69);
				}
			} catch (SocketException e) {
				e.printStackTrace();
			}

		}

		if (file.isDirectory()) {
			TFTPService.TFTPSERVICE.setServerDirectory(file);
			infoln("\tTftp server Download Home switched to <" + file.getAbsolutePath() + ">");
		}

	}

	protected File copyComFileToHiToolPath(IProgressMonitor uiMonitor, File file) {
		// Copies file into the tool's install folder under its own name, or onto its own path when
		// the TFTP partition is shared, and returns the copy; a failed copy is reported as low
		// disk space and gives null.
		boolean tftpOccupied = burner.getBurnContext().isTftpOccupied();
		String partFilePath = null;
		String hiToolPath = null;
		if (tftpOccupied) { // 如果有公用分区的TFTP,
			partFilePath = file.getPath();
		} else {
			hiToolPath = HiToolUtils.getInstallPath();
			partFilePath = hiToolPath + File.separator + file.getName();
		}
		File partFile = new File(partFilePath);
		// 将要升级的文件拷贝到空间根目录，在将其压缩升级
		boolean copy = FileUtils.copy(uiMonitor, file, partFile);
		if (!copy) {
			returnError(NLS.bind(Messages.ERROR_INFO_DISK_SPACE_LOW, partFile));
			return null;
		}
		return partFile;
	}

	/**
	 * Prints the CRC-16 of file in hex, only for Hi3231 series chips; read errors are printed and
	 * otherwise ignored.
	 */
	public void printCrcValue(File file) {
		if (!FastbootView.isHi3231Series()) {
			return; // not 3231, not print;
		}
		if (file == null) {
			return;
		}
		long crcValue;
		try {
			crcValue = CrcCommand.calculateCRC16(file);
			infoln("\nCRC: " + file.getName() + " " + "0x" + Long.toHexString(crcValue));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 在发送压缩文件，在压缩之前获取ddr的内存大小，后续都需要参与计算，并进行压缩包的发送及传输
	 * 
	 * @throws ReceiveTimeOutException
	 * @throws IOException
	 */
	protected long getTempFileDivisionSize() throws IOException, ReceiveTimeOutException {
		// Chooses the unzip offset from the free DDR size. 0 free falls back to the split-file
		// size preference; a half above 32 MiB gives (free minus start address) / 2; a half below
		// 32 MiB gives the whole free size; a half of exactly 32 MiB gives 32 MiB. Example:
		// 0x10000000 free with start 0x1000000 gives 0x7800000.
		long ddrFreeSize = getDDRFreeSize();

		// The start address may carry a 0x prefix, which is stripped so the rest parses as base
		// 16.
		String ddrInitSize = getHexStartAddress();
		if (ddrInitSize.startsWith("0x")) {
			ddrInitSize = ddrInitSize.substring(ddrInitSize.indexOf("0x") + "0x".length());
		}

		long preferemcesSplitFileSize = HiToolUtils.getTftpSplitFileSize();
		if (ddrFreeSize == 0) {
			tempFileDivisionSize = preferemcesSplitFileSize;
		} else if ((ddrFreeSize / 2) > 33554432L) {
			// 减去起始地址，然后再除2
			tempFileDivisionSize = (ddrFreeSize - Long.parseLong(ddrInitSize, 16)) / 2;
		} else if ((ddrFreeSize / 2) < 33554432L) {
			tempFileDivisionSize = ddrFreeSize;
		} else {
			tempFileDivisionSize = 33554432L;
		}
		return tempFileDivisionSize;
	}

	/**
	 * Board configuration cached by the constructor; it is null when the worker was built without
	 * a burner.
	 */
	public BoardConfig getBoardConfig() {
		return boardConfig;
	}
}
