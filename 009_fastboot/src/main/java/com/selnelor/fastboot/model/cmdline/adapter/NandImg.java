/*
 * Turns the positional arguments of a NAND image command into a chip, flash kind, input file and
 * image settings, and prints usage help when a value is missing or wrong. parseAllParameter calls
 * the parse methods in a fixed order and stops at the first failure. Each parse method reads the
 * argument whose index is the matching ENandImg ordinal. Earlier steps fill state that later steps
 * read: parseChipName sets the device and flash list, parseFlash picks the NAND IP object, burner
 * and option lists, and parsePageAndEcc picks the FlashOption that parseOobSize changes.
 */
package com.selnelor.fastboot.model.cmdline.adapter;

import com.selnelor.fastboot.Messages;
import com.selnelor.fastboot.log.Log;
import com.selnelor.fastboot.model.BurnContext;
import com.selnelor.fastboot.model.FileSystem;
import com.selnelor.fastboot.model.ToolType;
import com.selnelor.fastboot.model.cmdline.ENandImg;
import com.selnelor.fastboot.model.devices.burners.CommonBurner;
import com.selnelor.fastboot.model.devices.unknown.UnknownDevice;
import com.selnelor.fastboot.packagers.nand.FlashOption;
import com.selnelor.fastboot.packagers.nand.ip.NandIPCommon;
import com.selnelor.fastboot.packagers.nand.ip.NandIPV500;
import com.selnelor.fastboot.packagers.nand.ip.NandIPV600;
import com.selnelor.fastboot.packagers.nand.ip.NandIPV610;
import com.selnelor.fastboot.packagers.nand.ip.NandIPV620;
import com.selnelor.fastboot.utilitily.FileUtils;

import java.util.ArrayList;

import org.eclipse.osgi.util.NLS;

public class NandImg extends CommonAdapter {
    private String chipName;
    private String flash;
    private String inputFile;

    /**
     * The ordinals 0 and 1 are the codes typed on the command line; parseFastboot maps 0 to false
     * and 1 to true.
     */
    private static enum EFastboot {
        un_fastboot, fastboot
    }

    /**
     * Ordinals 0, 1 and 2 are the typed codes, mapped by parseFileSystem to FileSystem.none, yaffs
     * and ubiFs.
     */
    private static enum EFileSystem {
        none, yaffs, ubiFs
    }

    /**
     * checkFlash matches these names case-insensitively. parseChipName adds the names of the kinds
     * the device has to flashList.
     */
    private static enum EFlash {
        nand, spinand
    }

    /**
     * Code 0 turns the randomizer off and code 1 turns it on; parseRandomizer rejects any other
     * number.
     */
    private static enum ERandomizer {
        randomizer_disabled, randomizer_enabled
    }

    /**
     * Labels shown as block choices. Entry i pairs with BLOCK_SIZE_NUMS[i], so both arrays must
     * keep the same length and order.
     */
    private static final String[] BLOCK_SIZE_STRS = { "128K", "256K", "512K", "1M", "2M", "4M" };

    /**
     * Returns a copy so callers cannot change the shared table.
     */
    public static String[] getBlockSizeStrs() {
        return BLOCK_SIZE_STRS.clone();
    }

    /**
     * Block sizes in bytes. For example, index 3 gives 1024 * 1024 = 1048576, shown as "1M".
     */
    private static final int[] BLOCK_SIZE_NUMS = { 128 * 1024, 256 * 1024, 512 * 1024, 1024 * 1024, 2 * 1024 * 1024,
            4 * 1024 * 1024 };

    public static int[] getBlockSizeNums() {
        return BLOCK_SIZE_NUMS.clone();
    }

    /**
     * Holds the same values as BLOCK_SIZE_NUMS. It is reached only through getBlockSizeSizesV620,
     * while parseBlock reads BLOCK_SIZE_NUMS.
     */
    private static final int[] BLOCK_SIZE_SIZES_V620 = {128 * 1024, 256 * 1024, 512 * 1024, 1024 * 1024, 2 * 1024 * 1024, 4 * 1024 * 1024};

