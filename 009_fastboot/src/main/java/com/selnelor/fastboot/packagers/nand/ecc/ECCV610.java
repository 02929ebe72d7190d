package com.selnelor.fastboot.packagers.nand.ecc;

/**
 * ECC of the V610 NAND controller; each code covers one 1 KiB chunk.
 */
public class ECCV610 extends ECCBase {

	public void ecc_8bit_gen(byte[] data, int len, byte[] ecc) {
		bch(data, len, ecc, 8);
	}

	public void ecc_13bit_gen(byte[] data, int len, byte[] ecc) {
		bch(data, len, ecc, 13);
	}

	public void ecc_27bit1k_gen(byte[] data, int len, byte[] ecc) {
		bch(data, len, ecc, 27);
	}

	public void ecc_41bit1k_gen(byte[] data, int len, byte[] ecc) {
		bch(data, len, ecc, 41);
	}

	public void ecc_60bit1k_gen(byte[] data, int len, byte[] ecc) {
		bch(data, len, ecc, 60);
	}

	public void ecc_80bit1k_gen(byte[] data, int len, byte[] ecc) {
		bch(data, len, ecc, 80);
	}
}
