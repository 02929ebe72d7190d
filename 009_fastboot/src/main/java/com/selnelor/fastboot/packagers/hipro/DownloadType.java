package com.selnelor.fastboot.packagers.hipro;

/**
 * Three download modes, each tied to the fixed integer code that getCode returns.
 */
public enum DownloadType {
    FORCE(0), BASIC(1), SN(2);
    private int enumCode;

    private DownloadType(int code) {
        this.enumCode = code;
    }

    public int getCode() {
        return enumCode;
    }
}
