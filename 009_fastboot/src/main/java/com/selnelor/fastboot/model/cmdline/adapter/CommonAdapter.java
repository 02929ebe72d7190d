/*
 * Provides shared helpers for the command-line adapters: a positional file-argument check, a
 * printed list of known chip names, and a chip-name case converter. parseFile returns the argument
 * at the given index only when the array exists, the count reaches the index, the text is
 * non-empty and FileUtils finds the path. Otherwise it logs the matching message and returns null.
 */
package com.selnelor.fastboot.model.cmdline.adapter;

import com.selnelor.fastboot.Messages;
import com.selnelor.fastboot.log.Log;
import com.selnelor.fastboot.utilitily.FileUtils;

import org.eclipse.osgi.util.NLS;

public class CommonAdapter {
    
    /**
     * Names printed by printChipNameOptions, in the lower-case form shown in the usage example.
     */
    private enum EChipName {
        hi3798cv200, hi3798mv200 , hi3798mv100 ; 
    }

    protected static final String BLANK = "    ";
    public static final int FASTBOOT_START = 0;
    public static final int UNFASTBOOT_START = 1;
    public static final int NONSUPPORT = -1;

    public String parseFile(String [] args,int paramSize, String paramName,int index) {

        String inputFile;

        if (args == null) {
            Log.errorln(NLS.bind(Messages.CMD_PARAMETER_NotFound, paramName));
            return null;
        }

        if (paramSize < index) {
            Log.errorln(NLS.bind(Messages.CMD_PARAMETER_NotFound, paramName));
            return null;
        }

        inputFile =  args[index];

        if(inputFile == null || inputFile.isEmpty()) {
            Log.errorln(NLS.bind(Messages.CMD_PARAMETER_IsNull, paramName));
            return null;
        }

        if(!FileUtils.isExists(inputFile)){
            Log.errorln(NLS.bind(Messages.CMD_PARAMETER_FilePath_IsNotExist, inputFile));
            return null;
        }

        return inputFile;
    }

    protected void printChipNameOptions() {
        Log.println("ChipName:");
        for (EChipName eChipName : EChipName.values()) {
            Log.println(eChipName.name());
        }
    }
    
    /**
     * 将用户输入的hi3798cv200或者hi379mv200或者hi3798mv100转为Hi3798CV200、Hi3798MV200和Hi3798MV100
     * 不带hi的字符串不转换
     * @param chipName 芯片名
     * @return 转换后的芯片名称
     */
    public static String convertChipName(String chipName) {
        
        if (chipName == null) {
            return null;
        }
        // Upper-cases first, then replaces every HI with Hi: hi3798mv100 becomes HI3798MV100, then
        // Hi3798MV100. Text without HI comes back upper-cased only.
        String upperCaseChipName = chipName.toUpperCase();
        if (upperCaseChipName.contains("HI")) {
            upperCaseChipName = upperCaseChipName.replace("HI", "Hi");
        }
        return upperCaseChipName;
    }

}
