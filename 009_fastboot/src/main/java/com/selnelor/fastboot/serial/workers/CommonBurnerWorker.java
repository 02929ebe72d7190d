/*
 * Drives whole-device jobs for a CommonBurner: burning, erasing checked partitions or every
 * medium, and uploading (reading back) partitions from the board into files. Each public operation
 * follows the same steps. It sizes the progress monitor from the checked partitions, and in JTAG
 * transfer modes it builds a CallLibJTAGWorker and registers its print and cancel callbacks. It
 * then boots the board and sends commands through the inherited sendCommand helpers. The first
 * item of the partition list is treated as the boot (fastboot) partition. eMMC and UFS are
 * addressed in 512-byte sectors through a memory-fill plus write scheme, while NAND and SPI use
 * byte-addressed erase commands.
 */
package com.selnelor.fastboot.serial.workers;

import com.selnelor.fastboot.analysis.TimeLogger;
import com.selnelor.fastboot.commands.CrcCommand;
import com.selnelor.fastboot.commands.EraseCommand;
import com.selnelor.fastboot.commands.MWCommand;
import com.selnelor.fastboot.commands.ReadCommand;
import com.selnelor.fastboot.commands.SFCommand;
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
import com.selnelor.fastboot.model.devices.burners.CommonBurner;
import com.selnelor.fastboot.model.devices.unknown.UDProperties;
import com.selnelor.fastboot.model.devices.unknown.UnknownDevice;
import com.selnelor.fastboot.model.event.EventType;
import com.selnelor.fastboot.model.receive.ReceiveTimeOutException;
import com.selnelor.fastboot.preferences.FastbootPreferences;
import com.selnelor.fastboot.utilitily.FileUtils;
import com.selnelor.fastboot.utilitily.HiToolUtils;
import com.selnelor.fastboot.utilitily.PropertiesUtility;
import com.selnelor.fastboot.views.FastbootView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Extends the eMMC partition worker, reusing its boot, transfer and logging helpers and the
 * inherited fields used here, such as burner, frameSetting, useCompress and the TimeLogger fields.
 */
public class CommonBurnerWorker extends EmmcPartitionBurnerWorker {

	/**
	 * Tool flavour handed to every CallLibJTAGWorker built here; Composite also makes burn print
	 * version info first.
	 */
	private final ToolType toolType;
	
	public CommonBurnerWorker(CommonBurner burner, ToolType toolType) {
		super(burner, toolType);
		this.toolType = toolType;
	}
	
	/**
	 * Burns the checked partitions. The JTAG worker and native callbacks are set up before any
	 * transfer, and createTimer replaces the loggers before the start time is taken. Total time
	 * runs from just before sizing the task until burnByTransferWay returns. The task gets 100
	 * units per checked partition, so 4 checked partitions give 400. The list must not be empty,
	 * because parts.get(0) goes to the timing log.
	 */
	@Override
	public boolean burn(IProgressMonitor uimonitor, List<PartitionItem> parts)
			throws IOException, ReceiveTimeOutException {
		if (toolType == ToolType.Composite) {
			String versionInfo = getVersionInfo("Burn By Partition");
			CallLibJTAGWorker.printDebugInfo(versionInfo);
		}
		// In JTAG modes the worker gets a 100-unit sub-monitor, and the print and cancel callbacks
		// are registered with the native library before the burn starts.
		if (HiToolUtils.isJTagTransferMode(getBurner().getBurnContext().getTransferWay())) {
			new CallLibJTAGWorker(frameSetting, burner, new SubProgressMonitor(
			          uimonitor, 100), toolType);
			LibJTAGByJNA.instance.jtag_RegisterPrint(CallLibJTAGWorker.JTAGPRINTINFOCALLBACK);
			LibJTAGByJNA.instance.jtag_RegisterCancel(CallLibJTAGWorker.CANCELCALLBACK);
		}
		// Light state is initialised only when the device's light debug mode is on.
		if (UnknownDevice.isOpenLightDebug()) {
			  initLightState();
		}
		
		createTimer();
		long burnStartTime = System.currentTimeMillis();		//unit: ms
		
		int selectedPartCount = getSelectedPartCount(parts);
        setProgressMonitor(uimonitor);
        getMonitor().getEvent().init(EventType.BURN);
        uimonitor.beginTask("Burn By Partition", 100 * selectedPartCount);
        boolean result = burnByTransferWay(uimonitor, parts, selectedPartCount);
            
        long burnTotalTime = System.currentTimeMillis() - burnStartTime;
        String burnTotalTimeStr = calculateBurnTotalTime(burnTotalTime);
        getMonitor().getEvent().setTotalBurnTime(burnTotalTimeStr);
        printDebugTimeLogger(parts.get(0), burnTotalTime);
            
        return result;
	}
	
