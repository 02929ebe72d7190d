/*
 * Factory methods build "getinfo" queries as "getinfo" plus one key, such as "getinfo bootmode" or
 * "getinfo version"; the private constructor stores the text and keeps the inherited default
 * timeout.
 */
package com.selnelor.fastboot.commands;

import com.selnelor.fastboot.model.FlashType;

public class INFOCommand extends SerialCommand {
    private static final String KEY_INFO = "info";
    private static final String KEY_GETINFO = "getinfo";
    private static final String KEY_BOOTMODE = "bootmode";
    private static final String KEY_VERSION = "version";
    private static final String KEY_DDRFREE = "ddrfree";

    private INFOCommand(String command) {
        super();
        setCommand(command);
    }

    public static INFOCommand getBootmode() {
        return new INFOCommand(KEY_GETINFO + " " + KEY_BOOTMODE);
    }

    public static INFOCommand getVersion() {
        return new INFOCommand(KEY_GETINFO + " " + KEY_VERSION);
    }

    public static INFOCommand getDDRFree() {
        return new INFOCommand(KEY_GETINFO + " " + KEY_DDRFREE);
    }

    /**
     * Uses the FlashType constant's name as written, so FlashType.spi gives "getinfo spi".
     */
    public static INFOCommand info(FlashType flashType) {
        return new INFOCommand(KEY_GETINFO + " " + flashType.name());
    }
}
