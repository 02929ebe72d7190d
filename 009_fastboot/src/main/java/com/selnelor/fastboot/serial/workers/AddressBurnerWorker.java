/*
 * Burns a file to flash at a given address, reads a flash range back into a file, or erases a
 * flash range, on a board reached over serial, compressed UART, TFTP network, USB, JTAG or I2C.
 * burn prepares the board (bootrom or boot download through initBoard, version info, block sizes,
 * network), then burnFile checks block alignment, pads the lengths and hands off to burnSmallFile
 * or burnLargeFile. burnLargeFile cuts the image into part files on disk and, for each part,
 * downloads it to board RAM with downloadFileByTrans and writes it at a flash address that
 * advances part by part. upload and erase share the same board setup and then send a read or an
 * erase command. The static tempFileDivisionSize is set by burn and later used to place the unzip
 * target for compressed UART transfers, so it must be set before any part is sent.
 */
package com.selnelor.fastboot.serial.workers;

import com.selnelor.fastboot.Messages;
import com.selnelor.fastboot.commands.EraseCommand;
import com.selnelor.fastboot.commands.INFOCommand;
import com.selnelor.fastboot.commands.MWCommand;
import com.selnelor.fastboot.commands.NetCommand;
import com.selnelor.fastboot.commands.ReadCommand;
import com.selnelor.fastboot.commands.SFCommand;
import com.selnelor.fastboot.commands.TFTPCommand;
import com.selnelor.fastboot.commands.UnZipCommand;
import com.selnelor.fastboot.commands.WriteCommand;
import com.selnelor.fastboot.jna.LibJTAGByJNA;
import com.selnelor.fastboot.model.BoardConfig;
import com.selnelor.fastboot.model.BurnContext;
import com.selnelor.fastboot.model.ChipID;
import com.selnelor.fastboot.model.FileSystem;
import com.selnelor.fastboot.model.FlashType;
import com.selnelor.fastboot.model.LocalConfig;
import com.selnelor.fastboot.model.PlatformType;
import com.selnelor.fastboot.model.ToolType;
import com.selnelor.fastboot.model.TransferWay;
import com.selnelor.fastboot.model.config.PreferenceConfig;
import com.selnelor.fastboot.model.define.IBurner;
import com.selnelor.fastboot.model.devices.burners.AbstractBurner;
import com.selnelor.fastboot.model.devices.burners.AddressBurner;
import com.selnelor.fastboot.model.devices.unknown.UnknownDevice;
import com.selnelor.fastboot.model.event.EventType;
import com.selnelor.fastboot.model.event.FastbootEvent;
import com.selnelor.fastboot.model.receive.ReceiveTimeOutException;
import com.selnelor.fastboot.model.struct.XmodelParameter;
import com.selnelor.fastboot.preferences.FastbootPreferences;
import com.selnelor.fastboot.utilitily.FileUtils;
import com.selnelor.fastboot.utilitily.GZipUtils;
import com.selnelor.fastboot.utilitily.HiToolUtils;
import com.selnelor.fastboot.views.FastbootView;
import com.obvelin.selnelor.platform.api.statistics.HiToolStatistics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.osgi.util.NLS;
import org.obvelin.tftp.hitool.TFTPService;
import org.obvelin.tftp.tftp4java.prefences.TFTPPreferences;

public class AddressBurnerWorker extends FastbootBurnerWorker{

	/**
	 * Static, so it is shared by every worker and keeps its last value between runs. burn assigns
	 * it only for Uart2Compress. It is added to the RAM start address to give the unzip target,
	 * and its hex form is passed to the unzip timeout calculation.
	 */
	private static long tempFileDivisionSize = 0;
	private final LocalConfig local;
	private final BoardConfig board;
	
	/**
	 * 32 MiB (33554432 bytes) is the default part size. A file whose write length is larger than
	 * one part is burned in pieces by burnLargeFile.
	 */
	static int FILE_PART_SIZE_32 = 32 * 1024 * 1024;
	/**
	 * Reported when the flash write address, after advancing past a part, runs beyond the end of
	 * the range erased before the first part was written.
	 */
	static String BurntLengthGreaterEraseLength = "Burning Failed.\nReal burnt length is greater than the erase length, Please modify the length of the partition.";

	/**
	 * Takes the frame setting from the burner's device settings for the superclass. It caches the
	 * local and board configs that buildNetCommands later reads for the server and client network
	 * values.
	 */
	public AddressBurnerWorker(IBurner burner, ToolType toolType) {
		super(burner.getBurnContext().getDeviceSetting().getFrameSetting(),
				 burner, toolType);
		this.burner = burner;
		BurnContext context = burner.getBurnContext();
		this.local = context.getLocalConfig();
		this.board = context.getBoardConfig();

	}