    public static int[] getBlockSizeSizesV620() {
        return BLOCK_SIZE_SIZES_V620.clone();
    }

    private static final String[] BLOCK_SIZE_STRS_V620 = { "128K", "256K", "512K", "1M", "2M", "4M" };

    public static String[] getBlockSizeStrsV620() {
        return BLOCK_SIZE_STRS_V620.clone();
    }

    private UnknownDevice device;
    private FlashOption flashOption;
    private FileSystem fileSystem;
    private boolean randomizer;
    private boolean fastboot;
    private int block;
    /**
     * Chosen in parseFlash. It is null when the IP version has no matching class, and then
     * parsePageAndEcc and parseBlock stop at once.
     */
    private NandIPCommon nandIp;
    /**
     * Built in parseFlash from the device's BurnContext. It is passed to getAvailableOptions both
     * when optionList is built and when the chosen option is fetched.
     */
    private CommonBurner burnBurner;
    /**
     * Created empty in the constructor and filled by parseChipName. It only shapes the printed
     * flash choices.
     */
    private ArrayList<String> flashList;
    /**
     * Holds one display string per available FlashOption. The position in the list is the number
     * the user types for pagesize/ecctype.
     */
    private ArrayList<String> optionList;
    /**
     * Set by parseFlash to the block labels. Its size bounds the block index accepted by
     * parseBlock.
     */
    private ArrayList<String> blockList;

    private final String[] args;
    /**
     * The highest valid index into args. A check of paramSize >= ordinal guarantees that
     * args[ordinal] exists; for example, ten arguments give paramSize 9, so ordinals up to 9 can
     * be read.
     */
    private final int paramSize;

    /**
     * Copies args so that later changes to the caller's array do not affect parsing.
     */
    public NandImg(String[] args) {
        super();
        this.flashList = new ArrayList<String>();
        this.args = args.clone();
        paramSize = args.length - 1;
    }

    /**
     * The order is required, because each later step reads fields set by an earlier one. If the
     * chip or flash fails, only the example and a hint are printed. Later failures print the full
     * help, which lists the options built so far.
     */
    public boolean parseAllParameter() {
        if (!parseChipName()) {
            printNandImgEg();
            Log.println(Messages.MESSAGE_HIBURN_NAND_IMG_GET_PAGESIZE_And_BLOCK);
            return false;
        } else if (!parseFlash()) {
            printNandImgEg();
            Log.println(Messages.MESSAGE_HIBURN_NAND_IMG_GET_PAGESIZE_And_BLOCK);
            return false;
        } else if (!parseInputFile()) {
            printNandImg();
            return false;
        } else if (!parseFastboot()) {
            printNandImg();
            return false;
        } else if (!parsePageAndEcc()) {
            printNandImg();
            return false;
        } else if (!parseOobSize()) {
            printNandImg();
            return false;
        } else if (!parseFileSystem()) {
            printNandImg();
            return false;
        } else if (!parseRandomizer()) {
            printNandImg();
            return false;
        } else if (!parseBlock()) {
            printNandImg();
            return false;
        }
        return true;
    }

