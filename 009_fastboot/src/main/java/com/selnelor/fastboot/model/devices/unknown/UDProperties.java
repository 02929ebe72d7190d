/*
 * Keeps a chip's configuration as an ordered list of string key/value pairs and answers string and
 * integer lookups for builders such as UDFrameSetting and UDFlashSetting. set adds a pair or
 * overwrites the value of an existing one. The query methods find the pair whose key equals the
 * requested one exactly, case-sensitively, and return null when it is absent.
 */
package com.selnelor.fastboot.model.devices.unknown;

import java.util.ArrayList;

public class UDProperties {
    /**
     * Keys read by UDFrameSetting.init, where ADDRESS1_NOTNUDE is optional and the rest are
     * required.
     */
    public static final String PROPERTY_PRESTEP0 = "PRESTEP0";
    public static final String PROPERTY_PRESTEP1 = "PRESTEP1";
    public static final String PROPERTY_DDRSTEP0 = "DDRSTEP0";
    public static final String PROPERTY_ADDRESS0 = "ADDRESS0";
    public static final String PROPERTY_ADDRESS1 = "ADDRESS1";
    public static final String PROPERTY_ADDRESS1_NOTNUDE = "ADDRESS1_NOTNUDE";
    public static final String PROPERTY_ADDRESS2 = "ADDRESS2";
    public static final String PROPERTY_FILELEN0 = "FILELEN0";
    public static final String PROPERTY_FILELEN1 = "FILELEN1";
    public static final String PROPERTY_STEPLEN0 = "STEPLEN0";
    public static final String PROPERTY_STEPLEN1 = "STEPLEN1";
    public static final String PROPERTY_STARTFRAMETIMEOUT = "STARTFRAMETIMEOUT";
    public static final String PROPERTY_FLASH_EMMC = "EMMC";
    public static final String PROPERTY_BADCHECK = "BADCHECK";
    public static final String PROPERTY_TYPE = "TYPE";
    public static final String PROPERTY_CA = "CA";
    public static final String PROPERTY_FS_EXT = "EXT";
    public static final String PROPERTY_FS_YAFFS = "YAFFS";
    public static final String PROPERTY_FS_SQUASHFS = "SQUASHFS";
    public static final String PROPERTY_FS_UBI = "UBIFS";

    public static final String PROPERTY_FEATURE_NANDBURN = "NANDBURN";
    public static final String PROPERTY_FEATURE_SPINANDBURN = "SPINANDBURN";
    public static final String PROPERTY_FEATURE_EMMCBURN = "EMMCBURN";
    public static final String PROPERTY_ONLYSERIAL = "ONLYSERIAL";
    /**
     * UDFlashSetting drops nand or spi when NOTNAND or NOTSPI is present with a parseable integer
     * value, and adds eeprom only when EEPROM is 1.
     */
    public static final String PROPERTY_FLASH_NOT_NAND = "NOTNAND";
    public static final String PROPERTY_FLASH_NOT_SPI = "NOTSPI";
    public static final String PROPERTY_CHECKSUM = "CHECKSUM";
    public static final String PROPERTY_DDRBURN = "DDRBURN";
    public static final String PROPERTY_FLASH_EEPROM = "EEPROM";

    public static final String PROPERTY_LIGHT_DEBUG = "LIGHTDEBUG";
    public static final String PROPERTY_JTAGANDUSB2ETH = "JTAGANDUSB2ETH";
    public static final String PROPERTY_USB2ETH = "USB2ETH";
    public static final String PROPERTY_TFTPWIN = "TFTPWIN";

    public static final String PROPERTY_NOTSUPPORTNET = "NOTSUPPORTNET";
    public static final String PROPERTY_UART2COMPRESS = "UART2COMPRESS";

    public static final String PROPERTY_USB2I2C = "USB2I2C";//侦测端口支持i2c连接
    public static final String PROPERTY_BURN_BY_LIB_BOOTROM = "BurnByLibBootrom";


    public static final String PROPERTY_DEBUG_DDRTRAINING = "DebugDDrTraining";
    public static final String PROPERTY_NAND_PINSAVEMODE = "NandPinSaveMode";
    public static final String PROPERTY_SPI_NAND_PINSAVEMODE = "SPINandPinSaveMode";
    public static final String PROPERTY_NAND_ALIGNMENT_TYPE = "NANDAlignmentType";
    public static final String PROPERTY_NAND_EMPTY = "NandEmpty";
    public static final String PROPERTY_SPI_NAND_EMPTY = "SPINandEmpty";
    public static final String PROPERTY_I2C_BOOTROM = "I2CBootrom";
    public static final String PROPERTY_DDR_TRAINING_DEBUG = "DDrTrainingDelay";
    public static final String PROPERTY_USB_BOOTROM = "USBBootrom";
    public static final String PROPERTY_USB_NON_NUDE = "USBNonNude";
    public static final String PROPERTY_NET_NON_NUDE = "NETNonNude";
    public static final String PROPERTY_JTAG_AND_NET = "JTAGAndNet";
    public static final String PROPERTY_JTAG_AND_SERIAL = "JTAGAndSerial";
    public static final String PROPERTY_JTAG = "JTAG";
    public static final String PROPERTY_COMMON_PARTITION = "CommonPartition";
    /**
     * UDFlashSetting adds ufs to the eMMC burner's list only when this key is 1.
     */
    public static final String PROPERTY_UFS = "UFS";

    /**
     * Insertion order is kept, and set never adds a second pair for a key it already holds, so a
     * lookup finds at most one match.
     */
    private ArrayList<UDProperty> properties = new ArrayList<UDProperty>();

    /**
     * Linear search with exact, case-sensitive key comparison; returns null when no key matches.
     */
    protected UDProperty get(String key) {
        for (UDProperty prop : properties) {
            if (key.equals(prop.getKey())) {
                return prop;
            }
        }
        return null;
    }

    public boolean loadFromFile(String chipName) {
        return false;
    }

    /**
     * Replaces the value of an existing key in place, keeping its position, or appends a new pair
     * at the end.
     */
    public void set(String key, String value) {
        UDProperty prop = get(key);
        if (prop != null) {
            prop.setValue(value);
        } else {
            properties.add(new UDProperty(key, value));
        }
    }

    public String queryForString(String key) {
        UDProperty prop = get(key);
        if (prop != null) {
            return prop.getValue();
        }
        return null;
    }

    /**
     * A value starting with "0x" in any case is parsed as hex into a long and then truncated to
     * int, so "0xFFFFFFFF" gives -1. Any other value is parsed as a decimal int. A value that
     * fails to parse, such as "12a" or a decimal beyond int range, returns null just like a
     * missing key, so callers can't tell the two apart.
     */
    public Integer queryForInteger(String key) {
        UDProperty prop = get(key);
        if (prop != null) {
            int rtValue = 0;
            try {
                if (prop.getValue().toLowerCase().startsWith("0x")) {
                    Long tmpNum = Long.parseLong(prop.getValue().substring(2), 16);
                    rtValue = tmpNum.intValue();
                } else {
                    rtValue = Integer.parseInt(prop.getValue());
                }
            } catch (NumberFormatException e) {
                return null;
            }
            return rtValue;
        }
        return null;
    }

    /**
     * One key/value pair; the key is fixed at construction, and only the value can change.
     */
    static class UDProperty {
        private String key;
        private String value;

        UDProperty(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            // Formats the pair as key=value. String.valueOf and StringBuilder.append print a null
            // key or value as "null".
            return new StringBuilder(String.valueOf(getKey())).append("=").append(getValue()).toString();
        }
    }

}
