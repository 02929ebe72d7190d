/*
 * Ordinals give the burn-boot argument positions, cmdType 0 through programmer 6.
 */
package com.selnelor.fastboot.model.cmdline;

public enum EBurnBoot {
    cmdType,chipName,mode,port,flash,boot,programmer
    ;
    
}
