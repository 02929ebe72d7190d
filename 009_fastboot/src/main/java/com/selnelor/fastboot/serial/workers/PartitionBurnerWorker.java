/*
 * Burns a list of partitions to a board's flash, and erases the checked partitions or whole chips,
 * by sending text commands to the board and moving images over the transfer way held in the burn
 * context. burn picks a path by transfer way: compressed UART, the two I2C ways, USB without a
 * nude boot, or all other ways, including the JTAG ones. Each path first loads a boot onto the
 * board and reads version and block sizes, then hands each checked partition to burnPart. burnPart
 * cuts files larger than one piece into numbered temp files for burnLargeFile and sends smaller
 * ones whole through burnSmallFile. The first list entry is always handled as the boot partition,
 * and a last partition whose length is -1 is sized from the capacity the board reports. When
 * update-bootargs is on, the bootargs image is rewritten into a temp file whose partition text
 * matches the table, with a fresh CRC in its first four bytes.
 */
package com.selnelor.fastboot.serial.workers;

import com.selnelor.fastboot.Messages;
import com.selnelor.fastboot.analysis.TimeLogger;
import com.selnelor.fastboot.commands.EraseCommand;
import com.selnelor.fastboot.commands.I2cCommand;
import com.selnelor.fastboot.commands.MWCommand;
import com.selnelor.fastboot.commands.SFCommand;
import com.selnelor.fastboot.commands.UnZipCommand;
import com.selnelor.fastboot.commands.WriteCommand;
import com.selnelor.fastboot.jna.LibJTAGByJNA;
import com.selnelor.fastboot.model.ChipID;
import com.selnelor.fastboot.model.FileSystem;
import com.selnelor.fastboot.model.FlashType;
import com.selnelor.fastboot.model.PartitionItem;
import com.selnelor.fastboot.model.PlatformType;
import com.selnelor.fastboot.model.ToolType;
import com.selnelor.fastboot.model.TransferWay;
import com.selnelor.fastboot.model.config.PreferenceConfig;
import com.selnelor.fastboot.model.define.IBurner;
import com.selnelor.fastboot.model.devices.burners.AbstractBurner;
import com.selnelor.fastboot.model.devices.burners.CommonBurner;
import com.selnelor.fastboot.model.devices.burners.PartitionBurner;
import com.selnelor.fastboot.model.devices.unknown.UnknownDevice;
import com.selnelor.fastboot.model.event.EventType;
import com.selnelor.fastboot.model.receive.ReceiveTimeOutException;
import com.selnelor.fastboot.model.struct.XmodelParameter;
import com.selnelor.fastboot.preferences.FastbootPreferences;
import com.selnelor.fastboot.thirdparty.ZlibCRC32;
import com.selnelor.fastboot.utilitily.BufferedRandomAccessFile;
import com.selnelor.fastboot.utilitily.BytesUtils;
import com.selnelor.fastboot.utilitily.FileUtils;
import com.selnelor.fastboot.utilitily.GZipUtils;
import com.selnelor.fastboot.utilitily.HiToolUtils;
import com.selnelor.fastboot.utilitily.StringUtils;
import com.selnelor.fastboot.views.FastbootView;
import com.obvelin.selnelor.platform.api.statistics.HiToolStatistics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.osgi.util.NLS;

/**
 * 
 * Partition Burn Worker
 * 
 * 
 */
public class PartitionBurnerWorker extends AddressBurnerWorker {
	/* EMMC_TYPE_E */
	public enum EMMC_TYPE_E {
		/* no emmc support */
		NO_EMMC_TYPE,
		/* emmc with mbr */
		EMMC_HAVE_MBR_TYPE,
		/* emmc without mbr */
		EMMC_NO_MBR_TYPE,
		/* hi3716cv200 CA support emmc only */
		EMMC_HI3716CV200_CA_TYPE,
	};

	/**
	 * Holds the mtdparts text that burnPart last built for the bootargs partition. It stays null
	 * until a bootargs partition is burnt with update-bootargs on, and it is read and replaced
	 * only through the accessors at the end of the class.
	 */
	protected String tmpBootargsString;

	/**
	 * Static, so one value is shared by every worker in the JVM. getBootargsPartitionString and
	 * getEmmcBootargsPartitionString set it from the bootargs file length, and both replace
	 * methods read it as the end of the CRC range. The partition string must therefore be built
	 * before the bootargs file is rewritten.
	 */
	private static long bootargsFileLen = 0;

	/**
	 * Turns a byte start offset into a whole sector number for the eMMC and UFS capacity sums in
	 * getLastPartitionLen.
	 */
	protected static final int SECTOR_SIZE = 512;

	/**
	 * Static offset added to the DDR start address to form the unzip target used by burnLargeFile
	 * and burnSmallFile. Only burnByUart2Compress sets it, so it stays 0 until that path has run
	 * and then keeps its last value for every worker.
	 */
	private static long tempFileDivisionSize = 0;

	/**
	 * Progress ticks given to each partition. burn begins its task with checked count * 100, and
	 * each partition runs under a SubProgressMonitor of this size.
	 */
	protected static final int UIMONITOR_100 = 100;
	protected static final int UIMONITOR_50 = 50;
	/**
	 * Chunk size of 5 * 1024 * 1024 = 5,242,880 bytes used by fillDataToEmptyPart to write fill
	 * bytes in bounded pieces.
	 */
	protected static final int EMPTY_LEN = 5 * 1024 * 1024;

	public PartitionBurnerWorker(IBurner burner, ToolType toolType) {
		super(burner, toolType);
	}

	/**
	 * Entry point for a partition burn. It logs usage, starts fresh timers, sizes the progress
	 * task from the checked items, collects the flash types in use and hands off to
	 * burnByTransferWay. The finally block prints CRCs and closes the monitor even when an
	 * exception escapes.
	 */
	@SuppressWarnings("resource")
	public boolean burn(IProgressMonitor uimonitor, List<PartitionItem> parts) throws IOException, ReceiveTimeOutException {
		HiToolStatistics.INSTANCE.logUsage("HiBurn", "Burn Partition", "ChipName: " + burner.getBurnContext().getDeviceSetting().getName());
		HiToolStatistics.INSTANCE.logToolInUse("HiBurn");

		String version = getVersionInfo("Burn Partition");
		CallLibJTAGWorker.printDebugInfo(version);
		if (UnknownDevice.isOpenLightDebug()) {
			initLightState();
		}
		// New timers on each call, so the logs that printLog and burnLargeFile write cover only
		// this run.
		tftpTimeLogger = new TimeLogger();
		burnTimeLogger = new TimeLogger();
		long burnStartTime = 0l;
		/* Start timing */
		burnStartTime = System.currentTimeMillis();
		// The monitor must be set before getMonitor() is used on the next line, which resets its
		// event record to a BURN event.
		setProgressMonitor(uimonitor);
		getMonitor().getEvent().init(EventType.BURN);

		// Example: five items with three checked give 3 * 100 = 300 ticks for the main task.
		int selectedPartCount = 0;
		for (PartitionItem partitionItem : parts) {
			if (partitionItem.isChecked()) {
				selectedPartCount++;
			}
		}
		int totalWork = selectedPartCount * UIMONITOR_100;
		uimonitor.beginTask("Burn By Partition", totalWork);
		try {

			// Each distinct flash type among the checked items appears once, in first-seen order.
			// loadBlockSizes later uses this list to query only the types that are needed.
			ArrayList<FlashType> hasFlashTypes = new ArrayList<FlashType>();
			for (PartitionItem partitionItem : parts) {
				if (!partitionItem.isChecked()) {
					continue;
				}
				FlashType flashType = partitionItem.getFlashType();
				if (!hasFlashTypes.contains(flashType)) {
					hasFlashTypes.add(flashType);
				}
			}
			// Timing is printed only on a normal return. An exception skips printLog but still
			// runs the finally block.
			boolean result = burnByTransferWay(uimonitor, parts, selectedPartCount, hasFlashTypes);
			printLog(burnStartTime);
			return result;
		} finally {
			// Prints CRCs whether the burn succeeded, failed or threw, so the log always shows
			// which images were involved.
			printPartsCrcValue(parts);
			uimonitor.done();
		}

	}

	/**
	 * print CRC value by partitions
	 * @param parts
	 */
	private void printPartsCrcValue(List<PartitionItem> parts) {
		// A null list prints nothing. Unchecked items and items without a file are skipped one by
		// one.
		if (parts == null) {
			return;
		}
		for (PartitionItem partitionItem : parts) {
			if (!partitionItem.isChecked()) {
				continue;
			}
			File file = partitionItem.getFile();
			if (file == null) {
				continue;
			}
			printCrcValue(file);
		}
	}

	private boolean burnByTransferWay(IProgressMonitor uimonitor, List<PartitionItem> parts, int selectedPartCount, ArrayList<FlashType> hasFlashTypes) throws IOException, ReceiveTimeOutException {
		// Entry 0 is taken as the boot partition on every path, so the list must not be empty, or
		// get(0) throws IndexOutOfBoundsException.
		PartitionItem fastboot = parts.get(0);
		boolean result = true;
		TransferWay curTransferWay = getBurner().getBurnContext().getTransferWay();
		// Compressed UART burns every checked entry, boot included, through burnPart and then
		// resets the board on success.
		if (curTransferWay == TransferWay.Uart2Compress) {
			result = burnByUart2Compress(uimonitor, parts, hasFlashTypes, fastboot);
			if (!result) {
				return result;
			}
			String resetCommand = "reset";
			sendCommandNoReturnValue(resetCommand);
		} else if (curTransferWay == TransferWay.Usb2I2c || curTransferWay == TransferWay.I2CBootrom) {
			// These timers are created only on the I2C ways. burnNudeBoard checks them for null,
			// so on other ways it skips the I2C and flash timing.
			i2cTimeLogger = new TimeLogger();
			flashTimeLogger = new TimeLogger();
			resetTimeLogger = new TimeLogger();
			result = burnByI2c(uimonitor, parts, fastboot, result, hasFlashTypes, selectedPartCount);
			if (HiToolUtils.isDebugOn()) {
				getMonitor().println(i2cTimeLogger.exportLog("I2C transmission time"));
				getMonitor().println(flashTimeLogger.exportLog("Burning Flash of time"));
				getMonitor().println(resetTimeLogger.exportLog("Reset time"));
			}
			// No reset is sent here on the I2C ways, because burnByI2c and burnByUSB2I2C send
			// their own.
			if (!result) {
				return result;
			}
		} else if (curTransferWay == TransferWay.USBNonNude) {
			result = burnPartsByUSBNonNudeForNandOrSpi(uimonitor, parts, selectedPartCount, hasFlashTypes, fastboot);
			if (!result) {
				return result;
			}
			String resetCommand = "reset";
			sendCommandNoReturnValue(resetCommand);
		} else {
			result = burnByOtherTransferWay(uimonitor, parts, selectedPartCount, hasFlashTypes, fastboot);
			if (!result) {
				return result;
			}
			// For the three chip series named here, when the transfer way is one of the JTAG ways,
			// the closing reset is left out. Every other success on this branch ends with a reset.
			boolean isResetJtag = (FastbootView.isHi3231V530Series() || FastbootView.isHi3796MV200Series() || FastbootView.isHi3716MV410_CA_N_Series())
					&& (curTransferWay == TransferWay.JTAG || curTransferWay == TransferWay.JTAGAndNet || curTransferWay == TransferWay.JTAGAndSerial);
			if (!isResetJtag) {
				String resetCommand = "reset";
				sendCommandNoReturnValue(resetCommand);
			}
		}
		// Logged only once every branch has succeeded. Each failure returns earlier without this
		// message.
		infoln("Partition burnt completed!");
		return result;
	}
	
	/**
	 * burnByUart2Compress
	 * 
	 * @param uimonitor
	 * @param parts
	 * @param hasFlashTypes
	 * @param fastboot
	 * @return if successful return true; else return false
	 * @throws IOException, ReceiveTimeOutException
	 */
	protected boolean burnByUart2Compress(IProgressMonitor uimonitor, List<PartitionItem> parts, ArrayList<FlashType> hasFlashTypes, PartitionItem fastboot) throws IOException,
			ReceiveTimeOutException {
		boolean result;
		// The boot entry is highlighted, but on this path it is burnt by the loop below like any
		// other checked entry.
		getMonitor().highlight(fastboot);
		// burn boot
		uimonitor.setTaskName("Burn boot");
		// Burning the other partitions.
		uimonitor.setTaskName("Prepare to Burn");
		// Always passes bootLoaded=false, so a boot is downloaded into board RAM and the block
		// sizes are read whether or not the boot entry is checked.
		result = prepareToBurn(false, EventType.BURN, hasFlashTypes);
		if (!result) {
			returnError("Failed to Prepare for other partitions!");
			return false;
		}
		// Stored before any partition is sent, because burnLargeFile and burnSmallFile build the
		// unzip address from this static value.
		tempFileDivisionSize = getTempFileDivisionSize();
		uimonitor.setTaskName("Burning Partitions");
		int partsSize = parts.size();
		// Starts at index 0, unlike the other transfer ways, so a checked boot entry is written
		// through burnPart as well.
		for (int index = 0; index < partsSize; index++) {
			PartitionItem partitionItem = parts.get(index);
			boolean isBootargsNeedChanged = false;
			// Used here only to warn when the bootargs entry is unchecked. burnPart checks the
			// same preference again before it rewrites bootargs.
			if (!HiToolUtils.isCmdLine() && FastbootPreferences.isUpdateBootargsOn()) {
				isBootargsNeedChanged = true;
			}
			if (!partitionItem.isChecked()) {
				if (isBootargsNeedChanged) {
					if (partitionItem.getName().equalsIgnoreCase("bootargs")) {
						warningln("Bootargs partition has not been checked, so the automatic update bootargs is not successful!");
					}
				}
				continue;
			}
			// Points the TFTP download home at the item's file before its transfer. The helper is
			// inherited.
			switchTFTPDownloadHome(partitionItem.getFile());
			getMonitor().highlight(partitionItem);
			long partStart = partitionItem.getStart();
			long partLength = partitionItem.getLength();
			FlashType flashType = partitionItem.getFlashType();
			long startSector = partStart / SECTOR_SIZE;
			// Only the last entry may carry length -1. getLastPartitionLen stores the real length
			// in the item, so burnPart reads the resolved value; a return of -1 ends the whole
			// burn with false.
			if (index == partsSize - 1 && partLength == -1) {
				partLength = getLastPartitionLen(partitionItem, partStart, partLength, flashType, startSector);
				if (partLength == -1) {
					return false;
				}
			}
			// Each partition gets a fresh 100-tick sub-monitor, which fills the selected-count *
			// 100 budget set in burn.
			result = burnPart(new SubProgressMonitor(uimonitor, UIMONITOR_100, SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK), partitionItem, parts);
			if (!result) {
				return result;
			}
		}
		return result;
	}
	
