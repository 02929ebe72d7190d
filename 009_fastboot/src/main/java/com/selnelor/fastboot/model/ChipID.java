/*
 * Two chip identifiers, with helpers that list which ones occur in a list of partition items,
 * without duplicates and in first-seen order.
 */
package com.selnelor.fastboot.model;

import java.util.ArrayList;
import java.util.List;

public enum ChipID {
    chip0, chip1;
    public static final String CHIP = "chip";

    /**
     * Gives the same result as getChipIDInParts: every item counts, checked or not.
     */
    public static ArrayList<ChipID> getExistChipIDInPartsHi3231V350(List<PartitionItem> parts) {
        ArrayList<ChipID> hasChipIDs = new ArrayList<ChipID>();
        for (PartitionItem partitionItem : parts) {
            ChipID chipID = partitionItem.getChipID();
            if (!hasChipIDs.contains(chipID)) {
                hasChipIDs.add(chipID);
            }
        }
        return hasChipIDs;
    }

    public static ArrayList<ChipID> getChipIDInParts(List<PartitionItem> parts) {
        ArrayList<ChipID> hasChipIDs = new ArrayList<ChipID>();
        for (PartitionItem partitionItem : parts) {
            ChipID chipID = partitionItem.getChipID();
            if (!hasChipIDs.contains(chipID)) {
                hasChipIDs.add(chipID);
            }
        }
        return hasChipIDs;
    }

    /**
     * Only checked items count. For example, chip0 (checked), chip1 (unchecked) and chip0
     * (checked) give [chip0]. A null chip ID is added once, like any other value.
     */
    public static ArrayList<ChipID> getExistChipIDInParts(List<PartitionItem> parts) {
        ArrayList<ChipID> hasChipIDs = new ArrayList<ChipID>();
        for (PartitionItem partitionItem : parts) {
            if (partitionItem.isChecked()) {
                ChipID chipID = partitionItem.getChipID();
                if (!hasChipIDs.contains(chipID)) {
                    hasChipIDs.add(chipID);
                }
            }
        }
        return hasChipIDs;
    }
}
