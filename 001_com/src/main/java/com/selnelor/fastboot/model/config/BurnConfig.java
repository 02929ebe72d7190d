/*
 * Reads burn.config into key/value pairs through the inherited set and query methods, then fills
 * class-wide static state (chip name, XML path, transfer way, LocalConfig, BoardConfig, ports,
 * timeouts and USB settings) that other code reads through the static getters. The constructor
 * drives everything: it stores the command-line XML path, then loadBurnConfig parses the file and
 * runs loadCommonConfig before loadConfigByTransferway. loadConfigByTransferway picks the serial,
 * TFTP/net, UDP, JTAG and USB loaders by substrings of the transfer way's enum name. Each loader
 * logs an error and returns false at the first missing or unparsable required key, and the outcome
 * is kept in loadResult. Because the state is static, every new instance overwrites what an
 * earlier one loaded.
 */
package com.selnelor.fastboot.model.config;

import com.selnelor.fastboot.Messages;
import com.selnelor.fastboot.log.Log;
import com.selnelor.fastboot.model.BoardConfig;
import com.selnelor.fastboot.model.LocalConfig;
import com.selnelor.fastboot.model.TransferWay;
import com.selnelor.fastboot.model.cmdline.CmdLineParam;
import com.selnelor.fastboot.model.cmdline.adapter.CommonAdapter;
import com.selnelor.fastboot.model.devices.burners.CommonBurner;
import com.selnelor.fastboot.utilitily.FileUtils;
import com.selnelor.fastboot.utilitily.IPUtils;
import com.selnelor.fastboot.utilitily.PropertiesUtility;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.eclipse.osgi.util.NLS;
import org.obvelin.tftp.hitool.TFTPService;

public class BurnConfig extends PropertiesUtility {
	
	public static final String KEY_CHIPNAME = "chipName";
	public static final String KEY_XMLPATH = "xmlPath";
	public static final String KEY_XMLPATHDEFAULT = "xmlPathDefault";
	public static final String KEY_PROGRAMMER = "programmer";
	public static final String KEY_SERIALPORT = "comport";
	public static final String KEY_SERVERIP = "serverip";
	public static final String KEY_IPADDR = "ipaddr";
	public static final String KEY_NETMASK = "netmask";
	public static final String KEY_GATEWAYIP = "gatewayip";
	public static final String KEY_UDPPORT = "udpport";
	public static final String KEY_ETHADDR = "ethaddr";
	public static final String PORT_CONFIGURABLE = "portConfigurable";
	public static final String PORT = "port";
	public static final String SERIAL_COMMAND_TIMEOUT = "serialCommandTimeout";
	public static final String TFTP_TIMEOUT = "tftpTimeout";
	/**
	 * The file key "typeFrameFrequency" is read by loadSocketConfig into dwTimeout, and only when
	 * socket mode is on.
	 */
	public static final String FRAME_COMMUNICATION_TIMEOUT = "typeFrameFrequency";
	public static final String IS_SOCKET = "isSocket";
	public static final String SERIAL_SERVER_IP = "serialServerIp";
	public static final String SERIAL_SERVER_PORT = "serialServerPort";
	public static final String KEY_TRANSFER_MODE = "mode";
	public static final String KEY_TRANSFER_USBTOETHERNET = "usbToEthernet";
	public static final String KEY_TRANSFER_USBSERIALNUMBER = "usbSerialNumber";
	public static final String KEY_TRANSFER_USBDEVICENUMBER = "usbDeviceNumber";
	
	public static final String KEY_JTAG_CONFIG_FREQUENCY = "frequency";
	public static final String KEY_JTAG_SMALL_BOARD_MODEL = "smallboardmodel";
	/**
	 * Serves both as the default file name under the config directory and as the file name passed
	 * to the inherited int and boolean lookups.
	 */
	public static final String BURN_CONFIG_FILE = "burn.config";
	public static final String BAUD_RATE = "baudRate";
	
