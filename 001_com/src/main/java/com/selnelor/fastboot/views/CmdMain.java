/*
 * Command-line entry point that checks the arguments, picks one operation from the first argument
 * and turns that operation's result into the process exit code. The operations are help, version,
 * burn from a partition XML, burn boot, erase, and building a NAND or eMMC image. For burn, the
 * option/value pairs after the first argument are parsed into a CmdLineParam before dispatch; the
 * other commands hand the raw argument array to their own adapter parsers. Burn, burn boot and
 * erase each build a BurnContext from burn.config through loadBurnConfig and load
 * preference.config. They then pass a burner and the shared command-line progress monitor to the
 * burning code. The current command type and chip name are kept in static fields with public
 * static getters and setters.
 */
package com.selnelor.fastboot.views;

import com.selnelor.fastboot.Messages;
import com.selnelor.fastboot.log.Log;
import com.selnelor.fastboot.model.BoardConfig;
import com.selnelor.fastboot.model.BurnContext;
import com.selnelor.fastboot.model.FileSystem;
import com.selnelor.fastboot.model.FlashType;
import com.selnelor.fastboot.model.LocalConfig;
import com.selnelor.fastboot.model.PartitionInfo;
import com.selnelor.fastboot.model.PartitionItem;
import com.selnelor.fastboot.model.TransferWay;
import com.selnelor.fastboot.model.cmdline.BurnStatus;
import com.selnelor.fastboot.model.cmdline.CmdLineParam;
import com.selnelor.fastboot.model.cmdline.CmdType;
import com.selnelor.fastboot.model.cmdline.adapter.BootBurn;
import com.selnelor.fastboot.model.cmdline.adapter.EmmcImg;
import com.selnelor.fastboot.model.cmdline.adapter.Erase;
import com.selnelor.fastboot.model.cmdline.adapter.NandImg;
import com.selnelor.fastboot.model.config.BurnConfig;
import com.selnelor.fastboot.model.config.PreferenceConfig;
import com.selnelor.fastboot.model.define.IFastbootProgressMonitor;
import com.selnelor.fastboot.model.devices.burners.CommonBurner;
import com.selnelor.fastboot.model.devices.burners.EmmcBurner;
import com.selnelor.fastboot.model.devices.burners.FastbootBurner;
import com.selnelor.fastboot.model.devices.unknown.UnknownDevice;
import com.selnelor.fastboot.model.monitor.CmdMonitor;
import com.selnelor.fastboot.packagers.nand.FlashOption;
import com.selnelor.fastboot.packagers.nand.ip.NandIPCommon;
import com.selnelor.fastboot.serial.workers.SerialHelper;
import com.selnelor.fastboot.utilitily.HiToolUtils;
import com.selnelor.fastboot.utilitily.PropertiesUtility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.DocumentException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;
import org.obvelin.tftp.hitool.TFTPService;

/**
 * Only the lazily set progress monitor is per instance; everything else is static, and main
 * creates exactly one instance to pass to the handlers that need the monitor.
 */
public class CmdMain {

    /**
     * printVersion prints this after the version message name.
     */
    private static final String VERSION = "5.4.23";
    /**
     * Index of the first option name after the command word in args[0].
     */
    private static final int EXTRA_START = 1;  // start position of the extra parameters
    /**
     * Serves both as the offset from an option name to its value and as the loop step. With the
     * value 1, every argument after the command word is tried as an option name, and values that
     * match no option name are skipped.
     */
    private static int EXTRA_COUNT = 1; // (extra) step of the loop operation
    /**
     * Set by the dispatched branch before its work starts; stays null when args[0] matches no
     * command.
     */
    private static CmdType curCmdType = null;    // Current command type
    /**
     * Filled from the adapter's parsed chip name or from burn.config, depending on the command.
     */
    private static String chipName = null;   // Current chip name
    private IFastbootProgressMonitor progressMonitor;

    /**
     * Exit codes are PARAM_ERROR's code for no arguments or bad extra options, the handler's code
     * otherwise, and 0 on success. A non-zero handler result also prints the usage text before
     * exiting.
     */
    public static void main(String[] args) {
        if (args == null || args.length == 0) {
            help();
            System.exit(BurnStatus.PARAM_ERROR.getErrorCode());
        }
        HiToolUtils.setCmdLine(true);

        CmdLineParam cmdLineParam = new CmdLineParam();
        CmdMain cmdMain = new CmdMain();
        //get additional parameters
        if (!parseExtraParam(args, cmdLineParam)) {
            help();
            System.exit(BurnStatus.PARAM_ERROR.getErrorCode());
        }
        //get the first parameter
        int result = parseFirstParam(args, cmdLineParam, cmdMain);
        // A zero result, including help and version, exits with 0 without printing the usage text
        // again.
        if (result != 0) {
            help();
            System.exit(result);
        }
        System.exit(0);
    }

    public static CmdType getCurCmdType() {
        return curCmdType;
    }

