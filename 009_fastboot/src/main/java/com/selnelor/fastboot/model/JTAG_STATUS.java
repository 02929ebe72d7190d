/*
 * Gives each JTAG burn failure or cancellation a fixed numeric error code, grouped by the leading
 * hex digit.
 */
package com.selnelor.fastboot.model;

public enum JTAG_STATUS {
    USER_CANCEL(0x100),
    OPENOCD_DEVICE_NOT_FOUND(0x200),
    SERAIL_PORT_OPEN_FAILED(0x300),
    SERAIL_PORT_NO_DATA(0x301),
    SERAIL_PORT_BOOT_NOT_RUN(0x302),
    BOOT_NOT_RUN(0x303),
    INVALID_PARAMETER(0x304),
    WRONG_CHIP_ID(0x305),
    INVALID_BASIC(0x306),
    DOWNLOAD_FILE_FAILED(0x307),
    READ_REG_ERROR(0x308),
    OPERATE_TIME_OUT(0x309),
    INIT_OPENOCD_FAIL(0x310),
    INIT_DDR_FAIL(0x311),
    CRC32_VERIFY_TIMEOUT(0x312),
    BOARD_POWER_OFF(0x313);
    
    private int errorCode;

    private JTAG_STATUS(int errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Prints the code in decimal rather than the constant's name, so USER_CANCEL prints as 256.
     */
    public String toString() {
        return String.valueOf(errorCode);
    }
    
    public int getErrorCode() {
        return errorCode;
    }
}
