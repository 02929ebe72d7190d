package com.selnelor.fastboot.utilitily;

/**
 * CRC16 util class
 */
public class CRC16 {

	/**
	 * byte[] to int (big-endian), returns 0 unless the byte[] length is 4
	 * 
	 * @param des
	 * @return
	 */
	public static int bytesToInt(byte[] des) {

		if (des == null || des.length != 4) {
			return 0;
		}

		return ((des[3] & 0xff) | ((des[2] & 0xff) << 8)
				| ((des[1] & 0xff) << 16) | ((des[0] & 0xff) << 24));
	}

	/**
	 * CRC16 over data_block_len 32-bit words, result masked to 16 bits
	 * 
	 * @param init_vec
	 * @param data_block_len
	 * @param addr_base
	 * @return
	 */
	public static int CRC_CAL_4B(int init_vec, int data_block_len,
			int addr_base[]) {
		int i;
		for (i = 0; i < data_block_len; i++) {
			init_vec = CRC16_4B(init_vec, addr_base[i]);
		}
		// Shifts leave bits above 16 set, so the mask keeps only the 16-bit CRC.
		init_vec &= 0xffff;

		return init_vec;
	}

	/**
	 * 
	 * CRC16 step over the 4 bytes of one word, high byte first
	 * 
	 * @param init32
	 * @param data
	 * @return
	 */
	private static int CRC16_4B(int init32, int data) {

		int poly16 = 0x00008005;
		int uc = 0x00008000;
		int dwByei32 = 4;
		int tmp32;
		int dw32Dat;

		dw32Dat = init32;

		while (dwByei32 > 0) {

			// Upper bits of tmp32 are not masked; they land above bit 15 after the shift and only
			// reach the result through bits the final mask drops.
			tmp32 = (data >> ((dwByei32 - 1) * 8));
			dw32Dat ^= (tmp32 << 8);

			for (int i = 0; i < 8; i++) {
				// 0x8000 tests bit 15, the bit shifted out of the 16-bit register.
				if ((dw32Dat & uc) == uc) {
					dw32Dat <<= 0x01;
					dw32Dat ^= poly16;
				} else {
					dw32Dat <<= 0x01;
				}
			}
			dwByei32--;
		}

		return (dw32Dat);
	}

}
