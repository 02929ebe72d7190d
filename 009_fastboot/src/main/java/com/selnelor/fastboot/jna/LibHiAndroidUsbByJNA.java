/*
 * Binds the native Android-USB library through JNA, loaded from Resources/Common with no bitness
 * subfolder. USB_Open writes a handle into phAndroidUsb[0]; that long is what the other calls take
 * as their handle and what USB_Close receives.
 */
package com.selnelor.fastboot.jna;

import com.selnelor.fastboot.utilitily.HiToolUtils;
import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Platform;

public interface LibHiAndroidUsbByJNA extends Library {
    LibHiAndroidUsbByJNA instance =
            (LibHiAndroidUsbByJNA) Native.loadLibrary(
                    HiToolUtils.getInstallPath() + "Resources/Common/"
                            + (Platform.isWindows() ? "libhiandroidusb.dll" : "libhiandroidusb.so"),
                    LibHiAndroidUsbByJNA.class);

    int USB_Open(long[] phAndroidUsb, boolean isUFS, String szOption);

    void USB_Close(long phAndroidUsb);

    int USB_SendData(long pHandle, byte[] pData, int nDataSize, int nTimeOut);

    int USB_RecvData(long pHandle, byte[] pBuff, int dwSize, int dwTimeout);

    int USB_DownloadFile(long pHandle, String szFile, int dwOffset);

    int USB_DownloadFileGpt(long pHandle, String szFile);

    int USB_UploadFile(long pHandle, String szFile, int dwAttr, int dwSize);

    int USB_EraseFlash(long pHandle, int dwAddr, int dwLen, int isEraseGpt);

    int USB_EraseGptPartiton(long pHandle, String szPartName, int dwAttr);

    /**
     * The callback objects passed to RegisterPrint and RegisterCancel need a live Java reference
     * while native code may invoke them; otherwise JNA may let them be collected.
     */
    void RegisterPrint(LibHiAndroidUsbByJNA.JavaCallbackAdd pfcAdd);

    void RegisterCancel(LibHiAndroidUsbByJNA.JavaCallbackCancel pfcCancel);

    interface JavaCallbackAdd extends Callback {
        void printInfo(String szTitle, String szInfo);
    }

    interface JavaCallbackCancel extends Callback {
        boolean isCancel();
    }
}
