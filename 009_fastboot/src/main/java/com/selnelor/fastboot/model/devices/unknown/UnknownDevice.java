/*
 * Builds a chip description from an AES-encrypted .chip file under Resources/Common/ChipProperties
 * and exposes it through IDeviceSetting. The constructor finds the file, decrypts it, parses its
 * key=value lines into a UDProperties, then derives a BurnContext, capability flags, flash IP
 * versions and four setting objects from those properties. The Composite tool uses the given name
 * as the file name, while other tools first look up the type value of the chip's HiBurn entry in
 * Profile.hitool. The device counts as valid only when the file exists and all four setting
 * builders return non-null. A separate static method reads only the LIGHTDEBUG key into a
 * class-wide flag.
 */
package com.selnelor.fastboot.model.devices.unknown;

import com.selnelor.fastboot.model.BurnContext;
import com.selnelor.fastboot.model.PlatformType;
import com.selnelor.fastboot.model.ToolType;
import com.selnelor.fastboot.model.define.IFastbootProgressMonitor;
import com.selnelor.fastboot.model.devices.IBurnerContext;
import com.selnelor.fastboot.model.devices.IDeviceSetting;
import com.selnelor.fastboot.model.devices.IFileSystemSetting;
import com.selnelor.fastboot.model.devices.IFlashSetting;
import com.selnelor.fastboot.model.devices.IFrameSetting;
import com.selnelor.fastboot.utilitily.AESUtils;
import com.selnelor.fastboot.utilitily.FileUtils;
import com.selnelor.fastboot.utilitily.HiToolUtils;
import com.obvelin.selnelor.platform.api.chips.Chip;
import com.obvelin.selnelor.platform.api.chips.Tool;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * Most boolean flags below follow one rule: a flag is true only when its key's integer value
 * equals EXIST, and a missing key or any other value gives false.
 */
public class UnknownDevice implements IDeviceSetting {
    /**
     * For example, NandEmpty=1 sets isSupportNandEmpty, while NandEmpty=2 or no NandEmpty entry
     * leaves it false.
     */
    public static final int EXIST = 1;
    private static final String DEVICE_SETTING_FOLDER = "Resources/Common/ChipProperties/";

    /**
     * Passed to AESUtils.decrypt for every .chip file read here, both in loadChipProperties and in
     * loadLightDebug.
     */
    public static final String AES_KEY = "<AES_KEY_PLACEHOLDER>";

    /**
     * Static, so the most recent loadLightDebug call decides the value seen by every instance; the
     * constructor never sets it.
     */
    private static boolean isOpenLightDebug = false;
    private BurnContext burnContext;
    private IFrameSetting frameSetting;
    private IBurnerContext burnerContext;
    private IFlashSetting flashSetting;
    private IFileSystemSetting fileSystemSetting;
    private String name;
    /**
     * Stays null when the .chip file is missing, because loadChipProperties returns before
     * creating it.
     */
    private UDProperties properties;
    /**
     * False when the file is missing; otherwise true only if all four setting objects were built.
     */
    private boolean isValid;
    /**
     * Not read from the file; it is 0 until setEmmcType is called.
     */
    private int emmcType;
    /**
     * This and the next two fields hold the raw integers of NANDBURN, SPINANDBURN and EMMCBURN, or
     * -1 when a key is absent.
     */
    private int nandIPVer;
    private int spinandIPVer;
    private int emmcWriteCommand;
    private boolean isSupportUsb2eth;
    private boolean isSupportJTAGAndUsb2eth;
    private boolean isSupportTFTPWin;
    /**
     * Negative flag: true means NOTSUPPORTNET=1, so it reads the opposite way from the isSupport
     * flags.
     */
    private boolean isNotSupportNet;
    private boolean isSupportUart2Compress;
    private boolean isSupportUsb2I2c;
    private boolean isSupportBurnByLibBootrom;
    private boolean isSupportDebugDDrTraining;
    /**
     * Raw string from the file, or null when the key is absent.
     */
    private String nandPinSaveMode;
    private String spiNandPinSaveMode;
    private String nandAlignmentType;
    private boolean isSupportNandEmpty;
    private boolean isSupportSPINandEmpty;
    private boolean isSupportDDrTrainingDelay;
    private boolean isSupportI2CBootrom;
    private boolean isSupportUSBBootrom;
    private boolean isSupportUSBNonNude;
    private boolean isSupportNETNonNude;
    private boolean isSupportJTAGAndNet;
    private boolean isSupportJTAGAndSerial;
    private boolean isSupportJTAG;
    private boolean isSupportCommonPartition;
    private boolean isSupportUfs;

