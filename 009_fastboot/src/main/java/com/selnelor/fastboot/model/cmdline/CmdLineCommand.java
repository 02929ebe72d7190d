/*
 * Command-line option spellings, each a long form with two dashes plus a short alias: version,
 * help, burn, burn by address, burn boot, NAND image and eMMC image. Not every short form is one
 * letter: the address burn uses -ba and burn boot uses -bb.
 */
package com.selnelor.fastboot.model.cmdline;

public class CmdLineCommand {
    
    public static final String VERSION = "--version";
    
    public static final String VERSION_SHORT = "-v";
    
    public static final String HELP = "--help";
    
    public static final String HELP_SHORT = "-h";
    
    public static final String BURN = "--burn";
    
    public static final String BURN_SHORT = "-b";
    
    public static final String BURN_ADDR = "--burnaddr";
    
    public static final String BURN_ADDR_SHORT = "-ba";
    
    public static final String BURN_BOOT = "--burnboot";
    
    public static final String BURN_BOOT_SHORT = "-bb";
    
    public static final String NAND_IMG = "--nandimg";
    
    public static final String NAND_IMG_SHORT = "-n";
    
    public static final String EMMC_IMG = "--emmcimg";
    
    public static final String EMMC_IMG_SHORT = "-e";

}
