/*
 * Runs NAND bad-block checking and bad-block erasing as Eclipse background jobs. check and
 * eraseBad follow the same path: they reset the monitor's event, build a fresh NAND worker, and
 * open the configured serial port unless a USB/I2C bootrom-style transfer way is selected. They
 * then schedule a Job that calls the worker and records its boolean result on the event. The
 * worker is closed when the job ends, and a job-done listener finishes the monitor. Both burn
 * overloads are empty, so this class only checks and erases.
 */
package com.selnelor.fastboot.model.devices.burners;

import com.selnelor.fastboot.Messages;
import com.selnelor.fastboot.model.BurnContext;
import com.selnelor.fastboot.model.FlashType;
import com.selnelor.fastboot.model.LocalConfig;
import com.selnelor.fastboot.model.ToolType;
import com.selnelor.fastboot.model.TransferWay;
import com.selnelor.fastboot.model.define.IChecker;
import com.selnelor.fastboot.model.define.IFastbootProgressMonitor;
import com.selnelor.fastboot.model.devices.IFrameSetting;
import com.selnelor.fastboot.model.devices.ITab;
import com.selnelor.fastboot.model.devices.unknown.UnknownDevice;
import com.selnelor.fastboot.model.event.EventType;
import com.selnelor.fastboot.model.event.FastbootEvent;
import com.selnelor.fastboot.model.receive.ReceiveTimeOutException;
import com.selnelor.fastboot.serial.workers.BadCheckBurnerWorker;
import com.selnelor.fastboot.ui.burners.tabs.BadCheckTab;

import gnu.io.SerialPort;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;

public class BadCheckBurner extends AbstractBurner implements IChecker {

	/**
	 * Kept so getBurnerWorker can hand the same tool type to every worker it creates.
	 */
	private ToolType toolType;

	public BadCheckBurner(BurnContext burnContext, ToolType toolType) {
		super(burnContext, toolType);
		this.toolType = toolType;
	}

	protected IFrameSetting getFrameSetting() {
		return getBurnContext().getDeviceSetting().getFrameSetting();
	}

	@Override
	public void burn(IFastbootProgressMonitor fastbootMonitor) {
	}

	@Override
	public void check(IFastbootProgressMonitor fastbootMonitor) {
		// With a null monitor, check skips the event init, the port opening and the job, so only
		// the worker is created and configured.
		if (fastbootMonitor != null) {
			if (fastbootMonitor.getEvent() != null)
				fastbootMonitor.getEvent().init(EventType.CHECK);
		}
		LocalConfig config = getBurnContext().getLocalConfig();
		final BadCheckBurnerWorker worker = getBurnerWorker();
		worker.setProgressMonitor(fastbootMonitor);
		worker.setFlashType(FlashType.nand);
		
		TransferWay transferWay = getBurnContext().getTransferWay();
		// The || chain short-circuits, so the UnknownDevice cast is only evaluated when the way is
		// none of the four listed. For example, USBBootrom yields true without the cast, while
		// Serial reaches it and throws ClassCastException if the device setting is another type.
		boolean isUsbtransferWay = transferWay == TransferWay.Usb2I2c
				|| transferWay == TransferWay.I2CBootrom
				|| transferWay == TransferWay.USBBootrom || transferWay == TransferWay.USBNonNude || ((UnknownDevice)getBurnContext().getDeviceSetting()).isSupportBurnByLibBootrom();
		
		// Serial ways need an open port; a null port ends the method before any job is created.
		// USB ways instead begin the monitor directly.
		if (!isUsbtransferWay) {
			if (fastbootMonitor != null) {
				SerialPort port = openSerailPort(fastbootMonitor, worker,
						config.getComPort());
				if (port == null) {
					return;
				}
			}
		} else if (fastbootMonitor != null) {
			fastbootMonitor.begin();
		}
		if (fastbootMonitor != null) {
			// The event is captured before scheduling, so the job reports its success on the same
			// event that was initialised above.
			final FastbootEvent event = fastbootMonitor.getEvent();
			Job job = new Job("Check Bad Blocks") {

				@Override
				protected IStatus run(IProgressMonitor monitor) {
					try {
						// A false result is recorded as failure on the event but still returns
						// OK_STATUS; only thrown errors cancel.
						boolean flagbbt = worker.check(monitor);
						event.setSuccess(flagbbt);
					} catch (IOException e) {
						// All three catch blocks do the same thing: cancel the monitor, store the
						// exception message on the event and return CANCEL_STATUS.
						monitor.setCanceled(true);
						e.printStackTrace();
						fastbootMonitor.getEvent().setMessage(e.getMessage());
						return Status.CANCEL_STATUS;
					} catch (ReceiveTimeOutException e) {
						monitor.setCanceled(true);
						e.printStackTrace();
						fastbootMonitor.getEvent().setMessage(e.getMessage());
						return Status.CANCEL_STATUS;
					} catch (Throwable e) {
						monitor.setCanceled(true);
						e.printStackTrace();
						fastbootMonitor.getEvent().setMessage(e.getMessage());
						return Status.CANCEL_STATUS;
					} finally {
						// Closes the worker on success and failure alike, so the port is released
						// before the done listener finishes the monitor.
						worker.close();
					}

					return Status.OK_STATUS;
				}

			};
			this.showProgressDialog(job);
			// Finishes the monitor once the job ends, whatever status it returned.
			job.addJobChangeListener(new JobChangeAdapter() {

				@Override
				public void done(IJobChangeEvent event) {
					fastbootMonitor.finish();

				}

			});

			// Scheduling is asynchronous, so check returns before the worker runs.
			job.schedule();
		}
	}

