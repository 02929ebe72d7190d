/*
 * Binds the native JTAG library through JNA, loaded from JTAG_DLL_PATH under the install
 * directory. jtag_BootDownload returns a context through ppJtagContext[0], the same kind of long
 * that the send-command calls take as pConn.
 */
package com.selnelor.fastboot.jna;

import com.selnelor.fastboot.utilitily.HiToolUtils;
import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Platform;

public interface LibJTAGByJNA extends Library {

    /**
     * Evaluated once from the install path, when the interface is initialised.
     */
    String JTAG_DLL_PATH = HiToolUtils.getInstallPath() + "Resources/Common/JTAG/";
    LibJTAGByJNA instance = (LibJTAGByJNA) Native.loadLibrary(
            JTAG_DLL_PATH + (Platform.isWindows() ? "libhijtag.dll" : "libhijtag.so"),
            LibJTAGByJNA.class);

    int jtag_BootDownload(int nChipType, String szCfgFilePath, int dwSpeed, long[] ppJtagContext, String szBootFile,
                          String szCmdFile, int[] dwUpdateBoot);

    String jtag_SendCmd(byte[] Buf, int lenBuf, long pConn);

    String jtag_SendCmd_Semihosting(byte[] Buf, int lenBuf, long pConn);

    boolean jtag_LoadFile(String filePath, long address);

    boolean jtag_DumpFile(String filePath, long address, long len);

    void jtag_Release();

    boolean jtag_StartSignalTest();

    boolean jtag_StopSignalTest();

    void jtag_SetFT2232Chip(int nChipType);

    void jtag_RegisterPrint(JavaCallbackAdd pfcAdd);

    void jtag_RegisterCancel(JavaCallbackCancel pfcCancel);

    void jtag_SetFrequency(int frequency);

    interface JavaCallbackAdd extends Callback {
        void printInfo(String szTitle, String szInfo);
    }

    interface JavaCallbackCancel extends Callback {
        boolean isCancel();
    }

    /**
     * The constants have a fixed order, so any int taken from ordinal() changes if they are
     * reordered.
     */
    enum EJtagChipType {
        hi3716mv420b03,
        hi3796mv200,
        hi3716mv430,
        hi3231V520,
        hi3231V530,
        hi3231V800,
        hi3796cv300,
        hi3716mv440
    }
}
