package com.selnelor.fastboot.packagers.nand.ecc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.selnelor.fastboot.packagers.nand.FlashOption;
import com.selnelor.fastboot.packagers.nand.PageType;
import com.selnelor.fastboot.packagers.nand.ip.NandIPV500;

import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

public class ECCTest {
	private interface Gen {
		void gen(byte[] data, int len, byte[] ecc);
	}

	private static final int N = (1 << 14) - 1;
	private static final int[] EXP = new int[N];

	static {
		for (int i = 0, x = 1; i < N; i++) {
			EXP[i] = x;
			x = (x << 1) ^ ((x & 0x2000) != 0 ? 0x402B : 0);
		}
	}

	/**
	 * Each generator the image maker calls writes ceil(14t/8) parity bytes, leaves the rest of the
	 * caller's ECC space as it was, and makes data + parity a BCH codeword: c(a^j) = 0 for j = 1..2t.
	 */
	@Test
	public void bchCodesPerType() {
		ECCV610 v610 = new ECCV610();
		ECCV620 v620 = new ECCV620();
		check(8, 14, v610::ecc_4bit_gen);
		check(16, 28, v610::ecc_16bit1k_gen);
		check(24, 42, v610::ecc_24bit1k_gen);
		check(40, 70, v610::ecc_40bit1k_gen);
		check(64, 112, v610::ecc_64bit1k_gen);
		check(8, 14, v610::ecc_8bit_gen);
		check(13, 24, v610::ecc_13bit_gen);
		check(27, 48, v610::ecc_27bit1k_gen);
		check(41, 72, v610::ecc_41bit1k_gen);
		check(60, 108, v610::ecc_60bit1k_gen);
		check(80, 140, v610::ecc_80bit1k_gen);
		check(16, 28, v620::ecc_8bit_gen);
	}

	private void check(int t, int eccSize, Gen gen) {
		byte[] data = new byte[1040];
		new Random(t).nextBytes(data);
		byte[] ecc = new byte[eccSize];
		Arrays.fill(ecc, (byte) 0xFF);
		gen.gen(data, data.length, ecc);
		// the conjugates of a^129 count 7, not 14, so the degree of g(x) drops by 7 from t = 65 on
		int parityBits = t >= 65 ? 14 * t - 7 : 14 * t;
		for (int i = (parityBits + 7) / 8; i < eccSize; i++) {
			assertEquals("t=" + t + " byte " + i, (byte) 0xFF, ecc[i]);
		}
		int n = data.length * 8 + parityBits;
		for (int j = 1; j <= 2 * t; j++) {
			int s = 0;
			for (int k = 0; k < n; k++) {
				byte b = k < data.length * 8 ? data[k / 8] : ecc[(k - data.length * 8) / 8];
				if (((b >> (7 - k % 8)) & 1) != 0) {
					s ^= EXP[(int) ((long) (n - 1 - k) * j % N)];
				}
			}
			assertEquals("t=" + t + " syndrome " + j, 0, s);
		}
	}

	/**
	 * The 1-bit Hamming code: erased data gives erased ECC, and one flipped bit changes exactly
	 * one of each parity pair, the column pairs naming the bit and the line pairs the byte.
	 */
	@Test
	public void hammingLocatesOneBitError() {
		byte[] data = new byte[512];
		Arrays.fill(data, (byte) 0xFF);
		byte[] erased = new byte[3];
		new ECCBase().ecc_1bit_gen(data, 512, erased);
		assertEquals("[-1, -1, -1]", Arrays.toString(erased));
		data[300] ^= 1 << 5;
		byte[] ecc = new byte[3];
		new ECCBase().ecc_1bit_gen(data, 512, ecc);
		int diff = ((erased[0] ^ ecc[0]) & 0xFF) | ((erased[1] ^ ecc[1]) & 0xFF) << 8 | ((erased[2] ^ ecc[2]) & 0xFF) << 16;
		int bit = 0;
		for (int c = 0; c < 3; c++) {
			bit |= ((diff >> (2 * c + 1)) & 1) << c;
		}
		int index = 0;
		for (int k = 0; k < 9; k++) {
			index |= ((diff >> (6 + 2 * k + 1)) & 1) << k;
		}
		assertEquals(5, bit);
		assertEquals(300, index);
		assertEquals(12, Integer.bitCount(diff));
	}

	/**
	 * A V500 4K page with 1-bit ECC: the second 2K moves behind the 12 ECC bytes of the first, and
	 * the 12 bytes after it hold the ECC of its sectors as they lie there.
	 */
	@Test
	public void v500OneBit4kPage() {
		byte[] page = new byte[4096 + 128];
		new Random(1).nextBytes(page);
		byte[] second = Arrays.copyOfRange(page, 2048, 4096);
		new NandIPV500().genPageData(page, new FlashOption(ECCType.Ecc1bit, PageType.Size4K, 128), 128);
		assertArrayEquals(second, Arrays.copyOfRange(page, 2060, 4108));
		for (int i = 0; i < 4; i++) {
			byte[] ecc = new byte[3];
			new ECCBase().ecc_1bit_gen(Arrays.copyOfRange(second, i * 512, i * 512 + 512), 512, ecc);
			assertArrayEquals("sector " + i, ecc, Arrays.copyOfRange(page, 4108 + i * 3, 4111 + i * 3));
		}
	}
}
