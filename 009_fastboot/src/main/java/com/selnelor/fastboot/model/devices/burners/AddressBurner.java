/*
 * Burns a file at a flash address, erases an address range, and uploads (reads back) a range into
 * a local file. Callers run checkBeforeBurn, checkBeforeErase or checkBeforeUpload first. These
 * validate the address, the hex length, the file and the transfer way, and they also store state
 * that the later call reads: the detected file system for burn and the NAND upload option for
 * upload. Each operation configures one shared AddressBurnerWorker, burn and upload may start a
 * TFTP server rooted at the file's folder, and then an Eclipse Job opens the serial port if
 * needed, prepares I2C or transfer-way framing and hands the work to the worker. A job-done
 * listener then tears down TFTP or finishes the monitor, and closes the transfer connection.
 */
package com.selnelor.fastboot.model.devices.burners;

import com.selnelor.fastboot.Messages;
import com.selnelor.fastboot.commands.I2cCommand;
import com.selnelor.fastboot.model.BurnContext;
import com.selnelor.fastboot.model.ChipID;
import com.selnelor.fastboot.model.FileSystem;
import com.selnelor.fastboot.model.FlashType;
import com.selnelor.fastboot.model.LocalConfig;
import com.selnelor.fastboot.model.PlatformType;
import com.selnelor.fastboot.model.ToolType;
import com.selnelor.fastboot.model.TransferWay;
import com.selnelor.fastboot.model.UploadOption;
import com.selnelor.fastboot.model.define.IFastbootProgressMonitor;
import com.selnelor.fastboot.model.devices.IAddressBurner;
import com.selnelor.fastboot.model.devices.ITab;
import com.selnelor.fastboot.model.devices.unknown.UnknownDevice;
import com.selnelor.fastboot.model.event.EventType;
import com.selnelor.fastboot.model.event.FastbootEvent;
import com.selnelor.fastboot.preferences.FastbootPreferences;
import com.selnelor.fastboot.serial.workers.AddressBurnerWorker;
import com.selnelor.fastboot.ui.UploadOptionDialog;
import com.selnelor.fastboot.ui.burners.tabs.AddressTab;
import com.selnelor.fastboot.utilitily.HiToolUtils;
import com.selnelor.fastboot.views.FastbootView;

import gnu.io.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;
import org.obvelin.tftp.hitool.TFTPService;

public class AddressBurner extends FastbootBurner implements IAddressBurner {

	/**
	 * Set only by checkBeforeUpload, and only for NAND flash. upload maps DATA_OOB to a yaffs file
	 * system and any other value, including null, to none.
	 */
	private UploadOption uploadOption = null;
	/**
	 * Both are kept as the text typed in the UI and passed to the worker unchanged. The length is
	 * checked as hexadecimal by isLengthInvalid, but the address is only checked for being
	 * non-empty.
	 */
	private String address, length;
	/**
	 * Written by setFlashId and returned by getChipID. getCurrentChipId only uses it when
	 * FastbootView.isHi3231Series() is true.
	 */
	private ChipID chipId;
	/**
	 * Overwritten by checkBurn from its yaffs detection and read by burn, so it reflects the most
	 * recent checkBurn. Defaults to none.
	 */
	private FileSystem fileSystem = FileSystem.none;

	/**
	 * Created on first use by getBurnerWorker and then shared by burn, erase and upload.
	 */
	protected AddressBurnerWorker worker = null;
	private ToolType toolType;
	

	/**
	 * The tool type is also kept here so that getBurnerWorker can pass it to the worker it
	 * creates.
	 */
	public AddressBurner(BurnContext burnContext, ToolType toolType) {
        super(burnContext, toolType);
        this.toolType = toolType;
    }

