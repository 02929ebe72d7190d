/*
 * Builds one merged image file from the rows of a partition table instead of burning the rows to a
 * device. The constructor empties the inherited partition list, and the rows are filled in later.
 * checkBeforeBurn goes through checkTable and then checkOtherPart. These check that at least one
 * row is checked, warn about gaps between rows, and then validate each checked row in turn:
 * address overlap per flash type, file system, length, file, YAFFS type, alignment, and TFTP
 * file-name length. The first failing row is highlighted in the GUI and its 1-based row number
 * goes into the error. mergeImage asks for an output path and runs MergeBurnerWorker.mergeImage in
 * a background Job with a progress dialog.
 */
package com.selnelor.fastboot.model.devices.burners;

import com.selnelor.fastboot.Messages;
import com.selnelor.fastboot.model.BurnContext;
import com.selnelor.fastboot.model.FileSystem;
import com.selnelor.fastboot.model.FlashType;
import com.selnelor.fastboot.model.PartitionItem;
import com.selnelor.fastboot.model.ToolType;
import com.selnelor.fastboot.model.TransferWay;
import com.selnelor.fastboot.model.define.IFastbootProgressMonitor;
import com.selnelor.fastboot.model.devices.IMergeBurner;
import com.selnelor.fastboot.model.devices.ITab;
import com.selnelor.fastboot.model.event.EventType;
import com.selnelor.fastboot.model.event.FastbootEvent;
import com.selnelor.fastboot.serial.workers.MergeBurnerWorker;
import com.selnelor.fastboot.ui.burners.tabs.MergeTab;
import com.selnelor.fastboot.utilitily.HiToolUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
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
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;

public class MergeBurner extends PartitionBurner implements IMergeBurner
{
    private ToolType toolType;

    public MergeBurner(BurnContext burnContext, ToolType toolType)
    {
        super(burnContext, toolType);
        this.toolType = toolType;
        // The partition list inherited from the parent constructor is cleared, so a new merge
        // burner starts with no rows.
        getChildren().clear();
    }

    @Override
    public void mergeImage(IFastbootProgressMonitor fastbootMonitor)
    {
        // A new worker is built here and the same one is used inside the job and closed in its
        // finally block.
        final MergeBurnerWorker worker = getBurnerWorker();
        worker.setProgressMonitor(fastbootMonitor);
        final FastbootEvent event = fastbootMonitor.getEvent();
        // The SAVE dialog may return a path to a file that does not exist yet. Cancelling returns
        // null, which ends the merge at once with the monitor finished.
        FileDialog dialog = new FileDialog(Display.getDefault().getActiveShell(), SWT.SAVE);

        String open = dialog.open();
        if (open == null)
        {
            fastbootMonitor.finish();
            return;
        }
        final File file = new File(open);
        // A directory cannot be the merge target. The user is warned and the merge ends without
        // starting a job.
        if (file.isDirectory())
        {
            MessageDialog.openWarning(Display.getDefault().getActiveShell(), Messages.FASTBOOT_WARNING_Title,
                "Can not be a Directory!");
            fastbootMonitor.finish();
            return;
        }
        Job job = new Job("Merging Image...")
        {
            @Override
            protected IStatus run(IProgressMonitor monitor)
            {
                try
                {
                    // The current rows are passed to the worker when the job runs, and its boolean
                    // result becomes the event's success flag.
                    boolean merge = worker.mergeImage(monitor, file, getChildren(), false);
                    event.setSuccess(merge);
                }
                catch (Throwable e)
                {
                    // Any error cancels the job and copies its text into the monitor's event.
                    monitor.setCanceled(true);
                    e.printStackTrace();
                    fastbootMonitor.getEvent().setMessage(e.getMessage());
                    return Status.CANCEL_STATUS;
                }
                finally
                {
                    worker.close();
                }
                return Status.OK_STATUS;
            }
        };
        showProgressDialog(job);
        // Unlike the boot burner, the done listener only finishes the monitor and does not call
        // closeByTrans.
        job.addJobChangeListener(new JobChangeAdapter()
        {
            public void done(IJobChangeEvent event)
            {
                fastbootMonitor.finish();
            }
        });
        job.schedule();
    }

    @Override
    public List<String> getSteps()
    {
        List<String> steps = new ArrayList<>();
        steps.add(Messages.MergeBurner_Step_1);
        steps.add(Messages.MergeBurner_Step_2);
        steps.add(Messages.MergeBurner_Step_3);
        return steps;
    }

    @Override
    public MergeBurnerWorker getBurnerWorker()
    {
        return new MergeBurnerWorker(this, toolType);
    }

    @Override
    public IStatus checkBeforeBurn()
    {
        // Validation passes EventType.BURN, and null is returned on success instead of an OK
        // status.
        IStatus status = checkTable(EventType.BURN);
        if (!isOK(status))
        {
            return status;
        }
        return null;
    }

