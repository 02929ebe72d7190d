/*
 * Holds a chip's boot-frame parameters read from UDProperties and turns them, with image files,
 * into FileInfo lists of address, data and length for download. build runs init, which needs every
 * step and address property except ADDRESS1_NOTNUDE. prepareFile() sends the two prepare steps.
 * prepareFile(File, FlashType) sends a first-stage step plus the image twice.
 * prepareProgrammerFile splits a programmer image in two by a boot size stored inside it. Step
 * strings are parsed from comma-separated hex into ints and narrowed to bytes when sent.
 */
package com.selnelor.fastboot.model.devices.unknown;

import com.selnelor.fastboot.Messages;
import com.selnelor.fastboot.model.FileInfo;
import com.selnelor.fastboot.model.FlashType;
import com.selnelor.fastboot.model.devices.IFrameSetting;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

public class UDFrameSetting implements IFrameSetting {
    /**
     * Step byte sequences parsed from comma-separated hex; each element holds one byte value and
     * is narrowed by convertToByte when sent.
     */
    protected int[] preStep0;
    protected int[] preStep1;
    protected int[] ddrStep0;
    protected int address0;
    protected int address1;
    /**
     * Optional override for the second address in prepareFile(); while it is null, address1 is
     * used.
     */
    protected Integer address1NotNude = null;
    protected int address2;
    protected int fileLen0;
    protected int fileLen1;
    protected int stepLen0;
    protected int stepLen1;
    protected int startFrameTimeout;
	/**
	 * Not set by init, so it stays 0 until setDdrInitAddrByLibBootrom is called.
	 */
	protected long ddrInitAddrByLibBootrom;


    private UDFrameSetting() {
    }

    public static UDFrameSetting build(UDProperties properties) {
        UDFrameSetting frameSetting = new UDFrameSetting();
        if (frameSetting.init(properties)) {
            return frameSetting;
        }
        return null;
    }

    /**
     * The first required property that is missing, or whose integer doesn't parse, ends init with
     * false, and build then returns null. A step string holding a token that isn't hex makes
     * convertToInts throw NumberFormatException, and that exception leaves this method.
     */
    private boolean init(UDProperties properties) {
        String preStep0Str = properties.queryForString(UDProperties.PROPERTY_PRESTEP0);
        if (preStep0Str != null) {
            preStep0 = convertToInts(preStep0Str);
        } else {
            return false;
        }
        String preStep1Str = properties.queryForString(UDProperties.PROPERTY_PRESTEP1);
        if (preStep1Str != null) {
            preStep1 = convertToInts(preStep1Str);
        } else {
            return false;
        }
        String ddrStep0Str = properties.queryForString(UDProperties.PROPERTY_DDRSTEP0);
        if (ddrStep0Str != null) {
            ddrStep0 = convertToInts(ddrStep0Str);
        } else {
            return false;
        }

        Integer address0Int = properties.queryForInteger(UDProperties.PROPERTY_ADDRESS0);
        if (address0Int != null) {
            address0 = address0Int.intValue();
        } else {
            return false;
        }

        Integer address1Int = properties.queryForInteger(UDProperties.PROPERTY_ADDRESS1);
        if (address1Int != null) {
            address1 = address1Int.intValue();
        } else {
            return false;
        }
        Integer address1NotNudeInt = properties.queryForInteger(UDProperties.PROPERTY_ADDRESS1_NOTNUDE);
        if (address1NotNudeInt != null) {
            address1NotNude = address1NotNudeInt;
        }

        Integer address2Int = properties.queryForInteger(UDProperties.PROPERTY_ADDRESS2);
        if (address2Int != null) {
            address2 = address2Int.intValue();
        } else {
            return false;
        }
        Integer fileLen0Int = properties.queryForInteger(UDProperties.PROPERTY_FILELEN0);
        if (fileLen0Int != null) {
            fileLen0 = fileLen0Int.intValue();
        } else {
            return false;
        }
        Integer fileLen1Int = properties.queryForInteger(UDProperties.PROPERTY_FILELEN1);
        if (fileLen1Int != null) {
            fileLen1 = fileLen1Int.intValue();
        } else {
            return false;
        }

        Integer stepLen0Int = properties.queryForInteger(UDProperties.PROPERTY_STEPLEN0);
        if (stepLen0Int != null) {
            stepLen0 = stepLen0Int.intValue();
        } else {
            return false;
        }
        Integer stepLen1Int = properties.queryForInteger(UDProperties.PROPERTY_STEPLEN1);
        if (stepLen1Int != null) {
            stepLen1 = stepLen1Int.intValue();
        } else {
            return false;
        }
        Integer startFrameTimeoutInt = properties.queryForInteger(UDProperties.PROPERTY_STARTFRAMETIMEOUT);
        if (startFrameTimeoutInt != null) {
            startFrameTimeout = startFrameTimeoutInt.intValue();
        } else {
            return false;
        }

        return true;
    }

