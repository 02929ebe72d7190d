/*
 * Drives a board's command console to burn, erase and read back eMMC or UFS partitions, and builds
 * an offline image file. burn boots the device with the first partition item, may write an MBR
 * with chained extended tables, sizes a device-memory staging window, may start a compressor
 * thread, then writes the remaining partitions. Each write stages data at getHexStartAddress, by a
 * memory-fill command or a file download, then copies it to flash at a 512-byte sector address.
 * Static tempFileDivisionSize caps each transfer; volatile zipFailed and the PartitionTempObj list
 * link the compressor and burn threads.
 */
package com.selnelor.fastboot.serial.workers;

import com.selnelor.fastboot.Messages;
import com.selnelor.fastboot.analysis.TimeLogger;
import com.selnelor.fastboot.commands.EraseCommand;
import com.selnelor.fastboot.commands.MWCommand;
import com.selnelor.fastboot.commands.ReadCommand;
import com.selnelor.fastboot.commands.TFTPCommand;
import com.selnelor.fastboot.commands.UnZipCommand;
import com.selnelor.fastboot.commands.WriteCommand;
import com.selnelor.fastboot.model.ChipID;
import com.selnelor.fastboot.model.FileSystem;
import com.selnelor.fastboot.model.FlashType;
import com.selnelor.fastboot.model.PartitionItem;
import com.selnelor.fastboot.model.PlatformType;
import com.selnelor.fastboot.model.ToolType;
import com.selnelor.fastboot.model.TransferWay;
import com.selnelor.fastboot.model.config.PreferenceConfig;
import com.selnelor.fastboot.model.devices.burners.AbstractBurner;
import com.selnelor.fastboot.model.devices.burners.EmmcBurner;
import com.selnelor.fastboot.model.devices.unknown.UDProperties;
import com.selnelor.fastboot.model.devices.unknown.UnknownDevice;
import com.selnelor.fastboot.model.event.EventType;
import com.selnelor.fastboot.model.receive.ReceiveTimeOutException;
import com.selnelor.fastboot.model.struct.SPartitionItem;
import com.selnelor.fastboot.model.struct.SPartitionTable;
import com.selnelor.fastboot.model.struct.XmodelParameter;
import com.selnelor.fastboot.preferences.FastbootPreferences;
import com.selnelor.fastboot.sparse.SparseChunkHeader;
import com.selnelor.fastboot.sparse.SparseFileAgent;
import com.selnelor.fastboot.sparse.SparseHeader;
import com.selnelor.fastboot.thread.LargeFileTogetherThread;
import com.selnelor.fastboot.thread.PartitionTempObj;
import com.selnelor.fastboot.thread.TempFileInfo;
import com.selnelor.fastboot.utilitily.BufferedRandomAccessFile;
import com.selnelor.fastboot.utilitily.BytesUtils;
import com.selnelor.fastboot.utilitily.FileUtils;
import com.selnelor.fastboot.utilitily.HiToolUtils;
import com.selnelor.fastboot.views.FastbootView;
import com.obvelin.selnelor.platform.api.statistics.HiToolStatistics;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;

/**
 * Sector addresses sent to the device are 512-byte units throughout; when the flash type is ufs,
 * the staging sizes given to memory-fill commands are scaled by 4096 per block instead of 512.
 * burner is cast to EmmcBurner and AbstractBurner, and its device setting to UnknownDevice,
 * wherever chip-specific flags are needed.
 */
public class EmmcPartitionBurnerWorker extends PartitionBurnerWorker {
	
	/**
	 * Bytes staged in device memory per transfer, shared by every instance because it is static.
	 * getTempDivisionSize sets it at the start of each burn; burnFile, burnLargeFile and the
	 * compressor thread read it, and burnSinglePartZipFile also uses it as the gap between the
	 * compressed and the unzipped copies. It starts at 0, so any nonempty file counts as large
	 * until a burn has set it.
	 */
	private static long tempFileDivisionSize = 0;
	
	/**
	 * Disk geometry for the CHS fields of partition entries: 16 sectors per track and 4 heads, so
	 * one cylinder spans 64 sectors. Sector 2048, for example, maps to cylinder 32, head 0, sector
	 * 1 in eMMC_SetPartTableItem.
	 */
	static final int MAXINUM_HEADS = 4;
	static final int MAXINUM_SECTORS = 16;
	/**
	 * Partition type bytes stored in sys_ind: EXTENDED marks the entry that links one table to the
	 * next, LINUX_NATIVE the entry describing an ext3 data area. eMMC_SetPartTableItem also tests
	 * for LINUX_NATIVE to pick a relative start of 1.
	 */
	final static int EXTENDED = 0x05;
	final static int LINUX_NATIVE = 0x83;
	final static int LINUX_EXTENDED = 0x85;
	
	/**
	 * One 512-entry sector kept as ints so each value lies in 0..255; createPartitionTables and
	 * createImage pass it to SPartitionTable.build as the content of table 0, which is written to
	 * sector 0 of the device or image. convertToByte turns table data back into bytes when
	 * writing.
	 */
	private static final int[] eMMCBootSector = new int[]
	{	   
			0x06, 0x00, 0x00, 0xEA, 0xFE, 0xFF, 0xFF, 0xEA, 0xFE, 0xFF, 0xFF, 0xEA, 0xFE, 0xFF, 0xFF, 0xEA,
			0xFE, 0xFF, 0xFF, 0xEA, 0xFE, 0xFF, 0xFF, 0xEA, 0xFE, 0xFF, 0xFF, 0xEA, 0xFE, 0xFF, 0xFF, 0xEA,
			0x0F, 0x00, 0xA0, 0xE1, 0x08, 0x00, 0x40, 0xE2, 0xD0, 0x10, 0x9F, 0xE5, 0x01, 0x00, 0x80, 0xE0,
			0x00, 0xF0, 0xA0, 0xE1, 0x00, 0xF0, 0x20, 0xE3, 0x00, 0xF0, 0x20, 0xE3, 0x00, 0xF0, 0x20, 0xE3,
			0x00, 0xF0, 0x20, 0xE3, 0x00, 0xF0, 0x20, 0xE3, 0x00, 0xF0, 0x20, 0xE3, 0x00, 0xF0, 0x20, 0xE3,
			0x00, 0xF0, 0x20, 0xE3, 0xFE, 0xFF, 0xFF, 0xEA, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF,
			0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF,
			0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF,
			0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF,
			0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF,
			0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF,
			0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF,
			0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF,
			0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF,
			0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF,
			0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF,
			0xE0, 0x01, 0x00, 0x00, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF,
			0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF,
			0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF,
			0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF,
			0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF,
			0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF,
			0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF,
			0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF,
			0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF,
			0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF,
			0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF,
			0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x55, 0xAA
	};

	
/**
 * Filled by createPartitionTables after a successful table write on MBR-type eMMC: one row per
 * ext3 item holding its list index, start byte and length. Rows are overwritten from 0 on each
 * call, and the array holds at most 256 items.
 */
private final long m_nOldExt3Part[][] = new long[256][3];
	
/**
 * Background producer that splits and compresses partition files into PartitionTempObj entries;
 * burn stops it and clears its temp files in its finally block whatever the outcome.
 */
private final LargeFileTogetherThread largeFileTogetherThread = new LargeFileTogetherThread(this);

/**
 * Set by the compressor thread on failure and read by the burning thread inside its wait loops;
 * volatile so the write becomes visible to the polling thread without locking.
 */
private volatile boolean zipFailed = false;
	
/**
 * True only when getTempDivisionSize found more than 64 MiB of free device memory; burnFile then
 * routes files over 32 MiB through the compressor output.
 */
protected boolean useCompress = false; 
	
	/**
	 * Keeps the EmmcBurner in the inherited burner field; later methods read the device setting
	 * through it and cast it to UnknownDevice for emmc type, properties and lib-bootrom support.
	 */
	public EmmcPartitionBurnerWorker(EmmcBurner burner, ToolType toolType) {
		super(burner, toolType);
		this.burner = burner;
	}
	
	/**
	 * Returns false at the first failed step and true only after every checked partition was
	 * written. Steps run in a fixed order: boot, network, partition table, staging size and
	 * compressor, then the partition loop; later steps send their commands to the console the boot
	 * step brought up.
	 */
	@Override
	public boolean burn(final IProgressMonitor uiMonitor, List<PartitionItem> parts) 
			throws IOException, ReceiveTimeOutException {
		HiToolStatistics.INSTANCE.logUsage("HiBurn", "Burn Emmc", "ChipName: "
				+ burner.getBurnContext().getDeviceSetting().getName());
		HiToolStatistics.INSTANCE.logToolInUse("HiBurn");
		final String versionInfo = getVersionInfo("Burn Emmc");
		CallLibJTAGWorker.printDebugInfo(versionInfo);
		if (UnknownDevice.isOpenLightDebug()) {
			initLightState();
		}
		// Fresh loggers per burn, so the timings printed by printDebugTimeLogger cover only this
		// run.
		burnBootTimeLogger = new TimeLogger();
		tftpTimeLogger = new TimeLogger();
		burnTimeLogger = new TimeLogger();
		waitZipTimeLogger = new TimeLogger();
		zipAndPageTimeLogger = new TimeLogger();			
		unZipTimeLogger = new TimeLogger();
		spellingSparseFileLogger = new TimeLogger();
		setCrcLogger(new TimeLogger());
		long burnStartTime = 0;
		burnStartTime = System.currentTimeMillis();		
		setProgressMonitor(uiMonitor);
		// Resets the event record to BURN; setTotalBurnTime fills in its duration at the end.
		getMonitor().getEvent().init(EventType.BURN);
		// Integer emmc type compared against EMMC_TYPE_E ordinals; it decides whether a partition
		// table exists and whether sector addresses are shifted.
		int emmcType = ((UnknownDevice) burner.getBurnContext()
				.getDeviceSetting()).getEmmcType(); 
		// Progress weight: one 100-unit slot for the boot step plus one per checked item, and one
		// more when a table is created. Three checked items with a table give 1 + 3 + 1 = 5, so
		// the task has 500 units.
		int selectedPartCount = 1;
		for (PartitionItem partitionItem : parts) {
			if (partitionItem.isChecked()) {
				selectedPartCount++;
			}
		}		
		boolean createPartitionTable = false;
		// Only MBR-type eMMC honours the burner's create-table flag; other types never write a
		// table.
		if (emmcType == EMMC_TYPE_E.EMMC_HAVE_MBR_TYPE.ordinal()) {
			createPartitionTable = ((EmmcBurner) burner)
					.isCreatePartitionTable();
			if (createPartitionTable ) {
				selectedPartCount++; 
			}
		}
		uiMonitor.beginTask("", selectedPartCount * 100);
		try {
			// Item 0 is always the boot partition; an empty list throws IndexOutOfBoundsException
			// here. A checked boot item with no file erases the boot area instead of burning it.
			PartitionItem fastboot = parts.get(0);
			if (fastboot.isChecked()) {
				uiMonitor.setTaskName("Burning Fastboot Partition");
			}
			if (fastboot.getFile() != null) {
				burnBootTimeLogger.logStart(fastboot.getName(), fastboot.getFile().length());
			}
			TransferWay transferWay = getBurner().getBurnContext().getTransferWay();
			// All later commands go to the console this step starts, so its failure ends the burn
			// before anything else is sent.
			if (!burnbootForEmmc(transferWay,emmcType,fastboot,parts)) {
				return false;
			}
			if (fastboot.getFile() != null) {
				burnBootTimeLogger.logEnd();
			}
			int partsSize = parts.size();
			// With only the boot item and no table to write, the board is reset at once and
			// network setup, staging and the partition loop are skipped.
			boolean burnOver = (partsSize == 1 && !createPartitionTable);
			if (burnOver) {
				String resetCommand = "reset";
				sendCommandNoReturnValue(resetCommand);
				return true;
			}
			// needSetupNetwork returns true when the transfer way needs no network, so only a
			// failed setup stops the burn here.
			if (!needSetupNetwork(transferWay)) {
				return false;
			}			
			// Table creation comes after network setup because createPartitionTables sends its
			// table file with TFTP unless the transfer way is serial.
			if (!createMBR(uiMonitor, parts, emmcType, createPartitionTable)) {
				return false;
			}
			uiMonitor.setTaskName("Burning Other Partitions");
			// Free device memory drives the staging window: getTempDivisionSize sets
			// tempFileDivisionSize and reports whether compression is used, and that answer is
			// kept in useCompress for burnFile.
			long ddrFreeSize = getDDRFreeSize();			
			useCompress = getTempDivisionSize(ddrFreeSize);
			// The compressor starts before the loop so it can prepare large files while earlier
			// partitions are being written; it runs only when useCompress is true.
			runMakeZipThread(uiMonitor, parts, useCompress);
			// burn others
			uimonitor.setTaskName("Burning Partitions");
			boolean result = burnOtherPartition(uiMonitor, parts, emmcType,
					partsSize,transferWay);
			if (!result) {
				return result;
			}
			// Elapsed time since just after the loggers were created; stored in the event and
			// printed in debug mode.
			long burnTotalTime = System.currentTimeMillis() - burnStartTime;
			String burnTotalTimeStr = calculateBurnTotalTime(burnTotalTime);
			getMonitor().getEvent().setTotalBurnTime(burnTotalTimeStr);
			printDebugTimeLogger(fastboot, burnTotalTime);
			return result;
		} finally {
			// Runs on success, failure and exceptions alike, so early returns also stop the
			// compressor and clear its temp files.
			largeFileTogetherThread.stop();
			largeFileTogetherThread.clearTempFile();
			uiMonitor.done();
		}
	}

