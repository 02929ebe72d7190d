/*
 * Works out from a chip's UDProperties which flash types each kind of burner may target, and
 * translates between those types and the names shown to users. build runs init once, and init
 * fills the per-burner arrays from the NOTNAND, NOTSPI, EEPROM and UFS properties. getFlashTypes
 * then picks an array by the burner's interface and returns a copy, and getFlashNames and both
 * findFlashType overloads build on it. The nand and spi types carry the display names "spi
 * nand/nand" and "spi nor", which findFlashType maps back before it matches enum names.
 */
package com.selnelor.fastboot.model.devices.unknown;

import com.selnelor.fastboot.model.FlashType;
import com.selnelor.fastboot.model.define.IBurner;
import com.selnelor.fastboot.model.devices.IAddressBurner;
import com.selnelor.fastboot.model.devices.IBootBurner;
import com.selnelor.fastboot.model.devices.ICommonBurner;
import com.selnelor.fastboot.model.devices.IEmmcBurner;
import com.selnelor.fastboot.model.devices.IFlashSetting;
import com.selnelor.fastboot.model.devices.IMergeBurner;
import com.selnelor.fastboot.model.devices.IPartitionBurner;
import com.selnelor.fastboot.utilitily.HiToolUtils;

import java.util.ArrayList;

public class UDFlashSetting implements IFlashSetting {

    /**
     * Each array is filled once by init and is only handed out as a clone, so callers can't change
     * the stored lists. Only one of the common and command-line arrays is set, chosen by
     * HiToolUtils.isCmdLine() at the time init ran.
     */
    FlashType[] flashTypesForPartitionAndAddressBurner;
    FlashType[] flashTypesForEmmcBurner;
    FlashType[] flashTypesForBootBurner;
    FlashType[] flashTypesForMergeBurner;
    FlashType[] flashTypesForCommonBurner;
    FlashType[] flashTypesForCmdLineBurner;

    /**
     * Creates and initialises a setting, and returns null when init reports failure.
     */
    public static UDFlashSetting build(UDProperties properties) {
        UDFlashSetting flashSetting = new UDFlashSetting();
        if (flashSetting.init(properties)) {
            return flashSetting;
        }
        return null;
    }

    private UDFlashSetting() {
    }

    /**
     * A type guarded by NOTNAND or NOTSPI is kept when that key is absent or its value doesn't
     * parse as an integer; any parseable number drops it. EEPROM and UFS add their type only when
     * they parse to exactly 1. Example: NOTNAND=1, EEPROM=1 and no UFS give partition/address
     * [spi, eeprom], boot [spi, eeprom, ddr], eMMC [emmc] and merge [spi, eeprom, emmc].
     */
    private boolean init(UDProperties properties) {
        ArrayList<FlashType> flashList = new ArrayList<FlashType>();

        Integer notNandInt = properties.queryForInteger(UDProperties.PROPERTY_FLASH_NOT_NAND);
        if (notNandInt == null) {
            flashList.add(FlashType.nand);
        }
        Integer notSpiInt = properties.queryForInteger(UDProperties.PROPERTY_FLASH_NOT_SPI);
        if (notSpiInt == null) {
            flashList.add(FlashType.spi);
        }
        Integer eepromInt = properties.queryForInteger(UDProperties.PROPERTY_FLASH_EEPROM);
        if (eepromInt != null && eepromInt.intValue() == 1) {
            flashList.add(FlashType.eeprom);
        }
        flashTypesForPartitionAndAddressBurner = new FlashType[flashList.size()];
        flashList.toArray(flashTypesForPartitionAndAddressBurner);

        flashList.clear();
        if (notNandInt == null) {
            flashList.add(FlashType.nand);
        }
        if (notSpiInt == null) {
            flashList.add(FlashType.spi);
        }
        if (eepromInt != null && eepromInt.intValue() == 1) {
            flashList.add(FlashType.eeprom);
        }
        // Boot burners get the partition/address list with ddr appended last.
        flashList.add(FlashType.ddr);
        flashTypesForBootBurner = new FlashType[flashList.size()];
        flashList.toArray(flashTypesForBootBurner);

        flashList.clear();
        flashList.add(FlashType.emmc);

        Integer ufsInt = properties.queryForInteger(UDProperties.PROPERTY_UFS);
        if (ufsInt != null && ufsInt.intValue() == 1) {
            flashList.add(FlashType.ufs);
        }

        flashTypesForEmmcBurner = new FlashType[flashList.size()];
        flashList.toArray(flashTypesForEmmcBurner);

        flashList.clear();
        if (notNandInt == null) {
            flashList.add(FlashType.nand);
        }
        if (notSpiInt == null) {
            flashList.add(FlashType.spi);
        }
        if (eepromInt != null && eepromInt.intValue() == 1) {
            flashList.add(FlashType.eeprom);
        }

        flashList.add(FlashType.emmc);

        flashTypesForMergeBurner = new FlashType[flashList.size()];
        flashList.toArray(flashTypesForMergeBurner);

        // The merge list is reused for whichever of the command-line or common arrays matches the
        // current mode.
        if (HiToolUtils.isCmdLine()) {
            flashTypesForCmdLineBurner = new FlashType[flashList.size()];
            flashList.toArray(flashTypesForCmdLineBurner);
        } else {
            flashTypesForCommonBurner = new FlashType[flashList.size()];
            flashList.toArray(flashTypesForCommonBurner);
        }

        flashList.clear();

        return true;
    }

