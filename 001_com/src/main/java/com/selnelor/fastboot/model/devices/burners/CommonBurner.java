/*
 * Burns, erases, uploads and builds images for a partition table whose first row is always a
 * fastboot row. The checkBefore and checkCreate methods validate transfer settings and rows. The
 * action methods then set up the event on the progress monitor and build a fresh
 * CommonBurnerWorker. They open the serial port, TFTP service or I2C channel that the transfer way
 * needs, and hand the rows to the worker. In UI mode the work runs in an Eclipse Job whose done
 * listener finishes the monitor and closes the transfer. In command-line mode commonBurn and erase
 * with a worker run on the calling thread and return a BurnStatus code. Address checks share
 * per-flash-type running end offsets held in fields, which checkOtherPart reseeds on each call.
 */
package com.selnelor.fastboot.model.devices.burners;

import com.selnelor.fastboot.Messages;
import com.selnelor.fastboot.commands.CrcCommand;
import com.selnelor.fastboot.commands.I2cCommand;
import com.selnelor.fastboot.model.BoardConfig;
import com.selnelor.fastboot.model.BurnContext;
import com.selnelor.fastboot.model.FileSystem;
import com.selnelor.fastboot.model.FlashType;
import com.selnelor.fastboot.model.PartitionItem;
import com.selnelor.fastboot.model.ProductLine;
import com.selnelor.fastboot.model.TransferWay;
import com.selnelor.fastboot.model.cmdline.BurnStatus;
import com.selnelor.fastboot.model.define.IErasable;
import com.selnelor.fastboot.model.define.IFastbootProgressMonitor;
import com.selnelor.fastboot.model.define.IUploadable;
import com.selnelor.fastboot.model.devices.ICommonBurner;
import com.selnelor.fastboot.model.devices.IDeviceSetting;
import com.selnelor.fastboot.model.devices.ITab;
import com.selnelor.fastboot.model.devices.unknown.UnknownDevice;
import com.selnelor.fastboot.model.event.EventType;
import com.selnelor.fastboot.model.event.FastbootEvent;
import com.selnelor.fastboot.model.monitor.CmdMonitor;
import com.selnelor.fastboot.model.receive.ReceiveTimeOutException;
import com.selnelor.fastboot.packagers.hipro.EmmcHiproPackager;
import com.selnelor.fastboot.packagers.hipro.HiproPackager;
import com.selnelor.fastboot.packagers.nand.FlashOption;
import com.selnelor.fastboot.packagers.nand.NandImageDialog;
import com.selnelor.fastboot.packagers.nand.ip.NandIPCommon;
import com.selnelor.fastboot.serial.workers.CallLibBootromWorker;
import com.selnelor.fastboot.serial.workers.CommonBurnerWorker;
import com.selnelor.fastboot.serial.workers.SerialPort;
import com.selnelor.fastboot.ui.burners.tabs.CommonTab;
import com.selnelor.fastboot.ui.dialog.SelectNandImageDialog;
import com.selnelor.fastboot.utilitily.HiToolUtils;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.obvelin.tftp.hitool.TFTPService;

/**
 * Extends EmmcBurner to a table that can mix SPI, NAND, eMMC and other flash types. The table is
 * burned, erased or uploaded over the transfer way held in the burn context, or turned into NAND,
 * eMMC or USB package images.
 */
public class CommonBurner extends EmmcBurner implements ICommonBurner, IErasable, IUploadable {

    /**
     * Output folder picked the last time a NAND image was made, used to preset the next folder
     * dialog; kept per instance only.
     */
    private String saveNandImgPath;

    /**
     * Running end offset of the last checked row on each flash type, advanced by
     * checkAddressOverlap; checkOtherPart reseeds them from the fastboot row on every call, so
     * values from an earlier check never carry over.
     */
    private long spiTotalLen = 0;
    private long nandTotalLen = 0;
    private long emmcTotalLen = 0;
    /**
     * Set by initUart from the board config on each transfer setup; being static, it is shared by
     * all burner instances and reflects the latest setup. When true, initUart opens no local
     * serial port.
     */
    public static boolean isSocketTransfer;

    /**
     * The inherited children are replaced by one fastboot row with no file system; checkTable and
     * checkOtherPart rely on that row sitting at index 0.
     */
    public CommonBurner(BurnContext burnContext) {
        super(burnContext);
        getChildren().clear();
        PartitionItem fastboot = new PartitionItem();
        fastboot.setName("fastboot");
        fastboot.setFileSystem(FileSystem.none);
        getChildren().add(fastboot);
    }

    /**
     * Burns the table with the given worker and returns a BurnStatus error code. In UI mode the
     * burn is only scheduled as a job, and the job records the outcome on the event. In
     * command-line mode the burn runs here on a CmdMonitor and the call blocks until it ends.
     */
    public int commonBurn(IFastbootProgressMonitor fastbootMonitor, CommonBurnerWorker worker) {
        boolean result = false;
        // One-element array so burnByTransferWay can write a specific error code into it; it
        // starts at 0 and keeps whatever the worker stores.
        int[] errorCode = new int[1];
        try {
            FastbootEvent event = fastbootMonitor.getEvent();
            // startBurnJob must come before closeBurnJobThread, because the latter attaches the
            // done listener and schedules the job that the former built.
            if (!HiToolUtils.isCmdLine()) {
                Job fastbootJob = startBurnJob(fastbootMonitor, worker);
                closeBurnJobThread(fastbootMonitor, fastbootJob);
            } else {
                // CmdLine
                if (!initFastbootMonitor(fastbootMonitor, EventType.BURN))
                    return BurnStatus.NULL_POINTER_ERROR.getErrorCode();

                // Opens the serial port, TFTP service and I2C channel on the worker passed in, as
                // the transfer way needs; any failure returns INIT_TRANSFER_WAY_FAILED before a
                // partition is touched.
                boolean initResult = initTransferway(fastbootMonitor, getBurnContext(), worker);
                if (!initResult)
                    return BurnStatus.INIT_TRANSFER_WAY_FAILED.getErrorCode();
                
                CmdMonitor cmdMonitor = new CmdMonitor();
                // The count of selected rows goes to burnByTransferWay together with errorCode,
                // and the burn runs on the current thread.
                int selectedPartCount = worker.getSelectedPartCount(children);
                result = worker.burnByTransferWay(cmdMonitor,children,selectedPartCount,errorCode);
                event.setSuccess(result);
            }
        } catch (IOException e) {
        } catch (ReceiveTimeOutException e) {
        } catch (Throwable e) {
            // Only unexpected throwables put their message on the event; IOException and
            // ReceiveTimeOutException leave it unchanged, and an exception thrown before result is
            // assigned leaves it false.
            fastbootMonitor.getEvent().setMessage(e.getMessage());
        } finally {
            // A failed burn for which the worker set no specific code still returns a failure:
            // result false with errorCode[0] equal to the SUCCESS code becomes
            // BURN_PARTITION_FAILED, while a code the worker already wrote is kept.
            if(!result && errorCode[0] == BurnStatus.SUCCESS.getErrorCode()) {
                errorCode[0] = BurnStatus.BURN_PARTITION_FAILED.getErrorCode();
            }
            // Runs even when the burn fails, so serial output received so far is still written to
            // a file. In UI mode the burn job does this when it ends.
            if (HiToolUtils.isCmdLine()) {
                worker.createFileForRecvSerial();
                // In UI mode the transfer is closed by closeBurnJobThread's done listener instead.
                closeByTrans();
            }
            if(HiToolUtils.isCmdLine() && fastbootMonitor != null) {
                fastbootMonitor.finish();
            }
        }
        return errorCode[0];
    }

