/*
 * Argument fields of the eMMC image command in order, cmdType first.
 */
package com.selnelor.fastboot.model.cmdline;

public enum EEmmcImg {
    cmdType, chipName, outputFile, xmlPath;
}