	/**
	 * burnByI2c
	 * 
	 * @param uimonitor
	 * @param parts
	 * @param fastboot
	 * @param result
	 * @param hasFlashTypes
	 * @param selectedPartCount
	 * @return if successful return true; else return false
	 * @throws IOException, ReceiveTimeOutException
	 */
	protected boolean burnByI2c(IProgressMonitor uimonitor, List<PartitionItem> parts, PartitionItem fastboot, boolean result, ArrayList<FlashType> hasFlashTypes, int selectedPartCount)
			throws IOException, ReceiveTimeOutException {
		getMonitor().highlight(fastboot);
		// burn boot
		uimonitor.setTaskName("Burn boot");
		// Only I2C bootrom burns the boot here. On Usb2I2c this block is skipped and burnByUSB2I2C
		// starts at entry 0.
		if (burner.getBurnContext().getTransferWay() == TransferWay.I2CBootrom) {
			// Burning the other partitions.
			uimonitor.setTaskName("Prepare to Burn");
			if (fastboot.isChecked()) {
				getMonitor().highlight(fastboot);
				// burn boot
				uimonitor.setTaskName("Burn boot");
				// Passes null for the partition list, so the boot download in burnNudeBoard
				// receives no partition table.
				result = burnNudeBoard(new SubProgressMonitor(uimonitor, UIMONITOR_100, SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK), fastboot, hasFlashTypes, null, true);
				if (!result) {
					return false;
				}

				// When the boot is the only checked entry, the board is reset and the method
				// returns true without opening the I2C data channel.
				if (selectedPartCount == 1) {
					if (resetTimeLogger != null) {
						resetTimeLogger.logStart("Start send reset", 0);
					}
					String resetCommand = "reset";
					sendCommandNoReturnValue(resetCommand);
					infoln("Partition Burning completed!");
					uimonitor.done();
					if (resetTimeLogger != null) {
						resetTimeLogger.logEnd();
					}
					return true;
				}
				// Sends the reset for every chip except the series checked here. Those boards are
				// reset later, at the end of burnByUSB2I2C.
				if (!FastbootView.isHi3231Series()) {
					String resetCommand = "reset";
					sendCommandNoReturnValue(resetCommand);
				}
				// close the I2C channels at boot stage
				I2cCommand.I2cCloseChannel();
				infoln("\nI2C channels were closed successfully.");
				// Add delay. Due to the boot still start.
				long startTime = System.currentTimeMillis();
				// Spins on the clock for 5000 ms with an empty loop body, which gives the boot
				// time to start before the channel is opened again.
				while ((System.currentTimeMillis() - startTime) < 5000) {
				}
			} else if (FastbootView.isHi3231Series() || FastbootView.isHi3731V110()) {
				// Burning the other partitions.
				uimonitor.setTaskName("Prepare to Burn");
				// In this branch the boot entry is unchecked, so fastboot.isChecked() is false and
				// prepareToBurn downloads a boot first.
				result = prepareToBurn(fastboot.isChecked(), EventType.BURN, hasFlashTypes);
				if (!result) {
					returnError("Failed to Prepare for other partitions!");
					return false;
				}
				// close the I2C channels at boot stage
				I2cCommand.I2cCloseChannel();
				infoln("\nI2C channels were closed successfully.");
			}
			// Returns early when no entry after index 0 is checked, because the data channel below
			// would have nothing to send.
			if (isOnlyBurnBoot(parts, parts.size())) {
				return true;
			}
		}
		result = burnByUSB2I2C(uimonitor, parts);
		return result;
	}
	
