/*
 * Builds NAND burner images for the V610 controller: for each checked partition it reads the
 * source file one page at a time, pads the page to page size plus 32 bytes with 0xFF, and hands it
 * to the inherited ECC page generator with numbers chosen per ECC/page combination. Depending on
 * options, each page may then be randomized by its index within the block. In pin-save mode, one
 * 32-byte sector of the first page of a partition starting at address 0 is bit-inverted. Pages are
 * written at a page-plus-OOB stride into a ".burn" file. Two static tables, keyed by page type and
 * ECC type, supply the OOB length used for randomization and the index of the inverted sector.
 */
package com.selnelor.fastboot.packagers.nand.ip;

import com.selnelor.fastboot.Messages;
import com.selnelor.fastboot.model.FileSystem;
import com.selnelor.fastboot.model.PartitionItem;
import com.selnelor.fastboot.model.config.PreferenceConfig;
import com.selnelor.fastboot.model.define.IBurner;
import com.selnelor.fastboot.model.define.IFastbootProgressMonitor;
import com.selnelor.fastboot.packagers.nand.FlashOption;
import com.selnelor.fastboot.packagers.nand.NandCRandom;
import com.selnelor.fastboot.packagers.nand.PageType;
import com.selnelor.fastboot.packagers.nand.ReversePageEccSector;
import com.selnelor.fastboot.packagers.nand.ecc.ECCType;
import com.selnelor.fastboot.packagers.nand.ecc.ECCV610;
import com.selnelor.fastboot.preferences.FastbootPreferences;
import com.selnelor.fastboot.utilitily.BytesUtils;
import com.selnelor.fastboot.utilitily.FileUtils;
import com.selnelor.fastboot.utilitily.HiToolUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

public class NandIPV610 extends NandIPCommon {
     //used oob size per page size / ecc combination
    private static Map<String, Integer> map = new HashMap<String, Integer>();
    static{
        // Keys are page size followed by ECC strength, spelled exactly as getUsedOobSize builds
        // them; a combination with no key makes that method return 0, and make then randomizes
        // over the option's own OOB size instead. There are no 32K keys.
        map.put("2k4bit", 60);
        map.put("2k13bit", 64);
        map.put("2k24bit", 116);
        map.put("2k27bit", 128);
        map.put("4k4bit", 88);
        map.put("4k13bit", 112);
        map.put("4k24bit", 200);
        map.put("4k27bit", 224);
        map.put("8k24bit", 368);
        map.put("8k27bit", 416);
        map.put("8k41bit", 608);
        map.put("8k60bit", 896);
        map.put("8k80bit", 1152);
        map.put("16k41bit", 1184);
        map.put("16k60bit", 1760);
        map.put("16k80bit", 2272);
    }
    /**
     * Passed as the first constructor argument of every entry in the reverse-sector table below.
     */
    private static int NANDIP_V610 = 1552;
    /**
     * Byte length of the region inverted in page 0; the table's sector index is multiplied by it,
     * so index 3 starts the inversion at byte 96.
     */
    private static final int REVERSE_DATA_LENTH=32;
    /**
     * Searched by getPageSizeEccReverseSector on page type and ECC type; the last argument is the
     * sector index used in pin-save mode. No 13bit or 27bit entries exist, so those combinations
     * find nothing and make keeps sector index 0.
     */
    private static final ReversePageEccSector[] hinfc610_page_ecc_reverse_sector =
        {
        new ReversePageEccSector( NANDIP_V610, PageType.Size8K, ECCType.Ecc24bit, 0),
        new ReversePageEccSector( NANDIP_V610, PageType.Size4K, ECCType.Ecc24bit, 1),
        new ReversePageEccSector( NANDIP_V610, PageType.Size8K, ECCType.Ecc41bit, 2),
        new ReversePageEccSector( NANDIP_V610, PageType.Size16K, ECCType.Ecc41bit, 3),
        new ReversePageEccSector( NANDIP_V610, PageType.Size2K, ECCType.Ecc4bit, 4),
        new ReversePageEccSector( NANDIP_V610, PageType.Size4K, ECCType.Ecc4bit, 5),
        new ReversePageEccSector( NANDIP_V610, PageType.Size2K, ECCType.Ecc24bit, 6),
        new ReversePageEccSector( NANDIP_V610, PageType.Size16K, ECCType.Ecc60bit, 7),
        new ReversePageEccSector( NANDIP_V610, PageType.Size8K, ECCType.Ecc60bit, 8),
        new ReversePageEccSector( NANDIP_V610, PageType.Size16K, ECCType.Ecc80bit, 9),
        new ReversePageEccSector( NANDIP_V610, PageType.Size32K, ECCType.Ecc41bit, 10),
        new ReversePageEccSector( NANDIP_V610, PageType.Size32K, ECCType.Ecc60bit, 11),
        new ReversePageEccSector( NANDIP_V610, PageType.Size8K, ECCType.Ecc80bit, 12),
        new ReversePageEccSector( NANDIP_V610, PageType.Size32K, ECCType.Ecc80bit, 13)
        };

