/*
 * Maps a 512-int sector image to its parts: 446 leading values, four 16-int partition entries and
 * a 2-value mark. The layout adds up as 446 + 4×16 + 2 = 512. build and getData walk the same
 * offsets, so the entries sit at 446–509 and the mark at 510–511.
 */
package com.selnelor.fastboot.model.struct;

public class SPartitionTable implements IStruct {
    public final int[] szMBR = new int[446];
    public final SPartitionItem[] part = new SPartitionItem[4];
    public final int[] szValidMark = new int[2];

    public SPartitionTable() {
        // Filling every slot up front means build and getData never meet a null entry.
        for (int i = 0; i < part.length; i++) {
            part[i] = new SPartitionItem();
        }
    }

    @Override
    public boolean build(int[] data) {
        if (data.length != 512) {
            return false;
        }

        // If an entry fails, build returns false, and any values already copied stay in place.
        int p1 = 0;
        System.arraycopy(data, p1, szMBR, 0, szMBR.length);
        p1 += szMBR.length;
        for (SPartitionItem item : part) {
            int[] itemdata = new int[16];
            System.arraycopy(data, p1, itemdata, 0, itemdata.length);
            if (!item.build(itemdata)) {
                return false;
            }
            p1 += itemdata.length;
        }

        System.arraycopy(data, p1, szValidMark, 0, szValidMark.length);
        p1 += szValidMark.length;

        if (p1 == data.length) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int[] getData() {
        int[] data = new int[512];
        int p1 = 0;
        System.arraycopy(szMBR, 0, data, p1, szMBR.length);
        p1 += szMBR.length;
        for (SPartitionItem item : part) {
            int[] idata = item.getData();
            System.arraycopy(idata, 0, data, p1, idata.length);
            p1 += idata.length;
        }
        // p1 reaches 510 here, so the two mark values land at 510 and 511.
        for (int datum : szValidMark) {
            data[p1++] = datum;
        }

        return data;
    }
}
