/*
 * Turns partition image files into raw NAND burner images. make walks the checked partitions, pads
 * each source file in place, cuts it into pages, hands each page to genPageData to lay out data,
 * marker bytes and per-1K ECC, optionally scrambles the result with NandCRandom, and writes
 * page-plus-OOB records to a .burn file in the output folder. The three genPageDataBytes helpers
 * hold that interleaving for the different ECC generator classes. chooseNandVersion and
 * chooseSPINandVersion build the concrete type from the device's reported IP version.
 */
package com.selnelor.fastboot.packagers.nand.ip;

import com.selnelor.fastboot.Messages;
import com.selnelor.fastboot.model.FileSystem;
import com.selnelor.fastboot.model.PartitionItem;
import com.selnelor.fastboot.model.define.IBurner;
import com.selnelor.fastboot.model.define.IFastbootProgressMonitor;
import com.selnelor.fastboot.model.devices.unknown.UnknownDevice;
import com.selnelor.fastboot.packagers.nand.FlashOption;
import com.selnelor.fastboot.packagers.nand.NandCRandom;
import com.selnelor.fastboot.packagers.nand.PageType;
import com.selnelor.fastboot.packagers.nand.ecc.ECCBase;
import com.selnelor.fastboot.packagers.nand.ecc.ECCType;
import com.selnelor.fastboot.packagers.nand.ecc.ECCV610;
import com.selnelor.fastboot.packagers.nand.ecc.ECCV620;
import com.selnelor.fastboot.utilitily.BytesUtils;
import com.selnelor.fastboot.utilitily.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

/**
 * Base for the per-version NAND layouts. genPageData and getAvailableOptions return null here, so
 * make only yields pages through a type that overrides genPageData.
 */
public class NandIPCommon implements INandSetting {
    public static final String NAND = "Nand";
    public static final String SPINAND = "SPINand";
    /**
     * Compared with the device's reported NAND or SPI NAND IP version in the two choose methods;
     * 611 has no branch there and lands in the unsupported case.
     */
    public static final int NandIP_V500 = 500;
    public static final int NandIP_V600 = 600;
    public static final int NandIP_V610 = 610;
    public static final int NandIP_V611 = 611;
    public static final int NandIP_V620 = 620;

    protected static final int REVERSE_DATA_LENTH = 32;
    private static final String[] PIN_SAVE_MODE_ARRAY = { "nandcv200mode", "98cv200mode" };

    protected static final int DEFAULT_OOB_SIZE = 32;

    //the selected nand way
    protected String curSelectedNandWay;