    @Override
    public FlashOption[] getAvailableOptions(IBurner burner) {
        // Sixteen fixed combinations regardless of the burner passed in; none use 32K pages,
        // although genPageData also has branches for 32K.
        return new FlashOption[] {
                new FlashOption(ECCType.Ecc4bit, PageType.Size2K, -1),
                new FlashOption(ECCType.Ecc13bit, PageType.Size2K, -1),
                new FlashOption(ECCType.Ecc24bit, PageType.Size2K, -1),
                new FlashOption(ECCType.Ecc27bit, PageType.Size2K, -1),
                new FlashOption(ECCType.Ecc4bit, PageType.Size4K, -1),
                new FlashOption(ECCType.Ecc13bit, PageType.Size4K, -1),
                new FlashOption(ECCType.Ecc24bit, PageType.Size4K, -1),
                new FlashOption(ECCType.Ecc27bit, PageType.Size4K, -1),
                new FlashOption(ECCType.Ecc24bit, PageType.Size8K, -1),
                new FlashOption(ECCType.Ecc27bit, PageType.Size8K, -1),
                new FlashOption(ECCType.Ecc41bit, PageType.Size8K, -1),
                new FlashOption(ECCType.Ecc60bit, PageType.Size8K, -1),
                new FlashOption(ECCType.Ecc80bit, PageType.Size8K, -1),
                new FlashOption(ECCType.Ecc41bit, PageType.Size16K, -1),
                new FlashOption(ECCType.Ecc60bit, PageType.Size16K, -1),
                new FlashOption(ECCType.Ecc80bit, PageType.Size16K, -1),
        };
    }



