/*
 * Computes a checksum of a file, either a cumulative sum or a CRC16 from `CrcCommand`, and shows
 * it as a zero-padded hex string in an SWT text field. `checkSum` logs usage, prints version info,
 * resets the monitor's event to `CHECK_SUM`, and checks for cancellation. It then computes the
 * value, writes it to the widget on the UI thread and reports it through `warning` and `infoln`,
 * while `alignByByte` supplies the padding.
 */
package com.selnelor.fastboot.serial.workers;

import com.selnelor.fastboot.commands.CrcCommand;
import com.selnelor.fastboot.model.AlgorithmType;
import com.selnelor.fastboot.model.ToolType;
import com.selnelor.fastboot.model.define.IBurner;
import com.selnelor.fastboot.model.event.EventType;
import com.obvelin.selnelor.platform.api.statistics.HiToolStatistics;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;

public class CheckSumBurnerWorker extends PartitionBurnerWorker{

	public CheckSumBurnerWorker(IBurner burner, ToolType toolType) {
		super(burner, toolType);
		this.burner = burner;
	}
	
	/**
	 * Returns false on cancellation, a null algorithm or an unreadable file, true otherwise.
	 */
	public boolean checkSum(IProgressMonitor uiMonitor, final File file, boolean call, final Text checkSumResultText, AlgorithmType checkSumType){
		HiToolStatistics.INSTANCE.logUsage("HiBurn", "Check Sum", new StringBuilder().append("ChipName: ").append(burner.getBurnContext().getDeviceSetting().getName()).toString());
		HiToolStatistics.INSTANCE.logToolInUse("HiBurn");
		String versionInfo = getVersionInfo("Check Sum");
		CallLibJTAGWorker.printDebugInfo(versionInfo);
		// The event is reset before the cancellation checks, so a cancel flag lands on a fresh
		// `CHECK_SUM` event.
		this.monitor.getEvent().init(EventType.CHECK_SUM);
		if(uiMonitor.isCanceled()){
			this.monitor.getEvent().setUserCanceled(true);
			return false;
		}
		uiMonitor.beginTask("Checking Sum", 100);
		if(uiMonitor.isCanceled()){
			this.monitor.getEvent().setUserCanceled(true);
			return false;
		}

		if(checkSumType == null){
			return false;
		}
		String result = "";
		try{
			// The cumulative sum is padded to 8 hex digits and any other algorithm to CRC16's 4.
			// For example, a CRC of 0x1a becomes "1a", then "001a", and is shown as "0x001a".
			if(checkSumType.equals(AlgorithmType.CUMULATIVE_SUM)){
				result = Integer.toHexString(CrcCommand.calculateCheckSum(file));
				result = alignByByte(result, 8);
			}else{
				result = Integer.toHexString(CrcCommand.calculateCRC16(file));
				result = alignByByte(result, 4);
			}
		}catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		final String resultStr = "0x" + result;
		
		// `syncExec` runs the update on the SWT display thread and blocks until it finishes, since
		// widgets may only be touched from that thread.
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				checkSumResultText.setText(resultStr);
			}
		});

		uiMonitor.worked(100);
		warning(new StringBuilder().append("Check Sum Results: ").append(resultStr).append("\n").toString());
		infoln("The Check Sum successfully!");
		return true;
	}
	
	/**
	 * Left-pads with zeros up to `size` characters, e.g. ("abc", 8) gives "00000abc"; text already
	 * `size` or longer comes back unchanged.
	 */
	public String alignByByte(String text, int size) {
		StringBuilder sb = new StringBuilder();
		int num = size -text.length();
		if (size -text.length() >0) {
			for (int j = 0 ; j <num; j++) {
				sb.append("0");
			}
		}
		sb.append(text);
		return sb.toString();
	}
}
