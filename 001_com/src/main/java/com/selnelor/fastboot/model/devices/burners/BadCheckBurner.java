/*
 * Drives NAND bad-block checks and bad-block erases on a device through a BadCheckBurnerWorker.
 * Both check and eraseBad follow the same sequence: reset the monitor's event to the operation
 * type, build a fresh worker set for NAND, open the serial port only for serial-style transports,
 * then run the worker inside an Eclipse Job shown in a progress dialog. The job reports the
 * worker's boolean result, or an exception's message, through the monitor's event and closes the
 * worker however it ends. checkBeforeCheck validates the serial port beforehand, while getSteps
 * and getTab supply the step list and tab for the UI.
 */
package com.selnelor.fastboot.model.devices.burners;

import com.selnelor.fastboot.Messages;
import com.selnelor.fastboot.model.BurnContext;
import com.selnelor.fastboot.model.FlashType;
import com.selnelor.fastboot.model.LocalConfig;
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
import com.selnelor.fastboot.serial.workers.SerialPort;
import com.selnelor.fastboot.ui.burners.tabs.BadCheckTab;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;

/**
 * Check bad block burner
 */
public class BadCheckBurner extends AbstractBurner implements IChecker {

  public BadCheckBurner(BurnContext burnContext) {
    super(burnContext);
  }

  /**
   * Read from the burn context's device setting on every call, so a replaced setting is picked up.
   */
  protected IFrameSetting getFrameSetting() {
    return getBurnContext().getDeviceSetting().getFrameSetting();
  }

  @Override
  public void burn(IFastbootProgressMonitor monitor) {

  }

  @Override
  public void check(IFastbootProgressMonitor fastbootMonitor) {
    // Both the monitor and its event are required, because every later step records state on that
    // event; without them the check does nothing.
    if (fastbootMonitor == null || fastbootMonitor.getEvent() == null) {
      return;
    }
    fastbootMonitor.getEvent().init(EventType.CHECK);
    LocalConfig localConfig = getBurnContext().getLocalConfig();
    // getBurnerWorker builds a new worker bound to this burner, so each check owns its worker
    // until the job closes it.
    final BadCheckBurnerWorker worker = getBurnerWorker();

    worker.setProgressMonitor(fastbootMonitor);
    worker.setFlashType(FlashType.nand);
    TransferWay transferWay = getBurnContext().getTransferWay();
    // The serial port is needed only when the transport is none of these four USB or I2C ways and
    // the device cannot burn through the bootrom library; the UnknownDevice cast runs only after
    // all four transport tests pass, and it throws ClassCastException if the device setting is
    // another type.
    boolean needOpenSerial =
        transferWay != TransferWay.Usb2I2c && transferWay != TransferWay.I2CBootrom
            && transferWay != TransferWay.USBBootrom && transferWay != TransferWay.USBNonNude
            && !((UnknownDevice)getBurnContext().getDeviceSetting()).isSupportBurnByLibBootrom();
    if (needOpenSerial) {
      if (fastbootMonitor != null) {
        SerialPort serialPort =
            openSerailPort(fastbootMonitor, worker, localConfig.getComPort());

        // A null port means opening failed, so the method returns before any job is scheduled.
        if (serialPort == null) {
          return;
        }
      }
    } else {
      if (fastbootMonitor != null) {
        // With no serial port to open, the monitor is started here directly.
        fastbootMonitor.begin();
      }
    }

    if (fastbootMonitor != null) {
      final FastbootEvent event = fastbootMonitor.getEvent();
      // The worker runs in a background Job so this method returns at once; the outcome arrives
      // later through the event.
      Job job = new Job("Check Bad Blocks") {

        @Override
        protected IStatus run(IProgressMonitor monitor) {
          try {
            // The worker's boolean becomes the event's success flag; when an exception is thrown,
            // success is never set and the message is stored instead.
            boolean burn = worker.check(monitor);
            event.setSuccess(burn);
          } catch (IOException e) {
            monitor.setCanceled(true);
            fastbootMonitor.getEvent().setMessage(e.getMessage());
            return Status.CANCEL_STATUS;
          } catch (ReceiveTimeOutException e) {
            monitor.setCanceled(true);
            fastbootMonitor.getEvent().setMessage(e.getMessage());
            return Status.CANCEL_STATUS;
          } catch (final Throwable e) {
            monitor.setCanceled(true);
            fastbootMonitor.getEvent().setMessage(e.getMessage());
            return Status.CANCEL_STATUS;
          } finally {
            // Runs after success and after every catch, so the worker is closed however the job
            // ends.
            worker.close();
          }

          return Status.OK_STATUS;
        }
      };
      showProgressDialog(job);
      // The listener is attached before schedule, so done fires and finishes the monitor whether
      // run returned OK or CANCEL.
      job.addJobChangeListener(new JobChangeAdapter() {

        @Override
        public void done(final IJobChangeEvent event) {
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
    // A valid serial port yields null, not an OK status, so callers must treat null as passing.
    return null;
  }

  @Override
  public List<String> getSteps() {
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
    return new BadCheckBurnerWorker(this);
  }

  @Override
  public void eraseBad(IFastbootProgressMonitor fastbootMonitor) {
    if (fastbootMonitor == null || fastbootMonitor.getEvent() == null) {
      return;
    }
    // Same flow as check, but the event is marked as an erase and the worker's eraseBad runs
    // instead.
    fastbootMonitor.getEvent().init(EventType.ERASE);
    LocalConfig localConfig = getBurnContext().getLocalConfig();
    final BadCheckBurnerWorker worker = getBurnerWorker();

    worker.setProgressMonitor(fastbootMonitor);
    worker.setFlashType(FlashType.nand);
    // The same USB and I2C transports as in check skip the serial port.
    boolean needOpenSerial =
        getBurnContext().getTransferWay() != TransferWay.Usb2I2c
            && getBurnContext().getTransferWay() != TransferWay.I2CBootrom
            && getBurnContext().getTransferWay() != TransferWay.USBBootrom
            && getBurnContext().getTransferWay() != TransferWay.USBNonNude
            && !((UnknownDevice)getBurnContext().getDeviceSetting()).isSupportBurnByLibBootrom();
    if (needOpenSerial) {

      if (fastbootMonitor != null) {
        SerialPort serialPort =
            openSerailPort(fastbootMonitor, worker, localConfig.getComPort());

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
      Job job = new Job("Check nand scrub") {

        @Override
        protected IStatus run(IProgressMonitor monitor) {
          try {
            boolean burn = worker.eraseBad(monitor);
            event.setSuccess(burn);
          } catch (IOException e) {
            monitor.setCanceled(true);
            fastbootMonitor.getEvent().setMessage(e.getMessage());
            return Status.CANCEL_STATUS;
          } catch (ReceiveTimeOutException e) {
            monitor.setCanceled(true);
            fastbootMonitor.getEvent().setMessage(e.getMessage());
            return Status.CANCEL_STATUS;
          } catch (final Throwable e) {
            monitor.setCanceled(true);
            fastbootMonitor.getEvent().setMessage(e.getMessage());
            return Status.CANCEL_STATUS;
          } finally {
            fastbootMonitor.finish();
            worker.close();
          }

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
  }

  @Override
  public void burn(IFastbootProgressMonitor monitor, String directory) {

  }

}