	/**
	 * burnByUSB2I2C
	 * 
	 * @param uimonitor
	 * @param parts
	 * @return if successful return ture; else return false
	 * @throws IOException, ReceiveTimeOutException
	 */
	@SuppressWarnings("resource")
	private boolean burnByUSB2I2C(IProgressMonitor uimonitor, List<PartitionItem> parts) throws IOException, ReceiveTimeOutException {
		boolean result = true;
		int partsSize = parts.size();
		// Burning the other partitions.
		uimonitor.setTaskName("Burning Partitions");
		// Opening fails with false and no message of its own here. The caller only sees the false
		// result.
		if (!I2cCommand.I2cOpenChannel()) {
			return false;
		}
		infoln("\nI2C channels open success, the bit rate is " + I2cCommand.getBaudRate() + ", device address is 0x" + Integer.toHexString(I2cCommand.getDeviceAddress()));
		// Burning the other partitions.
		uimonitor.setTaskName("Burning Partitions");
		// Rejects a checked last entry of length -1 whose size cannot be settled, before any data
		// is sent.
		result = getLastPartitionLen(parts, partsSize);
		if (!result) {
			return result;
		}
		int waitWriteTimeout = 0;
		// Delay read from preferences and passed to every status poll and to the final status
		// check.
		int i2cDelay = FastbootPreferences.getInt("selnelor.fastboot.i2c.delay");
		uimonitor.setTaskName("Burning Partitions");
		// I2C bootrom has already burnt entry 0 in burnByI2c, so it starts at 1. Usb2I2c sends
		// entry 0 as data too.
		int startIndex = 1;
		if (burner.getBurnContext().getTransferWay() == TransferWay.Usb2I2c) {
			startIndex = 0;
		}
		for (int index = startIndex; index < partsSize; index++) {
			// Cancel is checked once per partition. A true from handleCancel closes the channel
			// and stops the burn with false.
			if (uimonitor.isCanceled()) {
				boolean handleCancel = handleCancel();
				if (handleCancel) {
					closeI2cAndDeleteTempFile(null, null);
					return false;
				}
			}
			PartitionItem partitionItem = parts.get(index);
			getMonitor().highlight(partitionItem);
			File f = partitionItem.getFile();
			if (!partitionItem.isChecked()) {
				continue;
			}
			// True when the file is null or missing. Such an entry is skipped with a warning and
			// does not fail the burn.
			boolean fileVaild = (f == null || !f.exists());
			if (fileVaild) {
				printWarnToPartition(index, partitionItem);
				continue;
			} else {

				SubProgressMonitor subProgressMonitor = new SubProgressMonitor(uimonitor, UIMONITOR_100, SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK);
				long partStart = partitionItem.getStart();
				String name = partitionItem.getName();

				// Copy file to build a tool directory
				File partFile = copyComFileToHiToolPath(uimonitor, f);
				// The image is copied into the tool's own folder first, so the compressed temp
				// file is written there and not next to the source.
				if (partFile == null) {
					return false;
				}
				// Compressed with zlib format, if the temporary file exists, will be covered
				File compressFile = GZipUtils.compress(uimonitor, partFile, false, true);
				// A null from compress is reported as low disk space naming the copied file, and
				// the burn stops.
				if (compressFile == null) {
					returnError(NLS.bind(Messages.ERROR_INFO_DISK_SPACE_LOW, partFile));
					return false;
				}
				long compressFileLen = compressFile.length();
				BufferedRandomAccessFile inFile = null;
				try {
					// Opened for reading only. The finally block closes it on every exit,
					// including the early returns and the catch.
					inFile = new BufferedRandomAccessFile(compressFile, "r");
					// send UPGRADE START command
					result = I2cCommand.sendUpgradeStart((int) compressFileLen, true);
					if (!result) {
						closeI2cAndDeleteTempFile(compressFile, partFile);
						return result;
					}
					// Streams the compressed bytes as numbered packets. It closes the channel
					// itself when it fails, and this method repeats the close.
					result = sendUpgradeRun(uimonitor, result, i2cDelay, subProgressMonitor, partStart, name, partFile, compressFile, compressFileLen, inFile);
					if (!result) {
						closeI2cAndDeleteTempFile(compressFile, partFile);
						return result;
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
				// Printed here because sendUpgradeRun never prints the 100% line itself.
				receivedln(" ---- 100%");
				ChipID chipID = partitionItem.getChipID();
				// The start offset is narrowed to int here, so only offsets below 2^31 arrive
				// intact. The chip ID tells the board which chip to write.
				result = I2cCommand.sendUpgradeFinish((int) partStart, chipID);
				if (!result) {
					closeI2cAndDeleteTempFile(compressFile, partFile);
					return result;
				}
				// The board is polled for the write result for up to this timeout, using the same
				// per-poll delay as during streaming.
				waitWriteTimeout = FastbootPreferences.getI2cTimeout();
				result = checkUpgradeStatus(f, waitWriteTimeout, i2cDelay);
				if (!result) {
					closeI2cAndDeleteTempFile(compressFile, partFile);
					return result;
				}
				// Delete temporary files, without waiting for JVM to recycle
				FileUtils.deleteFile(compressFile);
				// Both temp files are removed after a successful partition, so each partition's
				// copy and compressed file exist only while it is sent.
				FileUtils.deleteFile(partFile);
			}
		}
		// Passing nulls closes the channel without deleting files, since each partition has
		// already removed its own.
		closeI2cAndDeleteTempFile(null, null);

		// BURN BOOT use channel boot.
		if (FastbootView.isHi3231Series() && burner.getBurnContext().getTransferWay() == TransferWay.I2CBootrom) {
			I2cCommand.I2cCloseChannel();
			infoln("\nI2C channels were closed successfully.");
			// Reopens at device address 0x34 only to deliver the reset. The reset is sent whether
			// or not the reopen succeeded.
			if (I2cCommand.I2cOpenChannelForBootrom(0x34, getMonitor())) {
				infoln("\nI2C channels open success, the bit rate is " + I2cCommand.getBaudRate() + ", device address is 0x" + Integer.toHexString(0x34));
			}
			String resetCommand = "reset";
			sendCommandNoReturnValue(resetCommand);
		}

		return result;
	}
	
	/**
	 * sendUpgradeRun
	 * 
	 * @param uimonitor
	 * @param result
	 * @param i2cDelay
	 * @param subProgressMonitor
	 * @param partStart
	 * @param name
	 * @param partFile
	 * @param compressFile
	 * @param compressFileLen
	 * @param inFile
	 * @return if successful return ture; else return false
	 * @throws IOException
	 */
	private boolean sendUpgradeRun(IProgressMonitor uimonitor, boolean result, int i2cDelay, SubProgressMonitor subProgressMonitor, long partStart, String name, File partFile, File compressFile,
			long compressFileLen, BufferedRandomAccessFile inFile) throws IOException {
		// each I2C upgrade packet carries 124 bytes of data
		int dataCount = (int) ((compressFileLen + 124 - 1) / 124);
		// Example: 300 compressed bytes give dataCount (300 + 123) / 124 = 3 packets and dataSpace
		// 300 % 124 = 52, so the packets carry 124, 124 and 52 bytes. A length of 248 gives 2
		// packets and dataSpace 0.
		int dataSpace = (int) compressFileLen % 124;

		printI2cLog(uimonitor, subProgressMonitor, partStart, name, compressFile, compressFileLen, dataCount);

		int totalOffset = 0;
		double rateLast = 0;
		int total = (int) compressFileLen;

		// One buffer is reused for every full packet, and each packet is sent as the whole
		// 124-byte array.
		byte[] data = new byte[124];
		int upgradeIndex = 0;
		if (dataCount != 0) {
			for (int j = 0; j < dataCount; j++) {
				int len = 0;
				boolean cancel;
				if (uimonitor.isCanceled()) {
					cancel = handleCancel();
					if (cancel) {
						closeI2cAndDeleteTempFile(compressFile, partFile);
						return false;
					}
				}
				// Only the last packet can be short. It is read into a new array, so its unused
				// tail bytes are zero and not left over from the packet before.
				if (j == dataCount - 1) {
					if (dataSpace == 0) {
						len = 124;
					} else {
						len = dataSpace;
						data = new byte[124];
					}
				} else {
					len = 124;
				}
				// A short read fails the partition at once, without closing the channel or
				// deleting the temp files.
				int read = inFile.read(data, 0, len);
				if (read != len) {
					return false;
				}
				// Packet numbers run 0 to 255 and then wrap to 0, so on the 257th packet the index
				// starts over.
				if (upgradeIndex == 256) {
					upgradeIndex = 0;
				}
				result = I2cCommand.sendUpgradeRun(upgradeIndex, data);
				if (!result) {
					closeI2cAndDeleteTempFile(compressFile, partFile);
					return result;
				}

				// Every tenth packet (index 10, 20, ..., 250) is followed by a status query, and
				// -1 aborts the burn. Index 0, including after a wrap, is never polled.
				if (upgradeIndex != 0 && upgradeIndex % 10 == 0) {
					int status = I2cCommand.sendGetUpgradeStatus(i2cDelay, monitor);
					if (status == -1) {
						closeI2cAndDeleteTempFile(compressFile, partFile);
						returnError(Messages.PartitionBurnerWork_I2c_Upgrade_Fail);
						return false;
					}
				}
				upgradeIndex += 1;
				totalOffset += len;
				received("#");
				// Example for 300 bytes: after packet 1 the rate is 41.3, printed as 41%; after
				// packet 2 it is 82.6, printed as 82%; after packet 3 it is 100, which is left for
				// the caller to print.
				double temp = (double) totalOffset * 100 / (double) total;
				boolean needPrint = temp - rateLast >= 1f && (int) temp != 100;
				if (needPrint) {
					receivedln(" ---- " + (int) temp + "%");
					rateLast = temp;
				}
				// One tick per packet, which matches the dataCount ticks that printI2cLog begins.
				subProgressMonitor.worked(1);
			}
		} else {
			// Reached only for an empty compressed file. It still sends one packet and succeeds
			// only when the read returns exactly 124 bytes.
			int read = inFile.read(data, 0, data.length);
			if (read != data.length) {
				return false;
			}
			result = I2cCommand.sendUpgradeRun(upgradeIndex, data);
			if (!result) {
				closeI2cAndDeleteTempFile(compressFile, partFile);
				return result;
			}
			upgradeIndex += 1;
		}
		return result;
	}
	
	/**
	 * printI2cLog
	 * 
	 * @param uimonitor
	 * @param subProgressMonitor
	 * @param partStart
	 * @param name
	 * @param compressFile
	 * @param compressFileLen
	 * @param dataCount
	 */
	private void printI2cLog(IProgressMonitor uimonitor, SubProgressMonitor subProgressMonitor, long partStart, String name, File compressFile, long compressFileLen, int dataCount) {
		// Must run before the packet loop, because it begins the sub-monitor with dataCount ticks
		// and the loop calls worked(1) once per packet.
		uimonitor.setTaskName("Downloading File");
		// add sub task for fine progress monitor
		subProgressMonitor.beginTask("Burn the " + name, dataCount);
		subProgressMonitor.setTaskName("Downloading File");

		infoln("\n[Download File by I2c]");
		infoln("file = " + compressFile.getAbsolutePath());
		infoln("address = " + partStart);
		infoln("fileLength = " + compressFileLen);
	}
	
	/**
	 * printWarnToPartition
	 * 
	 * @param index
	 * @param partitionItem
	 */
	private void printWarnToPartition(int index, PartitionItem partitionItem) {
		int lineNumber;
		if (partitionItem.getName() != null) {
			warningln(NLS.bind(Messages.PartitionBurnerWork_I2c_Not_Exist, partitionItem.getName()));
		} else {
			lineNumber = index + 1;
			warningln(NLS.bind(Messages.PartitionBurnerWork_I2c_Not_Exist, "The Line " + lineNumber + " file"));
		}
	}
	
	/**
	 * getLastPartitionLen
	 * 
	 * @param parts
	 * @param partsSize
	 * @return if successful return ture; else return false
	 */
	private boolean getLastPartitionLen(List<PartitionItem> parts, int partsSize) {
		// Looks only at the last entry. An unchecked last entry, or one with a real length,
		// passes. A length of -1 fails only when checkLastPartition also rejects it, and then the
		// I2C channel is closed.
		PartitionItem lastPartitionItem = parts.get(partsSize - 1);
		if (lastPartitionItem.isChecked()) {
			long lastPartitionLen = lastPartitionItem.getLength();
			if ((lastPartitionLen == -1) && !checkLastPartition(parts)) {
				returnError(Messages.PartitionBurnerWork_GetLastPartitionLen_Fail);
				closeI2cAndDeleteTempFile(null, null);
				return false;
			}
		}
		return true;
	}
	
	/**
	 * isOnlyBurnBoot
	 * 
	 * @param parts
	 * @param partsSize
	 * @return if successful return ture; else return false
	 */
	private boolean isOnlyBurnBoot(List<PartitionItem> parts, int partsSize) {
		// Scans from index 1, so the boot entry's own check is ignored. Each visited item is
		// highlighted, which moves the view up to the first checked one.
		boolean onlyBootChecked = true;
		for (int index = 1; index < partsSize; index++) {
			PartitionItem partitionItem = parts.get(index);
			getMonitor().highlight(partitionItem);
			if (partitionItem.isChecked()) {
				onlyBootChecked = false;
				break;
			}
		}
		if (onlyBootChecked) {
			return true;
		}
		return false;
	}
	
	/**
	 * burnByOtherTransferWay
	 * 
	 * @param uimonitor
	 * @param parts
	 * @param selectedPartCount
	 * @param hasFlashTypes
	 * @param fastboot
	 * @return if successful return ture; else return false
	 * @throws IOException, ReceiveTimeOutException
	 */
	private boolean burnByOtherTransferWay(IProgressMonitor uimonitor, List<PartitionItem> parts, int selectedPartCount, ArrayList<FlashType> hasFlashTypes, PartitionItem fastboot)
			throws IOException, ReceiveTimeOutException {
		// A single 100-tick sub-monitor is made for the whole method and passed to the boot burn
		// and to every burnPart call below.
		SubProgressMonitor subProgressMonitor = new SubProgressMonitor(uimonitor, UIMONITOR_100, SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK);
		// The CallLibJTAGWorker is built for its constructor only; the reference is not kept.
		new CallLibJTAGWorker(frameSetting, burner, subProgressMonitor, toolType);
		// On the JTAG ways the native library's print and cancel callbacks are registered, so its
		// output and cancel checks go through CallLibJTAGWorker.
		if (HiToolUtils.isJTagTransferMode(getBurner().getBurnContext().getTransferWay())) {
			LibJTAGByJNA.instance.jtag_RegisterPrint(CallLibJTAGWorker.JTAGPRINTINFOCALLBACK);
			LibJTAGByJNA.instance.jtag_RegisterCancel(CallLibJTAGWorker.CANCELCALLBACK);
		}
		if (fastboot.isChecked()) {
			getMonitor().highlight(fastboot);
			uimonitor.setTaskName("Burn boot");
			boolean result = burnNudeBoard(subProgressMonitor, fastboot, hasFlashTypes, parts, true);
			if (!result) {
				return false;
			}

			// When the boot is the only checked entry, burning it completes the job. The caller
			// still sends its reset afterwards.
			if (selectedPartCount == 1) {
				infoln("Partition Burning completed!");
				uimonitor.done();
				return true;
			}
		}
		// Burning the other partitions.
		uimonitor.setTaskName("Prepare to Burn");
		
		// Passing fastboot.isChecked() skips a second boot download when burnNudeBoard has just
		// loaded one, so only network setup runs. With the boot unchecked, a boot is downloaded
		// here.
		boolean result = prepareToBurn(fastboot.isChecked(), EventType.BURN, hasFlashTypes);
		if (!result) {
			returnError("Failed to Prepare for other partitions!");
			return false;
		}
		// Burning the other partitions.
		uimonitor.setTaskName("Burning Partitions");
		int partsSize = parts.size();
		// Starts at 1 because entry 0 was handled above as the boot.
		for (int index = 1; index < partsSize; index++) {
			PartitionItem partitionItem = parts.get(index);

			boolean isBootargsNeedChanged = false;
			if (!HiToolUtils.isCmdLine() && FastbootPreferences.isUpdateBootargsOn()) {
				isBootargsNeedChanged = true;
			}
			if (!partitionItem.isChecked()) {
				if (isBootargsNeedChanged) {
					if (partitionItem.getName().equalsIgnoreCase("bootargs")) {
						warningln("Bootargs partition has not been checked, so the automatic update bootargs is not successful!");
					}
				}
				continue;
			}
			switchTFTPDownloadHome(partitionItem.getFile());
			getMonitor().highlight(partitionItem);

			long partStart = partitionItem.getStart();
			long partLength = partitionItem.getLength();
			FlashType flashType = partitionItem.getFlashType();
			long startSector = partStart / SECTOR_SIZE;
			// Only the last entry may have length -1. Its resolved length is written back into the
			// item before burnPart reads it.
			if (index == partsSize - 1 && partLength == -1) {
				partLength = getLastPartitionLen(partitionItem, partStart, partLength, flashType, startSector);
				if (partLength == -1) {
					return false;
				}
			}
			result = burnPart(subProgressMonitor, partitionItem, parts);
			if (!result) {
				return result;
			}
		}
		return result;
	}
	
	/**
	 * burnEachPartForNandOrSpi
	 * 
	 * @param uimonitor
	 * @param parts
	 * @param index
	 * @return if successful return ture; else return false
	 * @throws IOException, ReceiveTimeOutException
	 */
	protected boolean burnEachPartForNandOrSpi(IProgressMonitor uimonitor, List<PartitionItem> parts, int index) throws IOException, ReceiveTimeOutException {
		// Burns the single entry at index, under the same rules as the loops elsewhere in this
		// class. An unchecked entry returns true, so skipping counts as success for the caller.
		boolean result = false;
		int partsSize = parts.size();
		PartitionItem partitionItem = parts.get(index);

		boolean isBootargsNeedChanged = false;
		if (!HiToolUtils.isCmdLine() && FastbootPreferences.isUpdateBootargsOn()) {
			isBootargsNeedChanged = true;
		}
		if (!partitionItem.isChecked()) {
			if (isBootargsNeedChanged) {
				if (partitionItem.getName().equalsIgnoreCase("bootargs")) {
					warningln("Bootargs partition has not been checked, so the automatic update bootargs is not successful!");
				}
			}
			return true;
		}
		switchTFTPDownloadHome(partitionItem.getFile());
		getMonitor().highlight(partitionItem);

		long partStart = partitionItem.getStart();
		long partLength = partitionItem.getLength();
		FlashType flashType = partitionItem.getFlashType();
		long startSector = partStart / SECTOR_SIZE;
		// index is compared with the list's last position, so only a last entry of length -1 has
		// its size taken from the board.
		if (index == partsSize - 1 && partLength == -1) {
			partLength = getLastPartitionLen(partitionItem, partStart, partLength, flashType, startSector);
			if (partLength == -1) {
				return false;
			}
		}
		result = burnPart(new SubProgressMonitor(uimonitor, UIMONITOR_100, SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK), partitionItem, parts);
		return result;
	}

	
	/**
	 * burnPartsByUSBNonNudeForNandOrSpi
	 * 
	 * @param uimonitor
	 * @param parts
	 * @return if successful return ture; else return false
	 * @throws IOException, ReceiveTimeOutException
	 */
	private boolean burnPartsByUSBNonNudeForNandOrSpi(IProgressMonitor uimonitor, List<PartitionItem> parts, int selectedPartCount, ArrayList<FlashType> hasFlashTypes, PartitionItem fastboot)
			throws IOException, ReceiveTimeOutException {
		// The board is brought up through bootromByNonNude first. Every later step needs that
		// link, so a failure ends the burn at once.
		boolean result = false;
		result = bootromByNonNude(uimonitor);
		if (!result)
			return false;
		if (fastboot.isChecked()) {
			// A checked boot is downloaded over USB and then burnt to flash by
			// burnbootByUSBNonNude, which also loads the version info and block sizes.
			result = downloadBootByUSB(uimonitor, fastboot.getFile());
			if (!result)
				return false;
			/* Burn boot */
			result = burnbootByUSBNonNude(new SubProgressMonitor(uimonitor, UIMONITOR_100, SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK), selectedPartCount, hasFlashTypes, fastboot);
			if (!result)
				return false;

		} else {
			// for compatible old version of Boot.
			if (loadVersionInfo()) {
				// With the boot unchecked, version info and block sizes are still needed before
				// burnPart. A CA platform goes on with only a warning when the version cannot be
				// read; other platforms fail.
				loadBlockSizes(hasFlashTypes, fastboot.getChipID(), false);
			} else {
				if (burner.getBurnContext().getPlatformType() != PlatformType.CA) {
					returnError("Failed to load version info!");
					return false;
				} else {
					loadBlockSizes(hasFlashTypes, fastboot.getChipID(), false);
					warningln("Warning: Failed to load version info!");
				}
			}
		}
		uimonitor.setTaskName("Burning Partitions");
		int partsSize = parts.size();
		// Starts at 1 because the boot entry is handled above. Unlike the other loops, this one
		// does not switch the TFTP home before burnPart.
		for (int index = 1; index < partsSize; index++) {
			PartitionItem partitionItem = parts.get(index);
			boolean isBootargsNeedChanged = false;

			if (!HiToolUtils.isCmdLine() && FastbootPreferences.isUpdateBootargsOn()) {
				isBootargsNeedChanged = true;
			}
			if (!partitionItem.isChecked()) {
				if (isBootargsNeedChanged) {
					if (partitionItem.getName().equalsIgnoreCase("bootargs")) {
						warningln("Bootargs partition has not been checked, so the automatic update bootargs is not successful!");
					}
				}
				continue;
			}

			getMonitor().highlight(partitionItem);

			long partStart = partitionItem.getStart();
			long partLength = partitionItem.getLength();
			FlashType flashType = partitionItem.getFlashType();
			long startSector = partStart / SECTOR_SIZE;
			if (index == partsSize - 1 && partLength == -1) {
				partLength = getLastPartitionLen(partitionItem, partStart, partLength, flashType, startSector);
				if (partLength == -1) {
					return false;
				}
			}
			result = burnPart(new SubProgressMonitor(uimonitor, UIMONITOR_100, SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK), partitionItem, parts);
			if (!result) {
				return result;
			}
		}
		return result;
	}
	
	/**
	 * burnbootForNandOrSpi
	 * 
	 * @param uimonitor
	 * @param parts
	 * @param selectedPartCount
	 * @param hasFlashTypes
	 * @param fastboot
	 * @param curTransferWay
	 * @return if successful return ture; else return false
	 * @throws IOException, ReceiveTimeOutException
	 */
	protected boolean burnbootForNandOrSpi(IProgressMonitor uimonitor, List<PartitionItem> parts, int selectedPartCount, ArrayList<FlashType> hasFlashTypes, PartitionItem fastboot,
			TransferWay curTransferWay) throws IOException, ReceiveTimeOutException {
		// Runs only the boot and setup stage for the given transfer way. No entry after the boot
		// is burnt in this method.
		boolean result = false;
		if (curTransferWay == TransferWay.USBNonNude) {

			result = bootromByNonNude(uimonitor);
			if (!result)
				return false;

			if (fastboot.isChecked()) {
				result = downloadBootByUSB(uimonitor, fastboot.getFile());
				if (!result)
					return false;
				/* Burn boot */
				result = burnbootByUSBNonNude(new SubProgressMonitor(uimonitor, UIMONITOR_100, SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK), selectedPartCount, hasFlashTypes, fastboot);
				if (!result)
					return false;

			} else {
				// for compatible old version of Boot.
				if (loadVersionInfo()) {
					loadBlockSizes(hasFlashTypes, fastboot.getChipID(), false);
				} else {
					if (burner.getBurnContext().getPlatformType() != PlatformType.CA) {
						returnError("Failed to load version info!");
						return false;
					} else {
						loadBlockSizes(hasFlashTypes, fastboot.getChipID(), false);
						warningln("Warning: Failed to load version info!");
					}
				}
			}

		} else {
			if (fastboot.isChecked()) {
				getMonitor().highlight(fastboot);
				// burn boot
				uimonitor.setTaskName("Burn boot");
				result = burnNudeBoard(new SubProgressMonitor(uimonitor, UIMONITOR_100, SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK), fastboot, hasFlashTypes, parts, true);
				if (!result) {
					return false;
				}

				// When the boot is the only checked entry, the job is marked done and true is
				// returned before prepareToBurn runs.
				if (selectedPartCount == 1) {
					infoln("Partition Burning completed!");
					uimonitor.done();
					return true;
				}
			}
			// Burning the other partitions.
			uimonitor.setTaskName("Prepare to Burn");

			result = prepareToBurn(fastboot.isChecked(), EventType.BURN, hasFlashTypes);
			if (!result) {
				returnError("Failed to Prepare for other partitions!");
				return false;
			}
		}

		// On USBNonNude with the boot unchecked, the result is the true from bootromByNonNude.
		// Otherwise it is the result of the last step that ran.
		return result;
	}

	/**
	 * burnbootByUSBNonNude
	 * 
	 * @param subProgressMonitor
	 * @param selectedPartCount
	 * @param hasFlashTypes
	 * @param fastboot
	 * @return if successful return ture; else return false
	 * @throws IOException, ReceiveTimeOutException
	 */
	private boolean burnbootByUSBNonNude(SubProgressMonitor subProgressMonitor, int selectedPartCount, ArrayList<FlashType> hasFlashTypes, PartitionItem fastboot) throws ReceiveTimeOutException,
			IOException {
		// The task name below is set on the uimonitor field, not on the sub-monitor passed in.
		getMonitor().highlight(fastboot);
		// burn boot
		uimonitor.setTaskName("Burn boot");

		FlashType flashType = fastboot.getFlashType();
		subProgressMonitor.setTaskName("Loading Version Info");
		// Once the version is known, the boot mode the board reports must match the boot entry's
		// flash type, or the burn stops with a mode error.
		if (loadVersionInfo()) {
			// if version info is loaded, controller mode will be checked
			FlashType bootMode = loadBootMode();
			if (bootMode != null) {
				if (flashType != bootMode) {
					returnError(NLS.bind(Messages.ERROR_INFO_Invalid_Mode_And_RealMode, bootMode.name()));
					return false;
				}
			}
			subProgressMonitor.worked(5);
			subProgressMonitor.setTaskName("Loading Block Size");
			loadBlockSizes(hasFlashTypes, fastboot.getChipID(), false);
			subProgressMonitor.worked(5);

		} else {
			// for compatible old version of Boot.
			if (burner.getBurnContext().getPlatformType() != PlatformType.CA) {
				returnError("Failed to load version info!");
				return false;
			} else {
				subProgressMonitor.worked(5);

				subProgressMonitor.setTaskName("Loading Block Size");
				loadBlockSizes(hasFlashTypes, fastboot.getChipID(), false);
				subProgressMonitor.worked(5);
				warningln("Warning: Failed to load version info!");
			}
		}
		long uLength = fastboot.getLength();

		// SPI lengths are checked against the SPI block size first, and the check is skipped when
		// that size is 0. The general check further down applies the same rule again with the
		// chosen block size.
		if ((FlashType.spi == flashType) && (0 != getSpiBlockSize()) && (uLength % getSpiBlockSize() != 0)) {
			String error = "Please check partition length of '" + fastboot.getName() + "'!" + "(" + "should be " + getSpiBlockSize() + " * n)";
			returnError(error);
			return false;
		}

		// SPI uses its own block size. Every other type uses the NAND block size, or the page size
		// when the board reports page mode.
		long blockSize = 0;
		if (FlashType.spi == flashType) {
			blockSize = getSpiBlockSize();
		} else {
			blockSize = getNandBlockSize();
			if (isPage()) {
				blockSize = getPageSize();
			}
		}

		if (0 == blockSize) {
			returnError("Invalid " + flashType.name() + " flash block size!");
			return false;
		}
		if (uLength % blockSize != 0) {
			String error = "Please check partition length of '" + fastboot.getName() + "'!" + "(" + "should be " + blockSize + " * n)";
			returnError(error);
			return false;

		}
		// The write length is rounded up to whole blocks. Example: 500000 bytes with 65536-byte
		// blocks gives 500000 / 65536 = 7, plus 1, so 8 * 65536 = 524288.
		long fileSize = fastboot.getFile().length();
		long writeLength = 0;
		if (fileSize % blockSize != 0) {
			writeLength = ((fileSize / blockSize) + 1) * blockSize;
		} else {
			writeLength = fileSize;
		}
		// The partition length erases the area and the rounded write length writes it. Both are
		// sent as hex strings without a prefix.
		if (!bootBurn(new SubProgressMonitor(subProgressMonitor, 15, SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK), flashType, Long.toHexString(uLength), Long.toHexString(writeLength),
				fastboot.getChipID())) {
			returnError("Failed to burn fastboot partition!");
			return false;
		}
		// Both branches return true. The single-entry case also logs completion and closes the
		// main monitor.
		if (selectedPartCount == 1) {
			infoln("Partition Burning completed!");
			uimonitor.done();
			return true;
		}
		return true;
	}

	/**
	 * @param bootLoaded
	 *            whether boot has download, true if downloaded.
	 */
	public boolean prepareToBurn(boolean bootLoaded, EventType eventType, ArrayList<FlashType> hasFlashTypes) throws IOException, ReceiveTimeOutException {

		boolean result = true;
		// Skipped when a boot is already running, in which case only network setup may remain.
		if (!bootLoaded) {
			// Devices that support burning by the boot ROM library always get the programmer file.
			// Otherwise NonCA platforms download the boot and all others download the programmer
			// file.
			if (((UnknownDevice) burner.getBurnContext().getDeviceSetting()).isSupportBurnByLibBootrom()) {
				if (!programmerDownload(null, ((AbstractBurner) burner).getProgrammerFile())) {
					returnError("Failed to download fastboot!");
					return false;
				}
			} else {
				if (burner.getBurnContext().getPlatformType() == PlatformType.NonCA) {
					result = bootDownload(null);
				} else {
					result = programmerDownload(null, ((AbstractBurner) burner).getProgrammerFile());
				}
				if (!result) {
					returnError("Failed to Download Boot!");
					return false;
				}
			}

			// Block sizes are loaded for chip0 only. On a CA platform a missing version gives a
			// warning and the sizes are still loaded.
			if (loadVersionInfo()) {
				// if version info is loaded, controller mode will be checked
				loadBlockSizes(hasFlashTypes, ChipID.chip0, false);
			} else {
				// for compatible old version of Boot.
				if (burner.getBurnContext().getPlatformType() != PlatformType.CA) {
					returnError("Failed to load version info!");
					return false;
				} else {
					loadBlockSizes(hasFlashTypes, ChipID.chip0, false);
					warningln("Warning: Failed to load version info!");
				}
			}

		}
		// Network setup runs only for burn and upload events, so an erase never sets up the
		// network. A failed boot step has already returned, so result is true when this line is
		// reached.
		if ((EventType.BURN == eventType) || (EventType.UPLOAD == eventType)) {
			TransferWay transferWay = burner.getBurnContext().getTransferWay();
			if (isNeedSetupNet(transferWay)) {
				// When the transfer way needs the network, the result of setupNetwork decides the
				// return value.
				if (result && setupNetwork(transferWay)) {
					return true;
				} else {
					return false;
				}
			}
		}
		return result;
	}

	/**
	 * Burn Nude Board, download fastboot & update bootargs if needed
	 * @param subProgressMonitor
	 * @param fastboot
	 * @param hasFlashTypes
	 * @param parts
	 * @param isFastboot
	 * @return if successful return true; else return false
	 * @throws IOException, ReceiveTimeOutException
	 */
	public boolean burnNudeBoard(SubProgressMonitor subProgressMonitor, PartitionItem fastboot, ArrayList<FlashType> hasFlashTypes, List<PartitionItem> parts,
			boolean isFastboot) throws IOException, ReceiveTimeOutException {
		try {
			// The 100 ticks are split as 75 for the download, 5 for the version info, 5 for the
			// block sizes and 15 for bootBurn.
			subProgressMonitor.beginTask("", 100);
			subProgressMonitor.setTaskName("Downloading Boot");
			// The I2C timer exists only on the I2C ways. It measures from here to the end of
			// block-size loading, not only the download itself.
			if ((i2cTimeLogger != null) && (fastboot.getFile() != null)) {
				i2cTimeLogger.logStart("Download boot via I2C", fastboot.getFile().length());
			}
			// The boot's flash type is stored before the download, since it decides the early exit
			// below.
			setFlashType(fastboot.getFlashType());
			String bootPath = fastboot.getFile().getPath();
			// Picks how the boot is loaded into RAM, as in prepareToBurn, but with the boot path
			// and partition list passed on. Each failure logs both the boot-not-running message
			// and the download failure.
			if (((UnknownDevice) burner.getBurnContext().getDeviceSetting()).isSupportBurnByLibBootrom()) {
				if (!programmerDownload(new SubProgressMonitor(subProgressMonitor, 75, SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK), bootPath, ((AbstractBurner) burner).getProgrammerFile(), parts)) {
					returnError(Messages.SERAIL_PORT_BOOT_NOT_RUN);
					returnError("Failed to download fastboot!");
					return false;
				}
			} else {
				if (burner.getBurnContext().getPlatformType() == PlatformType.NonCA) {
					if (!bootDownload(new SubProgressMonitor(subProgressMonitor, 75, SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK), bootPath)) {
						returnError(Messages.SERAIL_PORT_BOOT_NOT_RUN);
						returnError("Failed to download fastboot!");
						return false;
					}
				} else {
					if (!programmerDownload(new SubProgressMonitor(subProgressMonitor, 75, SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK), bootPath, ((AbstractBurner) burner).getProgrammerFile(), parts)) {
						returnError(Messages.SERAIL_PORT_BOOT_NOT_RUN);
						returnError("Failed to download fastboot!");
						return false;
					}
				}
			}
			
			// Hi3518 burn way.
			if (this.getFlashType() == DDR && FastbootView.isHi3518EV300Series()) {
				return true;
			}
			boolean result = false;
			uimonitor.setTaskName("Check SBL");
			// The SBL step runs after the boot download and before version loading, and a false
			// result ends the boot burn.
			result = burnSBL(uimonitor, parts, ((AbstractBurner) burner).getProgrammerFile());
			if (!result) {
				return result;
			}
			FlashType flashType = fastboot.getFlashType();
			subProgressMonitor.setTaskName("Loading Version Info");
			if (loadVersionInfo()) {
				// if version info is loaded, controller mode will be checked
				FlashType bootMode = loadBootMode();
				if (bootMode != null) {
					if (flashType != bootMode) {
						returnError(NLS.bind(Messages.ERROR_INFO_Invalid_Mode_And_RealMode, bootMode.name()));
						return false;
					}
				}
				subProgressMonitor.worked(5);

				subProgressMonitor.setTaskName("Loading Block Size");

				// isFastboot is passed through so loadBlockSizes can size the boot case on its
				// own.
				loadBlockSizes(hasFlashTypes, fastboot.getChipID(), isFastboot);
				subProgressMonitor.worked(5);
			} else {
				// for compatible old version of Boot.
				if (burner.getBurnContext().getPlatformType() != PlatformType.CA) {
					returnError("Failed to load version info!");
					return false;
				} else {
					subProgressMonitor.worked(5);

					subProgressMonitor.setTaskName("Loading Block Size");
					loadBlockSizes(hasFlashTypes, fastboot.getChipID(), isFastboot);
					subProgressMonitor.worked(5);
					warningln("Warning: Failed to load version info!");
				}
			}
			long uLength = fastboot.getLength();

			long blockSize = 0;

			// Only spi and nand set a block size. Any other flash type leaves 0 and takes the
			// invalid block size error below.
			if (FlashType.spi == flashType) {
				blockSize = getSpiBlockSize();
			} else if (FlashType.nand == flashType) {
				blockSize = getNandBlockSize();
				if (isPage()) {
					// Page mode is used only when isFastboot is false. A boot in page mode keeps
					// the NAND block size.
					if (!isFastboot) {
						blockSize = getPageSize();
					}
				}
			}

			if (0 == blockSize) {
				returnError("Invalid " + flashType.name() + " flash block size!");
				return false;
			}
			// The boot partition length must be a whole number of blocks. Example: with
			// 131072-byte blocks, 1048576 passes and 1000000 fails.
			if (uLength % blockSize != 0) {
				String error = "Please check partition length of '" + fastboot.getName() + "'!" + "(" + "should be " + blockSize + " * n)";
				returnError(error);
				return false;
			}
			long fileSize = fastboot.getFile().length();
			long writeLength = 0;
			// The file size is rounded up to whole blocks. Example: 300000 bytes with 131072-byte
			// blocks gives 2 * 131072 + 131072 = 393216.
			if (fileSize % blockSize != 0) {
				writeLength = ((fileSize / blockSize) + 1) * blockSize;
			} else {
				writeLength = fileSize;
			}
			if (i2cTimeLogger != null) {
				i2cTimeLogger.logEnd();
			}
			if (flashTimeLogger != null) {
				flashTimeLogger.logStart(fastboot.getFile().getName(), writeLength);
			}
			// A missing flashTimeLogger skips timing, but bootBurn still runs.
			if (!bootBurn(new SubProgressMonitor(subProgressMonitor, 15, SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK), flashType, Long.toHexString(uLength), Long.toHexString(writeLength),
					fastboot.getChipID())) {
				returnError("Failed to burn fastboot partition!");
				return false;
			}
			if (flashTimeLogger != null) {
				flashTimeLogger.logEnd();
			}
			return true;
		} finally {
			// The sub-monitor is closed on every exit, including the early false returns.
			subProgressMonitor.done();
		}

	}

	/**
	 * Burn one part, update bootargs if needed
	 * @param subProgressMonitor
	 * @param partitionItem
	 * @param parts
	 * @return if successful return true; else return false
	 * @throws IOException, ReceiveTimeOutException
	 */
	private boolean burnPart(SubProgressMonitor subProgressMonitor, PartitionItem partitionItem, List<PartitionItem> parts) throws IOException, ReceiveTimeOutException {
		try {
			// A null name becomes an empty string for the messages. The bootargs test a few lines
			// down still calls getName() directly.
			String partitionName = partitionItem.getName() == null ? "" : partitionItem.getName();
			subProgressMonitor.beginTask("", 100);
			subProgressMonitor.setTaskName("Partition " + partitionName);
			// Burning Parts
			getMonitor().highlight(partitionItem);

			long partStart = 0;
			partStart = partitionItem.getStart();

			long partitionLength = partitionItem.getLength();

			long writeLenght = partitionLength;

			FlashType flashType = partitionItem.getFlashType();
			FileSystem fileSystem = partitionItem.getFileSystem();
			File itemFile = null;

			boolean isBootargsNeedChanged = false;
			if (!HiToolUtils.isCmdLine() && FastbootPreferences.isUpdateBootargsOn()) {
				isBootargsNeedChanged = true;
			}

			// When update-bootargs is on and this is the bootargs entry, a temp copy is built
			// whose mtdparts match the table. That text uses the "hi_sfc" id for SPI and "hinand"
			// for NAND.
			if (isBootargsNeedChanged && partitionItem.getName().equalsIgnoreCase("bootargs") && partitionItem.getFile() != null) {
				tmpBootargsString = getBootargsPartitionString(parts, "hi_sfc", "hinand");
				// Size strings failed to build, so the partition fails without a message of its
				// own.
				if (tmpBootargsString == null) {
					return false;
				}
				itemFile = prepareReplacedBootargs(partitionItem.getFile(), tmpBootargsString);
			} else {
				itemFile = partitionItem.getFile();
			}
			subProgressMonitor.subTask("Prepare and Validate");

			// Block sizes are loaded lazily for the flash types in the list when no earlier step
			// has read them, for example after a boot download that returned early.
			if (getSpiBlockSize() == 0 && getNandBlockSize() == 0) {
				loadBlockSizes(FlashType.getCurFlashTypes(parts), partitionItem.getChipID(), false);
			}
			// NAND block size is the default, page size replaces it in page mode, and SPI
			// overrides both. Any other type falls through to the NAND or page value.
			long blockSize = getNandBlockSize();
			if (isPage()) {
				blockSize = getPageSize();
			}
			if (FlashType.spi == flashType) {
				blockSize = getSpiBlockSize();
			}
			if (0 == blockSize) {
				returnError("Invalid " + flashType.name() + " flash block size!");
				return false;
			}

			// check length must be multiple flash block size
			long fileSize = 0;
			// A missing or non-regular file gives fileSize 0, so writeLenght becomes 0 and
			// burnSmallFile only erases the partition.
			if (itemFile != null && itemFile.exists() && itemFile.isFile()) {
				fileSize = itemFile.length();
			} else {
				fileSize = 0;
			}

			// Example: fileSize 300000 with blockSize 131072 is not a multiple, so writeLenght = 2
			// * 131072 + 131072 = 393216.
			if (fileSize % blockSize == 0) {
				writeLenght = fileSize;
			} else {
				writeLenght = (fileSize / blockSize) * blockSize + blockSize;
			}

			// The table length must be whole blocks, because the erase uses it as given.
			if (partitionLength % blockSize != 0) {
				String error = "Please check partition length of '" + partitionItem.getName() + "'!" + "(" + "should be " + blockSize + " * n)";
				returnError(error);
				return false;
			}

			subProgressMonitor.worked(2);

			long filePartSize = FILE_PART_SIZE_32;

			// YAFFS images carry OOB bytes inside the file, so the write length is the raw file
			// size and a piece spans whole blocks plus their OOB.
			if (fileSystem == FileSystem.yaffs) {
				long[] yaffsPageandOOBSize = getYaffsPageandOOBSize();
				long ulPageSize = yaffsPageandOOBSize[0];
				long ulOOBSize = yaffsPageandOOBSize[1];
				if (0 == ulPageSize || 0 == ulOOBSize) {
					returnError("Failed to get yaffs block size in Partition " + partitionName + " !");
					return false;
				}
				writeLenght = fileSize;
				// Example: with blockSize 131072, page 2048 and OOB 64, each block in the file
				// takes 131072 + 64 * 64 = 135168 bytes, so a piece holds FILE_PART_SIZE_32 /
				// 131072 such blocks.
				filePartSize = (FILE_PART_SIZE_32 / blockSize) * (blockSize + (blockSize / ulPageSize) * ulOOBSize);
			}
			boolean result = true;
			// Anything larger than one piece is split into files and sent piece by piece. Anything
			// smaller is sent whole.
			if (writeLenght > filePartSize) {
				// For a CommonBurner the work is passed to a new worker built around the same
				// burner and the same monitor. This worker's timers are replaced before that
				// happens.
				if (burner instanceof CommonBurner) {
					PartitionBurnerWorker worker = new PartitionBurnerWorker((PartitionBurner) burner, toolType);
					worker.setProgressMonitor(uimonitor);
					tftpTimeLogger = new TimeLogger();
					burnTimeLogger = new TimeLogger();
					if (itemFile == null) {
						return false;
					}
					result = worker.burnLargeFile(new SubProgressMonitor(subProgressMonitor, 98, SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK), itemFile, fileSystem, flashType, filePartSize, partStart,
							partitionLength, writeLenght, partitionItem.getChipID());
				} else {
					if (itemFile == null) {
						return false;
					}
					result = burnLargeFile(new SubProgressMonitor(subProgressMonitor, 98, SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK), itemFile, fileSystem, flashType, filePartSize, partStart,
							partitionLength, writeLenght, partitionItem.getChipID());
				}

			} else {
				if (burner instanceof CommonBurner) {
					PartitionBurnerWorker worker = new PartitionBurnerWorker((PartitionBurner) burner, toolType);
					worker.setProgressMonitor(uimonitor);
					tftpTimeLogger = new TimeLogger();
					burnTimeLogger = new TimeLogger();
					result = worker.burnSmallFile(new SubProgressMonitor(subProgressMonitor, 98, SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK), itemFile, fileSystem, flashType, partStart,
							partitionLength, writeLenght, partitionItem.getChipID());
				} else {
					result = burnSmallFile(new SubProgressMonitor(subProgressMonitor, 98, SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK), itemFile, fileSystem, flashType, partStart, partitionLength,
							writeLenght, partitionItem.getChipID());
				}
			}
			// After success, a rewritten bootargs temp file is removed. If delete fails, it is
			// scheduled for deletion at JVM exit.
			if (result) {
				infoln("Partition " + partitionName + " burnt successfully!");
				if (itemFile != partitionItem.getFile()) {
					if (!itemFile.delete()) {
						itemFile.deleteOnExit();
					}
				}
				return result;
			} else {
				returnError("Partition " + partitionName + " burning failed!");

				return false;
			}
		} finally {
			subProgressMonitor.done();
		}

	}

	/**
	 * Burn large file by TFTP.
	 * @param subProgressMonitor
	 * @param file
	 * @param fileSystem
	 * @param flashType
	 * @param filePartSize
	 * @param start
	 * @param eraseLength
	 * @param adjustedTotalWriteLength
	 * @param chipID
	 * @return if successful return true; else return false
	 * @throws IOException, ReceiveTimeOutException
	 */
	@Override
	protected boolean burnLargeFile(SubProgressMonitor subProgressMonitor, File file, FileSystem fileSystem, FlashType flashType, long filePartSize, long start, long eraseLength,
			long adjustedTotalWriteLength, ChipID chipID) throws IOException, ReceiveTimeOutException {

		// Example: a 2500-byte file with 1000-byte pieces gives 2500 / 1000 + 1 = 3 tasks, so the
		// task is 305 ticks.
		int tasks = (int) ((file.length() / filePartSize) + 1);
		subProgressMonitor.beginTask("Burning " + file.getName(), tasks * 100 + 5);

		FileInputStream inputStream = null;
		boolean result = true;
		try {
			if (result) {
				// SPI needs the chip selected before the erase.
				if (flashType == FlashType.spi) {
					result = sendCommand(SFCommand.getInstance(chipID));
				}
			}
			if (result) {
				// The whole partition length is erased once up front. Every piece after that is
				// written without another erase.
				EraseCommand eraseCommand = EraseCommand.erase(flashType, Long.toHexString(start), Long.toHexString(eraseLength));
				result = sendCommand(eraseCommand);
				subProgressMonitor.worked(5);
			}

			// Opened only when the file is a regular file that exists.
			if (file.exists() && file.isFile()) {
				inputStream = new FileInputStream(file);
			}

			// The 2 MiB copy buffer bounds memory use however large the piece size is.
			byte[] buffer = new byte[2097152];

			int times = 0;
			// Flash address of the next piece. It moves on by the length the board reports for
			// NAND and YAFFS, or by the piece length for other types.
			long address = start;

			long totalLength = file.length();
			while (result && totalLength > 0) {
				File partfile = null;
				int partLength = 0;
				try {
					int read = -1;
					String hiToolPath = null;
					String partFilePath = null;
					// When TFTP is occupied, the piece is written beside the source file.
					// Otherwise it goes into the tool's install folder, and TFTP is pointed there.
					if (getBurner().getBurnContext().isTftpOccupied()) {
						// tftp temporary file
						partFilePath = file.getPath() + ".part" + times;
					} else {
						hiToolPath = HiToolUtils.getInstallPath();
						partFilePath = (hiToolPath + File.separator + file.getName() + ".part" + times);
					}
					partfile = new File(partFilePath);
					// The piece file must be created new. A failure ends the burn with a message
					// naming the path.
					boolean isCreate = FileUtils.isCreateNewFile(partfile);
					if (!isCreate) {
						returnError(NLS.bind(Messages.AddressBurnerWorker_PartFile_Create_Failed, partfile.getPath()));
						return false;
					}
					if (hiToolPath != null)
						switchTFTPDownloadHome(partfile.getParentFile());
					OutputStream outputtream = null;
					try {
						outputtream = new FileOutputStream(partfile);
						int length = (int) Math.min(filePartSize, buffer.length);
						// Copies at most filePartSize bytes into this piece. It stops early only
						// at the end of the source.
						while (partLength < filePartSize && result && (read = inputStream.read(buffer, 0, length)) > 0) {
							outputtream.write(buffer, 0, read);
							partLength += read;
							// The final read is trimmed so the piece never passes filePartSize.
							// Example: 1000-byte pieces with 200 bytes left ask for 200.
							if (filePartSize - partLength < buffer.length) {
								length = (int) (filePartSize - partLength);
							} else {
								length = buffer.length;
							}
						}
					} finally {
						if (outputtream != null) {
							outputtream.close();
						}
					}
					totalLength -= partLength;
					subProgressMonitor.worked(5);
					// A short last piece is written with its share of the block-rounded total.
					// Example: 1000-byte pieces, a 2500-byte file and a 2560 total give a last
					// piece of 500 bytes written as 2560 % 1000 = 560.
					if (partLength < filePartSize) {
						if ((adjustedTotalWriteLength % filePartSize) == 0) {
							partLength = (int) filePartSize;
						} else {
							partLength = (int) (adjustedTotalWriteLength % filePartSize);
						}
					}
					String ddrAddress = getHexStartAddress();
					String unzipAddr = Long.toHexString(tempFileDivisionSize + getHexStartAddressForInt());
					// In compressed UART mode the piece arrives at the DDR start, is unpacked to
					// start plus tempFileDivisionSize, and the write reads from that unpacked
					// address.
					if (getBurner().getBurnContext().getTransferWay() == TransferWay.Uart2Compress) {
						ddrAddress = unzipAddr;
					}
					WriteCommand writeCommand = WriteCommand.write(flashType, ddrAddress, Long.toHexString(address), Long.toHexString(partLength));

					// YAFFS uses a distinct write command for the first piece and another for
					// every later piece.
					if (fileSystem == FileSystem.yaffs) {
						if (times == 0) {
							writeCommand = WriteCommand.writeYaffs(flashType, ddrAddress, Long.toHexString(address), Long.toHexString(partLength));
						} else {
							writeCommand = WriteCommand.writeYaffsuc(flashType, ddrAddress, Long.toHexString(address), Long.toHexString(partLength));
						}
					}
					if (fileSystem == FileSystem.ubiFs) {
						writeCommand = WriteCommand.writeUbiFs(flashType, ddrAddress, Long.toHexString(address), Long.toHexString(partLength));
					}

					// send MW command
					subProgressMonitor.setTaskName("Sending MW command.");
					// Fills the DDR landing area for this piece's length before the download, so
					// stale bytes are not written past the data.
					MWCommand memsetCommand = MWCommand.mwAddress(getHexStartAddress(), Long.toHexString(partLength));
					result = sendCommand(memsetCommand);
					subProgressMonitor.worked(2);
					// download File
					long readFileLen = 0;
					XmodelParameter xmodelPar = new XmodelParameter(file.length(), readFileLen);
					result = downloadFileByTrans(subProgressMonitor, result, xmodelPar, partfile, 90);
					if (!result) {
						return result;
					}
					readFileLen += partfile.length();
					if (result) {
						// The unzip timeout is worked out from the static division size, not from
						// this piece's length.
						if (getBurner().getBurnContext().getTransferWay() == TransferWay.Uart2Compress) {
							UnZipCommand unZipCommand = UnZipCommand.unzip(getHexStartAddress(), unzipAddr);
							result = sendCommand(unZipCommand.toString(), unZipCommand.calculateTimeOut(Long.toHexString(tempFileDivisionSize)));
						}
						burnTimeLogger.logStart(partfile.getName(), partLength);
						result = sendCommand(writeCommand);
						burnTimeLogger.logEnd();
					}
					int burnCount = 1;
					// The write is sent again as long as the board's reply contains the bad-block
					// warning. Any other failure leaves the loop with result false.
					while (!result) {
						String returnString = getCurReceived();
						if (!returnString.contains("WARNING: block is marked as bad")) {
							break;
						}
						warningln("A block is marked as bad block, burning the file again,the current is the " + burnCount + " times");
						subProgressMonitor.setTaskName("Writing...");
						burnTimeLogger.logStart(partfile.getName(), partLength);
						result = sendCommand(writeCommand);
						burnTimeLogger.logEnd();
						burnCount++;
					}
					// A reported length of -1 fails the burn, and 0 falls back to the piece length
					// with a warning. Any other value is used as the real number of bytes the
					// board wrote, bad blocks included.
					if (fileSystem == FileSystem.yaffs || FlashType.nand == flashType) {
						long realBurnLength = getRealBurnLength();
						if (realBurnLength == -1) {
							returnError("Failed to get real burt length.");
							return false;
						} else if (realBurnLength == 0) {
							infoln("Warning: HiBurn didn't receive the real burning length from the board, so please try to use the release version of the boot");
							address += partLength;
						} else {
							address += realBurnLength;
						}
					} else {
						address += partLength;
					}

					// Stops once the written area runs past start + eraseLength, since later
					// pieces would land outside the erased partition.
					if (start + eraseLength < address) {
						returnError(BurntLengthGreaterEraseLength);
						return false;
					}
					subProgressMonitor.worked(5);
					times++;
					if (!result) {
						break;
					}
				} finally {
					// Each piece file is removed when its turn ends, on success, failure or
					// exception alike.
					if (partfile != null && partfile.exists()) {
						FileUtils.deleteFile(partfile);
					}
				}
			}
			return result;
		} finally {
			// Closes the source stream and the sub-monitor on every exit. A failed close is
			// ignored.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e) {
					// Ignored
				}
			}
			subProgressMonitor.done();
		}
	}

