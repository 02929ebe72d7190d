/*
 * Runs a DDR burn from a directory as a background Eclipse Job, for a burner whose partition list
 * starts empty. burn builds a fresh worker and runs it on the directory, storing the outcome or
 * the exception message on the monitor's event. The worker is closed when the job ends, and the
 * done listener then finishes the monitor and, for the two USB transfer ways, closes the USB
 * channels. checkTable does no validation.
 */
package com.selnelor.fastboot.model.devices.burners;

import com.selnelor.fastboot.model.BurnContext;
import com.selnelor.fastboot.model.ToolType;
import com.selnelor.fastboot.model.TransferWay;
import com.selnelor.fastboot.model.define.IFastbootProgressMonitor;
import com.selnelor.fastboot.model.devices.IDdrBurner;
import com.selnelor.fastboot.model.devices.ITab;
import com.selnelor.fastboot.model.event.EventType;
import com.selnelor.fastboot.model.event.FastbootEvent;
import com.selnelor.fastboot.serial.workers.CallLibUSBWorker;
import com.selnelor.fastboot.serial.workers.DdrBurnerWorker;
import com.selnelor.fastboot.ui.burners.tabs.DdrTab;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;

public class DdrBurner extends PartitionBurner implements IDdrBurner {

    /**
     * Passed to each new worker made by getBurnerWorker.
     */
    private ToolType toolType;

    public DdrBurner(BurnContext burnContext, ToolType toolType) {
        super(burnContext, toolType);
        this.toolType = toolType;
        // Empties the children list inherited from the superclass, so no rows remain from
        // construction.
        this.getChildren().clear();
    }

    @Override
    public void burn(final IFastbootProgressMonitor fastbootMonitor, final String
        directory) {
        final DdrBurnerWorker worker = getBurnerWorker();
        worker.setProgressMonitor(fastbootMonitor);
        final FastbootEvent event = fastbootMonitor.getEvent();
        // Captured before scheduling so the done listener can read the transfer way once the job
        // completes.
        final BurnContext context = getBurnContext();
        Job job = new Job("Ddr Burn...") {
            protected IStatus run(final IProgressMonitor monitor) {
                try {
                    boolean success = worker.burn(monitor, directory);
                    event.setSuccess(success);
                } catch (Throwable e) {
                    // A Throwable cancels the monitor, keeps its message on the event and ends the
                    // job with CANCEL_STATUS; the finally block still closes the worker.
                    monitor.setCanceled(true);
                    e.printStackTrace();
                    fastbootMonitor.getEvent().setMessage(e.getMessage());
                    return Status.CANCEL_STATUS;
                }finally {
                    worker.close();
                }
                return Status.OK_STATUS;
            }
        };

        showProgressDialog(job);

        job.addJobChangeListener(new JobChangeAdapter() {
            public void done(IJobChangeEvent changeEvent) {
                fastbootMonitor.finish();
                TransferWay transferWay = context.getTransferWay();
                // USB channels are closed only for USBBootrom and USBNonNude, and the transfer way
                // is read when the job finishes.
                boolean isUsb = transferWay == TransferWay.USBBootrom
                        || transferWay == TransferWay.USBNonNude;
                if (isUsb) {
                    CallLibUSBWorker.closeUsb();
                    worker.infoln("\nUSB channels were closed successfully.");
                }
            }
        });
        job.schedule();
    }

    @Override
    public DdrBurnerWorker getBurnerWorker() {
        return new DdrBurnerWorker(this, toolType);
    }

    @Override public ITab getTab() {
        return new DdrTab();
    }

    /**
     * Does no table validation and always returns null.
     */
    @Override protected IStatus checkTable(EventType event) {
        return null;
    }
}
