/*
 * Drives a board's boot download and its later commands over a serial port, a TCP socket, USB,
 * I2C, UDP or JTAG, with the channel chosen on each call from the burn context's TransferWay.
 * Files prepared by the frame setting go out as a start frame, then a head frame, numbered data
 * frames and a tail frame per file; each frame is resent until the board answers 0xAA (ACK)
 * instead of 0x55 (NAK) or time runs out. Commands are then sent as text or command frames, and
 * the board's output is read back into shared static buffers until an end marker, an error marker
 * or a timeout decides the result. The port, socket streams, output monitor, receive buffers and
 * light-state map are static, so every worker instance shares them, and burner, fileList and the
 * UI monitor must be set before the methods that read them. When light debugging is on, board
 * output is also scanned for bootrom, DDR and flash messages to colour the LightView status
 * lights.
 */
package com.selnelor.fastboot.serial.workers;

import com.selnelor.fastboot.Activator;
import com.selnelor.fastboot.Messages;
import com.selnelor.fastboot.commands.I2cCommand;
import com.selnelor.fastboot.commands.INFOCommand;
import com.selnelor.fastboot.commands.SFCommand;
import com.selnelor.fastboot.commands.SerialCommand;
import com.selnelor.fastboot.commands.TFTPCommand;
import com.selnelor.fastboot.jna.LibJTAGByJNA;
import com.selnelor.fastboot.log.Log;
import com.selnelor.fastboot.model.BoardConfig;
import com.selnelor.fastboot.model.FileInfo;
import com.selnelor.fastboot.model.FileSystem;
import com.selnelor.fastboot.model.FlashType;
import com.selnelor.fastboot.model.LocalConfig;
import com.selnelor.fastboot.model.PartitionItem;
import com.selnelor.fastboot.model.PlatformType;
import com.selnelor.fastboot.model.ProductLine;
import com.selnelor.fastboot.model.TransferWay;
import com.selnelor.fastboot.model.config.BurnConfig;
import com.selnelor.fastboot.model.config.PreferenceConfig;
import com.selnelor.fastboot.model.define.IBurner;
import com.selnelor.fastboot.model.define.IFastbootProgressMonitor;
import com.selnelor.fastboot.model.devices.IFrameSetting;
import com.selnelor.fastboot.model.devices.burners.AbstractBurner;
import com.selnelor.fastboot.model.devices.burners.CommonBurner;
import com.selnelor.fastboot.model.devices.unknown.UDFrameSetting;
import com.selnelor.fastboot.model.devices.unknown.UnknownDevice;
import com.selnelor.fastboot.model.event.FastbootEvent;
import com.selnelor.fastboot.model.receive.ReceiveTimeOutException;
import com.selnelor.fastboot.preferences.FastbootPreferences;
import com.selnelor.fastboot.utilitily.DataUtils;
import com.selnelor.fastboot.utilitily.FileUtils;
import com.selnelor.fastboot.utilitily.HiToolUtils;
import com.selnelor.fastboot.utilitily.PropertiesUtility;
import com.selnelor.fastboot.views.FastbootView;
import com.selnelor.fastboot.views.LightView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TooManyListenersException;

import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.obvelin.tftp.hitool.TFTPService;

public abstract class AbstractBurnerWorker extends WorkerUtility implements IBurnerWorker {
    /**
     * Text that sendStartFrameForBVT waits for in the board output before it answers with a single
     * ACK byte; downloadFile() swaps in BOOT_INFO_SD3403V100 when the current chip matches
     * CHIP_NAME_SD3403V100.
     */
    protected static final String BOOT_INFO = "     ";

    /**
     * 3403V100串口升级boot文件前需要发送的消息
     */
    protected static final String BOOT_INFO_SD3403V100 = String.valueOf(new char[] {});
    /** 3403V100芯片名 */
    protected static final String CHIP_NAME_SD3403V100 = "";

    /** Boot文件不存在 */
    protected static final String msg_BootFileNotFound = "Boot file not found!";

    /**
     * Error text kept for boot file read failures; file existence is checked through
     * msg_BootFileNotFound in prepareFile and prepareProgrammerFile.
     */
    protected static final String msg_FailedToReadBootFile = "Failed to read boot file!";

    /**
     * Prefix of the warning and exception text raised when a command's output does not finish
     * within its timeout; the command and, where shown, its timeout in seconds are appended in
     * brackets.
     */
    protected static final String msg_TimeoutWhileReceiveCommandExecuteResult = Messages.ERROR_INFO_EXECUTE_COMMAND_TIME_OUT;

    /**
     * Passed to readDataFromConsole as its prompt when the command line asks for the whole device
     * size; the visible prompt is printed from Messages.Set_LastPartition_Length.
     */
    private static final String GET_LAST_LENGTH = "Please enter the entire device length(K/M):";

    protected static final String msg_ResendCommand = "Resend command...";

    protected static final String msg_SendCommand = "Send command";

    /**
     * Warned and written into the event message by handleCancel, so the user sees the same text in
     * the console and in the final result.
     */
    protected static final String msg_UserCancelled = "User Cancelled!";

    /**
     * 当前走错升级模式,请切换模式！
     */
    protected static final String FASTBOOT_NO_CURRENT_START = "*** Not upport current start mode";

    protected static final String FASTBOOT_REG_NAME = "Reg Name:";

    protected static final String FASTBOOT_NO_NAND_FLASH = "No NAND device found!!!";

    protected static final String FASTBOOT_NO_EMMC_FLASH = "No MMC/SD card detect when read `SDIO_CARD_DETECT` pin.";

    protected static final String FASTBOOT_START_OVER = "SDK Version:";

    protected static final String FASTBOOT_HAVE_SPI_FLASH = "Check spi flash controller v350. found";

    protected static final String FASTBOOT_HAVE_NAND_FLASH_MFCV100 = "NAND Check Flash Memory Controller v100 ... Found";

    protected static final String FASTBOOT_HAVE_NAND_FLASH_OTHER = "Check nand flash controller";

    protected static final String FASTBOOT_HAVE_EMMC_FLASH = "";

    protected static final int HEX = 16;

    protected static final int FILE_BLOCK_SIZE_32 = 32 * 1024 * 1024;

    protected static final int FILE_BLOCK_SIZE_128 = 128 * 1024 * 1024;

    protected static final int EMMC_BLOCKSZIE = 512;

    protected static final int HI3231V530_BLOCKSZIE = 4096;

    protected static final int SEPARATE_CHUNKLEN = 5 * 1024 * 1024;

    protected static final int SERIAL_MAX_BUFFER_SIZE = 10240;

    protected static final String DDRTRINING_SWL = "";

    protected static final String DDRTRINING_SGA = "";

    protected static final String DDRTRINING_HGA = "";

    protected static final String DDRTRINING_HRD = "";

    protected static final String DDRTRINING_SRD = "";

    protected static final String DDRTRINING_SWD = "";

    /**
     * Substrings searched for in board output by the non-lib-bootrom DDR checks; any match marks
     * the DDR_TRAINING light red and makes outDdrTrainingInfo echo the text.
     */
    protected static final String DDRTRINING_DDR_FAILED = "DDR training failed";

    /**
     * Bootrom messages searched for in the text gathered while the start frame was sent; they
     * drive the CPU, BOOTROM and read lights and the boot-from label.
     */
    protected static final String BOOTROM_START = "Bootrom start";

    protected static final String BOOTROM_FROM_NAND = "Boot from NAND";

    protected static final String BOOTROM_FROM_EMMC = "Boot from eMMC";

    protected static final String BOOTROM_FROM_SD = "Boot from SD";

    protected static final String BOOTROM_READ_EMMC_ERROR = "Read eMMC error";

    protected static final String BOOTROM_READ_SD_ERROR = "Read SD error";

    /**
     * Boot media lines used instead of the BOOTROM_FROM_* texts when the device burns through the
     * lib bootrom.
     */
    protected static final String BOOTROM_MEDIA_SPI = "Boot Media: SPI";

    protected static final String BOOTROM_MEDIA_NAND = "Boot Media: NAND";

    protected static final String BOOTROM_MEDIA_SD = "Boot Media: SD";

    protected static final String BOOTROM_MEDIA_EMMC = "Boot Media: EMMC";

    /**
     * eMMC and SD error lines read by updateBootromForLib for the READ_EMMC and READ_SD lights on
     * lib-bootrom devices.
     */
    protected static final String EMMC_INIT_ERR = "eMMC init error";

    protected static final String EMMC_READ_ERR = "eMMC read error";

    protected static final String EMMC_NORMAL_READ_ERR = "eMMC normal read error";

    protected static final String SD_INIT_ERR = "SD init error";

    protected static final String SD_READ_ERR = "SD read error";

    protected static final String SD_NORMAL_READ_ERR = "SD normal read error";

    /**
     * Image area check failures; readAuxAreaForLibBootrom maps each of them to its own Messages
     * error text and a red flash/image match light.
     */
    protected static final String HEAD_AREA_FORMAT_ERR = "Head area format error";

    protected static final String VERIFY_KEY_AREA_FAILED = "Verify Key Area failed";

    protected static final String AUX_AREA_FORMAT_ERR = "Auxiliary area format error";

    protected static final String VERIFY_AUX_CODE_FAILED = "Verify Auxiliary Code failed";

    protected static final String VERIFY_AUX_AREA_FAILED = "Verify Auxiliary Area failed";

    protected static final String VERIFY_PARAM_AREA_FAILED = "Verify Param Area failed";

    protected static final String PARAM_LEN_ERR = "Param length error";

    protected static final String AUX_CODE_EXEC_FAILED = "Auxiliary code execution failed";

    /**
     * Found in either DDR error list, so it marks training as failed whether or not the device
     * uses the lib bootrom.
     */
    protected static final String DDR_DDRE = "DDRE";

    protected static final String DDR_DDRTR = "";

    protected static final String DDR_Err = "Err";

    protected static final String DDR_WL_ERR = "WL Err";

    protected static final String DDR_HWG_ERR = "";

    protected static final String DDR_GATE_ERR = "Gate Err";

    protected static final String DDR_DDRT_ERR = "";

    protected static final String DDR_HWRD_ERR = "";

    protected static final String DDR_MPR_ERR = "";

    protected static final String DDR_DATAEYE_ERR = "Dataeye Err";

    /**
     * When readBootInfo finds this in the boot log, both the BOOTROM and FASTBOOT_START lights
     * turn green.
     */
    protected static final String FASTBOOT_START = "System startup";

    /**
     * Confirmation prompt that sendCommand answers itself when a command times out while this text
     * is waiting in the output.
     */
    protected static final String REALLY_SCRUB = "Really scrub this NAND flash?";

    /**
     * Current state of each status light, keyed by Light_E name with a Light_State_E ordinal as
     * value; static, so every worker and the static light helpers read and write the same map.
     */
    protected static final Map<String, Integer> lightCurrentStateMap = new HashMap<String, Integer>();

    /**
     * Bytes other than ACK or NAK that arrive while a frame waits for its answer are kept here;
     * downloads clear it before the start frame.
     */
    protected static StringBuilder serialRecvBuf = new StringBuilder();

    /**
     * Ordinals 0 to 3 are the values updateLightColor switches on: init is white, normal green,
     * abnormal red and warn yellow.
     */
    protected enum Light_State_E {
        init, normal, abnormal, warn
    }

    /**
     * The names of these constants are the keys of lightCurrentStateMap; initLightState writes a
     * value for each of the twelve.
     */
    protected enum Light_E {
        CPU, BOOTROM, READ_EMMC, READ_SD, DDR_INIT, DDR_TRAINING, FASTBOOT_START, FLASH_NAND, FLASH_EMMC, FLASH_AND_IMAGE_MATCH, SERIAL, TFTP
    }

    /**
     * LightView found by the constructor; static so the static light helpers can redraw it. Null
     * whenever light debugging is off or the view is not open.
     */
    private static LightView lightView = null;

    /**
     * Flash geometry values held for callers through the setters below; they stay 0 until set.
     */
    protected long spiBlockSize = 0;

    protected long nandBlockSize = 0;

    protected long pageSize = 0;

    protected static final String BASE_SIZE = "size:";

    /**
     * Relative log path, made absolute by FileUtils.toAbsolutePath; createFileForRecvSerial
     * appends the serial lines collected in UsbAndSerial mode to it.
     */
    protected static final String SERIAL_LOG_FILE = "logs/hiburn/serial_usb.log";

    /**
     * Key that getDDRFreeParam compares against to choose which part of a USB-style DDR free reply
     * to cut out.
     */
    protected static final String BASE_ADDR = "baseaddr:";

    /**
     * GSL handling: when the four bytes at offset GSL_TAG of the second file equal this value,
     * GSL_LENGTH bytes starting at GSL_START_POSITION are sent as an extra file loaded at
     * GSL_ADDRESS.
     */
    protected static final long GSL_ADDRESS_TAG_VALUE = 0x1E69783C;

    protected static final int GSL_TAG = 0x1800;

    protected static final int GSL_ADDRESS = 0x04020A00;

    protected static final int GSL_LENGTH = 0x3C00;

    protected static final int GSL_START_POSITION = 0x10000;

    protected String strNandInfo = "";

    protected boolean isCaChipByLibBootrom = true;

    /**
     * Workbench view found by the constructor; initLightState only runs when it is a LightView.
     */
    private static IViewPart view = null;

    /**
     * Socket streams set through createSocketConnection; sendBytes and the receive helpers use
     * them whenever CommonBurner.isSocketTransfer is true.
     */
    private static InputStream SOCKET_IN;

    private static OutputStream SOCKET_OUT;

    /**
     * Shared serial port set by createConnection; close closes it and sets it back to null.
     */
    protected static SerialPort serialPort;

    /**
     * Last socket opened by createSocketConnection; close closes it but keeps the reference.
     */
    private static Socket socket;

    /**
     * Single byte 0x03 sent by sendBreak; handleCancel and the TFTP retry loop use it to interrupt
     * the board.
     */
    private final static byte[] BREAK = { 0x03 };

    public final static int LOOP = 1000;

    /**
     * 数据帧超时时间。
     */
    protected static final int TIME_FRAME_DATA = 500;

    protected static final int TIME_WAIT_FASTBOOT_INFO = 500;

    protected final static int TIMEOUT_PING = 5000;

    /** 写命令帧超时时间 */
    public static int getTimeFrameCommand() {
        // On the command line the per-frame wait comes from the serialCommandTimeout property in
        // milliseconds; if it is absent the JVM is stopped through System.exit, so the -1 that
        // follows is never returned. GUI runs read the plugin preference instead.
        if (HiToolUtils.isCmdLine()) {
            String timeout = PropertiesUtility.queryForString("serialCommandTimeout");
            if (timeout == null) {
                Log.errorln(Messages.MESSAGE_SERIAL_COMMAND_TIMEOUT_IS_NULL);
                System.exit(-1);
                return -1;
            }
            return Integer.valueOf(timeout);
        } else {
            return FastbootPreferences.getInt("selnelor.fastboot.commands.serial_command_timeout");
        }
    }

    /**
     * Reads the same property and preference as getTimeFrameCommand, so head frames and command
     * frames share one per-try response wait.
     */
    public static int getTimeFrameHead() {
        if (HiToolUtils.isCmdLine()) {
            String timeout = PropertiesUtility.queryForString("serialCommandTimeout");
            if (timeout == null) {
                Log.errorln(Messages.MESSAGE_SERIAL_COMMAND_TIMEOUT_IS_NULL);
                System.exit(-1);
                return -1;
            }
            return Integer.valueOf(timeout);
        } else {
            return FastbootPreferences.getInt("selnelor.fastboot.commands.serial_command_timeout");
        }
    }

    /**
     * 帧头、文件头
     */
    static int TIMEOUT_SEND_FRAME = 10000;

    static int TIMEOUT_SEND_FRAME_BOARD = 15000;

    /**
     * 当前长度
     */
    private long lastLen = 0;

    /**
     * Boot media name that readBootInfo cuts out of the boot log with getBootFrom; the NAND and
     * eMMC checks compare against it.
     */
    protected static String fastbootFromFlash;

    /**
     * Source of the prepared files and of the addresses used for the DDR start address.
     */
    protected IFrameSetting frameSetting;

    /**
     * Output and result sink shared by all workers; when it is null, text goes to System.out or
     * System.err and returnError does nothing.
     */
    protected static IFastbootProgressMonitor monitor;

    /**
     * Polled for cancellation by the send and receive loops; several of them call isCanceled
     * without a null check, so setProgressMonitor(IProgressMonitor) must run before a download.
     */
    protected IProgressMonitor uimonitor;

    /**
     * Gives access to the burn context (transfer way, device settings, platform, local config);
     * most methods read it without a null check.
     */
    protected IBurner burner;

    public AbstractBurnerWorker(IFrameSetting frameSetting) {
        this.frameSetting = frameSetting;
        // The light view is looked up only when light debugging is on and a workbench window with
        // the LightView open is active; without it every light update is skipped.
        if (UnknownDevice.isOpenLightDebug() && PlatformUI.getWorkbench().getActiveWorkbenchWindow() != null
                && PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView(LightView.ID) != null) {
            setView(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView(LightView.ID));
            if (view != null) {
                setLightView((LightView) view);
            }
        }
    }

    /**
     * Returns the text after "Boot Media: " up to the next CR LF, trimmed, e.g. "Boot Media: eMMC
     * \r\n" gives "eMMC"; null when the key or a following CR LF is missing.
     */
    protected static String getBootFrom(String received) {

        String KEY = "Boot Media: ";
        int startIndex = received.indexOf(KEY);

        if (-1 == startIndex) {
            return null;
        }
        startIndex += KEY.length();
        int endIndex = received.indexOf("\r\n", startIndex);

        if (-1 == endIndex) {
            return null;
        }

        String strCapacity = received.substring(startIndex, endIndex);
        strCapacity = strCapacity.trim();
        return strCapacity;
    }

    /**
     * Builds the environment header for logs: platform and tool bundle versions, OS name, arch and
     * version, the operation, chip name, transfer way and, on JTAG ways, the JTAG frequency.
     * Without a product only a newline is returned.
     */
    protected String getVersionInfo(String operation) {
        StringBuffer buffer = new StringBuffer("\n");
        IProduct product = Platform.getProduct();
        if (null != product) {
            String hiToolVersion = product.getDefiningBundle().getVersion().toString();
            String hiBurnVersion = Activator.getDefault().getBundle().getVersion().toString();

            buffer.append("Platform Version: " + hiToolVersion).append("\n");
            // The last dot-separated part of the bundle version is cut off, e.g. "1.2.3.v1"
            // becomes "1.2.3".
            buffer.append("HiBurn Version: " + hiBurnVersion.substring(0, hiBurnVersion.lastIndexOf("."))).append("\n");

            String osName = System.getProperties().getProperty("os.name");
            buffer.append("OS Name: ").append(osName).append("\n");

            String osArch = System.getProperty("os.arch");
            buffer.append("OS Arch: ").append(osArch).append("\n");

            String osVersion = System.getProperty("os.version").toLowerCase(Locale.US);
            buffer.append("OS Version: ").append(osVersion).append("\n");

            buffer.append("Operation: ").append(operation).append("\n");

            buffer.append("ChipName: ").append(this.burner.getBurnContext().getDeviceSetting().getName()).append("\n");

            TransferWay transferWay = this.burner.getBurnContext().getTransferWay();
            buffer.append("TransferWay: ").append(transferWay.toString()).append("\n");
            if (transferWay == TransferWay.JTAG || transferWay == TransferWay.JTAGAndNet || transferWay == TransferWay.JTAGAndSerial) {
                int jtagFrequency = this.burner.getBurnContext().getJtagFrequency();
                buffer.append("JtagFrequency: ").append(jtagFrequency).append("\n");
            }

        }
        return buffer.toString();
    }

    /**
     * Start address as hex text without prefix: for lib-bootrom devices the DDR init address when
     * it is nonzero, otherwise the third file's address; 0x81000000 becomes "81000000".
     */
    protected String getHexStartAddress() {
        if (((UnknownDevice) this.burner.getBurnContext().getDeviceSetting()).isSupportBurnByLibBootrom()) {
            if (((UDFrameSetting) this.frameSetting).getDdrInitAddrByLibBootrom() == 0) {
                return Integer.toHexString(this.frameSetting.getThirdFileAddress());
            } else {
                return Long.toHexString(((UDFrameSetting) this.frameSetting).getDdrInitAddrByLibBootrom());
            }
        }
        return Integer.toHexString(this.frameSetting.getThirdFileAddress());
    }

    /**
     * Integer form of the same choice; a long DDR init address is narrowed to its low 32 bits.
     */
    protected int getHexStartAddressForInt() {
        if (((UnknownDevice) this.burner.getBurnContext().getDeviceSetting()).isSupportBurnByLibBootrom()) {
            if (((UDFrameSetting) this.frameSetting).getDdrInitAddrByLibBootrom() == 0) {
                return this.frameSetting.getThirdFileAddress();
            } else {
                return (int) ((UDFrameSetting) this.frameSetting).getDdrInitAddrByLibBootrom();
            }
        }
        return this.frameSetting.getThirdFileAddress();
    }

    @Override
    public SerialPort createConnection(String portName) throws IOException, TooManyListenersException {
        // Opens the named port and publishes it as the shared serial port; if opening fails the
        // error goes to the current event and null is returned.
        SerialPort currentSerialPort = new SerialPort();
        boolean isOpen = currentSerialPort.openPort(portName);
        if (isOpen) {
            setSerialPort(currentSerialPort);
        } else {
            returnError(NLS.bind(Messages.PartitionBurner_msg_start_serial_failed_on_port, portName));
            return null;
        }

        // The power-on or reset hint is shown only for devices that neither burn through the lib
        // bootrom nor use JTAG or JTAG plus network.
        boolean needInfoSerial = !((UnknownDevice) this.burner.getBurnContext().getDeviceSetting()).isSupportBurnByLibBootrom() && !((UnknownDevice) this.burner.getBurnContext().getDeviceSetting()).isSupportJTAGAndNet()
                && !((UnknownDevice) this.burner.getBurnContext().getDeviceSetting()).isSupportJTAG();
        if (needInfoSerial) {
            String message = getStartMessage();
            infoln(message);
        }
        return currentSerialPort;
    }

    /**
     * Records a failure on the current event: warns, appends the text to any earlier message on a
     * new line and marks the event failed. With no monitor, no event or a cancelled event nothing
     * happens, so the message written by handleCancel is kept.
     */
    public static void returnError(String error) {
        if (null == monitor) {
            return;
        }
        FastbootEvent event = monitor.getEvent();
        if (event == null || event.isUserCanceled()) {
            return;
        }

        warningln(error);
        String message = event.getMessage();
        if (message != null) {
            message += "\n" + error;
        } else {
            message = error;
        }
        event.setSuccess(false);
        event.setMessage(message);
    }

