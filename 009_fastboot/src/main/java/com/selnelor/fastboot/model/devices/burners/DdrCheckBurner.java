/*
 * Runs a DDR-check burn of a boot file with a chosen flash type through a DdrCheckBurnerWorker
 * inside an Eclipse Job shown in a progress dialog. Unlike FastbootBurner, the port is opened
 * inside the job by OpenPort, and the job cancels unless the device setting is an UnknownDevice.
 * checkBeforeBurn applies the same port and file checks, and the job's done listener finishes the
 * monitor and closes the transport.
 */
package com.selnelor.fastboot.model.devices.burners;

import com.selnelor.fastboot.Messages;
import com.selnelor.fastboot.model.BurnContext;
import com.selnelor.fastboot.model.ChipID;
import com.selnelor.fastboot.model.FlashType;
import com.selnelor.fastboot.model.LocalConfig;
import com.selnelor.fastboot.model.TransferWay;
import com.selnelor.fastboot.model.define.IFastbootProgressMonitor;
import com.selnelor.fastboot.model.devices.IBootBurner;
import com.selnelor.fastboot.model.devices.IFrameSetting;
import com.selnelor.fastboot.model.devices.ITab;
import com.selnelor.fastboot.model.devices.unknown.UnknownDevice;
import com.selnelor.fastboot.model.receive.ReceiveTimeOutException;
import com.selnelor.fastboot.serial.workers.AbstractBurnerWorker;
import com.selnelor.fastboot.serial.workers.DdrCheckBurnerWorker;
import com.selnelor.fastboot.serial.workers.SerialPort;
import com.selnelor.fastboot.ui.burners.tabs.DdrCheckTab;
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

public class DdrCheckBurner extends AbstractBurner implements IBootBurner {

	/**
	 * Null until set; checkBeforeBurn rejects a null flash type and a null or blank file.
	 */
	private FlashType flashType;
	private String file;

	public DdrCheckBurner(BurnContext burnContext) {
		super(burnContext);
	}

	protected IFrameSetting getFrameSetting() {
		return getBurnContext().getDeviceSetting().getFrameSetting();
	}

	/**
	 * The step list uses the same four messages as FastbootBurner.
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

	@Override
	public ITab getTab() {
		return new DdrCheckTab();
	}

	/**
	 * Returns Status.CANCEL_STATUS or Status.OK_STATUS itself, so callers may compare by identity;
	 * the monitor parameter is not used.
	 */
	public IStatus OpenPort(final IFastbootProgressMonitor fastbootMonitor,
			final IProgressMonitor monitor, final DdrCheckBurnerWorker worker) {

		LocalConfig config = getBurnContext().getLocalConfig();
		TransferWay transferWay = getBurnContext().getTransferWay();

		boolean ret = false;

		if (getBurnContext().getDeviceSetting() instanceof UnknownDevice) {
			ret = ((UnknownDevice) getBurnContext().getDeviceSetting())
					.isSupportBurnByLibBootrom();
			// After inversion, ret is true only when the device cannot burn through the bootrom
			// library, which is the only case where the serial port is opened.
			ret = !ret;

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
				// A failed open cancels the job before any burn starts.
				if (serialPort == null) {
					return Status.CANCEL_STATUS;
				}
			} else {
				if (fastbootMonitor != null) {
					fastbootMonitor.begin();
				}
			}
			return Status.OK_STATUS;
		} else {
			// Any device setting that is not an UnknownDevice cancels the job.
			return Status.CANCEL_STATUS;
		}
	}

	@Override
	public void burn(final IFastbootProgressMonitor fastbootMonitor) {

		// getBurnerWorker runs twice here, once for the instanceof test and once for the cast, and
		// the worker kept is the second new instance.
		final DdrCheckBurnerWorker worker = (getBurnerWorker() instanceof DdrCheckBurnerWorker) ? (DdrCheckBurnerWorker) getBurnerWorker()
				: null;

		if (worker == null)
			return;
		worker.setProgressMonitor(fastbootMonitor);

		Job fastbootJob = new Job("Burn Fastboot") {

			@Override
			protected IStatus run(IProgressMonitor monitor) {

				// Port setup runs on the job thread, and the identity check works because OpenPort
				// returns the shared Status constants.
				IStatus status = OpenPort(fastbootMonitor, monitor, worker);
				if (status == Status.CANCEL_STATUS) {
					return Status.CANCEL_STATUS;
				}

				try {
					// The boolean returned by worker.burn is not checked, so the job reports OK
					// whenever neither listed exception is thrown.
					worker.burn(monitor, getFlashType(), getFile());
				} catch (IOException e) {
					monitor.setCanceled(true);
					if (fastbootMonitor != null
							&& fastbootMonitor.getEvent() != null) {
						fastbootMonitor.getEvent().setMessage(e.getMessage());
					}
					return Status.CANCEL_STATUS;
				} catch (ReceiveTimeOutException e) {
					monitor.setCanceled(true);
					if (fastbootMonitor != null
							&& fastbootMonitor.getEvent() != null) {
						fastbootMonitor.getEvent().setMessage(e.getMessage());
					}
					return Status.CANCEL_STATUS;
				} finally {
					// The worker is closed on success and after either caught exception.
					worker.close();
				}
				return Status.OK_STATUS;
			}
		};
		showProgressDialog(fastbootJob);

		// Added before schedule, so done finishes the monitor and closes the transport however the
		// job ends.
		fastbootJob.addJobChangeListener(new JobChangeAdapter() {
			@Override
			public void done(IJobChangeEvent event) {
				fastbootMonitor.finish();
				closeByTrans();
			}
		});
		fastbootJob.schedule();
	}

	@Override
	public IStatus checkBeforeBurn() {

		IStatus status = validSerialPort();

		if (!isOK(status)) {
			return status;
		}

		if (flashType == null) {
			return error(Messages.AbstractBurner_msg_falshType_is_null);
		}
		if (file == null || file.trim().length() == 0) {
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
		// Outside the three series FastbootView checks, files larger than 1048576 bytes are
		// rejected.
		if (!FastbootView.isHi3251Series() && !FastbootView.isHi3731Series()
				&& !FastbootView.isHi3231Series()) {
			if (theFile.length() > 1024 * 1024) {
				return error(Messages.AbstractBurner_msg_the_bootFile_size_must_be_less_than_1m);
			}
		}
		// When every check passes, this returns the status from validSerialPort, which already
		// passed isOK.
		return status;
	}

	@Override
	public void burn(final IFastbootProgressMonitor monitor,
			final String directory) {
	}

	public FlashType getFlashType() {
		return flashType;
	}

	public String getFile() {
		return file;
	}

	public void setFlashType(FlashType flashType) {
		this.flashType = flashType;
	}

	public void setFile(String file) {
		this.file = file;
	}
	
	@Override
	public ChipID getChipID() {
		return null;
	}

	public void setFlashId(ChipID iDValue) {
		return;
	}

	/**
	 * Each call builds a fresh worker, so burn must keep the instance it configures.
	 */
	@Override
	protected AbstractBurnerWorker getBurnerWorker() {
		return new DdrCheckBurnerWorker(getFrameSetting(), this);
	}
}
