/*
 * Packs a list of partition images into one download file for an eMMC device, by way of a header
 * that describes each image and a body that carries the image data. doPackage runs three steps in
 * a fixed order. loadArguments turns the partition items set by setPartitionItems into image maps
 * with flash addresses, lengths and package offsets, and stores them in the shared header.
 * writeHeaderBytes then creates the file with the header and its CRC. writeImageBytes appends each
 * image with an 8-byte length/CRC prefix, putting a partition-table sector ahead of some images.
 */
package com.selnelor.fastboot.packagers.hipro;

import com.selnelor.fastboot.Messages;
import com.selnelor.fastboot.model.FileSystem;
import com.selnelor.fastboot.model.FlashType;
import com.selnelor.fastboot.model.PartitionItem;
import com.selnelor.fastboot.model.config.PreferenceConfig;
import com.selnelor.fastboot.model.define.IBurner;
import com.selnelor.fastboot.model.devices.unknown.UnknownDevice;
import com.selnelor.fastboot.model.struct.SPartitionItem;
import com.selnelor.fastboot.model.struct.SPartitionTable;
import com.selnelor.fastboot.packagers.PackageData;
import com.selnelor.fastboot.preferences.FastbootPreferences;
import com.selnelor.fastboot.utilitily.BytesUtils;
import com.selnelor.fastboot.utilitily.DataUtils;
import com.selnelor.fastboot.utilitily.FileUtils;
import com.selnelor.fastboot.utilitily.HiToolUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Holds the header built by loadArguments and the items given to setPartitionItems; both are read
 * again by the later write steps, so they must stay unchanged between the steps of one doPackage
 * run.
 */
public class EmmcHiproPackager {
    static final int MAXIMUM_PARTS = 4;
    /**
     * Geometry used by eMMCSetPartTableItem for cylinder/head/sector fields: 4 heads × 16 sectors
     * gives 64 sectors per cylinder, with the cylinder capped at 1023.
     */
    static final int MAXINUM_CYLINDER = 1023;
    static final int MAXINUM_HEADS = 4;
    static final int MAXINUM_SECTORS = 16;
    /**
     * Size of the partition-table sector that loadArguments counts in, and writeImageBytes writes
     * before, image 0 and each ext3 image when emmcType is below 2.
     */
    static final int SECTOR_SIZE = 512;

    static final int ACTIVE_FLAG = 0x80;

    /**
     * System-indicator codes for sys_ind; getPartitionTables writes EXTENDED into the link entry
     * and LINUX_NATIVE into the data entry.
     */
    static final int EXTENDED = 5;
    static final int LINUX_PARTITION = 0x81;
    static final int LINUX_SWAP = 0x82;
    static final int LINUX_NATIVE = 0x83;
    static final int LINUX_EXTENDED = 0x85;
    static final int LINUX_LVM = 0x8e;
    static final int LINUX_RAID = 0xfd;

    /**
     * Template for the first partition table, passed to SPartitionTable.build in
     * getPartitionTables; its 32 rows of 16 values fill one 512-byte sector.
     */
    static final int[] eMMCBootSector = {
            0x06, 0x00, 0x00, 0xEA, 0xFE, 0xFF, 0xFF, 0xEA, 0xFE, 0xFF, 0xFF, 0xEA, 0xFE, 0xFF, 0xFF, 0xEA,
            0xFE, 0xFF, 0xFF, 0xEA, 0xFE, 0xFF, 0xFF, 0xEA, 0xFE, 0xFF, 0xFF, 0xEA, 0xFE, 0xFF, 0xFF, 0xEA,
            0x0F, 0x00, 0xA0, 0xE1, 0x08, 0x00, 0x40, 0xE2, 0xD0, 0x10, 0x9F, 0xE5, 0x01, 0x00, 0x80, 0xE0,
            0x00, 0xF0, 0xA0, 0xE1, 0x00, 0xF0, 0x20, 0xE3, 0x00, 0xF0, 0x20, 0xE3, 0x00, 0xF0, 0x20, 0xE3,
            0x00, 0xF0, 0x20, 0xE3, 0x00, 0xF0, 0x20, 0xE3, 0x00, 0xF0, 0x20, 0xE3, 0x00, 0xF0, 0x20, 0xE3,
            0x00, 0xF0, 0x20, 0xE3, 0xFE, 0xFF, 0xFF, 0xEA, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF,
            0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF,
            0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF,
            0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF,
            0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF,
            0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF,
            0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF,
            0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF,
            0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF,
            0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF,
            0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF,
            0xE0, 0x01, 0x00, 0x00, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF,
            0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF,
            0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF,
            0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF,
            0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF,
            0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF,
            0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF,
            0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF,
            0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF,
            0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF,
            0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF,
            0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x55, 0xAA };