    @Override
    public int[] getPrepareStep0() {
        return preStep0.clone();
    }

    @Override
    public int[] getDdrStep0() {
        return ddrStep0.clone();
    }

    @Override
    public int[] getPrepareStep1() {
        return preStep1.clone();
    }

    @Override
    public int getThirdFileAddress() {
        return address2;
    }

    @Override
    public FileInfo[] prepareFile() {
        FileInfo[] fileList = new FileInfo[2];
        for (int i = 0; i < fileList.length; i++) {
            fileList[i] = new FileInfo();
        }

        fileList[0].setAddress(address0);
        if (address1NotNude != null) {
            fileList[1].setAddress(address1NotNude);
        } else {
            fileList[1].setAddress(address1);
        }

        fileList[0].setData(convertToByte(preStep0));
        fileList[1].setData(convertToByte(preStep1));

        fileList[0].setLength(stepLen0);
        fileList[1].setLength(stepLen1);
        return fileList;
    }

    @Override
    public FileInfo[] prepareFile(File file, FlashType flashType) throws IOException {
        FileInfo[] fileList = null;

        FileInputStream fs = null;
        try {
            fs = new FileInputStream(file);
            int fsLen = fs.available();
            byte[] temp = new byte[fsLen];
            int n = fs.read(temp);
            if (n != fsLen) {
                return null;
            }

            fileList = new FileInfo[3];
            for (int i = 0; i < 3; i++) {
                fileList[i] = new FileInfo();
            }

            fileList[0].setAddress(address0);
            fileList[1].setAddress(address1);
            fileList[2].setAddress(address2);

            if (flashType == FlashType.ddr) {
                fileList[0].setData(convertToByte(ddrStep0));
            } else {
                fileList[0].setData(convertToByte(preStep0));
            }

            fileList[1].setData(temp);
            fileList[2].setData(temp);
            fileList[0].setLength(fileLen0);
            fileList[1].setLength(fileLen1);
            fileList[2].setLength(fileList[2].getData().length);

        } finally {
            if (fs != null) {
                try {
                    fs.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return fileList;
    }

    @Override
    public FileInfo[] prepareProgrammerFile(File file) throws IOException {
        FileInfo[] fileList = new FileInfo[2];
        for (int i = 0; i < fileList.length; i++) {
            fileList[i] = new FileInfo();
        }

        fileList[0].setAddress(address0);

        int baseSilaceTier = 12;
        // Addition binds tighter than shift, so this is 1 << 24 and places the second part
        // 0x1000000 bytes past address2.
        fileList[1].setAddress(address2 + (1 << baseSilaceTier + baseSilaceTier));

        FileInputStream fs = null;
        int[] fileData = null;
        try {
            fs = new FileInputStream(file);
            int fsLen = fs.available();
            byte[] temp = new byte[fsLen];
            int n = fs.read(temp);
            if (n != fsLen) {
                return null;
            }
            // Bytes become unsigned ints from 0 to 255, so the boot size below is assembled
            // without sign extension.
            fileData = convertToInts(temp);
        } finally {
            if (fs != null) {
                try {
                    fs.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        try {
            // boot size is stored little-endian at byte offset 0x314
            int nCaBootSizeOffset3rd = 0x314 / 4;
            // Since 0x314 / 4 * 4 is 0x314 again, this reads bytes 0x314 to 0x317. For example,
            // bytes 00 00 02 00 give 0x20000. A file shorter than 0x318 bytes throws
            // ArrayIndexOutOfBoundsException, which is caught below and gives null.
            int bootSize = fileData[nCaBootSizeOffset3rd * 4 + 3] * 256 * 256 * 256 + fileData[nCaBootSizeOffset3rd * 4 + 2] * 256 * 256
                    + fileData[nCaBootSizeOffset3rd * 4 + 1] * 256 + fileData[nCaBootSizeOffset3rd * 4];
            // A boot part larger than the file can't be split, so the user sees a warning and null
            // is returned. syncExec runs the dialog on the SWT UI thread and waits for it, because
            // widgets may only be used from that thread.
            if (bootSize > fileData.length) {
                Display.getDefault().syncExec(new Runnable() {
                    public void run() {
                        try {
                            MessageDialog.openWarning(Display.getDefault().getActiveShell(), Messages.FASTBOOT_WARNING_Title, Messages.PartitionComposite_msg_invalid_CABoot_file_please_check_the_file);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                return null;
            }

            // Example: a 0x30000-byte file with bootSize 0x20000 gives a first part of 0x10000
            // bytes and the last 0x20000 bytes as the second part.
            fileList[0].setLength(fileData.length - bootSize);
            fileList[1].setLength(bootSize);

            int[] data0 = new int[fileData.length - bootSize];
            for (int i = 0; i < fileData.length - bootSize; i++) {
                data0[i] = fileData[i];
            }
            int[] data1 = new int[bootSize];
            for (int i = fileData.length - bootSize; i < fileData.length; i++) {
                data1[i - (fileData.length - bootSize)] = fileData[i];
            }
            fileList[0].setData(convertToByte(data0));
            fileList[1].setData(convertToByte(data1));
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
            return null;
        } catch (OutOfMemoryError e) {
            Display.getDefault().syncExec(new Runnable() {
                public void run() {
                    MessageDialog.openWarning(Display.getDefault().getActiveShell(), Messages.FASTBOOT_WARNING_Title, Messages.ProgrammerFromatError);
                }
            });
            return null;
        }

        return fileList;
    }

    @Override
    public long getSendStartFrameTimeout() {
        return startFrameTimeout;
    }

    public long getDdrInitAddrByLibBootrom() {
        return ddrInitAddrByLibBootrom;
    }

    public void setDdrInitAddrByLibBootrom(long ddrInitAddrByLibBootrom) {
        this.ddrInitAddrByLibBootrom = ddrInitAddrByLibBootrom;
    }

    /**
     * Keeps only the low 8 bits of each value, so 0x1FF becomes 0xFF.
     */
    private byte[] convertToByte(int[] ints) {
        byte[] bytes = new byte[ints.length];
        for (int i = 0; i < ints.length; i++) {
            bytes[i] = (byte) (ints[i] & 0xFF);
        }
        return bytes;
    }

    /**
     * Splits on commas, trims each token and removes "0x" before parsing as hex, so "10" also
     * reads as 16, and "0x1A, 2b" gives {26, 43}. Only lowercase "0x" is removed, so a "0X" token
     * or an empty token throws NumberFormatException.
     */
    private int[] convertToInts(String str) {
        String[] temp = str.split(",");
        int[] result = new int[temp.length];
        for (int i = 0; i < temp.length; i++) {
            result[i] = Integer.parseInt(temp[i].trim().replace("0x", ""), 16);
        }
        return result;
    }

    /**
     * Reads each byte as unsigned, so (byte) 0xF0 becomes 240.
     */
    public int[] convertToInts(byte[] bytes) {
        int[] ints = new int[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            ints[i] = bytes[i] & 0xFF;
        }
        return ints;
    }
}
