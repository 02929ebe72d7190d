/*
 * Lists the ways an image can be sent to the board and parses their text names from configuration.
 */
package com.selnelor.fastboot.model;

public enum TransferWay {
    Serial,
    Net,
    NetNonNude,
    UsbTransNet,
    Uart2Compress,
    Usb2I2c, // USB转I2C升级 
    I2CBootrom, //I2C Bootrom升级
    USBBootrom, //USB Bootrom升级
    USBNonNude, // USB Nonnude升级
    JTAGAndNet,
    JTAG,
    JTAGAndSerial,
    ;

    /**
     * Matches the text ignoring case against each constant's name, so "JTAGandNET" gives
     * JTAGAndNet; null throws NullPointerException.
     */
    public static TransferWay convernt(String transferWayStr) {
        if (transferWayStr.equalsIgnoreCase("Serial")) {
            return Serial;
        } else if (transferWayStr.equalsIgnoreCase("net")) {
            return Net;
        } else if (transferWayStr.equalsIgnoreCase("netnonnude")) {
            return NetNonNude;
        } else if (transferWayStr.equalsIgnoreCase("usbtransnet")) {
            return UsbTransNet;
        } else if (transferWayStr.equalsIgnoreCase("uart2compress")) {
            return Uart2Compress;
        } else if (transferWayStr.equalsIgnoreCase("usb2i2c")) {
            return Usb2I2c;
        } 
        else if (transferWayStr.equalsIgnoreCase("i2cbootrom")) 
        {
        	return I2CBootrom;
        }
        else if (transferWayStr.equalsIgnoreCase("usbbootrom")) 
        {
        	return USBBootrom;
        }
        else if (transferWayStr.equalsIgnoreCase("usbnonnude")) 
        {
        	return USBNonNude;
        }
        else if (transferWayStr.equalsIgnoreCase("jtagandnet")) 
        {
        	return JTAGAndNet;
        }
        else if (transferWayStr.equalsIgnoreCase("jtag")) 
        {
        	return JTAG;
        }
        else if (transferWayStr.equalsIgnoreCase("jtagandserial")) 
        {
        	return JTAGAndSerial;
        }
        else {
            // Unknown names fall back to network transfer rather than failing, so a misspelled
            // mode runs as Net.
            return Net;
        }
    }
    
    /**
     * True only for "true" in any case, such as "TRUE"; any other text gives false and null
     * throws.
     */
    public static boolean converntUSBToEtherNet(String transferUSBToEtherNetStr) {
        if (transferUSBToEtherNetStr.equalsIgnoreCase("true")) {
            return true;
        } else {
            return false;
        }
    }
}