	/**
	 * Erases each checked partition in list order and stops at the first failure. The work is
	 * (checked + 2) * 100 units, so 3 checked partitions give 500. 100 units are reported after
	 * boot and 100 after each erased partition. eMMC partitions go through the sector-based
	 * eraseEmmcPart, and every other flash type through eraseForNandorSpi.
	 */
	@Override
	public boolean erase(IProgressMonitor uimonitor, List<PartitionItem> parts)
			throws IOException, ReceiveTimeOutException {
		setProgressMonitor(uimonitor);	
		//Plus startBoot time 100
		int selected = 0;
        for (PartitionItem partitionItem : parts) {
          if (partitionItem.isChecked()) {
            selected++;
          }
        }
		int totalWork = (selected+2) * 100;		
        uimonitor.beginTask("", totalWork);
        uimonitor.setTaskName("Init Board");
        // This 100-unit sub-monitor is shared by the JTAG worker and every per-partition erase
        // below.
        SubProgressMonitor subProgressMonitor = new SubProgressMonitor(
            uimonitor, 100, SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK);
		String versionInfo = getVersionInfo("Erase Partitions");
		CallLibJTAGWorker.printDebugInfo(versionInfo);
		if (HiToolUtils.isJTagTransferMode(getBurner().getBurnContext().
				getTransferWay())) {
	        new CallLibJTAGWorker(frameSetting, burner, subProgressMonitor, toolType);
	        LibJTAGByJNA.instance.jtag_RegisterPrint(CallLibJTAGWorker.JTAGPRINTINFOCALLBACK);
	        LibJTAGByJNA.instance.jtag_RegisterCancel(CallLibJTAGWorker.CANCELCALLBACK);
		}
		ArrayList<FlashType> hasFlashTypes = FlashType.getCurFlashTypes(parts);
		TransferWay curTransferWay = getBurner().getBurnContext().
				getTransferWay();
		boolean result = true;
		// Boot must succeed before any erase command is sent; a false result returns with nothing
		// erased.
		result = startbootForNoneNude(uimonitor, parts, hasFlashTypes,
				curTransferWay);
		if (!result) {
			return result;
		}
		uimonitor.worked(100);
        uimonitor.setTaskName("Erase Partitions");
		int partsSize = parts.size();
		// The loop walks every item but acts only on checked ones; cancelling ends the loop and
		// the method still returns true.
		for (int index = 0; index < partsSize && !uimonitor.isCanceled(); index++) {
			PartitionItem part = parts.get(index);
			if (part.isChecked()) {
				getMonitor().highlight(part);
				// A null name is shown as an empty label.
				String partitionName = (part.getName() == null ? "" : part.getName());
				uimonitor.subTask("Partition: " + partitionName);
				FlashType flashType = part.getFlashType();
				if (flashType == FlashType.emmc) {
					 result = eraseEmmcPart(subProgressMonitor, part);			
				} else {
					// In JTAG modes a new CallLibJTAGWorker is built and both callbacks are
					// registered again before every non-eMMC erase, all using the same
					// sub-monitor.
					if (HiToolUtils.isJTagTransferMode(getBurner() 
						     .getBurnContext().getTransferWay())) {
						new CallLibJTAGWorker(frameSetting, burner, 
							     subProgressMonitor, toolType);
						LibJTAGByJNA.instance.jtag_RegisterPrint(CallLibJTAGWorker.JTAGPRINTINFOCALLBACK);
						LibJTAGByJNA.instance.jtag_RegisterCancel(CallLibJTAGWorker.CANCELCALLBACK);
					}
					result = eraseForNandorSpi(subProgressMonitor, partsSize, index, part);
				}
				if (!result) {
		            return result;
		        }
		        uimonitor.worked(100);
			}			
		}
		return true;
	} 

	/**
	 * Erases every medium on the board rather than single partitions. The parts argument is
	 * replaced by the burner's own children, so the caller's list is not used. The media erased
	 * follow the flash types found in those children.
	 */
	@Override
	public boolean eraseAll(IProgressMonitor uimonitor, List<PartitionItem> parts)
			throws IOException, ReceiveTimeOutException {
		setProgressMonitor(uimonitor);	
		//Plus init and startBoot time 
		parts = ((CommonBurner) getBurner()).getChildren();
		int selected = 0;
        for (PartitionItem partitionItem : parts) {
          if (partitionItem.isChecked()) {
            selected++;
          }
        }
		int totalWork = (selected + 2) * 100;
        uimonitor.beginTask("", totalWork);
        uimonitor.setTaskName("Init Board");
        SubProgressMonitor subProgressMonitor = new SubProgressMonitor(
            uimonitor, 100, SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK);
		String versionInfo = getVersionInfo("Erase all partitions");
		CallLibJTAGWorker.printDebugInfo(versionInfo);
		if (HiToolUtils.isJTagTransferMode(getBurner().getBurnContext().
				getTransferWay())) {
	        new CallLibJTAGWorker(frameSetting, burner, subProgressMonitor, toolType);
	        LibJTAGByJNA.instance.jtag_RegisterPrint(CallLibJTAGWorker.JTAGPRINTINFOCALLBACK);
	        LibJTAGByJNA.instance.jtag_RegisterCancel(CallLibJTAGWorker.CANCELCALLBACK);
		}
		ArrayList<FlashType> hasFlashTypes = FlashType.getCurFlashTypes(parts);
		// When no types come back from the children, the types of all children are used instead,
		// so there are still media to erase.
		if (hasFlashTypes.size() == 0) {
			hasFlashTypes = FlashType.getCurAllFlashTypes(parts);
		}
		TransferWay curTransferWay = getBurner().getBurnContext().
				getTransferWay();
		boolean result = true;
		result = startbootForNoneNude(uimonitor, parts, null,curTransferWay);
		if (!result) {
			return result;
		}
		// Media are erased in the fixed order NAND, SPI, eMMC, UFS. Any failed erase fails the
		// whole operation.
		boolean hasNand = isHasFlash(hasFlashTypes,FlashType.nand);
		if (hasNand) {
			result &= eraseNand(hasFlashTypes);
		}
			
		boolean hasSpi = isHasFlash(hasFlashTypes,FlashType.spi);
		if (hasSpi) {
			result &= eraseAllSpi(hasFlashTypes, parts);
		}
			
		boolean hasEmmc = isHasFlash(hasFlashTypes,FlashType.emmc);
		if (hasEmmc) {
			result &= eraseEmmcOrUfs(uimonitor,FlashType.emmc);
		}
					
		boolean hasUfs = isHasFlash(hasFlashTypes,FlashType.ufs);
		if (hasUfs) {
			result &= eraseEmmcOrUfs(uimonitor,FlashType.ufs);
		}
		// Success reports the last 100 units. Failure logs an error and returns false, though
		// media erased earlier in the sequence stay erased.
		if (result) {
			infoln("Erase all partitions successfully!");
			uimonitor.worked(100);
		} else {
			returnError("Failed to Erase all partitions!");
			return false;
		}
		return result;
	}
	