	/**
	 * Burn small file
	 * @param subProgressMonitor
	 * @param file
	 * @param fileSystem
	 * @param flashType
	 * @param address
	 * @param eraseLength
	 * @param writeLength
	 * @param chipID
	 * @return if successful return true; else return false
	 * @throws IOException, ReceiveTimeOutException
	 */
	@Override
	protected boolean burnSmallFile(SubProgressMonitor subProgressMonitor, File file, FileSystem fileSystem, FlashType flashType, long address, long eraseLength, long writeLength,
			ChipID chipID) throws IOException, ReceiveTimeOutException {
		// A null sub-monitor fails at once. A null file is allowed and gives a plain "Burning "
		// task.
		if (subProgressMonitor == null) {
			return false;
		}
		if (file != null) {
			subProgressMonitor.beginTask("Burning " + file.getName(), 100);
		} else {
			subProgressMonitor.beginTask("Burning ", 100);
		}
		try {
			boolean result = true;
			String hexAddress = Long.toHexString(address);
			String hexWriteLength = Long.toHexString(writeLength);
			String hexEraseLength = Long.toHexString(eraseLength);
			// The erase command is built here but sent only after the download, so the image sits
			// in board memory while the partition is erased.
			EraseCommand eraseCommand = EraseCommand.erase(flashType, hexAddress, hexEraseLength);

			// Compressed UART has the write read from the unpacked address, as in burnLargeFile.
			String ddrAddress = getHexStartAddress();
			String unzipAddr = Long.toHexString(tempFileDivisionSize + getHexStartAddressForInt());
			if (getBurner().getBurnContext().getTransferWay() == TransferWay.Uart2Compress) {
				ddrAddress = unzipAddr;
			}
			WriteCommand writeCommand = WriteCommand.write(flashType, ddrAddress, hexAddress, hexWriteLength);

			if (fileSystem == FileSystem.yaffs) {
				writeCommand = WriteCommand.writeYaffs(flashType, ddrAddress, hexAddress, hexWriteLength);
			}
			if (fileSystem == FileSystem.ubiFs) {
				writeCommand = WriteCommand.writeUbiFs(flashType, ddrAddress, hexAddress, hexWriteLength);
			}
			// With no usable file, the MW, download, unzip and write steps are skipped, so the
			// partition is only erased.
			boolean validFile = (file != null && file.exists() && file.isFile());
			if (validFile) {
				// send MW command
				subProgressMonitor.setTaskName("Sending MW command.");
				MWCommand memsetCommand = MWCommand.mwAddress(getHexStartAddress(), hexWriteLength);
				result = sendCommand(memsetCommand);
				subProgressMonitor.worked(2);
				if (result) {
					XmodelParameter xmodelPar = new XmodelParameter(file.length(), 0);
					// The whole file goes in a single transfer, with 95 ticks passed for the
					// download.
					result = downloadFileByTrans(subProgressMonitor, result, xmodelPar, file, 95);
					if (!result) {
						return result;
					}
				}
			}

			if (result) {
				// SPI chip select runs after the download and before the erase.
				if (flashType == FlashType.spi) {
					SFCommand sfCommand = SFCommand.getInstance(chipID);
					result = sendCommand(sfCommand);
					subProgressMonitor.worked(1);
				}
			}
			if (result) {
				subProgressMonitor.setTaskName("Erasing...");
				result = sendCommand(eraseCommand);
			}
			subProgressMonitor.worked(1);
			if (result && validFile) {
				if (getBurner().getBurnContext().getTransferWay() == TransferWay.Uart2Compress) {
					UnZipCommand unZipCommand = UnZipCommand.unzip(getHexStartAddress(), unzipAddr);
					result = sendCommand(unZipCommand.toString(), unZipCommand.calculateTimeOut(Long.toHexString(tempFileDivisionSize)));
				}

				if ((burnTimeLogger != null) && (file != null)) {
					burnTimeLogger.logStart(file.getName(), writeLength);
				}
				subProgressMonitor.setTaskName("Writing...");
				result = sendCommand(writeCommand);
				if (burnTimeLogger != null) {
					burnTimeLogger.logEnd();
				}
			}
			// Fails when the board reports writing more than the erased length. A report that is
			// not larger passes.
			if (result) {
				long realBurnLength = getRealBurnLength();

				if (realBurnLength > eraseLength) {
					returnError(BurntLengthGreaterEraseLength);
					return false;
				}
			}
			int burnCount = 1;
			// On a failed step, the write is re-sent as long as the reply contains the bad-block
			// warning. Any other failure ends the loop and returns false.
			while (!result) {
				String returnString = getCurReceived();
				if (!returnString.contains("WARNING: block is marked as bad")) {
					break;
				}
				warningln("A block is marked as bad block, burning the file again,the current is the " + burnCount + " times");
				if ((burnTimeLogger != null) && (file != null)) {
					burnTimeLogger.logStart(file.getName(), writeLength);
				}
				subProgressMonitor.setTaskName("Writing...");
				result = sendCommand(writeCommand);
				if (burnTimeLogger != null) {
					burnTimeLogger.logEnd();
				}
				burnCount++;
			}
			return result;
		} finally {
			subProgressMonitor.done();
		}
	}

