/*
 * Drives a board's boot ROM over serial, I2C, USB or JTAG. It sends a boot image as framed
 * messages: a start frame, then for each file a head frame, CRC-checked data frames and a tail
 * frame. It then sends text commands and reads their output until an [EOT] marker. sendFrame and
 * its transport variants resend a frame on a 0x55 reply or on silence, and succeed on 0xAA. The
 * port streams, receive buffers, monitor and light view are static, so all instances share them.
 * createConnection must run before serial sends. Parsed boot text sets light states shown as
 * colored icons.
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
import com.selnelor.fastboot.model.ToolType;
import com.selnelor.fastboot.model.TransferWay;
import com.selnelor.fastboot.model.config.PreferenceConfig;
import com.selnelor.fastboot.model.define.IBurner;
import com.selnelor.fastboot.model.define.IFastbootProgressMonitor;
import com.selnelor.fastboot.model.devices.IFrameSetting;
import com.selnelor.fastboot.model.devices.unknown.UDFrameSetting;
import com.selnelor.fastboot.model.devices.unknown.UnknownDevice;
import com.selnelor.fastboot.model.event.FastbootEvent;
import com.selnelor.fastboot.model.receive.ReceiveTimeOutException;
import com.selnelor.fastboot.preferences.FastbootPreferences;
import com.selnelor.fastboot.utilitily.DataUtils;
import com.selnelor.fastboot.utilitily.HiToolUtils;
import com.selnelor.fastboot.utilitily.PropertiesUtility;
import com.selnelor.fastboot.views.FastbootView;
import com.selnelor.fastboot.views.LightView;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TooManyListenersException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.obvelin.tftp.hitool.TFTPService;

/**
 * Listens for serial port events so arriving bytes can be pushed into serialReceived in the
 * background. Most state declared below is static, so a second instance works on the same port,
 * streams, buffers and light map as the first.
 */
