/*
 * Builds one image file from a partition list and works out the length of an open-ended last
 * partition. mergeImage walks the checked partitions with a running offset. It pads any gap up to
 * each partition's start and each partition's own length with the configured fill data, then
 * writes the partition file there. getLastPartitionLength asks the user for the total length on
 * the UI thread and passes the derived length back through lestLen. checkLastPartition validates
 * that length and stores it in the last partition.
 */
package com.selnelor.fastboot.serial.workers;

import com.selnelor.fastboot.Messages;
import com.selnelor.fastboot.model.FileSystem;
import com.selnelor.fastboot.model.PartitionItem;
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
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;

public class MergeBurnerWorker extends PartitionBurnerWorker {
	/**
	 * Carries the length worked out inside the UI-thread Runnable out to the caller. It is -1
	 * after a cancelled dialog and keeps its value between calls, starting at 0.
	 */
	private long lestLen = 0;
	
	public MergeBurnerWorker(IBurner burner) {
		super(burner);
		this.burner = burner ;		
	}
	
	/**
	 * mergeImage
	 * @param uiMonitor
	 * @param file
	 * @param parts
	 * @param call
	 * @return result
	 */
	public boolean mergeImage(IProgressMonitor uiMonitor, File file,
			List<PartitionItem> parts,boolean call) {
		HiToolStatistics.INSTANCE.logUsage("HiBurn","Merge Image", "ChipName: " + burner.getBurnContext().getDeviceSetting().getName());
		HiToolStatistics.INSTANCE.logToolInUse("HiBurn");
		String versionInfo = getVersionInfo("Merge Image");
        CallLibJTAGWorker.printDebugInfo(versionInfo);
		// The fill value comes from PreferenceConfig when running from the command line, and from
		// the 'selnelor.fastboot.config.imageFill' preference otherwise.
		String fillData = null;
		if (HiToolUtils.isCmdLine()) {
			fillData = String.valueOf(PreferenceConfig.getImgFillData());
		} else {
			IPreferenceStore preferences = FastbootPreferences.getPreferenceStore();
			fillData = preferences.getString("selnelor.fastboot.config.imageFill");
		}
		monitor.getEvent().init(EventType.CREATE_IMAGE);
		if (uiMonitor.isCanceled()) {
			monitor.getEvent().setUserCanceled(true);
			return false;
		}

		// Each partition gets 100 units plus 3 overall, but only checked partitions report their
		// 100.
		uiMonitor.beginTask("Creating Image", 100
				* parts.size() + 3);

		RandomAccessFile imagefile = null;
		try {
			imagefile = new RandomAccessFile(file, "rw"); //$NON-NLS-1$
			int size = parts.size();
			long diffAddresses;
			long partitionLen;
			File partfile;
			long curentStrat;
			// Running write offset in the image; it grows by each gap that is filled and by each
			// checked partition's length.
			long start = 0;

			for (int i = 0; i < size; ++i) {

				if (uiMonitor.isCanceled()) {
					monitor.getEvent().setUserCanceled(true);
					return false;
				}

				PartitionItem part = parts.get(i);
				if (part.isChecked()) {
					partitionLen = part.getLength();
					partfile = part.getFile();
					curentStrat = part.getStart();
					diffAddresses = 0;
					// Example: with start 0 and a partition at 0x100000 of length 0x200000,
					// 0x100000 fill bytes pad the gap. The partition then goes at 0x100000, and
					// start ends at 0x300000. Unchecked partitions are skipped, so their space is
					// covered by the next gap fill.
					if (curentStrat > start) {
						diffAddresses = curentStrat - start;
						imagefile.seek(start);

						this.fillDataToEmptyPart(fillData, imagefile,
								diffAddresses);
						start += diffAddresses;
					}

					// The region gets fill data before writeToFile writes the file at start, so
					// any part the file does not reach still holds fill data.
					if (partfile != null && partfile.exists()) {
						imagefile.seek(start);
						this.fillDataToEmptyPart(fillData, imagefile,
								partitionLen);

						SubMonitor monitor = SubMonitor.convert(uiMonitor, "",
								100);
						this.writeToFile(monitor, imagefile, start, partfile);

						start += partitionLen;

					} else {
						imagefile.seek(start);
						this.fillDataToEmptyPart(fillData, imagefile,
								partitionLen);
						start += partitionLen;
					}	
					uiMonitor.worked(100);
				}
			}

		} catch (IOException e) {
			return false;
		} finally {
			if (imagefile != null) {
				try {
					imagefile.close();
				} catch (IOException e) {
				}
			}
		}
		infoln("The merged image generated successfully!");
		infoln(file.getAbsolutePath());
		return true;
	}

