/*
 * Loads the tool's preference settings from config/preference.config into process-wide static
 * fields, which start at built-in defaults. Constructing an instance runs the load once and
 * records its outcome on that instance; other code reads the settings through the static getters,
 * which return defaults until a load or setter changes them. The load first copies each key=value
 * line into the inherited property store with set. It then reads the debug, TFTP, command and
 * image settings in that order through typed lookups bound to this file name, storing each one
 * through its static setter.
 */
package com.selnelor.fastboot.model.config;

import com.selnelor.fastboot.Messages;
import com.selnelor.fastboot.log.Log;
import com.selnelor.fastboot.model.ToolType;
import com.selnelor.fastboot.utilitily.FileUtils;
import com.selnelor.fastboot.utilitily.PropertiesUtility;

import java.io.File;
import java.util.ArrayList;

import org.eclipse.osgi.util.NLS;

/**
 * Extends PropertiesUtility so that the inherited set, the typed lookups and the convertSuccess
 * flag all work against one store named by PREFERENCE_CONFIG_FILE.
 */
public class PreferenceConfig extends PropertiesUtility {
	/**
	 * Keys as they appear left of '=' in the file; every key constant here is read by exactly one
	 * step of the load methods below.
	 */
	public static final String PRE_OPEN_DEBUG = "open.debug";
	public static final String PRE_CHECK_SAMENETWORK = "check.network";
	public static final String PRE_TFTP_SPEED = "tftp.speed";
	public static final String PRE_TFTP_LOSING_PACKAGE_ENABLE = "tftp.losingpackage.enable";
	public static final String PRE_TFTP_LOSING_PACKAGE_COUNT = "tftp.losingpackage.count";
	public static final String PRE_TFTP_RETRY_COUNT = "tftp.retry.count";
	public static final String PRE_TFTP_NO_RESPONSE_TIMEOUT = "tftp.timeout.noresponse";
	public static final String PRE_TFTP_SPLIT_FILE_SIZE = "tftp.split.fileSize";
	public static final String PRE_TFTP_CRC_CHECK = "tftp.crc.check";
	public static final String PRE_TFTP_WINDOW_SIZE_OPEN = "tftp.windowSize.open";
	public static final String PRE_TFTP_WINDOW_SIZE_BLOCK_COUNT = "tftp.windowSize.blockCount";
	public static final String PRE_CMD_SPEED_EMMC_WRITE = "cmd.emmcWriteSpeed";
	public static final String PRE_CMD_EMMC_DISK_FORMAT_CONFIG = "cmd.emmcDiskFormat";
	public static final String PRE_CMD_EMMC_ERASE_BEFORE_BURN_CONFIG = "cmd.eraseBeforeBurn";
	public static final String PRE_CMD_NET_ETHACT_CONFIG = "cmd.ethact";
	public static final String PRE_CMD_I2C_BAUD_RATE = "cmd.i2c.baudrate";
	public static final String PRE_CMD_I2C_DEVICE_ADDRESS = "cmd.i2c.deviceAddress";
	public static final String PRE_CMD_I2C_DELAY = "cmd.i2c.delay";
	public static final String PRE_CMD_I2C_TIMEOUT = "cmd.i2c.timeout";
	public static final String PRE_CMD_I2C_RETRY_COUNT = "cmd.i2c.retry.count";
	public static final String PRE_IMG_FILL_CONFIG = "image.imageFill";
	public static final String PRE_IMG_FILL_NAND_PIN_SAVE_MODE = "image.openPinSaveMode";
	/**
	 * Serves two purposes: it is the file name joined under the config directory to build the
	 * path, and it is the store name passed to every inherited lookup.
	 */
	public static final String PREFERENCE_CONFIG_FILE = "preference.config";

