package com.selnelor.fastboot.preferences;

import org.eclipse.swt.graphics.RGB;

@SuppressWarnings("restriction")
public interface PreferenceConstants {

    
	/************************** Serial **************************/
	/** if dialog is on. */
	public static final String PRE_DIALOG_ON = "selnelor.fastboot.dialogs.on"; //$NON-NLS-1$

	/** if debug is on. */
	public static final String PRE_CONSOLE_DEBUG = "selnelor.fastboot.console.out.debug";

	/** default rgb. */
	public static final String PRE_RGB_DEFAULT = "selnelor.fastboot.console.out.rgb.default"; //$NON-NLS-1$

	/** received rgb. */
	public static final String PRE_RGB_RECEIVED = "selnelor.fastboot.console.out.rgb.received"; //$NON-NLS-1$

	/** warning rgb. */
	public static final String PRE_RGB_WARNING = "selnelor.fastboot.console.out.rgb.warning"; //$NON-NLS-1$

	/** info rgb. */
	public static final String PRE_RGB_INFO = "selnelor.fastboot.console.out.rgb.info"; //$NON-NLS-1$

	/** serial update bootargs. */
	public static final String PRE_Update_Bootargs = "selnelor.fastboot.update.bootrags"; //$NON-NLS-1$

	/** IPs need keep in same network section. */
	public static final String PRE_Check_SameNetwork = "selnelor.fastboot.check.network"; //$NON-NLS-1$

	/************************** Tftp **************************/
	/** tftp port. */
	public static final String PRE_TFTP_PORT = "selnelor.fastboot.tftp.port"; //$NON-NLS-1$
	
	/** tftp speed. */
	public static final String PRE_TFTP_SPEED = "selnelor.fastboot.tftp.speed"; //$NON-NLS-1$
	
	/** tftp trans losing package handling enabled. */
	public static final String PRE_TFTP_LOSING_PACKAGE_IS_DEAL_WITH = "selnelor.fastboot.tftp.losingpackage.enable"; //$NON-NLS-1$
	
	
	/** tftp trans losing package count. */
	public static final String PRE_TFTP_LOSING_PACKAGE_COUNT = "selnelor.fastboot.tftp.losingpackage.count"; //$NON-NLS-1$
	
	/** tftp retry count. */
	public static final String PRE_TFTP_RETRY_COUNT = "selnelor.fastboot.tftp.retry.count"; //$NON-NLS-1$
	
	/** tftp no response timeout. */
	public static final String PRE_TFTP_NO_RESPONSE_TIMEOUT = "selnelor.fastboot.tftp.timeout.noresponse"; //$NON-NLS-1$
	
	/** tftp split file size. */
	public static final String PRE_TFTP_Split_File_Size = "selnelor.fastboot.tftp.split.fileSize"; //$NON-NLS-1$
	/** tftp crc check. */
	public static final String PRE_TFTP_CRC_CHECK = "selnelor.fastboot.tftp.crc.check"; //$NON-NLS-1$
	/** tftp window size open. */
	public static final String PRE_TFTP_WINDOW_SIZE_OPEN = "selnelor.fastboot.tftp.windowSize.open"; //$NON-NLS-1$
	/** tftp window size block count. */
	public static final String PRE_TFTP_WINDOW_SIZE_BLOCK_COUNT = "selnelor.fastboot.tftp.windowSize.blockCount"; //$NON-NLS-1$

	
	/************************** I2C **************************/
	/** I2C baud rate. */
	public static final String PRE_I2C_BAUD_RATE = "selnelor.fastboot.i2c.baudrate"; //$NON-NLS-1$
	/** I2C device address. */
	public static final String PRE_I2C_DEVICE_ADDRESS = "selnelor.fastboot.i2c.deviceAddress"; //$NON-NLS-1$
	/** I2C delay. */
	public static final String PRE_I2C_DELAY = "selnelor.fastboot.i2c.delay"; //$NON-NLS-1$
	/** I2C timeout. */
	public static final String PRE_I2C_TIMEOUT = "selnelor.fastboot.i2c.timeout"; //$NON-NLS-1$
	
	/** JTAG small board model. */
	public static final String PRE_JTAG_SMALL_BOARD_MODEL = "selnelor.fastboot.jtag.small.borad.model"; //$NON-NLS-1$
	
	
	/** I2C retry count. */
	public static final String PRE_I2C_RETRY_COUNT = "selnelor.fastboot.i2c.retry.count"; //$NON-NLS-1$
	
	
	
	/************************** Config **************************/
	/** preference server ip. */
	public static final String PRE_CONFIG_serverip = "selnelor.fastboot.config.serverip"; //$NON-NLS-1$
	/** preference serial port. */
	public static final String PRE_CONFIG_serial = "selnelor.fastboot.config.serial"; //$NON-NLS-1$
	/** preference client gateway. */
	public static final String PRE_CONFIG_client_gateway = "selnelor.fastboot.config.client.gateway"; //$NON-NLS-1$
	/** preference client net mask. */
	public static final String PRE_CONFIG_client_netmask = "selnelor.fastboot.config.client.netmask"; //$NON-NLS-1$
	/** preference client ip. */
	public static final String PRE_CONFIG_client_ip = "selnelor.fastboot.config.client.ip"; //$NON-NLS-1$
	/** preference client mac. */
	public static final String PRE_CONFIG_client_mac = "selnelor.fastboot.config.client.mac"; //$NON-NLS-1$
	/** preference client whole config. */
	public static final String PRE_CONFIG_client_wholeConfig = "selnelor.fastboot.config.client.wholeConfig"; //$NON-NLS-1$
	

	/************************** Commands **************************/
	/** serial command time out. */
	public static final String PRE_SERIAL_COMMAND_TIMEOUT = "selnelor.fastboot.commands.serial_command_timeout"; //$NON-NLS-1$
	/** emmc write speed. */
	public static final String PRE_COMMAND_SPEED_EMMC_WRITE = "selnelor.fastboot.commands.speed.emmc_write"; //$NON-NLS-1$

	/** bootargs config. */
	public static final String PRE_BOOTARGS_CONFIG = "selnelor.fastboot.config.bootargs"; //$NON-NLS-1$
	
	/** image fill config. */
	public static final String Image_Fill_CONFIG = "selnelor.fastboot.config.imageFill"; //$NON-NLS-1$
	
	/** image fill nand pin save mode. */
	public static final String Image_Fill_NAND_PIN_SAVE_MODE = "selnelor.fastboot.config.imageFill.nand.pinSaveMode"; //$NON-NLS-1$
	
	/** Net ethact config. */
	public static final String Net_Ethact_CONFIG = "selnelor.fastboot.config.ethact"; //$NON-NLS-1$
	
	
	/** Write emmc config. */
	public static final String Write_EmmcErase_CONFIG = "selnelor.fastboot.config.emmcErase"; //$NON-NLS-1$
	
	
	/**
	 * Erase-before-burn flag, separate from the general emmc erase key above.
	 */
	public static final String Write_EmmcEraseBeforeBurn_CONFIG = "selnelor.fastboot.config.emmcErase.beforeBurn"; //$NON-NLS-1$
	
	
	/**
	 * Console colours as 0 to 255 RGB channels: black, red, magenta, blue.
	 */
	public static final RGB RGB_DEFAULT = new RGB(0, 0, 0);
	public static final RGB RGB_RECEIVED = new RGB(255, 0, 0);
	public static final RGB RGB_WARNING = new RGB(255, 0, 255);
	public static final RGB RGB_INFO = new RGB(0, 0, 255);
}
