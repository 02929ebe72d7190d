/*
 * Turns partition image files into NAND burner images. make walks the checked partitions and pads
 * each file to a block multiple through differenceBlockSize. It then reads the file page by page,
 * hands every page to genPageData and writes the result to a .burn file, optionally scrambled by
 * NandCRandom. The genPageDataBytes helpers build the physical page layout: they split page data
 * into pageSize / 1024 parts, append an ECC code to each part and move two bytes that follow the
 * page data to offset pageSize. chooseNandVersion and chooseSPINandVersion pick a
 * controller-version subclass from the version the device reports. The temp-file path passes from
 * differenceBlockSize to make through the PartitionItem.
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

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

/**
 * This class is an implementation of image making for selnelor NAND.
 */
public class NandIPCommon implements INandSetting {
    /**
     * Exposed only through getPinSaveModeArray, which hands out copies, so the shared array cannot
     * be changed from outside.
     */
    private static final String[] PIN_SAVE_MODE_ARRAY = {"nandcv200mode", "98cv200mode"};
    protected static final int DEFAULT_OOB_SIZE = 32;
    protected static final int REVERSE_DATA_LENTH = 32;
    public static final String NAND = "Nand";
    public static final String SPINAND = "SPINand";

    /**
     * Nand and Spi-Nand controller version
     */
    public static final int NandIP_V500 = 500;
    public static final int NandIP_V600 = 600;
    public static final int NandIP_V610 = 610;
    /**
     * No branch in chooseNandVersion or chooseSPINandVersion maps to this value, so a device
     * reporting it gets the unsupported dialog.
     */
    public static final int NandIP_V611 = 611;
    public static final int NandIP_V620 = 620;

    /*
     * Current selected Nand type(nand or spi).
     */
    protected String curSelectedNandWay;

    /**
     * Returns null here, so this class by itself offers no flash options.
     */
    @Override
    public FlashOption[] getAvailableOptions(IBurner burner) {
        return null;
    }

    /**
     * Returns null in this class; make writes whatever this returns, and writing null throws,
     * which make reports as a data-convert failure.
     */
    @Override
    public byte[] genPageData(byte[] pagebuf, FlashOption option, int oobSize) {
        return null;
    }