public abstract class AbstractBurnerWorker extends WorkerUtility implements
		IBurnerWorker, SerialPortEventListener {

	// messages
	protected static final String msg_BootFileNotFound = "Boot file not found!";
	protected static final String msg_FailedToReadBootFile = "Failed to read boot file!";

	/**
	 * One constant per indicator of the light view. name() is the key into lightCurrentStateMap,
	 * so renaming a constant changes the key that every reader and writer uses.
	 */
	protected static enum Light_E {
		CPU, BOOTROM, READ_EMMC, READ_SD, DDR_INIT, DDR_TRAINING, FASTBOOT_START, FLASH_NAND, FLASH_EMMC, FLASH_AND_IMAGE_MATCH, SERIAL, TFTP
	}

	/**
	 * The ordinal, not the constant, is stored in lightCurrentStateMap, and updateLightColor
	 * switches on it: 0 white, 1 green, 2 red, 3 yellow. Reordering these constants therefore
	 * changes the colors shown.
	 */
	protected static enum Light_State_E {
		init, normal, abnormal, warn
	}
	protected static final String msg_TimeoutWhileReceiveCommandExecuteResult = Messages.ERROR_INFO_EXECUTE_COMMAND_TIME_OUT;
    /**
     * Prompt printed by readDataFromConsole when the whole device length has to be typed in on the
     * command line.
     */
    private static final String GET_LAST_LENGTH ="Please enter the entire device length(K/M):";
	protected static final String msg_ResendCommand = "Resend command...";
	protected static final String msg_SendCommand = "Send command";
	protected static final String msg_UserCancelled = "User Cancelled!";
	/**
	 * Substrings looked for in fastboot's console output by readBootInfo. Matching uses
	 * String.contains, so the text must match the board's output exactly, including case and
	 * spelling.
	 */
	protected static final String FASTBOOT_NO_CURRENT_START = "*** Not upport current start mode";
	protected static final String FASTBOOT_REG_NAME = "Reg Name:";
	protected static final String FASTBOOT_NO_NAND_FLASH = "No NAND device found!!!";
	protected static final String FASTBOOT_NO_EMMC_FLASH = "No MMC/SD card detect when read `SDIO_CARD_DETECT` pin.";
	protected static final String FASTBOOT_START_OVER = "SDK Version:";
	protected static final String FASTBOOT_HAVE_SPI_FLASH = "Check spi flash controller v350. found";
	protected static final String FASTBOOT_HAVE_NAND_FLASH_MFCV100 = "NAND Check Flash Memory Controller v100 ... Found";
	protected static final String FASTBOOT_HAVE_NAND_FLASH_OTHER = "Check nand flash controller";
	protected static final String FASTBOOT_HAVE_EMMC_FLASH = "MMC/SD Card:";
	
	protected static final int HEX = 16;
	/**
	 * Size constants in bytes: 32 MiB and 128 MiB file blocks, 512-byte eMMC blocks, 4096-byte
	 * HI3231V530 blocks and 5 MiB chunks.
	 */
	protected static final int FILE_BLOCK_SIZE_32 = 32 * 1024 * 1024;
	protected static final int FILE_BLOCK_SIZE_128 = 128 * 1024 * 1024;
	protected static final int EMMC_BLOCKSZIE = 512;
	protected static final int HI3231V530_BLOCKSZIE = 4096;
	protected static final int SEPARATE_CHUNKLEN = 5 * 1024 * 1024;
	/**
	 * DDR training markers for devices that do not use libbootrom. readDdrTrainingInfo and
	 * outDdrTrainingInfo treat any one of them found in the text as a failed training.
	 */
	protected static final String DDRTRINING_SWL = "SWL";
	protected static final String DDRTRINING_SGA = "SGA";
	protected static final String DDRTRINING_HGA = "HGA";
	protected static final String DDRTRINING_HRD = "HRD";
	protected static final String DDRTRINING_SRD = "SRD";
	protected static final String DDRTRINING_SWD = "SWD";
	protected static final String DDRTRINING_DDR_FAILED = "DDR training failed";
	
	/**
	 * Boot ROM messages parsed from serialReceived after the start frame by updateLightNACK and
	 * updateBootromACK, which set the boot-from label and the eMMC and SD read lights.
	 */
	protected static final String BOOTROM_START = "Bootrom start";
	protected static final String BOOTROM_FROM_NAND = "Boot from NAND";
	protected static final String BOOTROM_FROM_EMMC = "Boot from eMMC";
	protected static final String BOOTROM_FROM_SD = "Boot from SD";
	protected static final String BOOTROM_READ_EMMC_ERROR = "Read eMMC error";
	protected static final String BOOTROM_READ_SD_ERROR = "Read SD error";

	/**
	 * libbootrom forms of the boot media message, checked by updateBootromForLib. getBootFrom
	 * reads the value after the shared "Boot Media: " prefix.
	 */
	protected static final String BOOTROM_MEDIA_SPI = "Boot Media: SPI";
	protected static final String BOOTROM_MEDIA_NAND = "Boot Media: NAND";
	protected static final String BOOTROM_MEDIA_SD = "Boot Media: SD";
	protected static final String BOOTROM_MEDIA_EMMC = "Boot Media: EMMC";
    /**
     * Set in the constructor. ToolType.Composite chooses UI dialogs and Eclipse preferences over
     * the command-line paths.
     */
    protected ToolType toolType;
	
	//libbootrom
	protected static final String EMMC_INIT_ERR = "eMMC init error";
	/**
	 * Together with EMMC_INIT_ERR above, these libbootrom read errors are searched for by
	 * updateBootromForLib to set the eMMC and SD read lights.
	 */
	protected static final String EMMC_READ_ERR = "eMMC read error";
	protected static final String EMMC_NORMAL_READ_ERR = "eMMC normal read error";
	protected static final String SD_INIT_ERR = "SD init error";
	protected static final String SD_READ_ERR = "SD read error";
	protected static final String SD_NORMAL_READ_ERR = "SD normal read error";
	
	//libbootrom check ca information
	protected static final String HEAD_AREA_FORMAT_ERR = "Head area format error";
	/**
	 * Together with HEAD_AREA_FORMAT_ERR above, these are the image checks reported by libbootrom.
	 * readAuxAreaForLibBootrom turns the first one it finds into a localized error.
	 */
	protected static final String VERIFY_KEY_AREA_FAILED = "Verify Key Area failed";
	protected static final String AUX_AREA_FORMAT_ERR = "Auxiliary area format error";
	protected static final String VERIFY_AUX_CODE_FAILED = "Verify Auxiliary Code failed";
	protected static final String VERIFY_AUX_AREA_FAILED = "Verify Auxiliary Area failed";
	protected static final String VERIFY_PARAM_AREA_FAILED = "Verify Param Area failed";
	protected static final String PARAM_LEN_ERR = "Param length error";
	protected static final String AUX_CODE_EXEC_FAILED = "Auxiliary code execution failed";
	/**
	 * DDR_DDRE counts as a training failure on its own. On non-libbootrom devices, DDR_DDRTR
	 * counts only when DDR_Err also appears in the same text.
	 */
	protected static final String DDR_DDRE = "DDRE";
	protected static final String DDR_DDRTR = "DDRTR";
	protected static final String DDR_Err = "Err";
	
	/**
	 * libbootrom DDR training failures, checked by readDdrTrainingInfo and outDdrTrainingInfo.
	 */
	protected static final String DDR_WL_ERR = "WL Err";
	protected static final String DDR_HWG_ERR = "HWG Err";
	protected static final String DDR_GATE_ERR = "Gate Err";
	protected static final String DDR_DDRT_ERR = "DDRT Err";
	protected static final String DDR_HWRD_ERR = "HWRD Err";
	protected static final String DDR_MPR_ERR = "MPR Err";
	protected static final String DDR_DATAEYE_ERR = "Dataeye Err";
	
	/**
	 * FASTBOOT_START turns both BOOTROM and FASTBOOT_START green in readBootInfo. REALLY_SCRUB is
	 * a prompt that sendCommand answers with y when a command times out while it is showing.
	 */
	protected static final String FASTBOOT_START = "System startup";
	protected static final String REALLY_SCRUB = "Really scrub this NAND flash?";
	/**
	 * Shared by all instances: maps a Light_E name to a Light_State_E ordinal. initLightState
	 * fills every key. Before that, get returns null, and a null passed to updateLightColor's int
	 * parameter fails on unboxing.
	 */
	protected static final Map<String, Integer> lightCurrentStateMap = new HashMap<String, Integer>();
	/**
	 * Set by the constructor when light debugging is on and the light view is open. The update
	 * methods test it for null and then leave the widgets alone.
	 */
	private static LightView lightView = null;

	/**
	 * Flash geometry in bytes, zero until set through the setters at the end of the class.
	 */
	protected long spiBlockSize = 0;
	protected long nandBlockSize = 0;
	protected long pageSize = 0;
	protected boolean isCaChipByLibBootrom = true;
	/**
	 * The workbench part found for LightView.ID. initLightState acts only when it is really a
	 * LightView.
	 */
	private static IViewPart view = null;
	/**
	 * Streams of the port most recently opened by createConnection. They are static, so every
	 * worker reads and writes the same port. They stay null before the first connection, and then
	 * sendBytes returns 0 and send returns -1.
	 */
	private static OutputStream SERIAL_OUT;

	private static InputStream SERIAL_IN;
	/**
	 * Port handle shared by all workers. close() closes it but leaves the reference in place.
	 */
	private static SerialPort serialPort;

	/**
	 * Owner name passed to CommPortIdentifier.open, so other programs can see who holds the port.
	 */
	private static String OWNER = "JAVA_FASTBOOT";

	/**
	 * Single byte written by sendBreak. handleCancel and the TFTP retry loop send it to interrupt
	 * the board.
	 */
	private static final byte[] BREAK = { 0x03 };
	public static final int LOOP = 1000;

	/**
	 * Milliseconds to wait for the reply to a data or tail frame before resending it. TIMEOUT_PING
	 * below is the ping limit in milliseconds.
	 */
	protected static final int TIME_FRAME_DATA = 500;
	protected static final int TIME_WAIT_FASTBOOT_INFO = 500;
	protected static final int TIMEOUT_PING = 5000; 

	/**
	 * Reply window in milliseconds for command frames. On the command line it is the tftpTimeout
	 * property, otherwise the serial command timeout preference. A property value that is not a
	 * number makes Integer.valueOf throw NumberFormatException.
	 */
	public static int getTimeFrameCommand() {
		if (HiToolUtils.isCmdLine()) {
			String timeout = PropertiesUtility
					.queryForString("tftpTimeout");
			return Integer.valueOf(timeout);
		} else {
			return FastbootPreferences
					.getInt("selnelor.fastboot.commands.serial_command_timeout");
		}
		
	}
	/**
	 * Reply window for head frames. It reads the same property and preference as
	 * getTimeFrameCommand, so both windows are equal.
	 */
	public static int getTimeFrameHead() {
		if (HiToolUtils.isCmdLine()) {
			String timeout = PropertiesUtility
					.queryForString("tftpTimeout");
			return Integer.valueOf(timeout);
		} else {
			return FastbootPreferences
					.getInt("selnelor.fastboot.commands.serial_command_timeout");
		}
	}
	public ToolType getToolType() {

		return toolType;

			
	}
	
	/**
	 * <b>frame command sending timeout</b>.
	 */
	static int TIMEOUT_SEND_FRAME = 10000;
	/**
	 * TIMEOUT_SEND_FRAME above is the total time in milliseconds a data, tail, head or command
	 * frame is resent before giving up. Both values are static and not final, so changing one
	 * affects every worker.
	 */
	static int TIMEOUT_SEND_FRAME_BOARD = 15000;

	/**
	 * Holds the result of getLastPartitionLength. It is a field because the dialog's anonymous
	 * Runnable cannot assign a local variable. -1 means the dialog was cancelled.
	 */
	private long lastLen = 0;


	/**
	 * Boot medium that getBootFrom finds in readBootInfo, such as NAND or EMMC. It is null when
	 * the text names none.
	 */
	protected String fastbootFromFlash;

	/**
	 * Supplies the files to send and their addresses. The libbootrom paths cast it to
	 * UDFrameSetting, so they need that subtype.
	 */
	protected IFrameSetting frameSetting;



	/**
	 * Lets other code add text to the serial buffer that sendCommand and getCurReceived read.
	 */
	public static void setReceived(String printInfo) {
		serialReceived.append(printInfo);
    }
	

	/**
	 * Static progress and event sink. When it is null, output goes to System.out and System.err,
	 * and returnError does nothing.
	 */
	protected static IFastbootProgressMonitor monitor;
	/**
	 * Cancellation source polled by the send and wait loops. Most of them call isCanceled without
	 * a null check, so it must be set through setProgressMonitor before sending.
	 */
	protected IProgressMonitor uimonitor ;
	/**
	 * Gives access to the burn context, whose transfer way, device setting and platform type are
	 * read on nearly every send.
	 */
	protected IBurner burner;
	protected ToolType toolTyte;
	
	
	 public void setToolType(ToolType toolType) {
		this.toolType = toolType;
	}
	

	/**
	 * One receive buffer per transport. serialReceived is filled by serialEvent or by the frame
	 * senders. The I2C, USB and JTAG buffers are filled on demand by getCurReceived and
	 * sendJtagCmd. Every command clears all four first, so text from an earlier command does not
	 * count.
	 */
	protected static final StringBuilder serialReceived = new StringBuilder();
	protected static final StringBuilder i2csReceived = new StringBuilder();
	protected static final StringBuilder usbsReceived = new StringBuilder();
	protected static final StringBuilder jtagReceived = new StringBuilder();

	protected static final String NEW_LINE = "\n";

	/**
	 * <b>files to burn</b>.
	 */
	protected FileInfo[] fileList;

	/**
	 * <b>serial operation resend times</b>.
	 * <ul>
	 * <li>default value is 5.
	 * </ul>
	 */
	protected int RETY_TIMES = 5;

	/**
	 * <b>read operation timeout.</b>
	 * <ul>
	 * <li>default value is 5000ms
	 * </ul>
	 */
	protected int receiveTimeout = 5000;


	private FlashType flashType;
	     

	/**
	 * The tool type is taken from HiToolUtils.getToolType(). When light debugging is on and the
	 * active page shows the light view, that view is stored in the static view and lightView
	 * fields, so the latest worker built sets them for all workers.
	 */
	public AbstractBurnerWorker(IFrameSetting frameSetting, ToolType toolType) {
		this.frameSetting = frameSetting;
		this.setToolType(HiToolUtils.getToolType());
		if (UnknownDevice.isOpenLightDebug()
				&& null != PlatformUI.getWorkbench()
						.getActiveWorkbenchWindow()
				&& null != PlatformUI
						.getWorkbench()
						.getActiveWorkbenchWindow()
						.getActivePage()
						.findView(
								LightView.ID)) {
			// findView is called again rather than kept; the check above already proved it
			// non-null for this page.
			AbstractBurnerWorker
					.setView(PlatformUI.getWorkbench()
							.getActiveWorkbenchWindow()
							.getActivePage()
							.findView(
									LightView.ID));
			if (null != AbstractBurnerWorker
					.getView()) {
				AbstractBurnerWorker
						.setLightView((LightView) AbstractBurnerWorker
								.getView());
			}
		}
	}

	/**
	 * Returns the text between "Boot Media: " and the next CRLF, trimmed. Example: "Boot Media:
	 * NAND \r\n" gives "NAND". It returns null when the key, or the CRLF after it, is missing, so
	 * a line still arriving yields null.
	 */
	protected String getBootFrom(String received) {
		String KEY = "Boot Media: ";

		int startIndex = received.indexOf(KEY);
		if (-1 == startIndex)
			return null;
		startIndex += KEY.length();

		int endIndex = received.indexOf("\r\n", startIndex);
		if (-1 == endIndex)
			return null;
		String strCapacity = received.substring(startIndex, endIndex);
		return strCapacity.trim();
	}

	/**
	 * Builds a multi-line report for logs: platform and plugin versions, OS name, architecture and
	 * version, the operation, the chip name and the transfer way. Each line ends in \n.
	 */
	protected String getVersionInfo(String operation) {
		StringBuffer buffer = new StringBuffer(NEW_LINE);
		String hiToolVersion = Platform.getProduct().getDefiningBundle()
				.getVersion().toString();
		String hiBurnVersion = Activator.getDefault().getBundle().getVersion().toString();
		buffer.append(
				new StringBuilder("Platform Version: ")
						.append(hiToolVersion).toString()).append(NEW_LINE);
		// The plugin version is cut at its last dot. Example: 2.0.1.qualifier becomes 2.0.1.
		buffer.append(
				new StringBuilder("HiBurn Version: ")
						.append(hiBurnVersion.substring(0, hiBurnVersion.lastIndexOf(".")))
						.toString()).append(NEW_LINE);
		String osName = System.getProperties().getProperty("os.name");
		buffer.append("OS Name: ").append(osName).append(
				NEW_LINE);
		String osArch = System.getProperty("os.arch");
		buffer.append("OS Arch: ").append(osArch)
				.append(NEW_LINE);
		String osVersion = System.getProperty("os.version").toLowerCase(Locale.US);
		buffer.append("OS Version: ").append(osVersion)
				.append(NEW_LINE);
		buffer.append("Operation: ").append(operation)
				.append(NEW_LINE);
		buffer.append("ChipName: ").append(
				burner.getBurnContext().getDeviceSetting().getName()).append(
				NEW_LINE);
		TransferWay transferWay = burner.getBurnContext().getTransferWay();
		buffer.append("TransferWay: ").append(
				transferWay.toString()).append(NEW_LINE);
		// Only the JTAG-based ways add a line with the JTAG clock frequency.
		if(transferWay == TransferWay.JTAG || transferWay == TransferWay.JTAGAndNet || transferWay == TransferWay.JTAGAndSerial){
			int jtagFrequency = burner.getBurnContext().getJtagFrequency();
			buffer.append("JtagFrequency: ").append(jtagFrequency).append(NEW_LINE);
		}
		return buffer.toString();
	}

	/**
	 * Returns the start address as lowercase hex without a prefix. It is the libbootrom DDR init
	 * address when the device uses libbootrom and that address is nonzero, otherwise the third
	 * file's address. Example: 0x81000000 gives "81000000". It needs an UnknownDevice setting and,
	 * for libbootrom, a UDFrameSetting.
	 */
	protected String getHexStartAddress() {
		if (((UnknownDevice) burner.getBurnContext().getDeviceSetting())
				.isSupportBurnByLibBootrom()) {
			if (((UDFrameSetting) frameSetting).getDdrInitAddrByLibBootrom() == 0) {
				return Integer.toHexString(frameSetting.getThirdFileAddress());
			} else {
				return Long.toHexString(((UDFrameSetting) frameSetting)
						.getDdrInitAddrByLibBootrom());
			}
		} else {
			return Integer.toHexString(frameSetting.getThirdFileAddress());
		}
	}

	/**
	 * Makes the same choice as getHexStartAddress but returns an int. The cast keeps only the low
	 * 32 bits of the long DDR init address.
	 */
	protected int getHexStartAddressForInt() {
		if (((UnknownDevice) burner.getBurnContext().getDeviceSetting())
				.isSupportBurnByLibBootrom()) {
			if (((UDFrameSetting) frameSetting).getDdrInitAddrByLibBootrom() == 0) {
				return frameSetting.getThirdFileAddress();
			} else {
				return (int) ((UDFrameSetting) frameSetting)
						.getDdrInitAddrByLibBootrom();
			}
		} else {
			return frameSetting.getThirdFileAddress();
		}
	}

	

	/**
	 * Opens the named port with a 2000 ms open timeout, then sets 115200 baud, 8 data bits, 1 stop
	 * bit, no parity and no flow control. Registering this object as listener with data-available
	 * events on is what fills serialReceived in the background. The power-on prompt is printed
	 * only for devices that support neither libbootrom, JTAG nor JTAG with network.
	 */
	@Override
	public SerialPort createConnection(String portName) throws IOException,
			NoSuchPortException, PortInUseException,
			UnsupportedCommOperationException, TooManyListenersException {
		CommPortIdentifier portId = CommPortIdentifier
				.getPortIdentifier(portName);

		// Releases the previously opened port and its streams before the new ones replace the
		// static fields.
		close();
		setSerialPort((SerialPort) portId.open(OWNER, 2000));
		getSerialPort().setSerialPortParams(115200, SerialPort.DATABITS_8,
				SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
		getSerialPort().setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
		// Events arrive on the serial library's thread. The frame senders switch them off while
		// they poll the port themselves.
		getSerialPort().addEventListener(this);
		getSerialPort().notifyOnDataAvailable(true);
		setSERIAL_IN(getSerialPort().getInputStream());
		setSERIAL_OUT(getSerialPort().getOutputStream());
		boolean needInfoSerial = !((UnknownDevice) burner.getBurnContext()
				.getDeviceSetting()).isSupportBurnByLibBootrom()
				&& !((UnknownDevice) burner.getBurnContext().getDeviceSetting())
						.isSupportJTAGAndNet()
				&& !((UnknownDevice) burner.getBurnContext().getDeviceSetting())
						.isSupportJTAG();
		if (needInfoSerial)
			infoln(getStartMessage());

		return getSerialPort();
	}

	/**
	 * Records a failure on the monitor's current event. It logs the error as a warning, appends it
	 * to any existing message on a new line and marks the event unsuccessful. Example: message "A"
	 * plus error "B" becomes "A\nB".
	 */
	public void returnError(String error) {
		if( monitor == null)
			return;
		FastbootEvent event = monitor.getEvent();
		// Nothing is recorded after a user cancel, so the cancel message set by handleCancel stays
		// as the event's message.
		if (event != null && !event.isUserCanceled()) {
			warningln(error);
			String message = event.getMessage();
			if (message != null) {
				message += new StringBuilder(NEW_LINE).append(error).toString();
			} else {
				message = error;
			}
			event.setSuccess(false);
			event.setMessage(message);
					
		}
	}

	/**
	 * Prompt shown after connecting, preceded by a newline. It is protected, so a subclass can
	 * replace it.
	 */
	protected String getStartMessage() {
		return new StringBuilder(NEW_LINE).append(
				Messages.ERROR_INFO_Start_PowerOn).toString();
	}

	/**
	 * Closes the input stream, the output stream and the port, printing any stream error and
	 * carrying on. It returns true on every path.
	 */
	public boolean close() {
		if (null != SERIAL_IN) {
			try {
				SERIAL_IN.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (null != SERIAL_OUT) {
			try {
				SERIAL_OUT.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (null != serialPort) {
			serialPort.close();
		}
		return true;

	}

	/**
	 * Base implementation does nothing and reports success.
	 */
	public boolean burn(IBurner bunner, LocalConfig localConfig,
			BoardConfig boardConfig) {
		return true;
	}
	/**
	 * The two overloads set different monitors. This one sets the static monitor used for output
	 * and events; the next sets the UI monitor polled for cancellation.
	 */
	public void setProgressMonitor(IFastbootProgressMonitor monitor) {
		setMonitor(monitor);
	}
	public void setProgressMonitor(IProgressMonitor monitor) {
		this.uimonitor = monitor;
	}
	public SerialPort getSerialPort() {
		return serialPort;
	}

	public static void setSerialPort(SerialPort serialPort) {
		AbstractBurnerWorker.serialPort = serialPort;
	}
	

	/**
	 * Replaces fileList with the frame setting's default files, which downloadFile sends in array
	 * order.
	 */
	protected void prepareFile() {
		fileList = frameSetting.prepareFile();
	}

	 /**
	  * Writes the BREAK byte to the serial stream. If no port is open, sendBytes writes nothing.
	  */
	 public void sendBreak() throws IOException {
			sendBytes(BREAK);
		}
	 
	
	/**
	 * Ends a file's transfer. On non-USB ways the frame is 0xED, the sequence byte, its complement
	 * and a 2-byte CRC, high byte first. Example: seq 4 gives ED 04 FB followed by the CRC. USB
	 * ways use the one-byte form.
	 */
	public boolean sendTailFrame(int seq) {
		if((burner.getBurnContext().getTransferWay() == TransferWay.USBBootrom) 
				|| (burner.getBurnContext().getTransferWay() == TransferWay.USBNonNude)){
			return sendUSBTailFrame(seq);
		}
		int[] buffer = new int[5];
		int crc = 0;
		buffer[0] = 0xed;
		// Only the low 8 bits of seq are sent, so seq 257 goes out as 01 FE.
		buffer[1] = seq & 0xff;
		buffer[2] = ~seq & 0xff;

		// CRC over the first three bytes, computed by calc_crc16 from WorkerUtility.
		crc = calc_crc16(buffer, 3, 1);
		buffer[3] = (crc >> 8) & 0xff;
		buffer[4] = crc & 0xff;
		try {
			byte[] convertToByte = convertToByte(buffer);
			if(HiToolUtils.isDebugOn()){
				println(new StringBuilder("To send tail frame, send timeout=").append(TIMEOUT_SEND_FRAME/1000)
				.append("s, wait response timeout=").append(TIME_FRAME_DATA)
				.append("ms data is :").toString());
				outputHex(convertToByte);
			}
			int timeout = TIMEOUT_SEND_FRAME;
			// On Hi3231 series the tail frame's reply is awaited for at most 200 ms in total.
			if (FastbootView.isHi3231Series()) {
				timeout = 200;
			}
			boolean sendFrame = sendFrame(convertToByte, timeout, TIME_FRAME_DATA);
			if(!sendFrame){
				if(HiToolUtils.isDebugOn())
			      println("Failed to send tail Frame"); //$NON-NLS-1$
			}
			return sendFrame;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

	}
	
	/**
	 * The USB tail frame is the single byte 0xED. seq is not used and no CRC is added.
	 */
	public boolean sendUSBTailFrame(int seq) {
		int[] buffer = new int[1];
		buffer[0] = 0xed;
		try {
			byte[] convertToByte = convertToByte(buffer);
			boolean sendFrame = sendFrame(convertToByte, TIMEOUT_SEND_FRAME,
					TIME_FRAME_DATA);
			if (!sendFrame) {
				if (HiToolUtils.isDebugOn())
					println("Failed to send tail Frame"); //$NON-NLS-1$
			}
			return sendFrame;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

	}
	

	/**
	 * Keeps the low 8 bits of each int. Example: 0x1FE becomes 0xFE.
	 */
	protected byte[] convertToByte(int[] buffer) {
		byte[] bytes = new byte[buffer.length];
		for (int i = 0; i < buffer.length; i++) {
			bytes[i] = (byte) (buffer[i] & 0xff);
		}
		return bytes;
	}

	/**
	 * Writes to the monitor's normal stream, or to System.out without a monitor, then to the
	 * monitor's log. warning and info below follow the same pattern on their own streams.
	 */
	protected void print(String message) {
		if (monitor != null) {
			monitor.print(message);
		} else {
			System.out.print(message);
		}
		log(message);
	}

	private void log(String str) {
		if (null != monitor)
			monitor.log(str);
	}

	/**
	 * String.valueOf turns a null message into the text "null" instead of failing.
	 */
	public void println(String message) {
		print(new StringBuilder(String.valueOf(message)).append(NEW_LINE).toString());
	}

	protected void receivedln(String received) {
		received(new StringBuilder(String.valueOf(received)).append(NEW_LINE).toString());
	}

	/**
	 * Board output goes to the monitor's error stream and its log, or to System.err when there is
	 * no monitor. The method is static, so static code can call it.
	 */
	protected static void received(String received) {
		if (monitor != null){
			monitor.error(received);
			monitor.log(received);
		}
		else {
			System.err.print(received);
        }
    }

	/**
	 * Unlike received, it writes with the monitor's println and makes no separate log entry.
	 */
	protected void receivDebugInfo(String received) {
		if (null != monitor) {
			monitor.println(received);
        } else
			System.out.print(received);
	}

	protected void warning(String warning) {
		if (monitor != null) {
			monitor.warn(warning);
		} else {
			System.out.print(warning);
		}
		log(warning);
	}

	public void warningln(String warning) {
		warning(new StringBuilder(String.valueOf(warning)).append(NEW_LINE).toString());
	}

	protected void info(String info) {
		if (monitor != null) {
			monitor.info(info);
		} else {
			System.out.print(info);
		}
		log(info);
	}

	/**
	 * A null message is dropped here, whereas println and warningln print the word "null".
	 */
	public void infoln(String info) {
		if(info == null)
			return;
		info(new StringBuilder(info).append(NEW_LINE).toString());
	}

	/**
	 * Sends the start frame and waits for its ACK. I2CBootrom and USB ways go to their own
	 * senders. Serial polls the port directly, so port events are off until the finally block. It
	 * resends on a 0x55 NAK or after frameTimeout ms without a byte, until timeout ms have passed,
	 * and returns true on the first 0xAA. Example: with 30000 and 13, a silent board gets the
	 * frame again about every 13 ms for 30 s.
	 */
	public boolean sendFrameForStart(byte[] data, long timeout,
			long frameTimeout) throws IOException {
		boolean isUSB = (burner.getBurnContext().getTransferWay() == TransferWay.USBBootrom) 
				|| (burner.getBurnContext().getTransferWay() == TransferWay.USBNonNude);
		if (burner.getBurnContext().getTransferWay() == TransferWay.I2CBootrom) {
			return sendI2cFrame(data, timeout, frameTimeout);
		} else if (isUSB) {
			return sendUsbFrame(data, timeout, frameTimeout);
		} else {
			StringBuilder temp = new StringBuilder();
			if(null!= getSerialPort()){
				getSerialPort().notifyOnDataAvailable(false);
			}
			try{
            // timeout bounds all resends together; frameTimeout bounds each single wait for a
            // reply.
            long startTime = System.currentTimeMillis();
				String hexdata = null;
			int sendCount = 0;
			while ((System.currentTimeMillis() - startTime) < timeout) {
				if (uimonitor.isCanceled()) {
					boolean handleCancel = handleCancel();
					if (handleCancel) {
						return false;
					}
				}
				// Waiting bytes, such as boot ROM messages, are moved into serialReceived before
				// each send. readBootromInfoAck and readBootromInfoNACK can then parse them later.
				if(null!=getSerialPort())
				onAdataAvailable(temp);
				if(null!=temp&&temp.length()>0){
					serialReceived.append(temp);
				}
				// Cleared so the reply check below sees only bytes that arrive after this send.
				deleteContent(temp);
				// A short write counts as a failure. sendBytes returns 0 when no port is open.
				if (sendBytes(data) != data.length)
					return false;
				if(HiToolUtils.isDebugOn()){
					sendCount++;
					println(new StringBuilder("sendBytes").append(sendCount).append(": To send command frame, send timeout=").append(TIMEOUT_SEND_FRAME/1000)
					.append("s, wait response timeout=").append(getTimeFrameCommand())
					.append("ms data is :").toString());
					outputHex(data);
				}
				boolean recieving = true;
				long fTime = System.currentTimeMillis();

				// Inner wait for one reply byte. After recieving is set false the loop body still
				// runs once more, so a byte arriving right at the deadline is still read.
				while (recieving) {
					// stop waiting for a response once the user cancels
					if (uimonitor.isCanceled()) {
						break;
					}
					if ((System.currentTimeMillis() - fTime) > frameTimeout)
						recieving = false;
					int receiveBytes = receiveBytes(temp, 1);
					// Nothing read and nothing left over: keep polling until the frame window
					// ends.
					if(receiveBytes!=1 && temp.length() <=0)
						continue;
					char charAt = temp.charAt(0);
					if (HiToolUtils.isDebugOn()) {
						String hexString = Integer.toHexString(0xff & charAt);
							println(new StringBuilder("Returned:").append(hexString)
									.toString());
					}
					// receiveBytes stores each byte as a sign-extended char, so 0xAA arrives as
					// 0xFFAA. Masking with 0xff restores the byte value for the switch.
					switch (charAt & 0xff) {
					case 0xAA:
						temp.deleteCharAt(0);
						return true;
					// 0x55 is logged as a NAK. The rest of the input is drained and shown in hex,
					// and this wait ends so the outer loop sends the frame again.
					case 0x55:
						onAdataAvailable(temp);
						hexdata = getHexdata(temp);
						if (hexdata != null && hexdata.length() > 0) {
							println(new StringBuilder("NAK Returned:").append(
									hexdata).toString());
						}
						temp.deleteCharAt(0);
						recieving = false;
						if (UnknownDevice.isOpenLightDebug()) {
							updateSerialLightToError();
						}
						break;
					// Any other byte is dropped and restarts the frame window. A board that keeps
					// printing therefore delays the resend.
					default:
						if (temp.length() > 0) {
							temp.deleteCharAt(0);
							fTime = System.currentTimeMillis();
						}
						break;
					}

				}

			}
			return false;
			}finally{
				if(getSerialPort()!=null){
					getSerialPort().notifyOnDataAvailable(true);
				}
			}
		}
	}

	/**
	 * Routes a framed send by transfer way. I2CBootrom and Usb2I2c go to sendI2cFrame, the USB
	 * ways to sendUsbFrame, and everything else, JTAG included, to the serial sender. Unlike
	 * sendFrameForStart, Usb2I2c also goes over I2C here.
	 */
	public boolean sendFrame(byte[] data, long timeout, long frameTimeout)
			throws IOException {
		boolean isUSB = (burner.getBurnContext().getTransferWay() == TransferWay.USBBootrom)
				|| (burner.getBurnContext().getTransferWay() == TransferWay.USBNonNude);
		boolean isI2C = (burner.getBurnContext().getTransferWay() == TransferWay.I2CBootrom)
				|| (burner.getBurnContext().getTransferWay() == TransferWay.Usb2I2c);
		if (isI2C) {
			return sendI2cFrame(data, timeout, frameTimeout);
		} else if (isUSB) {
			return sendUsbFrame(data, timeout, frameTimeout);
		} else {
			return sendOtherFrame(data, timeout, frameTimeout);
		}
	}

	/**
	 * Serial form of the ACK wait, following the same rules as sendFrameForStart. It calls
	 * getSerialPort without a null check, so a port must be open. Port events are off until the
	 * finally block.
	 */
	private boolean sendOtherFrame(byte[] data, long timeout, long frameTimeout)
			throws IOException {

		StringBuilder temp = new StringBuilder();

		getSerialPort().notifyOnDataAvailable(false);
		
		try{
			long startTime = System.currentTimeMillis();
			String hexdata = null;
    while ((System.currentTimeMillis() - startTime) < timeout) {

        if ((this.uimonitor != null) && ((this.uimonitor.isCanceled()))) {
            boolean handleCancel = handleCancel();
            if (handleCancel) {
                return false;
            }
        }
        // Leftovers from the previous attempt are kept in serialReceived before temp is cleared
        // for the new reply.
        onAdataAvailable(temp);
        if(null!=temp&&temp.length()>0){
            serialReceived.append(temp);
        }
        deleteContent(temp);
        if (sendBytes(data) != data.length)
            return false;
        boolean recieving = true;
        long fTime = System.currentTimeMillis();

        while (recieving) {
            // stop waiting for a response once the user cancels
            if (this.uimonitor.isCanceled()) {
                break;
            }
            if ((System.currentTimeMillis() - fTime) > frameTimeout)
                recieving = false;
            int receiveBytes = receiveBytes(temp, 1);
            if(receiveBytes!=1 && temp.length() <=0)
                continue;
            char charAt = temp.charAt(0);
            if (HiToolUtils.isDebugOn()) {
                String hexString = Integer.toHexString(0xff & charAt);
                println(new StringBuilder("Returned:").append(hexString)
                        .toString());
            }
            switch (charAt & 0xff) {
            case 0xAA:
                temp.deleteCharAt(0);
                return true;
            case 0x55:
                onAdataAvailable(temp);
                hexdata = getHexdata(temp);
                if (hexdata != null && hexdata.length() > 0) {
                    println(new StringBuilder("NAK Returned:").append(
                            hexdata).toString());
                }
                temp.deleteCharAt(0);
                recieving = false;
                if (UnknownDevice.isOpenLightDebug()) {
                    updateSerialLightToError();
                }
                break;
            default:
                // Unknown bytes pull in all waiting input and log it in hex. That input stays in
                // temp and is checked one character per pass, so an ACK behind other text is still
                // found.
                onAdataAvailable(temp);
                hexdata = getHexdata(temp);
                if (hexdata != null && hexdata.length() > 0) {
                    println(new StringBuilder("Unknown Returned:").append(
                            hexdata).toString());
                }
                if (temp.length() > 0) {
                    temp.deleteCharAt(0);
                    fTime = System.currentTimeMillis();
                }
                break;
            }

        }
    }
    return false;
		}finally{
			getSerialPort().notifyOnDataAvailable(true);
		}
		

		

	}

	/**
	 * I2C form: writes the frame through I2cCommand and reads one byte per poll, with the same ACK
	 * and NAK rules. Because receiveBytesByI2c drops zero bytes, an idle read adds nothing and
	 * does not restart the frame window.
	 */
	public boolean sendI2cFrame(byte[] data, long timeout, long frameTimeout)
			throws IOException {
		StringBuilder temp = new StringBuilder();

		long startTime = System.currentTimeMillis();
		String hexdata = null;
		while ((System.currentTimeMillis() - startTime) < timeout) {

			if (uimonitor.isCanceled()) {
				boolean handleCancel = handleCancel();
				if (handleCancel) {
					// On cancel, up to 10 more bytes are read from the device before returning
					// false.
					receiveBytesByI2c(temp, 10);
					return false;
				}
			}
			deleteContent(temp);
			I2cCommand.sendI2cCmdForBootrom(data.length, data, 0, null, 50,
					this);
			if (HiToolUtils.isDebugOn()) {
				println("Debug: Send data is :"); //$NON-NLS-1$
				outputHex(data);
			}
			boolean recieving = true;
			long fTime = System.currentTimeMillis();

			while (recieving && !uimonitor.isCanceled()) {

				if ((System.currentTimeMillis() - fTime) > frameTimeout)
					recieving = false;
				if (uimonitor.isCanceled()) {
					boolean handleCancel = handleCancel();
					if (handleCancel) {
						receiveBytesByI2c(temp, 10);
						return false;
					}
				}
				boolean receiveResult = receiveBytesByI2c(temp, 1);
				if (receiveResult && temp.length() > 0) {
					char charAt = temp.charAt(0);
					if (HiToolUtils.isDebugOn()) {
						String hexString = Integer.toHexString(0xff & charAt);
						if (!hexString.equalsIgnoreCase("0")) {
							println(new StringBuilder("Returned:").append(
									hexString).toString());
						}
					}
					switch (charAt & 0xff) {
					case 0xAA:
						temp.deleteCharAt(0);
						return true;
					case 0x55:
						hexdata = getHexdata(temp);
						if (hexdata != null && hexdata.length() > 0) {
							println(new StringBuilder("NAK Returned:").append(
									hexdata).toString());
						}
						temp.deleteCharAt(0);
						recieving = false;
						break;
					default:
						hexdata = getHexdata(temp);
						if (hexdata != null && hexdata.length() > 0) {
							println(new StringBuilder("Unknown Returned:")
									.append(hexdata).toString());
						}
						// Only a nonzero byte restarts the frame window.
						if ((temp != null) && (temp.length() > 0)) {
							if (temp.charAt(0) != 0)
								fTime = System.currentTimeMillis();
							temp.deleteCharAt(0);
						}
						break;
					}
				}

			}

		}
		return false;
	}

	/**
	 * Sends the frame once through CallLibUSBWorker and returns that call's result without waiting
	 * for a reply. A cancel first sends BREAK and returns false.
	 */
	public boolean sendUsbDataFrame(byte[] data, long timeout)
			throws IOException {
		long startTime = System.currentTimeMillis();
		if ((System.currentTimeMillis() - startTime) < timeout) {

			if (uimonitor.isCanceled()) {
				boolean handleCancel = handleCancel();
				if (handleCancel) {
					return false;
				}
			}
			boolean sendDataByUsb = CallLibUSBWorker.sendDataByUsb(data,
					data.length);
			if (HiToolUtils.isDebugOn()) {
				println("Debug: Send data is :"); //$NON-NLS-1$
				outputHex(data);
			}

			return sendDataByUsb;
		}
		return false;
	}
	
	/**
	 * Opens the USB device, then sends the frame and reads replies two bytes at a time, with the
	 * same ACK, NAK and resend rules as the serial sender. A failed USB write records
	 * ERROR_USB_SEND_DATA_FAILED on the event and gives up without resending.
	 */
	public boolean sendUsbFrame(byte[] data, long timeout, long frameTimeout)
			throws IOException {
		StringBuilder temp = new StringBuilder();
		String hexdata = null;

		// openUsb receives the UI monitor and the total timeout. If it fails, nothing is sent.
		boolean openUsbResult = CallLibUSBWorker.openUsb(uimonitor, timeout);

		if (!openUsbResult)
			return false;
		
		long startTime = System.currentTimeMillis();
		while ((System.currentTimeMillis() - startTime) < timeout) {

			if (uimonitor.isCanceled()) {
				boolean handleCancel = handleCancel();
				if (handleCancel) {
					return false;
				}
			}
			deleteContent(temp);
			boolean sendDataByUsb = CallLibUSBWorker.sendDataByUsb(data,
					data.length);
			if (!sendDataByUsb) {
				returnError(Messages.ERROR_USB_SEND_DATA_FAILED);
				return false;
			}
			if (HiToolUtils.isDebugOn()) {
				println("Debug: Send data is :"); //$NON-NLS-1$
				outputHex(data);
			}
			boolean recieving = true;
			long fTime = System.currentTimeMillis();

			while (recieving && !uimonitor.isCanceled()) {

				if ((System.currentTimeMillis() - fTime) > frameTimeout)
					recieving = false;
				if (uimonitor.isCanceled()) {
					boolean handleCancel = handleCancel();
					if (handleCancel) {
						return false;
					}
				}
				// Two bytes per read, but only temp's first char is examined. The second stays in
				// temp and is examined on the next pass.
				boolean receiveResult = receiveBytesByUsb(temp, 2);
				if (receiveResult && temp.length() > 0) {
					char charAt = temp.charAt(0);
					if (HiToolUtils.isDebugOn()) {
						String hexString = Integer.toHexString(0xff & charAt);
						if (!hexString.equalsIgnoreCase("0")) {
							println(new StringBuilder("Returned:").append(
									hexString).toString());
						}
					}
					switch (charAt & 0xff) {
					case 0xAA:
						temp.deleteCharAt(0);
						return true;
					case 0x55:
						hexdata = getHexdata(temp);
						if (hexdata != null && hexdata.length() > 0) {
							println(new StringBuilder("NAK Returned:").append(
									hexdata).toString());
						}
						temp.deleteCharAt(0);
						recieving = false;
						break;
					default:
						if (temp.length() > 0) {
							temp.deleteCharAt(0);
							fTime = System.currentTimeMillis();
						}
						break;
					}
				}

			}

		}
		return false;
	}
	
		/**
		 * Sends raw command bytes through the JTAG library and appends the returned text to
		 * jtagReceived, where getCurReceived finds it. It returns true once it gets that far; the
		 * returned text itself is not examined here.
		 */
		public boolean sendJtagCmd(byte[] data, long timeout)
				throws IOException {
			if (uimonitor != null && uimonitor.isCanceled()) {
				boolean handleCancel = handleCancel();
				if (handleCancel) {
					return false;
				}
			}
			// Clears earlier JTAG output so the result appended below stands alone.
			deleteContent(jtagReceived);
			if (HiToolUtils.isDebugOn()) {
				println("Debug: Send data is :"); //$NON-NLS-1$
				outputHex(data);
			}
			String cmdResult = CallLibJTAGWorker.sendCmdByJtag(data, data.length,
					timeout);

			jtagReceived.append(cmdResult);

			return true;
		}
	
	/**
	 * Formats every char as two lowercase hex digits separated by commas, using only its low 8
	 * bits. Example: chars 0x55 and 0x0A give "55,0a". An empty builder gives null.
	 */
	private String getHexdata(StringBuilder temp) {
		if (temp.length() > 0) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < temp.length(); i++) {
				String hexString = Integer.toHexString(0xff & temp.charAt(i));
				if (hexString.length() == 2) {
					sb.append(hexString).append(","); //$NON-NLS-1$
				} else {
					sb.append("0").append(hexString).append(","); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
			if (sb.length() > 0)
				sb.deleteCharAt(sb.length() - 1);
			return sb.toString();
		}
		return null;
	}

	/**
	 * Same format for a byte array, printed as one line. An empty array prints an empty line.
	 */
	private void outputHex(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte aByte : data) {
			String hexString = Integer.toHexString(0xff & aByte);
			if (hexString.length() == 2) {
				sb.append(hexString).append(","); //$NON-NLS-1$
			} else {
				sb.append("0").append(hexString).append(","); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		if (sb.length() > 0) {
			sb.deleteCharAt(sb.length() - 1);
		}
		
		println(sb.toString());
	}

	/**
	 * Sends BREAK, prints the cancel warning, and marks the monitor's event as user-cancelled and
	 * failed with the cancel message. It returns true on every path, so each caller's "if
	 * (handleCancel)" stops the operation.
	 */
	public boolean handleCancel() {
		try {
			sendBreak();
		} catch (IOException e) {
			e.printStackTrace();
		}
			warningln(new StringBuilder(NEW_LINE)
					.append(msg_UserCancelled).toString());
			if(monitor == null)
				return true;
			FastbootEvent event = monitor.getEvent();
			if (event == null)
				return true;
			event.setUserCanceled(true);
			event.setSuccess(false);
			event.setMessage(msg_UserCancelled);
		return true;
	}
	
	/**
	 * Sends the whole boot image. It clears the receive buffers, sends one start frame for the
	 * first file, then for each file a head frame, its data in chunks and a tail frame. Progress
	 * is shown as a # per chunk plus percentage lines, with one monitor unit per frame. A failed
	 * frame records its error, turns the serial light red and returns false. The sub-monitor is
	 * finished on every path.
	 */
	public boolean downloadFile(SubProgressMonitor subProgressMonitor) {
		try{
		if (UnknownDevice.isOpenLightDebug()) {
			initLightState();
		}
		// Without prepared files it fails before anything is sent to the board.
		if (fileList == null)
			return (false);
		// Total bytes over all files, added up as an int.
		int total = 0;
		for (int i = 0; i < fileList.length; i++) {
			total += fileList[i].getLength();
		}
		int totalOffset = 0;
		double percent = 0;
		double rateLast = 0;

		int sendDataSize = getSendDataSize();
		// Units for the sub-monitor: one per chunk plus ten for the start, head and tail steps.
		// Example: 100000 bytes in 1024-byte chunks gives 97 + 10 = 107.
		int frameCount = total / sendDataSize + 10;
		subProgressMonitor.beginTask("", frameCount);
		subProgressMonitor.setTaskName("Downloading File");
		// Cleared so the boot ROM parsing below sees only what the board prints from the start
		// frame on.
		deleteContent(serialReceived);
		deleteContent(i2csReceived);
		deleteContent(usbsReceived);
		deleteContent(jtagReceived);
		// The start frame carries the first file's length and address. On failure, the boot ROM
		// text gathered meanwhile explains the problem on the lights.
		if (!sendStartFrame(fileList[0])) {
			updateSerialLightToError();
			readBootromInfoNACK(serialReceived.toString());
			returnError(Messages.ERROR_INFO_Failed_To_Send_Start_Frame);
			return false;
		} else {
			updateSerialLightToRight();
			readBootromInfoAck(serialReceived.toString());
			// On Hi3518EV300 series with the DDR flash type, the usbdown command is sent before
			// any head frame. A timeout or I/O error here is only printed, and the download goes
			// on.
			if (getFlashType() == DDR
					&& FastbootView.isHi3518EV300Series()) {
				String infocmd = "usbdown ";
				try {
					if (!sendCommand(infocmd)) {
						returnError(new StringBuilder(
								"Failed to send command ").append(infocmd)
								.append(". ").toString());
						return false;
					}
				} catch (ReceiveTimeOutException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		subProgressMonitor.worked(1);

		int offset = 0;
		int leftLength = 0;
		int seq = 0;
		int currentLen = 0;
		byte[] realFileData = null;
		byte[] tosend = null;
		byte[] fileData = null;
		FileInfo fileInfo = null;
		boolean isDDrTrainingOver = false;
		// The device's eMMC type, needed by getDDRTrainingOver to pick the file that ends DDR
		// training.
		int emmcType = ((UnknownDevice) burner.getBurnContext()
				.getDeviceSetting()).getEmmcType();
		for (int i = 0; i < fileList.length; i++) {
			fileInfo = fileList[i];

			if (!sendHeadFrame(fileInfo)) {
				updateSerialLightToError();
				readBootromAndDDrNAck(serialReceived.toString());
				returnError(Messages.ERROR_INFO_Failed_To_Send_Head_Frame);
				return false;
			} else {
				updateSerialLightToRight();
				readBootromAndDDrAck(serialReceived.toString());
				subProgressMonitor.worked(1);
				// Pause in milliseconds after the tail frame of the file that ends DDR training,
				// before its output is checked.
				int delay = 300;

				isDDrTrainingOver = getDDRTrainingOver(fileInfo, emmcType, i);

				fileData = fileInfo.getData();
				// Only the first getLength() bytes of the file data are sent, whatever the size of
				// the array that getData returns.
				realFileData = Arrays.copyOfRange(fileData, 0, fileInfo.getLength());
				leftLength = realFileData.length;
				// Sequence numbers restart at 1 for every file. Example: 2500 bytes in 1024-byte
				// chunks go out as frames 1, 2 and 3 carrying 1024, 1024 and 452 bytes, and the
				// tail frame carries 4.
				seq = 1;
				offset = 0;
				while (leftLength > 0) {
					currentLen = Math.min(sendDataSize, leftLength);
					tosend = Arrays.copyOfRange(realFileData, offset, offset
							+ currentLen);
					if (!sendDataFrame(seq++, tosend)) {
						updateSerialLightToError();
						returnError(Messages.ERROR_INFO_Failed_To_Send_Data_Frame);
						return false;
					} else {
						// If an earlier frame had turned the serial light red, a frame that gets
						// through turns it green again.
						boolean needUpdateLight = UnknownDevice.isOpenLightDebug()
								&& (lightCurrentStateMap.get(Light_E.SERIAL
										.name()) != null)
								&& (lightCurrentStateMap
										.get(Light_E.SERIAL.name()) == Light_State_E.abnormal
										.ordinal());
						if (needUpdateLight) {
							updateSerialLightToRight();
						}
					}
					// Advances by the size actually sent, because the last chunk may be shorter
					// than sendDataSize.
					leftLength -= tosend.length;
					offset += tosend.length;
					totalOffset += tosend.length;
					// One # per chunk is written to the board-output stream.
					received("#");
					percent = totalOffset * 100.0 / total;

					// A percentage line is printed each time progress has moved at least 10 points
					// since the last one, but never at an integer 100. Example: 10000 bytes in
					// 1024-byte chunks prints 10, 20, 30 and so on. The 100% line is printed after
					// all files.
					boolean isPrint = (percent - rateLast >= 10)
							&& ((int) percent != 100);
					if (isPrint) {
						receivedln( //$NON-NLS-1$
								new StringBuilder(" ---- ").append((int) percent)//$NON-NLS-1$
										.append("%").toString());//$NON-NLS-1$
						rateLast = percent;
					}
					subProgressMonitor.worked(1);
				}
				// seq is already one past the last data frame here because of the post-increment
				// in the loop.
				if (!sendTailFrame(seq)) {
					if (UnknownDevice.isOpenLightDebug()) {
					updateSerialLightToError();
					}
					returnError(Messages.ERROR_INFO_Failed_To_Send_Tail_Frame);
					return false;
				}

				boolean needUpdateLight = UnknownDevice.isOpenLightDebug()
						&& (lightCurrentStateMap.get(Light_E.SERIAL.name()) != null)
						&& (lightCurrentStateMap.get(Light_E.SERIAL.name()) == Light_State_E.abnormal
								.ordinal());
				if (needUpdateLight) {
					updateSerialLightToRight();
				}
				// After the file that ends DDR training, it waits and then echoes everything
				// collected if a training failure marker is present.
				if (isDDrTrainingOver) {
					try {
						Thread.sleep(delay);
					} catch (InterruptedException e) {
						warningln("Error occurs while waiting DDR run.");
						return false;
					}
					outDdrTrainingInfo(serialReceived.toString());
					isDDrTrainingOver = false;
				}
			}
			subProgressMonitor.worked(1);
			// On CA platforms it pauses 300 ms after every file before the next head frame. An
			// interrupt ends the download with false.
			if (burner.getBurnContext().getPlatformType() == PlatformType.CA) {
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					warningln("Error occurs while waiting DDR run.");
					return false;
				}
			}
		}
		receivedln(" ---- 100%");
		return true;
		}finally{
			subProgressMonitor.done();
		}
	}
	/**
	 * Prints the prompt and reads one line from standard input in the platform encoding. It
	 * returns null at end of input or on an error.
	 */
	private static String readDataFromConsole(String msg) {
        String str = null;
        BufferedReader br = null;
        try {
            System.out.print(msg);
            System.out.flush();
            // The wrapper's close does nothing, so closing the reader in finally leaves System.in
            // open for later prompts.
            br = new BufferedReader(new InputStreamReader(
                    new FilterInputStream(System.in) {
                        @Override
                        public void close() {
                        }
                    }, System.getProperty("file.encoding")));
            str = br.readLine();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return str;
    }
	/**
	 * True for the file after which DDR training output is checked. On non-CA platforms that is a
	 * file of length 0x5400 or 0x7400, one of length 0x4F00 when emmcType is 2, or the second file
	 * (index 1) on devices with the DDR training delay option. On CA platforms it is false.
	 */
	private boolean getDDRTrainingOver(FileInfo fileInfo, int emmcType, int i) {
		if (burner.getBurnContext().getPlatformType() != PlatformType.CA) {
			boolean stepFileLen = ((emmcType == 2) && (fileInfo
					.getLength() == 0x4F00))
					|| (fileInfo.getLength() == 0x5400)
					|| (fileInfo.getLength() == 0x7400);
			if (stepFileLen) {
				return true;
			}
			if (((UnknownDevice) burner.getBurnContext().getDeviceSetting())
					.isSupportDDrTrainingDelay()) {
				if (i == 1) {
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * Payload bytes per data frame: 511 over USB, where the marker byte brings the frame to 512;
	 * 16 KiB on Hi3731 series; 1024 otherwise.
	 */
	private int getSendDataSize() {
		int sendDataSize = 1024;
		 TransferWay transferWay = burner.getBurnContext().getTransferWay();
		 boolean isUSBTransWay = (transferWay == TransferWay.USBBootrom)
				 || (transferWay == TransferWay.USBNonNude);
		if (isUSBTransWay) {
			sendDataSize = 511;
		} else if (FastbootView.isHi3731Series()) {
			sendDataSize = 16 * 1024;
		}
		return sendDataSize;
	}

	/**
	 * Same frame sequence as the overload above, but without a progress monitor, the usbdown step
	 * or the DDR training wait. fileList must have been prepared, since it is not tested for null
	 * here.
	 */
	public boolean downloadFile() {
		if (UnknownDevice.isOpenLightDebug()) {
			initLightState();
		}
		int total = 0;
		for (int i = 0; i < fileList.length; i++) {
			total += fileList[i].getLength();
		}
		int totalOffset = 0;
		double percent = 0, rateLast = 0;

		deleteContent(serialReceived);
		deleteContent(i2csReceived);
		deleteContent(usbsReceived);
		deleteContent(jtagReceived);
		if (!sendStartFrame(fileList[0])) {
			updateSerialLightToError();
			readBootromInfoNACK(serialReceived.toString());
			returnError(Messages.ERROR_INFO_Failed_To_Send_Start_Frame);
			return false;
		} else {
			updateSerialLightToRight();
		readBootromInfoAck(serialReceived.toString());
		}

		int offset = 0, leftLength = 0, seq = 0, currentLen = 0;
		byte[] realFileData = null, tosend = null, fileData = null;
		FileInfo fileInfo = null;

		int sendDataSize = getSendDataSize();

		for (int i = 0; i < fileList.length; i++) {
			fileInfo = fileList[i];

			if (!sendHeadFrame(fileInfo)) {
				updateSerialLightToError();
				readBootromAndDDrNAck(serialReceived.toString());
				returnError(Messages.ERROR_INFO_Failed_To_Send_Head_Frame);
				return false;
			} else {
				updateSerialLightToRight();
				readBootromAndDDrAck(serialReceived.toString());
			}

			fileData = fileInfo.getData();
			realFileData = Arrays.copyOfRange(fileData, 0, fileInfo.getLength());
			leftLength = realFileData.length;
			seq = 1;
			offset = 0;
			while (leftLength > 0) {
				currentLen = Math.min(sendDataSize, leftLength);
				tosend = Arrays.copyOfRange(realFileData, offset, offset + currentLen);
				if (!sendDataFrame(seq++, tosend)) {
					updateSerialLightToError();
					returnError(Messages.ERROR_INFO_Failed_To_Send_Data_Frame);
					return false;
				} else {
					boolean needUpdateLight = UnknownDevice.isOpenLightDebug()
							&& (lightCurrentStateMap.get(Light_E.SERIAL.name()) != null)
							&& (lightCurrentStateMap.get(Light_E.SERIAL.name()) == Light_State_E.abnormal
									.ordinal());
					if (needUpdateLight) {
						updateSerialLightToRight();
					}
				}
				leftLength -= tosend.length;
				offset += tosend.length;
				totalOffset += tosend.length;
				received("#");
				percent = totalOffset * 100.0 / total;
				boolean isPrint = (percent - rateLast >= 10)
						&& ((int) percent != 100);
				if (isPrint) {
					receivedln( //$NON-NLS-1$
							new StringBuilder(" ---- ").append((int) percent)//$NON-NLS-1$
									.append("%").toString());//$NON-NLS-1$
					rateLast = percent;
				}
			}
			// On Hi3231 series a failed tail frame stops sending further files without an error,
			// and the method still prints 100% and returns true.
			if (!sendTailFrame(seq)) {
				if (FastbootView.isHi3231Series()) {
					break;
				}
				updateSerialLightToError();
				returnError(Messages.ERROR_INFO_Failed_To_Send_Tail_Frame);
				return false;
			} else {
				boolean needUpdateLight = UnknownDevice.isOpenLightDebug()
						&& (lightCurrentStateMap.get(Light_E.SERIAL.name()) != null)
						&& (lightCurrentStateMap.get(Light_E.SERIAL.name()) == Light_State_E.abnormal
								.ordinal());
				if (needUpdateLight) {
					updateSerialLightToRight();
				}
			}
			if (burner.getBurnContext().getPlatformType() == PlatformType.CA) {
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					warningln("Error occurs while waiting DDR run.");
					return false;
				}
			}
		}
		receivedln(" ---- 100%");
		return true;
	}

	/**
	 * The frame is 0xDA, the low byte of seq, its complement, the payload, then a CRC over
	 * everything before it, high byte first. Its length is the payload plus 5. Example: 1024
	 * payload bytes make a 1029-byte frame. USB ways use sendUSBDataFrame instead.
	 */
	public boolean sendDataFrame(int seq, byte[] pBuffer)  {
		if ((burner.getBurnContext().getTransferWay() == TransferWay.USBBootrom)
				|| (burner.getBurnContext().getTransferWay() == TransferWay.USBNonNude)) {
			return sendUSBDataFrame(seq, pBuffer);
		}
		int len = pBuffer.length;
		int dwSendLength = len + 5;
		int[] pSendBuffer = new int[dwSendLength];

		int crc = 0;
		pSendBuffer[0] = 0xda;
		pSendBuffer[1] = seq & 0xff;
		pSendBuffer[2] = ~seq & 0xff;

		for (int i = 0; i < len; i++) {
			pSendBuffer[i + 3] = pBuffer[i] & 0xff;
		}

		// The CRC covers the marker, both sequence bytes and the payload, len + 3 bytes in all.
		crc = calc_crc16(pSendBuffer, len + 3, 1);
		pSendBuffer[3 + len] = (crc >> 8) & 0xff;
		pSendBuffer[4 + len] = crc & 0xff;
		try {
			byte[] convertToByte = convertToByte(pSendBuffer);
			if(HiToolUtils.isDebugOn()){
			println(new StringBuilder("To send data frame, send timeout=").append(TIMEOUT_SEND_FRAME/1000)
					.append("s, wait response timeout=").append(TIME_FRAME_DATA)
					.append("ms data is :").toString());
				outputHex(convertToByte);
			}
			// The frame is resent for up to TIMEOUT_SEND_FRAME ms, waiting TIME_FRAME_DATA ms for
			// each reply.
			boolean sendFrame = sendFrame(convertToByte, TIMEOUT_SEND_FRAME,
					TIME_FRAME_DATA);
			if(HiToolUtils.isDebugOn() && !sendFrame){
			     println("Failed to send data frame"); //$NON-NLS-1$
			}
			return sendFrame;
		} catch (IOException e) {
			warningln(e.getMessage());
			return false;
		}

	}

	/**
	 * The USB data frame is 0xDA followed by the payload, with no sequence bytes or CRC. A
	 * 511-byte payload gives 512 bytes. It is written once without waiting for an ACK.
	 */
	public boolean sendUSBDataFrame(int seq, byte[] pBuffer){
		int len = pBuffer.length;
		int dwSendLength = len + 1;
		int[] pSendBuffer = new int[dwSendLength];

		pSendBuffer[0] = 0xda;

		for (int i = 0; i < len; i++) {
			pSendBuffer[i + 1] = pBuffer[i] & 0xff;
		}
		try {
			byte[] convertToByte = convertToByte(pSendBuffer);
			boolean sendFrame = sendUsbDataFrame(convertToByte,
					TIMEOUT_SEND_FRAME);
			if (HiToolUtils.isDebugOn() && !sendFrame) {
				println("Failed to send data frame"); //$NON-NLS-1$
			}
			return sendFrame;
		} catch (IOException e) {
			warningln(e.getMessage());
			return false;
		}

	}

	/**
	 * Tells the board which transfer way comes next with a 14-byte frame laid out like the start
	 * frame. Byte 4 is 0x00 for Serial and 0x01 for any other way; the other field bytes are zero.
	 * For I2CBootrom and Usb2I2c the configured COM port is opened first. The frame goes through
	 * sendOtherFrame over serial, and only I2CBootrom closes the port afterwards.
	 */
	public boolean sendTranslateWayFrame(TransferWay way) {
		if (way == TransferWay.I2CBootrom || way == TransferWay.Usb2I2c) {
			SerialPort port = null;
			try {
				port = createConnection(burner.getBurnContext().getLocalConfig()
						.getComPort());
				if (null != monitor)
					monitor.begin();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (TooManyListenersException e) {
				e.printStackTrace();
			} catch (NoSuchPortException e) {
				e.printStackTrace();
			} catch (PortInUseException e) {
				e.printStackTrace();
			} catch (UnsupportedCommOperationException e) {
				e.printStackTrace();
			} finally {
				// A failed open returns false here only when a monitor exists.
				if (null == port && null != monitor) {
					monitor.finish();
					return false;
				}
			}
		}
		
		int crc = 0;
		int[] buffer = new int[14];
		buffer[0] = 0xfe;
		buffer[1] = 0x00;
		buffer[2] = 0xff;
		buffer[3] = 0x01;
		// Only the selected way changes the frame; all other field bytes are sent as zero.
		if(way == TransferWay.Serial){
			buffer[4] = 0x00;
		}else{
			buffer[4] = 0x01;
		}
		buffer[5] = 0x00;
		buffer[6] = 0x00;
		buffer[7] = 0x00;
		buffer[8] = 0x00;
		buffer[9] = 0x00;
		buffer[10] = 0x00;
		buffer[11] = 0x00;
		crc = calc_crc16(buffer, 12, 1);
		buffer[12] = (crc >> 8) & 0xff;
		buffer[13] = crc & 0xff;
		boolean sendFrame = false;
		try {
			byte[] convertToByte = convertToByte(buffer);
			if(HiToolUtils.isDebugOn()){
			println("To send start frame, send timeout=30s, wait response timeout=30ms data is :"); //$NON-NLS-1$
			outputHex(convertToByte);
			}
			// Sent directly over serial with a 30 s total and a 30 ms reply window, whichever way
			// is being selected.
			sendFrame = sendOtherFrame(convertToByte, 30000, 30);
			if(!sendFrame && HiToolUtils.isDebugOn())
				println("Failed to send start frame"); //$NON-NLS-1$
		} catch (IOException e) {
			warningln(e.getMessage());
		
		}
		// Usb2I2c keeps the port open after the frame; only I2CBootrom closes it.
		if (way == TransferWay.I2CBootrom) {
			close();
		}
		return sendFrame;
	}

	/**
	 * BVT boards and USB ways have their own start sequences. Otherwise the 14-byte frame is FE 00
	 * FF 01, then the length and address as big-endian 32-bit values, then the CRC. Example:
	 * length 0x5400 at address 0x04010500 fills bytes 4 to 11 with 00 00 54 00 04 01 05 00.
	 */
	public boolean sendStartFrame(FileInfo fileInfo)  {
		String boardType = ((UnknownDevice) burner.getBurnContext()
				.getDeviceSetting()).getProperties()
				.queryForString("TYPE");
		if ((boardType != null) && boardType.equalsIgnoreCase("BVT")) {
			return sendStartFrameForBVT();
		}
		if ((burner.getBurnContext().getTransferWay() == TransferWay.USBBootrom)
				|| (burner.getBurnContext().getTransferWay() == TransferWay.USBNonNude)) {
			return sendUSBStartFrame();
		}
		int crc = 0;
		int[] buffer = new int[14];

		int length = 0;
		int address = 0;
		// Hi3731 series sends this fixed length and address in place of the first file's values.
		if (FastbootView.isHi3731Series()) {
			length = 0x4000;
			address = 0xdead5a5a;
		} else {
			length = fileInfo.getLength();
			address = fileInfo.getAddress();
		}

		buffer[0] = 0xfe;
		buffer[1] = 0x00;
		buffer[2] = 0xff;
		buffer[3] = 0x01;
		buffer[4] = (length >> 24) & 0xff;
		buffer[5] = (length >> 16) & 0xff;
		buffer[6] = (length >> 8) & 0xff;
		buffer[7] = length & 0xff;
		buffer[8] = (address >> 24) & 0xff;
		buffer[9] = (address >> 16) & 0xff;
		buffer[10] = (address >> 8) & 0xff;
		buffer[11] = address & 0xff;
		crc = calc_crc16(buffer, 12, 1);
		buffer[12] = (crc >> 8) & 0xff;
		buffer[13] = crc & 0xff;
		try {
			byte[] convertToByte = convertToByte(buffer);
			if(HiToolUtils.isDebugOn()){
			println("To send start frame, send timeout=30s, wait response timeout=13ms data is :"); //$NON-NLS-1$
			outputHex(convertToByte);
			}
			// 30 s in total with a 13 ms reply window, so an unanswered frame is repeated quickly
			// until the boot ROM answers or the time runs out.
			boolean sendFrame = sendFrameForStart(convertToByte, 30000, 13);
			if(!sendFrame && HiToolUtils.isDebugOn())
				println("Failed to send start frame"); //$NON-NLS-1$
			return sendFrame;
		} catch (IOException e) {
			warningln(e.getMessage());
			return false;
		}

	}

	/**
	 * BVT boards get no start frame. Over USBBootrom this step succeeds at once. Otherwise it
	 * polls serialReceived, which the port listener fills meanwhile, until it holds five spaces in
	 * a row, then answers with the single byte 0xAA. It returns false once the device's start
	 * frame timeout passes. A write error only makes it keep polling.
	 */
	private boolean sendStartFrameForBVT() {
		if (burner.getBurnContext().getTransferWay() == TransferWay.USBBootrom) {
			return true;
		}
		String temp = null;
		long startTime = System.currentTimeMillis();

		while ((System.currentTimeMillis() - startTime) < burner
				.getBurnContext().getDeviceSetting().getFrameSetting()
				.getSendStartFrameTimeout()) {
			temp = serialReceived.toString();
			int indexOf = temp.indexOf("     ");

			if (indexOf != -1) {
				try {
					sendBytes(new byte[] { (byte) 0xAA });
					return true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return false;

	}

	public boolean sendUSBStartFrame() {
		int[] buffer = new int[9];

		// One random value from DataUtils is written big-endian into both the length and the
		// address positions.
		int length = DataUtils.getRandomValue();
		int address = length;

		buffer[0] = 0xfe;
		buffer[1] = (length >> 24) & 0xff;
		buffer[2] = (length >> 16) & 0xff;
		buffer[3] = (length >> 8) & 0xff;
		buffer[4] = length & 0xff;
		buffer[5] = (address >> 24) & 0xff;
		buffer[6] = (address >> 16) & 0xff;
		buffer[7] = (address >> 8) & 0xff;
		buffer[8] = address & 0xff;
		try {
			byte[] convertToByte = convertToByte(buffer);
			if(HiToolUtils.isDebugOn()){
			println("To send start frame, send timeout=30s, wait response timeout=30ms data is :"); //$NON-NLS-1$
			outputHex(convertToByte);
			}
			boolean sendFrame = sendFrameForStart(convertToByte, 30000, 30);
			if(!sendFrame && HiToolUtils.isDebugOn())
				println("Failed to send start frame"); //$NON-NLS-1$
			return sendFrame;
		} catch (IOException e) {
			warningln(e.getMessage());
			return false;
		}

	}

	/**
	 * Announces one file with the same 14-byte layout as the start frame, using this file's length
	 * and address. The frame is resent for up to TIMEOUT_SEND_FRAME ms with the head reply window.
	 * USB ways use the 9-byte form.
	 */
	boolean sendHeadFrame(FileInfo fileInfo) {
		if ((burner.getBurnContext().getTransferWay() == TransferWay.USBBootrom)
				|| (burner.getBurnContext().getTransferWay() == TransferWay.USBNonNude)) {
			return sendUSBHeadFrame(fileInfo);
		}
		if (HiToolUtils.isDebugOn()) {
			println("Send head frame..."); //$NON-NLS-1$
		}
		int crc = 0, length, address;

		int[] buffer = new int[14];
		length = fileInfo.getLength();
		address = fileInfo.getAddress();

		buffer[0] = 0xfe;
		buffer[1] = 0x00;
		buffer[2] = 0xff;
		buffer[3] = 0x01;
		buffer[4] = (length >> 24) & 0xff;
		buffer[5] = (length >> 16) & 0xff;
		buffer[6] = (length >> 8) & 0xff;
		buffer[7] = length & 0xff;
		buffer[8] = (address >> 24) & 0xff;
		buffer[9] = (address >> 16) & 0xff;
		buffer[10] = (address >> 8) & 0xff;
		buffer[11] = address & 0xff;
		crc = calc_crc16(buffer, 12, 1);
		buffer[12] = (crc >> 8) & 0xff;
		buffer[13] = crc & 0xff;
		try {
			byte[] convertToByte = convertToByte(buffer);
			if (HiToolUtils.isDebugOn()) {
				println(new StringBuilder("To send head frame, send timeout=")
						.append(TIMEOUT_SEND_FRAME / 1000)
						.append("s, wait response timeout=")
						.append(getTimeFrameHead()).append("ms data is :")
						.toString());
				outputHex(convertToByte);
			}
			boolean sendFrame = sendFrame(convertToByte, TIMEOUT_SEND_FRAME,
					getTimeFrameHead());
			if (HiToolUtils.isDebugOn() && !sendFrame) {
				println("Failed to send head frame"); //$NON-NLS-1$
			}
			return sendFrame;
		} catch (IOException e) {
			warningln(e.getMessage());
			return false;
		}

	}

	/**
	 * 9-byte head frame: 0xFE, the big-endian length, then the big-endian address, with no CRC.
	 */
	boolean sendUSBHeadFrame(FileInfo fileInfo) {
		if (HiToolUtils.isDebugOn()) {
			println("Send head frame..."); //$NON-NLS-1$
		}
		int length, address;

		int[] buffer = new int[9];
		length = fileInfo.getLength();
		address = fileInfo.getAddress();

		buffer[0] = 0xfe;
		buffer[1] = (length >> 24) & 0xff;
		buffer[2] = (length >> 16) & 0xff;
		buffer[3] = (length >> 8) & 0xff;
		buffer[4] = length & 0xff;
		buffer[5] = (address >> 24) & 0xff;
		buffer[6] = (address >> 16) & 0xff;
		buffer[7] = (address >> 8) & 0xff;
		buffer[8] = address & 0xff;
		try {
			byte[] convertToByte = convertToByte(buffer);
			boolean sendFrame = sendFrame(convertToByte, TIMEOUT_SEND_FRAME,
					getTimeFrameHead());
			if (HiToolUtils.isDebugOn() && !sendFrame) {
				println("Failed to send head frame"); //$NON-NLS-1$
			}
			return sendFrame;
		} catch (IOException e) {
			warningln(e.getMessage());
			return false;
		}

	}

	/**
	 * If the path does not exist, it records msg_BootFileNotFound on the event and returns false.
	 * Otherwise the frame setting builds fileList from the file and the current flash type.
	 */
	public boolean prepareFile(String bootFile) throws IOException {
		if (HiToolUtils.isDebugOn()) {
			println(new StringBuilder("Preparing File ").append(bootFile)
					.toString());
		}

		File file = new File(bootFile);
		if (!file.exists()) {
			returnError(msg_BootFileNotFound);
			return false;
		}
		fileList = frameSetting.prepareFile(file, getFlashType());
		return true;
	}
	/**
	 * Same existence check, but the frame setting builds fileList as a programmer file, without
	 * the flash type.
	 */
	public boolean prepareProgrammerFile(String bootFile) throws IOException {
		if (HiToolUtils.isDebugOn()) {
			println(new StringBuilder("Preparing File ").append(bootFile)
					.toString());
		}

		File file = new File(bootFile);
		if (!file.exists()) {
			returnError(msg_BootFileNotFound);
			return false;
		}
		fileList = frameSetting.prepareProgrammerFile(file);
		return true;
	}


	/**
	 * Waits up to the default 5000 ms for the command's [EOT] marker.
	 */
	public boolean sendCommand(String command) throws IOException,
	ReceiveTimeOutException {
return sendCommand(command, 5000L);
}
	/**
	 * TFTP commands get a retry loop with limits taken from preferences. SF commands wait 800 ms
	 * before sending. Every other command goes to sendCommand with its own timeout.
	 */
	protected boolean sendCommand(SerialCommand command) throws IOException,
			ReceiveTimeOutException {
		if (command instanceof TFTPCommand) {
			boolean sendTFTPCommand = false;
			long totalTimeout = command.getTimeout();
			long receiveTimeout = 0;
			int retryCount = 0;
			// The Composite tool reads the no-response timeout (seconds, converted to ms) and the
			// retry count from Eclipse preferences; other tools read them from PreferenceConfig.
			if (toolType == ToolType.Composite) {
				receiveTimeout = FastbootPreferences
				.getInt("selnelor.fastboot.tftp.timeout.noresponse") * 1000L;
				retryCount = FastbootPreferences
				.getInt("selnelor.fastboot.tftp.retry.count");
			} else {
				receiveTimeout = PreferenceConfig.getTftpTimeoutNoresponse() * 1000;
		
				retryCount = PreferenceConfig.getTftpRetryCount();
			}

			if (HiToolUtils.isDebugOn()) {
				StringBuilder sb = new StringBuilder();
				sb.append(new StringBuilder("sending tftp command :").append(
						command.getCommand()).append("\t no response timeout is ")
						.append(receiveTimeout).append("ms").toString());
				sb.append(new StringBuilder(" \t total timeout is ").append(
						totalTimeout).append("ms").toString());
				sb.append(new StringBuilder(" \t retry count is ").append(
						retryCount).toString());
				println(sb.toString());
			}

			try {
				sendTFTPCommand = sendTFTPCommand(command.getCommand(),
						totalTimeout, receiveTimeout);
			} catch (ReceiveTimeOutException e) {
				// After the first timeout it retries retryCount - 1 times, with the limits
				// multiplied by 2, 3 and so on. Example: a retryCount of 3 gives two retries, at
				// twice and then three times the original totals.
				int loop = retryCount;
				while (((--loop) > 0) && (!sendTFTPCommand)) {
					// monitor and its event must exist here. A user cancel between attempts ends
					// the command with false.
					if (monitor.getEvent().isUserCanceled()) {
						return false;
					}
					sendBreak();
					warningln(new StringBuilder(NEW_LINE)
							.append(Messages.ERROR_INFO_Failed_To_Execute_TFTPCommand)
							.toString());
					warningln(msg_ResendCommand);
					// Shrinking the window needs device support and the user's setting, which
					// comes from PreferenceConfig on the command line and from the Eclipse
					// preferences otherwise.
					boolean isSupportTFTPWin = ((UnknownDevice) burner
							.getBurnContext().getDeviceSetting()).isSupportTFTPWin();
					boolean isCheck = false;
					if(HiToolUtils.isCmdLine()){
						isCheck = PreferenceConfig.isTftpWinSizeOpen();
					}else{
						isCheck = FastbootPreferences.isOpenTftpWindowSize();
					}
					// When shrinking is possible and the block count is above 1, each retry lowers
					// it by one and logs the value it had before. Otherwise the count drops
					// straight to 1. Example: 4 becomes 3 and the log shows 4.
					boolean needReduceWinSize = isSupportTFTPWin
							&& isCheck
							&& (TFTPService.getWinSizeBlockCount() > 0)
							&& (TFTPService.getWinSizeBlockCount() > 1);
					if (needReduceWinSize) {
						TFTPService.setWinSizeBlockCount(TFTPService
								.getWinSizeBlockCount() - 1);
						infoln("The current Window Size value is "
								+ (TFTPService.getWinSizeBlockCount() + 1));
					} else {
						TFTPService.setWinSizeBlockCount(1);
					}
					try {
						sendTFTPCommand = sendTFTPCommand(command.getCommand(),
								totalTimeout * (retryCount - loop + 1),
								receiveTimeout * (retryCount - loop + 1));
					} catch (ReceiveTimeOutException e1) {
						continue;
					}
				}
			}
			// All attempts failed. The failure is recorded, the TFTP light turns red, and an
			// exception is thrown, so callers see the failure as an exception rather than a false
			// result.
			if (!sendTFTPCommand) {
				returnError(Messages.ERROR_INFO_Failed_To_Execute_TFTPCommand);
				if (UnknownDevice.isOpenLightDebug()) {
					lightCurrentStateMap.put(Light_E.TFTP.name(),
							Light_State_E.abnormal.ordinal());
					if(getLightView() != null)
					updateLightColor(getLightView().getTftplbl(),
							lightCurrentStateMap.get(Light_E.TFTP.name()));
				}
				throw new ReceiveTimeOutException(
						Messages.ERROR_INFO_Failed_To_Execute_TFTPCommand);
			} else {
				// On success, any message left on the event by failed attempts is cleared.
				monitor.getEvent().setMessage(null);
			}
			return sendTFTPCommand;
		} else if (command instanceof SFCommand) {
			try {
				// 800 ms pause before SF commands. An interrupt only cuts the pause short.
				Thread.sleep(800);
			} catch (InterruptedException e) {
			}
			return sendCommand(command.getCommand(), command.getTimeout());
		} else {
			return sendCommand(command.getCommand(), command.getTimeout());
		}
	}

	/**
	 * Sends the command but does not wait for its output or [EOT]. Success only means the frames
	 * were acknowledged.
	 */
	public boolean sendCommandNoReturnValue(String command) throws IOException,
	ReceiveTimeOutException {
		deleteContent(serialReceived);
		deleteContent(i2csReceived);
		deleteContent(usbsReceived);
		deleteContent(jtagReceived);

		infoln(new StringBuilder(NEW_LINE).append(msg_SendCommand).append(":\t")
				.append(command).toString());
		if (!sendCmdByTrans(command, TIMEOUT_SEND_FRAME)) {
			return false;
		}
		infoln(new StringBuilder(String.valueOf(command)).append(" success!").toString());
		return true;
	}

	/**
	 * Works like sendCommand(String, long), but failures are not recorded through returnError, the
	 * extra wait for a complete marker is 1 s instead of 3, and the timeout text is printed only
	 * on the command line. On timeout, load and uplo commands still count as success; other
	 * commands throw.
	 */
	protected boolean sendCommandDontCareEOT(String command, long timeout)
			throws IOException, ReceiveTimeOutException {
		deleteContent(serialReceived);
		deleteContent(i2csReceived);
		deleteContent(usbsReceived);
		deleteContent(jtagReceived);

		infoln(new StringBuilder(NEW_LINE).append(msg_SendCommand).append(":\t")
				.append(command).toString());
		if (!sendCmdByTrans(command, timeout)) {
			return false;
		}
		boolean reading = true;
		long receiveTime = System.currentTimeMillis();
		String temp = getCurReceived();
		int offset = 0;
		while (reading) {
			if (uimonitor.isCanceled()) {
				boolean handleCancel = handleCancel();
				if (handleCancel) {
					return false;
				}
			}
			if ((System.currentTimeMillis() - receiveTime) > timeout) {
				StringBuilder sb = new StringBuilder(
						msg_TimeoutWhileReceiveCommandExecuteResult);
				sb.append("(").append(command);
				if (HiToolUtils.isDebugOn()) {
					sb.append("\ttimeout=").append((timeout / 1000)).append("s");
				}
				sb.append(")");
				if(HiToolUtils.isCmdLine())
					warningln(sb.toString());
				boolean hasLoadOrUplo = command.startsWith("load")
						|| command.startsWith("uplo");
				if (hasLoadOrUplo) {
					return true;
				} else {
					throw new ReceiveTimeOutException(sb.toString());
				}
			}
			// Only output received since the last pass is echoed, tracked by offset, so each piece
			// of board text is shown once.
			temp = getCurReceived();
			if (temp.length() > offset) {
				CharSequence subSequence = temp.subSequence(offset,
						temp.length());
				offset += subSequence.length();
				received(subSequence.toString());
			}

			// Any [EOT] ends the echo loop, even one whose status has not fully arrived yet.
			if (temp.indexOf("[EOT]") != -1) { //$NON-NLS-1$
				break;
			}
		}

		if (temp.indexOf("[EOT](OK)") != -1) {//$NON-NLS-1$
			return true;
		} else if (temp.indexOf("[EOT](ERROR)") != -1) {//$NON-NLS-1$

			return false;
		}
		receiveTime = System.currentTimeMillis();
		// use wait time to ensure the EOT is complate
		while ((System.currentTimeMillis() - receiveTime) < 1000) {
			// In this wait only the Composite tool checks for a cancel.
			if ((toolType == ToolType.Composite)
					&& (uimonitor.isCanceled())) {
				sendBreak();
				handleCancel();

				return false;
			}
			temp = getCurReceived();

			if ((temp.indexOf("[EOT](OK)") != -1)
					|| (temp.indexOf("[EOT](ERROR)") != -1)) {
				break;
			}
		}

		// A marker cut off after its first letter, such as "[EOT](O", gets up to 1 s more, polled
		// every 30 ms, for the rest to arrive.
		boolean hasEOT = ((temp.indexOf("[EOT](OK)") == -1) && (temp
				.indexOf("[EOT](O") != -1))
				|| ((temp.indexOf("[EOT](ERROR)") == -1) && (temp
						.indexOf("[EOT](E") != -1));
		if (hasEOT) {
			receiveTime = System.currentTimeMillis();
			while ((temp.indexOf("[EOT](OK)") == -1)
					&& (temp.indexOf("[EOT](ERROR)") == -1)
					&& ((System.currentTimeMillis() - receiveTime) < 1000)) {
				if (uimonitor.isCanceled()) {
					sendBreak();
					handleCancel();
					return false;
				}
				try {
					Thread.sleep(30);
				} catch (InterruptedException e) {
				}
				temp = getCurReceived();
			}
		}
		temp = getCurReceived();

		if (temp.length() > offset) {
			CharSequence subSequence = temp.subSequence(offset, temp.length());
			received(subSequence.toString());
		}

		// Final verdict: the word ERROR anywhere in the output, or an [EOT] whose status starts
		// with E, is a failure.
		boolean hasError = ((temp.indexOf("ERROR") != -1) || (temp
				.indexOf("[EOT](E") != -1));
		if (hasError) {

			return false;
		}
		return true;
	}

	/**
	 * Clears the buffers, sends the command through sendCmdByTrans, then echoes output until [EOT]
	 * appears. [EOT](OK) is success and [EOT](ERROR) a recorded failure. Otherwise it waits up to
	 * 3 s for a complete marker and then searches the text for ERROR. Running past timeout ms
	 * without [EOT] throws ReceiveTimeOutException, except in the cases handled below.
	 */
	protected boolean sendCommand(String command, long timeout)
			throws IOException, ReceiveTimeOutException {

		deleteContent(serialReceived);
		deleteContent(i2csReceived);
		deleteContent(usbsReceived);
		deleteContent(jtagReceived);

		infoln(new StringBuilder(NEW_LINE).append(msg_SendCommand).append(":\t")
				.append(command).toString());
		if (HiToolUtils.isDebugOn()) {
			println(new StringBuilder(
					NEW_LINE).append("If your boot is not the lastest one, ")
					.append(NEW_LINE).append("there may be non-answer ")
					.append("from board during executing command.")
					.append(NEW_LINE).append("Please be patient for waiting.")
					.append(NEW_LINE).append("The time may be :\t")
					.append(timeout / 1000).append("s.").toString());
		}
		if (!sendCmdByTrans(command, timeout)) {
			return false;
		}
		boolean reading = true;
		long receiveTime = System.currentTimeMillis();
		String temp = getCurReceived();
		// The usbtftp start, end and error commands skip the echo loop; their result comes from
		// the marker checks that follow.
		if ("usbtftp error".equals(command) || "usbtftp end".equals(command) || "usbtftp start".equals(command)){
			reading = false;
		}
		int offset = 0;
		while (reading) {
			if (uimonitor.isCanceled()) {
				boolean handleCancel = handleCancel();
				if (handleCancel) {
					return false;
				}
			}
			if ((System.currentTimeMillis() - receiveTime) > timeout) {
				StringBuilder sb = new StringBuilder(
						msg_TimeoutWhileReceiveCommandExecuteResult);
				sb.append("(").append(command);
				// Here the limit in seconds is added to the text on the command line, not in debug
				// mode.
				if (HiToolUtils.isCmdLine()) {
					sb.append("\ttimeout=").append((timeout / 1000)).append("s");
				}
				sb.append(")");
				if(HiToolUtils.isCmdLine())
				warningln(sb.toString());
				// load, uplo and nand bad count as success on timeout. Any other command that
				// timed out while the board shows REALLY_SCRUB is answered with y and a carriage
				// return, followed by a 100 ms pause, and then goes on to the marker checks.
				boolean isLoadOrUplo = command.startsWith("load")
						|| command.startsWith("uplo")
						|| command.startsWith("nand bad");
				if (isLoadOrUplo) {
					return true;
				} else {
					if ((getCurReceived()).contains(REALLY_SCRUB)) {
						String y = "y\r";
						// The answer is encoded in the platform charset. A short write fails the
						// command.
						if (sendBytes(y.getBytes(System
								.getProperty("file.encoding"))) != y.length()) {
							return false;
						}
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						break;
					} else {
						if(HiToolUtils.isDebugOn())
						    println("\nSend command timeout : " + sb.toString());
						throw new ReceiveTimeOutException(sb.toString());
					}
				}
			}
			// New output since the last pass is echoed once, tracked by offset.
			temp = getCurReceived();
			if (temp.length() > offset) {
				CharSequence subSequence = temp.subSequence(offset,
						temp.length());
				offset += subSequence.length();
				received(subSequence.toString());
			}
			if (temp.indexOf("[EOT]") != -1) { //$NON-NLS-1$
				break;
			}
		}
		if (temp.indexOf("[EOT](OK)") != -1) {//$NON-NLS-1$
			return true;
		} else if (temp.indexOf("[EOT](ERROR)") != -1) {//$NON-NLS-1$
			returnError(Messages.ERROR_INFO_Failed_To_Execute_Command);
			return false;
		}
		receiveTime = System.currentTimeMillis();

		// Up to 3 s for a marker whose status has not arrived yet. A cancel here sends BREAK
		// twice, once directly and once inside handleCancel.
		while ((System.currentTimeMillis() - receiveTime) < 3000) {
			if (uimonitor.isCanceled()) {
				sendBreak();
				handleCancel();
				return false;
			}
			temp = getCurReceived();

			if ((temp.indexOf("[EOT](OK)") != -1)
					|| (temp.indexOf("[EOT](ERROR)") != -1)) {
				break;
			}
		}

		boolean hasEOT = ((temp.indexOf("[EOT](OK)") == -1) && (temp
				.indexOf("[EOT](O") != -1))
				|| ((temp.indexOf("[EOT](ERROR)") == -1) && (temp
						.indexOf("[EOT](E") != -1));
		if (hasEOT) {
			receiveTime = System.currentTimeMillis();
			while ((temp.indexOf("[EOT](OK)") == -1)
					&& (temp.indexOf("[EOT](ERROR)") == -1)
					&& ((System.currentTimeMillis() - receiveTime) < 1000)) {
				if (uimonitor.isCanceled()) {
					sendBreak();
					handleCancel();
					return false;
				}
				try {
					Thread.sleep(30);
				} catch (InterruptedException e) {
				}
				temp = getCurReceived();
			}
		}
		temp = getCurReceived();

		if (temp.length() > offset) {
			CharSequence subSequence = temp.subSequence(offset, temp.length());
			received(subSequence.toString());
		}
		boolean hasError = ((temp.indexOf("ERROR") != -1) || (temp
				.indexOf("[EOT](E") != -1));
		if (hasError) {
			returnError(Messages.ERROR_INFO_Failed_To_Execute_Command);
			return false;
		}

		return true;
	}

	/**
	 * Puts a command on the wire without reading its output. USB sends one command frame. The
	 * hi3716mv420b03 and hi3231V520 JTAG chips and all serial-like ways send a command head frame,
	 * clear the buffers, then send the command frame, each needing an ACK. Other JTAG chips get
	 * the raw command bytes through the JTAG library.
	 */
	private boolean sendCmdByTrans(String command, long timeout)
			throws IOException {
		TransferWay transferWay = burner.getBurnContext().getTransferWay();
		boolean isUSB = (transferWay == TransferWay.USBBootrom) 
				|| (transferWay == TransferWay.USBNonNude);
		boolean isJTAG = (transferWay == TransferWay.JTAGAndNet) 
				|| (transferWay == TransferWay.JTAG)
							||(transferWay == TransferWay.JTAGAndSerial);
		if (isUSB) {
			byte[] cmdFrame = convertToByte(getUSBCommandFrame(command));
			if(HiToolUtils.isDebugOn()){
			StringBuilder sBuilder = new StringBuilder();
			sBuilder.append("To send command frame, send timeout=");
			sBuilder.append((TIMEOUT_SEND_FRAME / 1000));
			sBuilder.append(new StringBuilder("s, wait response timeout=").append(
					getTimeFrameCommand()).toString());
			sBuilder.append("ms data is :");
			println(sBuilder.toString());
			outputHex(cmdFrame);
			}
			// USB waits at least TIMEOUT_SEND_FRAME. Example: a 5000 ms timeout becomes 10000,
			// while 20000 stays 20000.
			long curTimeout = TIMEOUT_SEND_FRAME;
			if (timeout < TIMEOUT_SEND_FRAME) {
				curTimeout = TIMEOUT_SEND_FRAME;
			} else {
				curTimeout = timeout;
			}
			boolean commandResult = sendUsbDataFrame(cmdFrame, curTimeout);
			if (!commandResult) {
				if(HiToolUtils.isDebugOn())
				    println("Failed to send command frame");
				return false;
			}
		} else if (isJTAG) {
				// These two chips take framed commands over JTAG like the serial path, and
				// getCurReceived reads their replies from serialReceived.
				if ((FastbootView.getJtagChipTypeByChipName() == LibJTAGByJNA.EJtagChipType.hi3716mv420b03)
						|| (FastbootView.getJtagChipTypeByChipName() == LibJTAGByJNA.EJtagChipType.hi3231V520)) {
					byte[] headFrame = convertToByte(getCommandHeadFrame(command));
					if (HiToolUtils.isDebugOn()) {
						StringBuilder sBuilder = new StringBuilder();
						sBuilder.append("To send command head frame, send timeout=");
						sBuilder.append((TIMEOUT_SEND_FRAME / 1000));
						sBuilder.append(new StringBuilder("s, wait response timeout=")
								.append(getTimeFrameCommand()).toString());
						sBuilder.append("ms data is :");
						println(sBuilder.toString());
						outputHex(headFrame);
					}
					boolean commandHeadFrame = sendFrame(headFrame,
							TIMEOUT_SEND_FRAME, getTimeFrameCommand());
					if (!commandHeadFrame) {
						if (HiToolUtils.isDebugOn())
							println("Failed to send command head frame");
						return false;
					} else {
						deleteContent(serialReceived);
						deleteContent(i2csReceived);
						deleteContent(usbsReceived);
						deleteContent(jtagReceived);
						byte[] cmdFrame = convertToByte(getCommandFrame(command));
						if (HiToolUtils.isDebugOn()) {
							StringBuilder sBuilder = new StringBuilder();
							sBuilder.append("To send command frame, send timeout=");
							sBuilder.append((TIMEOUT_SEND_FRAME / 1000));
							sBuilder.append(new StringBuilder(
									"s, wait response timeout=").append(
									getTimeFrameCommand()).toString());
							sBuilder.append("ms data is :");
							println(sBuilder.toString());
							outputHex(cmdFrame);
						}
						boolean commandFrame = sendFrame(cmdFrame,
								TIMEOUT_SEND_FRAME, getTimeFrameCommand());
						if (!commandFrame) {
							if (HiToolUtils.isDebugOn())
								println("Failed to send command frame");
							return false;
						}
					}
				} else {
					deleteContent(jtagReceived);
					// Other JTAG chips get the command as text bytes in the platform charset.
					byte[] commandBytes = command.getBytes(System
							.getProperty("file.encoding"));
					boolean cmdResult = sendJtagCmd(commandBytes, timeout);
					if (!cmdResult) {
						println("Failed to send jtag command.");
						return false;
					}
				}
		} else {
			byte[] headFrame = convertToByte(getCommandHeadFrame(command));
			if (HiToolUtils.isDebugOn()) {
				StringBuilder sBuilder = new StringBuilder();
				sBuilder.append("To send command head frame, send timeout=");
				sBuilder.append((TIMEOUT_SEND_FRAME / 1000));
				sBuilder.append(new StringBuilder("s, wait response timeout=")
						.append(getTimeFrameCommand()).toString());
				sBuilder.append("ms data is :");
				println(sBuilder.toString());
				outputHex(headFrame);
			}
			boolean commandHeadFrame = sendFrame(headFrame,
					TIMEOUT_SEND_FRAME, getTimeFrameCommand());
			if (!commandHeadFrame) {
				if (HiToolUtils.isDebugOn())
					println("Failed to send command head frame");
				return false;
			}
			// Clearing between the two frames drops anything produced by the head frame, so the
			// output read afterwards belongs to the command.
			deleteContent(serialReceived);
			deleteContent(i2csReceived);
			deleteContent(usbsReceived);
			deleteContent(jtagReceived);
			byte[] cmdFrame = convertToByte(getCommandFrame(command));
			if (HiToolUtils.isDebugOn()) {
				StringBuilder sBuilder = new StringBuilder();
				sBuilder.append("To send command frame, send timeout=");
				sBuilder.append(TIMEOUT_SEND_FRAME / 1000);
				sBuilder.append(new StringBuilder("s, wait response timeout=")
						.append(getTimeFrameCommand()).toString());
				sBuilder.append("ms data is :");
				println(sBuilder.toString());
				outputHex(cmdFrame);
			}
			boolean commandFrame = sendFrame(cmdFrame, TIMEOUT_SEND_FRAME,
					getTimeFrameCommand());
			if (!commandFrame) {
				if (HiToolUtils.isDebugOn())
					println("Failed to send command frame");
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the USB buffer as it stands, without reading more. For any non-USB way it returns
	 * null.
	 */
	public String getCurUsbCommonReceived() {
		TransferWay transferWay = burner.getBurnContext().getTransferWay();
		boolean isUSB = (transferWay == TransferWay.USBBootrom) 
				|| (transferWay == TransferWay.USBNonNude);
			if(isUSB)
				return usbsReceived.toString();
			return null;
	}

	/**
	 * Returns all output gathered for the current command. The I2C and USB ways first read up to
	 * 1024 more bytes into their buffers, so each call also pulls data from the device. Serial
	 * text arrives through serialEvent. JTAG returns jtagReceived, or serialReceived on the two
	 * chips that use framed commands.
	 */
	public String getCurReceived() {
		StringBuilder temp = new StringBuilder();
		TransferWay transferWay = burner.getBurnContext().getTransferWay();
		// Only I2CBootrom reads over I2C here; Usb2I2c falls through to the serial buffer.
		boolean isI2C = transferWay == TransferWay.I2CBootrom;
		boolean isUSB = (transferWay == TransferWay.USBBootrom) 
				|| (transferWay == TransferWay.USBNonNude);
		boolean isJTAG = (transferWay == TransferWay.JTAGAndNet) 
				|| (transferWay == TransferWay.JTAG)
							|| (transferWay == TransferWay.JTAGAndSerial);

		if (isI2C) {
			try {
				receiveBytesByI2c(i2csReceived, 1024);
				if (i2csReceived.toString() != null
						&& !i2csReceived.toString().isEmpty())
					temp.append(i2csReceived.toString());
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if (isUSB) {
			try {
				receiveBytesByUsbIgnore(usbsReceived, 1024);
				if (usbsReceived.toString() != null
						&& !usbsReceived.toString().isEmpty()) {
					temp.append(usbsReceived.toString());
					// The returned copy drops the first character of the USB buffer. usbsReceived
					// itself keeps it, so repeated calls drop the same character.
					if (temp.length() > 0) {
						temp.deleteCharAt(0);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		} else if (isJTAG) {
			// Chips that use raw JTAG commands read the library's result text; the two
			// framed-command chips read the serial buffer.
			if (FastbootView.getJtagChipTypeByChipName() != LibJTAGByJNA.EJtagChipType.hi3716mv420b03
					&& FastbootView.getJtagChipTypeByChipName() != LibJTAGByJNA.EJtagChipType.hi3231V520) {
				return jtagReceived.toString();
			} else {
				return serialReceived.toString();
			}
		} else {
			return serialReceived.toString();
		}
		return temp.toString();
	}

	/**
	 * Sends a TFTP command and follows its progress. totalTimeout is the longest silence allowed,
	 * because the timer resets whenever new output arrives. Once ###### or an ARP retry failure
	 * has appeared, the limit shrinks to receiveTime. Seeing the configured run of lost-block
	 * marks throws ReceiveTimeOutException so the caller retries.
	 */
	protected boolean sendTFTPCommand(String tftpcommand, long totalTimeout,
			long receiveTime) throws IOException, ReceiveTimeOutException {
		String losingPackageCheck = null;
		boolean isTftpLostEnable = false;
		int n = 0;
		if(HiToolUtils.isCmdLine()){
			isTftpLostEnable = PreferenceConfig.isTftpLostEnable();
			n = PreferenceConfig.getTftpLostCount();
		}else{
			isTftpLostEnable = FastbootPreferences.isTftpIgnoreBlockAck();
			n = FastbootPreferences.getInt("selnelor.fastboot.tftp.losingpackage.count");
		}
			
		// With lost-block checking on, the pattern is "T " repeated n times. Example: n 3 gives "T
		// T T ", which the loop below looks for in the whole output.
		if (isTftpLostEnable) {
			StringBuilder sb = new StringBuilder();
			while ((n--) > 0) {
				sb.append("T ");
			}
			losingPackageCheck = sb.toString();
		}
		if (HiToolUtils.isDebugOn()) {
			println(new StringBuilder("losingPackageCheck=\t'").append(
					losingPackageCheck).append("'").toString());
		}

		deleteContent(serialReceived);
		deleteContent(i2csReceived);
		deleteContent(usbsReceived);
		deleteContent(jtagReceived);

		infoln(new StringBuilder(NEW_LINE).append(msg_SendCommand).append(":\t")
				.append(tftpcommand).toString());
		if (HiToolUtils.isDebugOn()) {
			println(new StringBuilder(
					NEW_LINE).append("If your boot is not the lastest one, ")
					.append(NEW_LINE).append("there may be non-answer ")
					.append("from board during executing command.")
					.append(NEW_LINE).append("Please be patient for waiting.")
					.append(NEW_LINE).append("The total time may be :\t")
					.append(totalTimeout / 1000).append("s, receiveTimeout is ")
					.append(receiveTime / 1000).append("s").toString());
		}
		TransferWay transferWay = burner.getBurnContext().getTransferWay();
		boolean isJTAG = (transferWay == TransferWay.JTAGAndNet)
				|| (transferWay == TransferWay.JTAG)
				|| (transferWay == TransferWay.JTAGAndSerial);
		if (isJTAG) {
			if ((FastbootView.getJtagChipTypeByChipName() == LibJTAGByJNA.EJtagChipType.hi3716mv420b03)
					|| (FastbootView.getJtagChipTypeByChipName() == LibJTAGByJNA.EJtagChipType.hi3231V520)) {
				byte[] headFrame = convertToByte(getCommandHeadFrame(tftpcommand));
				if (HiToolUtils.isDebugOn()) {
					println(new StringBuilder(
							"To send command head frame, send timeout=")
							.append(TIMEOUT_SEND_FRAME / 1000)
							.append("s, wait response timeout=")
							.append(getTimeFrameCommand()).append("ms data is :")
							.toString());
					outputHex(headFrame);
				}
				boolean commandHeadFrame = sendFrame(headFrame,
						TIMEOUT_SEND_FRAME, getTimeFrameCommand());
				if (!commandHeadFrame) {
					if (HiToolUtils.isDebugOn())
						println("Failed to send command head frame");
					return false;
				} else {
					// An [EOT](ERROR) already received after the head frame fails the command
					// before the command frame is sent.
					if (serialReceived.indexOf("[EOT](ERROR)") != -1) {
						return false;
					}
					deleteContent(serialReceived);
					deleteContent(i2csReceived);
					deleteContent(usbsReceived);
					deleteContent(jtagReceived);
					byte[] cmdFrame = convertToByte(getCommandFrame(tftpcommand));
					if (HiToolUtils.isDebugOn()) {
						println(new StringBuilder(
								"To send command frame, send timeout=")
								.append(TIMEOUT_SEND_FRAME / 1000)
								.append("s, wait response timeout=")
								.append(getTimeFrameCommand())
								.append("ms data is :").toString());
						outputHex(cmdFrame);
					}
					boolean commandFrame = sendFrame(cmdFrame,
							TIMEOUT_SEND_FRAME, getTimeFrameCommand());
					if (!commandFrame) {
						if (HiToolUtils.isDebugOn())
							println("Failed to send command frame");
						return false;
					}
				}
			} else {
				deleteContent(jtagReceived);
				byte[] commandBytes = tftpcommand.getBytes(System
						.getProperty("file.encoding"));
				boolean cmdResult = sendJtagCmd(commandBytes, totalTimeout);
				if (!cmdResult) {
					println("Failed to send jtag tftp command.");
					return false;
				}
			}
		} else {
			byte[] headFrame = convertToByte(getCommandHeadFrame(tftpcommand));
			if (HiToolUtils.isDebugOn()) {
				println(new StringBuilder(
						"To send command head frame, send timeout=").append(
						TIMEOUT_SEND_FRAME / 1000).append(
						"s, wait response timeout=").append(
						getTimeFrameCommand()).append("ms data is :")
						.toString());
				outputHex(headFrame);
			}
			boolean commandHeadFrame = sendFrame(headFrame,
					TIMEOUT_SEND_FRAME, getTimeFrameCommand());
			if (!commandHeadFrame) {
				if (HiToolUtils.isDebugOn())
					println("Failed to send command head frame");
				return false;
			}

			if (serialReceived.indexOf("[EOT](ERROR)") != -1) {
				return false;
			}

			deleteContent(serialReceived);
			deleteContent(i2csReceived);
			deleteContent(usbsReceived);
			deleteContent(jtagReceived);
			byte[] cmdFrame = convertToByte(getCommandFrame(tftpcommand));
			if (HiToolUtils.isDebugOn()) {
				println(new StringBuilder(
						"To send command frame, send timeout=").append(
						TIMEOUT_SEND_FRAME / 1000).append(
						"s, wait response timeout=").append(
						getTimeFrameCommand()).append("ms data is :")
						.toString());
				outputHex(cmdFrame);
			}
			boolean commandFrame = sendFrame(cmdFrame, TIMEOUT_SEND_FRAME,
					getTimeFrameCommand());
			if (!commandFrame) {
				if (HiToolUtils.isDebugOn())
					println("Failed to send command frame");
				return false;
			}
		}

		boolean reading = true;
		long start = System.currentTimeMillis();
		String temp = getCurReceived();
		int offset = 0;
		String subSequence = null;
		while (reading) {
			if (uimonitor.isCanceled()) {
				boolean handleCancel = handleCancel();
				if (handleCancel) {
					return false;
				}
			}
			// Past the silence limit, load and uplo count as success, and any other command throws
			// through checkTimeout.
			if ((System.currentTimeMillis() - start) > totalTimeout) {
					return checkTimeout(tftpcommand, totalTimeout);
			}
			temp = getCurReceived();

			if (temp.length() > offset) {
				// Any new output resets the silence timer.
				start = System.currentTimeMillis();
				subSequence = temp.subSequence(offset, temp.length())
						.toString();
				offset += subSequence.length();
				// A piece starting with # turns the TFTP light green and prints an extra #; a
				// piece starting with T turns it red.
				if (subSequence.startsWith("#", 0)) {
					received("#");
					updateTftpLightToNormal();
				}
				if (subSequence.startsWith("T", 0)) {
					updateTftpLightToAbnormal();
				}
				received(subSequence);

				if (subSequence.indexOf("#") != -1) {
					start = System.currentTimeMillis();
				}
				// These are searched for in the whole output, so once either appears every later
				// pass uses the shorter limit.
				if (temp.indexOf("ARP Retry count exceeded") != -1) {
					totalTimeout = receiveTime;
				}
				if (temp.indexOf("######") != -1) {
					totalTimeout = receiveTime;
				}
				// The lost-block pattern is searched for in all output since the command frame,
				// not only in the newest piece.
				if ((losingPackageCheck != null)
						&& (temp.indexOf(losingPackageCheck) != -1)) {
					throw new ReceiveTimeOutException(temp);
				}
			}

			if (temp.indexOf("[EOT]") != -1) { //$NON-NLS-1$
				break;
			}
		}

		return checkSendTftpCmdReturn(temp, offset);
	}

	/**
	 * Same end-of-command checks as sendCommand, with a 1 s wait for a complete marker instead of
	 * 3 s. Failures are recorded through returnError.
	 */
	private boolean checkSendTftpCmdReturn(String temp, int offset)
			throws IOException {
		String subSequence;
		if (temp.indexOf("[EOT](OK)") != -1) {//$NON-NLS-1$
			return true;
		} else if (temp.indexOf("[EOT](ERROR)") != -1) {//$NON-NLS-1$
			returnError(Messages.ERROR_INFO_Failed_To_Execute_Command);
			return false;
		}
		long receiveTime = System.currentTimeMillis();

		while ((System.currentTimeMillis() - receiveTime) < 1000) {
			if (uimonitor.isCanceled()) {
				sendBreak();
				handleCancel();
				return false;
			}
			temp = getCurReceived();

			if ((temp.indexOf("[EOT](OK)") != -1)
					|| (temp.indexOf("[EOT](ERROR)") != -1)) {
				break;
			}
		}

		boolean hasEOT = ((temp.indexOf("[EOT](OK)") == -1) && (temp
				.indexOf("[EOT](O") != -1))
				|| ((temp.indexOf("[EOT](ERROR)") == -1) && (temp
						.indexOf("[EOT](E") != -1));
		if (hasEOT) {
			receiveTime = System.currentTimeMillis();
			while ((temp.indexOf("[EOT](OK)") == -1)
					&& (temp.indexOf("[EOT](ERROR)") == -1)
					&& ((System.currentTimeMillis() - receiveTime) < 1000)) {
				if (uimonitor.isCanceled()) {
					sendBreak();
					handleCancel();
					return false;
				}
				try {
					Thread.sleep(30);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				temp = getCurReceived();
			}
		}

		temp = getCurReceived();
		if (temp.length() > offset) {
			subSequence = temp.subSequence(offset, temp.length()).toString();
			received(subSequence);
		}

		boolean hasError = ((temp.indexOf("ERROR") != -1) || (temp
				.indexOf("[EOT](E") != -1));
		if (hasError) {
			returnError(Messages.ERROR_INFO_Failed_To_Execute_Command);
			return false;
		}

		return true;
	}

	/**
	 * Builds the failure text with the command and, in debug mode, the limit in seconds. load and
	 * uplo return true; any other command turns the TFTP light red and throws
	 * ReceiveTimeOutException with that text.
	 */
	private boolean checkTimeout(String tftpcommand, long totalTimeout)
			throws ReceiveTimeOutException {
		StringBuilder sb = new StringBuilder(
				Messages.ERROR_INFO_Failed_To_Execute_TFTPCommand);
		sb.append("(").append(tftpcommand);
		if (HiToolUtils.isDebugOn()) {
			sb.append("\ttimeout=").append((totalTimeout / 1000)).append("s");
		}
		sb.append(")");

		if (HiToolUtils.isDebugOn()) {
			println(sb.toString());
		}
			boolean loadOrUplo = tftpcommand.startsWith("load")
					|| tftpcommand.startsWith("uplo");
			if (loadOrUplo) {
				return true;
			} else {
				updateTftpLightToAbnormal();
				throw new ReceiveTimeOutException(sb.toString());
			}
		}

	/**
	 * Only goes from normal to abnormal. A map without a TFTP entry, as before initLightState
	 * has run, counts as not normal.
	 */
	private void updateTftpLightToAbnormal() {
		if (UnknownDevice.isOpenLightDebug()
				&& Integer.valueOf(Light_State_E.normal.ordinal()).equals(
						lightCurrentStateMap.get(Light_E.TFTP.name()))) {
			lightCurrentStateMap.put(Light_E.TFTP.name(),
					Light_State_E.abnormal.ordinal());
			if(getLightView() != null)
			updateLightColor(getLightView().getTftplbl(),
					lightCurrentStateMap.get(Light_E.TFTP.name()));
		}
	}

	/**
	 * Turns the TFTP light green unless it already is. A missing entry does not equal the boxed
	 * normal ordinal, so the first # sets it.
	 */
	private void updateTftpLightToNormal() {
		if (UnknownDevice.isOpenLightDebug()
				&& !Integer.valueOf(Light_State_E.normal.ordinal()).equals(
						lightCurrentStateMap.get(Light_E.TFTP.name()))) {
			lightCurrentStateMap.put(Light_E.TFTP.name(),
					Light_State_E.normal.ordinal());
			if(getLightView() != null)
			updateLightColor(getLightView().getTftplbl(),
					lightCurrentStateMap.get(Light_E.TFTP.name()));
		}
	}

	/**
	 * Non-blocking read of up to length bytes. It returns 0 when nothing is waiting or no port is
	 * open. Each byte is appended as a sign-extended char, so 0xAA becomes 0xFFAA and readers mask
	 * with 0xff.
	 */
	public int receiveBytes(StringBuilder buffer, int length)
			throws IOException {
		assert (buffer != null);
		byte[] bytes = new byte[length];
		if (null != SERIAL_IN && SERIAL_IN.available() > 0) {
			int read = SERIAL_IN.read(bytes, 0, length);
			for (int i = 0; i < read; i++)
				buffer.append((char) bytes[i]);
			return read;
		}
		return 0;
	}

	/**
	 * Reads length bytes over I2C and appends only the nonzero ones, so zero bytes never reach the
	 * buffer. It returns the I2C call's result and appends nothing when that call fails.
	 */
	public boolean receiveBytesByI2c(StringBuilder buffer, int length)
			throws IOException {
		assert (buffer != null);
		byte[] bytes = new byte[length];
		boolean result = I2cCommand.sendI2cCmdForBootrom(0, null, length,
				bytes, 0, this);
		if (result) {

			for (int i = 0; i < bytes.length; i++) {
				if (bytes[i] != 0)
					buffer.append((char) bytes[i]);
			}
			return result;
		} else {
			return result;
		}
	}

	/**
	 * Reads length bytes over USB and appends only the nonzero ones. It returns the USB call's
	 * result and appends nothing when that call fails.
	 */
	public boolean receiveBytesByUsb(StringBuilder buffer, int length)
			throws IOException {
		assert (buffer != null);
		byte[] bytes = new byte[length];
		boolean result = CallLibUSBWorker.recvDataUsb(bytes, length);
			if (result) {

				for (int i = 0; i < bytes.length; i++) {
					if (bytes[i] != 0)
						buffer.append((char) bytes[i]);
				}
				return result;
			} else {
				return result;
			}
	}

	/**
	 * Appends the nonzero bytes among the first recvLen read and returns recvLen. A zero or
	 * negative count appends nothing.
	 */
	public int receiveBytesByUsbIgnore(StringBuilder buffer, int length)
			throws IOException {
		assert (buffer != null);
		byte[] bytes = new byte[length];
		int recvLen = CallLibUSBWorker.recvDataUsbIgnore(bytes, length);
		for (int i = 0; i < recvLen; i++) {
			if (bytes[i] != 0)
				buffer.append((char) bytes[i]);
		}
		return recvLen;
	}

	/**
	 * Fills buffer from the serial stream, checking every 50 ms, and returns the number of bytes
	 * read when it stops, at the latest after timeout ms. SERIAL_IN must be open.
	 */
	public int receiveBytes(byte[] buffer, long timeout) throws IOException {
		assert (buffer != null);
		int offset = 0;
		long start = System.currentTimeMillis();
		int n = 0, toread = buffer.length;
		while (offset < (buffer.length - 1)) {
			if ((System.currentTimeMillis() - start) > timeout) {
				return offset;
			}
			/* check how many bytes are in the buffer */
			n = SERIAL_IN.available();


			if (n > 0) {
				int read = SERIAL_IN.read(buffer, offset, toread);
				offset += read;
				toread -= read;
				if (toread == 0) {
					return buffer.length;
				}

			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		return offset;
	}


	/*
	 * Send a buffer to the peer
	 * 
	 * @param pBuffer A buffer of bytes to send
	 * 
	 * @return The number of bytes actually written
	 * 
	 * @throws IOException if an error occurred while writting to the serial
	 */
	public int sendBytes(byte[] pBuffer) throws IOException {

		// Writes and flushes the whole buffer and returns its length. With no port open it returns
		// 0, which callers that compare against data.length treat as a failed send.
		assert (pBuffer != null);
		if (null == SERIAL_OUT) {
			return 0;
		}
		SERIAL_OUT.write(pBuffer);
		SERIAL_OUT.flush();
		return pBuffer.length;
	}

	/**
	 * Send a character (0 - 255).
	 * 
	 * @param ascii
	 *            The ascii code of the character to send.
	 * @return The character sent.
	 * @throws IOException
	 *             if something went wrong while writing data
	 * 
	 */
	public int send(int ascii) throws IOException {
		// Writes the low 8 bits of ascii, as OutputStream.write(int) does, and returns ascii. With
		// no port open it returns -1.
		if (null == SERIAL_OUT) {
			return -1;
		}
		SERIAL_OUT.write(ascii);
		SERIAL_OUT.flush();
		return ascii;
	}



	/**
	 * Runs on the serial library's event thread when data arrives and appends it to
	 * serialReceived. Other event types are ignored.
	 */
	public void serialEvent(SerialPortEvent event) {
		switch (event.getEventType()) {
		case SerialPortEvent.DATA_AVAILABLE:
			onAdataAvailable(serialReceived);
			break;
		default:
			break;
		}

	}



	/**
	 * Drains every byte currently available in 1024-byte reads and appends each one as a
	 * sign-extended char. A null builder discards the bytes. Read errors are printed only in debug
	 * mode.
	 */
	public final void onAdataAvailable(StringBuilder currrent) {
		byte[] bytes = new byte[1024];
		try {
			while (SERIAL_IN.available() > 0) {
				int read = SERIAL_IN.read(bytes);
				for (int i = 0; i < read; i++) {
					char c = (char) bytes[i];
					if (currrent != null) {
						currrent.append(c);
					}
				}
			}
		} catch (IOException e) {
			if(HiToolUtils.isDebugOn())
				println(new StringBuilder("io exception occurs while receiving data :").append(e.getMessage()).toString());
		}
		return;
	}
	
	/**
	 * Same as onAdataAvailable: it reads the serial stream, not the I2C bus.
	 */
	public final void onAdataAvailableI2C(StringBuilder currrent) {
		byte[] bytes = new byte[1024];
		try {
			while (SERIAL_IN.available() > 0) {
				int read = SERIAL_IN.read(bytes);
				for (int i = 0; i < read; i++) {
					char c = (char) bytes[i];
					if (currrent != null) {
						currrent.append(c);
					}
				}
			}
		} catch (IOException e) {
			if(HiToolUtils.isDebugOn())
				println(new StringBuilder("io exception occurs while receiving data :").append(e.getMessage()).toString());
		}
		return;
	}

	/**
	 * to get free DDR size from board
	 * @return byte
	 * @throws ReceiveTimeOutException
	 * @throws IOException 
	 */
	protected long getDDRFreeSize() throws IOException, ReceiveTimeOutException {
		// BVT chips report 0 without asking the board.
		String chipType = FastbootView.getCurrentChipType();
		if (ProductLine.PRODUCTLINE.BVT.name().equalsIgnoreCase(chipType)) {
			return 0;
		}
		INFOCommand ddrFreeCommand = INFOCommand.getDDRFree();
		if (sendCommandDontCareEOT(ddrFreeCommand.getCommand(),
				ddrFreeCommand.getTimeout())) {
			String received = getCurReceived();
			String KEY = "size:";

			// Parses the hex value after "size:" up to the CRLF, dropping a 0x prefix. Example:
			// "size:0x400" followed by CRLF gives 1024. A missing key or line end gives 0, as does
			// a failed command.
			int startIndex = received.indexOf(KEY);
			if (-1 == startIndex)
				return 0;
			startIndex += KEY.length();

			int endIndex = received.indexOf("\r\n", startIndex);
			if (-1 == endIndex)
				return 0;
			String strDDRFreeSize = received.substring(startIndex, endIndex);
			// Long.parseLong with radix 16 accepts only hex digits, so the prefix has to be
			// removed first.
			if (strDDRFreeSize.startsWith("0x")) {
				strDDRFreeSize = strDDRFreeSize.substring(strDDRFreeSize
						.indexOf("0x") + "0x".length());
			}
			long ddrFreeSize = Long.parseLong(strDDRFreeSize, 16);
			return ddrFreeSize;
		} else {
			return 0;
		}
	}

	/**
	 * Acts only on a last partition of length -1. Its length is asked for and checked in this
	 * order: cancelled (-1), not a multiple of 1024, zero, negative. The first failed check shows
	 * an error dialog for the Composite tool or logs it otherwise, then returns false. A passing
	 * value is written back into the partition. Example: 1025 fails the multiple check; -2048
	 * passes it and fails as negative.
	 */
	public boolean checkLastPartition(final List<PartitionItem> parts) {
		long lastPartLen = getLastPartitionLength(parts);
		int size = parts.size();
		PartitionItem partition = parts.get(size - 1);
		if (partition.getLength() == -1) {
			if (lastPartLen == -1) {
				return false;
			}
			// The dialog must run on the UI thread, so syncExec is used. It blocks until the user
			// closes the message.
			if (lastPartLen % 1024 != 0) {
				if (toolType == ToolType.Composite) {
					Display.getDefault().syncExec(new Runnable() {
						@Override
						public void run() {
							MessageDialog
									.openError(
											Display.getDefault()
													.getActiveShell(),
											"Error",
											NLS.bind(
													Messages.PartitionBurner_msg_Length_must_be_NK_times_that_is_should_be_with_unit_K_or_M_in_row_lastParitionLen,
													Integer.valueOf(1024)));
						}
					});
				} else {
					Log.errorln(NLS
							.bind(Messages.PartitionBurner_msg_Length_must_be_NK_times_that_is_should_be_with_unit_K_or_M_in_row_lastParitionLen,
									Integer.valueOf(1024)));
				}
				return false;
			}

			if (0 == lastPartLen) {
				if (toolType == ToolType.Composite) {
					Display.getDefault().syncExec(new Runnable() {
						@Override
						public void run() {
							MessageDialog
									.openError(
											Display.getDefault()
													.getActiveShell(),
											"Error",
											Messages.AbstractBurner_msg_the_partition_length_must_be_nonzero_in_row_lastPartitionLength);
						}
					});
				} else {
					Log.errorln(Messages.AbstractBurner_msg_the_partition_length_must_be_nonzero_in_row_lastPartitionLength);
				}
				return false;
			}

			if (lastPartLen < 0) {
				if (toolType == ToolType.Composite) {
					Display.getDefault().syncExec(new Runnable() {
						@Override
						public void run() {
							MessageDialog
									.openError(
											Display.getDefault()
													.getActiveShell(),
											"Error",
											Messages.AbstractBurner_msg_the_partition_length_must_be_Less_than_zero_lastPartitionLength);
						}
					});
				} else {
					Log.errorln(Messages.AbstractBurner_msg_the_partition_length_must_be_Less_than_zero_lastPartitionLength);
				}
				return false;
			}
			partition.setLength(lastPartLen);
		}
		return true;
	}

	/**
	 * For a last partition of length -1, asks for the whole device length, on the console or in a
	 * dialog, and returns it minus the partition's start. On eMMC with an MBR, 512 more is
	 * subtracted for each ext3 or f2fs partition. Example: input 1000000, start 200000 and two
	 * such partitions give 798976. It returns -1 when the dialog is cancelled and 0 when the last
	 * length is not -1.
	 */
	public long getLastPartitionLength(final List<PartitionItem> parts) {
		 lastLen = 0;
		final int emmcType = ((UnknownDevice) burner.getBurnContext()
				.getDeviceSetting()).getEmmcType();
		final int size = parts.size();
		PartitionItem partition = parts.get(size - 1);
		long partitionLength = partition.getLength();
		final long start = partition.getStart();
		if (partitionLength == -1) {
			if (HiToolUtils.isCmdLine()) {
				 String inputLenStr = readDataFromConsole(GET_LAST_LENGTH);
				 // The typed text is turned into a number by
				 // WorkerUtility.ReceiveHelper.convertToNumber, the same conversion the dialog
				 // path uses.
				 long inputLen = WorkerUtility.ReceiveHelper.convertToNumber(inputLenStr);
				 int nExtFormatCount = 0;
				 for (int index = 0; index < size; index++) {
						PartitionItem par = parts.get(index);
						FileSystem fileSystem = par.getFileSystem();
						if (FileSystem.ext3 == fileSystem||fileSystem ==FileSystem.f2fs) {
							nExtFormatCount ++;
						}
				 }
				 long lastLen = 0;
				PartitionBurnerWorker.EMMC_TYPE_E emmcE = PartitionBurnerWorker.EMMC_TYPE_E.EMMC_HAVE_MBR_TYPE;
				// Only the MBR eMMC type, compared by ordinal, subtracts the 512 per ext3 or f2fs
				// partition.
				if (emmcType == emmcE.ordinal()) {
				// subtract mbr partition len
					lastLen = inputLen - start
										- nExtFormatCount * 512;
				} else {
					lastLen = inputLen  - start;
				}

					return lastLen;		
			} else {
			// syncExec blocks until the dialog has closed and the Runnable has set lastLen, so the
			// return below sees the result.
			Display.getDefault().syncExec(new Runnable() {
				@Override
				public void run() {
					InputDialog inputDialog = new InputDialog(
							Display.getDefault().getActiveShell(),
							Messages.Get_LastPartition_Length_In_MakeImage,
							Messages.Set_All_board_Length, "", null);
					int open = inputDialog.open();
					String inputValue = null;
					if (open == InputDialog.OK) {
						inputValue = inputDialog.getValue();
					} else if (open == InputDialog.CANCEL) {
						lastLen = -1;
						return;
					}
					int nExtFormatCount = 0;
					for (int index = 0; index < size; index++) {
						PartitionItem par = parts.get(index);
						FileSystem fileSystem = par.getFileSystem();
						if (FileSystem.ext3 == fileSystem || fileSystem == FileSystem.f2fs) {
							nExtFormatCount++;
						}
					}
					long inputLen = WorkerUtility.ReceiveHelper
							.convertToNumber(inputValue);
					lastLen = 0;
					PartitionBurnerWorker.EMMC_TYPE_E emmcE = PartitionBurnerWorker.EMMC_TYPE_E.EMMC_HAVE_MBR_TYPE;
					if (emmcType == emmcE.ordinal()) {
						// subtract mbr partition len
						lastLen = inputLen - start - nExtFormatCount
											* 512;
					} else {
						lastLen = inputLen - start;
					}
				}
			});
		}
		}
		return lastLen;

	}

	/**
	 * On libbootrom devices, the first image check error found in the text turns
	 * FLASH_AND_IMAGE_MATCH red and records its message, and later errors are not checked. Empty
	 * text or a bare (OK) is ignored. The map changes, but the view is not refreshed here.
	 */
	protected void readAuxAreaForLibBootrom(String recieved) {
		if ((recieved.length() > 0) && !recieved.equalsIgnoreCase("(OK)")
				&& ((UnknownDevice) burner.getBurnContext().getDeviceSetting())
						.isSupportBurnByLibBootrom()) {
			if (recieved.toString().contains(HEAD_AREA_FORMAT_ERR)) {
				lightCurrentStateMap.put(
						Light_E.FLASH_AND_IMAGE_MATCH.name(),
						Light_State_E.abnormal.ordinal());
				returnError(Messages.ERROR_INFO_HEAD_AREA_FORMAT_ERR);
				return;
			} else if (recieved.toString().contains(VERIFY_KEY_AREA_FAILED)) {
				lightCurrentStateMap.put(
						Light_E.FLASH_AND_IMAGE_MATCH.name(),
						Light_State_E.abnormal.ordinal());
				returnError(Messages.ERROR_INFO_VERIFY_KEY_AREA_FAILED);
				return;
			} else if (recieved.toString().contains(AUX_AREA_FORMAT_ERR)) {
				lightCurrentStateMap.put(
						Light_E.FLASH_AND_IMAGE_MATCH.name(),
						Light_State_E.abnormal.ordinal());
				returnError(Messages.ERROR_INFO_AUX_AREA_FORMAT_ERR);
				return;
			}  else if (recieved.toString().contains(VERIFY_AUX_CODE_FAILED)) {
				lightCurrentStateMap.put(
						Light_E.FLASH_AND_IMAGE_MATCH.name(),
						Light_State_E.abnormal.ordinal());
				returnError(Messages.ERROR_INFO_VERIFY_AUX_CODE_FAILED);
				return;
			}  else if (recieved.toString().contains(VERIFY_AUX_AREA_FAILED)) {
				lightCurrentStateMap.put(
						Light_E.FLASH_AND_IMAGE_MATCH.name(),
						Light_State_E.abnormal.ordinal());
				returnError(Messages.ERROR_INFO_VERIFY_AUX_AREA_FAILED);
				return;
			}  else if (recieved.toString().contains(VERIFY_PARAM_AREA_FAILED)) {
				lightCurrentStateMap.put(
						Light_E.FLASH_AND_IMAGE_MATCH.name(),
						Light_State_E.abnormal.ordinal());
				returnError(Messages.ERROR_INFO_VERIFY_PARAM_AREA_FAILED);
				return;
			}  else if (recieved.toString().contains(PARAM_LEN_ERR)) {
				lightCurrentStateMap.put(
						Light_E.FLASH_AND_IMAGE_MATCH.name(),
						Light_State_E.abnormal.ordinal());
				returnError(Messages.ERROR_INFO_PARAM_LEN_ERR);
				return;
			}  else if (recieved.toString().contains(AUX_CODE_EXEC_FAILED)) {
				lightCurrentStateMap.put(
						Light_E.FLASH_AND_IMAGE_MATCH.name(),
						Light_State_E.abnormal.ordinal());
				returnError(Messages.ERROR_INFO_AUX_CODE_EXEC_FAILED);
				return;
			}
		}
	}

	/**
	 * Handles a failed start frame. "Bootrom start" turns the CPU light green; without it the
	 * serial light turns red. Boot medium and read errors are then parsed for the device kind,
	 * BOOTROM ends red, and the view is refreshed. It needs light debugging and some received
	 * text.
	 */
	protected void readBootromInfoNACK(String temp) {
		if (UnknownDevice.isOpenLightDebug() && (temp.length() > 0)) {
			if (temp.contains(BOOTROM_START)) {
				received(BOOTROM_START);
				lightCurrentStateMap.put(Light_E.CPU.name(),
						Light_State_E.normal.ordinal());
			} else {
				lightCurrentStateMap.put(Light_E.SERIAL.name(),
						Light_State_E.abnormal.ordinal());
			}

			if (((UnknownDevice) burner.getBurnContext().getDeviceSetting())
					.isSupportBurnByLibBootrom()) {
				updateBootromForLib(temp);
			} else {
				updateLightNACK(temp);
			}
			// BOOTROM is set red after parsing, overriding anything the parsing set for it.
			lightCurrentStateMap.put(Light_E.BOOTROM.name(),
					Light_State_E.abnormal.ordinal());

			updateLightState();
		}
	}

	/**
	 * Shows each boot medium found, in the order NAND, eMMC, SD, so with several the label ends on
	 * the last one. Each read error turns its light red; without one the light turns green.
	 */
	private void updateLightNACK(String temp) {
		if (temp.contains(BOOTROM_FROM_NAND)) {
			received(BOOTROM_FROM_NAND);
			updateBootFromLbl("Nand");
		}
		if (temp.contains(BOOTROM_FROM_EMMC)) {
			received(BOOTROM_FROM_EMMC);
			updateBootFromLbl("eMMC");
		}
		if (temp.contains(BOOTROM_FROM_SD)) {
			received(BOOTROM_FROM_SD);
			updateBootFromLbl("SD");
		}

		// No medium message at all turns BOOTROM red.
		if (!(temp.contains(BOOTROM_FROM_NAND))
				&& !(temp.contains(BOOTROM_FROM_EMMC))
				&& !(temp.contains(BOOTROM_FROM_SD))) {
			lightCurrentStateMap.put(Light_E.BOOTROM.name(),
					Light_State_E.abnormal.ordinal());
		}
		if (temp.contains(BOOTROM_READ_EMMC_ERROR)) {
			received(BOOTROM_READ_EMMC_ERROR);
			lightCurrentStateMap.put(Light_E.READ_EMMC.name(),
					Light_State_E.abnormal.ordinal());
		} else {
			lightCurrentStateMap.put(Light_E.READ_EMMC.name(),
					Light_State_E.normal.ordinal());
		}
		if (temp.contains(BOOTROM_READ_SD_ERROR)) {
			received(BOOTROM_READ_SD_ERROR);
			lightCurrentStateMap.put(Light_E.READ_SD.name(),
					Light_State_E.abnormal.ordinal());
		} else {
			lightCurrentStateMap.put(Light_E.READ_SD.name(),
					Light_State_E.normal.ordinal());
		}
	}

	/**
	 * libbootrom form: "Bootrom start" turns the CPU light green, the Boot Media line sets the
	 * label, and the init and read error strings set the eMMC and SD read lights.
	 */
	private void updateBootromForLib(String temp) {
		if (temp.contains(BOOTROM_START)) {
			lightCurrentStateMap.put(Light_E.CPU.name(),
					Light_State_E.normal.ordinal());
		}
		if (temp.contains(BOOTROM_MEDIA_SPI)) {
			updateBootFromLbl("SPI");
		}
		if (temp.contains(BOOTROM_MEDIA_NAND)) {
			updateBootFromLbl("NAND");
		}
		if (temp.contains(BOOTROM_MEDIA_SD)) {
			updateBootFromLbl("SD");
		}
		if (temp.contains(BOOTROM_MEDIA_EMMC)) {
			updateBootFromLbl("eMMC");
		}

		if (temp.contains(EMMC_INIT_ERR)) {
			lightCurrentStateMap.put(Light_E.READ_EMMC.name(),
					Light_State_E.abnormal.ordinal());
		}else{
			lightCurrentStateMap.put(Light_E.READ_EMMC.name(),
					Light_State_E.normal.ordinal());
		}
		if (temp.contains(EMMC_READ_ERR)) {
			lightCurrentStateMap.put(Light_E.READ_EMMC.name(),
					Light_State_E.abnormal.ordinal());
		}else{
			lightCurrentStateMap.put(Light_E.READ_EMMC.name(),
					Light_State_E.normal.ordinal());
		}
		if (temp.contains(EMMC_NORMAL_READ_ERR)) {
			lightCurrentStateMap.put(Light_E.READ_EMMC.name(),
					Light_State_E.abnormal.ordinal());
		}else{
			lightCurrentStateMap.put(Light_E.READ_EMMC.name(),
					Light_State_E.normal.ordinal());
		}
		if (temp.contains(SD_INIT_ERR)) {
			lightCurrentStateMap.put(Light_E.READ_SD.name(),
					Light_State_E.abnormal.ordinal());
		}else{
			lightCurrentStateMap.put(Light_E.READ_SD.name(),
					Light_State_E.normal.ordinal());
		}
		if (temp.contains(SD_READ_ERR)) {
			lightCurrentStateMap.put(Light_E.READ_SD.name(),
					Light_State_E.abnormal.ordinal());
		}else{
			lightCurrentStateMap.put(Light_E.READ_SD.name(),
					Light_State_E.normal.ordinal());
		}
		if (temp.contains(SD_NORMAL_READ_ERR)) {
			lightCurrentStateMap.put(Light_E.READ_SD.name(),
					Light_State_E.abnormal.ordinal());
		}else{
			lightCurrentStateMap.put(Light_E.READ_SD.name(),
					Light_State_E.normal.ordinal());
		}
	}

	/**
	 * Handles a successful start frame. CPU and BOOTROM turn green and the boot text is parsed for
	 * the device kind. With no text, both read lights turn green.
	 */
	protected void readBootromInfoAck(String temp) {
		if (UnknownDevice.isOpenLightDebug()) {
			lightCurrentStateMap.put(Light_E.CPU.name(),
					Light_State_E.normal.ordinal());
			if (temp.length() > 0) {
				if (((UnknownDevice) burner.getBurnContext().getDeviceSetting())
						.isSupportBurnByLibBootrom()) {
					updateBootromForLib(temp);
				} else {
					updateBootromACK(temp);
				}
				// Clearing serialReceived here means the head-frame parsing that follows sees only
				// new output.
				deleteContent(serialReceived);
			} else {
				lightCurrentStateMap.put(Light_E.READ_EMMC.name(),
						Light_State_E.normal.ordinal());
				lightCurrentStateMap.put(Light_E.READ_SD.name(),
						Light_State_E.normal.ordinal());
			}
			lightCurrentStateMap.put(Light_E.BOOTROM.name(),
							Light_State_E.normal.ordinal());
			updateLightState();
		}
		
	}

	/**
	 * Like updateLightNACK, but each message is echoed on its own line and the label shows NAND in
	 * capitals. A missing medium leaves BOOTROM as the caller sets it.
	 */
	private void updateBootromACK(String temp) {
		if (temp.contains(BOOTROM_START)) {
			receivedln(BOOTROM_START);
			lightCurrentStateMap.put(Light_E.CPU.name(),
					Light_State_E.normal.ordinal());
		}
		if (temp.contains(BOOTROM_FROM_NAND)) {
			receivedln(BOOTROM_FROM_NAND);
			updateBootFromLbl("NAND");
		}
		if (temp.contains(BOOTROM_FROM_EMMC)) {
			receivedln(BOOTROM_FROM_EMMC);
			updateBootFromLbl("eMMC");
		}
		if (temp.contains(BOOTROM_FROM_SD)) {
			receivedln(BOOTROM_FROM_SD);
			updateBootFromLbl("SD");
		}
		if (temp.contains(BOOTROM_READ_EMMC_ERROR)) {
			receivedln(BOOTROM_READ_EMMC_ERROR);
			lightCurrentStateMap.put(Light_E.READ_EMMC.name(),
					Light_State_E.abnormal.ordinal());
		} else {
			lightCurrentStateMap.put(Light_E.READ_EMMC.name(),
					Light_State_E.normal.ordinal());
		}
		if (temp.contains(BOOTROM_READ_SD_ERROR)) {
			receivedln(BOOTROM_READ_SD_ERROR);
			lightCurrentStateMap.put(Light_E.READ_SD.name(),
					Light_State_E.abnormal.ordinal());
		} else {
			lightCurrentStateMap.put(Light_E.READ_SD.name(),
					Light_State_E.normal.ordinal());
		}
	}

	/**
	 * A failed head frame turns DDR init red; training markers in the same text are then checked.
	 */
	protected void readBootromAndDDrNAck(String temp) {

		if (UnknownDevice.isOpenLightDebug()) {
			lightCurrentStateMap.put(Light_E.DDR_INIT.name(),
					Light_State_E.abnormal.ordinal());
			if(getLightView() != null)
			updateLightColor(getLightView().getDdrInitLbl(),
					lightCurrentStateMap.get(Light_E.DDR_INIT.name()));
			readDdrTrainingInfo(temp);
		}
	}

	/**
	 * A successful head frame turns DDR init green. This method tests the lightView field directly
	 * rather than getLightView().
	 */
	protected void readBootromAndDDrAck(String temp) {

		if (UnknownDevice.isOpenLightDebug()) {
			lightCurrentStateMap.put(Light_E.DDR_INIT.name(),
					Light_State_E.normal.ordinal());
			if (null != lightView) {
				updateLightColor(lightView.getDdrInitLbl(),
						lightCurrentStateMap.get(Light_E.DDR_INIT.name()));
			}
			readDdrTrainingInfo(temp);
		}
	}

	/**
	 * Any training failure marker for the device kind turns DDR_TRAINING red. Empty text or a bare
	 * (OK) counts as success and turns it green. The view is refreshed at the end in both cases.
	 */
	protected void readDdrTrainingInfo(String temp) {
		if ((temp.length() > 0) && !temp.equalsIgnoreCase("(OK)")) {
			if (((UnknownDevice) burner.getBurnContext().getDeviceSetting())
					.isSupportBurnByLibBootrom()) {
				if (temp.contains(DDR_WL_ERR)) {
					lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(),
							Light_State_E.abnormal.ordinal());
				}
				if (temp.contains(DDR_HWG_ERR)) {
					lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(),
							Light_State_E.abnormal.ordinal());
				}
				if (temp.contains(DDR_GATE_ERR)) {
					lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(),
							Light_State_E.abnormal.ordinal());
				}
				if (temp.contains(DDR_DDRT_ERR)) {
					lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(),
							Light_State_E.abnormal.ordinal());
				}
				if (temp.contains(DDR_HWRD_ERR)) {
					lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(),
							Light_State_E.abnormal.ordinal());
				}
				if (temp.contains(DDR_MPR_ERR)) {
					lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(),
							Light_State_E.abnormal.ordinal());
				}
				if (temp.contains(DDR_DATAEYE_ERR)) {
					lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(),
							Light_State_E.abnormal.ordinal());
				}
				if (temp.contains(DDR_DDRE)) {
					lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(),
							Light_State_E.abnormal.ordinal());
				}
			} else {
				if (temp.contains(DDRTRINING_SWL)) {
					lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(),
							Light_State_E.abnormal.ordinal());
				}
				if (temp.contains(DDRTRINING_SGA)) {
					lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(),
							Light_State_E.abnormal.ordinal());
				}
				if (temp.contains(DDRTRINING_HGA)) {
					lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(),
							Light_State_E.abnormal.ordinal());
				}
				if (temp.contains(DDRTRINING_HRD)) {
					lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(),
							Light_State_E.abnormal.ordinal());
				}
				if (temp.contains(DDRTRINING_SRD)) {
					lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(),
							Light_State_E.abnormal.ordinal());
				}
				if (temp.contains(DDRTRINING_SWD)) {
					lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(),
							Light_State_E.abnormal.ordinal());
				}
				if (temp.contains(DDRTRINING_DDR_FAILED)) {
					lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(),
							Light_State_E.abnormal.ordinal());
				}
				if (temp.contains(DDR_DDRE)) {
					lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(),
							Light_State_E.abnormal.ordinal());
				}
				// DDRTR alone is not a failure; Err must also appear somewhere in the text.
				if (temp.contains(DDR_DDRTR) && temp.contains(DDR_Err)) {
					lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(),
							Light_State_E.abnormal.ordinal());
				}
			}
			// A light that is already red, from this text or an earlier call, stays red; anything
			// else turns green. initLightState resets it.
			if (lightCurrentStateMap.get(Light_E.DDR_TRAINING.name()) != Light_State_E.abnormal
					.ordinal()) {
				lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(),
						Light_State_E.normal.ordinal());
			}
		} else {
			lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(),
					Light_State_E.normal.ordinal());
		}
		updateLightState();
	}

	/**
	 * out ddr training information on output console.
	 * 
	 * @param received
	 */
	protected void outDdrTrainingInfo(String received) {
		// Prints the whole text to the board-output stream only when it contains a training
		// failure marker, using the same markers as readDdrTrainingInfo. A clean run prints
		// nothing.
		if ((received.length() > 0) && !received.equalsIgnoreCase("(OK)")) {
			boolean isddrSuccess = true;
			if (((UnknownDevice) burner.getBurnContext().getDeviceSetting())
					.isSupportBurnByLibBootrom()) {
				if (received.contains(DDR_WL_ERR)) {
					isddrSuccess = false;
				}
				if (received.contains(DDR_HWG_ERR)) {
					isddrSuccess = false;
				}
				if (received.contains(DDR_GATE_ERR)) {
					isddrSuccess = false;
				}
				if (received.contains(DDR_DDRT_ERR)) {
					isddrSuccess = false;
				}
				if (received.contains(DDR_HWRD_ERR)) {
					isddrSuccess = false;
				}
				if (received.contains(DDR_MPR_ERR)) {
					isddrSuccess = false;
				}
				if (received.contains(DDR_DATAEYE_ERR)) {
					isddrSuccess = false;
				}
				if (received.contains(DDR_DDRE)) {
					isddrSuccess = false;
				}
			} else {
				if (received.contains(DDRTRINING_SWL)) {
					isddrSuccess = false;
				}
				if (received.contains(DDRTRINING_SGA)) {
					isddrSuccess = false;
				}
				if (received.contains(DDRTRINING_HGA)) {
					isddrSuccess = false;
				}
				if (received.contains(DDRTRINING_HRD)) {
					isddrSuccess = false;
				}
				if (received.contains(DDRTRINING_SRD)) {
					isddrSuccess = false;
				}
				if (received.contains(DDRTRINING_SWD)) {
					isddrSuccess = false;
				}
				if (received.contains(DDRTRINING_DDR_FAILED)) {
					isddrSuccess = false;
				}
				if (received.contains(DDR_DDRE)) {
					isddrSuccess = false;
				}
				if (received.contains(DDR_DDRTR) && received.contains(DDR_Err)) {
					isddrSuccess = false;
				}
			}
			if (!isddrSuccess) {
				received(received);
			}
		}
	}

	/**
	 * Parses fastboot's startup text into lights. Startup turns BOOTROM and FASTBOOT_START green.
	 * The unsupported-start-mode text turns the flash/image match red. Found or missing NAND and
	 * eMMC set their lights, and a boot medium that names a missing flash, or the other kind,
	 * turns the match red. Later tests overwrite the match light, so the eMMC result decides when
	 * both apply.
	 */
	protected void readBootInfo(String temp) {
		if (temp.length() > 0) {
			if (temp.contains(FASTBOOT_START)) {
				lightCurrentStateMap.put(Light_E.BOOTROM.name(),
						Light_State_E.normal.ordinal());
				lightCurrentStateMap.put(Light_E.FASTBOOT_START.name(),
						Light_State_E.normal.ordinal());
			}
			if (temp.contains(FASTBOOT_NO_CURRENT_START)) {
				lightCurrentStateMap.put(
						Light_E.FLASH_AND_IMAGE_MATCH.name(),
						Light_State_E.abnormal.ordinal());
			} else {
				lightCurrentStateMap.put(
						Light_E.FLASH_AND_IMAGE_MATCH.name(),
						Light_State_E.normal.ordinal());
			}
			// getBootFrom must run before the flash tests below, which compare against it.
			fastbootFromFlash = getBootFrom(temp);

			if (temp.contains(FASTBOOT_NO_NAND_FLASH)) {
				lightCurrentStateMap.put(Light_E.FLASH_NAND.name(),
						Light_State_E.warn.ordinal());
				if (null != fastbootFromFlash) {
					if (fastbootFromFlash.equalsIgnoreCase("nand")) {
						lightCurrentStateMap.put(
								Light_E.FLASH_AND_IMAGE_MATCH.name(),
								Light_State_E.abnormal.ordinal());
					} else {
						lightCurrentStateMap.put(
								Light_E.FLASH_AND_IMAGE_MATCH.name(),
								Light_State_E.normal.ordinal());
					}
				}
			} else if (temp.contains(FASTBOOT_HAVE_NAND_FLASH_MFCV100)
					|| temp.contains(FASTBOOT_HAVE_NAND_FLASH_OTHER)) {
				lightCurrentStateMap.put(Light_E.FLASH_NAND.name(),
						Light_State_E.normal.ordinal());
				if (null != fastbootFromFlash
						&& fastbootFromFlash.equalsIgnoreCase("emmc")) {
					lightCurrentStateMap.put(
							Light_E.FLASH_AND_IMAGE_MATCH.name(),
							Light_State_E.abnormal.ordinal());
				} else {
					lightCurrentStateMap.put(
							Light_E.FLASH_AND_IMAGE_MATCH.name(),
							Light_State_E.normal.ordinal());
				}
			} else if (temp.contains("start download process.")) {
				lightCurrentStateMap.put(Light_E.FLASH_NAND.name(),
						Light_State_E.warn.ordinal());
			}

			if (temp.contains(FASTBOOT_NO_EMMC_FLASH)) {
				lightCurrentStateMap.put(Light_E.FLASH_EMMC.name(),
						Light_State_E.warn.ordinal());
				if (null != fastbootFromFlash) {
					if (fastbootFromFlash.equalsIgnoreCase("emmc")) {
						lightCurrentStateMap.put(
								Light_E.FLASH_AND_IMAGE_MATCH.name(),
								Light_State_E.abnormal.ordinal());
					} else {
						lightCurrentStateMap.put(
								Light_E.FLASH_AND_IMAGE_MATCH.name(),
								Light_State_E.normal.ordinal());
					}
				}
			} else if (temp.contains(FASTBOOT_HAVE_EMMC_FLASH)) {
				lightCurrentStateMap.put(Light_E.FLASH_EMMC.name(),
						Light_State_E.normal.ordinal());
				if (null != fastbootFromFlash
						&& fastbootFromFlash.equalsIgnoreCase("nand")) {
					lightCurrentStateMap.put(
							Light_E.FLASH_AND_IMAGE_MATCH.name(),
							Light_State_E.abnormal.ordinal());
				} else {
					lightCurrentStateMap.put(
							Light_E.FLASH_AND_IMAGE_MATCH.name(),
							Light_State_E.normal.ordinal());
				}
			} else if (temp.contains("start download process.")) {
				lightCurrentStateMap.put(Light_E.FLASH_EMMC.name(),
						Light_State_E.warn.ordinal());
			}

			updateLightState();
		}
	}

	/**
	 * Pushes every stored state except TFTP to its widget. It does nothing on the command line or
	 * without a light view. Each key read here must be present, because an absent one fails when
	 * unboxed to int.
	 */
	protected void updateLightState() {
		if (HiToolUtils.isCmdLine())
			return;
		if(getLightView() != null){
		updateLightColor(getLightView().getSerialLbl(),
				lightCurrentStateMap.get(Light_E.SERIAL.name()));
		updateLightColor(getLightView().getCpuLbl(),
				lightCurrentStateMap.get(Light_E.CPU.name()));
		updateLightColor(getLightView().getBootromLbl(),
				lightCurrentStateMap.get(Light_E.BOOTROM.name()));
		updateLightColor(getLightView().getReadEmmcLbl(),
				lightCurrentStateMap.get(Light_E.READ_EMMC.name()));
		updateLightColor(getLightView().getReadSDLbl(),
				lightCurrentStateMap.get(Light_E.READ_SD.name()));
		updateLightColor(getLightView().getDdrInitLbl(),
				lightCurrentStateMap.get(Light_E.DDR_INIT.name()));
		updateLightColor(getLightView().getDdrTrainingLbl(),
				lightCurrentStateMap.get(Light_E.DDR_TRAINING.name()));
		updateLightColor(getLightView().getFastbootStartLbl(),
				lightCurrentStateMap.get(Light_E.FASTBOOT_START.name()));
		updateLightColor(
				getLightView().getFlashTypeMatchLbl(),
				lightCurrentStateMap
						.get(Light_E.FLASH_AND_IMAGE_MATCH.name()));
		updateLightColor(getLightView().getEmmcFlash(),
				lightCurrentStateMap.get(Light_E.FLASH_EMMC.name()));
		updateLightColor(getLightView().getNandFlash(),
				lightCurrentStateMap.get(Light_E.FLASH_NAND.name()));
		}
	}

	/**
	 * Turns the serial link light red, but only with light debugging on and never on the command
	 * line.
	 */
	protected void updateSerialLightToError() {
		if (HiToolUtils.isCmdLine())
			return;
		if (UnknownDevice.isOpenLightDebug()) {
			lightCurrentStateMap.put(Light_E.SERIAL.name(),
					Light_State_E.abnormal.ordinal());
			if(getLightView() != null)
			updateLightColor(getLightView().getSerialLbl(),
					lightCurrentStateMap.get(Light_E.SERIAL.name()));
		}
	}

	protected void updateSerialLightToRight() {
		if (HiToolUtils.isCmdLine())
			return;
		if (UnknownDevice.isOpenLightDebug()) {
			lightCurrentStateMap.put(Light_E.SERIAL.name(),
					Light_State_E.normal.ordinal());
			if(getLightView() != null)
			updateLightColor(getLightView().getSerialLbl(),
					lightCurrentStateMap.get(Light_E.SERIAL.name()));
		}
	}

	/**
	 * Resets every Light_E entry, TFTP included, to the init state (white) in the map and on the
	 * view. It runs only with a UI and a view that is a LightView; otherwise the map keeps what it
	 * held.
	 */
	protected void initLightState() {
		if (HiToolUtils.isCmdLine())
			return;
		if ((null != view) && ((Object) view instanceof LightView)) {
			// Uses the view field, not lightView, although the constructor points both at the same
			// part.
			LightView lightView = (LightView) (Object) view;
			lightCurrentStateMap.put(Light_E.SERIAL.name(),
					Light_State_E.init.ordinal());
			lightCurrentStateMap.put(Light_E.CPU.name(), Light_State_E.init.ordinal());
			lightCurrentStateMap.put(Light_E.BOOTROM.name(),
					Light_State_E.init.ordinal());
			lightCurrentStateMap.put(Light_E.READ_EMMC.name(),
					Light_State_E.init.ordinal());
			lightCurrentStateMap.put(Light_E.READ_SD.name(), Light_State_E.init.ordinal());
			lightCurrentStateMap.put(Light_E.DDR_INIT.name(), Light_State_E.init.ordinal());
			lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(),
					Light_State_E.init.ordinal());
			lightCurrentStateMap.put(Light_E.FASTBOOT_START.name(),
					Light_State_E.init.ordinal());
			lightCurrentStateMap.put(Light_E.FLASH_NAND.name(), Light_State_E.init.ordinal());
			lightCurrentStateMap.put(Light_E.FLASH_EMMC.name(), Light_State_E.init.ordinal());
			lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(),
					Light_State_E.init.ordinal());
			lightCurrentStateMap.put(Light_E.TFTP.name(), Light_State_E.init.ordinal());
			updateLightColor(lightView.getSerialLbl(),
					lightCurrentStateMap.get(Light_E.SERIAL.name()));
			updateLightColor(lightView.getCpuLbl(),
					lightCurrentStateMap.get(Light_E.CPU.name()));
			updateLightColor(lightView.getBootromLbl(),
					lightCurrentStateMap.get(Light_E.BOOTROM.name()));
			updateLightColor(lightView.getReadEmmcLbl(),
					lightCurrentStateMap.get(Light_E.READ_EMMC.name()));
			updateLightColor(lightView.getReadSDLbl(),
					lightCurrentStateMap.get(Light_E.READ_SD.name()));
			updateLightColor(lightView.getDdrInitLbl(),
					lightCurrentStateMap.get(Light_E.DDR_INIT.name()));
			updateLightColor(lightView.getDdrTrainingLbl(),
					lightCurrentStateMap.get(Light_E.DDR_TRAINING.name()));
			updateLightColor(lightView.getFastbootStartLbl(),
					lightCurrentStateMap.get(Light_E.FASTBOOT_START.name()));
			updateLightColor(lightView.getFlashTypeMatchLbl(),
					lightCurrentStateMap.get(Light_E.FLASH_AND_IMAGE_MATCH
							.name()));
			updateLightColor(lightView.getEmmcFlash(),
					lightCurrentStateMap.get(Light_E.FLASH_EMMC.name()));
			updateLightColor(lightView.getNandFlash(),
					lightCurrentStateMap.get(Light_E.FLASH_NAND.name()));
			updateLightColor(lightView.getTftplbl(),
					lightCurrentStateMap.get(Light_E.TFTP.name()));
		}
	}
	
	/**
	 * Runs synchronously on the SWT UI thread. Nothing is updated when the light view is not set.
	 */
	protected void updateBootFromLbl(final String bootFromFlash) {
		if (HiToolUtils.isCmdLine())
			return;
		// Sets the label to the localized boot-from prefix, a space and the medium, then lays out
		// the composite again so the changed text is sized.
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				if (getLightView() == null)
					return;
				getLightView().getBootFromLbl().setText(
						new StringBuilder(String.valueOf(Messages.LightView_BootFrom)).append(
								" ").append(bootFromFlash).toString());
				getLightView().getBootFromLbl().redraw();
				getLightView().getComposite().layout();
			}
		});

	}

	/**
	 * Same pattern for the CA type label. The label, and a composite that is not disposed, are
	 * checked first; the disposal test goes through the lightView field.
	 */
	protected void updateCaTypeLbl(final String caType) {
		if (HiToolUtils.isCmdLine())
			return;
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				if (getLightView() != null) {
					if (null != getLightView().getCaTypeLbl()) {
						getLightView().getCaTypeLbl().setText(
								new StringBuilder(String.valueOf(Messages.LightView_CAType))
										.append(" ").append(caType).toString());
						getLightView().getCaTypeLbl().redraw();
					}
					// Layout is skipped once the view's composite is disposed.
					if (null != getLightView().getComposite()
							&& !lightView.getComposite().isDisposed()) {
						getLightView().getComposite().layout();
					}
				}
			}
		});
	}

	/**
	 * Maps a Light_State_E ordinal to an icon: 0 white, 1 green, 2 red, 3 yellow, anything else
	 * white. syncExec blocks until the UI thread has set the image; called from the UI thread
	 * itself, it runs at once.
	 */
	protected void updateLightColor(final ImageHyperlink imageHyperlink,
			int lightState) {
		if (HiToolUtils.isCmdLine())
			return;
		switch (lightState) {
		case 0:
			Display.getDefault().syncExec(new Runnable() {
				@Override
				public void run() {
					imageHyperlink.setImage(Activator
							.getImage("icons/white_light.png"));
					imageHyperlink.redraw();
				}
			});
			break;
		case 1:

			Display.getDefault().syncExec(new Runnable() {
				@Override
				public void run() {
					imageHyperlink.setImage(Activator
							.getImage("icons/green_light.png"));
					imageHyperlink.redraw();
				}
			});
			break;
		case 2:
			Display.getDefault().syncExec(new Runnable() {
				@Override
				public void run() {
					imageHyperlink.setImage(Activator
							.getImage("icons/red_light.png"));
					imageHyperlink.redraw();
				}
			});
			break;
		case 3:
			Display.getDefault().syncExec(new Runnable() {
				@Override
				public void run() {
					imageHyperlink.setImage(Activator
							.getImage("icons/yellow_light.png"));
					imageHyperlink.redraw();
				}
			});
			break;
		default:
			Display.getDefault().syncExec(new Runnable() {
				@Override
				public void run() {
					imageHyperlink.setImage(Activator
							.getImage("icons/white_light.png"));
					imageHyperlink.redraw();
				}
			});
			break;
		}
		
	}

	/**
	 * True when the device setting is an UnknownDevice whose NAND alignment type is PAGE, in any
	 * case.
	 */
	protected boolean isPage() {
		if (burner.getBurnContext().getDeviceSetting() instanceof UnknownDevice) {
			UnknownDevice unknownDevice = (UnknownDevice) burner
					.getBurnContext().getDeviceSetting();
			String nandAlignmentType = unknownDevice.getNandAlignmentType();
			if (null != nandAlignmentType
					&& nandAlignmentType
							.equalsIgnoreCase("PAGE")) {
				return true;
			}
		}
		return false;
	}


	public FlashType getFlashType() {
		return flashType;
	}


	public void setFlashType(FlashType flashType) {
		this.flashType = flashType;
	}


	/**
	 * Accessors for the static port streams. createConnection sets them, so setting them elsewhere
	 * redirects every worker's I/O.
	 */
	public static OutputStream getSERIAL_OUT() {
		return SERIAL_OUT;
	}


	public static void setSERIAL_OUT(OutputStream sERIAL_OUT) {
		SERIAL_OUT = sERIAL_OUT;
	}


	public static InputStream getSERIAL_IN() {
		return SERIAL_IN;
	}


	public static void setSERIAL_IN(InputStream sERIAL_IN) {
		SERIAL_IN = sERIAL_IN;
	}


	/**
	 * Static monitor shared by all workers. Setting it null sends output to the console and turns
	 * returnError off.
	 */
	public static IFastbootProgressMonitor getMonitor() {
		return monitor;
	}


	public static void setMonitor(IFastbootProgressMonitor monitor) {
		AbstractBurnerWorker.monitor = monitor;
	}


	/**
	 * Static light view shared by all workers. It is null when the view is not open.
	 */
	public static LightView getLightView() {
		return lightView;
	}


	public static void setLightView(LightView lightView) {
		AbstractBurnerWorker.lightView = lightView;
	}


	/**
	 * Flash geometry accessors, in bytes.
	 */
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


	/**
	 * Static workbench part used by initLightState.
	 */
	public static IViewPart getView() {
		return view;
	}


	public static void setView(IViewPart view) {
		AbstractBurnerWorker.view = view;
	}



}
