/*
 * Runs partition-level burn, erase, erase-all and upload jobs against a target board, choosing the
 * flash-specific path for each partition: eMMC, UFS and SSD partitions are moved in sector units
 * with memory-fill and write commands, while NAND and SPI partitions use erase and upload commands
 * with byte offsets. Every public entry point first points the inherited progress monitor at the
 * UI monitor, splits the monitor's total work into fixed blocks of 100, registers the native
 * callbacks and brings the board up before any partition command is sent. The partition list is
 * positional: the item at index 0 is treated as the fastboot image, and the loops over the rest
 * start from index 1. Burning dispatches on the current transfer way (compressed UART, I2C, GPT
 * over USB, or the default network or serial path), and most failures stop the job at once,
 * usually after a reset command.
 */
package com.selnelor.fastboot.serial.workers;

import com.selnelor.fastboot.analysis.TimeLogger;
import com.selnelor.fastboot.commands.EraseCommand;
import com.selnelor.fastboot.commands.INFOCommand;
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
import com.selnelor.fastboot.model.TransferWay;
import com.selnelor.fastboot.model.cmdline.BurnStatus;
import com.selnelor.fastboot.model.config.PreferenceConfig;
import com.selnelor.fastboot.model.devices.burners.CommonBurner;
import com.selnelor.fastboot.model.devices.unknown.UDFrameSetting;
import com.selnelor.fastboot.model.devices.unknown.UDProperties;
import com.selnelor.fastboot.model.devices.unknown.UnknownDevice;
import com.selnelor.fastboot.model.event.EventType;
import com.selnelor.fastboot.model.receive.ReceiveTimeOutException;
import com.selnelor.fastboot.preferences.FastbootPreferences;
import com.selnelor.fastboot.utilitily.FileUtils;
import com.selnelor.fastboot.utilitily.HiToolUtils;
import com.selnelor.fastboot.views.FastbootView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Shares board and transfer state with its superclass through inherited fields and helpers
 * (burner, frameSetting, useCompress, the time loggers, sendCommand), so the methods here depend
 * on their calls being made in order within one job.
 */
public class CommonBurnerWorker extends EmmcPartitionBurnerWorker {

    public static final String FASTBOOT_NAME          = "fastboot";
    /**
     * Markers for the eMMC boot area: getCurEmmcFlashTypes stores one of them in the burn context,
     * and changeFastbootFlash reads it back to restore the fastboot item's original emmc0, emmc1
     * or emmc2 type.
     */
    public static final String BOOT                   = "boot";
    public static final String BOOTONE                = "boot1";
    public static final String BOOTTWO                = "boot2";
    public static final String USERBOOT               = "userBoot";

    /**
     * Instantiates a new Common burnerWorker worker.
     * @param burner
     *            the burner
     */
    public CommonBurnerWorker(CommonBurner burner) {
        super(burner);
    }

    /**
     * Burns the selected partitions and records the total elapsed time in the monitor's event,
     * returning the result of burnByTransferWay.
     */
    @Override
    public boolean burn(IProgressMonitor uimonitor, List<PartitionItem> parts) throws IOException, ReceiveTimeOutException {
        if (!HiToolUtils.isCmdLine()) {
            String versionInfo = getVersionInfo("Burn By Partition");
            CallLibJTAGWorker.printDebugInfo(versionInfo);
        }
        // The callbacks are registered here and, in the GUI, again inside burnByTransferWay,
        // because that method can also be called directly.
        registerJnaFunction(uimonitor, 100);

        if (UnknownDevice.isOpenLightDebug()) {
            initLightState();
        }
        // The timing starts before the monitor and event are set up, so the reported total
        // includes progress setup and every step of burnByTransferWay.
        long burnStartTime = System.currentTimeMillis();
        int selectedPartCount = getSelectedPartCount(parts);
        setProgressMonitor(uimonitor);
        getMonitor().getEvent().init(EventType.BURN);

        // Sets 100 work units per selected partition; for example, 4 checked items give a task of
        // 400 units.
        uimonitor.beginTask("Burn By Partition", 100 * selectedPartCount);
        // The one-element array is burnByTransferWay's error-code output slot; it is dropped here,
        // so only the boolean result reaches the caller.
        boolean result = burnByTransferWay(uimonitor, parts, selectedPartCount, new int[1]);

        long burnTotalTime = System.currentTimeMillis() - burnStartTime;
        String burnTotalTimeStr = calculateBurnTotalTime(burnTotalTime);
        getMonitor().getEvent().setTotalBurnTime(burnTotalTimeStr);
        // The first list item, the fastboot image, is passed to the time logger, so the list must
        // not be empty at this point.
        printDebugTimeLogger(parts.get(0), burnTotalTime);
        return result;
    }

