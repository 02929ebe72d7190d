/*
 * Declares the JNA binding to the native bootrom library, loaded once from Resources/Common/dll64
 * or dll32 depending on JVM bitness. Its calls cover serial, serial-server and UDP connections,
 * raw and XMODEM/YMODEM transfers, and boot downloads. Native connections are represented on the
 * Java side as long handles. Single-element int[] and long[] arguments act as out parameters,
 * because JNA copies array contents back after the call, so callers read results such as
 * ppSerialComm[0] afterwards.
 */
package com.selnelor.fastboot.jna;

import com.selnelor.fastboot.utilitily.HiToolUtils;
import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Platform;

public interface LibBootromByJNA extends Library {

    LibBootromByJNA instance = (LibBootromByJNA) Native.loadLibrary(
            HiToolUtils.getInstallPath() + "Resources/Common/" + (Platform.is64Bit() ? "dll64/" : "dll32/") + (Platform.isWindows() ? "libbootrom.dll" : "libbootrom.so"),
            LibBootromByJNA.class);

    int ScanSerialPort(byte[] pszSerialPort, int nLen);

    long CreateSerialComm(String pszConfig);

    long CreateSerialPortServer(String ip, int port);

    int DestroySerialComm(long pSerialComm);

    int CloseSocket(long pSerialComm);

    long CreateUdpSocket(String ip, int port);

    int UdpSendData(long pUdpSocket, String pSendData, int nSendLen);

    int UdpRecevieData(long pUdpSocket, byte[] pRecvData, int nRecvLen);

    int UdpDownloadFile(long pUdpSocket, String szFilename, int nTimeout);

    int SendData(long pSerialComm, String pDesc, int len, int timeout);

    int SendDataNoReply(long pSerialComm, String pDesc, int len);

    int RecevieData(long pSerialComm, byte[] pBuff, int nLen);

    int Xmodem_upload(long pSerialComm, int len, int timeout, int mode, String szXModemFile);

    int SendBytes(long pSerialComm, byte[] pDesc, int nLen);

    int RecevieBytes(long pSerialComm, byte[] pBuff, int nLen);

    int Ymodem_load(long pSerialComm, int timeout, String szXModemFile);

    int bootrom_BootDownload(String BootConfig, int dwBootTimeout, int ctrltimeout, String szBootFile, int[] dwUpdateFile,
                             long[] ppSerialComm, int[] pnReceiveType);

    int Bootrom_BootDownloadReboot(String BootConfig, int dwBootTimeout, int ctrltimeout, String szBootFile, int[] dwUpdateFile,
                                   long[] ppSerialComm, int[] pnReceiveType);

    /**
     * usLocalPort is a Java short, so ports above 32767 must be passed as their negative
     * two's-complement value.
     */
    int Bootrom_BootDownloadByNetwork(String pszLocalIP, short usLocalPort, int dwBootTimeout, int dwCtrlTimeout,
                                      String szBootFile, int[] dwUpdateFile, long[] ppUdpSocket, int[] pnReceiveType);

    int bootrom_BootDownloadByName(String BootConfig, int dwBootTimeout, int ctrltimeout, String szBootName, String szBootFile,
                                   String cmdLine, int[] dwUpdateFile, long[] ppSerialComm, int[] pnReceiveType);

    int Bootrom_BootDownloadByNetworkAndName(String pszLocalIP, short usLocalPort, int dwBootTimeout, int dwCtrlTimeout,
                                             String szBootName, String szBname, String szBootFile, int[] dwUpdateFile,
                                             long[] ppUdpSocket, int[] pnReceiveType);

    /**
     * JNA keeps no strong reference to callback objects, so the JavaCallbackAdd and
     * JavaCallbackCancel instances passed here must stay referenced from Java for as long as
     * native code may call them.
     */
    void RegisterPrint(JavaCallbackAdd pfcAdd);

    void SetTypeFrameFrequency(int type);

    void RegisterCancel(JavaCallbackCancel pfcCancel);

    interface JavaCallbackAdd extends Callback {
        void printInfo(int nType, String szTitle, String szInfo, String szDetail, int nLev);
    }

    interface JavaCallbackCancel extends Callback {
        boolean isCancel();
    }
}
