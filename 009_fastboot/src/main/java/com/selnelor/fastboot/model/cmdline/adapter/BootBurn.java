/*
 * Parses the positional arguments of the burn-boot command into typed fields that callers read
 * through the getters. Each parser reads the slot whose index is the ordinal of its EBurnBoot
 * constant (chipName 1, mode 2, port 3, flash 4, boot 5, programmer 6). It checks that the array
 * and count reach that slot and that the value is non-empty, then converts and stores it.
 * parseAllParameter runs them in that order and stops at the first failure after printing usage,
 * so fields set by earlier steps stay set. Failures are logged through Log with Messages texts
 * bound by NLS, and most parsers also list the accepted values.
 */
package com.selnelor.fastboot.model.cmdline.adapter;

import com.selnelor.fastboot.Messages;
import com.selnelor.fastboot.log.Log;
import com.selnelor.fastboot.model.FlashType;
import com.selnelor.fastboot.model.ToolType;
import com.selnelor.fastboot.model.TransferWay;
import com.selnelor.fastboot.model.cmdline.CmdLineCommand;
import com.selnelor.fastboot.model.cmdline.EBurnBoot;
import com.selnelor.fastboot.model.devices.unknown.UnknownDevice;

import java.io.File;
import java.util.List;

import org.eclipse.osgi.util.NLS;

public class BootBurn extends CommonAdapter{
    
    /**
     * Accepted flash words; parseFlash matches them ignoring case and maps each to the FlashType
     * constant of the same name.
     */
    public enum EFlashType{
        nand, spi , emmc , ddr
    }
    
    /**
     * Accepted transfer-mode words, mapped by parseMode to Serial, JTAG and JTAGAndSerial in that
     * order.
     */
    public enum EMode{
        serial, jtag , jtagandserial
    }
    
    /**
     * Set only after the chip name converts and the device reports itself valid; null until
     * parseChipName succeeds.
     */
    private UnknownDevice device;

    private String chipName;

    /**
     * Holds the TransferWay chosen by parseMode.
     */
    private TransferWay mode;

    private String port;

    /**
     * Holds the FlashType chosen by parseFlash.
     */
    private FlashType flashType;

    private File bootFile;

    /**
     * Stays null when the programmer slot is absent, empty or names a missing file.
     */
    private File programmer;
    
    /**
     * Filled from outside through setSerialPorts and read only when printing port help; a null or
     * empty list prints just the heading.
     */
    private List<String> serialPorts;
    
    /**
     * Returns true only when chip, mode, port, flash and boot file all parse; the programmer file
     * never causes a false result. A port failure prints the full help, while the other failures
     * print only the usage example.
     */
    public boolean parseAllParameter(String[] args,int paramSize) {

        if (!parseChipName(args,paramSize)) {
            printBurnBootEg();
            return false;
        }

        if (!parseMode(args,paramSize)) {
            printBurnBootEg();
            return false;
        }
        
        if(!parsePort(args,paramSize)){
            printBurnBoot();
            return false;
        }
        
        if (!parseFlash(args,paramSize)) {
            printBurnBootEg();
            return false;
        }

        // The boot file is required: parseFile returns null for a missing slot, empty text or a
        // path that FileUtils reports absent.
        String bootFilePath = parseFile(args, paramSize,EBurnBoot.boot.name(), EBurnBoot.boot.ordinal());
        if (bootFilePath == null) {
            printBurnBootEg();
            return false;
        }
        setBootFile(new File(bootFilePath));

        // Same check for the programmer, but a null result is tolerated and only leaves the field
        // unset.
        String programmerFilePath = parseFile(args, paramSize,EBurnBoot.programmer.name(),EBurnBoot.programmer.ordinal());
        if (programmerFilePath != null) {
            setProgrammer(new File(programmerFilePath));
        }

        return true;
    }