    /**
     * Erases each checked partition in list order after the board is started, then sends a reset;
     * in the GUI it stops at the first failure, on the command line it keeps going and reports the
     * combined result.
     */
    @Override
    public boolean erase(IProgressMonitor uimonitor, List<PartitionItem> parts) throws IOException,
        ReceiveTimeOutException {
        setProgressMonitor(uimonitor);
        int selected = 0;
        for (PartitionItem partitionItem : parts) {
            if (partitionItem.isChecked()) {
                selected++;
            }
        }
        // totalWork分布如下：
        // 初始化：100 搜索文件：100 擦分区：selected*100
        int totalWork = (selected + 2) * 100;
        // The extra 200 units cover board init and the file search step, for example 3 checked
        // partitions give (3 + 2) * 100 = 500 units.
        uimonitor.beginTask("", totalWork);
        uimonitor.setTaskName("Init Board");
        // Only the eMMC and NAND/SPI erase helpers report into this sub-monitor; the board-init
        // progress is counted later with uimonitor.worked(100).
        SubMonitor subProgressMonitor = SubMonitor.convert(uimonitor, "", 100);

        if (!HiToolUtils.isCmdLine()) {
            String versionInfo = getVersionInfo("Erase Partitions");
            CallLibJTAGWorker.printDebugInfo(versionInfo);
        }
        registerJnaFunction(uimonitor, 100);

        ArrayList<FlashType> hasFlashTypes = FlashType.getCurFlashTypes(parts);
        TransferWay curTransferWay = getBurner().getBurnContext().getTransferWay();
        // Brings the board into a state that accepts commands; nothing is erased if it fails, and
        // no reset is sent.
        boolean result = startbootForNoneNude(uimonitor, parts, hasFlashTypes, curTransferWay);
        if (!result) {
            return result;
        }

        // SSD partitions need the PCI and NVMe scan commands before any erase command can reach
        // them.
        if (!sendSsdByPci(parts)) {
            return false;
        }

        // finish监控监视界面
        uimonitor.worked(100);
        uimonitor.setTaskName("Erase Partitions");
        int partsSize = parts.size();
        boolean isEmmcOrUfs = isHasFlash(hasFlashTypes, FlashType.emmc) || isHasFlash(hasFlashTypes, FlashType.ufs) || isHasFlash(hasFlashTypes, FlashType.ssd);
        // On a socket board with eMMC, UFS or SSD present, the free DDR base address is fetched
        // first, since getHexStartAddress supplies the buffer address used by the memory-fill and
        // write commands.
        if (getBurner().getBurnContext().getBoardConfig().isSocket() && isEmmcOrUfs) {
            getDdrFreeBaseAddr(burner.getBurnContext().getTransferWay());
        }
        boolean erased = true;
        // The loop checks for cancellation before each partition; partitions after a cancel are
        // skipped, but the reset is still sent and the result so far is returned.
        for (int index = 0; index < partsSize && !uimonitor.isCanceled(); index++) {
            PartitionItem part = parts.get(index);
            if (part.isChecked()) {
                getMonitor().highlight(part);
                String partitionName = (part.getName() == null) ? "" : part.getName();
                uimonitor.subTask("Partition: " + partitionName);

                // In GPT mode the erase is requested by partition name over USB with a 3000
                // timeout, and items with no name are skipped without error.
                if (curTransferWay == TransferWay.GPT) {
                    // 发送擦除分区(gpt)的命令
                    if (part.getName() != null) {
                        infoln("\nSend command:\terase: " + part.getName());
                        if (!CallLibUSBWorker.eraseGptPartByUSB(part.getName(), 3000)) {
                            return false;
                        }
                        infoln("Partition " + partitionName + " Erased successfully!");
                    }
                } else {
                    FlashType flashType = part.getFlashType();
                    if (FlashType.emmc == flashType || FlashType.ufs == flashType || FlashType.ssd == flashType) {
                        result = eraseEmmcPart(subProgressMonitor, part);
                    } else {
                        // In JTAG transfer modes the print and cancel callbacks are registered
                        // again before each NAND/SPI erase; the new CallLibJTAGWorker is created
                        // only for its constructor's side effects on the shared callback state.
                        if (HiToolUtils.isJTagTransferMode(getBurner().getBurnContext().getTransferWay())) {
                            // 注册回调函数
                            new CallLibJTAGWorker(frameSetting, burner, subProgressMonitor);
                            LibJTAGByJNA.instance.jtag_RegisterPrint(CallLibJTAGWorker.JTAGPRINTINFOCALLBACK);
                            LibJTAGByJNA.instance.jtag_RegisterCancel(CallLibJTAGWorker.CANCELCALLBACK);
                        }
                        result = eraseForNandorSpi(subProgressMonitor, partsSize, index, part);
                    }
                }
                // On the command line a failed erase does not stop the loop; the method continues
                // and returns false at the end.
                erased &= result;
                if (!result && !HiToolUtils.isCmdLine()) {
                    sendResetCommand();
                    return result;
                }
                // finish监控监视界面
                uimonitor.worked(100);
            }
        }
        // The reset is sent on both success and command-line failure, so the board restarts
        // whatever the final result.
        sendResetCommand();
        return erased;
    }

    /**
     * Erases whole flash devices rather than single partitions, one full-device erase per flash
     * type found, and fails if any of them fails.
     */
    @Override
    public boolean eraseAll(IProgressMonitor uimonitor, List<PartitionItem> parts) throws IOException, ReceiveTimeOutException {
        setProgressMonitor(uimonitor);
        // The list passed in is replaced by the burner's own children, so the erase always covers
        // the burner's full partition table.
        parts = ((CommonBurner) getBurner()).getChildren();

        int selected = 0;
        for (PartitionItem partitionItem : parts) {
            if (partitionItem.isChecked()) {
                selected++;
            }
        }
        // totalWork分布如下：
        // 初始化：100 擦分区：selected*100
        int totalWork = (selected + 2) * 100;
        uimonitor.beginTask("", totalWork);
        uimonitor.setTaskName("Init Board");
        String versionInfo = getVersionInfo("Erase all partitions");
        CallLibJTAGWorker.printDebugInfo(versionInfo);
        registerJnaFunction(uimonitor, 100);

        ArrayList<FlashType> hasFlashTypes = FlashType.getCurFlashTypes(parts);
        // 没有选中的分区时，取所有分区的存储类型
        if (hasFlashTypes.size() == 0) {
            // With nothing checked, the flash types are taken from every partition so that
            // erase-all still knows which devices to clear.
            hasFlashTypes = FlashType.getCurAllFlashTypes(parts);
        }
        TransferWay curTransferWay = getBurner().getBurnContext().getTransferWay();

        boolean result = true;
        // Null is passed where erase passes the flash-type list; the non-nude path hands that
        // value on to loadBlockSizes.
        result = startbootForNoneNude(uimonitor, parts, null, curTransferWay);
        if (!result) {
            return result;
        }

        // The flash types are handled in a fixed order (NAND, SPI, eMMC, UFS), and each erase runs
        // even if an earlier one failed, because the results are ANDed after each call.
        boolean hasNand = isHasFlash(hasFlashTypes, FlashType.nand);
        if (hasNand) {
            // Each flash type's erase result is combined, so any failed erase fails the whole
            // operation.
            result &= eraseNand(hasFlashTypes);
        }

        boolean hasSpi = isHasFlash(hasFlashTypes, FlashType.spi);
        if (hasSpi) {
            result &= eraseAllSpi(hasFlashTypes, parts);
        }

        boolean hasEmmc = isHasFlash(hasFlashTypes, FlashType.emmc);
        if (hasEmmc) {
            // 擦除eMMC
            result &= eraseEmmcOrUfs(uimonitor, FlashType.emmc);
        }

        boolean hasUfs = isHasFlash(hasFlashTypes, FlashType.ufs);
        if (hasUfs) {
            result &= eraseEmmcOrUfs(uimonitor, FlashType.ufs);
        }

        // The final 100 units are added only on success; on failure the error is reported and no
        // reset command is sent.
        if (result) {
            infoln("Erase all partitions successfully!");
            uimonitor.worked(100);
            return result;
        }
        returnError("Failed to Erase all partitions!");
        return false;
    }

