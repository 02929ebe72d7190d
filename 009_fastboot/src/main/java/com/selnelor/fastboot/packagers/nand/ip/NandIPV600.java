/*
 * Turns each checked partition image into a NAND burn image, written next to the others as the
 * source name plus ".burn", one page at a time. Each chunk of the source is read into a
 * 0xFF-filled page buffer and may get the BVT empty flag. It is then encoded through ECCV600 by
 * genPageData and may be randomized. For a partition starting at address 0 in pin-save mode,
 * 32-byte areas of its first two pages are inverted. After the data pages, setEmptyFlag may pad
 * the last block with encoded empty pages. getAvailableOptions must run before make, because it
 * stores the burner and board type that make and its helpers read.
 */
package com.selnelor.fastboot.packagers.nand.ip;

import com.selnelor.fastboot.Messages;
import com.selnelor.fastboot.model.FileSystem;
import com.selnelor.fastboot.model.PartitionItem;
import com.selnelor.fastboot.model.config.PreferenceConfig;
import com.selnelor.fastboot.model.define.IBurner;
import com.selnelor.fastboot.model.define.IFastbootProgressMonitor;
import com.selnelor.fastboot.model.devices.unknown.UDProperties;
import com.selnelor.fastboot.model.devices.unknown.UnknownDevice;
import com.selnelor.fastboot.packagers.nand.BlockType;
import com.selnelor.fastboot.packagers.nand.FlashOption;
import com.selnelor.fastboot.packagers.nand.NandCRandom;
import com.selnelor.fastboot.packagers.nand.PageType;
import com.selnelor.fastboot.packagers.nand.ReverseBlockSizeSector;
import com.selnelor.fastboot.packagers.nand.ReversePageEccSector;
import com.selnelor.fastboot.packagers.nand.ecc.ECCType;
import com.selnelor.fastboot.packagers.nand.ecc.ECCV600;
import com.selnelor.fastboot.preferences.FastbootPreferences;
import com.selnelor.fastboot.utilitily.BytesUtils;
import com.selnelor.fastboot.utilitily.FileUtils;
import com.selnelor.fastboot.utilitily.HiToolUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class NandIPV600 extends NandIPCommon {

    /**
     * Set by getAvailableOptions; make reads it to reach the device settings when the board type
     * is BVT.
     */
    private IBurner burner;
    /**
     * Board type from the device's TYPE property, set by getAvailableOptions; BVT turns on the
     * empty-flag and pin-save handling, while null or any other value leaves it off.
     */
    private String boardType;

    /**
     * Version tag passed into every entry of both tables below.
     */
    private static int NANDIP_V600 = 0x0600;

    /**
     * Maps each page size and ECC type pair to a sector index; page 0 has the 32 bytes at offset
     * 32 times that index inverted in pin-save mode. For example 4K pages with 24-bit ECC give
     * index 3, so bytes 96 to 127. make clones this array unless it picks the V620 table.
     */
    static final ReversePageEccSector[] hifmc100_page_ecc_reverse_sector = {
            new ReversePageEccSector(NANDIP_V600, PageType.Size2K, ECCType.Ecc4bit, 0x0),
            new ReversePageEccSector(NANDIP_V600, PageType.Size2K, ECCType.Ecc24bit1k, 0x1),
            new ReversePageEccSector(NANDIP_V600, PageType.Size4K, ECCType.Ecc4bit, 0x2),
            new ReversePageEccSector(NANDIP_V600, PageType.Size4K, ECCType.Ecc24bit1k, 0x3),
            new ReversePageEccSector(NANDIP_V600, PageType.Size8K, ECCType.Ecc24bit1k, 0x4),
            new ReversePageEccSector(NANDIP_V600, PageType.Size8K, ECCType.Ecc40bit1k, 0x5),
            new ReversePageEccSector(NANDIP_V600, PageType.Size16K, ECCType.Ecc40bit1k, 0x6),
            new ReversePageEccSector(NANDIP_V600, PageType.Size16K, ECCType.Ecc64bit1k, 0x7),
            new ReversePageEccSector(NANDIP_V600, PageType.Size8K, ECCType.Ecc64bit1k, 0x8),
    };

    /**
     * Maps pages per block to the sector index that sets page 1's inversion offset;
     * getBlockSizeReverseSector matches on pages per block, not on bytes.
     */
    private static final ReverseBlockSizeSector[] hifmc100_blocksize_reverse_sector = {
            new ReverseBlockSizeSector(NANDIP_V600, BlockType.BlockSize64, 0x0),
            new ReverseBlockSizeSector(NANDIP_V600, BlockType.BlockSize128, 0x1),
            new ReverseBlockSizeSector(NANDIP_V600, BlockType.BlockSize256, 0x2),
            new ReverseBlockSizeSector(NANDIP_V600, BlockType.BlockSize512, 0x3),
    };

    /**
     * Lists the ECC and page-size choices for the device and, as a side effect, records the burner
     * and board type for make. A BVT board with an SPINANDBURN value other than -1 gets four
     * options, a BVT board without one gets seven, and every other board gets nine, including
     * 40-bit ECC at 8K and 16K pages.
     */
    @Override
    public FlashOption[] getAvailableOptions(IBurner burner) {
        this.burner = burner;
        UDProperties properties = ((UnknownDevice)burner.getBurnContext().getDeviceSetting()).getProperties();
        boardType = properties.queryForString("TYPE");
        // Null when the property is absent, which the BVT branch treats the same as -1.
        Integer spiNand = properties.queryForInteger("SPINANDBURN");
        // genernate options for BVT.
        if (null != boardType && boardType.equalsIgnoreCase("BVT")) {
            if (null != spiNand && spiNand.intValue() != -1) {
                return new FlashOption[]{
                        new FlashOption(ECCType.Ecc4bit, PageType.Size2K, 60),
                        new FlashOption(ECCType.Ecc24bit1k, PageType.Size2K, 116),
                        new FlashOption(ECCType.Ecc4bit, PageType.Size4K, 88),
                        new FlashOption(ECCType.Ecc24bit1k, PageType.Size4K, 200)
                };
            } else {
                return new FlashOption[]{
                        new FlashOption(ECCType.Ecc4bit, PageType.Size2K, 64),
                        new FlashOption(ECCType.Ecc16bit1k, PageType.Size2K, 88),
                        new FlashOption(ECCType.Ecc24bit1k, PageType.Size2K, 128),

                        new FlashOption(ECCType.Ecc4bit, PageType.Size4K, 128),
                        new FlashOption(ECCType.Ecc16bit1k, PageType.Size4K, 144),
                        new FlashOption(ECCType.Ecc24bit1k, PageType.Size4K, 200),

                        new FlashOption(ECCType.Ecc24bit1k, PageType.Size8K, 368),

                };
            }
        }
        // Non-BVT boards, including a null board type, get this list.
        return new FlashOption[]{
                new FlashOption(ECCType.Ecc4bit, PageType.Size2K, 64),
                new FlashOption(ECCType.Ecc16bit1k, PageType.Size2K, 88),
                new FlashOption(ECCType.Ecc24bit1k, PageType.Size2K, 128),

                new FlashOption(ECCType.Ecc4bit, PageType.Size4K, 128),
                new FlashOption(ECCType.Ecc16bit1k, PageType.Size4K, 144),
                new FlashOption(ECCType.Ecc24bit1k, PageType.Size4K, 200),

                new FlashOption(ECCType.Ecc24bit1k, PageType.Size8K, 368),

                new FlashOption(ECCType.Ecc40bit1k, PageType.Size8K, 600),

                new FlashOption(ECCType.Ecc40bit1k, PageType.Size16K, 1200)
        };
    }

    /**
     * Chooses the ECCV600 layout arguments for genPageDataBytes from the ECC type, the page size
     * and, for 16-bit ECC only, the spare size. Any combination not listed, such as 16-bit ECC on
     * 2K pages with a 64-byte spare area, returns null. Writing that null then throws, which make
     * and setEmptyFlag report as a failure.
     */
    @Override
    public byte[] genPageData(byte[] pagebuf, FlashOption option, int oobSize) {
        // A fresh encoder is built on every call, which means once per page.
        ECCV600 ecc = new ECCV600();
        if (option.getEccType() == ECCType.Ecc4bit) {
            if (option.getPageType() == PageType.Size2K) {
                return genPageDataBytes(ecc, option, pagebuf, 30, 14);
            }
            if (option.getPageType() == PageType.Size4K) {
                return genPageDataBytes(ecc, option, pagebuf, 30, 14);
            }
        }
        // Only 16-bit ECC depends on oobSize; every other ECC type uses one argument pair for all
        // the page sizes it supports.
        if (option.getEccType() == ECCType.Ecc16bit1k) {
            if (option.getPageType() == PageType.Size2K) {
                if (oobSize == 8) {
                    return genPageDataBytes(ecc, option, pagebuf, 6, 28);
                } else if (oobSize == 32) {
                    return genPageDataBytes(ecc, option, pagebuf, 30, 28);
                } else if (oobSize == 88) {
                    return genPageDataBytes(ecc, option, pagebuf, 30, 28);
                } else {
                    return null;
                }
            } else if (option.getPageType() == PageType.Size4K) {
                if (oobSize == 16) {
                    return genPageDataBytes(ecc, option, pagebuf, 14, 28);
                } else if (oobSize == 32) {
                    return genPageDataBytes(ecc, option, pagebuf, 30, 28);
                } else if (oobSize == 128) {
                    return genPageDataBytes(ecc, option, pagebuf, 30, 28);
                } else if (oobSize == 144) {
                    return genPageDataBytes(ecc, option, pagebuf, 30, 28);
                } else {
                    return null;
                }
            }
        } else if (option.getEccType() == ECCType.Ecc24bit1k) {
            if (option.getPageType() == PageType.Size2K) {
                return genPageDataBytes(ecc, option, pagebuf, 30, 42);
            }
            if (option.getPageType() == PageType.Size4K) {
                return genPageDataBytes(ecc, option, pagebuf, 30, 42);
            }
            if (option.getPageType() == PageType.Size8K) {
                return genPageDataBytes(ecc, option, pagebuf, 30, 42);
            }
        } else if (option.getEccType() == ECCType.Ecc40bit1k) {
            if (option.getPageType() == PageType.Size8K) {
                return genPageDataBytes(ecc, option, pagebuf, 30, 70);
            }
            if (option.getPageType() == PageType.Size16K) {
                return genPageDataBytes(ecc, option, pagebuf, 30, 70);
            }
        } else if (option.getEccType() == ECCType.Ecc64bit1k) {
            // Ecc64bit1k is not offered by getAvailableOptions, but it has entries in the reverse
            // table, so it is handled here as well.
            if (option.getPageType() == PageType.Size8K) {
                return genPageDataBytes(ecc, option, pagebuf, 30, 112);
            }
            if (option.getPageType() == PageType.Size16K) {
                return genPageDataBytes(ecc, option, pagebuf, 30, 112);
            }
        }

        // Reached for 4-bit or 16-bit ECC with 8K or larger pages, and for any other pairing not
        // listed above.
        return null;
    }

    /**
     * Handles partitions in list order, one progress unit each, skipping unchecked ones and ones
     * without a file. For each one it sizes the pages, opens the source and a fresh .burn file,
     * and decides the pin-save inversion offsets. It then writes one encoded page of pageMakeSize
     * bytes per source page and pads the last block with empty pages where supported.
     */
    @Override
    public void make(String outputPath, FlashOption option, List<PartitionItem> partitions, int blockSize,
                     boolean isSelectRandom, IFastbootProgressMonitor fastbootMonitor, IProgressMonitor monitor) {
        fastbootMonitor.infoln("\nStart to make nand burner image...");
        fastbootMonitor.infoln("Options: " + option.toString() + "\n");
        monitor.beginTask(Messages.NandImageDialog_Title, partitions.size());
        // Random seeds cycle through blockSize / 8192 values; a 128 KiB block gives 16, so page 17
        // uses seed 1. With random off, or blockSize -1, this stays -1 and no page is randomized.
        int randomPageNum = -1; //pagenum % randomPageNum
        if(isSelectRandom && blockSize > -1) {
            randomPageNum = blockSize / 8192;
        }

        for (PartitionItem item : partitions) {
            if (monitor.isCanceled()) {
                return;
            }

            boolean skip = !item.isChecked() || item.getFile() == null;
            if (skip) {
                // Skipped partitions still count one unit so the total matches partitions.size().
                monitor.worked(1);
                continue;
            }

            differenceBlockSize(item, blockSize);

            fastbootMonitor.info("Make image for '" + item.getFile().getName() + "'...");
            // yaffs sources already carry a spare area per page, so a source page is page plus OOB
            // bytes; other file systems supply page data only and the rest of each buffer starts
            // as 0xFF.
            int pageCheckSize = item.getFileSystem() == FileSystem.yaffs ? option.getPageType().getPageSize() + option.getOOBSize() : option.getPageType().getPageSize();
            // yaffs rounds down and drops a trailing partial page; others round up, so a 5000-byte
            // ubiFs file with 2K pages gives (5000 + 2047) / 2048 = 3 pages, the last one padded
            // with 0xFF.
            int pageCount = item.getFileSystem() == FileSystem.yaffs ? (int) (item.getFile().length() / pageCheckSize) : (int) ((item.getFile().length() + pageCheckSize - 1) / pageCheckSize);
            File outFile = new File(outputPath + File.separator + item.getFile().getName() + ".burn");
            // RandomAccessFile in rw mode does not truncate, so a longer older .burn file would
            // otherwise keep stale bytes past the new data.
            if (outFile.exists()) {
                FileUtils.deleteFile(outFile);
            }
            RandomAccessFile inRanFile = null;
            RandomAccessFile outRanFile = null;

            // Cleared on any read, encode or write failure; when it is false the finally block
            // deletes the output and moves on.
            boolean ret = true;
            try {
                inRanFile = new RandomAccessFile(item.getFile(), "r");
                outRanFile = new RandomAccessFile(outFile, "rw");

                // page size after make.
                int pageMakeSize = option.getPageType().getPageSize() + option.getOOBSize();
                byte[] data = null;
                // Pin-save inversion applies only when this partition starts at address 0.
                long start = item.getStart();
                int reversePageSector = 0;
                int reverseBlockSector = 0;
                // decide whether the first pages are reversed
                // the first page reverse flag
                boolean page0ReverseFlag = false;
                // the second page reverse flag
                boolean page1ReverseFlag = false;

                // The user must enable pin-save mode too: from PreferenceConfig when running from
                // the command line, otherwise from FastbootPreferences.
                boolean nandPinSaveMode;
                if (HiToolUtils.isCmdLine()) {
                    nandPinSaveMode = PreferenceConfig.isImgOpenPinSaveMode();
                } else {
                    nandPinSaveMode = FastbootPreferences.isNandPinSaveMpde();
                }
                // to support PinSaveMode - some chipsets. board type is bvt.
                boolean supportPinSaveMode = false;
                boolean supportEmpty = false;
                String curPinSaveMode = null;
                // Only BVT boards query device support. curSelectedNandWay comes from the base
                // class and chooses between the parallel NAND and SPI NAND settings; any other
                // value, or null, leaves both flags false.
                if (null != boardType && boardType.equalsIgnoreCase("BVT")) {
                    boolean isNand = curSelectedNandWay != null && curSelectedNandWay.equalsIgnoreCase("Nand");
                    if (isNand) {
                        // get nand pinsavemode
                        curPinSaveMode = ((UnknownDevice)burner.getBurnContext().getDeviceSetting()).getNandPinSaveMode();
                        // A null or empty mode string means the device reports no pin-save mode.
                        boolean pinSaveMode = null != curPinSaveMode && !curPinSaveMode.isEmpty();
                        if (pinSaveMode) {
                            supportPinSaveMode = true;
                        }
                        supportEmpty = ((UnknownDevice)burner.getBurnContext().getDeviceSetting()).isSupportNandEmpty();

                    } else if ("SPINand".equalsIgnoreCase(curSelectedNandWay)) {
                        // get spi nand pinsavemode
                        curPinSaveMode = ((UnknownDevice)burner.getBurnContext().getDeviceSetting()).getSpiNandPinSaveMode();
                        boolean pinSaveMode = null != curPinSaveMode && !curPinSaveMode.isEmpty();
                        if (pinSaveMode) {
                            supportPinSaveMode = true;
                        }
                        supportEmpty = ((UnknownDevice)burner.getBurnContext().getDeviceSetting()).isSupportSPINandEmpty();
                    }

                }
                // All three must hold: the user preference, a device mode for the selected NAND
                // way, and start address 0.
                boolean isSupport = nandPinSaveMode && supportPinSaveMode && (start == 0);
                // to get reverseflag information
                if (isSupport) {
                    // When the device mode equals the first entry of getPinSaveModeArray, the V620
                    // table is used instead of this class's table.
                    boolean isNandcv200 = null != curPinSaveMode && curPinSaveMode.equalsIgnoreCase(getPinSaveModeArray()[0]);
                    // here would clone a factory array .
                    ReversePageEccSector[] sector = isNandcv200 ? NandIPV620.getHinfc620PageEccReverseSector() :
                            hifmc100_page_ecc_reverse_sector.clone();
                    PageType pageType = option.getPageType();
                    ECCType eccType = option.getEccType();
                    // If no entry matches, reversePageSector stays 0 and page 0's inversion covers
                    // bytes 0 to 31.
                    ReversePageEccSector pageSizeEccReverseSector = getPageSizeEccReverseSectorByInputSector(pageType, eccType, sector);
                    if (null != pageSizeEccReverseSector) {
                        reversePageSector =  pageSizeEccReverseSector.getReverse_sec();
                    }
                    // With a 128 KiB block and 2K pages the lookup uses 64 pages per block; no
                    // match leaves reverseBlockSector at 0.
                    ReverseBlockSizeSector blockSizeReverseSector = getBlockSizeReverseSector(blockSize, pageType);
                    if (null != blockSizeReverseSector) {
                        reverseBlockSector = blockSizeReverseSector.getReverse_sec();
                    }
                }

                for (int i = 0; i < pageCount; i++) {
                    // Cancelling returns at once. The finally block still closes both files, and
                    // since ret is true the output is not deleted.
                    if (monitor.isCanceled()) {
                        ret = true;
                        return;
                    }

                    // A short read at the end of the source leaves the unread tail of this buffer
                    // as 0xFF.
                    byte[] pagebuf = BytesUtils.genBytesWithFF(pageMakeSize);

                    try {
                        // Source pages are contiguous at multiples of pageCheckSize.
                        inRanFile.seek((long) i * pageCheckSize);
                        doEmptyForBVT(option, item, pageCheckSize, inRanFile, supportEmpty, pagebuf);
                    } catch (IOException ex) {
                        fastbootMonitor.warnln("FAILED! (Read data error.)");
                        ret = false;
                        break;
                    }

                    try {
                        // The encoded result, not pagebuf, is what gets written, so randomizing
                        // and inverting below act on encoded bytes.
                        data = genPageData(pagebuf, option, option.getOOBSize());
                        // pages should do random if random is selected.
                        if (randomPageNum > -1) {
                            NandCRandom random = new NandCRandom();
                            random.page_random_gen(data, option.getPageType().getPageSize(), option.getOOBSize(), i % randomPageNum);
                        }
                        // the first two pages of a partition at address 0 are reversed if this chipset supports PinSaveMode,
                        // burn should do anti-ambiguity processing.
                        if (isSupport) {
                            // For i = 0 the flag is false, so 32 bytes at 32 * reversePageSector
                            // are inverted and the flag is then set. For i = 1 the second test is
                            // true, so 32 bytes at 32 * reverseBlockSector are inverted and
                            // page1ReverseFlag is set. From page 2 on, neither test passes.
                            if (!page0ReverseFlag) {
                                int page0ReverseOff = 32 * reversePageSector;
                                reverseBuf(data, page0ReverseOff, 32);
                            }
                            boolean reverse = (page0ReverseFlag && !page1ReverseFlag);
                            if (reverse) {
                                int page1ReverseOff = 32 * reverseBlockSector;
                                reverseBuf(data, page1ReverseOff, 32);
                                page1ReverseFlag = true;
                            }

                            page0ReverseFlag = true;
                        }
                        // Output pages sit at i * pageMakeSize, and this leaves the file pointer
                        // at the end of the last page, where setEmptyFlag appends.
                        outRanFile.seek((long) i * pageMakeSize);
                        outRanFile.write(data);
                    } catch (Exception ex) {
                        fastbootMonitor.warnln("FAILED! (Data convert error.)");
                        ret = false;
                        break;
                    }
                }

                // set flag to the remaining pages
                ret = ret && setEmptyFlag(option, blockSize, fastbootMonitor, item, pageCheckSize, pageCount, outRanFile, pageMakeSize, supportEmpty);
                // setEmptyFlag runs only if every data page succeeded, since && short-circuits.
                // This break does not end the partition loop: when ret is false the finally block
                // completes with continue, which replaces the break, so the next partition is
                // still processed.
                if (!ret) {
                    break;
                }
            } catch (FileNotFoundException e) {
                // Thrown when either file cannot be opened. ret is still true here, so the finally
                // block closes whatever was opened without counting progress a second time.
                fastbootMonitor.warnln("FAILED! (Source file not found.)");
                monitor.worked(1);
                continue;
            } finally {
                try {
                    closeStream(inRanFile);
                } catch (IOException e) {
                    fastbootMonitor.warnln("FAILED! (Close file error.)");
                }

                try {
                    closeStream(outRanFile);
                } catch (IOException e) {
                    fastbootMonitor.warnln("FAILED! (Close file error.)");
                }

                // Deletes the incomplete .burn file and counts the partition; this continue also
                // overrides a pending break from the try block.
                if (!ret) {
                    FileUtils.deleteFile(outFile);
                    monitor.worked(1);
                    continue;
                }
            }

            // Reached only when the partition was written completely.
            fastbootMonitor.info("OK!");
            fastbootMonitor.warnln("(Start Address = 0x" + Long.toHexString(item.getStart()) + ", Length = 0x" + Long.toHexString(item.getLength()) + ")");
            monitor.worked(1);
        }

        fastbootMonitor.infoln("\nImage creating operation ends. All of the selected partitions are processed.");
        monitor.done();
    }

    /**
     * Reads up to pageCheckSize bytes of the current source page into pagebuf. Then, on BVT boards
     * with empty-flag support, it clears the two bytes just before page size + 32. For ubiFs they
     * are cleared only when the page holds a byte other than 0xFF. For example, with 2K pages
     * bytes 2078 and 2079 become 0 unless the source page is all 0xFF.
     */
    private void doEmptyForBVT(FlashOption option, PartitionItem item, int pageCheckSize, RandomAccessFile inRanFile, boolean supportEmpty, byte[] pagebuf) throws IOException {
        int read = inRanFile.read(pagebuf, 0, pageCheckSize);
        // At end of file read returns -1; pagebuf stays all 0xFF and the page is still processed.
        if (read < 0) {
            System.out.println("Read Error.");
        }
        // for BVT,do  EMPTY FLAG
        boolean isEmptyAndBVT = (null != boardType && boardType.equalsIgnoreCase("BVT") && supportEmpty);
        if (isEmptyAndBVT) {
            // the empty flag is the two bytes just before page size + 32
            int bvtPageEmptyFlag = option.getPageType().getPageSize() + 32;
            // for ubi, a page that is all 0xff keeps the empty flag as 0xff; other pages get it cleared.
            if (item.getFileSystem() == FileSystem.ubiFs) {
                // For ubiFs, pageCheckSize is the page size alone, so the spare area is not part
                // of this test.
                if (checkBufferFF(pagebuf, pageCheckSize)) {
                    pagebuf[bvtPageEmptyFlag - 1] = 0;
                    pagebuf[bvtPageEmptyFlag - 2] = 0;
                }
            } else {
                pagebuf[bvtPageEmptyFlag - 1] = 0;
                pagebuf[bvtPageEmptyFlag - 2] = 0;
            }
        }
    }

    /**
     * Accepts null, for a file that was never opened.
     */
    private void closeStream(RandomAccessFile inRanFile) throws IOException {
        if (null != inRanFile) {
            inRanFile.close();
        }
    }

    /**
     * On BVT boards with empty-flag support only, appends encoded empty pages after the last data
     * page until the page count fills a whole block. Otherwise it returns true without writing. It
     * returns false after the first encode or write failure.
     */
    private boolean setEmptyFlag(FlashOption option, int blockSize, IFastbootProgressMonitor fastbootMonitor, PartitionItem item, int pageCheckSize, int pageCount, RandomAccessFile outRanFile, int pageMakeSize, boolean supportEmpty) {
        boolean ret = true;
        boolean isSupportEmpty = (null != boardType && boardType.equalsIgnoreCase("BVT") && supportEmpty);
        if (isSupportEmpty) {
            int page_num_incl_data = pageCount;
            int page_per_block = blockSize / option.getPageType().getPageSize();
            // Rounding up to a multiple of pages per block with bit masks is exact only when
            // page_per_block is a power of two. For example, 70 pages at 64 per block give 70 &
            // ~63 = 64, plus 64 because 70 & 63 = 6, so 128 in all and 58 fill pages. A count
            // already on a block boundary, including 0, needs none.
            int page_num_total_block = (page_num_incl_data & (~(page_per_block - 1)));
            page_num_total_block += ((page_num_incl_data & (page_per_block - 1)) > 0 ? page_per_block : 0);
            int page_num_fill_null = page_num_total_block - page_num_incl_data; // number of empty pages needed to fill up the last block.
            while (page_num_fill_null-- > 0) {
                // Fill pages start all 0xFF, so for ubiFs checkBufferFF finds no other byte and
                // the flag stays 0xFF; for other file systems it is set to 0 as in doEmptyForBVT.
                byte[] pagebuf = BytesUtils.genBytesWithFF(pageMakeSize);
                // for BVT,do  EMPTY FLAG
                // the empty flag is the two bytes just before page size + 32
                int bvtPageEmptyFlag = option.getPageType().getPageSize() + 32;
                // for ubi, a page that is all 0xff keeps the empty flag as 0xff; other pages get it cleared.
                if (item.getFileSystem() == FileSystem.ubiFs) {
                    if (checkBufferFF(pagebuf, pageCheckSize)) {
                        pagebuf[bvtPageEmptyFlag - 1] = 0;
                        pagebuf[bvtPageEmptyFlag - 2] = 0;
                    }

                } else {
                    pagebuf[bvtPageEmptyFlag - 1] = 0;
                    pagebuf[bvtPageEmptyFlag - 2] = 0;
                }
                byte[] data = null;

                try {
                    // Fill pages are encoded but neither randomized nor inverted, and each write
                    // appends at the current file pointer.
                    data = genPageData(pagebuf, option, option.getOOBSize());
                    outRanFile.write(data);
                } catch (Exception ex) {
                    fastbootMonitor.warnln("FAILED! (Write Empty flag error.)");
                    ret = false;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Returns the first entry whose ECC type and page type both match, or null; in this class's
     * table, 8K pages with 64-bit ECC give index 0x8.
     */
    private ReversePageEccSector getPageSizeEccReverseSectorByInputSector(PageType pagetype, ECCType ecctype, ReversePageEccSector[] sector) {
        for (int i = 0; i < sector.length; i++) {
            if (sector[i].getEcctype() == ecctype && sector[i].getPagetype() == pagetype) {
                return sector[i];
            }
        }
        return null;
    }

    /**
     * Converts bytes per block into pages per block and returns the entry whose block type size
     * equals it, or null.
     */
    private ReverseBlockSizeSector getBlockSizeReverseSector(int blocksize, PageType pageType) {
        // pages per block: 64, 128, 256 or 512
        int pageNum = blocksize / pageType.getPageSize();
        ReverseBlockSizeSector[] sector = hifmc100_blocksize_reverse_sector;
        for (int i = 0; i < sector.length; i++) {
            if (sector[i].getBlocktype().getSize() == pageNum) {
                return sector[i];
            }
        }
        return null;
    }

    /**
     * XOR with 0xFFFFFFFF flips every bit after the byte is promoted to int, and the cast keeps
     * the low eight bits, so 0x5A becomes 0xA5. The range must lie within buf.
     */
    private static void reverseBuf(byte buf[], int startOff, int reverseLen) {
        for (int i = startOff; i < (startOff + reverseLen); i++) {
            buf[i] = (byte) (buf[i]^0xFFFFFFFF);
        }
    }

    /**
     * Returns true if any of the first length bytes of pagebuf is not 0xff.
     */
    public boolean checkBufferFF(byte[] pagebuf, int length) {
        // Stops at the first byte other than 0xFF; a length of 0 returns false.
        for (int index = 0; index < length; index++) {
            if (pagebuf[index] != (byte) 0xFF) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        // Fixed label naming this packager as the V600 IP.
        return "HiNand IP V600";
    }
}