    /**
     * In the GUI with reset-before-burn enabled the user is told the reset frame is being sent;
     * otherwise, including every command-line run, the user is asked to power on the board.
     */
    protected String getStartMessage() {
        if (!HiToolUtils.isCmdLine() && FastbootPreferences.isResetBeforeBurn()) {
            return "\n" + Messages.ERROR_INFO_To_Send_ResetAndReboot_Frame;
        } else {
            return "\n" + Messages.ERROR_INFO_Start_PowerOn;
        }
    }

    /**
     * Closes the shared serial port and sets it to null, then closes the socket streams and the
     * socket; errors while closing are ignored and the result is always true.
     */
    @Override
    public boolean close() {
        if (null != serialPort) {
            serialPort.closePort();
            serialPort = null;
        }
        if (SOCKET_IN != null) {
            try {
                SOCKET_IN.close();
            } catch (IOException e) {
            }
        }
        if (SOCKET_OUT != null) {
            try {
                SOCKET_OUT.close();
            } catch (IOException e) {
            }
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
        return true;
    }

    /**
     * Returns true without doing any work in this class.
     */
    @Override
    public boolean burn(IBurner bunner, LocalConfig localConfig, BoardConfig boardConfig) {
        return true;
    }

    /**
     * Sets the static monitor that receives all text output and event updates; the overload below
     * sets the Eclipse monitor polled for cancellation.
     */
    @Override
    public void setProgressMonitor(IFastbootProgressMonitor monitor) {
        setMonitor(monitor);
    }

    /**
     * Must be called before any frame or command is sent, since the send loops poll this monitor
     * for cancellation.
     */
    public void setProgressMonitor(IProgressMonitor uimonitor) {
        this.uimonitor = uimonitor;
    }

    public IProgressMonitor getUimonitor() {
        return uimonitor;
    }

    public SerialPort getSerialPort() {
        return serialPort;
    }

    public static void setSerialPort(SerialPort port) {
        serialPort = port;
    }

    /**
     * Lets the frame setting build fileList without a file path; the download methods read
     * fileList[0] for the start frame, so an empty list fails there.
     */
    protected void prepareFile() {
        fileList = this.frameSetting.prepareFile();
    }

    /**
     * Sends the BREAK byte through sendBytes, so it goes over the socket or the serial port
     * depending on CommonBurner.isSocketTransfer.
     */
    public void sendBreak() throws IOException {
        sendBytes(BREAK);
    }

    /**
     * Lets outside code add text to serialReceived, where the next parser that reads the buffer
     * will see it.
     */
    public static void setReceived(String printInfo) {
        serialReceived.append(printInfo);
    }

    /**
     * Text read from the serial port or socket; cleared before each command or download and grown
     * by each read until cleared again.
     */
    protected static final StringBuilder serialReceived = new StringBuilder();

    /**
     * Serial console lines read beside USB in UsbAndSerial mode, held until
     * createFileForRecvSerial writes and clears them.
     */
    protected static final ArrayList<String> usbSerialReceived = new ArrayList<String>();

    /**
     * Read size for serial and socket polls: up to 4096 bytes per call.
     */
    protected static final int SERIAL_RECEIVED_LENGTH = 1024 * 4;

    protected static final int UDP_RECEIVED_LENGTH = 1024;

    /**
     * Reply buffers for I2C, USB and JTAG; the command methods clear them together with
     * serialReceived before sending.
     */
    protected static final StringBuilder i2csReceived = new StringBuilder();

    protected static final StringBuilder usbsReceived = new StringBuilder();

    /**
     * getCurReceived clears this buffer on every UDP read, so it only holds the latest datagram.
     */
    protected static StringBuilder udpReceived = new StringBuilder();

    protected static final StringBuilder jtagReceived = new StringBuilder();

    protected final static String NEW_LINE = "\n";

    protected FileInfo[] fileList;

    protected int RETY_TIMES = 5;

    /** 发送命令读取超时时间 */
    protected int receiveTimeout = 5000;

    /**
     * 结束帧
     */
    public boolean sendTailFrame(int seq) {

        // USBBootrom and USBNonNude use the short USB tail frame; every other way uses the framed
        // version below.
        TransferWay transferWay = this.burner.getBurnContext().getTransferWay();

        if (transferWay == TransferWay.USBBootrom || transferWay == TransferWay.USBNonNude) {
            return sendUSBTailFrame(seq);
        }

        // Serial and socket tail frame: 0xED, seq, its one's complement, then two CRC bytes. With
        // seq 4 the first bytes are ED 04 FB; only the low eight bits of seq are used, so seq 260
        // also gives 04 FB.
        int[] buffer = new int[5];
        int crc = 0;
        buffer[0] = 0xED;
        buffer[1] = seq & 0x0FF;
        buffer[2] = (~seq) & 0x0FF;

        // The checksum returned by calc_crc16 for the three header entries is stored high byte
        // first in buffer[3] and buffer[4].
        crc = calc_crc16(buffer, 3, 1);
        buffer[3] = (crc >> 8) & 0x0FF;
        buffer[4] = crc & 0x0FF;

        try {
            byte[] convertToByte = convertToByte(buffer);
            if (HiToolUtils.isDebugOn()) {
                println("To send tail frame, send timeout=" + TIMEOUT_SEND_FRAME / 1000 //$NON-NLS-1$
                        + "s, wait response timeout=" + TIME_FRAME_DATA + "ms data is :"); //$NON-NLS-1$ //$NON-NLS-2$
                this.outputHex(convertToByte);
            }
            // The tail frame normally gets TIMEOUT_SEND_FRAME (10 s at start) of resends, each
            // waiting TIME_FRAME_DATA ms; when FastbootView.isHi3231Series() is true only 200 ms
            // are allowed, and setFileInfo then treats a failed tail frame as success.
            int timeout = TIMEOUT_SEND_FRAME;
            // Hi3231 系列使用较短的发送超时
            if (FastbootView.isHi3231Series()) {
                timeout = 200;
            }

            boolean sendFrame = sendFrame(convertToByte, timeout, TIME_FRAME_DATA);
            if (!sendFrame) {
                if (HiToolUtils.isDebugOn()) {
                    println("Failed to send tail Frame");
                }
            }
            return sendFrame;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The USB tail frame carries only the byte 0xED, without sequence or checksum, and still goes
     * through sendFrame, so it waits for an ACK.
     */
    public boolean sendUSBTailFrame(int seq) {

        int[] buffer = new int[1];
        buffer[0] = 0xED;

        try {
            byte[] convertToByte = convertToByte(buffer);
            boolean sendFrame = sendFrame(convertToByte, TIMEOUT_SEND_FRAME, TIME_FRAME_DATA);
            if (!sendFrame) {
                if (HiToolUtils.isDebugOn()) {
                    println("Failed to send tail Frame");
                }
            }
            return sendFrame;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Keeps the low eight bits of each int: 0x1FF becomes byte 0xFF, and 0xED becomes the negative
     * byte -19, which is how frame bytes above 0x7F are carried.
     */
    protected byte[] convertToByte(int[] buffer) {
        byte[] bytes = new byte[buffer.length];
        for (int i = 0; i < buffer.length; i++) {
            bytes[i] = (byte) (buffer[i] & 0xFF);
        }
        return bytes;
    }

    /**
     * Goes to monitor.print when a monitor is set, otherwise to standard output; log then copies
     * the same text into the monitor log, which is skipped without a monitor.
     */
    protected void print(String message) {
        if (monitor != null) {
            monitor.print(message);
        } else {
            System.out.print(message);
        }
        log(message);

    }

    private static void log(String str) {
        if (monitor != null) {
            monitor.log(str);
        }
    }

    /**
     * Prints only when debug output is on, so the frame dumps and "Returned:" traces in the send
     * loops appear only in debug runs.
     */
    public void println(String message) {
        if (HiToolUtils.isDebugOn()) {
            print(message + NEW_LINE);
        }

    }

    /**
     * Board output is echoed through received, so it shares the monitor's error channel with the
     * download progress marks.
     */
    protected static void receivedln(String received) {
        received(received + NEW_LINE);
    }

    /**
     * Board text goes to monitor.error and is also logged; without a monitor it goes to
     * System.err.
     */
    protected static void received(String received) {
        if (monitor != null) {

            monitor.error(received);
            monitor.log(received);

        } else {
            System.err.print(received);
        }

    }

    /**
     * Shown through monitor.println and not copied into the log, unlike print, warning and info.
     */
    protected void receivDebugInfo(String received) {
        if (monitor != null) {
            monitor.println(received);
        } else {
            System.out.print(received);
        }
    }

    /**
     * output warning message
     * 
     * @param warning
     */
    protected static void warning(String warning) {

        // Sent to monitor.warn, or standard output without a monitor, and then logged.
        if (monitor != null) {
            monitor.warn(warning);
        } else {
            System.out.print(warning);
        }
        log(warning);

    }

    public static void warningln(String warning) {
        warning(warning + NEW_LINE);
    }

    /**
     * output information
     * 
     * @param info
     */
    protected void info(String info) {
        // Sent to monitor.info, or standard output without a monitor, and then logged.
        if (monitor != null) {
            monitor.info(info);
        } else {
            System.out.print(info);
        }
        log(info);
    }

    /**
     * A null message is dropped instead of being printed as "null".
     */
    public void infoln(String info) {
        if (info == null) {
            return;
        }
        info(info + NEW_LINE);
    }

    /**
     * Sends the start frame and waits for the board's ACK. I2CBootrom and the USB ways hand off to
     * their own senders; the serial and socket path resends the same bytes until an ACK arrives or
     * timeout ms pass, giving each try frameTimeout ms to answer.
     */
    public boolean sendFrameForStart(byte[] data, long timeout, long frameTimeout) throws IOException {
        TransferWay transferWay = this.burner.getBurnContext().getTransferWay();
        boolean isUSB = transferWay == TransferWay.USBBootrom || transferWay == TransferWay.USBNonNude;
        if (transferWay == TransferWay.I2CBootrom) {
            return sendI2cFrame(data, timeout, frameTimeout);
        } else if (isUSB) {
            return sendUsbFrame(data, timeout, frameTimeout, transferWay);
        } else {
            StringBuilder temp = new StringBuilder();
            long startTime = System.currentTimeMillis();

            String hexdata = null;
            int sendCount = 0;
            // Outer loop: one send per pass. A NAK, or frameTimeout ms without a byte, ends the
            // inner wait and leads to another send while time remains.
            while (System.currentTimeMillis() - startTime < timeout) {
                // handleCancel always returns true, so a cancel request ends the start frame with
                // false.
                if (uimonitor.isCanceled()) {
                    boolean handleCancel = this.handleCancel();
                    if (handleCancel) {
                        return false;
                    }
                }
                // Output already waiting on the port is drained into serialReceived before each
                // send, so the bootrom text can be parsed later by readBootromInfoAck or
                // readBootromInfoNACK.
                if (getSerialPort() != null) {
                    this.onAdataAvailable(serialReceived);
                }

                // Bytes left in temp from the last try, such as the text after a NAK, are moved
                // into serialReceived and temp is emptied so the next answer is read from a clean
                // buffer.
                if (null != temp && temp.length() > 0) {
                    this.onAdataAvailable(serialReceived);
                    serialReceived.append(temp);
                }
                deleteContent(temp);

                // A short write counts as failure at once; sendBytes returns 0 when the serial
                // library reports an error.
                if (sendBytes(data) != data.length) {
                    return false;
                }
                if (HiToolUtils.isDebugOn()) {
                    sendCount++;
                    println("sendBytes" + sendCount + ": To send command frame, send timeout=" + TIMEOUT_SEND_FRAME / 1000 //$NON-NLS-1$
                            + "s, wait response timeout=" + getTimeFrameCommand() + "ms data is :"); //$NON-NLS-1$ //$NON-NLS-2$
                    this.outputHex(data);
                }
                boolean recieving = true;
                long fTime = System.currentTimeMillis();
                // The inner wait reads one byte at a time; the timer check only clears the flag,
                // so one more read happens after frameTimeout expires.
                while (recieving && !uimonitor.isCanceled()) {
                    if (System.currentTimeMillis() - fTime > frameTimeout) {
                        recieving = false;
                    }
                    int receiveBytes = this.receiveBySerialOrSocket(temp);

                    // The serial read reports the requested count even when it dropped a zero
                    // byte, so temp is checked as well before a char is taken.
                    if (1 == receiveBytes && null != temp && temp.length() > 0) {
                        char charAt = temp.charAt(0);
                        if (HiToolUtils.isDebugOn()) {
                            String hexString = Integer.toHexString(0xff & charAt);
                            println("Returned:" + hexString); //$NON-NLS-1$
                        }
                        // Chars built from signed bytes carry the sign, e.g. byte 0xAA becomes
                        // char 0xFFAA, so masking with 0xff restores the raw value before it is
                        // compared with ACK 0xAA and NAK 0x55.
                        switch ((int) (charAt & 0xff)) {
                            case 0xAA://ACK
                            {
                                temp.deleteCharAt(0);
                                return true;
                            }
                            // NAK: the rest of the pending output is read into temp and dumped in
                            // hex under debug, the NAK byte is removed and the inner loop ends, so
                            // the outer loop resends; the serial light turns red when light
                            // debugging is on.
                            case 0x55:// NAK
                            {
                                this.onAdataAvailable(temp);
                                hexdata = getHexdata(temp);
                                if (null != hexdata && hexdata.length() > 0) {
                                    println("NAK Returned:" + hexdata); //$NON-NLS-1$
                                }

                                temp.deleteCharAt(0);
                                recieving = false;
                                if (UnknownDevice.isOpenLightDebug()) {
                                    updateSerialLightToError();
                                }
                                break;
                            }
                            // Any other byte is board text: it is kept in serialRecvBuf and the
                            // frame timer restarts, so a board that keeps printing extends the
                            // wait for this try.
                            default: {
                                if (temp.length() > 0) {
                                    temp.deleteCharAt(0);
                                    serialRecvBuf.append(charAt);
                                    fTime = System.currentTimeMillis();
                                }
                            }
                        }
                    }
                }

            }
            return false;
        }
    }

    /**
     * Channel dispatch used by head, data, tail and command frames: I2CBootrom and Usb2I2c go to
     * sendI2cFrame, USBBootrom and USBNonNude to sendUsbFrame, and every other way to
     * sendOtherFrame on the serial port or socket. Unlike sendFrameForStart, Usb2I2c counts as I2C
     * here.
     */
    public boolean sendFrame(byte[] data, long timeout, long frameTimeout) throws IOException {
        boolean isUSB = this.burner.getBurnContext().getTransferWay() == TransferWay.USBBootrom || this.burner.getBurnContext().getTransferWay() == TransferWay.USBNonNude;
        boolean isI2C = this.burner.getBurnContext().getTransferWay() == TransferWay.I2CBootrom || this.burner.getBurnContext().getTransferWay() == TransferWay.Usb2I2c;
        if (isI2C) {
            return sendI2cFrame(data, timeout, frameTimeout);
        } else if (isUSB) {
            return sendUsbFrame(data, timeout, frameTimeout, this.burner.getBurnContext().getTransferWay());
        } else {
            return sendOtherFrame(data, timeout, frameTimeout);
        }
    }

    /**
     * Same ACK/NAK exchange as the serial path of sendFrameForStart, but reading through
     * receiveBytes, which itself picks socket or serial, checking cancellation only when uimonitor
     * is set, and logging unknown bytes in hex under debug.
     */
    private boolean sendOtherFrame(byte[] data, long timeout, long frameTimeout) throws IOException {
        StringBuilder temp = new StringBuilder();
        long startTime = System.currentTimeMillis();

        String hexdata = null;
        while (System.currentTimeMillis() - startTime < timeout) {
            if (uimonitor != null && uimonitor.isCanceled()) {
                boolean handleCancel = this.handleCancel();
                if (handleCancel) {
                    return false;
                }
            }
            // Pending output is read into temp and then added to serialReceived, so text the board
            // prints between frames, such as DDR training lines, reaches the parsers in
            // setFileInfo.
            this.onAdataAvailable(temp);

            if (null != temp && temp.length() > 0) {
                serialReceived.append(temp);
            }
            deleteContent(temp);
            if (sendBytes(data) != data.length) {
                return false;
            }
            boolean recieving = true;
            long fTime = System.currentTimeMillis();
            while (recieving) {
                if (System.currentTimeMillis() - fTime > frameTimeout) {
                    recieving = false;
                }
                int receiveBytes = this.receiveBytes(temp, 1);
                if (1 == receiveBytes && null != temp && temp.length() > 0) {
                    char charAt = temp.charAt(0);
                    if (HiToolUtils.isDebugOn()) {
                        String hexString = Integer.toHexString(0xff & charAt);
                        println("Returned:" + hexString); //$NON-NLS-1$
                    }
                    switch ((int) (charAt & 0xff)) {
                        case 0xAA:// ACK
                        {
                            temp.deleteCharAt(0);

                            return true;
                        }

                        case 0x55:// NAK
                        {
                            this.onAdataAvailable(temp);
                            hexdata = getHexdata(temp);
                            if (null != hexdata && hexdata.length() > 0) {
                                println("NAK Returned:" + hexdata); //$NON-NLS-1$
                            }

                            temp.deleteCharAt(0);
                            recieving = false;
                            if (UnknownDevice.isOpenLightDebug()) {
                                updateSerialLightToError();
                            }
                            break;
                        }
                        default: {
                            this.onAdataAvailable(temp);
                            hexdata = getHexdata(temp);
                            if (null != hexdata && hexdata.length() > 0) {
                                println("Unknown Returned:" + hexdata); //$NON-NLS-1$
                            }
                            if (temp.length() > 0) {
                                temp.deleteCharAt(0);
                                serialRecvBuf.append(charAt);
                                fTime = System.currentTimeMillis();
                            }
                        }
                    }
                }
            }

            // Marks the end of each try in the debug output, so the time between resends can be
            // read from the log.
            println("serialCommandTimeout end:" + System.currentTimeMillis()); //$NON-NLS-1$
        }
        return false;
    }

    /**
     * One-byte non-blocking read from whichever link is active: the socket through
     * socketReceiveBytes or the serial library through receiveBytes.
     */
    public int receiveBySerialOrSocket(StringBuilder temp) throws IOException {
        int receiveBytes;
        if (CommonBurner.isSocketTransfer) {
            receiveBytes = this.socketReceiveBytes(temp, 1);
        } else {
            receiveBytes = this.receiveBytes(temp, 1);
        }
        return receiveBytes;
    }

    /**
     * please refer to sendFrame
     * 
     * @param data
     * @param timeout
     * @param frameTimeout
     * @return
     * @throws IOException
     */
    public boolean sendI2cFrame(byte[] data, long timeout, long frameTimeout) throws IOException {
        // I2C version of the ACK/NAK exchange: each try writes the frame through I2cCommand, then
        // polls one byte at a time; zero bytes are left out of the debug trace and do not restart
        // the frame timer.
        StringBuilder temp = new StringBuilder();
        long startTime = System.currentTimeMillis();

        String hexdata = null;
        while (System.currentTimeMillis() - startTime < timeout) {
            if (uimonitor.isCanceled()) {
                boolean handleCancel = this.handleCancel();
                if (handleCancel) {

                    // On cancel, a 10-byte read first takes what the board still has queued before
                    // the method gives up.
                    this.receiveBytesByI2c(temp, 10);

                    return false;
                }
            }
            deleteContent(temp);
            // Called with the frame as data and no receive buffer; receiveBytesByI2c calls the
            // same method the other way round, with no data and a receive buffer.
            I2cCommand.sendI2cCmdForBootrom(data.length, data, 0, null, 50, this);
            if (HiToolUtils.isDebugOn()) {
                println("Debug: Send data is :"); //$NON-NLS-1$
                this.outputHex(data);
            }
            boolean recieving = true;
            long fTime = System.currentTimeMillis();
            while (recieving && !uimonitor.isCanceled()) {
                if (System.currentTimeMillis() - fTime > frameTimeout) {
                    recieving = false;
                }
                if (uimonitor.isCanceled()) {
                    boolean handleCancel = this.handleCancel();
                    if (handleCancel) {

                        this.receiveBytesByI2c(temp, 10);

                        return false;
                    }
                }
                boolean receiveResult = this.receiveBytesByI2c(temp, 1);
                if (receiveResult && null != temp && temp.length() > 0) {
                    char charAt = temp.charAt(0);
                    if (HiToolUtils.isDebugOn()) {
                        String hexString = Integer.toHexString(0xff & charAt);
                        if (!hexString.equalsIgnoreCase("0")) {
                            println("Returned:" + hexString); //$NON-NLS-1$
                        }
                    }
                    switch ((int) (charAt & 0xff)) {
                        case 0xAA://ACK
                        {
                            temp.deleteCharAt(0);
                            return true;
                        }
                        case 0x55:// NAK
                        {

                            hexdata = getHexdata(temp);
                            if (null != hexdata && hexdata.length() > 0) {
                                println("NAK Returned:" + hexdata); //$NON-NLS-1$
                            }

                            temp.deleteCharAt(0);
                            recieving = false;
                            break;
                        }
                        default: {
                            hexdata = getHexdata(temp);
                            if (null != hexdata && hexdata.length() > 0) {
                                println("Unknown Returned:" + hexdata); //$NON-NLS-1$
                            }
                            // A nonzero byte restarts the frame timer; either way it is removed
                            // from temp so the next poll starts clean.
                            if (temp != null && temp.length() > 0) {
                                if (temp.charAt(0) != 0) {
                                    fTime = System.currentTimeMillis();
                                }
                                temp.deleteCharAt(0);
                            }
                        }
                    }
                }

            }

        }
        return false;
    }

    /**
     * Makes one send attempt through CallLibUSBWorker.sendDataByUsb and returns its result without
     * waiting for an ACK; a cancel request seen first ends it with false. USB data and command
     * frames are sent this way.
     */
    public boolean sendUsbDataFrame(byte[] data, long timeout, TransferWay transferWay) throws IOException {
        long startTime = System.currentTimeMillis();
        if (System.currentTimeMillis() - startTime < timeout) {
            if (uimonitor.isCanceled()) {
                boolean handleCancel = this.handleCancel();
                if (handleCancel) {
                    return false;
                }
            }
            boolean sendDataByUsb = CallLibUSBWorker.sendDataByUsb(data, data.length, transferWay);
            if (HiToolUtils.isDebugOn()) {
                println("Debug: Send data is :"); //$NON-NLS-1$
                this.outputHex(data);
            }
            return sendDataByUsb;
        }
        return false;
    }

    /**
     * please refer to sendFrame
     * 
     * @param data
     * @param timeout
     * @param frameTimeout
     * @return
     * @throws IOException
     */
    public boolean sendUsbFrame(byte[] data, long timeout, long frameTimeout, TransferWay transferWay) throws IOException {
        // USB version of the ACK/NAK exchange. The device, picked by the serial number from
        // BurnConfig, is opened before every exchange, and a failed USB write is reported through
        // returnError and ends the exchange at once instead of retrying.
        StringBuilder temp = new StringBuilder();
        String hexdata = null;
        String usbSerialNumber = BurnConfig.getUsbSerialNumber();
        // Opening is bounded by the same timeout as the exchange; failure returns false without an
        // error text on the event.
        boolean openUsbResult = CallLibUSBWorker.openUsb(this.uimonitor, timeout, transferWay, usbSerialNumber);
        if (!openUsbResult) {
            return false;
        }

        long startTime = System.currentTimeMillis();
        while (System.currentTimeMillis() - startTime < timeout) {
            if (uimonitor.isCanceled()) {
                boolean handleCancel = this.handleCancel();
                if (handleCancel) {
                    return false;
                }
            }
            deleteContent(temp);

            boolean sendDataByUsb = CallLibUSBWorker.sendDataByUsb(data, data.length, transferWay);
            if (!sendDataByUsb) {
                this.returnError(Messages.ERROR_USB_SEND_DATA_FAILED);
                return false;
            }

            if (HiToolUtils.isDebugOn()) {
                println("Debug: Send data is :"); //$NON-NLS-1$
                this.outputHex(data);
            }
            boolean recieving = true;
            long fTime = System.currentTimeMillis();
            while (recieving && !uimonitor.isCanceled()) {
                if (System.currentTimeMillis() - fTime > frameTimeout) {
                    recieving = false;
                }
                if (uimonitor.isCanceled()) {
                    boolean handleCancel = this.handleCancel();
                    if (handleCancel) {
                        return false;
                    }
                }
                // Up to two bytes are read per poll and only the first decides between ACK and
                // NAK. A failed read sleeps 100 ms so the loop does not spin on the USB library.
                boolean receiveResult = this.receiveBytesByUsb(temp, 2, transferWay);
                if (receiveResult) {
                    if (temp.length() > 0) {
                        char charAt = temp.charAt(0);
                        if (HiToolUtils.isDebugOn()) {
                            String hexString = Integer.toHexString(0xff & charAt);
                            if (!hexString.equalsIgnoreCase("0")) {
                                println("Returned:" + hexString); //$NON-NLS-1$
                            }
                        }
                        switch ((int) (charAt & 0xff)) {
                            case 0xAA://ACK
                            {
                                temp.deleteCharAt(0);
                                return true;
                            }
                            case 0x55:// NAK
                            {

                                hexdata = getHexdata(temp);
                                if (null != hexdata && hexdata.length() > 0) {
                                    println("NAK Returned:" + hexdata); //$NON-NLS-1$
                                }

                                temp.deleteCharAt(0);
                                recieving = false;
                                break;

                            }

                            // Any other byte restarts the frame timer, so output from the board
                            // keeps the try alive.
                            default: {
                                if (temp.length() > 0) {
                                    temp.deleteCharAt(0);
                                    fTime = System.currentTimeMillis();
                                }
                            }
                        }
                    }
                } else {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }

            }

        }
        return false;
    }

    /**
     * please refer to sendFrame
     * 
     * @param command
     * @param timeout
     * @return
     * @throws IOException
     */
    public boolean sendUdpCmd(String command, long timeout) throws IOException {
        // Calls UdpSendData back to back, without a pause, until one call succeeds or timeout ms
        // pass; only the send is checked, replies are read later through getCurReceived.
        long startTime = System.currentTimeMillis();
        while (System.currentTimeMillis() - startTime < timeout) {
            if (uimonitor.isCanceled()) {
                boolean handleCancel = this.handleCancel();
                if (handleCancel) {
                    return false;
                }
            }
            boolean sendResult = CallLibBootromWorker.UdpSendData(command, command.length());
            if (!sendResult) {
                continue;
            }
            return true;
        }

        return false;
    }

    /**
     * please refer to sendFrame
     * 
     * @param data
     * @param timeout
     * @return
     * @throws IOException
     */
    public boolean sendJtagCmd(byte[] data, long timeout) throws IOException {

        // Runs one command through the JTAG library, which returns the board's reply text in one
        // go; deleteContent on jtagReceived before the call and the append after it leave that
        // reply for getCurReceived. The method returns true whatever the reply holds.
        if (uimonitor != null && uimonitor.isCanceled()) {
            boolean handleCancel = this.handleCancel();
            if (handleCancel) {
                return false;
            }
        }
        deleteContent(jtagReceived);
        if (HiToolUtils.isDebugOn()) {
            println("Debug: Send data is :"); //$NON-NLS-1$
            this.outputHex(data);
        }

        // The timeout is handed to the JTAG library, which bounds the wait for the reply.
        String cmdResult = CallLibJTAGWorker.sendCmdByJtag(data, data.length, timeout);
        jtagReceived.append(cmdResult);

        return true;
    }

    /**
     * Formats each char's low byte as two lowercase hex digits separated by commas, e.g. chars
     * 0x55 and 0x0A give "55,0a"; returns null for a null or empty buffer.
     */
    private String getHexdata(StringBuilder temp) {
        if (null != temp && temp.length() > 0) {

            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < temp.length(); i++) {
                char charAt = temp.charAt(i);
                String hexString = Integer.toHexString(0xff & charAt);
                if (hexString.length() == 2) {
                    sb.append(hexString).append(",");
                } else {
                    sb.append("0").append(hexString).append(",");
                }
            }
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }
            return sb.toString();
        }
        return null;
    }

    /**
     * Same format as getHexdata for raw bytes; the result is printed through println, so it only
     * appears in debug runs.
     */
    private void outputHex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            String hexString = Integer.toHexString(0xff & b);
            if (hexString.length() == 2) {
                sb.append(hexString).append(",");
            } else {
                sb.append("0").append(hexString).append(",");
            }
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        println(sb.toString());
    }

    /**
     * Sends BREAK to the board (a failure to send is ignored), warns the user and marks the
     * monitor event as cancelled and failed. Every path returns true, so callers that test the
     * result always stop.
     */
    public boolean handleCancel() {
        try {
            this.sendBreak();
        } catch (IOException e) {
        }
        warningln("\n" + msg_UserCancelled);
        if (null == monitor) {
            return true;
        }
        FastbootEvent event = monitor.getEvent();
        if (event == null) {
            return true;
        }
        event.setUserCanceled(true);
        event.setSuccess(false);
        event.setMessage(msg_UserCancelled);
        return true;
    }

    /**
     * 下载文件
     * 
     * @param bootDdrAddr
     * @param filePath
     * @param sendInfo
     * @return
     */
    public boolean downloadFile(int bootDdrAddr, String filePath, String sendInfo) {
        // Bootrom download of the prepared fileList: clears all receive buffers, sends the start
        // frame built from the first file, then sends each file in order as head, data and tail
        // frames. fileList must have been filled by prepareFile or prepareProgrammerFile.
        if (UnknownDevice.isOpenLightDebug()) {
            initLightState();
        }
        int totalOffset = 0;
        double rateLast = 0;

        // Old output from a previous command would otherwise be parsed as this boot's bootrom
        // messages.
        deleteContent(serialReceived);
        deleteContent(i2csReceived);
        deleteContent(usbsReceived);
        deleteContent(jtagReceived);

        deleteContent(serialRecvBuf);
        //发送启动帧到SRAM运行
        if (!sendStartFrame(fileList[0], sendInfo)) {
            // Start frame refused or unanswered: the bootrom text gathered while trying is parsed
            // for the lights before the error is recorded on the event.
            updateSerialLightToError();
            readBootromInfoNACK(serialReceived.toString());
            returnError(Messages.ERROR_INFO_Failed_To_Send_Start_Frame);
            return false;
        } else {
            // Start frame accepted: the serial light turns green and the bootrom text is parsed
            // for CPU, boot source and read errors.
            updateSerialLightToRight();
            readBootromInfoAck(serialReceived.toString());
            //usb 设定为511个字节
            int sendDataSize = this.getSendDataSize();
            // After each file come the USB pause for the second file and, for the chip matched by
            // CHIP_NAME_SD3403V100, the extra GSL file cut from it; any failure ends the download
            // with false.
            for (int i = 0; i < fileList.length; i++) {
                boolean fileInfo = setFileInfo(fileList[i], sendDataSize, totalOffset, rateLast);
                if (!fileInfo) {
                    return fileInfo;
                }
                if (!setp1Delay(i, this.burner.getBurnContext().getTransferWay())) {
                    return false;
                }
                if (!this.setGsl(i, fileList[i], sendDataSize, totalOffset, rateLast)) {
                    return false;
                }
            }

        }
        receivedln(" ---- 100%");
        return true;
    }

    /**
     * Only for file index 1 on the chip matched by CHIP_NAME_SD3403V100: when the tag matches,
     * GSL_LENGTH (0x3C00) bytes from GSL_START_POSITION (0x10000) are sent as an extra file at
     * GSL_ADDRESS. The source file must then hold at least 0x10000 + 0x3C00 = 0x13C00 bytes, or
     * arraycopy throws.
     */
    private boolean setGsl(int setp1Index, FileInfo fileInfo, int sendDataSize, int totalOffset, double rateLast) {
        boolean isSetGsl = false;
        String currentChip = FastbootView.getCurrentChip();
        isSetGsl = setp1Index == 1 && CHIP_NAME_SD3403V100.equalsIgnoreCase(currentChip);
        if (isSetGsl) {
            long gslAddree = getGslAddree(fileInfo.getData());
            //如果有GSL的时候
            if (gslAddree == GSL_ADDRESS_TAG_VALUE) {
                byte[] data = fileInfo.getData();
                byte[] gslData = new byte[GSL_LENGTH];
                System.arraycopy(data, GSL_START_POSITION, gslData, 0, GSL_LENGTH);
                FileInfo gslFile = new FileInfo();
                gslFile.setAddress(GSL_ADDRESS);
                gslFile.setLength(GSL_LENGTH);
                gslFile.setData(gslData);
                boolean gslResult = setFileInfo(gslFile, sendDataSize, totalOffset, rateLast);
                if (!gslResult) {
                    return gslResult;
                }
            }
        }
        return true;
    }

    /**
     * Joins the four bytes at GSL_TAG (0x1800) high byte first, e.g. 1E 69 78 3C gives 0x1E69783C;
     * data of 0x1804 bytes or fewer gives 0, which never equals the tag value.
     */
    private long getGslAddree(byte[] data) {
        long gslValue = 0;
        if (data.length > GSL_TAG + 4) {
            gslValue = ((data[GSL_TAG] << 24) + (data[GSL_TAG + 1] << 16) + (data[GSL_TAG + 2] << 8) + (data[GSL_TAG + 3]));

        }
        return gslValue;
    }

    /**
     * For the second file over USBBootrom on the chip matched by CHIP_NAME_SD3403V100, USB is
     * closed, 3 s pass and USB is reopened with 3000 ms as its open timeout; in every other case
     * true is returned at once.
     */
    protected boolean setp1Delay(int setp1Index, TransferWay transferWay) {
        String currentChip;
        boolean isSleep;
        currentChip = FastbootView.getCurrentChip();
        isSleep = setp1Index == 1 && CHIP_NAME_SD3403V100.equalsIgnoreCase(currentChip) && transferWay == TransferWay.USBBootrom;
        if (isSleep) {
            CallLibUSBWorker.closeUsb(transferWay);
            long timeout = 3000;
            try {
                Thread.sleep(timeout);
            } catch (InterruptedException e) {
                warningln("Error occurs while waiting setp1 run.");
                return false;
            }
            if (HiToolUtils.isDebugOn()) {
                println("setp1 delay :" + timeout);
            }

            String usbSerialNumber = BurnConfig.getUsbSerialNumber();
            boolean openUsbResult = CallLibUSBWorker.openUsb(this.uimonitor, timeout, transferWay, usbSerialNumber);
            if (!openUsbResult) {
                this.returnError("Failed to open usb!");
                infoln("Failed to open usb!");
                return false;
            }

        }
        return true;
    }

    /**
     * 下载文件
     * 
     * @param bootDdrAddr
     * @param flashAddr
     * @param lenght
     * @param filePath
     * @return
     */
    public boolean updateloadFile(int bootDdrAddr, int flashAddr, int lenght, String filePath) {
        // The whole upload is done by CallLibBootromWorker.Xmodem_upload on the open serial
        // descriptor; no frames from this class are used and its result is returned unchanged.
        if (UnknownDevice.isOpenLightDebug()) {
            initLightState();
        }

        deleteContent(serialReceived);

        // Buffers are cleared above so text printed during the upload is not mixed with output
        // from earlier commands.
        boolean sendData = CallLibBootromWorker.Xmodem_upload(CallLibBootromWorker.getComFd(), bootDdrAddr, flashAddr, lenght, filePath);
        return sendData;
    }

    /**
     * Reads one line from standard input in the platform file.encoding; returns null on an IO or
     * encoding failure or at end of input.
     */
    private static String readDataFromConsole(String prompt) {

        String str = null;
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(System.in, System.getProperty("file.encoding")));

            str = br.readLine();
        } catch (UnsupportedEncodingException e) {

        } catch (IOException e) {

        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
        }
        return str;
    }