    /**
     * UI entry for burning: sets up the monitor event and the transfer way on a fresh worker, then
     * hands both to commonBurn. Returns without a result when the monitor is null or a transfer
     * setup step fails; those steps write their own failure messages.
     */
    @Override
    public void burn(IFastbootProgressMonitor fastbootMonitor) {
        if (!initFastbootMonitor(fastbootMonitor, EventType.BURN))
            return;

        BurnContext context = getBurnContext();
        // Each getBurnerWorker call makes a new worker, so this is the instance whose ports get
        // opened and which the burn job later closes.
        CommonBurnerWorker worker = getBurnerWorker();

        boolean initResult = initTransferway(fastbootMonitor, context, worker);
        if (!initResult)
            return;

        commonBurn(fastbootMonitor, worker);
    }

    /**
     * Erases on the current thread with the caller's worker and a CmdMonitor, returning a
     * BurnStatus code. For an UnknownDevice setting it first opens the serial-port server socket
     * when configured. It also opens the local serial port when the transfer way needs one and the
     * device does not burn through the lib bootrom. Other device settings go straight to the
     * erase.
     */
    @Override
    public int erase(IFastbootProgressMonitor fastbootMonitor, CommonBurnerWorker worker) {
        if(fastbootMonitor == null) {
            return BurnStatus.NULL_POINTER_ERROR.getErrorCode();
        }
        
        boolean result = false;
        // Nothing in this method writes into the array, so only the finally block can change it
        // from 0.
        int[] errorCode = new int[1];
        try {
            FastbootEvent event = fastbootMonitor.getEvent();
            BurnContext context = getBurnContext();
            worker.setProgressMonitor(fastbootMonitor);
            IDeviceSetting deviceSetting = getBurnContext().getDeviceSetting();
            if(deviceSetting instanceof UnknownDevice){
                if(!openSocket())
                    return BurnStatus.OPEN_SOCKET_ERROR.getErrorCode();
                if (isOpenSerailPort(getBurnContext().getTransferWay()) && !((UnknownDevice) getBurnContext().getDeviceSetting()).isSupportBurnByLibBootrom()) {
                    if (fastbootMonitor != null) {
                        SerialPort serialPort = openSerailPort(fastbootMonitor, worker, context.getLocalConfig().getComPort());
                        if (serialPort == null)
                            return BurnStatus.INIT_TRANSFER_WAY_FAILED.getErrorCode();
                    }
                }
                
            }
            CmdMonitor cmdMonitor = new CmdMonitor();
            // worker.erase receives children, the whole table, checked or not; the worker decides
            // which rows to act on.
            result = worker.erase(cmdMonitor,children);
            event.setSuccess(result);
        } catch (IOException e) {
        } catch (ReceiveTimeOutException e) {
        } catch (Throwable e) {
            fastbootMonitor.getEvent().setMessage(e.getMessage());
        } finally {
            // A failed erase whose code still equals the SUCCESS code returns
            // ERASE_PARTITION_FAILED instead.
            if(!result && errorCode[0] == BurnStatus.SUCCESS.getErrorCode()) {
                errorCode[0] = BurnStatus.ERASE_PARTITION_FAILED.getErrorCode();
            }
            // The transfer is closed here in both modes, since no job exists to do it later.
            closeByTrans();
            if(HiToolUtils.isCmdLine() && fastbootMonitor != null) {
                fastbootMonitor.finish();
            }
        }
        return errorCode[0];
    }
    
    /**
     * UI erase: begins the monitor, builds a fresh worker and schedules an erase job. The job
     * closes the worker, and its done listener finishes the monitor and closes the transfer.
     * Unlike burn and upload, no transfer setup happens here.
     */
    @Override
    public void erase(IFastbootProgressMonitor fastbootMonitor) {
        if (!initFastbootMonitor(fastbootMonitor, EventType.ERASE) || fastbootMonitor == null)
            return;

        fastbootMonitor.begin();
        CommonBurnerWorker worker = getBurnerWorker();

        Job fastbootJob = startEarseJob(fastbootMonitor, worker);

        closeEraseJob(fastbootMonitor, worker, fastbootJob);

    }

    /**
     * Same sequence as the UI erase, but the job calls worker.eraseAll on children.
     */
    @Override
    public void eraseAll(IFastbootProgressMonitor fastbootMonitor) {
        if (!initFastbootMonitor(fastbootMonitor, EventType.ERASE) || fastbootMonitor == null)
            return;

        fastbootMonitor.begin();
        CommonBurnerWorker worker = getBurnerWorker();

        Job fastbootJob = startEraseAllJob(fastbootMonitor, worker);

        closeEraseAllJob(fastbootMonitor, worker, fastbootJob);

    }

    /**
     * Sets up the transfer way, including the TFTP service when the worker needs network, then
     * schedules an upload job; the job's done listener shuts TFTP down and closes the transfer.
     */
    @Override
    public void upload(IFastbootProgressMonitor fastbootMonitor) {
        if (!initFastbootMonitor(fastbootMonitor, EventType.UPLOAD))
            return;

        BurnContext context = getBurnContext();
        CommonBurnerWorker worker = getBurnerWorker();
        boolean initResult = initTransferway(fastbootMonitor, context, worker);
        if (!initResult)
            return;

        Job job = startUploadJob(fastbootMonitor, worker);

        closeUploadThread(fastbootMonitor, job);
    }

    /**
     * Picks the image kind from the table. When FlashType.isOnlyEmmc reports eMMC only, an eMMC
     * burn image is written to a file the user picks; any other table goes through the NAND image
     * dialogs. The monitor is bound to a fresh worker before either path.
     */
    @Override
    public void createImage(final IFastbootProgressMonitor fastbootMonitor) {
        if (!initFastbootMonitor(fastbootMonitor, EventType.CREATE_IMAGE))
            return;

        CommonBurnerWorker worker = getBurnerWorker();
        worker.setProgressMonitor(fastbootMonitor);

        FastbootEvent event = fastbootMonitor.getEvent();

        List<PartitionItem> parts = getChildren();
        boolean onlySelectEmmc = FlashType.isOnlyEmmc(parts, FlashType.emmc);
        if (onlySelectEmmc) {
            makeEmmcBurnImage(fastbootMonitor, worker, event);
        } else {
            createNandImage(fastbootMonitor, parts);
        }
    }

