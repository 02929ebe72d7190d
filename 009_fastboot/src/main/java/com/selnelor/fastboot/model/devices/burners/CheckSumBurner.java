/*
 * Validates a partition table and runs a checksum over one file, for a burner whose partition list
 * starts empty. checkSum builds a fresh worker and runs it inside an Eclipse Job shown in a
 * progress dialog. The job records the outcome on the monitor's event and closes the worker
 * whatever happens, and its done listener then finishes the monitor. checkBeforeBurn leads into
 * checkTable, which requires at least one checked row and then delegates to checkOtherPart. That
 * method calls checkAddressOverlap and checkFileType for each checked row, stopping at the first
 * failing status after highlighting the row unless running from the command line.
 */
package com.selnelor.fastboot.model.devices.burners;

import com.selnelor.fastboot.Messages;
import com.selnelor.fastboot.model.AlgorithmType;
import com.selnelor.fastboot.model.BurnContext;
import com.selnelor.fastboot.model.FileSystem;
import com.selnelor.fastboot.model.FlashType;
import com.selnelor.fastboot.model.PartitionItem;
import com.selnelor.fastboot.model.ToolType;
import com.selnelor.fastboot.model.TransferWay;
import com.selnelor.fastboot.model.define.IFastbootProgressMonitor;
import com.selnelor.fastboot.model.devices.ICheckSumBurner;
import com.selnelor.fastboot.model.devices.ITab;
import com.selnelor.fastboot.model.event.EventType;
import com.selnelor.fastboot.model.event.FastbootEvent;
import com.selnelor.fastboot.serial.workers.CheckSumBurnerWorker;
import com.selnelor.fastboot.ui.burners.tabs.CheckSumTab;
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
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;

public class CheckSumBurner extends PartitionBurner implements ICheckSumBurner {

    /**
     * Kept so that each worker made by getBurnerWorker gets the same tool type that was passed to
     * the superclass.
     */
    private ToolType toolType;

    public CheckSumBurner(BurnContext burnContext, ToolType toolType) {
        super(burnContext, toolType);
        this.toolType = toolType;
        // Empties the children list inherited from the superclass, so the table starts with no
        // rows.
        this.getChildren().clear();
    }

    @Override
    public void checkSum(final IFastbootProgressMonitor fastbootMonitor, final File file, final Text checkSumResultText, final AlgorithmType algorithmType) {
        // getBurnerWorker returns a new worker on every call, so this job owns its own worker and
        // closes it in the finally block.
        final CheckSumBurnerWorker worker = getBurnerWorker();
        worker.setProgressMonitor(fastbootMonitor);
        final FastbootEvent event = fastbootMonitor.getEvent();
        Job job = new Job("Checking Sum...") {
            protected IStatus run(final IProgressMonitor monitor) {
                try {
                    // Runs on the job's thread, and the boolean result becomes the event's success
                    // flag. Any Throwable instead cancels the monitor, stores the exception
                    // message on the event and ends the job with CANCEL_STATUS.
                    boolean success = worker.checkSum(monitor, file, false, checkSumResultText, algorithmType);
                    event.setSuccess(success);
                } catch (Throwable e) {
                    monitor.setCanceled(true);
                    e.printStackTrace();
                    fastbootMonitor.getEvent().setMessage(e.getMessage());
                    return Status.CANCEL_STATUS;
                } finally {
                    // Runs on success and on failure alike, so the worker is closed before the job
                    // reports either status.
                    worker.close();
                }
                return Status.OK_STATUS;
            }
        };

        showProgressDialog(job);

        // The done callback fires whether the job ended with OK or CANCEL status, so the monitor
        // is finished in both cases.
        job.addJobChangeListener(new JobChangeAdapter() {
            public void done(IJobChangeEvent changeEvent) {
                fastbootMonitor.finish();
            }

        });
        job.schedule();
    }

    @Override
    public List<String> getSteps() {
        // A new list is built on each call, so callers may change it without affecting later
        // calls.
        List<String> steps = new ArrayList<String>();
        steps.add(Messages.MergeBurner_Step_1);
        steps.add(Messages.MergeBurner_Step_2);
        steps.add(Messages.MergeBurner_Step_3);
        return steps;
    }

    @Override
    public CheckSumBurnerWorker getBurnerWorker() {
        return new CheckSumBurnerWorker(this, toolType);
    }

    @Override
    public IStatus checkBeforeBurn() {
        // Returns the failing status from checkTable, or null when the table passes; null, not
        // OK_STATUS, signals success here.
        IStatus checkTable = checkTable(EventType.BURN);
        if (!isOK(checkTable)) {
            return checkTable;
        }
        return null;
    }

