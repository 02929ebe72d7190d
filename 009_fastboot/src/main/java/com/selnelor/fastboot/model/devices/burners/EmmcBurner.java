/*
 * Validates and runs operations on an eMMC/UFS partition table whose rows start as a single
 * "fastboot" entry. burn, erase, upload and the Composite createImage path each build a fresh
 * EmmcPartitionBurnerWorker and run it in an Eclipse Job. Before the job, the code may open a
 * serial port (unless the transfer way is USB, I2C, JTAG or the device burns through its bootrom
 * library) and may start the TFTP service for network transfers; job listeners then stop TFTP and
 * close the transport. Validation runs checkBeforeBurn/checkBeforeUpload, then checkTable, then
 * checkOtherPart and its per-row helpers. checkCreateImage and checkCreateHiproImage apply their
 * own variants of the same row rules. A failing check highlights the row and returns an error that
 * quotes the 1-based row number.
 */
package com.selnelor.fastboot.model.devices.burners;

import com.selnelor.fastboot.Messages;
import com.selnelor.fastboot.model.BurnContext;
import com.selnelor.fastboot.model.FileSystem;
import com.selnelor.fastboot.model.FlashType;
import com.selnelor.fastboot.model.LocalConfig;
import com.selnelor.fastboot.model.PartitionItem;
import com.selnelor.fastboot.model.ToolType;
import com.selnelor.fastboot.model.TransferWay;
import com.selnelor.fastboot.model.define.IFastbootProgressMonitor;
import com.selnelor.fastboot.model.define.IUploadable;
import com.selnelor.fastboot.model.devices.IEmmcBurner;
import com.selnelor.fastboot.model.devices.ITab;
import com.selnelor.fastboot.model.devices.unknown.UnknownDevice;
import com.selnelor.fastboot.model.event.EventType;
import com.selnelor.fastboot.model.event.FastbootEvent;
import com.selnelor.fastboot.model.monitor.CmdMonitor;
import com.selnelor.fastboot.packagers.hipro.EmmcHiproPackager;
import com.selnelor.fastboot.preferences.FastbootPreferences;
import com.selnelor.fastboot.serial.workers.EmmcPartitionBurnerWorker;
import com.selnelor.fastboot.ui.burners.tabs.EmmcTab;
import com.selnelor.fastboot.utilitily.HiToolUtils;

import gnu.io.SerialPort;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.obvelin.tftp.hitool.TFTPService;

public class EmmcBurner extends PartitionBurner implements IEmmcBurner, IUploadable {
    /**
     * Shared message used by checkUpload, checkBurn and checkCreateImage when a row with length -1
     * ("to the end") is not the last row.
     */
    protected static final String msg_the_partition_size_can_not_be_null_in_row_ = Messages.PartitionBurner_msg_the_partition_size_can_not_be_null_in_row_;
    /**
     * Defaults to true; when false, a burn validates unchecked rows too in checkOtherPart, because
     * the existing table layout must still be consistent.
     */
    private boolean createPartitionTable = true;
    /**
     * Read only by the non-Composite branch of createImage, so setEmmcImgOutPath must be called
     * first; with null, new File(null) throws NullPointerException.
     */
    private String emmcImgOutPath;

    /**
     * Built once, right after the superclass constructor has set toolType. burn, erase, upload and
     * createImage create their own workers instead, and createHiProImage uses this one only to
     * reach its burner.
     */
    protected final EmmcPartitionBurnerWorker worker = getBurnerWorker();

    /**
     * Discards any rows the superclass created and installs one "fastboot" row at index 0 with no
     * file system on eMMC; the validators require row 0 to start at address 0.
     */
    public EmmcBurner(BurnContext burnContext, ToolType toolType) {
	super(burnContext, toolType);
	getChildren().clear();
	PartitionItem fastboot = new PartitionItem();
	fastboot.setName("fastboot");
	fastboot.setFileSystem(FileSystem.none);
	fastboot.setFlashType(FlashType.emmc);
	getChildren().add(fastboot);
    }

