package com.selnelor.fastboot.sparse;

/**
 * Twenty-eight-byte file header at the start of an Android sparse image; all fields are
 * little-endian.
 */
public class SparseHeader {

	public static final int LENGTH = 28;
	/**
	 * Shared zeroed array returned by getEmpty, so a caller that writes into it changes it for
	 * every other caller.
	 */
	private static final byte[] EMPTY = new byte[LENGTH];

	public int magic; // 0xed26ff3a
	public short major_version; // (0x1) - reject images with higher major
								// versions
	public short minor_version; // (0x0) - allow images with higer minor versions
	public short file_hdr_sz; // 28 bytes for first revision of the file format
	public short chunk_hdr_sz; // 12 bytes for first revision of the file format
	public int blk_sz; // block size in bytes, must be a multiple of 4 (4096)
	public long total_blks; // total blocks in the non-sparse output image
	public int total_chunks; // total chunks in the sparse input image
	public int image_checksum; // CRC32 checksum of the original data, counting
								// "don't care"
								// as 0.

	public boolean fromBytes(byte[] bytes) {
		if (bytes.length < LENGTH) {
			return false;
		} else {
			magic = (((bytes[3] & 0xFF) << 24) | ((bytes[2] & 0xFF) << 16)
					| ((bytes[1] & 0xFF) << 8) | (bytes[0] & 0xFF));

			major_version = (short) (((bytes[5] & 0xFF) << 8) | (bytes[4] & 0xFF));
			minor_version = (short) (((bytes[7] & 0xFF) << 8) | (bytes[6] & 0xFF));
			file_hdr_sz = (short) (((bytes[9] & 0xFF) << 8) | (bytes[8] & 0xFF));
			chunk_hdr_sz = (short) (((bytes[11] & 0xFF) << 8) | (bytes[10] & 0xFF));
			blk_sz = (((bytes[15] & 0xFF) << 24) | ((bytes[14] & 0xFF) << 16)
					| ((bytes[13] & 0xFF) << 8) | (bytes[12] & 0xFF));
			// Assembled in int arithmetic before widening, so a value with the top bit set becomes
			// a negative long, not the unsigned count.
			total_blks = (((bytes[19] & 0xFF) << 24)
					| ((bytes[18] & 0xFF) << 16) | ((bytes[17] & 0xFF) << 8) | (bytes[16] & 0xFF));
			total_chunks = (((bytes[23] & 0xFF) << 24)
					| ((bytes[22] & 0xFF) << 16) | ((bytes[21] & 0xFF) << 8) | (bytes[20] & 0xFF));
			image_checksum = (((bytes[27] & 0xFF) << 24)
					| ((bytes[26] & 0xFF) << 16) | ((bytes[25] & 0xFF) << 8) | (bytes[24] & 0xFF));
			return true;
		}
	}

	/**
	 * Inverse of fromBytes; only the low 32 bits of total_blks are written.
	 */
	public byte[] toBytes() {

		byte[] bytes = new byte[LENGTH];

		bytes[0] = (byte) (magic & 0xFF);
		bytes[1] = (byte) (magic >> 8);
		bytes[2] = (byte) (magic >> 16);
		bytes[3] = (byte) (magic >> 24);

		bytes[4] = (byte) (major_version & 0xFF);
		bytes[5] = (byte) (major_version >> 8);

		bytes[6] = (byte) (minor_version & 0xFF);
		bytes[7] = (byte) (minor_version >> 8);

		bytes[8] = (byte) (file_hdr_sz & 0xFF);
		bytes[9] = (byte) (file_hdr_sz >> 8);

		bytes[10] = (byte) (chunk_hdr_sz & 0xFF);
		bytes[11] = (byte) (chunk_hdr_sz >> 8);

		bytes[12] = (byte) (blk_sz & 0xFF);
		bytes[13] = (byte) (blk_sz >> 8);
		bytes[14] = (byte) (blk_sz >> 16);
		bytes[15] = (byte) (blk_sz >> 24);

		bytes[16] = (byte) (total_blks & 0xFF);
		bytes[17] = (byte) (total_blks >> 8);
		bytes[18] = (byte) (total_blks >> 16);
		bytes[19] = (byte) (total_blks >> 24);

		bytes[20] = (byte) (total_chunks & 0xFF);
		bytes[21] = (byte) (total_chunks >> 8);
		bytes[22] = (byte) (total_chunks >> 16);
		bytes[23] = (byte) (total_chunks >> 24);

		bytes[24] = (byte) (image_checksum & 0xFF);
		bytes[25] = (byte) (image_checksum >> 8);
		bytes[26] = (byte) (image_checksum >> 16);
		bytes[27] = (byte) (image_checksum >> 24);

		return bytes;
	}

	public static byte[] getEmpty() {
		return EMPTY;
	}
}
