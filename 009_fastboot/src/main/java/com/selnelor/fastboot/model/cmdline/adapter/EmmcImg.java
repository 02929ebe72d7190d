/*
 * Validates the command-line arguments of the emmc image option and keeps the parsed values for
 * later use. parseAllParameter runs the chip-name, output-file and XML-path parsers in that order
 * and stops at the first failure, printing a usage example. Each parser reads its argument from
 * cmdLine at the index given by the matching EEmmcImg constant's ordinal. On success it stores the
 * result through a setter, and callers read it back through the getters.
 */
package com.selnelor.fastboot.model.cmdline.adapter;

import com.selnelor.fastboot.Messages;
import com.selnelor.fastboot.log.Log;
import com.selnelor.fastboot.model.PartitionInfo;
import com.selnelor.fastboot.model.PartitionItem;
import com.selnelor.fastboot.model.ToolType;
import com.selnelor.fastboot.model.cmdline.EEmmcImg;
import com.selnelor.fastboot.model.devices.unknown.UnknownDevice;

import java.io.File;
import java.util.List;

import org.dom4j.DocumentException;
import org.eclipse.osgi.util.NLS;

/**
 * Holds the validated results; every field stays null until its own parser succeeds.
 */
public class EmmcImg extends CommonAdapter
{

    private String chipName;
    private UnknownDevice device;
    private String xmlPath;
    private List<PartitionItem> partitionList;
    private String outputPath;

    /**
     * check parameter
     */
    public boolean parseAllParameter(String[] cmdLine, int paramSize) {

        if (!parseChipName(cmdLine, paramSize)) {
            EmmcImg.printEmmcImgEg();
            return false;
        }

        if (!parseOutputFile(cmdLine, paramSize)) {
            EmmcImg.printEmmcImgEg();
            return false;
        }

        if (!parseXmlPath(cmdLine, paramSize)) {
            EmmcImg.printEmmcImgEg();
            return false;
        }

        return true;
    }

    public boolean parseChipName(String[] cmdLine, int paramSize)
    {
        if(cmdLine == null)
        {
            Log.errorln(NLS.bind(Messages.CMD_PARAMETER_NotFound,
                    EEmmcImg.chipName.name()));

            printChipNameOptions();

            return false;
        }

        // Rejects the call only when paramSize is below the chipName ordinal, so an equal value
        // goes on to the array read.
        if(paramSize < EEmmcImg.chipName.ordinal())
        {
            Log.errorln(NLS.bind(Messages.CMD_PARAMETER_NotFound,
                    EEmmcImg.chipName.name()));

            printChipNameOptions();

            return false;
        }

        // The argument position comes from the enum's declaration order, so reordering EEmmcImg
        // constants changes which argument is read here.
        String chipName = cmdLine[EEmmcImg.chipName.ordinal()];
        if(chipName == null || chipName.isEmpty())
        {
            Log.errorln(NLS.bind(Messages.CMD_PARAMETER_IsNull,
                    EEmmcImg.chipName.name()));

            printChipNameOptions();

            return false;
        }

        // The name is converted before the device is built, and the converted form is what gets
        // stored. For example, an argument like hi3798cv200 is stored as whatever convertChipName
        // returns.
        chipName = convertChipName(chipName);

        // An UnknownDevice built with ToolType.Cmdline decides whether the chip is supported.
        // Invalid devices are rejected without storing anything.
        UnknownDevice device = new UnknownDevice(chipName, ToolType.Cmdline);
        if(!device.isValid())
        {
            Log.errorln(Messages.FastbootView_Unsupported_Device);

            printChipNameOptions();

            return false;
        }

        this.setChipName(chipName);
        this.setDevice(device);

        return true;
    }