    /**
     * Builds one physical page from data holding pageSize page bytes, then two bytes at pageSize,
     * then ctrlSize control bytes; data must hold at least pageSize + 2 + ctrlSize bytes. For
     * example, with pageSize 2048 and ctrlSize 30, totalLen is 2080, giving two parts of 1040
     * bytes. Returns null for an ECC type outside this generator set.
     */
    protected byte[] genPageDataBytes(ECCBase ecc, FlashOption option, byte[] data, int ctrlSize, int eccSize) {
        byte[] result = BytesUtils.genBytesWithFF(option.getPageType().getPageSize() + option.getOOBSize());
        int pageSize = option.getPageType().getPageSize();
        int totalLen = pageSize + 2 + ctrlSize;

        // pageSize must be at least 1024, or partCount is 0 and the division fails. The two extra
        // bytes and the control bytes are spread over the parts, and integer division drops any
        // remainder.
        int partCount = pageSize / 1024;
        int partSize = totalLen / partCount;

        for (int i = 0; i < partCount; i++) {
            byte[] part = new byte[partSize];
            // The generator gets its own copy, so the bytes written to result stay the original
            // part whatever the generator does to its input buffer.
            byte[] partForEcc = new byte[partSize];
            BytesUtils.copyBytes(part, data, 0, i * partSize, partSize);
            BytesUtils.copyBytes(partForEcc, data, 0, i * partSize, partSize);
            byte[] eccBuffer = BytesUtils.genBytesWithFF(eccSize);
            ECCType type = option.getEccType();
            // Only these five ECC types are handled; any other aborts the whole page with null,
            // even after earlier parts were placed in result.
            if (type == ECCType.Ecc4bit) {
                ecc.ecc_4bit_gen(partForEcc, partSize, eccBuffer);
            } else if (type == ECCType.Ecc16bit1k) {
                ecc.ecc_16bit1k_gen(partForEcc, partSize, eccBuffer);
            } else if (type == ECCType.Ecc24bit1k) {
                ecc.ecc_24bit1k_gen(partForEcc, partSize, eccBuffer);
            } else if (type == ECCType.Ecc40bit1k) {
                ecc.ecc_40bit1k_gen(partForEcc, partSize, eccBuffer);
            } else if (type == ECCType.Ecc64bit1k) {
                ecc.ecc_64bit1k_gen(partForEcc, partSize, eccBuffer);
            } else {
                return null;
            }

            // Every part except the last is stored whole and directly followed by its ECC, so part
            // i starts at i * (partSize + eccSize).
            if (i < partCount - 1) {
                BytesUtils.copyBytes(result, part, i * (partSize + eccSize), 0, partSize);
                BytesUtils.copyBytes(result, eccBuffer, i * (partSize + eccSize) + partSize, 0, eccSize);
            } else {
                // When totalLen divides evenly, the last part's bytes at lastPartDataSize and
                // lastPartDataSize + 1 are data[pageSize] and data[pageSize + 1], so they are
                // skipped here. In the example, lastPartDataSize is 1008: those 1008 bytes come
                // first, then the ECC, then the 30 control bytes taken from part[1010..1039].
                int lastPartDataSize = partSize - 2 - ctrlSize;
                BytesUtils.copyBytes(result, part, i * (partSize + eccSize), 0, lastPartDataSize);
                BytesUtils.copyBytes(result, eccBuffer, i * (partSize + eccSize) + lastPartDataSize, 0, eccSize);
                BytesUtils.copyBytes(result, part, i * (partSize + eccSize) + lastPartDataSize + eccSize,
                        lastPartDataSize + 2, ctrlSize);
            }
        }

        // Moves everything from pageSize onward up by two bytes, walking from the end so nothing
        // is overwritten before it moves; this opens a gap at pageSize and drops the last two
        // bytes of result. The whole layout is kept only if partCount * (partSize + eccSize) is at
        // most pageSize + oobSize.
        for (int i = result.length - 1; i > pageSize + 1; i--) {
            result[i] = result[i - 2];
        }

        // The two bytes skipped in the last part fill the gap, so they sit right after the first
        // pageSize physical bytes.
        result[pageSize] = data[pageSize];
        result[pageSize + 1] = data[pageSize + 1];

        return result;
    }

    /**
     * Same layout as genPageDataBytes, using ECCV610 generators with this method's own type
     * mapping: Ecc4bit goes to ecc_8bit_gen, and Ecc13bit through Ecc80bit go to the matching
     * generators. Any other type returns null.
     */
    protected byte[] genPageDataBytesFor610(ECCV610 ecc, FlashOption option, byte[] data, int ctrlSize, int eccSize) {
        byte[] result = BytesUtils.genBytesWithFF(option.getPageType().getPageSize() + option.getOOBSize());
        int pageSize = option.getPageType().getPageSize();
        int totalLen = pageSize + 2 + ctrlSize;

        int partCount = pageSize / 1024;
        int partSize = totalLen / partCount;

        for (int i = 0; i < partCount; i++) {
            byte[] part = new byte[partSize];
            byte[] partForEcc = new byte[partSize];
            BytesUtils.copyBytes(part, data, 0, i * partSize, partSize);
            BytesUtils.copyBytes(partForEcc, data, 0, i * partSize, partSize);
            byte[] eccBuffer = BytesUtils.genBytesWithFF(eccSize);
            ECCType type = option.getEccType();
            if (type == ECCType.Ecc4bit) {
                ecc.ecc_8bit_gen(partForEcc, partSize, eccBuffer);
            } else if (type == ECCType.Ecc13bit) {
                ecc.ecc_13bit_gen(partForEcc, partSize, eccBuffer);
            } else if (type == ECCType.Ecc24bit) {
                ecc.ecc_24bit1k_gen(partForEcc, partSize, eccBuffer);
            } else if (type == ECCType.Ecc27bit) {
                ecc.ecc_27bit1k_gen(partForEcc, partSize, eccBuffer);
            } else if (type == ECCType.Ecc41bit) {
                ecc.ecc_41bit1k_gen(partForEcc, partSize, eccBuffer);
            } else if (type == ECCType.Ecc60bit) {
                ecc.ecc_60bit1k_gen(partForEcc, partSize, eccBuffer);
            } else if (type == ECCType.Ecc80bit) {
                ecc.ecc_80bit1k_gen(partForEcc, partSize, eccBuffer);
            } else {
                return null;
            }

            if (i < partCount - 1) {
                BytesUtils.copyBytes(result, part, i * (partSize + eccSize), 0, partSize);
                BytesUtils.copyBytes(result, eccBuffer, i * (partSize + eccSize) + partSize, 0, eccSize);
            } else {
                int lastPartDataSize = partSize - 2 - ctrlSize;
                BytesUtils.copyBytes(result, part, i * (partSize + eccSize), 0, lastPartDataSize);
                BytesUtils.copyBytes(result, eccBuffer, i * (partSize + eccSize) + lastPartDataSize, 0, eccSize);
                BytesUtils.copyBytes(result, part, i * (partSize + eccSize) + lastPartDataSize + eccSize,
                        lastPartDataSize + 2, ctrlSize);
            }
        }

        for (int i = result.length - 1; i > pageSize + 1; i--) {
            result[i] = result[i - 2];
        }

        result[pageSize] = data[pageSize];
        result[pageSize + 1] = data[pageSize + 1];
        return result;
    }

