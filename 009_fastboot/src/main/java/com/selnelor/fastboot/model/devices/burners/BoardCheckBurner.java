/*
 * Runs a single-board status check as an Eclipse background job. check opens the serial port only
 * for Serial, Net, NetNonNude and Uart2Compress transfer ways, and begins the monitor directly for
 * every other way. It then schedules a job that runs the worker's check, records the boolean on
 * the monitor's event and closes the worker. A listener finishes the monitor when the job ends.
 * getSteps returns null and both burn overloads are empty.
 */
package com.selnelor.fastboot.model.devices.burners;

import com.selnelor.fastboot.model.BurnContext;
import com.selnelor.fastboot.model.LocalConfig;
import com.selnelor.fastboot.model.ToolType;
import com.selnelor.fastboot.model.TransferWay;
import com.selnelor.fastboot.model.define.ICheckerBoard;
import com.selnelor.fastboot.model.define.IFastbootProgressMonitor;
import com.selnelor.fastboot.model.devices.ITab;
import com.selnelor.fastboot.model.event.EventType;
import com.selnelor.fastboot.model.event.FastbootEvent;
import com.selnelor.fastboot.model.receive.ReceiveTimeOutException;
import com.selnelor.fastboot.serial.workers.BoardBurnerWorker;
import com.selnelor.fastboot.ui.burners.tabs.BoradCheckTab;

import gnu.io.SerialPort;

import java.io.IOException;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;

public class BoardCheckBurner extends AbstractBurner implements ICheckerBoard {
	/**
	 * Passed to each BoardBurnerWorker that getBurnerWorker creates.
	 */
	private ToolType toolType;

	public BoardCheckBurner(BurnContext burnContext, ToolType toolType) {
		super(burnContext, toolType);
		this.toolType = toolType;
	}

	@Override
	public List<String> getSteps() {
		// Returns null rather than an empty list, so callers must handle the absence of steps.
		return null;
	}

	@Override
	public ITab getTab() {
		return new BoradCheckTab();
	}

	@Override
	public void burn(IFastbootProgressMonitor monitor) {
	}

	@Override
	public void check(IFastbootProgressMonitor fastbootMonitor) {
		// Unlike BadCheckBurner, getEvent is not null-checked here, so a non-null monitor must
		// carry an event.
		if (fastbootMonitor != null) {
			fastbootMonitor.getEvent().init(EventType.CHECK);
		}
		LocalConfig config = getBurnContext().getLocalConfig();
		final BoardBurnerWorker worker = getBurnerWorker();
		worker.setProgressMonitor(fastbootMonitor);

		TransferWay ts = getBurnContext().getTransferWay();
		// Only these four ways count as serial. Any other way, for example USBBootrom, skips port
		// opening and calls begin.
		boolean isserailway = ts == TransferWay.Serial || ts == TransferWay.Net
				|| ts == TransferWay.NetNonNude || ts == TransferWay.Uart2Compress;
		if (isserailway) {
			if (fastbootMonitor != null) {
				SerialPort port = openSerailPort(fastbootMonitor, worker,
						config.getComPort());
				// A failed port open ends check before any job exists, so the worker is not closed
				// by this method.
				if (port == null) {
					return;
				}
			}
		} else if (fastbootMonitor != null) {
			fastbootMonitor.begin();
		}
		// A null monitor means no job is scheduled and the check never runs.
		if (fastbootMonitor != null) {
			final FastbootEvent event = fastbootMonitor.getEvent();
			Job job = new Job("Check Single Board Status") {

				@Override
				protected IStatus run(IProgressMonitor monitor) {
					try {
						// A false result marks the event unsuccessful but still ends with
						// OK_STATUS.
						boolean flagbbt = worker.check(monitor);
						event.setSuccess(flagbbt);
					} catch (IOException e) {
						// Every failure cancels the monitor, copies the exception message to the
						// event and returns CANCEL_STATUS.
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
						// Runs on every exit path, so the worker is closed before the done
						// listener fires.
						worker.close();
					}

					return Status.OK_STATUS;
				}

			};
			this.showProgressDialog(job);
			job.addJobChangeListener(new JobChangeAdapter() {

				@Override
				public void done(IJobChangeEvent event) {
					// Finishes the monitor after the job completes, whether it succeeded or was
					// cancelled.
					fastbootMonitor.finish();

				}

			});

			// Scheduling returns immediately; the board check runs in the background.
			job.schedule();
		}
	}

	@Override
	public IStatus checkBeforeCheck() {
		// Null signals that the serial port is valid; any non-OK status is passed back unchanged.
		IStatus status = validSerialPort();
		if (!isOK(status)) {
			return status;
		} else {
			return null;
		}
	}

	@Override
	protected BoardBurnerWorker getBurnerWorker() {
		return new BoardBurnerWorker(this, toolType);
	}

	@Override
	public void burn(IFastbootProgressMonitor monitor, String directory) {
	}

}
