package com.selnelor.fastboot.model.struct;

/**
 * Carry the xmodel communication parameters:
 *  
 */
public class XmodelParameter {

    // File length
    private long fileLen;

    // Read file data has been transferred
    private long readLength;

    /**
     * Holds a total file length and how much of it has been read so far; neither value is checked
     * against the other.
     */
    public XmodelParameter(long fileLen, long readLength) {
        this.fileLen = fileLen;
        this.readLength = readLength;
    }

    public void setFileLen(long fileLen) {
        this.fileLen = fileLen;
    }

    public void setReadLength(long readLength) {
        this.readLength = readLength;
    }

    public long getFileLen() {
        return fileLen;
    }

    public long getReadLength() {
        return readLength;
    }

}