    /**
     * Reads the checked partitions back from the board into their files, using the eMMC read path
     * for eMMC, UFS and SSD and the inherited upload path for NAND and SPI.
     */
    @Override
    public boolean upload(IProgressMonitor uimonitor, List<PartitionItem> parts) throws IOException, ReceiveTimeOutException {
        // 显示任务进度条和表格的进度选中效果
        getMonitor().getEvent().init(EventType.UPLOAD);

        setProgressMonitor(uimonitor);
        int selected = 0;
        for (PartitionItem partitionItem : parts) {
            if (partitionItem.isChecked()) {
                selected++;
            }
        }
        // totalWork分布如下：
        // 初始化：100 搜索文件：100 下载文件并写入分区：selected*100
        int totalWork = (selected + 2) * 100;
        uimonitor.beginTask("", totalWork);
        uimonitor.setTaskName("Init Board");
        String versionInfo = getVersionInfo("Uploading Partitions");
        CallLibJTAGWorker.printDebugInfo(versionInfo);
        // Unlike burn and erase, the callbacks are registered with the whole task size instead of
        // 100.
        registerJnaFunction(uimonitor, totalWork);

        ArrayList<FlashType> hasFlashTypes = FlashType.getCurFlashTypes(parts);
        TransferWay curTransferWay = getBurner().getBurnContext().getTransferWay();

        boolean result = startbootForNoneNude(uimonitor, parts, hasFlashTypes, curTransferWay);
        if (!result) {
            return result;
        }

        if (!sendSsdByPci(parts)) {
            return false;
        }

        // finish监控监视界面
        uimonitor.worked(100);
        uimonitor.setTaskName("Setting Up Network");
        TransferWay transferWay = getBurner().getBurnContext().getTransferWay();
        // 开始设置网络
        if (isNeedSetupNet(transferWay)) {
            if (!setupNetwork(transferWay)) {
                returnError("Failed to setup network!");
                return false;
            }
        }
        uimonitor.setTaskName("Uploading Partitions");
        int partsSize = parts.size();

        // Tracks whether a NAND/SPI upload has replaced the monitor task; the next eMMC partition
        // then restarts the task sized to the partitions still pending.
        boolean isBeginTask = false;
        for (int i = 0; i < parts.size(); i++) {
            PartitionItem partition = parts.get(i);
            if (!partition.isChecked()) {
                continue;
            }
            // 读出各个分区的源文件、长度、格式等参数
            FileSystem uploadFileSystem = partition.getFileSystem();
            String start = Long.toHexString(partition.getStart());
            String length = Long.toHexString(partition.getLength());
            FlashType flashType = partition.getFlashType();
            File file = partition.getFile();

            if (FlashType.emmc == flashType || FlashType.ufs == flashType || FlashType.ssd == flashType) {
                // For example, with 3 checked partitions where the first is NAND and the second is
                // eMMC, selected has fallen to 2 by the second one, so the task is restarted with
                // 200 units.
                if (isBeginTask) {
                    uimonitor.beginTask("Uploading Partitions", selected * 100);
                    isBeginTask = false;
                }
                result = uploadPartForEmmc(uimonitor, partsSize, i, partition);
            } else {
                isBeginTask = true;
                setFlashType(partition.getFlashType());
                // The flash type is set on the worker first because the inherited upload reads it
                // to pick the read command, and the whole upload goes to chip 0.
                result = upload(uimonitor, file, uploadFileSystem, start, length, false, ChipID.chip0);
            }

            if (!result) {
                sendResetCommand();
                return result;
            }
            // Counts down the checked partitions still to do, which sizes the restarted task
            // above.
            selected--;
        }
        sendResetCommand();
        uimonitor.worked(100);
        return true;
    }

    /**
     * Delegates unchanged to the superclass implementation.
     */
    @Override
    public boolean createImage(IProgressMonitor uiMonitor, File file, List<PartitionItem> parts, boolean call) {
        return super.createImage(uiMonitor, file, parts, call);
    }

    /**
     * Reads one eMMC/UFS/SSD partition from the board into a temporary file in 32 MB parts, then
     * copies the result onto the partition's file; it returns false after reporting any failure.
     */
    private boolean uploadPartForEmmc(IProgressMonitor uiMonitor, int partsSize, int partIndex, PartitionItem partition)
        throws IOException, ReceiveTimeOutException {
        String partitionName = (partition.getName() == null) ? "" : partition.getName();
        uiMonitor.subTask("Parition:" + partitionName);
        getMonitor().highlight(partition);
        File file = partition.getFile();
        // 读出各个分区的源文件、长度、格式等参数
        long start = partition.getStart();
        long length = partition.getLength();
        FlashType flashType = partition.getFlashType();
        // A length of -1 marks a partition of unknown size; only when it is the last item is its
        // length set to the rest of the device, and a capacity of 0 is treated as a failed query.
        if (length == -1) {
            if (partIndex == partsSize - 1) {
                // 最后一个分区是长度未知分区，剩余空间全部分配给该分区
                long neMMCCapacity = geteMMCSpaceSize(flashType);
                if (0 == neMMCCapacity) {
                    warningln("Failed to get eMMC capacity!");
                    return false;
                }
                length = neMMCCapacity - start;
                String errorType = "All eMMC remain space ";
                if (flashType == FlashType.ufs) {
                    errorType = "All ufs remain space ";
                }
                warningln(errorType + length + " Bytes allotted to last partition!");
            }
        }

        // The read command takes its address and length in 512-byte sectors, while uploadByTrans
        // takes the byte length.
        long uploadAddress = start / 512L;
        long uploadLength = length / 512L;
        //每个分区分部分上传，每部分32MB
        int partCount = (int) (length / 0x2000000L);
        if ((length % 0x2000000L) != 0) {
            partCount++;
        }

        TransferWay transferWay = getBurner().getBurnContext().getTransferWay();
        File tmpFile = null;
        try {
            // The temporary file sits beside the destination file, so the destination stays
            // unchanged until the whole read has succeeded.
            tmpFile = createFile(file.getPath() + ".tmp", partitionName);
            if (tmpFile == null) {
                // 无法创建临时文件
                returnError("Failed to upload " + partitionName + " partition!");
                return false;
            }
            // 切换TFTP服务器主目录至临时文件所在目录
            if (transferWay != TransferWay.UsbAndSerial && !FastbootView.isSupportUsbNonNude(transferWay)) {
                switchTFTPDownloadHome(tmpFile);
            }

            //每个分区分为几次上传
            if (partCount != 1) {
                for (int i = 0; i < partCount; i++) {
                    //创建临时文件
                    File partFile = createFile(file.getPath() + ".part" + i, partitionName);
                    if (null == partFile) {
                        return false;
                    }
                    //取出读的起始地址
                    long partUploadAddress = uploadAddress + i * 0x10000L;
                    long partUploadRealLength = 0;
                    long partUploadLength = 0;
                    // The last part takes whatever is left; in the 80 MB example, part 2 reads 80
                    // - 64 = 16 MB, which is 0x28000 - 0x20000 = 0x8000 sectors.
                    if (i == partCount - 1) {
                        // 最后一轮传输，计算剩余的长度
                        partUploadRealLength = length - i * 0x2000000L;
                        partUploadLength = uploadLength - i * 0x10000L;
                    } else {
                        partUploadRealLength = 0x2000000L;  //每次读上传的长度均为32MB
                        partUploadLength = 0x10000L;
                    }

                    // 发送命令
                    boolean result = sendCommand(ReadCommand.readMMC_0_Destination_(getHexStartAddress(),
                        Long.toHexString(partUploadAddress), Long.toHexString(partUploadLength), flashType));
                    if (result) {
                        // 开始上传镜像文件
                        result = uploadByTrans(uiMonitor, partUploadRealLength, partFile);
                    }
                    if (!result) {
                        returnError("Failed to upload " + partitionName + " partition!");
                        return false;
                    }
                    infoln("Partition part " + i + " uploaded successfully!");
                    BufferedInputStream bis = null;
                    RandomAccessFile raf = null;
                    // Parts are appended at the current end of the temporary file, so they must be
                    // read in ascending order to rebuild the partition image.
                    try {
                        bis = new BufferedInputStream(new FileInputStream(partFile));
                        raf = new RandomAccessFile(tmpFile, "rw");
                        raf.seek(tmpFile.length());
                        byte[] buffer = new byte[512];
                        int readSize = 0;
                        while ((readSize = bis.read(buffer, 0, buffer.length)) != -1) {
                            raf.write(buffer, 0, readSize);
                        }
                    } catch (IOException e) {
                        returnError("Failed to upload " + partitionName + " partition!");
                        return false;
                    } finally {
                        try {
                            if (raf != null) {
                                raf.close();
                            }
                        } catch (IOException e) {
                        }

                        try {
                            if (bis != null) {
                                bis.close();
                            }
                        } catch (IOException e) {
                        }
                        // The part file is deleted whether or not the append worked, and
                        // deleteOnExit also covers the case where the immediate delete does not
                        // succeed.
                        partFile.deleteOnExit();
                        deleteTempFile(partFile);
                    }
                }
                uiMonitor.worked(100);
            } else {
                // 发送命令
                boolean result = sendCommand(ReadCommand.readMMC_0_Destination_(getHexStartAddress(),
                    Long.toHexString(uploadAddress), Long.toHexString(uploadLength), flashType));
                if (result) {
                    // 开始上传镜像文件
                    result = uploadByTrans(uiMonitor, length, tmpFile);
                }
                if (!result) {
                    returnError("Failed to upload " + partitionName + " partition!");
                    return false;
                }
                uiMonitor.worked(100);
                infoln("Partition uploaded successfully!");
            }
            // The copy onto the real file happens only after every part has arrived, and a failed
            // copy fails the upload.
            if (!FileUtils.copy(uiMonitor, tmpFile, file)) {
                returnError("Cannot operate on the destination file!");
                return false;
            }
        } finally {
            // The temporary file is cleaned up on every exit path, including early returns and
            // exceptions.
            if (tmpFile != null) {
                tmpFile.deleteOnExit();
            }
            deleteTempFile(tmpFile);
        }

        // 切换TFTP服务器主目录至目标文件所在目录
        if (transferWay != TransferWay.UsbAndSerial && !FastbootView.isSupportUsbNonNude(transferWay)) {
            switchTFTPDownloadHome(file);
        }
        uiMonitor.worked(100);
        return true;
    }