	/**
	 * Reads checked partitions from the board into their files. After boot it reports 50 units and
	 * sets up the network when the transfer way needs it; a failed setup aborts. eMMC partitions
	 * use the chunked uploadPartForEmmc. Other partitions first select their medium with
	 * setFlashType, then go through the inherited upload with hex start and length on chip 0.
	 */
	@Override
	public boolean upload(IProgressMonitor uimonitor, List<PartitionItem> parts)
			throws IOException, ReceiveTimeOutException {
		getMonitor().getEvent().init(EventType.UPLOAD);
		setProgressMonitor(uimonitor);
		int selected = 0;
        for (PartitionItem partitionItem : parts) {
          if (partitionItem.isChecked()) {
            selected++;
          }
        }
		int totalWork = (selected + 2) * 100;
        uimonitor.beginTask("", totalWork);
        uimonitor.setTaskName("Init Board");
        // Unlike erase, this sub-monitor spans totalWork units, and only the JTAG worker receives
        // it.
        SubProgressMonitor subProgressMonitor = new SubProgressMonitor(
            uimonitor, totalWork, SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK);
		
		String versionInfo = getVersionInfo("Uploading Partitions");
		CallLibJTAGWorker.printDebugInfo(versionInfo);
		if (HiToolUtils.isJTagTransferMode(getBurner().getBurnContext().
				getTransferWay())) {
	        new CallLibJTAGWorker(frameSetting, burner, subProgressMonitor, toolType);
	        LibJTAGByJNA.instance.jtag_RegisterPrint(CallLibJTAGWorker.JTAGPRINTINFOCALLBACK);
	        LibJTAGByJNA.instance.jtag_RegisterCancel(CallLibJTAGWorker.CANCELCALLBACK);
		}
		ArrayList<FlashType> hasFlashTypes = FlashType.getCurFlashTypes(parts);
		TransferWay curTransferWay = getBurner().getBurnContext().
				getTransferWay();
		boolean result = true;
		result = startbootForNoneNude(uimonitor, parts, hasFlashTypes,
				curTransferWay);
		if (!result) {
			return result;
		}
		uimonitor.worked(50);
		uimonitor.setTaskName("Setting Up Network");
		TransferWay transferWay = getBurner().getBurnContext().
				getTransferWay();
		if (isNeedSetupNet(transferWay)){
			if (!setupNetwork(transferWay)) {
				returnError("Failed to setup network!");
				return false;
			}
		}
		uimonitor.setTaskName("Uploading Partitions");
		int partsSize = parts.size();
		// Set after a non-eMMC upload. The next eMMC partition then restarts the task at selected
		// * 100, and selected is decremented after each upload so it counts the partitions still
		// left. With 3 checked partitions where the first is SPI, the following eMMC partition
		// restarts the task at 200 units.
		boolean isBeginTask = false; 	//if eMMC part , firstly task eMMC part , then task nand or spi part
		for (int partIndex = 0; partIndex < parts.size(); partIndex++) {
			PartitionItem partition = parts.get(partIndex);
			if (partition.isChecked()) {
				FileSystem uploadFileSystem = partition.getFileSystem();
				// Start and length reach the inherited upload as hex strings, not numbers.
				String start = Long.toHexString(partition.getStart());
		        String length = Long.toHexString(partition.getLength());
		        FlashType flashType = partition.getFlashType();
		        File file = partition.getFile();
		        if (flashType == FlashType.emmc) {
		        	if (isBeginTask) {
		        		uimonitor.beginTask("Uploading Partitions", selected * 100);
		        		isBeginTask = false;
		        	}
		        	result = uploadPartForEmmc(uimonitor, partsSize, partIndex, partition);
		        } else {
		        	isBeginTask = true;
		        	setFlashType(partition.getFlashType());
		        	result = upload(uimonitor, file, uploadFileSystem, start, length, false, ChipID.chip0);
		        }
		        if (!result) {
		            return result;
		        }
		         selected--;
		        
			}		
		}
		uimonitor.worked(100);
		return true;
	}
	
	/**
	 * Delegates unchanged to the parent implementation.
	 */
	@Override
	public boolean createImage(IProgressMonitor uiMonitor, File file,
			List<PartitionItem> parts, boolean call) {
		return super.createImage(uiMonitor, file, parts, call);
	}
	