    /**
     * Packs parts into a USB package at outputPath inside a user job; setUser(true) marks it
     * user-initiated for Eclipse progress reporting. A packager result of 0 means success and
     * OK_STATUS. -1 sets the canceled message and returns CANCEL_STATUS. Any other value is a
     * failure without a message, also returned as CANCEL_STATUS. The monitor is finished on each
     * of the three paths.
     */
    @Override
    public void createHiProImage(final IFastbootProgressMonitor fastbootMonitor, final String outputPath,
            final List<PartitionItem> parts) {
        if (!initFastbootMonitor(fastbootMonitor, EventType.CREATE_USB_PACKAGE))
            return;

        final CommonBurnerWorker worker = getBurnerWorker();
        worker.setProgressMonitor(fastbootMonitor);
        Job job = new Job("Create USB package") {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                // Ten units of work, all handed on to the packager through SubMonitor.convert.
                monitor.beginTask("Create USB package", 10);
                int result = 0;
                // eMMC-only selections use EmmcHiproPackager on this worker's burner; any other
                // mix uses HiproPackager on the burner of a second fresh worker.
                if (FlashType.isOnlySelectCurFlashType(parts, FlashType.emmc)) {
                    EmmcHiproPackager packager = new EmmcHiproPackager(worker.getBurner());
                    packager.setPartitionItems(parts);
                    result = packager.doPackage(SubMonitor.convert(monitor, "", 10), outputPath);
                } else {
                    HiproPackager packager = new HiproPackager(getBurnerWorker().getBurner());
                    packager.setPartitionItems(parts);
                    result = packager.doPackage(SubMonitor.convert(monitor, "", 10), outputPath);
                }
                if (result == 0) {
                    fastbootMonitor.getEvent().setSuccess(true);
                    monitor.done();
                    fastbootMonitor.finish();
                    return Status.OK_STATUS;
                } else if (result == -1) {
                    fastbootMonitor.getEvent().setSuccess(false);
                    fastbootMonitor.getEvent().setMessage(Messages.BurnComposite_Usb_Pack_Canceled);
                    monitor.done();
                    fastbootMonitor.finish();
                    return Status.CANCEL_STATUS;
                } else {
                    fastbootMonitor.getEvent().setSuccess(false);
                    monitor.done();
                    fastbootMonitor.finish();
                    return Status.CANCEL_STATUS;
                }
            }
        };
        job.setUser(true);
        job.schedule();
    }

    /**
     * Returns a new worker bound to this burner on every call; nothing is cached, so the progress
     * monitor and open ports belong to whichever instance a caller holds.
     */
    @Override
    public CommonBurnerWorker getBurnerWorker() {
        return new CommonBurnerWorker(this);
    }

    @Override
    public ITab getTab() {
        return new CommonTab();
    }

    /**
     * Checks in order the transfer way, the table for BURN and, in UI mode only, rows with no file
     * selected; the first failure is returned. A failure of the last check is reported as
     * CANCEL_STATUS rather than its own status.
     */
    @Override
    public IStatus checkBeforeBurn() {
        IStatus result = checkTransferWay();
        if (!isOK(result)) {
            return result;
        }

        result = checkTable(EventType.BURN);
        if (!isOK(result)) {
            return result;
        }

        if(!HiToolUtils.isCmdLine()) {
            if (!isOK(checkHasSelectNullFile()))
                return Status.CANCEL_STATUS;
        }
       
        return Status.OK_STATUS;
    }

    /**
     * Only when the board config asks for a socket and the product line is PRODUCTLINE.BVT does
     * this start the serial-port server at the configured IP and port and return that outcome.
     * Every other case returns true with nothing opened.
     */
    private boolean openSocket(){
        BoardConfig boardConfig = getBurnContext().getBoardConfig();
        boolean isOpenSocket = boardConfig.isSocket();
        if(isOpenSocket && ProductLine.PRODUCTLINE.BVT == HiToolUtils.getProductLine() ){
            return CallLibBootromWorker.createSerialPortServer(boardConfig.getSerialServerIp(), boardConfig.getSerialServerPort());
        }
        return true;
    }

    /**
     * Uses EmmcBurner's checkBeforeBurn through super, not this class's transfer-way checks, then
     * checks the table for ERASE, for which checkOtherPart skips the file checks.
     */
    @Override
    public IStatus checkBeforeErase() {
        IStatus check = super.checkBeforeBurn();
        if (!isOK(check)) {
            return check;
        }

        check = checkTable(EventType.ERASE);
        if (!isOK(check)) {
            return check;
        }

        return Status.OK_STATUS;
    }

    /**
     * Checks serial port and network config whatever the transfer way. It then rejects I2C and USB
     * ways with a message naming the bus, and checks the table for UPLOAD. Returns null, not
     * Status.OK_STATUS, once every check passes.
     */
    @Override
    public IStatus checkBeforeUpload() {
        IStatus validLocalConfig = validSerialPort();
        if (!isOK(validLocalConfig)) {
            return validLocalConfig;
        }

        IStatus check = validNetConfig();
        if (!isOK(check)) {
            return check;
        }

        TransferWay transferWay = getBurnContext().getTransferWay();
        // UsbAndSerial counts as USB here even though it also uses a serial port.
        boolean isI2C = transferWay == TransferWay.Usb2I2c || transferWay == TransferWay.I2CBootrom;
        boolean isUsb = transferWay == TransferWay.USBBootrom || transferWay == TransferWay.USBNonNude || transferWay == TransferWay.UsbAndSerial;
        if (isI2C) {
            return error(NLS.bind(Messages.AddressComposite_Current_Chip_NotSupport_Upload, "I2C"));
        }
        if (isUsb) {
            return error(NLS.bind(Messages.AddressComposite_Current_Chip_NotSupport_Upload, "USB"));
        }

        check = checkTable(EventType.UPLOAD);
        if (!isOK(check)) {
            return check;
        }

        return null;
    }

    /**
     * Validation for createImage. An empty table returns null. Checked SPI rows are rejected, and
     * checked NAND rows need a file that exists and is not a directory. eMMC and NAND rows
     * together are rejected, counting every row whether checked or not. Row numbers in messages
     * are index plus 1, so the fastboot row is row 1.
     */
    @Override
    public IStatus checkCreateImage() {
        List<PartitionItem> parts = getChildren();
        if (parts.isEmpty()) {
            return null;
        } 
        
        IStatus result = checkTable(EventType.BURN);
        if (!isOK(result)) {
            return result;
        }

        for (int i = 0; i < parts.size(); i++) {
            PartitionItem partition = children.get(i);
            if (partition.isChecked()) {
                FlashType flashType = partition.getFlashType();
                File file = partition.getFile();
                if (flashType == FlashType.spi) {
                    highLight(partition);
                    return error(NLS.bind(Messages.PartitionBurner_msg_invalid_flash_type, (i + 1)));
                } else if (flashType == FlashType.nand) {
                    if (file == null) {
                        highLight(partition);
                        return error(NLS.bind(Messages.AbstractBurner_msg_file_path_does_not_select_in_row_, (i + 1)));
                    } else if (!file.exists()) {
                        highLight(partition);
                        return error(NLS.bind(Messages.AbstractBurner_msg_file_does_not_exist_in_row_, (i + 1)));
                    } else if (file.isDirectory()) {
                        highLight(partition);
                        return error(NLS.bind(Messages.AbstractBurner_msg_the_file_can_not_be_a_directory, (i + 1)));
                    }
                }
            }
        }

        // Collects each flash type once, from all rows regardless of checked state.
        ArrayList<FlashType> hasFlashTypes = new ArrayList<FlashType>();
        for (PartitionItem partitionItem : parts) {
            FlashType flashType = partitionItem.getFlashType();
            if (!hasFlashTypes.contains(flashType)) {
                hasFlashTypes.add(flashType);
            }
        }
        if (hasFlashTypes.contains(FlashType.emmc) && hasFlashTypes.contains(FlashType.nand)) {
            return error(Messages.CommonComposite_Check_Burn_Image_NotSupport_Mixed);
        }
        return Status.OK_STATUS;
    }

    /**
     * Same shape as checkCreateImage but SPI rows are allowed. The mix rule rejects eMMC together
     * with NAND or SPI: rows eMMC, eMMC pass, while rows eMMC, SPI fail even when the SPI row is
     * unchecked.
     */
    @Override
    public IStatus checkCreateHiproImage() {
        List<PartitionItem> parts = getChildren();
        if (parts.isEmpty()) {
            return null;
        }

        IStatus result = checkTable(EventType.BURN);
        if (!isOK(result)) {
            return result;
        }

        for (int i = 0; i < parts.size(); i++) {
            PartitionItem partition = children.get(i);
            if (partition.isChecked()) {
                FlashType flashType = partition.getFlashType();
                File file = partition.getFile();
                if (flashType == FlashType.nand) {
                    if (file == null) {
                        highLight(partition);
                        return error(NLS.bind(Messages.AbstractBurner_msg_file_path_does_not_select_in_row_, (i + 1)));
                    } else if (!file.exists()) {
                        highLight(partition);
                        return error(NLS.bind(Messages.AbstractBurner_msg_file_does_not_exist_in_row_, (i + 1)));
                    } else if (file.isDirectory()) {
                        highLight(partition);
                        return error(NLS.bind(Messages.AbstractBurner_msg_the_file_can_not_be_a_directory, (i + 1)));
                    }
                }
            }
        }

        ArrayList<FlashType> hasFlashTypes = new ArrayList<FlashType>();
        for (PartitionItem partitionItem : parts) {
            FlashType flashType = partitionItem.getFlashType();
            if (!hasFlashTypes.contains(flashType)) {
                hasFlashTypes.add(flashType);
            }
        }
        if (hasFlashTypes.contains(FlashType.emmc)
                && (hasFlashTypes.contains(FlashType.nand) || hasFlashTypes.contains(FlashType.spi))) {
            return error(Messages.CommonComposite_Check_Burn_Image_NotSupport_Mixed);
        }
        return Status.OK_STATUS;
    }

    /**
     * Runs the selection check, then the fastboot row check, then the other rows, stopping at the
     * first failure. parts.get(0) is reached only after checkPartSelect found a checked row, so
     * the list is never empty there. The fastboot row is highlighted only in UI mode.
     */
    @Override
    protected IStatus checkTable(EventType event) {
        List<PartitionItem> parts = getChildren();
        IStatus check = checkPartSelect(parts);
        if (!isOK(check)) {
            return check;
        }
        check = checkFastbootPart(parts.get(0), event);
        if (!isOK(check)) {
            if(!HiToolUtils.isCmdLine()) {
                getBurnContext().getUIAdapter().highLight(parts.get(0));
            }
            return check;
        }
        check = checkOtherPart(parts, event);
        if (!isOK(check)) {
            return check;
        }
        return Status.OK_STATUS;
    }

    /**
     * Validates every checked row after the fastboot row. The order is flash type and file system,
     * start and length, overlap, a nonzero length (SSD excepted), ascending addresses per flash
     * type, then the file checks for the event. The fastboot row seeds the running end of its own
     * flash type with its length, so it is treated as occupying offset 0 up to that length.
     */
    @Override
    protected IStatus checkOtherPart(List<PartitionItem> parts, EventType event) {
        
        // The allowed flash types and file systems depend on this burner, through
        // FlashType.getFlashTypes and FileSystem.getFileSystems.
        FlashType[] flashTypes = FlashType.getFlashTypes(this);
        FileSystem[] fileSystems = FileSystem.getFileSystems(this);
        long start;
        long length;
        long spiLastAddress = 0;
        long nandLastAddress = 0;
        long emmcLastAddress = 0;

        IStatus result = Status.OK_STATUS;

        PartitionItem fastboot = parts.get(0);
        // Reset here because checkAddressOverlap accumulates into these fields row by row.
        spiTotalLen = 0;
        nandTotalLen = 0;
        emmcTotalLen = 0;

        long fastbootPartLen = (long) fastboot.getLength();
        if (FlashType.spi == fastboot.getFlashType()) {
            spiTotalLen = fastbootPartLen;
        } else if (FlashType.nand == fastboot.getFlashType()) {
            nandTotalLen = fastbootPartLen;
        } else if (FlashType.emmc == fastboot.getFlashType()) {
            emmcTotalLen = fastbootPartLen;
        }
        
        // Starts at index 1; index 0, the fastboot row, was already handled by checkFastbootPart.
        for (int partIndex = 1; partIndex < parts.size(); partIndex++) {
            PartitionItem part = parts.get(partIndex);

            if (part.isChecked()) {
                result = checkFlashAndFileSystem(partIndex, flashTypes, fileSystems, part);
                if (result != Status.OK_STATUS) {
                    return result;
                }
                result = checkStartAddressAndLen(part, parts.size(), partIndex);
                if (result != Status.OK_STATUS) {
                    return result;
                }
                result = checkAddressOverlap(partIndex, part);
                if (result != Status.OK_STATUS) {
                    return result;
                }

                start = part.getStart();
                length = part.getLength();
                if (0 == length && part.getFlashType() != FlashType.ssd) {
                    highLight(part);
                    return error(NLS.bind(Messages.AbstractBurner_msg_the_partition_length_must_be_nonzero_in_row_,
                            partIndex + 1));
                } else {
                    if (FlashType.spi == part.getFlashType()) {
                        if (start < spiLastAddress) {
                            highLight(part);
                            return error(NLS
                                    .bind(Messages.AbstractBurner_messgae_the_partition_address_must_be_greater_than_the_used_size_in_row_,
                                            partIndex + 1));
                        }
                        // A second ordering check local to this call: a row must start at or after
                        // the end of the previous row of its flash type, and a length of -1 adds
                        // nothing. Example: an SPI row at 0x100000 with length -1 leaves
                        // spiLastAddress at 0x100000, so the next SPI row may start there.
                        spiLastAddress = start + (part.getLength() == -1 ? 0 : part.getLength());
                    } else if (FlashType.nand == part.getFlashType()) {
                        if (start < nandLastAddress) {
                            highLight(part);
                            return error(NLS
                                    .bind(Messages.AbstractBurner_messgae_the_partition_address_must_be_greater_than_the_used_size_in_row_,
                                            partIndex + 1));
                        }
                        nandLastAddress = start + (part.getLength() == -1 ? 0 : part.getLength());
                    } else if (FlashType.emmc == part.getFlashType()) {
                        if (start < emmcLastAddress) {
                            highLight(part);
                            return error(NLS
                                    .bind(Messages.AbstractBurner_messgae_the_partition_address_must_be_greater_than_the_used_size_in_row_,
                                            partIndex + 1));
                        }
                        emmcLastAddress = start + (part.getLength() == -1 ? 0 : part.getLength());
                    }
                    if (part.isChecked()) {
                        File file = part.getFile();
                        // BURN runs checkBurn and then falls through to the start/length and
                        // network file name checks. UPLOAD runs only checkUpload before moving to
                        // the next row, and ERASE skips the file checks entirely. Any other event
                        // still reaches checkStartAndLen and checkNetFileNameLen, with result
                        // holding the earlier OK.
                        if (EventType.BURN == event) {
                            result = checkBurn(parts.size(), partIndex, part, file);
                        } else if (EventType.UPLOAD == event) {
                            result = checkUpload(parts.size(), partIndex, part, file);
                            if (result != Status.OK_STATUS) {
                                return result;
                            }
                            continue;
                        } else if (EventType.ERASE == event) {
                            continue;
                        }

                        if (result != Status.OK_STATUS) {
                            return result;
                        }

                        result = checkStartAndLen(part, partIndex, parts.size());
                        if (result != Status.OK_STATUS) {
                            return result;
                        }
                        result = checkNetFileNameLen(partIndex, file);
                        if (result != Status.OK_STATUS) {
                            return result;
                        }
                    }
                }
            }
        }
        return Status.OK_STATUS;
    }

    /**
     * Returns false for a null monitor. Otherwise it resets the event for the given type and binds
     * the monitor to the worker field inherited by this burner, not to a worker made by
     * getBurnerWorker.
     */
    private boolean initFastbootMonitor(IFastbootProgressMonitor fastbootMonitor, EventType evenType) {
        if (fastbootMonitor == null)
            return false;

        fastbootMonitor.getEvent().init(evenType);
        worker.setProgressMonitor(fastbootMonitor);
        return true;
    }

    /**
     * Builds the UI burn job without scheduling it and opens its progress dialog. The job records
     * success on the event; any Throwable cancels the monitor, stores the message and returns
     * CANCEL_STATUS. The finally block saves the received serial output and closes the worker
     * whether the burn succeeds or throws.
     */
    private Job startBurnJob(final IFastbootProgressMonitor fastbootMonitor, final CommonBurnerWorker worker) {
        final FastbootEvent event = fastbootMonitor.getEvent();
        Job fastbootJob = new Job("Burn By Partition") {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                try {
                    boolean partBurn = worker.burn(monitor, children);
                    event.setSuccess(partBurn);
                } catch (Throwable e) {
                    monitor.setCanceled(true);
                    fastbootMonitor.getEvent().setMessage(e.getMessage());
                    return Status.CANCEL_STATUS;
                } finally {
                    worker.createFileForRecvSerial();
                    worker.close();
                }
                return Status.OK_STATUS;
            }
        };
        showProgressDialog(fastbootJob);
        return fastbootJob;
    }

    /**
     * Adds the done listener before scheduling, so it is in place when the job ends. On done it
     * finishes the monitor, stops the TFTP service on a separate thread so the listener does not
     * wait for it, and closes the transfer.
     */
    private void closeBurnJobThread(final IFastbootProgressMonitor fastbootMonitor, Job fastbootJob) {
        fastbootJob.addJobChangeListener(new JobChangeAdapter() {
            @Override
            public void done(IJobChangeEvent event) {
                fastbootMonitor.finish();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        TFTPService.TFTPSERVICE.stop();
                    }
                }).start();
                closeByTrans();
            }
        });
        fastbootJob.schedule();
    }
    

    /**
     * Erase job on getChildren(), with the same error handling as the burn job but without saving
     * serial output; scheduling is left to closeEraseJob.
     */
    private Job startEarseJob(final IFastbootProgressMonitor fastbootMonitor, final CommonBurnerWorker worker) {
        Job fastbootJob = new Job("Erase By Partition") {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                try {
                    boolean erase = worker.erase(monitor,getChildren());
                    fastbootMonitor.getEvent().setSuccess(erase);
                } catch (Throwable e) {
                    monitor.setCanceled(true);
                    fastbootMonitor.getEvent().setMessage(e.getMessage());
                    return Status.CANCEL_STATUS;
                } finally {
                    worker.close();
                }
                return Status.OK_STATUS;
            }
        };
        return fastbootJob;
    }

    /**
     * Opens the progress dialog, attaches the listener that finishes the monitor and closes the
     * transfer, then schedules the job.
     */
    private void closeEraseJob(final IFastbootProgressMonitor fastbootMonitor, final CommonBurnerWorker worker, Job fastbootJob) {
        showProgressDialog(fastbootJob);
        fastbootJob.addJobChangeListener(new JobChangeAdapter() {
            @Override
            public void done(IJobChangeEvent event) {
                fastbootMonitor.finish();
                closeByTrans();
            }
        });
        fastbootJob.schedule();
    }

    /**
     * Registers this burner on the event before building the upload job, which reports success on
     * the event and closes the worker on every path.
     */
    private Job startUploadJob(final IFastbootProgressMonitor fastbootMonitor, final CommonBurnerWorker worker) {
        final FastbootEvent event = fastbootMonitor.getEvent();
        event.setBurner(this);
        Job job = new Job("Upload By Partition") {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                try {
                    boolean upload = worker.upload(monitor, getChildren());
                    event.setSuccess(upload);
                } catch (Throwable e) {
                    monitor.setCanceled(true);
                    fastbootMonitor.getEvent().setMessage(e.getMessage());
                    return Status.CANCEL_STATUS;
                } finally {
                    worker.close();
                }
                return Status.OK_STATUS;
            }
        };
        return job;
    }

    /**
     * On done, shuts the TFTP service down through shutDownTFTP with the monitor and closes the
     * transfer.
     */
    private void closeUploadThread(final IFastbootProgressMonitor fastbootMonitor, Job job) {
        showProgressDialog(job);
        job.addJobChangeListener(new JobChangeAdapter() {
            @Override
            public void done(IJobChangeEvent event) {
                shutDownTFTP(fastbootMonitor);
                closeByTrans();
            }
        });
        job.schedule();
    }

    /**
     * Sets up UART, then network, then the I2C bootrom channel; the first step that fails stops
     * the chain and returns false.
     */
    private boolean initTransferway(IFastbootProgressMonitor fastbootMonitor, BurnContext context, CommonBurnerWorker worker) {
        boolean initUart = initUart(fastbootMonitor, context, worker);
        if(!initUart)
            return false;
        boolean initNetWork = initNetWork(fastbootMonitor, context, worker);
        if(!initNetWork)
            return false;
        boolean initI2CBootrom = initI2CBootrom(fastbootMonitor, context, worker);
        if(!initI2CBootrom)
            return false;
        return true;
    }

    /**
     * Only the I2CBootrom way opens an I2C channel. The value 52 passed to
     * I2cOpenChannelForBootrom is the same one logged as the device address, and the logged bit
     * rate comes from I2cCommand.getBaudRate. Other ways return true untouched.
     */
    private boolean initI2CBootrom(IFastbootProgressMonitor fastbootMonitor, BurnContext context, CommonBurnerWorker worker) {
        if (context.getTransferWay() == TransferWay.I2CBootrom) {
            if (!I2cCommand.I2cOpenChannelForBootrom(52, fastbootMonitor)) {
                worker.infoln("I2C channels open failed");
                return false;
            } else {
                worker.infoln("\nI2C channels open success, the bit rate is " + I2cCommand.getBaudRate()
                        + ", device address is " + 52);
            }
        }
        return true;
    }

    /**
     * A serial port is needed unless the transfer way is an I2C, USB bootrom, USBNonNude or JTAG
     * way, or the device burns through the lib bootrom. When needed, the local port is opened only
     * with socket transfer off; with it on, nothing is opened and the result is true. When not
     * needed, the monitor is begun here instead.
     */
    private boolean initUart(IFastbootProgressMonitor fastbootMonitor, BurnContext context, CommonBurnerWorker worker) {
        TransferWay transferWay = getCurTransferWay();
        boolean needOpenSerial = transferWay != TransferWay.Usb2I2c && transferWay != TransferWay.I2CBootrom
                && transferWay != TransferWay.USBBootrom && transferWay != TransferWay.USBNonNude && transferWay != TransferWay.JTAG
                && transferWay != TransferWay.JTAGAndNet && transferWay != TransferWay.JTAGAndSerial && !((UnknownDevice) getBurnContext().getDeviceSetting()).isSupportBurnByLibBootrom();
        isSocketTransfer = context.getBoardConfig().isSocket();
        if (needOpenSerial) {
            if(!isSocketTransfer){
                SerialPort serialPort = openSerailPort(fastbootMonitor, worker, context.getLocalConfig().getComPort());
                if (serialPort == null) {
                    worker.infoln("Open serail port failed");
                    return false;
                }
            }

        } else {
            if (fastbootMonitor != null)
                fastbootMonitor.begin();
        }
        return true;
    }

    /**
     * Acts only when the worker needs network for the transfer way. It checks that the TFTP port
     * is free and, if so, starts TFTP on the wildcard address serving the folder of the first
     * checked row's file. Outcomes: port free and started returns true. Port free but not started
     * warns and returns false. Port busy warns and returns true with tftpOccupied set.
     */
    private boolean initNetWork(IFastbootProgressMonitor fastbootMonitor, BurnContext context, CommonBurnerWorker worker) {
        if (worker.isNeedSetupNet(getCurTransferWay())) {
            boolean start = false;
            InetAddress address = null;
            boolean portCheck = false;
            try {
                address = InetAddress.getByName("0.0.0.0");
            } catch (UnknownHostException e) {
            }
            int port = CrcCommand.getTFTPPort();
            try {
                // A SocketException marks TFTP as occupied and calls handleTftpStartFailed;
                // whether the method then returns false still depends on portCheck, because the
                // finally block decides.
                portCheck = TFTPService.TFTPSERVICE.checkPort(HiToolUtils.getPortCmd(),port);
                if(portCheck)
                    start = TFTPService.TFTPSERVICE.start(getParentFile(), address, port);
                else
                    fastbootMonitor.warnln(Messages.PartitionBurner_msg_start_Tftp_server_on_port_69_is_used);
                getTftpPreferenceValue();
                context.setTftpOccupied(!start);
            } catch (SocketException e) {
                context.setTftpOccupied(true);
                handleTftpStartFailed();
            } finally {
                // The return in this finally block settles the result for both the normal and the
                // SocketException path.
                if (!start && portCheck) {
                    fastbootMonitor.warnln(Messages.PartitionBurner_msg_start_Tftp_server_start);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Folder served by TFTP: the parent of the file of the first checked row that has one, or null
     * when the table is empty or null, or when no checked row has a file.
     */
    private File getParentFile() {
        if (children != null && !children.isEmpty()) {
            for (PartitionItem partition : children) {
                if (partition.isChecked() && partition.getFile() != null) {
                    return partition.getFile().getParentFile();
                }
            }
        } else {
            return null;
        }
        return null;

    }

    /**
     * The loop breaks at the first checked row, so selection is only 0 or 1 and just tells whether
     * any row is checked; an empty list fails.
     */
    private IStatus checkPartSelect(List<PartitionItem> parts) {
        int selection = 0;
        for (PartitionItem partitionItem : parts) {
            if (partitionItem.isChecked()) {
                selection++;
                break;
            }
        }
        if (0 == selection) {
            return error(Messages.AbstractBurner_msg_emmc_no_createTable_and_non_partition);
        }
        return Status.OK_STATUS;
    }

    /**
     * Serial settings are checked unless the way is an I2C, USB bootrom, USBNonNude or JTAG way,
     * and network settings are checked for Net, UsbTransNet and JTAGAndNet. Then the flash types
     * are matched to the way: Uart2Compress needs an eMMC row, and the I2C ways forbid one.
     * Example: a NAND-only table on Uart2Compress fails, and so does an eMMC row on Usb2I2c.
     */
    private IStatus checkTransferWay() {
        TransferWay transferWay = getCurTransferWay();
        boolean needCheckSerial = transferWay != TransferWay.Usb2I2c && transferWay != TransferWay.I2CBootrom
                && transferWay != TransferWay.USBBootrom && transferWay != TransferWay.USBNonNude && transferWay != TransferWay.JTAGAndNet
                && transferWay != TransferWay.JTAG && transferWay != TransferWay.JTAGAndSerial;
        if (needCheckSerial) {
            IStatus check = validSerialPort();
            if (!isOK(check)) {
                return check;
            }
        }

        boolean needCheckTftp = transferWay == TransferWay.Net || transferWay == TransferWay.UsbTransNet || transferWay == TransferWay.JTAGAndNet;
        if (needCheckTftp) {
            IStatus check = validNetConfig();
            if (!isOK(check)) {
                return check;
            }
        }

        List<PartitionItem> parts = getChildren();
        boolean hasEmmcFlash = false;
        ArrayList<FlashType> hasFlashTypes = FlashType.getCurFlashTypes(parts);
        for (FlashType flashType : hasFlashTypes) {
            if (flashType == FlashType.emmc) {
                hasEmmcFlash = true;
                break;
            }
        }

        boolean supportUart2Compress = !hasEmmcFlash && transferWay == TransferWay.Uart2Compress;
        if (supportUart2Compress) {
            return error(NLS.bind(Messages.CommonComposite_Check_EmmcFlash_NotSupport_Current_Transmission,
                    FlashType.emmc.name(), Messages.FastbootView_TransferWay_Uart2Compress));
        }

        boolean supportI2C = hasEmmcFlash
                && (transferWay == TransferWay.I2CBootrom || transferWay == TransferWay.Usb2I2c);
        if (supportI2C) {
            return error(NLS.bind(Messages.CommonComposite_Check_EmmcFlash_NotSupport_Current_Transmission,
                    FlashType.emmc.name(), Messages.FastbootView_TransferWay_I2cBootrom));
        }

        return Status.OK_STATUS;
    }

    /**
     * Checks the file system and flash type against the allowed arrays, then the pairings. yaffs
     * and ubiFs go only on NAND; ext3, f2fs and erofs go only on eMMC, UFS or SSD; checkYaffsFile
     * runs last. The first failing rule highlights the row and reports row partIndex + 1.
     */
    private IStatus checkFlashAndFileSystem(int partIndex, FlashType[] flashTypes, FileSystem[] fileSystems,
            PartitionItem part) {
        boolean valid = false;
        for (FileSystem fileSystem : fileSystems) {
            if (fileSystem == part.getFileSystem()) {
                valid = true;
                break;
            }
        }
        if (!valid) {
            highLight(part);
            return error(NLS.bind(Messages.AbstractBurner_msg_invalid_file_system_in_row_, partIndex + 1));
        }

        valid = false;
        for (FlashType flashType : flashTypes) {
            if (flashType == part.getFlashType()) {
                valid = true;
                break;
            }
        }
        if (!valid) {
            highLight(part);
            return error(NLS.bind(Messages.AbstractBurner_msg_invalid_flash_type_in_row_, partIndex + 1));
        }

        FlashType flashType = part.getFlashType();
        FileSystem fileSystem = part.getFileSystem();
        boolean invaildFlashForYaffs = fileSystem == FileSystem.yaffs && flashType != FlashType.nand;
        if (invaildFlashForYaffs) {
            highLight(part);
            return error(NLS
                    .bind(Messages.PartitionBurner_msg_flash_SPI_and_file_system_Yaffs_can_not_be_selected_at_the_same_time_in_row_,
                            partIndex + 1));
        }

        boolean invaildFlashForUbifs = fileSystem == FileSystem.ubiFs && flashType != FlashType.nand;
        if (invaildFlashForUbifs) {
            highLight(part);
            return error(NLS.bind(Messages.PartitionBurner_UBI_only_support_Nand_flash, partIndex + 1));
        }

        boolean invaildFlashForExt3 = (fileSystem == FileSystem.ext3 || fileSystem == FileSystem.f2fs || fileSystem == FileSystem.erofs)
                && (flashType != FlashType.emmc && flashType != FlashType.ufs && flashType != FlashType.ssd);
        if (invaildFlashForExt3) {
            highLight(part);
            return error(NLS.bind(Messages.PartitionBurner_EXT3_only_support_Emmc_flash, partIndex + 1));
        }

        IStatus result = checkYaffsFile(partIndex, part, fileSystem);
        if (result != Status.OK_STATUS) {
            return result;
        }
        return Status.OK_STATUS;
    }

    /**
     * For SPI, NAND and eMMC rows, compares the start with the running end of that flash type and
     * then moves the end to start + length, even when the check failed; other flash types are not
     * checked here. A length of -1 is added as it stands.
     */
    private IStatus checkAddressOverlap(int index, PartitionItem part) {
        long start = part.getStart();
        long length = part.getLength();
        FlashType flashType = part.getFlashType();
        IStatus result = Status.OK_STATUS;
        if (FlashType.spi == flashType) {
            result = checkFlashTotalLen(index, part, spiTotalLen, start);
            spiTotalLen = start + length;
        } else if (FlashType.nand == flashType) {
            result = checkFlashTotalLen(index, part, nandTotalLen, start);
            nandTotalLen = start + length;
        } else if (FlashType.emmc == flashType) {
            result = checkFlashTotalLen(index, part, emmcTotalLen, start);
            emmcTotalLen = start + length;
        }

        if (!isOK(result)) {
            return result;
        }
        return Status.OK_STATUS;
    }

    /**
     * Once a flash type has used length, a row at address 0 fails the nonzero rule and a row
     * starting before the running end overlaps. Example: fastboot on SPI with length 0x100000; an
     * SPI row at 0 fails, one at 0x80000 overlaps, one at 0x100000 passes. With totalLength 0 any
     * start passes.
     */
    private IStatus checkFlashTotalLen(int index, PartitionItem part, long totalLength, long start) {
        if (0 == start && 0 != totalLength) {
            highLight(part);
            return error(NLS.bind(Messages.AbstractBurner_msg_the_partition_address_must_be_nonzero_in_row_,
                    index + 1));
        } else if (0 != totalLength && (start < totalLength)) {
            highLight(part);
            return error(NLS.bind(Messages.PartitionBurner_msg_address_overlap_in_row_, index + 1));
        }
        return Status.OK_STATUS;
    }

    /**
     * Same listener and scheduling order as closeEraseJob, applied to the erase-all job.
     */
    private void closeEraseAllJob(final IFastbootProgressMonitor fastbootMonitor, final CommonBurnerWorker worker,
            Job fastbootJob) {
        showProgressDialog(fastbootJob);
        fastbootJob.addJobChangeListener(new JobChangeAdapter() {
            @Override
            public void done(IJobChangeEvent event) {
                fastbootMonitor.finish();
                closeByTrans();
            }
        });
        fastbootJob.schedule();
    }

    /**
     * Erase-all job: calls worker.eraseAll on children, records success on the event and closes
     * the worker on every path.
     */
    private Job startEraseAllJob(final IFastbootProgressMonitor fastbootMonitor, final CommonBurnerWorker worker) {
        Job fastbootJob = new Job("Erase By Partition") {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                try {
                    boolean erase = worker.eraseAll(monitor, children);
                    fastbootMonitor.getEvent().setSuccess(erase);
                } catch (Throwable e) {
                    monitor.setCanceled(true);
                    fastbootMonitor.getEvent().setMessage(e.getMessage());
                    return Status.CANCEL_STATUS;
                } finally {
                    worker.close();
                }
                return Status.OK_STATUS;
            }
        };
        return fastbootJob;
    }

    private TransferWay getCurTransferWay() {
        return getBurnContext().getTransferWay();
    }

    /**
     * A version of -1 is treated as absent. When both versions are present, a dialog lets the user
     * pick; a close code other than 0 returns null. "Nand" or "SPINand" selects the matching
     * version, and any other choice leaves null. With only SPI NAND present the SPI NAND version
     * is used; otherwise, even with both absent, the NAND version is. The chosen way is stored on
     * the result.
     */
    private NandIPCommon chooseNandSet(UnknownDevice device, int nandIPVer, int spinandIPVer) {
        NandIPCommon nandSet = null;

        if (nandIPVer != -1 && spinandIPVer != -1) {
            SelectNandImageDialog selectNandImageDialog = new SelectNandImageDialog(Display.getCurrent()
                    .getActiveShell());
            int open = selectNandImageDialog.open();
            if (open != 0)
                return null;

            String selectedNandWay = selectNandImageDialog.getSelectNandImageWay();
            if (selectedNandWay.equals("Nand"))
                nandSet = NandIPCommon.chooseNandVersion(device);
            else if (selectedNandWay.equals("SPINand"))
                nandSet = NandIPCommon.chooseSPINandVersion(device);
            if (nandSet != null)
                nandSet.setCurSelectedNandWay(selectedNandWay);
        } else if (spinandIPVer != -1) {
            nandSet = NandIPCommon.chooseSPINandVersion(device);
            if (nandSet != null)
                nandSet.setCurSelectedNandWay("SPINand");
        } else {
            nandSet = NandIPCommon.chooseNandVersion(device);
            if (nandSet != null)
                nandSet.setCurSelectedNandWay("Nand");
        }
        return nandSet;
    }

    /**
     * A chip passes only if at least one of its two IP versions is 500, 600, 610, 611 or 620; each
     * flag is true when its version is outside that list. Example: nandIPVer 600 with spinandIPVer
     * -1 passes, while -1 and -1 shows the not-supported message and returns false.
     */
    private boolean checkCurChipSupport(int nandIPVer, int spinandIPVer) {
        boolean supportNand = nandIPVer != 500 && nandIPVer != 600
                && nandIPVer != 610 && nandIPVer != 611
                && nandIPVer != 620;
        boolean supportSpi = spinandIPVer != 500 && spinandIPVer != 600
                && spinandIPVer != 610 && spinandIPVer != 611
                && spinandIPVer != 620;
        if (supportNand && supportSpi) {
            MessageDialog.openInformation(Display.getCurrent().getActiveShell(), "HiBurn",
                    Messages.NandImage_DoNotSupport);
            return false;
        }
        return true;
    }

    /**
     * Runs on the UI thread, since its dialogs use Display.getCurrent(). The steps are a device
     * null check, the chip check, the NAND set choice, the option dialog and the output folder.
     * Any step that is canceled or fails finishes the monitor and returns. Then a job runs
     * nandSet.make, and a done listener shows a finish message.
     */
    private void createNandImage(final IFastbootProgressMonitor fastbootMonitor, final List<PartitionItem> parts) {
        IDeviceSetting deviceSetting = getBurnContext().getDeviceSetting();
        if (deviceSetting == null) {
            MessageDialog.openInformation(Display.getCurrent().getActiveShell(), "HiBurn",
                    Messages.PartitionComposite_MakeNandImage_DoNotSupport);
            fastbootMonitor.finish();
            return;
        }
        UnknownDevice device = (UnknownDevice) deviceSetting;
        int nandIPVer = device.getNandIPVer();
        int spinandIPVer = device.getSpinandIPVer();

        boolean flag = checkCurChipSupport(nandIPVer, spinandIPVer);
        if (!flag) {
            fastbootMonitor.finish();
            return;
        }

        final NandIPCommon nandSet = chooseNandSet(device, nandIPVer, spinandIPVer);
        if (nandSet == null) {
            fastbootMonitor.finish();
            return;
        }

        NandImageDialog dialog = new NandImageDialog(Display.getCurrent().getActiveShell(), SWT.APPLICATION_MODAL
                | SWT.DIALOG_TRIM, nandSet, this);

        dialog.open();
        final FlashOption option = dialog.getSelectedFlashOption();
        final int blockSize = dialog.getBlockSize();

        // A null option means the dialog closed without a flash option being chosen.
        if (option == null) {
            fastbootMonitor.finish();
            return;
        }

        final boolean isSelectRandom = dialog.isSelectRandom();

        DirectoryDialog outputSelectDialog = new DirectoryDialog(Display.getCurrent().getActiveShell());
        outputSelectDialog.setText(Messages.NandImageDialog_DstFolder);
        outputSelectDialog.setMessage(Messages.NandImageDialog_DstFolderSelect);
        if (saveNandImgPath != null) {
            outputSelectDialog.setFilterPath(saveNandImgPath);
        }
        String path = outputSelectDialog.open();
        if (path == null) {
            fastbootMonitor.finish();
            return;
        }
        // Stored only after a folder is picked, so a canceled dialog keeps the previous preset.
        saveNandImgPath = path;
        final String dstPath = path;
        Job job = new Job("Create Nand Burner Image...") {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                // Both the event monitor and the job monitor go to make; the job itself returns
                // OK_STATUS once make returns.
                nandSet.make(dstPath, option, parts, blockSize, isSelectRandom, fastbootMonitor, monitor);

                return Status.OK_STATUS;
            }
        };

        showProgressDialog(job);

        job.addJobChangeListener(new JobChangeAdapter() {
            public void done(IJobChangeEvent event) {

                // The done listener does not run on the UI thread, so the message box goes through
                // syncExec; it appears whenever the job ends.
                Display.getDefault().syncExec(new Runnable() {
                    public void run() {
                        MessageDialog.openInformation(null, "HiBurn",
                                Messages.PartitionComposite_MakeNandImage_Finish);
                    }
                });
            }
        });
        job.schedule();
    }

    /**
     * Asks for a save path and writes the eMMC burn image of getChildren() to it in a job. The job
     * records success on the event and closes the worker, and its done listener finishes the
     * monitor.
     */
    private void makeEmmcBurnImage(final IFastbootProgressMonitor fastbootMonitor,
            final CommonBurnerWorker worker, final FastbootEvent event) {
        FileDialog dialog = new FileDialog(Display.getDefault().getActiveShell(), SWT.SAVE);
        String open = dialog.open();
        if (open == null) {
            fastbootMonitor.finish();
            return;
        }
        final File file = new File(open);

        // Only a path naming an existing directory is refused; a new or existing file path goes on
        // to createImage.
        if (file.isDirectory()) {
            MessageDialog.openWarning(Display.getDefault().getActiveShell(),
                    Messages.FASTBOOT_WARNING_Title, "Can not be a Directory!");
            fastbootMonitor.finish();
            return;
        }
        Job job = new Job("Making Image...") {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                try {
                    boolean createImage = worker.createImage(monitor, file, getChildren(), false);
                    event.setSuccess(createImage);
                } catch (Throwable e) {
                    monitor.setCanceled(true);
                    fastbootMonitor.getEvent().setMessage(e.getMessage());
                    return Status.CANCEL_STATUS;
                } finally {
                    worker.close();
                }
                return Status.OK_STATUS;
            }
        };
        showProgressDialog(job);
        job.addJobChangeListener(new JobChangeAdapter() {
            public void done(IJobChangeEvent event) {
                fastbootMonitor.finish();
            }
        });
        job.schedule();
    }
}
