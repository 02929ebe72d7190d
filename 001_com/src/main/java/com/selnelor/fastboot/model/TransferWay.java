/*
 * Lists the transfer channels, and maps configuration strings to them case-insensitively through
 * convernt.
 */
package com.selnelor.fastboot.model;

public enum TransferWay {
	Serial,
	Net,
	NetNonNude,
	UsbTransNet,
	UDP,
	Uart2Compress,
	Usb2I2c,I2CBootrom,USBBootrom,USBNonNude,
	JTAGAndNet,
	JTAG,
	JTAGAndSerial,
	UsbAndSerial,
	GPT;
	
	/**
	 * Each name matches case-insensitively, so "USBBootrom" and "usbbootrom" give the same value.
	 * Unknown strings fall back to Net, and GPT is never returned because no string maps to it. A
	 * null argument throws NullPointerException.
	 */
	public static TransferWay convernt(String transferWayStr){
		if (transferWayStr.equalsIgnoreCase("serial")) {
			return Serial;
		} else if (transferWayStr.equalsIgnoreCase("net")) {
			return Net;
		} else if (transferWayStr.equalsIgnoreCase("netnonnude")) {
			return NetNonNude;
		} else if (transferWayStr.equalsIgnoreCase("udp")) {
			return UDP;
		} else if (transferWayStr.equalsIgnoreCase("usbtransnet")) {
			return UsbTransNet;
		} else if (transferWayStr.equalsIgnoreCase("uart2compress")) {
			return Uart2Compress;
		} else if (transferWayStr.equalsIgnoreCase("usb2i2c")) {
			return Usb2I2c;
		} else if (transferWayStr.equalsIgnoreCase("i2cbootrom")) {
			return I2CBootrom;
		} else if (transferWayStr.equalsIgnoreCase("usbbootrom")) {
			return USBBootrom;
		}else if (transferWayStr.equalsIgnoreCase("usbnonnude")) {
			return USBNonNude;
		}else if (transferWayStr.equalsIgnoreCase("jtagandnet")) {
			return JTAGAndNet;
		}else if (transferWayStr.equalsIgnoreCase("jtag")) {
			return JTAG;
		}else if (transferWayStr.equalsIgnoreCase("jtagandserial")) {
			return JTAGAndSerial;
		}else if (transferWayStr.equalsIgnoreCase("usbandserial")) {
			return UsbAndSerial;
		}
		return Net;
	}
	
	/**
	 * Returns true only for "true" in any case; every other string gives false, and null throws
	 * NullPointerException.
	 */
	public static boolean converntUSBToEtherNet(String transferUSBToEtherNetStr){
		if (transferUSBToEtherNetStr.equalsIgnoreCase("true")) {
			return true ;
		}
		return false;
	}
}
