/*
 * Fills a fixed-size byte buffer with big-endian values. Sequential writes put each value at a
 * cursor and then advance it. Positional writes target a given index and leave the cursor alone,
 * so they can overwrite bytes written earlier. Any write that would run past the end of the buffer
 * is skipped entirely: no partial bytes are written and the cursor does not move. getData hands
 * out a copy of the whole buffer, including any unwritten trailing zeros.
 */
package com.selnelor.fastboot.packagers;

import com.selnelor.fastboot.utilitily.HiToolUtils;

public class PackageData {
    byte[] data;
    /**
     * Index of the next sequential write. It only grows, and only the writes that take no position
     * move it.
     */
    private int pointer = 0;

    public PackageData(int fileLen) {
        data = new byte[fileLen];
        pointer = 0;
    }

    public void writeUByte(int value) {
        if (pointer + 1 > data.length) {
            return;
        }
        // Only the low 8 bits are kept, so 0x1234 is stored as 0x34.
        data[pointer] = (byte) (value & 0xFF);
        pointer++;
    }

    public void writeUByte(int value, int position) {
        if (position + 1 > data.length) {
            return;
        }
        data[position] = (byte) (value & 0xFF);
    }

    /**
     * Writes the low 32 bits, most significant byte first. For example, 0x01020304 becomes the
     * bytes 01 02 03 04, and -1 becomes FF FF FF FF.
     */
    public void writeUint(long value) {
        if (pointer + 4 > data.length) {
            return;
        }
        data[pointer] = (byte) ((value >> 24) & 0xFF);
        data[pointer + 1] = (byte) ((value >> 16) & 0xFF);
        data[pointer + 2] = (byte) ((value >> 8) & 0xFF);
        data[pointer + 3] = (byte) (value & 0xFF);
        pointer += 4;
    }

    public void writeUlong(long value) {
        if (pointer + 8 > data.length) {
            return;
        }
        data[pointer] = (byte) ((value >> 56) & 0xFF);
        data[pointer + 1] = (byte) ((value >> 48) & 0xFF);
        data[pointer + 2] = (byte) ((value >> 40) & 0xFF);
        data[pointer + 3] = (byte) ((value >> 32) & 0xFF);
        data[pointer + 4] = (byte) ((value >> 24) & 0xFF);
        data[pointer + 5] = (byte) ((value >> 16) & 0xFF);
        data[pointer + 6] = (byte) ((value >> 8) & 0xFF);
        data[pointer + 7] = (byte) (value & 0xFF);
        pointer += 8;
    }

    /**
     * Same byte order as the sequential form, but the cursor is not touched.
     */
    public void writeUint(long value, int position) {
        if (position + 4 > data.length) {
            return;
        }
        data[position] = (byte) ((value >> 24) & 0xFF);
        data[position + 1] = (byte) ((value >> 16) & 0xFF);
        data[position + 2] = (byte) ((value >> 8) & 0xFF);
        data[position + 3] = (byte) (value & 0xFF);
    }

    public void writeUlong(long value, int position) {
        if (position < 0 || position + 8 > data.length) {
            return;
        }
        data[position] = (byte) ((value >> 56) & 0xFF);
        data[position + 1] = (byte) ((value >> 48) & 0xFF);
        data[position + 2] = (byte) ((value >> 40) & 0xFF);
        data[position + 3] = (byte) ((value >> 32) & 0xFF);
        data[position + 4] = (byte) ((value >> 24) & 0xFF);
        data[position + 5] = (byte) ((value >> 16) & 0xFF);
        data[position + 6] = (byte) ((value >> 8) & 0xFF);
        data[position + 7] = (byte) (value & 0xFF);
    }

    public void writeUShort(int value) {
        if (pointer + 2 > data.length) {
            return;
        }
        data[pointer] = (byte) ((value >> 8) & 0xFF);
        data[pointer + 1] = (byte) (value & 0xFF);
        pointer += 2;
    }

    public void writeUShort(int value, int position) {
        if (position + 2 > data.length) {
            return;
        }
        data[position] = (byte) ((value >> 8) & 0xFF);
        data[position + 1] = (byte) (value & 0xFF);
    }

    /**
     * A null array throws NullPointerException at bytes.length. An array that does not fit is
     * skipped as a whole, not truncated.
     */
    public void writeBytes(byte[] bytes) {
        if (pointer + bytes.length > data.length) {
            return;
        }
        for (int i = 0; i < bytes.length; i++) {
            data[pointer + i] = bytes[i];
        }
        pointer += bytes.length;
    }

    public void writeBytes(byte[] bytes, int position) {
        if (position + bytes.length > data.length) {
            return;
        }
        for (int i = 0; i < bytes.length; i++) {
            data[position + i] = bytes[i];
        }
    }

    public byte[] getData() {
        // A clone, so changes the caller makes to the result do not reach this buffer.
        return data.clone();
    }

    /**
     * True only when the chip name reported by HiToolUtils matches one of six fixed names,
     * ignoring case. A null name gives false.
     */
    public static boolean is32BitsSeries() {
        String chipName = HiToolUtils.getChipName();
        if (chipName == null) {
            return false;
        }
        boolean result = chipName.equalsIgnoreCase("Hi3716MV310")
                || chipName.equalsIgnoreCase("Hi3716MV320")
                || chipName.equalsIgnoreCase("Hi3716MV330")
                || chipName.equalsIgnoreCase("Hi3716EV500")
                || chipName.equalsIgnoreCase("Hi3716MV310_CA")
                || chipName.equalsIgnoreCase("Hi3110EV500_CA");
        return result;
    }
}
