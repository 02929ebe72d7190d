package com.selnelor.fastboot.packagers.nand.ecc;

/**
 * ECC of the V620 NAND controller; its 8-bit code is 8 bits per 512 bytes, so 16 per 1 KiB chunk.
 */
public class ECCV620 extends ECCBase {

	public void ecc_8bit_gen(byte[] data, int len, byte[] ecc) {
		bch(data, len, ecc, 16);
	}
}