    /**
     * Builds one output page of pageSize + OOB bytes, starting as all 0xFF. The input is cut into
     * partCount equal slices, and each slice is written followed by its own ECC bytes. The last
     * slice moves its trailing oobSize bytes after the ECC. The two marker bytes are then
     * re-inserted at offset pageSize. Returns null for an ECC type with no generator here.
     */
    protected byte[] genPageDataBytes(ECCBase ecc, FlashOption flashOption, byte[] pagebuf, int oobSize,
            int eccSize) {
        byte[] newOobBuf = BytesUtils.genBytesWithFF(flashOption.getPageType().getPageSize()
                + flashOption.getOOBSize());

        int pageSize = flashOption.getPageType().getPageSize();
        // Input bytes that get interleaved: the whole data area, the two bytes at
        // pagebuf[pageSize], and oobSize bytes of free OOB.
        int oobfreeLen = pageSize + 2 + oobSize;
        int newoobfreeLen = 0;
        // One slice per 1024 data bytes. A page smaller than 1024 gives 0 here, and the division
        // below then throws ArithmeticException.
        int partCount = pageSize / 1024;
        int partLen = 0;
        byte[] part = null;
        byte[] part2 = null;
        byte[] eccTemp = null;

        // Example: pageSize 2048 and oobSize 32 give oobfreeLen 2082, partCount 2 and partLen
        // 1041.
        partLen = oobfreeLen / partCount;
        for (int i = 0; i < partCount; i++) {
            // The generator gets its own copy, part2, so the bytes written out come from part
            // whatever the generator does with its input.
            part = new byte[partLen];
            part2 = new byte[partLen];
            BytesUtils.copyBytes(part, pagebuf, 0, i * partLen, partLen);
            BytesUtils.copyBytes(part2, pagebuf, 0, i * partLen, partLen);
            // ECC bytes the generator does not fill stay 0xFF, like erased flash.
            eccTemp = BytesUtils.genBytesWithFF(eccSize);
            if (flashOption.getEccType() == ECCType.Ecc4bit) {
                ecc.ecc_4bit_gen(part2, partLen, eccTemp);
            } else if (flashOption.getEccType() == ECCType.Ecc16bit1k) {
                ecc.ecc_16bit1k_gen(part2, partLen, eccTemp);
            } else if (flashOption.getEccType() == ECCType.Ecc24bit1k) {
                ecc.ecc_24bit1k_gen(part2, partLen, eccTemp);
            } else if (flashOption.getEccType() == ECCType.Ecc40bit1k) {
                ecc.ecc_40bit1k_gen(part2, partLen, eccTemp);
            } else if (flashOption.getEccType() == ECCType.Ecc64bit1k) {
                ecc.ecc_64bit1k_gen(part2, partLen, eccTemp);
            } else {
                // The whole page is dropped rather than written with a partial layout.
                return null;
            }

            // Slice i starts at i * (partLen + eccSize), so slice data and ECC sit back to back.
            // In the 2K example, slice 0 fills [0, 1041) and its ECC follows at 1041.
            if (i < partCount - 1) {
                BytesUtils.copyBytes(newOobBuf, part, i * (partLen + eccSize), 0, partLen);
                BytesUtils.copyBytes(newOobBuf, eccTemp, i * (partLen + eccSize) + partLen, 0, eccSize);
            } else {
                // In the 2K example, newoobfreeLen is 1041 - 34 = 1007, covering
                // pagebuf[1041..2048). The copy below skips part[1007..1008], which are
                // pagebuf[2048..2049], and takes the 32 OOB bytes from pagebuf[2050] on.
                newoobfreeLen = partLen - 2 - oobSize;
                BytesUtils.copyBytes(newOobBuf, part, i * (partLen + eccSize), 0, newoobfreeLen);
                BytesUtils.copyBytes(newOobBuf, eccTemp, i * (partLen + eccSize) + newoobfreeLen, 0,
                        eccSize);
                BytesUtils.copyBytes(newOobBuf, part, i * (partLen + eccSize) + newoobfreeLen + eccSize,
                        newoobfreeLen + 2, oobSize);
            }
        }

        // Shifts everything from offset pageSize onward right by two, working from the end so no
        // byte is read after being overwritten. The last two bytes of the buffer fall off.
        for (int i = newOobBuf.length - 1; i > pageSize + 1; i--) {
            newOobBuf[i] = newOobBuf[i - 2];
        }

        // Puts the two skipped marker bytes back at the same physical offset they had in the
        // input.
        newOobBuf[pageSize] = pagebuf[pageSize];
        newOobBuf[pageSize + 1] = pagebuf[pageSize + 1];

        return newOobBuf;
    }
    