    /**
     * Makes sure a new empty file exists at path by deleting any old one first, and returns null
     * after reporting an error if either step fails; the caller must check for null.
     */
    private File createFile(String path, String partitionName) throws IOException {
        File partFile = new File(path);
        if (partFile.exists() && !partFile.delete()) {
            returnError("Cannot operate on temp file. Uplodaing will be stoped.");
            return null;
        }
        if (!partFile.createNewFile()) {
            returnError("Failed to upload " + partitionName + " partition!");
            return null;
        }
        return partFile;
    }

    /**
     * for erase whole
     *
     * @param uiMonitor
     * @param flashType
     * @return
     * @throws IOException
     * @throws ReceiveTimeOutException
     */
    private boolean eraseEmmcOrUfs(IProgressMonitor uiMonitor, FlashType flashType) throws IOException,
        ReceiveTimeOutException {
        // Erases a whole eMMC or UFS device, either with one erase command when disk formatting is
        // enabled or by writing a filled memory buffer across every sector in chunks.
        boolean result = false;
        long neMMCCapacity = geteMMCSpaceSize(flashType);
        if (0 == neMMCCapacity) {
            warningln("Failed to get eMMC capacity!");
            return false;
        }
        // The capacity is rounded down to whole 512-byte sectors before being turned into a sector
        // count.
        long erasePartitionLen = (neMMCCapacity / 512) * 512;
        if ((erasePartitionLen % 512) != 0) {
            erasePartitionLen += 512;
        }
        // 由于数据需要全覆盖，因此此处需要扇区对齐。
        int length = 0x8000000; // 单次memset doimg
        // Each fill chunk is 128 MB (0x40000 sectors), or 32 MB (0x10000 sectors) when the
        // device's TYPE property is BVT.
        UDProperties properties = ((UnknownDevice)(UnknownDevice) burner.getBurnContext().getDeviceSetting())
            .getProperties();
        String boardType = properties.queryForString("TYPE");
        if (boardType != null && boardType.equalsIgnoreCase("BVT")) {
            length = 0x2000000;
        }
        // 单次memset doimg
        long count = erasePartitionLen / length;
        long eraseLenSector = erasePartitionLen / 512;
        // 10:1设置监视器progressBar的大小
        uiMonitor.beginTask("", (int) (count * 10) + 20);
        // With disk formatting on, a single erase command from sector 0 covers the whole sector
        // count, and no fill buffer is written.
        if (FastbootPreferences.isDiskFormatting()) {
            result = sendCommand(EraseCommand.eraseEmmc(Long.toHexString(0), Long.toHexString(eraseLenSector),
                Long.toHexString(neMMCCapacity)));
        } else {
            long partLength = length;
            partLength = partLength / 512;
            String fillData = null;
            // On the command line the fill setting comes from the preference config; in the GUI it
            // comes from the preference store.
            if (HiToolUtils.isCmdLine()) {
                fillData = String.valueOf(PreferenceConfig.getImgFillData());
            } else {
                IPreferenceStore preferences = FastbootPreferences.getPreferenceStore();
                fillData = preferences.getString("selnelor.fastboot.config.imageFill");
            }
            long address = 0;
            // The first pass writes all full chunks in its inner loop; the next pass takes the
            // else branch for the remainder, so in the 300 MB example two 0x40000-sector writes
            // are followed by one 0x16000-sector write.
            while (eraseLenSector > 0 && !uiMonitor.isCanceled()) {
                if (eraseLenSector >= ((length / 512))) {
                    MWCommand memsetCommand = null;
                    // The fill setting only changes the memory-fill size: with 0xFF on UFS the
                    // buffer size is counted in 4 KB units, giving partLength * 4096 bytes instead
                    // of partLength * 512.
                    if (fillData.equals("0xFF")) {
                        // ufs 按4K计算写入大小
                        long writeSize = partLength * 512;
                        if (flashType == FlashType.ufs) {
                            writeSize = partLength * 4 * 1024;
                        }
                        memsetCommand = MWCommand.mwAddress(getHexStartAddress(), Long.toHexString(writeSize));
                    } else {
                        memsetCommand = MWCommand.mwAddress(getHexStartAddress(), Long.toHexString(partLength * 512));
                    }
                    result = sendCommand(memsetCommand);
                    uiMonitor.worked(5);
                    // Sector addresses move forward by one chunk per write, and cancelling stops
                    // the inner loop and the outer while loop before the next command.
                    for (int i = 0; i < count && !uiMonitor.isCanceled(); i++) {
                        WriteCommand burnCommand = WriteCommand.writeeMMC(flashType, getHexStartAddress(),
                            Long.toHexString(address), Long.toHexString(partLength));
                        // A failed write stops the erase and is reported to the caller.
                        result = sendCommand(burnCommand);
                        if (!result) {
                            return false;
                        }
                        address = address + partLength;
                        uiMonitor.worked(10);
                        eraseLenSector -= partLength;
                    }
                } else {
                    MWCommand memsetCommand = MWCommand.mwAddress(getHexStartAddress(),
                        Long.toHexString(eraseLenSector * 512));
                    result = sendCommand(memsetCommand);
                    uiMonitor.worked(5);
                    WriteCommand burnCommand = WriteCommand.writeeMMC(flashType, getHexStartAddress(),
                        Long.toHexString(address), Long.toHexString(eraseLenSector));
                    result &= sendCommand(burnCommand);
                    address = address + eraseLenSector;
                    uiMonitor.worked(10);
                    eraseLenSector = 0;
                }
            }
        }
        return result;
    }