    /**
     * Picks two integers per ECC/page combination and delegates to the inherited
     * genPageDataBytesFor610. Within one ECC type the page sizes share values, except 32K, whose
     * first value is 62 instead of 30.
     */
    @Override
    public byte[] genPageData(byte[] pagebuf, FlashOption option, int oobSize) {
        // A new ECC helper per call; make calls this once per page.
        ECCV610 ecc = new ECCV610();
        if (option.getEccType() == ECCType.Ecc4bit) {
            if (option.getPageType() == PageType.Size2K) {
                return genPageDataBytesFor610(ecc, option, pagebuf, 30, 14);
            }
            else if (option.getPageType() == PageType.Size4K) {
                return genPageDataBytesFor610(ecc, option, pagebuf, 30, 14);
            }
        }
        if (option.getEccType() == ECCType.Ecc13bit) {
            if (option.getPageType() == PageType.Size2K) {
                return  genPageDataBytesFor610(ecc, option, pagebuf, 14, 24);
            }
            else if (option.getPageType() == PageType.Size4K) {
                return  genPageDataBytesFor610(ecc, option, pagebuf, 14, 24);
            }
        }
        if (option.getEccType() == ECCType.Ecc24bit) {
            if (option.getPageType() == PageType.Size2K) {
                return   genPageDataBytesFor610(ecc, option, pagebuf, 30, 42);
            }
            else if (option.getPageType() == PageType.Size4K) {
                return   genPageDataBytesFor610(ecc, option, pagebuf, 30, 42);
            }
            else if (option.getPageType() == PageType.Size8K) {
                return  genPageDataBytesFor610(ecc, option, pagebuf, 30, 42);
            }
        }
        if (option.getEccType() == ECCType.Ecc27bit) {
            if (option.getPageType() == PageType.Size2K) {
                return   genPageDataBytesFor610(ecc, option, pagebuf, 30, 48);
            }
            else if (option.getPageType() == PageType.Size4K) {
                return   genPageDataBytesFor610(ecc, option, pagebuf, 30, 48);
            }
            else if (option.getPageType() == PageType.Size8K) {
                return   genPageDataBytesFor610(ecc, option, pagebuf, 30, 48);
            }
        }
        if (option.getEccType() == ECCType.Ecc41bit) {
            if (option.getPageType() == PageType.Size8K) {
                return  genPageDataBytesFor610(ecc, option, pagebuf, 30, 72);
            }
            else if (option.getPageType() == PageType.Size16K) {
                return  genPageDataBytesFor610(ecc, option, pagebuf, 30, 72);
            }
            else if (option.getPageType() == PageType.Size32K) {
                return  genPageDataBytesFor610(ecc, option, pagebuf, 62, 72);
            }
        }
        if (option.getEccType() == ECCType.Ecc60bit) {
            if (option.getPageType() == PageType.Size8K) {
                return  genPageDataBytesFor610(ecc, option, pagebuf, 30, 108);
            }
            else if (option.getPageType() == PageType.Size16K) {
                return  genPageDataBytesFor610(ecc, option, pagebuf, 30, 108);
            }
            else if (option.getPageType() == PageType.Size32K) {
                return  genPageDataBytesFor610(ecc, option, pagebuf, 62, 108);
            }
        }
        if (option.getEccType() == ECCType.Ecc80bit) {
            if (option.getPageType() == PageType.Size8K) {
                return  genPageDataBytesFor610(ecc, option, pagebuf, 30, 140);
            }
            else if (option.getPageType() == PageType.Size16K) {
                return  genPageDataBytesFor610(ecc, option, pagebuf, 30, 140);
            }
            else if (option.getPageType() == PageType.Size32K) {
                return  genPageDataBytesFor610(ecc, option, pagebuf, 62, 140);
            }
        }
        // Reached for combinations with no branch, such as 4bit with 8K pages; make treats null as
        // the end of that partition's pages.
        return null;
    }