    /**
     * Payload bytes per data frame: 511 on USBBootrom, USBNonNude and UsbAndSerial, 16 KiB when
     * FastbootView.isHi3731Series() is true, otherwise 1024. A 2500-byte file at 1024 goes out as
     * chunks of 1024, 1024 and 452 bytes.
     */
    protected int getSendDataSize() {
        int sendDataSize = 1024;
        TransferWay transferWay = this.burner.getBurnContext().getTransferWay();
        boolean isUSBTransWay = transferWay == TransferWay.USBBootrom || transferWay == TransferWay.USBNonNude || transferWay == TransferWay.UsbAndSerial;
        if (isUSBTransWay) {
            sendDataSize = 511;//BOOT烧写全部为511。
        } else if (FastbootView.isHi3731Series()) {
            sendDataSize = 16 * 1024;
        }
        return sendDataSize;
    }

    /**
     * For the chip named by HiToolUtils.getChipName matching CHIP_NAME_SD3403V100, sets the global
     * GSL flag to true only when the first partition's file carries GSL_ADDRESS_TAG_VALUE at
     * GSL_TAG; a partition without a file clears it. parts must not be empty, and the whole file
     * is read into memory.
     */
    protected void isSetGsl(List<PartitionItem> parts) {
        String chipName = HiToolUtils.getChipName();

        if (CHIP_NAME_SD3403V100.equalsIgnoreCase(chipName)) {
            boolean isSetGsl = false;
            File file = parts.get(0).getFile();
            if (null != file) {
                byte[] data = FileUtils.readAllBytes(file.getPath());
                if (GSL_ADDRESS_TAG_VALUE == getGslAddree(data)) {
                    isSetGsl = true;
                }
            }
            HiToolUtils.setSetGsl(isSetGsl);
        }
    }

    /**
     * 下载文件
     * 
     * @return
     */
    public boolean downloadFile() {
        // Same frame sequence as the other downloadFile, without the USB pause and the extra GSL
        // file, and with a chip-specific start text for the BVT handshake.
        boolean isSetGsl;
        String currentChip = FastbootView.getCurrentChip();
        TransferWay transferWay = this.burner.getBurnContext().getTransferWay();
        String sendInfo = BOOT_INFO;
        isSetGsl = HiToolUtils.isSetGsl();
        boolean checkSD3403V100ChipName = CHIP_NAME_SD3403V100.equalsIgnoreCase(currentChip);
        if (checkSD3403V100ChipName) {
            // With the GSL flag set by isSetGsl(parts) and USBBootrom as the way, nothing is sent
            // and true is returned.
            if (transferWay == TransferWay.USBBootrom && isSetGsl) {
                return true;
            }
            sendInfo = BOOT_INFO_SD3403V100;
        }

        if (UnknownDevice.isOpenLightDebug()) {
            initLightState();
        }

        // Progress starts at zero for this download; setFileInfo receives both values by value.
        int totalOffset = 0;
        double rateLast = 0;

        deleteContent(serialReceived);
        deleteContent(i2csReceived);
        deleteContent(usbsReceived);
        deleteContent(jtagReceived);

        deleteContent(serialRecvBuf);

        //发送启动帧到SRAM运行
        if (!sendStartFrame(fileList[0], sendInfo)) {
            updateSerialLightToError();
            readBootromInfoNACK(serialReceived.toString());
            returnError(Messages.ERROR_INFO_Failed_To_Send_Start_Frame);
            return false;

        } else {
            updateSerialLightToRight();
            readBootromInfoAck(serialReceived.toString());
            //部分型号3403不再下载ddr文件
            boolean checkUsbBootrom = transferWay != TransferWay.USBBootrom && "".equalsIgnoreCase(currentChip);
            // For ways other than USBBootrom on the chip matched by the string tested above, the
            // accepted start frame ends the download and no files are sent.
            if (checkUsbBootrom) {
                return true;
            }

            // Chunk size is fixed once for all files, so every file of this download uses the same
            // frame size.
            int sendDataSize = this.getSendDataSize();
            int setp1Index = 0;
            for (; setp1Index < fileList.length; setp1Index++) {
                if (!setFileInfo(fileList[setp1Index], sendDataSize, totalOffset, rateLast)) {
                    return false;
                }
            }
        }
        receivedln(" ---- 100%");
        return true;
    }