	@Override
	public void burn(final IFastbootProgressMonitor fastbootMonitor) {
		if (fastbootMonitor != null) {
			// Resets the event to a burn event before any step reports into it.
			fastbootMonitor.getEvent().init(EventType.BURN);
		}
		final FlashType flashType = getFlashType();
		final LocalConfig localConfig = getBurnContext().getLocalConfig();
		final AddressBurnerWorker worker = getBurnerWorker();
		worker.setProgressMonitor(fastbootMonitor);
		worker.setFlashType(flashType);
		final File file = new File(getFile());
		TransferWay transferWay = this.getBurnContext().getTransferWay();
		// The TFTP server serves the burn file's parent folder, so the target can fetch the file
		// by name over the network.
		if (worker.isNeedSetupNet(transferWay)) {
			File home = new File(file.getParent());
			boolean start = false;
			InetAddress address = null;
			try {
				address = InetAddress.getByName("0.0.0.0"); //$NON-NLS-1$
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
			int port = FastbootPreferences.getInt("selnelor.fastboot.tftp.port"); //$NON-NLS-1$
			try {
				start = TFTPService.TFTPSERVICE.start(home, address, HiToolUtils.getPortCmd(), port);
				getTftpPreferenceValue();
			} catch (Exception e) {
				handleTftpStartFailed();
			}finally {
				// start stays false both when start() returns false and when it throws, so either
				// failure logs this warning.
				if (!start && fastbootMonitor != null) {
					fastbootMonitor.warnln(Messages.PartitionBurner_msg_start_Tftp_server_failed_on_port_69);
				}
			}
		}
		if (fastbootMonitor != null) {
			final FastbootEvent event = fastbootMonitor.getEvent();
			Job job = new Job("Burn By Address") { //$NON-NLS-1$
						@Override
						protected IStatus run(IProgressMonitor monitor) {
							TransferWay transferWay = AddressBurner.this.getBurnContext().getTransferWay();
							// USB, I2C and JTAG ways, and devices with library-bootrom support,
							// skip the serial port. The other ways open the configured COM port
							// first, and the job ends if the port can't be opened.
							boolean needOpenSerial = AddressBurner.this.isNeedOpenSerial(transferWay);
							if (needOpenSerial) {
								if (fastbootMonitor != null) {
									monitor.beginTask("Open Serial Port", 10);//$NON-NLS-1$
									SerialPort serialPort = AddressBurner.this.openSerailPort(fastbootMonitor, worker,
											localConfig.getComPort());
									monitor.beginTask("Open Serial Port", 20);//$NON-NLS-1$
									if (serialPort == null) {
										return null;
									}
								}
							} else {
								if (fastbootMonitor != null) {
									// On paths that skip opening the serial port, begin() is still
									// called so that the monitor is marked as started.
									fastbootMonitor.begin();
								}
							}
							// On this chip, the worker is first pointed at the job's own monitor
							// and sends a frame that announces the transfer way. If the frame is
							// refused, the job is cancelled before any data moves.
							if (FastbootView.isHi3731V110()) {
								worker.setProgressMonitor(monitor);
								if (!worker.sendTranslateWayFrame(transferWay)) {
									return Status.CANCEL_STATUS;
								}
							}
							if (transferWay == TransferWay.I2CBootrom) {
								// 0x34 is 52 in decimal, which is the device address reported in
								// the message below.
								if (!I2cCommand.I2cOpenChannelForBootrom(0x34, fastbootMonitor)) {
									return Status.CANCEL_STATUS;
								}
								worker.infoln(
										"\nI2C channels open success, the bit rate is " + I2cCommand.getBaudRate() + ", device address is 52"); //$NON-NLS-1$
							}

							try {
								// The file system comes from the last checkBurn, and the chip ID
								// comes from getCurrentChipId.
								boolean burn = worker.burn(monitor, file, getFlashType(), getFileSystem(), getAddress(),
										getCurrentChipId());
								event.setSuccess(burn);
							} catch (Throwable e) {
								monitor.setCanceled(true);
								e.printStackTrace();
								fastbootMonitor.getEvent().setMessage(e.getMessage());
								return Status.CANCEL_STATUS;
							} finally {
								// Closes the worker after the burn attempt, whether it succeeded,
								// failed or threw.
								worker.close();
							}
							return Status.OK_STATUS;
						}

					};
			showProgressDialog(job);
			// The listener is registered before schedule(), so it cannot miss the job finishing.
			job.addJobChangeListener(new JobChangeAdapter() {
				@Override
				public void done(IJobChangeEvent event) {
					// Runs after every outcome, including cancellation. It stops TFTP and closes
					// whatever connection the transfer way opened.
					AddressBurner.this.shutDownTFTP(fastbootMonitor);
					AddressBurner.this.closeByTrans();
				}
			});
			job.schedule();
		}
	}

	@Override
	protected AddressBurnerWorker getBurnerWorker() {
		if (worker == null) {
			worker = new AddressBurnerWorker(this, toolType);
		}
		return worker;
	}

	@Override
	public IStatus checkBeforeBurn() {
		return check(EventType.BURN);
	}

	/**
	 * Returns an error status at the first failed rule, or null when all checks pass. Types other
	 * than BURN, UPLOAD and ERASE also return null after the common checks.
	 */
	protected IStatus check(EventType type) {
		if (getFlashType() == null) {
			return error(Messages.AddressBurner_msg_please_select_the_flash_type);
		}

		String file = getFile();
		if ((file == null) || (file.trim().length() == 0)) {
			return error(Messages.AbstractBurner_msg_file_path_does_not_select);
		}

		// This compares enum names, so it is the same as type == BURN. Upload skips this check
		// because it writes the file, and erase does not use the file.
		if ((type != null) && type.name().equalsIgnoreCase("BURN")) { //$NON-NLS-1$
			File theFile = new File(file);
			if (!theFile.exists()) {
				return error(Messages.AbstractBurner_msg_the_file_does_not_exist);
			}

			if (theFile.length() == 0) { // the file's size must be nonzero
				return error(Messages.AbstractBurner_msg_the_file_size_must_be_nonzero);
			}

		}

		if (EventType.BURN == type) {
			return checkBurn();
		} else if (EventType.UPLOAD == type) {
			return checkUpload();
		} else if (EventType.ERASE == type) {
			return checkErase();
		}
		return null;
	}

	/**
	 * Erase validates the serial port setting rather than the network configuration. It also needs
	 * an address, a valid hex length and, on the CA platform, a programmer file.
	 */
	private IStatus checkErase() {
		IStatus status = validSerialPort();
		if (!isOK(status)) {
			return status;
		}

		if ((getAddress() == null) || (getAddress().length() == 0)) {
			return error(NLS.bind(Messages.AddressBurner_msg_please_input_address, Messages.BurnComposite_Erase_Text));
		}
		if (isLengthInvalid()) {
			return error(NLS.bind(Messages.AddressBurner_msg_please_input_length, Messages.BurnComposite_Erase_Text));
		}
		if (((getProgrammerFile() == null) || (getProgrammerFile().trim().equals("")))//$NON-NLS-1$
				&& (getBurnContext().getPlatformType() == PlatformType.CA)) {
			return error(Messages.AddressBurner_No_Programmer_File);
		}
		return null;
	}
	/**
	 * Returns false for the USB, I2C and JTAG transfer ways, and for devices that report
	 * library-bootrom support. Any other way, for example Net, needs the serial port. The cast
	 * requires the device setting to be an UnknownDevice. erase and upload repeat this same test
	 * inline.
	 */
	private boolean isNeedOpenSerial(TransferWay transferWay) {
		if((transferWay == TransferWay.Usb2I2c) ||
		(transferWay == TransferWay.I2CBootrom) ||
		(transferWay == TransferWay.USBBootrom) ||
		(transferWay == TransferWay.USBNonNude) ||
		(transferWay == TransferWay.JTAG) ||
		(transferWay == TransferWay.JTAGAndNet) ||
		(transferWay == TransferWay.JTAGAndSerial) ||
		((UnknownDevice)getBurnContext().getDeviceSetting()).isSupportBurnByLibBootrom()) {
			return false;
		}else {
			return true;
		}
	}

	/**
	 * Length is parsed as hexadecimal, so "10" means 16 bytes and "0" is rejected. Text that is
	 * not hex is rejected as well.
	 */
	private boolean isLengthInvalid() {
		// For example, "FFFFFFFFFFFFFFFF" exceeds Long.MAX_VALUE, so parseLong throws and the
		// length is rejected. "-1" parses to -1 and fails the < 1 test.
		try {
			return (getLength() == null) || (getLength().length() == 0)
					|| (Long.parseLong(getLength(), 16) < 1L);
		} catch (NumberFormatException e) {
			return true;
		}
	}

	/**
	 * The uploaded data is written to getFile(). So after the address, length, file path and CA
	 * programmer-file checks, an existing file triggers an overwrite question, and answering no
	 * returns CANCEL_STATUS.
	 */
	private IStatus checkUpload() {

		IStatus status = validNetConfig();
		if (!isOK(status)) {
			return status;
		}

		boolean vaild = (getAddress() == null) || (getAddress().length() == 0);
		if (vaild) {
			return error(NLS.bind(Messages.AddressBurner_msg_please_input_address, Messages.BurnComposite_Upload_Text));
		}

		if (isLengthInvalid()) {
			return error(NLS.bind(Messages.AddressBurner_msg_please_input_length, Messages.BurnComposite_Upload_Text));
		}

		vaild = (getFile() == null) || getFile().equals("");//$NON-NLS-1$
		if (vaild) {
			return error(NLS.bind(Messages.AddressBurner_msg_please_select_the_file_to_,
					Messages.BurnComposite_Upload_Text));
		}
		vaild = ((getProgrammerFile() == null) || (getProgrammerFile().trim().equals("")))//$NON-NLS-1$
				&& (getBurnContext().getPlatformType() == PlatformType.CA);
		if (vaild) {
			return error(Messages.AddressBurner_No_Programmer_File);
		}

		File file = new File(getFile());
		if (file.exists()) {
			boolean confirm = MessageDialog.openQuestion(Display.getDefault().getActiveShell(),
					Messages.FASTBOOT_CONFIRM_Title,
					NLS.bind(Messages.PartitionComposite_msg_file_exists_already_whether_to_overwrite_it,
							new Object[] { file.getAbsolutePath() }));
			if (!confirm) {
				return Status.CANCEL_STATUS;
			}
		}

		try {
			// Over Net, the file name may be at most 100 bytes in the platform default encoding.
			// In UTF-8, for example, 34 three-byte characters make 102 bytes and are rejected. If
			// the encoding is unsupported, the check is skipped.
			vaild = (getBurnContext().getTransferWay() == TransferWay.Net)
					&& (file.getName().getBytes(System.getProperty("file.encoding")).length > 100);//$NON-NLS-1$
			if (vaild) {
				return error(Messages.msg_File_name_is_too_long_please_use_a_short_name_instead);
			}
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		return null;
	}

	/**
	 * Burn checks the network configuration, address, file and CA programmer file. It then detects
	 * the file system, which stays stored even when a later rule fails.
	 */
	private IStatus checkBurn() {
		IStatus status = validNetConfig();
		if (!isOK(status)) {
			return status;
		}

		boolean vaild = (getAddress() == null) || (getAddress().length() == 0);
		if (vaild) {
			return error(NLS.bind(Messages.AddressBurner_msg_please_input_address, Messages.BurnComposite_Burn_Text));
		}

		vaild = (getFile() == null) || getFile().trim().equals("");//$NON-NLS-1$
		if (vaild) {
			return error(NLS.bind(Messages.AddressBurner_msg_please_select_the_file_to_,
					Messages.BurnComposite_Burn_Text));
		}

		vaild = ((getProgrammerFile() == null) || (getProgrammerFile().trim().equals("")))//$NON-NLS-1$
				&& (getBurnContext().getPlatformType() == PlatformType.CA);
		if (vaild) {
			return error(Messages.AddressBurner_No_Programmer_File);
		}

		File file = new File(getFile());
		vaild = (!file.exists()) || (file.isDirectory());
		if (vaild) {
			return error(Messages.AddressBurner_msg_file_does_not_exist_or_is_a_directory);
		}

		boolean yaffs = true;
		try {
			// A read error returns an error status and leaves the stored file system unchanged.
			// The value starts at true only so that it has a value before the try.
			yaffs = FileSystem.isYaffsFile(this, file);
		} catch (IOException e) {
			return error(Messages.AddressBurner_msg_exception_occurs_while_reading_the_file_please_try_again);
		}

		FileSystem fs = yaffs ? FileSystem.yaffs : FileSystem.none;
		setFileSystem(fs);
		// A yaffs image is refused when the target flash is SPI.
		vaild = (FlashType.spi == getFlashType()) && yaffs;
		if (vaild) {
			return error(Messages.AddressBurner_msg_invalid_file_for_the_flash_is_SPI_but_the_file_is_a_Yaffs_type_file);
		}

		try {
			// Applies the same 100-byte name limit as checkUpload, here to all three ways that
			// carry the file over the network.
			vaild = ((getBurnContext().getTransferWay() == TransferWay.Net)
					|| (getBurnContext().getTransferWay() == TransferWay.UsbTransNet)
					|| (getBurnContext().getTransferWay() == TransferWay.JTAGAndNet))
					&& (file.getName().getBytes(System.getProperty("file.encoding")).length > 100);//$NON-NLS-1$
			if (vaild) {
				return error(Messages.msg_File_name_is_too_long_please_use_a_short_name_instead);
			}
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		return null;
	}

	@Override
	public IStatus checkBeforeErase() {
		return check(EventType.ERASE);
	}

	@Override
	public IStatus checkBeforeUpload() {
		// After the common upload checks, the USB and I2C ways are refused, with the bus name
		// inserted into the message.
		IStatus status = check(EventType.UPLOAD);
		if (!isOK(status)) {
			return status;
		}
		if(((getBurnContext().getTransferWay() == TransferWay.USBBootrom) || (getBurnContext().getTransferWay() == TransferWay.USBNonNude))){
			return error(NLS.bind(Messages.AddressComposite_Current_Chip_NotSupport_Upload, "USB"));	
		}else if((getBurnContext().getTransferWay() == TransferWay.I2CBootrom) || (getBurnContext().getTransferWay() == TransferWay.Usb2I2c)) {
			return error(NLS.bind(Messages.AddressComposite_Current_Chip_NotSupport_Upload, "I2C"));
		}

		FlashType flashType = getFlashType();
		if (FlashType.nand == flashType) {
			// For NAND flash the user chooses whether out-of-band data is included, with
			// DATA_NO_OOB preset. The choice is stored for upload, which reads it on its
			// background job.
			UploadOptionDialog optionDialog = new UploadOptionDialog(Display.getDefault().getActiveShell());
			optionDialog.setUploadOption(UploadOption.DATA_NO_OOB);
			int open = optionDialog.open();
			if (open != 0) {// !=IDialogConstants.OK_ID
				return new Status(IStatus.CANCEL, "com.selnelor.fastboot", "Upload Cancelled!");//$NON-NLS-1$//$NON-NLS-2$
			}
			uploadOption = optionDialog.getUploadOption();
		}

		return null;
	}

	@Override
	public void erase(final IFastbootProgressMonitor fastbootMonitor) {
		final LocalConfig localConfig = getBurnContext().getLocalConfig();
		final AddressBurnerWorker worker = getBurnerWorker();
		final BurnContext context = getBurnContext();
		worker.setProgressMonitor(fastbootMonitor);
		worker.setFlashType(getFlashType());
		if (fastbootMonitor != null) {
			final FastbootEvent event = fastbootMonitor.getEvent();
			if (event != null) {
				Job job = new Job("Erase By Address") { //$NON-NLS-1$
							@Override
							protected IStatus run(IProgressMonitor monitor) {
								// The same transfer-way test as isNeedOpenSerial, written inline.
								// Ways that match open the configured COM port, and all others
								// only begin the monitor.
								if ((AddressBurner.this.getBurnContext().getTransferWay() != TransferWay.Usb2I2c)
										&& (AddressBurner.this.getBurnContext().getTransferWay() != TransferWay.I2CBootrom)
										&& (AddressBurner.this.getBurnContext().getTransferWay() != TransferWay.USBBootrom)
										&& (AddressBurner.this.getBurnContext().getTransferWay() != TransferWay.USBNonNude)
										&& (AddressBurner.this.getBurnContext().getTransferWay() != TransferWay.JTAGAndNet)
										&& (AddressBurner.this.getBurnContext().getTransferWay() != TransferWay.JTAG)
										&& (AddressBurner.this.getBurnContext().getTransferWay() != TransferWay.JTAGAndSerial)
										&&(!((UnknownDevice)AddressBurner.this.getBurnContext().getDeviceSetting()).isSupportBurnByLibBootrom())) {
									monitor.beginTask("Open Serial Port", 10);//$NON-NLS-1$
									SerialPort serialPort = AddressBurner.this.openSerailPort(fastbootMonitor, worker,
											localConfig.getComPort());
									monitor.beginTask("Open Serial Port", 20);//$NON-NLS-1$
									if (serialPort == null) {
										return null;
									}
								} else {
									if (fastbootMonitor != null) {
										fastbootMonitor.begin();
									}
								}
								if (FastbootView.isHi3731V110()) {
									worker.setProgressMonitor(monitor);
									if (!worker.sendTranslateWayFrame(context.getTransferWay())) {
										return Status.CANCEL_STATUS;
									}
								}
								if (context.getTransferWay() == TransferWay.I2CBootrom) {
									if (!I2cCommand.I2cOpenChannelForBootrom(0x34, fastbootMonitor)) {
										return Status.CANCEL_STATUS;
									}
									worker.infoln(
											"\nI2C channels open success, the bit rate is " + I2cCommand.getBaudRate() + ", device address is 52"); //$NON-NLS-1$
								}

								try {
									// Address and length are passed as the strings that checkErase
									// validated.
									boolean erase = worker.erase(monitor, getAddress(), getLength());
									event.setSuccess(erase);
								} catch (Throwable e) {
									monitor.setCanceled(true);
									e.printStackTrace();
									event.setMessage(e.getMessage());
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
						// Finishes the monitor and closes the transfer connection after every
						// outcome. There is no TFTP server to stop here.
						fastbootMonitor.finish();
						AddressBurner.this.closeByTrans();
					}
				});
				job.schedule();

			}
		}
	}

	@Override
	public String getLength() {
		return length;
	}

	@Override
	public List<String> getSteps() {
		// Builds a new list of the six step messages on each call, in order.
		List<String> steps = new ArrayList<String>();
		steps.add(Messages.AddressBurner_Step_1);
		steps.add(Messages.AddressBurner_Step_2);
		steps.add(Messages.AddressBurner_Step_3);
		steps.add(Messages.AddressBurner_Step_4);
		steps.add(Messages.AddressBurner_Step_5);
		steps.add(Messages.AddressBurner_Step_6);
		return steps;
	}

	@Override
	public void setLength(String length) {
		this.length = length;
	}

	@Override
	public void upload(final IFastbootProgressMonitor fastbootMonitor, ToolType toolType) {
		String filePath = getFile();
		if (filePath == null) {
			return;
		}
		final File file = new File(filePath);
		final AddressBurnerWorker worker = getBurnerWorker();
		worker.setProgressMonitor(fastbootMonitor);
		worker.setFlashType(getFlashType());
		final TransferWay transferWay = getBurnContext().getTransferWay();
		File home = new File(file.getParent());

		if (fastbootMonitor != null && fastbootMonitor.getEvent() != null) {
			fastbootMonitor.getEvent().setBurner(this);
		}
			boolean start = false;
			InetAddress address;
			address = null;
			try {
				address = InetAddress.getByName("0.0.0.0"); //$NON-NLS-1$
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
			int port = FastbootPreferences.getInt("selnelor.fastboot.tftp.port"); //$NON-NLS-1$
			try {
				start = TFTPService.TFTPSERVICE.start(home, address, HiToolUtils.getPortCmd(), port);
				getTftpPreferenceValue();
				// Marks the burn context as TFTP-occupied when start() returns false. The catch
				// below does the same for exceptions.
				getBurnContext().setTftpOccupied(!start);
			} catch (Exception e) {
				getBurnContext().setTftpOccupied(true);
				handleTftpStartFailed();
			} finally {
				if (!start) {
					if(fastbootMonitor != null){
						fastbootMonitor.warnln(Messages.PartitionBurner_msg_start_Tftp_server_failed_on_port_69);	
					}
					
				}
			}

		if (fastbootMonitor != null) {
			final FastbootEvent event = fastbootMonitor.getEvent();
			Job job = new Job("Upload By Address") { //$NON-NLS-1$
						@Override
						protected IStatus run(IProgressMonitor monitor) {
							// Evaluated inside the job against the transfer way captured before
							// scheduling, so later context changes do not affect it.
							boolean needOpenSerial = (transferWay != TransferWay.Usb2I2c)
									&& (transferWay != TransferWay.I2CBootrom)
									&& (transferWay != TransferWay.USBBootrom)
									&& (transferWay != TransferWay.USBNonNude)
									&& (transferWay != TransferWay.JTAGAndNet)
									&& (transferWay != TransferWay.JTAG)
									&& (transferWay != TransferWay.JTAGAndSerial)
									&&(!((UnknownDevice) getBurnContext().getDeviceSetting()).isSupportBurnByLibBootrom());
							if (needOpenSerial) {
								monitor.beginTask("Open Serial Port", 10);//$NON-NLS-1$
								SerialPort serialPort = AddressBurner.this.openSerailPort(fastbootMonitor, worker,
										getBurnContext().getLocalConfig().getComPort());
								monitor.beginTask("Open Serial Port", 20);//$NON-NLS-1$
								if (serialPort == null) {
									return null;
								}
							} else {
								if (fastbootMonitor != null) {
									fastbootMonitor.begin();
								}
							}
							try {
								FileSystem fileSystem = FileSystem.none;
								// uploadOption is null unless a NAND upload option was chosen, and
								// null falls through to none.
								if(uploadOption == UploadOption.DATA_OOB){
									fileSystem = FileSystem.yaffs;
								}
								boolean upload = worker.upload(monitor, file, fileSystem,
										getAddress(), getLength(), true, getCurrentChipId());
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
					AddressBurner.this.shutDownTFTP(fastbootMonitor);
					AddressBurner.this.closeByTrans();
				}

			});
			job.schedule();

		}
	}

	/**
	 * Only the Hi3231 series uses the chip stored by setFlashId, which is null if setFlashId was
	 * never called. Every other chip uses chip0.
	 */
	public ChipID getCurrentChipId() {
		ChipID id = null;
		if (FastbootView.isHi3231Series()) {
			id = chipId;
		} else {
			id = ChipID.chip0;
		}
		return id;
	}

	public FileSystem getFileSystem() {
		return fileSystem;
	}

	public void setFileSystem(FileSystem fileSystem) {
		this.fileSystem = fileSystem;
	}

	@Override
	public String getAddress() {
		return address;
	}

	@Override
	public void setAddress(String address) {
		this.address = address;
	}

	@Override
	public ChipID getChipID() {
		return chipId;
	}

	@Override
	public void setFlashId(ChipID flashId) {
		this.chipId = flashId;
	}

	@Override
	public void eraseAll(IFastbootProgressMonitor monitor) {
		
	}


	@Override
	public ITab getTab() {
		return new AddressTab();
	}
}