    public boolean parseChipName() {
        if (paramSize >= ENandImg.chipName.ordinal()) {
            // The chip name has not been stored yet; setChipName runs only after every check
            // passes.
            String chipName = args[ENandImg.chipName.ordinal()];
            boolean result = (chipName == null || chipName.isEmpty());
            if (result) {
                Log.errorln(NLS.bind(Messages.CMD_PARAMETER_IsNull, ENandImg.chipName.name()));
                printChipNameOptions();
                return false;
            }

            String upperCaseChipName = convertChipName(chipName);
            UnknownDevice device = new UnknownDevice(upperCaseChipName, ToolType.Cmdline);
            if (!device.isValid()) {
                Log.errorln(Messages.FastbootView_Unsupported_Device);
                printChipNameOptions();
                return false;
            } else if (checkNandSupport(device, device.getNandIPVer())
                    && checkNandSupport(device, device.getSpinandIPVer())) {
                Log.errorln(Messages.NandImage_DoNotSupport);
                return false;
            }

            // A version of -1 means the device has no flash of that kind, so that kind is left out
            // of the printed choices.
            if (device.getNandIPVer() != -1) {
                flashList.add(EFlash.nand.name());
            }

            if (device.getSpinandIPVer() != -1) {
                flashList.add(EFlash.spinand.name());
            }

            setChipName(upperCaseChipName);
            setDevice(device);
            return true;
        }
        Log.errorln(NLS.bind(Messages.CMD_PARAMETER_NotFound, ENandImg.chipName.name()));
        printChipNameOptions();
        return false;
    }

    /**
     * Returns true when the version is none of 500, 600, 610, 611 or 620, so true marks a version
     * with no NAND image support. A version of -1 also gives true.
     */
    public boolean checkNandSupport(UnknownDevice device, int nandIPVer) {
        boolean isSupportNand = (nandIPVer != 500) && (nandIPVer != 600) && (nandIPVer != 610) && (nandIPVer != 611)
                && (nandIPVer != 620);
        return isSupportNand;
    }

    public boolean parseFlash() {
        if (paramSize >= ENandImg.flash.ordinal()) {
            String flashStr = args[ENandImg.flash.ordinal()];
            if (!checkFlash(flashStr)) {
                return false;
            }

            NandIPCommon nandIp = null;
            int nandIPVer = device.getNandIPVer();
            int spinandIPVer = device.getSpinandIPVer();
            boolean isAllSupport = (nandIPVer != -1) && (spinandIPVer != -1);
            // When the device has both kinds, the typed flash value decides which IP version is
            // used. checkFlash has already limited it to nand or spinand in any case.
            if (isAllSupport) {
                if (flashStr.equalsIgnoreCase("Nand")) {
                    nandIp = chooseNandVersion("Nand", nandIPVer);
                } else if (flashStr.equalsIgnoreCase("SPINand")) {
                    nandIp = chooseNandVersion("SPINand", spinandIPVer);
                }
            }

            else if (nandIPVer != -1) {
                nandIp = chooseNandVersion("Nand", nandIPVer);
            } else if (spinandIPVer != -1) {
                nandIp = chooseNandVersion("SPINand", spinandIPVer);
            } else {
                // This branch is reached only when both versions are -1. chooseNandVersion then
                // logs the error and returns null.
                nandIp = chooseNandVersion("Nand", nandIPVer);
            }

            // Stores the flash text as the user typed it; its case is not normalized.
            setFlash(flashStr);
            setNandIp(nandIp);

            // The burner is needed to list the page/ECC options, so a device without a BurnContext
            // fails here.
            BurnContext burnContext = device.getBurnContext();
            if (burnContext != null) {
                burnBurner = new CommonBurner(burnContext, ToolType.Cmdline);
            } else {
                Log.errorln("BurnContext is null!");
                return false;
            }
            // A null nandIp leaves both lists unset; parsePageAndEcc then stops on it.
            if (nandIp != null) {
                optionList = getPageSizeEccType(burnBurner, nandIp);
                blockList = getblockLists(nandIp);
            }
            return true;
        }
        Log.errorln(NLS.bind(Messages.CMD_PARAMETER_NotFound, ENandImg.flash.name()));
        printFlashOptions(flashList);
        return false;
    }

