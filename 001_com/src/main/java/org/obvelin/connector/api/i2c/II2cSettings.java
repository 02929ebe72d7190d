package org.obvelin.connector.api.i2c;

import org.obvelin.connector.api.ISettings;

/**
 * Represents the I2c settings.
 * 
 */
public interface II2cSettings extends ISettings {

    /**
     * @return the fBaudRate
     */
    public String getfBaudRate();

    /**
     * The address is kept as text; the settings page accepts hex with or without a 0x prefix.
     */
    public String getfDeviceAddress();
}