	/**
	 * Print burning log
	 * @param burnStartTime
	 */
	private void printLog(long burnStartTime) {
		// Total time runs from the start taken in burn. The text form goes into the monitor event
		// and the raw milliseconds are printed.
		long burnTotalTime = System.currentTimeMillis() - burnStartTime;
		String burnTotalTimeStr = calculateBurnTotalTime(burnTotalTime);
		getMonitor().getEvent().setTotalBurnTime(burnTotalTimeStr);
		TransferWay transferWay = getBurner().getBurnContext().getTransferWay();
		// The TFTP log is printed only for transfer ways that set up the network.
		if (isNeedSetupNet(transferWay)) {
			getMonitor().println(tftpTimeLogger.exportLog("TFTP Transfer"));
		}
		burnTimeLogger.logEnd();
		getMonitor().println("\nTotal Burn Time: " + burnTotalTime + " ms");
	}

	/**
	 * Upload is not supported here; always returns false.
	 * 
	 * @param parts
	 * @param uiMonitor
	 * @throws ReceiveTimeOutException
	 */
	public boolean upload(IProgressMonitor uiMonitor, List<PartitionItem> parts) throws IOException, ReceiveTimeOutException {
		setProgressMonitor(uimonitor);
		return false;

	}

	/***************************************************************************
	 * Erase the checked partitions
	 * @param uiMonitor
	 * @param parts
	 * @return if successful return true; else return false
	 * @throws IOException, ReceiveTimeOutException
	 */
	public boolean erase(IProgressMonitor uiMonitor, List<PartitionItem> parts) throws IOException, ReceiveTimeOutException {
		// Erases each checked partition with the board's erase command. Boot setup comes first,
		// then one erase per entry, then a reset unless a JTAG series rule suppresses it.
		HiToolStatistics.INSTANCE.logUsage("HiBurn", "Erase Partition", "ChipName: " + burner.getBurnContext().getDeviceSetting().getName());
		HiToolStatistics.INSTANCE.logToolInUse("HiBurn");

		String version = getVersionInfo("Erase Partition");
		CallLibJTAGWorker.printDebugInfo(version);
		setProgressMonitor(uiMonitor);
		// On the JTAG ways the native print and cancel callbacks are registered before any command
		// is sent.
		if (HiToolUtils.isJTagTransferMode(getBurner().getBurnContext().getTransferWay())) {
			SubProgressMonitor subProgressMonitor = new SubProgressMonitor(uimonitor, UIMONITOR_100, SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK);
			new CallLibJTAGWorker(frameSetting, burner, subProgressMonitor, toolType);
			LibJTAGByJNA.instance.jtag_RegisterPrint(CallLibJTAGWorker.JTAGPRINTINFOCALLBACK);
			LibJTAGByJNA.instance.jtag_RegisterCancel(CallLibJTAGWorker.CANCELCALLBACK);
		}
		int selected = 0;
		int totalWork = 0;
		for (PartitionItem partitionItem : parts) {
			if (partitionItem.isChecked()) {
				selected++;
			}
		}
		// Two extra units are budgeted beyond the checked partitions. Example: 3 checked gives (3
		// + 2) * 100 = 500 ticks, of which 100 go to setup and 100 to each erased partition.
		totalWork = (selected + 2) * 100;
		uiMonitor.beginTask("", totalWork);

		boolean bRet = true;
		uiMonitor.setTaskName("Init Board");

		ArrayList<FlashType> hasFlashTypes = new ArrayList<FlashType>();
		for (PartitionItem partitionItem : parts) {
			if (!partitionItem.isChecked()) {
				continue;
			}
			FlashType flashType = partitionItem.getFlashType();
			if (!hasFlashTypes.contains(flashType)) {
				hasFlashTypes.add(flashType);
			}
		}

		// USB without a nude boot starts through the boot ROM. All other ways use prepareToBurn
		// with an ERASE event, which downloads a boot but never sets up the network.
		if (getBurner().getBurnContext().getTransferWay() == TransferWay.USBNonNude) {
			bRet = bootromByNonNude(uimonitor);
			if (!bRet) {
				return false;
			}
			if (loadVersionInfo()) {
				// if version info is loaded, controller mode will be checked
				loadBlockSizes(hasFlashTypes, ChipID.chip0, false);
			} else {
				// for compatible old version of Boot.
				if (burner.getBurnContext().getPlatformType() != PlatformType.CA) {
					returnError("Failed to load version info!");
					return false;
				} else {
					loadBlockSizes(hasFlashTypes, ChipID.chip0, false);
					warningln("Warning: Failed to load version info!");
				}
			}
		} else {
			bRet = prepareToBurn(false, EventType.ERASE, hasFlashTypes);
			if (!bRet) {
				return false;
			}
		}
		uiMonitor.worked(UIMONITOR_100);
		uiMonitor.setTaskName("Erase Partitions");
		int partsSize = parts.size();
		// Starts at 0, so a checked boot entry is erased too.
		for (int index = 0; index < partsSize; index++) {
			PartitionItem part = parts.get(index);
			if (!part.isChecked()) {
				continue;
			}

			getMonitor().highlight(part);
			String partitionName = part.getName() == null ? "" : part.getName();
			uiMonitor.subTask("Partition: " + partitionName);
			long partLength = part.getLength();
			FlashType flashType = part.getFlashType();
			long partStart = part.getStart();
			long startSector = partStart / SECTOR_SIZE;

			// A last entry of length -1 is sized from the board, as when burning, and its new
			// length is stored in the item.
			if (index == partsSize - 1 && partLength == -1) {
				partLength = getLastPartitionLen(part, partStart, partLength, flashType, startSector);
				if (partLength == -1) {
					return false;
				}
			}

			// SPI entries select their chip before the erase. A failed select skips the erase and
			// fails the partition.
			if (FlashType.spi == flashType) {
				bRet = sendCommand(SFCommand.getInstance(part.getChipID()));
			}
			if (bRet) {
				bRet = sendCommand(EraseCommand.erase(flashType, Long.toHexString(partStart), Long.toHexString(partLength)));
			}
			if (!bRet) {
				returnError("Failed to Erase " + partitionName + " Partition!");
				return false;
			}
			infoln("Partition " + partitionName + " Erased successfully!");
			uiMonitor.worked(UIMONITOR_100);
		}
		TransferWay transferWay = getBurner().getBurnContext().getTransferWay();
		// Same reset rule as after a burn: the listed series on a JTAG way get no reset.
		boolean isResetJtag = (FastbootView.isHi3231V530Series() || FastbootView.isHi3796MV200Series() || FastbootView.isHi3716MV410_CA_N_Series())
				&& (transferWay == TransferWay.JTAG || transferWay == TransferWay.JTAGAndNet || transferWay == TransferWay.JTAGAndSerial);
		if (!isResetJtag) {
			String resetCommand = "reset";
			sendCommandNoReturnValue(resetCommand);
		}

		return bRet;
	}