    /**
     * Accepts only a non-empty path that FileUtils.isExists reports as present, and stores it
     * unchanged.
     */
    public boolean parseInputFile() {
        if (paramSize >= ENandImg.inputFile.ordinal()) {
            String inputFile = args[ENandImg.inputFile.ordinal()];
            if (inputFile == null || inputFile.isEmpty()) {
                Log.errorln(NLS.bind(Messages.CMD_PARAMETER_IsNull, ENandImg.inputFile.name()));
                return false;
            } else if (!FileUtils.isExists(inputFile)) {
                Log.errorln(NLS.bind(Messages.CMD_PARAMETER_FilePath_IsNotExist, inputFile));
                return false;
            }
            setInputFile(inputFile);
            return true;
        }
        Log.errorln(NLS.bind(Messages.CMD_PARAMETER_NotFound, ENandImg.inputFile.name()));
        return false;
    }

    public boolean parseFastboot() {
        if (paramSize >= ENandImg.fastboot.ordinal()) {
            String fastbootStr = args[ENandImg.fastboot.ordinal()];
            if (fastbootStr == null || fastbootStr.isEmpty()) {
                Log.errorln(NLS.bind(Messages.CMD_PARAMETER_IsNull, ENandImg.fastboot.name()));
                printFastbootOptions();
                return false;
            }
            int fastboot;
            try {
                // Only 0 and 1 are accepted. For example, "2" fails through the range branch and
                // "yes" fails through the NumberFormatException branch, and both print the same
                // message.
                fastboot = Integer.parseInt(fastbootStr);
                if (fastboot == EFastboot.un_fastboot.ordinal()) {
                    setFastboot(false);
                    return true;
                } else if (fastboot == EFastboot.fastboot.ordinal()) {
                    setFastboot(true);
                    return true;
                }
                Log.errorln(NLS.bind(Messages.CMD_PARAMETER_Invalid, ENandImg.fastboot.name()));
                printFastbootOptions();
                return false;
            } catch (NumberFormatException e) {
                Log.errorln(NLS.bind(Messages.CMD_PARAMETER_Invalid, ENandImg.fastboot.name()));
                printFastbootOptions();
                return false;
            }
        }
        Log.errorln(NLS.bind(Messages.CMD_PARAMETER_NotFound, ENandImg.fastboot.name()));
        printFastbootOptions();
        return false;
    }

    /**
     * Picks a FlashOption by its index in optionList. It must run after parseFlash, which sets
     * nandIp, burnBurner and optionList.
     */
    public boolean parsePageAndEcc() {
        if (nandIp == null) {
            Log.errorln(NLS.bind(Messages.CMD_PARAMETER_Invalid, ENandImg.flash.name()));
            return false;
        }
        if (paramSize >= ENandImg.pageSizeEccType.ordinal()) {
            String pageSizeEccTypeStr = args[ENandImg.pageSizeEccType.ordinal()];
            if (pageSizeEccTypeStr == null || pageSizeEccTypeStr.isEmpty()) {
                Log.errorln(NLS.bind(Messages.CMD_PARAMETER_IsNull, ENandImg.pageSizeEccType.name()));
                printPageEccOptions(optionList);
                return false;
            }

            int pageSizeEccType = 0;
            try {
                pageSizeEccType = Integer.parseInt(pageSizeEccTypeStr);
            } catch (NumberFormatException e) {
                Log.errorln(NLS.bind(Messages.CMD_PARAMETER_Invalid, ENandImg.pageSizeEccType.name()));
                return false;
            }
            // The index must lie within optionList. For example, with four options, 0 to 3 pass
            // and 4 or -1 are rejected.
            if (!checkPageSizeEccType(optionList, pageSizeEccType)) {
                printPageEccOptions(optionList);
                return false;
            }
            // Fetches the options again and uses the same index. This depends on
            // getAvailableOptions returning them in the same order as when parseFlash built
            // optionList.
            FlashOption[] options = nandIp.getAvailableOptions(burnBurner);
            FlashOption flashOption = options[pageSizeEccType];

            setFlashOption(flashOption);
            setOptionList(optionList);
            return true;
        }
        Log.errorln(NLS.bind(Messages.CMD_PARAMETER_NotFound, ENandImg.pageSizeEccType.name()));
        printPageEccOptions(optionList);
        return false;
    }

