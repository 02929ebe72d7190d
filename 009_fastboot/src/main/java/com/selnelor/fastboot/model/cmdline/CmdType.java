/*
 * Command kinds written in lower case, so name() gives the same word, such as burnboot.
 */
package com.selnelor.fastboot.model.cmdline;

public enum CmdType {
    
    /**
     * 版本
     */
    version, 
    
    /**
     * 帮助
     */
    help,
    
    /**
     * 烧写类型,根据flashtype为nand和emmc分布调用nandimg和emmcimg
     */
    burn,
    
    /**
     * 生成nand平台的flash.img
     */
    nandimg,
    
    /**
     * 生成emmc平台的emmc.img
     */
    emmcimg,
    
    /**
     * 烧写boot
     */
    burnboot;
}