    /**
     * On success stores both the converted chip name and the device built from it; on failure
     * neither field changes.
     */
    public boolean parseChipName(String [] args,int paramSize) {

        if (args == null) {
            Log.errorln(NLS.bind(Messages.CMD_PARAMETER_NotFound, EBurnBoot.chipName.name()));
            printChipNameOptions();
            return false;
        }
        // Compares the caller's parameter count with the slot index; a count below 1 reports the
        // chip name as not found.
        if (paramSize < EBurnBoot.chipName.ordinal()) {
            Log.errorln(NLS.bind(Messages.CMD_PARAMETER_NotFound, EBurnBoot.chipName.name()));
            printChipNameOptions();
            return false;
        }

        // Slot 1, directly after the command type in slot 0.
        String chipName = args[EBurnBoot.chipName.ordinal()];


        boolean result = chipName == null || chipName.isEmpty();
        if(result) {
            Log.errorln(NLS.bind(Messages.CMD_PARAMETER_IsNull, EBurnBoot.chipName.name()));
            printChipNameOptions();
            return false;
        }


        // For example hi3798cv200 becomes Hi3798CV200, the form passed to UnknownDevice.
        String upperCaseChipName = convertChipName(chipName);

        // Built with ToolType.Cmdline; isValid decides whether the chip is supported, and a
        // rejected name prints the chip list.
        UnknownDevice device = new UnknownDevice(upperCaseChipName,ToolType.Cmdline);
        if (!device.isValid()) {
            Log.errorln(Messages.FastbootView_Unsupported_Device);
            printChipNameOptions();
            return false;
        }

        setChipName(upperCaseChipName);
        setDevice(device);
        return true;
    }

    /**
     * Sets mode only for a recognised word; unknown text logs an invalid-parameter error and lists
     * the three modes.
     */
    public boolean parseMode(String [] args,int paramSize) {

        if (args == null) {
            Log.errorln(NLS.bind(Messages.CMD_PARAMETER_NotFound, EBurnBoot.mode.name()));
            printModeOptions();
            return false;
        }
        
        if (paramSize < EBurnBoot.mode.ordinal()) {
            Log.errorln(NLS.bind(Messages.CMD_PARAMETER_NotFound, EBurnBoot.mode.name()));
            printModeOptions();
            return false;
        }
        
        String modeStr = args[EBurnBoot.mode.ordinal()];
        
        if(modeStr == null || modeStr.isEmpty()) {
            Log.errorln(NLS.bind(Messages.CMD_PARAMETER_IsNull, EBurnBoot.mode.name()));
            printModeOptions();
            return false;
        }
        
        // Matching ignores case, so SERIAL, Serial and serial all select TransferWay.Serial.
        if (modeStr.equalsIgnoreCase(EMode.serial.name())) {
            setMode(TransferWay.Serial);
        } else if(modeStr.equalsIgnoreCase(EMode.jtag.name())){
            setMode(TransferWay.JTAG);
        }else if(modeStr.equalsIgnoreCase(EMode.jtagandserial.name())) {
            setMode(TransferWay.JTAGAndSerial);
        } else {
            Log.errorln(NLS.bind(Messages.CMD_PARAMETER_Invalid, EBurnBoot.mode.name()));
            printModeOptions();
            return false;
        }
        
        return true;
    }
    
    /**
     * Unlike the other parsers it prints no option list on failure and does not compare the text
     * with the serial port list; any non-empty string is stored.
     */
    public boolean parsePort(String [] args, int paramSize) {
        
        if (args == null) {
            Log.errorln(NLS.bind(Messages.CMD_PARAMETER_NotFound, EBurnBoot.port.name()));
            return false;
        }
        
        if(paramSize < EBurnBoot.port.ordinal()) {
            Log.errorln(NLS.bind(Messages.CMD_PARAMETER_NotFound, EBurnBoot.port.name()));
            return false;
        }
        
        String portStr = args[EBurnBoot.port.ordinal()];
        
        if(portStr == null || portStr.isEmpty()) {
            Log.errorln(NLS.bind(Messages.CMD_PARAMETER_IsNull, EBurnBoot.port.name()));
            return false;
        }
        
        setPort(portStr);
        return true;
        
    }
    