    /**
     * The input is rejected when the array or argument is absent or empty, or when it names an
     * existing directory.
     */
    public boolean parseOutputFile(String[] cmdLine, int paramSize)
    {
        if(cmdLine == null)
        {
            Log.errorln(NLS.bind(Messages.CMD_PARAMETER_NotFound,
                    EEmmcImg.outputFile.name()));
            return false;
        }

        if(paramSize < EEmmcImg.outputFile.ordinal())
        {
            Log.errorln(NLS.bind(Messages.CMD_PARAMETER_NotFound,
                    EEmmcImg.outputFile.name()));
            return false;
        }

        String outputFilePath = cmdLine[EEmmcImg.outputFile.ordinal()];
        boolean isEmpty = (outputFilePath == null) || (outputFilePath.isEmpty());
        if (isEmpty) {
            Log.errorln(NLS.bind(Messages.CMD_PARAMETER_IsNull,
                    EEmmcImg.outputFile.name()));
            return false;
        }

        // Only the directory case is checked, so a path to a file that does not exist yet is
        // accepted.
        File file = new File(outputFilePath);

        if (file.isDirectory()) {
            Log.errorln(NLS
                    .bind(Messages.AbstractBurner_msg_the_file_can_not_be_a_directory,
                            file.getName()));

            return false;
        }

        this.setOutputPath(outputFilePath);

        return true;
    }

    public boolean parseXmlPath(String[] cmdLine, int paramSize)
    {
        if(cmdLine == null)
        {
            Log.errorln(NLS.bind(Messages.CMD_PARAMETER_NotFound,
                    EEmmcImg.xmlPath.name()));
            return false;
        }

        if(paramSize < EEmmcImg.xmlPath.ordinal())
        {
            Log.errorln(NLS.bind(Messages.CMD_PARAMETER_NotFound,
                    EEmmcImg.xmlPath.name()));
            return false;
        }

        String xmlPath = cmdLine[EEmmcImg.xmlPath.ordinal()];
        File file = new File(xmlPath);
        // The XML must already exist as a regular file, unlike the output path.
        if(!file.exists() || !file.isFile())
        {
            Log.errorln(NLS.bind(
                    Messages.ERROR_CURRENT_XML_PATH_NOT_FOUND, xmlPath));
            return false;
        }

        try
        {
            // A dom4j DocumentException from loading is caught below and reported as a failed
            // load.
            PartitionInfo info = PartitionItem.load(file, true);
            List<PartitionItem> partitionList = info.getChildren();
            // A document that parses but yields no partitions is treated the same as a load
            // failure.
            if(partitionList == null || partitionList.size() <=0)
            {
                Log.errorln(NLS.bind(
                        Messages.MESSAGE_FAILED_To_LOAD_FILE, file.getName()));
                return false;
            }
            // Both fields are set together, and only after a non-empty partition list is
            // confirmed. This keeps xmlPath and partitionList consistent with each other.
            this.setXmlPath(xmlPath);
            this.setPartitionList(partitionList);
        }
        catch (DocumentException e)
        {
            Log.errorln(NLS.bind(
                    Messages.MESSAGE_FAILED_To_LOAD_FILE, file.getName()));
            e.printStackTrace();
            return false;
        }
        return true;
    }
    /**
     * Prints the argument order and a sample invocation. It is shown after any failure in
     * parseAllParameter.
     */
    public static void printEmmcImgEg()
    {
        Log.println("hiburn.jar --emmcimg  <chipName>      <outputFile>              <xmlPath>           ");
        Log.println("hiburn.jar --emmcimg  hi3798cv200   image/emmcImg.bin    image/emmc_partitions.xml  ");
    }

    public String getChipName()
    {
        return chipName;
    }

    public void setChipName(String chipName)
    {
        this.chipName = chipName;
    }

    public UnknownDevice getDevice()
    {
        return device;
    }

    public void setDevice(UnknownDevice device)
    {
        this.device = device;
    }

    public String getXmlPath()
    {
        return xmlPath;
    }

    public void setXmlPath(String xmlPath)
    {
        this.xmlPath = xmlPath;
    }

    public List<PartitionItem> getPartitionList()
    {
        return partitionList;
    }

    public void setPartitionList(List<PartitionItem> partitionList)
    {
        this.partitionList = partitionList;
    }

    public String getOutputPath()
    {
        return outputPath;
    }

    public void setOutputPath(String outputPath)
    {
        this.outputPath = outputPath;
    }

}