	// initialization parameters
	public static final boolean PRE_OPEN_DEBUG_INIT = true;
	public static final boolean PRE_CHECK_SAMENETWORK_INIT = true;
	/**
	 * There is no file key for the port, so the load never changes it; only setTftp can.
	 */
	public static final int PRE_TFTP_PORT_INIT = 69;
	public static final int PRE_TFTP_SPEED_INIT = 1024;
	public static final boolean PRE_TFTP_LOSING_PACKAGE_ENABLE_INIT = true;
	public static final int PRE_TFTP_LOSING_PACKAGE_COUNT_INIT = 15;
	public static final int PRE_TFTP_RETRY_COUNT_INIT = 5;
	public static final int PRE_TFTP_NO_RESPONSE_TIMEOUT_INIT = 10;
	public static final int PRE_TFTP_SPLIT_FILE_SIZE_INIT = 0x8000000;
	public static final boolean PRE_TFTP_CRC_CHECK_INIT = true;
	public static final boolean PRE_TFTP_WINDOW_SIZE_OPEN_INIT = true;
	public static final int PRE_TFTP_WINDOW_SIZE_BLOCK_COUNT_INIT = 3;

	public static final int PRE_CMD_SPEED_EMMC_WRITE_INIT = 3072;
	public static final boolean PRE_CMD_EMMC_DISK_FORMAT_CONFIG_INIT = false;
	public static final boolean PRE_CMD_EMMC_ERASE_BEFORE_BURN_CONFIG_INIT = false;
	public static final String PRE_CMD_NET_ETHACT_CONFIG_INIT = "Auto";
	public static final int PRE_CMD_I2C_BAUD_RATE_INIT = 0x64000;
	public static final int PRE_CMD_I2C_DEVICE_ADDRESS_INIT = 0x38;
	public static final int PRE_CMD_I2C_DELAY_INIT = 50;
	public static final int PRE_CMD_I2C_TIMEOUT_INIT = 60000;
	public static final int PRE_CMD_I2C_RETRY_COUNT_INIT = 30;
	public static final String PRE_IMG_FILL_CONFIG_INIT = "0x00";
	public static final boolean PRE_IMG_FILL_NAND_PIN_SAVE_MODE_INIT = true;

	/**
	 * Live values begin equal to the matching *_INIT constants and keep them until a load or a
	 * setter overwrites them. Being static, they are shared by every instance and every caller, so
	 * a second construction overwrites what the first one loaded.
	 */
	private static boolean debugPrint = true;
	private static boolean checkNetWork = true;
	private static int tftpPort = 69;
	private static int tftpSpeed = 1024;
	private static boolean tftpLostEnable = true;
	private static int tftpLostCount = 15;
	private static int tftpRetryCount = 5;
	private static int tftpTimeoutNoresponse = 10;
	private static int tftpSplitFileSize = 0x8000000;
	private static boolean tftpCrcCheck = true;
	private static boolean tftpWinSizeOpen = true;
	private static int tftpWinSizeBlockCount = 3;

	private static int cmdEmmcWriteSpeed = 3072;
	private static boolean cmdEmmcDiskFormat = false;
	private static boolean cmdEraseBeforeBurn = false;
	private static String cmdEthact = "Auto";
	private static int cmdI2cBaudrate = 0x64000;
	private static int cmdI2cDeviceAddr = 0x38;
	private static int cmdI2cDelay = 50;
	private static int cmdI2cTimeout = 60000;
	private static int cmdI2cRetryCount = 30;
	private static String imgFillData = "0x00";
	private static boolean imgOpenPinSaveMode = true;

	/**
	 * Per-instance outcome of the load run by the constructor, unlike the static settings it
	 * fills.
	 */
	private boolean loadResult = false;

	/**
	 * Loading happens here, so creating an instance has the side effect of updating all static
	 * settings and writing to the log.
	 */
	public PreferenceConfig() {
		loadResult = loadPreferenceConfig();
	}

	/**
	 * These three overloads fix the store name, so the load code passes only a key.
	 */
	protected boolean getParamBoolValue(String keyName) {
		return super.getParamBoolValue(keyName, PREFERENCE_CONFIG_FILE);
	}

	/**
	 * The load methods treat a result of -1 as a missing or unreadable key, so a value of -1
	 * written in the file is rejected as missing too.
	 */
	protected int getParamIntValue(String keyName) {
		return super.getParamIntValue(keyName, PREFERENCE_CONFIG_FILE);
	}

	protected String getParamStringValue(String keyName) {
		return super.getParamStringValue(keyName, PREFERENCE_CONFIG_FILE);
	}