    /**
     * Chunk size used by readImageMapByFile to copy image data, so a 10 MiB image goes out as 4, 4
     * and 2 MiB.
     */
    static final int FILE_PART_SIZE = (4 * 1024 * 1024);
    /**
     * Block size used by fillDataToEmptyPart when writing fill bytes.
     */
    static final int EMPTY_LEN = (5 * 1024 * 1024);
    public static int EMMC_FILE_BLOCK_SIZE = (8 * 1024);

    /**
     * Status values returned by doPackage and each of its steps.
     */
    public static final int PACK_STATUS_SUCCESS = 0;
    public static final int PACK_STATUS_FAILED = 1;
    public static final int PACK_STATUS_USERCANCELED = -1;

    /**
     * Built by loadArguments; writeHeaderBytes and writeImageBytes read it and need it to be
     * non-null.
     */
    UsbHeader header;
    /**
     * Item 0 gets special handling throughout, as the fastboot image.
     */
    List<PartitionItem> partitionItems;

    /**
     * Supplies the device setting, which is cast to UnknownDevice to read emmcType.
     */
    private IBurner burner;

    public EmmcHiproPackager(IBurner burner) {
        this.burner = burner;

    }

    /**
     * Fills one table entry from byte addresses: the start and end in cylinder/head/sector form,
     * plus a 32-bit little-endian start and size in sectors. Returns false and leaves part
     * untouched if any argument is not a multiple of 512.
     */
    private boolean eMMCSetPartTableItem(SPartitionItem part, long baseAddress,
            long absoluteAddress, long length) {

        if (baseAddress % 512 != 0) {
            return false;
        }

        if (absoluteAddress % 512 != 0) {
            return false;
        }

        if (length % 512 != 0) {
            return false;
        }

        long baseAddressSector = baseAddress / 512;
        long absoluteStartSector = absoluteAddress / 512;
        // The stop sector is inclusive. For example, an address of 1048576 and a length of 2048
        // give start sector 2048 and stop sector 2051, and the size is 4 sectors.
        long absoluteStopSector = (absoluteAddress + length - 1) / 512;

        long start = absoluteStartSector;
        long size = (absoluteStopSector - absoluteStartSector) + 1;

        // A LINUX_NATIVE entry always starts at sector 1 of its own table, just past the table
        // sector that writeImageBytes writes ahead of the image. Other entries start at an offset
        // from baseAddress.
        if (LINUX_NATIVE == part.sys_ind) {
            start = 1;
        } else {
            start = absoluteStartSector - baseAddressSector;
        }

        // Sectors beyond cylinder 1023 are clamped to the last addressable one, 64 × 1024 − 1 =
        // 65535. For example, sector 70000 lies in cylinder 1093, so it becomes 65535, which is
        // cylinder 1023, head 3, sector 16. The start and size fields keep the unclamped values.
        if (absoluteStartSector / (MAXINUM_HEADS * MAXINUM_SECTORS) > MAXINUM_CYLINDER) {
            absoluteStartSector = (MAXINUM_HEADS * MAXINUM_SECTORS * (MAXINUM_CYLINDER + 1)) - 1;
        }

        if (absoluteStopSector / (MAXINUM_HEADS * MAXINUM_SECTORS) > MAXINUM_CYLINDER) {
            absoluteStopSector = (MAXINUM_HEADS * MAXINUM_SECTORS * (MAXINUM_CYLINDER + 1)) - 1;
        }

        // The sector number is 1-based. For example, absolute sector 2048 gives sector 2048 % 16 +
        // 1 = 1, head (2048 / 16) % 4 = 0, and cylinder 128 / 4 = 32.
        long nStartSector = (absoluteStartSector % MAXINUM_SECTORS) + 1;
        long nStartHead = (absoluteStartSector / MAXINUM_SECTORS)
                % MAXINUM_HEADS;
        long nStartCylinder = (absoluteStartSector / MAXINUM_SECTORS)
                / MAXINUM_HEADS;

        long nStopSector = (absoluteStopSector % MAXINUM_SECTORS) + 1;
        long nStopHead = (absoluteStopSector / MAXINUM_SECTORS) % MAXINUM_HEADS;
        long nStopCylinder = (absoluteStopSector / MAXINUM_SECTORS)
                / MAXINUM_HEADS;

        // cyl holds the low 8 bits of the cylinder, and its bits 8 and 9 go into the top two bits
        // of the sector byte. For example, cylinder 1023 (0x3FF) gives cyl 0xFF and adds (0x3FF >>
        // 2) & 0xC0 = 0xC0, so sector 16 becomes 0xD0.
        part.head = (int) (nStartHead & 0xff);
        part.sector = (int) (nStartSector & 0xff);
        part.cyl = (int) (nStartCylinder & 0xff);
        part.sector |= (nStartCylinder >> 2) & 0xc0;

        part.end_head = (int) (nStopHead & 0xff);
        part.end_sector = (int) (nStopSector & 0xff);
        part.end_cyl = (int) (nStopCylinder & 0xff);
        part.end_sector |= (nStopCylinder >> 2) & 0xc0;

        // Bytes are stored low byte first, and anything above 32 bits is dropped. For example, a
        // start of 2048 (0x800) is stored as 00 08 00 00.
        part.start4[0] = (int) (start & 0xff);
        part.start4[1] = (int) (start >> 8) & 0xff;
        part.start4[2] = (int) (start >> 16) & 0xff;
        part.start4[3] = (int) (start >> 24) & 0xff;

        part.size4[0] = (int) (size & 0xff);
        part.size4[1] = (int) (size >> 8) & 0xff;
        part.size4[2] = (int) (size >> 16) & 0xff;
        part.size4[3] = (int) (size >> 24) & 0xff;

        return true;
    }

