/*
 * Holds one 16-value partition entry as separate int fields and converts between the flat array
 * and those fields. build spreads an array into the fields and getData rebuilds an array in the
 * same order, so build followed by getData gives back the same 16 values.
 */
package com.selnelor.fastboot.model.struct;

public class SPartitionItem implements IStruct
{
    /**
     * 可引导标志，80表示可引导，否则不可引导
     */
    public int boot_ind;
    /**
     * 磁头初始值
     */
    public int head;
    /**
     * 扇区初始值 最高两位为柱面初始值的8号、9号位
     */
    public int sector;
    /**
     * 柱面初始值 
     */
    public int cyl;
    /**
     * 系统类型 
     */
    public int sys_ind;
    public int end_head;
    /**
     * 扇区最终值 最高两位为柱面最终值的8号、9号位
     */
    public int end_sector;
    /**
     * 柱面最终值 
     */
    public int end_cyl;
    /**
     * 32 bits value LBA of first sector
     */
    public final int[] start4 = new int[4];
    /**
     * 32 bits value Number of sectors
     */
    public final int[] size4 = new int[4];

    /**
     * Indexes of the eight single-value fields in the 16-value array; start4 follows at indexes 8
     * to 11 and size4 at 12 to 15.
     */
    static final int BOOT_IND = 0;
    static final int HEAD = 1;
    static final int SECTOR = 2;
    static final int CYL = 3;
    static final int SYS_IND = 4;
    static final int END_HEAD = 5;
    static final int END_SECTOR = 6;
    static final int END_CYL = 7;
    
    @Override
    public boolean build(int[] itemData) {
        // Any other length is rejected before a field changes, so a failed build leaves the entry
        // as it was.
        if (itemData.length != 16)
            return false;
        
        boot_ind = itemData[BOOT_IND];
        head = itemData[HEAD];
        sector = itemData[SECTOR];
        cyl = itemData[CYL];
        
        sys_ind = itemData[SYS_IND];
        end_head = itemData[END_HEAD];
        end_sector = itemData[END_SECTOR];
        end_cyl = itemData[END_CYL];
        
        int offset = 8;
        System.arraycopy(itemData, offset, start4, 0, start4.length);
        offset += start4.length;
        System.arraycopy(itemData, offset, size4, 0, size4.length);
        offset += size4.length;
        
        // 8 + 4 + 4 leaves offset at 16, which equals the accepted length, so a 16-value array
        // returns true.
        return offset == itemData.length;
    }

    @Override
    public int[] getData() {
        int [] data = new int[16];
        data[BOOT_IND] = boot_ind;
        data[HEAD] = head;
        data[SECTOR] = sector;
        data[CYL] = cyl;
        
        data[SYS_IND] = sys_ind;
        data[END_HEAD] = end_head;
        data[END_SECTOR] = end_sector;
        data[END_CYL] = end_cyl;
        
        // Same layout as build: the two four-value groups fill indexes 8 to 15.
        int offset = 8;
        for (int d : start4)
            data[offset++] = d;
        for (int d : size4)
            data[offset++] = d;
        
        return data;
    }
}
