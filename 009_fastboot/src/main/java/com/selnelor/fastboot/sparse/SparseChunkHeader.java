/*
 * Converts the 12-byte header that comes before each chunk of an Android sparse image between a
 * byte array and four public fields, in little-endian order. SparseFileAgent decodes one header
 * per chunk with fromBytes and then chooses what to do by chunk_type.
 */
package com.selnelor.fastboot.sparse;

public class SparseChunkHeader {

	public static final int LENGTH = 12;

	public static final short CHUNK_TYPE_RAW = (short) 0xCAC1;
	public static final short CHUNK_TYPE_FILL = (short) 0xCAC2;
	public static final short CHUNK_TYPE_DONT_CARE = (short) 0xCAC3;

	public short chunk_type; /* 0xCAC1 -> raw; 0xCAC2 -> fill; 0xCAC3 -> don't care */
	public short reserved1;
	public int chunk_sz; /* in blocks in output image */
	public int total_sz; /* in bytes of chunk input file including chunk header and
							data */

	public boolean fromBytes(final byte[] bytes) {
		boolean result = true;
		// With fewer than 12 bytes, every field keeps its old value and the method returns false;
		// bytes after index 11 are ignored.
		if (bytes.length < LENGTH) {
			result = false;
		} else {
			// The low byte comes first, so bytes C1 CA give 0xCAC1, which is CHUNK_TYPE_RAW.
			chunk_type = (short) (((bytes[1] & 0xFF) << 8) | (bytes[0] & 0xFF));
			reserved1 = (short) (((bytes[3] & 0xFF) << 8) | (bytes[2] & 0xFF));
			chunk_sz = (((bytes[7] & 0xFF) << 24) | ((bytes[6] & 0xFF) << 16)
					| ((bytes[5] & 0xFF) << 8) | (bytes[4] & 0xFF));
			total_sz = (((bytes[11] & 0xFF) << 24) | ((bytes[10] & 0xFF) << 16)
					| ((bytes[9] & 0xFF) << 8) | (bytes[8] & 0xFF));
		}
		return( result);
	}

	public byte[] toBytes() {
		byte[] bytes = new byte[LENGTH];
		bytes[0] = (byte) (chunk_type & 0xFF);
		// Shifting the sign-extended short right by 8 and narrowing to byte keeps exactly its high
		// byte, so toBytes reverses fromBytes.
		bytes[1] = (byte) (chunk_type >> 8);
		bytes[2] = (byte) (reserved1 & 0xFF);
		bytes[3] = (byte) (reserved1 >> 8);
		bytes[4] = (byte) (chunk_sz & 0xFF);
		bytes[5] = (byte) (chunk_sz >> 8);
		bytes[6] = (byte) (chunk_sz >> 16);
		bytes[7] = (byte) (chunk_sz >> 24);
		bytes[8] = (byte) (total_sz & 0xFF);
		bytes[9] = (byte) (total_sz >> 8);
		bytes[10] = (byte) (total_sz >> 16);
		bytes[11] = (byte) (total_sz >> 24);
		return( bytes);
	}
}
