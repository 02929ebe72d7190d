/*
 * Loads the command-line tool's config/burn.config into static settings that the rest of the
 * program reads through static getters. Each constructor runs loadBurnConfig, which stores every
 * key=value line through the inherited set and then reads the chip name, XML path and programmer.
 * It then builds a LocalConfig and, after that, a BoardConfig from the stored keys. Loading stops
 * at the first required key that is missing or cannot be parsed, returns false and leaves the
 * static fields partly filled. Because the settings are static, each load overwrites what earlier
 * loads left; only the success flag belongs to the instance.
 */
package com.selnelor.fastboot.model.config;

import com.selnelor.fastboot.Messages;
import com.selnelor.fastboot.log.Log;
import com.selnelor.fastboot.model.BoardConfig;
import com.selnelor.fastboot.model.LocalConfig;
import com.selnelor.fastboot.model.ToolType;
import com.selnelor.fastboot.model.TransferWay;
import com.selnelor.fastboot.model.cmdline.adapter.CommonAdapter;
import com.selnelor.fastboot.utilitily.FileUtils;
import com.selnelor.fastboot.utilitily.IPUtils;
import com.selnelor.fastboot.utilitily.PropertiesUtility;

import java.io.File;
import java.util.ArrayList;

import org.eclipse.osgi.util.NLS;

/**
 * 读取burn.config文件
 */
public class BurnConfig extends PropertiesUtility {
    /**
     * Lookup keys must match exactly the text left of the first "=" on a line, after trimming and
     * tab removal.
     */
    public final static String KEY_CHIPNAME = "chipName";
    public final static String KEY_XMLPATH = "xmlPath";
    public final static String KEY_PROGRAMMER = "programmer";
    public final static String KEY_SERIALPORT = "comport";
    public final static String KEY_SERVERIP = "serverip";

    public final static String KEY_IPADDR = "ipaddr";
    public final static String KEY_NETMASK = "netmask";
    public final static String KEY_GATEWAYIP = "gatewayip";
    public final static String KEY_ETHADDR = "ethaddr";

    public final static String PORT_CONFIGURABLE = "portConfigurable";
    public final static String PORT = "port";
    public final static String TFTP_TIMEOUT = "tftpTimeout";

    public final static String KEY_TRANSFER_MODE = "mode";
    public final static String KEY_TRANSFER_USBTOETHERNET = "usbToEthernet";
    public final static String KEY_JTAG_CONFIG_FREQUENCY = "frequency";
    public final static String KEY_JTAG_SMALL_BOARD_MODEL = "smallboardmodel";

    /**
     * Resolved under the config folder for ToolType.Cmdline and also passed as the file argument
     * to the inherited typed getters.
     */
    public final static String BURN_CONFIG_FILE = "burn.config";

    /**
     * Static, so every BurnConfig instance and every static getter caller shares the value written
     * by the most recent load.
     */
    private static String chipName;
    private static String xmlPath;
    private static String programmer;

    private static LocalConfig localConfig;
    private static BoardConfig boardConfig;

    // 是否使用端口配置
    private static boolean portConfigurable;
    // TFTP端口号
    private static int port;
    // TFTP初始化超时时间
    private static int tftpTimeout;

    private static TransferWay transferway;
    private static boolean isUSBToEthernet;

    /**
     * Per-instance outcome of the load run in the constructor; it is also false when the file is
     * missing or unreadable.
     */
    private boolean loadResult = false;

    public BurnConfig() {
        loadResult = loadBurnConfig();
    }

    /**
     * Setting the path before loading makes loadBurnConfig skip the xmlPath key, so this argument
     * takes precedence over the file's value.
     */
    public BurnConfig(String xmlpathPara) {
        setXmlPath(xmlpathPara);
        loadResult = loadBurnConfig();
    }

    /**
     * Fixes the file argument to burn.config so callers pass only the key name.
     */
    protected boolean getParamBoolValue(String keyName) {
        return super.getParamBoolValue(keyName, BURN_CONFIG_FILE);
    }

    protected int getParamIntValue(String keyName) {
        return super.getParamIntValue(keyName, BURN_CONFIG_FILE);
    }

