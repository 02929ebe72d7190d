/*
 * Overrides two steps of AddressBurnerWorker. sendStartFrame hands both USB transfer ways to
 * sendUSBStartFrame. On other ways it polls the serial buffer until a run of five spaces appears,
 * then answers with the byte 0xAA. setupNetwork waits 8 seconds, sends "usb start" first for
 * UsbTransNet, then sends each command from buildNetCommands in order.
 */
package com.selnelor.fastboot.model.devices.burners.bvt;

import com.selnelor.fastboot.Messages;
import com.selnelor.fastboot.commands.NetCommand;
import com.selnelor.fastboot.model.FileInfo;
import com.selnelor.fastboot.model.ToolType;
import com.selnelor.fastboot.model.TransferWay;
import com.selnelor.fastboot.model.define.IBurner;
import com.selnelor.fastboot.model.receive.ReceiveTimeOutException;
import com.selnelor.fastboot.serial.workers.AddressBurnerWorker;

import java.io.IOException;

public class BVTAddressBurnerWorker extends AddressBurnerWorker {

	public BVTAddressBurnerWorker(IBurner burner, ToolType toolType) {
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
		// Polling is bounded by the frame setting's start-frame timeout, after which false is
		// returned; a cancel only ends it early when handleCancel returns true.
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
					// A failed write is printed and polling resumes, so the reply may be retried
					// until the timeout.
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
				// Commands go out in array order, and the first rejected one ends setup with
				// false.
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