    /**
     * Same slice, ECC and shift layout as genPageDataBytes, only with the ECCV610 generators. Any
     * ECC type not listed returns null.
     */
    protected byte[] genPageDataBytesFor610(ECCV610 ecc, FlashOption flashOption, byte[] pagebuf, int oobSize,
            int eccSize) {
        byte[] newOobBuf = BytesUtils.genBytesWithFF(flashOption.getPageType().getPageSize()
                + flashOption.getOOBSize());

        int pageSize = flashOption.getPageType().getPageSize();
        int oobfreeLen = pageSize + 2 + oobSize;
        int newoobfreeLen = 0;
        int partCount = pageSize / 1024;
        int partLen = 0;
        byte[] part = null;
        byte[] part2 = null;
        byte[] eccTemp = null;

        partLen = oobfreeLen / partCount;
        for (int i = 0; i < partCount; i++) {
            part = new byte[partLen];
            part2 = new byte[partLen];
            BytesUtils.copyBytes(part, pagebuf, 0, i * partLen, partLen);
            BytesUtils.copyBytes(part2, pagebuf, 0, i * partLen, partLen);
            eccTemp = BytesUtils.genBytesWithFF(eccSize);
            if (flashOption.getEccType() == ECCType.Ecc4bit) {
                ecc.ecc_8bit_gen(part2, partLen, eccTemp);
            } else if (flashOption.getEccType() == ECCType.Ecc13bit) {
                ecc.ecc_13bit_gen(part2, partLen, eccTemp);
            } else if (flashOption.getEccType() == ECCType.Ecc24bit) {
                ecc.ecc_24bit1k_gen(part2, partLen, eccTemp);
            } else if (flashOption.getEccType() == ECCType.Ecc27bit) {
                ecc.ecc_27bit1k_gen(part2, partLen, eccTemp);
            } else if (flashOption.getEccType() == ECCType.Ecc41bit) {
                ecc.ecc_41bit1k_gen(part2, partLen, eccTemp);
            } else if (flashOption.getEccType() == ECCType.Ecc60bit) {
                ecc.ecc_60bit1k_gen(part2, partLen, eccTemp);
            } else if (flashOption.getEccType() == ECCType.Ecc80bit) {
                ecc.ecc_80bit1k_gen(part2, partLen, eccTemp);
            } else {
                return null;
            }

            if (i < partCount - 1) {
                BytesUtils.copyBytes(newOobBuf, part, i * (partLen + eccSize), 0, partLen);
                BytesUtils.copyBytes(newOobBuf, eccTemp, i * (partLen + eccSize) + partLen, 0, eccSize);
            } else {
                newoobfreeLen = partLen - 2 - oobSize;
                BytesUtils.copyBytes(newOobBuf, part, i * (partLen + eccSize), 0, newoobfreeLen);
                BytesUtils.copyBytes(newOobBuf, eccTemp, i * (partLen + eccSize) + newoobfreeLen, 0,
                        eccSize);
                BytesUtils.copyBytes(newOobBuf, part, i * (partLen + eccSize) + newoobfreeLen + eccSize,
                        newoobfreeLen + 2, oobSize);
            }
        }

        for (int i = newOobBuf.length - 1; i > pageSize + 1; i--) {
            newOobBuf[i] = newOobBuf[i - 2];
        }

        newOobBuf[pageSize] = pagebuf[pageSize];
        newOobBuf[pageSize + 1] = pagebuf[pageSize + 1];

        return newOobBuf;
    }