	/***************************************************************************
	 * Erase all nand and spi flash
	 * @param uiMonitor
	 * @param children
	 * @return if successful return true; else return false
	 * @throws IOException, ReceiveTimeOutException
	 */
	public boolean eraseAll(IProgressMonitor uiMonitor, List<PartitionItem> children) throws IOException, ReceiveTimeOutException {
		// Erases whole chips rather than the partition table. NAND is erased from offset 0 unless
		// the chip is the V530 series, then each SPI chip named in the list is erased over its
		// full reported size.
		HiToolStatistics.INSTANCE.logUsage("HiBurn", "Erase All By Partition", "ChipName: " + burner.getBurnContext().getDeviceSetting().getName());
		HiToolStatistics.INSTANCE.logToolInUse("HiBurn");

		String version = getVersionInfo("Erase All By Partition");
		CallLibJTAGWorker.printDebugInfo(version);
		setProgressMonitor(uiMonitor);

		if (HiToolUtils.isJTagTransferMode(getBurner().getBurnContext().getTransferWay())) {
			SubProgressMonitor subProgressMonitor = new SubProgressMonitor(uimonitor, UIMONITOR_100, SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK);
			new CallLibJTAGWorker(frameSetting, burner, subProgressMonitor, toolType);
			LibJTAGByJNA.instance.jtag_RegisterPrint(CallLibJTAGWorker.JTAGPRINTINFOCALLBACK);
			LibJTAGByJNA.instance.jtag_RegisterCancel(CallLibJTAGWorker.CANCELCALLBACK);
		}
		boolean bRet = true;
		int totalWork = UIMONITOR_100;
		uiMonitor.setTaskName("Init Board");
		uiMonitor.beginTask("", totalWork);

		ArrayList<FlashType> hasFlashTypes = new ArrayList<FlashType>();
		// SPI is always included. NAND is added for every series except the V530 series, whose
		// chips are treated as SPI only.
		hasFlashTypes.add(FlashType.spi);
		if (!FastbootView.isHi3231V530Series()) {
			hasFlashTypes.add(FlashType.nand);
		}
		if (getBurner().getBurnContext().getTransferWay() == TransferWay.USBNonNude) {
			bRet = bootromByNonNude(uimonitor);
			if (!bRet) {
				return false;
			}
			if (loadVersionInfo()) {
				// if version info is loaded, controller mode will be checked
				loadBlockSizes(hasFlashTypes, ChipID.chip0, false);
			} else {
				// for compatible old version of Boot.
				if (burner.getBurnContext().getPlatformType() != PlatformType.CA) {
					returnError("Failed to load version info!");
					return false;
				} else {
					loadBlockSizes(hasFlashTypes, ChipID.chip0, false);
					warningln("Warning: Failed to load version info!");
				}
			}
		} else {
			bRet = prepareToBurn(false, EventType.ERASE, hasFlashTypes);
			if (!bRet) {
				return false;
			}
		}
		// 10 ticks mark the end of setup. Later work adds 30 per erased SPI chip and 100 at the
		// end, which can go past the 100-tick budget.
		uiMonitor.worked(10);
		uiMonitor.setTaskName("Erase Partitions");
		if (!FastbootView.isHi3231V530Series()) {
			long nandSpaceSize = getNandSpaceSize();
			// A NAND size of 0 or below skips the NAND erase.
			if ((nandSpaceSize != 0) && (nandSpaceSize > 0)) {
				// One "nand erase 0" command covers the whole chip. Its timeout is worked out from
				// the NAND size, passed as a decimal string.
				EraseCommand eraseCommand = new EraseCommand("nand erase 0");
				eraseCommand.setTimeout(EraseCommand.calTimeout(String.valueOf(nandSpaceSize), FlashType.nand));
				bRet = sendCommand(eraseCommand);
			}
		}

		// The chip IDs come from the partition list. The V530 series uses its own lookup.
		ArrayList<ChipID> existChipIDInParts = null;
		if (FastbootView.isHi3231V530Series()) {
			existChipIDInParts = ChipID.getExistChipIDInPartsHi3231V350(children);
		} else {
			existChipIDInParts = ChipID.getExistChipIDInParts(children);
		}
		if (existChipIDInParts != null) {
			for (ChipID chipID : existChipIDInParts) {
				// Each chip is selected before its SPI size is queried. On Hi3231 the chip-select
				// result counts even when its SPI size is 0.
				boolean chipSelected = sendCommand(SFCommand.getInstance(chipID));
				if (FastbootView.isHi3231Series()) {
					bRet = chipSelected && bRet;
				}
				// The SPI size is read for the chip just selected. A size of 0 means the chip is
				// passed over without an erase.
				long spiSpaceSize = getSpiSpaceSize();
				if ((spiSpaceSize != 0) && (spiSpaceSize > 0)) {
					// The chip is selected again right before its erase, which runs from 0 over
					// the full reported size.
					boolean chipErased = sendCommand(SFCommand.getInstance(chipID));
					if (chipErased) {
						chipErased = sendCommand(EraseCommand.erase(FlashType.spi, Long.toHexString(0l), Long.toHexString(spiSpaceSize)));
					}
					// Failures add up across chips, so one failed chip fails the whole erase-all
					// even if later chips succeed.
					bRet = chipErased && bRet;
					uiMonitor.worked(30);
				}
			}
		}

		// On failure the method returns before the reset, so the board is left unreset.
		if (bRet) {
			infoln("Erase all partitions successfully!");
		} else {
			returnError("Failed to Erase all partitions!");
			return false;
		}
		TransferWay transferWay = getBurner().getBurnContext().getTransferWay();
		boolean isResetJtag = (FastbootView.isHi3231V530Series() || FastbootView.isHi3796MV200Series() || FastbootView.isHi3716MV410_CA_N_Series())
				&& (transferWay == TransferWay.JTAG || transferWay == TransferWay.JTAGAndNet || transferWay == TransferWay.JTAGAndSerial);
		if (!isResetJtag) {
			String resetCommand = "reset";
			sendCommandNoReturnValue(resetCommand);
		}

		uiMonitor.worked(UIMONITOR_100);
		return bRet;
	}

