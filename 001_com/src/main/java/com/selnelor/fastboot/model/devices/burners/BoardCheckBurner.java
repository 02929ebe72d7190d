/*
 * Runs a single-board status check on a device through a BoardBurnerWorker in a background Eclipse
 * Job. check resets the monitor's event to CHECK, opens the serial port only for the serial,
 * network and compressed-UART transports, then schedules a job that writes the worker's result or
 * an exception's message to that event, closes the worker and, once done, finishes the monitor.
 * checkBeforeCheck validates the serial port before a check.
 */
package com.selnelor.fastboot.model.devices.burners;

import com.selnelor.fastboot.model.BurnContext;
import com.selnelor.fastboot.model.LocalConfig;
import com.selnelor.fastboot.model.TransferWay;
import com.selnelor.fastboot.model.define.ICheckerBoard;
import com.selnelor.fastboot.model.define.IFastbootProgressMonitor;
import com.selnelor.fastboot.model.devices.ITab;
import com.selnelor.fastboot.model.event.EventType;
import com.selnelor.fastboot.model.event.FastbootEvent;
import com.selnelor.fastboot.model.receive.ReceiveTimeOutException;
import com.selnelor.fastboot.serial.workers.BoardBurnerWorker;
import com.selnelor.fastboot.serial.workers.SerialPort;
import com.selnelor.fastboot.ui.burners.tabs.BoradCheckTab;

import java.io.IOException;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;

public class BoardCheckBurner extends AbstractBurner implements ICheckerBoard {

  public BoardCheckBurner(BurnContext burnContext) {
    super(burnContext);
  }

  @Override
  public List<String> getSteps() {
    // No step list is supplied; callers receive null rather than an empty list.
    return null;
  }

  @Override
  public ITab getTab() {
    return new BoradCheckTab();
  }

  @Override
  public void burn(IFastbootProgressMonitor monitor, String directory) {

  }

  @Override
  public void burn(IFastbootProgressMonitor monitor) {

  }

  @Override
  public void check(IFastbootProgressMonitor fastbootMonitor) {
    // Only a null monitor is rejected here; its event must also be non-null, because the next line
    // initialises it.
    if (fastbootMonitor == null) {
      return;
    }
    fastbootMonitor.getEvent().init(EventType.CHECK);
    LocalConfig localConfig = getBurnContext().getLocalConfig();
    final BoardBurnerWorker worker = getBurnerWorker();

    worker.setProgressMonitor(fastbootMonitor);
    TransferWay transferWay = getBurnContext().getTransferWay();
    // Unlike BadCheckBurner, this names the transports that need the serial port: Serial, Net,
    // NetNonNude and Uart2Compress; every other transport skips it, and no device-setting cast is
    // involved.
    boolean needOpenSerial =
        (transferWay == TransferWay.Serial || (transferWay == TransferWay.Net)
            || (transferWay == TransferWay.NetNonNude) || (transferWay == TransferWay.Uart2Compress));
    if (needOpenSerial) {
      if (fastbootMonitor != null) {
        SerialPort serialPort =
            openSerailPort(fastbootMonitor, worker, localConfig.getComPort());

        // Failure to open the port ends the check before a job is created.
        if (serialPort == null) {
          return;
        }
      }
    } else {
      if (fastbootMonitor != null) {
        fastbootMonitor.begin();
      }
    }

    if (fastbootMonitor != null) {

      final FastbootEvent event = fastbootMonitor.getEvent();
      Job job = new Job("Check Single Board Status") {

        @Override
        protected IStatus run(IProgressMonitor monitor) {
          try {
          	// The worker's boolean is recorded as the event's success; on any exception the
          	// monitor is cancelled, the message stored and CANCEL_STATUS returned.
          	boolean ok = worker.check(monitor);
          	event.setSuccess(ok);
          } catch (IOException e) {
          	monitor.setCanceled(true);
          	fastbootMonitor.getEvent().setMessage(e.getMessage());
          	return Status.CANCEL_STATUS;
          } catch (ReceiveTimeOutException e) {
          	monitor.setCanceled(true);
          	fastbootMonitor.getEvent().setMessage(e.getMessage());
          	return Status.CANCEL_STATUS;
          } catch (Throwable e) {
          	monitor.setCanceled(true);
          	fastbootMonitor.getEvent().setMessage(e.getMessage());
          	return Status.CANCEL_STATUS;
          } finally {
            // Closes the worker on both the success and cancel paths.
            worker.close();
          }
          return Status.OK_STATUS;
        }
      };
      showProgressDialog(job);
      job.addJobChangeListener(new JobChangeAdapter() {

        @Override
        public void done(IJobChangeEvent event) {
          // Finishes the monitor after the job completes, whatever status run returned.
          fastbootMonitor.finish();
        }
      });
      job.schedule();
    }
  }

  @Override
  public IStatus checkBeforeCheck() {
    IStatus validSerialPort = validSerialPort();
    if (!isOK(validSerialPort)) {
      return validSerialPort;
    }
    // Null signals a valid serial port; only a failing status is returned.
    return null;
  }

  @Override
  protected BoardBurnerWorker getBurnerWorker() {
    // A new worker bound to this burner is made per call, so each check uses and closes its own.
    return new BoardBurnerWorker(this);
  }

}