    /**
     * Same interleaving as genPageDataBytes for most page and ECC combinations. For 16K pages with
     * 40-bit or 64-bit 1K ECC, and for 8K pages with 64-bit 1K ECC, the two marker bytes are
     * instead written inline at a fixed spot, and the final shift is skipped.
     */
    protected byte[] genPageDataBytesForV620(ECCV620 ecc, FlashOption flashOption, byte[] pagebuf,
            int oobSize, int eccSize) {
        byte[] newOobBuf = BytesUtils.genBytesWithFF(flashOption.getPageType().getPageSize()
                + flashOption.getOOBSize());

        int pageSize = flashOption.getPageType().getPageSize();
        int oobfreeLen = pageSize + 2 + oobSize;
        int newoobfreeLen = 0;
        int partCount = pageSize / 1024;
        int partLen = 0;
        byte[] part = null;
        byte[] part2 = null;
        byte[] eccTemp = null;

        partLen = oobfreeLen / partCount;
        for (int i = 0; i < partCount; i++) {
            part = new byte[partLen];
            part2 = new byte[partLen];
            BytesUtils.copyBytes(part, pagebuf, 0, i * partLen, partLen);
            BytesUtils.copyBytes(part2, pagebuf, 0, i * partLen, partLen);
            eccTemp = BytesUtils.genBytesWithFF(eccSize);
            if (flashOption.getEccType() == ECCType.Ecc4bit) {
                ecc.ecc_4bit_gen(part2, partLen, eccTemp);
            } else if (flashOption.getEccType() == ECCType.Ecc8bit512) {
                ecc.ecc_8bit_gen(part2, partLen, eccTemp);
            } else if (flashOption.getEccType() == ECCType.Ecc24bit1k) {
                ecc.ecc_24bit1k_gen(part2, partLen, eccTemp);
            } else if (flashOption.getEccType() == ECCType.Ecc40bit1k) {
                ecc.ecc_40bit1k_gen(part2, partLen, eccTemp);
            } else if (flashOption.getEccType() == ECCType.Ecc64bit1k) {
                ecc.ecc_64bit1k_gen(part2, partLen, eccTemp);
            } else {
                return null;
            }

            // For 16K pages partCount is 16. Slices 0 to 13 use the plain layout, slice 14 carries
            // the marker bytes, and slice 15 is shifted by two to make room for them.
            if (flashOption.getPageType() == PageType.Size16K) {
                if (flashOption.getEccType() == ECCType.Ecc40bit1k) {
                    if (i < partCount - 2) {
                        //eccoob align
                        BytesUtils.copyBytes(newOobBuf, part, i * (partLen + eccSize), 0, partLen);
                        BytesUtils.copyBytes(newOobBuf, eccTemp, i * (partLen + eccSize) + partLen, 0,
                                eccSize);
                    } else if (i == partCount - 2) {
                        // The 14 ECC bytes, the two bytes from pagebuf[pageSize], then 56 more ECC
                        // bytes from eccTemp[14] on. The marker ends up inside slice 14's ECC
                        // area.
                        BytesUtils.copyBytes(newOobBuf, part, i * (partLen + eccSize), 0, partLen);
                        //copy bad position(2bytes)
                        BytesUtils.copyBytes(newOobBuf, pagebuf, i * (partLen + eccSize) + partLen + 14,
                                pageSize, 2);
                        //split the ecc data around the bad position
                        BytesUtils.copyBytes(newOobBuf, eccTemp, i * (partLen + eccSize) + partLen, 0, 14);
                        BytesUtils.copyBytes(newOobBuf, eccTemp, i * (partLen + eccSize) + partLen + 2
                                + 14, 14, 56);
                    } else {
                        // The last slice is written two bytes later, because the marker was
                        // inserted inline before it. Its OOB bytes come straight from
                        // pagebuf[pageSize + 2].
                        newoobfreeLen = partLen - 2 - oobSize;
                        BytesUtils.copyBytes(newOobBuf, part, i * (partLen + eccSize) + 2, 0, newoobfreeLen);
                        BytesUtils.copyBytes(newOobBuf, pagebuf, i * (partLen + eccSize) + 2
                                + newoobfreeLen + eccSize, pageSize + 2, oobSize);
                        BytesUtils.copyBytes(newOobBuf, eccTemp, i * (partLen + eccSize) + 2
                                + newoobfreeLen, 0, eccSize);
                    }
                }

                if (flashOption.getEccType() == ECCType.Ecc64bit1k) {
                    if (i < partCount - 2) {
                        BytesUtils.copyBytes(newOobBuf, part, i * (partLen + eccSize), 0, partLen);
                        BytesUtils.copyBytes(newOobBuf, eccTemp, i * (partLen + eccSize) + partLen, 0,
                                eccSize);
                    } else if (i == partCount - 2) {
                        // Here the marker goes after part byte 452. The 452 and 574 byte copies
                        // take part[0..1026), so part must hold at least 1026 bytes, and 112 ECC
                        // bytes follow.
                        BytesUtils.copyBytes(newOobBuf, part, i * (partLen + eccSize), 0, 452);
                        BytesUtils.copyBytes(newOobBuf, pagebuf, i * (partLen + eccSize) + 452, pageSize,
                                2);
                        BytesUtils.copyBytes(newOobBuf, part, i * (partLen + eccSize) + 452 + 2, 452, 574);
                        BytesUtils.copyBytes(newOobBuf, eccTemp, i * (partLen + eccSize) + 452 + 2
                                + 574, 0, 112);
                    } else {
                        newoobfreeLen = partLen - 2 - oobSize;
                        BytesUtils.copyBytes(newOobBuf, part, i * (partLen + eccSize) + 2, 0, newoobfreeLen);
                        BytesUtils.copyBytes(newOobBuf, pagebuf, i * (partLen + eccSize) + 2
                                + newoobfreeLen + eccSize, pageSize + 2, oobSize);
                        BytesUtils.copyBytes(newOobBuf, eccTemp, i * (partLen + eccSize) + 2
                                + newoobfreeLen, 0, eccSize);
                    }
                }

            } else if ((flashOption.getPageType() == PageType.Size8K)
                    && (flashOption.getEccType() == ECCType.Ecc64bit1k)) {
                // For 8K pages partCount is 8, so slice 7 is the only one laid out differently.
                if (i < partCount - 1) {
                    BytesUtils.copyBytes(newOobBuf, part, i * (partLen + eccSize), 0, partLen);
                    BytesUtils.copyBytes(newOobBuf, eccTemp, i * (partLen + eccSize) + partLen, 0, eccSize);
                } else {
                    // 212 data bytes, the two marker bytes, 784 more data bytes, then the ECC. The
                    // OOB bytes from pagebuf[pageSize + 2] are placed 112 bytes after the ECC
                    // start.
                    BytesUtils.copyBytes(newOobBuf, part, i * (partLen + eccSize), 0, 212);
                    BytesUtils.copyBytes(newOobBuf, pagebuf, i * (partLen + eccSize) + 212, pageSize, 2);
                    BytesUtils.copyBytes(newOobBuf, part, i * (partLen + eccSize) + 212 + 2, 212, 784);
                    BytesUtils.copyBytes(newOobBuf, eccTemp, i * (partLen + eccSize) + 212 + 2 + 784, 0,
                            eccSize);
                    BytesUtils.copyBytes(newOobBuf, pagebuf, i * (partLen + eccSize) + 212 + 2 + 784
                            + 112, pageSize + 2, oobSize);
                }
            } else {
                if (i < partCount - 1) {
                    BytesUtils.copyBytes(newOobBuf, part, i * (partLen + eccSize), 0, partLen);
                    BytesUtils.copyBytes(newOobBuf, eccTemp, i * (partLen + eccSize) + partLen, 0, eccSize);
                } else {
                    newoobfreeLen = partLen - 2 - oobSize;
                    BytesUtils.copyBytes(newOobBuf, part, i * (partLen + eccSize), 0, newoobfreeLen);
                    BytesUtils.copyBytes(newOobBuf, eccTemp, i * (partLen + eccSize) + newoobfreeLen, 0,
                            eccSize);
                    BytesUtils.copyBytes(newOobBuf, part, i * (partLen + eccSize) + newoobfreeLen + eccSize,
                            newoobfreeLen + 2, oobSize);
                }
            }
        }

        // The inline layouts above already hold the marker bytes, so only the remaining
        // combinations get the right shift and re-insert at pageSize.
        if (!((flashOption.getPageType() == PageType.Size16K) && ((flashOption.getEccType() == ECCType.Ecc40bit1k) || (flashOption
                .getEccType() == ECCType.Ecc64bit1k)))) {
            if (!((flashOption.getPageType() == PageType.Size8K) && (flashOption.getEccType() == ECCType.Ecc64bit1k))) {

                for (int i = newOobBuf.length - 1; i > pageSize + 1; i--) {
                    newOobBuf[i] = newOobBuf[i - 2];
                }

                newOobBuf[pageSize] = pagebuf[pageSize];
                newOobBuf[pageSize + 1] = pagebuf[pageSize + 1];
            }
        }

        return newOobBuf;
    }