    /**
     * Returns one table per image map, or null when emmcType is 2. Table 0 is built from the
     * template. Each ext3 map after index 0 fills the next table, and the previous table's part[1]
     * links to it, so the tables form a chain. Tables beyond that count stay as new
     * SPartitionTable objects.
     */
    protected SPartitionTable[] getPartitionTables(UsbManuInfo manuInfo) {
        int emmcType = ((UnknownDevice) this.burner.getBurnContext()
                .getDeviceSetting()).getEmmcType();
        if (emmcType == 2) {
            return null;
        }

        // There must be at least one image map, since partTables[0] is used without a check.
        int tableCount = manuInfo.getImageMaps().size();
        SPartitionTable[] partTables = new SPartitionTable[tableCount];
        for (int i = 0; i < tableCount; ++i) {
            partTables[i] = new SPartitionTable();
        }

        partTables[0].build(eMMCBootSector);

        int partTableIndex = 1;
        long baseAddress = 0, lastAddress = 0;
        // lastAddress ends as the endAddress of the last ext3 or f2fs map in list order. An f2fs
        // map affects only this value and never gets a table of its own.
        for (int i = 1; i < tableCount; ++i) {
            UsbImageMap map = manuInfo.getImageMaps().get(i);
            if ((map.fileSystem == FileSystem.ext3)
                    || (map.fileSystem == FileSystem.f2fs)) {
                lastAddress = map.endAddress;
            }
        }
        for (int i = 1; i < tableCount; ++i) {
            UsbImageMap map = manuInfo.getImageMaps().get(i);
            if (map.fileSystem == FileSystem.ext3) {
                long realStartAddress = map.startAddress;
                long length = map.endAddress - map.startAddress;

                // part[0]
                SPartitionTable table = partTables[partTableIndex];
                table.part[0].boot_ind = 0;
                table.part[0].sys_ind = LINUX_NATIVE;

                // Marks this table's sector as valid, the same way the template's final two values
                // do.
                table.szValidMark[0] = 0x55;
                table.szValidMark[1] = 0xAA;

                this.eMMCSetPartTableItem(table.part[0], baseAddress,
                        realStartAddress, length);

                // part[1]: extended entry in the previous table pointing to this one
                SPartitionTable previousTable = partTables[partTableIndex - 1];
                previousTable.part[1].boot_ind = 0;
                previousTable.part[1].sys_ind = EXTENDED;

                // A later link covers only the next image plus its table sector. The first link,
                // which sits in the template table, instead spans from the first ext3 image to
                // lastAddress. For example, a start of 0x100000 and a lastAddress of 0x900000 give
                // a length of 0x800000.
                length = length + 512;
                if (1 == partTableIndex) {
                    length = lastAddress - map.startAddress;
                }

                this.eMMCSetPartTableItem(previousTable.part[1],
                        baseAddress, realStartAddress, length);

                // baseAddress stays 0 while the first link is written, so that link's start is
                // absolute. From then on it holds the first ext3 start, so later links and data
                // entries are offsets from there.
                if (1 == partTableIndex) {
                    baseAddress = map.startAddress;
                }

                partTableIndex++;
            }
        }

        return partTables;
    }

    /**
     * Must be called before doPackage, because loadArguments reads the list without a null check.
     */
    public void setPartitionItems(List<PartitionItem> items) {
        this.partitionItems = items;
    }

