/*
 * Maps a native I2C library's channel open, close and data-stream functions onto Java methods
 * through JNA.
 */
package org.obvelin.connector.api.i2c.jni;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Platform;

import org.obvelin.connector.api.i2c.I2cUtils;

public interface II2cDllByJNA extends Library {

    /**
     * The library is loaded once, when the interface is initialized. The path picks the 64bit or
     * 32bit folder from the JVM, and the .dll file on Windows or the .so file elsewhere.
     */
    II2cDllByJNA instance = (II2cDllByJNA) Native.loadLibrary(I2cUtils.getInstallPath() + "Resources/I2C/" //$NON-NLS-1$
        + (Platform.is64Bit() ? "64bit/" : "32bit/") + (Platform.isWindows() ? "libhiice.dll" : "libhiice.so"), //$NON-NLS-1$ //$NON-NLS-2$
        II2cDllByJNA.class);

    public int I2C_OpenChannel(int mMode, int mChannel);

    public int I2C_CloseChannel(int mHandle);

    public int I2C_DeviceStream(int channelIndex, int channelCount, int delayTime, byte[] channelDatastream,
        int channelLengthIn, byte[] channelDataIn);

}
