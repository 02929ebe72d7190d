/*
 * Holds a baud rate and a device address as strings, seeded from the defaults of an I2cProperties
 * instance that each object creates for itself. Values change through the setters or through
 * update, which copies both values from another settings object. getSummary joins the two values
 * as "rate:address".
 */
package org.obvelin.connector.api.ui.config.i2c;

import org.obvelin.connector.api.i2c.II2cSettings;

/**
 * Contains the settings for the I2c connection.
 * 
 */
public class I2cSetting implements II2cSettings {

    protected String fBaudRate;

    protected String fDeviceAddress;

    private final I2cProperties fProperties = new I2cProperties();

    public I2cSetting() {
        this.fBaudRate = fProperties.getDefaultBaudRate();
        this.fDeviceAddress = fProperties.getfDeviceAddress();
    }

    @Override
    public String getSummary() {
        // For example, a baud rate of "100" and an address of "0x50" give the summary "100:0x50".
        return this.getfBaudRate() + ":" + this.getfDeviceAddress(); //$NON-NLS-1$
    }

    /**
     * @return the properties
     */
    public I2cProperties getProperties() {
        return fProperties;
    }

    /**
     * @return the fBaudRate
     */
    public String getfBaudRate() {
        return fBaudRate;
    }

    /**
     * @param baudRate
     *            the fBaudRate to set
     */
    public void setfBaudRate(String baudRate) {
        fBaudRate = baudRate;
    }

    /**
     * @return the fDeviceAddress
     */
    public String getfDeviceAddress() {
        return this.fDeviceAddress;
    }

    /**
     * @param deviceAddress
     *            the fDeviceAddress to set
     */
    public void setfDeviceAddress(String deviceAddress) {
        this.fDeviceAddress = deviceAddress;
    }

    public void update(I2cSetting i2cSetting) {
        this.fBaudRate = i2cSetting.getfBaudRate();
        this.fDeviceAddress = i2cSetting.getfDeviceAddress();
    }

    public void update(II2cSettings i2cSetting) {
        // Appending an empty string turns a null from the source into the text "null", so this
        // overload never stores null.
        this.fBaudRate = i2cSetting.getfBaudRate() + "";
        this.fDeviceAddress = i2cSetting.getfDeviceAddress() + "";
    }

    @Override
    public int getTimeout() {
        // Always returns zero, because this class keeps no timeout.
        return 0;
    }

}
