package com.selnelor.fastboot.serial.workers;

import com.selnelor.fastboot.commands.CrcCommand;
import com.selnelor.fastboot.model.AlgorithmType;
import com.selnelor.fastboot.model.define.IBurner;
import com.selnelor.fastboot.model.event.EventType;
import com.obvelin.selnelor.platform.api.statistics.HiToolStatistics;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;

/**
 * burner CheckSumBurnerWorker
 */
public class CheckSumBurnerWorker extends PartitionBurnerWorker {
	/**
	 * @param burner burner
	 */
	public CheckSumBurnerWorker(IBurner burner) {
		super(burner);
		// Assigned again after super(burner); the checkSum path reads this field for the chip
		// name.
		this.burner = burner;
	}
	
	/**
	 * 
	 * @param uiMonitor
	 *            progress monitor for ui
	 * @param burnImageFile
	 *            burnImageFile
	 * @param createConfig
	 *            createConfig or directlyBurn
	 * @param checkSumResultText
	 *            show check Sum result
	 * @return is check Sum success
	 */
	public boolean checkSum(final IProgressMonitor uiMonitor,
			File burnImageFile, final boolean createConfig, Text checkSumResultText,
			AlgorithmType checkSumType) {
		// burnImageFile is not checked before use here. The statistics call needs a burn context
		// with a device setting, or it throws NullPointerException.
		HiToolStatistics.INSTANCE.logUsage("HiBurn",
				"Check Sum", "ChipName: "
						+ burner.getBurnContext().getDeviceSetting().getName());
		HiToolStatistics.INSTANCE.logToolInUse("HiBurn");
		String versionInfo = getVersionInfo("Check Sum");
		CallLibJTAGWorker.printDebugInfo(versionInfo);

		monitor.getEvent().init(EventType.CHECK_SUM);
		if (uiMonitor.isCanceled()) {
			monitor.getEvent().setUserCanceled(true);
			return false;
		}
		final IProgressMonitor uiM = uiMonitor;
		boolean success = true;
		uiM.beginTask("Checking Sum", 100);
		if (uiM.isCanceled()) {
			monitor.getEvent().setUserCanceled(true);
			return false;
		}
		
		// A null algorithm returns false without marking the event cancelled and without touching
		// the result text.
		if (checkSumType == null) {
			return false;
		}
		
		String result = "";
		try {
			// Cumulative sums are padded to 8 hex digits (32 bits) and anything else is treated as
			// CRC16, padded to 4. For example, 0x1a2b becomes "00001a2b" for a sum and stays
			// "1a2b" for a CRC.
			if (checkSumType.equals(AlgorithmType.CUMULATIVE_SUM)) {
				result = Integer.toHexString(CrcCommand.calculateCheckSum(burnImageFile));
				result = alignByByte(result, 8);
			} else {
				result = Integer.toHexString(CrcCommand.calculateCRC16(burnImageFile));
				result = alignByByte(result, 4);
			}
		} catch (IOException e1) {
			// the file cannot be read, so there is no check sum to show
			return false;
		} 
		// An unreadable file has already returned false above.
		final String resultStr = "0x" + result;
		// SWT widgets may only be touched on the UI thread. syncExec blocks until the text has
		// been set.
		Display.getDefault().syncExec(new Runnable(){
			public void run() {
				checkSumResultText.setText(resultStr);
			}
		});
		uiM.worked(100);
		warning("Check Sum Results: " + resultStr + "\n");
		infoln("The Check Sum successfully!");
		return success;
	}

	/**
	 * @param str
	 * @param idx
	 * @return result
	 */
	public String alignByByte(String str, int idx) {
		StringBuilder sb = new StringBuilder();
		int num = idx - str.length();
		if (idx - str.length() > 0) {
			for (int j = 0; j < num; j++) {
				sb.append("0");
			}
		}
		sb.append(str);
		return sb.toString();
	}

}