    /**
     * Returns true only if the file exists, reads successfully, and every required key in this
     * method, in loadLocalConfig and in loadBoardConfig is present and parses.
     */
    protected boolean loadBurnConfig() {
        String path = FileUtils.toAbsolutePath(
                "config" + File.separator + BURN_CONFIG_FILE, ToolType.Cmdline);
        if (!FileUtils.isExists(path)) {
            Log.errorln(NLS.bind(
                    Messages.MESSAGE_ERROR_FILE_PATH_DONT_EXIST,
                    BURN_CONFIG_FILE));
            return false;
        }

        // A null result means the read failed even though the path exists, which is reported
        // separately from a missing file.
        ArrayList<String> definitionLines = FileUtils.readAllLines(path);
        if (definitionLines == null) {
            Log.errorln(NLS
                    .bind("Failed to read the file, the file path is as follows: {0}",
                            path));
            return false;
        }

        for (String rawLine : definitionLines) {
            String line = rawLine.trim().replace("\t", "");

            // Skips section headers such as "[board]", blank lines and any line with no "=".
            if (line.startsWith("[") || !line.contains("="))
                continue;

            // Splits on every "=" but keeps only the first two pieces, so "a=b=c" stores a as b.
            // "key=" yields a single piece and is skipped, so that key is later reported as
            // missing.
            String[] parts = line.split("=");
            if (parts.length > 1)
                set(parts[0], parts[1]);
        }

        String chipNameStr = queryForString(KEY_CHIPNAME);
        if (chipNameStr == null || chipNameStr.isEmpty()) {
            Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND,
                    KEY_CHIPNAME));
            return false;
        }
        // Stores the value returned by CommonAdapter.convertChipName rather than the raw text from
        // the file.
        String upperCaseChipName = CommonAdapter.convertChipName(chipNameStr);
        setChipName(upperCaseChipName);

        // xmlPath is static, so a path set by the constructor argument or by an earlier load also
        // suppresses reading the key here.
        if (xmlPath == null) {
            String xmlPathStr = queryForString(KEY_XMLPATH);
            if (xmlPathStr == null || xmlPathStr.isEmpty()) {
                Log.errorln(NLS.bind(
                        Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND,
                        KEY_XMLPATH));
                return false;
            }
            setXmlPath(xmlPathStr);
        }

        // Optional; when the key is absent, the static programmer keeps whatever value it already
        // had.
        String programmerPath = queryForString(KEY_PROGRAMMER);
        if (programmerPath != null && !programmerPath.isEmpty()) {
            setProgrammer(programmerPath);
        }

        // The local settings are loaded first; if the serial port or server IP is missing, the
        // board settings are not built at all.
        if (!loadLocalConfig(ToolType.Cmdline)) {
            return false;
        }
        if (!loadBoardConfig(ToolType.Cmdline)) {
            return false;
        }

        Log.println(NLS.bind(Messages.MESSAGE_LOAD_FILE_SUCCESS,
                BURN_CONFIG_FILE));
        return true;
    }

    private boolean loadBoardConfig(ToolType toolType) {
        // The new BoardConfig replaces the static one before any key is checked, so after a
        // failure the static holds a partly filled object.
        boardConfig = new BoardConfig(toolType);

        String ipaddrStr = queryForString(KEY_IPADDR);
        if (ipaddrStr == null || ipaddrStr.isEmpty()) {
            Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND,
                    KEY_IPADDR));
            return false;
        }
        boardConfig.setIp(ipaddrStr);

        String netmaskStr = queryForString(KEY_NETMASK);
        if (netmaskStr == null || netmaskStr.isEmpty()) {
            Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND,
                    KEY_NETMASK));
            return false;
        }
        boardConfig.setSubnetMask(netmaskStr);

        String gatewayipStr = queryForString(KEY_GATEWAYIP);
        if (gatewayipStr == null || gatewayipStr.isEmpty()) {
            Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND,
                    KEY_GATEWAYIP));
            return false;
        }
        boardConfig.setGateway(gatewayipStr);

        // Optional; an absent or empty MAC falls back to one produced by IPUtils.generatorMAC.
        String ethaddrStr = queryForString(KEY_ETHADDR);
        if (ethaddrStr == null || ethaddrStr.isEmpty()) {
            String generatorMAC = IPUtils.generatorMAC();
            boardConfig.setMac(generatorMAC);
        } else {
            boardConfig.setMac(ethaddrStr);
        }

        String jtagConfigFrequency = queryForString(KEY_JTAG_CONFIG_FREQUENCY);
        if (jtagConfigFrequency == null || jtagConfigFrequency.isEmpty()) {
            Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND,
                    KEY_JTAG_CONFIG_FREQUENCY));
            return false;
        }
        // Parses the trimmed text; values such as "10k" or "12 34" throw and are logged with the
        // same not-found message as a missing key.
        try {
            boardConfig.setFrequency(Integer.parseInt(jtagConfigFrequency
                    .trim().toString()));
        } catch (NumberFormatException numberFormat) {
            Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND,
                    KEY_JTAG_CONFIG_FREQUENCY));
            return false;
        }

        String portConfigurable = queryForString(PORT_CONFIGURABLE);
        if (portConfigurable == null || portConfigurable.isEmpty()) {
            Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND,
                    PORT_CONFIGURABLE));
            return false;
        }
        try {
            // Boolean.valueOf returns true only for "true" in any letter case; "yes" or "1"
            // quietly become false.
            setPortConfigurable(Boolean.valueOf(portConfigurable));
        } catch (Exception e) {
            Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND,
                    PORT_CONFIGURABLE));
            return false;
        }

        String port = queryForString(PORT);
        if (port == null || port.isEmpty()) {
            Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND,
                    PORT));
            return false;
        }
        try {
            // The port is stored in the static field of this class, not in boardConfig.
            setPort(Integer.parseInt(port.trim().toString()));
        } catch (NumberFormatException numberFormat) {
            Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND,
                    PORT));
            return false;
        }

        String tftpTimeout = queryForString(TFTP_TIMEOUT);
        if (tftpTimeout == null || tftpTimeout.isEmpty()) {
            Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND,
                    TFTP_TIMEOUT));
            return false;
        }
        try {
            // Stored as given, in whatever unit the TFTP code that reads getTftpTimeout uses.
            setTftpTimeout(Integer.parseInt(tftpTimeout.trim().toString()));
        } catch (NumberFormatException numberFormat) {
            Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND,
                    TFTP_TIMEOUT));
            return false;
        }

        String smallboradmodel = queryForString(KEY_JTAG_SMALL_BOARD_MODEL);
        if (smallboradmodel == null || smallboradmodel.isEmpty()) {
            Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND,
                    KEY_JTAG_SMALL_BOARD_MODEL));
            return false;
        }
        try {
            boardConfig.setSmallboradmodel(Integer
                    .parseInt(smallboradmodel.trim().toString()));
        } catch (NumberFormatException numberFormat) {
            Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND,
                    KEY_JTAG_SMALL_BOARD_MODEL));
            return false;
        }

        // Optional; when absent, isUSBToEthernet keeps its earlier value, which is false before
        // any load sets it.
        String transferUSBToEtherNetStr = queryForString(KEY_TRANSFER_USBTOETHERNET);
        if (transferUSBToEtherNetStr != null
                && !transferUSBToEtherNetStr.isEmpty()) {
            setUSBToEthernet(TransferWay
                    .converntUSBToEtherNet(transferUSBToEtherNetStr));
        }

        // Required and checked last, so a missing mode fails only after all the other board fields
        // have already been stored.
        String transferModeStr = queryForString(KEY_TRANSFER_MODE);
        if (transferModeStr == null || transferModeStr.isEmpty()) {
            Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND,
                    KEY_TRANSFER_MODE));
            return false;
        }
        // The stored TransferWay is whatever TransferWay.convernt returns for the raw mode text.
        setTransferway(TransferWay.convernt(transferModeStr));

        return true;
    }

    private boolean loadLocalConfig(ToolType toolType) {
        // Replaced before validation, like boardConfig, so a failed load leaves a LocalConfig with
        // only some fields set.
        localConfig = new LocalConfig(toolType);

        String comPortStr = queryForString(KEY_SERIALPORT);
        if (comPortStr == null || comPortStr.isEmpty()) {
            Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND,
                    KEY_SERIALPORT));
            return false;
        }
        localConfig.setComPort(comPortStr);

        String serveripStr = queryForString(KEY_SERVERIP);
        if (serveripStr == null || serveripStr.isEmpty()) {
            Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND,
                    KEY_SERVERIP));
            return false;
        }
        localConfig.setServerIp(serveripStr);

        return true;
    }

    public static String getChipName() {
        return chipName;
    }
    /**
     * Also called from the loader; a value set here before a new load is overwritten by the file's
     * chip name.
     */
    public static void setChipName(String chipName) {
        BurnConfig.chipName = chipName;
    }
    
    public static String getXmlPath() {
        return xmlPath;
    }
    /**
     * Setting this before constructing a BurnConfig makes the file's xmlPath key ignored, because
     * the loader reads the key only while this is null.
     */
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

    public static int getTftpTimeout() {
        return tftpTimeout;
    }
    public static void setTftpTimeout(int tftpTimeout) {
        BurnConfig.tftpTimeout = tftpTimeout;
    }
    
    public static TransferWay getTransferway() {
        return transferway;
    }
    public static void setTransferway(TransferWay transferway) {
        BurnConfig.transferway = transferway;
    }

    public static boolean isUSBToEthernet() {
        return isUSBToEthernet;
    }
    public static void setUSBToEthernet(boolean isUSBToEthernet) {
        BurnConfig.isUSBToEthernet = isUSBToEthernet;
    }

    /**
     * Reflects only the load done in this instance's constructor; the static getters may still
     * hold values from another instance's load.
     */
    public boolean isLoadResult() {
        return loadResult;
    }
    public void setLoadResult(boolean loadResult) {
        this.loadResult = loadResult;
    }
}
