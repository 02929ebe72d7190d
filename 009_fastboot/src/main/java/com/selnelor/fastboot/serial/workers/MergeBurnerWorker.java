/*
 * Builds one image file from a list of partitions, and settles a last partition whose length is
 * -1. mergeImage walks the list in order with a write cursor. It fills gaps before checked
 * partitions and each partition's span with a configured fill value, then writes the partition's
 * file at that span when the file exists. checkLastPartition calls getLastPartitionLength, which
 * asks the user for the total size on the UI thread and leaves the result in the lestLen field.
 * checkLastPartition then validates that result and stores it into the last partition.
 */
package com.selnelor.fastboot.serial.workers;

import com.selnelor.fastboot.Messages;
import com.selnelor.fastboot.model.FileSystem;
import com.selnelor.fastboot.model.PartitionItem;
import com.selnelor.fastboot.model.ToolType;
import com.selnelor.fastboot.model.config.PreferenceConfig;
import com.selnelor.fastboot.model.define.IBurner;
import com.selnelor.fastboot.model.devices.unknown.UnknownDevice;
import com.selnelor.fastboot.model.event.EventType;
import com.selnelor.fastboot.preferences.FastbootPreferences;
import com.selnelor.fastboot.utilitily.HiToolUtils;
import com.obvelin.selnelor.platform.api.statistics.HiToolStatistics;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;

/**
 * Merge Image worker
 * 
 * 
 */
public class MergeBurnerWorker extends PartitionBurnerWorker {

	/**
	 * Written inside the UI-thread runnable of getLastPartitionLength and read after syncExec
	 * returns; -1 means the dialog was cancelled.
	 */
	private long lestLen = 0L;

	/**
	 * Constructor
	 * 
	 * @param burner
	 * @param toolType
	 */
	public MergeBurnerWorker(final IBurner burner, final ToolType toolType) {
		super(burner, toolType);
		this.burner = burner;
	}