	/**
	 * Reads one eMMC or UFS partition into its file through a temp file named after it plus .tmp.
	 * Partitions over 32 MiB are read chunk by chunk into .partN files, and each chunk is appended
	 * to the temp file in order. The destination is overwritten only after every read succeeds and
	 * the temp file is copied onto it. deleteTempFile runs on the temp file whether the upload
	 * succeeds or fails.
	 */
	private boolean uploadPartForEmmc(IProgressMonitor uiMonitor,
			int partsSize, int partIndex , PartitionItem partition) 
					throws IOException, ReceiveTimeOutException {
		String partitionName = (partition.getName() == null ? "" : partition.getName());
		uiMonitor.subTask("Parition:" + partitionName);
		getMonitor().highlight(partition);
		File file = partition.getFile();
		long start = partition.getStart();
		long length = partition.getLength();
		FlashType flashType = partition.getFlashType();
		// A length of -1 on the last listed partition takes the rest of the device. For example, a
		// capacity of 8589934592 with a start of 1048576 gives a length of 8588886016 bytes. A
		// capacity of 0 counts as a failed query.
		if (length == -1 && partIndex == partsSize - 1) {
			long neMMCCapacity = geteMMCSpaceSize(flashType);
			if (0 == neMMCCapacity) {
				warningln("Failed to get eMMC capacity!");
				return false;
			}
			length =  neMMCCapacity - start;
			String errorType = "All eMMC remain space ";
			if (flashType == FlashType.ufs) {
				errorType = "All ufs remain space ";
			}
			warningln(errorType+length+" Bytes allotted to last partition!");
		} 
		
		// The board is addressed in 512-byte sectors; integer division drops any partial sector.
		long uploadAddress = start / 512;
		long uploadLength = length / 512;
		// uploaded in chunks of 32M bytes (65536 sectors)
		int partCount = (int) (length / 33554432L);
		// A remainder adds one short final chunk, so 83886080 bytes make 2 full chunks plus
		// 16777216 bytes, and partCount is 3. A length of 0 gives partCount 0, which takes the
		// chunk branch with no iterations and copies an empty temp file.
		if (length % 33554432L != 0) {
			partCount ++;
		}
		
		File tmpFile = null;
		try {
			tmpFile = createFile(file.getPath() + ".tmp", partitionName);
			if (tmpFile == null) {
				return false;
			}
			// Called with the temp file before any read, and with the real destination only after
			// a successful copy.
			switchTFTPDownloadHome(tmpFile);
			if (partCount != 1) {
				for (int i = 0; i < partCount; i++) {
					File partFile = createFile(file.getPath() + ".part" + i, partitionName);
					if (partFile == null) {
						return false;
					}
					// Each chunk starts 65536 sectors after the previous one. In the 3-chunk
					// example, the last chunk starts at uploadAddress + 131072 and carries
					// 16777216 bytes, which is 163840 - 131072 = 32768 sectors.
					long partUploadAddress = uploadAddress + i * 65536L;
					long partUploadRealLength = 0;
					long partUploadLength = 0;
					if (i == partCount - 1) {
						partUploadRealLength = length - i * 33554432L;
						partUploadLength = uploadLength - i * 65536L;
					} else {
						partUploadRealLength = 33554432L;
						partUploadLength = 65536L;
					}
					// The read command is built from getHexStartAddress, the chunk's sector
					// address and its sector count. uploadByTrans then receives the chunk's byte
					// count into the part file.
					boolean result = sendCommand(ReadCommand.readMMC_0_Destination_ (
							getHexStartAddress(), Long.toHexString(partUploadAddress), Long.toHexString(partUploadLength)));
					if (result) {
						result = uploadByTrans(uiMonitor, partUploadRealLength, partFile);
					}
					if (!result) {
						returnError("Failed to upload " + partitionName
								+ " partition!");
						return false;
					}					
					infoln("Partition part " + i + " uploaded successfully!");
					BufferedInputStream bis = null;
					RandomAccessFile raf = null;
					try {
						bis = new BufferedInputStream(new FileInputStream(partFile));
						// Opened read-write and positioned at the current end, so each chunk lands
						// after the ones already appended; it is copied in 512-byte blocks.
						raf = new RandomAccessFile(tmpFile, "rw");
						raf.seek(tmpFile.length());
						byte[] buffer = new byte[512];
						int readSize = 0;
						while ((readSize = bis.read(buffer, 0, buffer.length)) != -1) {
							raf.write(buffer, 0, readSize);
						}
						
					} catch(IOException e) {
						e.printStackTrace();
						returnError("Failed to upload " + partitionName
								+ " partition!");
						return false;
					} finally {
						try {
							if (raf != null) {
								raf.close();
							}
						} catch(IOException e) {
							e.printStackTrace();
						}
						try {
							if (bis != null) {
								bis.close();
							}
						} catch(IOException e) {
							e.printStackTrace();
						}
						// The chunk file is removed whether or not the append succeeded.
						partFile.deleteOnExit();
						deleteTempFile(partFile);
					}	
				}
			} else {
				// A partition of at most 32 MiB is read with one command straight into the temp
				// file.
				boolean result = sendCommand(ReadCommand.readMMC_0_Destination_ (
						getHexStartAddress(), Long.toHexString(uploadAddress), Long.toHexString(uploadLength)));
				if (result) {
					result = uploadByTrans(uiMonitor, length, tmpFile);
				}
				if (!result) {
					returnError("Failed to upload " + partitionName
							+ " partition!");
					return false;
				}
				infoln("Partition uploaded successfully!");
			}
			
			
			// Because reads land in the temp file first, a failed read returns before this copy
			// and leaves the destination untouched.
			if (!FileUtils.copy(uiMonitor, tmpFile, file)) {
				returnError("Cannot operate on the destination file!");
				return false;
			}

		} finally {
			if (tmpFile != null) {
				tmpFile.deleteOnExit();
			}
			deleteTempFile(tmpFile);
		}
		switchTFTPDownloadHome(file);
		uiMonitor.worked(100);
		return true;
	}
	
