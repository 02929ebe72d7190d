/*
 * Runs the command-line entry point: the first argument picks one of six commands (help, version,
 * burn by partition XML, burn boot, make NAND image, make eMMC image), and main dispatches to a
 * static handler for it. For burn, parseExtraParam first reads the -x/-p option pairs into a
 * CmdLineParam, loading the partition list early so a bad XML fails before any device work. Each
 * handler records the command type and chip name in static fields that other code can read, loads
 * preference.config and usually burn.config, builds a burner or packager, and drives it with one
 * lazily created command-line progress monitor.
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
import com.selnelor.fastboot.model.ToolType;
import com.selnelor.fastboot.model.TransferWay;
import com.selnelor.fastboot.model.cmdline.CmdLineParam;
import com.selnelor.fastboot.model.cmdline.CmdType;
import com.selnelor.fastboot.model.cmdline.adapter.BootBurn;
import com.selnelor.fastboot.model.cmdline.adapter.EmmcImg;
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
import com.selnelor.fastboot.utilitily.HiToolUtils;
import com.selnelor.fastboot.utilitily.LibUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.DocumentException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;
import com.selnelor.fastboot.utilitily.SerialHelper;

/**
 * cmd command line.
 *
 */
public class CmdMain {
	/** version number is unified version. */
	private static final String VERSION = "5.2.10";
	/**
	 * Index of the first option name after the command word; options are read as name/value pairs
	 * from here.
	 */
	private static final int EXTRA_START = 1;
	/**
	 * Width of one option pair (name plus value), used both to count pairs and to step through
	 * them.
	 */
	private static final int EXTRA_COUNT = 2;
	/**
	 * Static so the running command can be read through getCurCmdType without a CmdMain instance;
	 * each handler sets it first.
	 */
	private static CmdType curCmdType = null;
	/**
	 * Static chip name of the current run, set by each handler from its own source (burn.config,
	 * the boot-burn parser or the NAND chip argument).
	 */
	private static String chipName = null;
	/**
	 * Created on first use by getProgressMonitor and then reused for the whole run.
	 */
	private IFastbootProgressMonitor progressMonitor;
	