    /**
     * Accepts any integer, with no range check. The value is written into the FlashOption picked
     * by parsePageAndEcc, so this must run after it.
     */
    public boolean parseOobSize() {
        if (paramSize >= ENandImg.oobsize.ordinal()) {
            String oobsizeStr = args[ENandImg.oobsize.ordinal()];
            if (oobsizeStr == null || oobsizeStr.isEmpty()) {
                Log.errorln(NLS.bind(Messages.CMD_PARAMETER_IsNull, ENandImg.oobsize.name()));
                return false;
            }
            int oobSize;
            try {
                oobSize = Integer.parseInt(oobsizeStr);
            } catch (NumberFormatException e) {
                Log.errorln(NLS.bind(Messages.CMD_PARAMETER_Invalid, ENandImg.oobsize.name()));
                return false;
            }
            FlashOption flashOption = getFlashOption();
            flashOption.setOOBSize(oobSize);
            return true;
        }
        Log.errorln(NLS.bind(Messages.CMD_PARAMETER_NotFound, ENandImg.oobsize.name()));
        return false;
    }

    /**
     * The typed number is compared with the EFileSystem ordinals. For example, "2" selects
     * FileSystem.ubiFs, and "3" prints the invalid message and the choices.
     */
    public boolean parseFileSystem() {
        if (paramSize >= ENandImg.fileSystem.ordinal()) {
            String fileSystemStr = args[ENandImg.fileSystem.ordinal()];
            if (fileSystemStr == null || fileSystemStr.isEmpty()) {
                Log.errorln(NLS.bind(Messages.CMD_PARAMETER_IsNull, ENandImg.fileSystem.name()));
                printFileSystemOptions();
                return false;
            }
            int fileSystem;
            try {
                fileSystem = Integer.parseInt(fileSystemStr);
                if (fileSystem == EFileSystem.none.ordinal()) {
                    setFileSystem(FileSystem.none);
                    return true;
                } else if (fileSystem == EFileSystem.yaffs.ordinal()) {
                    setFileSystem(FileSystem.yaffs);
                    return true;
                } else if (fileSystem == EFileSystem.ubiFs.ordinal()) {
                    setFileSystem(FileSystem.ubiFs);
                    return true;
                }
                Log.errorln(NLS.bind(Messages.CMD_PARAMETER_Invalid, ENandImg.fileSystem.name()));
                printFileSystemOptions();
                return false;
            } catch (NumberFormatException e) {
                Log.errorln(NLS.bind(Messages.CMD_PARAMETER_Invalid, ENandImg.fileSystem.name()));
                printFileSystemOptions();
                return false;
            }
        }
        Log.errorln(NLS.bind(Messages.CMD_PARAMETER_NotFound, ENandImg.fileSystem.name()));
        printFileSystemOptions();
        return false;
    }

    /**
     * Unlike parseFastboot, a non-numeric value fails inside the catch block, while an
     * out-of-range number fails after it; both print the randomizer choices.
     */
    public boolean parseRandomizer() {
        if (paramSize >= ENandImg.randomizer.ordinal()) {
            String randomizerStr = args[ENandImg.randomizer.ordinal()];
            if (randomizerStr == null || randomizerStr.isEmpty()) {
                Log.errorln(NLS.bind(Messages.CMD_PARAMETER_IsNull, ENandImg.randomizer.name()));
                printRandomizerOptions();
                return false;
            }
            int randomizer;
            try {
                randomizer = Integer.parseInt(randomizerStr);
            } catch (NumberFormatException e) {
                Log.errorln(NLS.bind(Messages.CMD_PARAMETER_Invalid, ENandImg.randomizer.name()));
                printRandomizerOptions();
                return false;
            }
            if (randomizer == ERandomizer.randomizer_disabled.ordinal()) {
                setRandomizer(false);
                return true;
            } else if (randomizer == ERandomizer.randomizer_enabled.ordinal()) {
                setRandomizer(true);
                return true;
            }
            Log.errorln(NLS.bind(Messages.CMD_PARAMETER_Invalid, ENandImg.randomizer.name()));
            printRandomizerOptions();
            return false;
        }
        Log.errorln(NLS.bind(Messages.CMD_PARAMETER_NotFound, ENandImg.randomizer.name()));
        printRandomizerOptions();
        return false;
    }