	/**
	 * Get last partition length
	 * @param partitionItem
	 * @param partStart
	 * @param partLength
	 * @param flashType
	 * @param startSector
	 * @return the remaining length assigned to the last partition; -1 on failure
	 * @throws IOException, ReceiveTimeOutException
	 */
	protected long getLastPartitionLen(PartitionItem partitionItem, long partStart, long partLength, FlashType flashType, long startSector) throws IOException, ReceiveTimeOutException {
		// Example for eMMC: capacity 8365723136 and partStart 104857600 give startSector 204800,
		// so the length is 8365723136 - 204800 * 512 = 8260865536. The start is rounded down to a
		// sector before the subtraction.
		if ((flashType == FlashType.emmc) || (flashType == FlashType.ufs)) {
			long neMMCCapacity = geteMMCSpaceSize(flashType);
			// Capacity 0 is the failure value from geteMMCSpaceSize, so the caller gets -1 and
			// stops the burn.
			if (0 == neMMCCapacity) {
				String errorInfo = "Failed to get eMMC capacity!";
				if (flashType == FlashType.ufs) {
					errorInfo = "Failed to get ufs capacity!";
				}
				warningln(errorInfo);

				return -1;
			}
			partLength = neMMCCapacity - (startSector * SECTOR_SIZE);
		} else if ((flashType == FlashType.nand) || (flashType == FlashType.spi)) {
			// NAND and SPI lengths are the chip capacity minus the byte start, with no rounding to
			// sectors.
			boolean result = true;
			if (FlashType.spi == flashType) {
				// SPI selects the item's chip first, so the capacity read that follows is for that
				// chip.
				result = sendCommand(SFCommand.getInstance(partitionItem.getChipID()));
				if (!result) {
					return -1;
				}
			}
			long nParCapacity = (FlashType.spi == flashType) ? getSpiSpaceSize() : getParSpaceSize();
			if (0 == nParCapacity) {
				warningln("Failed to get Parttition capacity!");
				return -1;
			}
			partLength = nParCapacity - partStart;
		}

		// For a flash type that matches no branch, partLength stays as passed in, -1 from every
		// caller in this class. That value is logged, stored and returned, so the caller fails.
		warningln("All Parttition remain space" + partLength + " Bytes allotted to last partition!");

		// Stores the length in the item, so later steps and the bootargs string see the real size
		// instead of -1.
		partitionItem.setLength(partLength);
		return partLength;
	}

	/**
	 * Finds the folder that images should be read from. Under BURN it takes the parent of the
	 * first checked entry whose file exists as a regular file; other events accept any checked
	 * file. Failing that it falls back to the first entry with any file, and it returns null for
	 * an empty list or when no entry has a file.
	 */
	public File getHome(List<PartitionItem> parts, EventType eventType) {

		if (parts.size() == 0) {
			return null;
		}

		for (PartitionItem partitionItem : parts) {
			if (!partitionItem.isChecked()) {
				continue;
			}
			File file = partitionItem.getFile();
			if (file != null) {
				if (eventType == EventType.BURN) {
					if (file.exists() && file.isFile()) {
						return file.getParentFile();
					}
				} else {
					return file.getParentFile();
				}

			}
		}

		for (PartitionItem partitionItem : parts) {
			File file = partitionItem.getFile();
			if (file != null) {
				return file.getParentFile();
			}
		}
		return null;
	}

	/**
	 * Get ChipSize.
	 * @return ChipSize
	 * @throws IOException, ReceiveTimeOutException
	 */
	private long getParSpaceSize() throws IOException, ReceiveTimeOutException {
		// NAND info is asked for first, and SPI only when that command fails. The size is parsed
		// from the reply of whichever command last ran, and 0 means neither worked.
		if (!sendCommand("getinfo nand") && !sendCommand("getinfo spi")) {
			return 0;
		}
		String received = getCurReceived();
		long result = WorkerUtility.ReceiveHelper.getChipSize(received);
		return result;
	}

	/**
	 * Returns 0 when the info command fails. Callers treat 0 as no NAND.
	 */
	protected long getNandSpaceSize() throws IOException, ReceiveTimeOutException {
		if (!sendCommand("getinfo nand")) {
			return 0;
		}
		// 0peed:19200bps|D:0x19291|RX:0|E:0|F0:0|FS:0|YAFFS:0|LITTEFS:0|UBIFS:0|F8:0|SFS:00| Chip:Sectors:2048|Block:128KB|Page:2KB|OOB:64B|ID:0x2cda90951500|ECC:0
		// [HISI]#
		String received = getCurReceived();
		long result = WorkerUtility.ReceiveHelper.getChipSize(received);
		return result;
	}
	
	/**
	 * Returns 0 when the info command fails. The size is always parsed with the common parser
	 * first and then replaced by the V530 parser on that series.
	 */
	protected long getSpiSpaceSize() throws IOException, ReceiveTimeOutException {
		if (!sendCommand("getinfo spi")) {
			return 0;
		}
		// "Speed:115200bps|D:0x3129|RX:0|E:0|F0:0|FS:0|YAFFS:0|LITTEFS:0| Chip:Sectors:1024|Block:64KB|Page:256B|OOB:0B|ID:0xc8401700|16MB|SPI:120M
		String received = getCurReceived();
		long result = WorkerUtility.ReceiveHelper.getChipSize(received);
		if (FastbootView.isHi3231V530Series()) {
			result = WorkerUtility.ReceiveHelper.getHi3231V530ChipSize(received);
		}
		return result;
	}

	/**
	 * Asks "ufsinfo" for UFS and "mmcinfo" for everything else, a null type included. Every
	 * failure returns 0, which getLastPartitionLen treats as an error.
	 */
	protected long geteMMCSpaceSize(FlashType flashType) throws IOException, ReceiveTimeOutException {
		String infocmd = "mmcinfo";
		if (null != flashType && flashType == FlashType.ufs) {
			infocmd = "ufsinfo";
		}

		if (!sendCommand(infocmd)) {
			warningln("Failed to send command " + infocmd + ".  ");
			return 0;
		}
		String received = getCurReceived();
		// [test] send command mmcinfo
		// Device: SDHCI
		// Manufacturer ID: 20
		// OEM: 14c6
		// Name: V EMMC0813
		// Tran Speed: 25000000
		// Rd Block Len: 512
		// SD version 1.0
		// High Capacity: Yes
		// Capacity: 7825GiB 8365723136
		// Bus Width: 1bit
		// Erase Group Size: 8 SECTORS
		// HC WP Group Size: 1 SECTORS
		// User Capacity: 7825 MiB(Byte)
		// Boot Capacity: 63MiB(Byte)
		// Boot Area WP: 1
		// User Area WP: 0

		final String KEY = "High Capacity: ";
		// The byte count is the last word of the text after the second "Capacity: " that follows
		// "High Capacity: ", up to CRLF. In the sample, that is 8365723136. A reply without CRLF or with other text
		// returns 0.
		int startIndex = received.indexOf(KEY);
		if (-1 == startIndex) {
			warningln(infocmd + ":" + received);
			warningln(KEY + startIndex);
			return 0;
		}
		startIndex += KEY.length();

		final String KEY_C = "Capacity: ";
		startIndex = received.indexOf(KEY_C, startIndex);
		if (-1 == startIndex) {
			warningln(KEY_C + startIndex);
			return 0;
		}
		startIndex += KEY_C.length();

		final String KEY_R = "\r\n";
		int endIndex = received.indexOf(KEY_R, startIndex);
		if (-1 == endIndex) {
			warningln(KEY_R + endIndex);
			return 0;
		}
		String strCapacity = received.substring(startIndex, endIndex).trim();
		strCapacity = strCapacity.substring(strCapacity.lastIndexOf(' ') + 1);
		try {
			long capacity = Long.parseLong(strCapacity);
			return capacity;
		} catch (NumberFormatException e) {
			warningln(Messages.EmmcComposite_Capacity_Error);
			return 0;
		}
	}
	/**
	 * Update bootargs partition in filesystem partition depends on the partition layout.
	 * @param String newString
	 * @param File inputFile
	 * @return File
	 */
	private File prepareReplacedBootargs(File inputFile, String newString) {
		// Rewrites the mtdparts text in a bootargs image. The file is a 4-byte CRC followed by
		// NUL-separated entries; the first entry starting with "bootargs" is edited, the CRC is
		// recomputed, and the result is written to bootargs.temp beside the input. Any miss or I/O
		// error returns the input file unchanged.
		final String separationCharacter = "\0";
		getMonitor().infoln("\nReplace 'mtdparts' definition in bootargs partition.");
		getMonitor().info("With new string: ");
		getMonitor().warnln(newString);

		File f = null;
		byte[] content = FileUtils.readAllBytes(inputFile.getAbsolutePath());
		// A file shorter than the 4-byte header has no entries to edit.
		if (content.length < 4) {
			return inputFile;
		}
		RandomAccessFile randFile = null;
		// Skips the 4-byte CRC header so only the entry text is decoded.
		byte[] strBytes = BytesUtils.genSubBytes(content, 4, content.length - 4);
		String strLines = null;
		try {
			// Decoded and later re-encoded with the JVM default encoding, so the bytes round-trip
			// only when the entries are valid in that encoding.
			strLines = new String(strBytes, System.getProperty("file.encoding"));
			String[] lines = strLines.split(separationCharacter);
			String targetLine = null;
			int targetLineIndex = -1;
			// The match is case-sensitive and only the first entry starting with "bootargs" is
			// edited.
			for (int i = 0; i < lines.length; i++) {
				if (lines[i].startsWith("bootargs".toLowerCase())) {
					targetLine = lines[i];
					targetLineIndex = i;
					break;
				}
			}
			if ((targetLine == null) || (targetLineIndex == -1)) {
				// Can't find 'bootargs' in Bootargs partition.
				return inputFile;
			}
			int mtdpartsStart = targetLine.indexOf("mtdparts");
			if (mtdpartsStart == -1) {
				// Can't find 'mtdparts' in bootargs partition.
				return inputFile;
			}
			int mtdpartsLength = -1;
			String other = "(others)";
			String sdCard = "(sdcard)";
			int otherLen = other.length();
			int sdCardLen = sdCard.length();
			String mtdpartsTitleString = targetLine.substring(mtdpartsStart);
			int partsLengthEmpty = mtdpartsTitleString.indexOf(" ");
			int partsLengthOther = mtdpartsTitleString.indexOf(other);
			int partsLengthSdCard = mtdpartsTitleString.indexOf(sdCard);

			// The end of the replaced span is chosen in this order: the end of "(others)", then
			// the end of "(sdcard)", then the first space, then the end of the entry. Example:
			// "bootargs=a=1 mtdparts=x:1M(boot),-(others) b=2" with new text "mtdparts=y:S(boot)"
			// becomes "bootargs=a=1 mtdparts=y:S(boot),-(others) b=2".
			if (partsLengthOther != -1) {
				// The "(others)" tail is carried into the new text so the remaining flash stays
				// mapped.
				newString = newString.concat(",-(others)");
				mtdpartsLength = partsLengthOther + otherLen;
			} else if (partsLengthSdCard != -1) {
				mtdpartsLength = partsLengthSdCard + sdCardLen;
			} else if (partsLengthEmpty != -1) {
				mtdpartsLength = partsLengthEmpty;
			} else {
				mtdpartsLength = mtdpartsTitleString.length();
			}
			if (mtdpartsLength == -1) {
				// Can't find ' '.
				return inputFile;
			}
			StringBuilder newTargetString = new StringBuilder();
			newTargetString.append(targetLine.substring(0, mtdpartsStart));
			newTargetString.append(newString);
			newTargetString.append(targetLine.substring(mtdpartsStart + mtdpartsLength));
			lines[targetLineIndex] = newTargetString.toString();

			StringBuilder strToWrite = new StringBuilder();
			// Writing stops at the first empty entry, so everything after a double NUL is not
			// copied. Each kept entry ends with one NUL.
			for (int i = 0; i < lines.length; i++) {
				String lineT = lines[i];
				if (lineT.length() == 0) {
					break;
				}
				strToWrite.append(lines[i]);
				strToWrite.append(separationCharacter);
			}

			byte[] dstBytes = strToWrite.toString().getBytes(System.getProperty("file.encoding"));

			// The CRC range comes from the static length set while the partition string was built,
			// not from the array read here.
			int len = (int) bootargsFileLen;

			// The new entries overwrite the old bytes from offset 4. Old bytes past the new text
			// keep their values and fall inside the CRC range.
			BytesUtils.copyBytes(content, dstBytes, 4, 0, dstBytes.length);

			ZlibCRC32 crc32 = new ZlibCRC32();
			// The CRC covers bytes 4 up to the bootargs file length, which is the range a reader
			// of this header checks.
			crc32.update(content, 4, len - 4);

			int crcValue = (int) crc32.getValue();

			// The CRC is stored little-endian, low byte first in content[0].
			content[0] = (byte) (crcValue & 0xFF);
			content[1] = (byte) (crcValue >> 8);
			content[2] = (byte) (crcValue >> 16);
			content[3] = (byte) (crcValue >> 24);

			// A file with no parent folder gets its temp file under "/".
			String parentFolder = inputFile.getParent();
			if (parentFolder == null) {
				parentFolder = "/";
			}
			// Write to Temp File.
			String tempFileName = parentFolder + "/bootargs.temp";
			File tempFile = new File(tempFileName);
			// A stale temp file is removed first. If delete fails, it is scheduled for deletion at
			// exit, and the "rw" open below overwrites it in place.
			if (tempFile.exists()) {
				if (!tempFile.delete()) {
					tempFile.deleteOnExit();
				}
			}
			randFile = new RandomAccessFile(tempFile, "rw");
			randFile.seek(0);
			randFile.write(content);
			f = new File(tempFileName);
		} catch (UnsupportedEncodingException e1) {
			return inputFile;
		} catch (IOException e) {
			return inputFile;
		} finally {
			// A failure while closing also returns the original file, even when the temp file has
			// already been written.
			try {
				if (randFile != null)
					randFile.close();
			} catch (IOException e) {
				return inputFile;
			}
		}
		return f;
	}

