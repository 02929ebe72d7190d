/*
 * Runs partition-table flashing jobs and validates the partition table before each one. burn,
 * erase and eraseAll each build an Eclipse Job. The job first opens a serial port or begins the
 * monitor, may send a transfer-way frame, then opens an I2C channel or starts a TFTP server. It
 * then passes the rows to a new PartitionBurnerWorker and closes that worker in a finally block.
 * The check methods walk the shared children list, treat row 0 as the fastboot row, highlight the
 * failing row in the UI and return an error status. checkLastPartition and getLastPartitionLength
 * share the lestLen field to turn a last-row length of -1 into a length the user enters.
 */
package com.selnelor.fastboot.model.devices.burners;

import com.selnelor.fastboot.Messages;
import com.selnelor.fastboot.commands.I2cCommand;
import com.selnelor.fastboot.model.BurnContext;
import com.selnelor.fastboot.model.ChipID;
import com.selnelor.fastboot.model.FileSystem;
import com.selnelor.fastboot.model.FlashType;
import com.selnelor.fastboot.model.PartitionInfo;
import com.selnelor.fastboot.model.PartitionItem;
import com.selnelor.fastboot.model.ToolType;
import com.selnelor.fastboot.model.TransferWay;
import com.selnelor.fastboot.model.define.IErasable;
import com.selnelor.fastboot.model.define.IFastbootProgressMonitor;
import com.selnelor.fastboot.model.devices.IPartitionBurner;
import com.selnelor.fastboot.model.devices.ITab;
import com.selnelor.fastboot.model.devices.unknown.UnknownDevice;
import com.selnelor.fastboot.model.event.EventType;
import com.selnelor.fastboot.model.event.FastbootEvent;
import com.selnelor.fastboot.packagers.hipro.HiproPackager;
import com.selnelor.fastboot.preferences.FastbootPreferences;
import com.selnelor.fastboot.serial.workers.PartitionBurnerWorker;
import com.selnelor.fastboot.serial.workers.WorkerUtility;
import com.selnelor.fastboot.ui.burners.tabs.PartitionTab;
import com.selnelor.fastboot.utilitily.HiToolUtils;
import com.selnelor.fastboot.views.FastbootView;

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
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.obvelin.tftp.hitool.TFTPService;

public class PartitionBurner extends AbstractBurner implements IPartitionBurner, IErasable{

	/**
	 * The partition rows. The constructor's getChildren call loads them from the PartitionInfo, so
	 * burn and eraseAll can read this field directly. setChildren can later replace the list with
	 * one that is not the PartitionInfo's own.
	 */
	protected List<PartitionItem> children;
	private File partitionFile;
	/**
	 * Length for a last row whose length is -1. The syncExec runnable in getLastPartitionLength
	 * writes it, and the same method reads it right afterwards. 0 means the dialog was cancelled
	 * or no value was set.
	 */
	private long lestLen = 0;
	/**
	 * Sentinel that getLastPartitionLength returns when lestLen is 0; checkLastPartition compares
	 * against it to stop without changing the row.
	 */
	private final int IS_CANCEL = -10;

	/**
	 * Appends a row named fastboot to the list taken from the PartitionInfo. The table checks
	 * treat the first row as this fastboot row.
	 */
	public PartitionBurner(final BurnContext burnContext, final ToolType type) {
		super(burnContext, type);
		final PartitionItem fastboot = new PartitionItem();
		fastboot.setName("fastboot");//$NON-NLS-1$
		getChildren().add(fastboot);
	}

	/**
	 * Field initializers run after super() and before the constructor body, so info is already set
	 * when the constructor calls getChildren.
	 */
	private PartitionInfo info = new PartitionInfo();