    /**
     * Runs the burn in a background Job over this.children. For network transfer ways the TFTP
     * server is started first on the calling thread, so it is already serving when the device asks
     * for files. The job's done listener finishes the monitor, stops TFTP and closes the
     * transport.
     */
    @Override
    public void burn(final IFastbootProgressMonitor fastbootMonitor) {

	final BurnContext context = getBurnContext();
	final EmmcPartitionBurnerWorker worker = getBurnerWorker();
	worker.setProgressMonitor(fastbootMonitor);

	final TransferWay transferWay = getBurnContext().getTransferWay();
	// The TFTP root is getParentFile(), the folder of the first checked row with a file, so every
	// image must be reachable from that folder by name.
	if (worker.isNeedSetupNet(getBurnContext().getTransferWay())) {
	    boolean start = false;
	    InetAddress address = null;
	    try {
		// The wildcard address is passed to the service; if the lookup throws, the error is only
		// printed and null is passed instead.
		address = InetAddress.getByName("0.0.0.0");
	    } catch (UnknownHostException e2) {
		e2.printStackTrace();
	    }

	    int port = FastbootPreferences.getInt("selnelor.fastboot.tftp.port");
	    try {
		start = TFTPService.TFTPSERVICE.start(getParentFile(), address, HiToolUtils.getPortCmd(), port);
		getTftpPreferenceValue();
		// Records in the shared context whether the port could not be taken, so other code can see
		// the TFTP server is not ours.
		context.setTftpOccupied(!start);
	    } catch (IOException e) {
		context.setTftpOccupied(true);
		this.handleTftpStartFailed();
	    } finally {
		// Warns on every failure path, both a false return and the IOException path where start
		// stays false.
		if (!start) {
		    fastbootMonitor.warnln(Messages.PartitionBurner_msg_start_Tftp_server_failed_on_port_69);
		}
	    }
	}
	// Without a monitor no job is created, so a burn with a null monitor only performs the TFTP
	// setup above.
	if (fastbootMonitor != null) {
	    final FastbootEvent event = fastbootMonitor.getEvent();
	    Job fastbootJob = new Job("Burn By Partition") {
		@Override
		protected IStatus run(final IProgressMonitor monitor) {
		    SerialPort serialPort = null;
		    // Only transfer ways that do not carry their own link need the serial console. The
		    // cast requires the device setting to be an UnknownDevice; any other type throws
		    // ClassCastException inside the job.
		    boolean needOpenSerial = transferWay != TransferWay.Usb2I2c && transferWay != TransferWay.I2CBootrom
			    && transferWay != TransferWay.USBBootrom && transferWay != TransferWay.USBNonNude
			    && transferWay != TransferWay.JTAG && transferWay != TransferWay.JTAGAndNet && transferWay != TransferWay.JTAGAndSerial
			    && !((UnknownDevice) getBurnContext().getDeviceSetting()).isSupportBurnByLibBootrom();

		    if (needOpenSerial) {
			monitor.beginTask("Open Serial Port", 10);
			serialPort = openSerailPort(fastbootMonitor, worker, context.getLocalConfig().getComPort());
			monitor.beginTask("Open Serial Port", 20);
			// If the port cannot be opened, the job ends before the worker runs, so nothing is
			// burned.
			if (serialPort == null) {
			    return null;
			}
		    } else {
			// The non-serial path must call begin() itself, because the monitor is otherwise not
			// started for this transfer way.
			if (fastbootMonitor != null) {
			    fastbootMonitor.begin();
			}
		    }

		    try {
			// The worker receives the whole table, not just the checked rows; its boolean result
			// becomes the event's success flag.
			boolean partBurn = worker.burn(monitor, EmmcBurner.this.children);

			event.setSuccess(partBurn);
		    } catch (Throwable e) {
			monitor.setCanceled(true);
			e.printStackTrace();
			String messages = e.getMessage();
			// Catching Throwable also traps OutOfMemoryError, whose message "Java heap space" is
			// replaced by a user-facing text; any other message is copied as is.
			if ("Java heap space".equalsIgnoreCase(messages)) {
			    fastbootMonitor.getEvent().setMessage(Messages.MESSAGE_JAVAHEASPACE_ERROR);
			} else {
			    fastbootMonitor.getEvent().setMessage(e.getMessage());
			}

			return Status.CANCEL_STATUS;

		    } finally {
			// Closing in finally releases the worker's port or connection whether the burn
			// returned, failed or threw.
			worker.close();
		    }
		    return Status.OK_STATUS;
		}

	    };
	    showProgressDialog(fastbootJob);
	    // The listener is attached before schedule(), so the done notification cannot fire before
	    // it is registered.
	    fastbootJob.addJobChangeListener(new JobChangeAdapter() {
		public void done(IJobChangeEvent event) {
		    fastbootMonitor.finish();

		    // The stop runs on its own thread, so done() returns without waiting. It is called
		    // whether or not this burn started the server.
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

    }

    /**
     * Scans rows in table order and returns the parent directory of the first checked row that has
     * a file; it returns null for an empty table or when no checked row has a file.
     */
    private File getParentFile() {
	if (this.children != null && !this.children.isEmpty()) {
	    for (PartitionItem element : this.children) {
		if (element.isChecked() && element.getFile() != null) {
		    return element.getFile().getParentFile();
		}
	    }
	}
	return null;
    }

    /**
     * Same flow as burn without any TFTP setup: the event is set to ERASE, and a serial port is
     * opened only when the monitor exists. JTAG transfer ways are not excluded here, so they also
     * open the port.
     */
    @Override
    public void erase(final IFastbootProgressMonitor fastbootMonitor) {
	if (fastbootMonitor != null) {
	    fastbootMonitor.getEvent().init(EventType.ERASE);
	}
	final BurnContext context = getBurnContext();
	final EmmcPartitionBurnerWorker worker = getBurnerWorker();
	worker.setProgressMonitor(fastbootMonitor);

	Job fastbootJob = new Job("Erase all devices") {
	    @Override
	    protected IStatus run(final IProgressMonitor monitor) {
		SerialPort serialPort = null;

		if (EmmcBurner.this.getBurnContext().getTransferWay() != TransferWay.Usb2I2c
		     && EmmcBurner.this.getBurnContext().getTransferWay() != TransferWay.I2CBootrom
		     && EmmcBurner.this.getBurnContext().getTransferWay() != TransferWay.USBBootrom
		     && EmmcBurner.this.getBurnContext().getTransferWay() != TransferWay.USBNonNude
		     && !((UnknownDevice) EmmcBurner.this.getBurnContext().getDeviceSetting()).isSupportBurnByLibBootrom()) {
		    if (fastbootMonitor != null) {
			monitor.beginTask("Open Serial Port", 10);
			serialPort = openSerailPort(fastbootMonitor, worker, context.getLocalConfig().getComPort());
			monitor.beginTask("Open Serial Port", 20);
			if (serialPort == null) {
			    return null;
			}
		    }
		} else {
		    if (fastbootMonitor != null) {
			fastbootMonitor.begin();
		    }
		}

		try {
		    // The worker gets every row from getChildren() and decides itself which rows to erase.
		    boolean erase = worker.erase(monitor, EmmcBurner.this.getChildren());
		    if (fastbootMonitor != null) {
			fastbootMonitor.getEvent().setSuccess(erase);
		    }
		} catch (Throwable e) {
		    monitor.setCanceled(true);
		    e.printStackTrace();
		    if (fastbootMonitor != null) {
			fastbootMonitor.getEvent().setMessage(e.getMessage());
		    }
		    return Status.CANCEL_STATUS;

		} finally {
		    worker.close();
		}

		return Status.OK_STATUS;
	    }
	};
	showProgressDialog(fastbootJob);

	fastbootJob.addJobChangeListener(new JobChangeAdapter() {
	    public void done(IJobChangeEvent event) {
		fastbootMonitor.finish();
		closeByTrans();
	    }
	});

	fastbootJob.schedule();
    }

    @Override
    public List<String> getSteps() {
	List<String> steps = new ArrayList<String>();
	steps.add(Messages.EmmcBurner_Step_1);
	steps.add(Messages.EmmcBurner_Step_2);
	steps.add(Messages.EmmcBurner_Step_3);
	steps.add(Messages.EmmcBurner_Step_4);
	steps.add(Messages.EmmcBurner_Step_5);
	steps.add(Messages.EmmcBurner_Step_6);
	return steps;
    }

    /**
     * Considers checked rows, plus every row when burning without creating the partition table. A
     * row that is considered is checked, in order, for type, start, nonzero length and overlap
     * with the previous considered row. Checked rows then also get alignment and file checks.
     * Example: row 1 start 0 length 1048576 sets lastAddress to 1048576; row 2 start 524288 fails
     * the overlap test.
     */
    @Override
    protected IStatus checkOtherPart(List<PartitionItem> parts, EventType event) {
	FlashType[] flashTypes = FlashType.getFlashTypes(this);
	FileSystem[] fileSystems = FileSystem.getFileSystems(this);
	boolean createTable = isCreatePartitionTable();
	long lastAddress = 0;
	int size = parts.size();
	IStatus result = Status.OK_STATUS;
	for (int partIndex = 0; partIndex < size; partIndex++) {
	    PartitionItem part = parts.get(partIndex);

	    // Example: burning with createTable false makes the condition false for an unchecked row,
	    // so that row is still validated.
	    if (!part.isChecked() && !(event == EventType.BURN && !createTable)) {
		continue;
	    }

	    result = checkFlashAndFileSystem(flashTypes, fileSystems, partIndex, part);
	    if (result != Status.OK_STATUS) {
		return result;
	    }

	    result = checkStartAddressAndLen(part, size, partIndex);
	    if (result != Status.OK_STATUS) {
		highLight(part);
		return result;
	    }

	    // check start address and last address
	    long start = part.getStart();
	    // Zero length is rejected, while -1 ("rest of device") passes here and is limited to the
	    // last row by checkBurn/checkUpload.
	    if (0 == part.getLength()) {
		highLight(part);
		return error(NLS.bind(
			Messages.AbstractBurner_msg_the_partition_length_must_be_nonzero_in_row_,
			partIndex + 1));
	    }

	    // Skipped rows never update lastAddress, so overlap is only enforced among the rows that
	    // were considered.
	    if (start < lastAddress) {
		highLight(part);
		return error(NLS.bind(
			Messages.AbstractBurner_messgae_the_partition_address_must_be_greater_than_the_used_size_in_row_,
			partIndex + 1));
	    }

	    // A -1 length adds nothing, so a following row may start at that row's start.
	    lastAddress = start + ((part.getLength() == -1) ? 0 : part.getLength());

	    // check selected partitions
	    if (part.isChecked()) {
		File file = part.getFile();
		// Starts and lengths must be multiples of 512 bytes, or 4096 for UFS. Example: start 1536
		// passes on eMMC (3 × 512) but fails on UFS.
		int alignLen = 512;
		if (part.getFlashType() == FlashType.ufs) {
		    alignLen = 4096;
		}

		if (start % alignLen != 0) {
		    highLight(part);
		    return error(NLS.bind(Messages.PartitionBurner_msg_partition_Start_should_be_with_unit_KorM_or_NK_times,
			    alignLen, partIndex + 1));
		}

		// Despite its name, this is true when a fixed length is not a multiple of the alignment;
		// -1 is exempt.
		boolean vaildLen = part.getLength() != -1 && (part.getLength() % alignLen) != 0;
		if (vaildLen) {
		    highLight(part);
		    return error(NLS.bind(Messages.PartitionBurner_msg_Length_must_be_NK_times_that_is_should_be_with_unit_K_or_M_in_row_,
			    alignLen, partIndex + 1));
		}

		// Events other than BURN and UPLOAD skip the file checks and only get the layout checks
		// above.
		if (EventType.BURN == event) {
		    result = checkBurn(size, partIndex, part, file);
		} else if (EventType.UPLOAD == event) {
		    result = checkUpload(size, partIndex, part, file);
		}
		if (result != Status.OK_STATUS) {
		    return result;
		}

		try {
		    // For Net, UsbTransNet and JTAGAndNet, the file name encoded in the platform default
		    // charset must be at most 100 bytes. Example: 40 CJK characters in UTF-8 take 120
		    // bytes and are rejected. If the charset is unsupported, the check is skipped after
		    // printing.
		    boolean checkTftpFileNameVaild = (file != null) && (getBurnContext().getTransferWay() == TransferWay.Net ||getBurnContext().getTransferWay() == TransferWay.UsbTransNet || getBurnContext().getTransferWay() == TransferWay.JTAGAndNet) && (file.getName().getBytes(System.getProperty("file.encoding"))).length > 100;
		    if (checkTftpFileNameVaild) {
			return error(NLS.bind(Messages.msg_File_name_is_too_long_please_use_a_short_name_instead, partIndex + 1));
		    }
		} catch (UnsupportedEncodingException e1) {
		    e1.printStackTrace();
		}

	    }

	}
	return Status.OK_STATUS;
    }

    /**
     * For upload the file is the destination, so it must be chosen but need not exist. An existing
     * file triggers a modal overwrite question, so this must run on the SWT UI thread; answering
     * no fails the check.
     */
    protected IStatus checkUpload(int size, int partIndex, PartitionItem part, File file) {
	if (file == null) {
	    highLight(part);
	    return error(NLS.bind(Messages.AbstractBurner_msg_file_path_does_not_select_in_row_, partIndex + 1));
	}

	// Only the last row may keep length -1, since a row after it would have no defined start.
	boolean checkLastPartLen = (((size - 1) != partIndex) && (part.getLength() == -1));
	if (checkLastPartLen) {
	    highLight(part);
	    return error(NLS.bind(msg_the_partition_size_can_not_be_null_in_row_, partIndex + 1));
	}

	if (file.exists()) {
	    boolean openConfirm = MessageDialog.openQuestion(Display.getDefault().getActiveShell(), Messages.FASTBOOT_CONFIRM_Title, NLS
		    .bind(Messages.PartitionComposite_msg_file_exists_already_whether_to_overwrite_it, file.getAbsolutePath()));
	    if (!openConfirm) {
		highLight(part);
		return error(Messages.AbstractBurner_msg_file_exists_please_check_file);
	    }
	}
	return Status.OK_STATUS;
    }

    /**
     * A null file passes, and only the length rule applies. A given file must exist, be a regular
     * file, open for reading, be nonempty, and fit the partition. Example: length 1048576 with a
     * 1048577-byte file fails.
     */
    protected IStatus checkBurn(int size, int partIndex, PartitionItem part, File file) {
	boolean checkLastLen = (part.getLength() == -1) && (size - 1 != partIndex);
	if (checkLastLen) {
	    highLight(part);
	    return error(NLS.bind(msg_the_partition_size_can_not_be_null_in_row_, partIndex + 1));
	}

	if (file != null) {
	    if (!file.exists()) {
		highLight(part);
		return error(NLS.bind(Messages.AbstractBurner_msg_file_does_not_exist_in_row_, partIndex + 1));
	    }

	    if (file.isDirectory()) {
		highLight(part);
		return error(NLS.bind(Messages.AbstractBurner_msg_the_file_can_not_be_a_directory, partIndex + 1));
	    }

	    FileInputStream fileInputStream = null;
	    try {
		// The stream is opened only to prove the file is readable and is closed at once in
		// finally; close errors are ignored.
		fileInputStream = new FileInputStream(file);
	    } catch (Exception e) {
		highLight(part);
		return error(NLS.bind(Messages.AbstractBurner_msg_the_file_can_not_be_opened_in_row_, partIndex + 1));
	    } finally {
		if (fileInputStream != null) {
		    try {
			fileInputStream.close();
		    } catch (Exception e) {
		    }
		}
	    }

	    if (0 == file.length()) {
		highLight(part);
		return error(NLS.bind(Messages.AbstractBurner_msg_the_file_size_must_be_nonzero_in_row_, partIndex + 1));
	    }

	    boolean vaildLen = part.getLength() != -1 && part.getLength() < file.length();
	    if (vaildLen) {
		highLight(part);
		return error(NLS.bind(Messages.PartitionBurner_msg_invalid_partition_size_in_row_, partIndex + 1));
	    }
	}
	return Status.OK_STATUS;
    }

    // override super method
    @Override
    protected IStatus checkStartAddressAndLen(PartitionItem part, int partSize, int partIndex) {
	// Row 0, the fastboot row, must start at address 0; all other start/length rules come from the
	// superclass check.
	long start = part.getStart();
	// check fastboot start 0x0(boot)
	if (partIndex == 0) {
	    if (start != 0) {
		return error(Messages.PartitionBurner_msg_invalid_fastboot_start);
	    }
	}
	return super.checkStartAddressAndLen(part, partSize, partIndex);
    }

    /**
     * The file system is checked before the flash type, and each must appear in the arrays
     * FlashType and FileSystem return for this burner; otherwise the row is highlighted.
     */
    private IStatus checkFlashAndFileSystem(FlashType[] flashTypes, FileSystem[] fileSystems, int partIndex, PartitionItem part) {
	boolean valid = false;
	// check file system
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
	// check flash type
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
	return Status.OK_STATUS;
    }

    // override super method
    @Override
    public IStatus checkBeforeUpload() {
	// The order is serial port, network settings, rejection of USB and I2C transfer ways, then the
	// table. Success returns null, not OK_STATUS, so callers must treat null as a pass.
	IStatus check = null;
	check = validSerialPort();
	if (!isOK(check)) {
	    return check;
	}

	check = validNetConfig();
	if (!isOK(check)) {
	    return check;
	}

	if (getBurnContext().getTransferWay() == TransferWay.USBBootrom || getBurnContext().getTransferWay() == TransferWay.USBNonNude) {
	    check = error(NLS.bind(Messages.AddressComposite_Current_Chip_NotSupport_Upload, "USB"));
	    return check;
	} else if (getBurnContext().getTransferWay() == TransferWay.I2CBootrom || getBurnContext().getTransferWay() == TransferWay.Usb2I2c) {
	    check = error(NLS.bind(Messages.AddressComposite_Current_Chip_NotSupport_Upload, "I2C"));
	    return check;
	}
	check = checkTable(EventType.UPLOAD);
	if (!isOK(check)) {
	    return check;
	}

	return null;
    }

    // override super method
    @Override
    public IStatus checkBeforeBurn() {
	// Same order as upload but without the transfer-way rejection. A failed null-file check is
	// turned into CANCEL_STATUS, so its own message does not reach the caller.
	IStatus check = null;
	// check serial port
	check = validSerialPort();
	if (!isOK(check)) {
	    return check;
	}

	// check net
	check = validNetConfig();
	if (!isOK(check)) {
	    return check;
	}

	// check others
	check = checkTable(EventType.BURN);
	if (!isOK(check)) {
	    return check;
	}

	check = checkHasSelectNullFile();
	if (!isOK(check)) {
	    return Status.CANCEL_STATUS;
	}

	return Status.OK_STATUS;
    }

    // override super method
    @Override
    protected IStatus checkTable(EventType event) {
	// The loop stops at the first checked row, so selection is only 0 or 1. With no checked row,
	// every event gets the same error before any row checks run.
	boolean createTable = isCreatePartitionTable();
	List<PartitionItem> parts = getChildren();
	int selection = 0;
	for (PartitionItem partitionItem : parts) {
	    if (partitionItem.isChecked()) {
		selection++;
		break;
	    }
	}

	// check if has selection and create table
	if (selection == 0) {
	    // upload
	    if (event == EventType.UPLOAD) {
		return error(Messages.AbstractBurner_msg_emmc_no_createTable_and_non_partition);
	    }

	    // burn
	    if (!createTable && event == EventType.BURN) {
		return error(Messages.AbstractBurner_msg_emmc_no_createTable_and_non_partition);
	    }

	    // event is burn and need create partition table
	    return error(Messages.AbstractBurner_msg_emmc_no_createTable_and_non_partition);
	}

	// check other
	IStatus check = checkOtherPart(parts, event);
	if (!isOK(check)) {
	    return check;
	}

	return Status.OK_STATUS;
    }


    // override super method
    @Override
    public EmmcPartitionBurnerWorker getBurnerWorker() {
	// Every call returns a new worker bound to this burner and its toolType, so each operation
	// keeps its own worker and closes it itself.
	EmmcPartitionBurnerWorker emmcPartitionBurnerWorker = new EmmcPartitionBurnerWorker(this, toolType);
	return emmcPartitionBurnerWorker;
    }

    /**
     * Unlike burn, the serial port is opened synchronously on the calling thread before the job
     * starts. A failure returns before TFTP is started. The TFTP root is the worker's upload home
     * directory instead of a file's folder.
     */
    @Override
    public void upload(final IFastbootProgressMonitor fastbootMonitor, ToolType toolType) {
	BurnContext context = getBurnContext();
	LocalConfig localConfig = context.getLocalConfig();
	final EmmcPartitionBurnerWorker worker = getBurnerWorker();
	worker.setProgressMonitor(fastbootMonitor);
	final TransferWay transferWay = getBurnContext().getTransferWay();
	boolean needOpenSerial = transferWay != TransferWay.Usb2I2c && transferWay != TransferWay.I2CBootrom
		 && transferWay != TransferWay.USBBootrom && transferWay != TransferWay.USBNonNude
		 && !((UnknownDevice) getBurnContext().getDeviceSetting()).isSupportBurnByLibBootrom();

	if (needOpenSerial) {
	    SerialPort serialPort = openSerailPort(fastbootMonitor, worker, localConfig.getComPort());
	    if (serialPort == null) {
		return;
	    }
	} else {
	    if (fastbootMonitor != null) {
		fastbootMonitor.begin();
	    }
	}

	// Here the TFTP result is not recorded as occupied in the context, unlike burn.
	if (worker.isNeedSetupNet(transferWay)) {
	    File home = worker.getHome(getChildren(), EventType.UPLOAD);
	    boolean start = false;
	    InetAddress address = null;
	    try {
		address = InetAddress.getByName("0.0.0.0");
	    } catch (UnknownHostException e1) {
		e1.printStackTrace();
	    }
	    int port = FastbootPreferences.getInt("selnelor.fastboot.tftp.port");
	    try {
		start = TFTPService.TFTPSERVICE.start(home, address, HiToolUtils.getPortCmd(), port);
		getTftpPreferenceValue();
	    } catch (Exception e) {
		this.handleTftpStartFailed();
	    } finally {
		if (!start) {
		    fastbootMonitor.warnln(Messages.PartitionBurner_msg_start_Tftp_server_failed_on_port_69);
		}
	    }
	}
	if (fastbootMonitor != null) {
	    final FastbootEvent event = fastbootMonitor.getEvent();
	    // The burner is attached to the event so listeners of the finished upload can reach this
	    // table.
	    event.setBurner(this);

	    Job job = new Job("Upload By Emmc Partition") {
		@Override
		protected IStatus run(final IProgressMonitor monitor) {
		    try {
			boolean upload = worker.upload(monitor, EmmcBurner.this.getChildren());
			event.setSuccess(upload);
		    } catch (Throwable e) {
			monitor.setCanceled(true);
			e.printStackTrace();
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
		@Override
		public void done(IJobChangeEvent event) {
		    // Cleanup is delegated to shutDownTFTP with the monitor and then closeByTrans; this
		    // listener does not call finish() itself.
		    shutDownTFTP(fastbootMonitor);
		    closeByTrans();
		}
	    });
	    job.schedule();
	}

    }

    @Override
    public boolean isCreatePartitionTable() {
	return createPartitionTable;
    }

    /**
     * Changes validation only: with false, checkOtherPart also validates unchecked rows when
     * burning.
     */
    @Override
    public void setCreatePartitionTable(boolean createPartitionTable) {
	this.createPartitionTable = createPartitionTable;
    }

    @Override
    public ITab getTab() {
	return new EmmcTab();
    }

    /**
     * In the Composite tool the output path comes from a save dialog on the active shell, so this
     * must run on the UI thread. Cancelling or choosing a directory finishes the monitor and
     * returns. The other tool types build the image synchronously to emmcImgOutPath with a
     * CmdMonitor.
     */
    @Override
    public void createImage(final IFastbootProgressMonitor fastbootMonitor) {
	final EmmcPartitionBurnerWorker worker = getBurnerWorker();
	worker.setProgressMonitor(fastbootMonitor);
	final FastbootEvent event = fastbootMonitor.getEvent();
	// Only this branch runs in a Job, and its done listener calls finish().
	if (toolType == ToolType.Composite) {
	    FileDialog d = new FileDialog(Display.getDefault().getActiveShell(), SWT.SAVE);
	    String open = d.open();
	    if (open == null) {
		fastbootMonitor.finish();
		return;
	    }
	    final File file = new File(open);
	    boolean directory = file.isDirectory();
	    if (directory) {
		MessageDialog.openWarning(Display.getDefault().getActiveShell(), Messages.FASTBOOT_WARNING_Title, "Can not be a Directory!");
		fastbootMonitor.finish();
		return;
	    }

	    Job job = new Job("Making Image...") {
		@Override
		protected IStatus run(final IProgressMonitor monitor) {
		    try {
			boolean upload = worker.createImage(monitor, file, EmmcBurner.this.getChildren(), false);
			event.setSuccess(upload);
		    } catch (Throwable e) {
			monitor.setCanceled(true);
			e.printStackTrace();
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
		@Override
		public void done(IJobChangeEvent event) {
		    fastbootMonitor.finish();
		}
	    });
	    job.schedule();
	} else {
	    // Blocks the calling thread until the image is written; emmcImgOutPath must be set
	    // beforehand.
	    File file = new File(emmcImgOutPath);
	    boolean result = worker.createImage(new CmdMonitor(), file, getChildren(), false);
	    event.setSuccess(result);
	    // In the Composite case the job listener finishes the monitor instead.
	    fastbootMonitor.finish();
	}
    }

    /**
     * Packages the given parts rather than getChildren(). packager.doPackage returns 0 for
     * success, -1 for a user cancel, which adds a cancel message, and any other value for failure
     * without a message. Each branch finishes the monitor inside the job, so there is no done
     * listener.
     */
    @Override
    public void createHiProImage(final IFastbootProgressMonitor fastbootMonitor, final String outputPath, final List<PartitionItem> parts) {
	fastbootMonitor.getEvent().init(EventType.CREATE_USB_PACKAGE);
	Job job = new Job("Create USB package") {
	    @Override
	    protected IStatus run(final IProgressMonitor monitor) {
		monitor.beginTask("Create HiPro package", 10);

		int result = 0;
		EmmcHiproPackager packager = new EmmcHiproPackager(worker.getBurner());
		packager.setPartitionItems(parts);

		result = packager.doPackage(new SubProgressMonitor(monitor, 10, SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK), outputPath);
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
	// Marks the job as user-initiated, so the platform may show its own progress UI for it.
	job.setUser(true);
	job.schedule();

    }

    /**
     * Returns null both when all checks pass and in some early exits, such as an empty table.
     */
    @Override
    public IStatus checkCreateImage() {
	// Unlike checkOtherPart, every row is validated whether checked or not: start of row 0,
	// nonzero length, overlap, types, -1 only in the last row, and length alignment. Start
	// alignment and the file checks apply only to checked rows that have a file.
	List<PartitionItem> children = getChildren();
	int size = children.size();
	if (children.isEmpty()) {
	    return null;
	}
	long lastAddress = 0;
	FlashType[] flashTypes = FlashType.getFlashTypes(this);
	FileSystem[] fileSystems = FileSystem.getFileSystems(this);
	IStatus result = Status.OK_STATUS;
	for (int i = 0; i < size; i++) {
	    PartitionItem partition = children.get(i);

	    long start = partition.getStart();
	    if (i == 0) {
		if (start != 0) {
		    this.highLight(partition);
		    return error(Messages.PartitionBurner_msg_invalid_fastboot_start);
		}
	    }
	    // check start address and last address

	    if (0 == partition.getLength()) {
		highLight(partition);
		return error(NLS.bind(
			Messages.AbstractBurner_msg_the_partition_length_must_be_nonzero_in_row_,
			i + 1));
	    }

	    if (start < lastAddress) {
		highLight(partition);
		return error(NLS.bind(
			Messages.AbstractBurner_messgae_the_partition_address_must_be_greater_than_the_used_size_in_row_,
			i + 1));
	    }
	    result = checkFlashAndFileSystem(flashTypes, fileSystems, i, partition);
	    if (result != Status.OK_STATUS) {
		return result;
	    }

	    // Updated before the alignment tests; an error in this row returns anyway, so the order
	    // only affects the next row.
	    lastAddress = start + ((partition.getLength() == -1) ? 0 : partition.getLength());

	    int alignLen = 512;
	    if (partition.getFlashType() == FlashType.ufs) {
		alignLen = 4096;
	    }

	    if (partition.getLength() == -1 && i != size - 1) {
		highLight(partition);
		return error(NLS.bind(msg_the_partition_size_can_not_be_null_in_row_, i + 1));
	    }
	    if (partition.getLength() != -1) {
		if (partition.getLength() % alignLen != 0) {
		    highLight(partition);
		    return error(NLS.bind(Messages.PartitionBurner_msg_Length_must_be_NK_times_that_is_should_be_with_unit_K_or_M_in_row_,
			    alignLen, i + 1));
		}
	    }

	    // check selected partitions
	    if (partition.isChecked()) {
		File file = partition.getFile();
		if (file == null) {
		    // A checked row without a file also skips the start-alignment test.
		    continue;
		} else {
		    if (start % alignLen != 0) {
			highLight(partition);
			return error(NLS.bind(Messages.PartitionBurner_msg_partition_Start_should_be_with_unit_KorM_or_NK_times,
				alignLen, i + 1));
		    }

		    if (!file.exists()) {
			highLight(partition);
			return error(NLS.bind(Messages.AbstractBurner_msg_file_does_not_exist_in_row_, i + 1));

		    }
		    if (file.isDirectory()) {
			highLight(partition);
			return error(NLS.bind(Messages.AbstractBurner_msg_the_file_can_not_be_a_directory, i + 1));
		    }

		    FileInputStream fileInputStream = null;
		    try {
			fileInputStream = new FileInputStream(file);
		    } catch (Exception e) {
			highLight(partition);
			return error(NLS.bind(Messages.AbstractBurner_msg_the_file_can_not_be_opened_in_row_, i + 1));
		    } finally {
			if (fileInputStream != null) {
			    try {
				fileInputStream.close();
			    } catch (Exception e) {
			    }
			}
		    }

		    if (0 == file.length()) {
			highLight(partition);
			return error(NLS.bind(Messages.AbstractBurner_msg_the_file_size_must_be_nonzero_in_row_, i + 1));
		    }

		    boolean vaildLen = partition.getLength() != -1 && partition.getLength() < file.length();
		    if (vaildLen) {
			highLight(partition);
			return error(NLS.bind(Messages.PartitionBurner_msg_invalid_partition_size_in_row_, i + 1));
		    }

		}

	    }
	}
	return null;
    }

    public IStatus checkCreateHiproImage() {
	// Requires at least one checked row. After that only checked rows are validated, and overlap
	// is measured only against the previous checked row. Success and the empty-table case both
	// return null.
	List<PartitionItem> children = getChildren();
	int size = children.size();
	if (children.isEmpty()) {
	    return null;
	}
	int index = 0;
	int selection = 0;
	// check if any partition is selected
	for (index = 0; index < size; index++) {
	    if (children.get(index).isChecked()) {
		selection++;
		break;
	    }
	}
	if (selection == 0) {
	    return error(Messages.PartitionBurner_msg_no_burning_partition);
	}

	long lastAddress = 0;
	FlashType[] flashTypes = FlashType.getFlashTypes(this);
	FileSystem[] fileSystems = FileSystem.getFileSystems(this);
	IStatus result = Status.OK_STATUS;
	for (int i = 0; i < size; i++) {
	    PartitionItem partition = children.get(i);

	    long start = partition.getStart();

	    if (partition.isChecked()) {
		// Applies to row 0 only; a checked fastboot row that does not start at 0 is rejected.
		boolean isBoot = i == 0 && start != 0;
		if (isBoot) {
		    this.highLight(partition);
		    return error(Messages.PartitionBurner_msg_invalid_fastboot_start);
		}

		if (0 == partition.getLength()) {
		    highLight(partition);
		    return error(NLS.bind(
			    Messages.AbstractBurner_msg_the_partition_length_must_be_nonzero_in_row_, i + 1));
		}

		if (start < lastAddress) {
		    highLight(partition);
		    return error(NLS.bind(
			    Messages.AbstractBurner_messgae_the_partition_address_must_be_greater_than_the_used_size_in_row_,
			    i + 1));
		}

		result = checkFlashAndFileSystem(flashTypes, fileSystems, i, partition);
		if (result != Status.OK_STATUS) {
		    return result;
		}
		lastAddress = start + ((partition.getLength() == -1) ? 0 : partition.getLength());

		int alignLen = 512;
		if (partition.getFlashType() == FlashType.ufs) {
		    alignLen = 4096;
		}
		// Reports the alignment message in two cases: a -1 length on a row that is not last, or a
		// fixed length that is not a multiple of the alignment.
		boolean vaildLen = partition.isChecked() && (partition.getLength() == -1
			 ? i != size - 1 : (partition.getLength() % alignLen != 0));
		if (vaildLen) {
		    highLight(partition);
		    return error(NLS.bind(
			    Messages.PartitionBurner_msg_Length_must_be_NK_times_that_is_should_be_with_unit_K_or_M_in_row_,
			    alignLen, i + 1));
		}

		// Inside this branch the row is checked, so notCheck is false and the file checks below
		// run for every checked row.
		boolean notCheck = !partition.isChecked() && partition.getFileSystem() != FileSystem.ext3
			 && partition.getFileSystem() != FileSystem.f2fs && i != 0;
		if (!notCheck) {
		    File file = partition.getFile();
		    if (file != null) {

			// For ext3 rows and row 0, an oversized file gets its own message before the existence
			// test. Example: a 2097152-byte file in a 1048576-byte ext3 row. A missing file
			// reports length 0, so it falls through to the existence error.
			boolean checkFileLen = (partition.getFileSystem() == FileSystem.ext3 || i == 0)
				 && partition.getFile().length() > partition.getLength()
				 && partition.getLength() != -1;

			if (checkFileLen) {
			    highLight(partition);
			    return error(NLS.bind(Messages.EmmcBurner_Insufficient_Partition_Length, i + 1));
			}

			if (!file.exists()) {
			    highLight(partition);
			    return error(NLS.bind(Messages.AbstractBurner_msg_file_does_not_exist_in_row_, i + 1));
			}

			if (file.isDirectory()) {
			    highLight(partition);
			    return error(NLS.bind(Messages.AbstractBurner_msg_the_file_can_not_be_a_directory, i + 1));
			}

			FileInputStream fileInputStream = null;
			try {
			    fileInputStream = new FileInputStream(file);
			} catch (Exception e) {
			    highLight(partition);
			    return error(NLS.bind(Messages.AbstractBurner_msg_the_file_can_not_be_opened_in_row_, i + 1));
			} finally {
			    if (fileInputStream != null) {
				try {
				    fileInputStream.close();
				} catch (Exception e) {
				}
			    }
			}

			if (0 == file.length()) {
			    highLight(partition);
			    return error(NLS.bind(Messages.AbstractBurner_msg_the_file_size_must_be_nonzero_in_row_, i + 1));
			}

			vaildLen = partition.getLength() != -1 && partition.getLength() < file.length();
			if (vaildLen) {
			    highLight(partition);
			    return error(NLS.bind(Messages.PartitionBurner_msg_invalid_partition_size_in_row_, i + 1));
			}

		    }

		    // The start alignment is tested after the file checks, whether or not the row has a
		    // file.
		    if (start % alignLen != 0) {
			highLight(partition);
			return error(NLS.bind(Messages.PartitionBurner_msg_partition_Start_should_be_with_unit_KorM_or_NK_times,
				alignLen, i + 1));
		    }
		}
	    }

	}
	return null;
    }

    /**
     * Sets the destination used by createImage outside the Composite tool; it is not validated
     * here.
     */
    public void setEmmcImgOutPath(String emmcImgOutPath) {
	this.emmcImgOutPath = emmcImgOutPath;
    }
}
