/*
 * Burns a single boot image file to a device, either directly in command-line mode or inside a
 * background Eclipse Job with a progress dialog in the GUI. The flash type and file path are set
 * through the setters, and checkBeforeBurn validates them before burn runs. burn builds one
 * FastbootBurnerWorker and uses it for the whole run: it opens the serial port when the transfer
 * way needs one, runs any channel setup, calls worker.burn, and then closes the worker. Every path
 * that reaches the end of the burn finishes the progress monitor and calls closeByTrans.
 */
package com.selnelor.fastboot.model.devices.burners;

import com.selnelor.fastboot.Messages;
import com.selnelor.fastboot.commands.I2cCommand;
import com.selnelor.fastboot.model.BurnContext;
import com.selnelor.fastboot.model.ChipID;
import com.selnelor.fastboot.model.FlashType;
import com.selnelor.fastboot.model.LocalConfig;
import com.selnelor.fastboot.model.ToolType;
import com.selnelor.fastboot.model.TransferWay;
import com.selnelor.fastboot.model.define.IFastbootProgressMonitor;
import com.selnelor.fastboot.model.devices.IBootBurner;
import com.selnelor.fastboot.model.devices.IFrameSetting;
import com.selnelor.fastboot.model.devices.ITab;
import com.selnelor.fastboot.model.devices.unknown.UnknownDevice;
import com.selnelor.fastboot.model.monitor.CmdMonitor;
import com.selnelor.fastboot.model.receive.ReceiveTimeOutException;
import com.selnelor.fastboot.serial.workers.AbstractBurnerWorker;
import com.selnelor.fastboot.serial.workers.FastbootBurnerWorker;
import com.selnelor.fastboot.ui.burners.tabs.BootTab;
import com.selnelor.fastboot.utilitily.HiToolUtils;
import com.selnelor.fastboot.views.FastbootView;

import gnu.io.SerialPort;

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

public class FastbootBurner extends AbstractBurner implements IBootBurner
{
    /**
     * Both values stay null until setFlashType and setFile are called, and checkBeforeBurn rejects
     * a burn while either is missing.
     */
    private FlashType flashType;
    private String file;
    private ToolType toolType;

    public FastbootBurner(BurnContext burnContext, ToolType toolType)
    {
        super(burnContext, toolType);
        this.toolType = toolType;
    }

    protected IFrameSetting getFrameSetting()
    {
        return getBurnContext().getDeviceSetting().getFrameSetting();
    }

    /**
     * Returns true only when the transfer way is none of the seven USB, I2C and JTAG ways listed
     * and the device does not support burning through the bootrom library. The device setting must
     * be an UnknownDevice, because the cast below throws ClassCastException for any other type.
     */
    private boolean needOpenSerial()
    {
        TransferWay transferWay = getBurnContext().getTransferWay();
        return transferWay != TransferWay.Usb2I2c
            && transferWay != TransferWay.I2CBootrom
            && transferWay != TransferWay.USBBootrom
            && transferWay != TransferWay.USBNonNude
            && transferWay != TransferWay.JTAG
            && transferWay != TransferWay.JTAGAndNet
            && transferWay != TransferWay.JTAGAndSerial
            && !((UnknownDevice)getBurnContext().getDeviceSetting()).isSupportBurnByLibBootrom();
    }