	/**
	 * When fastbootMonitor is null, only the event init is skipped and the worker gets a null
	 * monitor; no job is created or scheduled. Each call gets a new worker, because
	 * getBurnerWorker builds one every time.
	 */
	@Override
	public void burn(final IFastbootProgressMonitor fastbootMonitor) {

		if (fastbootMonitor != null) {
			fastbootMonitor.getEvent().init(EventType.BURN);
		}

		final BurnContext context = getBurnContext();
		final PartitionBurnerWorker worker = getBurnerWorker();

		worker.setProgressMonitor(fastbootMonitor);
		if (fastbootMonitor != null) {
			FastbootEvent event = fastbootMonitor.getEvent();
			Job fastbootJob = new Job("Burn By Partition") { //$NON-NLS-1$
				// Steps run in a fixed order: open the link (serial port or monitor.begin), send
				// the transfer-way frame for that chip, set up I2C or TFTP, then burn. Every
				// return inside the try still reaches the finally that closes the worker.
				protected IStatus run(final IProgressMonitor monitor) {
					boolean canOpenSerialPort = false;
					// The serial port is opened only when the device setting is an UnknownDevice,
					// isOpenSerailPort accepts the transfer way, and the device does not burn
					// through the lib bootrom. Any other device setting leaves the flag false, so
					// monitor.begin() is used instead.
					final Object settingObject = getBurnContext().getDeviceSetting();
					if (settingObject instanceof UnknownDevice) {
						UnknownDevice device = (UnknownDevice) settingObject;
						canOpenSerialPort = isOpenSerailPort(getBurnContext().getTransferWay()) && !device.isSupportBurnByLibBootrom();
					}
					try {
						if (canOpenSerialPort) {
							if (fastbootMonitor != null) {
								// openSerailPort returns null when the port cannot be opened; the
								// monitor is finished so the UI leaves its running state, and the
								// job ends as cancelled.
								SerialPort serialPort = openSerailPort(fastbootMonitor, worker, context.getLocalConfig().getComPort());
								if (serialPort == null) {
									fastbootMonitor.finish();
									return Status.CANCEL_STATUS;
								}
							}
						} else {
							if (fastbootMonitor != null) {
								fastbootMonitor.begin();
							}
						}
						TransferWay wayDsc = getBurnContext().getTransferWay();
						// For this chip the worker's monitor is switched to the Job's own monitor
						// before the frame is sent. A failed send ends the job as cancelled before
						// any burning starts.
						if (FastbootView.isHi3731V110()) {
							worker.setProgressMonitor(monitor);
							//发送传输方式类型
							if (!worker.sendTranslateWayFrame(wayDsc)){
								return Status.CANCEL_STATUS;
							}
						}
						if (wayDsc == TransferWay.I2CBootrom) {
							// The I2C channel is opened only when there are rows to burn. A
							// failure finishes the monitor and cancels the job. The same value
							// passed to the open call is printed in hex in the log line.
							if (children != null && children.size() > 0) {
								if (!I2cCommand.I2cOpenChannelForBootrom(52, fastbootMonitor)){
									if (fastbootMonitor != null) {
										fastbootMonitor.finish();
									}
									return Status.CANCEL_STATUS;
								}
								worker.infoln("\nI2C channels open success, the bit rate is "+ I2cCommand.getBaudRate() + 
										", device address is 0x"+Integer.toHexString(52)); //$NON-NLS-1$
							}
						} else if (worker.isNeedSetupNet(wayDsc)) {//setup tftp server
							// checkFlag becomes true only when this call starts the server. If the
							// server was already running, or start threw, it stays false: the
							// context is marked as having TFTP occupied, and the finally block
							// prints the start-failed warning.
							boolean checkFlag=false;
							InetAddress serverAddr=null;
							try {
								serverAddr = InetAddress.getByName("0.0.0.0"); //$NON-NLS-1$
							} catch (UnknownHostException e) {
								e.printStackTrace();
							}
							try {
								int port =FastbootPreferences.getInt("selnelor.fastboot.tftp.port"); //$NON-NLS-1$

								if(!TFTPService.TFTPSERVICE.isStart()){
									checkFlag=TFTPService.TFTPSERVICE.start(getParentFile(),serverAddr,HiToolUtils.getPortCmd(),port);
								}

								getTftpPreferenceValue();
								context.setTftpOccupied(!checkFlag);
							} catch (Exception e) {
								context.setTftpOccupied(true);
								handleTftpStartFailed();
							} finally {
								if (!checkFlag){
									fastbootMonitor.warnln(Messages.PartitionBurner_msg_start_Tftp_server_failed_on_port_69);
								}
							}
						}

						// The worker receives the field list, so rows added through getChildren or
						// setChildren are the ones burned. Its boolean result is the success flag
						// that listeners read from the event.
						boolean result = worker.burn(monitor, children);
						event.setSuccess(result);
					} catch (Throwable e) {
						monitor.setCanceled(true);
						e.printStackTrace();
						String errMsg = e.getMessage();
						if ("Java heap space".equalsIgnoreCase(errMsg)) { //$NON-NLS-1$
							fastbootMonitor.getEvent().setMessage(Messages.MESSAGE_JAVAHEASPACE_ERROR);
						} else {
							fastbootMonitor.getEvent().setMessage(e.getMessage());
						}
						return Status.CANCEL_STATUS;
					} finally {
						worker.close();
					}
					return Status.OK_STATUS;
				}
			};
			// The listener is added before schedule, so done always fires. It shuts the TFTP
			// server down and closes the transfer link whether the job succeeded, failed or was
			// cancelled.
			showProgressDialog(fastbootJob);
			fastbootJob.addJobChangeListener(new JobChangeAdapter() {
				@Override
				public void done(final IJobChangeEvent event) {
					shutDownTFTP(fastbootMonitor);
					closeByTrans();
				}
			});
			fastbootJob.schedule();
		}
	}

	/**
	 * Returns the parent folder of the first checked row that has a file, or null when no checked
	 * row has one. For example, if row 0 is unchecked and row 1 is checked with /img/kernel.bin,
	 * the result is /img.
	 */
	private File getParentFile() {
		if (children != null && !children.isEmpty()) {
			for (PartitionItem partition : children) {
				if (partition.isChecked()) {
					if (partition.getFile() != null){
						return partition.getFile().getParentFile();
					}
				}
			}
		}
		return null;
	}

	/**
	 * Runs three checks in order: the base checks, then the table checks for BURN, then the prompt
	 * about checked rows without a file. It returns null, not OK_STATUS, when all of them pass. A
	 * declined prompt comes back as CANCEL_STATUS rather than its own status.
	 */
	@Override
	public IStatus checkBeforeBurn() {
		IStatus status = super.checkBeforeBurn();
		if (!isOK(status)) {
			return status;
		}
		status = checkTable(EventType.BURN);
		if (!isOK(status)) {
			return status;
		}

		status = checkHasSelectNullFile();
		if (!isOK(status)) {
			return Status.CANCEL_STATUS;
		}
		return null;
	}

	/**
	 * Reuses the base burn checks, then checks the table with ERASE. With ERASE, checkOtherPart
	 * skips all file checks on rows after the first, because erasing needs no image.
	 */
	@Override
	public IStatus checkBeforeErase() {
		IStatus status = super.checkBeforeBurn();
		if (!isOK(status)) {
			return status;
		}
		status = checkTable(EventType.ERASE);
		if (!isOK(status)) {
			return status;
		}
		return null;
	}

	/**
	 * Only the table check runs. With CREATE_IMAGE, every checked row after the first must have an
	 * existing file.
	 */
	public IStatus checkBeforeMakeHiPro() {
		IStatus status = checkTable(EventType.CREATE_IMAGE);
		if (!isOK(status)) {
			return status;
		}
		return null;
	}

	/**
	 * Returns true for any non-null way except the seven listed, which use I2C, USB bootrom, JTAG
	 * or the USB non-nude way. For example, Net returns true and JTAGAndSerial returns false.
	 */
	private boolean isOpenSerailPort(final TransferWay way) {
		if (way == null) {
			return false;
		}

		if ((way != TransferWay.Usb2I2c) && (way != TransferWay.I2CBootrom) && (way != TransferWay.USBBootrom)
				&& (way != TransferWay.USBNonNude) && (way != TransferWay.JTAG) && way != TransferWay.JTAGAndNet
				&& way != TransferWay.JTAGAndSerial) {
			return true;
		}
		return false;
	}