    @Override
    public ITab getTab() {
        return new CheckSumTab();
    }

    @Override
    protected IStatus checkTable(EventType event) {
        // Like checkBeforeBurn, this returns null rather than a status when validation passes.
        List<PartitionItem> children = getChildren();
        int size = children.size();
        int selection = 0;
        // Find whether have any row was selected
        for (int i = 0; i < size; i++) {
            PartitionItem partitionItem = children.get(i);
            boolean checked = partitionItem.isChecked();
            if (checked) {
                selection++;
                // Stops at the first checked row, so selection ends as 0 or 1 and only tells
                // whether any row is checked.
                break;
            }
        }
        if (selection == 0) {// no one selected
            return error(Messages.PartitionBurner_msg_no_burning_partition);
        }
        IStatus checkOtherPart = checkOtherPart(children, event);
        if (!isOK(checkOtherPart)) { return checkOtherPart; }
        return null;
    }

    @Override
    protected IStatus checkOtherPart(List<PartitionItem> parts, EventType event) {
        int size = parts.size();
        long spiTotalLength = 0;
        long nandTotalLength = 0;
        long emmcTotalLength = 0;
        // Becomes true when some row ends before the next row starts, that is, when the table has
        // a gap.
        boolean isContinuous = false;
        // Compares every adjacent pair by list position, checked or not. For example, a row at 0x0
        // of length 0x100000 followed by one at 0x200000 leaves a gap (0x100000 < 0x200000), so
        // the first row is highlighted. Rows that touch or overlap are not flagged here.
        for (int i = 0; i < size - 1; i++) {
            long thisStart = parts.get(i).getStart();
            long thisLen = parts.get(i).getLength();
            long nextStart = parts.get(i + 1).getStart();
            if (thisStart + thisLen < nextStart) {
                highLight(parts, i);
                isContinuous = true;
            }
        }
        if (isContinuous == true) {
            // A gap does not fail validation by itself: the user is asked to confirm, and
            // declining returns CANCEL_STATUS without any further checks.
            boolean isConfirm = MessageDialog.openConfirm(Display.getDefault().getActiveShell(), Messages.FASTBOOT_WARNING_Title,
                    Messages.MergeComposite_MergeImage_Must_Connection);
            if (isConfirm == false) {
                return Status.CANCEL_STATUS;
            }
        }
        // The file systems allowed for this burner are looked up once and reused by checkFileType
        // for every row.
        FileSystem[] fileSystems = FileSystem.getFileSystems(this);
        IStatus result = Status.OK_STATUS;
        for (int i = 0; i < size; i++) {
            long start;
            long len;
            PartitionItem part = parts.get(i);
            FileSystem fileSystem = part.getFileSystem();
            FlashType flashType = part.getFlashType();
            // Unchecked rows are skipped entirely, so they neither raise errors nor advance the
            // per-type running ends.
            if (part.isChecked() == false) {
                continue;
            }
            start = part.getStart();
            len = part.getLength();

            // The running ends passed here describe earlier checked rows only, because this row's
            // end is recorded just after the overlap check succeeds.
            if ((result = checkAddressOverlap(parts, part, flashType, spiTotalLength, nandTotalLength, emmcTotalLength, i)) != Status.OK_STATUS) {
                return result;
            }
            // Each running end holds start plus length of the most recent checked row of that
            // flash type, not the largest end seen so far. Rows of any other flash type leave all
            // three unchanged.
            if (FlashType.spi == flashType) {
                spiTotalLength = start + len;
            } else if (FlashType.nand == flashType) {
                nandTotalLength = start + len;
            } else if (FlashType.emmc == flashType) {
                emmcTotalLength = start + len;
            }
            if ((result = checkFileType(i, fileSystems, part, fileSystem)) != Status.OK_STATUS) {
                return result;
            }
            // Only the last row may have length zero; an earlier row with length 0 fails here.
            boolean checkLen = i != size - 1 && 0 == len;
            if (checkLen) {
                highLight(part);
                return error(NLS.bind(Messages.AbstractBurner_msg_the_partition_length_must_be_nonzero_in_row_, (i + 1)));
            }
            File file = part.getFile();
            // Rows with no file skip all the remaining checks below.
            if (file != null) {
                boolean fileInvild = !file.exists() || file.isDirectory();
                if (fileInvild) { return error(NLS.bind(Messages.AbstractBurner_msg_file_does_not_exist_in_row_, (i + 1))); }
                long fileSize = file.length();
                if (fileSize == 0) {
                    highLight(part);
                    return error(NLS.bind(Messages.AbstractBurner_msg_the_file_size_must_be_nonzero_in_row_, (i + 1)));
                }
                // Rows other than the last must be at least as long as their file, with
                // non-negative length and start. For example, a 4096-byte file in a 2048-byte
                // partition fails the size check.
                if (i != size - 1) {
                    if (len < fileSize) {
                        highLight(part);
                        return error(NLS.bind(Messages.PartitionBurner_msg_invalid_partition_size_in_row_, (i + 1)));
                    }
                    if (0 == len) {
                        highLight(part);
                        return error(NLS.bind(Messages.AbstractBurner_msg_the_partition_length_must_be_nonzero_in_row_, (i + 1)));
                    }
                    if (len < 0) {
                        highLight(part);
                        return error(NLS.bind(Messages.AbstractBurner_msg_the_partition_length_must_be_Less_than_zero_in_row_, (i + 1)));
                    }
                    if (start < 0) {
                        highLight(part);
                        return error(NLS.bind(Messages.AbstractBurner_msg_the_partition_address_must_be_Less_than_zero_in_row_, (i + 1)));
                    }
                } else {
                    // The last row accepts any length from -1 upward and does not have to cover
                    // the file size.
                    if (len < -1) {
                        highLight(part);
                        return error(NLS.bind(Messages.AbstractBurner_msg_the_partition_length_must_be_Less_than_zero_in_row_, (i + 1)));
                    }
                    if (start < 0) {
                        highLight(part);
                        return error(NLS.bind(Messages.AbstractBurner_msg_the_partition_address_must_be_Less_than_zero_in_row_, (i + 1)));
                    }
                }
                boolean yaffsFile = false;
                // Reading the file to detect a yaffs image may throw IOException, which is
                // reported as a row error instead of being propagated.
                try {
                    yaffsFile = FileSystem.isYaffsFile(this, file);
                } catch (IOException e) {
                    highLight(part);
                    return error(NLS.bind(Messages.PartitionBurner_msg_failed_to_open_the_file_in_row_, (i + 1)));
                }
                // Fails when the file is a yaffs image but the row names another file system; a
                // non-yaffs file is not compared with the row's file system here.
                boolean isVaildYaffs = yaffsFile == true && FileSystem.yaffs != fileSystem;
                if (isVaildYaffs) {
                    highLight(part);
                    return error(NLS.bind(Messages.PartitionBurner_msg_file_is_yaffs_but_file_system_is_not_in_row_, (i + 1)));
                }
                // Start must be a multiple of 512, or of 4096 for ufs. For example, start 0x80000
                // (524288) passes because 524288 % 512 = 0, while start 1000 leaves 488 and fails.
                int alignLen = 512;
                if (flashType == FlashType.ufs) {
                    alignLen = 4096;
                }
                if (start % alignLen != 0) {
                    highLight(part);
                    return error(NLS.bind(Messages.PartitionBurner_msg_partition_Start_should_be_with_unit_KorM_or_NK_times, alignLen, (i + 1)));
                }
                // Length alignment is skipped for the last row, which may also carry length -1.
                boolean needAlign = i != size - 1 && len % alignLen != 0;
                if (needAlign) {
                    highLight(part);
                    return error(NLS.bind(Messages.PartitionBurner_msg_Length_must_be_NK_times_that_is_should_be_with_unit_K_or_M_in_row_, alignLen, (i + 1)));
                }
                try {
                    // Applies only to the network-based transfer ways: a file name longer than 100
                    // bytes in the platform default encoding is rejected.
                    boolean checkTftpFileNameInvaild = (getBurnContext().getTransferWay() == TransferWay.Net || getBurnContext().getTransferWay() == TransferWay.UsbTransNet
                            || getBurnContext().getTransferWay() == TransferWay.JTAGAndNet)
                            && file.getName().getBytes(System.getProperty("file.encoding")).length > 100;
                    if (checkTftpFileNameInvaild) { return error(NLS.bind(Messages.msg_File_name_is_too_long_please_use_a_short_name_instead, (i + 1))); }
                } catch (UnsupportedEncodingException e) {
                    // If the default encoding is not supported, the stack trace is printed and the
                    // row passes this check.
                    e.printStackTrace();
                }

            }

        }
        return Status.OK_STATUS;
    }

