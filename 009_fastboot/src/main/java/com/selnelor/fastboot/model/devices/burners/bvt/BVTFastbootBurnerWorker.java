/*
 * Overrides the start handshake of FastbootBurnerWorker: both USB transfer ways defer to
 * sendUSBStartFrame, and other ways poll the serial buffer until it holds five consecutive spaces,
 * then reply with the byte 0xAA, returning false on timeout or an accepted cancel.
 */
package com.selnelor.fastboot.model.devices.burners.bvt;

import com.selnelor.fastboot.model.FileInfo;
import com.selnelor.fastboot.model.TransferWay;
import com.selnelor.fastboot.model.define.IBurner;
import com.selnelor.fastboot.model.devices.IFrameSetting;
import com.selnelor.fastboot.serial.workers.FastbootBurnerWorker;
import com.selnelor.fastboot.utilitily.HiToolUtils;

import java.io.IOException;

public class BVTFastbootBurnerWorker extends FastbootBurnerWorker {

	public BVTFastbootBurnerWorker(IFrameSetting frameSetting, IBurner burner) {
		// Takes the tool type from HiToolUtils rather than from a constructor argument.
		super(frameSetting, burner, HiToolUtils.getToolType());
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
					// If this write throws, the loop keeps polling until the timeout.
					sendBytes(new byte[] { (byte) 0xAA });
					return true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}
}