	@Override
	public void erase(final IFastbootProgressMonitor fastbootMonitor) {

		if (fastbootMonitor != null) {
			fastbootMonitor.getEvent().init(EventType.ERASE);
		}
		final BurnContext context = getBurnContext();
		final PartitionBurnerWorker worker = getBurnerWorker();

		worker.setProgressMonitor(fastbootMonitor);

		Job fastbootJob = new Job("Erase By Partition") { //$NON-NLS-1$
			protected IStatus run(final IProgressMonitor monitor) {
				if (isOpenSerailPort(getBurnContext().getTransferWay())
						&& (getBurnContext().getDeviceSetting() instanceof UnknownDevice)
						&& !((UnknownDevice) getBurnContext().getDeviceSetting()).isSupportBurnByLibBootrom()) {
					if (fastbootMonitor != null) {
						monitor.beginTask("Open Serial Port", 10); //$NON-NLS-1$
						SerialPort serialPort = openSerailPort(fastbootMonitor, worker, context.getLocalConfig().getComPort());
						monitor.beginTask("Open Serial Port", 20); //$NON-NLS-1$
						if (serialPort == null) {
							return null;
						}
					}
				} else {
					if (fastbootMonitor != null) {
						fastbootMonitor.begin();
					}
				}

				//发送传输方式类型
				if (FastbootView.isHi3731V110()) {
					worker.setProgressMonitor(monitor);
					if (!worker.sendTranslateWayFrame(context.getTransferWay())) {
						return Status.CANCEL_STATUS;

					}
				}
				if (context.getTransferWay() == TransferWay.I2CBootrom) {
					if (!I2cCommand.I2cOpenChannelForBootrom(52, fastbootMonitor)) {
						return Status.CANCEL_STATUS;
					}
					worker.infoln("\nI2C channels open success, the bit rate is "+ I2cCommand.getBaudRate() + 
							", device address is "+52); //$NON-NLS-1$
				}
				if (context.getTransferWay() == TransferWay.Usb2I2c) {
					worker.infoln("\nI2C channels open success, the bit rate is "+ I2cCommand.getBaudRate() + 
							", device address is "+52); //$NON-NLS-1$
				}

				try {
					// Reads the rows through getChildren, so the list is loaded from the
					// PartitionInfo even if the field has not been set yet.
					boolean result = worker.erase(monitor, getChildren());
					if (fastbootMonitor != null) {
						fastbootMonitor.getEvent().setSuccess(result);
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
			// finish() is called from the job-done listener rather than inside run, so it also
			// happens after an exception or a cancelled job.
			@Override
			public void done(final IJobChangeEvent event) {
				fastbootMonitor.finish();
				closeByTrans();
			}
		});
		fastbootJob.schedule();

	}

	@Override
	public void eraseAll(final IFastbootProgressMonitor fastbootMonitor) {
		if (fastbootMonitor != null) {
			fastbootMonitor.getEvent().init(EventType.ERASE);
		}
		final BurnContext context = getBurnContext();
		final PartitionBurnerWorker worker = getBurnerWorker();

		worker.setProgressMonitor(fastbootMonitor);
		if (context.getTransferWay() == TransferWay.I2CBootrom) {
			
		if (!I2cCommand.I2cOpenChannelForBootrom(52, fastbootMonitor)) {
				return;
			}
			worker.infoln("\nI2C channels open success, the bit rate is "+ I2cCommand.getBaudRate() + ", device address is "+52); //$NON-NLS-1$
				
		}
		Job fastbootJob = new Job("Erase By Partition") { //$NON-NLS-1$
			protected IStatus run(final IProgressMonitor monitor) {
				if (isOpenSerailPort(getBurnContext().getTransferWay())
						&& (getBurnContext().getDeviceSetting() instanceof UnknownDevice)
						&& !((UnknownDevice) getBurnContext().getDeviceSetting()).isSupportBurnByLibBootrom()) {
					if (fastbootMonitor != null) {
						monitor.beginTask("Open Serial Port", 10); //$NON-NLS-1$
						SerialPort serialPort = openSerailPort(fastbootMonitor, worker, context.getLocalConfig().getComPort());
						monitor.beginTask("Open Serial Port", 20); //$NON-NLS-1$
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
					// The worker receives every row, checked or not; it decides what to erase.
					boolean result = worker.eraseAll(monitor, children);
					if (fastbootMonitor != null) {
						fastbootMonitor.getEvent().setSuccess(result);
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
			@Override
			public void done(final IJobChangeEvent event) {
				fastbootMonitor.finish();
				closeByTrans();
			}
		});
		fastbootJob.schedule();
	}

	/**
	 * Name the first row must carry. It is compared ignoring case, so "FastBoot" also passes.
	 */
	static final String FASTBOOT = "fastboot"; //$NON-NLS-1$

	/**
	 * Requires at least one checked row. The loop stops at the first one, so checkRowFlag is only
	 * 0 or 1. An empty list fails here, which keeps the later children.get(0) calls safe. Row 0
	 * then goes through the fastboot checks and the remaining rows through checkOtherPart, in that
	 * order.
	 */
	protected IStatus checkTable(final EventType eventType) {
		final List<PartitionItem> children = getChildren();
		final int rowSize = children.size();
		int checkRowFlag = 0;
		int rowIndex = 0;
		for (rowIndex = 0; rowIndex < rowSize; rowIndex++) {
			PartitionItem partition = children.get(rowIndex);
			if (partition.isChecked()) {
				checkRowFlag++;
				break;
			}
		}

		if (0 == checkRowFlag) {
			return error(Messages.PartitionBurner_msg_no_burning_partition);
		}

		IStatus res = checkFastbootPart(children.get(0), eventType);
		if (!isOK(res)) {
			//高亮显示错误行
			highLight(children);
			return res;
		}

		res = checkOtherPart(children, eventType);
		if (!isOK(res)) {
			return res;
		}
		return null;
	}

	private void highLight(final List<PartitionItem> children) {
		if (!HiToolUtils.isCmdLine()) {
			getBurnContext().getUIAdapter().highLight(children.get(0));
		}
	}

	/**
	 * Row 0 contributes its length to the SPI or NAND total only if it is checked, named fastboot
	 * and its file exists. Rows 1 and up are then checked against those totals. For example,
	 * fastboot on SPI with length 0x100000 makes a checked SPI row starting at 0x80000 fail as an
	 * overlap. Messages use rowIndex + 1, so list index 1 appears as row 2.
	 */
	protected IStatus checkOtherPart(final List<PartitionItem> children, final EventType event) {
		int rowSize = children.size();
		int rowIndex = 0;
		IStatus res = Status.OK_STATUS;
		// After this post-increment rowIndex is 1, so the two errors below report row 1, the
		// 1-based number of the fastboot row.
		PartitionItem item = children.get(rowIndex++);
		long spiTotalLen = 0;
		long nandTotalLen = 0;
		if (item.isChecked() && FASTBOOT.equalsIgnoreCase(item.getName())) {
			File file = item.getFile();
			if (file == null) {
				highLight(item);
				return error(NLS.bind(Messages.AbstractBurner_msg_file_path_does_not_select_in_row_, rowIndex));
			}

			if (!file.exists()) {
				highLight(item);
				return error(NLS.bind(Messages.AbstractBurner_msg_file_does_not_exist_in_row_, rowIndex));
			}

			if (FlashType.spi == item.getFlashType()) {
				spiTotalLen = item.getLength();
			} else if (FlashType.nand == item.getFlashType()) {
				nandTotalLen = item.getLength();
			}
		}
		// The file systems this burner allows; checkFlashAndFileSystem rejects any row whose file
		// system is not in this array.
		final FileSystem[] presetfileSystems = FileSystem.getFileSystems(this);

		for (rowIndex = 1; rowIndex < rowSize; rowIndex++) {
			item = children.get(rowIndex);
			final FlashType flashType = item.getFlashType();
			final FileSystem fileSystem = item.getFileSystem();
			if (item.isChecked()) {
				res = checkAddressOverlap(item, flashType, spiTotalLen, nandTotalLen, rowIndex);
				if (res != Status.OK_STATUS) {
					return res;
				}

				res = checkFlashAndFileSystem(rowIndex, item, flashType, fileSystem, presetfileSystems);
				if (res != Status.OK_STATUS) {
					return res;
				}

				res = checkStartAddressAndLen(item, rowSize, rowIndex);
				if (res != Status.OK_STATUS) {
					highLight(item);
					return res;
				}

				// ERASE skips all file checks. CREATE_IMAGE needs an existing file. BURN skips a
				// row without a file, because checkHasSelectNullFile later asks the user about
				// such rows.
				if (EventType.ERASE != event) {
					final File file = item.getFile();
					if (EventType.CREATE_IMAGE == event) {
						if (file == null) {
							highLight(item);
							return error(NLS.bind(Messages.AbstractBurner_msg_file_path_does_not_select_in_row_, rowIndex + 1));
						}
						if (!file.exists()) {
							highLight(item);
							return error(NLS.bind(Messages.AbstractBurner_msg_file_does_not_exist_in_row_, rowIndex + 1));
						}
					} else if (file == null) {
						continue;
					}
					res = checkStartAndLen(item, rowIndex, rowSize);
					if (res != Status.OK_STATUS) {
						return res;
					}

					res = checkYaffsFile(rowIndex, item, fileSystem);
					if (res != Status.OK_STATUS) {
						return res;
					}
					res = checkNetFileNameLen(rowIndex, file);
					if (res != Status.OK_STATUS) {
						return res;
					}
				}
			}
		}
		return Status.OK_STATUS;
	}

	/**
	 * Every row needs a start of at least 0. Rows before the last need a length above 0. The last
	 * row may also have -1, which checkLastPartition later replaces with a length the user enters.
	 * For example, -1 on the last row passes, while -2 fails, and so does -1 on any other row.
	 */
	protected IStatus checkStartAddressAndLen(final PartitionItem item, final int rowSize, final int rowIndex) {

		final long startAddr = item.getStart();
		final long length = item.getLength();
		if (rowIndex != rowSize - 1) {
			if (0 == length) {
				return error(NLS.bind(Messages.AbstractBurner_msg_the_partition_length_must_be_nonzero_in_row_, rowIndex + 1));
			} else if (length < 0) {
				return error(NLS.bind(Messages.AbstractBurner_msg_the_partition_length_must_be_Less_than_zero_in_row_, rowIndex + 1));
			}

			if (startAddr < 0) {
				return error(NLS.bind(Messages.AbstractBurner_msg_the_partition_address_must_be_Less_than_zero_in_row_, rowIndex + 1));
			}
		} else {
			if (length < -1) {
				return error(NLS.bind(Messages.AbstractBurner_msg_the_partition_length_must_be_Less_than_zero_in_row_, rowIndex + 1));
			}
			if (startAddr < 0) {
				return error(NLS.bind(Messages.AbstractBurner_msg_the_partition_address_must_be_Less_than_zero_in_row_, rowIndex + 1));
			}
		}
		return Status.OK_STATUS;
	}

	/**
	 * The file must exist, must not be a folder, must not be empty, and must fit in the partition;
	 * a last row with length -1 is exempt from the fit check. Start, and length on rows before the
	 * last, must be multiples of the block size: 4096 for UFS, 512 otherwise. For example, start
	 * 768 on eMMC leaves 768 % 512 = 256 and fails, while 8192 on UFS passes.
	 */
	protected IStatus checkStartAndLen(final PartitionItem item, final int rowIndex, final long rowSize) {
		final long startAddr = item.getStart();
		final long length = item.getLength();
		final File file = item.getFile();
		int blockSize = 512;
		FlashType type = item.getFlashType();

		if ((file != null) && ((!file.exists()) || (file.isDirectory()))) {
			return error(NLS.bind(Messages.AbstractBurner_msg_file_does_not_exist_in_row_, rowIndex + 1));
		}
		if (file != null) {
			long fileLen = file.length();
			if (fileLen == 0) {
				highLight(item);
				return error(NLS.bind(Messages.AbstractBurner_msg_the_file_size_must_be_nonzero_in_row_, rowIndex + 1));
			}
			if (rowIndex != rowSize - 1) {
				if (length < fileLen) {
					highLight(item);
					return error(NLS.bind(Messages.PartitionBurner_msg_invalid_partition_size_in_row_, rowIndex + 1));
				}
			} else {
				if ((length != -1) && (length < fileLen)) {
					highLight(item);
					return error(NLS.bind(Messages.PartitionBurner_msg_invalid_partition_size_in_row_, rowIndex + 1));
				}
			}
		}
		if (type == FlashType.ufs) {
			blockSize = 4096;
		} else {
			blockSize = 512;
		}

		if (startAddr % blockSize != 0) {
			highLight(item);
			return error(NLS.bind(Messages.PartitionBurner_msg_partition_Start_should_be_with_unit_KorM_or_NK_times, blockSize, rowIndex + 1));
		}

		if ((rowIndex != rowSize - 1) && (length % blockSize != 0)) {
			highLight(item);
			return error(NLS.bind(Messages.PartitionBurner_msg_Length_must_be_NK_times_that_is_should_be_with_unit_K_or_M_in_row_, blockSize, rowIndex + 1));
		}

		return Status.OK_STATUS;
	}

	/**
	 * SPI and NAND rows are checked only against the fastboot length of the same flash type, not
	 * against each other. SPI rows whose chip id is chip1 skip the SPI check. EEPROM passes, and
	 * every other flash type is reported as invalid. For example, with a SPI total of 0x80000,
	 * start 0 fails as zero, 0x40000 fails as an overlap, and 0x80000 passes.
	 */
	private IStatus checkAddressOverlap(final PartitionItem item, final FlashType flashType, final long spiTotalLen, final long nandTotalLen, final int rowIndex) {
		final long startAddr = item.getStart();

		if (FlashType.spi == flashType) {
			ChipID chipid = item.getChipID();
			if ((0 == startAddr) && (0 != spiTotalLen) && (chipid == null || chipid != ChipID.chip1)) {
				highLight(item);
				return error(NLS.bind(Messages.AbstractBurner_msg_the_partition_address_must_be_nonzero_in_row_, rowIndex + 1));
			} else if ((0 != spiTotalLen) && (startAddr < spiTotalLen) && (chipid == null || chipid != ChipID.chip1)) {
				highLight(item);
				return error(NLS.bind(Messages.PartitionBurner_msg_address_overlap_in_row_, rowIndex + 1));
			}
		} else if (FlashType.nand == flashType) {
			if ((0 == startAddr) && (0 != nandTotalLen)) {
				highLight(item);
				return error(NLS.bind(Messages.AbstractBurner_msg_the_partition_address_must_be_nonzero_in_row_, rowIndex + 1));
			}
			else if ((0 != nandTotalLen) && (startAddr < nandTotalLen)) {
				highLight(item);
				return error(NLS.bind(Messages.PartitionBurner_msg_address_overlap_in_row_, rowIndex + 1));
			}
		} else if (FlashType.eeprom != flashType) {
			highLight(item);
			return error(NLS.bind(Messages.AbstractBurner_msg_invalid_flash_type_in_row_, rowIndex + 1));
		}

		return Status.OK_STATUS;
	}

	protected void highLight(final PartitionItem item) {
		if (!HiToolUtils.isCmdLine()) {
			getBurnContext().getUIAdapter().highLight(item);
		}
	}

	/**
	 * The loop does not break, but find ends true as soon as any preset equals the row's file
	 * system. After that: SPI cannot use yaffs, ubiFs needs NAND, and ext3 or f2fs need eMMC. Only
	 * the first rule that fails is reported.
	 */
	private IStatus checkFlashAndFileSystem(final int rowIndex, final PartitionItem item, final FlashType flashType, final FileSystem fileSystem, FileSystem[] preSetFilesystems) {
		boolean find = false;
		for (FileSystem current : preSetFilesystems) {
			if (current == fileSystem) {
				find = true;
			}
		}
		if (!find) {
			highLight(item);
			return error(NLS.bind(Messages.AbstractBurner_msg_invalid_file_system_in_row_, rowIndex + 1));
		}

		if ((FlashType.spi == flashType) && (FileSystem.yaffs == fileSystem)) {
			highLight(item);
			return error(NLS.bind(Messages.PartitionBurner_msg_flash_SPI_and_file_system_Yaffs_can_not_be_selected_at_the_same_time_in_row_, rowIndex + 1));
		} else if ((FileSystem.ubiFs == fileSystem) && (FlashType.nand != flashType)) {
			highLight(item);
			return error(NLS.bind(Messages.PartitionBurner_UBI_only_support_Nand_flash, rowIndex + 1));
		} else if (((FileSystem.ext3 == fileSystem) || (fileSystem == FileSystem.f2fs)) && (FlashType.emmc != flashType)) {
			highLight(item);
			return error(NLS.bind(Messages.PartitionBurner_EXT3_only_support_Emmc_flash, rowIndex + 1));
		}

		return Status.OK_STATUS;
	}

	/**
	 * A missing, folder or null file returns OK here, because the other checks report those cases.
	 * A read error while detecting the yaffs format is reported as a failure to open the file.
	 */
	protected IStatus checkYaffsFile(final int rowIndex, final PartitionItem item, final FileSystem fileSystem) {

		final File file = item.getFile();

		if ((file == null) || (!file.exists()) || (file.isDirectory())) {
			return Status.OK_STATUS;
		}

		boolean isYaffs = false;
		try {
			isYaffs = FileSystem.isYaffsFile(this, file);
		} catch (IOException e) {
			highLight(item);
			return error(NLS.bind(Messages.PartitionBurner_msg_failed_to_open_the_file_in_row_, rowIndex + 1));
		}

		if (isYaffs) {
			if (FileSystem.yaffs != fileSystem) {
				highLight(item);
				return error(NLS.bind(Messages.PartitionBurner_msg_file_is_yaffs_but_file_system_is_not_in_row_, rowIndex + 1));
			}
		} else {
			// A file that is not yaffs is accepted only with none, ubiFs, squashFs, f2fs or ext3 as
			// its file system.
			if ((FileSystem.none != fileSystem) && (FileSystem.ubiFs != fileSystem) && (FileSystem.squashFs != fileSystem) && (FileSystem.f2fs != fileSystem) && (FileSystem.ext3 != fileSystem)) {
				highLight(item);
				return error(NLS.bind(Messages.PartitionBurner_msg_file_is_not_yaffs_but_file_system_is_yaffs_in_row_, rowIndex + 1));
			}
		}
		return Status.OK_STATUS;
	}

	/**
	 * 网络传输时，检查文件名长度
	 */
	protected IStatus checkNetFileNameLen(final int rowIndex, final File file) {
		// Applies only to the Net, UsbTransNet and JTAGAndNet ways. The limit is 100 bytes in the
		// platform default encoding, not 100 characters; in UTF-8, for example, 40 Chinese
		// characters take 120 bytes and fail. An unsupported encoding is logged and the name
		// passes.
		if (file == null) {
			return Status.OK_STATUS;
		}
		try {
			if ((getBurnContext().getTransferWay() == TransferWay.Net) || (getBurnContext().getTransferWay() == TransferWay.UsbTransNet)
					|| (getBurnContext().getTransferWay() == TransferWay.JTAGAndNet)) {
				if (file.getName().getBytes(System.getProperty("file.encoding")).length > 100) //$NON-NLS-1$
				{
					return error(NLS.bind(Messages.msg_File_name_is_too_long_please_use_a_short_name_instead, rowIndex + 1));
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return Status.OK_STATUS;
	}

	/**
	 * Always reports row 1. An unchecked row returns null. For UPLOAD, an existing file needs
	 * overwrite confirmation. For events other than BURN and UPLOAD, a missing file returns null
	 * and skips the rest. BURN requires the file. The remaining rules are: name fastboot, file
	 * system none, start 0, non-empty file, length above 0 and at least the file size, and a
	 * length that is a multiple of 1024 (4096 for UFS).
	 */
	protected IStatus checkFastbootPart(final PartitionItem item, final EventType event) {
		final int rowIndex = 1;
		if (!item.isChecked()) {
			return null;
		}
		final File file = item.getFile();

		if (event == EventType.UPLOAD) {
			if ((file == null) || (!file.exists())) {
				return null;
			}
			// A missing file for UPLOAD returned earlier, so this question appears only when the
			// file is already on disk. Declining highlights the row and fails the check.
			boolean isYes = MessageDialog.openQuestion(Display.getDefault().getActiveShell(), Messages.FASTBOOT_CONFIRM_Title, NLS.bind(Messages.PartitionComposite_msg_file_exists_already_whether_to_overwrite_it,
					file.getAbsolutePath()));
			if (!isYes) {
				getBurnContext().getUIAdapter().highLight(item);
				return error(Messages.AbstractBurner_msg_file_exists_please_check_file);
			}
		} else if (event != EventType.BURN) {
			if ((file == null) || (!file.exists())) {
				return null;
			}
		}

		final String partName = item.getName();
		final FileSystem fileSystem = item.getFileSystem();
		final long startAddr = item.getStart();
		final long length = item.getLength();
		if (file == null) {
			highLight(item);
			return error(NLS.bind(Messages.AbstractBurner_msg_file_path_does_not_select_in_row_, rowIndex));
		}

		if (!file.exists()) {
			highLight(item);
			return error(NLS.bind(Messages.AbstractBurner_msg_file_does_not_exist_in_row_, rowIndex));
		}

		final long fileLen = file.length();

		if (!FASTBOOT.equalsIgnoreCase(partName)) {
			return error(NLS.bind(Messages.PartitionBurner_msg_invalid_fastboot_name, rowIndex));
		} else if (fileSystem != FileSystem.none) {
			return error(NLS.bind(Messages.PartitionBurner_msg_invalid_fastboot_fileSystem, rowIndex));
		} else if (startAddr != 0) {
			return error(NLS.bind(Messages.PartitionBurner_msg_invalid_fastboot_start, rowIndex));
		} else if (fileLen == 0) {
			return error(NLS.bind(Messages.AbstractBurner_msg_the_file_size_must_be_nonzero_in_row_, rowIndex));
		} else if (0 == length) {
			return error(NLS.bind(Messages.AbstractBurner_msg_the_partition_length_must_be_nonzero_in_row_, rowIndex));
		} else if (length < fileLen) {
			return error(NLS.bind(Messages.PartitionBurner_msg_invalid_fastboot_length, rowIndex));
		}
		
		// The block size here is 1024, not the 512 used for other rows. For example, a length of
		// 1536 passes checkStartAndLen on eMMC but fails here.
		int blockSize = 1024;
		if (item.getFlashType() == FlashType.ufs) {
			blockSize = 4096;
		}

		if (length % blockSize != 0) {
			return error(NLS.bind(Messages.PartitionBurner_msg_Length_must_be_NK_times_that_is_should_be_with_unit_K_or_M_in_row_, blockSize, rowIndex));
		}

		try {
			// Same network filename limit as checkNetFileNameLen, reported against row 1.
			boolean flag = ((getBurnContext().getTransferWay() == TransferWay.Net) || (getBurnContext().getTransferWay() == TransferWay.UsbTransNet) || (getBurnContext().getTransferWay() == TransferWay.JTAGAndNet))
					&& (file.getName().getBytes(System.getProperty("file.encoding")).length > 100);
			if (flag) {
				return error(NLS.bind(Messages.msg_File_name_is_too_long_please_use_a_short_name_instead, rowIndex));
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return Status.OK_STATUS;
	}

	/**
	 * Loads the list from the PartitionInfo only while the field is null, so a list given to
	 * setChildren is kept.
	 */
	public List<PartitionItem> getChildren() {
		if (children == null) {
			children = info.getChildren();
		}
		return children;
	}

	/**
	 * Returns the six step texts in order, in a new list on each call.
	 */
	@Override
	public List<String> getSteps() {
		final List<String> steps = new ArrayList<String>();
		steps.add(Messages.PartitionBurner_Step_1);
		steps.add(Messages.PartitionBurner_Step_2);
		steps.add(Messages.PartitionBurner_Step_3);
		steps.add(Messages.PartitionBurner_Step_4);
		steps.add(Messages.PartitionBurner_Step_5);
		steps.add(Messages.PartitionBurner_Step_6);
		return steps;
	}

	@Override
	public void remove(final PartitionItem child) {
		getChildren().remove(child);
	}

	public void setChildren(final List<PartitionItem> children) {
		this.children = children;
	}

	@Override
	public void setTableFile(final File tableFile) {
		// The table file is stored as the partition file, so getPartitionFile returns it
		// afterwards.
		this.setPartitionFile(tableFile);
	}

	@Override
	public File getPartitionFile() {
		return partitionFile;
	}

	@Override
	public void setPartitionFile(final File partitionFile) {
		this.partitionFile = partitionFile;
	}

	@Override
	public ITab getTab() {
		// A new tab object is returned on each call.
		return new PartitionTab();
	}

	@Override
	protected PartitionBurnerWorker getBurnerWorker() {
		return new PartitionBurnerWorker(this, toolType);
	}

	@Override
	public void createImage(final IFastbootProgressMonitor fastbootMonitor) {

		final PartitionBurnerWorker worker = getBurnerWorker();
		worker.setProgressMonitor(fastbootMonitor);
		FileDialog d = new FileDialog(Display.getDefault().getActiveShell(), SWT.SAVE);
		final String name = d.open();
		if (name == null) {
			return;
		}
		File f = new File(name);
		if (f.isDirectory()) {
			MessageDialog.openWarning(Display.getDefault().getActiveShell(), Messages.FASTBOOT_WARNING_Title, "Can not be a Directory!"); //$NON-NLS-1$
			return;
		}
		Job job = new Job("Making Image...") { //$NON-NLS-1$
			@Override
			protected IStatus run(final IProgressMonitor monitor) {
				worker.close();
				return Status.OK_STATUS;
			}
		};
		showProgressDialog(job);
		job.addJobChangeListener(new JobChangeAdapter() {
			@Override
			public void done(final IJobChangeEvent event) {
				fastbootMonitor.finish();
			}
		});
		job.schedule();

	}

	/**
	 * The packager gets the burner through a new worker. A result of 0 means success, -1 means
	 * cancelled and sets the cancel message, and any other value is a failure without a message.
	 * Every branch calls monitor.done() and finish(). setUser(true) marks the job as started by
	 * the user, so the platform may show its progress.
	 */
	public void createHiProImage(final IFastbootProgressMonitor fastbootMonitor, final String outputPath, final List<PartitionItem> parts) {
		fastbootMonitor.getEvent().init(EventType.CREATE_USB_PACKAGE);
		Job job = new Job("Create USB package") { //$NON-NLS-1$
			@Override
			protected IStatus run(final IProgressMonitor monitor) {
				int result = 0;

				monitor.beginTask("Create USB package", 10); //$NON-NLS-1$
				HiproPackager packager = new HiproPackager(getBurnerWorker().getBurner());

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
		job.setUser(true);
		job.schedule();
	}

	/**
	 * An empty table returns null. Checked rows are walked in order, and addr holds the end of the
	 * previous checked row, so a row that starts before it is rejected. For example, row 0 at 0
	 * with length 0x100000 sets addr to 0x100000; a later row at 0x80000 then fails, and one at
	 * 0x100000 passes. A length of -1 adds nothing to addr.
	 */
	@Override
	public IStatus checkCreateImage() {
		final List<PartitionItem> children = getChildren();
		final int rowSize = children.size();
		if (children.isEmpty()) {
			return null;
		}
		long addr = 0;

		final FlashType[] presetFlashTypes = FlashType.getFlashTypes(this);
		final FileSystem[] presetfileSystems = FileSystem.getFileSystems(this);

		for (int i = 0; i < rowSize; i++) {
			final PartitionItem item = children.get(i);
			final long startAddr = item.getStart();
			if (!item.isChecked()) {
				continue;
			}

			// SPI rows are rejected when making an image.
			if (item.getFlashType() == FlashType.spi) {
				highLight(item);
				return error(NLS.bind(Messages.PartitionBurner_msg_invalid_flash_type, i + 1));
			}

			// Only a checked first row must start at 0; an unchecked first row is skipped.
			if ((i == 0) && (startAddr != 0)) {
				highLight(item);
				return error(Messages.PartitionBurner_msg_invalid_fastboot_start);
			}

			if (0 == item.getLength()) {
				highLight(item);
				return error(NLS.bind(Messages.AbstractBurner_msg_the_partition_length_must_be_nonzero_in_row_, i + 1));
			}
			if (startAddr < addr) {
				highLight(item);
				return error(NLS.bind(Messages.AbstractBurner_messgae_the_partition_address_must_be_greater_than_the_used_size_in_row_, i + 1));
			}

			boolean find = false;
			for (FileSystem current : presetfileSystems) {
				if (current == item.getFileSystem()) {
					find = true;
				}
			}
			if (!find) {
				highLight(item);
				return error(NLS.bind(Messages.AbstractBurner_msg_invalid_file_system_in_row_, i + 1));
			}
			find = false;
			for (FlashType current : presetFlashTypes) {
				if (current == item.getFlashType()) {
					find = true;
				}
			}
			if (!find) {
				highLight(item);
				return error(NLS.bind(Messages.AbstractBurner_msg_invalid_flash_type_in_row_, i + 1));
			}

			addr = startAddr + ((item.getLength() == -1) ? 0 : item.getLength());
			int blockSize = 512;
			if (item.getFlashType() == FlashType.ufs) {
				blockSize = 4096;
			}

			// Length must be a multiple of the block size on every row but the last, so a last row
			// with -1 is allowed.
			if ((item.getLength() % blockSize != 0) && (i != rowSize - 1)) {
				highLight(item);
				return error(NLS.bind(Messages.PartitionBurner_msg_Length_must_be_NK_times_that_is_should_be_with_unit_K_or_M_in_row_, blockSize, i + 1));
			}

			if (item.isChecked()) {
				final File file = item.getFile();
				if (file == null) {
					return error(NLS.bind(Messages.AbstractBurner_msg_file_path_does_not_select_in_row_, i + 1));
				}
				if (startAddr % blockSize != 0) {
					highLight(item);
					return error(NLS.bind(Messages.PartitionBurner_msg_partition_Start_should_be_with_unit_KorM_or_NK_times, blockSize, i + 1));
				}

				if (!file.exists()) {
					return error(NLS.bind(Messages.AbstractBurner_msg_file_does_not_exist_in_row_, i + 1));
				}

				if (file.isDirectory()) {
					highLight(item);
					return error(NLS.bind(Messages.AbstractBurner_msg_the_file_can_not_be_a_directory, i + 1));
				}

				// The stream is opened only to prove the file can be read, and the finally block
				// closes it right away.
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(file);
				} catch (Exception e) {
					highLight(item);
					return error(NLS.bind(Messages.AbstractBurner_msg_the_file_can_not_be_opened_in_row_, i + 1));
				} finally {
					if (fis != null) {
						try {
							fis.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

				if (0 == file.length()) {
					highLight(item);
					return error(NLS.bind(Messages.AbstractBurner_msg_the_file_size_must_be_nonzero_in_row_, i + 1));
				}

				if ((item.getLength() != -1) && (item.getLength() < file.length())) {
					highLight(item);
					return error(NLS.bind(Messages.PartitionBurner_msg_invalid_partition_size_in_row_, i + 1));
				}
			}
		}
		return null;
	}

	/**
	 * Acts only when the last row's length is -1; any other length returns true unchanged. The
	 * entered length must not be cancelled, must be a multiple of 1024, must be nonzero, and must
	 * not be smaller than the row's start. On success the row's length is overwritten. For
	 * example, start 0x1000000 and a total of 0x4000000 gives 0x3000000, which is a multiple of
	 * 1024 and is stored.
	 */
	public boolean checkLastPartition(final List<PartitionItem> children) {

		// Computed first so the user is asked before any rule is checked. IS_CANCEL then means the
		// dialog was cancelled.
		long lastLen = getLastPartitionLength(children);
		final int rowSize = children.size();

		PartitionItem item = children.get(rowSize - 1);
		long startAddr = item.getStart();
		final long length = item.getLength();

		if (length == -1) {
			if (lastLen == IS_CANCEL) {
				return false;
			}
			if (lastLen % 1024 != 0) {
				// Errors are shown through syncExec, so this method can run off the UI thread and
				// still waits until the dialog closes.
				Display.getDefault().syncExec(new Runnable() {
					@Override
					public void run() {
						MessageDialog.openError(Display.getDefault().getActiveShell(), "Error", //$NON-NLS-1$
								NLS.bind(Messages.PartitionBurner_msg_Length_must_be_NK_times_that_is_should_be_with_unit_K_or_M_in_row_lastParitionLen, 1024));
					}
				});
				return false;
			}
			if (0 == lastLen) {
				Display.getDefault().syncExec(new Runnable() {
					@Override
					public void run() {
						MessageDialog.openError(Display.getDefault().getActiveShell(), "Error", //$NON-NLS-1$
								Messages.AbstractBurner_msg_the_partition_length_must_be_nonzero_in_row_lastPartitionLength);
					}
				});
				return false;
			} else if (startAddr > lastLen) {
				Display.getDefault().syncExec(new Runnable() {
					@Override
					public void run() {
						MessageDialog.openError(Display.getDefault().getActiveShell(), "Error", //$NON-NLS-1$
								Messages.AbstractBurner_messgae_the_partition_address_must_be_greater_than_the_used_size_in_row_lastPartition);
					}
				});
				return false;
			}
			item.setLength(lastLen);
		}

		return true;
	}

	/**
	 * For a last row of -1, an input dialog runs through syncExec and blocks until the user
	 * answers. The text is parsed as the total size, and the row's start is subtracted. For
	 * example, 0x2000000 entered with start 0x800000 gives 0x1800000. Cancel sets lestLen to 0,
	 * which returns IS_CANCEL. If the length is not -1, the value left from an earlier call is
	 * returned, or IS_CANCEL when it is 0.
	 */
	public long getLastPartitionLength(final List<PartitionItem> children) {
		final int rowSize = children.size();
		PartitionItem item = children.get(rowSize - 1);
		long length = item.getLength();
		final long startAddr = item.getStart();
		if (length == -1) {
			Display.getDefault().syncExec(new Runnable() {
				@Override
				public void run() {
					InputDialog dlg = new InputDialog(Display.getDefault().getActiveShell(),
							Messages.Get_LastPartition_Length_In_MakeImage, Messages.Set_All_board_Length, "", null); //$NON-NLS-1$
					long len;
					String tmp = null;
					int ret = dlg.open();
					if (ret == Window.OK) {
						tmp = dlg.getValue();
					} else if (ret == Window.CANCEL) {
						lestLen = 0;
						return;
					}

					len = WorkerUtility.ReceiveHelper.convertToNumber(tmp);
					lestLen = len - startAddr;
					getBurnerWorker().warningln("All Parttition remain space" + lestLen + " Bytes allotted to last partition!"); //$NON-NLS-1$ //$NON-NLS-2$
				}
			});
		}
		if (lestLen == 0) {
			return IS_CANCEL;
		}
		return lestLen;
	}

	/**
	 * Collects the names of checked rows that have no file, showing an empty name as a space. For
	 * example, kernel and rootfs without files show as [kernel,rootfs,]. Display.getCurrent() is
	 * null off the UI thread, so this must run on the UI thread. Declining the prompt returns
	 * CANCEL_STATUS.
	 */
	protected IStatus checkHasSelectNullFile() {
		boolean checkPartitionFileHasNull = false;
		StringBuilder sb = new StringBuilder();
		for (PartitionItem info : children) {
			if (info.isChecked()) {
				File f = info.getFile();
				if (f == null) {
					checkPartitionFileHasNull = true;
					String partName = ""; //$NON-NLS-1$
					if (info.getName() != null && info.getName().isEmpty()) {
						partName = " "; //$NON-NLS-1$
					} else {
						partName = info.getName();
					}
					sb.append(partName + ","); //$NON-NLS-1$
				}
			}
		}
		if (checkPartitionFileHasNull) {
			boolean b = MessageDialog.openConfirm(Display.getCurrent().getActiveShell(), Messages.FASTBOOT_MessageDialog_Title,
					Messages.EmmcBurner_CheckHasSelectNullFile + "[" + sb.toString() + "]"); //$NON-NLS-1$ //$NON-NLS-2$
			if (!b) {
				return Status.CANCEL_STATUS;
			}
		}
		return Status.OK_STATUS;
	}

	@Override
	public PartitionInfo getPratitionInfo() {
		return info;
	}

	@Override
	public void burn(IFastbootProgressMonitor monitor, String directory) {
	}

}
