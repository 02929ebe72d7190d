/*
 * Holds localized message strings for connection status and device-address warnings, loaded
 * through Eclipse NLS. When the class is first initialized, its static block has NLS read the
 * properties bundle named by BUNDLE_NAME. NLS then assigns each entry to the public static String
 * field whose name equals the entry's key.
 */
package org.obvelin.connector.api;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {

    /**
     * This is the base name of the properties bundle. Fields are matched to keys in it by exact
     * name, so renaming a field means renaming its key too.
     */
    private static final String BUNDLE_NAME = "org.obvelin.connector.api.i2c.messages"; //$NON-NLS-1$

    public static String Message_INFO;

    public static String Message_FT_I2C;

    public static String Message_FT_OK;

    public static String Message_FT_INVALID_HANDLE;

    public static String Message_FT_DEVICE_NOT_FOUND;

    public static String Message_FT_DEVICE_NOT_OPENED;

    public static String Message_FT_IO_ERROR;

    public static String Message_FT_INSUFFICIENT_RESOURCES;

    public static String Message_FT_INVALID_PARAMETER;

    public static String Message_FT_INVALID_BAUD_RATE;

    public static String Message_FT_DEVICE_NOT_OPENED_FOR_ERASE;

    public static String Message_FT_DEVICE_NOT_OPENED_FOR_WRITE;

    public static String Message_FT_FAILED_TO_WRITE_DEVICE;

    public static String Message_FT_EEPROM_READ_FAILED;

    public static String Message_FT_EEPROM_WRITE_FAILED;

    public static String Message_FT_EEPROM_ERASE_FAILED;

    public static String Message_FT_EEPROM_NOT_PRESENT;

    public static String Message_FT_EEPROM_NOT_PROGRAMMED;

    public static String Message_FT_INVALID_ARGS;

    public static String Message_FT_NOT_SUPPORTED;

    public static String Message_FT_OTHER_ERROR;

    public static String Message_FT_DEVICE_LIST_NOT_READY;

    /**
     * I2cSettingsPage shows these two warnings when the device-address field loses focus holding
     * non-hex or empty text.
     */
    public static String Message_DeviceAddress_isHex;

    public static String Message_DeviceAddress_isNotEmpty;

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * The constructor is private because the class is used only through its static fields.
     */
    private Messages() {
    }
}