	/**
	 * startAddressString is parsed as hex, so "100000" means address 1048576. A
	 * ReceiveTimeOutException becomes a false return. The finally block prints the CRC and closes
	 * the monitor on every exit, including the early returns.
	 */
	public boolean burn(IProgressMonitor monitor, File file,
			FlashType flashType, FileSystem fileSystem,
			String startAddressString, ChipID chipId) throws IOException {
        HiToolStatistics.INSTANCE.logUsage("HiBurn","Burn By Address","ChipName: " + burner.getBurnContext().getDeviceSetting().getName());
        HiToolStatistics.INSTANCE.logToolInUse("HiBurn");
        String info = getVersionInfo("Burn By Address");
		CallLibJTAGWorker.printDebugInfo(info);
		try {
			setProgressMonitor(monitor);
			monitor.beginTask("Burn Address", 100);
			FastbootEvent event = getMonitor().getEvent();
			event.init(EventType.BURN);

			getMonitor().begin();
			boolean result;
			
			TransferWay transferWay = this.getBurner().getBurnContext().getTransferWay();
			// I2C ways hand the whole job to burnSinglePartByI2c. They skip board init, network
			// setup and the closing reset used by the other paths.
			if (transferWay == TransferWay.Usb2I2c || transferWay == TransferWay.I2CBootrom) {
                return burnSinglePartByI2c(monitor, file, startAddressString, flashType, false, chipId);
            }
			
            // On USBNonNude the bootrom step and the USB boot download replace initBoard. The
            // version and block-size loading is therefore repeated inline before burning.
            if (transferWay == TransferWay.USBNonNude) {
                result = this.bootromByNonNude(monitor);
                if (!result) {
                    return false;
                }
                result = this.downloadBootByUSB(monitor, file);
                if (!result) {
                    return false;
                }
                SubProgressMonitor subMonitor = new SubProgressMonitor(monitor, 100, SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK);
                monitor.setTaskName("Burning " + file.getName());
                ArrayList<FlashType> hasFlashTypes = new ArrayList<FlashType>();
                hasFlashTypes.add(flashType);
                boolean bRet = this.loadVersionInfo();
                // The empty branch is the success case. A version failure is fatal except on the
                // CA platform, where block sizes are loaded and only a warning is printed. The
                // call after the if runs in every case that gets past it.
                if (bRet && version != null) {
                 } else if (burner.getBurnContext().getPlatformType() != PlatformType.CA){
                    returnError("Failed to load version info!");
                    return false;
                } else {
                    loadBlockSizes(hasFlashTypes, chipId, false);
                    warningln("Warning: Failed to load version info!");
                }
                loadBlockSizes(hasFlashTypes, chipId, false);	
                result = burnFile(subMonitor, file, fileSystem, flashType, Long.parseLong(startAddressString, 16), chipId);
                event.setSuccess(result);
                if (result) {
                    infoln("\nAddress burnt successfully.");
                } else {
                    returnError("\nFailed to burn by address!");
                }
                // On this path the reset is sent whether the burn succeeded or failed.
                String reset = "reset";
                this.sendCommandNoReturnValue(reset);
                return result;
            }
        
		    monitor.setTaskName("Init Board");
            SubProgressMonitor subMonitor = new SubProgressMonitor(monitor, 100, SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK);
            // In JTAG modes a CallLibJTAGWorker is built and the print and cancel callbacks are
            // registered with the native library before any board init takes place.
            if (HiToolUtils.isJTagTransferMode(getBurner().getBurnContext().getTransferWay())) {
                new CallLibJTAGWorker(frameSetting, burner, subMonitor, toolType);
            
                LibJTAGByJNA.instance.jtag_RegisterPrint(CallLibJTAGWorker.JTAGPRINTINFOCALLBACK);
                LibJTAGByJNA.instance.jtag_RegisterCancel(CallLibJTAGWorker.CANCELCALLBACK);
            }
            
            ArrayList<FlashType> hasFlashTypes = new ArrayList<FlashType>();
            hasFlashTypes.add(flashType);
            result = this.initBoard(hasFlashTypes, true);
			if (!result) {
				return false;
			}
			
            // For Uart2Compress the division size is fetched here, before any part is sent,
            // because burnSmallFile and burnLargeFile read it to compute the unzip address. For
            // network ways a failed setup stops the burn, although initBoard has already tried the
            // same setup and ignored its result.
            if(transferWay == TransferWay.Uart2Compress){
            	tempFileDivisionSize = getTempFileDivisionSize();
            }else if(isNeedSetupNet(transferWay)){
            	if(!setupNetwork(transferWay)){
            		returnError("Failed to setup network!");
            		return false;
            	}
            }
            
            monitor.setTaskName("Burning " + file.getName());
			result = this.burnFile(subMonitor, file, fileSystem, flashType, Long.parseLong(startAddressString, 16), chipId);
			event.setSuccess(result);
			if (result) {
				infoln("\nAddress burnt successfully.");
			} else {
				returnError("\nFailed to burn by address!");
			}
			
			// The reset is withheld only for the listed chip series on JTAG, JTAGAndNet or
			// JTAGAndSerial. In every other case it is sent, even after a failed burn.
			boolean willsendReset = (FastbootView.isHi3231V530Series() || FastbootView.isHi3796MV200Series() ||
					FastbootView.isHi3716MV410_CA_N_Series()) && 
					(transferWay == TransferWay.JTAG || transferWay == TransferWay.JTAGAndNet || transferWay == TransferWay.JTAGAndSerial);
			if (!willsendReset) {
				String reset = "reset";
				this.sendCommandNoReturnValue(reset);
			}
			
			return result;
		} catch (ReceiveTimeOutException e) {
			returnError("\nConnection Interrupted, please try again.\n");
			return false;
		} finally {
			printCrcValue(file);
			monitor.done();
		}
	}
	
	/**
	 * The alignment unit is the SPI block size, or the NAND block size. In NAND page mode at a
	 * nonzero address the page size is used instead. For example, with a 0x20000 block, address
	 * 0x40000 passes and 0x30000 is rejected.
	 */
	protected boolean burnFile(final SubProgressMonitor monitor, File file,
	        FileSystem fileSystem, FlashType flashType, long address, ChipID curChipId)
	        throws IOException, ReceiveTimeOutException {
	    
		long flashBlockSize = 0;
		if (flashType == FlashType.spi) {
		    flashBlockSize = getSpiBlockSize();
		} else {
		    flashBlockSize = getNandBlockSize();
			if ((isPage() && (address != 0))) {
				flashBlockSize = getPageSize();
			}
		}
		if (flashBlockSize <= 0) {
			String strMsg = "Failed to get blocksize for the Flash \t" + flashType.name();
			returnError(strMsg);
			return false;
		}
		
		if (address % flashBlockSize != 0) {
		    String strMsg = "Address is not block aligned!"
		    + "\nBlock size:\t" + flashBlockSize;
			returnError(strMsg);
			return false;
		}
		
		    	// The caller's file system is replaced. Only yaffs, detected from the file itself,
		    	// or none is passed on from here.
		    	fileSystem = FileSystem.none;
			if (FileSystem.isYaffsFile(burner, file)) {
				fileSystem = FileSystem.yaffs;
			}
		
		
		long fileTotalLen = file.length();
		long tmpTotalLength = 0;
		// The length is rounded up to whole blocks. A 300000-byte file with 131072-byte blocks
		// gives 300000/131072 = 2, plus 1, so 3 × 131072 = 393216. An exact multiple is kept as
		// is.
		if (fileTotalLen % flashBlockSize != 0) {
		    tmpTotalLength= flashBlockSize * (fileTotalLen / flashBlockSize + 1);
		}else {
			tmpTotalLength= fileTotalLen;
		}
		
		long adjustedTotalEraseLength = tmpTotalLength;
		// In page mode at a nonzero address, writing is page-aligned but erasing must cover whole
		// NAND blocks. With 2048-byte pages, 131072-byte blocks and a 5000-byte file, the write
		// length is 6144 and the erase length is 131072.
		if (address != 0 && isPage()) {
			long blockSize = getNandBlockSize();
			if (fileTotalLen % blockSize != 0) {
			    adjustedTotalEraseLength= blockSize * (fileTotalLen / blockSize + 1);
			}else {
			    adjustedTotalEraseLength = fileTotalLen;
			}
		}
		
		long adjustedTotalWriteLength = tmpTotalLength;
		if(FileSystem.yaffs == fileSystem){
			adjustedTotalWriteLength = fileTotalLen;
		}
		long filePartSize = FILE_PART_SIZE_32;

		// A yaffs image is written at its raw length. Each part holds whole blocks counted
		// together with their OOB bytes. With a 131072-byte block, 2048-byte page and 64-byte OOB:
		// 33554432/131072 = 256 blocks × (131072 + 64 × 64) = 34603008 bytes.
		if (FileSystem.yaffs == fileSystem) {
			long[] yaffsPageandOOBSize = getYaffsPageandOOBSize();
			
			long ulPageSize = yaffsPageandOOBSize[0];
			long ulOOBSize = yaffsPageandOOBSize[1];
			// The page and OOB sizes come back as zero when the board's NAND info could not be
			// parsed, which is why zero is treated as failure here.
			if ((0 == ulPageSize) || (0 == ulOOBSize)) {
				returnError("Failed to get yaffs block size!");
				return false;
			}
			adjustedTotalWriteLength = fileTotalLen;
			filePartSize = FILE_PART_SIZE_32 / flashBlockSize
					* (flashBlockSize + flashBlockSize / ulPageSize * ulOOBSize);
		}

		getMonitor().updateLength(adjustedTotalWriteLength);
		// A write length exactly equal to the part size still goes through burnSmallFile.
		if (adjustedTotalWriteLength > filePartSize) {
			return burnLargeFile(monitor, file, fileSystem, flashType,
					filePartSize, address, adjustedTotalEraseLength,
					adjustedTotalWriteLength, curChipId);
		} else {

			return burnSmallFile(monitor, file, fileSystem, flashType,
					address, adjustedTotalEraseLength, adjustedTotalWriteLength, curChipId);
		}
	}
	