    @Override
    public void burn(final IFastbootProgressMonitor fastbootMonitor)
    {
        LocalConfig config = getBurnContext().getLocalConfig();
        // getBurnerWorker builds a new worker on each call, so this one instance must be kept for
        // opening the port, burning and closing.
        final FastbootBurnerWorker worker = (FastbootBurnerWorker)getBurnerWorker();
        final BurnContext context = getBurnContext();
        worker.setProgressMonitor(fastbootMonitor);
        if (HiToolUtils.isCmdLine())
        {
            // The serial port is opened as the job below opens it.
            if (needOpenSerial() && openSerailPort(fastbootMonitor, worker, config.getComPort()) == null)
            {
                return;
            }
            // In command-line mode the burn runs on the calling thread. A CmdMonitor stands in for
            // the job monitor, and an I/O or receive timeout error is only printed.
            CmdMonitor monitor = new CmdMonitor();
            try
            {
                worker.burn(monitor, getFlashType(), getFile());
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            catch (ReceiveTimeOutException e)
            {
                e.printStackTrace();
            }
            finally
            {
                // finish and closeByTrans run only when a progress monitor was given, so with a
                // null monitor the transport is left open.
                if (fastbootMonitor != null)
                {
                    fastbootMonitor.finish();
                    closeByTrans();
                }
            }
            return;
        }

        Job fastbootJob = new Job("Burn Fastboot")
        {
            @Override
            protected IStatus run(IProgressMonitor monitor)
            {
                // This value is read again inside the job, so it reflects the transfer way at the
                // moment the job runs, not when it was scheduled.
                TransferWay transferWay = getBurnContext().getTransferWay();
                if (needOpenSerial())
                {
                    monitor.beginTask("Open Serial Port", 10);
                    SerialPort serialPort = openSerailPort(fastbootMonitor, worker, config.getComPort());
                    monitor.beginTask("Open Serial Port", 20);
                    if (serialPort == null)
                    {
                        return null;
                    }
                }
                else if (fastbootMonitor != null)
                {
                    // With no serial port to open, the external monitor is started here instead.
                    fastbootMonitor.begin();
                }

                // On Hi3731V110 the worker reports to the job monitor from here on. It must send
                // the transfer-way frame first, and if that send fails the job is cancelled before
                // any data goes out.
                if (FastbootView.isHi3731V110())
                {
                    worker.setProgressMonitor(monitor);
                    if (!worker.sendTranslateWayFrame(transferWay))
                    {
                        return Status.CANCEL_STATUS;
                    }
                }

                if (context.getTransferWay() == TransferWay.I2CBootrom)
                {
                    // For I2C bootrom the channel is opened at device address 0x34 before the
                    // burn, and the log line shows that same address in hex.
                    if (!I2cCommand.I2cOpenChannelForBootrom(0x34, fastbootMonitor))
                    {
                        return null;
                    }
                    worker.infoln("\nI2C channels open success, the bit rate is "
                        + I2cCommand.getBaudRate() + ", device address is 0x" + Integer.toHexString(0x34));
                }

                try
                {
                    worker.burn(monitor, getFlashType(), getFile());
                }
                catch (Throwable e)
                {
                    // Any error, including runtime errors, cancels the job and copies the
                    // exception text into the event, so the UI can show why the burn stopped.
                    monitor.setCanceled(true);
                    e.printStackTrace();
                    fastbootMonitor.getEvent().setMessage(e.getMessage());
                    return Status.CANCEL_STATUS;
                }
                finally
                {
                    // The worker closes whether the burn succeeded or threw.
                    worker.close();
                }
                return Status.OK_STATUS;
            }
        };
        // The listener is attached before schedule, so done is sure to fire once the job ends,
        // whatever its status.
        showProgressDialog(fastbootJob);
        fastbootJob.addJobChangeListener(new JobChangeAdapter()
        {
            public void done(IJobChangeEvent event)
            {
                fastbootMonitor.finish();
                closeByTrans();
            }
        });
        fastbootJob.schedule();
    }

    @Override
    public IStatus checkBeforeBurn()
    {
        // Checks run in order: serial port, flash type, then the file path, existence, type and
        // size. The first failure is returned, and null means the burn may go ahead.
        IStatus status = validSerialPort();
        if (!isOK(status))
        {
            return status;
        }
        if (flashType == null)
        {
            return error(Messages.AbstractBurner_msg_falshType_is_null);
        }

        if (file == null || file.trim().length() == 0)
        {
            return error(Messages.AbstractBurner_msg_file_path_does_not_select);
        }

        File theFile = new File(file);
        if (!theFile.exists())
        {
            return error(Messages.AbstractBurner_msg_the_file_does_not_exist);
        }
        else if (theFile.isDirectory())
        {
            return error(Messages.AbstractBurner_msg_the_file_can_not_be_a_directory);
        }
        else if (theFile.length() == 0)
        {
            return error(NLS.bind(Messages.AbstractBurner_msg_the_file_size_must_be_nonzero, 1));
        }
        else
        {
            // These chip series skip the size limit, so any non-empty regular file is accepted for
            // them.
            if (FastbootView.isHi3251Series() || FastbootView.isHi3731Series() || FastbootView.isHi3231Series())
            {
                return null;
            }

            // The limit is 1024 * 1024 = 1,048,576 bytes. For example, a 1,048,577-byte file is
            // rejected on other chips.
            if (theFile.length() > 1024 * 1024)
            {
                return error(Messages.AbstractBurner_msg_the_bootFile_size_must_be_less_than_1m);
            }

            return null;
        }
    }

    @Override
    public String getFile()
    {
        return file;
    }

    @Override
    public FlashType getFlashType()
    {
        return flashType;
    }

    @Override
    public List<String> getSteps()
    {
        List<String> steps = new ArrayList<String>();
        steps.add(Messages.FastbootBurner_Step_1);
        steps.add(Messages.FastbootBurner_Step_2);
        steps.add(Messages.FastbootBurner_Step_3);
        steps.add(Messages.FastbootBurner_Step_4);
        return steps;
    }

    @Override
    public void setFile(String file)
    {
        this.file = file;
    }

    @Override
    public void setFlashType(FlashType flashType)
    {
        this.flashType = flashType;
    }

    @Override
    public ITab getTab()
    {
        return new BootTab();
    }

    @Override
    protected AbstractBurnerWorker getBurnerWorker()
    {
        return new FastbootBurnerWorker(getFrameSetting(), this, toolType);
    }

    @Override
    public ChipID getChipID()
    {
        return null;
    }

    @Override
    public void setFlashId(ChipID chipId)
    {
    }

    @Override
    public void burn(IFastbootProgressMonitor monitor, String directory)
    {
    }
}