    @Override
    public ITab getTab()
    {
        return new MergeTab();
    }

    @Override
    protected IStatus checkTable(EventType event)
    {
        // Finds the first checked row only to prove that at least one exists. With no rows, or
        // none checked, the check fails before any per-row checks run.
        List<PartitionItem> parts = getChildren();
        int partsSize = parts.size();
        int firstSelectedPartitionIndex = -1;
        for (int i = 0; i < partsSize; i++)
        {
            if (parts.get(i).isChecked())
            {
                firstSelectedPartitionIndex = i;
                break;
            }
        }

        if (firstSelectedPartitionIndex == -1)
        {
            return error(Messages.PartitionBurner_msg_no_burning_partition);
        }
        IStatus status = checkOtherPart(parts, event);
        if (!isOK(status))
        {
            return status;
        }
        return null;
    }

    @Override
    protected IStatus checkOtherPart(List<PartitionItem> parts, EventType event)
    {
        PartitionItem part;
        FlashType flashType;

        int partSize = parts.size();
        long spiTotalLength = 0;
        long nandTotalLength = 0;
        long emmcTotalLength = 0;

        boolean isCheckPartitionConnection = false;
        // Gap scan over adjacent rows in list order, whether checked or not: a row whose start
        // plus length falls short of the next row's start is highlighted. For example, a row at
        // 0x0 with length 0x100000 followed by a row at 0x200000 leaves a gap. These highlights go
        // to the UI adapter directly, not through the highLight override.
        for (int i = 0; i < partSize - 1; i++)
        {
            //partition Connection
            long nowPartitionStart = parts.get(i).getStart();
            long nowPartitionLen = parts.get(i).getLength();
            long nextPartitionStart = parts.get(i + 1).getStart();

            if (nowPartitionStart + nowPartitionLen < nextPartitionStart)
            {
                getBurnContext().getUIAdapter().highLight(parts.get(i));
                isCheckPartitionConnection = true;
            }
        }

        if (isCheckPartitionConnection)
        {
            // A single confirm covers all gaps found. Declining returns CANCEL_STATUS, and no
            // per-row checks run.
            boolean isConfirm = MessageDialog.openConfirm(Display.getDefault().getActiveShell(),
                Messages.FASTBOOT_WARNING_Title, Messages.MergeComposite_MergeImage_Must_Connection);

            if (!isConfirm)
            {
                return Status.CANCEL_STATUS;
            }
        }

        // Holds the file systems allowed for this burner; checkFileType matches each row against
        // it.
        FileSystem[] fileSystems = FileSystem.getFileSystems(this);
        IStatus status = Status.OK_STATUS;
        for (int i = 0; i < partSize; i++)
        {
            part = parts.get(i);
            FileSystem fileSystem = part.getFileSystem();
            flashType = part.getFlashType();
            // Unchecked rows are skipped, so they neither update the running end addresses nor get
            // validated.
            if (!part.isChecked())
            {
                continue;
            }
            long start = part.getStart();
            long length = part.getLength();

            // The three running totals hold the end address of the last checked row of each flash
            // type, so checkAddressOverlap also catches overlaps with earlier, non-adjacent rows.
            status = checkAddressOverlap(parts, part, flashType, spiTotalLength, nandTotalLength, emmcTotalLength, i);
            if (status != Status.OK_STATUS)
            {
                return status;
            }
            // Each running total is set to the end address of the latest checked row of that flash
            // type, not the highest end seen. eeprom and other types leave all three totals
            // unchanged.
            if (FlashType.spi == flashType)
            {
                spiTotalLength = start + length;
            }
            else if (FlashType.nand == flashType)
            {
                nandTotalLength = start + length;
            }
            else if (FlashType.emmc == flashType)
            {
                emmcTotalLength = start + length;
            }

            status = checkFileType(i, fileSystems, part, fileSystem);
            if (status != Status.OK_STATUS)
            {
                return status;
            }

            File file;

            // Only the last row may have length 0. Any other row with length 0 fails here, before
            // its file is looked at.
            boolean invalildLen = (i != partSize - 1) && (0 == length);

            if (invalildLen)
            {
                highLight(part);
                return error(
                    NLS.bind(Messages.AbstractBurner_msg_the_partition_length_must_be_nonzero_in_row_, (i + 1)));
            }

            file = part.getFile();
            // A checked row with no file is accepted once its address, file system and length
            // checks have passed, and the file-based checks below are skipped for it.
            if (file == null)
            {
                continue;
            }
            boolean fileInvild = !file.exists() || file.isDirectory();
            if (fileInvild)
            {
                return error(NLS.bind(Messages.AbstractBurner_msg_file_does_not_exist_in_row_, (i + 1)));
            }

            long fileSize = file.length();

            if (fileSize == 0)
            {
                highLight(part);
                return error(NLS.bind(Messages.AbstractBurner_msg_the_file_size_must_be_nonzero_in_row_, (i + 1)));
            }

            // Rows other than the last must have a length of at least the file size and must not
            // be negative, with a start of zero or more. Example: a 0x30000-byte file in a row of
            // length 0x20000 fails.
            if (i != partSize - 1)
            {
                if (length < fileSize)
                {
                    highLight(part);
                    return error(NLS.bind(Messages.PartitionBurner_msg_invalid_partition_size_in_row_, (i + 1)));
                }

                if (0 == length)
                {
                    highLight(part);
                    return error(
                        NLS.bind(Messages.AbstractBurner_msg_the_partition_length_must_be_nonzero_in_row_, (i + 1)));
                }

                if (length < 0)
                {
                    highLight(part);
                    return error(NLS
                        .bind(Messages.AbstractBurner_msg_the_partition_length_must_be_Less_than_zero_in_row_, (i + 1)));
                }

                if (start < 0)
                {
                    highLight(part);
                    return error(NLS.bind(Messages.AbstractBurner_msg_the_partition_address_must_be_Less_than_zero_in_row_,
                        (i + 1)));
                }
            }
            else
            {
                // The last row allows a length of -1 as well as zero or more. Only values below -1
                // are rejected.
                if (length < -1)
                {
                    highLight(part);
                    return error(NLS
                        .bind(Messages.AbstractBurner_msg_the_partition_length_must_be_Less_than_zero_in_row_, (i + 1)));
                }

                if (start < 0)
                {
                    highLight(part);
                    return error(NLS.bind(Messages.AbstractBurner_msg_the_partition_address_must_be_Less_than_zero_in_row_,
                        (i + 1)));
                }
            }

            boolean isFileYaffs;
            try
            {
                // Reading the file's header can fail; an I/O error is reported as a file that
                // could not be opened in that row.
                isFileYaffs = FileSystem.isYaffsFile(this, file);
            }
            catch (IOException e)
            {
                highLight(part);
                return error(NLS.bind(Messages.PartitionBurner_msg_failed_to_open_the_file_in_row_, i + 1));
            }
            // A file detected as YAFFS is rejected unless the row's file system is YAFFS. A
            // non-YAFFS file with a YAFFS row is not caught here.
            boolean isVaildYaffs = isFileYaffs && FileSystem.yaffs != fileSystem;
            if (isVaildYaffs)
            {
                highLight(part);
                return error(NLS.bind(Messages.PartitionBurner_msg_file_is_yaffs_but_file_system_is_not_in_row_, i + 1));
            }

            // Alignment is 512 bytes, or 4096 for ufs. Example: a start of 0x10000 (65536) passes
            // because 65536 % 512 == 0, while a length of 1000 on a non-last row fails because
            // 1000 % 512 == 488.
            int alignLen = 512;
            if (flashType == FlashType.ufs)
            {
                alignLen = 4096;
            }
            if (start % alignLen != 0)
            {
                highLight(part);
                return error(
                    NLS.bind(Messages.PartitionBurner_msg_partition_Start_should_be_with_unit_KorM_or_NK_times, alignLen, i + 1));
            }

            boolean needAlign = (i != partSize - 1) && (length % alignLen != 0);
            if (needAlign)
            {
                highLight(part);
                return error(
                    NLS.bind(Messages.PartitionBurner_msg_Length_must_be_NK_times_that_is_should_be_with_unit_K_or_M_in_row_, alignLen,
                        i + 1));
            }

            try
            {
                // For network transfer ways, the file name in the platform default encoding must
                // be no more than 100 bytes. A name of 101 ASCII characters fails.
                boolean checkTftpFileNameInvaild = (getBurnContext().getTransferWay() == TransferWay.Net
                    || getBurnContext().getTransferWay() == TransferWay.UsbTransNet
                    || getBurnContext().getTransferWay() == TransferWay.JTAGAndNet) &&
                    file.getName().getBytes(System.getProperty("file.encoding")).length > 100;
                if (checkTftpFileNameInvaild)
                {
                    return error(NLS.bind(Messages.msg_File_name_is_too_long_please_use_a_short_name_instead, i + 1));
                }
            }
            catch (UnsupportedEncodingException e)
            {
                // If the encoding is not supported, the name-length check is skipped for this row
                // and validation carries on.
                e.printStackTrace();
            }
        }

        return Status.OK_STATUS;
    }