    /**
     * Selects each SPI chip referenced by the partitions and erases that chip from offset 0 over
     * the queried SPI size; the value returned is the result for the last chip in the list.
     */
    private boolean eraseAllSpi(ArrayList<FlashType> hasFlashTypes, List<PartitionItem> parts)
        throws IOException, ReceiveTimeOutException {
        boolean result = false;
        ArrayList<ChipID> existChipIDInParts = ChipID.getChipIDInParts(parts);
        if (existChipIDInParts == null) {
            return result;
        }
        // The erase is skipped for a chip whose select command failed or whose size query gave no
        // positive size, and that chip's result then stands as false.
        for (ChipID chipID : existChipIDInParts) {
            result = sendCommand(SFCommand.getInstance(chipID));

            long spiSpaceSize = getSpiSpaceSize();
            if (0 != spiSpaceSize && spiSpaceSize > 0 && result) {
                result = sendCommand(EraseCommand.erase(FlashType.spi, Long.toHexString(0), Long.toHexString(spiSpaceSize)));
            }
        }
        return result;
    }

    /**
     * Erases the whole NAND device in one command; if the NAND size query gives no positive value,
     * nothing is sent and false is returned.
     */
    private boolean eraseNand(ArrayList<FlashType> hasFlashTypes) throws IOException, ReceiveTimeOutException {
        boolean result = false;
        long nandSpaceSize = getNandSpaceSize();
        if (0 != nandSpaceSize && nandSpaceSize > 0) {
            EraseCommand eraseCommand = eraseAllCommand(nandSpaceSize);
            result = sendCommand(eraseCommand);
        }
        return result;
    }

    /**
     * for erase Parts
     *
     * @param subProgressMonitor
     * @param part
     * @return
     * @throws IOException
     * @throws ReceiveTimeOutException
     */
    private boolean eraseEmmcPart(SubMonitor subProgressMonitor, PartitionItem part) throws IOException,
        ReceiveTimeOutException {
        // Erases one eMMC/UFS/SSD partition by filling a DDR buffer and writing it over the
        // partition's sectors in chunks, returning false at the first failed command.
        boolean bRet = true;
        // The partition start is a byte offset; dividing by 512 gives the first sector to
        // overwrite.
        long startSector = part.getStart() / 512;
        long partitionLen = part.getLength();
        // 由于数据需要全覆盖，因此此处需要扇区对齐。
        int length = 0x8000000; // 单次memset doimg
        UDProperties properties = ((UnknownDevice)(UnknownDevice) burner.getBurnContext().getDeviceSetting())
            .getProperties();
        String boardType = properties.queryForString("TYPE");
        if (boardType != null && boardType.equalsIgnoreCase("BVT")) {
            length = 0x2000000;
        }

        // Same chunk scheme as the whole-device erase: a 200 MB partition with 128 MB chunks gives
        // count 1, so one 0x40000-sector write is followed by one 0x24000-sector tail write.
        long erasePartitionLen = (partitionLen / 512) * 512;
        if ((erasePartitionLen % 512) != 0) {
            erasePartitionLen += 512;
        }

        long count = erasePartitionLen / length;
        long eraseLenSector = erasePartitionLen / 512;
        long partLength = length;
        partLength = partLength / 512;
        // A partition shorter than one chunk goes straight to the tail branch, and a cancel stops
        // the loop and still returns true.
        while (eraseLenSector > 0 && !subProgressMonitor.isCanceled()) {
            if (eraseLenSector >= ((length / 512))) {
                MWCommand memsetCommand = MWCommand.mwAddress(getHexStartAddress(), Long.toHexString(partLength * 512));
                bRet = sendCommand(memsetCommand);
                if (!bRet) {
                    return false;
                }
                for (int i = 0; i < count && !subProgressMonitor.isCanceled(); i++) {
                    WriteCommand burnCommand = WriteCommand.writeeMMC(part.getFlashType(), getHexStartAddress(),
                        Long.toHexString(startSector), Long.toHexString(partLength));
                    bRet = sendCommand(burnCommand);
                    if (!bRet) {
                        return false;
                    }
                    startSector = startSector + partLength;
                    eraseLenSector -= partLength;
                }
            } else {
                MWCommand memsetCommand = MWCommand.mwAddress(getHexStartAddress(),
                    Long.toHexString(eraseLenSector * 512));
                bRet = sendCommand(memsetCommand);
                if (!bRet) {
                    return false;
                }
                WriteCommand burnCommand = WriteCommand.writeeMMC(part.getFlashType(), getHexStartAddress(),
                    Long.toHexString(startSector), Long.toHexString(eraseLenSector));
                bRet = sendCommand(burnCommand);
                if (!bRet) {
                    return false;
                }
                startSector = startSector + eraseLenSector;
                eraseLenSector = 0;
            }
        }
        return true;
    }

    /**
     * Finds the first partition whose name matches partName exactly (case-sensitive) and downloads
     * its file over USB; a name missing from the list is reported as an error.
     */
    private boolean burnReceivePart(String partName, List<PartitionItem> parts) {
        PartitionItem burnPart = null;
        for (PartitionItem part : parts) {
            if (partName.equals(part.getName())) {
                burnPart = part;
                break;
            }
        }

        if (burnPart == null) {
            returnError("partition " + partName + " is not found in the burning list.");
            return false;
        }

        infoln("\nSend command:\t" + burnPart.getName());
        if (!CallLibUSBWorker.downloadFileGptByUsb(burnPart.getFile())) {
            return false;
        }
        return true;
    }