	/**
	 * Generating a merged image
	 * 
	 * @param m
	 * @param imageFile
	 * @param partitionItems
	 * @param needCreate
	 * @return
	 */
	public boolean mergeImage(final IProgressMonitor m,
			final File imageFile,
			final List<PartitionItem> partitionItems, final boolean needCreate) {
		// Hi Tool statistics start.
		HiToolStatistics.INSTANCE.logUsage(
				"HiBurn", "Merge Image",
				"ChipName: "
						+ burner.getBurnContext().getDeviceSetting().getName());
		HiToolStatistics.INSTANCE
				.logToolInUse("HiBurn");
		// Hi Tool statistics end.
		final String strDebug = getVersionInfo("Merge Image");
		CallLibJTAGWorker.printDebugInfo(strDebug);
		String fillValue = null;

		// The fill value comes from PreferenceConfig in command-line mode and from the preference
		// store otherwise; it is passed as a string to fillDataToEmptyPart.
		if (HiToolUtils.isCmdLine()) {
			fillValue = String.valueOf(PreferenceConfig.getImgFillData());
		} else {
			final IPreferenceStore store = FastbootPreferences
					.getPreferenceStore();
			fillValue = store
					.getString("selnelor.fastboot.config.imageFill");
		}

		monitor.getEvent().init(EventType.CREATE_IMAGE);
		// A cancel before the start and one between partitions both set the event's user-cancel
		// flag and return false.
		if (m.isCanceled()) {
			monitor.getEvent().setUserCanceled(true);
			return false;
		}
		// Allots 100 units per partition, checked or not, plus 3.
		m.beginTask("Creating Image", 100 * partitionItems.size() + 3);

		RandomAccessFile rows = null;
		try {
			rows = new RandomAccessFile(imageFile, "rw");
			// curpos is the next byte to write in the image; it only moves forward as gaps and
			// partitions are filled.
			long curpos = 0;
			long staddr = 0;
			final int s = partitionItems.size();
			for (int i = 0; i < s; i++) {
				if (m.isCanceled()) {
					monitor.getEvent().setUserCanceled(true);
					return false;
				}
				final PartitionItem partition = partitionItems.get(i);
				// Unchecked partitions are skipped without moving curpos, so their space is
				// covered by the next checked partition's gap fill. With A at 0 of length 1M, B
				// unchecked at 1M and C at 3M, the cursor is at 1M when C comes, and 2M of fill is
				// written first.
				if (!partition.isChecked()) {
					continue;
				}
				final long partlen = partition.getLength();
				final File partfile = partition.getFile();
				staddr = partition.getStart();
				// A gap is filled only when a partition starts past the cursor.
				if (staddr > curpos) {
					// fill empty part.
					final long emptylen = staddr - curpos;
					rows.seek(curpos);
					fillDataToEmptyPart(fillValue, rows, emptylen);
					curpos = curpos + emptylen;
				}
				if (partfile != null && partfile.exists()) {
					rows.seek(curpos);
					// The span is filled first, then writeToFile is given the same start offset.
					fillDataToEmptyPart(fillValue, rows, partlen);
					// Flag 2 is SubProgressMonitor.SUPPRESS_SUBTASK_LABEL.
					writeToFile(new SubProgressMonitor(m, 100, 2), rows,
							curpos, partfile);
					curpos = curpos + partlen;
				} else {
					// A partition with no file, or whose file does not exist, gets a span of fill
					// bytes only.
					rows.seek(curpos);
					fillDataToEmptyPart(fillValue, rows, partlen);
					curpos = curpos + partlen;
				}

				m.worked(100);
			}

		} catch (IOException e) {
			// Any I/O failure returns false; the finally block still closes the file.
			e.printStackTrace();
			return false;
		} finally {
			if (rows != null) {
				try {
					rows.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		infoln("The merged image generated successfully!");
		infoln(imageFile.getAbsolutePath());
		return true;
	}

	@Override
	public boolean checkLastPartition(
			final List<PartitionItem> partitionItems) {
		final long lastParitionLen = getLastPartitionLength(partitionItems);
		final int partitionNums = partitionItems.size();
		final PartitionItem lastPartition = partitionItems
				.get(partitionNums - 1);
		// Nothing is checked or changed unless the last partition's length is -1.
		if (lastPartition.getLength() == -1) {
			// Here -1 means the dialog was cancelled, so false is returned without an error
			// dialog. The remaining checks run in order (not a multiple of 1024, then zero, then
			// negative), and each opens an error dialog synchronously on the UI thread and returns
			// false.
			if (lastParitionLen == -1) {
				return false;
			} else if (lastParitionLen % 1024 != 0) {
				Display.getDefault().syncExec(new Runnable() {
					@Override
					public void run() {
						MessageDialog.openError(Display.getDefault()
								.getActiveShell(), "Error", NLS.bind(
								Messages.PartitionBurner_msg_Length_must_be_NK_times_that_is_should_be_with_unit_K_or_M_in_row_lastParitionLen,
								1024));
					}
				});
				return false;
			} else if (0 == lastParitionLen) {
				Display.getDefault().syncExec(new Runnable() {
					@Override
					public void run() {
						MessageDialog
								.openError(
										Display.getDefault().getActiveShell(),
										"Error",
										Messages.AbstractBurner_msg_the_partition_length_must_be_nonzero_in_row_lastPartitionLength);
					}
				});
				return false;
			} else if (lastParitionLen < 0L) {
				Display.getDefault().syncExec(new Runnable() {
					@Override
					public void run() {
						MessageDialog
								.openError(
										Display.getDefault().getActiveShell(),
										"Error",
										Messages.AbstractBurner_msg_the_partition_length_must_be_Less_than_zero_lastPartitionLength);
					}
				});
				return false;
			}

			// Example: total 8388608, start 4194304 and the MBR type with two ext3 or f2fs
			// partitions give 4193280, which is 4095 × 1024 and is stored here.
			lastPartition.setLength(lastParitionLen);
		}

		return true;
	}

	@Override
	public long getLastPartitionLength(
			final List<PartitionItem> partitionItems) {
		// The device setting must be an UnknownDevice, or the cast throws ClassCastException.
		final int emmcType = ((UnknownDevice) burner.getBurnContext()
				.getDeviceSetting()).getEmmcType();
		final int partitionNums = partitionItems.size();
		final PartitionItem lastPartition = partitionItems
				.get(partitionNums - 1);
		final long partlen = lastPartition.getLength();
		final long startAddress = lastPartition.getStart();
		// No dialog runs when the length is already set; the method then returns whatever lestLen
		// last held.
		if (partlen == -1) {
			// syncExec blocks until the runnable finishes on the UI thread, so lestLen is set
			// before it is read below.
			Display.getDefault().syncExec(new Runnable() {
				@Override
				public void run() {
					final InputDialog inputDlg = new InputDialog(Display
							.getDefault().getActiveShell(),
							Messages.Get_LastPartition_Length_In_MakeImage,
							Messages.Set_All_board_Length, "", null);
					final int re = inputDlg.open();
					String value = null;
					if (re == Window.OK) {
						value = inputDlg.getValue();
					} else if (re == Window.CANCEL) {
						lestLen = -1L;
						return;
					}
					int extFsNums = 0;
					// Counts ext3 and f2fs partitions across the whole list, checked or not.
					for (int i = 0; i < partitionNums; i++) {
						final PartitionItem par = partitionItems.get(i);
						final FileSystem filesystem = par.getFileSystem();
						if (FileSystem.ext3 == filesystem
								|| filesystem == FileSystem.f2fs) {
							extFsNums++;
						}
					}
					final long totalLen = WorkerUtility.ReceiveHelper
							.convertToNumber(value);
					lestLen = 0L;
					// On the MBR eMMC type, 512 bytes are subtracted for each such partition;
					// otherwise the result is the total minus the last partition's start.
					if (emmcType == EMMC_TYPE_E.EMMC_HAVE_MBR_TYPE.ordinal()) {
						lestLen = totalLen - startAddress - extFsNums
								* 512;
					} else {
						lestLen = totalLen - startAddress;
					}
				}
			});
		}

		return lestLen;
	}
}