	/**
	 * Returns a new empty file at path and first deletes any file already there. If the delete or
	 * the create fails, it reports an error and returns null, which callers treat as failure.
	 */
	private File createFile(String path, String partitionName) throws IOException {
		File partFile = new File(path);
		if (partFile.exists()) {
			boolean flag = partFile.delete();
			if (!flag) {
				returnError("Cannot operate on temp file. Uplodaing will be stoped.");
				return null;
			}
		}
		
		boolean flag = partFile.createNewFile();
		if (!flag) {
			returnError("Failed to upload " + partitionName
					+ " partition!");
			return null;
		}
		return partFile;
	}
	
	/**
	 * Wipes a whole eMMC or UFS device from sector 0. Unless disk formatting is on, it issues a
	 * memory-fill command for one chunk and writes that region repeatedly. A chunk is 128 MiB, or
	 * 32 MiB when the device's TYPE property is BVT. With formatting on, a single erase command
	 * covers the whole capacity instead.
	 */
	private boolean eraseEmmcOrUfs(IProgressMonitor uiMonitor,
			FlashType flashType) throws IOException, ReceiveTimeOutException {
		boolean result = false;
		long neMMCCapacity = geteMMCSpaceSize(flashType);
		if (0 == neMMCCapacity) {
			warningln("Failed to get eMMC capacity!");
			return false;
		}
		long erasePartitionLen = (neMMCCapacity / 512) * 512;
		if (erasePartitionLen % 512 != 0) {
			erasePartitionLen += 512;
		}
		int length = 128 * 1024 * 1024; // 128M  sector size， BVT is 32M
		UDProperties properties = ((UnknownDevice) burner
				.getBurnContext().getDeviceSetting()).getProperties();
		String boardType = properties.queryForString("TYPE");
		if (boardType != null && boardType.equalsIgnoreCase("BVT")) {
			length = 32 * 1024 * 1024 ; //32m
		} 
		// With a capacity of 314572800 bytes and 128 MiB chunks: count = 2, eraseLenSector =
		// 614400, and partLength = 262144 sectors.
		long count = erasePartitionLen / length;
		long eraseLenSector = erasePartitionLen / 512;	//sector size
		// Progress is 10 per full-chunk write plus 5 per fill and 10 for the remainder write. In
		// the example that is 5 + 10 + 10 + 5 + 10 = 40, which equals count * 10 + 20.
		uiMonitor.beginTask("", (int)(count * 10) + 20);
		if (!FastbootPreferences.isDiskFormatting()) {
			long partLength = length;
			partLength /= 512;
			String fillData = null;
			// The fill setting comes from PreferenceConfig on the command line and from the
			// preference store otherwise. It is compared with the string 0xFF below.
			if (HiToolUtils.isCmdLine()) {	// no gui 	
				fillData = String.valueOf(PreferenceConfig.getImgFillData());
			}else {
				IPreferenceStore preferences = FastbootPreferences.getPreferenceStore();
				fillData = preferences.getString("selnelor.fastboot.config.imageFill");
			}
			long address = 0;
			while (eraseLenSector > 0 && !uiMonitor.isCanceled()) {	
				if (eraseLenSector >= (length / 512)) {
					MWCommand memsetCommand = null;
					// With the 0xFF fill on UFS, the memory command covers partLength * 4096 bytes
					// instead of partLength * 512; the write still sends partLength as its count.
					if (fillData.equals("0xFF")) {
						long writeSize = partLength * 512;
						if (flashType == FlashType.ufs) {
							writeSize = partLength * 4096;
						}
						memsetCommand = MWCommand.mwAddress(getHexStartAddress(),
								Long.toHexString(writeSize));
					}
					else {
						memsetCommand = MWCommand.mwAddress(getHexStartAddress(),
								Long.toHexString(partLength * 512));
					}
					result = sendCommand(memsetCommand);
					if (!result) {
						return false;
					}
					uiMonitor.worked(5);
					// Runs count writes from the one filled region, each moving address on by a
					// full chunk. The first outer pass therefore covers every full chunk: in the
					// example, sectors 0 and 262144, leaving 90112 sectors.
					for (int i = 0; i < count && !uiMonitor.isCanceled(); i++) {
						WriteCommand burnCommand = WriteCommand.writeeMMC(flashType, 
								getHexStartAddress(),Long.toHexString(address),
								Long.toHexString(partLength));
						result = sendCommand(burnCommand);
						if (!result) {
							return false;
						}
						address += partLength;
						uiMonitor.worked(10);
						eraseLenSector -= partLength;
					}
				} else {
					// The remainder is smaller than a chunk, so exactly eraseLenSector sectors are
					// filled and written, here 90112 sectors from address 524288 with a
					// 46137344-byte fill, and the loop ends.
					MWCommand memsetCommand = MWCommand.mwAddress(getHexStartAddress(),
							Long.toHexString(eraseLenSector * 512));
					result = sendCommand(memsetCommand);
					if (!result) {
						return false;
					}
					uiMonitor.worked(5);
					WriteCommand burnCommand = WriteCommand.writeeMMC(flashType, 
							getHexStartAddress(),Long.toHexString(address),
							Long.toHexString(eraseLenSector));
					result = sendCommand(burnCommand);
					address += eraseLenSector;
					uiMonitor.worked(10);
					eraseLenSector = 0;
				}
			}
		} else {
			// Formatting mode erases from sector 0 for eraseLenSector sectors and also passes the
			// capacity in bytes.
			result = sendCommand(EraseCommand.eraseEmmc(Long.toHexString(0),
							Long.toHexString(eraseLenSector),
							Long.toHexString(neMMCCapacity)));
		}
		return result;
	}
	