    /**
     * Turns a block index into a byte count. The nandIp check comes first because blockList is
     * built only when parseFlash found an IP.
     */
    public boolean parseBlock() {
        if (nandIp == null) {
            Log.errorln(NLS.bind(Messages.CMD_PARAMETER_Invalid, ENandImg.flash.name()));
            return false;
        }
        if (paramSize >= ENandImg.block.ordinal()) {
            String blockStr = args[ENandImg.block.ordinal()];
            if (blockStr == null || blockStr.isEmpty()) {
                Log.errorln(NLS.bind(Messages.CMD_PARAMETER_IsNull, ENandImg.block.name()));
                printBlockOptions(blockList);
                return false;
            }
            try {
                int block = Integer.parseInt(blockStr);
                // With the six labels, the valid indexes are 0 to 5, so "6" is rejected.
                if (block < 0 || block > blockList.size() - 1) {
                    Log.errorln(NLS.bind(Messages.CMD_PARAMETER_Invalid, ENandImg.block.name()));
                    printBlockOptions(blockList);
                    return false;
                }
                // The stored value is the byte count from BLOCK_SIZE_NUMS, not the label. For
                // example, "2" stores 524288.
                setBlock(BLOCK_SIZE_NUMS[block]);
                setBlockList(blockList);
            } catch (NumberFormatException e) {
                Log.errorln(NLS.bind(Messages.CMD_PARAMETER_Invalid, ENandImg.block.name()));
                printBlockOptions(blockList);
                return false;
            }
            return true;
        }
        Log.errorln(NLS.bind(Messages.CMD_PARAMETER_NotFound, ENandImg.block.name()));
        printBlockOptions(blockList);
        return false;
    }

    /**
     * Maps versions 500, 600, 610 and 620 to their IP classes. Any other version logs the
     * unsupported message and returns null.
     */
    private NandIPCommon chooseNandVersion(String typeIp, int nandIPVer) {
        NandIPCommon nandSet = null;
        if (nandIPVer == 500) {
            nandSet = new NandIPV500();
        } else if (nandIPVer == 600) {
            nandSet = new NandIPV600();
        } else if (nandIPVer == 610) {
            nandSet = new NandIPV610();
        } else if (nandIPVer == 620) {
            nandSet = new NandIPV620();
        } else {
            Log.errorln(Messages.NandImage_DoNotSupport);
        }
       
        if (nandSet!=null) {
            // Tells the IP object whether it serves "Nand" or "SPINand"; parseFlash passes exactly
            // these two strings.
            nandSet.setCurSelectedNandWay(typeIp);
        }
        return nandSet;
    }

    /**
     * Builds one string per FlashOption from toString and keeps the order of the array, so that
     * index i here matches options[i] in parsePageAndEcc.
     */
    private ArrayList<String> getPageSizeEccType(CommonBurner burnBurner, NandIPCommon nandIp) {
        ArrayList<String> optionList = new ArrayList<String>();
        FlashOption[] options = nandIp.getAvailableOptions(burnBurner);
        for (FlashOption flashOption : options) {
            optionList.add(flashOption.toString());
        }
        return optionList;
    }

