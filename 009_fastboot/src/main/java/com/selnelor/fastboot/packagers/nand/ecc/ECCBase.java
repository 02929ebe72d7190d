package com.selnelor.fastboot.packagers.nand.ecc;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

/**
 * ECC generators of the NAND image maker. The n-bit codes are binary BCH codes over GF(2^14)
 * correcting n bit errors in one chunk of up to 2047 bytes; the parity is written most
 * significant bit first into ceil(14 * n / 8) bytes, and the caller's bytes after it are left
 * as they are. The 1-bit code is the Hamming code of small page NAND, stored inverted.
 */
public class ECCBase {
	private static final int GF_BITS = 14;
	private static final int GF_POLY = 0x402B;
	private static final int GF_N = (1 << GF_BITS) - 1;
	private static final int[] EXP = new int[2 * GF_N];
	private static final int[] LOG = new int[GF_N + 1];
	private static final Map<Integer, long[]> GENERATORS = new HashMap<Integer, long[]>();

	static {
		int x = 1;
		for (int i = 0; i < GF_N; i++) {
			EXP[i] = x;
			EXP[i + GF_N] = x;
			LOG[x] = i;
			x <<= 1;
			if ((x & (1 << GF_BITS)) != 0) {
				x ^= GF_POLY;
			}
		}
	}

	/**
	 * 1-bit Hamming code: 6 column parity bits, then an even and an odd parity bit for each bit
	 * of the byte index, packed from bit 0 of ecc[0] on and inverted. 512 bytes take 3 bytes, 16
	 * bytes take 2.
	 */
	public void ecc_1bit_gen(byte[] data, int len, byte[] ecc) {
		int columns = 0;
		int addressBits = 32 - Integer.numberOfLeadingZeros(len - 1);
		int[] lines = new int[2 * addressBits];
		for (int i = 0; i < len; i++) {
			int b = data[i] & 0xFF;
			columns ^= b;
			int parity = Integer.bitCount(b) & 1;
			for (int k = 0; k < addressBits; k++) {
				lines[2 * k + ((i >> k) & 1)] ^= parity;
			}
		}
		int[] bits = new int[6 + lines.length];
		int[] columnMasks = { 0x55, 0xAA, 0x33, 0xCC, 0x0F, 0xF0 };
		for (int c = 0; c < 6; c++) {
			bits[c] = Integer.bitCount(columns & columnMasks[c]) & 1;
		}
		System.arraycopy(lines, 0, bits, 6, lines.length);
		int bytes = (bits.length + 7) / 8;
		for (int i = 0; i < bytes; i++) {
			int value = 0;
			for (int bit = 0; bit < 8 && i * 8 + bit < bits.length; bit++) {
				value |= bits[i * 8 + bit] << bit;
			}
			ecc[i] = (byte) ~value;
		}
	}

	/**
	 * 4 bits per 512 bytes, so 8 per 1 KiB chunk: the 14 ECC bytes the image maker gives it.
	 */
	public void ecc_4bit_gen(byte[] data, int len, byte[] ecc) {
		bch(data, len, ecc, 8);
	}

	public void ecc_16bit1k_gen(byte[] data, int len, byte[] ecc) {
		bch(data, len, ecc, 16);
	}

	public void ecc_24bit1k_gen(byte[] data, int len, byte[] ecc) {
		bch(data, len, ecc, 24);
	}

	public void ecc_40bit1k_gen(byte[] data, int len, byte[] ecc) {
		bch(data, len, ecc, 40);
	}

	public void ecc_64bit1k_gen(byte[] data, int len, byte[] ecc) {
		bch(data, len, ecc, 64);
	}

	/**
	 * The BCH parity of the first len bytes for t correctable bits: the remainder of
	 * data(x) * x^deg(g) divided by the generator g(x).
	 */
	protected void bch(byte[] data, int len, byte[] ecc, int t) {
		long[] g = generator(t);
		int deg = (int) g[0];
		int words = (deg + 63) / 64;
		long[] reg = new long[words];
		for (int i = 0; i < len; i++) {
			for (int bit = 7; bit >= 0; bit--) {
				long feedback = ((data[i] >> bit) & 1) ^ (reg[0] >>> 63);
				for (int w = 0; w < words - 1; w++) {
					reg[w] = (reg[w] << 1) | (reg[w + 1] >>> 63);
				}
				reg[words - 1] <<= 1;
				if (feedback != 0) {
					for (int w = 0; w < words; w++) {
						reg[w] ^= g[w + 1];
					}
				}
			}
		}
		int bytes = (deg + 7) / 8;
		for (int i = 0; i < bytes; i++) {
			ecc[i] = (byte) (reg[i / 8] >>> (56 - 8 * (i % 8)));
		}
	}

	/**
	 * g(x) as { degree, then the coefficients of x^(deg-1) down to x^0 packed from the top bit
	 * of each word }: the product of (x - a^r) over the conjugates of a^1 .. a^(2t).
	 */
	private static synchronized long[] generator(int t) {
		long[] cached = GENERATORS.get(t);
		if (cached != null) {
			return cached;
		}
		TreeSet<Integer> roots = new TreeSet<Integer>();
		for (int i = 1; i <= 2 * t; i++) {
			int r = i;
			while (roots.add(r)) {
				r = (r * 2) % GF_N;
			}
		}
		int deg = roots.size();
		// poly[k] is the coefficient of x^k, an element of GF(2^14)
		int[] poly = new int[deg + 1];
		poly[0] = 1;
		int n = 0;
		for (int root : roots) {
			for (int k = n + 1; k > 0; k--) {
				poly[k] = poly[k - 1] ^ mul(poly[k], EXP[root]);
			}
			poly[0] = mul(poly[0], EXP[root]);
			n++;
		}
		int words = (deg + 63) / 64;
		long[] g = new long[words + 1];
		g[0] = deg;
		for (int p = 0; p < deg; p++) {
			if (poly[deg - 1 - p] != 0) {
				g[1 + p / 64] |= 1L << (63 - p % 64);
			}
		}
		GENERATORS.put(t, g);
		return g;
	}

	private static int mul(int a, int b) {
		return (a == 0 || b == 0) ? 0 : EXP[LOG[a] + LOG[b]];
	}
}
