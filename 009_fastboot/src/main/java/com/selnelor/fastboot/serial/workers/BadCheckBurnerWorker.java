/*
 * Runs NAND maintenance on a board over the serial burner. eraseBad sends "nand scrub" and check
 * sends "nand bad". Both methods follow the same path: log usage, clear the shared output buffer,
 * boot the board through initBoard, confirm that the boot output mentions NAND, send the command,
 * then store the collected output in the monitor event. The event stays marked as failed unless
 * the command succeeds.
 */
package com.selnelor.fastboot.serial.workers;

import com.selnelor.fastboot.model.ToolType;
import com.selnelor.fastboot.model.define.IChecker;
import com.selnelor.fastboot.model.receive.ReceiveTimeOutException;
import com.selnelor.fastboot.utilitily.HiToolUtils;
import com.obvelin.selnelor.platform.api.statistics.HiToolStatistics;

import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;

public class BadCheckBurnerWorker extends AddressBurnerWorker {

	public BadCheckBurnerWorker(IChecker checker, ToolType toolType) {
		super(checker, toolType);
	}

	/**
	 * Boots the board with bootDownload(null) and returns that result unchanged.
	 */
	public boolean initBoard() throws IOException, ReceiveTimeOutException {
		if (HiToolUtils.isDebugOn()) {
			println("InitBoard Start");
		}
		boolean bootdown;
		bootdown = this.bootDownload(null);
		if (bootdown == false) {
			return false;
		}
		return true;
	}

	/**
	 * The buffer is static, so every instance shares it; deleteContent clears it at the start of
	 * each operation.
	 */
	private static StringBuilder content = new StringBuilder();

	public boolean eraseBad(IProgressMonitor uimonitor)
			throws ReceiveTimeOutException, IOException {
		HiToolStatistics.INSTANCE.logUsage("HiBurn",
				"Nand Scrub",
				"ChipName: "
						+ burner.getBurnContext().getDeviceSetting().getName());
		HiToolStatistics.INSTANCE.logToolInUse("HiBurn");
		String versionInfo=getVersionInfo("Nand Scrub");
		CallLibJTAGWorker.printDebugInfo(versionInfo);
		// The event is marked failed before any work starts, so every early return below leaves it
		// failed.
		monitor.getEvent().setSuccess(false);
		setProgressMonitor(uimonitor);
		uimonitor.beginTask("Erase Bad Blocks", 100);
		deleteContent(content);

		uimonitor.setTaskName("Init Board");
		boolean success = this.initBoard();
		if(!success){
			return false;
		}
		uimonitor.internalWorked(0.2);
		String received = getCurReceived();
		content.append(received);
		// The output is uppercased first, so "nand", "Nand" or "NAND" anywhere in it counts as a
		// match.
		if (received.toUpperCase().indexOf("NAND") == -1) {
			warningln("No Nand Found.");
			return false;
		}
		uimonitor.setTaskName("Sending nand scrub command.");
		uimonitor.internalWorked(0.6);

		// This waits up to the 10000 limit passed here for the scrub command to complete.
		success = this.sendCommand("nand scrub", 10000);
		if (!success) {
			warningln("Failed to execute nand scrub command.");
			return false;
		}
		content.append(this.getCurReceived());
		monitor.getEvent().setSuccess(true);
		// The event message holds the boot output followed by the command output.
		monitor.getEvent().setMessage(content.toString());
		infoln("Nand scrub successful.");
		return true;
	}

	public boolean check(IProgressMonitor uimonitor)
			throws ReceiveTimeOutException, IOException {
		HiToolStatistics.INSTANCE.logUsage("HiBurn",
				"Bad Check",
				"ChipName: "
						+ burner.getBurnContext().getDeviceSetting().getName());
		HiToolStatistics.INSTANCE.logToolInUse("HiBurn");
		String versionInfo=getVersionInfo("Bad Check");
		CallLibJTAGWorker.printDebugInfo(versionInfo);
		// Unlike eraseBad, the work is wrapped in try/finally, so uimonitor.done runs on every
		// exit, including early returns and exceptions.
		try {
			monitor.getEvent().setSuccess(false);
			setProgressMonitor(uimonitor);
			uimonitor.beginTask("Check Bad Blocks", 100);
			deleteContent(content);

			uimonitor.setTaskName("Init Board");
			boolean success = this.initBoard();
			if(!success){
				return false;
			}
			uimonitor.internalWorked(0.2);
			String received = getCurReceived();
			content.append(received);
			if (received.toUpperCase().indexOf("NAND") == -1) {
				warningln("No Nand Found.");
				return false;
			}
			uimonitor.setTaskName("Sending Check command.");
			uimonitor.internalWorked(0.6);

			success = this.sendCommand("nand bad", 10000);
			if (!success) {
				warningln("Failed to get bad block info.");
				return false;
			}
			// The serialReceived field is passed to onAdataAvailable first and then appended;
			// eraseBad appends getCurReceived instead.
			this.onAdataAvailable(this.serialReceived);
			content.append(this.serialReceived);
			monitor.getEvent().setSuccess(true);
			monitor.getEvent().setMessage(content.toString());
		} finally {
			uimonitor.done();
		}
		return true;
	}
}
