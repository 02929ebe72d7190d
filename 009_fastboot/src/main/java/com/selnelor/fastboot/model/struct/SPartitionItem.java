/*
 * Maps one 16-int partition entry to named fields and back. build reads eight single values and
 * then two 4-int groups; getData writes them in the same order, so build(getData()) restores every
 * field. Each int in the array stands for one element of the entry.
 */
package com.selnelor.fastboot.model.struct;

public class SPartitionItem implements IStruct {
    /**
     * Offsets of the eight single fields inside the 16-int entry. They follow the order build
     * reads and getData writes, at positions 0 to 7.
     */
    static final int BOOT_IND = 0; // 000
    static final int HEAD = 1; // 001
    static final int SECTOR = 2; // 002
    static final int CYL = 3; // 003
    static final int SYS_IND = 4; // 004
    static final int END_HEAD = 5; // 005
    static final int END_SECTOR = 6; // 006
    static final int END_CYL = 7; // 007

    public int boot_ind;
    public int head;
    public int sector;
    public int cyl;
    public int sys_ind;
    public int end_head;
    public int end_sector;
    public int end_cyl;
    /**
     * Both groups are final, so build copies values into these arrays instead of replacing them.
     */
    public final int[] start4 = new int[4];
    public final int[] size4 = new int[4];

    @Override
    public boolean build(int[] itemData) {
        // Any other length leaves every field as it was and returns false.
        if (itemData.length != 16) {
            return false;
        }
        int p1 = 0;
        boot_ind = itemData[p1++];
        head = itemData[p1++];
        sector = itemData[p1++];
        cyl = itemData[p1++];
        sys_ind = itemData[p1++];
        end_head = itemData[p1++];
        end_sector = itemData[p1++];
        end_cyl = itemData[p1++];

        System.arraycopy(itemData, p1, start4, 0, start4.length);
        p1 += start4.length;
        System.arraycopy(itemData, p1, size4, 0, size4.length);

        p1 += size4.length;

        if (p1 == itemData.length) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int[] getData() {
        // A new array on each call, laid out exactly as build expects.
        int[] data = new int[16];
        int p1 = 0;
        data[p1++] = boot_ind;
        data[p1++] = head;
        data[p1++] = sector;
        data[p1++] = cyl;
        data[p1++] = sys_ind;
        data[p1++] = end_head;
        data[p1++] = end_sector;
        data[p1++] = end_cyl;
        for (int datum : start4) {
            data[p1++] = datum;
        }
        for (int datum : size4) {
            data[p1++] = datum;
        }
        return data;
    }
}
