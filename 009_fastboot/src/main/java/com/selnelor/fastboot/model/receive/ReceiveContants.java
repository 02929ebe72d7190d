/*
 * Shared string constants; every one but REFIX_VERSION ends in a colon, and all are implicitly
 * public static final.
 */
package com.selnelor.fastboot.model.receive;

public interface ReceiveContants {

    String REFIX_PAGE = "Page:";
    String REFIX_OOB = "OOB:";
    String REFIX_BLOCK = "Block:";
    String REFIX_CHIP = "Chip:";
    String REFIX_ECC = "ECC:";
    String REFIX_NAME = "Name:";
    String REFIX_VERSION = "version";
}