	/**
	 * Static fields are shared by every BurnConfig instance and by callers of the static getters;
	 * the loaders below write into them.
	 */
	private static String chipName;
	private static String xmlPath;
	private static String programmer;
	private static LocalConfig localConfig;
	private static BoardConfig boardConfig;
	private static boolean portConfigurable = false;
	/**
	 * Stays 69 unless the portConfigurable branch of loadTFTPConfig parses a port.
	 */
	private static int port = 69;
	private static boolean isSocket = false;
	/**
	 * loadSocketConfig stores the socket server address in boardConfig, so these two keep their
	 * initial values unless their setters are called.
	 */
	private static String serialServerIp = "192.168.23.233";
	private static int serialServerPort = 10029;
	private static TransferWay transferway ;
	/**
	 * Replaced by the typeFrameFrequency value only in socket mode.
	 */
	private static int dwTimeout = 13;
	private static boolean isUSBToEthernet = false;
	private static String usbSerialNumber = "0x000001";
	/**
	 * Keeps -1 when the usbDeviceNumber key is absent.
	 */
	private static int usbDeviceNumber = -1;
	private static String baudRate = "300K";
	
	/**
	 * Stays false when the constructor gets a null cmdLine or any loader fails.
	 */
	private boolean loadResult =false;
	
	public BurnConfig(CmdLineParam cmdLine){
		// With a null cmdLine nothing is read and the static state is left as it was.
		if(cmdLine != null){
			String burnCfgPath = cmdLine.getXmlPath();
			// The XML path is stored before loading so that loadCommonConfig skips the file's
			// xmlPath key when the command line supplied one; a null here lets the file value be
			// used.
			setXmlPath(burnCfgPath);
			loadResult = loadBurnConfig(cmdLine);
		}
		
	}

	/**
	 * These overloads fix the file name, so subclasses query keys without passing it.
	 */
	protected boolean getParamBoolValue(String key) {
		return super.getParamBoolValue(key, BURN_CONFIG_FILE);
	}
	
	protected int getParamIntValue(String key){
		return super.getParamIntValue(key, BURN_CONFIG_FILE);
	}
	
