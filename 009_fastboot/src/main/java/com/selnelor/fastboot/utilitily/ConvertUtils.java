/*
 * Parses configuration strings: "true" in any case as a boolean, and decimal or 0x-prefixed hex as
 * an int.
 */
package com.selnelor.fastboot.utilitily;

public class ConvertUtils {
	
    private static final String STRING_TRUE = "true";
    private static final String HEX = "0x";

    public static boolean stringToBoolean(String str) {
        return str.equalsIgnoreCase(STRING_TRUE);
    }
    
    public static int stringToInt(String str) {
        // The prefix check ignores case, so "0X1F" gives 31; the text after the prefix must be hex
        // digits only.
        if (str.toLowerCase().startsWith(HEX)) {
            final String substring = str.substring(HEX.length());
            return Integer.parseInt(substring, 16);
        }
        return Integer.parseInt(str);
    }
}