    /**
     * Writes a copy of item 0's file with one 512-byte fill sector in front, as fastboot.temp in
     * the same folder. For example, a 100000-byte file gives a 100512-byte temp file. Returns null
     * when there are no items or item 0 is null. Returns the original file if writing or closing
     * fails.
     */
    private File generateTempBoot() {
        if (this.partitionItems == null) {
            return null;
        }

        PartitionItem fastbootItem = this.partitionItems.get(0);
        if (fastbootItem == null) {
            return null;
        }

        File fastbootFile = fastbootItem.getFile();
        byte[] fastbootBytes = FileUtils.readAllBytes(fastbootFile
                .getAbsolutePath());

        // Fill comes from PreferenceConfig on the command line and from the preference store
        // otherwise. Only the exact text "0xFF" gives 0xFF bytes; any other value leaves the new
        // array as zeros.
        String fillData = null;
        if (HiToolUtils.isCmdLine()) {
            fillData = String.valueOf(PreferenceConfig.getImgFillData());
        } else {
            IPreferenceStore preferences = FastbootPreferences
                    .getPreferenceStore();
            fillData = preferences
                    .getString("selnelor.fastboot.config.imageFill");
        }
        byte[] pagebuf = new byte[512];
        if (fillData.equals("0xFF")) {
            pagebuf = BytesUtils.genBytesWithFF(512);
        }

        int fastbootLen = fastbootBytes.length;
        byte[] newTargetBytes = new byte[fastbootLen + 512];
        BytesUtils.copyBytes(newTargetBytes, pagebuf, 0, 0, pagebuf.length);
        BytesUtils.copyBytes(newTargetBytes, fastbootBytes, 512, 0,
                fastbootBytes.length);

        String parentFolder = fastbootFile.getParent();
        // getParent is null for a path with no parent folder, and the root is used then.
        if (parentFolder == null) {
            parentFolder = "/";
        }

        String tempFileName = parentFolder + "/" + "fastboot.temp";
        File tempFile = new File(tempFileName);
        // If an old temp file cannot be deleted, it is only marked for deletion at exit, and the
        // write below opens it again in "rw" mode.
        if (tempFile.exists()) {
            if (!tempFile.delete()) {
                tempFile.deleteOnExit();
            }
        }

        RandomAccessFile randFile = null;
        try {
            randFile = new RandomAccessFile(tempFile, "rw");
            randFile.seek(0);
            randFile.write(newTargetBytes);
        } catch (IOException e) {
            return fastbootFile;
        } finally {
            // Close the file
            try {
                if (randFile != null) {
                    randFile.close();
                }
            } catch (IOException e) {
                return fastbootFile;
            }
        }

        return new File(tempFileName);
    }