    /**
     * Passes when the row's file system is one of the allowed ones, compared by identity. An empty
     * allowed list rejects every row.
     */
    private IStatus checkFileType(int i, FileSystem[] fileSystems, PartitionItem part, FileSystem fileSystem)
    {

        boolean validFileType = false;
        for (FileSystem req : fileSystems)
        {
            if (req == fileSystem)
            {
                validFileType = true;
                break;
            }
        }
        if (!validFileType)
        {
            highLight(part);
            return error(NLS.bind(Messages.AbstractBurner_msg_invalid_file_system_in_row_, (i + 1)));
        }
        return Status.OK_STATUS;
    }

    /**
     * Checks one checked row against earlier rows of the same flash type. It uses the running end
     * address passed in for that type, and the directly preceding row when that row is checked and
     * shares the type. For spi, nand and emmc, a start of 0 after an earlier row of that type is
     * reported as needing a nonzero address, and a start below either end address is an overlap.
     * Example: an spi row at 0 with length 0x80000 gives an end of 0x80000, so a later spi row at
     * 0x40000 overlaps. eeprom rows pass unchecked, and any other flash type is rejected.
     */
    protected IStatus checkAddressOverlap(List<PartitionItem> parts, PartitionItem part, FlashType flashType,
        long spiTotalLength, long nandTotalLength, long emmcTotalLength, int i)
    {
        long start = part.getStart();
        PartitionItem lastPart = null;
        boolean isSelectNextPart = false;
        FlashType lastFlashtype = null;
        long lastStart = 0;
        long lastLength = 0;
        long lastTotalLength = 0;

        if (i - 1 >= 0)
        {
            lastPart = parts.get(i - 1);
            lastFlashtype = lastPart.getFlashType();

            // The previous row counts only if it is checked and has the same flash type; otherwise
            // lastTotalLength stays 0 and the last check in each branch cannot fire.
            if (lastPart.isChecked() && flashType == lastFlashtype)
            {
                isSelectNextPart = true;
                lastStart = lastPart.getStart();
                lastLength = lastPart.getLength();
                lastTotalLength = lastStart + lastLength;
            }
        }
        if (FlashType.spi == flashType)
        {
            boolean hasSameStartAddrInSpi = (0 == start) && (0 != spiTotalLength);
            if (hasSameStartAddrInSpi)
            {
                highLight(part);
                return error(NLS.bind(Messages.AbstractBurner_msg_the_partition_address_must_be_nonzero_in_row_, (i + 1)));
            }
            if (0 != spiTotalLength && start < spiTotalLength)
            {
                highLight(part);
                return error(NLS.bind(Messages.PartitionBurner_msg_address_overlap_in_row_, (i + 1)));
            }

            if (isSelectNextPart && start < lastTotalLength)
            {
                highLight(part);
                return error(NLS.bind(Messages.PartitionBurner_msg_address_overlap_in_row_, (i + 1)));
            }
        }
        else if (FlashType.nand == flashType)
        {
            boolean hasSameStartAddrInNand = (0 == start) && (0 != nandTotalLength);
            if (hasSameStartAddrInNand)
            {
                highLight(part);
                return error(NLS.bind(Messages.AbstractBurner_msg_the_partition_address_must_be_nonzero_in_row_, (i + 1)));
            }
            if (0 != nandTotalLength && start < nandTotalLength)
            {
                highLight(part);
                return error(NLS.bind(Messages.PartitionBurner_msg_address_overlap_in_row_, (i + 1)));
            }

            if (isSelectNextPart && start < lastTotalLength)
            {
                highLight(part);
                return error(NLS.bind(Messages.PartitionBurner_msg_address_overlap_in_row_, (i + 1)));
            }
        }
        else if (FlashType.emmc == flashType)
        {
            boolean hasSameStartAddrInEmmc = (0 == start) && (0 != emmcTotalLength);
            if (hasSameStartAddrInEmmc)
            {
                highLight(part);
                return error(NLS.bind(Messages.AbstractBurner_msg_the_partition_address_must_be_nonzero_in_row_, (i + 1)));
            }
            if (0 != emmcTotalLength && start < emmcTotalLength)
            {
                highLight(part);
                return error(NLS.bind(Messages.PartitionBurner_msg_address_overlap_in_row_, (i + 1)));
            }

            if (isSelectNextPart && start < lastTotalLength)
            {
                highLight(part);
                return error(NLS.bind(Messages.PartitionBurner_msg_address_overlap_in_row_, (i + 1)));
            }
        }
        else if (FlashType.eeprom == flashType)
        {
            // eeprom partitions need no address check
        }
        else
        {
            highLight(part);
            return error(NLS.bind(Messages.AbstractBurner_msg_invalid_flash_type_in_row_, (i + 1)));
        }
        return Status.OK_STATUS;
    }

    @Override
    protected void highLight(PartitionItem part)
    {
        // In command-line mode there is no UI adapter to use, so highlighting is skipped and only
        // the error status reports the row.
        if (!HiToolUtils.isCmdLine())
        {
            getBurnContext().getUIAdapter().highLight(part);
        }
    }

}