	/**
	 * @param args command options.
	 */
	public static void main(String[] args) {
		// With no arguments only the usage text is printed; nothing is loaded and System.exit is
		// not reached.
		if (args == null || args.length == 0) {
			help();
			return;
		}
		// Set before any parsing so code that checks HiToolUtils knows it runs from the command
		// line.
		HiToolUtils.setCmdLine(true);
		CmdLineParam cmdLineParam = new CmdLineParam();
		CmdMain cmdMain = new CmdMain();			
		// Extra options are parsed before dispatch so a bad -x or -p path prints usage and stops
		// the run; for commands other than burn this step always passes.
		boolean flag = parseExtraParam(args, cmdLineParam);
		if (!flag) {
			help();
			return;
		}
		// This returns false only for a null or unknown command word; a handler that fails on its
		// own still counts as handled, so the run ends in System.exit(0).
		flag = parseFirstParam(args, cmdLineParam, cmdMain);
		if (!flag) {
			help();
			return;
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
	 * Returns true when there is nothing to parse or all pairs are valid, and false after logging
	 * the first bad pair. Example: {"-b","-x","a.xml","-p","p.bin"} gives cnt = (5-1)/2 = 2 and
	 * reads pairs at i = 1 and i = 3; a trailing unpaired word is dropped by the integer division,
	 * and unknown option names are skipped.
	 */
	private static boolean parseExtraParam(String[] args, CmdLineParam cmdLineParam) {
		boolean burn = args[0] == null ? false : args[0].equalsIgnoreCase("--burn")
				|| args[0].equalsIgnoreCase("-b");
		if (!burn) {
			return true;
		}
		
		// args.length is at least 1 here because main returns early on an empty array; with only
		// "-b", cnt is 0 and the burn later falls back to burn.config.
		int cnt = (args.length - 1) / EXTRA_COUNT;
		if (cnt < 1) {
			return true;
		}
		
		// options come in name/value pairs after the command
		for (int i = EXTRA_START; i < EXTRA_START + cnt * EXTRA_COUNT; i += EXTRA_COUNT) {
			String first = args[i];
			String second = args[i + 1];
			if (first == null || second == null) {
				Log.errorln(Messages.MESSAGE_UNEXPECTED_NULL);
				return false;
			}
			
			if (cmdLineParam == null) {
				Log.errorln(Messages.MESSAGE_EXTRA_PARAMETER_EMPTY);
				return false;
			}
			
			if (first.equalsIgnoreCase("-x")) {
				File file = new File(second);
				if (!(file.exists() && file.isFile())) {
					Log.errorln(NLS.bind(Messages.ERROR_CURRENT_XML_PATH_NOT_FOUND, second));
					return false;
				}

				cmdLineParam.setXmlPath(second);
				try {
					// Loading the partition table here means a missing or empty table is reported
					// before the serial library or burn.config are touched.
					PartitionInfo partition = PartitionItem.load(file, true);
					@SuppressWarnings("unchecked")
					List<PartitionItem> partitionLists = partition.getChildren();
					if (partitionLists != null && partitionLists.size() > 0) {
						cmdLineParam.setPartitionList(partitionLists);
					} else {
						Log.errorln(NLS.bind(Messages.ERROR_CURRENT_XML_PATH_NOT_FOUND, file.getAbsolutePath()));
						return false;
					}
				} catch (DocumentException e) {
					Log.errorln(Messages.UanbleParseXml);
					e.printStackTrace();
					return false;
				}

			} else if (first.equalsIgnoreCase("-p")) {
				File file = new File(second);
				if (!(file.exists() && file.isFile())) {
					Log.errorln(NLS.bind(Messages.ERROR_CURRENT_XML_PATH_NOT_FOUND, second));
					return false;
				}
				cmdLineParam.setProgrammerPath(second);
			}

		}
		
		return true;
	}

	/**
	 * The short and long spellings of each command are matched without regard to case, and the
	 * first match wins.
	 */
	private static boolean parseFirstParam(String[] args, CmdLineParam cmdLineParam, CmdMain cmdMain) {
		boolean check = args == null || args .length == 0;
		if (check) {
			return false;
		}
		
		String option = args[0];
		if (option == null) {
			return false;
		}
		
		if (cmdMain.checkCmdType(option, "--help", "-h")) {
			setCurCmdType(CmdType.help);
			help();
		} else if (cmdMain.checkCmdType(option, "--version", "-v")) {
			setCurCmdType(CmdType.version);
			printVersion();
		} else if (cmdMain.checkCmdType(option, "--burn", "-b")) {
			burn(cmdLineParam, cmdMain);
		} else if (cmdMain.checkCmdType(option, "--burnboot", "-bb")) {
			burnBoot(args, cmdMain);
		} else if (cmdMain.checkCmdType(option, "--nandimg", "-n")) {
			makeNandImage(args, cmdMain);
		} else if (cmdMain.checkCmdType(option, "--emmcimg", "-e")) {
			makeEmmcImage(args, cmdMain);
		} else {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Returns true when option equals either the long name or the shortcut, ignoring case; option
	 * must not be null, which parseFirstParam checks first.
	 */
	private boolean checkCmdType(String option, String type, String shortcut) {
		if (!(option.equalsIgnoreCase(type) || option.equalsIgnoreCase(shortcut))) {
			return false;
		}
		
		return true;
	}
	
	private static void makeNandImage(String[] args, CmdMain cmdMain) {
		setCurCmdType(CmdType.nandimg);
		// the chip (args[1]) is set before parsing, as the page/ECC options it lists depend on it
		setChipName(NandImg.convertChipName(args.length > 1 ? args[1] : null));
		// NandImg reads the rest of args itself; on a parse failure this handler returns and the
		// run still exits 0.
		NandImg nandImg = new NandImg(args);
		boolean parseResult = nandImg.parseAllParameter();
		if (!parseResult) {
			return;
		}
		NandIPCommon nandIp = nandImg.getNandIp();
		String inputFile = nandImg.getInputFile();
		boolean isFastboot = nandImg.isFastboot();
		FlashOption flashOption = nandImg.getFlashOption();
		FileSystem fileSystem = nandImg.getFileSystem();
		boolean isSelectRandom = nandImg.isRandomizer();
		int blockSize = nandImg.getBlock();
		// single partition: fastboot starts at 0, other images at 1
		PartitionItem item = new PartitionItem();
		item.setChecked(true);
		item.setFlashType(FlashType.nand);
		item.setFileSystem(fileSystem);
		item.setFile(new File(inputFile));
		// Example: a fastboot image gets start 0; a root file system image gets start 1.
		if (isFastboot) {
			item.setStart(0l);
		} else {
			item.setStart(1l);
		}
		// load preference config.
		PreferenceConfig preferenceConfig = new PreferenceConfig();
		if (!preferenceConfig.isLoadResult()) {
			Log.errorln(NLS.bind(Messages.MESSAGE_FAILED_To_LOAD_FILE, "preference.config"));
			return;
		}
		List<PartitionItem> partitions = new ArrayList<PartitionItem>();
		partitions.add(item);
		CmdMonitor cmdMonitor = new CmdMonitor();
		IFastbootProgressMonitor monitor = cmdMain.getProgressMonitor();
		// The image is written next to the input, e.g. input /img/rootfs.bin gives output dir
		// /img.
		String outputDir = new File(inputFile).getAbsoluteFile().getParent();
		try {
			nandIp.make(outputDir, flashOption, partitions, blockSize, 
					isSelectRandom, monitor, cmdMonitor);
		} catch (ArrayIndexOutOfBoundsException e) {
			Log.errorln("Throws ArrayIndexOutOfBoundsException exception.");
		}
	}
	
	private static void burn(CmdLineParam cmdLineParam, CmdMain cmdMain) {
		setCurCmdType(CmdType.burn);
		// The serial library is loaded before any config, so a missing native library stops the
		// burn before burn.config is read.
		if (!LibUtils.loadRxtxSerialDLL()) {
			Log.errorln(Messages.CMD_FAILED_LOAD_RXTX);
			return;
		}
		
		// A null xml path here makes BurnConfig use its own configured path; loadBurnConfig also
		// fills the static BurnConfig state read below.
		BurnContext burnContext = loadBurnConfig(cmdLineParam.getXmlPath());
		if (burnContext == null) {
			Log.errorln(NLS.bind(Messages.MESSAGE_FAILED_To_LOAD_FILE, "burn.config"));
			return;
		}
		
		PreferenceConfig preferenceConfig = new PreferenceConfig();
		if (!preferenceConfig.isLoadResult()) {
			Log.errorln(NLS.bind(Messages.MESSAGE_FAILED_To_LOAD_FILE, "preference.config"));
			return;
		}
		
		// Read after loadBurnConfig, because the chip name comes from the static BurnConfig state
		// it loaded.
		setChipName(BurnConfig.getChipName());
		List<PartitionItem> partitionList = getPartitionList(cmdLineParam);
		if (partitionList == null) {
			return;
		}

		String programmerPath = cmdLineParam.getProgrammerPath();
		File programmerFile = null;
		if (programmerPath != null) {
			programmerFile = new File(programmerPath);
		}
		// The programmer file stays null when -p was not given, in which case the burner keeps its
		// own programmer setting.
		cmdMain.burnByXML(partitionList, burnContext, programmerFile, ToolType.Cmdline);
	}
	
	/* if no xml path was given on the command line, load the partitions
	 * from the xml path in burn.config, else use the already parsed ones.
	 */
	private static List<PartitionItem> getPartitionList(
			CmdLineParam cmdLineParam) {
		List<PartitionItem> partitionList = null;
		String xmlPath = cmdLineParam.getXmlPath();
		// When -x was given, its path is also written into BurnConfig so later readers of
		// BurnConfig.getXmlPath see the same file whose partitions were parsed.
		if (xmlPath != null) {
			BurnConfig.setXmlPath(cmdLineParam.getXmlPath());
			partitionList = cmdLineParam.getPartitionList();
			if (partitionList == null) {
				Log.errorln(NLS.bind(Messages.MESSAGE_FAILED_To_LOAD_FILE, xmlPath));
				return null;
			}
		} else {
			xmlPath = BurnConfig.getXmlPath();
			partitionList = loadPartitionList(cmdLineParam, xmlPath);
			if (partitionList == null) {
				return null;
			}
		}
		
		return partitionList;
	}
	
	private static void burnBoot(String[] args, CmdMain cmdMain) {
		setCurCmdType(CmdType.burnboot);
		// Number of arguments after the command word, passed so BootBurn parses only those.
		int cnt = args.length - 1;
		if (!LibUtils.loadRxtxSerialDLL()) {
			Log.errorln(Messages.CMD_FAILED_LOAD_RXTX);
			return;
		}
		
		BootBurn bootBurn = new BootBurn();
		// Ports are listed before parsing so BootBurn can check the requested port against the
		// ports present.
		List<String> listSerialPorts = SerialHelper.listSerialPorts();
		bootBurn.setSerialPorts(listSerialPorts);
		boolean parseResult = bootBurn.parseAllParameter(args, cnt);
		if (!parseResult) {
			return;
		}
		
		setChipName(bootBurn.getChipName());
		
		PreferenceConfig preferenceConfig = new PreferenceConfig();
		if (!preferenceConfig.isLoadResult()) {
			Log.errorln(NLS.bind(Messages.MESSAGE_FAILED_To_LOAD_FILE, "preference.config"));
			return;
		}
		
		// burn.config is loaded with its own xml path; only the board and network settings are
		// used for a boot burn.
		BurnContext burnContext = loadBurnConfig(null);
		if (burnContext == null) {
			Log.errorln(NLS.bind(Messages.MESSAGE_FAILED_To_LOAD_FILE, "burn.config"));
			return;
		}
		LocalConfig localConfig = burnContext.getLocalConfig();
		String comPort = bootBurn.getPort();
		TransferWay mode = bootBurn.getMode();
		// Command-line port and transfer mode override the values loadBurnConfig copied from
		// burn.config, so this must come after that load.
		localConfig.setComPort(comPort);
		burnContext.setTransferWay(mode);
		burnContext.setJtagFrequency(BurnConfig.getBoardConfig().getFrequency());
		FlashType flashType = bootBurn.getFlashType();
		File bootFile = bootBurn.getBootFile();
		File programmer = bootBurn.getProgrammer();
		FastbootBurner fastbootBurner = new FastbootBurner(burnContext, ToolType.Cmdline);
		// Each of programmer, boot file and flash type is applied only when given, leaving the
		// burner's existing values otherwise.
		if (programmer != null) {
			fastbootBurner.setProgrammerFile(programmer.getAbsolutePath());
		}
		if (bootFile != null) {
			fastbootBurner.setFile(bootFile.getAbsolutePath());
		}
		if (flashType != null) {
			fastbootBurner.setFlashType(flashType);
		}
		
		// The burn runs only when the pre-check passes; a cancelled or failed check leaves the
		// device untouched.
		boolean passed = checkStatus(fastbootBurner.checkBeforeBurn());
		if (passed) {
			IFastbootProgressMonitor monitor = cmdMain.getProgressMonitor();
			monitor.getEvent().setBurner(fastbootBurner);
			fastbootBurner.burn(monitor);
		}
	}
	
	private static void makeEmmcImage(String[] args, CmdMain cmdMain) {
		setCurCmdType(CmdType.emmcimg);
		// Count of arguments after the command word, handed to the eMMC parser.
		int count = args.length - 1;
		EmmcImg emmcImg = new EmmcImg();
		boolean parseResult = emmcImg.parseAllParameter(args, count);
		if (!parseResult) {
			return;
		}
		
		setChipName(getChipName());
		
		PreferenceConfig preferenceConfig = new PreferenceConfig();
		if (!preferenceConfig.isLoadResult()) {
			Log.errorln(NLS.bind(Messages.MESSAGE_FAILED_To_LOAD_FILE, "preference.config"));
			return;
		}
		
		List<PartitionItem> partitionList = emmcImg.getPartitionList();
		UnknownDevice device = emmcImg.getDevice();

		String outputPath = emmcImg.getOutputPath();
		// A null device means no image is made and nothing further is logged here.
		if (device != null) {
			BurnContext burnContext = device.getBurnContext();
			EmmcBurner emmcBurner = new EmmcBurner(burnContext, ToolType.Cmdline);
			emmcBurner.setChildren(partitionList);
			
			// Unlike checkStatus, any non-null status stops image creation here, even one that
			// reports OK, and its message is not logged.
			IStatus status = emmcBurner.checkCreateImage();
			if (status != null) {
				return;
			}
			
			IFastbootProgressMonitor monitor = cmdMain.getProgressMonitor();
			monitor.getEvent().setBurner(emmcBurner);
			// The output path is set after the check and just before createImage.
			emmcBurner.setEmmcImgOutPath(outputPath);
			emmcBurner.createImage(monitor);
		}
	}

	/**
	 * Loads the partition table from burn.config's xml path and also stores it in cmdLineParam;
	 * returns null after logging when the file is missing, has no partitions or cannot be parsed.
	 */
	private static List<PartitionItem> loadPartitionList(
			CmdLineParam cmdLineParam, String xmlPath) {
		List<PartitionItem> partitionLists = null;
		
		try {
			File file = new File(xmlPath);
			if (!(file.exists() && file.isFile())) {
				Log.errorln(NLS.bind(Messages.ERROR_CURRENT_XML_PATH_NOT_FOUND, xmlPath));
				return null;
			}
			PartitionInfo partition = PartitionItem.load(file, true);
			partitionLists = partition.getChildren();
			if (partitionLists != null && partitionLists.size() > 0) {
				cmdLineParam.setPartitionList(partitionLists);
			} else {
				Log.errorln(NLS.bind(Messages.MESSAGE_FAILED_To_LOAD_FILE, file.getName()));
				return null;
			}
		} catch (DocumentException e) {
			Log.errorln(Messages.UanbleParseXml);
			e.printStackTrace();
			return null;
		}
		
		return partitionLists;
	}
	
	/**
	 * burn the given partitions with a common burner.
	 * @param partitionList partitions to burn
	 * @param burnContext this is local config.
	 * @param programmerFile optional programmer file
	 * @param toolType tool type of the burner
	 */
	private void burnByXML(List<PartitionItem> partitionList,
			BurnContext burnContext, File programmerFile, ToolType toolType) {
		// A null or empty list logs a parse error instead of burning.
		if (partitionList != null && partitionList.size() > 0) {
			CommonBurner commonBurner = new CommonBurner(burnContext, toolType);
			commonBurner.setChildren(partitionList);
			if (programmerFile != null) {
				commonBurner.setProgrammerFile(programmerFile.getAbsolutePath());
			}
			boolean passed = checkStatus(commonBurner.checkBeforeBurn());
			if (passed) {
				IFastbootProgressMonitor monitor = getProgressMonitor();
				monitor.getEvent().setBurner(commonBurner);
				commonBurner.burn(monitor);
			}
		} else {
			Log.errorln(Messages.UanbleParseXml);
		}
	}
	
    /**
     * Treats null and OK statuses as passing; the shared cancel status fails silently, matched by
     * identity; any other non-OK status fails and logs its message.
     */
    protected static boolean checkStatus(IStatus status) {
		if (status == Status.CANCEL_STATUS) {
			return false;
		}
		boolean valid = status == null || status.isOK();
		if (!valid) {
			Log.errorln(status.getMessage());
		}
		return valid;
	}
	/*
	 * load burn.config file. then update boardConfig.
	 */
	private static BurnContext loadBurnConfig(String XMLPath) {
		// Building BurnConfig loads burn.config into static state, which the getters below read.
		BurnConfig burnConfig = new BurnConfig(XMLPath);
		if (!burnConfig.isLoadResult()) {
			return null;
		}
		
		String deviceName = BurnConfig.getChipName();
		Log.println("The current select chip: " + deviceName);
		
		// The device is built from the chip named in burn.config; an unsupported chip ends the
		// load with null.
		UnknownDevice ud = new UnknownDevice(deviceName, ToolType.Cmdline);
		if (!ud.isValid()) {
			Log.errorln(Messages.FastbootView_Unsupported_Device);
			return null;
		}
		LocalConfig localConfig = ud.getBurnContext().getLocalConfig();
		BoardConfig boardConfig = ud.getBurnContext().getBoardConfig();
		// Copies port, server IP, board network settings, transfer way, JTAG frequency and the
		// USB-to-Ethernet flag from burn.config into the device's own context, which callers then
		// use and may override.
		localConfig.setComPort(BurnConfig.getLocalConfig().getComPort());
		localConfig.setServerIp(BurnConfig.getLocalConfig().getServerIp());
		boardConfig.setIp(BurnConfig.getBoardConfig().getIp());
		boardConfig.setGateway(BurnConfig.getBoardConfig().getGateway());
		boardConfig.setSubnetMask(BurnConfig.getBoardConfig().getSubnetMask());
		boardConfig.setMac(BurnConfig.getBoardConfig().getMac());
		ud.getBurnContext().setTransferWay(BurnConfig.getTransferway());
		ud.getBurnContext().setJtagFrequency(BurnConfig.getBoardConfig().getFrequency());
		ud.getBurnContext().setUsbToEthernet(BurnConfig.isUSBToEthernet());
		return ud.getBurnContext();
	}
	
	/**
	 * Prints each command's example text in turn, then the summary of general options.
	 */
	private static void help() {
		printBurnByXml();
		Log.println("");
		BootBurn.printBurnBootEg();
		Log.println("");
		NandImg.printNandImgEg();
		Log.println(Messages.MESSAGE_HIBURN_NAND_IMG_GET_PAGESIZE_And_BLOCK);
		EmmcImg.printEmmcImgEg();
		Log.println("");
		Log.println("");
		
		// print usage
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
		Log.println(Messages.MESSAGE_HIBURN_VERSION_NAME + VERSION);
		Log.println(Messages.MESSAGE_HIBURN_RESERVED);
	}
	
	private static void printBurnByXml() {
		Log.println("hiburn.jar --burn [-x xmlPath] [-p programmerPath]");
		Log.println(Messages.MESSAGE_HIBURN_BURN_BY_XML);
		Log.println(Messages.MESSAGE_HIBURN_BURN_NOTICE);
	}
	
	/**
	 * Created once per CmdMain and shared by every burner started from this instance, so each
	 * handler's setBurner call points the same monitor at its burner.
	 */
	private IFastbootProgressMonitor getProgressMonitor() {
		if (progressMonitor == null) {
			progressMonitor = IFastbootProgressMonitor.PROGRESSMONITORCMDLINE;
		}
		return progressMonitor;
	}
}