    /**
     * Renders each byte as two lowercase hex digits followed by a comma, keeping the trailing one.
     * For example, {0x0A, 0xFF} gives "0a,ff,". Returns null, not an empty string, for null or
     * empty input.
     */
    public static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv + ",");
        }
        return stringBuilder.toString();
    }

    /**
     * One progress unit is reported per item, whether it is skipped, fails or succeeds. An item's
     * .burn file is deleted on a read or convert failure. Cancelling returns at once. The finally
     * block still closes both files, but the partial .burn file stays and monitor.done is not
     * called.
     */
    public void make(String outputPath, FlashOption flashOption, List<PartitionItem> items,
            int intersectionSize, boolean isSelectRandom, IFastbootProgressMonitor fastbootMonitor,
            IProgressMonitor monitor) {

        int pagenum = 0;
        byte[] pagebuf = null;

        fastbootMonitor.infoln("\nStart to make nand burner image...");
        fastbootMonitor.infoln("Options: " + flashOption.toString() + "\n");
        monitor.beginTask(Messages.NandImageDialog_Title, items.size());

        Iterator<PartitionItem> itemIte = items.iterator();
        PartitionItem item = null;
        while (itemIte.hasNext()) {
            item = itemIte.next();

            if (monitor.isCanceled()) {
                return;
            }

            if (!item.isChecked() || item.getFile() == null) {
                monitor.worked(1);
                continue;
            }
            // Pads the source file itself with zero bytes up to a multiple of intersectionSize
            // before it is read. With -1, the remainder is always 0, so nothing is appended.
            differenceBlockSize(item,intersectionSize);
            fastbootMonitor.info("Make image for '" + item.getFile().getName() + "'...");

            int pageAndOobLen = flashOption.getPageType().getPageSize() + flashOption.getOOBSize();
            //yaffs images already contain the oob data of each page
            int posCheck = flashOption.getPageType().getPageSize();
            if (item.getFileSystem() == FileSystem.yaffs) {
                posCheck = flashOption.getPageType().getPageSize() + flashOption.getOOBSize();
            }

            // Ceiling division, so a short last page is still converted. For example, 5000 bytes
            // with 2048-byte pages gives 3 pages. yaffs images use floor division instead and drop
            // a partial trailing record.
            pagenum = (int) ((item.getFile().length() + posCheck - 1) / posCheck);
            if (item.getFileSystem() == FileSystem.yaffs) {
                pagenum = (int) (item.getFile().length() / posCheck);
            }

            //intersectionSize convert page number
            int blockSizenum = -1;
            if (intersectionSize > -1) {
                // Page count of one randomizer period. For example, 131072 gives 16, so page i is
                // scrambled with index i % 16.
                blockSizenum = intersectionSize / (8 * 1024);
            }

            // Any existing file of the same name is removed first, because writes seek into the
            // file and would otherwise leave stale trailing bytes.
            File output = new File(outputPath + File.separator + item.getFile().getName() + ".burn");
            if (output.exists()) {
                FileUtils.deleteFile(output);
            }

            RandomAccessFile inputRandomAccessFile = null;
            RandomAccessFile outputRandomAccessFile = null;

            boolean ret = true;
            try {
                inputRandomAccessFile = new RandomAccessFile(item.getFile(), "r");
                outputRandomAccessFile = new RandomAccessFile(output, "rw");

                for (int i = 0; i < pagenum; i++) {
                    if (monitor.isCanceled()) {
                        return;
                    }

                    // Refilled with 0xFF for every page, so bytes the read does not reach, such as
                    // the tail of the last page or the OOB of plain images, stay erased.
                    pagebuf = BytesUtils.genBytesWithFF(pageAndOobLen);

                    try {
                        inputRandomAccessFile.seek((long) i * posCheck);
                        int readSize = inputRandomAccessFile.read(pagebuf, 0, posCheck);
                        if (readSize < 0) {
                            System.out.println("Read Error.");
                        }
                        // The marker bytes are only forced to zero when no randomizer is used.
                        if (blockSizenum == -1) {
                            makeEmtpyFlag(flashOption, pagebuf);
                        }
                    } catch (IOException e1) {
                        fastbootMonitor.warnln("FAILED! (Read data error.)");
                        ret = false;
                        break;
                    }

                    byte[] newOobBuf = null;
                    try {
                        // The version-specific layout step. A null result, such as an unsupported
                        // ECC type, ends in the catch below as a data convert error.
                        newOobBuf = genPageData(pagebuf, flashOption, flashOption.getOOBSize());
                        if (blockSizenum > -1) {
                            NandCRandom random = new NandCRandom();
                            random.page_random_gen(newOobBuf, flashOption.getPageType().getPageSize(),
                                    flashOption.getOOBSize(), i % blockSizenum);
                        }
                        // Output records are pageAndOobLen apart, while input pages are posCheck
                        // apart.
                        outputRandomAccessFile.seek((long) i * pageAndOobLen);
                        outputRandomAccessFile.write(newOobBuf);
                    } catch (Exception e) {
                        fastbootMonitor.warnln("FAILED! (Data convert error.)");
                        ret = false;
                        break;
                    }
                }
            } catch (FileNotFoundException e) {
                fastbootMonitor.warnln("FAILED! (Source file not found.)");
                monitor.worked(1);
                continue;
            } finally {
                try {
                    if (inputRandomAccessFile != null) {
                        inputRandomAccessFile.close();
                    }
                } catch (IOException e) {
                    fastbootMonitor.warnln("FAILED! (Close file error.)");
                }

                try {
                    if (outputRandomAccessFile != null) {
                        outputRandomAccessFile.close();
                    }
                } catch (IOException e) {
                    fastbootMonitor.warnln("FAILED! (Close file error.)");
                }

                // Runs after both files are closed, so the failed output can be deleted. The
                // continue here also skips the OK message below.
                if (!ret) {
                    FileUtils.deleteFile(output);
                    monitor.worked(1);
                    continue;
                }
            }

            fastbootMonitor.info("OK!");
            fastbootMonitor.warnln("(Start Address = 0x" + Long.toHexString(item.getStart()) + ", Length = 0x"
                    + Long.toHexString(item.getLength()) + ")");
            monitor.worked(1);
        }

        fastbootMonitor.infoln("\nImage creating operation ends. All of the selected partitions are processed.");
        monitor.done();
    }

    @Override
    public FlashOption[] getAvailableOptions(IBurner burner) {
        // Always null in this class.
        return null;
    }

    @Override
    public byte[] genPageData(byte[] pagebuf, FlashOption flashOption, int oobSize) {
        // Always null here; make needs an override that returns a pageSize + OOB buffer.
        return null;
    }

    /**
     * Writes two zero bytes into the OOB area of pagebuf. The offset is pageSize plus a free-OOB
     * start and a position taken from NandIPV500: the 2K/1-bit table for that combination, the
     * default table otherwise. pagebuf must reach past that offset.
     */
    public void makeEmtpyFlag(FlashOption flashOption, byte[] pagebuf) {

        int posCheck = 0;

        if ((flashOption.getPageType() == PageType.Size2K) && (flashOption.getEccType() == ECCType.Ecc1bit)) {
            posCheck = flashOption.getPageType().getPageSize() + NandIPV500.getOobfree2k1bit()[0]
                    + NandIPV500.getHinfc504EpmPos();
        } else {
            posCheck = flashOption.getPageType().getPageSize() + NandIPV500.getOobfreeDef()[0]
                    + NandIPV500.getHinfc504EpmPos();
        }

        pagebuf[posCheck] = 0x00;
        pagebuf[posCheck + 1] = 0x00;

    }

    public String getCurSelectedNandWay() {
        return curSelectedNandWay;
    }

    public void setCurSelectedNandWay(String curSelectedNandWay) {
        this.curSelectedNandWay = curSelectedNandWay;
    }
    
    protected void differenceBlockSize(PartitionItem item, int blockSize){
        long length = item.getFile().length();
        // The long length is cast to int before the modulo. A blockSize of 0 throws
        // ArithmeticException here, and that exception is not caught.
        int differenceValue = (int)length % blockSize;
        
        //Insufficient Size
        if(differenceValue != 0){
            // A new Java array is all zeros, so the padding appended is zero bytes, not 0xFF.
            byte[] temp = new byte[blockSize - differenceValue];
            RandomAccessFile tempFile = null;
            try {
                tempFile = new RandomAccessFile(item.getFile(), "rw");
                // Seeking to the current end appends the padding after the existing content.
                tempFile.seek(length);
                tempFile.write(temp);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally{
                if (tempFile != null){
                    try {
                        tempFile.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Picks the layout from the device's NAND IP version. An unsupported version opens an
     * information dialog and returns null, so callers must check the result. Display.getCurrent()
     * is only non-null on the SWT UI thread.
     */
    public static NandIPCommon chooseNandVersion(UnknownDevice intDevice) {

        NandIPCommon nandSet = null;

        if (intDevice.getNandIPVer() == NandIPCommon.NandIP_V500) {
            nandSet = new NandIPV500();
        } else if (intDevice.getNandIPVer() == NandIPCommon.NandIP_V600) {
            nandSet = new NandIPV600();
        } else if (intDevice.getNandIPVer() == NandIPCommon.NandIP_V610) {
            nandSet = new NandIPV610();
        } else if (intDevice.getNandIPVer() == NandIPCommon.NandIP_V620) {
            nandSet = new NandIPV620();
        } else {
            MessageDialog.openInformation(Display.getCurrent().getActiveShell(), "HiBurn",
                    Messages.NandImage_DoNotSupport);
            return null;
        }

        return nandSet;
    }
    
    /**
     * Same mapping as chooseNandVersion, but keyed on the device's SPI NAND IP version.
     */
    public static NandIPCommon chooseSPINandVersion(UnknownDevice intDevice) {

        NandIPCommon nandSet = null;

        if (intDevice.getSpinandIPVer() == NandIPCommon.NandIP_V500) {
            nandSet = new NandIPV500();
        } else if (intDevice.getSpinandIPVer() == NandIPCommon.NandIP_V600) {
            nandSet = new NandIPV600();
        } else if (intDevice.getSpinandIPVer() == NandIPCommon.NandIP_V610) {
            nandSet = new NandIPV610();
        } else if (intDevice.getSpinandIPVer() == NandIPCommon.NandIP_V620) {
            nandSet = new NandIPV620();
        } else {
            MessageDialog.openInformation(Display.getCurrent().getActiveShell(), "HiBurn",
                    Messages.NandImage_DoNotSupport);
            return null;
        }

        return nandSet;
    }
    
    public static String[] getPinSaveModeArray() {
        // Returns a copy, so callers cannot change the shared static array.
        return PIN_SAVE_MODE_ARRAY.clone();
    }
}