	/**
	 * For each SPI chip referenced by the parts, sends an SF command to select it and queries its
	 * size. It then erases from 0 over that size when the size is positive and the select
	 * succeeded. The return value reflects the last chip's commands, and a null chip list gives
	 * false.
	 */
	private boolean eraseAllSpi(ArrayList<FlashType> hasFlashTypes, 
			List<PartitionItem> parts) throws IOException, ReceiveTimeOutException {
		boolean result = false;
		ArrayList<ChipID> existChipIDInParts = ChipID.getChipIDInParts(parts);
		if (existChipIDInParts != null) {
			for (ChipID chipID : existChipIDInParts) {
				result = sendCommand(SFCommand.getInstance(chipID));
				long spiSpaceSize = getSpiSpaceSize();
				if (spiSpaceSize != 0 && spiSpaceSize > 0) {
					if (result) {
						result = sendCommand(EraseCommand.erase(FlashType.spi,
								Long.toHexString(0), Long.toHexString(spiSpaceSize)));
					}	
				}
			}
			return result;
		} else {
			return result;
		}
	}
	
	/**
	 * Erases the whole NAND with one "nand erase 0" command whose timeout is computed from the
	 * reported size. A size of 0 or less sends nothing and returns false, and eraseAll then
	 * reports failure.
	 */
	private boolean eraseNand(ArrayList<FlashType> hasFlashTypes) throws IOException, ReceiveTimeOutException {
		boolean result = false;
		long nandSpaceSize = getNandSpaceSize();
		if (nandSpaceSize != 0 && nandSpaceSize > 0) {
			EraseCommand eraseCommand = new EraseCommand("nand erase 0");
			eraseCommand.setTimeout(EraseCommand.calTimeout(
					String.valueOf(nandSpaceSize), FlashType.nand));
			result = sendCommand(eraseCommand);
		}
		return result;
	}
	
	private boolean eraseEmmcPart(SubProgressMonitor subProgressMonitor,
			PartitionItem part) throws IOException, ReceiveTimeOutException {
		boolean bRet = true;
		// This uses the same buffer-and-write scheme as eraseEmmcOrUfs, but starts at the
		// partition's first sector instead of sector 0. It stops when a buffer fill or any
		// write fails.
		long startSector = part.getStart() / 512;
		long partitionLen = part.getLength();
		int length = 128 * 1024 * 1024; // 128M  sector size，BVT is 32M
		UDProperties properties = ((UnknownDevice) burner
				.getBurnContext().getDeviceSetting()).getProperties();
		String boardType = properties.queryForString("TYPE");
		if (boardType != null && boardType.equalsIgnoreCase("BVT")) {
			length = 32 * 1024 * 1024 ; //32m
		} 
		// The length is floored to whole sectors. A length of -1 floors to 0, so nothing is
		// written and true is returned.
		long erasePartitionLen = (partitionLen / 512) * 512;
		if (erasePartitionLen % 512 != 0) {
			erasePartitionLen += 512;
		}
		long count = erasePartitionLen / length;
		long eraseLenSector = erasePartitionLen / 512; // sector size
		long partLength = length;
		partLength /= 512;
		while (eraseLenSector > 0 && !subProgressMonitor.isCanceled()) {
			if (eraseLenSector >= (length / 512)) {
				MWCommand memsetCommand = MWCommand.mwAddress(getHexStartAddress(),
						Long.toHexString(partLength * 512));
				bRet = sendCommand(memsetCommand);
				if (!bRet) {
					return false;
				}
				// No progress is reported inside this method; erase adds 100 units per partition
				// after it returns.
				for (int i = 0; i < count && !subProgressMonitor.isCanceled(); i++) {
					WriteCommand burnCommand = WriteCommand.writeeMMC(
							part.getFlashType(), getHexStartAddress(), Long
									.toHexString(startSector), Long
									.toHexString(partLength));
					bRet = sendCommand(burnCommand);
					if (!bRet) {
						return false;
					}
					startSector += partLength;
					eraseLenSector -= partLength;
				}
			} else {
				MWCommand memsetCommand = MWCommand.mwAddress(getHexStartAddress(),
						Long.toHexString(eraseLenSector * 512));
				bRet = sendCommand(memsetCommand);
				if (!bRet) {
					return false;
				}
				WriteCommand burnCommand = WriteCommand.writeeMMC(
						part.getFlashType(), getHexStartAddress(),Long
								.toHexString(startSector), Long
								.toHexString(eraseLenSector));
				bRet = sendCommand(burnCommand);
				if (!bRet) {
					return false;
				}
				startSector += eraseLenSector;
				eraseLenSector = 0;
			}
		}
		return true;
	}
	