    @Override
    public void make(String outputPath, FlashOption option, List<PartitionItem> partitions, int blocksize,  boolean isSelectRandom,
            IFastbootProgressMonitor fastbootMonitor, IProgressMonitor monitor) {
        int usedOobSize=0;
        // 0 when the combination has no map entry; the randomizer below then falls back to
        // option.getOOBSize().
        usedOobSize = getUsedOobSize(option);
        fastbootMonitor.infoln("\nStart to make nand burner image...");
        fastbootMonitor.infoln("Options: " + option.toString() + "\n");

        monitor.beginTask(Messages.NandImageDialog_Title, partitions.size());

        // -1 turns randomization off. Example: a block size of 262144 with a page size of 2048
        // gives 128 pages per block; for the 8K type the divisor is fixed at 8192.
        int pagePerBlock=-1;
        if(isSelectRandom && blocksize>-1){
            if(option.getPageType().getPageSize()!= PageType.Size8K.getPageSize())
                pagePerBlock=blocksize/option.getPageType().getPageSize();
            else
                pagePerBlock=blocksize/8192;
        }

        // Every partition, whether skipped, failed or finished, reports one unit of work, matching
        // the partitions.size() total given to beginTask.
        for (Iterator<PartitionItem> iter = partitions.iterator(); iter.hasNext();) {
            PartitionItem p = iter.next();

            // Cancelling returns without calling monitor.done() or printing the closing message.
            if (monitor.isCanceled()) {
                return;
            }

            // Unchecked partitions and partitions without a source file produce no output.
            if (!p.isChecked() || p.getFile() == null) {
                monitor.worked(1);
                continue;
            }

            differenceBlockSize(p,blocksize);

            fastbootMonitor.info("Make image for '" + p.getFile().getName() + "'...");

            int readPageSize = option.getPageType().getPageSize();
            int pageNum = 0;
            // yaffs source files store 32 spare bytes after each page, so a read stride includes
            // them.
            if (p.getFileSystem() == FileSystem.yaffs) {
                readPageSize = option.getPageType().getPageSize() + 32; //yaffs2
            }

            // Ceiling division, so a trailing partial page is still written. Example: 5000 bytes
            // at 2048 per page gives (5000+2047)/2048 = 3 pages.
            pageNum = (int) ((p.getFile().length() + readPageSize - 1L) / readPageSize);
            if (p.getFileSystem() == FileSystem.yaffs) {
                // yaffs uses floor division, so a trailing partial record is dropped. Example:
                // 4200 bytes at 2080 per record gives 2 pages.
                pageNum = (int) (p.getFile().length() / readPageSize);
            }
            File destFile = new File(outputPath + File.separator + p.getFile().getName() + ".burn");

            // Any earlier output for this partition is removed before the file is reopened in "rw"
            // mode.
            if (destFile.exists()) {
                FileUtils.deleteFile(destFile);
            }
            RandomAccessFile read = null;
            RandomAccessFile write = null;
            // Despite its name, true means success so far; the finally block deletes the output
            // only when this has been set to false.
            boolean failed = true;
            try {
                read = new RandomAccessFile(p.getFile(), "r");
                write = new RandomAccessFile(destFile, "rw");

                // Buffer length; for non-yaffs input the last 32 bytes are never read into and
                // stay 0xFF apart from the two bytes zeroed below.
                int writePageSize = option.getPageType().getPageSize() + 32; //+32, save space of yaffs2
                long partStart=p.getStart();
                int page0ReverseSec = 0;
                boolean page0ReverseFlag=false;
                boolean nandPinSaveMpde=false;
                // The pin-save setting comes from the command-line configuration when running from
                // the command line, otherwise from the stored preferences.
                if(HiToolUtils.isCmdLine()){
                    nandPinSaveMpde=PreferenceConfig.isImgOpenPinSaveMode();
                }else {
                    nandPinSaveMpde=FastbootPreferences.isNandPinSaveMpde();
                }
                // Inversion applies only to a partition whose start address is 0.
                if(nandPinSaveMpde && partStart==0){
                    PageType pagetype =option.getPageType();
                    ECCType ecctype = option.getEccType();
                    ReversePageEccSector tempSector = getPageSizeEccReverseSector(pagetype,ecctype);
                    // When no table entry matches, the index stays 0 and the first 32 bytes are
                    // the ones inverted.
                    if(tempSector!= null)
                        page0ReverseSec = tempSector.getReverse_sec();

                }
                for (int iPageNum = 0; iPageNum < pageNum; iPageNum++) {

                    byte[] pagebuf;
                    int off;
                    // Both files are closed here before returning; the finally block still runs
                    // afterwards, and the partial output is not deleted because failed is still
                    // true.
                    if (monitor.isCanceled()) {
                        try {
                            read.close();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                        try {
                            write.close();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                        return;
                    }
                    // Prefilled with 0xFF so a short final read leaves the rest of the page as
                    // 0xFF.
                    pagebuf = BytesUtils.genBytesWithFF(writePageSize);

                    byte[] data = null;
                    try {
                        read.seek((long) iPageNum * readPageSize);
                        int length = read.read(pagebuf, 0, readPageSize);
                        // A negative length only prints a message; the page continues as 0xFF
                        // apart from the two zeroed bytes.
                        if (length < 0) {
                            System.out.println("Read Error.");
                        }

                        // The last two bytes of every page buffer are set to zero, including the
                        // last two spare bytes read from a yaffs record.
                        pagebuf[writePageSize - 1] = 0x00;
                        pagebuf[writePageSize - 2] = 0x00;

                    } catch (IOException e) {
                        fastbootMonitor.warnln("FAILED! (Read data error.)");
                        failed = false;
                        break;
                    }
                    try {
                        // The option's OOB size is passed, not usedOobSize.
                        data = genPageData(pagebuf, option, option.getOOBSize());
                        if (data == null) {
                            break;
                        }
                        // The fourth argument is the page's index within its block. Example: with
                        // 64 pages per block, page 130 is randomized as page 2.
                        if(pagePerBlock>-1){
                            NandCRandom  mRandom=new NandCRandom();
                            if(usedOobSize!=0) 
                                mRandom.page_random_genV610(data, option.getPageType().getPageSize(), usedOobSize, (iPageNum%pagePerBlock));
                            else
                                mRandom.page_random_genV610(data, option.getPageType().getPageSize(), option.getOOBSize(), (iPageNum%pagePerBlock));
                        }

                        // Inversion runs after randomization, so it flips the randomized bytes;
                        // the flag limits it to the first page of the partition.
                        if(nandPinSaveMpde && partStart==0){
                            if(!page0ReverseFlag){
                                // Example: 4K pages with 24bit ECC give table index 1, so bytes 32
                                // to 63 are inverted.
                                off=REVERSE_DATA_LENTH*page0ReverseSec;
                                reverseBuf(data, off,REVERSE_DATA_LENTH);
                            }
                            page0ReverseFlag=true;
                        }

                        // Output pages are placed at a stride of page size plus OOB size,
                        // independent of the 32-byte read padding.
                        write.seek((long) iPageNum * (option.getPageType().getPageSize() + option.getOOBSize()));
                        write.write(data);
                        // After each write the file length must be a whole number of strides,
                        // otherwise this partition fails and its output is deleted.
                        if (write.length() % (option.getPageType().getPageSize() + option.getOOBSize()) != 0) {
                            fastbootMonitor.warnln("FAILED! (Could not write output file.)");
                            failed = false;
                            break;
                        }
                    } catch (Exception e) {
                        fastbootMonitor.warnln("FAILED! (Data convert error.)");
                        failed = false;
                        break;
                    }

                }
            } catch (FileNotFoundException e) {
                fastbootMonitor.warnln("FAILED! (Source file not found.)");
                monitor.worked(1);
                continue;
            }
            finally {
                try {
                    if (read != null) {
                        read.close();
                    }
                } catch (IOException e) {
                    fastbootMonitor.warnln("FAILED! (Close file error.)");
                }
                try {
                    if (write != null) {
                        write.close();
                    }
                } catch (IOException e) {
                    fastbootMonitor.warnln("FAILED! (Close file error.)");
                }
                // A partition with a read, write or conversion failure loses its partial output
                // and skips the OK message; the continue here overrides normal flow.
                if (!failed) {
                    FileUtils.deleteFile(destFile);
                    monitor.worked(1);
                    continue;
                }
            }

            // Reports the partition's start address and length from the partition item, not the
            // size of the written file.
            fastbootMonitor.info("OK!");
            fastbootMonitor.warnln("(Start Address = 0x" + Long.toHexString(p.getStart()) + ", Length = 0x"
                    + Long.toHexString(p.getLength()) + ")");

            monitor.worked(1);
        }

        // Reached only when the loop was not cancelled.
        fastbootMonitor.infoln("\nImage creating operation ends. All of the selected partitions are processed.");
        monitor.done();
    }

    /**
     * Linear scan returning the first entry whose page type and ECC type both match, or null when
     * none does.
     */
    private ReversePageEccSector getPageSizeEccReverseSector( PageType pagetype, ECCType ecctype) {
        ReversePageEccSector[] tempSector=hinfc610_page_ecc_reverse_sector ;
        for(int i=0;i<tempSector.length;i++){
            if(tempSector[i].getEcctype()==ecctype && tempSector[i].getPagetype()==pagetype )
                return tempSector[i];
        }
        return null;
    }

    /**
     * Returns the table value for the option's combination. Example: 8K pages with 41bit ECC
     * return 608. Any combination without a branch or key falls through to 0.
     */
    private int getUsedOobSize(FlashOption option) {
        int usedOobSize = 0;
        if(option.getEccType() == ECCType.Ecc4bit){
            if(option.getPageType() == PageType.Size2K){
                if(map.get("2k4bit")!=null)
                    return map.get("2k4bit");
            }
            else if(option.getPageType() == PageType.Size4K) {
                if(map.get("4k4bit")!=null)
                    return map.get("4k4bit");
            }
        }
        if(option.getEccType() == ECCType.Ecc13bit){
            if(option.getPageType() == PageType.Size2K){
                if(map.get("2k13bit")!=null)
                    return map.get("2k13bit");
            }
            else if(option.getPageType() == PageType.Size4K) {
                if(map.get("4k13bit")!=null)
                    return map.get("4k13bit");
            }
        }

        if(option.getEccType() == ECCType.Ecc24bit){
            if(option.getPageType() == PageType.Size2K){
                if(map.get("2k24bit")!=null)
                    return map.get("2k24bit");
            }
            else if(option.getPageType() == PageType.Size4K) {
                if(map.get("4k24bit")!=null)
                    return map.get("4k24bit");
            }
            else if(option.getPageType() == PageType.Size8K) {
                if(map.get("8k24bit")!=null)
                    return map.get("8k24bit");
            }   
        }

        if(option.getEccType() == ECCType.Ecc27bit){
            if(option.getPageType() == PageType.Size2K){
                if(map.get("2k27bit")!=null)
                    return map.get("2k27bit");
            }
            else if(option.getPageType() == PageType.Size4K) {
                if(map.get("4k27bit")!=null)
                    return map.get("4k27bit");
            }
            else if(option.getPageType() == PageType.Size8K) {
                if(map.get("8k27bit")!=null)
                    return map.get("8k27bit");
            }   
        }

        if(option.getEccType() == ECCType.Ecc41bit){
            if(option.getPageType() == PageType.Size8K){
                if(map.get("8k41bit")!=null)
                    return map.get("8k41bit");
            }
            else if(option.getPageType() == PageType.Size16K) {
                if(map.get("16k41bit")!=null)
                    return map.get("16k41bit");
            }
        }

        if(option.getEccType() == ECCType.Ecc60bit){
            if(option.getPageType() == PageType.Size8K){
                if(map.get("8k60bit")!=null)
                    return map.get("8k60bit");
            }
            else if(option.getPageType() == PageType.Size16K) {
                if(map.get("16k60bit")!=null)
                    return map.get("16k60bit");
            }
        }

        if(option.getEccType() == ECCType.Ecc80bit){
            if(option.getPageType() == PageType.Size8K){
                if(map.get("8k80bit")!=null)
                    return map.get("8k80bit");
            }
            else if(option.getPageType() == PageType.Size16K) {
                if(map.get("16k80bit")!=null)
                    return map.get("16k80bit");
            }
        }

        return usedOobSize;
    }

    /**
     * XORs each byte in [startOff, startOff+reverseLen) with 0xFF in place; a range past the
     * buffer's end throws ArrayIndexOutOfBoundsException.
     */
    private static void reverseBuf(byte[] buf, int startOff, int reverseLen){
        for(int i=startOff;i<startOff+reverseLen;i++){

            buf[i]=(byte) (buf[i]^0xff);//reverse data, invert every bit
        }
    }


    /**
     * Display name for this controller.
     */
    public String toString() {
        return "HiNand IP V610";
    }
}
