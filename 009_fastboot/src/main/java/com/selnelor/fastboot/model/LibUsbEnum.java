package com.selnelor.fastboot.model;

public enum LibUsbEnum {

    /* Success (no error) */
    LIBUSB_SUCCESS(0),

    /**
     * This positive code is separate from LIBUSB_ERROR_TIMEOUT (-7); both can denote a timeout.
     */
    LIBUSB_TIMEOUT(1),       // Operation timed out.

    /* Input/output error */
    LIBUSB_ERROR_IO(-1),

    /* Invalid parameter */
    LIBUSB_ERROR_INVALID_PARAM(-2),

    /* Access denied (insufficient permissions) */
    LIBUSB_ERROR_ACCESS(-3),

    /* No such device (it may have been disconnected) */
    LIBUSB_ERROR_NO_DEVICE(-4),

    /* Entity not found */
    LIBUSB_ERROR_NOT_FOUND(-5),

    /* Resource busy */
    LIBUSB_ERROR_BUSY(-6),

    /* Operation timed out */
    LIBUSB_ERROR_TIMEOUT(-7),

    /* Overflow */
    LIBUSB_ERROR_OVERFLOW(-8),

    /* Pipe error */
    LIBUSB_ERROR_PIPE(-9),

    /* System call interrupted (perhaps due to signal) */
    LIBUSB_ERROR_INTERRUPTED(-10),

    /* Insufficient memory */
    LIBUSB_ERROR_NO_MEM(-11),

    /* Operation not supported or unimplemented on this platform */
    LIBUSB_ERROR_NOT_SUPPORTED(-12),

    /* Other error */
    LIBUSB_ERROR_OTHER(-99);

    /**
     * Holds the raw libusb integer code, returned by value() and matched by valueOf(int).
     */
    private int value = 0;

    private LibUsbEnum(int value) {
        this.value = value;
    }

    /**
     * Maps a raw libusb return code to its constant; codes not listed return null, so callers must
     * check for null.
     */
    public static LibUsbEnum valueOf(int value) {
        switch (value) {
            case 0:
                return LIBUSB_SUCCESS;
            case 1:
                return LIBUSB_TIMEOUT;
            case -1:
                return LIBUSB_ERROR_IO;
            case -2:
                return LIBUSB_ERROR_INVALID_PARAM;
            case -3:
                return LIBUSB_ERROR_ACCESS;
            case -4:
                return LIBUSB_ERROR_NO_DEVICE;
            case -5:
                return LIBUSB_ERROR_NOT_FOUND;
            case -6:
                return LIBUSB_ERROR_BUSY;
            case -7:
                return LIBUSB_ERROR_TIMEOUT;
            case -8:
                return LIBUSB_ERROR_OVERFLOW;
            case -9:
                return LIBUSB_ERROR_PIPE;
            case -10:
                return LIBUSB_ERROR_INTERRUPTED;
            case -11:
                return LIBUSB_ERROR_NO_MEM;
            case -12:
                return LIBUSB_ERROR_NOT_SUPPORTED;
            case -99:
                return LIBUSB_ERROR_OTHER;
        }
        return null;
    }

    public int value() {
        return this.value;
    }
}