    /**
     * Builds the header, one manu info and its image maps from the partition items. It then sums
     * the header length and gives each image its byte offset in the package. Returns
     * PACK_STATUS_SUCCESS, PACK_STATUS_USERCANCELED, or -1.
     */
    protected int loadArguments(SubProgressMonitor monitor,
            ArrayList<File> tmpFiles) {
        int emmcType = ((UnknownDevice) this.burner.getBurnContext()
                .getDeviceSetting()).getEmmcType();

        // UsbHeader
        header = new UsbHeader();
        header.magicNum = 0x4C4F4144; // "LOAD"

        // Fixed identity fields, which writeHeaderBytes writes out as they are.
        UsbManuInfo manuInfo = new UsbManuInfo();
        manuInfo.manuId = 3;
        manuInfo.hardVersion = 1;
        manuInfo.softVersion = 16843009;
        manuInfo.snStart = 0;
        manuInfo.snEnd = 0xFFFFFFFF;
        manuInfo.downloadType = DownloadType.BASIC;
        manuInfo.reserved = 0x0;

        // Counts the 512-byte table sectors taken so far by ext3/f2fs images, and moves the start
        // of each later ext3/f2fs image by that amount.
        long offset = 0;
        File tempFastboot = null;
        // The padded temp fastboot is made only when emmcType is 3.
        if (emmcType == 3) {
            tempFastboot = generateTempBoot();
        }

        ArrayList<UsbImageMap> imgList = new ArrayList<UsbImageMap>();
        for (int i = 0; i < this.partitionItems.size(); i++) {
            if (monitor.isCanceled()) {
                return PACK_STATUS_USERCANCELED;
            }

            PartitionItem partItem = partitionItems.get(i);
            // Unchecked items are skipped, except item 0 when emmcType is below 2, which is always
            // kept. For example, with emmcType 1 an unchecked item 0 stays in; with emmcType 2 it
            // is dropped.
            if (!partItem.isChecked() && !((0 == i) && (emmcType < 2))) {
                continue;
            }

            UsbImageMap img = new UsbImageMap();

            // For example, two ext3 items at 0x100000 and 0x500000 with emmcType below 2 map to
            // 0x100000 and 0x500200. A non-ext3 item has the offset taken back out below, so it
            // keeps its own start.
            img.startAddress = partItem.getStart() + offset;
            img.endAddress = img.startAddress + partItem.getLength();
            img.flashType = partItem.getFlashType();
            img.fileSystem = partItem.getFileSystem();
            img.flashIndex = 0x0;
            // yaffs images set bit 0x10000 of flashIndex; all others keep 0.
            if (partItem.getFileSystem() == FileSystem.yaffs) {
                img.flashIndex |= 0x10000;
            }

            if ((img.fileSystem == FileSystem.ext3)
                    || (img.fileSystem == FileSystem.f2fs)) {
                if (emmcType < 2) {
                    offset += SECTOR_SIZE;
                }
            } else {
                img.startAddress -= offset;
                img.endAddress = img.startAddress + partItem.getLength();
            }

            // Without a file, and with emmcType below 2, only item 0 and ext3 items stay, each
            // carrying just its 512-byte table sector. With emmcType 2 or more, the entry covers
            // the whole partition length under the name "tempToEarse", and readImageMapByFile
            // fills that with fill bytes.
            if (partItem.getFile() == null) {
                img.fileName = null;

                if (emmcType < 2) {
                    if ((img.fileSystem != FileSystem.ext3) && (0 != i)) {
                        continue;
                    }

                    img.fileLength = SECTOR_SIZE;
                } else {
                    img.fileLength = partItem.getLength();
                    img.fileName = "tempToEarse";
                }
            } else {
                // An unchecked item 0 contributes no image data, only the table sector when
                // emmcType is below 2.
                if ((i == 0) && (!partItem.isChecked())) {
                    img.fileName = null;
                    if (emmcType < 2) {
                        img.fileLength = SECTOR_SIZE;
                    } else {
                        img.fileLength = 0;
                    }
                } else {
                    img.fileName = partItem.getFile().getPath();
                    // With emmcType 3, the fastboot item at index 0 takes its length and path from
                    // the padded temp file.
                    if (emmcType == 3) {
                        if (partItem.getName().equalsIgnoreCase("fastboot")
                                && (0 == i)) {
                            if (tempFastboot == null) {
                                // Returns -1, which equals PACK_STATUS_USERCANCELED.
                                return -1;
                            }
                            img.fileLength = tempFastboot.length();
                            img.fileName = tempFastboot.getPath();
                        } else {
                            img.fileLength = new File(img.fileName).length();
                            img.fileName = partItem.getFile().getPath();
                        }
                    } else {
                        img.fileLength = new File(img.fileName).length();
                        img.fileName = partItem.getFile().getPath();
                    }

                    // Item 0 and ext3 items reserve 512 more bytes for the table sector that
                    // writeImageBytes writes before their data.
                    if ((img.fileSystem == FileSystem.ext3) || (0 == i)) {
                        if (emmcType < 2) {
                            img.fileLength += SECTOR_SIZE;
                        }
                    }
                }
            }

            imgList.add(img);
        }
        manuInfo.setImageMaps(imgList);

        ArrayList<UsbManuInfo> manuList = new ArrayList<UsbManuInfo>();
        manuList.add(manuInfo);
        header.setManuInfos(manuList);

        // Fixed header size, matching what writeHeaderBytes writes before the manu infos. That is
        // magic, CRC, header length, 4-byte file length and count: 4+4+4+4+2 = 18. With an 8-byte
        // file length it is 22.
        int hLength = 0;
        if (PackageData.is32BitsSeries()) {
            hLength = 18;
        } else {
            hLength = 22;
        }

        for (int i = 0; i < header.getManuInfos().size(); i++) {

            if (monitor.isCanceled()) {
                return PACK_STATUS_USERCANCELED;
            }

            hLength += header.getManuInfos().get(i).getLength(this.burner);
        }
        header.headerLength = hLength;

        // begin offset
        long hOffset = header.headerLength;
        // Each image record is an 8-byte length/CRC prefix followed by fileLength bytes. For
        // example, with a headerLength of 100 and images of 1000 and 512 bytes, the offsets are
        // 100 and 1108 and the total is 1628.
        for (int i = 0; i < header.getManuInfos().size(); i++) {
            if (monitor.isCanceled()) {
                return PACK_STATUS_USERCANCELED;
            }

            for (int j = 0; j < header.getManuInfos().get(i).getImageMaps()
                    .size(); j++) {
                UsbImageMap img = header.getManuInfos().get(i).getImageMaps()
                        .get(j);
                img.offset = hOffset;

                hOffset += (8 + img.fileLength);
            }
        }

        header.fileLength = hOffset;

        return PACK_STATUS_SUCCESS;
    }

