/*
 * Binds the native I2C library through JNA, loading libhiice from the install's Resources/I2C
 * folder for the running bitness and OS when the interface is first initialised.
 */
package com.selnelor.fastboot.jna;

import com.selnelor.fastboot.utilitily.HiToolUtils;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Platform;

public interface II2cDllByJNA extends Library {

    II2cDllByJNA instance = (II2cDllByJNA) Native.loadLibrary(
            HiToolUtils.getInstallPath() + "Resources/I2C/"
                    + (Platform.is64Bit() ? "64bit/" : "32bit/") + (Platform.isWindows() ? "libhiice.dll" : "libhiice.so"),
            II2cDllByJNA.class);


    int I2C_OpenChannel(int nCh, int nBaudRate, int pVoid);

    int I2C_CloseChannel(int nCh);

    /**
     * JNA copies byte arrays back after the call, so pReadData holds what the native side read.
     */
    int I2C_DeviceStream(int nCh, int uchDevAddr, int nRegAddrLen, byte[] pWriteData, int nWriteLen,
                         byte[] pReadData);

}