    /**
     * For most options this is the genPageDataBytes layout. For a 16K page with 40-bit or 64-bit
     * 1K ECC, and for an 8K page with 64-bit 1K ECC, the two bytes at data[pageSize] are placed
     * inline at fixed offsets while the parts are written, and the final shift is skipped.
     */
    protected byte[] genPageDataBytesForV620(ECCV620 ecc, FlashOption option, byte[] data, int ctrlSize, int eccSize) {
        byte[] result = BytesUtils.genBytesWithFF(option.getPageType().getPageSize() + option.getOOBSize());
        int pageSize = option.getPageType().getPageSize();
        int totalLen = pageSize + 2 + ctrlSize;

        int partCount = pageSize / 1024;
        int partSize = totalLen / partCount;

        for (int i = 0; i < partCount; i++) {
            byte[] part = new byte[partSize];
            byte[] partForEcc = new byte[partSize];
            BytesUtils.copyBytes(part, data, 0, i * partSize, partSize);
            BytesUtils.copyBytes(partForEcc, data, 0, i * partSize, partSize);
            byte[] eccBuffer = BytesUtils.genBytesWithFF(eccSize);

            ECCType type = option.getEccType();
            if (type == ECCType.Ecc4bit) {
                ecc.ecc_4bit_gen(partForEcc, partSize, eccBuffer);
            } else if (type == ECCType.Ecc8bit512) {
                ecc.ecc_8bit_gen(partForEcc, partSize, eccBuffer);
            } else if (type == ECCType.Ecc24bit1k) {
                ecc.ecc_24bit1k_gen(partForEcc, partSize, eccBuffer);
            } else if (type == ECCType.Ecc40bit1k) {
                ecc.ecc_40bit1k_gen(partForEcc, partSize, eccBuffer);
            } else if (type == ECCType.Ecc64bit1k) {
                ecc.ecc_64bit1k_gen(partForEcc, partSize, eccBuffer);
            } else {
                return null;
            }
            // A 16K page gives partCount 16, so the inline bytes go into part 14, and part 15 is
            // written two bytes further on to make room.
            if (option.getPageType() == PageType.Size16K && (option.getEccType() == ECCType.Ecc40bit1k
                    || option.getEccType() == ECCType.Ecc64bit1k)) {
                if (option.getEccType() == ECCType.Ecc40bit1k) {
                    if (i < partCount - 2) {
                        BytesUtils.copyBytes(result, part, i * (partSize + eccSize), 0, partSize);
                        BytesUtils.copyBytes(result, eccBuffer, i * (partSize + eccSize) + partSize, 0, eccSize);
                    } else if (i == partCount - 2) {
                        // In part 14 the part is stored whole, followed by ECC bytes 0 to 13, the
                        // two bytes from data[pageSize], and ECC bytes 14 to 69. That is 72 bytes
                        // after the part, so eccBuffer must hold at least 70 bytes.
                        BytesUtils.copyBytes(result, part, i * (partSize + eccSize), 0, partSize);
                        BytesUtils.copyBytes(result, data, i * (partSize + eccSize) + partSize + 14, pageSize, 2);
                        BytesUtils.copyBytes(result, eccBuffer, i * (partSize + eccSize) + partSize, 0, 14);
                        BytesUtils.copyBytes(result, eccBuffer, i * (partSize + eccSize) + partSize + 2 + 14, 14, 56);
                    } else {
                        // The last part starts two bytes past i * (partSize + eccSize) to follow
                        // the inserted bytes, and its control bytes are read straight from
                        // data[pageSize + 2].
                        int lastPartDataSize = partSize - 2 - ctrlSize;
                        BytesUtils.copyBytes(result, part, i * (partSize + eccSize) + 2, 0, lastPartDataSize);
                        BytesUtils.copyBytes(result, data, i * (partSize + eccSize) + 2 + lastPartDataSize + eccSize,
                                pageSize + 2, ctrlSize);
                        BytesUtils.copyBytes(result, eccBuffer, i * (partSize + eccSize) + 2 + lastPartDataSize, 0,
                                eccSize);
                    }
                }
                if (option.getEccType() == ECCType.Ecc64bit1k) {
                    if (i < partCount - 2) {
                        BytesUtils.copyBytes(result, part, i * (partSize + eccSize), 0, partSize);
                        BytesUtils.copyBytes(result, eccBuffer, i * (partSize + eccSize) + partSize, 0, eccSize);
                    } else if (i == partCount - 2) {
                        // In part 14, the two bytes from data[pageSize] follow the first 452 part
                        // bytes, then come part bytes 452 to 1025 and 112 ECC bytes. The part must
                        // therefore hold at least 1026 bytes.
                        BytesUtils.copyBytes(result, part, i * (partSize + eccSize), 0, 452);
                        BytesUtils.copyBytes(result, data, i * (partSize + eccSize) + 452, pageSize, 2);
                        BytesUtils.copyBytes(result, part, i * (partSize + eccSize) + 452 + 2, 452, 574);
                        BytesUtils.copyBytes(result, eccBuffer, i * (partSize + eccSize) + 452 + 2 + 574, 0, 112);
                    } else {
                        // Same shifted last-part layout as in the 40-bit case.
                        int lastPartDataSize = partSize - 2 - ctrlSize;
                        BytesUtils.copyBytes(result, part, i * (partSize + eccSize) + 2, 0, lastPartDataSize);
                        BytesUtils.copyBytes(result, data, i * (partSize + eccSize) + 2 + lastPartDataSize + eccSize,
                                pageSize + 2, ctrlSize);
                        BytesUtils.copyBytes(result, eccBuffer, i * (partSize + eccSize) + 2 + lastPartDataSize, 0,
                                eccSize);
                    }
                }

            } else if (option.getPageType() == PageType.Size8K && option.getEccType() == ECCType.Ecc64bit1k) {
                if (i < partCount - 1) {
                    BytesUtils.copyBytes(result, part, i * (partSize + eccSize), 0, partSize);
                    BytesUtils.copyBytes(result, eccBuffer, i * (partSize + eccSize) + partSize, 0, eccSize);
                } else {
                    // An 8K page gives partCount 8, and only the last part differs. Its first 212
                    // bytes come first, then the two bytes from data[pageSize], part bytes 212 to
                    // 995, and the ECC at offset 998. The control bytes from data[pageSize + 2] go
                    // 112 bytes past the start of the ECC.
                    BytesUtils.copyBytes(result, part, i * (partSize + eccSize), 0, 212);
                    BytesUtils.copyBytes(result, data, i * (partSize + eccSize) + 212, pageSize, 2);
                    BytesUtils.copyBytes(result, part, i * (partSize + eccSize) + 212 + 2, 212, 784);
                    BytesUtils.copyBytes(result, eccBuffer, i * (partSize + eccSize) + 212 + 2 + 784, 0, eccSize);
                    BytesUtils.copyBytes(result, data, i * (partSize + eccSize) + 212 + 2 + 784 + 112, pageSize + 2,
                            ctrlSize);
                }
            } else {
                // Every option without an inline layout uses the genPageDataBytes layout.
                if (i < partCount - 1) {
                    BytesUtils.copyBytes(result, part, i * (partSize + eccSize), 0, partSize);
                    BytesUtils.copyBytes(result, eccBuffer, i * (partSize + eccSize) + partSize, 0, eccSize);
                } else {
                    int lastPartDataSize = partSize - 2 - ctrlSize;
                    BytesUtils.copyBytes(result, part, i * (partSize + eccSize), 0, lastPartDataSize);
                    BytesUtils.copyBytes(result, eccBuffer, i * (partSize + eccSize) + lastPartDataSize, 0, eccSize);
                    BytesUtils.copyBytes(result, part, i * (partSize + eccSize) + lastPartDataSize + eccSize,
                            lastPartDataSize + 2, ctrlSize);
                }
            }
        }
        // Because && binds tighter than ||, this is false only for a 16K page with 40-bit or
        // 64-bit ECC; isSomeOption1 likewise excludes an 8K page with 64-bit ECC. Only the
        // remaining options take the two-byte shift, since the excluded ones already placed those
        // bytes inline.
        boolean isSomeOption =
                (option.getPageType() != PageType.Size16K) || (option.getEccType() != ECCType.Ecc40bit1k)
                        && (option.getEccType() != ECCType.Ecc64bit1k);
        if (isSomeOption) {
            boolean isSomeOption1 = (option.getPageType() != PageType.Size8K) || option.getEccType() != ECCType.Ecc64bit1k;
            if (isSomeOption1) {
                for (int i = result.length - 1; i > pageSize + 1; i--) {
                    result[i] = result[i - 2];
                }
                result[pageSize] = data[pageSize];
                result[pageSize + 1] = data[pageSize + 1];
            }
        }
        return result;
    }