    /**
     * Serializes the header into a buffer of headerLength bytes, puts its CRC at bytes 4–7, and
     * creates or truncates the output file with it. Needs loadArguments to have run first.
     */
    protected int writeHeaderBytes(SubProgressMonitor monitor, String filePath)
            throws IOException {
        PackageData packData = new PackageData(header.headerLength);
        packData.writeUint(header.magicNum);// 0 - 3

        // Left as zero so the CRC below is computed with this field empty, then written over it.
        packData.writeUint(0x0); // 4 - 7

        packData.writeUint(header.headerLength);// 8 - 11

        if (PackageData.is32BitsSeries()) {
            packData.writeUint(header.fileLength);
        } else {
            packData.writeUlong(header.fileLength);// also 12
        }

        packData.writeUShort(header.getManuInfos().size());

        int workCount = 0;
        for (int i = 0; i < header.getManuInfos().size(); i++) {
            workCount += header.getManuInfos().get(i).getImageMaps().size();
        }

        // One unit of work per image map.
        monitor.beginTask(Messages.BurnComposite_Create_Usb_Package_Text,
                workCount);
        for (int i = 0; i < header.getManuInfos().size(); i++) {
            if (monitor.isCanceled()) {
                return PACK_STATUS_USERCANCELED;
            }

            UsbManuInfo manuInfo = header.getManuInfos().get(i);

            packData.writeUint(manuInfo.manuId);
            packData.writeUint(manuInfo.hardVersion);
            packData.writeUint(manuInfo.softVersion);
            packData.writeUint(manuInfo.snStart);
            packData.writeUint(manuInfo.snEnd);
            packData.writeUint(manuInfo.downloadType.getCode());
            packData.writeUint(manuInfo.reserved);
            packData.writeUShort(manuInfo.getImageMaps().size());

            for (int j = 0; j < manuInfo.getImageMaps().size(); j++) {
                if (monitor.isCanceled()) {
                    return PACK_STATUS_USERCANCELED;
                }

                UsbImageMap imageMap = manuInfo.getImageMaps().get(j);

                packData.writeUint(imageMap.fileLength);
                packData.writeUint(imageMap.offset);

                if (PackageData.is32BitsSeries()) {
                    packData.writeUint(imageMap.startAddress);
                    packData.writeUint(imageMap.endAddress);
                } else {
                    packData.writeUlong(imageMap.startAddress);
                    packData.writeUlong(imageMap.endAddress);
                }

                // Flash type codes: spi is 0, nand is 1, and any other type, null included, is 2.
                if (imageMap.flashType == FlashType.spi) {
                    packData.writeUint(0);
                } else if (imageMap.flashType == FlashType.nand) {
                    packData.writeUint(1);
                } else {
                    packData.writeUint(2);
                }

                packData.writeUint(imageMap.flashIndex);

                monitor.worked(1);
            }
        }

        // The CRC covers the whole buffer, including the zero placeholder, and is then written at
        // position 4.
        header.headerCrc = CRC32A.calculate(packData.getData());
        packData.writeUint(header.headerCrc, 4);

        FileOutputStream fos = null;
        try {
            // Opened without append, so the header starts the file and writeImageBytes appends
            // after it.
            fos = new FileOutputStream(filePath);

            fos.write(packData.getData());

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                fos.close();
            }
        }
        monitor.done();