	/**
	 * Chooses one of three burn paths from the transfer way. Compressed UART burns everything
	 * through burnByUart2Compress and then sends reset. The I2C ways use burnByI2c with three new
	 * time loggers, which are printed in debug mode. Every other way boots with startBootForBurn
	 * and then burns the partitions one at a time.
	 */
	private boolean burnByTransferWay(IProgressMonitor uimonitor,
			List<PartitionItem> parts, int selectedPartCount)
			throws IOException, ReceiveTimeOutException {
		ArrayList<FlashType> hasFlashTypes = FlashType.getCurFlashTypes(parts);
		PartitionItem fastboot = parts.get(0);
		boolean result = true;
		TransferWay curTransferWay = getBurner().getBurnContext().
				getTransferWay();
		if (curTransferWay == TransferWay.Uart2Compress) {
			result = burnByUart2Compress(uimonitor, parts, hasFlashTypes, fastboot);	
			if (!result) {
				return result;
			}
			String resetCommand = "reset";
			sendCommandNoReturnValue(resetCommand);
				
		} else if (curTransferWay == TransferWay.Usb2I2c
				|| curTransferWay == TransferWay.I2CBootrom) {
			i2cTimeLogger = new TimeLogger();			
			flashTimeLogger = new TimeLogger();
			resetTimeLogger = new TimeLogger();
			result = burnByI2c(uimonitor, parts, fastboot, result, hasFlashTypes,
					selectedPartCount);
			if (HiToolUtils.isDebugOn()) {
				getMonitor().println(i2cTimeLogger.exportLog("I2C transmission time"));
				getMonitor().println(flashTimeLogger.exportLog("Burning Flash of time"));
				getMonitor().println(resetTimeLogger.exportLog("Reset time"));
			}
			
			 if (!result) {
		            return result;
		         }
		} else {
			result = startBootForBurn(uimonitor, parts, selectedPartCount,
					hasFlashTypes, fastboot, curTransferWay);
				if (!result) {
		            return result;
		         }
				String portConfigurable = PropertiesUtility
						.queryForString("portConfigurable");
				// When the portConfigurable property is true, the board's tftpdstp variable is set
				// to CrcCommand.getTFTPPort before any partition transfer.
				if (Boolean.valueOf(portConfigurable)) {
					int port = CrcCommand.getTFTPPort();
					String changePortCommand = "setenv tftpdstp " + String.valueOf(port);
					sendCommandNoReturnValue(changePortCommand);
				}
				uimonitor.setTaskName("Burning Partitions");
				int partsSize = parts.size();
				startZipThread(uimonitor, parts, hasFlashTypes);
				// Index 0 is the boot partition, already written by startBootForBurn, so this loop
				// starts at 1. Each helper receives the whole list and the index, and the first
				// failure stops the burn.
				for (int index = 1; index < partsSize; index++) {
					PartitionItem partitionItem = parts.get(index);				
					FlashType flashType = partitionItem.getFlashType();	
						if (flashType == FlashType.emmc) {
							result = burnEachPartForEmmc(uimonitor, parts, index);
						} else {
							result = burnEachPartForNandOrSpi(uimonitor, parts, index);
						}					
					if (!result) {
			            return result;
			         }	
				}
				// Reset is skipped only for the chip series checked through FastbootView when the
				// transfer way is JTAG, JTAGAndNet or JTAGAndSerial.
				boolean isResetJtag = (FastbootView
						.isHi3231V530Series()
						|| FastbootView.isHi3796MV200Series()
						|| FastbootView.isHi3716MV410_CA_N_Series())
						&& (curTransferWay == TransferWay.JTAG
								|| curTransferWay == TransferWay.JTAGAndNet || curTransferWay == TransferWay.JTAGAndSerial);
				if (!isResetJtag) {
					String resetCommand = "reset";
					sendCommandNoReturnValue(resetCommand);
				}
		}
		infoln("Partition burnt completed!");
		return result;
	}

	/**
	 * Writes the boot partition according to its flash type: eMMC uses the device's eMMC type, and
	 * anything else takes the NAND/SPI path. The start-network flag is set true first. If it is
	 * still true after the boot burn, needSetupNetwork must succeed or the burn stops. The boot
	 * timer is ended only when the boot partition has a file.
	 */
	private boolean startBootForBurn(IProgressMonitor uimonitor,
			List<PartitionItem> parts, int selectedPartCount,
			ArrayList<FlashType> hasFlashTypes, PartitionItem fastboot,
			TransferWay curTransferWay) throws IOException,
			ReceiveTimeOutException {
		if (fastboot.isChecked()) {
			uimonitor.setTaskName("Burning Fastboot Partition");
		}	
		FastbootView.setStartNetwork(true);
		FlashType bootFlashType = fastboot.getFlashType();
		if (bootFlashType == FlashType.emmc) {
			int emmcType = ((UnknownDevice) burner
					.getBurnContext().getDeviceSetting()).getEmmcType();
			if (!burnbootForEmmc(curTransferWay, emmcType, fastboot, parts)) {
				return false;
			}
		} else {
			if (!burnbootForNandOrSpi(uimonitor, parts, selectedPartCount,
					hasFlashTypes, fastboot, curTransferWay)) {
				return false;
			}
		}
		if (FastbootView.isStartNetwork() && !needSetupNetwork(curTransferWay)) {
			return false;
		}
		if(fastboot.getFile() != null){
		burnBootTimeLogger.logEnd();
		}
		return true;
	}
    