    private void highLight(List<PartitionItem> parts, int i) {
        // Highlighting is a UI action, so it is skipped when running from the command line.
        if (!HiToolUtils.isCmdLine()) {
            getBurnContext().getUIAdapter().highLight(parts.get(i));
        }
    }

    /**
     * The row's file system must be the same enum constant as one in the allowed array, so an
     * empty array rejects every row.
     */
    private IStatus checkFileType(int i, FileSystem[] fileSystems, PartitionItem part, FileSystem fileSystem) {
        boolean validFileType = false;
        for (FileSystem req : fileSystems) {
            if (req == fileSystem) {
                validFileType = true;
                break;
            }
        }
        if (!validFileType) {
            highLight(part);
            return error(NLS.bind(Messages.AbstractBurner_msg_invalid_file_system_in_row_, (i + 1)));
        }
        return Status.OK_STATUS;
    }

    /**
     * Checks a checked row's start against earlier rows of its flash type. It uses the running end
     * for that type passed in by checkOtherPart, and also the end of the immediately preceding row
     * when that row is checked and shares the flash type.
     */
    protected IStatus checkAddressOverlap(List<PartitionItem> parts, PartitionItem part, FlashType flashType, long spiTotalLength, long nandTotalLength, long emmcTotalLength,
            int i) {
        long start = part.getStart();
        PartitionItem lastPart = null;
        boolean isSelectNextPart = false;
        FlashType lastFlashType = null;
        long lastStart = 0;
        long lastLength = 0;
        long lastTotalLength = 0;

        if ((i - 1) >= 0) {
            lastPart = parts.get(i - 1);
            lastFlashType = lastPart.getFlashType();
            // The preceding row counts only when it is checked and has the same flash type;
            // otherwise isSelectNextPart stays false and the last comparison in each branch cannot
            // fail.
            if (lastPart.isChecked() && (flashType == lastFlashType)) {
                isSelectNextPart = true;
                lastStart = lastPart.getStart();
                lastLength = lastPart.getLength();
                lastTotalLength = lastStart + lastLength;
            }
        }
        // For spi and nand, start 0 is rejected once an earlier row of that type has set a nonzero
        // running end, and a start below that end is an overlap. For example, a spi row ending at
        // 0x100000 followed by a spi row at 0x80000 gives 0x80000 < 0x100000, which is an overlap.
        if (FlashType.spi == flashType) {
            if (0 == start && 0 != spiTotalLength) {
                highLight(part);
                return error(NLS.bind(Messages.AbstractBurner_msg_the_partition_address_must_be_nonzero_in_row_, (i + 1)));
            } else if (0 != spiTotalLength && start < spiTotalLength) {
                highLight(part);
                return error(NLS.bind(Messages.PartitionBurner_msg_address_overlap_in_row_, (i + 1)));
            } else if (isSelectNextPart && start < lastTotalLength) {
                highLight(part);
                return error(NLS.bind(Messages.PartitionBurner_msg_address_overlap_in_row_, (i + 1)));
            }
        } else if (FlashType.nand == flashType) {
            if (0 == start && 0 != nandTotalLength) {
                highLight(part);
                return error(NLS.bind(Messages.AbstractBurner_msg_the_partition_address_must_be_nonzero_in_row_, (i + 1)));
            } else if (0 != nandTotalLength && start < nandTotalLength) {
                highLight(part);
                return error(NLS.bind(Messages.PartitionBurner_msg_address_overlap_in_row_, (i + 1)));
            } else if (isSelectNextPart && start < lastTotalLength) {
                highLight(part);
                return error(NLS.bind(Messages.PartitionBurner_msg_address_overlap_in_row_, (i + 1)));
            }
        } else if (FlashType.emmc == flashType) {
            // emmc is checked only for a zero start and against the preceding row, not for a start
            // below the running emmc end.
            if (0 == start && 0 != emmcTotalLength) {
                highLight(part);
                return error(NLS.bind(Messages.AbstractBurner_msg_the_partition_address_must_be_nonzero_in_row_, (i + 1)));
            } else if (isSelectNextPart && start < lastTotalLength) {
                highLight(part);
                return error(NLS.bind(Messages.PartitionBurner_msg_address_overlap_in_row_, (i + 1)));
            }
        } else if (FlashType.eeprom != flashType) {
            highLight(part);
            return error(NLS.bind(Messages.AbstractBurner_msg_invalid_flash_type_in_row_, (i + 1)));
        }
        return Status.OK_STATUS;
    }

    @Override
    protected void highLight(PartitionItem part) {
        // Same command-line guard as the list-based overload above.
        if (!HiToolUtils.isCmdLine()) {
            getBurnContext().getUIAdapter().highLight(part);
        }
    }

}