    @Override
    public FlashType[] getFlashTypes(IBurner burner) {
        // In command-line mode every burner gets the same list, whatever its type.
        if (HiToolUtils.isCmdLine()) {
            return flashTypesForCmdLineBurner.clone();
        }

        // The instanceof order decides the result for a burner that implements several interfaces,
        // because the first matching branch wins. A burner matching none gets an empty array.
        if (burner instanceof ICommonBurner) {
            return flashTypesForCommonBurner.clone();
        } else if (burner instanceof IEmmcBurner) {
            return flashTypesForEmmcBurner.clone();
        } else if (burner instanceof IMergeBurner) {
            return flashTypesForMergeBurner.clone();
        } else if (burner instanceof IPartitionBurner) {
            return flashTypesForPartitionAndAddressBurner.clone();
        } else if (burner instanceof IAddressBurner) {
            return flashTypesForPartitionAndAddressBurner.clone();
        } else if (burner instanceof IBootBurner) {
            return flashTypesForBootBurner.clone();
        } else {
            return new FlashType[0];
        }
    }

    @Override
    public String[] getFlashNames(IBurner burner) {
        FlashType[] flashTypes = getFlashTypes(burner);
        String[] result = new String[flashTypes.length];
        for (int i = 0; i < result.length; i++) {
            if (flashTypes[i] == FlashType.nand) {
                result[i] = "spi nand/nand";
            } else if (flashTypes[i] == FlashType.spi) {
                result[i] = "spi nor";
            } else {
                result[i] = flashTypes[i].name();
            }
        }
        return result;
    }

    @Override
    public FlashType findFlashType(String name) {
        if (name.equalsIgnoreCase("spi nand/nand")) {
            name = FlashType.nand.name();
        } else if (name.equalsIgnoreCase("spi nor")) {
            name = FlashType.spi.name();
        }
        for (FlashType flashType : FlashType.values()) {
            if (flashType.name().equalsIgnoreCase(name)) {
                return flashType;
            }
        }
        return null;
    }

    @Override
    public FlashType findFlashType(IBurner burner, String name) {
        if (name.equalsIgnoreCase("spi nand/nand")) {
            name = FlashType.nand.name();
        } else if (name.equalsIgnoreCase("spi nor")) {
            name = FlashType.spi.name();
        }
        for (FlashType flashType : getFlashTypes(burner)) {
            if (flashType.name().equalsIgnoreCase(name)) {
                return flashType;
            }
        }
        return null;
    }
}