    /**
     * Returns all six labels whatever the IP version is, or an empty list when no IP was chosen.
     */
    private ArrayList<String> getblockLists(NandIPCommon nandIp) {
        ArrayList<String> blockList = new ArrayList<String>();
        if (nandIp == null) {
            return blockList;
        }
        for (int i = 0; i < BLOCK_SIZE_STRS.length; i++) {
            blockList.add(BLOCK_SIZE_STRS[i]);
        }
        return blockList;
    }

    /**
     * A null list returns false without logging; the caller then prints the options, which logs a
     * hint.
     */
    private boolean checkPageSizeEccType(ArrayList<String> optionLists, int pageSizeEccType) {
        if (optionLists == null)
            return false;

        if (pageSizeEccType < 0 || pageSizeEccType > (optionLists.size() - 1)) {
            Log.errorln(NLS.bind(Messages.CMD_PARAMETER_Invalid, ENandImg.pageSizeEccType.name()));
            return false;
        }
        return true;
    }

    /**
     * Accepts either EFlash name, whether or not the device has that kind. Which kind is actually
     * used is decided in parseFlash.
     */
    private boolean checkFlash(String flashStr) {
        boolean result = (flashStr == null || flashStr.isEmpty());
        if (result) {
            Log.errorln(NLS.bind(Messages.CMD_PARAMETER_IsNull, ENandImg.flash.name()));
            printFlashOptions(flashList);
            return false;
        }
        for (EFlash eFlash : EFlash.values()) {
            if (eFlash.name().equalsIgnoreCase(flashStr)) {
                return true;
            }
        }
        Log.errorln(NLS.bind(Messages.CMD_PARAMETER_Invalid, ENandImg.flash.name()));
        printFlashOptions(flashList);
        return false;
    }

    /**
     * optionList and blockList may still be null if parseFlash has not run or found no IP; the
     * print helpers then log a hint instead of choices.
     */
    public void printNandImg() {
        printNandImgEg();
        printChipNameOptions();
        printFlashOptions(flashList);
        printInputFileOption();
        printFastbootOptions();
        printPageEccOptions(optionList);
        printOobSizeOption();
        printFileSystemOptions();
        printRandomizerOptions();
        printBlockOptions(blockList);
    }

    /**
     * This method is static, so it can print the usage before any parsing. The sample row gives
     * one value per header column, in the same order as the parse steps.
     */
    public static void printNandImgEg() {
        Log.println(
                "hiburn.jar --nandimg  <chipName>  <flash> <inputFile>  <fastboot> <pagesize/ecctype> <oobsize> <fileSystem> <randomizer> <block>");
        Log.println(
                "hiburn.jar --nandimg  hi3798cv200   nand  In_2k4b.yaffs     0              0             64          1            0         0   ");
    }

    /**
     * When no kinds are known yet, it prints nand as the default and logs a hint.
     */
    private void printFlashOptions(ArrayList<String> flashList) {
        Log.println("Flash:");
        if (flashList == null || flashList.size() <= 0) {
            Log.println(EFlash.nand.name());
            Log.errorln(Messages.MESSAGE_HIBURN_NAND_IMG_GET_FLASH);
            return;
        }
        for (String flash : flashList) {
            Log.println(flash);
        }
    }

    private void printInputFileOption() {
        Log.println("Input file:");
    }

    /**
     * Prints each index next to its label. Null entries are skipped, but the indexes still match
     * the numbers that parsePageAndEcc accepts.
     */
    private void printPageEccOptions(ArrayList<String> optionList) {
        Log.println("PageSize/EccType:");
        if (optionList == null || optionList.size() <= 0) {
            Log.errorln(Messages.MESSAGE_HIBURN_NAND_IMG_GET_PAGESIZE_And_BLOCK);
            return;
        }
        for (int i = 0; i < optionList.size(); i++) {
            String option = optionList.get(i);
            if (option != null) {
                Log.println(i + "    " + option);
            }
        }
    }

    private void printOobSizeOption() {
        Log.println("Chip OOB size:");
    }