    /**
     * Maps the flash word to FlashType; for example eMMC selects FlashType.emmc, and any word
     * outside the four names fails.
     */
    public boolean parseFlash(String [] args,int paramSize) {
        
        if (args == null) {
            Log.errorln(NLS.bind(Messages.CMD_PARAMETER_NotFound, EBurnBoot.flash.name()));
            printFlashOptions();
            return false;
        }
        
        if (paramSize < EBurnBoot.flash.ordinal()) {
            Log.errorln(NLS.bind(Messages.CMD_PARAMETER_NotFound, EBurnBoot.flash.name()));
            printFlashOptions();
            return false;
        }
        
        String flashStr = args[EBurnBoot.flash.ordinal()];
        
        if(flashStr == null || flashStr.isEmpty()) {
            Log.errorln(NLS.bind(Messages.CMD_PARAMETER_IsNull, EBurnBoot.flash.name()));
            printFlashOptions();
            return false;
        }
        
        if (flashStr.equalsIgnoreCase(EFlashType.nand.name())) {
            setFlashType(FlashType.nand);
        } else if(flashStr.equalsIgnoreCase(EFlashType.spi.name())){
            setFlashType(FlashType.spi);
        } else if(flashStr.equalsIgnoreCase(EFlashType.emmc.name())) {
            setFlashType(FlashType.emmc);
        } else if (flashStr.equalsIgnoreCase(EFlashType.ddr.name())) {
            setFlashType(FlashType.ddr);
        } else {
            Log.errorln(NLS.bind(Messages.CMD_PARAMETER_Invalid, EBurnBoot.flash.name()));
            printFlashOptions();
            return false;
        }
        
        return true;
    }

    /**
     * Prints the mode slot name, then each EMode name on its own line.
     */
    private void printModeOptions() {

        Log.println(EBurnBoot.mode.name() + ":");
        for (EMode eMode : EMode.values()) {
            Log.println(eMode.name());
        }
    }

    /**
     * Prints the heading, then each known serial port on its own line.
     */
    private void printPortOption() {
        Log.println("Input Port:");
        if(serialPorts == null || serialPorts.size()<=0) {
            return;
        }
        
        for (String serialPort : serialPorts) {
            Log.println(serialPort);
        }
    }

    private void printFlashOptions() {
        Log.println("Flash:");
        for (EFlashType eFlashType : EFlashType.values()) {
            Log.println(eFlashType.name());
        }
    }

    private void printBootOption() {
        Log.println("Input Boot file:");
    }
    
    private void printProgrammerOption() {
        Log.println("Input Programmer file:(Options)");
    }
    
    /**
     * Static, so it needs no instance; prints the usage line and a filled-in example whose columns
     * follow the EBurnBoot slot order.
     */
    public static void printBurnBootEg() { 
        Log.println("hiburn.jar "+ CmdLineCommand.BURN_BOOT+"  <chipName>   <mode>  <port>  <flash>       <boot>                 [programmer]         ");
        Log.println("hiburn.jar "+ CmdLineCommand.BURN_BOOT+"  hi3798cv200  serial   COM0     emmc    image/fastboot.bin   image/advca_programmer.sig ");
    }

    /**
     * Full help: the usage example, then the options for each slot in argument order; the boot and
     * programmer entries print only a heading.
     */
    public void printBurnBoot() {
        printBurnBootEg();
        printChipNameOptions();
        printModeOptions();
        printPortOption();
        printFlashOptions();
        printBootOption();
        printProgrammerOption();
    }

    public UnknownDevice getDevice() {
        return device;
    }

    public void setDevice(UnknownDevice device) {
        this.device = device;
    }

    public String getChipName() {
        return chipName;
    }

    public void setChipName(String chipName) {
        this.chipName = chipName;
    }

    public TransferWay getMode() {
        return mode;
    }

    public void setMode(TransferWay mode) {
        this.mode = mode;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public FlashType getFlashType() {
        return flashType;
    }

    public void setFlashType(FlashType flashType) {
        this.flashType = flashType;
    }

    public File getBootFile() {
        return bootFile;
    }

    public void setBootFile(File bootFile) {
        this.bootFile = bootFile;
    }

    public File getProgrammer() {
        return programmer;
    }

    public void setProgrammer(File programmer) {
        this.programmer = programmer;
    }

    public List<String> getSerialPorts() {
        return serialPorts;
    }

    public void setSerialPorts(List<String> serialPorts) {
        this.serialPorts = serialPorts;
    }

}