	@Override
	public boolean checkLastPartition(List<PartitionItem> parts) {
		long lastPartLen = this.getLastPartitionLength(parts);
		int size = parts.size();
		PartitionItem partition = parts.get(size - 1);
		if (partition.getLength() == -1) {
			if (lastPartLen == -1) {
				return false;
			}
			if (lastPartLen % 1024 != 0) {
				Display.getDefault().syncExec(new Runnable() {
					public void run() {
						MessageDialog
								.openError(
										Display.getDefault().getActiveShell(),
										"Error", NLS
												.bind(
														Messages.PartitionBurner_msg_Length_must_be_NK_times_that_is_should_be_with_unit_K_or_M_in_row_lastParitionLen,
														1024));
					}
				});
				return false;

			} else if (0 == lastPartLen) {
				Display.getDefault().syncExec(new Runnable() {
					public void run() {
						MessageDialog
								.openError(
										Display.getDefault().getActiveShell(),
										"Error",
										Messages.AbstractBurner_msg_the_partition_length_must_be_nonzero_in_row_lastPartitionLength);
					}
				});
				return false;
			} else if (lastPartLen < 0) {
				Display.getDefault().syncExec(new Runnable() {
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
			// The validated length replaces -1, so later steps see a real size.
			partition.setLength(lastPartLen);
		}
		return true;
	}

	@Override
	public long getLastPartitionLength(final List<PartitionItem> parts) {
		
		// The device setting must be an UnknownDevice, or the cast throws ClassCastException.
		UnknownDevice device = (UnknownDevice) this.burner.getBurnContext().getDeviceSetting();
		int emmcType = device.getEmmcType();
		final int size = parts.size();
		PartitionItem partition = parts.get(size - 1);
		long partitionLength = partition.getLength();
		final long start = partition.getStart();
		// last partition length -1: ask the user for the total length
		if (partitionLength == -1) {
			// syncExec blocks until run returns, so lestLen is set before it is returned below.
			Display.getDefault().syncExec(new Runnable() {
				public void run() {
					InputDialog inputDialog = new InputDialog(Display
							.getDefault().getActiveShell(),
							Messages.Get_LastPartition_Length_In_MakeImage,
							Messages.Set_All_board_Length, "", null); //$NON-NLS-1$

					int open = inputDialog.open();
					String inputValue = null;
					if (open == InputDialog.OK) {
						inputValue = inputDialog.getValue();
					}
					else if(open == InputDialog.CANCEL){
						// Cancel stores -1, which checkLastPartition treats as failure.
						lestLen =-1 ;
						return;
					}
					// count partitions with ext3, f2fs or erofs file systems
					int nExtFormatCount = 0;					
					for (int index = 0 ;index < size ;++index){
						PartitionItem par = parts.get(index);
						FileSystem fileSystem = par.getFileSystem();
						if (FileSystem.ext3 == fileSystem
								|| fileSystem == FileSystem.f2fs ||
								fileSystem == FileSystem.erofs  ) {
							nExtFormatCount++;
						}
					}
					long inputLen = WorkerUtility.ReceiveHelper
							.convertToNumber(inputValue);
					lestLen = 0;
					// With an MBR-type eMMC, 512 bytes per ext3, f2fs or erofs partition are taken
					// off too. Example: input 8388608, start 4194304 and two such partitions give
					// 4194304 - 1024 = 4193280.
					if (emmcType == EMMC_TYPE_E.EMMC_HAVE_MBR_TYPE.ordinal()) {
						lestLen = (inputLen - start)
								- (nExtFormatCount * 512);
					} else
						lestLen = inputLen - start;
				}
			});
		}
		// When the last length is not -1, no dialog runs and the value left by an earlier call is
		// returned.
		return lestLen;
	}

}
