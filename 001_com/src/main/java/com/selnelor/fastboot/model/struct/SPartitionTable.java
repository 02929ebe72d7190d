/*
 * Models a 512-value boot sector as a 446-value boot code area, four 16-value partition entries
 * and a 2-value trailing mark, and converts it to and from a flat array. build slices the array in
 * that order and hands each 16-value slice to the matching entry's build, and getData joins the
 * same pieces back in the same order.
 */
package com.selnelor.fastboot.model.struct;

public class SPartitionTable implements IStruct
{
    /**
     * 主引导程序
     */
    public final int [] szMBR = new int [446];
    /**
     * Filled by the constructor, so every slot holds an entry and build and getData can call each
     * one without a null check.
     */
    public final SPartitionItem [] part = new SPartitionItem[4];
    /**
     * 55H（倒数第2个字节）和AAH（倒数第1个字节）
     */
    public final int [] szValidMark = new int [2];

    public SPartitionTable()
    {
        for (int i=0; i<part.length; ++i)
        {
            part[i] = new SPartitionItem();
        }
    }
    
    @Override
    public boolean build(int[] data) {
        // 446 + 4 × 16 + 2 = 512, so only a full sector is accepted.
        if (data.length != 512)
            return false;
            
        int offset = 0;
        System.arraycopy(data, offset, szMBR, 0, szMBR.length);
        offset += szMBR.length;
        for (SPartitionItem item : part)
        {
            int [] itemdata = new int [16];
            System.arraycopy(data, offset, itemdata, 0, itemdata.length);
            // Returning here can leave the boot code and the earlier entries already overwritten
            // from the new data.
            if (!item.build(itemdata)) {
                return false;
            }
            offset += itemdata.length;
        }
        System.arraycopy(data, offset, szValidMark, 0, szValidMark.length);
        offset += szValidMark.length;
        
        return offset == data.length;
    }

    @Override
    public int[] getData() {
        int [] data = new int[512];
        int offset = 0;
        System.arraycopy(szMBR, 0, data, offset, szMBR.length);
        offset += szMBR.length;
        
        for (SPartitionItem item :part) {
            int [] idata = item.getData();
            System.arraycopy(idata, 0, data, offset, idata.length);
            offset += idata.length;
        }
        
        // Offset is 510 here, so the mark fills the last two positions.
        for (int d : szValidMark)
            data[offset++] = d;
        
        return data;
    }
}
