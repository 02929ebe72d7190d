/*
 * Binds the native USB library libhiusb through JNA from Resources/Common. USB_Open, and
 * USB_Open_Multiple, which also takes a portId, return a handle through phUsb[0] for the send,
 * receive, download and upload calls.
 */
package com.selnelor.fastboot.jna;

import com.selnelor.fastboot.utilitily.HiToolUtils;
import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Platform;

public interface LibHiUsbByJNA extends Library {

    LibHiUsbByJNA instance =
            (LibHiUsbByJNA) Native.loadLibrary(
                    HiToolUtils.getInstallPath() + "Resources/Common/"
                            + (Platform.isWindows() ? "libhiusb.dll" : "libhiusb.so"),
                    LibHiUsbByJNA.class);


    int USB_Open(long[] phUsb, int ifDbgInfo, int dwTimeOut);

    int USB_Open_Multiple(long[] phUsb, int ifDbgInfo, int portId, int dwTimeOut);

    void USB_Close(long phUsb);

    int USB_SendData(long phUsb, byte[] pData, int dwDataSize, int dwTimeout);

    int USB_RecvData(long phUsb, byte[] pBuff, int dwSize, int dwTimeout);

    int USB_DownloadFile(long phUsb, String szFile, int dwTimeout);

    int USB_UploadFile(long phUsb, String szFile);

    /**
     * As with the other bindings, the registered callback objects must stay referenced from Java
     * while native code can call them.
     */
    void RegisterPrint(LibHiUsbByJNA.JavaCallbackAdd pfcAdd);

    void RegisterCancel(LibHiUsbByJNA.JavaCallbackCancel pfcCancel);

    interface JavaCallbackAdd extends Callback {
        void printInfo(String szTitle, String szInfo);
    }

    interface JavaCallbackCancel extends Callback {
        boolean isCancel();
    }

}