	/**
	 * <dl>
	 * 	 load burn.config file
	 * <dl>
	 * @param cmdLine
	 * @return
	 */
	protected boolean loadBurnConfig(CmdLineParam cmdLine) {
		String burnConfigPath = null;
		if (cmdLine != null) {
			burnConfigPath = cmdLine.getBurnConfigPath();
		}
		String path = null;
		// A nonempty command-line path wins; otherwise config/burn.config is resolved through
		// FileUtils.toAbsolutePath.
		if(burnConfigPath != null && !burnConfigPath.isEmpty() && (burnConfigPath != "")){
			path = burnConfigPath;
		}else{
			//Configure the absolute path
			path = FileUtils.toAbsolutePath("config"+File.separator + BURN_CONFIG_FILE);
		}
		
		// A missing file fails the load before any static state changes.
		if(!FileUtils.isExists(path)){
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_FILE_PATH_DONT_EXIST, BURN_CONFIG_FILE));
			return false;
		}
		
		ArrayList<String> tmll = FileUtils.readAllLines(path);
		if (tmll == null) {
			Log.errorln(NLS.bind("Failed to read the file, the file path is as follows: ", path));
			return false;
		}
		for (String line : tmll) {
			// Leading and trailing whitespace and all tabs are removed, but spaces around '=' are
			// kept, e.g. "\tchipName=abc" becomes "chipName=abc".
			line = line.trim().replace("\t", "");
			// Section headers such as "[net]" are skipped and do not prefix keys, so a key
			// repeated in two sections reaches set twice, in file order.
			if (line.startsWith("[")){
				continue;
			}
			if (!line.contains("=")){
				continue;
			}
			// split cuts at every '=', so "a=b=c" stores only "b"; "key=" yields one element and
			// is skipped because split drops trailing empty strings.
			String[] ppt = line.split("=");
			if (ppt.length > 1)
				set(ppt[0], ppt[1]);
		}
		// Fresh config objects are made on every load and must exist before the sub-loaders, which
		// write into them.
		localConfig = new LocalConfig();
		boardConfig = new BoardConfig();
		
		// The common loader must run first because it sets the transfer way that
		// loadConfigByTransferway reads.
		if(!loadCommonConfig(cmdLine)){
			return false;
		}
		
		if(!loadConfigByTransferway(cmdLine)){
			return false;
		}
		
		Log.println(NLS.bind(Messages.MESSAGE_LOAD_FILE_SUCCESS, BURN_CONFIG_FILE));
		return true;
	}

	/**
	 * <dl>
	 * 	 load burn.config by transferway from cmdline or config file
	 * <dl>
	 * @param cmdLine
	 * @return
	 */
	private boolean loadConfigByTransferway(CmdLineParam cmdLine) {
		// Matching is done on the lowercased enum name, so a name containing "Net" enables both
		// the serial and the TFTP loaders, while I2CBootrom gets the serial loader only.
		String tfw = getTransferway().name().toLowerCase();
		if (((tfw.contains("net")) || (tfw.contains("udp")))
				|| (tfw.contains("serial")) || (TransferWay.I2CBootrom == getTransferway())) {
			if(!loadSerialConfig(cmdLine)){
				return false;
			}
		}
		
		if(tfw.contains("net") || tfw.contains("udp")){
			if(!loadTFTPConfig(cmdLine)){
				return false;
			}
		}
		
		// udpport is optional; when absent, BoardConfig keeps its own value, and a non-numeric
		// value fails the load.
		if(tfw.contains("udp")){
			String udpPort = queryForString(KEY_UDPPORT);
			if(udpPort != null && !udpPort.isEmpty()){
				try {
					boardConfig.setUdpPort(Integer.parseInt(udpPort));
				} catch (NumberFormatException e) {
					Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND, KEY_UDPPORT));
					return false;
				}
			}
		}
		
		if(tfw.contains("jtag")){
			if(!loadJtagConfig()){
				return false;
			}
		}
		
		if (tfw.contains("usb")) {
			// UsbTransNet contains "usb" but skips the USB loader; its "net" part has already
			// loaded the serial and TFTP settings.
			if (TransferWay.UsbTransNet != getTransferway()) {
				if (!loadUsbConfig()) {
					return false;
				}
			}
		}
		
		return true;
	}

	/**
	 * <dl>
	 * 	 load TFTP config item from cmdline or config file
	 * <dl>
	 * @param cmdLine
	 * @return
	 */
	private boolean loadTFTPConfig(CmdLineParam cmdLine) {
		//serverip, ipaddr, netmask, gatewayip, mode
		if(!loadNetConfig(cmdLine)){
			return false;
		}
		
		//portConfigurable
		String portConfigurable = queryForString(PORT_CONFIGURABLE);
		// The key must be present, but Boolean.valueOf does not throw: any text other than "true"
		// (ignoring case) gives false, and port and tftpTimeout are still required either way.
		if(portConfigurable != null && !portConfigurable.isEmpty()){
			try {
				setPortConfigurable(Boolean.valueOf(portConfigurable));
			} catch (Exception e) {
				Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND, PORT_CONFIGURABLE));
				return false;
			}
			//Port
			String port = queryCmdLineForString(PORT, cmdLine);
			// The port is taken from the command line or the file, e.g. " 69 " trims and parses to
			// 69.
			if(port != null && !port.isEmpty()){
				try {
					setPort(Integer.parseInt(port.trim().toString()));
				} catch (NumberFormatException numberFormat) {
					Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND, PORT));
					return false;
				}
			}else{
				Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND, PORT));
				return false;
			}
			
			//tftpTimeout
			String tftpTimeout = queryForString(TFTP_TIMEOUT);
			if(tftpTimeout != null && !tftpTimeout.isEmpty()){
				try {
					// The timeout is pushed straight into the static TFTPService setting.
					TFTPService.setTftpTimeout(Integer.parseInt(tftpTimeout.trim().toString()));
				} catch (NumberFormatException numberFormat) {
					Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND, TFTP_TIMEOUT));
					return false;
				}
			}else{
				Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND, TFTP_TIMEOUT));
				return false;
			}
			
			String transferUSBToEtherNetStr = queryForString(KEY_TRANSFER_USBTOETHERNET);
			// usbToEthernet is optional; when absent, the previous static value stays.
			if (transferUSBToEtherNetStr != null && !transferUSBToEtherNetStr.isEmpty()) {
				setUSBToEthernet(TransferWay.converntUSBToEtherNet(transferUSBToEtherNetStr));
			}
			
		}else{
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND, PORT_CONFIGURABLE));
			return false;
		}
		
		return true;
	}

	/**
	 * <dl>
	 * 	 load serial config item from cmdline or config file
	 * <dl>
	 * @param cmdLine
	 * @return
	 */
	private boolean loadSerialConfig(CmdLineParam cmdLine) {
		String tmp_s = queryCmdLineForString(KEY_SERIALPORT, cmdLine);
		// comport is required for every transfer way that reaches this loader.
		if (tmp_s == null || tmp_s.isEmpty()) {
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND, "comport"));
			return false;
		}
		localConfig.setComPort(tmp_s);
		
		if(!loadSocketConfig()){
			return false;
		}
		
		return true;
	}
	
	/**
	 * <dl>
	 * 	 load common item from cmdline or config file (mode/chipName/xmlPath/programmer/ethaddr)
	 * <dl>
	 * @param cmdLine
	 * @return
	 */
	private boolean loadCommonConfig(CmdLineParam cmdLine) {
		// mode is required here even when a transfer way is already set.
		String tmp_s = queryCmdLineForString(KEY_TRANSFER_MODE, cmdLine);
		if (tmp_s == null || tmp_s.isEmpty()) {
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND, "mode"));
			return false;
		}
		
		// A transfer way set earlier is kept, so the file's mode only applies when the field is
		// still null.
		if(getTransferway() == null){
			setTransferway(TransferWay.convernt(tmp_s));
		}
		
		tmp_s = queryCmdLineForString(KEY_CHIPNAME, cmdLine);
		if (tmp_s == null || tmp_s.isEmpty()) {
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND, "chipName"));
			return false;
		}
		// The chip name is normalized through CommonAdapter before it is stored.
		tmp_s = CommonAdapter.convertChipName(tmp_s);
		setChipName(tmp_s);
		
		// The file's xmlPath is used only when the command line gave none, and it passes through
		// the GBK round trip.
		if(xmlPath == null){ //by default, priority for copy option
			tmp_s = queryForString(KEY_XMLPATH);
			if (tmp_s == null || tmp_s.isEmpty()) {
				Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND, "xmlPath"));
				return false;
			}
	
			tmp_s = getGbkXmlPath(tmp_s);
			setXmlPath(tmp_s);
		}
		
		tmp_s = queryForString(KEY_PROGRAMMER);
		if (tmp_s != null && !tmp_s.isEmpty()) {
			setProgrammer(tmp_s);
		}
		
		tmp_s = queryForString(KEY_ETHADDR);
		// An explicit ethaddr sets the generatorMAC flag to true; a MAC produced by
		// IPUtils.generatorMAC sets it to false.
		if (tmp_s != null && !tmp_s.isEmpty()) {
			boardConfig.setMac(tmp_s);
			boardConfig.setGeneratorMAC(true);
		}else{
			tmp_s = IPUtils.generatorMAC();
			boardConfig.setMac(tmp_s);
			boardConfig.setGeneratorMAC(false);
		}
		
		return true;
	}
	
	/**
	 * <dl>
	 * 	 load net config from cmdline or config file (serverip/ipaddr/netmask/gatewayip/mode)
	 * <dl>
	 * @param cmdLine
	 * @return
	 */
	private boolean loadNetConfig(CmdLineParam cmdLine) {
		String tmp_s;
		tmp_s = queryCmdLineForString(KEY_SERVERIP, cmdLine);
		if (tmp_s == null || tmp_s.isEmpty()) {
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND, "serverip"));
			return false;
		}
		localConfig.setServerIp(tmp_s);
		
		tmp_s = queryCmdLineForString(KEY_IPADDR, cmdLine);
		// A null ipaddr is written to boardConfig before the following check fails the load.
		if(tmp_s == null){
			boardConfig.setIp(tmp_s); 
		}
		if (tmp_s == null || tmp_s.isEmpty()) {
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND, "ipaddr"));
			return false;
		}
		boardConfig.setIp(tmp_s);
		
		tmp_s = queryCmdLineForString(KEY_NETMASK, cmdLine);
		if (tmp_s == null || tmp_s.isEmpty()) {
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND, "netmask"));
			return false;
		}
		boardConfig.setSubnetMask(tmp_s);
		
		tmp_s = queryCmdLineForString(KEY_GATEWAYIP, cmdLine);
		if (tmp_s == null || tmp_s.isEmpty()) {
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND, "gatewayip"));
			return false;
		}
		boardConfig.setGateway(tmp_s);
		
		tmp_s = queryCmdLineForString(KEY_TRANSFER_MODE, cmdLine);
		if (tmp_s == null || tmp_s.isEmpty()) {
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND, "mode"));
			return false;
		}
		// Unlike loadCommonConfig, this overwrites the transfer way unconditionally. The tfw
		// string in loadConfigByTransferway was computed earlier, but its later getTransferway()
		// calls see the new value.
		setTransferway(TransferWay.convernt(tmp_s));
		
		
		return true;
	}
	
	/**
	 * <dl>
	 * 	 load jtag config from config file 
	 * <dl>
	 * @return
	 */
	private boolean loadJtagConfig() {
		// frequency is only checked for presence; its value is not stored here.
		String tmp_s = queryForString(KEY_JTAG_CONFIG_FREQUENCY);
		if (tmp_s == null || tmp_s.isEmpty()) {
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND, KEY_JTAG_CONFIG_FREQUENCY));
			return false;
		}
		
		tmp_s = queryForString(KEY_JTAG_SMALL_BOARD_MODEL);
		if (tmp_s == null || tmp_s.isEmpty()) {
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND, KEY_JTAG_SMALL_BOARD_MODEL));
			return false;
		}
		
		try {
			// smallboardmodel must parse as an int after trimming, e.g. " 2 " gives 2.
			boardConfig.setSmallboradmodel(Integer.parseInt(tmp_s.trim().toString()));
		} catch (NumberFormatException numberFormat) {
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND, KEY_JTAG_SMALL_BOARD_MODEL));
			return false;
		}
		
		return true;
	}
	
	/**
	 * <dl>
	 * 	 load socket server config from config file 
	 * <dl>
	 * @return
	 */
	private boolean loadSocketConfig() {
		String tmp_s;
		tmp_s = queryForString(IS_SOCKET);
		// isSocket is optional and sets both boardConfig and CommonBurner.isSocketTransfer; when
		// absent, the fresh BoardConfig's own flag decides the branch below.
		if (tmp_s != null && !tmp_s.isEmpty()) {
			boardConfig.setSocket(Boolean.valueOf(tmp_s));
			CommonBurner.isSocketTransfer = Boolean.valueOf(tmp_s);
		}
		
		if (boardConfig.isSocket()) {
			tmp_s = queryForString(SERIAL_SERVER_IP);
			if (tmp_s == null || tmp_s.isEmpty()) {
				Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND, "serialServerIp"));
				return false;
			}
			boardConfig.setSerialServerIp(tmp_s.trim());
			tmp_s = queryForString(SERIAL_SERVER_PORT);
			if (tmp_s == null || tmp_s.isEmpty()) {
				Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND, "serialServerPort"));
				return false;
			}
			// The port is parsed as an int and kept in the short field (ports above 32767 wrap
			// but keep their 16 bits); a non-numeric or out-of-range value fails the load.
			try {
				int port = Integer.parseInt(tmp_s.trim().toString());
				// For example, 70000 is rejected here and the load fails.
				if (port < 0 || port > 65535) {
					throw new NumberFormatException(tmp_s);
				}
				boardConfig.setSerialServerPort((short) port);
			} catch (NumberFormatException numberFormat) {
				Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND, "serialServerPort"));
				return false;
			}
			
			tmp_s = queryForString(FRAME_COMMUNICATION_TIMEOUT);
			if (tmp_s != null && !tmp_s.isEmpty()) {
				// This parse has no catch, so a non-numeric typeFrameFrequency throws
				// NumberFormatException out of the constructor instead of returning false.
				setDwTimeout(Integer.parseInt(tmp_s));
			}
		}
		
		return true;
	}
	
	/**
	 * <dl>
	 * 	 load usb transfer config from config file 
	 * <dl>
	 * @return
	 */
	private boolean loadUsbConfig() {
		String usbSerialNumber = queryForString(KEY_TRANSFER_USBSERIALNUMBER);
		if (usbSerialNumber == null || usbSerialNumber.isEmpty()) {
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND, KEY_TRANSFER_USBSERIALNUMBER));
			return false;
		}
		setUsbSerialNumber(usbSerialNumber);
		
		String usbDeviceNumber = queryForString(KEY_TRANSFER_USBDEVICENUMBER);
		if (usbDeviceNumber != null && !usbDeviceNumber.isEmpty()) {
			// The same holds here: a non-numeric usbDeviceNumber throws rather than returning
			// false.
			setUsbDeviceNumber(Integer.parseInt(usbDeviceNumber));
		}
		
		return true;
	}
	
	/**
	 * The path is returned unchanged unless the JVM's file.encoding equals "gbk", ignoring case.
	 */
	private String getGbkXmlPath(String tmp_s){
		try {
			String defaultCode=System.getProperty("file.encoding");
			if(!defaultCode.toLowerCase().equalsIgnoreCase("gbk")){
				return tmp_s;
			}
			
			// The path is encoded as GBK, decoded as UTF-8, passed through a UTF-8 round trip,
			// then through a GBK round trip; an unsupported charset leaves the original path.
			String new_s = new String(tmp_s.getBytes("GBK"), "UTF-8");
			byte[] nnn = new_s.getBytes("UTF-8");
			new_s = new String(nnn, "UTF-8");
			nnn = new_s.getBytes("GBK");
			tmp_s = new String(nnn, "GBK");
				
		} catch (UnsupportedEncodingException e) {
			// keep the path unconverted
		}
		
		return tmp_s;
	}
	
	/**
	 * These static accessors return whatever the last load or setter stored, or the field
	 * initializers (null for the objects) before any load.
	 */
	public static String getChipName() {
		return chipName;
	}

	public static void setChipName(String chipName) {
		BurnConfig.chipName = chipName;
	}

	public static String getXmlPath() {
		return xmlPath;
	}

	public static void setXmlPath(String xmlPath) {
		BurnConfig.xmlPath = xmlPath;
	}

	public static String getProgrammer() {
		return programmer;
	}

	public static void setProgrammer(String programmer) {
		BurnConfig.programmer = programmer;
	}

	public static LocalConfig getLocalConfig() {
		return localConfig;
	}

	public static void setLocalConfig(LocalConfig localConfig) {
		BurnConfig.localConfig = localConfig;
	}

	public static BoardConfig getBoardConfig() {
		return boardConfig;
	}

	public static void setBoardConfig(BoardConfig boardConfig) {
		BurnConfig.boardConfig = boardConfig;
	}

	public static boolean isPortConfigurable() {
		return portConfigurable;
	}

	public static void setPortConfigurable(boolean portConfigurable) {
		BurnConfig.portConfigurable = portConfigurable;
	}

	public static int getPort() {
		return port;
	}

	public static void setPort(int port) {
		BurnConfig.port = port;
	}

	public static boolean isSocket() {
		return isSocket;
	}

	public static void setSocket(boolean isSocket) {
		BurnConfig.isSocket = isSocket;
	}

	public static String getSerialServerIp() {
		return serialServerIp;
	}

	public static void setSerialServerIp(String serialServerIp) {
		BurnConfig.serialServerIp = serialServerIp;
	}

	public static int getSerialServerPort() {
		return serialServerPort;
	}

	public static void setSerialServerPort(int serialServerPort) {
		BurnConfig.serialServerPort = serialServerPort;
	}

	public static TransferWay getTransferway() {
		return transferway;
	}

	public static void setTransferway(TransferWay transferway) {
		BurnConfig.transferway = transferway;
	}

	public static int getDwTimeout() {
		return dwTimeout;
	}

	public static void setDwTimeout(int dwTimeout) {
		BurnConfig.dwTimeout = dwTimeout;
	}

	public static boolean isUSBToEthernet() {
		return isUSBToEthernet;
	}

	public static void setUSBToEthernet(boolean isUSBToEthernet) {
		BurnConfig.isUSBToEthernet = isUSBToEthernet;
	}

	/**
	 * Each instance reports its own load outcome, unlike the shared static settings.
	 */
	public boolean isLoadResult() {
		return loadResult;
	}

	public void setLoadResult(boolean loadResult) {
		this.loadResult = loadResult;
	}

	public static String getUsbSerialNumber() {
		return usbSerialNumber;
	}

	public static void setUsbSerialNumber(String usbSerialNumber) {
		BurnConfig.usbSerialNumber = usbSerialNumber;
	}

	public static int getUsbDeviceNumber() {
		return usbDeviceNumber;
	}

	public static void setUsbDeviceNumber(int usbDeviceNumber) {
		BurnConfig.usbDeviceNumber = usbDeviceNumber;
	}

	/**
	 * Returns "300K" unless setBaudRate has been called, since the loaders do not read the
	 * baudRate key.
	 */
	public static String getBaudRate() {
		return baudRate;
	}

	public static void setBaudRate(String baudRate) {
		BurnConfig.baudRate = baudRate;
	}
	
	
}
