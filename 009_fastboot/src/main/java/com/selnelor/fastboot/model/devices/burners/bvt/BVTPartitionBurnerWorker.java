/*
 * Overrides two steps of PartitionBurnerWorker. For USBBootrom or USBNonNude, sendStartFrame uses
 * sendUSBStartFrame; for other ways it polls received serial data until five consecutive spaces
 * appear and then sends the byte 0xAA. setupNetwork pauses 8 seconds, starts USB with a "usb
 * start" command for UsbTransNet, then sends the commands from buildNetCommands one by one.
 */
package com.selnelor.fastboot.model.devices.burners.bvt;

import com.selnelor.fastboot.Messages;
import com.selnelor.fastboot.commands.NetCommand;
import com.selnelor.fastboot.model.FileInfo;
import com.selnelor.fastboot.model.ToolType;
import com.selnelor.fastboot.model.TransferWay;
import com.selnelor.fastboot.model.define.IBurner;
import com.selnelor.fastboot.model.receive.ReceiveTimeOutException;
import com.selnelor.fastboot.serial.workers.PartitionBurnerWorker;

import java.io.IOException;

public class BVTPartitionBurnerWorker extends PartitionBurnerWorker {

	public BVTPartitionBurnerWorker(IBurner burner, ToolType toolType) {
		super(burner, toolType);
	}

	@Override
	public boolean sendStartFrame(FileInfo fileInfo) {
		if (burner.getBurnContext().getTransferWay() == TransferWay.USBBootrom
				|| burner.getBurnContext().getTransferWay() == TransferWay.USBNonNude) {
			return sendUSBStartFrame();
		}
		

		String temp = null;
		int loctoin = -1;
		long tm = System.currentTimeMillis();
		// The loop ends with false when the start-frame timeout from the frame setting runs out; a
		// cancel returns false only if handleCancel asks for it.
		while (System.currentTimeMillis() - tm < frameSetting.getSendStartFrameTimeout()) {
			if (uimonitor.isCanceled()) {
				boolean require = handleCancel();
				if (require) {
					return false;
				}
			}
			onAdataAvailable(serialReceived);
			temp = serialReceived.toString();
			loctoin = temp.indexOf("     ");
			if (loctoin != -1) {
				try {
					sendBytes(new byte[] { (byte) 0xAA });
					return true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	@SuppressWarnings("static-access")
	@Override
	protected boolean setupNetwork(TransferWay transferWay) throws ReceiveTimeOutException {

		super.infoln("waiting phy ready, it will take 8s.");
		try {
			// An interrupt during this wait is printed and the setup continues.
			Thread.currentThread().sleep(8000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		try {
			if (transferWay == TransferWay.UsbTransNet) {
				String command = "usb start";
				if (!sendCommand(command)) {
					returnError(Messages.Fastboot_NotSupportUsbTransNetWay);
					return false;
				}
			}

			NetCommand[] commands = buildNetCommands(transferWay);
			for (NetCommand command : commands) {
				// The first rejected command stops the loop, so later commands are never sent.
				if (sendCommand(command) == false) {
					return false;
				}
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return false;
	}
}
