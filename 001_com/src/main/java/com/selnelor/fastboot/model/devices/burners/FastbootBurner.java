/*
 * Burns one boot file of a chosen flash type to a device, either synchronously for the command
 * line (burnCmdLine, which returns a BurnStatus error code) or as an Eclipse Job behind a progress
 * dialog (burn). Both paths first call initTransferWay, which opens the serial port or begins the
 * monitor depending on the transfer way, and then hand the file and flash type to a
 * FastbootBurnerWorker. checkBeforeBurn validates the port, the flash type and the file set
 * through the setters.
 */
package com.selnelor.fastboot.model.devices.burners;

import com.selnelor.fastboot.Messages;
import com.selnelor.fastboot.commands.I2cCommand;
import com.selnelor.fastboot.model.BurnContext;
import com.selnelor.fastboot.model.ChipID;
import com.selnelor.fastboot.model.FlashType;
import com.selnelor.fastboot.model.LocalConfig;
import com.selnelor.fastboot.model.TransferWay;
import com.selnelor.fastboot.model.cmdline.BurnStatus;
import com.selnelor.fastboot.model.define.IFastbootProgressMonitor;
import com.selnelor.fastboot.model.devices.IBootBurner;
import com.selnelor.fastboot.model.devices.IFrameSetting;
import com.selnelor.fastboot.model.devices.ITab;
import com.selnelor.fastboot.model.devices.unknown.UnknownDevice;
import com.selnelor.fastboot.model.monitor.CmdMonitor;
import com.selnelor.fastboot.model.receive.ReceiveTimeOutException;
import com.selnelor.fastboot.serial.workers.AbstractBurnerWorker;
import com.selnelor.fastboot.serial.workers.FastbootBurnerWorker;
import com.selnelor.fastboot.serial.workers.SerialPort;
import com.selnelor.fastboot.ui.burners.tabs.BootTab;
import com.selnelor.fastboot.views.FastbootView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.osgi.util.NLS;

public class FastbootBurner extends AbstractBurner implements IBootBurner {

	/**
	 * Flash type and file path are null until their setters run; checkBeforeBurn rejects both
	 * nulls, and both burn paths pass them to worker.burn.
	 */
	private FlashType flashType;
	private String file;

	public FastbootBurner(BurnContext burnContext) {
		super(burnContext);
	}

	protected IFrameSetting getFrameSetting() {
		return getBurnContext().getDeviceSetting().getFrameSetting();
	}

	/**
	 * Prepares the link before any data is sent, returning false so callers can stop early; the
	 * steps run in order: serial port or monitor begin, then the I2C channel, then the
	 * transfer-way frame.
	 */
	private boolean initTransferWay(
			final IFastbootProgressMonitor fastbootMonitor,
			final FastbootBurnerWorker worker) {
		LocalConfig config = getBurnContext().getLocalConfig();
		TransferWay transferWay = getBurnContext().getTransferWay();

		// ret is true only when the device setting reports that it cannot burn through the bootrom
		// library.
		boolean ret = !((UnknownDevice) getBurnContext().getDeviceSetting())
				.isSupportBurnByLibBootrom();
		// The serial port is opened only for a transfer way outside the seven listed and only when
		// ret holds; for example, USBBootrom skips the port and just begins the monitor.
		if ((transferWay != TransferWay.Usb2I2c)
				&& (transferWay != TransferWay.I2CBootrom)
				&& (transferWay != TransferWay.USBBootrom)
				&& (transferWay != TransferWay.USBNonNude)
				&& (transferWay != TransferWay.JTAG)
				&& (transferWay != TransferWay.JTAGAndNet)
				&& (transferWay != TransferWay.JTAGAndSerial) && ret) {

			// open
			SerialPort serialPort = openSerailPort(fastbootMonitor, worker,
					config.getComPort());
			if (serialPort == null) {
				worker.infoln("Open serail port failed");
				return false;
			}
		} else {
			if (fastbootMonitor != null) {
				fastbootMonitor.begin();
			}
		}

		BurnContext context = getBurnContext();
		if (context.getTransferWay() == TransferWay.I2CBootrom) {
			// The same address is passed to the open call and logged in hex after the 0x prefix.
			int devAddr = 0x34;

			boolean result = I2cCommand.I2cOpenChannelForBootrom(devAddr,
					fastbootMonitor);

			if (result != true) {
				worker.infoln("I2C channels open failed");
				return false;
			}

			worker.infoln("\nI2C channels open success, the bit rate is "
					+ I2cCommand.getBaudRate() + ", device address is 0x"
					+ Integer.toHexString(devAddr));

		}
		// For the chip variant FastbootView reports here, the chosen transfer way is also sent to
		// the device as a frame, and a failed send aborts setup.
		if(FastbootView.isHi3731V110()) {
			if (worker.sendTranslateWayFrame(transferWay) == false )
				return false;
		}
		return true;
	}
	