    /**
     * The number printed for each entry is the code that parseFileSystem accepts.
     */
    private void printFileSystemOptions() {
        Log.println("FileSystem:");
        for (EFileSystem eFileSystem : EFileSystem.values()) {
            Log.println(eFileSystem.ordinal() + "    " + eFileSystem.name());
        }
    }

    /**
     * The numbers printed here are the only ones parseRandomizer accepts.
     */
    private void printRandomizerOptions() {
        Log.println("Randomizer:");
        for (ERandomizer eRandomizer : ERandomizer.values()) {
            Log.println(eRandomizer.ordinal() + "    " + eRandomizer.name());
        }
    }

    /**
     * The numbers printed here are the only ones parseFastboot accepts.
     */
    private void printFastbootOptions() {
        Log.println("Fastboot:");
        for (EFastboot eFastboot : EFastboot.values()) {
            Log.println(eFastboot.ordinal() + "    " + eFastboot.name());
        }
    }

    /**
     * Prints each index next to its label. These indexes are the values that parseBlock maps into
     * BLOCK_SIZE_NUMS.
     */
    private void printBlockOptions(ArrayList<String> blockLists) {
        Log.println("block:");
        if (blockLists == null || blockLists.size() <= 0) {
            Log.errorln(Messages.MESSAGE_HIBURN_NAND_IMG_GET_PAGESIZE_And_BLOCK);
            return;
        }
        for (int i = 0; i < blockLists.size(); i++) {
            String block = blockLists.get(i);
            if (block != null) {
                Log.println(i + "    " + block);
            }
        }
    }

    public String getChipName() {
        return chipName;
    }

    public void setChipName(String chipName) {
        this.chipName = chipName;
    }

    public String getFlash() {
        return flash;
    }

    public void setFlash(String flash) {
        this.flash = flash;
    }

    public String getInputFile() {
        return inputFile;
    }

    public void setInputFile(String inputFile) {
        this.inputFile = inputFile;
    }

    /**
     * Returns the option picked from the IP's available options, with the OOB size set by
     * parseOobSize.
     */
    public FlashOption getFlashOption() {
        return flashOption;
    }

    public void setFlashOption(FlashOption flashOption) {
        this.flashOption = flashOption;
    }

    public FileSystem getFileSystem() {
        return fileSystem;
    }

    public void setFileSystem(FileSystem fileSystem) {
        this.fileSystem = fileSystem;
    }

    public boolean isRandomizer() {
        return randomizer;
    }

    public void setRandomizer(boolean randomizer) {
        this.randomizer = randomizer;
    }

    public NandIPCommon getNandIp() {
        return nandIp;
    }

    public void setNandIp(NandIPCommon nandIp) {
        this.nandIp = nandIp;
    }

    /**
     * Returns a byte count from BLOCK_SIZE_NUMS, not the typed index.
     */
    public int getBlock() {
        return block;
    }

    public void setBlock(int block) {
        this.block = block;
    }

    public ArrayList<String> getOptionList() {
        return optionList;
    }

    /**
     * parsePageAndEcc checks the typed index against this list, so replacing it changes which
     * indexes are accepted.
     */
    public void setOptionList(ArrayList<String> optionList) {
        this.optionList = optionList;
    }

    public ArrayList<String> getBlockList() {
        return blockList;
    }

    public void setBlockList(ArrayList<String> blockList) {
        this.blockList = blockList;
    }

    public UnknownDevice getDevice() {
        return device;
    }

    public void setDevice(UnknownDevice device) {
        this.device = device;
    }

    public ArrayList<String> getFlashList() {
        return flashList;
    }

    /**
     * Replaces the list that parseChipName appends to and that the flash help prints.
     */
    public void setFlashList(ArrayList<String> flashList) {
        this.flashList = flashList;
    }

    public boolean isFastboot() {
        return fastboot;
    }

    public void setFastboot(boolean fastboot) {
        this.fastboot = fastboot;
    }

}