    /**
     * Sends one file: a head frame with its length and load address, then the data in chunks of
     * sendDataSize with sequence numbers from 1, then a tail frame. Each frame must be
     * acknowledged; the first failure records an error and returns false.
     */
    protected boolean setFileInfo(FileInfo fileInfo, int sendDataSize, int totalOffset, double rateLast) {
        int currentLen = 0;

        byte[] tosend = null;
        // A failed head frame turns the DDR init light red and parses the DDR training text
        // collected so far before the error is recorded.
        boolean headFrame = this.sendHeadFrame(fileInfo);
        if (!headFrame) {
            updateSerialLightToError();
            this.readBootromAndDDrNAck(serialReceived.toString());
            returnError(Messages.ERROR_INFO_Failed_To_Send_Head_Frame);
            return headFrame;
        }
        updateSerialLightToRight();
        readBootromAndDDrAck(serialReceived.toString());

        byte[] fileData = fileInfo.getData();

        // Only the first getLength() bytes are sent, so a data array longer than the declared
        // length sends no padding; copyOfRange pads with zeros if getLength() is larger than the
        // array.
        byte[] realFileData = Arrays.copyOfRange(fileData, 0, fileInfo.getLength());
        int leftLength = realFileData.length;

        // Sequence numbers restart at 1 for each file; after the last chunk seq is one past it,
        // which is the number the tail frame carries. Example: 2500 bytes at 1024 give data frames
        // 1, 2 and 3 and tail frame 4.
        int seq = 1; // 重从1开始
        int offset = 0;
        while (leftLength > 0) {
            currentLen = leftLength > sendDataSize ? sendDataSize : leftLength;
            tosend = Arrays.copyOfRange(realFileData, offset, offset + currentLen);
            if (!this.sendDataFrame(seq++, tosend, this.burner.getBurnContext().getTransferWay())) {
                updateSerialLightToError();
                returnError(Messages.ERROR_INFO_Failed_To_Send_Data_Frame);
                return false;
            }

            // A NAK during an earlier try may have turned the serial light red; a later accepted
            // frame turns it green again.
            boolean needUpdateLight = UnknownDevice.isOpenLightDebug() && lightCurrentStateMap.get(Light_E.SERIAL.name()) != null
                    && lightCurrentStateMap.get(Light_E.SERIAL.name()) == Light_State_E.abnormal.ordinal();
            if (needUpdateLight) {
                updateSerialLightToRight();
            }
            leftLength -= tosend.length;
            offset += tosend.length;
            totalOffset += tosend.length;
            // One "#" per chunk. A percentage line is added when progress has grown by at least 10
            // points since the last one and is not exactly 100, e.g. with a total of 10000 bytes,
            // 1024 bytes give 10.24 and print 10%, and the next line needs 20.24 or more. The
            // caller prints the final 100%.
            received("#");
            int total = calculateTotal();
            double temp = (totalOffset * 100.0) / total;
            boolean isPrint = temp - rateLast >= 10 && (int) temp != 100;
            if (isPrint) {
                receivedln(" ---- " + (int) temp + "%");
                rateLast = temp;
            }
        }

        // The tail frame carries the next sequence number so the board can tell the transfer ended
        // after the last data frame.
        if (!this.sendTailFrame(seq)) {
            // Hi3231 系列结束帧失败时仍视为成功
            if (FastbootView.isHi3231Series()) {
                return true;
            }

            updateSerialLightToError();
            returnError(Messages.ERROR_INFO_Failed_To_Send_Tail_Frame);
            return false;
        }

        boolean needUpdateLight = UnknownDevice.isOpenLightDebug() && lightCurrentStateMap.get(Light_E.SERIAL.name()) != null
                && lightCurrentStateMap.get(Light_E.SERIAL.name()) == Light_State_E.abnormal.ordinal();
        if (needUpdateLight) {
            updateSerialLightToRight();
        }
        // CA 平台等待 DDR 运行
        if (this.burner.getBurnContext().getPlatformType() == PlatformType.CA) {
            // On CA platforms the worker pauses 300 ms after each tail frame before the next file
            // or command; an interrupt during that pause fails the file.
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                warningln("Error occurs while waiting DDR run.");
                return false;
            }
        }
        return true;
    }

    /**
     * Sum of the declared lengths of all prepared files; setFileInfo measures progress against it.
     */
    protected int calculateTotal() {
        int total = 0;
        for (int i = 0; i < fileList.length; i++) {
            total += fileList[i].getLength();
        }
        return total;
    }

    /**
     * 数据帧
     * 
     * @param seq
     * @param pBuffer
     * @param transferWay
     * @return
     */
    public boolean sendDataFrame(int seq, byte[] pBuffer, TransferWay transferWay) {
        // Serial and socket data frame: 0xDA, seq, its complement, the payload and two CRC bytes,
        // so a 1024-byte chunk becomes 1029 bytes; with seq 2 the header is DA 02 FD. The burn
        // context, not the transferWay argument, decides whether the USB form is used.
        if (this.burner.getBurnContext().getTransferWay() == TransferWay.USBBootrom || this.burner.getBurnContext().getTransferWay() == TransferWay.USBNonNude) {
            return sendUSBDataFrame(seq, pBuffer, transferWay);
        }

        int len = pBuffer.length;
        int dwSendLength = len + 5;
        int[] pSendBuffer = new int[dwSendLength];
        int crc = 0;
        pSendBuffer[0] = 0xDA;
        pSendBuffer[1] = (seq) & 0x0FF;
        pSendBuffer[2] = (~seq) & 0x0FF;
        for (int i = 0; i < len; i++) {
            pSendBuffer[i + 3] = pBuffer[i] & 0xFF;
        }
        // The checksum covers the three header entries and the payload, len + 3 entries in all,
        // and is appended high byte first.
        crc = calc_crc16(pSendBuffer, len + 3, 1);

        pSendBuffer[3 + len] = (crc >> 8) & 0x0FF;
        pSendBuffer[4 + len] = crc & 0x0FF;

        try {
            byte[] convertToByte = convertToByte(pSendBuffer);
            if (HiToolUtils.isDebugOn()) {
                println("To send data frame, send timeout=" + TIMEOUT_SEND_FRAME / 1000 + "s, wait response timeout=" + TIME_FRAME_DATA //$NON-NLS-1$ //$NON-NLS-2$
                        + "ms data is :"); //$NON-NLS-1$
                this.outputHex(convertToByte);
            }

            boolean sendFrame = sendFrame(convertToByte, TIMEOUT_SEND_FRAME, TIME_FRAME_DATA);
            if (HiToolUtils.isDebugOn()) {
                if (!sendFrame) {
                    println("Failed to send data frame");
                }
            }
            return sendFrame;
        } catch (IOException e) {
            warningln(e.getMessage());
            return false;
        }
    }

    /**
     * USB data frame: 0xDA followed by the payload, with no sequence number or CRC, so a 511-byte
     * chunk becomes 512 bytes; it is sent once through sendUsbDataFrame without an ACK wait.
     */
    public boolean sendUSBDataFrame(int seq, byte[] pBuffer, TransferWay transferWay) {

        int len = pBuffer.length;

        int dwSendLength = len + 1;
        int[] pSendBuffer = new int[dwSendLength];

        pSendBuffer[0] = 0xDA;
        for (int i = 0; i < len; i++) {
            pSendBuffer[i + 1] = pBuffer[i] & 0xFF;
        }

        try {
            byte[] convertToByte = convertToByte(pSendBuffer);
            boolean sendFrame = sendUsbDataFrame(convertToByte, TIMEOUT_SEND_FRAME, transferWay);
            if (HiToolUtils.isDebugOn()) {
                if (!sendFrame) {
                    println("Failed to send data frame");
                }
            }
            return sendFrame;
        } catch (IOException e) {
            warningln(e.getMessage());
            return false;
        }
    }

    /**
     * 发送透传通道帧
     * 
     * @param way
     *            通道类型
     * @return
     */
    public boolean sendTranslateWayFrame(TransferWay way) {
        // I2CBootrom and Usb2I2c first need the serial port opened through createConnection; the
        // finally block returns false whenever no port came back, which also covers both exception
        // paths above it.
        if (way == TransferWay.I2CBootrom || way == TransferWay.Usb2I2c) {//Usb2I2c也是走I2C
            SerialPort port = null;

            try {
                port = this.createConnection(this.burner.getBurnContext().getLocalConfig().getComPort());
                if (null != monitor) {
                    monitor.begin();
                }
            } catch (IOException e) {
                if (null == port && monitor != null) {
                    this.infoln(Messages.SERAIL_PORT_OPEN_FAILED);
                    monitor.getEvent().setMessage(Messages.SERAIL_PORT_OPEN_FAILED);
                    monitor.finish();
                    return false;
                }
            } catch (TooManyListenersException e) {
                if (null == port && monitor != null) {
                    this.infoln(Messages.SERAIL_PORT_OPEN_FAILED);
                    monitor.getEvent().setMessage(Messages.SERAIL_PORT_OPEN_FAILED);
                    monitor.finish();
                    return false;
                }
            } finally {
                if (null == port && monitor != null) {
                    this.infoln(Messages.SERAIL_PORT_OPEN_FAILED);
                    monitor.getEvent().setMessage(Messages.SERAIL_PORT_OPEN_FAILED);
                    monitor.finish();
                    return false;
                }
            }
        }
        // The frame keeps the start-frame header FE 00 FF 01; byte 4 selects the channel, bytes 5
        // to 11 stay zero, and the two CRC bytes follow.
        int crc = 0;
        int[] buffer = new int[14];
        buffer[0] = 0xFE;
        buffer[1] = 0x00;
        buffer[2] = 0xFF;
        buffer[3] = 0x01;
        // buffer[4] 通道类型：串口为0，其他为1
        if (way == TransferWay.Serial) {
            buffer[4] = 0x00;
        } else {
            buffer[4] = 0x01;
        }
        buffer[5] = 0x00;
        buffer[6] = 0x00;
        buffer[7] = 0x00;
        buffer[8] = 0x00;
        buffer[9] = 0x00;
        buffer[10] = 0x00;
        buffer[11] = 0x00;

        // The checksum covers the twelve header and body entries and is stored high byte first.
        crc = calc_crc16(buffer, 12, 1);
        buffer[12] = (crc >> 8) & 0x0FF;
        buffer[13] = crc & 0x0FF;
        boolean sendFrame = false;
        try {
            byte[] convertToByte = convertToByte(buffer);
            if (HiToolUtils.isDebugOn()) {
                println("To send start frame, send timeout=30s, wait response timeout=30ms data is :"); //$NON-NLS-1$
                this.outputHex(convertToByte);
            }

            // Goes straight to sendOtherFrame, so this frame always travels on the serial port or
            // socket whatever the transfer way; it is resent for up to 30 s with 30 ms per try.
            sendFrame = sendOtherFrame(convertToByte, 30000, 30);
            if (!sendFrame) {
                if (HiToolUtils.isDebugOn()) {
                    println("Failed to send start frame");
                }
            }
        } catch (IOException e) {
            warningln(e.getMessage());

        }
        // I2C 通道发送完成后关闭串口
        if (way == TransferWay.I2CBootrom) {
            this.close();
        }

        return sendFrame;
    }

    /**
     * 启动帧
     * 
     * @param fileInfo
     *            文件信息
     * @return
     */
    public boolean sendStartFrame(FileInfo fileInfo, String sendInfo) {
        // Builds and sends the first frame of a download. Depending on the link and the board it
        // may first open a socket, send a channel-select frame, use the text handshake or the USB
        // start frame; otherwise it sends the 14-byte start frame.
        TransferWay transferWay = this.burner.getBurnContext().getTransferWay();
        // With a network serial server the burner creates the socket here, before any frame; a
        // null socket ends the download with false.
        if (CommonBurner.isSocketTransfer) {
            Socket socketConnection = ((AbstractBurner) this.burner).createSocket(this.getMonitor(), this);
            if (null == socketConnection) {
                return false;
            }
        }

        // When FastbootView.isHi3731V110() is true, the channel-select frame goes out first and
        // must be acknowledged before the start frame.
        if (FastbootView.isHi3731V110()) {
            this.setProgressMonitor(this.getMonitor());
            boolean sendTranslateFrame = sendTranslateWayFrame(transferWay);
            if (!sendTranslateFrame) {
                return sendTranslateFrame;
            }
        }
        // Boards whose TYPE property matches the value tested here use the text handshake instead
        // of the binary start frame.
        String boardType = ((UnknownDevice) this.burner.getBurnContext().getDeviceSetting()).getProperties().queryForString("TYPE");
        if (boardType != null && boardType.equalsIgnoreCase("")) {
            return sendStartFrameForBVT(sendInfo);
        }

        // USBBootrom and USBNonNude use the nine-byte USB start frame with a random value.
        if (this.burner.getBurnContext().getTransferWay() == TransferWay.USBBootrom || this.burner.getBurnContext().getTransferWay() == TransferWay.USBNonNude) {
            return sendUSBStartFrame();
        }

        int crc = 0;
        int[] buffer = new int[14];
        int length = 0; // length
        int address = 0; // address

        // For that series the start frame always announces 0x4000 bytes at a fixed address; other
        // chips announce the first file's own length and load address.
        if (FastbootView.isHi3731Series()) {

            length = 0x4000;
            // 3731在下载第一个文件(setp0)时候地址固定
            address = 0xDEAD5A5A;

        } else {
            length = fileInfo.getLength();
            address = fileInfo.getAddress();
        }

        buffer[0] = 0xFE;
        buffer[1] = 0x00;
        buffer[2] = 0xFF;
        buffer[3] = 0x01;
        // Big-endian 高字节在前

        buffer[4] = ((length >> 24) & 0xFF);
        // Length 0x00012345 is stored as 00 01 23 45 in buffer[4] to buffer[7]; the address
        // follows in the same order in buffer[8] to buffer[11].
        buffer[5] = ((length >> 16) & 0xFF);
        buffer[6] = ((length >> 8) & 0xFF);
        buffer[7] = ((length) & 0xFF);

        buffer[8] = ((address >> 24) & 0xFF);
        buffer[9] = ((address >> 16) & 0xFF);
        buffer[10] = ((address >> 8) & 0xFF);
        buffer[11] = ((address) & 0xFF);

        // The checksum covers the first twelve entries and is stored high byte first in buffer[12]
        // and buffer[13].
        crc = calc_crc16(buffer, 12, 1);
        buffer[12] = (crc >> 8) & 0x0FF;
        buffer[13] = crc & 0x0FF;
        try {
            byte[] convertToByte = convertToByte(buffer);
            if (HiToolUtils.isDebugOn()) {
                println("To send start frame, send timeout=30s, wait response timeout=13ms data is :"); //$NON-NLS-1$
                this.outputHex(convertToByte);
            }

            // Resent for up to 30 s, waiting only 13 ms for an answer per try, so the frame is
            // repeated often until the board answers.
            boolean sendFrame = this.sendFrameForStart(convertToByte, 30000, 13);
            if (HiToolUtils.isDebugOn()) {
                if (!sendFrame) {
                    println("Failed to send start frame");
                }
            }
            return sendFrame;
        } catch (IOException e) {
            warningln(e.getMessage());
            return false;
        }

    }

    /**
     * Text handshake: board output is read for up to the frame setting's start-frame timeout, and
     * once sendInfo appears anywhere in serialReceived the single ACK byte 0xAA is sent. A failed
     * reply write keeps waiting; USBBootrom uses the USB start frame instead.
     */
    private boolean sendStartFrameForBVT(String sendInfo) {
        if (this.burner.getBurnContext().getTransferWay() == TransferWay.USBBootrom) {
            this.infoln(getStartMessage());
            return sendUSBStartFrame();
        }

        if (CommonBurner.isSocketTransfer) {
            this.infoln(getStartMessage());
        }
        String temp = null;

        long startTime = System.currentTimeMillis();

        // The deadline comes from the device's frame setting, not from the fixed 30 s used by the
        // binary start frames.
        while (System.currentTimeMillis() - startTime < this.burner.getBurnContext().getDeviceSetting().getFrameSetting().getSendStartFrameTimeout()) {

            if (CommonBurner.isSocketTransfer) {
                this.onAdataAvailable(serialReceived);
            }
            try {
                // Each pass reads up to SERIAL_RECEIVED_LENGTH bytes; serialReceived keeps
                // growing, so a match can come from text received in any earlier pass.
                this.receiveBytes(serialReceived, SERIAL_RECEIVED_LENGTH);
            } catch (IOException e) {
            }
            temp = serialReceived.toString();

            // The whole accumulated text is searched each pass, so sendInfo split across two reads
            // is still found.
            int indexOf = temp.indexOf(sendInfo);

            if (indexOf != -1) {
                try {
                    this.sendBytes(new byte[] { (byte) 0xAA });
                } catch (IOException e) {
                    continue;
                }
                return true;
            }

        }

        return false;
    }

    /**
     * Nine bytes: 0xFE, then one random value twice, high byte first; 0x0A0B0C0D gives FE 0A 0B 0C
     * 0D 0A 0B 0C 0D. There is no fixed header or CRC, unlike the serial start frame.
     */
    public boolean sendUSBStartFrame() {
        int[] buffer = new int[9];
        int length = DataUtils.getRandomValue(); // length
        int address = length; // address

        buffer[0] = 0xFE;

        buffer[1] = ((length >> 24) & 0xFF);
        buffer[2] = ((length >> 16) & 0xFF);
        buffer[3] = ((length >> 8) & 0xFF);
        buffer[4] = ((length) & 0xFF);

        buffer[5] = ((address >> 24) & 0xFF);
        buffer[6] = ((address >> 16) & 0xFF);
        buffer[7] = ((address >> 8) & 0xFF);
        buffer[8] = ((address) & 0xFF);

        try {
            byte[] convertToByte = convertToByte(buffer);
            if (HiToolUtils.isDebugOn()) {
                println("To send start frame, send timeout=30s, wait response timeout=30ms data is :"); //$NON-NLS-1$
                this.outputHex(convertToByte);
            }

            boolean sendFrame = sendFrameForStart(convertToByte, 30000, 30);
            if (HiToolUtils.isDebugOn()) {
                if (!sendFrame) {
                    println("Failed to send start frame");
                }
            }
            return sendFrame;
        } catch (IOException e) {
            warningln(e.getMessage());
            return false;
        }
    }

    /**
     * 文件头帧
     * 
     * @param fileInfo
     *            文件信息
     * @return
     */
    boolean sendHeadFrame(FileInfo fileInfo) {
        // Same 14-byte layout as the start frame (FE 00 FF 01, length, address, CRC) but always
        // taken from this file; the ACK is awaited through sendFrame with getTimeFrameHead per try
        // and TIMEOUT_SEND_FRAME overall.
        if (this.burner.getBurnContext().getTransferWay() == TransferWay.USBBootrom || this.burner.getBurnContext().getTransferWay() == TransferWay.USBNonNude) {
            return sendUSBHeadFrame(fileInfo);
        }

        if (HiToolUtils.isDebugOn()) {
            println("Send head frame...");
        }
        int crc = 0;
        int[] buffer = new int[14];
        int length = fileInfo.getLength(); // length
        int address = fileInfo.getAddress(); // address
        buffer[0] = 0xFE;
        buffer[1] = 0x00;
        buffer[2] = 0xFF;
        buffer[3] = 0x01;
        // Big-endian 高字节在前
        // buffer[4-7] 文件长度
        buffer[4] = ((length >> 24) & 0xFF);
        buffer[5] = ((length >> 16) & 0xFF);
        buffer[6] = ((length >> 8) & 0xFF);
        buffer[7] = ((length) & 0xFF);
        // buffer[8-11] 文件加载地址
        buffer[8] = ((address >> 24) & 0xFF);
        buffer[9] = ((address >> 16) & 0xFF);
        buffer[10] = ((address >> 8) & 0xFF);
        buffer[11] = ((address) & 0xFF);

        crc = calc_crc16(buffer, 12, 1);
        buffer[12] = (crc >> 8) & 0x0FF;
        buffer[13] = crc & 0x0FF;
        try {
            byte[] convertToByte = convertToByte(buffer);
            if (HiToolUtils.isDebugOn()) {
                println("To send head frame, send timeout=" + TIMEOUT_SEND_FRAME / 1000 + "s, wait response timeout=" //$NON-NLS-1$ //$NON-NLS-2$
                        + getTimeFrameHead() + "ms" + " data is :"); //$NON-NLS-1$
                this.outputHex(convertToByte);
            }
            boolean sendFrame = sendFrame(convertToByte, TIMEOUT_SEND_FRAME, getTimeFrameHead());
            if (HiToolUtils.isDebugOn()) {
                if (!sendFrame) {
                    println("Failed to send head frame");
                }
            }
            return sendFrame;
        } catch (IOException e) {
            warningln(e.getMessage());
            return false;
        }
    }

    /**
     * USB head frame: 0xFE plus length and address, nine bytes without CRC; unlike the USB data
     * frames it goes through sendFrame and waits for an ACK.
     */
    boolean sendUSBHeadFrame(FileInfo fileInfo) {
        if (HiToolUtils.isDebugOn()) {
            println("Send head frame...");
        }
        int[] buffer = new int[9];
        int length = fileInfo.getLength(); // length
        int address = fileInfo.getAddress(); // address

        buffer[0] = 0xFE;

        buffer[1] = ((length >> 24) & 0xFF);
        buffer[2] = ((length >> 16) & 0xFF);
        buffer[3] = ((length >> 8) & 0xFF);
        buffer[4] = ((length) & 0xFF);

        buffer[5] = ((address >> 24) & 0xFF);
        buffer[6] = ((address >> 16) & 0xFF);
        buffer[7] = ((address >> 8) & 0xFF);
        buffer[8] = ((address) & 0xFF);

        try {
            byte[] convertToByte = convertToByte(buffer);
            boolean sendFrame = sendFrame(convertToByte, TIMEOUT_SEND_FRAME, getTimeFrameHead());
            if (HiToolUtils.isDebugOn()) {
                if (!sendFrame) {
                    println("Failed to send head frame");
                }
            }
            return sendFrame;
        } catch (IOException e) {
            warningln(e.getMessage());
            return false;
        }
    }

    /**
     * 准备文件，将文件分成若干组，将文件数据及地址存放于数据元素
     * 
     * @param filePath
     *            文件路径
     * @return
     * @throws IOException
     *             IO异常
     */
    public boolean prepareFile(String filePath) throws IOException {
        // Fails with msg_BootFileNotFound when the path does not exist; otherwise the frame
        // setting splits the file for the current flash type into fileList, which the download
        // methods send. The flash type is passed on as set by setFlashType.
        if (HiToolUtils.isDebugOn()) {
            println("Preparing File " + filePath); //$NON-NLS-1$
        }
        File file = new File(filePath);
        if (!file.exists()) {
            returnError(msg_BootFileNotFound);
            return false;
        }
        this.fileList = this.frameSetting.prepareFile(file, getFlashType());

        return true;
    }

    /**
     * 准备文件，将文件分成若干组，将文件数据及地址存放于数据元素
     * 
     * @param filePath
     *            文件路径
     * @return
     * @throws IOException
     *             IO异常
     */
    public boolean prepareProgrammerFile(String filePath) throws IOException {
        // Like prepareFile(String), but the frame setting prepares the programmer image and no
        // flash type is passed.
        if (HiToolUtils.isDebugOn()) {
            println("Preparing File " + filePath); //$NON-NLS-1$
        }
        File file = new File(filePath);
        if (!file.exists()) {
            returnError(msg_BootFileNotFound);
            return false;
        }
        this.fileList = this.frameSetting.prepareProgrammerFile(file);

        return true;
    }

    /**
     * 发送指定的命令并返回命令执行的结果
     * 
     * @param command
     *            待发送的命令
     * @return true 命令执行成功 False 命令执行失败
     * @throws IOException
     *             发送过程IO错误
     * @throws ReceiveTimeOutException
     *             读取命令执行结果超时
     */
    public boolean sendCommand(String command) throws IOException, ReceiveTimeOutException {
        // Uses a fixed 5000 ms wait for the command's result.
        return sendCommand(command, 5000);
    }

    /**
     * 发送指定的命令并返回命令执行的结果
     * 
     * @param command
     *            待发送的命令 receiveTimeout 命令执行超时时间，单位：毫秒
     * @return true 命令执行成功 False 命令执行失败
     * @throws IOException
     *             发送过程IO错误
     * @throws ReceiveTimeOutException
     *             读取命令执行结果超时
     */
    protected boolean sendCommand(SerialCommand command) throws IOException, ReceiveTimeOutException {
        // TFTP commands get their own retry policy, SF commands an 800 ms pause before sending,
        // and all others go to sendCommand(String, int) with the command's own timeout.
        if (command instanceof TFTPCommand) {
            boolean result = false;
            // totalTimeout is the command's overall limit; receiveTimeout is the no-output limit
            // that sendTFTPCommand switches to after ARP failures or "######"; retryCount is the
            // number of tries in all.
            int totalTimeout = (int) command.getTimeout();

            int receiveTimeout = 0;
            int retryCount = 0;

            // The settings hold the no-response time in seconds, so it is multiplied by 1000 to
            // get milliseconds.
            if (!HiToolUtils.isCmdLine()) {
                receiveTimeout = FastbootPreferences.getInt("selnelor.fastboot.tftp.timeout.noresponse") * 1000;
                retryCount = FastbootPreferences.getInt("selnelor.fastboot.tftp.retry.count");
            } else {
                receiveTimeout = PreferenceConfig.getTftpTimeoutNoresponse() * 1000;
                retryCount = PreferenceConfig.getTftpRetryCount();
            }

            if (HiToolUtils.isDebugOn()) {
                StringBuilder sb = new StringBuilder();
                sb.append("sending tftp command :" + command.getCommand() + "\t no response timeout is " + receiveTimeout + "");
                sb.append(" \t total timeout is " + totalTimeout + "");
                sb.append(" \t retry count is " + retryCount);
                println(sb.toString());
            }
            try {
                result = sendTFTPCommand(command.getCommand(), totalTimeout, receiveTimeout);
            } catch (ReceiveTimeOutException e) {
                int loop = retryCount;
                // "--loop > 0" makes retryCount 3 give two retries, three tries in all. Each retry
                // scales both timeouts by (retryCount - loop + 1), so with retryCount 3 a 60 s
                // limit becomes 120 s and then 180 s. Only a ReceiveTimeOutException from the
                // first try starts this loop; a plain false does not.
                while (--loop > 0 && !result) {
                    // monitor and its event must exist here; a cancelled event stops the retries
                    // with false.
                    if (monitor.getEvent().isUserCanceled()) {
                        return false;
                    }
                    // BREAK interrupts whatever the board is still running before the command is
                    // sent again.
                    this.sendBreak();

                    warningln("\n" + Messages.ERROR_INFO_Failed_To_Execute_TFTPCommand);
                    warningln("Resend command...");
                    boolean isSupportTFTPWin = ((UnknownDevice) this.burner.getBurnContext().getDeviceSetting()).isSupportTFTPWin();
                    boolean isCheck = false;
                    if (HiToolUtils.isCmdLine()) {
                        isCheck = PreferenceConfig.isTftpWinSizeOpen();
                    } else {
                        isCheck = FastbootPreferences.isOpenTftpWindowSize();
                    }
                    // With window sizing supported and enabled and a block count above 1, each
                    // retry lowers the TFTP window block count by one; the message shows the count
                    // before the decrement. Otherwise the count is set to 1.
                    boolean needReduceWinSize = isSupportTFTPWin && isCheck && TFTPService.getWinSizeBlockCount() > 0 && TFTPService.getWinSizeBlockCount() > 1;
                    if (needReduceWinSize) {
                        TFTPService.setWinSizeBlockCount(TFTPService.getWinSizeBlockCount() - 1);
                        infoln("The current Window Size value is " + (TFTPService.getWinSizeBlockCount() + 1));
                    } else {
                        TFTPService.setWinSizeBlockCount(1);
                    }

                    try {
                        result = sendTFTPCommand(command.getCommand(), totalTimeout * (retryCount - loop + 1), receiveTimeout * (retryCount - loop + 1));
                    } catch (ReceiveTimeOutException e1) {

                    }
                }
            }
            // After the last try fails, the error is recorded, the TFTP light turns red when light
            // debugging is on, and an exception is thrown to the caller.
            if (!result) {
                this.returnError(Messages.ERROR_INFO_Failed_To_Execute_TFTPCommand);
                if (UnknownDevice.isOpenLightDebug()) {
                    lightCurrentStateMap.put(Light_E.TFTP.name(), Light_State_E.abnormal.ordinal());
                    if (getLightView() != null) {
                        this.updateLightColor(getLightView().getTftplbl(), lightCurrentStateMap.get(Light_E.TFTP.name()));
                    }

                }
                throw new ReceiveTimeOutException(Messages.ERROR_INFO_Failed_To_Execute_TFTPCommand);
            }

            // Success clears any error text left on the event by earlier failed tries.
            monitor.getEvent().setMessage(null);

            return result;
        } else if (command instanceof SFCommand) {
            // SPI 烧写之前先等待
            try {
                // The SPI flash command waits 800 ms before it is sent; an interrupt only shortens
                // the wait.
                Thread.sleep(800);
            } catch (InterruptedException e) {
            }

            return sendCommand(command.getCommand(), (int) command.getTimeout());
        } else {
            return sendCommand(command.getCommand(), (int) command.getTimeout());

        }

    }


    /**
     * 发送指定的命令并返回命令执行的结果
     * 
     * @param command
     *            待发送的命令 receiveTimeout 命令执行超时时间，单位：毫秒
     * @return true 命令执行成功(只检测数据是否发送成功） False 命令执行失败
     * @throws IOException
     *             发送过程IO错误
     * @throws ReceiveTimeOutException
     *             读取命令执行结果超时
     */
    public boolean sendCommandNoReturnValue(String command) throws IOException, ReceiveTimeOutException {
        // Sends without reading a result: on Net, Serial, NetNonNude and Uart2Compress without a
        // socket the text goes out through SendDataNoReply and true is returned at once; other
        // ways use sendCmdByTrans with TIMEOUT_SEND_FRAME and succeed once the frames are
        // accepted.
        deleteContent(serialReceived);
        deleteContent(i2csReceived);
        deleteContent(usbsReceived);
        deleteContent(jtagReceived);

        infoln("\nSend command:\t" + command); //$NON-NLS-1$
        TransferWay transferWay = this.burner.getBurnContext().getTransferWay();
        // UsbAndSerial and UDP are not in this list, so they take the framed path below.
        boolean isSerial = (transferWay == TransferWay.Net || transferWay == TransferWay.Serial || transferWay == TransferWay.NetNonNude || transferWay == TransferWay.Uart2Compress);

        if (isSerial && !CommonBurner.isSocketTransfer) {
            CallLibBootromWorker.SendDataNoReply(CallLibBootromWorker.getComFd(), command, command.length());
            return true;
        }

        if (!this.sendCmdByTrans(command, TIMEOUT_SEND_FRAME)) {
            return false;
        }
        infoln(command + " success!");
        return true;
    }

    /**
     * 发送指定的命令并返回命令执行的结果
     * 
     * @param command
     *            待发送的命令 receiveTimeout 命令执行超时时间，单位：毫秒
     * @return true 命令执行成功 False 命令执行失败
     * @throws IOException
     *             发送过程IO错误
     * @throws ReceiveTimeOutException
     *             读取命令执行结果超时
     */
    protected boolean sendCommandDontCareEOTBySerial(String command, int timeout) throws IOException, ReceiveTimeOutException {
        // Like sendCommandDontCareEOT but reads only the serial or socket buffer through
        // getCurSerialReceived, polls without sleeping or checking for cancel, and throws
        // ReceiveTimeOutException once timeout ms pass without the end marker.
        deleteContent(serialReceived);

        infoln("\nSend command:\t" + command); //$NON-NLS-1$
        TransferWay transferWay = this.burner.getBurnContext().getTransferWay();
        boolean isSerial = transferWay == TransferWay.Net
                || transferWay == TransferWay.Serial
                || transferWay == TransferWay.NetNonNude
                || transferWay == TransferWay.Uart2Compress
                || transferWay == TransferWay.UsbAndSerial
                || transferWay == TransferWay.UDP;

        if (isSerial && !CommonBurner.isSocketTransfer) {
            // On the direct serial ways only the library's send result is checked; no output is
            // read.
            boolean commandFrame = CallLibBootromWorker.SendData(CallLibBootromWorker.getComFd(), command, command.length(), timeout);
            if (!commandFrame) {
                if (HiToolUtils.isDebugOn()) {
                    println("Failed to send command frame");
                }
                return false;
            }
            return true;
        }

        // The other ways send the command as head frame plus command frame, each acknowledged,
        // before the output is read.
        if (!this.serialCommand(command, timeout)) {
            return false;
        }

        long receiveTime = System.currentTimeMillis();
        String temp = this.getCurSerialReceived();
        int offset = 0;
        // Only text past offset is echoed, so each received character is printed once.
        while (true) {

            if (System.currentTimeMillis() - receiveTime > timeout) {
                StringBuilder sb = new StringBuilder(msg_TimeoutWhileReceiveCommandExecuteResult);
                sb.append("(").append(command);
                if (HiToolUtils.isDebugOn()) {
                    sb.append("\ttimeout=").append(timeout / 1000).append("");
                }
                sb.append(")");

                warningln(sb.toString());
                throw new ReceiveTimeOutException(sb.toString());
            }
            //退出接收
            int indexOf = temp.indexOf("");
            if (indexOf != -1) {
                return true;
            }

            temp = this.getCurSerialReceived();
            if (temp.length() > offset) {
                CharSequence subSequence = temp.subSequence(offset, temp.length());
                offset += subSequence.length();
                received(subSequence.toString());
            }
        }
    }

    /**
     * 发送指定的命令并返回命令执行的结果
     * 
     * @param command
     *            待发送的命令 receiveTimeout 命令执行超时时间，单位：毫秒
     * @return true 命令执行成功 False 命令执行失败
     * 
     * @throws IOException
     *             发送过程IO错误
     * @throws ReceiveTimeOutException
     *             读取命令执行结果超时
     */
    protected boolean sendCommandDontCareEOT(String command, int timeout) throws IOException, ReceiveTimeOutException {
        // Sends a command and waits for the end marker or "[EOT](ERROR)" in the output of the
        // active channel. A timeout throws, except for commands starting with load or uplo, which
        // count as success; after the main loop a 3 s grace poll runs before the final ERROR
        // check.
        deleteContent(serialReceived);
        deleteContent(i2csReceived);
        deleteContent(usbsReceived);
        deleteContent(jtagReceived);

        infoln("\nSend command:\t" + command); //$NON-NLS-1$
        TransferWay transferWay = this.burner.getBurnContext().getTransferWay();
        boolean isSerial = (transferWay == TransferWay.Net
                || transferWay == TransferWay.Serial
                || transferWay == TransferWay.NetNonNude
                || transferWay == TransferWay.UDP
                || transferWay == TransferWay.Uart2Compress);

        if (isSerial && !CommonBurner.isSocketTransfer) {
            boolean commandFrame = CallLibBootromWorker.SendData(CallLibBootromWorker.getComFd(), command, command.length(), timeout);
            if (!commandFrame) {
                println("Failed to send command frame");
                return false;
            }
            return true;
        }

        if (!this.sendCmdByTrans(command, timeout)) {
            return false;
        }

        // The output is read through getCurReceived, so the result depends on which channel the
        // transfer way selects.
        boolean reading = true;
        long receiveTime = System.currentTimeMillis();
        String temp = this.getCurReceived();

        int offset = 0;
        while (reading) {
            if (uimonitor.isCanceled()) {
                boolean handleCancel = this.handleCancel();
                if (handleCancel) {
                    return false;
                }
            }
            if (System.currentTimeMillis() - receiveTime > timeout) {
                StringBuilder sb = new StringBuilder(msg_TimeoutWhileReceiveCommandExecuteResult);
                sb.append("(").append(command);

                sb.append("\ttimeout=").append(timeout / 1000).append("");
                sb.append(")");

                warningln(sb.toString());
                // load and uplo commands may keep running after the timeout, so the timeout is not
                // treated as a failure for them.
                boolean hasLoadOrUplo = command.startsWith("load") || command.startsWith("uplo");
                if (hasLoadOrUplo) {
                    return true;
                }
                throw new ReceiveTimeOutException(sb.toString());
            }

            if (temp.indexOf("") != -1) {
                break;
            }
            temp = this.getCurReceived();
            if (temp.length() > offset) {
                CharSequence subSequence = temp.subSequence(offset, temp.length());
                offset += subSequence.length();
                received(subSequence.toString());
            }

        }

        int indexOf = temp.indexOf("");
        if (indexOf != -1) {
            return true;
        }
        indexOf = temp.indexOf("[EOT](ERROR)");
        if (indexOf != -1) {
            return false;
        }

        receiveTime = System.currentTimeMillis();
        // Grace poll of up to 3 s for a late marker; on the command line cancellation is not
        // checked here.
        while (System.currentTimeMillis() - receiveTime < 3000) {
            if (!HiToolUtils.isCmdLine() && uimonitor.isCanceled()) {
                this.sendBreak();
                this.handleCancel();
                return false;
            }
            temp = this.getCurReceived();
            indexOf = temp.indexOf("");
            if (indexOf != -1) {
                return true;
            }
            indexOf = temp.indexOf("[EOT](ERROR)");
            if (indexOf != -1) {
                break;
            }
        }
        temp = this.getCurReceived();
        if (temp.length() > offset) {
            CharSequence subSequence = temp.subSequence(offset, temp.length());
            received(subSequence.toString());
        }

        // Any "ERROR" in the output makes the command fail.
        indexOf = temp.indexOf("ERROR");
        boolean hasError = indexOf != -1 || temp.indexOf("") != -1;
        if (hasError) {
            return false;
        } else {
            return true;
        }

    }

    /**
     * Main command path: clears all receive buffers, sends the command, and on the non-serial ways
     * reads output until a success or error marker, a timeout or a cancel. The timeout is in
     * milliseconds; the debug hint prints it in seconds.
     */
    protected boolean sendCommand(String command, int timeout) throws IOException, ReceiveTimeOutException {
        deleteContent(serialReceived);
        deleteContent(i2csReceived);
        deleteContent(usbsReceived);
        deleteContent(jtagReceived);

        infoln("\nSend command:\t" + command); //$NON-NLS-1$
        if (HiToolUtils.isDebugOn()) {
            println("\nIf your boot is not the lastest one, \nthere may be non-answer from board during executing command.\nPlease be patient for waiting.\nThe time may be :\t" //$NON-NLS-1$
                    + timeout / 1000 + "");
        }

        TransferWay transferWay = this.burner.getBurnContext().getTransferWay();
        boolean isSerial = (transferWay == TransferWay.Net
                || transferWay == TransferWay.Serial
                || transferWay == TransferWay.NetNonNude
                || transferWay == TransferWay.Uart2Compress
                || transferWay == TransferWay.JTAGAndSerial
                || transferWay == TransferWay.UsbTransNet);

        // Net, Serial, NetNonNude, Uart2Compress, JTAGAndSerial and UsbTransNet without a socket
        // only check that SendData accepted the text.
        if (isSerial && !CommonBurner.isSocketTransfer) {
            boolean commandFrame = CallLibBootromWorker.SendData(CallLibBootromWorker.getComFd(), command, command.length(), timeout);
            if (!commandFrame) {
                println("Failed to send command frame");
                return false;
            }
            return true;//串口没有回复，无法判断执行结果
        }

        if (!this.sendCmdByTrans(command, timeout)) {
            return false;
        }

        boolean reading = true;
        long receiveTime = System.currentTimeMillis();
        String temp = this.getCurReceived();

        // For the commands tested here no output is waited for and the result checks run on what
        // has arrived so far.
        if ("".equals(command) || "".equals(command) || "".equals(command)) {
            reading = false;
        }

        int offset = 0;
        while (reading) {
            if (uimonitor.isCanceled()) {
                boolean handleCancel = this.handleCancel();
                if (handleCancel) {
                    return false;
                }
            }

            // On timeout, commands starting with load, uplo or the further prefix tested count as
            // success. If the board waits at the REALLY_SCRUB prompt, the reply string is sent,
            // 100 ms pass and the loop ends; without that prompt a ReceiveTimeOutException is
            // thrown.
            if (System.currentTimeMillis() - receiveTime > timeout) {
                boolean isLoadOrUplo = command.startsWith("load") || command.startsWith("uplo") || command.startsWith("");
                if (isLoadOrUplo) {
                    return true;
                }
                StringBuilder sb = new StringBuilder(msg_TimeoutWhileReceiveCommandExecuteResult);
                sb.append("(").append(command);
                sb.append("\ttimeout=").append(timeout / 1000).append("");
                sb.append(")");
                warningln(sb.toString());
                if (!this.getCurReceived().contains(REALLY_SCRUB)) {
                    println("\nSend command timeout : " + sb.toString()); //$NON-NLS-1$
                    throw new ReceiveTimeOutException(sb.toString());
                } else {
                    String y = "";
                    // The reply is encoded with the platform file.encoding and succeeds only when
                    // the sent byte count equals the string length.
                    int sendBytes = this.sendBytes(y.getBytes(System.getProperty("file.encoding")));
                    if (sendBytes != y.length()) {
                        return false;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                    break;
                }
            }
            if (temp.indexOf("") != -1) {
                CharSequence subSequence = temp.subSequence(offset, temp.length());
                offset += subSequence.length();
                received(subSequence.toString());
                break;
            }
            temp = this.getCurReceived();
            if (temp.length() > offset) {
                CharSequence subSequence = temp.subSequence(offset, temp.length());
                offset += subSequence.length();
                received(subSequence.toString());
            }

        }
        // The success marker gives true; the error marker records an error on the event and gives
        // false.
        int indexOf = temp.indexOf("");
        if (indexOf != -1) {
            return true;
        }
        indexOf = temp.indexOf("[EOT](ERROR)");
        if (indexOf != -1) {
            this.returnError(Messages.ERROR_INFO_Failed_To_Execute_Command);
            return false;
        }

        receiveTime = System.currentTimeMillis();
        // Up to 4 s more, polling every 30 ms, for a late success or error marker.
        while (System.currentTimeMillis() - receiveTime < 4000) {
            if (uimonitor.isCanceled()) {
                this.sendBreak();
                this.handleCancel();

                return false;
            }
            temp = this.getCurReceived();
            indexOf = temp.indexOf("");
            if (indexOf != -1) {
                return true;
            }
            indexOf = temp.indexOf("[EOT](ERROR)");
            if (indexOf != -1) {
                break;
            }
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
            }
        }

        if (temp.length() > offset) {
            CharSequence subSequence = temp.subSequence(offset, temp.length());
            received(subSequence.toString());
        }

        // After the grace period an "ERROR" in the output fails the command with an error on the
        // event; without any marker a ReceiveTimeOutException is thrown.
        indexOf = temp.indexOf("ERROR");
        boolean hasError = indexOf != -1 || temp.indexOf("") != -1;
        if (hasError) {
            this.returnError(Messages.ERROR_INFO_Failed_To_Execute_Command);
            return false;
        } else {
            throw new ReceiveTimeOutException("Send command timeout : " + timeout);
        }
    }

    /**
     * Picks how the command text reaches the board: USB ways send one USB frame; JTAG ways other
     * than the two excluded chip types go through the JTAG library; UDP on the command line sends
     * a datagram; all other cases use serialCommand. Only acceptance is checked, not the board's
     * reply.
     */
    protected boolean sendCmdByTrans(String command, int timeout) throws IOException {
        TransferWay transferWay = this.burner.getBurnContext().getTransferWay();
        boolean isUSB = transferWay == TransferWay.USBBootrom || transferWay == TransferWay.USBNonNude || transferWay == TransferWay.UsbAndSerial || transferWay == TransferWay.GPT;
        boolean isJTAG = transferWay == TransferWay.JTAGAndNet || transferWay == TransferWay.JTAG || transferWay == TransferWay.JTAGAndSerial;
        boolean isUdp = transferWay == TransferWay.UDP && HiToolUtils.isCmdLine();
        if (isUSB) {
            byte[] cmdFrame = null;
            // UsbAndSerial, GPT and ways accepted by FastbootView.isSupportUsbNonNude send the
            // plain text bytes; USBBootrom and other USBNonNude cases wrap it with
            // getUSBCommandFrame.
            if (transferWay == TransferWay.UsbAndSerial || FastbootView.isSupportUsbNonNude(transferWay) || transferWay == TransferWay.GPT) {
                cmdFrame = command.getBytes(System.getProperty("file.encoding"));
            } else {
                cmdFrame = this.convertToByte(this.getUSBCommandFrame(command));
            }

            if (HiToolUtils.isDebugOn()) {
                StringBuilder sBuilder = new StringBuilder();
                sBuilder.append("To send command frame, send timeout=");
                sBuilder.append(TIMEOUT_SEND_FRAME / 1000);
                sBuilder.append("s, wait response timeout=" + getTimeFrameCommand());
                sBuilder.append("ms data is :");
                println(sBuilder.toString());
                this.outputHex(cmdFrame);
            }
            // The USB send time is never below TIMEOUT_SEND_FRAME: a 5000 ms timeout becomes 10000
            // ms, while 20000 ms stays 20000 ms.
            long curTimeout = TIMEOUT_SEND_FRAME;
            if (timeout < TIMEOUT_SEND_FRAME) {
                curTimeout = TIMEOUT_SEND_FRAME;
            } else {
                curTimeout = timeout;
            }

            boolean commandResult = sendUsbDataFrame(cmdFrame, curTimeout, this.burner.getBurnContext().getTransferWay());

            if (!commandResult) {
                if (HiToolUtils.isDebugOn()) {
                    println("Failed to send command frame");
                }
                return false;
            }
        } else if (isJTAG && FastbootView.getJtagChipTypeByChipName() != LibJTAGByJNA.EJtagChipType.hi3716mv420b03
                && FastbootView.getJtagChipTypeByChipName() != LibJTAGByJNA.EJtagChipType.hi3231V520) {
            // The JTAG reply is collected into jtagReceived by sendJtagCmd, where getCurReceived
            // finds it.
            deleteContent(jtagReceived);
            byte[] commandBytes = command.getBytes(System.getProperty("file.encoding"));
            boolean cmdResult = this.sendJtagCmd(commandBytes, timeout);

            if (!cmdResult) {
                println("Failed to send jtag command.");
                return false;
            }
        } else if (isUdp) {
            // UDP sends are retried until one succeeds or the timeout ends; the reply is read
            // later by getCurReceived.
            boolean cmdResult = this.sendUdpCmd(command, timeout);

            if (!cmdResult) {
                if (HiToolUtils.isDebugOn()) {
                    println("Failed to send command frame");
                }
                return false;
            }
        } else {
            if (!this.serialCommand(command, timeout)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Without a socket, the receive buffers are cleared and the text is pushed through
     * SendDataNoReply, whose result is returned; with a socket the two-frame exchange of
     * serialCommand is used.
     */
    protected boolean serialCommandFastboot(String command, int timeOut) throws IOException {

        if (!CommonBurner.isSocketTransfer) {
            deleteContent(serialReceived);
            deleteContent(i2csReceived);
            deleteContent(usbsReceived);
            deleteContent(jtagReceived);

            deleteContent(serialReceived);
            return CallLibBootromWorker.SendDataNoReply(CallLibBootromWorker.getComFd(), command, command.length());
        }

        if (!this.serialCommand(command, timeOut)) {
            return false;
        }

        return true;
    }

    /**
     * Direct serial ways without a socket send the text through SendData and return. Otherwise two
     * acknowledged frames go out: the head frame from getCommandHeadFrame, then the command frame
     * from getCommandFrame, each with TIMEOUT_SEND_FRAME overall and getTimeFrameCommand per try.
     */
    protected boolean serialCommand(String command, int timeOut) throws IOException {
        deleteContent(serialReceived);
        deleteContent(i2csReceived);
        deleteContent(usbsReceived);
        deleteContent(jtagReceived);

        TransferWay transferWay = this.burner.getBurnContext().getTransferWay();
        boolean isSerial = (transferWay == TransferWay.Net
                || transferWay == TransferWay.Serial
                || transferWay == TransferWay.NetNonNude
                || transferWay == TransferWay.Uart2Compress
                || transferWay == TransferWay.UsbAndSerial);

        if (isSerial && !CommonBurner.isSocketTransfer) {
            boolean commandFrame = CallLibBootromWorker.SendData(CallLibBootromWorker.getComFd(), command, command.length(), timeOut);
            if (!commandFrame) {
                println("Failed to send command frame");
                return false;
            }
            return true;
        }
        // The head frame must be acknowledged before the command frame is sent; a failure stops
        // here.
        byte[] headFrame = this.convertToByte(this.getCommandHeadFrame(command));
        if (HiToolUtils.isDebugOn()) {
            StringBuilder sBuilder = new StringBuilder();
            sBuilder.append("To send command head frame, send timeout=");
            sBuilder.append(TIMEOUT_SEND_FRAME / 1000);
            sBuilder.append("s, wait response timeout=" + getTimeFrameCommand());
            sBuilder.append("ms data is :");
            println(sBuilder.toString());
            this.outputHex(headFrame);
        }
        boolean commandHeadFrame = sendFrame(headFrame, TIMEOUT_SEND_FRAME, getTimeFrameCommand());
        if (!commandHeadFrame) {
            println("Failed to send command head frame");
            return false;
        }

        // Output gathered during the head frame exchange is dropped, so the reply parsers only see
        // text after the command frame.
        deleteContent(serialReceived);

        byte[] cmdFrame = this.convertToByte(this.getCommandFrame(command));
        if (HiToolUtils.isDebugOn()) {
            StringBuilder sBuilder = new StringBuilder();
            sBuilder.append("To send command frame, send timeout=");
            sBuilder.append(TIMEOUT_SEND_FRAME / 1000);
            sBuilder.append("s, wait response timeout=" + getTimeFrameCommand());
            sBuilder.append("ms data is :");
            println(sBuilder.toString());
            this.outputHex(cmdFrame);
        }
        boolean commandFrame = sendFrame(cmdFrame, TIMEOUT_SEND_FRAME, getTimeFrameCommand());
        if (!commandFrame) {
            println("Failed to send command frame");
            return false;
        }
        return true;
    }

    /**
     * Returns the USB reply buffer for USBBootrom, USBNonNude and UsbAndSerial, and null for any
     * other way.
     */
    public String getCurUsbCommonReceived() {
        TransferWay transferWay = this.burner.getBurnContext().getTransferWay();
        boolean isUSB = transferWay == TransferWay.USBBootrom || transferWay == TransferWay.USBNonNude || transferWay == TransferWay.UsbAndSerial;
        if (isUSB) {
            return this.usbsReceived.toString();
        } else {
            return null;
        }

    }

    /**
     * Appends every line kept in usbSerialReceived to the serial log file, one per line in
     * file.encoding; the finally block empties the list whether or not writing succeeded.
     */
    public void createFileForRecvSerial() {
        String filePath = FileUtils.toAbsolutePath(SERIAL_LOG_FILE);

        FileOutputStream fileOutputStream = null;
        OutputStreamWriter outputStreamWriter = null;
        BufferedWriter bufferedWriter = null;
        try {

            fileOutputStream = new FileOutputStream(filePath, true);
            outputStreamWriter = new OutputStreamWriter(fileOutputStream, System.getProperty("file.encoding"));
            bufferedWriter = new BufferedWriter(outputStreamWriter);

            for (String line : usbSerialReceived) {
                bufferedWriter.append(line);
                bufferedWriter.newLine();
            }
        } catch (IOException e) {

        } finally {
            // The list is emptied even on a write error, so the same lines are never written
            // twice.
            usbSerialReceived.clear();

            if (bufferedWriter != null) {
                try {
                    bufferedWriter.close();
                } catch (IOException e) {

                }
            }
            if (outputStreamWriter != null) {
                try {
                    outputStreamWriter.close();
                } catch (IOException e) {

                }
            }
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {

                }
            }

        }
    }

    /**
     * Reads whatever the active channel has pending and returns the text gathered so far. I2C and
     * USB add to their shared buffers, so the result grows until the buffer is cleared; JTAG
     * returns the last command reply; UDP returns only the latest datagram; every other way uses
     * getCurSerialReceived.
     */
    public String getCurReceived() {
        StringBuilder temp = new StringBuilder();
        TransferWay transferWay = this.burner.getBurnContext().getTransferWay();
        boolean isI2C = transferWay == TransferWay.I2CBootrom;
        boolean isUSB = transferWay == TransferWay.USBBootrom || transferWay == TransferWay.USBNonNude || transferWay == TransferWay.UsbAndSerial;
        boolean isJTAG = transferWay == TransferWay.JTAGAndNet || transferWay == TransferWay.JTAG || transferWay == TransferWay.JTAGAndSerial;
        if (isI2C) {
            try {
                this.receiveBytesByI2c(i2csReceived, 1024);
                if (null != i2csReceived.toString() && !i2csReceived.toString().isEmpty()) {
                    temp.append(i2csReceived.toString());
                }
            } catch (IOException e) {
            }
        } else if (isUSB) {
            try {
                this.receiveBytesByUsbIgnore(usbsReceived, 1024, transferWay);
                if (null != usbsReceived.toString() && !usbsReceived.toString().isEmpty()) {
                    temp.append(usbsReceived.toString());
                    // On USBBootrom, and on USBNonNude outside the series tested, the first char
                    // of the gathered text is left out of the returned copy; usbsReceived itself
                    // keeps it.
                    if ((transferWay == TransferWay.USBBootrom || (transferWay == TransferWay.USBNonNude && !FastbootView.isHi3796CV300_CA_N_Series())) && temp.length() > 0) {
                        temp.deleteCharAt(0);
                    }
                }
                // UsbAndSerial 模式下同时读取串口输出
                if (transferWay == TransferWay.UsbAndSerial) {
                    // In UsbAndSerial mode the serial console is drained on every call and kept in
                    // usbSerialReceived for createFileForRecvSerial; it is not part of the
                    // returned text.
                    StringBuilder serialTemp = new StringBuilder();
                    this.receiveBytes(serialTemp, 4096);

                    usbSerialReceived.add(serialTemp.toString());
                }
            } catch (IOException e) {
            }
        } else if (isJTAG && FastbootView.getJtagChipTypeByChipName() != LibJTAGByJNA.EJtagChipType.hi3716mv420b03
                && FastbootView.getJtagChipTypeByChipName() != LibJTAGByJNA.EJtagChipType.hi3231V520) {
            return jtagReceived.toString();
        } else if (transferWay == TransferWay.UDP) {
            // The UDP buffer is cleared before each read, so earlier datagrams are not returned
            // again.
            deleteContent(udpReceived);

            this.receiveBytesByUdp(udpReceived, UDP_RECEIVED_LENGTH);

            if (null != udpReceived.toString() && !udpReceived.toString().isEmpty()) {
                temp.append(udpReceived.toString());
            }
        } else {
            return this.getCurSerialReceived();
        }
        return temp.toString();
    }

    /**
     * Adds pending socket or serial output to serialReceived and returns the whole buffer since it
     * was last cleared; a serial read error is reported only in debug mode.
     */
    private String getCurSerialReceived() {
        if (CommonBurner.isSocketTransfer) {
            this.onAdataAvailableStr();
        } else {
            try {
                this.receiveBytesBySerial(serialReceived, SERIAL_RECEIVED_LENGTH);
            } catch (IOException e) {
                if (HiToolUtils.isDebugOn()) {
                    this.println("io exception occurs while receiving data :" + e.getMessage());//$NON-NLS-1$
                }
            }
        }
        return serialReceived.toString();
    }

    /**
     * 发送指定的命令并返回命令执行的结果
     * 
     * @param tftpcommand
     *            待发送的命令
     * @param totalTimeout
     *            命令执行超时时间，单位：毫秒
     * @param receiveTime
     *            无响应超时时间，单位：毫秒
     * @return true 命令执行成功 False 命令执行失败
     * @throws IOException
     *             发送过程IO错误
     * @throws ReceiveTimeOutException
     *             读取命令执行结果超时
     */
    protected boolean sendTFTPCommand(String tftpcommand, int totalTimeout, int receiveTime) throws IOException, ReceiveTimeOutException {
        //TFTP 丢包校验
        String losingPackageCheck = null;
        // Command-line runs read the lost-packet check settings from PreferenceConfig, GUI runs
        // from the preference store.
        boolean isTftpLostEnable = false;
        int n = 0;
        if (HiToolUtils.isCmdLine()) {
            isTftpLostEnable = PreferenceConfig.isTftpLostEnable();
            n = PreferenceConfig.getTftpLostCount();
        } else {
            isTftpLostEnable = FastbootPreferences.isTftpIgnoreBlockAck();
            n = FastbootPreferences.getInt("selnelor.fastboot.tftp.losingpackage.count");
        }
        // The check string is built from n repetitions and printed in debug output.
        if (isTftpLostEnable) {
            StringBuilder sb = new StringBuilder();
            while (n > 0) {
                sb.append("");
                n--;
            }
            losingPackageCheck = sb.toString();
            println("losingPackageCheck=\t'" + losingPackageCheck + "'");
        }

        deleteContent(serialReceived);
        deleteContent(i2csReceived);
        deleteContent(usbsReceived);
        deleteContent(jtagReceived);
        TransferWay transferWay = this.burner.getBurnContext().getTransferWay();
        boolean isJTAG = transferWay == TransferWay.JTAGAndNet || transferWay == TransferWay.JTAG || transferWay == TransferWay.JTAGAndSerial;

        // JTAG ways other than the two excluded chip types send the TFTP command through the JTAG
        // library, with the whole TFTP time as the library's timeout.
        if (isJTAG && FastbootView.getJtagChipTypeByChipName() != LibJTAGByJNA.EJtagChipType.hi3716mv420b03
                && FastbootView.getJtagChipTypeByChipName() != LibJTAGByJNA.EJtagChipType.hi3231V520) {
            infoln("\nSend command:\t" + tftpcommand); //$NON-NLS-1$

            if (HiToolUtils.isDebugOn()) {
                println("\nIf your boot is not the lastest one, \nthere may be non-answer from board during executing command.\nPlease be patient for waiting.\nThe total time may be :\t" //$NON-NLS-1$
                        + totalTimeout / 1000 + "s, receiveTimeout is " + receiveTime / 1000 + "");
            }
            deleteContent(jtagReceived);
            byte[] commandBytes = tftpcommand.getBytes(System.getProperty("file.encoding"));
            boolean cmdResult = this.sendJtagCmd(commandBytes, totalTimeout);

            if (!cmdResult) {
                println("Failed to send jtag tftp command.");
                return false;
            }
        } else {
            deleteContent(serialReceived);
            deleteContent(i2csReceived);
            deleteContent(usbsReceived);
            deleteContent(jtagReceived);

            // Other ways go through sendCommand; for Net, NetNonNude, Uart2Compress and
            // JTAGAndSerial that call only sends, so nothing is left to read and true is returned.
            boolean isCommand = sendCommand(tftpcommand, totalTimeout);
            if (!isCommand) {
                println("Failed to send tftp command.");
                return false;
            }
            boolean isSerial = transferWay == TransferWay.Net
                    || transferWay == TransferWay.NetNonNude
                    || transferWay == TransferWay.Uart2Compress
                    || transferWay == TransferWay.JTAGAndSerial;
            if (isSerial) {
                return true;
            }
        }

        // From here totalTimeout works as a no-output limit, because start is reset each time new
        // text arrives.
        boolean reading = true;
        long start = System.currentTimeMillis();
        String temp = this.getCurReceived();
        int offset = 0;
        String subSequence = null;
        while (reading) {
            if (uimonitor.isCanceled()) {
                boolean handleCancel = this.handleCancel();
                if (handleCancel) {
                    return false;
                }
            }
            if (System.currentTimeMillis() - start > totalTimeout) {

                return checkTimeout(tftpcommand, totalTimeout);
            }

            temp = this.getCurReceived();
            if (temp.length() > offset) {
                start = System.currentTimeMillis();
                subSequence = temp.subSequence(offset, temp.length()).toString();
                offset += subSequence.length();
                // A chunk starting with "#" turns the TFTP light green, and the chunk tested next
                // can turn it red.
                if (subSequence.startsWith("#", 0)) {
                    this.received("#");
                    updateTftpLightToNormal();
                }
                if (subSequence.startsWith("", 0)) {
                    updateTftpLightToAbnormal();
                }
                received(subSequence);
                if (subSequence.indexOf("#") != -1) {
                    start = System.currentTimeMillis();
                }
                // Once "ARP Retry count exceeded" or "######" appears, the limit drops to
                // receiveTime. Example: totalTimeout 60000 and receiveTime 10000 ms; after either
                // text, 10 s without new output ends the wait through checkTimeout.
                int indexOf = temp.indexOf("ARP Retry count exceeded");
                //解决网线断开一直重发ARP请求的问题。
                if (indexOf != -1) {
                    totalTimeout = receiveTime;
                }
                indexOf = temp.indexOf("######");
                if (indexOf != -1) {
                    totalTimeout = receiveTime;
                }

            }
            int indexOf = temp.indexOf("");
            if (indexOf != -1) {
                break;
            }
        }

        // The loop ends once the end marker is seen; the remaining checks decide between success,
        // error and timeout.
        return checkSendTftpCmdReturn(temp, offset, totalTimeout);

    }

    /**
     * Decides the TFTP result from the output: the success marker gives true and "[EOT](ERROR)"
     * false with an error. Otherwise it polls 1 s more, waits up to another 1 s in 30 ms steps
     * when the markers tested below are present, echoes what is left, and then returns false on
     * "ERROR", true on the success marker, and false otherwise.
     */
    private boolean checkSendTftpCmdReturn(String temp, int offset, long totalTimeout) throws IOException {
        String subSequence;
        int indexOf = temp.indexOf("");
        if (indexOf != -1) {
            return true;
        }
        indexOf = temp.indexOf("[EOT](ERROR)");
        if (indexOf != -1) {
            returnError(Messages.ERROR_INFO_Failed_To_Execute_Command);
            return false;
        }

        // First grace poll of 1 s; a cancel sends BREAK and ends with false.
        long start = System.currentTimeMillis();
        while (System.currentTimeMillis() - start < 1000) {
            if (uimonitor.isCanceled()) {
                this.sendBreak();
                this.handleCancel();
                return false;
            }
            temp = this.getCurReceived();
            indexOf = temp.indexOf("");
            if (indexOf != -1) {
                return true;
            }
            indexOf = temp.indexOf("[EOT](ERROR)");
            if (indexOf != -1) {
                returnError(Messages.ERROR_INFO_Failed_To_Execute_Command);
                return false;
            }
        }

        // True when the text holds the intermediate markers tested here but not yet a final one;
        // only then is the second wait run.
        boolean result = ((indexOf = temp.indexOf("")) == -1 && (indexOf = temp.indexOf("")) != -1) //$NON-NLS-1$ //$NON-NLS-2$
                || ((indexOf = temp.indexOf("[EOT](ERROR)")) == -1 && (indexOf = temp.indexOf("")) != -1); //$NON-NLS-1$ //$NON-NLS-2$

        if (result) {
            start = System.currentTimeMillis();
            while (temp.indexOf("") == -1 && temp.indexOf("[EOT](ERROR)") == -1 && System.currentTimeMillis() - start < 1000) {
                if (uimonitor.isCanceled()) {
                    this.sendBreak();
                    handleCancel();
                    return false;
                }
                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                }
                temp = this.getCurReceived();
            }
        }
        temp = this.getCurReceived();
        if (temp.length() > offset) {
            subSequence = temp.subSequence(offset, temp.length()).toString();
            received(subSequence.toString());
        }

        // "ERROR" anywhere in the output fails the command with an error on the event.
        boolean hasError = temp.indexOf("ERROR") != -1 || temp.indexOf("") != -1;
        if (hasError) {
            returnError(Messages.ERROR_INFO_Failed_To_Execute_Command);
            return false;
        } else if (temp.indexOf("") != -1) {
            return true;
        } else {
            try {
                throw new ReceiveTimeOutException("Send command timeout : " + totalTimeout);
            } catch (ReceiveTimeOutException e) {
                return false;
            }

        }
    }

    /**
     * Called when the TFTP wait exceeds its limit: load and uplo commands count as success; others
     * turn the TFTP light red and throw, so sendCommand(SerialCommand) can retry.
     */
    private boolean checkTimeout(String tftpcommand, long totalTimeout) throws ReceiveTimeOutException {
        StringBuilder sb = new StringBuilder(Messages.ERROR_INFO_Failed_To_Execute_TFTPCommand);
        sb.append("(").append(tftpcommand);
        if (HiToolUtils.isDebugOn()) {
            sb.append("\ttimeout=").append(totalTimeout / 1000).append("");
        }
        sb.append(")");
        if (HiToolUtils.isDebugOn()) {
            println(sb.toString());
        }

        // Uploads and loads may keep running after the timeout, so they are not treated as
        // failures here.
        boolean loadOrUplo = tftpcommand.startsWith("load") || tftpcommand.startsWith("uplo");
        if (loadOrUplo) {
            return true;
        }
        updateTftpLightToAbnormal();
        throw new ReceiveTimeOutException(sb.toString());
    }

    /**
     * Only a green TFTP light is turned red; a light still in its initial state stays as it is.
     */
    private void updateTftpLightToAbnormal() {
        if (UnknownDevice.isOpenLightDebug() && Integer.valueOf(Light_State_E.normal.ordinal()).equals(lightCurrentStateMap.get(Light_E.TFTP.name()))) {
            lightCurrentStateMap.put(Light_E.TFTP.name(), Light_State_E.abnormal.ordinal());
            if (getLightView() != null) {
                this.updateLightColor(getLightView().getTftplbl(), lightCurrentStateMap.get(Light_E.TFTP.name()));
            }
        }

    }

    /**
     * Turns the TFTP light green unless it already is, so the view is not redrawn for every "#".
     */
    private void updateTftpLightToNormal() {
        if (UnknownDevice.isOpenLightDebug() && !Integer.valueOf(Light_State_E.normal.ordinal()).equals(lightCurrentStateMap.get(Light_E.TFTP.name()))) {
            lightCurrentStateMap.put(Light_E.TFTP.name(), Light_State_E.normal.ordinal());
            if (getLightView() != null) {
                this.updateLightColor(getLightView().getTftplbl(), lightCurrentStateMap.get(Light_E.TFTP.name()));
            }
        }

    }

    /**
     * Get the chars from the Socket input stream.
     * 
     * @param buffer
     *            the destination buffer
     * @param length
     *            the requested length
     * @return the real chars counts
     */
    public int socketReceiveBytes(StringBuilder buffer, int length) throws IOException {
        // Non-blocking: reads only when the socket reports available bytes, up to length, and
        // returns the count read; 0 means nothing was pending or no socket stream is set. Bytes
        // become chars with their sign, e.g. 0xAA gives char 0xFFAA, which is why callers mask
        // with 0xff.
        assert (buffer != null);

        byte[] bytes = new byte[length];

        if (SOCKET_IN != null && SOCKET_IN.available() > 0) {
            int read = SOCKET_IN.read(bytes, 0, length);

            for (int i = 0; i < read; i++) {
                buffer.append((char) bytes[i]);
            }
            return read;
        }

        return 0;
    }

    /**
     * Drains all bytes the socket has pending, in chunks of up to length, into buffer; outside
     * socket mode nothing is read.
     */
    public void receiveBytesStr(StringBuilder buffer, int length) throws IOException {
        assert (buffer != null);

        byte[] bytes = new byte[length];
        if (CommonBurner.isSocketTransfer) {
            while ((SOCKET_IN != null && SOCKET_IN.available() > 0)) {
                int read = SOCKET_IN.read(bytes);

                for (int i = 0; i < read; i++) {
                    char data = (char) bytes[i];
                    if (buffer != null) {
                        buffer.append(data);
                    }
                }
            }
        }
    }

    /**
     * Get the chars from the serial input stream.
     * 
     * @param buffer
     *            the destination buffer
     * @param length
     *            the requested length
     * @return the real chars counts
     */
    public int receiveBytes(StringBuilder buffer, int length) throws IOException {
        // Socket mode reads like socketReceiveBytes. Serial mode asks the library for length
        // bytes, keeps only the nonzero ones and returns length on success even when fewer chars
        // were appended; 0 means nothing was read.
        assert (buffer != null);

        byte[] bytes = new byte[length];
        if (CommonBurner.isSocketTransfer) {
            if (SOCKET_IN != null && SOCKET_IN.available() > 0) {
                int read = SOCKET_IN.read(bytes, 0, length);

                for (int i = 0; i < read; i++) {
                    buffer.append((char) bytes[i]);
                }
                return read;
            }
        } else {
            // The library fills the array in place; zero bytes are treated as unused space and
            // skipped below.
            boolean result = CallLibBootromWorker.RecevieBytes(CallLibBootromWorker.getComFd(), bytes, length);
            if (result) {
                for (int i = 0; i < bytes.length; i++) {
                    if (bytes[i] != 0) {
                        buffer.append((char) bytes[i]);
                    }
                }
                return length;

            }

            if (HiToolUtils.isDebugOn()) {
                println("serial receive datas:" + new String(bytes, Charset.defaultCharset()));
            }
        }

        return 0;
    }

    /**
     * Reads length bytes over I2C, keeps only the nonzero ones and returns the library's success
     * flag.
     */
    public boolean receiveBytesByI2c(StringBuilder buffer, int length) throws IOException {
        assert (buffer != null);
        byte[] bytes = new byte[length];
        boolean result = I2cCommand.sendI2cCmdForBootrom(0, null, length, bytes, 0, this);
        if (result) {
            for (int i = 0; i < bytes.length; i++) {
                if (bytes[i] != 0) {
                    buffer.append((char) bytes[i]);
                }
            }
        }
        return result;
    }

    /**
     * Keeps the nonzero bytes among the first recvLen received; a result of zero or less appends
     * nothing and is returned as is.
     */
    private int receiveBytesByUdp(StringBuilder buffer, int length) {
        byte[] bytes = new byte[length];
        int recvLen = CallLibBootromWorker.UdpRecevieData(bytes, length);

        for (int i = 0; i < recvLen; i++) {
            if (bytes[i] != 0) {
                buffer.append((char) bytes[i]);
            }
        }

        return recvLen;
    }

    /**
     * Reads length bytes from the USB link, keeps only the nonzero ones and returns the library's
     * success flag; sendUsbFrame calls it with length 2.
     */
    public boolean receiveBytesByUsb(StringBuilder buffer, int length, TransferWay transferWay) throws IOException {
        assert (buffer != null);
        byte[] bytes = new byte[length];
        boolean result = CallLibUSBWorker.recvDataUsb(bytes, length, transferWay);
        if (result) {
            for (int i = 0; i < bytes.length; i++) {
                if (bytes[i] != 0) {
                    buffer.append((char) bytes[i]);
                }
            }
        }
        return result;
    }

    /**
     * Like receiveBytesByUsb but the library returns a byte count; only the first recvLen bytes
     * are scanned, and zero bytes are skipped.
     */
    public int receiveBytesByUsbIgnore(StringBuilder buffer, int length, TransferWay transferWay) throws IOException {
        assert (buffer != null);
        byte[] bytes = new byte[length];
        int recvLen = CallLibUSBWorker.recvDataUsbIgnore(bytes, length, transferWay);

        for (int i = 0; i < recvLen; i++) {
            if (bytes[i] != 0) {
                buffer.append((char) bytes[i]);
            }
        }

        return recvLen;
    }

    /**
     * Sends the buffer over the socket or the serial port.
     * 
     * @param pBuffer
     *            the source buffer
     * @throws IOException
     */
    public int sendBytes(byte[] pBuffer) throws IOException {
        // Socket mode writes and flushes the whole buffer, and an IOException reaches the caller;
        // serial mode returns 0 when the library write fails. Any other outcome reports the full
        // length, which callers compare with the length they sent.
        assert (pBuffer != null);
        if (CommonBurner.isSocketTransfer) {
            SOCKET_OUT.write(pBuffer);

            SOCKET_OUT.flush();
        } else {
            boolean result = CallLibBootromWorker.SendBytes(CallLibBootromWorker.getComFd(), pBuffer, pBuffer.length);
            if (!result) {
                return 0;
            }
        }
        return pBuffer.length;
    }

    /**
     * Drains the socket in 1024-byte chunks into current until nothing is available; SOCKET_IN
     * must be set, and IO errors are only reported in debug mode.
     */
    public final void onSocketAdataAvailable(StringBuilder currrent) {
        int read = 0;
        byte[] bytes = new byte[1024];
        try {
            while (SOCKET_IN.available() > 0) {
                read = SOCKET_IN.read(bytes);

                for (int i = 0; i < read; i++) {
                    char data = (char) bytes[i];
                    if (currrent != null) {
                        currrent.append(data);
                    }
                }
            }
        } catch (IOException e) {
            if (HiToolUtils.isDebugOn()) {
                this.println("io exception occurs while receiving data :" + e.getMessage());//$NON-NLS-1$
            }
        }
    }

    /**
     * Drains pending socket data into serialReceived; used by getCurSerialReceived in socket mode.
     */
    public final void onAdataAvailableStr() {
        try {
            this.receiveBytesStr(serialReceived, SERIAL_RECEIVED_LENGTH);
        } catch (IOException e) {
            if (HiToolUtils.isDebugOn()) {
                this.println("io exception occurs while receiving data :" + e.getMessage());
            }
        }
    }

    /**
     * Reads up to SERIAL_RECEIVED_LENGTH bytes from the active link into curReceived; IO errors
     * are swallowed and only shown in debug mode.
     */
    public final void onAdataAvailable(StringBuilder curReceived) {
        try {
            this.receiveBytes(curReceived, SERIAL_RECEIVED_LENGTH);
        } catch (IOException e) {
            if (HiToolUtils.isDebugOn()) {
                this.println("io exception occurs while receiving data :" + e.getMessage());//$NON-NLS-1$
            }
        }
    }

    /**
     * Serial read through the library's RecevieData into a buffer of length bytes, keeping nonzero
     * bytes; in debug mode the whole raw buffer is printed, including its unused part.
     */
    public boolean receiveBytesBySerial(StringBuilder buffer, int length) throws IOException {
        assert (buffer != null);

        byte[] bytes = new byte[length];

        boolean result = CallLibBootromWorker.RecevieData(CallLibBootromWorker.getComFd(), bytes, length);
        if (result) {
            for (int i = 0; i < bytes.length; i++) {
                if (bytes[i] != 0) {
                    buffer.append((char) bytes[i]);
                }
            }
        }
        if (HiToolUtils.isDebugOn()) {
            println("serial receive data :" + new String(bytes, Charset.defaultCharset()));
        }
        return result;

    }

    /**
     * 从接收的数据中解析指定参数
     * 
     * @return
     */
    protected String getDDRFreeParam(String key, String received, TransferWay transferWay) {
        // Cuts one value out of the DDR free reply. On UsbAndSerial, and on USBNonNude for the
        // series tested, it works from the end of the text; elsewhere the value follows key up to
        // the next space, or up to CR LF when no space follows. Example: "size:4000 " with key
        // "size:" gives "4000". A null reply gives null.
        if (received == null) {
            return null;
        }
        String strDDRFreeSize = null;

        int startIndex = 0;
        int endIndex = 0;
        // BASE_ADDR takes the text between the last ")" and the next ":"; any other key takes
        // everything after the last ":".
        if (transferWay == TransferWay.UsbAndSerial || (FastbootView.isHi3796CV300_CA_N_Series() && transferWay == TransferWay.USBNonNude)) {

            if (key.equalsIgnoreCase(BASE_ADDR)) {

                startIndex = received.lastIndexOf(")") + 1;
                if (-1 == startIndex) {
                    return strDDRFreeSize;
                }
                endIndex = received.indexOf(":", startIndex);
            } else {

                startIndex = received.lastIndexOf(":") + 1;
                if (-1 == startIndex) {
                    return strDDRFreeSize;
                }
                endIndex = received.length();
            }

            if (-1 == endIndex) {
                return strDDRFreeSize;
            }
            strDDRFreeSize = received.substring(startIndex, endIndex);
        } else {

            // A key that is not found gives null, as does a value with neither a space nor CR LF
            // after it.
            startIndex = received.indexOf(key);
            if (-1 == startIndex) {
                return strDDRFreeSize;
            }
            endIndex = received.indexOf(" ", startIndex);

            if (-1 == endIndex) {
                endIndex = received.indexOf("\r\n", startIndex);
                if (-1 == endIndex) {
                    return strDDRFreeSize;
                }
            }

            strDDRFreeSize = received.substring(startIndex + key.length(), endIndex);

        }
        return strDDRFreeSize;
    }

    /**
     * 将字串转成长整数
     * 
     * @param strDDRFreeSize
     * @return
     */
    protected long parseLong(String strDDRFreeSize) {
        // Parses the value as hexadecimal after dropping the prefix tested; null gives 0, "4000"
        // gives 16384, and text that is not hex throws NumberFormatException.
        if (strDDRFreeSize == null) {
            return 0;
        }
        if (strDDRFreeSize.startsWith("")) {
            strDDRFreeSize = strDDRFreeSize.substring(strDDRFreeSize.indexOf("") + "".length());
        }

        return Long.parseLong(strDDRFreeSize, HEX);
    }

    /**
     * Boards of the BVT product line are skipped with null; others send the DDR free INFO command
     * on the serial path and return all serial output gathered, for getDDRFreeParam(String,
     * String, TransferWay) to parse.
     */
    protected String getDDRFreeParamBySerial() throws IOException, ReceiveTimeOutException {
        String chipType = FastbootView.getCurrentChipType();
        if (ProductLine.PRODUCTLINE.BVT.name().equalsIgnoreCase(chipType)) {
            return null;
        } else {
            INFOCommand ddrFreeCommand = INFOCommand.getDDRFree();
            if (this.sendCommandDontCareEOTBySerial(ddrFreeCommand.getCommand(), ddrFreeCommand.getTimeout())) {

                return this.getCurSerialReceived();
            }
        }
        return null;
    }

    /**
     * get ddr free parameter
     * 
     * @return
     * @throws ReceiveTimeOutException
     * @throws IOException
     */
    protected String getDDRFreeParam() throws IOException, ReceiveTimeOutException {
        // Same as getDDRFreeParamBySerial but the command and the reply go through the active
        // channel via sendCommandDontCareEOT and getCurReceived.
        String chipType = FastbootView.getCurrentChipType();
        if (ProductLine.PRODUCTLINE.BVT.name().equalsIgnoreCase(chipType)) {
            return null;
        } else {
            INFOCommand ddrFreeCommand = INFOCommand.getDDRFree();
            if (this.sendCommandDontCareEOT(ddrFreeCommand.getCommand(), ddrFreeCommand.getTimeout())) {

                return this.getCurReceived();
            }
        }
        return null;
    }

    /**
     * A last-partition length of -1 means up to the end of the device: the user is asked for the
     * device size and the derived length must be a nonzero positive multiple of 1024. A cancelled
     * dialog (-1) fails without a message; other bad values show an error dialog in the GUI or a
     * log line on the command line. parts must not be empty.
     */
    public boolean checkLastPartition(List<PartitionItem> parts) {
        long lastPartLen = getLastPartitionLength(parts);
        int size = parts.size();
        PartitionItem partition = parts.get(size - 1);
        if (partition.getLength() == -1) {
            if (lastPartLen == -1) {

                return false;
            }

            // The multiple-of-1024 check runs first, so -2048 passes it and is only caught by the
            // negative check below.
            if (lastPartLen % 1024 != 0) {
                if (!HiToolUtils.isCmdLine()) {
                    Display.getDefault().syncExec(new Runnable() {
                        @Override
                        public void run() {
                            MessageDialog.openError(Display.getDefault().getActiveShell(), "Error",
                                    NLS.bind(Messages.PartitionBurner_msg_Length_must_be_NK_times_that_is_should_be_with_unit_K_or_M_in_row_lastParitionLen, 1024));

                        }
                    });
                } else {
                    Log.errorln(NLS.bind(Messages.PartitionBurner_msg_Length_must_be_NK_times_that_is_should_be_with_unit_K_or_M_in_row_lastParitionLen, 1024));
                }
                return false;
            }
            if (0 == lastPartLen) {
                if (!HiToolUtils.isCmdLine()) {
                    Display.getDefault().syncExec(new Runnable() {
                        @Override
                        public void run() {
                            MessageDialog.openError(Display.getDefault().getActiveShell(), "Error", Messages.AbstractBurner_msg_the_partition_length_must_be_nonzero_in_row_lastPartitionLength);

                        }
                    });
                } else {
                    Log.errorln(Messages.AbstractBurner_msg_the_partition_length_must_be_nonzero_in_row_lastPartitionLength);
                }

                return false;
            }
            if (lastPartLen < 0) {
                if (!HiToolUtils.isCmdLine()) {
                    Display.getDefault().syncExec(new Runnable() {
                        @Override
                        public void run() {
                            MessageDialog.openError(Display.getDefault().getActiveShell(), "Error",
                                    Messages.AbstractBurner_msg_the_partition_length_must_be_Less_than_zero_lastPartitionLength);

                        }
                    });
                } else {
                    Log.errorln(Messages.AbstractBurner_msg_the_partition_length_must_be_Less_than_zero_lastPartitionLength);
                }

                return false;
            }
            // The accepted length replaces -1 in the partition itself, so later steps see a
            // concrete length.
            partition.setLength(lastPartLen);
        }
        return true;
    }

    /**
     * 获取最后一个分区的长度
     * 
     * @param parts
     * @return
     */
    public long getLastPartitionLength(final List<PartitionItem> parts) {
        // Derives the last partition's length from the device size the user enters minus the
        // partition's start; on eMMC with MBR each ext3, f2fs or erofs partition also takes one
        // 512-byte block. If the last partition already has a length, nothing is asked and 0 is
        // returned.
        lastLen = 0;
        int emmcType = ((UnknownDevice) this.burner.getBurnContext().getDeviceSetting()).getEmmcType();

        final int size = parts.size();
        PartitionItem partition = parts.get(size - 1);
        long partitionLength = partition.getLength();
        final long start = partition.getStart();
        if (partitionLength == -1) {
            // Command line: the size is read from standard input and the local lastLen, which
            // hides the field, is returned directly.
            if (HiToolUtils.isCmdLine()) {
                // Command line
                System.out.println(Messages.Set_LastPartition_Length);
                String inputLenStr = readDataFromConsole(GET_LAST_LENGTH);
                long inputLen = ReceiveHelper.convertToNumber(inputLenStr);

                int nExtFormatCount = 0;
                for (int index = 0; index < size; index++) {
                    PartitionItem par = parts.get(index);
                    FileSystem fileSystem = par.getFileSystem();
                    if ((FileSystem.ext3 == fileSystem) || fileSystem == FileSystem.f2fs || fileSystem == FileSystem.erofs) {
                        nExtFormatCount++;
                    }
                }
                long lastLen = 0;
                // Example: device 1048576, start 524288 and two such partitions give 1048576 -
                // 524288 - 2 * 512 = 523264, which is 511 KiB.
                if (emmcType == PartitionBurnerWorker.EMMC_TYPE_E.EMMC_HAVE_MBR_TYPE.ordinal()) {
                    lastLen = inputLen - start - nExtFormatCount * EMMC_BLOCKSZIE;
                } else {
                    lastLen = inputLen - start;
                }
                return lastLen;
            }
            // GUI: the dialog runs synchronously on the display thread and reports through the
            // lastLen field; Cancel (return code 1) leaves -1, which checkLastPartition treats as
            // an abort.
            Display.getDefault().syncExec(new Runnable() {
                @Override
                public void run() {
                    InputDialog inputDialog = new InputDialog(Display.getDefault().getActiveShell(), Messages.Get_LastPartition_Length_In_MakeImage, Messages.Set_All_board_Length, "", null);
                    int open = inputDialog.open();
                    String inputValue = null;
                    if (open == 0) {
                        inputValue = inputDialog.getValue();
                    } else if (open == 1) {
                        lastLen = -1;
                        return;
                    }

                    int nExtFormatCount = 0;
                    for (int index = 0; index < size; index++) {
                        PartitionItem par = parts.get(index);
                        FileSystem fileSystem = par.getFileSystem();
                        if ((FileSystem.ext3 == fileSystem) || fileSystem == FileSystem.f2fs || fileSystem == FileSystem.erofs) {
                            nExtFormatCount++;
                        }
                    }

                    long inputLen = ReceiveHelper.convertToNumber(inputValue);
                    lastLen = 0;
                    if (emmcType == PartitionBurnerWorker.EMMC_TYPE_E.EMMC_HAVE_MBR_TYPE.ordinal()) {
                        lastLen = inputLen - start - nExtFormatCount * EMMC_BLOCKSZIE;
                    } else {
                        lastLen = inputLen - start;
                    }

                }
            });
        }
        return lastLen;

    }

    /**
     * 解析辅区数据
     * 
     * @param recieved
     */
    protected void readAuxAreaForLibBootrom(String recieved) {
        // For lib-bootrom devices the text is checked for the head, key, auxiliary and parameter
        // area errors in a fixed order; the first one found turns the flash/image match light red
        // and records its message, and the checks after it are skipped.
        if (recieved.length() > 0 && !recieved.equalsIgnoreCase("") && ((UnknownDevice) this.burner.getBurnContext().getDeviceSetting()).isSupportBurnByLibBootrom()) {
            if (recieved.toString().contains(HEAD_AREA_FORMAT_ERR)) {
                lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(), Light_State_E.abnormal.ordinal());

                this.returnError(Messages.ERROR_INFO_HEAD_AREA_FORMAT_ERR);
                return;
            } else if (recieved.toString().contains(VERIFY_KEY_AREA_FAILED)) {
                lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(), Light_State_E.abnormal.ordinal());

                this.returnError(Messages.ERROR_INFO_VERIFY_KEY_AREA_FAILED);
                return;
            } else if (recieved.toString().contains(AUX_AREA_FORMAT_ERR)) {
                lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(), Light_State_E.abnormal.ordinal());

                this.returnError(Messages.ERROR_INFO_AUX_AREA_FORMAT_ERR);
                return;
            } else if (recieved.toString().contains(VERIFY_AUX_CODE_FAILED)) {
                lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(), Light_State_E.abnormal.ordinal());

                this.returnError(Messages.ERROR_INFO_VERIFY_AUX_CODE_FAILED);
                return;
            } else if (recieved.toString().contains(VERIFY_AUX_AREA_FAILED)) {
                lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(), Light_State_E.abnormal.ordinal());

                this.returnError(Messages.ERROR_INFO_VERIFY_AUX_AREA_FAILED);
                return;
            } else if (recieved.toString().contains(VERIFY_PARAM_AREA_FAILED)) {
                lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(), Light_State_E.abnormal.ordinal());

                this.returnError(Messages.ERROR_INFO_VERIFY_PARAM_AREA_FAILED);
                return;
            } else if (recieved.toString().contains(PARAM_LEN_ERR)) {
                lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(), Light_State_E.abnormal.ordinal());

                this.returnError(Messages.ERROR_INFO_PARAM_LEN_ERR);
                return;
            } else if (recieved.toString().contains(AUX_CODE_EXEC_FAILED)) {
                lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(), Light_State_E.abnormal.ordinal());

                this.returnError(Messages.ERROR_INFO_AUX_CODE_EXEC_FAILED);
                return;
            }
        }
    }

    /**
     * Runs after a failed start frame when light debugging is on and text arrived: "Bootrom start"
     * turns the CPU light green, otherwise the serial light goes red; boot source and read errors
     * are taken from the text, and the BOOTROM light is set red before all lights are redrawn.
     */
    protected void readBootromInfoNACK(String temp) {
        boolean needUpdateLight = UnknownDevice.isOpenLightDebug() && temp.length() > 0;
        if (needUpdateLight) {
            if (temp.contains(BOOTROM_START)) {
                received(BOOTROM_START);
                lightCurrentStateMap.put(Light_E.CPU.name(), Light_State_E.normal.ordinal());

            } else {
                lightCurrentStateMap.put(Light_E.SERIAL.name(), Light_State_E.abnormal.ordinal());
            }

            if (((UnknownDevice) this.burner.getBurnContext().getDeviceSetting()).isSupportBurnByLibBootrom()) {
                updateBootromForLib(temp);
            } else {
                updateLightNACK(temp);
            }

            // 被动点亮Bootrom区灯。
            lightCurrentStateMap.put(Light_E.BOOTROM.name(), Light_State_E.abnormal.ordinal());
            updateLightState();
        }
    }

    /**
     * Each boot source line found is echoed and shown on the boot-from label; with none of them
     * the BOOTROM light is red. The read eMMC and read SD errors turn their lights red, and their
     * absence turns them green.
     */
    private static void updateLightNACK(String temp) {
        if (temp.contains(BOOTROM_FROM_NAND)) {
            received(BOOTROM_FROM_NAND);
            updateBootFromLbl("Nand");
        }

        if (temp.contains(BOOTROM_FROM_EMMC)) {
            received(BOOTROM_FROM_EMMC);
            updateBootFromLbl("");
        }

        if (temp.contains(BOOTROM_FROM_SD)) {
            received(BOOTROM_FROM_SD);
            updateBootFromLbl("");
        }
        boolean checkFlash = !temp.contains(BOOTROM_FROM_NAND) && !temp.contains(BOOTROM_FROM_EMMC) && !temp.contains(BOOTROM_FROM_SD);
        if (checkFlash) {
            lightCurrentStateMap.put(Light_E.BOOTROM.name(), Light_State_E.abnormal.ordinal());
        }

        if (temp.contains(BOOTROM_READ_EMMC_ERROR)) {
            received(BOOTROM_READ_EMMC_ERROR);
            lightCurrentStateMap.put(Light_E.READ_EMMC.name(), Light_State_E.abnormal.ordinal());
        } else {
            lightCurrentStateMap.put(Light_E.READ_EMMC.name(), Light_State_E.normal.ordinal());
        }

        if (temp.contains(BOOTROM_READ_SD_ERROR)) {
            received(BOOTROM_READ_SD_ERROR);
            lightCurrentStateMap.put(Light_E.READ_SD.name(), Light_State_E.abnormal.ordinal());
        } else {
            lightCurrentStateMap.put(Light_E.READ_SD.name(), Light_State_E.normal.ordinal());
        }
    }

    /**
     * Lib-bootrom variant: "Boot Media:" lines set the boot-from label, and the eMMC and SD init
     * and read error lines set the READ_EMMC and READ_SD lights in turn.
     */
    private static void updateBootromForLib(String temp) {
        if (temp.contains(BOOTROM_START)) {
            lightCurrentStateMap.put(Light_E.CPU.name(), Light_State_E.normal.ordinal());
        }

        if (temp.contains(BOOTROM_MEDIA_SPI)) {
            updateBootFromLbl("");
        }

        if (temp.contains(BOOTROM_MEDIA_NAND)) {
            updateBootFromLbl("NAND");
        }

        if (temp.contains(BOOTROM_MEDIA_SD)) {
            updateBootFromLbl("");
        }

        if (temp.contains(BOOTROM_MEDIA_EMMC)) {
            updateBootFromLbl("");
        }

        if (temp.contains(EMMC_INIT_ERR)) {
            lightCurrentStateMap.put(Light_E.READ_EMMC.name(), Light_State_E.abnormal.ordinal());
        } else {
            lightCurrentStateMap.put(Light_E.READ_EMMC.name(), Light_State_E.normal.ordinal());
        }

        if (temp.contains(EMMC_READ_ERR)) {
            lightCurrentStateMap.put(Light_E.READ_EMMC.name(), Light_State_E.abnormal.ordinal());
        } else {
            lightCurrentStateMap.put(Light_E.READ_EMMC.name(), Light_State_E.normal.ordinal());
        }

        if (temp.contains(EMMC_NORMAL_READ_ERR)) {
            lightCurrentStateMap.put(Light_E.READ_EMMC.name(), Light_State_E.abnormal.ordinal());
        } else {
            lightCurrentStateMap.put(Light_E.READ_EMMC.name(), Light_State_E.normal.ordinal());
        }

        if (temp.contains(SD_INIT_ERR)) {
            lightCurrentStateMap.put(Light_E.READ_SD.name(), Light_State_E.abnormal.ordinal());
        } else {
            lightCurrentStateMap.put(Light_E.READ_SD.name(), Light_State_E.normal.ordinal());
        }

        if (temp.contains(SD_READ_ERR)) {
            lightCurrentStateMap.put(Light_E.READ_SD.name(), Light_State_E.abnormal.ordinal());
        } else {
            lightCurrentStateMap.put(Light_E.READ_SD.name(), Light_State_E.normal.ordinal());
        }

        if (temp.contains(SD_NORMAL_READ_ERR)) {
            lightCurrentStateMap.put(Light_E.READ_SD.name(), Light_State_E.abnormal.ordinal());
        } else {
            lightCurrentStateMap.put(Light_E.READ_SD.name(), Light_State_E.normal.ordinal());
        }
    }

    /**
     * After an accepted start frame: the CPU light turns green and the text is parsed for boot
     * source and read errors; with no text both read lights turn green. The BOOTROM light then
     * turns green and all lights are redrawn.
     */
    protected void readBootromInfoAck(String temp) {
        if (UnknownDevice.isOpenLightDebug()) {
            lightCurrentStateMap.put(Light_E.CPU.name(), Light_State_E.normal.ordinal());
            if (temp.length() > 0) {

                if (((UnknownDevice) this.burner.getBurnContext().getDeviceSetting()).isSupportBurnByLibBootrom()) {
                    updateBootromForLib(temp);
                } else {
                    updateBootromACK(temp);
                }
                // The parsed text is cleared so the same bootrom lines are not parsed again by the
                // checks that follow.
                deleteContent(serialReceived);
            } else {
                lightCurrentStateMap.put(Light_E.READ_EMMC.name(), Light_State_E.normal.ordinal());
                lightCurrentStateMap.put(Light_E.READ_SD.name(), Light_State_E.normal.ordinal());
            }

            // read成功之后Bootrom区域灯才变绿。
            lightCurrentStateMap.put(Light_E.BOOTROM.name(), Light_State_E.normal.ordinal());
            updateLightState();
        }
    }

    /**
     * Like updateLightNACK but each line found is echoed with a newline, and there is no red
     * BOOTROM fallback when no boot source line appears.
     */
    private static void updateBootromACK(String temp) {
        if (temp.contains(BOOTROM_START)) {
            receivedln(BOOTROM_START);
            lightCurrentStateMap.put(Light_E.CPU.name(), Light_State_E.normal.ordinal());
        }

        if (temp.contains(BOOTROM_FROM_NAND)) {
            receivedln(BOOTROM_FROM_NAND);
            updateBootFromLbl("NAND");
        }

        if (temp.contains(BOOTROM_FROM_EMMC)) {
            receivedln(BOOTROM_FROM_EMMC);
            updateBootFromLbl("");
        }

        if (temp.contains(BOOTROM_FROM_SD)) {
            receivedln(BOOTROM_FROM_SD);
            updateBootFromLbl("");
        }

        if (temp.contains(BOOTROM_READ_EMMC_ERROR)) {
            receivedln(BOOTROM_READ_EMMC_ERROR);
            lightCurrentStateMap.put(Light_E.READ_EMMC.name(), Light_State_E.abnormal.ordinal());
        } else {
            lightCurrentStateMap.put(Light_E.READ_EMMC.name(), Light_State_E.normal.ordinal());
        }

        if (temp.contains(BOOTROM_READ_SD_ERROR)) {
            receivedln(BOOTROM_READ_SD_ERROR);
            lightCurrentStateMap.put(Light_E.READ_SD.name(), Light_State_E.abnormal.ordinal());
        } else {
            lightCurrentStateMap.put(Light_E.READ_SD.name(), Light_State_E.normal.ordinal());
        }
    }

    /**
     * Head frame failed: the DDR init light turns red and the DDR training text is checked.
     */
    protected void readBootromAndDDrNAck(String temp) {
        if (UnknownDevice.isOpenLightDebug()) {
            // 被动亮DDR初始化灯。
            lightCurrentStateMap.put(Light_E.DDR_INIT.name(), Light_State_E.abnormal.ordinal());
            if (getLightView() != null) {
                this.updateLightColor(getLightView().getDdrInitLbl(), lightCurrentStateMap.get(Light_E.DDR_INIT.name()));
            }
            readDdrTrainingInfo(temp);
        }
    }

    /**
     * Head frame accepted: the DDR init light turns green and the DDR training text is checked.
     */
    protected void readBootromAndDDrAck(String temp) {
        if (UnknownDevice.isOpenLightDebug()) {
            lightCurrentStateMap.put(Light_E.DDR_INIT.name(), Light_State_E.normal.ordinal());
            if (lightView != null) {
                this.updateLightColor(lightView.getDdrInitLbl(), lightCurrentStateMap.get(Light_E.DDR_INIT.name()));
            }
            readDdrTrainingInfo(temp);
        }
    }

    /**
     * Picks the error list by device type, then sets DDR_TRAINING green unless an error was found;
     * no text also counts as green. The stored value is unboxed in the comparison, so the
     * DDR_TRAINING key must hold a value, as initLightState ensures.
     */
    protected void readDdrTrainingInfo(String temp) {
        if (temp.length() > 0 && !temp.equalsIgnoreCase("")) {
            if (((UnknownDevice) this.burner.getBurnContext().getDeviceSetting()).isSupportBurnByLibBootrom()) {
                supportLibBootrom(temp);
            } else {
                notSupportLibBootrom(temp);
            }
            if (lightCurrentStateMap.get(Light_E.DDR_TRAINING.name()) != Light_State_E.abnormal.ordinal()) {
                lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.normal.ordinal());
            }
        } else {
            // 启动之后灯才变绿色。
            lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.normal.ordinal());
        }

        updateLightState();
    }

    /**
     * Any of the listed training failures turns DDR_TRAINING red; this method never turns it
     * green.
     */
    public static void notSupportLibBootrom(String temp) {
        if (temp.contains(DDRTRINING_SWL)) {
            lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.abnormal.ordinal());

        }
        if (temp.contains(DDRTRINING_SGA)) {
            lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.abnormal.ordinal());

        }
        if (temp.contains(DDRTRINING_HGA)) {
            lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.abnormal.ordinal());

        }
        if (temp.contains(DDRTRINING_HRD)) {
            lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.abnormal.ordinal());

        }
        if (temp.contains(DDRTRINING_SRD)) {
            lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.abnormal.ordinal());

        }
        if (temp.contains(DDRTRINING_SWD)) {
            lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.abnormal.ordinal());

        }
        if (temp.contains(DDRTRINING_DDR_FAILED)) {
            lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.abnormal.ordinal());

        }
        if (temp.contains(DDR_DDRE)) {
            lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.abnormal.ordinal());

        }
        // "Err" alone is not enough; it counts only together with DDR_DDRTR.
        if (temp.contains(DDR_DDRTR) && temp.contains(DDR_Err)) {
            lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.abnormal.ordinal());

        }
    }

    /**
     * Lib-bootrom error list: any match turns DDR_TRAINING red; this method never turns it green.
     */
    public static void supportLibBootrom(String temp) {

        if (temp.contains(DDR_WL_ERR)) {
            lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.abnormal.ordinal());

        }
        if (temp.contains(DDR_HWG_ERR)) {
            lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.abnormal.ordinal());

        }
        if (temp.contains(DDR_GATE_ERR)) {
            lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.abnormal.ordinal());

        }
        if (temp.contains(DDR_DDRT_ERR)) {
            lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.abnormal.ordinal());

        }
        if (temp.contains(DDR_HWRD_ERR)) {
            lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.abnormal.ordinal());

        }
        if (temp.contains(DDR_MPR_ERR)) {
            lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.abnormal.ordinal());

        }
        if (temp.contains(DDR_DATAEYE_ERR)) {
            lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.abnormal.ordinal());

        }
        if (temp.contains(DDR_DDRE)) {
            lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.abnormal.ordinal());

        }
    }

    /**
     * Uses the same checks as the light updates, but only echoes the whole text when a failure is
     * found and leaves the lights unchanged.
     */
    protected void outDdrTrainingInfo(String temp) {
        if (temp.length() > 0 && !temp.equalsIgnoreCase("")) {
            boolean isddrSuccess = true;
            if (((UnknownDevice) this.burner.getBurnContext().getDeviceSetting()).isSupportBurnByLibBootrom()) {

                if (temp.contains(DDR_WL_ERR)) {
                    isddrSuccess = false;
                }
                if (temp.contains(DDR_HWG_ERR)) {
                    isddrSuccess = false;
                }
                if (temp.contains(DDR_GATE_ERR)) {
                    isddrSuccess = false;
                }
                if (temp.contains(DDR_DDRT_ERR)) {
                    isddrSuccess = false;
                }
                if (temp.contains(DDR_HWRD_ERR)) {
                    isddrSuccess = false;
                }
                if (temp.contains(DDR_MPR_ERR)) {
                    isddrSuccess = false;
                }
                if (temp.contains(DDR_DATAEYE_ERR)) {
                    isddrSuccess = false;
                }
                if (temp.contains(DDR_DDRE)) {
                    isddrSuccess = false;
                }
            } else {

                if (temp.contains(DDRTRINING_SWL)) {
                    isddrSuccess = false;
                }
                if (temp.contains(DDRTRINING_SGA)) {
                    isddrSuccess = false;
                }
                if (temp.contains(DDRTRINING_HGA)) {
                    isddrSuccess = false;
                }
                if (temp.contains(DDRTRINING_HRD)) {
                    isddrSuccess = false;
                }
                if (temp.contains(DDRTRINING_SRD)) {
                    isddrSuccess = false;
                }
                if (temp.contains(DDRTRINING_SWD)) {
                    isddrSuccess = false;
                }
                if (temp.contains(DDRTRINING_DDR_FAILED)) {
                    isddrSuccess = false;
                }
                if (temp.contains(DDR_DDRE)) {
                    isddrSuccess = false;
                }
                if (temp.contains(DDR_DDRTR) && temp.contains(DDR_Err)) {
                    isddrSuccess = false;
                }
            }
            if (!isddrSuccess) {
                received(temp);
            }
        }
    }

    /**
     * 读取启动信息判断由那个FLASH启动、FLASH信息
     * 
     * @param temp
     */
    protected static void readBootInfo(String temp) {
        // Reads the boot log for the fastboot, flash and match lights: FASTBOOT_START turns
        // BOOTROM and FASTBOOT_START green, the start-mode error turns the match light red, and
        // the NAND and eMMC detection lines set their flash lights and compare against the boot
        // media stored in fastbootFromFlash. The eMMC checks run after the NAND checks and can set
        // the match light again.
        if (temp.length() > 0) {
            if (temp.contains(FASTBOOT_START)) {

                lightCurrentStateMap.put(Light_E.BOOTROM.name(), Light_State_E.normal.ordinal());

                lightCurrentStateMap.put(Light_E.FASTBOOT_START.name(), Light_State_E.normal.ordinal());
            }
            if (temp.contains(FASTBOOT_NO_CURRENT_START)) {

                lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(), Light_State_E.abnormal.ordinal());
            } else {

                lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(), Light_State_E.normal.ordinal());
            }
            // The boot media name is saved statically so later steps can compare it with the
            // detected flash.
            fastbootFromFlash = getBootFrom(temp);
            if (temp.contains(FASTBOOT_NO_NAND_FLASH)) {

                lightCurrentStateMap.put(Light_E.FLASH_NAND.name(), Light_State_E.warn.ordinal());
                if (fastbootFromFlash != null) {
                    if (fastbootFromFlash.equalsIgnoreCase("nand")) {
                        lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(), Light_State_E.abnormal.ordinal());
                    } else {
                        lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(), Light_State_E.normal.ordinal());
                    }
                }
            } else if (temp.contains(FASTBOOT_HAVE_NAND_FLASH_MFCV100) || temp.contains(FASTBOOT_HAVE_NAND_FLASH_OTHER)) {

                lightCurrentStateMap.put(Light_E.FLASH_NAND.name(), Light_State_E.normal.ordinal());
                if (fastbootFromFlash != null && fastbootFromFlash.equalsIgnoreCase("")) {
                    lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(), Light_State_E.abnormal.ordinal());
                } else {
                    lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(), Light_State_E.normal.ordinal());
                }

            } else if (temp.contains("start download process.")) {

                lightCurrentStateMap.put(Light_E.FLASH_NAND.name(), Light_State_E.warn.ordinal());
            }
            if (temp.contains(FASTBOOT_NO_EMMC_FLASH)) {

                lightCurrentStateMap.put(Light_E.FLASH_EMMC.name(), Light_State_E.warn.ordinal());
                if (fastbootFromFlash != null) {
                    if (fastbootFromFlash.equalsIgnoreCase("")) {
                        lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(), Light_State_E.abnormal.ordinal());
                    } else {
                        lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(), Light_State_E.normal.ordinal());
                    }
                }

            } else if (temp.contains(FASTBOOT_HAVE_EMMC_FLASH)) {
                lightCurrentStateMap.put(Light_E.FLASH_EMMC.name(), Light_State_E.normal.ordinal());
                if (fastbootFromFlash != null && fastbootFromFlash.equalsIgnoreCase("nand")) {
                    lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(), Light_State_E.abnormal.ordinal());
                } else {
                    lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(), Light_State_E.normal.ordinal());
                }
            } else if (temp.contains("start download process.")) {

                lightCurrentStateMap.put(Light_E.FLASH_EMMC.name(), Light_State_E.warn.ordinal());
            }
            updateLightState();
        }
    }

    /**
     * Pushes every light except TFTP from the map to the LightView; skipped on the command line or
     * without a view. Each key read here must hold a value, because the value is unboxed to int.
     */
    protected static void updateLightState() {

        if (HiToolUtils.isCmdLine()) {
            return;
        }

        if (getLightView() != null) {
            updateLightColor(getLightView().getSerialLbl(), lightCurrentStateMap.get(Light_E.SERIAL.name()));
            updateLightColor(getLightView().getCpuLbl(), lightCurrentStateMap.get(Light_E.CPU.name()));
            updateLightColor(getLightView().getBootromLbl(), lightCurrentStateMap.get(Light_E.BOOTROM.name()));
            updateLightColor(getLightView().getReadEmmcLbl(), lightCurrentStateMap.get(Light_E.READ_EMMC.name()));
            updateLightColor(getLightView().getReadSDLbl(), lightCurrentStateMap.get(Light_E.READ_SD.name()));

            updateLightColor(getLightView().getDdrInitLbl(), lightCurrentStateMap.get(Light_E.DDR_INIT.name()));
            updateLightColor(getLightView().getDdrTrainingLbl(), lightCurrentStateMap.get(Light_E.DDR_TRAINING.name()));

            updateLightColor(getLightView().getFastbootStartLbl(), lightCurrentStateMap.get(Light_E.FASTBOOT_START.name()));

            updateLightColor(getLightView().getFlashTypeMatchLbl(), lightCurrentStateMap.get(Light_E.FLASH_AND_IMAGE_MATCH.name()));
            updateLightColor(getLightView().getEmmcFlash(), lightCurrentStateMap.get(Light_E.FLASH_EMMC.name()));
            updateLightColor(getLightView().getNandFlash(), lightCurrentStateMap.get(Light_E.FLASH_NAND.name()));
        }
    }

    /**
     * Turns the serial light red in the map and on the view; skipped on the command line or when
     * light debugging is off.
     */
    protected static void updateSerialLightToError() {
        if (HiToolUtils.isCmdLine()) {
            return;
        }
        if (UnknownDevice.isOpenLightDebug()) {
            lightCurrentStateMap.put(Light_E.SERIAL.name(), Light_State_E.abnormal.ordinal());
            if (getLightView() != null) {
                updateLightColor(getLightView().getSerialLbl(), lightCurrentStateMap.get(Light_E.SERIAL.name()));
            }
        }
    }

    /**
     * Turns the serial light green in the map and on the view; skipped on the command line or when
     * light debugging is off.
     */
    protected static void updateSerialLightToRight() {
        if (HiToolUtils.isCmdLine()) {
            return;
        }
        if (UnknownDevice.isOpenLightDebug()) {
            lightCurrentStateMap.put(Light_E.SERIAL.name(), Light_State_E.normal.ordinal());
            if (getLightView() != null) {
                updateLightColor(getLightView().getSerialLbl(), lightCurrentStateMap.get(Light_E.SERIAL.name()));
            }
        }
    }

    /**
     * Resets all twelve lights to init (white) and redraws them; runs only with a GUI and a
     * LightView found by the constructor, and the download methods call it first when light
     * debugging is on.
     */
    protected void initLightState() {
        if (HiToolUtils.isCmdLine()) {
            return;
        }
        if (view != null && view instanceof LightView) {
            LightView lightView = (LightView) view;
            lightCurrentStateMap.put(Light_E.SERIAL.name(), Light_State_E.init.ordinal());
            lightCurrentStateMap.put(Light_E.CPU.name(), Light_State_E.init.ordinal());
            lightCurrentStateMap.put(Light_E.BOOTROM.name(), Light_State_E.init.ordinal());
            lightCurrentStateMap.put(Light_E.READ_EMMC.name(), Light_State_E.init.ordinal());
            lightCurrentStateMap.put(Light_E.READ_SD.name(), Light_State_E.init.ordinal());
            lightCurrentStateMap.put(Light_E.DDR_INIT.name(), Light_State_E.init.ordinal());
            lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.init.ordinal());
            lightCurrentStateMap.put(Light_E.FASTBOOT_START.name(), Light_State_E.init.ordinal());
            lightCurrentStateMap.put(Light_E.FLASH_NAND.name(), Light_State_E.init.ordinal());
            lightCurrentStateMap.put(Light_E.FLASH_EMMC.name(), Light_State_E.init.ordinal());
            lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(), Light_State_E.init.ordinal());
            lightCurrentStateMap.put(Light_E.TFTP.name(), Light_State_E.init.ordinal());
            updateLightColor(lightView.getSerialLbl(), lightCurrentStateMap.get(Light_E.SERIAL.name()));
            updateLightColor(lightView.getCpuLbl(), lightCurrentStateMap.get(Light_E.CPU.name()));
            updateLightColor(lightView.getBootromLbl(), lightCurrentStateMap.get(Light_E.BOOTROM.name()));
            updateLightColor(lightView.getReadEmmcLbl(), lightCurrentStateMap.get(Light_E.READ_EMMC.name()));
            updateLightColor(lightView.getReadSDLbl(), lightCurrentStateMap.get(Light_E.READ_SD.name()));
            updateLightColor(lightView.getDdrInitLbl(), lightCurrentStateMap.get(Light_E.DDR_INIT.name()));
            updateLightColor(lightView.getDdrTrainingLbl(), lightCurrentStateMap.get(Light_E.DDR_TRAINING.name()));
            updateLightColor(lightView.getFastbootStartLbl(), lightCurrentStateMap.get(Light_E.FASTBOOT_START.name()));
            updateLightColor(lightView.getFlashTypeMatchLbl(), lightCurrentStateMap.get(Light_E.FLASH_AND_IMAGE_MATCH.name()));
            updateLightColor(lightView.getEmmcFlash(), lightCurrentStateMap.get(Light_E.FLASH_EMMC.name()));
            updateLightColor(lightView.getNandFlash(), lightCurrentStateMap.get(Light_E.FLASH_NAND.name()));
            updateLightColor(lightView.getTftplbl(), lightCurrentStateMap.get(Light_E.TFTP.name()));
        }
    }

    /**
     * Runs on the display thread and waits for it: sets the boot-from label to the message prefix
     * plus the given name and lays out the view again.
     */
    protected static void updateBootFromLbl(final String bootFromFlash) {
        if (HiToolUtils.isCmdLine()) {
            return;
        }
        Display.getDefault().syncExec(new Runnable() {
            @Override
            public void run() {
                if (getLightView() == null) {
                    return;
                }
                getLightView().getBootFromLbl().setText(Messages.LightView_BootFrom + " " + bootFromFlash);
                getLightView().getBootFromLbl().redraw();
                getLightView().getComposite().layout();
            }
        });
    }

    /**
     * Sets the CA type label on the display thread; label and composite are checked for null, and
     * the layout is skipped once the composite is disposed.
     */
    protected void updateCaTypeLbl(final String caType) {
        if (HiToolUtils.isCmdLine()) {
            return;
        }
        Display.getDefault().syncExec(new Runnable() {
            @Override
            public void run() {
                if (getLightView() != null) {
                    if (getLightView().getCaTypeLbl() != null) {
                        getLightView().getCaTypeLbl().setText(Messages.LightView_CAType + " " + caType);
                        getLightView().getCaTypeLbl().redraw();
                    }
                    if (getLightView().getComposite() != null) {
                        if (!lightView.getComposite().isDisposed()) {
                            getLightView().getComposite().layout();
                        }
                    }
                }

            }
        });
    }

    /**
     * @param lightState
     *            0 初始状态；1 正常；2 异常；3 警告
     * @param imageHyperlink
     */
    protected static void updateLightColor(final ImageHyperlink imageHyperlink, final int lightState) {
        if (HiToolUtils.isCmdLine()) {
            return;
        }
        // The state is a Light_State_E ordinal: 0 white, 1 green, 2 red, 3 yellow, anything else
        // white. syncExec blocks the caller until the image is set.
        switch (lightState) {
            case 0: {
                Display.getDefault().syncExec(new Runnable() {
                    @Override
                    public void run() {
                        imageHyperlink.setImage(Activator.getImage("icons/white_light.png"));
                        imageHyperlink.redraw();
                    }
                });
                break;
            }
            case 1: {
                Display.getDefault().syncExec(new Runnable() {
                    @Override
                    public void run() {
                        imageHyperlink.setImage(Activator.getImage("icons/green_light.png"));
                        imageHyperlink.redraw();
                    }
                });
                break;
            }
            case 2: {
                Display.getDefault().syncExec(new Runnable() {
                    @Override
                    public void run() {
                        imageHyperlink.setImage(Activator.getImage("icons/red_light.png"));
                        imageHyperlink.redraw();
                    }
                });
                break;
            }
            case 3: {
                Display.getDefault().syncExec(new Runnable() {
                    @Override
                    public void run() {
                        imageHyperlink.setImage(Activator.getImage("icons/yellow_light.png"));
                        imageHyperlink.redraw();
                    }
                });
                break;
            }
            default: {
                Display.getDefault().syncExec(new Runnable() {
                    @Override
                    public void run() {
                        imageHyperlink.setImage(Activator.getImage("icons/white_light.png"));
                        imageHyperlink.redraw();
                    }
                });
                break;
            }

        }

    }

    /**
     * True only for an UnknownDevice whose NAND alignment type is PAGE in any letter case.
     */
    protected boolean isPage() {
        if (this.burner.getBurnContext().getDeviceSetting() instanceof UnknownDevice) {
            UnknownDevice unknownDevice = (UnknownDevice) this.burner.getBurnContext().getDeviceSetting();
            String nandAlignmentType = unknownDevice.getNandAlignmentType();
            if (nandAlignmentType != null && nandAlignmentType.equalsIgnoreCase("PAGE")) {
                return true;
            }
        }
        return false;
    }

    /**
     * JTAG ways create the JTAG worker and register its print and cancel callbacks with the JTAG
     * library; UsbAndSerial and ways accepted by isSupportUsbNonNude create the USB worker. Both
     * get a sub-monitor sized to totalWork.
     */
    protected void registerJnaFunction(IProgressMonitor uimonitor, int totalWork) {
        SubMonitor subProgressMonitor = SubMonitor.convert(uimonitor, "", totalWork);
        TransferWay transferWay = this.burner.getBurnContext().getTransferWay();

        if (HiToolUtils.isJTagTransferMode(this.burner.getBurnContext().getTransferWay())) {
            new CallLibJTAGWorker(this.frameSetting, this.burner, subProgressMonitor);
            LibJTAGByJNA.instance.jtag_RegisterPrint(CallLibJTAGWorker.JTAGPRINTINFOCALLBACK);
            LibJTAGByJNA.instance.jtag_RegisterCancel(CallLibJTAGWorker.CANCELCALLBACK);
        } else if (transferWay == TransferWay.UsbAndSerial || FastbootView.isSupportUsbNonNude(transferWay)) {
            new CallLibUSBWorker(this.frameSetting, this.burner, subProgressMonitor);
        }
    }

    /**
     * Flash type handed to the frame setting by prepareFile(String); null until setFlashType is
     * called.
     */
    private FlashType flashType;

    public FlashType getFlashType() {
        return flashType;
    }

    public void setFlashType(FlashType flashType) {
        this.flashType = flashType;
    }

    public static InputStream getSOCKET_IN() {
        return SOCKET_IN;
    }

    public static void setSOCKET_IN(InputStream sOCKET_IN) {
        SOCKET_IN = sOCKET_IN;
    }

    public static OutputStream getSOCKET_OUT() {
        return SOCKET_OUT;
    }

    public static void setSOCKET_OUT(OutputStream sOCKET_OUT) {
        SOCKET_OUT = sOCKET_OUT;
    }

    public static IFastbootProgressMonitor getMonitor() {
        return monitor;
    }

    public static void setMonitor(IFastbootProgressMonitor monitor) {
        AbstractBurnerWorker.monitor = monitor;
    }

    public static LightView getLightView() {
        return lightView;
    }

    public static void setLightView(LightView lightView) {
        AbstractBurnerWorker.lightView = lightView;
    }

    public long getSpiBlockSize() {
        return spiBlockSize;
    }

    public void setSpiBlockSize(long spiBlockSize) {
        this.spiBlockSize = spiBlockSize;
    }

    public long getNandBlockSize() {
        return nandBlockSize;
    }

    public void setNandBlockSize(long nandBlockSize) {
        this.nandBlockSize = nandBlockSize;
    }

    public long getPageSize() {
        return pageSize;
    }

    public void setPageSize(long pageSize) {
        this.pageSize = pageSize;
    }

    public String getStrNandInfo() {
        return strNandInfo;
    }

    public void setStrNandInfo(String strNandInfo) {
        this.strNandInfo = strNandInfo;
    }

    public static IViewPart getView() {
        return view;
    }

    public static void setView(IViewPart view) {
        AbstractBurnerWorker.view = view;
    }

    /**
     * Opens a TCP connection to the serial server and publishes its streams as SOCKET_IN and
     * SOCKET_OUT for the send and receive helpers. A null address or port, a non-numeric port, an
     * unknown host or an IO error is logged.
     */
    public Socket createSocketConnection(String serialServerIp, String serialPort) {
        try {
            if (null == serialServerIp) {
                Log.errorln(Messages.MESSAGE_SERIALSERVER_IP_ERROR);
                return null;
            }
            if (null == serialPort) {
                Log.errorln(Messages.MESSAGE_NUMBERFORMAT_EXCEPTION);
                return null;
            }

            // The port arrives as text; Integer.parseInt throws NumberFormatException for a
            // non-numeric value, which is caught below.
            socket = new Socket(serialServerIp, Integer.parseInt(serialPort));
            this.setSOCKET_IN(socket.getInputStream());
            this.setSOCKET_OUT(socket.getOutputStream());
        } catch (NumberFormatException e) {
            Log.errorln(Messages.MESSAGE_NUMBERFORMAT_EXCEPTION);
        } catch (UnknownHostException e) {
            Log.errorln(Messages.MESSAGE_UNKNOWHOST_EXCEPTION);
        } catch (IOException e) {
            Log.errorln(Messages.IO_EXCEPTION);
        }
        // On failure the returned value is whatever the static socket field already held, or null
        // if none was opened.
        return socket;
    }

    /**
     * Sends "reset" without waiting for a result, except on JTAG ways for the series listed below,
     * where no reset command is sent.
     */
    public void sendResetCommand() throws IOException, ReceiveTimeOutException {
        // JTag通道Reset命令之后就没有在回复，设置为特殊处理
        boolean isResetJtag = false;
        TransferWay curTransferWay = this.burner.getBurnContext().getTransferWay();
        isResetJtag = (FastbootView.isHi3231V530Series() || FastbootView.isHi3796MV200Series() || FastbootView.isHi3716MV410_CA_N_Series())
                && (curTransferWay == TransferWay.JTAG || curTransferWay == TransferWay.JTAGAndNet || curTransferWay == TransferWay.JTAGAndSerial);

        if (!isResetJtag) {
            String resetCommand = "reset";
            this.sendCommandNoReturnValue(resetCommand);
        }

    }

    /**
     * Returns false in this class.
     */
    protected boolean usbStart(TransferWay transferWay) throws ReceiveTimeOutException, IOException {
        return false;
    }
}