    /**
     * for gpt files
     *
     * @param uimonitor
     * @param parts
     * @throws ReceiveTimeOutException
     * @throws IOException
     */
    private boolean burnEachPartForGpt(IProgressMonitor uimonitor, List<PartitionItem> parts) throws IOException,
        ReceiveTimeOutException {
        // Downloads the gpt and bootargs images first (only the first item with each name,
        // case-insensitive), then asks the board which partitions to burn and downloads each of
        // them in the order the board gives.
        for (PartitionItem part : parts) {
            if (!part.getName().equalsIgnoreCase("gpt")) {
                continue;
            }
            infoln("\nSend command:\tDownloading File : gpt");
            if (!CallLibUSBWorker.downloadFileGptByUsb(part.getFile())) {
                return false;
            }
            break;
        }

        for (PartitionItem part : parts) {
            if (!part.getName().equalsIgnoreCase("bootargs")) {
                continue;
            }
            infoln("\nSend command:\tDownloading File : bootargs");
            if (!CallLibUSBWorker.downloadFileGptByUsb(part.getFile())) {
                return false;
            }
            break;
        }

        // The getinfo gpt command must be sent only after the partition table has been downloaded,
        // since the board's reply lists the partitions it expects.
        INFOCommand command = INFOCommand.getInfoGpt();
        infoln("\nSend command:\t" + command.getCommand());
        if (!sendCmdByTrans(command.getCommand(), command.getTimeout())) {
            return false;
        }

        StringBuilder temp = new StringBuilder();
        // Reads up to 512 bytes of reply over USB.
        if (!receiveBytesByUsb(temp, 512, TransferWay.GPT)) {
            return false;
        }

        String recvStr = temp.toString();
        // The reply must start with "info", and the rest is a slash-separated list of names; for
        // example, "infoboot/system" gives the names boot and system.
        String recvResult = recvStr.substring(0, 4);
        if (!recvResult.equalsIgnoreCase("info")) {
            infoln("getinfo gpt failed");
            return false;
        }

        String recvParts = recvStr.substring(4, recvStr.length());
        String[] partsName = recvParts.split("/");
        for (int i = 0; i < partsName.length; i++) {
            // A missing partition or a failed download stops the remaining ones and fails the
            // burn.
            if (!burnReceivePart(partsName[i], parts)) {
                return false;
            }
        }
        return true;
    }

    // 下载文件并写入分区
    public boolean burnByTransferWay(IProgressMonitor uimonitor, List<PartitionItem> PartitionItems,
        int selectedPartCount, int[] errorCode) throws IOException, ReceiveTimeOutException {
        // Burns every partition with the method that fits the current transfer way; for the GPT
        // and default paths, errorCode[0] is set to a boot failure or partition failure code
        // before returning false.
        if (getUimonitor() == null) {
            setProgressMonitor(uimonitor);
        }
        // New time loggers are created for every burn, so the timings from an earlier run never
        // add up into this one.
        createTimer();
        if (!HiToolUtils.isCmdLine()) {
            registerJnaFunction(uimonitor, 100);
        }
        // On the one chip series handled by getCurEmmcFlashTypes the fastboot item is copied and
        // the eMMC boot-area types are collapsed to emmc; otherwise the same list is used.
        List<PartitionItem> parts = getCurEmmcFlashTypes(PartitionItems);
        ArrayList<FlashType> hasFlashTypes = FlashType.getCurFlashTypes(parts);
        // Index 0 is taken to be the fastboot partition, so the list must hold at least one item.
        PartitionItem fastboot = parts.get(0);
        boolean result = true;
        TransferWay curTransferWay = getBurner().getBurnContext().getTransferWay();
        // The compressed-UART path burns everything in its own helper, then sets the MAC and
        // resets the board; a failure returns before the reset.
        if (curTransferWay == TransferWay.Uart2Compress) {
            result = burnByUart2Compress(uimonitor, parts, hasFlashTypes, fastboot, curTransferWay);
            if (!result) {
                return result;
            }
            sendCommandToSetMac();
            // 发送reset命令
            String resetCommand = "reset";
            sendCommandNoReturnValue(resetCommand);
        } else if (curTransferWay == TransferWay.Usb2I2c || curTransferWay == TransferWay.I2CBootrom) {
            // The I2C path times its transfer, flash writes and resets separately and prints those
            // logs in debug mode before checking the result, so the timings are shown even when
            // the burn failed.
            i2cTimeLogger = new TimeLogger();
            flashTimeLogger = new TimeLogger();
            resetTimeLogger = new TimeLogger();
            result = burnByI2c(uimonitor, parts, fastboot, result, hasFlashTypes, selectedPartCount);

            sendCommandToSetMac();
            if (HiToolUtils.isDebugOn()) {
                getMonitor().println(i2cTimeLogger.exportLog("I2C transmission time"));
                getMonitor().println(flashTimeLogger.exportLog("Burning Flash of time"));
                getMonitor().println(resetTimeLogger.exportLog("Reset time"));
            }

            if (!result) {
                return result;
            }
        } else if (curTransferWay == TransferWay.GPT) {
            // for gpt
            result = startBootForBurn(uimonitor, parts, selectedPartCount, hasFlashTypes, fastboot, curTransferWay);
            if (!result) {
                errorCode[0] = BurnStatus.BURN_BOOT_FAILED.getErrorCode();
                return result;
            }
            // After booting, GPT mode lets the board choose the partitions through
            // burnEachPartForGpt, and no reset command is sent on this path.
            if (!burnEachPartForGpt(uimonitor, parts)) {
                errorCode[0] = BurnStatus.BURN_PARTITION_FAILED.getErrorCode();
                return false;
            }
            sendCommandToSetMac();
        } else {
            // The default path boots via fastboot first, then burns the other partitions in order,
            // stopping at the first failure.
            result = startBootForBurn(uimonitor, parts, selectedPartCount, hasFlashTypes, fastboot, curTransferWay);
            if (!result) {
                errorCode[0] = BurnStatus.BURN_BOOT_FAILED.getErrorCode();
                return result;
            }
            uimonitor.setTaskName("Burning Partitions");
            int partsSize = parts.size();

            //判断发送pci和nvme 命令：
            if (!sendSsdByPci(parts)) {
                return false;
            }

            // The compression thread is started before the partition loop so that images can be
            // prepared while the earlier partitions are being written.
            startZipThread(uimonitor, parts,hasFlashTypes,curTransferWay);

            // 从第二个分区开始下载至FLASH
            for (int index = 1; index < partsSize; index++) {
                // Each partition from index 1 on is routed by its flash type: eMMC, UFS and SSD go
                // to the eMMC writer, and everything else goes to the NAND/SPI writer.
                PartitionItem partitionItem = parts.get(index);
                FlashType flashType = partitionItem.getFlashType();
                if (flashType == FlashType.emmc || flashType == FlashType.ufs || flashType == FlashType.ssd) {
                    // 下载镜像文件并写入eMMC
                    result = burnEachPartForEmmc(uimonitor, parts, index);
                } else {
                    // 下载镜像文件并写入NAND或SPI
                    result = burnEachPartForNandOrSpi(uimonitor, parts, index);
                }
                if (!result) {
                    errorCode[0] = BurnStatus.BURN_PARTITION_FAILED.getErrorCode();
                    return result;
                }
            }

            sendCommandToSetMac();
            // 部分芯片通过JTAG方式烧写时不发送reset命令
            boolean
                isResetJtag =
                (FastbootView.isHi3231V530Series() || FastbootView.isHi3796MV200Series() || FastbootView.isHi3716MV410_CA_N_Series())
                && (curTransferWay == TransferWay.JTAG || curTransferWay == TransferWay.JTAGAndNet
                    || curTransferWay == TransferWay.JTAGAndSerial);

            // The reset is skipped only when both conditions hold: the chip is one of the three
            // named series and the transfer is one of the three JTAG ways.
            if (!isResetJtag) {
                // 所有分区下载成功后发送reset命令
                String resetCommand = "reset";
                sendCommandNoReturnValue(resetCommand);
            }
        }

        infoln("Partition burnt completed!");
        return result;
    }