	/**
	 * The whole range is erased once up front. Each part is then copied to a temp file, prepared
	 * in RAM with mw, downloaded, unzipped when compressed, written at tempAddress and retried on
	 * bad blocks. partCount only scales the progress bar: a 70 MiB file gives 3 parts and 305
	 * units.
	 */
	protected boolean burnLargeFile(final SubProgressMonitor monitor,
			File file, FileSystem fileSystem, FlashType flashType,
			long filePartSize, long address, long adjustedTotalEraseLength,
			long adjustedTotalWriteLength, ChipID curChipId) throws IOException, ReceiveTimeOutException {

		int partCount = (int) (file.length() / filePartSize + 1);
		monitor.beginTask("", partCount * 100 + 5);
		boolean result = true;
		FileInputStream in = null;
		try {
			// For SPI the SF command selects the chip before the erase.
			if (flashType == FlashType.spi) {
				result = sendCommand(SFCommand.getInstance(curChipId));
				if (!result) {
					return result;
				}
			}

			EraseCommand eraseCommand = EraseCommand.erase(
					flashType, Long.toHexString(address),
					Long.toHexString(adjustedTotalEraseLength));
			result = sendCommand(eraseCommand);

			monitor.worked(5);

			if (!result) {
				return result;
			}

			boolean fileVaild = file.exists() && file.isFile();
			// The input stream is opened only for an existing regular file.
			if (fileVaild)
				in = new FileInputStream(file);
			// A 2 MiB copy buffer is used. The read size shrinks on the last chunk so a part never
			// exceeds filePartSize.
			byte[] buffer = new byte[2 * 1024 * 1024];
			int partNum = 0;
			long tempAddress = address;
			long remainLen = file.length();
			while (result && remainLen > 0) {
				int next = -1;
				File partfile = null;
				String partFilePath;
				try {
					// Part files are named <name>.partN. They sit beside the source file when TFTP
					// is occupied, and otherwise in the install path.
					if (getBurner().getBurnContext().isTftpOccupied()) {
						partFilePath = file.getPath() + ".part" + partNum;
					} else {
						partFilePath = HiToolUtils.getInstallPath()
								+ File.separator + file.getName() + ".part"
								+ partNum;
					}
					partfile = new File(partFilePath);

					// When the part file cannot be created the burn stops. The finally block below
					// still attempts the delete.
					boolean isCreate = FileUtils.isCreateNewFile(partfile);
					if(!isCreate){
					    returnError(NLS.bind(Messages.AddressBurnerWorker_PartFile_Create_Failed, partfile.getPath()));
					    return false;
					}

					// Points the TFTP server at the part file's directory so network downloads can
					// find it. This has no effect when the service is not running.
					this.switchTFTPDownloadHome(partfile.getParentFile());
					
					int partSize = 0;
					OutputStream outputtream = null;
					try {
						outputtream = new FileOutputStream(partfile);

						// With 32 MiB parts every read is a full 2 MiB. With the 34603008-byte
						// yaffs part, 16 full reads leave 1048576 bytes, so the last read asks for
						// exactly that.
						int readSize = (int) Math.min(filePartSize, buffer.length);
						while (partSize < filePartSize && result
								&& (next = in.read(buffer, 0, readSize)) > 0) {
							outputtream.write(buffer, 0, next);
							
                            partSize += next;
                            readSize = (filePartSize - partSize) < buffer.length ?(int) (filePartSize - partSize):buffer.length;  
						}
					} finally {
						if (outputtream != null) {
							try {
								outputtream.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
					// The stream is shared across parts, so the next part continues where this one
					// stopped. The loop ends when remainLen reaches zero.
					remainLen -= partSize;

					monitor.worked(5);

					// A short part means the input ran out, so this is the last part; its write
					// length is taken from the padded total, e.g. a total of 70 MiB with 32 MiB
					// parts gives 6 MiB and a total of 64 MiB gives 32 MiB, which covers block
					// padding beyond the bytes actually read.
					if (partSize < filePartSize) {
						partSize = (int) ((adjustedTotalWriteLength - 1) % filePartSize + 1);
					}
					
					// For Uart2Compress the write source becomes the unzip address, start plus
					// tempFileDivisionSize. For example, 0x1000000 + 0x2000000 gives "3000000".
					// The compressed data itself still lands at the start address.
					String memsetAndWriteAddr = this.getHexStartAddress();
					String unzipAddr =  Long.toHexString(tempFileDivisionSize + this.getHexStartAddressForInt());
					if(this.getBurner().getBurnContext().getTransferWay() == TransferWay.Uart2Compress){
						memsetAndWriteAddr = unzipAddr;
					}
					
					monitor.setTaskName("Sending MW command.");
					// The mw command always targets the start address, with the part size in hex.
					// Its result feeds downloadFileByTrans, which returns it unchanged for I2C
					// ways.
					MWCommand memsetcommand = MWCommand.mwAddress(this.getHexStartAddress(), Long.toHexString(partSize));
					result = this.sendCommand(memsetcommand);
					monitor.worked(2);
					
					WriteCommand writecommand = getWriteCommand(
							fileSystem, flashType, partNum, tempAddress,
							partSize, memsetAndWriteAddr);

					long readFileLen = 0;
					// The parameter carries the whole file's length rather than the part's, with
					// zero already read.
					XmodelParameter parm = new XmodelParameter(file.length(), readFileLen);
					result = downloadFileByTrans(monitor, result, parm, partfile, 90);
					if (!result) {
						return result;
					}
					readFileLen += partfile.length();
					
					// The unzip must run after the download and before the write, because the
					// write reads from the unzipped address.
					result = unzipForUart2Compress(unzipAddr, writecommand);
					if (!result) {
						return result;
					}
					
					// The write's result is passed to checkBlockFlash, which resends the write
					// while the board reports a bad block.
					result = sendCommand(writecommand);
					int burnCount = 1;
					result = checkBlockFlash(monitor, result, writecommand,
							burnCount);
					
					// The next part's flash address comes from the board's reported length for
					// yaffs or NAND, since that length counts skipped bad blocks. Otherwise the
					// address advances by filePartSize, and -1 here means the length could not be
					// parsed.
					tempAddress = handleRealBurnLen(fileSystem, flashType,
							filePartSize, tempAddress);
					if (tempAddress == -1) {
						return false;
					}
					// With address 0 and an erase length of 0x4000000, a tempAddress of 0x4020000
					// caused by skipped bad blocks stops the burn, because the next write would
					// land in unerased flash.
					if (address + adjustedTotalEraseLength < tempAddress) {
						returnError(BurntLengthGreaterEraseLength);
						return false;
					}			
					monitor.worked(5);
					partNum++;
				} finally {
					// Each part file is deleted after its part, including after early returns from
					// inside the loop.
					FileUtils.deleteFile(partfile);
				}
			}
			return result;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			monitor.done();
		}
	}
	
	/**
	 * Addresses and sizes are sent as hex without a prefix. Yaffs uses writeYaffs for part 0 and
	 * writeYaffsuc for later parts, ubiFs uses writeUbiFs, and any other file system gets the
	 * plain write.
	 */
	private WriteCommand getWriteCommand(FileSystem fileSystem,
			FlashType flashType, int partNum, long tempAddress, int partSize,
			String memsetAndWriteAddr) {
		String writeHexPartSize = Long.toHexString(partSize);
		String writeHexAddr = Long.toHexString(tempAddress);
		WriteCommand writecommand = WriteCommand.write(flashType, memsetAndWriteAddr, writeHexAddr, writeHexPartSize);
		if (fileSystem == FileSystem.yaffs) {
			if (partNum == 0) {
				writecommand = WriteCommand.writeYaffs(flashType, memsetAndWriteAddr, writeHexAddr, writeHexPartSize);
			} else {
				writecommand = WriteCommand.writeYaffsuc(flashType, memsetAndWriteAddr, writeHexAddr, writeHexPartSize);
			}
		}
		
		if (fileSystem == FileSystem.ubiFs) {
			writecommand = WriteCommand.writeUbiFs(flashType, memsetAndWriteAddr, writeHexAddr, writeHexPartSize);
		}
		return writecommand;
	}
	
	/**
	 * The reported length is also used for NAND flash without yaffs. The other flash types always
	 * advance by filePartSize.
	 */
	private long handleRealBurnLen(FileSystem fileSystem, FlashType flashType,
			long filePartSize, long tempAddress) {
		boolean isYaffs = (fileSystem == FileSystem.yaffs) || (FlashType.nand == flashType);
		
		if (isYaffs) {
			long realBurnLength = this.getRealBurnLength();
			// On a parse failure the error is reported and -1 is returned, which stops the burn;
			// when the board reports no length, the address advances by one part.
			if (realBurnLength == -1) {
				returnError("Failed to get real burt length.");
				return -1;
			}
			
			if(realBurnLength == 0){
				infoln("Warning:HiBurn didn't receive the real burning length from the board, so please try to use the release version of the boot");
				realBurnLength = filePartSize;
			}
			
			tempAddress += realBurnLength;
		} else {
			tempAddress += filePartSize;
		}
		return tempAddress;
	}

	/**
	 * Loops only while the last write failed and the received text holds the bad-block warning,
	 * resending the same write each time. Any other failure leaves the loop with false. burnCount
	 * is used only in the warning text.
	 */
	private boolean checkBlockFlash(SubProgressMonitor monitor, boolean result,
			WriteCommand writecommand, int burnCount) throws IOException,
			ReceiveTimeOutException {
		while (!result ) {
			String returString = this.getCurReceived();   
			if (!returString.contains("WARNING: block is marked as bad")) {
				break;
			}
			
			this.warningln("A block is marked as bad block, burning the file again,the current is the "
					+ burnCount + " times");
			monitor.setTaskName("Writing...");
			result = this.sendCommand(writecommand);
			burnCount++;
		}
		return result;
	}

	/**
	 * The second argument is the unzip target; both callers pass unzipAddr here. The unzip reads
	 * from the start address, and its timeout is derived from tempFileDivisionSize. Ways other
	 * than Uart2Compress return true without sending anything.
	 */
	private boolean unzipForUart2Compress(String memsetAndWriteAddr,
			WriteCommand writecommand) throws IOException,
			ReceiveTimeOutException {
		if(this.getBurner().getBurnContext().getTransferWay() == TransferWay.Uart2Compress){
			UnZipCommand unzipCommand = UnZipCommand.unzip(this.getHexStartAddress(), memsetAndWriteAddr);
			return sendCommand(unzipCommand.toString(), unzipCommand.calculateTimeOut(Long.toHexString(tempFileDivisionSize)));
		}
		return true;
	}
	
	/**
	 * Dispatches on the transfer way and returns the incoming result untouched for I2C. JTAGAndNet
	 * is not matched by the JTAG branch, so it falls through to the TFTP branch together with the
	 * other network ways.
	 */
	protected boolean downloadFileByTrans(final SubProgressMonitor monitor,
			boolean result, XmodelParameter parm, File partfile, int workCount) throws IOException,
			ReceiveTimeOutException {
		monitor.setTaskName("Downloading File : " + partfile.getName());
		TransferWay burnTransMode = this.getBurner().getBurnContext().getTransferWay();
		boolean isI2C = (burnTransMode == TransferWay.Usb2I2c || burnTransMode == TransferWay.I2CBootrom);
		boolean isUSB = (burnTransMode == TransferWay.USBBootrom || burnTransMode ==TransferWay.USBNonNude);
		if (burnTransMode == TransferWay.Serial) {
        	result = downloadFileSerial(new SubProgressMonitor(monitor,workCount, SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK), parm, partfile, false);
        } else if (burnTransMode == TransferWay.Uart2Compress) { 
        	// The part is gzip-compressed before the serial download. A null file is reported as
        	// an error, and the compressed copy is deleted after sending.
        	File zipFile = GZipUtils.compress(uimonitor, partfile, false, true);
        	if (zipFile == null) {
				returnError(NLS.bind(Messages.ERROR_INFO_DISK_SPACE_LOW, partfile));
				return false;
			}
            result = downloadFileSerial(new SubProgressMonitor(monitor,workCount, SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK), parm, zipFile, false);
            if(zipFile.exists()){
        		FileUtils.deleteFile(zipFile);
        	}
        } else if (isI2C) {
			// I2C transfers are not downloaded here
		} else if (isUSB) {
			infoln("\nSend command:\tDownloading File : " + partfile.getName());
			// USB loads the file straight to the start address through the USB worker.
			result = CallLibUSBWorker.downloadFileByUsb(this.frameSetting, burner, monitor, partfile, this.getHexStartAddressForInt());
            monitor.worked(workCount);
            if (!result) {
                returnError(Messages.ERROR_INFO_USB_DOWNLOAD_FAILED);
                return false;
            }
        } else if (burnTransMode == TransferWay.JTAG || burnTransMode ==TransferWay.JTAGAndSerial) {
            result = jtagAndCheckCRC(partfile);
            monitor.worked(workCount);
            if (!result) {
                returnError(Messages.FAILED_TO_DOWNLOAD_FILE_BY_JTAG);
                return false;
            }

        } else {
			// The CRC check setting comes from the command-line config or from the preferences,
			// and it is always off for the Hi3231V530 series. With the check on, up to 3 attempts
			// are made; without it there is a single attempt.
			boolean isOpenCrcCheck = true;
			if (HiToolUtils.isCmdLine()) {
				isOpenCrcCheck = (PreferenceConfig.isTftpCrcCheck() && !FastbootView
						.isHi3231V530Series());
			} else {
				isOpenCrcCheck = (FastbootPreferences.isOpenTftpCrcCheck() && !FastbootView
						.isHi3231V530Series());
			}
			
			if (isOpenCrcCheck) {
				for (int i = 0; i < 3; i++) {
					result = tftpAndCheckCRC(monitor, partfile, isOpenCrcCheck);
					if (result) {
						break;
					}
				}
			} else {
				result = tftpAndCheckCRC(monitor, partfile, isOpenCrcCheck);
			}
			monitor.worked(workCount);
			if (!result) {
				returnError(Messages.Partition_TFTP_CRC_Failed);
				return false;
			}

		}
		return result;
	}
	
	/**
	 * The order here is mw, download, SF select, erase, unzip, write, then bad-block retry.
	 * Erasing after the download differs from burnLargeFile. With no readable file, only the SF
	 * select and the erase are sent.
	 */
	protected boolean burnSmallFile(final SubProgressMonitor monitor,
			File file, FileSystem fileSystem, FlashType flashType, long address, long adjustedTotalEraseLength, long adjustedTotalWriteLength, ChipID curChipId)
			throws IOException, ReceiveTimeOutException {

		monitor.beginTask("", 100);

		try {
			boolean result = true;
			String addressHexString = Long.toHexString(address);
			String writeFileLenHexString = Long.toHexString(adjustedTotalWriteLength);
			String eraseFileLenHexString = Long.toHexString(adjustedTotalEraseLength);

			EraseCommand eraseCommand = EraseCommand.erase(flashType,
					addressHexString, eraseFileLenHexString);
			
			String memsetAndWriteAddr = this.getHexStartAddress();
			String unzipAddr =  Long.toHexString(tempFileDivisionSize + this.getHexStartAddressForInt());
			if(this.getBurner().getBurnContext().getTransferWay() == TransferWay.Uart2Compress){
				memsetAndWriteAddr = unzipAddr;
			}
			WriteCommand writecommand = WriteCommand.write(flashType, memsetAndWriteAddr, addressHexString,
					writeFileLenHexString);
			if (fileSystem == FileSystem.yaffs) {
				writecommand = WriteCommand.writeYaffs(flashType, memsetAndWriteAddr,
						addressHexString,
						writeFileLenHexString);
			}
			if (fileSystem == FileSystem.ubiFs) {
				writecommand = WriteCommand.writeUbiFs(flashType, memsetAndWriteAddr,
						addressHexString,
						writeFileLenHexString);
			}

			boolean fileVaild = file != null && file.exists() && file.isFile();
			
			if (fileVaild) {
			    monitor.setTaskName("Sending MW command.");
			    MWCommand memsetcommand = MWCommand.mwAddress(this.getHexStartAddress(), writeFileLenHexString);
			    result = this.sendCommand(memsetcommand);
				monitor.worked(2);
				if (result) {
	                monitor.setTaskName("Downloading File : " + file.getName());
                    XmodelParameter parm = new XmodelParameter(file.length(), 0);
				    result = downloadFileByTrans(monitor, result, parm, file, 95);
				    if (!result) {
				        return result;
				    }
				}
			}

			
			// The SPI chip is selected only after the download has succeeded and just before the
			// erase.
			if (result && flashType == FlashType.spi) {
				result = sendCommand(SFCommand.getInstance(curChipId));
				monitor.worked(1);
			}
			
			
			if (result) {
			    monitor.setTaskName("Erasing...");
				result = sendCommand(eraseCommand);
			}
			monitor.worked(1);
			
			if (result && fileVaild) {
				if(this.getBurner().getBurnContext().getTransferWay() == TransferWay.Uart2Compress){
					UnZipCommand unzipCommand = UnZipCommand.unzip(this.getHexStartAddress(), unzipAddr);
					result = sendCommand(unzipCommand.toString(), unzipCommand.calculateTimeOut(Long.toHexString(tempFileDivisionSize)));
					if (!result) {
						return result;
					}
				}
				monitor.setTaskName("Writing...");
				result = sendCommand(writecommand);
			}
			
			int burnCount = 1;
			result = checkBlockFlash(monitor, result, writecommand,
					burnCount);
			return result;
		} finally {
			monitor.done();
		}
	}
	public IBurner getBurner() {
		return burner;
	}

	@Override
	protected String getStartMessage() {
		return super.getStartMessage();
	}

	/**
	 * SPI flash needs the SF command with the chip id before a read or erase. Other flash types
	 * return true and send nothing.
	 */
	protected boolean initSpi(ChipID curChipId) throws IOException, ReceiveTimeOutException {
		FlashType flashType = getFlashType();
		return initSpi(flashType, curChipId);
	}

    protected boolean initSpi(FlashType flashType, ChipID ChipId) throws IOException,
            ReceiveTimeOutException {
        boolean bRet = true;
        if (flashType == FlashType.spi) {
            bRet = sendCommand(SFCommand.getInstance(ChipId));
        }
        return bRet;
    }

	@Override
	public void switchTFTPDownloadHome(File downloadHome) {
		if (downloadHome == null) {
			return;
		}
		if (!TFTPService.TFTPSERVICE.isStart()) {
			return;
		}
		
		File home = downloadHome;
		if (home.isFile()) {
			home = home.getParentFile();
		}
		if (home.isDirectory()) {
			TFTPService.TFTPSERVICE.setServerDirectory(home);
			infoln("\tTftp server Download Home switched to <"
					+ home.getAbsolutePath() + ">");
		}
	}

	/**
	 * Reads a flash range into board RAM at the start address and then transfers it into the given
	 * file. Address and length are hex strings. When needSetNetwork is false, board init and
	 * network setup are skipped entirely.
	 */
	public boolean upload(IProgressMonitor monitor,
			File file, FileSystem fileSystem, String startAddressString,
			String lengthString, boolean needSetNetwork, ChipID curChipId) throws IOException {
        HiToolStatistics.INSTANCE.logUsage("HiBurn","Upload By Address","ChipName: " + burner.getBurnContext().getDeviceSetting().getName());
        HiToolStatistics.INSTANCE.logToolInUse("HiBurn");
		String info = getVersionInfo("Upload By Address");
		CallLibJTAGWorker.printDebugInfo(info);
		// The JTAG callbacks are registered before the progress monitor is set, unlike in burn and
		// erase.
		if (HiToolUtils.isJTagTransferMode(this.getBurner().getBurnContext().getTransferWay())) {
	        SubProgressMonitor subMonitor = new SubProgressMonitor(monitor, 100, SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK);
	        new CallLibJTAGWorker(frameSetting, burner, subMonitor, toolType);
	        LibJTAGByJNA.instance.jtag_RegisterPrint(CallLibJTAGWorker.JTAGPRINTINFOCALLBACK);
	        LibJTAGByJNA.instance.jtag_RegisterCancel(CallLibJTAGWorker.CANCELCALLBACK);
        }
		try {
			setProgressMonitor(monitor);
			monitor.beginTask("", 100);
			FastbootEvent event = getMonitor().getEvent();
			event.init(EventType.UPLOAD);

            monitor.setTaskName("Init Board");
			FlashType flashType = getFlashType();
			ArrayList<FlashType> hasFlashTypes = new ArrayList<FlashType>();
			hasFlashTypes.add(flashType);
			boolean result;
			if (needSetNetwork) {
				if (!initBoard(hasFlashTypes, false)) {
					String strMsg = "Failed to initialize the board!";
					returnError(strMsg);
					return false;
				}
				TransferWay burnTransMode = this.getBurner().getBurnContext().getTransferWay();
				if(isNeedSetupNet(burnTransMode)){
		    		if(!setupNetwork(burnTransMode)){
		    			returnError("Failed to setup network!");
		    			return false;
		    		}
		    	}
			}

			monitor.worked(5);

			ReadCommand readcommand = null;
			// The read command carries the RAM start address, the flash address and the length.
			// Yaffs uses the readYaffs variant.
			if (FileSystem.yaffs != fileSystem) {
				readcommand = ReadCommand.read(flashType, getHexStartAddress(), startAddressString, lengthString);
			} else {
				readcommand = ReadCommand.readYaffs(flashType, getHexStartAddress(), startAddressString, lengthString);
				fileSystem = null;
			}

			result = true;
			// For SPI the chip is selected first. A failed select skips the read and leaves result
			// false.
			result = initSpi(flashType, curChipId);

            monitor.setTaskName("Reading Content");
			if (result)
				result = this.sendCommand(readcommand);

			monitor.worked(10);

            monitor.setTaskName("Uploading Content");
			if (result) {
				try {
                    result = uploadByTrans(monitor, Long.parseLong(lengthString, 16), file);
	            }catch(NumberFormatException e) {
	                e.printStackTrace();
	            }
			}

			event.setSuccess(result);
			if (result)
				infoln("Uploaded successfully by Address.");
			else
				returnError("Failed to upload by Address!");
			return result;
		} catch (ReceiveTimeOutException e) {

			returnError("\nConnection Interrupted, please try again.\n");
			return false;
		} finally {
			monitor.done();
		}

	}

	/**
	 * Serial and Uart2Compress upload over serial into 98 progress units. I2C and USB are refused
	 * with an error. JTAG and JTAGAndSerial dump directly into the file. All other ways go through
	 * a TFTP upload after pointing the server at the file's directory.
	 */
	protected boolean uploadByTrans(IProgressMonitor monitor,
			long fileLength, File tmpFile) throws IOException, ReceiveTimeOutException {
		boolean result = false;
		TransferWay burnTransMode = this.getBurner().getBurnContext().getTransferWay();
        boolean isSerial = (burnTransMode == TransferWay.Serial || burnTransMode == TransferWay.Uart2Compress);
        boolean isI2C = (burnTransMode == TransferWay.Usb2I2c || burnTransMode == TransferWay.I2CBootrom);
        boolean isUSB = (burnTransMode == TransferWay.USBBootrom || burnTransMode ==TransferWay.USBNonNude);
        boolean isOnlyJTAG = (burnTransMode == TransferWay.JTAG || burnTransMode == TransferWay.JTAGAndSerial);
		if(isSerial){  
            result = upload(new SubProgressMonitor(monitor,98, SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK), tmpFile, this.getHexStartAddress(), Long.toHexString(fileLength));
		} else if (isI2C) {
			returnError(NLS.bind(Messages.ERROR_INFO_Cur_TransferMode_NoSupport_Upload, "I2C"));
		} else if (isUSB) {
			returnError(NLS.bind(Messages.ERROR_INFO_Cur_TransferMode_NoSupport_Upload, "USB"));
			return false;
		}else if (isOnlyJTAG) {
			infoln("\nSend command:\tDumping File by JTAG: " + tmpFile.getName());
			result = CallLibJTAGWorker.dumpFileByJtag(tmpFile.getPath(), this.getHexStartAddressForInt(), fileLength);
		} else {
			this.switchTFTPDownloadHome(tmpFile);
			TFTPCommand uploadCommand = TFTPCommand.upload(tmpFile, this.getHexStartAddress(), Long.toHexString(fileLength));
			result = this.sendCommand(uploadCommand);
		}
		return result;
	}

	/**
	 * Retries the delete for up to 2000 ms with 1 ms sleeps, then warns if the file still exists.
	 * A null file does nothing.
	 */
	protected void deleteTempFile(File tmpFile) {
		final long TIMEOUT_MILLIS = 2 * 1000;
		long start = System.currentTimeMillis();
		while (tmpFile!=null && !tmpFile.delete() && (System.currentTimeMillis() - start) < TIMEOUT_MILLIS) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (tmpFile!=null && tmpFile.exists()) {
			warning(NLS.bind(Messages.AddressBurnerWorker_PartFile_Delete_Failed, tmpFile.getAbsolutePath()));
		}
	}

	/**
	 * Stores the message on the current event when a monitor exists, and always prints it as a
	 * warning.
	 */
	protected void setMessage(String msg) {

		if (getMonitor() != null) {
			getMonitor().getEvent().setMessage(msg);
		}
		warningln(msg);
	}

	/**
	 * Reads the whole file into memory, using available() as its size. It sends "loady 0x<start>"
	 * with a 3000 argument and, on success, sends the bytes over XModem. startAddressString
	 * appears only in the log line.
	 */
	protected boolean downloadFileSerial(File file, String startAddressString)
			throws IOException, ReceiveTimeOutException {
		info("downloadFileSerial: file=" + file.getAbsolutePath() + "\taddress="
				+ startAddressString);
		StringBuilder strb = new StringBuilder();
		boolean result = false;
		FileInputStream in = null;
		byte[] content = null;
		try {
			in = new FileInputStream(file);
			content = new byte[in.available()];
			int length = in.read(content);
			if (length != content.length) {
				this.warning("File length is read.");
			}
			this.info("length=\t" + length);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					
				}
			}
		}
		
		strb.append("loady");
	    strb.append(" ");
	    strb.append("0x");
	    strb.append(this.getHexStartAddress());
	    strb.append("\n");
		String seriadownloadCommand = strb.toString();
		result = this.sendCommand(seriadownloadCommand, 3000L);
		info("seriadownloadCommand=\t" + result + "\n");

		if (result) {
			result = sendXModem(content);
		}
		return result;
	}

	/**
	 * Returns the board's reported burn length in decimal, 0 when nothing or no marker was
	 * received, and -1 when the number fails to parse. For example, "len_incl_bad is 2228224\r\n"
	 * gives 2228224.
	 */
	protected long getRealBurnLength() {
	    String strBurnInfo = getCurReceived();
		// The regex "[EOT]" is a character class, so every uppercase E, O and T character is
		// removed, not the word "EOT".
		strBurnInfo = strBurnInfo.replaceAll("[EOT]", "");
		strBurnInfo = strBurnInfo.trim();
		if (strBurnInfo.length() == 0) {
			return 0;
		}
		
	    final String FLAG = "len_incl_bad is ";
		int beginIndex = strBurnInfo.indexOf(FLAG);
		if (beginIndex == -1) {
			return 0;
		}
		beginIndex += FLAG.length();
		int endIndex = strBurnInfo.indexOf("\r\n", beginIndex);
		// the length may be on the last line, whose line break was trimmed
		if (endIndex == -1) {
			endIndex = strBurnInfo.length();
		}
		
        String strRealBurnLength = strBurnInfo.substring(beginIndex,
                endIndex);
        long parseLong = -1;
        try{
            parseLong = Long.parseLong(strRealBurnLength);
        }catch(Exception e){
            parseLong = -1;
            warningln("Failed to parse to number from '" + strRealBurnLength
                    + "'.");
        }
		return parseLong;
	}
	
	/**
	 * Asks the board for NAND info. On the CA platform, when that command fails, the U-Boot start
	 * log is parsed instead. A negative page or OOB size yields {0, 0}, which burnFile treats as
	 * failure.
	 */
	long[] getYaffsPageandOOBSize() throws IOException, ReceiveTimeOutException  {
        String strNandInfo = "";
        if (sendCommand(INFOCommand.info(FlashType.nand))) {
            strNandInfo = this.getCurReceived();
        } else if (burner.getBurnContext().getPlatformType() == PlatformType.CA) {
            strNandInfo = ubootStartLog;
        }
        long pageSize = WorkerUtility.ReceiveHelper.getPageSize(strNandInfo);
        long oobSize = WorkerUtility.ReceiveHelper.getOobSize(strNandInfo);
        if (pageSize < 0 || oobSize < 0) {
            return new long[2];
        }
		return new long[]{ pageSize, oobSize };
	}

	/**
	 * The burner must be an AbstractBurner and an AddressBurner, and the device setting an
	 * UnknownDevice; otherwise the casts throw. Boards that support the lib bootrom receive the
	 * programmer file. Other boards get a boot download (NonCA) or a programmer download (CA).
	 */
	public boolean initBoard(ArrayList<FlashType> hasFlashTypes, boolean isBurn) throws IOException, ReceiveTimeOutException {
		if(HiToolUtils.isDebugOn()){
			println("InitBoard Start");
		}
		
		if(((UnknownDevice) burner.getBurnContext().getDeviceSetting()).isSupportBurnByLibBootrom()){
			if(!this.programmerDownload(null, ((AbstractBurner) burner).getProgrammerFile())){
				returnError("Failed to download fastboot!");
				return false;
			}
		}
		else{
			String programmerFile = ((AbstractBurner) burner).getProgrammerFile();
			String file = ((AddressBurner) burner).getFile();
			String address = ((AddressBurner) burner).getAddress();
			ChipID chipID = ((AddressBurner) burner).getChipID();
			// When burning to address "0" on chip0 without a programmer file, the image itself is
			// used as the boot. The match is a string comparison, so "00" does not trigger it.
			boolean isReplaceBoot = isBurn && address != null && address.equals("0") 
					&& programmerFile == null 
					&& chipID != null && chipID == ChipID.chip0;
			if (isReplaceBoot) {
				programmerFile = file;
			}
			if (burner.getBurnContext().getPlatformType() == PlatformType.NonCA) {
				if (!bootDownload(programmerFile)) {
					return false;
				}
			} else {
				if(!this.programmerDownload(null, programmerFile)){
					return false;
				}
			}
		}

		// The version is cleared first so that a value left from an earlier run cannot pass the
		// check below.
		version = null;
		boolean bRet = this.loadVersionInfo();
		if (bRet && version != null) {
		 } else if (burner.getBurnContext().getPlatformType() != PlatformType.CA){
		    returnError("Failed to load version info!");
			return false;
		} else {
		    this.loadBlockSizes(hasFlashTypes, ((AddressBurner) burner).getCurrentChipId(), false);
		    warningln("Warning: Failed to load version info!");
		}
		
        this.loadBlockSizes(hasFlashTypes, ((AddressBurner) burner).getCurrentChipId(), false);
        
        TransferWay burnTransMode = this.getBurner().getBurnContext().getTransferWay();
        // The network setup result is ignored here. Callers that need the network run setupNetwork
        // again and check its result.
        if(isNeedSetupNet(burnTransMode)){
        	setupNetwork(burnTransMode);
        }
		return true;
	}

	/**
	 * Sets the SPI and NAND block sizes from the device's full flash type list. The other overload
	 * only calls getBlockSize for the listed types and discards what it returns.
	 */
	protected void loadBlockSizes(ChipID curChipId) {
		FlashType[] flashTypes = getBurner().getBurnContext().getDeviceSetting().getFlashSetting().getFlashTypes(getBurner());
		for (FlashType flash : flashTypes) {
			if (flash == FlashType.spi) {
				setSpiBlockSize(getBlockSize(FlashType.spi, curChipId, false));
			}else if(flash == FlashType.nand){
				setNandBlockSize(getBlockSize(FlashType.nand, curChipId, false));
			}
		}
	}
	
	protected void loadBlockSizes(ArrayList<FlashType> hasFlashTypes, ChipID curChipId, boolean isCmdToolRelease) {
		if (hasFlashTypes == null)
			return;
		
		for (FlashType flash : hasFlashTypes) {
			if (flash == FlashType.spi) {
				getBlockSize(FlashType.spi, curChipId, isCmdToolRelease);
			}else if(flash == FlashType.nand){
				getBlockSize(FlashType.nand, curChipId, isCmdToolRelease);
			}
		}
	}

	/**
	 * Both the address and the length are hex and must be multiples of the unit. In page mode the
	 * page size is the unit at any address, unlike burnFile. For example, with a 0x10000 unit, a
	 * length of 0x18000 is rejected.
	 */
	public boolean erase(IProgressMonitor monitor, final String startAddressString,
			final String lengthString) throws IOException {
        HiToolStatistics.INSTANCE.logUsage("HiBurn","Erase By Address","ChipName: " + burner.getBurnContext().getDeviceSetting().getName());
        HiToolStatistics.INSTANCE.logToolInUse("HiBurn");
		String info = getVersionInfo("Erase By Address");
		CallLibJTAGWorker.printDebugInfo(info);
		try {
			setProgressMonitor(monitor);
			monitor.beginTask("", 100);
			getMonitor().getEvent().init(EventType.ERASE);
			
			monitor.setTaskName("Init Board");
			if (HiToolUtils.isJTagTransferMode(this.getBurner().getBurnContext().getTransferWay())) {
		        SubProgressMonitor subMonitor = new SubProgressMonitor(monitor, 100, SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK);
		        new CallLibJTAGWorker(frameSetting, burner, subMonitor, toolType);
		        LibJTAGByJNA.instance.jtag_RegisterPrint(CallLibJTAGWorker.JTAGPRINTINFOCALLBACK);
		        LibJTAGByJNA.instance.jtag_RegisterCancel(CallLibJTAGWorker.CANCELCALLBACK);
	        }
			
			long blockSize = 0;
			FlashType flashType = getFlashType();
			boolean result;
			ArrayList<FlashType> hasFlashTypes = new ArrayList<FlashType>();
			hasFlashTypes.add(flashType);
			TransferWay transferWay = this.getBurner().getBurnContext().getTransferWay();
            if (transferWay == TransferWay.USBNonNude) {
                result = this.bootromByNonNude(monitor);
                if (!result) {
                    return false;
                }
                boolean bRet = this.loadVersionInfo();
                if (bRet && version != null) {
                 } else if (burner.getBurnContext().getPlatformType() != PlatformType.CA){
                    returnError("Failed to load version info!");
                    return false;
                } else {
                    this.loadBlockSizes(hasFlashTypes, ((AddressBurner) burner).getCurrentChipId(), false);
                    warningln("Warning: Failed to load version info!");
                }
                
                loadBlockSizes(hasFlashTypes, ((AddressBurner) burner).getCurrentChipId(), false);  
            } else {
                result = this.initBoard(hasFlashTypes, false);
                if (!result) {
                    return false;
                }
            }
            
            
            if (this.getFlashType() == FlashType.spi) {
				blockSize = getSpiBlockSize();
			} else {
				blockSize = getNandBlockSize();
				if (isPage()) {
					blockSize = getPageSize();
				}
			}
			long return_address = Long.parseLong(startAddressString, 16);
			if (return_address % blockSize != 0) {
			    String strMsg = "Address is not block aligned!"
                        + "\nBlock size:\t" + blockSize;
                returnError(strMsg);
				return false;
			}
			
			long givenLength = Long.parseLong(lengthString, 16);
			if (givenLength % blockSize != 0) {
				String strMsg = "Length is not block aligned!"
                        + "\nBlock size:\t" + blockSize;
                returnError(strMsg);
				return false;
			}

			monitor.worked(20);
			
			if (flashType == FlashType.spi) {
				result = sendCommand(SFCommand.getInstance(((AddressBurner) burner).getCurrentChipId()));
			}
			
			// A failed SF select skips the erase, because result is checked first.
			result = result && sendCommand(EraseCommand.erase(flashType, startAddressString, lengthString));
			if (result) {
				infoln("Flash erased successfully!");
				TransferWay burnTransMode = this.getBurner().getBurnContext().getTransferWay();
				boolean willsendReset = (FastbootView.isHi3231V530Series() || FastbootView.isHi3796MV200Series() ||
						FastbootView.isHi3716MV410_CA_N_Series()) && 
						(burnTransMode == TransferWay.JTAG || burnTransMode == TransferWay.JTAGAndNet || burnTransMode == TransferWay.JTAGAndSerial);
				if (!willsendReset) {
					String reset = "reset";
					this.sendCommandNoReturnValue(reset);
				}
			} else {
				returnError("Failed to Erase Flash by address!");
			}

			return result;
		} catch (ReceiveTimeOutException e) {
			returnError("\nConnection Interrupted, please try again.\n");
			return false;
		} finally {
			monitor.done();
		}
	}
	
	@Override
	protected NetCommand[] buildNetCommands(TransferWay transferWay){
		String ethactID = null;
		if (toolType == ToolType.Composite) {
			IPreferenceStore store = FastbootPreferences.getPreferenceStore();
			ethactID = store.getString("selnelor.fastboot.config.ethact");
		} else {
			ethactID = String.valueOf(PreferenceConfig.getCmdEthact());
		}

		NetCommand[] target = null;
		if (ethactID == null) {
			target = new NetCommand[5];
		}
		if (ethactID != null
				&& ethactID
						.equalsIgnoreCase(NetCommand.getKeyEthact()[0])) {
			target = new NetCommand[5];
		}
		if (ethactID != null
				&& !ethactID
						.equalsIgnoreCase(NetCommand.getKeyEthact()[0])) {
			target = new NetCommand[6];
		}

		String serverip = null;
		if (toolType == ToolType.Composite) {
			// For the Composite tool a non-empty TFTP preference IP overrides the configured
			// server IP.
			serverip = TFTPPreferences.getPRETFTPSERVERIP();
			if (serverip != null && !serverip.isEmpty()) {
				target[0] = NetCommand.setServerIP(serverip);
			} else {
				target[0] = NetCommand.setServerIP(local.getServerIp());
			}
		} else {
			target[0] = NetCommand.setServerIP(local.getServerIp());
		}
		if (transferWay == TransferWay.UsbTransNet) {
			// UsbTransNet sends an empty MAC instead of the board's MAC.
			target[1] = NetCommand.setClientMAC("");
		}else {
			target[1] = NetCommand.setClientMAC(board.getMac());
		}
		target[2] = NetCommand.setClientIP(board.getIp());
		target[3] = NetCommand.setClientNetMask(board.getSubnetMask());
		target[4] = NetCommand.setClientGateway(board.getGateway());
		if (ethactID != null) {
			if (ethactID
					.equalsIgnoreCase(NetCommand.getKeyEthact()[0])) {
				return target;
			} else if (ethactID
					.equalsIgnoreCase(NetCommand.getKeyEthact()[1])) {
				target[5] = NetCommand.setEthact("0");
			} else if (ethactID
					.equalsIgnoreCase(NetCommand.getKeyEthact()[2])) {
				target[5] = NetCommand.setEthact("1");
			} else if (ethactID
					.equalsIgnoreCase(NetCommand.getKeyEthact()[3])) {
				target[5] = NetCommand.setEthact("2");
			} else if (ethactID
					.equalsIgnoreCase(NetCommand.getKeyEthact()[4])) {
				target[5] = NetCommand.setEthact("3");
			} else {
				return Arrays.copyOf(target, 5);
			}
		}
		return target;
	}
	
    @Override
    protected boolean setupNetwork(TransferWay transferWay) throws ReceiveTimeOutException {
    	try {
    		boolean isUsbToEthernet = getBurner().getBurnContext().isUsbToEthernet();
    		if(transferWay == TransferWay.UsbTransNet||isUsbToEthernet){
    			String usbTransNetCmd = "usb start";
    			if(!sendCommand(usbTransNetCmd)){
    				returnError(Messages.Fastboot_NotSupportUsbTransNetWay);
    				return false;
    			}
    			
    			String returnStr = this.getCurReceived();
    			String[] split = returnStr.split("\r\n");
    			boolean foundFlag = false;
    			for(String line:split){
    				if(!line.contains("Ethernet Device(s) found")){
    					continue;
    				}else{
    					foundFlag = true;
    				}
    				int flagIndex = line.indexOf("Ethernet Device(s) found");
    				String usb2ethCountStr = "";
    				if(flagIndex<2){
    					returnError(Messages.Burner_NotFoundUsb2EthPort);
    					return false;
    				}
    				
    				// The count is the two characters just before the marker, trimmed. For
    				// example, "  1 Ethernet Device(s) found" gives "1". A marker within the first
    				// two characters of a line, or text that does not parse, is treated as no
    				// device.
    				usb2ethCountStr = line.substring(flagIndex-2, flagIndex).trim();
    				try{
    					int usb2ethCount = Integer.parseInt(usb2ethCountStr);
    					if(usb2ethCount<=0){
    						returnError(Messages.Burner_NotFoundUsb2EthPort);
    						return false;
    					}else{
    						break;
    					}
    				}catch(NumberFormatException e){
    					returnError(Messages.Burner_NotFoundUsb2EthPort);
    					return false;
    				}
    			}
    			
    			if(!foundFlag){
    				returnError(Messages.Burner_NotFoundUsb2EthPort);
					return false;
    			}
    		}
    		
    		NetCommand tmp[];
    		tmp=buildNetCommands(transferWay);

    		for (NetCommand c : tmp) {
    			if (!sendCommand(c)) {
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
     * Converts milliseconds into hours, minutes and seconds, dropping fields that are zero. Hours
     * wrap at a full day, and anything under one second yields an empty string. For example,
     * 3725000 ms gives 1 hour, 2 minutes and 5 seconds.
     */
    protected String calculateBurnTotalTime(long totalTime) {
        StringBuilder sb = new StringBuilder();

        long hours = (totalTime % (1000 * 60 * 60 * 24)) / (1000 * 60 * 60);
        long minutes = (totalTime % (1000 * 60 * 60)) / (1000 * 60);
        long seconds = (totalTime % (1000 * 60)) / 1000;

        if (hours != 0) {
            sb.append(hours);
            sb.append(" ");
            sb.append(Messages.AbstractBurner_BurnTotalTime_hours);
        }
        if (minutes != 0) {
            sb.append(minutes);
            sb.append(" ");
            sb.append(Messages.AbstractBurner_BurnTotalTime_minutes);
        }
        if (seconds != 0) {
            sb.append(seconds);
            sb.append(" ");
            sb.append(Messages.AbstractBurner_BurnTotalTime_seconds);
        }

        return sb.toString();
    }

        
}
