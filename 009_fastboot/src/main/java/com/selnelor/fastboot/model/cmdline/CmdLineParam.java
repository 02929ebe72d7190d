/*
 * Holds parsed command-line values: the XML path, the programmer path and the partitions chosen
 * from the XML, plus the flags -x and -p that name the two paths. Setters store the given
 * references as they are, so the partition list is shared with the caller and not copied.
 */
package com.selnelor.fastboot.model.cmdline;

import com.selnelor.fastboot.model.PartitionItem;

import java.util.List;

public class CmdLineParam {
    /**
     * xml file path
     */
    public static final String XML = "-x";
    
    /**
     * Programmer file path
     */
    public static final String PROGRAMMER = "-p";
    
    private String xmlPath;
    
    /**
     * 决定xml里面哪些分区写到nand的image里面
     */
    private List<PartitionItem> partitionList;
    
    private String programmerPath;

    public String getXmlPath() {
        return xmlPath;
    }

    public void setXmlPath(String xmlPath) {
        this.xmlPath = xmlPath;
    }

    public List<PartitionItem> getPartitionList() {
        return partitionList;
    }

    public void setPartitionList(List<PartitionItem> partitionList) {
        this.partitionList = partitionList;
    }

    public String getProgrammerPath() {
        return programmerPath;
    }

    public void setProgrammerPath(String programmerPath) {
        this.programmerPath = programmerPath;
    }
    
}