	/**
	 * Returns false only when the file is absent, cannot be read, or lacks a usable debug key. A
	 * failure in a later section stops the load, but the method still returns true.
	 */
	protected boolean loadPreferenceConfig() {
		// The path is resolved relative to the command-line tool's location, as
		// config/preference.config with the platform separator.
		String path = FileUtils.toAbsolutePath("config" + File.separator
				+ PREFERENCE_CONFIG_FILE, ToolType.Cmdline);
		if (!FileUtils.isExists(path)) {
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_FILE_PATH_DONT_EXIST,
					PREFERENCE_CONFIG_FILE));
			return false;
		}
		// A null result is treated as a read failure, which is distinct from an empty file. An
		// empty file parses to nothing, then fails on the missing debug key.
		ArrayList<String> definitionLines = FileUtils.readAllLines(path);
		if (definitionLines == null) {
			Log.errorln(NLS.bind(
					"Failed to read the file, the file path is as follows: {0}",
					path));
			return false;
		}
		// 遍历定义行
		for (String s : definitionLines) {
			// Only the outer whitespace and every tab are removed; spaces around '=' stay. For
			// example, "tftp.speed = 2048" passes "tftp.speed " and " 2048" to set.
			String line = s.trim().replace("\t", "");
			// Skips section headers such as "[tftp]", and skips blank or comment lines that have
			// no '='.
			if (line.startsWith("[") || !line.contains("="))
				continue;
			// Splitting on every '=' keeps only the second piece. "a=b=c" yields ["a","b","c"], so
			// "b" is stored. "key=" yields just ["key"] because trailing empty parts are dropped,
			// so that key is not set.
			String[] ppt = line.split("=");
			if (ppt.length > 1)
				set(ppt[0], ppt[1]);

		}

		// Debug is read first, and it is the only setting whose absence makes the load return
		// false.
		boolean debugOpen = getParamBoolValue(PRE_OPEN_DEBUG);
		// A boolean lookup cannot signal failure through its result, since false is a valid
		// setting. So the inherited convertSuccess flag is checked straight after each call.
		if (convertSuccess) {
			setDebugPrint(debugOpen);
		} else {
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND,
					PRE_OPEN_DEBUG));
			return false;
		}

		// Sections load in a fixed order, and each section stops at its first missing key. That
		// leaves every later key and section at its previous values. For example, a missing
		// tftp.speed keeps the earlier check.network value but skips the rest of TFTP, all command
		// settings and all image settings.
		if (!loadTftpConfig())
			return true;

		if (!loadCmdConfig())
			return true;
		if (!loadImgConfig())
			return true;

		// The success message is logged only when all three sections load completely.
		Log.println(NLS.bind(Messages.MESSAGE_LOAD_FILE_SUCCESS,
				PREFERENCE_CONFIG_FILE));
		return true;
	}

	/**
	 * Reads the fill value as raw text, with no check of its format, and then reads the NAND
	 * pin-save flag.
	 */
	private boolean loadImgConfig() {
		String imgFillData = getParamStringValue(PRE_IMG_FILL_CONFIG);
		if (imgFillData != null) {
			setImgFillData(imgFillData);
		} else {
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND,
					PRE_IMG_FILL_CONFIG));
			return false;
		}

		boolean imgOpenPinSaveMode = getParamBoolValue(PRE_IMG_FILL_NAND_PIN_SAVE_MODE);
		if (convertSuccess) {
			setImgOpenPinSaveMode(imgOpenPinSaveMode);
		} else {
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND,
					PRE_IMG_FILL_NAND_PIN_SAVE_MODE));
			return false;
		}

		return true;
	}

	/**
	 * The command settings are eMMC write speed, the format and erase flags, the ethact string and
	 * the I2C settings. Integers use -1 as the missing marker and booleans use convertSuccess.
	 * Each setting is stored as soon as it is read, so a failure partway keeps the settings
	 * already stored.
	 */
	private boolean loadCmdConfig() {
		int cmdEmmcWriteSpeed = getParamIntValue(PRE_CMD_SPEED_EMMC_WRITE);
		if (cmdEmmcWriteSpeed != -1) {
			setCmdEmmcWriteSpeed(cmdEmmcWriteSpeed);
		} else {
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND,
					PRE_CMD_SPEED_EMMC_WRITE));
			return false;
		}
		boolean cmdDiskFormat = getParamBoolValue(PRE_CMD_EMMC_DISK_FORMAT_CONFIG);
		if (convertSuccess) {
			setCmdEmmcDiskFormat(cmdDiskFormat);
		} else {
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND,
					PRE_CMD_EMMC_DISK_FORMAT_CONFIG));
			return false;
		}
		boolean cmdEraseBeforeBurn = getParamBoolValue(PRE_CMD_EMMC_ERASE_BEFORE_BURN_CONFIG);
		if (convertSuccess) {
			setCmdEraseBeforeBurn(cmdEraseBeforeBurn);
		} else {
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND,
					PRE_CMD_EMMC_ERASE_BEFORE_BURN_CONFIG));
			return false;
		}
		// For string lookups, a missing key is marked by null rather than -1.
		String cmdEthact = getParamStringValue(PRE_CMD_NET_ETHACT_CONFIG);
		if (cmdEthact != null) {
			setCmdEthact(cmdEthact);
		} else {
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND,
					PRE_CMD_NET_ETHACT_CONFIG));
			return false;
		}

		int cmdI2cBaudrate = getParamIntValue(PRE_CMD_I2C_BAUD_RATE);
		if (cmdI2cBaudrate != -1) {
			setCmdI2cBaudrate(cmdI2cBaudrate);
		} else {
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND,
					PRE_CMD_I2C_BAUD_RATE));
			return false;
		}
		int cmdI2cDeviceAddr = getParamIntValue(PRE_CMD_I2C_DEVICE_ADDRESS);
		if (cmdI2cDeviceAddr != -1) {
			setCmdI2cDeviceAddr(cmdI2cDeviceAddr);
		} else {
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND,
					PRE_CMD_I2C_DEVICE_ADDRESS));
			return false;
		}
		int cmdI2cDelay = getParamIntValue(PRE_CMD_I2C_DELAY);
		if (cmdI2cDelay != -1) {
			setCmdI2cDelay(cmdI2cDelay);
		} else {
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND,
					PRE_CMD_I2C_DELAY));
			return false;
		}
		int cmdI2cTimeout = getParamIntValue(PRE_CMD_I2C_TIMEOUT);
		if (cmdI2cTimeout != -1) {
			setCmdI2cTimeout(cmdI2cTimeout);
		} else {
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND,
					PRE_CMD_I2C_TIMEOUT));
			return false;
		}
		int cmdI2cRetryCount = getParamIntValue(PRE_CMD_I2C_RETRY_COUNT);
		if (cmdI2cRetryCount != -1) {
			setCmdI2cRetryCount(cmdI2cRetryCount);
		} else {
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND,
					PRE_CMD_I2C_RETRY_COUNT));
			return false;
		}
		return true;
	}

	/**
	 * The TFTP section also holds check.network, so a missing network key stops every TFTP setting
	 * from loading, along with the sections after it.
	 */
	private boolean loadTftpConfig() {
		boolean checkNetWork = getParamBoolValue(PRE_CHECK_SAMENETWORK);
		if (convertSuccess) {
			setCheckNetWork(checkNetWork);
		} else {
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND,
					PRE_CHECK_SAMENETWORK));
			return false;
		}
		int tftpSpeed = getParamIntValue(PRE_TFTP_SPEED);
		if (tftpSpeed != -1) {
			setTftpSpeed(tftpSpeed);
		} else {
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND,
					PRE_TFTP_SPEED));
			return false;
		}
		boolean tftpLostEnable = getParamBoolValue(PRE_TFTP_LOSING_PACKAGE_ENABLE);
		if (convertSuccess) {
			setTftpLostEnable(tftpLostEnable);
		} else {
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND,
					PRE_TFTP_LOSING_PACKAGE_ENABLE));
			return false;
		}
		int tftpLostCount = getParamIntValue(PRE_TFTP_LOSING_PACKAGE_COUNT);
		if (tftpLostCount != -1) {
			setTftpLostCount(tftpLostCount);
		} else {
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND,
					PRE_TFTP_LOSING_PACKAGE_COUNT));
			return false;
		}
		int tftpRetryCount = getParamIntValue(PRE_TFTP_RETRY_COUNT);
		if (tftpRetryCount != -1) {
			setTftpRetryCount(tftpRetryCount);
		} else {
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND,
					PRE_TFTP_RETRY_COUNT));
			return false;
		}
		// The value is stored unchanged; any unit or range check is left to the callers.
		int tftpNoResponseTimeout = getParamIntValue(PRE_TFTP_NO_RESPONSE_TIMEOUT);
		if (tftpNoResponseTimeout != -1) {
			setTftpTimeoutNoresponse(tftpNoResponseTimeout);
		} else {
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND,
					PRE_TFTP_NO_RESPONSE_TIMEOUT));
			return false;
		}
		// The split size is kept as an int, so the file must give a value that the inherited
		// integer lookup accepts.
		int tftpSplitFileSize = getParamIntValue(PRE_TFTP_SPLIT_FILE_SIZE);
		if (tftpSplitFileSize != -1) {
			setTftpSplitFileSize(tftpSplitFileSize);
		} else {
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND,
					PRE_TFTP_SPLIT_FILE_SIZE));
			return false;
		}
		boolean tftpCrcCheck = getParamBoolValue(PRE_TFTP_CRC_CHECK);
		if (convertSuccess) {
			setTftpCrcCheck(tftpCrcCheck);
		} else {
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND,
					PRE_TFTP_CRC_CHECK));
			return false;
		}
		boolean tftpWinSizeOpen = getParamBoolValue(PRE_TFTP_WINDOW_SIZE_OPEN);
		if (convertSuccess) {
			setTftpWinSizeOpen(tftpWinSizeOpen);
		} else {
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND,
					PRE_TFTP_WINDOW_SIZE_OPEN));
			return false;
		}
		int tftpWinSizeBlockCount = getParamIntValue(PRE_TFTP_WINDOW_SIZE_BLOCK_COUNT);
		if (tftpWinSizeBlockCount != -1) {
			setTftpWinSizeBlockCount(tftpWinSizeBlockCount);
		} else {
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND,
					PRE_TFTP_WINDOW_SIZE_BLOCK_COUNT));
			return false;
		}
		return true;
	}

	public static int getTftpPort() {
		return tftpPort;
	}

	/**
	 * Unlike the other setters, this one is named after the protocol rather than the field, and it
	 * is the only way to change tftpPort.
	 */
	public static void setTftp(int tftpPort) {
		PreferenceConfig.tftpPort = tftpPort;
	}

	public static int getTftpSpeed() {
		return tftpSpeed;
	}

	public static void setTftpSpeed(int tftpSpeed) {
		PreferenceConfig.tftpSpeed = tftpSpeed;
	}

	public static boolean isTftpLostEnable() {
		return tftpLostEnable;
	}

	public static void setTftpLostEnable(boolean tftpLostEnable) {
		PreferenceConfig.tftpLostEnable = tftpLostEnable;
	}

	public static int getTftpLostCount() {
		return tftpLostCount;
	}

	public static void setTftpLostCount(int tftpLostCount) {
		PreferenceConfig.tftpLostCount = tftpLostCount;
	}

	public static int getTftpRetryCount() {
		return tftpRetryCount;
	}

	public static void setTftpRetryCount(int tftpRetryCount) {
		PreferenceConfig.tftpRetryCount = tftpRetryCount;
	}

	public static int getTftpTimeoutNoresponse() {
		return tftpTimeoutNoresponse;
	}

	public static void setTftpTimeoutNoresponse(int tftpTimeoutNoresponse) {
		PreferenceConfig.tftpTimeoutNoresponse = tftpTimeoutNoresponse;
	}

	public static int getTftpSplitFileSize() {
		return tftpSplitFileSize;
	}

	public static void setTftpSplitFileSize(int tftpSplitFileSize) {
		PreferenceConfig.tftpSplitFileSize = tftpSplitFileSize;
	}

	public static boolean isTftpCrcCheck() {
		return tftpCrcCheck;
	}

	public static void setTftpCrcCheck(boolean tftpCrcCheck) {
		PreferenceConfig.tftpCrcCheck = tftpCrcCheck;
	}

	public static boolean isTftpWinSizeOpen() {
		return tftpWinSizeOpen;
	}

	public static void setTftpWinSizeOpen(boolean tftpWinSizeOpen) {
		PreferenceConfig.tftpWinSizeOpen = tftpWinSizeOpen;
	}

	public static int getTftpWinSizeBlockCount() {
		return tftpWinSizeBlockCount;
	}

	public static void setTftpWinSizeBlockCount(int tftpWinSizeBlockCount) {
		PreferenceConfig.tftpWinSizeBlockCount = tftpWinSizeBlockCount;
	}

	public static int getCmdEmmcWriteSpeed() {
		return cmdEmmcWriteSpeed;
	}

	public static void setCmdEmmcWriteSpeed(int cmdEmmcWriteSpeed) {
		PreferenceConfig.cmdEmmcWriteSpeed = cmdEmmcWriteSpeed;
	}

	/**
	 * These static accessors read and write the shared settings directly, with no validation. A
	 * change made here lasts until the next load overwrites it.
	 */
	public static boolean isCmdEraseBeforeBurn() {
		return cmdEraseBeforeBurn;
	}

	public static void setCmdEraseBeforeBurn(boolean cmdEraseBeforeBurn) {
		PreferenceConfig.cmdEraseBeforeBurn = cmdEraseBeforeBurn;
	}

	/**
	 * The value is returned exactly as read from the file, including any spaces left around '='.
	 */
	public static String getCmdEthact() {
		return cmdEthact;
	}

	public static void setCmdEthact(String cmdEthact) {
		PreferenceConfig.cmdEthact = cmdEthact;
	}

	public static int getCmdI2cBaudrate() {
		return cmdI2cBaudrate;
	}

	public static void setCmdI2cBaudrate(int cmdI2cBaudrate) {
		PreferenceConfig.cmdI2cBaudrate = cmdI2cBaudrate;
	}

	public static int getCmdI2cDeviceAddr() {
		return cmdI2cDeviceAddr;
	}

	public static void setCmdI2cDeviceAddr(int cmdI2cDeviceAddr) {
		PreferenceConfig.cmdI2cDeviceAddr = cmdI2cDeviceAddr;
	}

	public static int getCmdI2cDelay() {
		return cmdI2cDelay;
	}

	public static void setCmdI2cDelay(int cmdI2cDelay) {
		PreferenceConfig.cmdI2cDelay = cmdI2cDelay;
	}

	public static int getCmdI2cTimeout() {
		return cmdI2cTimeout;
	}

	public static void setCmdI2cTimeout(int cmdI2cTimeout) {
		PreferenceConfig.cmdI2cTimeout = cmdI2cTimeout;
	}

	public static int getCmdI2cRetryCount() {
		return cmdI2cRetryCount;
	}

	public static void setCmdI2cRetryCount(int cmdI2cRetryCount) {
		PreferenceConfig.cmdI2cRetryCount = cmdI2cRetryCount;
	}

	/**
	 * The value is returned as raw text, such as the default "0x00", and converting it is left to
	 * the caller.
	 */
	public static String getImgFillData() {
		return imgFillData;
	}

	public static void setImgFillData(String imgFillData) {
		PreferenceConfig.imgFillData = imgFillData;
	}

	public static boolean isImgOpenPinSaveMode() {
		return imgOpenPinSaveMode;
	}

	public static void setImgOpenPinSaveMode(boolean imgOpenPinSaveMode) {
		PreferenceConfig.imgOpenPinSaveMode = imgOpenPinSaveMode;
	}

	public static boolean isCheckNetWork() {
		return checkNetWork;
	}

	public static void setCheckNetWork(boolean checkNetWork) {
		PreferenceConfig.checkNetWork = checkNetWork;
	}

	/**
	 * At the start of a load, this value is set from open.debug before the other sections are
	 * read.
	 */
	public static boolean isDebugPrint() {
		return debugPrint;
	}

	public static void setDebugPrint(boolean debugPrint) {
		PreferenceConfig.debugPrint = debugPrint;
	}

	public static boolean isCmdEmmcDiskFormat() {
		return cmdEmmcDiskFormat;
	}

	public static void setCmdEmmcDiskFormat(boolean cmdEmmcDiskFormat) {
		PreferenceConfig.cmdEmmcDiskFormat = cmdEmmcDiskFormat;
	}

	/**
	 * Reports this instance's load outcome. A true result does not guarantee that every section
	 * loaded, because later-section failures also return true.
	 */
	public boolean isLoadResult() {
		return loadResult;
	}

	/**
	 * Changes only the recorded outcome; it does not reload the file or touch any setting.
	 */
	public void setLoadResult(boolean loadResult) {
		this.loadResult = loadResult;
	}
}