        return PACK_STATUS_SUCCESS;
    }

    /**
     * Appends each image record in the order of the maps. It writes an 8-byte zero placeholder,
     * then the table sector if one is due, then the image data, and finally writes the length and
     * CRC over the placeholder. The bytes written must match the offsets and fileLength set by
     * loadArguments.
     */
    protected int writeImageBytes(SubProgressMonitor monitor, String filePath)
            throws IOException {
        int emmcType = ((UnknownDevice) this.burner.getBurnContext()
                .getDeviceSetting()).getEmmcType();

        String fillData = null;
        if (HiToolUtils.isCmdLine()) {
            fillData = String.valueOf(PreferenceConfig.getImgFillData());
        } else {
            IPreferenceStore preferences = FastbootPreferences
                    .getPreferenceStore();
            fillData = preferences.getString("selnelor.fastboot.config.imageFill");
        }

        int workCount = 0;
        for (int i = 0; i < header.getManuInfos().size(); i++) {
            workCount += header.getManuInfos().get(i).getImageMaps().size();
        }

        monitor.beginTask(Messages.BurnComposite_Create_Usb_Package_Text,
                workCount);
        for (int i = 0; i < header.getManuInfos().size(); i++) {
            if (monitor.isCanceled()) {
                return PACK_STATUS_USERCANCELED;
            }

            SPartitionTable[] partTables = this
                    .getPartitionTables(header.getManuInfos().get(i));
            // Index of the next table to write. Image 0 takes table 0, and each later ext3 image
            // takes the next one, in the same order in which getPartitionTables filled them.
            int extCount = 0;
            for (int j = 0; j < header.getManuInfos().get(i).getImageMaps()
                    .size(); j++) {
                if (monitor.isCanceled()) {
                    return PACK_STATUS_USERCANCELED;
                }

                UsbImageMap imageMap = header.getManuInfos().get(i)
                        .getImageMaps().get(j);

                CRC32A crc = new CRC32A();
                crc.start();

                // Read before the placeholder is appended, so fileSize is the position of this
                // image's prefix, where writeCrc later writes.
                File file = new File(filePath);
                long fileSize = file.length();
                PackageData pd = new PackageData(8);
                pd.writeUint(0);
                pd.writeUint(0);

                FileOutputStream headerStream = null;
                try {
                    headerStream = new FileOutputStream(filePath, true);
                    headerStream.write(pd.getData());
                } catch (IOException e) {
                    e.printStackTrace();
                    return PACK_STATUS_FAILED;
                } finally {
                    try {
                        if (headerStream != null) {
                            headerStream.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // The table sector counts toward the image's CRC but is written to the file
                // separately from its data.
                if (((imageMap.fileSystem == FileSystem.ext3) || (0 == j))
                        && (emmcType < 2)) {
                    if (partTables == null) {
                        return PACK_STATUS_FAILED;
                    }
                    byte[] sectorBytes = DataUtils.convertToByte(partTables[extCount]
                            .getData());
                    crc.update(sectorBytes);

                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(filePath, true);
                        fos.write(sectorBytes);

                        extCount++;
                    } catch (IOException e) {
                        e.printStackTrace();
                        return PACK_STATUS_FAILED;
                    } finally {
                        try {
                            if (fos != null) {
                                fos.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Subtracts the table sector already written, so only the image's own bytes are
                // copied. For example, a fileLength of 1049088 leaves 1048576. A table-only entry
                // drops to 0 and copies nothing.
                long fileLen = imageMap.fileLength;
                if (((imageMap.fileSystem == FileSystem.ext3) || (0 == j))
                        && (emmcType < 2)) {
                    fileLen -= SECTOR_SIZE;
                }

                int result = readImageMapByFile(monitor, filePath, fillData,
                        imageMap, crc, fileLen);
                if (result != PACK_STATUS_SUCCESS) {
                    return result;
                }

                // The CRC covers the table sector and the data, but not the 8-byte prefix.
                result = writeCrc(monitor, imageMap, crc, file, fileSize);
                if (result != PACK_STATUS_SUCCESS) {
                    return result;
                }
            }
        }

        monitor.done();

        return PACK_STATUS_SUCCESS;
    }

    /**
     * Writes fileLength and the CRC over the 8 placeholder bytes at fileSize, leaving the rest of
     * the file as it was.
     */
    private int writeCrc(SubProgressMonitor monitor, UsbImageMap imageMap,
            CRC32A crc, File file, long fileSize) {
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(file, "rw");
            raf.seek(fileSize);

            int crcValue = crc.getValue();
            PackageData pd = new PackageData(8);
            pd.writeUint(imageMap.fileLength);
            pd.writeUint(crcValue);
            raf.write(pd.getData());

            monitor.worked(1);
        } catch (IOException e) {
            e.printStackTrace();
            return PACK_STATUS_FAILED;
        } finally {
            try {
                if (raf != null) {
                    raf.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return PACK_STATUS_SUCCESS;
    }

    /**
     * Appends fileLen bytes for one image in FILE_PART_SIZE chunks and feeds each chunk to crc.
     * partCount rounds up, and a null fileName writes nothing.
     */
    private int readImageMapByFile(SubProgressMonitor monitor, String filePath,
            String fillData, UsbImageMap imageMap, CRC32A crc, long fileLen) {
        int partCount = fileLen % FILE_PART_SIZE == 0 ? (int) (fileLen / FILE_PART_SIZE)
                : (int) (fileLen / FILE_PART_SIZE) + 1;

        if (imageMap.fileName != null) {
            if (imageMap.fileName.equals("tempToEarse")) {
                for (int k = 0; k < partCount; k++) {
                    if (monitor.isCanceled()) {
                        return PACK_STATUS_USERCANCELED;
                    }
                    int partSize = 0;
                    // The last chunk takes the remainder. A 10 MiB fileLen gives 3 parts, with 2
                    // MiB last. An 8 MiB fileLen gives 2 parts, with 4 MiB last.
                    if (k == partCount - 1) {
                        partSize = (int) (fileLen - (long) FILE_PART_SIZE
                                * (partCount - 1));
                    } else {
                        partSize = FILE_PART_SIZE;
                    }

                    // The erase entry has no source file, so every chunk is pure fill.
                    byte[] b = new byte[partSize];
                    if (fillData.equals("0xFF")) {
                        b = BytesUtils.genBytesWithFF(partSize);
                    }

                    crc.update(b);

                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(filePath, true);
                        fos.write(b);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return PACK_STATUS_FAILED;
                    } finally {
                        try {
                            if (fos != null) {
                                fos.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                for (int k = 0; k < partCount; k++) {
                    if (monitor.isCanceled()) {
                        return PACK_STATUS_USERCANCELED;
                    }

                    int partSize = 0;
                    if (k == partCount - 1) {
                        partSize = (int) (fileLen - (long) FILE_PART_SIZE
                                * (partCount - 1));
                    } else {
                        partSize = FILE_PART_SIZE;
                    }

                    RandomAccessFile iraf = null;
                    FileOutputStream fos = null;
                    try {
                        // The source is opened again for each chunk and positioned at k × 4 MiB.
                        iraf = new RandomAccessFile(imageMap.fileName, "r");

                        iraf.seek((long) FILE_PART_SIZE * k);

                        // The buffer starts out filled, so any bytes the read does not reach keep
                        // the fill value. The full chunk is always hashed and written.
                        byte[] b = new byte[partSize];
                        if (fillData.equals("0xFF")) {
                            b = BytesUtils.genBytesWithFF(partSize);
                        }
                        int read = iraf.read(b);
                        if (read < 0) {
                            System.out.println("Read Error.");
                        }
                        crc.update(b);

                        fos = new FileOutputStream(filePath, true);
                        fos.write(b);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return PACK_STATUS_FAILED;
                    } finally {
                        try {
                            if (iraf != null) {
                                iraf.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        try {
                            if (fos != null) {
                                fos.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        return PACK_STATUS_SUCCESS;
    }

    /**
     * Runs loadArguments, writeHeaderBytes and writeImageBytes in order, giving the two write
     * steps 3 and 6 of the 10 progress units. Any status other than success stops the run, deletes
     * the output file and returns that status.
     */
    public int doPackage(SubProgressMonitor monitor, String outputPath) {
        monitor.beginTask(Messages.BurnComposite_Create_Usb_Package_Text, 10);

        File file = new File(outputPath);
        ArrayList<File> tmpFiles = new ArrayList<File>();

        int argResult = this.loadArguments(monitor, tmpFiles);
        if (argResult != PACK_STATUS_SUCCESS) {
            if (file.exists()) {
                file.delete();
            }
            monitor.done();
            return argResult;
        }

        try {
            int writeHeaderResult = this.writeHeaderBytes(
                    new SubProgressMonitor(monitor, 3,
                            SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK),
                    outputPath);
            if (writeHeaderResult != PACK_STATUS_SUCCESS) {
                if (file.exists()) {
                    FileUtils.deleteFile(file);
                }
                monitor.done();
                return writeHeaderResult;
            }

            int writeImageResult = this.writeImageBytes(
                    new SubProgressMonitor(monitor, 6,
                            SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK),
                    outputPath);
            if (writeImageResult != PACK_STATUS_SUCCESS) {
                if (file.exists()) {
                    file.delete();
                }
                monitor.done();
                return writeImageResult;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return PACK_STATUS_FAILED;
        }

        // Files that cannot be deleted now are marked for deletion at exit.
        for (File f : tmpFiles) {
            if (!f.delete()) {
                f.deleteOnExit();
            }
        }
        monitor.done();
        return PACK_STATUS_SUCCESS;
    }

    /**
     * Writes partitionLen fill bytes at the file's current position in EMPTY_LEN blocks. For
     * example, 12 MiB gives a count of 3 and a remainder of 2 MiB, so it writes 5, 5 and 2 MiB. 10
     * MiB writes 5 and 5. A length of 0 takes the else branch and writes 0 bytes.
     */
    protected void fillDataToEmptyPart(String fillData,
            RandomAccessFile imagefile, long partitionLen) throws IOException {
        int emptyLenCount = (int) ((partitionLen + EMPTY_LEN - 1) / EMPTY_LEN);
        int emptyLenSpace = (int) (partitionLen % EMPTY_LEN);
        if (emptyLenCount != 0) {
            for (int j = 0; j < emptyLenCount; j++) {
                if (j == emptyLenCount - 1) {
                    if (emptyLenSpace == 0) {
                        checkDataAndWrite(fillData, imagefile, EMPTY_LEN);
                    } else {
                        checkDataAndWrite(fillData, imagefile, emptyLenSpace);
                    }
                } else {
                    checkDataAndWrite(fillData, imagefile, EMPTY_LEN);
                }
            }
        } else {
            checkDataAndWrite(fillData, imagefile, (int) partitionLen);
        }
    }

    /**
     * Only "0xFF" and "0x00" write anything; any other fillData writes no bytes.
     */
    protected void checkDataAndWrite(String fillData,
            RandomAccessFile imagefile, int len) throws IOException {
        if (fillData.equals("0xFF")) {
            imagefile.write(BytesUtils.genBytesWithFF(len));
        } else if (fillData.equals("0x00")) {
            imagefile.write(BytesUtils.genBytesWithZero(len));
        }
    }
}