    /**
     * Sends the PCI and NVMe scan commands once if any partition after the fastboot item is on
     * SSD; the fastboot item at index 0 is not checked.
     */
    private boolean sendSsdByPci(List<PartitionItem> parts) throws IOException, ReceiveTimeOutException {
        boolean isExist = false;
        //判断文件集中是否存在FlashType为ssd的文件
        for (int index = 1; index < parts.size(); index++) {
            FlashType flashType = parts.get(index).getFlashType();
            if (flashType == FlashType.ssd) {
                isExist = true;
            }
        }

        if (isExist) {
            if (!sendCommand("pci")) {
                return false;
            }
            if (!sendCommand("nvme scan")) {
                return false;
            }
        }
        return true;
    }

    //判断是否需要烧写fastboot分区
    private boolean startBootForBurn(IProgressMonitor uimonitor, List<PartitionItem> parts, int selectedPartCount,
        ArrayList<FlashType> hasFlashTypes, PartitionItem fastboot, TransferWay curTransferWay)
        throws IOException, ReceiveTimeOutException {
        // 判断是否选中fastboot，并烧写BOOT分区
        if (fastboot.isChecked()) {
            // The task name is only a label; the boot steps below run whether or not the fastboot
            // item is checked.
            uimonitor.setTaskName("Burning Fastboot Partition");
        }
        // The network flag is raised before burning the boot image; if it is still set afterwards,
        // the network must be brought up or the burn fails.
        FastbootView.setStartNetwork(true);
        FlashType bootFlashType = fastboot.getFlashType();
        // eMMC and UFS boot images use the eMMC boot path with the board's eMMC type, and after
        // that the fastboot item's original emmc0, emmc1 or emmc2 type is restored.
        if (bootFlashType == FlashType.emmc || bootFlashType == FlashType.ufs) {
            int emmcType = ((UnknownDevice) (UnknownDevice) burner.getBurnContext().getDeviceSetting()).getEmmcType();
            if (!burnbootForEmmc(curTransferWay, emmcType, fastboot, parts)) {
                return false;
            }
            // 恢复fastboot分区原有的emmc类型
            changeFastbootFlash(parts);
        } else {
            if (!burnbootForNandOrSpi(uimonitor, parts, selectedPartCount, hasFlashTypes, fastboot, curTransferWay)) {
                return false;
            }
        }

        if (FastbootView.isStartNetwork() && !needSetupNetwork(curTransferWay)) {
            return false;
        }
        // The boot timer is closed only when a fastboot image file was given, which matches when
        // the boot timing was started.
        if (fastboot.getFile() != null) {
            burnBootTimeLogger.logEnd();
        }
        return true;
    }

    /**
     * Starts the background compression thread only when eMMC, UFS or SSD storage is present,
     * after working out how much free DDR space is available.
     */
    private void startZipThread(IProgressMonitor uimonitor, List<PartitionItem> parts, ArrayList<FlashType> hasFlashTypes, TransferWay curTransferWay) throws IOException, ReceiveTimeOutException {
        // 仅在存在emmc、ufs或ssd存储时启动压缩线程
        boolean hasEmmcFlash = isHasFlash(hasFlashTypes, FlashType.emmc) || isHasFlash(hasFlashTypes, FlashType.ufs) || isHasFlash(hasFlashTypes, FlashType.ssd);
        if (hasEmmcFlash) {
            // 获取DDR空闲空间大小及基地址
            long ddrFreeBaseAddr = 0;
            long ddrFreeSize = 0;
            try {
                String ddrFreeSizeStr;
                // UDP uses the DDR reply stored earlier; other ways query the board now, and the
                // size and base address are both parsed from that one reply.
                if (curTransferWay == TransferWay.UDP) {
                    ddrFreeSizeStr = udpDdrFreeSizeStr;
                } else {
                    ddrFreeSizeStr = getDDRFreeParam();
                }
                ddrFreeSize = parseLong(getDDRFreeParam("size:", ddrFreeSizeStr, curTransferWay));
                ddrFreeBaseAddr = parseLong(getDDRFreeParam("baseaddr:", ddrFreeSizeStr, curTransferWay));
            } catch (IOException | ReceiveTimeOutException e) {
            }
            // If the query or parse fails, size and base address stay 0, and that 0 base address
            // is still passed to the frame setting.
            if (frameSetting instanceof UDFrameSetting) {
                UDFrameSetting udFrameSetting = (UDFrameSetting) frameSetting;
                udFrameSetting.setDdrInitAddrByLibBootrom(ddrFreeBaseAddr);
            }
            if (HiToolUtils.isDebugOn()) {
                println("ddrFree: " + ddrFreeSize);
                println("baseAddr: " + ddrFreeBaseAddr);
            }
            // 先获取临时空间的大小，保证整包数据恢复后不出现空间不够
            useCompress = getTempDivisionSize(ddrFreeSize);

            // getTempDivisionSize decides from the free DDR size whether compression is used, so
            // that an unpacked block cannot overflow the free space.
            runMakeZipThread(uimonitor, parts, useCompress);
        }
    }

    /**
     * Erases one NAND or SPI partition by byte range, working out the size of a last partition of
     * unknown length first, and reports the result on the monitor.
     */
    private boolean eraseForNandorSpi(SubMonitor subProgressMonitor, int partsSize, int index, PartitionItem part) throws IOException, ReceiveTimeOutException {
        boolean bRet = true;
        String partitionName = part.getName();
        FlashType flashType = part.getFlashType();
        long partStart = part.getStart();
        long partLength = part.getLength();
        long startSector = partStart / 512;

        // Only the last item may have length -1; getLastPartitionLen returns -1 when it cannot
        // compute the remaining size, and the erase then fails without sending a command.
        if (index == partsSize - 1 && partLength == -1) {
            // 最后一个分区是未知长度的分区，并且存储为nand或spi类型
            partLength = getLastPartitionLen(part, partStart, partLength, flashType, startSector);
            if (partLength == -1) {
                return false;
            }
        }
        // 擦除前再对SPIFLASH进行初始化
        if (FlashType.spi == flashType) {
            // The SPI flash is initialised on chip 0 again right before the erase, and the erase
            // is sent only if that succeeded.
            bRet = sendCommand(SFCommand.getInstance(ChipID.chip0));
        }
        if (bRet) {
            bRet = sendCommand(EraseCommand.erase(flashType, Long.toHexString(partStart), Long.toHexString(partLength)));
        }
        if (bRet) {
            infoln("Partition " + partitionName + " Erased successfully!");
            subProgressMonitor.worked(100);
            return bRet;
        } else {
            returnError("Failed to Erase " + partitionName + " Partition!");
            return false;
        }
    }