    /**
     * byte[]转成字符串
     *
     * @param src 字节数组
     * @return 字符串
     */
    public static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        // Returns null for null or empty input. Otherwise each byte is masked to 0..255 and
        // written as lowercase hex padded to two digits, each followed by a comma, including the
        // last: {0x0A, (byte) 0xFF} gives "0a,ff,".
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
     * Writes one .burn file per checked partition into outputPath, advancing monitor by one unit
     * per partition whether it is skipped, fails or succeeds. A cancel returns at once and does
     * not call monitor.done. With blockSize -1, differenceBlockSize adds no padding, because any
     * length % -1 is 0.
     */
    public void make(String outputPath, FlashOption option, List<PartitionItem> partitions, int blockSize,
            boolean isSelectRandom, IFastbootProgressMonitor fastbootMonitor, IProgressMonitor monitor) {
        fastbootMonitor.infoln("\nStart to make nand burner image...");
        fastbootMonitor.infoln("Options: " + option.toString() + "\n");
        monitor.beginTask(Messages.NandImageDialog_Title, partitions.size());

        // -1 turns scrambling off. For example, blockSize 131072 gives 16, so page i is scrambled
        // with i % 16, which repeats every 16 pages.
        int randomPageNum = -1;
        if (blockSize > -1) {
            randomPageNum = blockSize / 8192;
        }

        for (PartitionItem item : partitions) {
            if (monitor.isCanceled()) {
                return;
            }

            boolean itemState = !item.isChecked() || item.getFile() == null;
            if (itemState) {
                // if not check and file not specified, ignore image making.
                monitor.worked(1);
                continue;
            }

            // Pads the file to a block multiple in a temp copy recorded on item; the file chosen
            // below is that copy when one exists.
            differenceBlockSize(item, blockSize);
            // For different partition, the made image will be different
            fastbootMonitor.info("Make image for '" + item.getFile().getName() + "'...");
            // For yaffs the input stride also covers the OOB bytes, so each read fills the OOB
            // area of pagebuf as well.
            int pageCheckSize = option.getPageType().getPageSize();
            if (item.getFileSystem() == FileSystem.yaffs) {
                pageCheckSize = option.getPageType().getPageSize() + option.getOOBSize();
            }

            File file = item.getNewTempFile() == null ? item.getFile() : item.getNewTempFile();
            // Rounded up, so a short last page is read partially and keeps 0xFF in the rest: 5000
            // bytes with 2048-byte pages give 3 pages.
            int pageCount = (int) ((file.length() + pageCheckSize - 1) / pageCheckSize); // page count;

            FileSystem fileSystem = item.getFileSystem();
            // yaffs rounds down instead and drops a trailing partial page: 5000 bytes with a
            // 2112-byte stride give 2.
            if (fileSystem == FileSystem.yaffs) {
                pageCount = (int) (file.length() / pageCheckSize);
            }

            File outFile = FileUtils.getFile(outputPath + File.separator + item.getFile().getName() + ".burn");
            // The output is written by seeking page by page, so a longer older file would
            // otherwise keep its tail.
            if (outFile.exists()) {
                com.selnelor.fastboot.utilitily.FileUtils.deleteFile(outFile);
            }

            // ret is set to false on a read or convert failure; the finally block then deletes the
            // partial output and moves to the next partition.
            boolean ret = true;
            RandomAccessFile inRanFile = null;
            RandomAccessFile outRanFile = null;
            try {
                com.selnelor.fastboot.utilitily.FileUtils.checkFilePath(file);
                inRanFile = new RandomAccessFile(file, "r");
                outRanFile = new RandomAccessFile(outFile, "rw");

                int pageMakeSize = option.getPageType().getPageSize() + option.getOOBSize();

                for (int i = 0; i < pageCount; i++) {
                    if (monitor.isCanceled()) {
                        return;
                    }
                    // default all 0xff, including page data and oob data.
                    byte[] pagebuf = BytesUtils.genBytesWithFF(pageMakeSize);

                    // 2 read page data
                    try {
                        inRanFile.seek((long) i * pageCheckSize);
                        int read = inRanFile.read(pagebuf, 0, pageCheckSize);
                        // Reading past the end of the file gives -1 and is only logged; the page
                        // stays all 0xFF and is still converted.
                        if (read < 0) {
                            System.out.println("Read Error.");
                        }
                        // The empty-page flag is set on the raw buffer, and only when scrambling
                        // is off.
                        if (randomPageNum == -1) {
                            makeEmtpyFlag(option, pagebuf);
                        }
                    } catch (IOException e) {
                        fastbootMonitor.warnln("FAILED! (Read data error.)");
                        ret = false;
                        break;
                    }
                    byte[] data = null;
                    // 3 gen page data and 4 write to file
                    try {
                        data = genPageData(pagebuf, option, option.getOOBSize());

                        // page_random_gen works on data, whose returned value is what gets
                        // written. It runs after genPageData, so the ECC is computed on the
                        // unscrambled bytes.
                        if (randomPageNum > -1) {
                            NandCRandom random = new NandCRandom();
                            random.page_random_gen(data, option.getPageType().getPageSize(), option.getOOBSize(),
                                    i % randomPageNum);
                        }
                        // Output pages are pageMakeSize bytes apart, whatever the input stride.
                        outRanFile.seek((long) i * pageMakeSize);
                        outRanFile.write(data);
                    } catch (Exception e) {
                        fastbootMonitor.warnln("FAILED! (Data convert error.)");
                        ret = false;
                        break;
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing source counts as one unit of work and skips to the next partition, but
                // only after the finally block has closed the files and removed the temp copy.
                fastbootMonitor.warnln("FAILED! (Source file not found.)");
                monitor.worked(1);
                continue;
            } catch (IOException e) {

            } finally {
                // Runs on every exit from the try, cancellation included: the files are closed and
                // the temp copy is deleted each time. The .burn file is deleted only when ret is
                // false, so a cancelled partition keeps its partial output, and a failed one skips
                // the OK message through this continue.
                closeTransportStream(fastbootMonitor, inRanFile, outRanFile);
                com.selnelor.fastboot.utilitily.FileUtils.deleteFile(item.getNewTempFile());
                if (!ret) {
                    com.selnelor.fastboot.utilitily.FileUtils.deleteFile(outFile);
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

    /**
     * pagebuf must reach one byte past pageSize + the first free-OOB offset + the EPM position. A
     * 2K page with 1-bit ECC takes that offset from the V500 2K 1-bit table, and every other
     * option takes it from the default table.
     */
    public void makeEmtpyFlag(FlashOption option, byte[] pagebuf) {
        // Clear the two empty-page marker bytes in the OOB area.
        int emptyFlagIndex;
        if (option.getPageType() == PageType.Size2K && option.getEccType() == ECCType.Ecc1bit) {
            emptyFlagIndex =
                    option.getPageType().getPageSize() + NandIPV500.getOobfree2k1bit()[0]
                            + NandIPV500.getHinfc504EpmPos();
        } else {
            emptyFlagIndex =
                    option.getPageType().getPageSize() + NandIPV500.getOobfreeDef()[0] + NandIPV500.getHinfc504EpmPos();
        }
        pagebuf[emptyFlagIndex] = (byte) 0x00;
        pagebuf[emptyFlagIndex + 1] = (byte) 0x00;
    }

    /**
     * Pads the item's file with 0xFF to the next multiple of blockSize, by copying it to a sibling
     * ".temp" file and appending the gap. A file that is already a multiple is left alone and gets
     * no temp file. For example, 5000 bytes with blockSize 4096 leave 904, so 3192 bytes are
     * appended to reach 8192.
     */
    protected void differenceBlockSize(PartitionItem item, int blockSize) {
        long length = item.getFile().length();
        int differenceValue = (int) length % blockSize;
        if (differenceValue != 0) {
            File oldFile = item.getFile();
            String newpath = oldFile.getAbsolutePath() + ".temp";
            File newFile = new File(newpath);

            // The temp file is recorded before the copy, so make reads it and later deletes it.
            item.setNewTempFile(newFile);
            com.selnelor.fastboot.utilitily.FileUtils.copy(null, oldFile, newFile);

            byte[] temp = BytesUtils.genBytesWithFF(blockSize - differenceValue);
            RandomAccessFile tempFile = null;
            try {
                com.selnelor.fastboot.utilitily.FileUtils.checkFilePath(newFile);
                tempFile = new RandomAccessFile(newFile, "rw");
                // Appending starts at the original length, so the copied bytes are kept and only
                // the gap is filled.
                tempFile.seek(length);
                tempFile.write(temp);
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
            } finally {
                if (tempFile != null) {
                    try {
                        tempFile.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    /**
     * Closes each file in its own try, so a failure closing the input still lets the output close.
     * Null handles are skipped, which covers files that never opened.
     */
    protected void closeTransportStream(IFastbootProgressMonitor fastbootMonitor, RandomAccessFile inRanFile,
            RandomAccessFile outRanFile) {
        try {
            if (inRanFile != null) {
                inRanFile.close();
            }
        } catch (IOException e) {
            fastbootMonitor.warnln("FAILED! (Close file error.)");
        }

        try {
            if (outRanFile != null) {
                outRanFile.close();
            }
        } catch (IOException e) {
            fastbootMonitor.warnln("FAILED! (Close file error.)");
        }

    }

    /**
     * Maps the device's NAND controller version to a subclass; any other value shows an
     * unsupported-device dialog and returns null. Display.getCurrent() returns null off the SWT UI
     * thread, so that path expects to run on it.
     */
    public static NandIPCommon chooseNandVersion(UnknownDevice device) {
        NandIPCommon nandSet = null;
        if (device.getNandIPVer() == NandIP_V500) {
            nandSet = new NandIPV500();
        } else if (device.getNandIPVer() == NandIP_V600) {
            nandSet = new NandIPV600();
        } else if (device.getNandIPVer() == NandIP_V610) {
            nandSet = new NandIPV610();
        } else if (device.getNandIPVer() == NandIP_V620) {
            nandSet = new NandIPV620();
        } else {
            MessageDialog.openInformation(Display.getCurrent().getActiveShell(), "HiBurn",
                    Messages.NandImage_DoNotSupport);
            return null;
        }
        return nandSet;
    }

    /**
     * Same mapping as chooseNandVersion, keyed by the device's SPI-NAND controller version.
     */
    public static NandIPCommon chooseSPINandVersion(UnknownDevice device) {
        NandIPCommon nandSet = null;
        if (device.getSpinandIPVer() == NandIP_V500) {
            nandSet = new NandIPV500();
        } else if (device.getSpinandIPVer() == NandIP_V600) {
            nandSet = new NandIPV600();
        } else if (device.getSpinandIPVer() == NandIP_V610) {
            nandSet = new NandIPV610();
        } else if (device.getSpinandIPVer() == NandIP_V620) {
            nandSet = new NandIPV620();
        } else {
            MessageDialog.openInformation(Display.getCurrent().getActiveShell(), "HiBurn",
                    Messages.NandImage_DoNotSupport);
            return null;
        }
        return nandSet;
    }

    public String getCurSelectedNandWay() {
        return curSelectedNandWay;
    }

    public void setCurSelectedNandWay(String curSelectedNandWay) {
        this.curSelectedNandWay = curSelectedNandWay;
    }

    /**
     * Returns a clone, so callers cannot change the shared constant array.
     */
    public static String[] getPinSaveModeArray() {
        return PIN_SAVE_MODE_ARRAY.clone();
    }
}
