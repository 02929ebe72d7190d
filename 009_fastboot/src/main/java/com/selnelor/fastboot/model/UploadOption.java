/*
 * Pairs each upload mode with display text held in a static map, and maps that text back to the
 * mode.
 */
package com.selnelor.fastboot.model;

import java.util.Collection;
import java.util.HashMap;
import java.util.Set;

public enum UploadOption {
    DATA_NO_OOB,
    DATA_OOB,
    ;
    private static HashMap<UploadOption, String> map;
    static {
        map = new HashMap<UploadOption, String>();
        map.put(DATA_NO_OOB, "Data without OOB(such as fastboot/kernel/ubifs/ etc.)");
        map.put(DATA_OOB, "Data with OOB(such as yaffs etc.)");
    }

    /**
     * Order follows HashMap iteration, not declaration order, so positions in the array do not
     * match the constants' order.
     */
    public static String[] descriptions() {
        Collection<String> results = map.values();
        return results.toArray(new String[results.size()]);

    }

    public static String description(UploadOption option) {
        return map.get(option);
    }

    /**
     * Needs an exact, case-sensitive match of the text; null or unknown text returns null.
     */
    public static UploadOption findUpdateOption(String desc) {
        if (desc == null) {
            return null;
        }
        Set<UploadOption> cs = map.keySet();
        for (UploadOption uploadOption : cs) {
            if (desc.equals(description(uploadOption))) {
                return uploadOption;
            }
        }
        return null;
    }
    
}