	/**
	 * Runs the whole burn on the calling thread and maps the outcome to a BurnStatus code instead
	 * of throwing; only unchecked exceptions escape, after the finally block runs.
	 */
	public int burnCmdLine(final IFastbootProgressMonitor fastbootMonitor) {
		FastbootBurnerWorker worker = (FastbootBurnerWorker) getBurnerWorker();
		worker.setProgressMonitor(fastbootMonitor);

		if (initTransferWay(fastbootMonitor, worker) == false) {
			return BurnStatus.INIT_TRANSFER_WAY_FAILED.getErrorCode();
		}

		// burn stays false unless worker.burn returns true, so the finally block can tell success
		// from any failure.
		boolean burn = false;
		int errCode = BurnStatus.SUCCESS.getErrorCode();
		try {
			CmdMonitor cmdMonitor = new CmdMonitor();
			// A CmdMonitor stands in for the Job progress monitor used by the dialog path.
			burn = worker.burn(cmdMonitor, getFlashType(), getFile());
			if (!burn) {
				closeByTrans();
				return BurnStatus.BURN_BOOT_FAILED.getErrorCode();
			}
		} catch (IOException e) {
			// The IO and timeout exceptions are absorbed and turned into an error code.
			if (!burn) {
				errCode=BurnStatus.BURN_BOOT_FAILED.getErrorCode();
			}
		} catch (ReceiveTimeOutException e) {				
			if (!burn) {
				errCode=BurnStatus.BURN_BOOT_FAILED.getErrorCode();
			}
		} finally {
			// For example, an unchecked exception reaches this point with errCode still SUCCESS
			// and burn false, so the code becomes BURN_BOOT_FAILED before the exception
			// propagates.
			if (!burn && errCode == BurnStatus.SUCCESS.getErrorCode()) {
				errCode = (BurnStatus.BURN_BOOT_FAILED.getErrorCode());
			}
			// The monitor is finished and the transport closed only when a monitor was supplied.
			if (fastbootMonitor != null) {
				fastbootMonitor.finish();
				closeByTrans();
			}
		}
		return errCode;
	}
	
	@Override
	public void burn(final IFastbootProgressMonitor fastbootMonitor) {

		// The worker is taken once and shared with the job, because getBurnerWorker builds a new
		// one on each call.
		final FastbootBurnerWorker worker = (FastbootBurnerWorker) getBurnerWorker();
		worker.setProgressMonitor(fastbootMonitor);

		// Transfer setup runs on the calling thread before the job exists, so on failure nothing
		// is scheduled.
		if (initTransferWay(fastbootMonitor, worker) == false) {
			return;
		}

		Job fastbootJob = new Job("Burn Fastboot") {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
					if (!worker.burn(monitor, getFlashType(), getFile())) {
						return Status.CANCEL_STATUS;
					}
				} catch (Throwable e) {
					monitor.setCanceled(true);
					if (fastbootMonitor != null
							&& fastbootMonitor.getEvent() != null) {
						fastbootMonitor.getEvent().setMessage(e.getMessage());
					}
					return Status.CANCEL_STATUS;
				} finally {
					// The worker is closed whether the burn succeeded, returned false or threw.
					worker.close();
				}
				return Status.OK_STATUS;
			}
		};
		showProgressDialog(fastbootJob);

		// The listener is added before schedule, so done runs once the job ends with any status;
		// it finishes the monitor and closes the transport.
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
	 * Checks run in order and the first failure's error status is returned.
	 */
	@Override
	public IStatus checkBeforeBurn() {

		IStatus status = validSerialPort();

		if (!isOK(status)) {
			return status;
		}

		if (flashType == null) {
			return error(Messages.AbstractBurner_msg_falshType_is_null);
		}
		 if(file == null || file.trim().length() == 0){
			return error(Messages.AbstractBurner_msg_file_path_does_not_select);
		}

		File theFile = new File(file);
		if (!theFile.exists()) {
			return error(Messages.AbstractBurner_msg_the_file_does_not_exist);
		}

		if (theFile.isDirectory()) {
			return error(Messages.AbstractBurner_msg_the_file_can_not_be_a_directory);
		}

		if (0 == theFile.length()) {
			return error(NLS
					.bind(Messages.AbstractBurner_msg_the_file_size_must_be_nonzero,
							1));
		}
		// Outside the three series FastbootView checks, the file is capped at 1024 * 1024 =
		// 1048576 bytes; a file of exactly 1048576 bytes passes.
		if (!FastbootView.isHi3251Series() && !FastbootView.isHi3731Series()
				&& !FastbootView.isHi3231Series()) {
			if (theFile.length() > 1024 * 1024) {
				return error(Messages.AbstractBurner_msg_the_bootFile_size_must_be_less_than_1m);
			}
		}
		// When every check passes, null is returned rather than an OK status.
		return null;
	}

	public String getFile() {
		return file;
	}

	public FlashType getFlashType() {
		return flashType;
	}

	/**
	 * Returns a new list each call with four step messages in display order.
	 */
	@Override
	public List<String> getSteps() {
		List<String> steps = new ArrayList<String>();
		steps.add(Messages.FastbootBurner_Step_1);
		steps.add(Messages.FastbootBurner_Step_2);
		steps.add(Messages.FastbootBurner_Step_3);
		steps.add(Messages.FastbootBurner_Step_4);
		return steps;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public void setFlashType(FlashType flashType) {
		this.flashType = flashType;
	}

	@Override
	public ITab getTab() {
		return new BootTab();
	}

	/**
	 * Each call constructs a new worker bound to the current frame setting and this burner.
	 */
	@Override
	protected AbstractBurnerWorker getBurnerWorker() {
		return new FastbootBurnerWorker(getFrameSetting(), this);
	}

	@Override
	public void burn(final IFastbootProgressMonitor monitor,
			final String directory) {
	}

	/**
	 * No chip ID is kept by this burner, and setFlashId ignores its argument.
	 */
	@Override
	public ChipID getChipID() {
		return null;
	}

	public void setFlashId(ChipID iDValue) {
		return;
	}
}