	/**
	 * Writes items 1..partsSize-1 in order and stops at the first failure. Start sectors come from
	 * each item's start byte; on MBR-type eMMC each is shifted by the number of ext3 or f2fs items
	 * seen so far, counting unchecked ones and the current one. After the loop the board is reset
	 * unless the chip series and JTAG transfer checks below match.
	 */
	private boolean burnOtherPartition(IProgressMonitor uiMonitor,
			List<PartitionItem> parts, int emmcType, int partsSize, TransferWay transferWay)
			throws IOException, ReceiveTimeOutException {
		// Example of the shift: an ext3 item at byte 0x100000 (sector 2048) that is the second
		// ext3 or f2fs item in the list is written from sector 2050.
		int nExtFormatCount = 0;
		boolean result = true;
		for (int index = 1; index < partsSize; index++) {
			PartitionItem partitionItem = parts.get(index);
			FileSystem fileSystem = partitionItem.getFileSystem();
			if (FileSystem.ext3 == fileSystem || fileSystem == FileSystem.f2fs) {
				nExtFormatCount++;
			}
			String partitionName = partitionItem.getName() == null ? ""
					: partitionItem.getName();
			uiMonitor.subTask("Partition " + partitionItem.getName());
			getMonitor().highlight(partitionItem);
			long partStart = partitionItem.getStart();
			long partLength = partitionItem.getLength();
			long startSector = partStart / 512;
			// A length of -1 on the last item takes the rest of the device. It is resolved only
			// for a checked item, from the unshifted start sector plus nExtFormatCount, and is
			// stored back into the item; -1 returned means the capacity query failed.
			boolean isLastPart = index == partsSize - 1 && -1L == partLength;
			if (isLastPart) {
				PartitionItem lastItem = parts.get(index);
				if (lastItem.isChecked()) {
					partLength = getLastPartitionLen(emmcType,
							nExtFormatCount, partitionItem, partLength,
							startSector);
					if (partLength == -1L) {
						return false;
					}
				}
			}
			// The shift is applied after the last-partition length is computed, which subtracts
			// the same count on its own.
			if (emmcType == EMMC_TYPE_E.EMMC_HAVE_MBR_TYPE.ordinal()) {
				startSector += nExtFormatCount;
			}
			// Automatic bootargs rewriting applies only in the GUI with its preference on; from
			// the command line it is always off here.
			boolean isBootargsNeedChanged = false;
			if (!HiToolUtils.isCmdLine()) {
				if (FastbootPreferences.isUpdateBootargsOn()) {
					isBootargsNeedChanged = true;
				}
			}
			// Unchecked items are skipped after they have been counted into nExtFormatCount, so
			// later items keep the same sector offsets whether or not earlier ones are selected. A
			// skipped bootargs item only produces a warning.
			if (!partitionItem.isChecked()) {
				boolean isnotCheckBootargs = isBootargsNeedChanged
						&& partitionItem.getName().equalsIgnoreCase("bootargs");
				if (isnotCheckBootargs) {
					warningln("Bootargs partition has not been checked, so the automatic update bootargs is not successful!");
				}
				continue;
			}
			File file = null;
			// When rewriting is wanted, the file burnt is a temporary copy from
			// prepareEmmcReplacedBootargs; if no bootargs string is produced, file stays null and
			// the partition is erased over its length instead.
			boolean needUpdateBootargs = isBootargsNeedChanged
					&& partitionItem.getName().equalsIgnoreCase("bootargs")
					&& partitionItem.getFile() != null;
			if (needUpdateBootargs) {
				setTmpBootargsString(getEmmcBootargsPartitionString(parts));
				if (getTmpBootargsString() != null) {
					file = prepareEmmcReplacedBootargs(
							partitionItem.getFile(),
							getTmpBootargsString());
				}
			} else if (partitionItem.getFile() != null) {
				file = partitionItem.getFile();
			}
			if (file != null) {
				boolean validFileResult = validFile(partitionName, file);
				switchTFTPDownloadHome(file);
				long fileSize = 0;
				if (validFileResult) {
					fileSize = file.length();
				}
				// Rounds up to whole sectors: a 1000-byte file becomes 1024 bytes and 2 sectors,
				// while a 1024-byte file stays at 1024 bytes.
				long burnFileSize = fileSize / 512 * 512;
				if (fileSize % 512 != 0) {
					burnFileSize += 512;
				}
				long burnLenSector = burnFileSize / 512;
				FlashType flashType = partitionItem.getFlashType();
				result = burnFile(uiMonitor, fileSystem, partLength, startSector,
						file, burnFileSize, burnLenSector, flashType, tempFileDivisionSize,
						partitionName,partitionItem.getChipID());
				if (!result) {
					return result;
				}
			} else {
				// The erase length is taken in whole sectors rounded down, so a 1000-byte
				// partition length erases 1 sector (512 bytes).
				long burnPartitionLen = partLength / 512 * 512;
				if (burnPartitionLen % 512 != 0) {
					burnPartitionLen += 512;
				}
				long burnLenSector = burnPartitionLen / 512;
				FlashType flashType = partitionItem.getFlashType();
				result = burnFile(uiMonitor, fileSystem, partLength, startSector,
						null, burnPartitionLen, burnLenSector, flashType, tempFileDivisionSize,
						partitionName,partitionItem.getChipID());
				if (!result) {
					return result;
				}
			}
			// deleteTempFile removes only a file that differs from the item's own file, that is,
			// the rewritten bootargs copy.
			if (file != null) {
				deleteTempFile(partitionItem, file);
			}
			// Logs the per-partition outcome; result is already true at this point, so only the
			// success message can appear.
			burnPartitionInfo(result, partitionName, file);
		}
		infoln("Partition burnt completed!");
		// On the three chip series named here, driven over any JTAG-based transfer, the board is
		// left running without a reset; every other case ends with a reset command.
		boolean isResetJtag = (FastbootView.isHi3231V530Series() || FastbootView.isHi3796MV200Series() ||
				FastbootView.isHi3716MV410_CA_N_Series()) && (transferWay == TransferWay.JTAG ||
						transferWay == TransferWay.JTAGAndNet || transferWay == TransferWay.JTAGAndSerial);
		if (!isResetJtag) {
			String resetCommand = "reset";
			sendCommandNoReturnValue(resetCommand);
		}
		return result;
	}

	/**
	 * Burns a single item at index, for callers that drive the loop themselves. Unlike
	 * burnOtherPartition it applies no ext3 sector shift, derives the bootargs flag from the
	 * erase-before-burn preference, stops on an invalid file, and returns true for an unchecked
	 * item.
	 */
	protected boolean burnEachPartForEmmc(IProgressMonitor uimonitor, 
			List<PartitionItem> parts,int index)
	throws IOException, ReceiveTimeOutException {
		boolean result =false;
		int partsSize = parts.size();
		int emmcType = ((UnknownDevice) burner.getBurnContext()
				.getDeviceSetting()).getEmmcType(); 
		
		PartitionItem partitionItem = parts.get(index);
		FileSystem fileSystem = partitionItem.getFileSystem();
		String partitionName = partitionItem.getName() == null ? ""
				: partitionItem.getName();
		uimonitor.subTask("Partition " + partitionItem.getName());
		getMonitor().highlight(partitionItem);
		long partStart = partitionItem.getStart();
		long partLength = partitionItem.getLength();
		long startSector = partStart / 512;
		boolean isLastPart = index == partsSize - 1 && -1L == partLength;
		if (isLastPart) {
			PartitionItem lastItem = parts.get(index);
			if (lastItem.isChecked()) {
				partLength = getLastPartitionLen(emmcType, 0,
						partitionItem, partLength, startSector);
				if (-1 == partLength) {
					return false;
				}
			}
		}
		
		boolean isBootargsNeedChanged = false;
		if (HiToolUtils.isCmdLine()) {
			isBootargsNeedChanged = PreferenceConfig.isCmdEraseBeforeBurn();
		} else {
			isBootargsNeedChanged = FastbootPreferences.isEmmcEraseBeforeBurn();
		}
		if (!partitionItem.isChecked()) {
			boolean isnotCheckBootargs = (isBootargsNeedChanged && partitionItem
					.getName().equalsIgnoreCase("bootargs"));
			if (isnotCheckBootargs) {
				warningln("Bootargs partition has not been checked, so the automatic update bootargs is not successful!");
			}
			return true;
		}
		File file = null;
		boolean needUpdateBootargs = isBootargsNeedChanged
				&& partitionItem.getName().equalsIgnoreCase("bootargs")
				&& partitionItem.getFile() != null;
		// The bootargs string is refreshed only when a new one is available; otherwise the value
		// left from an earlier call is reused.
		if (needUpdateBootargs) {
			if (getEmmcBootargsPartitionString(parts) != null) {
				setTmpBootargsString(getEmmcBootargsPartitionString(parts));
			}
			if (partitionItem.getFile() != null && getTmpBootargsString() != null) {
				file = prepareEmmcReplacedBootargs(partitionItem.getFile(),
						getTmpBootargsString());
			}
		} else if (partitionItem.getFile() != null) {
			file = partitionItem.getFile();
		}
		// Each while body runs at most once, returning on failure and breaking on success; exactly
		// one of the two loops runs, depending on whether file is null.
		while (file != null) {
			boolean validFileResult = validFile(partitionName, file);
			if (!validFileResult) {
				return validFileResult;
			}
			switchTFTPDownloadHome(file);
			long fileSize = file.length();
			// Ceiling division: a 1025-byte file needs (1025 + 511) / 512 = 3 sectors, so 1536
			// bytes are requested.
			long burnLenSector = (fileSize + 512 - 1) / 512;
			long burnFileSize = burnLenSector * 512;
			FlashType flashType = partitionItem.getFlashType();
			result = burnFile(uimonitor, fileSystem, partLength,
					startSector, file, burnFileSize, burnLenSector,
					flashType, tempFileDivisionSize, partitionName, partitionItem.getChipID());
			if (!result) {
				return result;
			} else {
				break;
			}
		}
		while(file == null){
			long burnPartitionLen = partLength / 512 * 512;
			if (burnPartitionLen % 512 != 0) {
				burnPartitionLen += 512;
			}
			long burnLenSector = burnPartitionLen / 512;
			FlashType flashType = partitionItem.getFlashType();
			result = burnFile(uimonitor, fileSystem, partLength,
					startSector, null, burnPartitionLen,
					burnLenSector, flashType, tempFileDivisionSize,
					partitionName, partitionItem.getChipID());
			if (!result) {
				return result;
			} else {
				break;
			}
		}
		if (file != null) {
			deleteTempFile(partitionItem, file);
		}
		burnPartitionInfo(result, partitionName, file);
		return result;
	}
	
	/**
	 * Deletes a temporary copy after its partition is written; if the delete fails, the file is
	 * scheduled for removal when the JVM exits.
	 */
	protected void deleteTempFile(PartitionItem partitionItem, File file) {
		if (file == partitionItem.getFile()) // only temporary copies (e.g. rewritten bootargs) are deleted
			return;
		if (!file.delete()) {
			file.deleteOnExit();
		}
	}

	/**
	 * Prints each phase's accumulated timing only in debug mode; the TFTP line appears only for
	 * the Net transfer way and the boot line only when a boot file was burnt.
	 */
	protected void printDebugTimeLogger(PartitionItem fastboot,
			long burnTotalTime) {
		if (HiToolUtils.isDebugOn()) {
			if (fastboot.getFile() != null) {
				getMonitor().println(burnBootTimeLogger
						.exportLog("BurnBoot Command Execution"));
			}
			getMonitor().println(spellingSparseFileLogger
					.exportLog("Spelling Sparse File"));
			getMonitor().println(zipAndPageTimeLogger
					.exportLog("ZipAndPage Command Execution"));
			getMonitor().println(waitZipTimeLogger
					.exportLog("WaitZip Command Execution"));
			if (getBurner().getBurnContext().getTransferWay() == TransferWay.Net) {
				getMonitor().println(tftpTimeLogger
						.exportLog("TFTP Transfer"));
			}
			getMonitor().println(crcLogger
					.exportLog("CRC Command Execution"));
			getMonitor().println(unZipTimeLogger
					.exportLog("UnZip Command Execution"));
			getMonitor().println(burnTimeLogger
					.exportLog("Write Command Execution"));
			getMonitor().println("\nTotal Burn Time: " + burnTotalTime + " ms");
		}
	}