	protected File prepareEmmcReplacedBootargs(File inputFile, String newString) {
		// The device setting gives the eMMC type as an int, which is compared with the ordinals of
		// EMMC_TYPE_E. NO_EMMC_TYPE matches no branch.
		int emmcType = ((UnknownDevice) burner.getBurnContext().getDeviceSetting()).getEmmcType();
		if (emmcType == EMMC_TYPE_E.EMMC_HAVE_MBR_TYPE.ordinal()) {
			getMonitor().infoln("\nReplace 'mtdparts' definition in bootargs partition.");
		} else if ((emmcType == EMMC_TYPE_E.EMMC_NO_MBR_TYPE.ordinal()) || (emmcType == EMMC_TYPE_E.EMMC_HI3716CV200_CA_TYPE.ordinal())) {
			getMonitor().infoln("\nReplace 'blkdevparts' definition in bootargs partition.");
		}
		getMonitor().info("With new string: ");
		getMonitor().warnln(newString);

		File f = null;
		byte[] content = FileUtils.readAllBytes(inputFile.getAbsolutePath());
		if (content.length < 4) {
			return inputFile;
		}
		RandomAccessFile randFile = null;
		byte[] strBytes = BytesUtils.genSubBytes(content, 4, content.length - 4);
		String strLines = null;
		final String separationCharacter = "\0";
		try {
			strLines = new String(strBytes, System.getProperty("file.encoding"));
			String[] lines = strLines.split(separationCharacter);
			String targetLine = null;
			int targetLineIndex = -1;
			for (int i = 0; i < lines.length; i++) {
				if (lines[i].startsWith("bootargs".toLowerCase())) {
					targetLine = lines[i];
					targetLineIndex = i;
					break;
				}
			}
			if ((targetLine == null) || (targetLineIndex == -1)) {
				// Can't find 'bootargs' in Bootargs partition.
				return inputFile;
			}
			int partsStart = -1;
			// The MBR type edits "mtdparts", and the no-MBR and CA types edit "blkdevparts". Any
			// other type leaves partsStart at -1 and returns the input file.
			if (emmcType == EMMC_TYPE_E.EMMC_HAVE_MBR_TYPE.ordinal()) {
				partsStart = targetLine.indexOf("mtdparts");
			} else if ((emmcType == EMMC_TYPE_E.EMMC_NO_MBR_TYPE.ordinal()) || (emmcType == EMMC_TYPE_E.EMMC_HI3716CV200_CA_TYPE.ordinal())) {
				partsStart = targetLine.indexOf("blkdevparts");
			}
			if (partsStart == -1) {
				// Can't find 'mtdparts' or 'blkdevparts' in bootargs partition.
				return inputFile;
			}
			String other = "(others)";
			String sdCard = "(sdcard)";
			int otherLen = other.length();
			int partsLength = -1;
			int sdCardLen = sdCard.length();
			String partsTitleString = targetLine.substring(partsStart);
			int partsLengthEmpty = partsTitleString.indexOf(" ");
			int partsLengthOther = partsTitleString.indexOf(other);
			int partsLengthSdCard = partsTitleString.indexOf(sdCard);

			// The span order differs from prepareReplacedBootargs: after "(others)" comes the
			// first space and only then "(sdcard)", so "(sdcard)" counts only when no space
			// follows the key.
			if (partsLengthOther != -1) {
				partsLength = partsLengthOther + otherLen;
				newString = newString.concat(",-(others)");
			} else if (partsLengthEmpty != -1) {
				partsLength = partsLengthEmpty;
			} else if (partsLengthSdCard != -1) {
				partsLength = partsLengthSdCard + sdCardLen;

			} else {
				partsLength = partsTitleString.length();
			}
			if (partsLength == -1) {
				// Can't find ' '.
				return inputFile;
			}
			StringBuilder newTargetString = new StringBuilder();
			newTargetString.append(targetLine.substring(0, partsStart));
			newTargetString.append(newString);
			newTargetString.append(targetLine.substring(partsStart + partsLength));
			lines[targetLineIndex] = newTargetString.toString();

			StringBuilder strToWrite = new StringBuilder();
			// Unlike prepareReplacedBootargs, every entry is written, empty ones included, each
			// followed by a NUL.
			for (int i = 0; i < lines.length; i++) {
				String lineT = lines[i];
				strToWrite.append(lineT);
				strToWrite.append(separationCharacter);
			}

			byte[] dstBytes = strToWrite.toString().getBytes(System.getProperty("file.encoding"));

			// As in the NAND/SPI version, the CRC end comes from the static length, which
			// getEmmcBootargsPartitionString sets.
			int len = (int) bootargsFileLen;

			BytesUtils.copyBytes(content, dstBytes, 4, 0, dstBytes.length);

			ZlibCRC32 crc32 = new ZlibCRC32();
			crc32.update(content, 4, len - 4);

			int crcValue = (int) crc32.getValue();

			content[0] = (byte) (crcValue & 0xFF);
			content[1] = (byte) (crcValue >> 8);
			content[2] = (byte) (crcValue >> 16);
			content[3] = (byte) (crcValue >> 24);

			String parentFolder = inputFile.getParent();
			if (parentFolder == null) {
				parentFolder = "/";
			}
			// Write to Temp File.
			String tempFileName = parentFolder + "/bootargs.temp";
			File tempFile = new File(tempFileName);
			if (tempFile.exists()) {
				if (!tempFile.delete()) {
					tempFile.deleteOnExit();
				}
			}
			randFile = new RandomAccessFile(tempFile, "rw");
			randFile.seek(0);
			randFile.write(content);
			f = new File(tempFileName);
		} catch (UnsupportedEncodingException e1) {
			return inputFile;
		} catch (IOException e) {
			return inputFile;
		} finally {
			try {
				if (randFile != null)
					randFile.close();
			} catch (IOException e) {
				return inputFile;
			}
		}
		return f;
	}

	/**
	 * Get bootargs partititon string. @param parts @param spiMtdId @param nandMtdId @return mtdParts string
	 */
	private String getBootargsPartitionString(List<PartitionItem> parts, String spiMtdId, String nandMtdId) {
		// Builds the mtdparts value from the table. Returns null when both ids are missing, or
		// when a size string cannot be made.
		if (((spiMtdId == null || spiMtdId.length() == 0)) && ((nandMtdId == null || nandMtdId.length() == 0))) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		sb.append("mtdparts=");
		// Write spi device partitions.
		int spiCount = 0;
		int nandCount = 0;
		// Counts per type decide which device sections appear, so an id with no matching
		// partitions adds nothing.
		for (PartitionItem pi : parts) {
			if (pi.getFlashType() == FlashType.spi) {
				spiCount++;
			}
			if (pi.getFlashType() == FlashType.nand) {
				nandCount++;
			}
		}
		if ((spiMtdId != null && spiMtdId.length() > 0) && spiCount > 0) {
			sb.append(spiMtdId + ":");
			int writeCount = 0;
			// Only NAND entries are skipped here, so every non-NAND entry, not just SPI, is listed
			// under the SPI id.
			for (PartitionItem part : parts) {
				if (part.getFlashType() == FlashType.nand) {
					continue;
				}
				// Write partition size.
				String partSize = "-";
				// Length -1, a last partition still unsized, is written as "-", meaning the rest
				// of the device. Example: "mtdparts=hi_sfc:A(boot),-(rootfs)", where A is the size
				// string for boot.
				if (part.getLength() > -1) {
					partSize = StringUtils.getStorageSizeString(part.getLength());
				}
				if (partSize == null) {
					return null;
				}
				if (part.getName().equalsIgnoreCase("bootargs")) {
					if (part.getFile() != null) {
						// Building the string also records the bootargs file length in the static
						// field, which the replace methods need for their CRC range.
						bootargsFileLen = part.getFile().length();
					}
				}
				if (writeCount > 0) {
					sb.append(",");
				}
				sb.append(partSize + "(" + part.getName() + ")");
				writeCount++;
			}
			// A ";" separates the SPI and NAND sections only when both will be written.
			if ((nandMtdId != null && nandMtdId.length() > 0) && nandCount > 0) {
				sb.append(";");
			}
		}
		// Write nand device partitions.
		if (!((nandMtdId == null || nandMtdId.length() == 0)) && nandCount > 0) {
			sb.append(nandMtdId + ":");
			int writeCount = 0;
			// Only SPI entries are skipped, so any non-SPI entry is listed under the NAND id.
			for (PartitionItem part : parts) {
				if (part.getFlashType() == FlashType.spi) {
					continue;
				}
				// Write partition size.
				String partSize = "-";
				if (part.getLength() > -1) {
					partSize = StringUtils.getStorageSizeString(part.getLength());
				}
				if (partSize == null) {
					return null;
				}
				if (part.getName().equalsIgnoreCase("bootargs")) {
					bootargsFileLen = part.getFile().length();
				}
				if (writeCount > 0) {
					sb.append(",");
				}
				sb.append(partSize + "(" + part.getName() + ")");
				writeCount++;
			}
		}
		return sb.toString();
	}

	/**
	 * Builds the eMMC partition string from every entry, checked or not. The prefix is
	 * "mtdparts=hi_emmc:" for the MBR type and "blkdevparts=mmcblk0:" for the no-MBR and CA types;
	 * any other type gets no prefix.
	 */
	public String getEmmcBootargsPartitionString(List<PartitionItem> parts) {
		int emmcType = ((UnknownDevice) burner.getBurnContext().getDeviceSetting()).getEmmcType();
		StringBuilder sb = new StringBuilder();
		int writeCount = 0;
		if (emmcType == EMMC_TYPE_E.EMMC_HAVE_MBR_TYPE.ordinal()) {
			sb.append("mtdparts=hi_emmc:");
		} else if ((emmcType == EMMC_TYPE_E.EMMC_NO_MBR_TYPE.ordinal()) || (emmcType == EMMC_TYPE_E.EMMC_HI3716CV200_CA_TYPE.ordinal())) {
			sb.append("blkdevparts=mmcblk0:");
		}
		for (PartitionItem part : parts) {
			String partSize = "-";
			if (part.getLength() > -1) {
				partSize = StringUtils.getStorageSizeString(part.getLength());
			}
			if (partSize == null) {
				return null;
			}
			if (part.getName().equalsIgnoreCase("bootargs")) {
				if (part.getFile() != null) {
					// Records the bootargs file length through the static setter, so the CRC range
					// in prepareEmmcReplacedBootargs matches the file.
					setBootargsFileLen(part.getFile().length());
				}
			}
			if (writeCount > 0) {
				sb.append(",");
			}
			sb.append(partSize + "(" + part.getName() + ")");
			writeCount++;
		}
		return sb.toString();
	}

	/**
	 * Only "0xFF" and "0x00" write anything. Any other fill string writes no bytes and leaves the
	 * file position where it was.
	 */
	protected void checkDataAndWrite(String fillData, RandomAccessFile imagefile, int len) throws IOException {
		if (fillData.equals("0xFF")) {
			imagefile.write(BytesUtils.genBytesWithFF(len));
		} else if (fillData.equals("0x00")) {
			imagefile.write(BytesUtils.genBytesWithZero(len));
		}
	}

	/*****************************************************************************
	 * fill data to empty partition
	 * @param fillData
	 * @param imagefile
	 * @param partitionLen
	 * @throws IOException
	 */
	protected void fillDataToEmptyPart(String fillData, RandomAccessFile imagefile, long partitionLen) throws IOException {
		// Example: 12 MiB = 12582912 bytes gives (12582912 + 5242879) / 5242880 = 3 chunks and
		// 12582912 % 5242880 = 2097152 left, so it writes 5 MiB, 5 MiB and 2 MiB. An exact 10 MiB
		// writes two full chunks.
		int emptyLenCount = (int) ((partitionLen + EMPTY_LEN - 1) / EMPTY_LEN);
		int emptyLenSpace = (int) (partitionLen % EMPTY_LEN);
		if (emptyLenCount != 0) {
			for (int j = 0; j < emptyLenCount; j++) {
				if (j == emptyLenCount - 1) {
					if (emptyLenSpace == 0) {
						checkDataAndWrite(fillData, imagefile, EMPTY_LEN);
					} else {
						checkDataAndWrite(fillData, imagefile, emptyLenSpace);
					}
				} else {
					checkDataAndWrite(fillData, imagefile, EMPTY_LEN);
				}
			}
		} else {
			// Reached only for partitionLen 0, so it writes 0 bytes.
			checkDataAndWrite(fillData, imagefile, (int) partitionLen);
		}
	}

	/**
	 * Copies partfile into the image at offset. The fill setting comes from the command-line
	 * config or from the preference store, depending on how the tool runs. A missing partfile
	 * writes nothing, and the sub-monitor is closed on every exit.
	 */
	protected void writeToFile(SubProgressMonitor subProgressMonitor, RandomAccessFile imagefile, long offset, File partfile) throws IOException {
		try {
			String fillData = null;
			if (HiToolUtils.isCmdLine()) {
				fillData = String.valueOf(PreferenceConfig.getImgFillData());
			} else {
				IPreferenceStore preferences = FastbootPreferences.getPreferenceStore();
				fillData = preferences.getString("selnelor.fastboot.config.imageFill");
			}
			// Positions the image before copying, so parts can be written in any order.
			imagefile.seek(offset);
			if (partfile.exists()) {
				FileInputStream in = null;
				byte[] buffer = new byte[5 * 1024 * 1024];
				if (fillData.equals("0xFF")) {
					buffer = BytesUtils.genBytesWithFF(5 * 1024 * 1024);
				}
				try {
					in = new FileInputStream(partfile);
					long totalLength = partfile.length();
					subProgressMonitor.beginTask("Writing File\t" + partfile.getName(), 100);

					int read = -1;

					long written = 0;
					int current = 0;
					// Only the bytes read are written, so the last short read never copies stale
					// buffer contents.
					while ((read = in.read(buffer)) > 0) {
						// Cancelling marks the event as user-cancelled and stops, leaving the
						// image partly written.
						if (subProgressMonitor.isCanceled()) {
							getMonitor().getEvent().setUserCanceled(true);
							return;
						}
						imagefile.write(buffer, 0, read);
						written += read;

						// Progress is the written share in whole percent, and only the increase is
						// reported. Example: 3 MiB of 10 MiB done gives 30, so worked(30 -
						// current).
						int temp = (int) ((written * 1d / totalLength) * 100);
						if (temp > current) {
							subProgressMonitor.worked(temp - current);
							current = temp;
						}
					}
				} catch (FileNotFoundException e) {
					// A file that vanishes between the exists check and the open is printed and
					// skipped, not thrown.
					e.printStackTrace();
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
							// ignore
						}
					}

					buffer = null;
				}

			}
		} finally {
			subProgressMonitor.done();
		}
	}

	public TimeLogger getZipAndPageTimeLogger() {
		return zipAndPageTimeLogger;
	}

	public TimeLogger getSpellingSparseFileLogger() {
		return spellingSparseFileLogger;
	}

	public String getTmpBootargsString() {
		return tmpBootargsString;
	}

	public void setTmpBootargsString(String tmpBootargsString) {
		this.tmpBootargsString = tmpBootargsString;
	}

	public TimeLogger getBurnBootTimeLogger() {
		return burnBootTimeLogger;
	}

	public void setBurnBootTimeLogger(TimeLogger burnBootTimeLogger) {
		this.burnBootTimeLogger = burnBootTimeLogger;
	}

	public TimeLogger getTftpTimeLogger() {
		return tftpTimeLogger;
	}

	public void setTftpTimeLogger(TimeLogger tftpTimeLogger) {
		this.tftpTimeLogger = tftpTimeLogger;
	}

	public TimeLogger getBurnTimeLogger() {
		return burnTimeLogger;
	}

	public void setBurnTimeLogger(TimeLogger burnTimeLogger) {
		this.burnTimeLogger = burnTimeLogger;
	}

	public TimeLogger getWaitZipTimeLogger() {
		return waitZipTimeLogger;
	}

	public void setWaitZipTimeLogger(TimeLogger waitZipTimeLogger) {
		this.waitZipTimeLogger = waitZipTimeLogger;
	}

	public TimeLogger getUnZipTimeLogger() {
		return unZipTimeLogger;
	}

	public void setUnZipTimeLogger(TimeLogger unZipTimeLogger) {
		this.unZipTimeLogger = unZipTimeLogger;
	}

	public TimeLogger getEraseTimeLogger() {
		return eraseTimeLogger;
	}

	public void setEraseTimeLogger(TimeLogger eraseTimeLogger) {
		this.eraseTimeLogger = eraseTimeLogger;
	}

	public TimeLogger getCrcLogger() {
		return crcLogger;
	}

	public void setCrcLogger(TimeLogger crcLogger) {
		this.crcLogger = crcLogger;
	}

	public void setZipAndPageTimeLogger(TimeLogger zipAndPageTimeLogger) {
		this.zipAndPageTimeLogger = zipAndPageTimeLogger;
	}

	public void setSpellingSparseFileLogger(TimeLogger spellingSparseFileLogger) {
		this.spellingSparseFileLogger = spellingSparseFileLogger;
	}

	/**
	 * Static, so it reads and writes the one bootargs length shared by every worker.
	 */
	public static long getBootargsFileLen() {
		return bootargsFileLen;
	}

	public static void setBootargsFileLen(long bootargsFileLen) {
		PartitionBurnerWorker.bootargsFileLen = bootargsFileLen;
	}
}