	/**
	 * Does nothing unless an eMMC partition is present. Otherwise the DDR free size decides the
	 * inherited useCompress value, which is passed to runMakeZipThread before the per-partition
	 * loop begins.
	 */
	private void startZipThread(IProgressMonitor uimonitor,
			List<PartitionItem> parts, ArrayList<FlashType> hasFlashTypes)
			throws IOException, ReceiveTimeOutException {
		boolean hasEmmcFlash = isHasFlash(hasFlashTypes,FlashType.emmc);
		if (hasEmmcFlash) {
			//DDR freesize
			long ddrFreeSize = getDDRFreeSize();
			useCompress = getTempDivisionSize(ddrFreeSize);
			runMakeZipThread(uimonitor, parts, useCompress);
		}
	}
	
	/**
	 * Erases one NAND or SPI partition with a single erase command whose start and length are in
	 * bytes, as hex, not in sectors. A -1 length on the last partition is resolved by
	 * getLastPartitionLen, and a -1 result fails the erase. SPI first selects chip 0. Success logs
	 * the partition and reports 100 units on the sub-monitor.
	 */
	private boolean eraseForNandorSpi(SubProgressMonitor subProgressMonitor, 
			int partsSize, int index, PartitionItem part) throws IOException, ReceiveTimeOutException {
		boolean bRet = true;
		String partitionName = part.getName();
		FlashType flashType = part.getFlashType();
		long partStart = part.getStart();
		long partLength = part.getLength();
		long startSector = partStart / 512;
    	// If Erase LastPartition must get last partition length
		if (index == (partsSize - 1) && partLength == -1) {
			partLength = getLastPartitionLen(part, partStart, partLength, flashType, startSector);
	    	if (partLength == -1) {
	    		return false;
	    	}
		}
		if (FlashType.spi == flashType) {
			bRet = sendCommand(SFCommand.getInstance(ChipID.chip0));
		}
		if (bRet) {
			bRet = sendCommand(EraseCommand.erase(flashType, Long.toHexString(partStart),
					Long.toHexString(partLength)));
		}
		if (bRet) {
			infoln("Partition " + partitionName + " Erased successfully!");
			subProgressMonitor.worked(100);
		} else {
			returnError("Failed to Erase " + partitionName + " Partition!");
			return false;
		}
		return bRet;
	}
	
	/**
	 * Brings the board up before erase or upload. For USBNonNude it runs the bootrom step, and
	 * when the boot partition is NAND or SPI it loads version info and then block sizes for chip
	 * 0. Every other transfer way goes through prepareToBurn with the ERASE event type.
	 */
	private boolean startbootForNoneNude(IProgressMonitor uimonitor,
			List<PartitionItem> parts, 	ArrayList<FlashType> hasFlashTypes,
			TransferWay curTransferWay) throws IOException,
			ReceiveTimeOutException {
		PartitionItem fastboot = parts.get(0);
		FlashType bootFlashType = fastboot.getFlashType();
		boolean result;
		TransferWay transferWay = getBurner().getBurnContext().
				getTransferWay();
		if (transferWay == TransferWay.USBNonNude) {
			result = bootromByNonNude(uimonitor);
			if (!result) {
				return false;
			}
			
			if (bootFlashType == FlashType.nand
					|| bootFlashType == FlashType.spi) {
				if (loadVersionInfo()) {
					loadBlockSizes(hasFlashTypes, ChipID.chip0, false);
				} else {
					// only CA platforms tolerate missing version info, with a warning
					if (burner.getBurnContext().getPlatformType() != PlatformType.CA) {
						returnError("Failed to load version info!");
						return false;
					} else  {
						loadBlockSizes(hasFlashTypes, ChipID.chip0, false);
						warningln("Warning: Failed to load version info!");
					}
					
				}
			}
		} else {
			result = prepareToBurn(false, EventType.ERASE,hasFlashTypes);
			if (!result) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Membership test that compares each entry with == and stops at the first match.
	 */
	private boolean isHasFlash(ArrayList<FlashType> hasFlashTypes, FlashType curFlashType) {
		for (FlashType flashType : hasFlashTypes) {
			if (flashType == curFlashType) {
				return true;
			}
		}
		return false;
	} 
	
	/**
	 * Counts checked partitions, the same count that erase, eraseAll and upload compute inline.
	 */
	private int getSelectedPartCount(List<PartitionItem> parts) {
		int selectedPartCount = 0;
		for (PartitionItem partitionItem : parts) {
			if (partitionItem.isChecked()) {
				selectedPartCount++;
			}
		}
		return selectedPartCount;
	}

	/**
	 * Replaces the inherited loggers with new instances at the start of each burn, before the
	 * start time is taken.
	 */
	private void createTimer() {
		burnBootTimeLogger = new TimeLogger();
		tftpTimeLogger = new TimeLogger();
		burnTimeLogger = new TimeLogger();
		waitZipTimeLogger = new TimeLogger();
		zipAndPageTimeLogger = new TimeLogger();
		unZipTimeLogger = new TimeLogger();
		spellingSparseFileLogger = new TimeLogger();
		crcLogger = new TimeLogger();
	}
}