    /**
     * Gets the board ready before an erase or upload: either through the non-nude USB bootrom,
     * which also loads NAND or SPI block sizes, or through the inherited prepareToBurn.
     */
    private boolean startbootForNoneNude(IProgressMonitor uimonitor, List<PartitionItem> parts, ArrayList<FlashType> hasFlashTypes, TransferWay curTransferWay)
        throws IOException, ReceiveTimeOutException {
        PartitionItem fastboot = parts.get(0);
        FlashType bootFlashType = fastboot.getFlashType();
        TransferWay transferWay = getBurner().getBurnContext().getTransferWay();
        if (transferWay == TransferWay.USBNonNude) {
            boolean result = bootromByNonNude(uimonitor);
            if (!result) {
                return false;
            }
            // nand和spi需要通过bootrom获取blocksize
            if ((bootFlashType == FlashType.nand || bootFlashType == FlashType.spi)) {
                // Block sizes are loaded from chip 0 after the version info is read; if that read
                // fails, only the CA platform goes on, and it still loads the block sizes and logs
                // a warning.
                if (loadVersionInfo(burner.getBurnContext().getTransferWay())) {
                    loadBlockSizes(hasFlashTypes, ChipID.chip0, false);
                } else {
                    // 读取版本信息失败时，仅CA平台允许继续
                    if (burner.getBurnContext().getPlatformType() != PlatformType.CA) {
                        returnError("Failed to load version info!");
                        return false;
                    } else {
                        loadBlockSizes(hasFlashTypes, ChipID.chip0, false);
                        warningln("Warning: Failed to load version info!");
                    }
                }
            }
        } else {
            // prepareToBurn is called with the ERASE event type for upload as well as erase.
            boolean result = prepareToBurn(false, EventType.ERASE, hasFlashTypes);
            if (!result) {
                return false;
            }
        }
        return true;
    }

    /**
     * Linear search by identity; hasFlashTypes must not be null.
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
     * Counts the checked items; an empty list gives 0.
     */
    public int getSelectedPartCount(List<PartitionItem> parts) {
        int selectedPartCount = 0;
        for (PartitionItem partitionItem : parts) {
            if (partitionItem.isChecked()) {
                selectedPartCount++;
            }
        }
        return selectedPartCount;
    }

    /**
     * On the Hi3796CV300 CA series in the GUI, returns a new list whose first item is a copy of
     * the fastboot item with emmc0, emmc1 or emmc2 replaced by emmc, recording the original boot
     * area in the burn context; all other cases return the input list.
     */
    public List<PartitionItem> getCurEmmcFlashTypes(List<PartitionItem> PartitionItems) {
        // <param name="PartitionItems">原始文件列表</param>
        // <returns>处理后的文件列表</returns>
        if (FastbootView.isHi3796CV300_CA_N_Series() && !HiToolUtils.isCmdLine()) {
            List<PartitionItem> parts = new ArrayList<PartitionItem>();
            if (PartitionItems.size() > 0) {
                PartitionItem partitionItemOld = PartitionItems.get(0);
                // The fastboot item is copied so that its flash type can be collapsed without
                // changing the caller's item; changeFastbootFlash later restores the type on this
                // copy.
                PartitionItem partitionItemNew = new PartitionItem();
                partitionItemNew.setChipID(partitionItemOld.getChipID());
                partitionItemNew.setFile(partitionItemOld.getFile());
                partitionItemNew.setFileSystem(partitionItemOld.getFileSystem());
                partitionItemNew.setLength(partitionItemOld.getLength());
                partitionItemNew.setName(partitionItemOld.getName());
                partitionItemNew.setNewTempFile(partitionItemOld.getNewTempFile());
                partitionItemNew.setStart(partitionItemOld.getStart());
                partitionItemNew.setFlashType(partitionItemOld.getFlashType());
                partitionItemNew.setChecked(partitionItemOld.isChecked());
                parts.add(partitionItemNew);
                // emmc0, emmc1 and emmc2 map to USERBOOT, BOOTONE and BOOTTWO, a plain emmc item
                // records BOOT, and any other type leaves the boot type unchanged.
                FlashType flashType = partitionItemOld.getFlashType();
                if (flashType == FlashType.emmc0) {
                    partitionItemNew.setFlashType(FlashType.emmc);
                    getBurner().getBurnContext().setEmmcBootType(USERBOOT);
                } else if (flashType == FlashType.emmc1) {
                    partitionItemNew.setFlashType(FlashType.emmc);
                    getBurner().getBurnContext().setEmmcBootType(BOOTONE);
                } else if (flashType == FlashType.emmc2) {
                    partitionItemNew.setFlashType(FlashType.emmc);
                    getBurner().getBurnContext().setEmmcBootType(BOOTTWO);
                } else if (flashType == FlashType.emmc) {
                    getBurner().getBurnContext().setEmmcBootType(BOOT);
                }
            }
            // 其余分区的emmc类型统一设置为emmc
            for (int i = 1; i < PartitionItems.size(); i++) {
                // The remaining items are the caller's own objects, so any flash type whose name
                // starts with "emmc" is set to emmc on the caller's items too.
                PartitionItem partitionItem = PartitionItems.get(i);
                parts.add(partitionItem);
                FlashType flashType = partitionItem.getFlashType();
                if (flashType.toString().startsWith(FlashType.emmc.name())) {
                    parts.get(i).setFlashType(FlashType.emmc);
                }
            }
            return parts;
        }
        return PartitionItems;
    }

    // 根据记录的启动类型恢复fastboot分区的emmc类型
    private void changeFastbootFlash(List<PartitionItem> parts) {
        // Only on the same series and GUI condition as getCurEmmcFlashTypes, the boot-area type
        // recorded there is put back on the first item, and the context is then reset to BOOT.
        if (FastbootView.isHi3796CV300_CA_N_Series() && !HiToolUtils.isCmdLine()) {
            if (parts.size() > 0) {
                String bootType = burner.getBurnContext().getEmmcBootType();
                if (bootType.equalsIgnoreCase(USERBOOT)) {
                    parts.get(0).setFlashType(FlashType.emmc0);
                } else if (bootType.equalsIgnoreCase(BOOTONE)) {
                    parts.get(0).setFlashType(FlashType.emmc1);
                } else if (bootType.equalsIgnoreCase(BOOTTWO)) {
                    parts.get(0).setFlashType(FlashType.emmc2);
                }
                // Resetting to BOOT means a second call without a new getCurEmmcFlashTypes leaves
                // the first item's type as it is.
                burner.getBurnContext().setEmmcBootType(BOOT);

            }
            return;
        }
        return;
    }

    /**
     * Creates a new set of the inherited time loggers, which the boot, transfer, compression,
     * unpacking, sparse-file and CRC steps use during a burn.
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