    /**
     * All loading happens in loadChipProperties; check isValid afterwards, because a missing or
     * incomplete file leaves several getters returning null instead of throwing.
     */
    public UnknownDevice(String name, ToolType toolType) {
        this.name = name;
        loadChipProperties(toolType);
    }

    /**
     * Maps a chip name to the type value of its HiBurn tool in Profile.hitool, falling back to the
     * name itself; chip names match ignoring case. For a param "type=X" the split gives ["type",
     * "X"] and "X" is returned. A null param returns the name at once, while a param not of the
     * form key=value moves on to the next tool.
     */
    public String getChipName(String name) {
        // Profile.hitool is read on every call; a null list means no chip data, so the name is
        // returned unchanged.
        ArrayList<Chip> chipArrayList = HiToolUtils.getChip(FileUtils.toAbsolutePath(DEVICE_SETTING_FOLDER + "Profile.hitool"));
        if (chipArrayList == null) {
            return name;
        }
        for (Chip chip : chipArrayList) {
            if (name.equalsIgnoreCase(chip.getName())) {
                ArrayList<Tool> toolList = chip.getToolList();
                // A matching chip without tools is skipped, and the search continues with later
                // chips.
                if (toolList == null) {
                    continue;
                }
                for (Tool tool : toolList) {
                    if ("HiBurn".equals(tool.getId())) {
                        String param = tool.getParam();
                        if (param == null) {
                            return name;
                        }
                        String[] keyvalue = param.split("=");
                        // A param such as a=b=c splits into three parts and is passed over.
                        if (keyvalue.length != 2) {
                            continue;
                        }
                        if ("type".equalsIgnoreCase(keyvalue[0].trim())) {
                            return keyvalue[1];
                        }
                    }
                }
            }
        }
        return name;
    }