    public static void setCurCmdType(CmdType curCmdType) {
        CmdMain.curCmdType = curCmdType;
    }

    public static String getChipName() {
        return chipName;
    }

    public static void setChipName(String chipName) {
        CmdMain.chipName = chipName;
    }

    /**
     * get additional parameters
     */
    private static boolean parseExtraParam(String[] args, CmdLineParam cmdLineParam) {
        // Any command other than --burn/-b skips this parsing, so nothing is added to cmdLineParam
        // here; those commands' adapters parse args themselves later.
        boolean result = args[0] == null || (!args[0].equalsIgnoreCase("--burn") && !args[0].equalsIgnoreCase("-b"));
        if (result) {
            return true;
        }
        // burning by the XML file needs the additional parameters
        if (cmdLineParam == null) {
            Log.errorln(Messages.MESSAGE_EXTRA_PARAMETER_EMPTY);
            return false;
        }

        // This is the last index that still has a following value. For args {"-b", "-x", "a.xml"}
        // it is 2, so the loop runs only for index 1 and reads the pair "-x"/"a.xml".
        int extraParam = args.length - EXTRA_COUNT;

        // Each pass hands the same index to both parsers. A name is recognised by at most one of
        // them, and an unrecognised name is ignored rather than rejected.
        for (int index = EXTRA_START; index < extraParam; index += EXTRA_COUNT) {
            String argsName = args[index];
            String argsValue = args[index + EXTRA_COUNT];
            // Any null name or value aborts the whole parse with false, which main turns into
            // PARAM_ERROR after printing help.
            if (argsName == null || argsValue == null) {
                Log.errorln(Messages.MESSAGE_UNEXPECTED_NULL);
                return false;
            }

            // start to parse the parameters ordinary
            if (!parseCmdParam(args, cmdLineParam, index, extraParam)) {
                return false;
            }
            if (!parseCommandParam(args, cmdLineParam, index)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Handles -n (chip name) and -m (transfer mode). For the modes serial, net and NetNonNude it
     * also reads positional values after the mode; in "-m serial COM3" the port comes from
     * args[index + 2]. Returns false on any missing or empty value.
     */
    private static boolean parseCmdParam(String[] args, CmdLineParam cmdLineParam, int index, int extraParam) {

        String argsName = args[index];
        String argsValue = args[index + EXTRA_COUNT];
        if (argsName.equalsIgnoreCase("-n")) {
            if (argsValue.isEmpty()) {
                Log.errorln(NLS.bind(Messages.ERROR_COMMAND_PARAMETER, argsValue));
                return false;
            }
            cmdLineParam.setChipName(argsValue);
        }
        if (argsName.equalsIgnoreCase("-m")) {
            if (argsValue.isEmpty()) {
                Log.errorln(NLS.bind(Messages.ERROR_COMMAND_PARAMETER, argsValue));
                return false;
            }
            cmdLineParam.setMode(argsValue);

            if (argsValue.equalsIgnoreCase("serial") ||
                    argsValue.equalsIgnoreCase("net") || argsValue.equalsIgnoreCase("NetNonNude")) {

                // extraParam is args.length - 1, so args[index + 2] exists exactly when index + 2
                // is at most extraParam. With 4 arguments and -m at index 1, index + 2 = 3 equals
                // extraParam and passes.
                if (extraParam < index + 2) {
                    Log.errorln(NLS.bind(Messages.ERROR_COMMAND_PARAMETER, "serialPort"));
                    return false;
                }
                String serialPort = args[index + 2];
                if (serialPort == null || serialPort.isEmpty()) {
                    Log.errorln(NLS.bind(Messages.ERROR_COMMAND_PARAMETER, serialPort));
                    return false;
                }
                cmdLineParam.setSerialPort(serialPort);


                // parsing network
                if (!parseCmdNetParam(args, cmdLineParam, index, argsValue, extraParam)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Handles -x, -p and -c, and each value must name an existing regular file. -x also parses the
     * partition XML at once and stores its list in cmdLineParam, which getPartitionList later uses
     * instead of loading the XML configured in burn.config.
     */
    private static boolean parseCommandParam(String[] args, CmdLineParam cmdLineParam, int index) {

        String argsName = args[index];
        String argsValue = args[index + EXTRA_COUNT];
        if (argsName.equalsIgnoreCase("-x")) {
            File file = new File(argsValue);
            if (!file.exists() || !file.isFile()) {
                Log.errorln(NLS.bind(Messages.ERROR_CURRENT_XML_PATH_NOT_FOUND, argsValue));
                return false;
            }
            cmdLineParam.setXmlPath(argsValue);


            // load the partition list from the given xml file
            try {
                // The second argument of load is fixed to true here, whereas loadPartitionList
                // takes it from the xmlPathDefault property.
                PartitionInfo partitionInfo = PartitionItem.load(file, true);
                List<PartitionItem> partitionLists = partitionInfo.getChildren();

                // A document that parses but has no partitions is reported with the XML-not-found
                // message and fails the parse.
                if (partitionLists != null && partitionLists.size() > 0) {
                    cmdLineParam.setPartitionList(partitionLists);

                } else {
                    Log.errorln(NLS.bind(Messages.ERROR_CURRENT_XML_PATH_NOT_FOUND, file.getAbsolutePath()));
                    return false;
                }
            } catch (DocumentException e) {
                Log.errorln(Messages.UanbleParseXml);
                return false;
            }

        } else if (argsName.equalsIgnoreCase("-p")) {

            File file = new File(argsValue);
            if (!file.exists() || !file.isFile()) {
                Log.errorln(NLS.bind(Messages.ERROR_CURRENT_XML_PATH_NOT_FOUND, argsValue));
                return false;
            }

            // The -p file is only checked to exist here; burn later turns the stored path into the
            // File given to burnByXML.
            cmdLineParam.setProgrammerPath(argsValue);

        } else if (argsName.equalsIgnoreCase("-c")) {

            File file = new File(argsValue);
            if (!file.exists() || !file.isFile()) {
                Log.errorln(NLS.bind(Messages.ERROR_CURRENT_XML_PATH_NOT_FOUND, argsValue));
                return false;
            }
            // cmdLineParam, now carrying this path, is what the BurnConfig and PreferenceConfig
            // constructors receive later.
            cmdLineParam.setBurnConfigPath(argsValue);
        }
        return true;
    }

    /**
     * For net and NetNonNude, reads five values at fixed offsets after -m: server IP at index + 3,
     * board IP at + 4, net mask at + 5, gateway IP at + 6 and TFTP port at + 7. These follow the
     * mode and the serial port. Values are only checked to be non-empty, not for format, and all
     * five are checked before any is stored, so a failure leaves the network fields unset.
     */
    private static boolean parseCmdNetParam(String[] args, CmdLineParam cmdLineParam,
                                            int index, String argsValue, int extraParam) {
        if (argsValue.equalsIgnoreCase("NetNonNude")
                || argsValue.equalsIgnoreCase("net")) {
            // Requires args[index + 7] to exist; with -m at index 1, that means at least 9
            // arguments in total.
            if (extraParam < index + 7) {
                Log.errorln(NLS.bind(Messages.ERROR_COMMAND_PARAMETER, "serverIp orboardIp or netMask or gatewayIp or tftpPort"));
                return false;
            }
            // 解析IP和PORT
            String serverIp = args[index + 3];
            String boardIp = args[index + 4];
            String netMask = args[index + 5];
            String gatewayIp = args[index + 6];
            String tftpPort = args[index + 7];
            if (!checkValid(serverIp))
                return false;
            if (!checkValid(boardIp))
                return false;
            if (!checkValid(netMask))
                return false;
            if (!checkValid(gatewayIp))
                return false;
            if (!checkValid(tftpPort))
                return false;
            cmdLineParam.setServerIp(serverIp);
            cmdLineParam.setBoardIp(boardIp);
            cmdLineParam.setNetMask(netMask);
            cmdLineParam.setGatewayIp(gatewayIp);
            cmdLineParam.setTftpPort(tftpPort);
        }
        return true;
    }

    /**
     * Shared non-null, non-empty check that logs the offending value and returns false.
     */
    private static boolean checkValid(String argsValue) {
        if ((argsValue == null) || (argsValue.isEmpty())) {
            Log.errorln(NLS.bind(Messages.ERROR_COMMAND_PARAMETER, argsValue));
            return false;
        }
        return true;
    }

    /**
     * Analysis of the first argument
     */
    private static int parseFirstParam(String[] args, CmdLineParam cmdLineParam, CmdMain cmdMain) {
        // 解析第一个参数：
        String cmdType = args[0];
        if (cmdType == null) {
            return BurnStatus.PARAM_ERROR.getErrorCode();
        }

        // Only args[0] is matched here, so "-n" in this position means nandimg, while after --burn
        // it is the chip name option.
        if (cmdMain.checkCmdType(cmdType, "--help", "-h")) {
            // Helps
            setCurCmdType(CmdType.help);
            help();
        } else if (cmdMain.checkCmdType(cmdType, "--version", "-v")) {
            // Current version number
            setCurCmdType(CmdType.version);
            printVersion();
        } else if (cmdMain.checkCmdType(cmdType, "--burn", "-b")) {
            // 根据XML烧写
            return burn(cmdLineParam, cmdMain);
        } else if (cmdMain.checkCmdType(cmdType, "--burnboot", "-bb")) {
            // 烧写Boot
            return burnBoot(args, cmdMain, cmdLineParam);
        } else if (cmdMain.checkCmdType(cmdType, "--erase", "-er")) {
            // 擦除(包括osip、emmc)
            return erase(args, cmdMain, cmdLineParam);
        } else if (cmdMain.checkCmdType(cmdType, "--nandimg", "-n")) {
            // 制作nand镜像
            return makeNandImage(args, cmdMain, cmdLineParam);
        } else if (cmdMain.checkCmdType(cmdType, "--emmcimg", "-e")) {
            // 制作emmc镜像
            return makeEmmcImage(args, cmdMain, cmdLineParam);
        } else {
            // Unknown commands return PARAM_ERROR, and main then prints the usage text.
            return BurnStatus.PARAM_ERROR.getErrorCode();
        }
        // Reached only by help and version, whose branches do not return early.
        return BurnStatus.SUCCESS.getErrorCode();
    }

    /**
     * Case-insensitive match against both the long and the short spelling.
     */
    private boolean checkCmdType(String cmdType, String fullCmdName, String shortCmdName) {
        return cmdType.equalsIgnoreCase(fullCmdName) || cmdType.equalsIgnoreCase(shortCmdName);
    }

    /**
     * NandImg parses the whole argument array, and its results become one checked NAND partition.
     * The IP-specific maker then builds the image into the input file's directory. Returns 0 on
     * success, PARAM_ERROR on bad arguments, LOAD_FILE_FAILED if preference.config fails, and
     * MAKE_NAND_IMAGE_FAILED when the maker throws ArrayIndexOutOfBoundsException.
     */
    private static int makeNandImage(String[] args, CmdMain cmdMain, CmdLineParam cmdLineParam) {
        setCurCmdType(CmdType.nandimg);
        NandImg nandImg = new NandImg(args);
        boolean parseResult = nandImg.parseAllParameter();
        if (!parseResult) {
            return BurnStatus.PARAM_ERROR.getErrorCode();
        }
        setChipName(nandImg.getChipName());
        NandIPCommon nandIp = nandImg.getNandIp();
        String inputFile = nandImg.getInputFile();
        boolean isFastboot = nandImg.isFastboot();
        FlashOption flashOption = nandImg.getFlashOption();
        FileSystem fileSystem = nandImg.getFileSystem();
        boolean isSelectRandom = nandImg.isRandomizer();
        int blockSize = nandImg.getBlock();

        PartitionItem item = new PartitionItem();//partition
        item.setChecked(true);
        item.setFlashType(FlashType.nand);
        item.setFileSystem(fileSystem);

        item.setFile(new File(inputFile));
        // Start offset is 0 with the fastboot option and 1 otherwise; the maker receives it
        // through the partition item.
        if (isFastboot) {
            item.setStart(0L);
        } else {
            item.setStart(1L);
        }

        PreferenceConfig preferenceConfig = new PreferenceConfig(cmdLineParam);
        if (!preferenceConfig.isLoadResult()) {
            Log.errorln(NLS.bind(Messages.MESSAGE_FAILED_To_LOAD_FILE, "preference.config"));
            return BurnStatus.LOAD_FILE_FAILED.getErrorCode();
        }

        List<PartitionItem> partitions = new ArrayList<>();
        partitions.add(item);

        CmdMonitor cmdMonitor = new CmdMonitor();
        IFastbootProgressMonitor monitor = cmdMain.getProgressMonitor();
        // For an input of /img/rootfs.bin, /img is passed as the output directory.
        String outputDir = new File(inputFile).getParent();
        // Only ArrayIndexOutOfBoundsException is mapped to an error code; other runtime exceptions
        // propagate out of main.
        try {
            nandIp.make(outputDir, flashOption, partitions, blockSize, isSelectRandom, monitor, cmdMonitor);
        } catch (ArrayIndexOutOfBoundsException e) {
            Log.errorln("Throws ArrayIndexOutOfBoundsException exception.");
            return BurnStatus.MAKE_NAND_IMAGE_FAILED.getErrorCode();
        }
        return 0;
    }

    /**
     * Burn the images according to the partition xml
     */
    private static int burn(CmdLineParam cmdLineParam, CmdMain cmdMain) {
        // burn.config is loaded with a null chip, so loadBurnConfig uses the chip named in
        // burn.config. setChipName below publishes that same name once preference.config has also
        // loaded.
        setCurCmdType(CmdType.burn);
        BurnContext burnContext = loadBurnConfig(cmdLineParam, null);
        if (burnContext == null) {
            Log.errorln(NLS.bind(Messages.MESSAGE_FAILED_To_LOAD_FILE, "burn.config"));
            return BurnStatus.LOAD_FILE_FAILED.getErrorCode();
        }

        PreferenceConfig preferenceConfig = new PreferenceConfig(cmdLineParam);
        if (!preferenceConfig.isLoadResult()) {
            Log.errorln(NLS.bind(Messages.MESSAGE_FAILED_To_LOAD_FILE, "preference.config"));
            return BurnStatus.LOAD_FILE_FAILED.getErrorCode();
        }
        setChipName(BurnConfig.getChipName());

        // Uses the list parsed from -x when given, otherwise the XML path configured in
        // burn.config.
        List<PartitionItem> partitionList = getPartitionList(cmdLineParam);
        if (partitionList == null) {
            return BurnStatus.LOAD_FILE_FAILED.getErrorCode();

        }
        String programmerPath = cmdLineParam.getProgrammerPath();
        File programmerFile = null;
        // Without -p, the programmer file stays null and burnByXML sets none on the burner.
        if (null != programmerPath) {
            programmerFile = new File(programmerPath);
        }
        return cmdMain.burnByXML(partitionList, burnContext, programmerFile);
    }

    /**
     * When -x was parsed, this stores that path in BurnConfig through setXmlPath and returns the
     * list parsed earlier. Otherwise it loads the list through loadPartitionList from BurnConfig's
     * XML path. Returns null after logging when no partitions are obtained.
     */
    private static List<PartitionItem> getPartitionList(CmdLineParam cmdLineParam) {
        List<PartitionItem> partitionList = null;
        // 读取入参：xml
        String xmlPath = cmdLineParam.getXmlPath();
        if (xmlPath != null) {
            // 设置新的xml文件地址
            BurnConfig.setXmlPath(cmdLineParam.getXmlPath());
            partitionList = cmdLineParam.getPartitionList();
            if (partitionList == null) {
                Log.errorln(NLS.bind(Messages.MESSAGE_FAILED_To_LOAD_FILE, xmlPath));
                return null;
            }
        } else {
            // 获取xml全路径
            String loadXmlPath = BurnConfig.getXmlPath();
            // 首次加载xml文件
            partitionList = loadPartitionList(cmdLineParam, loadXmlPath);
            if (partitionList == null) {
                return null;
            }
        }
        return partitionList;
    }


    /**
     * BootBurn parses args against the serial ports found on the host. If burn.config fails, the
     * process exits with -1 directly. Otherwise it returns burnCmdLine's code, or PARAM_ERROR when
     * the pre-burn check fails.
     */
    private static int burnBoot(String[] args, CmdMain cmdMain, CmdLineParam cmdLineParam) {
        setCurCmdType(CmdType.burnboot);
        // Count of arguments after the command word; 5 arguments give 4.
        int paramSize = args.length - 1;
        BootBurn bootBurn = new BootBurn();
        List<String> listSerialPorts = SerialHelper.getSerialPorts();
        bootBurn.setSerialPorts(listSerialPorts);
        boolean parseResult = bootBurn.parseAllParameter(args, paramSize);
        if (!parseResult) {
            return BurnStatus.PARAM_ERROR.getErrorCode();
        }
        setChipName(bootBurn.getChipName());
        // Never null here, because a failed load exits the JVM inside loadAndCheckBurnConfig.
        BurnContext burnContext = loadAndCheckBurnConfig(bootBurn, cmdLineParam);

        PreferenceConfig preferenceConfig = new PreferenceConfig(cmdLineParam);
        if (!preferenceConfig.isLoadResult()) {
            Log.errorln(NLS.bind(Messages.MESSAGE_FAILED_To_LOAD_FILE, "preference.config"));
            return BurnStatus.LOAD_FILE_FAILED.getErrorCode();
        }
        FlashType flashType = bootBurn.getFlashType();
        File bootFile = bootBurn.getBootFile();
        File programmer = bootBurn.getProgrammer();
        FastbootBurner fastbootBurner = new FastbootBurner(burnContext);
        // Programmer, boot file and flash type are each set on the burner only when BootBurn
        // produced one.
        if (null != programmer) {
            fastbootBurner.setProgrammerFile(programmer.getAbsolutePath());
        }
        if (null != bootFile) {
            fastbootBurner.setFile(bootFile.getAbsolutePath());
        }
        if (null != flashType) {
            fastbootBurner.setFlashType(flashType);
        }
        // checkStatus passes a null or OK status, fails silently on cancel and logs any other
        // status before failing.
        if (checkStatus(fastbootBurner.checkBeforeBurn())) {
            IFastbootProgressMonitor monitor = cmdMain.getProgressMonitor();
            // The shared command-line monitor is bound to this burner before the burn starts.
            monitor.getEvent().setBurner(fastbootBurner);
            return fastbootBurner.burnCmdLine(monitor);
        }
        return BurnStatus.PARAM_ERROR.getErrorCode();
    }

    /**
     * Partitions come from Erase's parse when it yields a list, otherwise from getPartitionList as
     * in burn. The process exits with -1 if burn.config fails to load, and earseByXML's code is
     * returned otherwise.
     */
    private static int erase(String[] args, CmdMain cmdMain, CmdLineParam cmdLineParam) {
        setCurCmdType(CmdType.erase);
        // Same count as in burnBoot, since EXTRA_COUNT is 1.
        int paramSize = args.length - EXTRA_COUNT;
        Erase earse = new Erase();
        List<String> listSerialPorts = SerialHelper.getSerialPorts();
        earse.setSerialPorts(listSerialPorts);
        boolean parseResult = earse.parseAllEarseParameter(args, paramSize, cmdLineParam);
        if (!parseResult) {
            return BurnStatus.PARAM_ERROR.getErrorCode();
        }
        setChipName(earse.getChipName());
        // Never null here, because a failed load exits the JVM inside loadAndCheckEarseConfig.
        BurnContext burnContext = loadAndCheckEarseConfig(earse, cmdLineParam);
        PreferenceConfig preferenceConfig = new PreferenceConfig(cmdLineParam);
        if (!preferenceConfig.isLoadResult()) {
            Log.errorln(NLS.bind(Messages.MESSAGE_FAILED_To_LOAD_FILE, "preference.config"));
            return BurnStatus.LOAD_FILE_FAILED.getErrorCode();
        }
        List<PartitionItem> partitionList = earse.getPartitionList();
        // Only a null list falls back to the XML route; an empty but non-null list is passed on
        // and rejected by earseByXML.
        if (partitionList == null) {
            partitionList = getPartitionList(cmdLineParam);
            if (partitionList == null) {
                return BurnStatus.LOAD_FILE_FAILED.getErrorCode();
            }
        }

        File programmerFile = earse.getProgrammer();
        return cmdMain.earseByXML(partitionList, burnContext, programmerFile);
    }

    /**
     * Loads burn.config for the chip BootBurn parsed, then applies BootBurn's port and mode with
     * no null check, unlike the erase variant. It also reapplies the JTAG frequency from
     * BurnConfig's board config, as loadBurnConfig did. On a failed load it exits with -1 instead
     * of returning null.
     */
    private static BurnContext loadAndCheckBurnConfig(BootBurn bootBurn, CmdLineParam cmdLineParam) {
        BurnContext burnContext = loadBurnConfig(cmdLineParam, bootBurn.getChipName());
        if (burnContext == null) {
            Log.errorln(NLS.bind(Messages.MESSAGE_FAILED_To_LOAD_FILE, "burn.config"));
            System.exit(-1);
        }
        LocalConfig localConfig = burnContext.getLocalConfig();
        String comPort = bootBurn.getPort();
        TransferWay mode = bootBurn.getMode();
        if (null != localConfig) {
            localConfig.setComPort(comPort);
        }
        burnContext.setTransferWay(mode);
        burnContext.setJtagFrequency(BurnConfig.getBoardConfig().getFrequency());
        return burnContext;
    }

    /**
     * Loads burn.config the same way as for burn boot, but Erase's port and mode override the
     * loaded values only when non-null. When Erase named no chip, the static chip name falls back
     * to the one in burn.config.
     */
    private static BurnContext loadAndCheckEarseConfig(Erase earse, CmdLineParam cmdLineParam) {
        BurnContext burnContext = loadBurnConfig(cmdLineParam, earse.getChipName());
        if (burnContext == null) {
            Log.errorln(NLS.bind(Messages.MESSAGE_FAILED_To_LOAD_FILE, "burn.config"));
            System.exit(-1);
        }
        LocalConfig localConfig = burnContext.getLocalConfig();
        String comPort = earse.getPort();
        TransferWay mode = earse.getMode();
        if (null != localConfig && null != comPort) {
            localConfig.setComPort(comPort);
        }
        if (null != mode) {
            burnContext.setTransferWay(mode);
        }
        if (getChipName() == null) {
            setChipName(BurnConfig.getChipName());
        }
        return burnContext;
    }

    /**
     * Builds an eMMC image from the partitions EmmcImg parsed, using the device it resolved. With
     * no device, nothing is built and 0 is returned, and a failed preference.config exits with -1.
     * A non-null result from checkCreateImage maps to NULL_POINTER_ERROR. Otherwise the output
     * path is set and createImageCmdLine's code is returned.
     */
    private static int makeEmmcImage(String[] args, CmdMain cmdMain, CmdLineParam cmdLineParam) {
        setCurCmdType(CmdType.emmcimg);
        int paramSize = args.length - EXTRA_COUNT;
        EmmcImg emmcImg = new EmmcImg();
        boolean parseResult = emmcImg.parseAllParameter(args, paramSize);
        if (!parseResult) {
            return BurnStatus.PARAM_ERROR.getErrorCode();
        }
        setChipName(getChipName());
        PreferenceConfig preferenceConfig = new PreferenceConfig(cmdLineParam);
        if (!preferenceConfig.isLoadResult()) {
            Log.errorln(NLS.bind(Messages.MESSAGE_FAILED_To_LOAD_FILE, "preference.config"));
            System.exit(-1);
        }

        List<PartitionItem> partitionList = emmcImg.getPartitionList();
        UnknownDevice device = emmcImg.getDevice();
        String outputPath = emmcImg.getOutputPath();
        if (device != null) {
            BurnContext burnContext = device.getBurnContext();
            EmmcBurner emmcBurner = new EmmcBurner(burnContext);
            emmcBurner.setChildren(partitionList);
            // checkCreateImage signals readiness by returning null; any other value stops before
            // the monitor is bound.
            if (emmcBurner.checkCreateImage() == null) {
                IFastbootProgressMonitor monitor = cmdMain.getProgressMonitor();
                monitor.getEvent().setBurner(emmcBurner);
                emmcBurner.setEmmcImgOutPath(outputPath);
                return emmcBurner.createImageCmdLine(monitor);
            } else {
                return BurnStatus.NULL_POINTER_ERROR.getErrorCode();
            }
        }
        return 0;
    }

    /**
     * Loads partitions from the XML path configured in burn.config, passing the xmlPathDefault
     * property to PartitionItem.load as a boolean. If the XML names a programmer file, its
     * canonical path becomes cmdLineParam's programmer path. Returns null after logging on a
     * missing file, a missing property, a parse error or an empty list.
     */
    private static List<PartitionItem> loadPartitionList(CmdLineParam cmdLineParam, String xmlPath) {
        List<PartitionItem> partitionLists = null;
        try {
            File file = new File(xmlPath);
            if (!file.exists() || !file.isFile()) {
                Log.errorln(NLS.bind(Messages.ERROR_CURRENT_XML_PATH_NOT_FOUND, xmlPath));
                return null;
            }

            String xmlPathDefault = PropertiesUtility.queryForString("xmlPathDefault");
            if (null == xmlPathDefault || xmlPathDefault.isEmpty()) {
                Log.errorln(NLS.bind(Messages.MESSAGE_FAILED_To_READ_KEY, "xmlPathDefault"));
                return null;
            }
            // Boolean.valueOf is true only for "true" in any letter case, so a property value such
            // as "yes" or "1" yields false.
            PartitionInfo partitionInfo = PartitionItem.load(file, Boolean.valueOf(xmlPathDefault.trim()));
            partitionLists = partitionInfo.getChildren();

            File programmerFile = partitionInfo.getProgrammerFile();
            if (programmerFile != null) {
                // A failure to resolve the canonical path is only logged, and loading continues
                // without a programmer path.
                try {
                    cmdLineParam.setProgrammerPath(partitionInfo.getProgrammerFile().getCanonicalPath());
                } catch (IOException e) {
                    Log.errorln(Messages.UanbleParseXml);
                }

            }
            if (partitionLists != null && partitionLists.size() > 0) {
                // The list is also stored in cmdLineParam alongside being returned.
                cmdLineParam.setPartitionList(partitionLists);
            } else {
                Log.errorln(NLS.bind(Messages.MESSAGE_FAILED_To_LOAD_FILE, file.getName()));
                return null;
            }
        } catch (DocumentException e) {
            Log.errorln(Messages.UanbleParseXml);
            return null;
        }
        return partitionLists;
    }

    /**
     * Wraps the partitions in a CommonBurner with the given context and optional programmer, then
     * runs the pre-burn check and the common burn through the burner's own worker. Both an empty
     * list and a failed check return LOAD_FILE_FAILED, and the list must not be null.
     */
    private int burnByXML(List<PartitionItem> partitionList, BurnContext burnContext, File programmerFile) {
        if (partitionList.size() > 0) {
            CommonBurner commonBurner = new CommonBurner(burnContext);
            commonBurner.setChildren(partitionList);
            if (programmerFile != null) {
                commonBurner.setProgrammerFile(programmerFile.getAbsolutePath());
            }
            if (checkStatus(commonBurner.checkBeforeBurn())) {
                IFastbootProgressMonitor monitor = getProgressMonitor();
                monitor.getEvent().setBurner(commonBurner);
                return commonBurner.commonBurn(monitor, commonBurner.getBurnerWorker());
            }
        } else {
            Log.errorln(Messages.UanbleParseXml);
        }
        return BurnStatus.LOAD_FILE_FAILED.getErrorCode();
    }

    /**
     * Same setup as burnByXML but calls erase on the burner, with the same failure codes.
     */
    private int earseByXML(List<PartitionItem> partitionList, BurnContext burnContext, File programmerFile) {
        if (partitionList.size() > 0) {
            CommonBurner commonBurner = new CommonBurner(burnContext);
            commonBurner.setChildren(partitionList);
            if (programmerFile != null) {
                commonBurner.setProgrammerFile(programmerFile.getAbsolutePath());
            }
            if (checkStatus(commonBurner.checkBeforeBurn())) {
                IFastbootProgressMonitor monitor = getProgressMonitor();
                monitor.getEvent().setBurner(commonBurner);
                return commonBurner.erase(monitor, commonBurner.getBurnerWorker());
            }
        } else {
            Log.errorln(Messages.UanbleParseXml);
        }
        return BurnStatus.LOAD_FILE_FAILED.getErrorCode();
    }


    /**
     * Reduces an IStatus to pass or fail. The shared cancel status, compared by identity, fails
     * without a message, and null or OK passes. Any other status logs its message and fails.
     */
    protected static boolean checkStatus(IStatus status) {
        // 如果取消,不提示UI,直接返回false
        if (status == Status.CANCEL_STATUS) {
            return false;
        }
        boolean valid = status == null || status.isOK();
        if (!valid) {
            Log.errorln(status.getMessage());
        }
        return valid;
    }

    /**
     * load the burn.config file
     *
     * @return burn configuration content
     */
    private static BurnContext loadBurnConfig(CmdLineParam cmdLineParam, String chipName) {
        // 加载烧录配置文件burn.config
        BurnConfig burnConfig = new BurnConfig(cmdLineParam);
        // A failed BurnConfig load returns null; callers then either return LOAD_FILE_FAILED or
        // exit with -1.
        if (!burnConfig.isLoadResult()) {
            return null;
        }
        // A non-null chipName, as passed by burn boot and erase, overrides the chip named in
        // burn.config; burn passes null.
        String deviceName = BurnConfig.getChipName();
        if (null != chipName) {
            deviceName = chipName;
        }

        Log.println("The current select chip: " + deviceName);
        // 初始化设备信息
        // 将烧录文件配置到Device中
        UnknownDevice device = new UnknownDevice(deviceName);
        // An invalid device means the chip is unsupported, which is logged and returns null.
        if (!device.isValid()) {
            Log.errorln(Messages.FastbootView_Unsupported_Device);
            return null;
        }
        // Copies the local and board settings read from burn.config into this device's own
        // context, which is the context returned to the callers.
        LocalConfig localConfig = device.getBurnContext().getLocalConfig();
        BoardConfig boardConfig = device.getBurnContext().getBoardConfig();
        localConfig.setComPort(BurnConfig.getLocalConfig().getComPort());
        localConfig.setServerIp(BurnConfig.getLocalConfig().getServerIp());
        boardConfig.setSocket(BurnConfig.getBoardConfig().isSocket());
        boardConfig.setSerialServerIp(BurnConfig.getBoardConfig().getSerialServerIp());
        boardConfig.setSerialServerPort(BurnConfig.getBoardConfig().getSerialServerPort());
        boardConfig.setIp(BurnConfig.getBoardConfig().getIp());
        boardConfig.setGateway(BurnConfig.getBoardConfig().getGateway());
        boardConfig.setSubnetMask(BurnConfig.getBoardConfig().getSubnetMask());
        boardConfig.setMac(BurnConfig.getBoardConfig().getMac());
        boardConfig.setGeneratorMAC(BurnConfig.getBoardConfig().isGeneratorMAC());
        boardConfig.setUdpPort(BurnConfig.getBoardConfig().getUdpPort());
        device.getBurnContext().setTransferWay(BurnConfig.getTransferway());
        device.getBurnContext().setDwTimeout(BurnConfig.getDwTimeout());
        device.getBurnContext().setJtagFrequency(BurnConfig.getBoardConfig().getFrequency());
        device.getBurnContext().setUsbToEthernet(BurnConfig.isUSBToEthernet());
        // Sets a process-wide TFTP flag: true when the transfer way is UsbTransNet or burn.config
        // enables USB to Ethernet, false otherwise.
        TFTPService.setUsb2EtherNet(BurnConfig.getTransferway() == TransferWay.UsbTransNet || BurnConfig.isUSBToEthernet());
        return device.getBurnContext();
    }

    /**
     * 帮助信息
     */
    private static void help() {
        // Prints usage for each command through the adapters' example printers, then the general
        // option list.
        printBurnByXml();
        Log.println("");
        BootBurn.printBurnBootEg();
        Log.println("");
        Erase.printEarseBootEg();
        Log.println("");
        NandImg.printNandImgEg();
        Log.println(Messages.MESSAGE_HIBURN_NAND_IMG_GET_PAGESIZE_And_BLOCK);
        EmmcImg.printEmmcImgEg();
        Log.println("");
        Log.println("");
        Log.println("general options:");
        Log.println("--help    | -h    usage message");
        Log.println("--version | -v    version number and copyright");
        Log.println("--burn    | -b    this command will burn image to the flash according to the partition table xmlPath.");
        Log.println("                  first of all, you need to configure the burn.config file.");
        Log.println("--burnboot| -bb   This command is used to burn fastboot.");
        Log.println("--nandimg | -n    the commands is used to create nand image.");
        Log.println("--emmcimg | -e    the commands is used to create emmc image.");
    }

    private static void printVersion() {

        // VERSION is appended directly to the version message, followed by the reserved-rights
        // message.
        Log.println(Messages.MESSAGE_HIBURN_VERSION_NAME + VERSION);
        Log.println(Messages.MESSAGE_HIBURN_RESERVED);
    }

    /**
     * print burn xml
     */
    private static void printBurnByXml() {
        Log.println("hiburn.jar" + " --burn [-x xmlPath] [-p programmerPath]");
        Log.println(Messages.MESSAGE_HIBURN_BURN_BY_XML);
        Log.println(Messages.MESSAGE_HIBURN_BURN_NOTICE);
    }

    private IFastbootProgressMonitor getProgressMonitor() {
        // Falls back to the shared PROGRESSMONITORCMDLINE constant and caches it, so every handler
        // in a run reports through the same monitor.
        if (progressMonitor == null) {
            progressMonitor = IFastbootProgressMonitor.PROGRESSMONITORCMDLINE;
        }
        return progressMonitor;
    }
}