	@Override
	public IStatus checkBeforeCheck() {
		// Returns null, not an OK status, when the serial port validates; otherwise it returns the
		// failing status.
		IStatus status = validSerialPort();
		if (!isOK(status)) {
			return status;
		}
		return null;
	}

	@Override
	public List<String> getSteps() {
		// Builds a new five-entry list of message strings on each call.
		List<String> steps = new ArrayList<String>();
		steps.add(Messages.CheckerBurner_Step_1);
		steps.add(Messages.CheckerBurner_Step_2);
		steps.add(Messages.CheckerBurner_Step_3);
		steps.add(Messages.CheckerBurner_Step_4);
		steps.add(Messages.CheckerBurner_Step_5);
		return steps;
	}

	@Override
	public ITab getTab() {
		return new BadCheckTab();
	}

	@Override
	protected BadCheckBurnerWorker getBurnerWorker() {
		// Each call creates a new worker, so every check or eraseBad run gets its own worker and
		// closes it independently.
		return new BadCheckBurnerWorker(this,toolType);
	}

	@Override
	public void eraseBad(IFastbootProgressMonitor fastbootMonitor) {
		if (fastbootMonitor != null) {
			if (fastbootMonitor.getEvent() != null)
				fastbootMonitor.getEvent().init(EventType.ERASE);
		}
		LocalConfig config = getBurnContext().getLocalConfig();
		final BadCheckBurnerWorker worker = getBurnerWorker();
		worker.setProgressMonitor(fastbootMonitor);
		worker.setFlashType(FlashType.nand);
		// This USB test matches the one in check.
		boolean isUsbtransferWay = getBurnContext().getTransferWay() == TransferWay.Usb2I2c
				|| getBurnContext().getTransferWay() == TransferWay.I2CBootrom
				|| getBurnContext().getTransferWay() == TransferWay.USBBootrom || getBurnContext().getTransferWay() == TransferWay.USBNonNude || ((UnknownDevice)getBurnContext().getDeviceSetting()).isSupportBurnByLibBootrom();
		if (!isUsbtransferWay) {
			if (fastbootMonitor != null) {
				SerialPort port = openSerailPort(fastbootMonitor, worker,
						config.getComPort());
				if (port == null) {
					return;
				}
			}
		} else if (fastbootMonitor != null) {
			fastbootMonitor.begin();
		}
		if (fastbootMonitor != null) {
			final FastbootEvent event = fastbootMonitor.getEvent();
			Job job = new Job("Check nand scrub") {

				@Override
				protected IStatus run(IProgressMonitor monitor) {
					try {
						// Asks the worker to erase bad NAND blocks; the returned flag becomes the
						// event's success, the same way as in check.
						boolean flagbbt = worker.eraseBad(monitor);
						event.setSuccess(flagbbt);
					} catch (IOException e) {
						monitor.setCanceled(true);
						e.printStackTrace();
						fastbootMonitor.getEvent().setMessage(e.getMessage());
						return Status.CANCEL_STATUS;
					} catch (ReceiveTimeOutException e) {
						monitor.setCanceled(true);
						e.printStackTrace();
						fastbootMonitor.getEvent().setMessage(e.getMessage());
						return Status.CANCEL_STATUS;
					} catch (Throwable e) {
						monitor.setCanceled(true);
						e.printStackTrace();
						fastbootMonitor.getEvent().setMessage(e.getMessage());
						return Status.CANCEL_STATUS;
					} finally {
						// In this job the monitor is finished here and again by the done listener,
						// so finish runs twice for each eraseBad job.
						fastbootMonitor.finish();
						worker.close();
					}

					return Status.OK_STATUS;
				}

			};
			this.showProgressDialog(job);
			job.addJobChangeListener(new JobChangeAdapter() {

				@Override
				public void done(IJobChangeEvent event) {
					fastbootMonitor.finish();

				}

			});

			job.schedule();
		}
	}

	@Override
	public void burn(IFastbootProgressMonitor monitor, String directory) {
	}

}