	/**
	 * Chooses the boot route: USBNonNude goes through the bootrom handshake in
	 * burnbootByUSBNoneNudeForEmmc, every other transfer way through bootProcess with a 50-unit
	 * share of the monitor. Returns false as soon as that route fails.
	 */
	protected boolean burnbootForEmmc(TransferWay transferWay,
			int emmcType, PartitionItem fastboot, List<PartitionItem> parts)
			throws IOException, ReceiveTimeOutException {
		if (transferWay == TransferWay.USBNonNude) {
			boolean result = burnbootByUSBNoneNudeForEmmc(emmcType,fastboot);
			if (!result) {
				return false;
			}
		} else {
			boolean bootProcessResult = bootProcess(new SubProgressMonitor(
					uimonitor, 50, SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK),
					fastboot,parts);
			if (!bootProcessResult) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns true when the transfer way needs no network; otherwise returns the result of
	 * setupNetwork, reporting an error when it fails.
	 */
	protected boolean needSetupNetwork(TransferWay transferWay)
			throws ReceiveTimeOutException {
		if (isNeedSetupNet(transferWay)) {
			if (!setupNetwork(transferWay)) {
				returnError("Failed to setup network!");
				return false;
			}
		}
		return true;
	}

	/**
	 * Starts the compressor on a new thread only when useCompress is set, and returns at once.
	 * zipFailed is cleared first so a failure from an earlier burn does not abort this one. The
	 * thread is never joined and reports back only through zipFailed and the entries it adds to
	 * largeFileTogetherThread.
	 */
	protected void runMakeZipThread(final IProgressMonitor uiMonitor,
			final List<PartitionItem> parts, boolean useCompress) {
		if (useCompress) {
			zipFailed = false;
			new Thread() {
				@Override
				public void run() {
					boolean isCreate = true;
					try {
						// Runs on the new thread; IOException, ReceiveTimeOutException and
						// NullPointerException are caught, logged and handled below.
						largeFileTogetherThread.startMakeZipFile(uiMonitor, parts,tempFileDivisionSize,
								getMonitor());
					} catch (IOException e) {
						isCreate = false;
						getMonitor().println("runMakeZipThread Compress file Abnormal, error information : " +e.getMessage());
					} catch (ReceiveTimeOutException e) {
						isCreate = false;
						getMonitor().println("runMakeZipThread Run Compress file Abnormal, error information :" +e.getMessage());
					} catch (NullPointerException nullPointerException) {
						isCreate = false;
						getMonitor().println("runMakeZipThread Run Compress file Abnormal, error information :" +nullPointerException.getMessage());
					}
					// A failure here shows a warning dialog and sets zipFailed, so the burning
					// thread stops polling.
					if(!isCreate){
						zipFailed = true;
						// SWT widgets may only be touched on the display thread, so the dialog is
						// posted with asyncExec and this worker thread does not wait for it.
						Display.getDefault().asyncExec(new Runnable() {
							
							@Override
							public void run() {
								MessageDialog.openWarning(Display.getDefault().getActiveShell(),
			                            Messages.FASTBOOT_ERROR_Title, Messages.MESSAGE_CREATETMEP_ERROR);
								
							}
						});
						return;
					}
				}
			}.start();
		}
	}
	

	/**
	 * Writes the partition table only for MBR-type eMMC with table creation requested, adding 50
	 * progress units; otherwise it returns true without touching the device.
	 */
	private boolean createMBR(IProgressMonitor uiMonitor,
			List<PartitionItem> parts, int emmcType, boolean createPartitionTable)
			throws IOException, ReceiveTimeOutException {
		boolean needMBR = (emmcType == EMMC_TYPE_E.EMMC_HAVE_MBR_TYPE
				.ordinal() && createPartitionTable);
		if (needMBR) {
			uiMonitor.setTaskName("Creating Partition Table");
			if (!createPartitionTables(parts)) {
				returnError("Failed to create partition tables!");
				return false;
			}
			uiMonitor.worked(50);
		}
		return true;
	}

	/**
	 * Picks the staging size from free device memory and returns whether compression is used.
	 * Cases: 0 free keeps the split-file preference without compression; more than 64 MiB takes
	 * half of what lies above the start address and turns compression on; less than 64 MiB stages
	 * up to the whole free size; exactly 64 MiB uses 32 MiB.
	 */
	protected boolean getTempDivisionSize(long ddrFreeSize) {
		long preferemcesSplitFileSize = 0;
		// The command-line preference is in MiB and converted to bytes here; the GUI value is used
		// as HiToolUtils returns it.
		if (HiToolUtils.isCmdLine()) {
			preferemcesSplitFileSize = PreferenceConfig.getTftpSplitFileSize() * 1024L * 1024L;
		} else {
			preferemcesSplitFileSize = HiToolUtils.getTftpSplitFileSize();
		}
		// The start address is parsed as hex with or without a 0x prefix, but only in the over-64
		// MiB branch below.
		String ddrInitSize = getHexStartAddress();
		if (ddrInitSize.startsWith("0x")) {
			ddrInitSize = ddrInitSize.substring(ddrInitSize.indexOf("0x") + "0x".length());
		}
		if (ddrFreeSize == 0) {
			setTempFileDivisionSize(preferemcesSplitFileSize);
			return false;
		} else if (ddrFreeSize / 2 > 32 * 1024 * 1024) {
			// Example: 256 MiB free (0x10000000) and start 0x1000000 give (0x10000000 - 0x1000000)
			// / 2 = 0x7800000, that is 120 MiB per transfer.
			setTempFileDivisionSize((ddrFreeSize - Long.parseLong(ddrInitSize,16)) / 2);
			return true;
		} else if (ddrFreeSize / 2 < 32 * 1024 * 1024) {
			setTempFileDivisionSize(ddrFreeSize);
			return false;
		} else {
			setTempFileDivisionSize(32 * 1024 * 1024);
			return false;
		}
	}

	/**
	 * Burns or erases the boot area when the first item is checked, after bootromByNonNude has
	 * brought up the board. With a file it downloads over USB and writes its sectors; without one
	 * it fills the staging buffer and writes that over the boot partition length. An unchecked
	 * boot item stops after the bootrom step and returns true.
	 */
	protected boolean burnbootByUSBNoneNudeForEmmc(int emmcType,PartitionItem fastboot) 
			throws IOException, ReceiveTimeOutException {
		boolean result = false;
		result = bootromByNonNude(uimonitor);
		if (!result) {
			return false;
		}
		if (fastboot.isChecked()) {
			SubProgressMonitor subProgressMonitor = new SubProgressMonitor(
					uimonitor, 50,
					SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK);
			getMonitor().highlight(fastboot);
			if (subProgressMonitor != null) {
				subProgressMonitor.beginTask("Burning " + fastboot.getName(),
						100);
				subProgressMonitor.setTaskName("Downloading Boot");
			}
			File file = fastboot.getFile();
			long blockSize = 512;
			if (file != null) {
				long fileSize = file.length();
				// Sector count rounded up and sent as hex: a 300000-byte file needs 586 sectors
				// (0x24a).
				long emmcWriteSize = (fileSize + blockSize - 1) / blockSize;
				result = downloadBootByUSB(uimonitor, file);
				if (!result) {
					return false;
				}
				if (!bootBurn(
						new SubProgressMonitor(subProgressMonitor, 15,
								SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK),
						fastboot.getFlashType(),
						Long.toHexString(fastboot.getStart()),
						Long.toHexString(emmcWriteSize),fastboot.getChipID())) {
					returnError("Failed to burn fastboot!");
					return false;
				}
			} else { // delete command
				long partitionLen = fastboot.getLength();
				long emmcWriteSize = (partitionLen + blockSize - 1) / blockSize;
				// Fill size for the staging buffer: sector count times 512, or times 4096 when the
				// flash type is ufs.
				long writeSize = emmcWriteSize * 512;
				if (fastboot.getFlashType() == FlashType.ufs) {
					writeSize = emmcWriteSize * 4096;
				}
				MWCommand memsetCommand = MWCommand.mwAddress(
						getHexStartAddress(), Long.toHexString(writeSize));
				result = sendCommand(memsetCommand);
				if (!result) {
					returnError("Failed to burn fastboot!");
					return false;
				}
				// bootStart sectors are subtracted from the count: 512 on NonCA platforms unless
				// emmc type is 2, and 512 on other platforms only when it is 3. A 0x100000-byte
				// boot length is 2048 sectors, so 1536 are written when 512 is subtracted.
				long bootStart = 0;
				if (burner.getBurnContext().getPlatformType() == PlatformType.NonCA) {
					if (emmcType != 2) {
						bootStart = 512;
					}
				} else {
					if (emmcType == 3) {
						bootStart = 512;
					}
				}
				emmcWriteSize = emmcWriteSize - bootStart;
				if (!bootBurn(new SubProgressMonitor(subProgressMonitor, 15,
						SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK),
						fastboot.getFlashType(), Long.toHexString(fastboot
								.getStart()),
						Long.toHexString(emmcWriteSize) ,fastboot.getChipID())) {
					returnError("Failed to burn fastboot!");
					return false;
				}
			}
			if (file != null) {
				infoln("Fastboot burn successfully!");
			} else {
				infoln("Fastboot erase successfully!");
			}
		}
		return true;
	}
	
	/**
	 * Loads a boot program, writes the boot partition when it is checked, and otherwise only loads
	 * the program so later commands have a console. The loader is picked per device: lib-bootrom
	 * support uses programmerDownload with the partition list, NonCA platforms use bootDownload,
	 * others use programmerDownload. A checked boot item with a file then passes burnSBL and
	 * bootBurn; one without a file fills and writes the boot area to erase it.
	 */
	private boolean bootProcess(SubProgressMonitor subProgressMonitor,
			PartitionItem fastboot, List<PartitionItem> parts) 
			throws IOException, ReceiveTimeOutException {
		if (fastboot.isChecked()) {
			getMonitor().highlight(fastboot);
			if (subProgressMonitor != null) {
				subProgressMonitor.beginTask("Burning " + fastboot.getName(),
						100);
				subProgressMonitor.setTaskName("Downloading Boot");
			}
			File file = fastboot.getFile();
			long blockSize = 512;
			if (file != null) {
				long fileSize = file.length();
				long emmcWriteSize = (fileSize + blockSize - 1) / blockSize;
				// With a boot file, the loader receives that file's path; the erase and unchecked
				// paths below pass null instead.
				if(((UnknownDevice) burner.getBurnContext().getDeviceSetting()).isSupportBurnByLibBootrom()){
					
					if (!programmerDownload(new SubProgressMonitor(subProgressMonitor, 75,
							SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK), fastboot.getFile().getPath(),
							((AbstractBurner) burner).getProgrammerFile(), parts)) {
						returnError("Failed to download fastboot!");
						return false;
					}
				}else {
					if (burner.getBurnContext().getPlatformType() == PlatformType.NonCA) {
						if (!bootDownload(new SubProgressMonitor(
								subProgressMonitor, 75,
								SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK),fastboot.getFile().getPath())) {
							returnError("Failed to download fastboot!");
							return false;
						}
					} else {
						if (!programmerDownload(new SubProgressMonitor(subProgressMonitor, 75,
								SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK), fastboot.getFile().getPath(),
								((AbstractBurner) burner).getProgrammerFile(), parts)) {
							returnError("Failed to download fastboot!");
							return false;
						}
					}
				}
				// burnSBL runs between loading and bootBurn; its failure result is returned as is,
				// without an extra error message.
				uimonitor.setTaskName("Check SBL");
				boolean result = burnSBL(subProgressMonitor,parts,((AbstractBurner) burner)
						.getProgrammerFile());
				if (!result) {
					return result;
				}
				if (!bootBurn(new SubProgressMonitor(subProgressMonitor, 15,
						SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK),
						fastboot.getFlashType(),
						Long.toHexString(fastboot.getStart()),
						Long.toHexString(emmcWriteSize),fastboot.getChipID())) {
					returnError("Failed to burn fastboot!");
					return false;
				}
			} else { // delete command
				long partitionLen = fastboot.getLength();
				long emmcWriteSize = (partitionLen + blockSize - 1) / blockSize;
				
				if(((UnknownDevice) burner.getBurnContext().getDeviceSetting()).isSupportBurnByLibBootrom()){
					if (!programmerDownload(new SubProgressMonitor(subProgressMonitor, 75,
							SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK), null,
							((AbstractBurner) burner).getProgrammerFile(), parts)) {
						returnError("Failed to download fastboot!");
						return false;
					}
				}else {
					if (burner.getBurnContext().getPlatformType() == PlatformType.NonCA) {
						if (!bootDownload(null)) {
							returnError("Failed to download fastboot! ");
							return false;
						}
					} else {
						// The overload without a partition list is used when no boot file is
						// given, on non-NonCA platforms without lib-bootrom support.
						if (!programmerDownload(
								null,
								((AbstractBurner) burner).getProgrammerFile())) {
							returnError("Failed to download fastboot! ");
							return false;
						}
					}
				}
				long writeSize = emmcWriteSize * 512;
				if (fastboot.getFlashType() == FlashType.ufs) {
					writeSize = emmcWriteSize * 4096;
				}
				MWCommand memsetCommand = MWCommand.mwAddress(
						getHexStartAddress(), Long.toHexString(writeSize));
				Boolean result = sendCommand(memsetCommand);
				if (!result) {
					returnError("Failed to burn fastboot!");
					return false;
				}
				// Emmc type is read again here since this method does not receive it; the
				// bootStart rule below matches the USB path.
				int emmcType = ((UnknownDevice) burner.getBurnContext()
						.getDeviceSetting()).getEmmcType(); 
				long bootStart = 0;
				if (burner.getBurnContext().getPlatformType() == PlatformType.NonCA) {
					if (emmcType != 2) {
						bootStart = 512;
					}
				} else {
					if (emmcType == 3) {
						bootStart = 512;
					}
				}
				emmcWriteSize = emmcWriteSize - bootStart;
				if (!bootBurn(new SubProgressMonitor(subProgressMonitor, 15,
						SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK),
						fastboot.getFlashType(), Long.toHexString(fastboot
								.getStart()),
						Long.toHexString(emmcWriteSize) ,fastboot.getChipID())) {
					returnError("Failed to burn fastboot!");
					return false;
				}
			}
			if (file != null) {
				infoln("Fastboot burnt successfully!");
			} else {
				infoln("Fastboot erase successfully!");
			}
		} else {
			// Unchecked boot item: only the loader is started, with no file, so the board answers
			// commands for the later steps; nothing is written to the boot area.
			if(((UnknownDevice) burner.getBurnContext().getDeviceSetting()).isSupportBurnByLibBootrom()){
				if (!programmerDownload(new SubProgressMonitor(subProgressMonitor, 75,
						SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK), null,
						((AbstractBurner) burner).getProgrammerFile(), parts)) {
					returnError("Failed to download fastboot!");
					return false;
				}
			}else {
				if (burner.getBurnContext().getPlatformType() == PlatformType.NonCA) {
					if (!bootDownload(null)) {
						returnError("Failed to download fastboot! Please reset the board, try again.");
						return false;
					}
				} else {
					if (!programmerDownload(
							null,
							((AbstractBurner) burner).getProgrammerFile())) {
						returnError("Failed to download fastboot! Please reset the board, try again.");
						return false;
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * Chooses how one partition reaches the device. With compression on and a file over 32 MiB it
	 * waits for the compressor's parts; with compression on and a smaller file it stages the whole
	 * file. Without compression, a file or erase length above tempFileDivisionSize is split by
	 * burnLargeFile, otherwise burnSmallFile handles it. partCount carries the start sector and
	 * ulBurnLenBlockCount the sector count.
	 */
	private boolean burnFile(IProgressMonitor uiMonitor,
			FileSystem fileSystem, long partitionLen,
			long partCount, File file, long burnFileSize,
			long ulBurnLenBlockCount, FlashType flashType,
			long tempFileDivisionSize, String partitionName,ChipID chipID)
			throws IOException, ReceiveTimeOutException {
		boolean result = false;
		uiMonitor.worked(10);
		if (useCompress && file != null) {
			// Only files over 32 MiB wait for compressor output; smaller ones are sent whole even
			// when compression is on.
			if(burnFileSize > 32 * 1024 * 1024){
				uiMonitor.subTask("Burning " + file.getName());
				uiMonitor.setTaskName("Compress " + file.getName());
				waitZipTimeLogger.logStart(file.getName(), file.length());
				//Zip matching
				while (largeFileTogetherThread.getPartitionTempObjList().size() == 0) {
					try {
						if (uiMonitor.isCanceled() || zipFailed) {
							return false;
						}
						if (checkComFileForFreeSpace(file)) {
							Thread.sleep(100);
						} else {
							return false;
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// Then waits, polling every 50 ms, until an entry carries this partition's name;
				// entries with a null name are ignored.
				boolean isReadyzipFile = false;
				while (!isReadyzipFile) {
					try {
						for (int index = 0; index < largeFileTogetherThread.getPartitionTempObjList().size(); index++) {
							PartitionTempObj partitionTempObj = largeFileTogetherThread.getPartitionTempObjList().get(index);
							String name = partitionTempObj.getPartitionName();
							if ((name != null) &&  name.equals(partitionName)) {
								isReadyzipFile = true;
								break;
							}
						}
						if (!isReadyzipFile) {
							if (uiMonitor.isCanceled() || zipFailed) {
								return false;
							}
							if (checkComFileForFreeSpace(file)) {
								Thread.sleep(50);
							} else {
								return false;
							}
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				waitZipTimeLogger.logEnd();
				// Each entry named like the partition is burnt through burnCompressPartition with
				// its own 100-unit sub-monitor; the list is re-read on each pass because the
				// compressor thread may still be adding entries.
				for (int index = 0; index < largeFileTogetherThread.getPartitionTempObjList().size(); index++) {
					PartitionTempObj partitionTempObj = largeFileTogetherThread.getPartitionTempObjList().get(index);
					if (partitionTempObj.getPartitionName().equals(partitionName)) {
						result = burnCompressPartition(new SubProgressMonitor(uiMonitor,
								100, SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK),
								partitionTempObj, fileSystem, partCount, file, partitionLen, flashType);
						if (!result) {
							return false;
						}
					}
				}
				
			} else {
				result = burnSmallFile(new SubProgressMonitor(uiMonitor, 100,
						SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK), file,
						fileSystem, flashType, partCount, partitionLen, ulBurnLenBlockCount,chipID);
				if (!result) {
					return false;
				}
			}			
		} else {
			// An erase has burnFileSize set to the partition length, so large erases also go
			// through burnLargeFile.
			if (burnFileSize > tempFileDivisionSize) {
				result = burnLargeFile(new SubProgressMonitor(uiMonitor, 100,
						SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK), file,
						fileSystem, flashType, tempFileDivisionSize, partCount,
						partitionLen, ulBurnLenBlockCount,chipID);
			} else {
				result = burnSmallFile(new SubProgressMonitor(uiMonitor, 100,
						SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK), file,
						fileSystem, flashType, partCount, partitionLen, ulBurnLenBlockCount,chipID);
			}
			if (!result) {
				return false;
			}
		}
		return result;
	}
	
	/**
	 * Waits until the entry holds at least one compressed part, polling every 50 ms, then erases
	 * the whole partition range once (when erase-before-burn is on) and hands over to
	 * burnSinglePartZipFile, which writes parts as they arrive.
	 */
	private boolean burnCompressPartition(SubProgressMonitor subProgressMonitor, 
			PartitionTempObj partitionTempObj, FileSystem fileSystem,
			long address, File file, long partitionLen, FlashType flashType)
			throws IOException, ReceiveTimeOutException {
		boolean result = true;
		waitZipTimeLogger.logStart(file.getName(), file.length());
		while (partitionTempObj.getTempFileInfoList().size() == 0) {
			try {
				if (subProgressMonitor.isCanceled() || zipFailed) {
					return false;
				}
				if (checkComFileForFreeSpace(file)) {
					Thread.sleep(50);
				} else {
					return false;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		waitZipTimeLogger.logEnd();
		
		boolean erasePart = erasePart(subProgressMonitor, address, partitionLen, flashType);
		if(!erasePart){
			infoln("Failed to earse part file(" + file.getPath() + ").");
			return false;
		}
		
		result = burnSinglePartZipFile(subProgressMonitor, fileSystem, address, result,
				partitionTempObj, file, partitionLen, flashType);
		return result;
	}

	/**
	 * Writes every compressed part of one partition not yet marked burnt: download to the staging
	 * start, unzip on the device to start + tempFileDivisionSize, then write the unzipped data at
	 * address plus the part's offset. While parts are missing or unburnt it sleeps and calls
	 * itself again, one stack frame per poll, until all totalTempCount parts are burnt or cancel,
	 * zipFailed or low disk space stops it.
	 */
	protected boolean burnSinglePartZipFile(SubProgressMonitor subProgressMonitor,
			FileSystem fileSystem, long address, boolean result,
			PartitionTempObj partitionTempObj, File file, long partitionLen,
			FlashType flashType) throws IOException,
			ReceiveTimeOutException, FileNotFoundException {
		if (subProgressMonitor == null) {
			return false;
		}
		// totalTempCount is the number of parts expected for this partition; the list may be
		// shorter while the compressor is still running.
		int totalTempCount = partitionTempObj.getTotalTempCount();
		
		List<TempFileInfo> tempFileInfoList = partitionTempObj.getTempFileInfoList();
		if (HiToolUtils.isDebugOn()) {
			getMonitor().println(waitZipTimeLogger.exportLog(partitionTempObj.getPartitionName() + " Before Burning TotalTempCount : " + totalTempCount));
			getMonitor().println(waitZipTimeLogger.exportLog(partitionTempObj.getPartitionName() + " Before Burning TempFileInfoList : " + tempFileInfoList.size()));
		}
		// Parts already marked burnt are skipped, so a later recursive pass writes only parts that
		// arrived since.
		for (int i = 0; i < tempFileInfoList.size(); i++) {
			TempFileInfo tempFileInfo = tempFileInfoList.get(i);
			if (!tempFileInfo.isBurnState()) {
				File zipTempFile = tempFileInfo.getZipTempFile();
				if (zipTempFile != null) {
					subProgressMonitor.beginTask("Download "
							+ zipTempFile.getName(), 100 * tempFileInfoList.size());
					long tempFileBurnNeedSize = tempFileInfo
							.getTempFileBurnNeedSize();
					long startAddressOffset = tempFileInfo.getStartAddressOffset();
					// The part's expected unpacked size rounded up to sectors: 0x1000001 bytes
					// becomes 0x1000200 bytes, that is 0x8001 sectors.
					long burnFileSize = tempFileBurnNeedSize / 512 * 512;
					if (tempFileBurnNeedSize % 512 != 0) {
						burnFileSize += 512;
					}
					long burnLenSector = burnFileSize / 512;
					// The compressed file is downloaded whole to the staging start, so it has to
					// fit below start + tempFileDivisionSize, where the unzipped output begins.
					XmodelParameter xmodelPar = new XmodelParameter(zipTempFile.length(), 0);
					boolean falg = downloadFileByTrans(subProgressMonitor, result,
							xmodelPar, zipTempFile, 50);
					if (!falg) {
						return falg;
					}
					if (unZipTimeLogger != null) {
						unZipTimeLogger.logStart(zipTempFile.getName(), zipTempFile.length());
					}
					// unzip command
					String unzipAddr = Long.toHexString(tempFileDivisionSize + getHexStartAddressForInt());
					subProgressMonitor.setTaskName("Unzip "	+ zipTempFile.getName());
					UnZipCommand unZipCommand = UnZipCommand.unzip(
							getHexStartAddress(), unzipAddr);
					// The unzip timeout is computed from the window size rather than from the
					// part's own size.
					falg = sendCommand(unZipCommand.toString(),unZipCommand.calculateTimeOut(Long.toHexString(tempFileDivisionSize)));
					subProgressMonitor.worked(20);
					if (unZipTimeLogger != null) {
						unZipTimeLogger.logEnd();
					}
					if (!falg) {
						return false;
					}
					// write command
					if (result) {
						// Sparse detection looks at the original partition file, so every part of
						// a sparse ext3 or f2fs image is written with the sparse write command.
						boolean isSparse = (fileSystem == FileSystem.ext3 || fileSystem == FileSystem.f2fs)
								&& SparseFileAgent
										.isAndroidSparseFile(file);
						WriteCommand mmcCommand = null;
						if (isSparse) {
							// The destination sector is the partition start plus the part's byte
							// offset in sectors: an offset of 0x2000000 adds 0x10000 sectors.
							mmcCommand = WriteCommand
									.writeeMMCSP(
											flashType,
											unzipAddr,
											Long.toHexString(address + startAddressOffset/ 512),
											Long.toHexString(burnLenSector));
						} else {
							mmcCommand = WriteCommand
									.writeeMMC(
											flashType,
											unzipAddr,
											Long.toHexString(address + startAddressOffset / 512),
											Long.toHexString(burnLenSector));
						}
						if (burnTimeLogger != null) {
							burnTimeLogger.logStart(zipTempFile.getName(),	burnLenSector);
						}
						subProgressMonitor.setTaskName("Write "+ zipTempFile.getName());
						if (mmcCommand == null) {
							return false;
						}
						result = sendCommand(mmcCommand);
						subProgressMonitor.worked(30);
						if (burnTimeLogger != null) {
							burnTimeLogger.logEnd();
						}
						// The part is marked burnt and its zip file deleted before the result is
						// checked, so a failed write is not retried by a later pass.
						tempFileInfo.setBurnState(true);
						FileUtils.deleteFile(zipTempFile);
						if (!result) {
							return false;
						}
					}
				}
				if (HiToolUtils.isDebugOn()) {
					getMonitor().println(waitZipTimeLogger.exportLog(partitionTempObj.getPartitionName()	+ " Burning tempFileInfo index :" + i));
					getMonitor().println(waitZipTimeLogger.exportLog(partitionTempObj.getPartitionName() + " Burning TempFileInfoList :" + tempFileInfoList.size()));
				}
			}
		}
		// Finishes only when the list has reached totalTempCount and every entry is marked burnt;
		// otherwise it waits (100 ms when all parts exist, 500 ms when more are expected) and
		// recurses.
		if (partitionTempObj.getTempFileInfoList().size() == totalTempCount) {
			int burnAllTempNum = 0;
			for (int i = 0; i < partitionTempObj.getTempFileInfoList().size(); i++) {
				TempFileInfo tempFileInfo = partitionTempObj.getTempFileInfoList()
						.get(i);
				if (tempFileInfo.isBurnState()) {
					burnAllTempNum++;
				}
			}
			if (burnAllTempNum == totalTempCount) {
				result = true;
			} else {
				try {
					if(subProgressMonitor.isCanceled()) return false;
					if(checkComFileForFreeSpace(file)) {
						Thread.sleep(100);
					} else {
						return false;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				result = burnSinglePartZipFile(subProgressMonitor, fileSystem, address, result,
						partitionTempObj, file, partitionLen, flashType);
			}
		} else {
			if (HiToolUtils.isDebugOn()) {
				getMonitor().println(waitZipTimeLogger.exportLog(partitionTempObj.getPartitionName() + " TotalTempCount : " + totalTempCount));
				getMonitor().println(waitZipTimeLogger.exportLog(partitionTempObj.getPartitionName() + " TempFileInfoList : " + tempFileInfoList.size()));
			}
			try {
				if(subProgressMonitor.isCanceled() || zipFailed) return false;
				if(checkComFileForFreeSpace(file)) {
					Thread.sleep(500);
					result = burnSinglePartZipFile(subProgressMonitor, fileSystem, address, result,
							partitionTempObj, file, partitionLen, flashType);
				} else {
					return false;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}catch (Exception e) {
				// In the waiting branch, any exception from the recursive pass other than an
				// interrupt is printed and turns the result into false.
				e.printStackTrace();
				result = false;
			}
		}
		if (HiToolUtils.isDebugOn()) {
			getMonitor().println(waitZipTimeLogger.exportLog(partitionTempObj.getPartitionName() + " After Burning TotalTempCount : " + totalTempCount));
			getMonitor().println(waitZipTimeLogger.exportLog(partitionTempObj.getPartitionName() + " After Burning TempFileInfoList : " + tempFileInfoList.size()));
		}
		return result;
	}
	
	/**
	 * Handles data larger than one staging window. A null file erases the range in 32 MiB steps; a
	 * plain file is cut into filePartSize pieces that are each staged and written; a sparse ext3
	 * or f2fs file is rebuilt into smaller sparse files of at most filePartSize each. address is a
	 * sector number and advances by what each step writes.
	 */
	@Override
	protected boolean burnLargeFile(SubProgressMonitor subProgressMonitor,
			File file, FileSystem fileSystem, FlashType flashType, long filePartSize,
			long address, long eraseLength, long totalLengthToBurn,ChipID chipID)
			throws IOException, ReceiveTimeOutException {
		if (subProgressMonitor == null) {
			return false;
		}
		boolean result = true;
		if (file == null) {// delete command
			subProgressMonitor.beginTask("Erasing ", 100);
			long totalLength = eraseLength; // Total Length
			// count is the number of whole 32 MiB blocks, taken from bytes before the conversion
			// to sectors. Example: 100 MiB gives count 3 and 204800 sectors; the first pass writes
			// three 65536-sector blocks, leaving 8192 sectors for a final 4 MiB step.
			long count = totalLength / (32 * 1024 * 1024); //Loops
			if (totalLength % 512 != 0) {
				totalLength = totalLength / 512 + 1;
			} else {
				totalLength = totalLength / 512;
			}
			long partLength = 32 * 1024 * 1024;
			partLength = partLength / 512;
			while (totalLength > 0 && !subProgressMonitor.isCanceled()) {
				// 65536 sectors are 32 MiB, one full staging block.
				if (totalLength >= 65536) {
					// The staging buffer is filled once, and the same content is then written to
					// every 32 MiB block while the sector address advances.
					MWCommand memsetCommand = MWCommand.mwAddress(
							getHexStartAddress(),
							Long.toHexString(partLength * 512));
					result = sendCommand(memsetCommand);
					subProgressMonitor.worked(5);
					for (int i = 0; i < count && !subProgressMonitor.isCanceled(); i++) {
						WriteCommand burnCommand = WriteCommand.writeeMMC(
								flashType,
								getHexStartAddress(),
								Long.toHexString(address),
								Long.toHexString(partLength));
						result = sendCommand(burnCommand);
						address += partLength;
						subProgressMonitor.worked(10);
						totalLength -= partLength;
					}
				} else {
					MWCommand memsetCommand = MWCommand.mwAddress(
							getHexStartAddress(),
							Long.toHexString(totalLength * 512));
					result = sendCommand(memsetCommand);
					subProgressMonitor.worked(5);
					WriteCommand burnCommand = WriteCommand.writeeMMC(
							flashType, getHexStartAddress(),
							Long.toHexString(address),
							Long.toHexString(totalLength));
					result = sendCommand(burnCommand);
					address += totalLength;
					subProgressMonitor.worked(10);
					totalLength = 0;
				}
			}
			return result;
		}
		subProgressMonitor.beginTask("Burning " + file.getName(), 100);
		boolean isSparse = (fileSystem == FileSystem.ext3 || fileSystem == FileSystem.f2fs)
				&& SparseFileAgent.isAndroidSparseFile(file);
		
		// The partition range is erased before any data is sent, over the full partition length
		// rather than the file size.
		boolean erasePart = erasePart(subProgressMonitor, address, eraseLength, flashType);
		if(!erasePart){
			infoln("Failed to earse part file(" + file.getPath() + ").");
			return false;
		}
		subProgressMonitor.worked(10);
		if (!isSparse) {
			int times = 0; 
			FileInputStream inputStream = null;
			try {
				int totalTimes = (int) ((totalLengthToBurn + totalLengthToBurn - 1) / totalLengthToBurn);
				subProgressMonitor.beginTask("", totalTimes * 100);
				if (file.exists() && file.isFile()) {
					inputStream = new FileInputStream(file);
				}
				// Copies through a 2 MiB buffer; each piece stops at filePartSize bytes or at end
				// of file.
				byte[] buffer = new byte[1024 * 1024 * 2];
				long totalLength = file.length();
				
				// One iteration per piece; times numbers the part files so their names do not
				// clash within one call.
				while(result && totalLength > 0) {
					// Download
					File partfile = null;
					int partLength = 0;
					try {
						int read = -1;
						// Part files go to the install folder as <name>.partN, and the TFTP home
						// is pointed at that folder before the download.
						String partFilePath = HiToolUtils.getInstallPath() + File.separator  + file.getName() + ".part" + times;
						partfile = new File(partFilePath);
						partfile.createNewFile();
						switchTFTPDownloadHome(partfile.getParentFile());
						OutputStream outputStream = null;
						try {
							outputStream = new FileOutputStream(partfile);
							// Reads are capped so a piece never passes filePartSize: with a 3 MiB
							// limit, reads of 2 MiB and then 1 MiB end the piece.
							int length = (int) Math.min(filePartSize, buffer.length);
							while (partLength < filePartSize && result
									 && (read = inputStream.read(buffer, 0, length)) > 0) {
								outputStream.write(buffer, 0, read);
								partLength += read;

								if (filePartSize - partLength < buffer.length) {
									length = (int) (filePartSize - partLength);
								} else {
									length = buffer.length;
								}
							}
						} finally {
							if (outputStream != null) {
								outputStream.close();
							}
						}
						// totalLength counts down the source bytes still unread; the loop ends
						// when it reaches 0 or a step fails.
						totalLength -= partLength;
						subProgressMonitor.worked(10);
						// mw command
						if (partLength % 512 != 0) {
							partLength = partLength / 512 + 1;
						} else {
							partLength = partLength / 512;
						}
						// partLength has just become a sector count rounded up; the staging region
						// is filled to that many sectors (4096-byte units for ufs) before the
						// piece is downloaded over it.
						long writeSize = partLength * 512L;
						if (flashType == FlashType.ufs) {
							writeSize = partLength * 4096L;
						}
						MWCommand memsetCommand = MWCommand.mwAddress(
								getHexStartAddress(), Long.toHexString(writeSize));
						result = sendCommand(memsetCommand);
						subProgressMonitor.worked(5);
						if (result) {
							try {
								XmodelParameter xmodelPar = new XmodelParameter(partfile.length(), 0);
								result = downloadFileByTrans(subProgressMonitor, result,
										xmodelPar, partfile, 70);
							} finally {
								// The part file is deleted right after the download, successful or
								// not; the outer finally deletes it again if it still exists.
								FileUtils.deleteFile(partfile);
							}
						}
						// loadx burn
						if (result) {
							burnTimeLogger.logStart(partfile.getName(),	partLength);
							WriteCommand burnCommand = WriteCommand.writeeMMC(
									flashType, getHexStartAddress(),
									Long.toHexString(address),
									Long.toHexString(partLength));
							result = sendCommand(burnCommand);
							// The next piece goes right after this one: address advances by the
							// sectors just written.
							address += partLength;
							burnTimeLogger.logEnd();
							subProgressMonitor.worked(10);
						}
						if (!result) {
							return result;
						}
					} finally {
						if (null != partfile && partfile.exists()) {
							FileUtils.deleteFile(partfile);
						}
					}
					times++;
				}
			} finally {
				if (inputStream != null) {
					inputStream.close();
				}
				subProgressMonitor.done();
			}
			return result;
		} else {
			// Sparse path: chunks are copied one by one into a temporary sparse file whose header
			// is rewritten with the counts of what it holds. When the next chunk would push it
			// past filePartSize, or after the last chunk, that file is downloaded and written with
			// the sparse write command, and a new one is started.
			BufferedRandomAccessFile inFile = null;
			BufferedRandomAccessFile outFile = null;
			File tmpFile = null;
			try {
				inFile = new BufferedRandomAccessFile(file, "r");

				// While TFTP is occupied the temp file goes beside the source; otherwise it goes
				// to the install folder and the TFTP home is switched there.
				if (getBurner().getBurnContext().isTftpOccupied()) {
					tmpFile = new File(file.getAbsolutePath() + ".tmp");
				} else {
					tmpFile = new File(HiToolUtils.getInstallPath() + File.separator + file.getName() + ".tmp");
					switchTFTPDownloadHome(tmpFile.getParentFile());
				}
				long readLength = 0;
				// The sparse file header is 28 bytes and each chunk header 12, matching the
				// file_hdr_sz and chunk_hdr_sz values written into part headers below.
				byte[] sparseHeaderData = new byte[28];
				inFile.seek(0);
				int read = inFile.read(sparseHeaderData);
				if(read < 0) {
					System.out.println("Read Error");
				}
				readLength += sparseHeaderData.length;

				SparseHeader sparseHeader = new SparseHeader();
				sparseHeader.fromBytes(sparseHeaderData);

				// Progress units are the input length in sectors plus 10, consumed as readLength /
				// 512 after each write.
				subProgressMonitor.beginTask("",
						(int) (inFile.length() / 512) + 10);

				// Per-file counters: partNeedSize is device bytes covered, partBlk output blocks,
				// partSize bytes of chunk headers and data in the file, partChunkNum chunks;
				// offset is device bytes already written by earlier files.
				long partNeedSize = 0;
				int partBlk = 0;
				int partSize = 0;
				int partChunkNum = 0;
				long offset = 0;

				if (tmpFile.exists()) {
					FileUtils.deleteFile(tmpFile);
				}
				boolean needNewFile = false;
				outFile = new BufferedRandomAccessFile(tmpFile, "rw");
				outFile.seek(0);
				// A blank 28-byte header reserves room; the real header is written over it once
				// the file is complete.
				outFile.write(SparseHeader.getEmpty());
				spellingSparseFileLogger.logStart(tmpFile.getName(),tmpFile.length());
				int partCount = 0;
				for (int i = 0; i < sparseHeader.total_chunks; i++) {
					// A new temp file is opened over the same path after the previous one was sent
					// and deleted.
					if (needNewFile) {
						needNewFile = false;
						outFile = new BufferedRandomAccessFile(tmpFile, "rw");
						outFile.seek(0);
						outFile.write(SparseHeader.getEmpty());
					}

					// Seeks back because peeking the next chunk header below moved the file
					// pointer 12 bytes past readLength.
					inFile.seek(readLength);

					byte[] chunkHeaderData = new byte[12];
					read = inFile.read(chunkHeaderData);
					if(read < 0) {
						System.out.println("Read Error");
					}
					readLength += chunkHeaderData.length;

					SparseChunkHeader chunkHeader = new SparseChunkHeader();
					chunkHeader.fromBytes(chunkHeaderData);
					// chunk_type is compared as a signed 16-bit value, so 0xCAC1 reads as -13631,
					// 0xCAC2 as -13630 and 0xCAC3 as -13629.
					int chunkLen = 0;
					if (chunkHeader.chunk_type == -13631) { // raw chunk (0xCAC1)
						chunkLen = chunkHeader.chunk_sz * sparseHeader.blk_sz;
						// A raw chunk larger than one transfer is split into pieces, each with its
						// own raw chunk header and sent as a separate sparse file. Example: 100
						// MiB of data with a 40 MiB limit gives 3 pieces of 40, 40 and 20 MiB.
						if (chunkLen > filePartSize) {
							int splitChunkDdrUsabelSize = (int) filePartSize;
							int splitChunkCount = (chunkLen + splitChunkDdrUsabelSize - 1) / splitChunkDdrUsabelSize;
							int splitChunkSpace = chunkLen % splitChunkDdrUsabelSize;
							int splteChunkLen = 0;
							SparseChunkHeader splitChunkHeader = null;
							for (int splitChunkIndex = 0; splitChunkIndex < splitChunkCount; splitChunkIndex++) {
								if (needNewFile) {
									needNewFile = false;
									outFile = new BufferedRandomAccessFile(tmpFile, "rw");
									outFile.seek(0);
									outFile.write(SparseHeader.getEmpty());
								}
								inFile.seek(readLength);
								if (splitChunkIndex == splitChunkCount
										- 1) {
									if (splitChunkSpace == 0) {
										splteChunkLen = splitChunkDdrUsabelSize;
									} else {
										splteChunkLen = splitChunkSpace;
									}
								} else {
									splteChunkLen = splitChunkDdrUsabelSize;
								}
								splitChunkHeader = new SparseChunkHeader();
								splitChunkHeader.chunk_type = -13631;
								splitChunkHeader.reserved1 = chunkHeader.reserved1;
								// chunk_sz of a piece is its length in blocks; with 4096-byte
								// blocks a 40 MiB piece covers 10240 blocks.
								splitChunkHeader.chunk_sz = splteChunkLen / sparseHeader.blk_sz;
								// total_sz counts the 12-byte header plus the data.
								splitChunkHeader.total_sz = splteChunkLen + 12;
								
								byte[] splitChunkHeaderData = splitChunkHeader.toBytes();
								outFile.write(splitChunkHeaderData);
								
								readLength = handleChunkData(inFile, outFile
										, readLength, splteChunkLen);
								partBlk += splitChunkHeader.chunk_sz;
								partSize += 12 + splteChunkLen;								
								partNeedSize += splteChunkLen;
								partChunkNum++;
								// Each piece is flushed on its own, so the next piece or chunk
								// starts a fresh file.
								needNewFile = true;
								
								SparseHeader partHeader = new SparseHeader();
								partHeader.magic = sparseHeader.magic;
								partHeader.major_version = sparseHeader.major_version;
								partHeader.minor_version = sparseHeader.minor_version;
								partHeader.file_hdr_sz = 28;
								partHeader.chunk_hdr_sz = 12;
								partHeader.blk_sz = sparseHeader.blk_sz;
								partHeader.total_blks = partBlk;
								partHeader.total_chunks = partChunkNum;
								partHeader.image_checksum = 0;

								outFile.seek(0);
								outFile.write(partHeader.toBytes());
								outFile.close();

								XmodelParameter xmodelPar = new XmodelParameter(tmpFile.length(), 0);
								result = downloadFileByTrans(subProgressMonitor,
										result, xmodelPar, tmpFile, partSize / 512);
								if (!result) {
									FileUtils.deleteFile(tmpFile);
									return result;
								}
								subProgressMonitor.worked(5);
								// offset / 512 places this file's data after everything written
								// before it, including regions skipped by don't-care chunks.
								WriteCommand burnCommand = WriteCommand.writeeMMCSP(
										flashType, getHexStartAddress(),
										Long.toHexString(address + offset / 512),
										Long.toHexString(partNeedSize / 512));

								if (burnTimeLogger != null) {
									burnTimeLogger.logStart(tmpFile.getName(), partNeedSize);
								}
								if (burnCommand == null) {
									return false;
								}
								result = sendCommand(burnCommand);
								if (burnTimeLogger != null) {
									burnTimeLogger.logEnd();
								}
								// A failed write deletes the temp file and leaves the piece loop.
								if (!result) {
									FileUtils.deleteFile(tmpFile);
									break;
								}
								subProgressMonitor
										.worked((int) (readLength / 512));
								offset += partNeedSize;

								partNeedSize = 0;
								partBlk = 0;
								partSize = 0;
								partChunkNum = 0;
								FileUtils.deleteFile(tmpFile);
							}
						} else {
							partBlk += chunkHeader.chunk_sz;
							partSize += 12 + chunkLen;
							partNeedSize += chunkLen;
							partChunkNum++;
							outFile.write(chunkHeaderData);					
							readLength = handleChunkData(inFile, outFile,
									readLength, chunkLen);
						}
					} else if (chunkHeader.chunk_type == -13629) { // don't care chunk (0xCAC3)
						chunkLen = chunkHeader.chunk_sz * sparseHeader.blk_sz;
						partBlk += chunkHeader.chunk_sz;
						partSize += 12;
						// Only the 12-byte header goes into the file, but the skipped blocks still
						// count toward partNeedSize so later data lands at the right sector.
						partNeedSize += chunkLen;
						partChunkNum++;

						outFile.write(chunkHeaderData);
					} else if (chunkHeader.chunk_type == -13630) { // fill chunk (0xCAC2)
						chunkLen = chunkHeader.chunk_sz * sparseHeader.blk_sz;
						// The 4-byte fill value follows the header; partSize counts the full
						// filled length as if the data were present, so a large fill chunk can
						// also trigger a flush.
						byte[] fill_val = new byte[4];
						int len = inFile.read(fill_val, 0, fill_val.length);
						if (len < 0) {
							System.out.println("Read Error.");
						}
						partBlk += chunkHeader.chunk_sz;
						partSize += 12 + chunkLen;
						partNeedSize += chunkLen;
						partChunkNum++;

						outFile.write(chunkHeaderData);
						outFile.write(fill_val);
						readLength += 4;
					} else {
						// An unknown chunk type ends the burn: both files are closed, the temp
						// file deleted, and a warning dialog posted to the display thread.
						System.out
								.println("sparse: unknow chunk type .\n");
						inFile.close();
						outFile.close();
						FileUtils.deleteFile(tmpFile);
						result = false;
						Display.getDefault().asyncExec(new Runnable() {
							
							@Override
							public void run() {
								MessageDialog.openWarning(Display.getDefault().getActiveShell(),
			                            Messages.FASTBOOT_WARNING_Title, Messages.ChunkTypeError);
							}
						});
						return result;
					}

					SparseChunkHeader nextChunkHeader = null;

					// The next chunk header is peeked to size the decision below; the last chunk
					// has no successor and always flushes.
					if (i < sparseHeader.total_chunks - 1) {
						byte[] nextChunkHeaderData = new byte[12];
						read =  inFile.read(nextChunkHeaderData);
						if(read < 0) {
							System.out.println();
						}
						nextChunkHeader = new SparseChunkHeader();
						nextChunkHeader.fromBytes(nextChunkHeaderData);
					}
					long measureValue = 0;
					if (nextChunkHeader != null) {
						// The next chunk is measured so the current file is flushed before adding
						// that chunk would exceed filePartSize. An unknown chunk type next is not
						// handled here and ends the burn with false.
						if (nextChunkHeader.chunk_type == -13631) {
							measureValue = partSize + 12
									+ nextChunkHeader.chunk_sz
									* sparseHeader.blk_sz;
						} else if (nextChunkHeader.chunk_type == -13629) {
							measureValue = partSize + 12;
						} else if (nextChunkHeader.chunk_type == -13630) {
							measureValue = partSize + 12
									+ nextChunkHeader.chunk_sz
									* sparseHeader.blk_sz;
						} else {
							inFile.close();
							outFile.close();
							FileUtils.deleteFile(tmpFile);
							result = false;
							return result;
						}
					}

					// Example: with a 32 MiB limit, 30 MiB already in the file and a next raw
					// chunk of 4 MiB, 30 MiB + 12 + 4 MiB exceeds the limit, so the current file
					// is sent first.
					if (measureValue > filePartSize || nextChunkHeader == null) {
						spellingSparseFileLogger.logEnd();
						needNewFile = true;

						SparseHeader partHeader = new SparseHeader();
						partHeader.magic = sparseHeader.magic;
						partHeader.major_version = sparseHeader.major_version;
						partHeader.minor_version = sparseHeader.minor_version;
						partHeader.file_hdr_sz = 28;
						partHeader.chunk_hdr_sz = 12;
						partHeader.blk_sz = sparseHeader.blk_sz;
						partHeader.total_blks = partBlk;
						partHeader.total_chunks = partChunkNum;
						partHeader.image_checksum = 0;
						outFile.seek(0);
						outFile.write(partHeader.toBytes());
						outFile.close();
						XmodelParameter xmodelPar = new XmodelParameter(tmpFile.length(), 0);
						// down size
						result = downloadFileByTrans(subProgressMonitor, result,
								xmodelPar, tmpFile, partSize / 512);
						if (!result) {
							FileUtils.deleteFile(tmpFile);
							return result;
						}
						subProgressMonitor.worked(5);
						// The sector count is partNeedSize / 512, the device span the file's
						// chunks cover, not the file's own length.
						WriteCommand burnCommand = WriteCommand.writeeMMCSP(
								flashType, getHexStartAddress(),
								Long.toHexString(address + offset / 512),
								Long.toHexString(partNeedSize / 512));
						if (burnTimeLogger != null) {
							burnTimeLogger.logStart(tmpFile.getName(),
									partNeedSize);
						}
						if (burnCommand == null) {
							return false;
						}
						result = sendCommand(burnCommand);
						if (burnTimeLogger != null) {
							burnTimeLogger.logEnd();
						}
						if (!result) {
							FileUtils.deleteFile(tmpFile);
							return result;
						}
						subProgressMonitor.worked((int) (readLength / 512));
						offset += partNeedSize;

						partNeedSize = 0;
						partBlk = 0;
						partSize = 0;
						partChunkNum = 0;
						// Timing for the next temp file starts here; the progress line below
						// reports readLength against the input length, rounded and at least 1%.
						spellingSparseFileLogger.logStart(tmpFile.getName(), tmpFile.length());
						
						FileUtils.deleteFile(tmpFile);
						getMonitor().warnln("Successfully burnt sparse file part " + (partCount + 1) + " to the device.");
						float perc = (readLength * 100f / inFile.length()) + 0.5f;
						getMonitor().warnln("File process: " + Math.max((int) perc, 1) + "%");
						partCount++;
					}
				}
			} catch (IOException e1) {
				// Any IOException turns the result into false; the finally closes both files and
				// deletes the temp file.
				e1.printStackTrace();
				result = false;
			} finally {
				try {
					if (inFile != null) {
						inFile.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					if (outFile != null) {
						outFile.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (tmpFile != null) {
					FileUtils.deleteFile(tmpFile);
				}
			}
			return result;
		}
	}
	
	/**
	 * Copies chunkLen bytes from inFile to outFile in 5 MiB slices and returns the input offset
	 * after the copy; 12 MiB, for example, copies 5, 5 and 2 MiB. A short read stops early and
	 * returns the offset reached so far, without copying that slice.
	 */
	private long handleChunkData(BufferedRandomAccessFile inFile,
			BufferedRandomAccessFile outFile, long readLength, int chunkLen)
			throws IOException {
		int chunkDataSpaceCount = (chunkLen + 5 * 1024 * 1024 - 1)
				/ (5 * 1024 * 1024);
		int chunkDataSpaceSpace = chunkLen % (5 * 1024 * 1024);
		byte[] chunkData = new byte[5 * 1024 * 1024];
		for (int j = 0; j < chunkDataSpaceCount; j++) {
			int len = 0;
			if (j == chunkDataSpaceCount - 1) {
				if (chunkDataSpaceSpace == 0) {
					len = 5 * 1024 * 1024;
				} else {
					len = chunkDataSpaceSpace;
				}
			} else {
				len = 5 * 1024 * 1024;
			}
			int read = inFile.read(chunkData, 0, len);
			if(read != len ) {
				return readLength;
			}
			readLength += len;
			outFile.write(chunkData, 0, len);
		}
		return readLength;
	}
	
	/**
	 * Handles data that fits one staging window. A null file erases in 32 MiB steps like
	 * burnLargeFile but stops on the first failed command; otherwise the buffer is filled to
	 * burnLen sectors, the range erased if enabled, the whole file downloaded, and one write
	 * issued. The monitor is marked done on every way out.
	 */
	@Override
	protected boolean burnSmallFile(SubProgressMonitor subProgressMonitor, File file, 
			FileSystem fileSystem, FlashType flashType, long address,
			long partitionLen, long burnLen, ChipID chipID)
			throws IOException, ReceiveTimeOutException {
		try {
			if (subProgressMonitor == null) {
				return false;
			}
			boolean result = true;			
			if (file == null) {// delete command
				subProgressMonitor.beginTask("Erasing ", 100);
				long totalLength = partitionLen; // Total Length
				long count = totalLength / (32 * 1024 * 1024); //Loops
				if (totalLength % 512 != 0) {
					totalLength = totalLength / 512 + 1;
				} else {
					totalLength = totalLength / 512;
				}
				long partLength = 32 * 1024 * 1024;
				partLength = partLength / 512;
				while (totalLength > 0 && !subProgressMonitor.isCanceled()) {
					if (totalLength >= 65536) {
						MWCommand memsetCommand = MWCommand.mwAddress(
								getHexStartAddress(),
								Long.toHexString(partLength * 512));
						result = sendCommand(memsetCommand);
						subProgressMonitor.worked(5);
						if (!result) {
							return false;
						}
						// Unlike burnLargeFile, each failed command here returns false at once.
						for (int i = 0; i < count && !subProgressMonitor.isCanceled(); i++) {
							WriteCommand burnCommand = WriteCommand.writeeMMC(
									flashType, getHexStartAddress(),
									Long.toHexString(address),
									Long.toHexString(partLength));
							result = sendCommand(burnCommand);
							if (!result) {
								return false;
							}
							address += partLength;
							subProgressMonitor.worked(10);
							totalLength -= partLength;
						}
					} else {
						// mw command	
						MWCommand memsetCommand = MWCommand.mwAddress(
								getHexStartAddress(),
								Long.toHexString(totalLength * 512));
						result = sendCommand(memsetCommand);
						subProgressMonitor.worked(5);
						if (!result) {
							return false;
						}
						// write command
						WriteCommand burnCommand = WriteCommand.writeeMMC(
								flashType, getHexStartAddress(),
								Long.toHexString(address),
								Long.toHexString(totalLength));
						result = sendCommand(burnCommand);
						if (!result) {
							return false;
						}
						address += totalLength;
						subProgressMonitor.worked(10);
						totalLength = 0;
					}
				}
			} else {
				subProgressMonitor.beginTask("Burning " + file.getName(), 100);
				// mw command
				long writeSize = burnLen * 512;
				// The fill covers burnLen sectors, in 4096-byte units for ufs; its result is
				// passed on to downloadFileByTrans rather than checked here.
				if (flashType == FlashType.ufs) {
					writeSize = burnLen * 4096;
				}
				MWCommand memsetCommand = MWCommand.mwAddress(
						getHexStartAddress(), Long.toHexString(writeSize));
				result = sendCommand(memsetCommand);
				subProgressMonitor.worked(10);
				// erasePart also fills and writes from the staging buffer, so it has to run before
				// the file is downloaded there.
				boolean erasePart = erasePart(subProgressMonitor, address, partitionLen, flashType);
				if(!erasePart){
					infoln("Failed to earse part file(" + file.getPath() + ").");
					return false;
				}
				XmodelParameter xmodelPar = new XmodelParameter(file.length(), 0);
				result = downloadFileByTrans(subProgressMonitor, result, xmodelPar,file, 50);
				if (!result) {
					return result;
				}
				if (result) {
					boolean isSparse = (fileSystem == FileSystem.ext3 || fileSystem == FileSystem.f2fs)
							&& SparseFileAgent.isAndroidSparseFile(file);
					WriteCommand writeCommand = null;
					if (isSparse) {
						BufferedRandomAccessFile inFile = null;
						
						try {
							inFile = new BufferedRandomAccessFile(file, "r");
							byte[] sparseHeaderData = new byte[28];
							inFile.seek(0);

							// A header shorter than 28 bytes returns false before any write.
							int read = inFile.read(sparseHeaderData);
							if (read != sparseHeaderData.length) {
								return false;
							}

							SparseHeader sparseHeader = new SparseHeader();
							sparseHeader.fromBytes(sparseHeaderData);

							// A sparse image is written by its expanded size: blk_sz 4096 and
							// total_blks 1000 give 4096000 / 512 = 8000 sectors.
							writeCommand = WriteCommand.writeeMMCSP(
									flashType,
									getHexStartAddress(),
									Long.toHexString(address),
									Long.toHexString(sparseHeader.blk_sz
											* sparseHeader.total_blks / 512));
						} finally {
							if (inFile != null) {
								inFile.close();
							}
						}

					} else {
						writeCommand = WriteCommand.writeeMMC(
								flashType, getHexStartAddress(),
								Long.toHexString(address), Long.toHexString(burnLen));
					}
					burnTimeLogger.logStart(file.getName(), burnLen);
					if (writeCommand == null) {
						return false;
					}
					result = sendCommand(writeCommand);
					burnTimeLogger.logEnd();
					if (!result) {
						return false;
					}
				}
			}
			return result;
		} finally {
			if (subProgressMonitor != null) {
				subProgressMonitor.done();
			}
		}
	}
	
	
	/**
	 * Erases the whole device. The board is brought up (bootrom over USBNonNude, prepareToBurn
	 * otherwise), capacity is read through geteMMCSpaceSize with the first item's flash type, and
	 * then either one erase command covers everything or, without disk formatting, the staging
	 * buffer is filled once and written over the device block by block.
	 */
	@Override
	public boolean erase(IProgressMonitor uiMonitor, List<PartitionItem> parts)
			throws IOException, ReceiveTimeOutException {
		HiToolStatistics.INSTANCE.logUsage("HiBurn", "Erase Emmc", "ChipName: "
				+ burner.getBurnContext().getDeviceSetting().getName());
		HiToolStatistics.INSTANCE.logToolInUse("HiBurn");
		final String versionInfo = getVersionInfo("Erase Emmc");
		CallLibJTAGWorker.printDebugInfo(versionInfo);
		setProgressMonitor(uiMonitor);
		eraseTimeLogger = new TimeLogger();
		long eraseStartTime = 0;
		eraseStartTime = System.currentTimeMillis();
		boolean bRet = true;
		uiMonitor.setTaskName("Init Board");
		PartitionItem fastboot = parts.get(0);
		// The first item only supplies the flash type; emmc is assumed if it is null.
		FlashType flashType = FlashType.emmc;
		if (fastboot != null) {
			flashType = fastboot.getFlashType();
		}
		if (getBurner().getBurnContext().getTransferWay() == TransferWay.USBNonNude) {
			bRet = bootromByNonNude(uimonitor);
			if (!bRet) {
				return false;
			}
		} else {
			bRet = prepareToBurn(false,EventType.ERASE,null);
			if (!bRet) {
				return false;
			}
		}
		
		uiMonitor.setTaskName("Erase Partitions");
		//get eMMC size
		long neMMCCapacity =  geteMMCSpaceSize(flashType);
		// A zero capacity means the info command failed or could not be parsed; nothing is erased.
		if (0 == neMMCCapacity) { 
			warningln("Failed to get eMMC capacity!");
			return false;	
		}

		long erasePartitionLen = neMMCCapacity / 512 * 512;
		if (erasePartitionLen % 512 != 0) {
			erasePartitionLen += 512;
		}
		
		// Block size 128 MiB, or 32 MiB when the board TYPE property is BVT. Example: 1 GiB with
		// 128 MiB blocks gives count 8 and 262144 sectors per write, so eight writes cover the
		// device and no remainder step runs.
		int length = 0x8_000_000;
		UDProperties properties = ((UnknownDevice) burner.getBurnContext()
					.getDeviceSetting()).getProperties();
		
		String boardType = properties.queryForString("TYPE");
		if (boardType != null && boardType.equalsIgnoreCase("BVT")) {
			length = 0x2_000_000;
		}

		long count = erasePartitionLen / length;
		long eraseLenSector = erasePartitionLen / 512;
		// Ten units per block plus 20 for the start and the final report.
		uiMonitor.beginTask("", (int)(count * 10) + 20);
		
		if (!FastbootPreferences.isDiskFormatting()) {
			long partLength = (length) / 512;
			String fillData = null;
			if (HiToolUtils.isCmdLine()) {
				fillData = String.valueOf(PreferenceConfig.getImgFillData());
			} else {
				IPreferenceStore preferences = FastbootPreferences
						.getPreferenceStore();
				fillData = preferences
						.getString("selnelor.fastboot.config.imageFill");
			}
			long address = 0x00000000;
			//Processing > 128M
			while (eraseLenSector > 0 && !uiMonitor.isCanceled()) {		
				if (eraseLenSector >= ((length) / 512)) {				
					MWCommand memsetCommand = null;																				
					// Only the 0xFF fill setting scales the fill size by 4096 for ufs; other
					// settings use 512-byte units.
					if (fillData.equals("0xFF")) {
						long writeSize = partLength * 512;
						if (flashType == FlashType.ufs) {
							writeSize = partLength * 4096;
						}
						memsetCommand = MWCommand.mwAddress(
								getHexStartAddress(),
								Long.toHexString(writeSize));
					} else {
						memsetCommand = MWCommand.mwAddress(
								getHexStartAddress(),
								Long.toHexString(partLength * 512));
					}
					bRet = sendCommand(memsetCommand);
					if (!bRet) {
						returnError("Failed to erase all devices!");
						return false;
					}
					uiMonitor.worked(5);
					// Loop WriteCommand
					for (int i = 0; i < count && !uiMonitor.isCanceled(); i++) {
						WriteCommand burnCommand = WriteCommand.writeeMMC(
								flashType, getHexStartAddress(),
								Long.toHexString(address),
								Long.toHexString(partLength));
						bRet = sendCommand(burnCommand);
						if (!bRet) {
							returnError("Failed to erase all devices!");
							return false;
						}
						address += partLength;
						uiMonitor.worked(10);
						// eraseLenSector drops by one block per write; when less than a block
						// remains, the else branch writes the rest in one step.
						eraseLenSector -= partLength;
					}
				} else {
					MWCommand memsetCommand = MWCommand.mwAddress(
							getHexStartAddress(),
							Long.toHexString(eraseLenSector * 512));
					bRet = sendCommand(memsetCommand);
					if (!bRet) {
						returnError("Failed to erase all devices!");
						return false;
					}
					uiMonitor.worked(5);
					WriteCommand burnCommand = WriteCommand.writeeMMC(
							flashType, getHexStartAddress(),
							Long.toHexString(address),
							Long.toHexString(eraseLenSector));
					bRet = sendCommand(burnCommand);
					address += eraseLenSector;
					uiMonitor.worked(10);
					eraseLenSector = 0;
				}
			}
		} else {
			// Formatting sends one erase command with start 0, the sector count and the byte
			// capacity, all in hex.
			bRet = sendCommand(EraseCommand.eraseEmmc(Long.toHexString(0),
					Long.toHexString(eraseLenSector),
					Long.toHexString(neMMCCapacity)));
		}
		
		if (bRet) {
			infoln("All devices erased successfully!");
			long eraseTotalTime = System.currentTimeMillis() - eraseStartTime;
			String eraseTotalTimeStr = calculateBurnTotalTime(eraseTotalTime);
			if (HiToolUtils.isDebugOn()) {
				getMonitor().println(
						eraseTimeLogger.exportLog("erase Command Execution"));
			}
			infoln("The images are erased successfully, which took "
					+ eraseTotalTimeStr + "!");
			uiMonitor.worked(100);
			return bRet;
		}
		returnError("Failed to erase all devices!");
		return false;
	}

	@Override
	public boolean upload(IProgressMonitor uiMonitor, List<PartitionItem> parts)
			throws IOException, ReceiveTimeOutException {
		setProgressMonitor(uiMonitor);
		HiToolStatistics.INSTANCE.logUsage("HiBurn", "Upload Emmc", "ChipName: "
				+ burner.getBurnContext().getDeviceSetting().getName());
		HiToolStatistics.INSTANCE.logToolInUse("HiBurn");
		final String versionInfo = getVersionInfo("Upload Emmc");
		CallLibJTAGWorker.printDebugInfo(versionInfo);
		try {
			getMonitor().getEvent().init(EventType.UPLOAD);			
			int selected = 0;
			for (PartitionItem partitionItem : parts) {
				if (partitionItem.isChecked()) {
					selected++;
				}
			}
			// Two extra 100-unit slots cover loading and network setup.
			uiMonitor.beginTask("", (selected + 2) * 100);
			uiMonitor.setTaskName("Downloading Boot");
			
			if(((UnknownDevice) burner.getBurnContext().getDeviceSetting()).isSupportBurnByLibBootrom()){
				if (!programmerDownload(new SubProgressMonitor(uiMonitor, 75,
						SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK), null,
						((AbstractBurner) burner).getProgrammerFile(), parts)) {
					returnError("Failed to download fastboot!");
					return false;
				}
			}else {
				if (burner.getBurnContext().getPlatformType() == PlatformType.NonCA) {
					if (!bootDownload(null)) {
						returnError("Failed to download boot! Please reset the board, try again.");
						return false;
					}
				} else {
					if (!programmerDownload(
							null,
							((AbstractBurner) burner).getProgrammerFile())) {
						returnError("Failed to download boot! Please reset the board, try again.");
						return false;
					}
				}
			}
			
			boolean result = false;
			uiMonitor.worked(50);
			uiMonitor.setTaskName("Setting Up Network");
			TransferWay transferWay = getBurner().getBurnContext().getTransferWay();
			if (isNeedSetupNet(transferWay)) {
				if (!setupNetwork(transferWay)) {
					returnError("Failed to setup network!");
					return false;
				}
			}
			uiMonitor.worked(50);
			int ext3FormatCount = 0;
			int partsSize = parts.size();
			int emmcType = ((UnknownDevice) burner.getBurnContext()
					.getDeviceSetting()).getEmmcType();
			uiMonitor.setTaskName("Uploading Partitions");
			for (int idx = 0; idx < partsSize; idx++) {
				PartitionItem partition = parts.get(idx);
				FileSystem fileSystem = partition.getFileSystem();
				// ext3 and f2fs items are counted whether checked or not, as in
				// burnOtherPartition, so reads come from the same shifted sectors the burn loop
				// writes to.
				if (FileSystem.ext3 == fileSystem || fileSystem == FileSystem.f2fs) {
					ext3FormatCount++;
				}
				if (partition.isChecked()) {
					String partitionName = partition.getName() == null ? "" : partition.getName();
					uiMonitor.subTask("Parition:" + partitionName);
					getMonitor().highlight(partition);

					File file = partition.getFile();
					long start = partition.getStart();
					long length = partition.getLength();
					FlashType flashType = partition.getFlashType();
					
					if (-1 == length && idx == partsSize - 1) {
						// When length is -1, we must calculate
						long neMMCCapacity = geteMMCSpaceSize(flashType);
						String type = "eMMC";
						if(flashType == FlashType.ufs) {
							type = "ufs";
						}
						if (0 == neMMCCapacity) {
							warningln("Failed to get " + type + " capacity!");
							return false;
						}
						if (emmcType == EMMC_TYPE_E.EMMC_HAVE_MBR_TYPE
								.ordinal()) {
							// Example: capacity 0x200000000, start 0x10000000 and two counted ext3
							// items on MBR type give 0x200000000 - 0x10000000 - 1024 bytes.
							length = neMMCCapacity - start - ext3FormatCount
									* 512;
						} else {
							length = neMMCCapacity - start;
						}
						warningln("All " + type + " remain space "
								+ length + " Bytes allotted to last partition!");
					}

					long uploadAddress = start / 512;
					long uploadLength = length / 512;
					// On MBR-type eMMC item 0 is read from sector 1 whatever its start; the others
					// are shifted by the ext3 count.
					if (emmcType == EMMC_TYPE_E.EMMC_HAVE_MBR_TYPE.ordinal()) {
						uploadAddress = uploadAddress + ext3FormatCount;
						if (idx == 0) {
							uploadAddress = 1;
						}
					}

					// Example: 80 MiB gives 3 parts read at uploadAddress, +65536 and +131072
					// sectors, of 32, 32 and 16 MiB.
					int partCount = (int) (length / (32 * 1024 * 1024)); //Loops each
					if (length % (32 * 1024 * 1024) != 0) {
						partCount++;
					}

					File tmpFile = null;

					try {
						// The temp file sits beside the destination; an existing one is removed
						// first, and failure to remove it stops the upload.
						tmpFile = new File(file.getPath() + ".tmp");
						if (tmpFile.exists()) {
							if (!tmpFile.delete()) {
								returnError("Cannot operate on temp file. Uploading will be stoped.");
								return false;
							}
						}
						if (!tmpFile.createNewFile()) {
							returnError("Failed to upload " + partitionName
									+ " partition!");
							return false;
						}
						// A partition of at most 32 MiB is read with one command into staging and
						// pulled straight into the temp file.
						if (partCount == 1) {
							result = sendCommand(ReadCommand
									.readMMC_0_Destination_(
											getHexStartAddress(),
											Long.toHexString(uploadAddress),
											Long.toHexString(uploadLength)));
							if (result) {
								result = uploadByTrans(uimonitor, length, tmpFile);
							}
							if (!result) {
								returnError("Failed to upload " + partitionName
										+ " partition!");
								return false;
							}
							infoln("Partition uploaded successfully!");
						} else {
							for (int i = 0; i < partCount; i++) {
								File partFile = new File(file.getPath()
										+ ".part" + i);
								if (partFile.exists()) {
									if (!partFile.delete()) {
										returnError("Cannot operate on temp file. Uplodaing will be stoped.");
										return false;
									}
								}
								if (!partFile.createNewFile()) {
									returnError("Failed to upload " + partitionName
											+ " partition!");
									return false;
								}
								// Each part covers 65536 sectors; the last takes what remains, in
								// bytes and in sectors.
								long partUploadAddress = uploadAddress + i
										* 65536L;
								long partUploadRealLength = 0;
								long partUploadLength = 0;

								if (i == partCount - 1) {
									partUploadRealLength = length - i
											* (32L * 1024 * 1024);
									partUploadLength = uploadLength - i * 65536L;
								} else {
									partUploadRealLength = 32 * 1024 * 1024;
									partUploadLength = 65536;
								}

								result = sendCommand(ReadCommand
										.readMMC_0_Destination_(
												getHexStartAddress(),
												Long.toHexString(partUploadAddress),
												Long.toHexString(partUploadLength)));
								if (result) {
									result = uploadByTrans(uimonitor, partUploadRealLength, partFile);
								}
								if (!result) {
									returnError("Failed to upload " + partitionName
											+ " partition!");
									return false;
								}
								infoln("Partition part " + i
										+ " uploaded successfully!");

								// copy partFile to tmpFile
								BufferedInputStream bis = null;
								RandomAccessFile raf = null;
								try {
									bis = new BufferedInputStream(
											new FileInputStream(partFile));
									raf = new RandomAccessFile(tmpFile, "rw");
									// Seeking to the current length appends this part after the
									// previous ones, so parts are read in order.
									raf.seek(tmpFile.length());
									byte[] buffer = new byte[512];
									int readSize = 0;
									while ((readSize = bis.read(buffer, 0,
											buffer.length)) != -1) {
										raf.write(buffer, 0, readSize);
									}
								} catch (IOException e) {
									e.printStackTrace();
									returnError("Failed to upload " + partitionName
											+ " partition!");
									return false;
								} finally {
									try {
										if (raf != null) {
											raf.close();
										}
									} catch (IOException e) {
										e.printStackTrace();
									}
									try {
										if (bis != null) {
											bis.close();
										}
									} catch (IOException e) {
										e.printStackTrace();
									}
									if (partFile != null) {
										partFile.deleteOnExit();
									}
									deleteTempFile(partFile);
								}
							}
						}

						//tmpFile -> destFile by file-system
						if (FileUtils.copy(uiMonitor, tmpFile, file)) {
							// Restore home
							switchTFTPDownloadHome(file);
						} else {
							// The copy over the destination happens only after all parts have been
							// read into the temp file.
							returnError("Cannot operate on the destination file!");
							return false;
						}					
					} finally {
						if (tmpFile != null) { // Make sure to detele temp file
							tmpFile.deleteOnExit();
						}
						deleteTempFile(tmpFile);
					}
					uiMonitor.worked(100);
				}
			}
			infoln("Partition uploaded completed!");
			return result;
		} finally {
			uiMonitor.done();
		}		
	}
	
	/**
	 * Erases the given range before burning, if erase-before-burn is enabled.
	 */
	protected boolean erasePart(SubProgressMonitor subProgressMonitor,long address,
			long eraseLength, FlashType flashType) throws IOException,
			ReceiveTimeOutException {
		// Writes in blocks of 128 MiB, or 32 MiB on BVT boards, filling the staging buffer once
		// and writing it repeatedly from the sector address, then a remainder step. The length is
		// rounded down to whole sectors. Returns false on the first failed command, and true
		// without contacting the device when the preference is off.
		boolean bRet = true;
		boolean isEmmcEraseBeforeBurn = false;
		if (HiToolUtils.isCmdLine()) {
			isEmmcEraseBeforeBurn = PreferenceConfig.isCmdEraseBeforeBurn();
		} else {
			isEmmcEraseBeforeBurn = FastbootPreferences.isEmmcEraseBeforeBurn();
		}

		if (isEmmcEraseBeforeBurn) {
			
			int length = 0x8_000_000;
			UDProperties properties = ((UnknownDevice) burner.getBurnContext()
						.getDeviceSetting()).getProperties();
			
			String boardType = properties.queryForString("TYPE");
			if (boardType != null && boardType.equalsIgnoreCase("BVT")) {
				length = 0x2_000_000;
			}
			
			long erasePartitionLen = eraseLength / 512 * 512;
			if (erasePartitionLen % 512 != 0) {
				erasePartitionLen += 512;
			}

			// count is whole blocks in the range: 300 MiB with 128 MiB blocks gives 2 writes of
			// 262144 sectors, then one remainder write of 44 MiB (90112 sectors).
			long count = erasePartitionLen / length;			
			
			long eraseLenSector = erasePartitionLen / 512;
			long partLength = length;
			partLength = partLength / 512;
			
			String fillData = null;
			if (HiToolUtils.isCmdLine()) {
				fillData = String.valueOf(PreferenceConfig.getImgFillData());
			} else {
				IPreferenceStore preferences = FastbootPreferences
						.getPreferenceStore();
				fillData = preferences.getString("selnelor.fastboot.config.imageFill");
			}

			while(eraseLenSector > 0 && !subProgressMonitor.isCanceled()) {
				// Start Processing > 128M
				if (eraseLenSector >= (length) / 512) {
					MWCommand memsetCommand = null;
					if (fillData.equals("0xFF")) {
						long writeSize = partLength * 512;
						if (flashType == FlashType.ufs) {
							writeSize = partLength * 4096;
						}
						memsetCommand = MWCommand.mwAddress(getHexStartAddress(),Long.toHexString(writeSize));
					} else {
						memsetCommand = MWCommand.mwAddress(getHexStartAddress(),Long.toHexString(partLength * 512));
					}
					bRet = sendCommand(memsetCommand);
					if (!bRet) {
						return false;
					}
					// Loop WriteCommand
					for (int i = 0; i < count && !subProgressMonitor.isCanceled(); i++) {
						WriteCommand burnCommand = WriteCommand.writeeMMC(flashType, 
								getHexStartAddress(),Long.toHexString(address), Long.toHexString(partLength));
						bRet = sendCommand(burnCommand);		
						if (!bRet) {
							return false;
						}
						address += partLength;
						eraseLenSector = eraseLenSector - partLength;
					} // end for
				} else {
					MWCommand memsetCommand = MWCommand.mwAddress(
							getHexStartAddress(),
							Long.toHexString(eraseLenSector * 512));
					bRet = sendCommand(memsetCommand);					
					if (!bRet) {
						return false;
					}
					WriteCommand burnCommand = WriteCommand.writeeMMC(
							flashType, getHexStartAddress(),
							Long.toHexString(address),
							Long.toHexString(eraseLenSector));
					bRet = sendCommand(burnCommand);
					if (!bRet) {
						return false;
					}
					address += eraseLenSector;
					eraseLenSector = 0;
				}
			}
			return bRet;
		}
		return bRet;
	}

	
	/**
	 * Logs the outcome and returns result unchanged; a null file means the partition was erased
	 * rather than burnt.
	 */
	private boolean burnPartitionInfo(boolean result, String partitionName,
			File file) {
		if (result) {
			if (file != null) {
				infoln("Partition " + partitionName + " burned successfully!");
			} else {
				infoln("Partition " + partitionName + " Erased successfully!");
			}
			return true;
		} else {
			if (file != null) {
				returnError("Failed to Burn " + partitionName + " Partition!");
			} else {
				returnError("Failed to Erase " + partitionName + " Partition!");
			}
			return false;
		}
	}

	/**
	 * Rejects a null, absent or directory file with an error message naming the partition.
	 */
	private boolean validFile(String partitionName, File file) {
		boolean validFile = (file != null && file.exists());
		if(!validFile)  {
			returnError("File can't be find in partition " + partitionName);
			return false;
		} 
		if (file.isDirectory()) {
			returnError("The selected file is a directrory in partition of " + partitionName);
			validFile = false;
		}
		return validFile;
	}
	
	
	/**
	 * Checks the install folder has room for a copy of the file; polling loops call it on each
	 * pass, so running out of space during a wait ends the burn with false.
	 */
	private boolean checkComFileForFreeSpace(File file) {
		String hiToolPath = HiToolUtils.getInstallPath();
		String directoryPath = hiToolPath;
		if(!FileUtils.checkFreeSpace(directoryPath,file.length())) {
			returnError(NLS.bind(Messages.ERROR_INFO_DISK_SPACE_LOW, directoryPath + File.separator + file.getName()));
			return false;
		}
		return true;
	}

	/**
	 * Gives the last partition everything from its start sector to the end of the device, less one
	 * sector per counted ext3 item on MBR type, and stores the result into the item. Example: 8
	 * GiB capacity, start sector 262144 and two counted items give 8589934592 - 134217728 - 1024 =
	 * 8455715840 bytes. -1 means the capacity query failed.
	 */
	private long getLastPartitionLen(int emmcType, int nExtFormatCount,
			PartitionItem partition, long partLength, long partCount)
			throws IOException, ReceiveTimeOutException {
		long neMMCCapacity = geteMMCSpaceSize(partition.getFlashType());
		// check success
		String type = "eMMC";
		if (partition.getFlashType() == FlashType.ufs) {
			type = "ufs";
		}
		if (0 == neMMCCapacity) {
			warningln("Failed to get " + type + " capacity!");
			return -1;
		}
		if (emmcType == EMMC_TYPE_E.EMMC_HAVE_MBR_TYPE
				.ordinal()) {
			partLength = neMMCCapacity - partCount * 512 - nExtFormatCount
					* 512;
		} else {
			partLength = neMMCCapacity - partCount * 512;
		}

		partition.setLength(partLength);
		warningln("All " + type + " remain space " + partLength
				+ " Bytes allotted to last partition!");
		// Clears the serial text collected by the capacity query before the next command.
		deleteContent(this.serialReceived);
		return partLength;
	}
	
	/**
	 * Sends mmcinfo, or ufsinfo for ufs, and reads the decimal byte count after the next Capacity:
	 * following the first High Capacity: marker. Any send or parse failure returns 0, which
	 * callers treat as failure.
	 */
	@Override
	protected long geteMMCSpaceSize(FlashType flashType) throws IOException,
			ReceiveTimeOutException {
		
		String infocmd = "mmcinfo";
		if (flashType != null && flashType == FlashType.ufs) {
			infocmd = "ufsinfo";
		}
		if (!sendCommand(infocmd)) {
			warningln("Failed to send command " + infocmd  + ". ");
			return 0;
		}
		
		String received = getCurReceived();
		String KEY = "High Capacity: ";
		int startIndex = received.indexOf(KEY);
		if (-1 == startIndex) {
			warningln(infocmd + ":" + received);
			warningln("High Capacity: " + startIndex);
			return 0;
		}
		startIndex += KEY.length();

		KEY = "Capacity: ";
		// Searching from after the first marker skips the Capacity: inside High Capacity: itself.
		// Example: "High Capacity: Yes\r\nCapacity: 7818182656\r\n" yields 7818182656.
		startIndex = received.indexOf(KEY, startIndex);
		if (-1 == startIndex) {
			warningln("Capacity: " + startIndex);
			return 0;
		}

		startIndex += KEY.length();
		int endIndex = received.indexOf("\r\n", startIndex);
		if (-1 == endIndex) {
			warningln("\r\n" + endIndex);
			return 0;
		}

		String strCapacity = received.substring(startIndex, endIndex);

		long capacityValue = 0;
		try {
			capacityValue = Long.parseLong(strCapacity);
		} catch (NumberFormatException NumberFormatException) {
			warningln(Messages.EmmcComposite_Capacity_Error);
		}
		return capacityValue;
	}
	
	/*
	 * Finds the home folder used when downloading files through TFTP:
	 * the parent folder of the first suitable partition file.
	 */
	@Override
	public File getHome(List<PartitionItem> parts, EventType eventType) {
		// For BURN the first checked item whose file exists as a regular file wins; for other
		// events any checked item with a file path does. Failing that, the parent of the first
		// item with any file is used, checked or not; an empty list or no files gives null.
		if (parts.size() == 0) {
			return null;
		}
		for (PartitionItem partitionItem : parts) {
			if(partitionItem.isChecked()) {
				File file = partitionItem.getFile();
				if (file != null) {
					//when burn, files are existed
					if (eventType == EventType.BURN) {
						if (file.exists() && file.isFile()) {
							return file.getParentFile();
						} else {
							continue;
						}
					} else {
						return file.getParentFile();
					}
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
	 * Creates the partition tables and writes them to the device.
	 */
	private boolean createPartitionTables(List<PartitionItem> parts) 
			throws IOException, ReceiveTimeOutException {
		// Builds one table per ext3 item plus table 0 from eMMCBootSector, chains them through
		// EXTENDED entries, writes the filled tables back to back into PartTables.tmp, transfers
		// that file to staging, and writes table 0 to sector 0 and each further table to its
		// linked sector. The temp file is deleted whatever the outcome.
		int emmcType = ((UnknownDevice) burner.getBurnContext()
				.getDeviceSetting()).getEmmcType();
		File tempTableFile = null;
		try {
			//init part table
			File home = getHome(parts, EventType.BURN);
			if (home == null) {
				returnError("Can't find an existing File in Partition Items!!!");
				return false;
			}

			tempTableFile = new File(home.getPath() + "/PartTables.tmp");

			if (tempTableFile.exists()) {
				FileUtils.deleteFile(tempTableFile);
			}

			boolean createNewFile = tempTableFile.createNewFile();
			if (!createNewFile) {
				return false;
			}
			if (!tempTableFile.exists()) {
				returnError("Failed to create temporary file for partition tables!");
				return false;
			}

			// Write PartTables.tmp file
			// Restore home for next use
			switchTFTPDownloadHome(tempTableFile);

			// One slot per item plus one, since table 0 holds the boot sector; only the first
			// partTableIndex slots are written.
			SPartitionTable[] parttables = new SPartitionTable[parts.size() + 1];
			for (int i = 0; i < parttables.length; i++) {
				parttables[i] = new SPartitionTable();
			}
			parttables[0].build(eMMCBootSector);
			// A null flash type makes geteMMCSpaceSize use mmcinfo.
			long eMMCCapacity = geteMMCSpaceSize(null);
			if (0 == eMMCCapacity) {
				returnError("Failed to get eMMC capacity!");
				return false;
			}
			
			//when create mbr
			int partTableIndex = 1;
			long baseAddress = 0;
			int itemCount = parts.size();
			FileOutputStream output = null;
			try {
				output = new FileOutputStream(tempTableFile);
				for (int i = 1; i < itemCount; i++) {
					PartitionItem part = parts.get(i);
					FileSystem fileSystem = part.getFileSystem();
					long startAddress = part.getStart();
					long length = part.getLength();

					// Only ext3 items get a table and advance partTableIndex.
					if (FileSystem.ext3 == fileSystem && fileSystem != FileSystem.f2fs) {
						// Each earlier table pushes data one sector further: the second ext3 item
						// starting at 0x4000000 really starts at 0x4000000 + 2 * 512, with its
						// table in the sector before.
						long realStartAddress = startAddress + partTableIndex
								* 512;
						if ((itemCount - 1 == i) && (-1 == length)) {
							length = eMMCCapacity - realStartAddress;
							returnError("All Parttition remain space "
									+ length
									+ " Bytes allotted to last partition!");
						}
						//check
						if (realStartAddress + length > eMMCCapacity) {
							String err = "Partition size overflow!";
							returnError(err);
							return false;
						}
						SPartitionTable partTable = parttables[partTableIndex];
						partTable.part[0].boot_ind = 0;
						partTable.part[0].sys_ind = LINUX_NATIVE;
						partTable.szValidMark[0] = 0x55;
						partTable.szValidMark[1] = 0xAA;
						eMMC_SetPartTableItem(partTable.part[0], baseAddress,
								realStartAddress, length);
						SPartitionTable previousParttable = parttables[partTableIndex - 1];
						previousParttable.part[1].boot_ind = 0;
						previousParttable.part[1].sys_ind = EXTENDED;
						// The first link spans from the first ext3 start to the end of the device;
						// later links span one table sector plus the partition. baseAddress
						// becomes the first ext3 start right after the first link, so later
						// entries are stored relative to it.
						long extendedLength = length + 512;
						if (1 == partTableIndex) {
							extendedLength = eMMCCapacity - startAddress;
						}
						eMMC_SetPartTableItem(previousParttable.part[1],
								baseAddress, realStartAddress - 512,
								extendedLength);
						if (1 == partTableIndex) {
							baseAddress = startAddress;
						}
						partTableIndex++;

					}
				}
				// Tables go into the file back to back, 512 bytes each, in chain order.
				for (int i = 0; i < partTableIndex; i++) {
					byte[] convertToByte = convertToByte(parttables[i].getData());
					output.write(convertToByte, 0, convertToByte.length);
				}

			} finally {
				if (output != null) {
					output.close();
				}
			}
			// create over
			// dowlaod PartTables.tmp
			boolean result = true;
			if (result) {
				// Transder download
				if (getBurner().getBurnContext().getTransferWay() != TransferWay.Serial && 
						getBurner().getBurnContext().getTransferWay() != TransferWay.Uart2Compress) {
					// TFTP is used unless the transfer way is Serial or Uart2Compress, which use
					// the serial download.
					result = sendCommand(TFTPCommand.download(tempTableFile, getHexStartAddress()));
				} else {
					result = downloadFileSerial(tempTableFile);
				}
			}
			if (!result) {
				returnError("Failed to download PartTables.tmp file!");
				return false;
			}
			// write mbr
			WriteCommand writeeMMC = WriteCommand.writeeMMC(
					FlashType.emmc, getHexStartAddress(), 
					"0x0", "0x1");
			// Table 0 goes to sector 0 as one sector taken from the staging start.
			result = sendCommand(writeeMMC);
			// write extend part
			if (emmcType == EMMC_TYPE_E.EMMC_HAVE_MBR_TYPE
					.ordinal()) {
				// Each link's start4 bytes are reassembled little-endian into a sector, e.g.
				// {0x00, 0x08, 0, 0} is 2048. The first link is absolute and later ones are
				// relative to it, so nBaseSector takes the first link's start after i = 1: a first
				// link at 2048 and a later relative start of 4096 put that table at sector 6144.
				long nBaseSector = 0;
				for (int i = 1; i < partTableIndex; i++) {
					int[] pchStart = parttables[i - 1].part[1].start4;
					long startSector = pchStart[0];
					for (int j = 1; j < pchStart.length; j++) {
						startSector += (pchStart[j] << (8 * j));
					}

					// Table i is read from frameSetting.getThirdFileAddress() + i * 512 and
					// written as one sector.
					writeeMMC = WriteCommand.writeeMMC(FlashType.emmc, 
							Integer.toHexString(frameSetting.getThirdFileAddress() + i * 512),
							Long.toHexString(nBaseSector + startSector),
							"0x1");
					if (result) {
						result = sendCommand(writeeMMC);
					}
					if (!result) {
						break;
					}
					if (1 == i) {
						nBaseSector += startSector;
					}
				}

				// ext3 items are recorded only after all table writes succeeded.
				if (result) {
					int m_nOldExt3PartCount = 0;
					for (int i = 0; i < itemCount; i++) {
						PartitionItem item = parts.get(i);
						FileSystem fileSystem = item.getFileSystem();
						long start = item.getStart();
						long length = item.getLength();
						if (FileSystem.ext3 == fileSystem) {
							m_nOldExt3Part[m_nOldExt3PartCount][0] = i;
							m_nOldExt3Part[m_nOldExt3PartCount][1] = start;
							m_nOldExt3Part[m_nOldExt3PartCount][2] = length;
							m_nOldExt3PartCount++;
						}
					}
				}
			}
			return result;
		} finally {
			if (tempTableFile != null && tempTableFile.exists()) {
				try {
					FileUtils.deleteFile(tempTableFile);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	
	/** 
	 * eMMC_SetPartTableItem
	 */
	private boolean eMMC_SetPartTableItem(SPartitionItem part,
			long baseAddress, long absoluteAddress, long length) {
		// Fills one partition entry. Address and length must be multiples of 512, or it reports an
		// error and returns false. The LBA start is relative to baseAddress, except a LINUX_NATIVE
		// entry on MBR type, which starts 1 sector after its own table; the size is in sectors.
		// Example: 0x200000 bytes at 0x100000 cover sectors 2048..6143, size 4096, stored as
		// {0x00, 0x10, 0, 0}.
		int emmcType = ((UnknownDevice) burner.getBurnContext()
				.getDeviceSetting()).getEmmcType(); 
		if (baseAddress % 512 != 0) {
			returnError("BaseAddress is not 512's ");
			return false;
		}
		if (absoluteAddress % 512 != 0) {
			returnError("absoluteAddress is not 512's ");
			return false;
		}
		if (length % 512 != 0) {
			returnError("length is not 512's ");
			return false;
		}
		long baseAddressSector = baseAddress / 512;
		long absoluteStartSector = absoluteAddress / 512;
		long absoluteStopSector = (absoluteAddress + length - 1) / 512;
		long start = absoluteStartSector;
		long size = absoluteStopSector - absoluteStartSector + 1;
		if (LINUX_NATIVE == part.sys_ind
				&& emmcType == EMMC_TYPE_E.EMMC_HAVE_MBR_TYPE
						.ordinal()) {
			start = 1;
		} else {
			start = absoluteStartSector - baseAddressSector;
		}
		// Sectors at cylinder 1024 or beyond are clamped to 65535, which maps to cylinder 1023,
		// head 3, sector 16.
		if (absoluteStartSector / 64 > 1023) {
			absoluteStartSector = 65535;
		}
		if (absoluteStopSector / 64 > 1023) {
			absoluteStopSector = 65535;
		}
		long nStartSector = absoluteStartSector % MAXINUM_SECTORS + 1;
		long nStartHead = (absoluteStartSector / MAXINUM_SECTORS)
				% MAXINUM_HEADS;
		long nStartCylinder = (absoluteStartSector / MAXINUM_SECTORS)
				/ MAXINUM_HEADS;

		long nStopSector = absoluteStopSector % MAXINUM_SECTORS + 1;
		long nStopHead = (absoluteStopSector / MAXINUM_SECTORS)
				% MAXINUM_HEADS;
		long nStopCylinder = (absoluteStopSector / MAXINUM_SECTORS)
				/ MAXINUM_HEADS;

		part.head = (int) (nStartHead & 0xFF);
		part.sector = (int) (nStartSector & 0xFF);
		part.cyl = (int) (nStartCylinder & 0xFF);

		// Bits 8 and 9 of the cylinder go into bits 6 and 7 of the sector byte: cylinder 1023
		// gives cyl 0xFF and adds 0xC0 to the sector.
		part.sector |= (nStartCylinder >> 2) & 0xC0;

		part.end_head = (int) (nStopHead & 0xFF);
		part.end_sector = (int) (nStopSector & 0xFF);
		part.end_cyl = (int) (nStopCylinder & 0xFF);
		part.end_sector |= (nStopCylinder >> 2) & 0xC0;

		// Start and size are stored little-endian, low byte first.
		part.start4[0] = (int) (start & 0xFF);
		part.start4[1] = ((int) (start >> 8) & 0xFF);
		part.start4[2] = ((int) (start >> 16) & 0xFF);
		part.start4[3] = ((int) (start >> 24) & 0xFF);

		part.size4[0] = (int) (size & 0xFF);
		part.size4[1] = ((int) (size >> 8) & 0xFF);
		part.size4[2] = ((int) (size >> 16) & 0xFF);
		part.size4[3] = ((int) (size >> 24) & 0xFF);
		return true;
	}
	
	/** 
	 * create image
	 */
	@SuppressWarnings("unused")
	public boolean createImage(IProgressMonitor uiMonitor, File file,
			List<PartitionItem> parts, boolean call) {
		if (toolType == ToolType.Composite) {
			HiToolStatistics.INSTANCE.logUsage("HiBurn", "Create Emmc Image",
					"ChipName: "
							+ burner.getBurnContext().getDeviceSetting()
									.getName());
			HiToolStatistics.INSTANCE.logToolInUse("HiBurn");
			final String versionInfo = getVersionInfo("Create Emmc Image");
			CallLibJTAGWorker.printDebugInfo(versionInfo);
		}
		try {
			setProgressMonitor(uiMonitor);
	
			String fillData = null;
			if (HiToolUtils.isCmdLine()) {
				fillData = String.valueOf(PreferenceConfig.getImgFillData());
			} else {
				IPreferenceStore preferences = FastbootPreferences.getPreferenceStore();
				fillData = preferences.getString("selnelor.fastboot.config.imageFill");
			}
	
			int commandType = ((UnknownDevice) burner.getBurnContext().getDeviceSetting()).getEmmcWriteCmdType();
			String filePath = file.getAbsolutePath();
			int size = parts.size();
			// Only a checked last item is validated through checkLastPartition.
			for (int i = 0; i < size; i++) {
				PartitionItem partition = parts.get(i);
				if (i == size - 1 && partition.isChecked()) {
					if (!checkLastPartition(parts)) {
						return false;
					}
				}
			}
			int emmcType = ((UnknownDevice) burner.getBurnContext().getDeviceSetting()).getEmmcType();
			getMonitor().getEvent().init(EventType.CREATE_IMAGE);
			// One table per item; table 0 receives the boot sector only on MBR type.
			SPartitionTable[] parttables = new SPartitionTable[parts.size()];
			for (int i = 0; i < parttables.length; i++) {
				parttables[i] = new SPartitionTable();
			}
			if (emmcType == EMMC_TYPE_E.EMMC_HAVE_MBR_TYPE.ordinal()) {
				parttables[0].build(eMMCBootSector);
			}
			// endAddress is the byte where the last item ends, used as the end of the first
			// extended link instead of a queried capacity.
			long endAddress = getLastPartitionLen(parts);
			if (uiMonitor.isCanceled()) {
				getMonitor().getEvent().setUserCanceled(true);
				return false;
			}
			uiMonitor.beginTask("Creating Image",100 * parts.size() + 3);
			//when create mbr
			int partTableIndex = 1;
			long baseAddress = 0;
			int itemCount = parts.size();
			if (emmcType == EMMC_TYPE_E.EMMC_HAVE_MBR_TYPE.ordinal()) {
				uiMonitor.setTaskName("Creating Partition Tables");
			}
			for (int i = 1; i < itemCount; i++) {
				if (uiMonitor.isCanceled()) {
					getMonitor().getEvent().setUserCanceled(true);
					return false;
				}
				PartitionItem part = parts.get(i);
				if (part.isChecked()) {
					FileSystem fileSystem = part.getFileSystem();
					long startAddress = part.getStart();
					long partitionlength = part.getLength();

					// Same chaining as createPartitionTables, but only checked items take part.
					if (FileSystem.ext3 == fileSystem && fileSystem != FileSystem.f2fs
							&& emmcType == EMMC_TYPE_E.EMMC_HAVE_MBR_TYPE
									.ordinal()) {
						long realDataAddress = startAddress + partTableIndex * 512;
						long realTableAddress = realDataAddress - 512;

						SPartitionTable currentparttable = parttables[partTableIndex];
						currentparttable.part[0].boot_ind = 0;
						currentparttable.part[0].sys_ind = LINUX_NATIVE;
						currentparttable.szValidMark[0] = 0x55;
						currentparttable.szValidMark[1] = 0xAA;
						eMMC_SetPartTableItem(currentparttable.part[0], baseAddress, realDataAddress,
								partitionlength);
						SPartitionTable previousParttable = parttables[partTableIndex - 1];
						previousParttable.part[1].boot_ind = 0;
						previousParttable.part[1].sys_ind = EXTENDED;
						long extendedLength = partitionlength + 512;
						if (1 == partTableIndex) {
							extendedLength = endAddress - startAddress;
						}
						eMMC_SetPartTableItem(previousParttable.part[1],
								baseAddress, realTableAddress,
								extendedLength);
						if (1 == partTableIndex) {
							baseAddress = startAddress;
						}
						partTableIndex++;
					}
				}
			}
			
			uiMonitor.worked(3);
			uiMonitor.setTaskName("Writting Boot or Ext3 Partitions");
			//partition file
			RandomAccessFile imagefile = null;
			RandomAccessFile bootImage = null;
				
			File bootFile = new File(filePath + "_boot");
			try {
				imagefile = new RandomAccessFile(file, "rw");
				// baseSector and startSector carry the chain position across iterations;
				// partTableIndex counts the tables written so far.
				long baseSector = 0;
				long startSector = 0;
				partTableIndex = 0;
				for (int i = 0; i < parttables.length; i++) {
					if (uiMonitor.isCanceled()) {
						getMonitor().getEvent().setUserCanceled(true);
						return false;
					}
					PartitionItem part = parts.get(i);
					if(part.isChecked()) { // only checked need be burn
						long fastbootPartionLen = parts.get(0).getLength();
						FileSystem fileSystem = part.getFileSystem();
						// Non-ext3 items after the boot item are left for the second pass; they
						// still consume their progress share here.
						if (i > 0&& FileSystem.ext3 != fileSystem) {
							uiMonitor.worked(100);
							continue;
						}
						if (emmcType == EMMC_TYPE_E.EMMC_HAVE_MBR_TYPE.ordinal()) {
							if (partTableIndex > 0) {
								// This table's start comes from the previous link plus baseSector,
								// which is fixed to the first ext3 table's sector, matching the
								// absolute and relative starts used when the tables were built.
								int[] start = parttables[partTableIndex - 1].part[1].start4;
								startSector = start[0]
										+ (start[1] << 8)
										+ (start[2] << 16)
										+ (((long) start[3]) << 24);
							}
							startSector = startSector + baseSector;
							if (partTableIndex == 1) {
								baseSector = startSector;
							}
						} else {
							long startAddress = part.getStart();
							startSector = startAddress / 512;
						}
						// Write partition tables
						imagefile.seek(startSector * 512);
						// MBR type writes the table at startSector; the CA type writes only 512
						// fill bytes in front of the boot item; other types write nothing here.
						int[] data = parttables[partTableIndex].getData();						
						if (emmcType == EMMC_TYPE_E.EMMC_HAVE_MBR_TYPE
								.ordinal()) {
							imagefile.write(convertToByte(data));
						} else if (emmcType == EMMC_TYPE_E.EMMC_HI3716CV200_CA_TYPE
								.ordinal()) {
							if (0 == i) {
								// the first 512 bytes are filled instead of a partition table
								if (fillData.equals("0xFF")) {
									imagefile.write(BytesUtils.genBytesWithFF(512));
								} else if (fillData.equals("0x00")) {
									imagefile.write(BytesUtils.genBytesWithZero(512));
								}
							}
						}
						// write partition image
						File partfile = part.getFile();
						long partitionLen = part.getLength();
						if (partfile != null && partfile.exists()) {
							File sparseFile = null;
							// Sparse images are expanded to a raw temp file first, written instead
							// of the original, and deleted afterwards; a warning notes when the
							// expanded size exceeds the partition length.
							if (SparseFileAgent
									.isAndroidSparseFile(partfile)) {
								sparseFile = SparseFileAgent.unsparse(part.getFile());
								if (sparseFile != null) {
									partfile = sparseFile;
									String partName = part.getName();
									warningln("The " + partName + " partition contains a sparse file");
									if (sparseFile.length() > partitionLen) {
										warningln("The sparse file size is " + sparseFile.length() + "(byte), has exceeded the partition size, in the " + partName + " partition");
									}
								}
							}
							
							if (emmcType == EMMC_TYPE_E.EMMC_HAVE_MBR_TYPE.ordinal()) {
								// CA platform or write command type 0: the boot item goes to a
								// separate boot file pre-filled to the boot partition length.
								// Everything else lands in the image one sector after its table.
								if (burner.getBurnContext().getPlatformType() == PlatformType.CA || commandType == 0) {
									if (i == 0) {
										bootImage = new RandomAccessFile(bootFile, "rw");
										checkDataAndWrite(fillData, bootImage, (int) fastbootPartionLen);
										writeToFile(new SubProgressMonitor(uiMonitor, 100, 
												SubProgressMonitor.SUPPRESS_SUBTASK_LABEL), bootImage,
												0, partfile);
									}
									else {
										writeToFile(new SubProgressMonitor(uiMonitor, 100, 
												SubProgressMonitor.SUPPRESS_SUBTASK_LABEL), imagefile,
												startSector * 512 + 512, partfile);
									}
								} else {
									writeToFile(new SubProgressMonitor(uiMonitor, 100, 
											SubProgressMonitor.SUPPRESS_SUBTASK_LABEL), imagefile,
											startSector * 512 + 512, partfile);
								}
							} else if (emmcType == EMMC_TYPE_E.EMMC_NO_MBR_TYPE
									.ordinal()) {
								// Without an MBR, data starts exactly at the start sector.
								writeToFile(new SubProgressMonitor(uiMonitor, 100,
										SubProgressMonitor.SUPPRESS_SUBTASK_LABEL), imagefile,
										startSector * 512, partfile);

							} else if (emmcType == EMMC_TYPE_E.EMMC_HI3716CV200_CA_TYPE
									.ordinal()) {
								if (0 == i) {
									writeToFile(new SubProgressMonitor(uiMonitor, 100,
											SubProgressMonitor.SUPPRESS_SUBTASK_LABEL), imagefile,
											startSector * 512 + 512, partfile);

								} else {
									writeToFile(new SubProgressMonitor(uiMonitor, 100,
											SubProgressMonitor.SUPPRESS_SUBTASK_LABEL), imagefile,
											startSector * 512, partfile);
								}
							}
							if (sparseFile != null) {
								if (!sparseFile.delete()) {
									sparseFile.deleteOnExit();
								}
							}
						} else { //part file does not exist
							// fill data to empty partition
							if (emmcType == EMMC_TYPE_E.EMMC_HAVE_MBR_TYPE
									.ordinal()) {
								// Empty items are filled at the same offsets a file would have
								// used.
								imagefile.seek(startSector * 512 + 512);
							} else if (emmcType == EMMC_TYPE_E.EMMC_NO_MBR_TYPE
									.ordinal()) {
								imagefile.seek(startSector * 512);
							} else if (emmcType == EMMC_TYPE_E.EMMC_HI3716CV200_CA_TYPE
									.ordinal()) {
								if (0 == i) {
									imagefile.seek(startSector * 512 + 512);
								} else {
									imagefile.seek(startSector * 512);
								}
							}
							// fill data
							fillDataToEmptyPart(fillData, imagefile, partitionLen);
						}
						partTableIndex++;
						uiMonitor.worked(100);
					}
				} // Write fastboot and PartTables End
				
				uiMonitor.setTaskName("Writting non-Ext3 Partitions");
				
				// write other part file such as rootfs & kernel
	            partTableIndex = 0;
	            // Second pass: partTableIndex counts ext3 items seen so far, and on MBR type each
	            // adds one table sector to the offset. An item at 0x8000000 after two ext3 items
	            // is written at 0x8000000 + 1024.
	            for(int i=1; i < parttables.length; i++) {
	            	if (uiMonitor.isCanceled()) {
	            		getMonitor().getEvent().setUserCanceled(true);
	            		return false;
	            	}
	            	PartitionItem part = parts.get(i);		                
	                if (part.isChecked()) {	                	
	                	FileSystem fileSystem = part.getFileSystem();
	                	long startAddress = part.getStart();
	                	long partitionLen = part.getLength();
	                	if (FileSystem.ext3 == fileSystem) {
	                		uiMonitor.worked(100);
	                		partTableIndex++ ;
	                		continue;
	                	}
	                    File partitionFile = part.getFile();
	                    
	                    if(partitionFile != null && partitionFile.exists()) {
	                    	if (emmcType == EMMC_TYPE_E.EMMC_HAVE_MBR_TYPE
									.ordinal()) {
								// ignore mbr(0~512)
								writeToFile(new SubProgressMonitor(uiMonitor, 100,
												SubProgressMonitor.SUPPRESS_SUBTASK_LABEL),
										imagefile, startAddress + partTableIndex
										* 512, partitionFile);

							} else {
								writeToFile(new SubProgressMonitor(uiMonitor, 100,
												SubProgressMonitor.SUPPRESS_SUBTASK_LABEL),
										imagefile, startAddress, partitionFile);
							}
	                        uiMonitor.worked(100);
	                    } else {// fill data to empty partition
		            		if (emmcType == EMMC_TYPE_E.EMMC_HAVE_MBR_TYPE
										.ordinal()) {
		            			imagefile.seek(startAddress + partTableIndex * 512);
							} else {
								imagefile.seek(startAddress);
							}
		            		// fill data
		            		fillDataToEmptyPart(fillData, imagefile, partitionLen);
						}
	                }
	            }
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			} finally {
				if (imagefile != null) {
					try {
						imagefile.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}	
				if (bootImage != null) {
					try {
						bootImage.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			infoln("The partitions image file made successfully!");
			infoln(file.getAbsolutePath());
			
			// The boot file path is printed only under the same condition that produced that file.
			if(emmcType == EMMC_TYPE_E.EMMC_HAVE_MBR_TYPE.ordinal()
					&& (burner.getBurnContext().getPlatformType() == PlatformType.CA || commandType == 0)) {
				infoln(bootFile.getAbsolutePath());
			}
			
			return true;
		}finally {
			if (!call) {
				uiMonitor.done();
			}
		}
	}
	
	/**
	 * End byte of the last item, start plus length: start 0x40000000 with length 0x10000000 ends
	 * at 0x50000000.
	 */
	private long getLastPartitionLen(List<PartitionItem> parts){	
		PartitionItem lastPart = parts.get(parts.size() - 1);
		return lastPart.getStart() + lastPart.getLength();
	}
	
	/**
	 * Static, so every worker instance shares the value; each burn resets it through
	 * getTempDivisionSize.
	 */
	public static void setTempFileDivisionSize(long tempFileDivisionSize) {
		EmmcPartitionBurnerWorker.tempFileDivisionSize = tempFileDivisionSize;
	}
}