    /**
     * Order matters: properties must be parsed before the load steps run, and burnContext must
     * exist before loadCaOrFlash sets its platform type.
     */
    private void loadChipProperties(ToolType toolType) {
        String propertiesFile = null;
        String filePath = null;
        // Composite resolves the path with the single-argument toAbsolutePath; other tools
        // translate the name through Profile.hitool and pass toolType to path resolution.
        if (toolType == ToolType.Composite) {
            propertiesFile = DEVICE_SETTING_FOLDER + name + ".chip";
            filePath = FileUtils.toAbsolutePath(propertiesFile);
            //添加调试信息
            IFastbootProgressMonitor signal = IFastbootProgressMonitor.PROGRESSMONITORCOMPOSITE;
            // Echoes the resolved path to the Composite progress monitor, which helps when the
            // file turns out to be missing.
            signal.println("chip Name filePath : " + filePath + "\n");
        } else {
            String resultName = getChipName(name);
            //根据hitool文件中type项确定chipfile路径
            propertiesFile = DEVICE_SETTING_FOLDER + resultName + ".chip";
            filePath = FileUtils.toAbsolutePath(propertiesFile, toolType);
        }

        // Returning here leaves properties, burnContext and all four settings null and isValid
        // false.
        if (!FileUtils.isExists(filePath)) {
            isValid = false;
            return;
        }
        properties = new UDProperties();
        byte[] defintionAllByte = AESUtils.decrypt(FileUtils.readAllBytes(filePath), AES_KEY);
        try {
            // Decoded with the JVM's file.encoding property; records are split on \r\n, and tabs
            // are removed anywhere in a line, not just at its ends.
            String defintionAllString = new String(defintionAllByte, System.getProperty("file.encoding"));
            for (String s : defintionAllString.split("\r\n")) {
                String line = s.trim().replace("\t", "");
                // Lines starting with [ are section headers and are skipped, so all keys go into
                // one flat property set.
                if (line.startsWith("[")) {
                    // 配置
                } else {
                    // 配置属性
                    if (line.contains("=")) {
                        String[] ppt = line.split("=");
                        // A line such as Key= splits into a single element and is skipped, so
                        // empty values are never stored.
                        if (ppt.length > 1) {
                            properties.set(ppt[0], ppt[1]);
                        }
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            // After this exception the parsing loop stops but loading goes on, so unset flags fall
            // back to false and IP versions to -1.
            e.printStackTrace();
        }

        // BurnContext keeps a back reference to this device.
        burnContext = new BurnContext(toolType);
        burnContext.setDeviceSetting(this);
        // 判断是否是CA芯片及NAND/SPI-NAND IP版本
        loadCaOrFlash();
        // 相关传输信道判断
        loadTransport();

        // 相关MAKE_IMG命令配置
        loadMakeImg();
        // 调试DDR training判断
        loadDDRTraning();

        // 接口相关信息配置
        loadInterfaceConfig();

        // 初始化有效配置
        frameSetting = UDFrameSetting.build(properties);
        // Receives this device only after every flag above has been set.
        burnerContext = UDBurnerContext.build(properties, this, toolType);
        flashSetting = UDFlashSetting.build(properties);
        fileSystemSetting = UDFileSystemSetting.build(properties);
        // One null builder result marks the whole device invalid, although the other settings stay
        // assigned.
        isValid = frameSetting != null && burnerContext != null && flashSetting != null && fileSystemSetting != null;
    }

    private void loadInterfaceConfig() {
        Integer isSupportCommonPartitionCommand = properties.queryForInteger("CommonPartition");
        // The null check must come first: comparing a null Integer with EXIST would unbox it and
        // throw NullPointerException.
        if (isSupportCommonPartitionCommand == null || isSupportCommonPartitionCommand != EXIST) {
            isSupportCommonPartition = false;
        } else {
            isSupportCommonPartition = true;
        }
    }

    /**
     * Reads two independent flags; for example DebugDDrTraining=1 with no DDrTrainingDelay entry
     * gives true and false.
     */
    private void loadDDRTraning() {
        Integer debugDDrTraining = properties.queryForInteger("DebugDDrTraining");
        if (debugDDrTraining == null || debugDDrTraining != EXIST) {
            isSupportDebugDDrTraining = false;
        } else {
            isSupportDebugDDrTraining = true;
        }

        Integer ddrTrainingDelay = properties.queryForInteger("DDrTrainingDelay");
        if (ddrTrainingDelay == null || ddrTrainingDelay != EXIST) {
            isSupportDDrTrainingDelay = false;
        } else {
            isSupportDDrTrainingDelay = true;
        }
    }

    /**
     * Reads the NAND and SPI-NAND image-making options: two pin save modes, an alignment type and
     * two empty-flash flags.
     */
    private void loadMakeImg() {
        // 获取NAND引脚处理方式
        String nandPinSaveMode = properties.queryForString("NandPinSaveMode");
        if (nandPinSaveMode != null) {
            this.nandPinSaveMode = nandPinSaveMode;
        } else {
            this.nandPinSaveMode = null;
        }

        // 获取SPI-NAND引脚处理方式
        String spiNandPinSaveMode = properties.queryForString("SPINandPinSaveMode");
        if (spiNandPinSaveMode != null) {
            this.spiNandPinSaveMode = spiNandPinSaveMode;
        } else {
            this.spiNandPinSaveMode = null;
        }

        // 获取NAND对齐类型
        String nandAlignmentType = properties.queryForString("NANDAlignmentType");
        // An empty value counts as absent here and is stored as null.
        if (nandAlignmentType == null || nandAlignmentType.isEmpty()) {
            this.nandAlignmentType = null;
        } else {
            this.nandAlignmentType = nandAlignmentType;
        }
        Integer nandEmpty = properties.queryForInteger("NandEmpty");
        if (nandEmpty == null || nandEmpty != EXIST) {
            isSupportNandEmpty = false;
        } else {
            isSupportNandEmpty = true;
        }
        Integer spiNandEmpty = properties.queryForInteger("SPINandEmpty");
        if (spiNandEmpty == null || spiNandEmpty != EXIST) {
            isSupportSPINandEmpty = false;
        } else {
            isSupportSPINandEmpty = true;
        }
    }

    /**
     * Each key is checked on its own; for example USB2ETH=1 together with JTAGANDUSB2ETH=0 sets
     * only isSupportUsb2eth.
     */
    private void loadTransport() {
        Integer transportUsb2eth = properties.queryForInteger("JTAGANDUSB2ETH");
        if (transportUsb2eth == null || transportUsb2eth != EXIST) {
            isSupportJTAGAndUsb2eth = false;
        } else {
            isSupportJTAGAndUsb2eth = true;
        }

        Integer transportUsb2ethCommand = properties.queryForInteger("USB2ETH");
        if (transportUsb2ethCommand == null || transportUsb2ethCommand != EXIST) {
            isSupportUsb2eth = false;
        } else {
            isSupportUsb2eth = true;
        }
        Integer transportTFTPWinCommand = properties.queryForInteger("TFTPWIN");
        if (transportTFTPWinCommand == null || transportTFTPWinCommand != EXIST) {
            isSupportTFTPWin = false;
        } else {
            isSupportTFTPWin = true;
        }
        // This local and the ones that follow share their field's name, hence the this. prefix on
        // each assignment.
        Integer isNotSupportNet = properties.queryForInteger("NOTSUPPORTNET");
        if (isNotSupportNet == null || isNotSupportNet != EXIST) {
            this.isNotSupportNet = false;
        } else {
            this.isNotSupportNet = true;
        }

        Integer isSupportUart2Compress = properties.queryForInteger("UART2COMPRESS");
        if (isSupportUart2Compress == null || isSupportUart2Compress != EXIST) {
            this.isSupportUart2Compress = false;
        } else {
            this.isSupportUart2Compress = true;
        }

        Integer isSupportUsb2I2c = properties.queryForInteger("USB2I2C");
        if (isSupportUsb2I2c == null || isSupportUsb2I2c != EXIST) {
            this.isSupportUsb2I2c = false;
        } else {
            this.isSupportUsb2I2c = true;
        }

        Integer isSupportBurnByLibBootrom = properties.queryForInteger("BurnByLibBootrom");
        if (isSupportBurnByLibBootrom == null || isSupportBurnByLibBootrom != EXIST) {
            this.isSupportBurnByLibBootrom = false;
        } else {
            this.isSupportBurnByLibBootrom = true;
        }
        Integer isSupportI2CBootrom = properties.queryForInteger("I2CBootrom");
        if (isSupportI2CBootrom == null || isSupportI2CBootrom != EXIST) {
            this.isSupportI2CBootrom = false;
        } else {
            this.isSupportI2CBootrom = true;
        }

        Integer isSupportUSBBootrom = properties.queryForInteger("USBBootrom");
        if (isSupportUSBBootrom == null || isSupportUSBBootrom != EXIST) {
            this.isSupportUSBBootrom = false;
        } else {
            this.isSupportUSBBootrom = true;
        }
        Integer isSupportUSBNonNude = properties.queryForInteger("USBNonNude");
        if (isSupportUSBNonNude == null || isSupportUSBNonNude != EXIST) {
            this.isSupportUSBNonNude = false;
        } else {
            this.isSupportUSBNonNude = true;
        }
        Integer isSupportNETNonNude = properties.queryForInteger("NETNonNude");
        if (isSupportNETNonNude == null || isSupportNETNonNude != EXIST) {
            this.isSupportNETNonNude = false;
        } else {
            this.isSupportNETNonNude = true;
        }

        Integer isSupportJTAGAndNet = properties.queryForInteger("JTAGAndNet");
        if (isSupportJTAGAndNet == null || isSupportJTAGAndNet != EXIST) {
            this.isSupportJTAGAndNet = false;
        } else {
            this.isSupportJTAGAndNet = true;
        }
        Integer isSupportJTAGAndSerial = properties.queryForInteger("JTAGAndSerial");
        if (isSupportJTAGAndSerial == null || isSupportJTAGAndSerial != EXIST) {
            this.isSupportJTAGAndSerial = false;
        } else {
            this.isSupportJTAGAndSerial = true;
        }
        Integer isSupportJTAG = properties.queryForInteger("JTAG");
        if (isSupportJTAG == null || isSupportJTAG != EXIST) {
            this.isSupportJTAG = false;
        } else {
            this.isSupportJTAG = true;
        }
        // UFS=1 sets isSupportUfs, which setSupportUfs can later override.
        Integer ufsInt = properties.queryForInteger("UFS");
        if(ufsInt == null || ufsInt != EXIST){
            this.isSupportUfs = false;
        } else {
            this.isSupportUfs = true;
        }
    }

    /**
     * Compares against the literal 1 rather than EXIST; any other CA value leaves the platform
     * type that BurnContext chose for toolType.
     */
    private void loadCaOrFlash() {
        Integer caPlatform = properties.queryForInteger("CA");
        if (caPlatform != null && caPlatform == 1) {
            burnContext.setPlatformType(PlatformType.CA);
        }
        // For example NANDBURN=2 stores 2, and a missing NANDBURN stores -1.
        Integer nandIPVer = properties.queryForInteger("NANDBURN");
        if (nandIPVer != null) {
            this.nandIPVer = nandIPVer;
        } else {
            this.nandIPVer = -1;
        }
        Integer spiNandIPVer = properties.queryForInteger("SPINANDBURN");
        if (spiNandIPVer != null) {
            this.spinandIPVer = spiNandIPVer;
        } else {
            this.spinandIPVer = -1;
        }
        Integer emmcWriteCmd = properties.queryForInteger("EMMCBURN");
        if (emmcWriteCmd != null) {
            this.emmcWriteCommand = emmcWriteCmd;
        } else {
            this.emmcWriteCommand = -1;
        }
    }

    /**
     * Reads only LIGHTDEBUG from the named chip's file, using single-argument path resolution and
     * no Profile.hitool mapping, and parsing lines by the same rules as loadChipProperties. If the
     * file is missing the flag keeps its previous value; otherwise it becomes true only for
     * LIGHTDEBUG=1.
     */
    public static void loadLightDebug(String chipName) {
        String propertiesFile = DEVICE_SETTING_FOLDER + chipName + ".chip";
        // properties file does not exist
        if (!FileUtils.isExists(FileUtils.toAbsolutePath(propertiesFile))) {
            return;
        }
        UDProperties properties1 = new UDProperties();
        byte[] defintionAllByte = AESUtils.decrypt(FileUtils.readAllBytes(FileUtils.toAbsolutePath(propertiesFile)), AES_KEY);
        try {
            String defintionAllString = new String(defintionAllByte, System.getProperty("file.encoding"));
            for (String s : defintionAllString.split("\r\n")) {
                String line = s.trim().replace("\t", "");
                if (line.startsWith("[")) {
                    // 配置
                } else {
                    // 配置属性
                    if (line.contains("=")) {
                        String[] ppt = line.split("=");
                        if (ppt.length > 1) {
                            properties1.set(ppt[0], ppt[1]);
                        }
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // A missing key and any value other than 1 both clear the flag, so a later call can turn
        // it off again.
        Integer isOpenLightDebug = properties1.queryForInteger("LIGHTDEBUG");
        if (isOpenLightDebug != null) {
            if (isOpenLightDebug == 1) {
                UnknownDevice.isOpenLightDebug = true;
            } else {
                UnknownDevice.isOpenLightDebug = false;
            }
        } else {
            UnknownDevice.isOpenLightDebug = false;
        }
    }

    public boolean isValid() {
        return isValid;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public IFrameSetting getFrameSetting() {
        return frameSetting;
    }

    @Override
    public IBurnerContext getBurnerContext() {
        return burnerContext;
    }

    @Override
    public BurnContext getBurnContext() {
        return burnContext;
    }

    @Override
    public IFlashSetting getFlashSetting() {
        return flashSetting;
    }

    @Override
    public IFileSystemSetting getFileSystemSetting() {
        return fileSystemSetting;
    }

    /**
     * Returns null when the chip file was not found.
     */
    public UDProperties getProperties() {
        return properties;
    }

    public int getNandIPVer() {
        return nandIPVer;
    }

    public int getSpinandIPVer() {
        return spinandIPVer;
    }

    /**
     * Returns -1 when EMMCBURN was absent from the file.
     */
    public int getEmmcWriteCmdType() {
        return emmcWriteCommand;
    }

    /**
     * The only way emmcType changes.
     */
    public void setEmmcType(int type) {
        this.emmcType = type;
    }

    public int getEmmcType() {
        return emmcType;
    }

    public static boolean isOpenLightDebug() {
        return isOpenLightDebug;
    }

    public boolean isSupportUsb2eth() {
        return isSupportUsb2eth;
    }

    public boolean isSupportTFTPWin() {
        return isSupportTFTPWin;
    }

    public boolean isSupportUart2Compress() {
        return isSupportUart2Compress;
    }

    public boolean isSupportUsb2I2c() {
        return isSupportUsb2I2c;
    }

    /**
     * Replaces the value read from the file; settings already built from the properties are not
     * rebuilt.
     */
    public void setSupportUsb2I2c(boolean isSupportUsb2I2c) {
        this.isSupportUsb2I2c = isSupportUsb2I2c;
    }

    public boolean isNotSupportNet() {
        return isNotSupportNet;
    }

    public boolean isSupportBurnByLibBootrom() {
        return isSupportBurnByLibBootrom;
    }

    public boolean isSupportDebugDDrTraining() {
        return isSupportDebugDDrTraining;
    }

    public String getNandPinSaveMode() {
        return nandPinSaveMode;
    }

    public String getSpiNandPinSaveMode() {
        return spiNandPinSaveMode;
    }

    public String getNandAlignmentType() {
        return nandAlignmentType;
    }

    public boolean isSupportNandEmpty() {
        return isSupportNandEmpty;
    }

    public boolean isSupportSPINandEmpty() {
        return isSupportSPINandEmpty;
    }

    public boolean isSupportDDrTrainingDelay() {
        return isSupportDDrTrainingDelay;
    }

    public boolean isSupportI2CBootrom() {
        return isSupportI2CBootrom;
    }

    public boolean isSupportUSBBootrom() {
        return isSupportUSBBootrom;
    }

    public boolean isSupportUSBNonNude() {
        return isSupportUSBNonNude;
    }

    public boolean isSupportNETNonNude() {
        return isSupportNETNonNude;
    }

    /**
     * Replaces the NETNonNude value read from the file; nothing else is recomputed.
     */
    public void setSupportNETNonNude(boolean isSupportNETNonNude) {
        this.isSupportNETNonNude = isSupportNETNonNude;
    }

    public boolean isSupportJTAGAndUsb2eth() {
        return isSupportJTAGAndUsb2eth;
    }

    public boolean isSupportJTAGAndSerial() {
        return isSupportJTAGAndSerial;
    }

    public boolean isSupportJTAGAndNet() {
        return isSupportJTAGAndNet;
    }

    public boolean isSupportJTAG() {
        return isSupportJTAG;
    }

    public boolean isSupportCommonPartition() {
        return isSupportCommonPartition;
    }

    public boolean isSupportUfs() {
        return isSupportUfs;
    }

    /**
     * Replaces the UFS value read from the file; nothing else is recomputed.
     */
    public void setSupportUfs(boolean supportUfs) {
        isSupportUfs = supportUfs;
    }

    /**
     * Returns null both when the key is absent and when the file was never loaded, since
     * properties is then null.
     */
    public String queryForString(String propertyType) {
        if (properties != null) {
            return properties.queryForString(propertyType);
        }
        return null;
    }

}
