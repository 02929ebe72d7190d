/*
 * Builds NAND page images with ECC for one controller type. getAvailableOptions lists the
 * supported ECC type, page size and OOB size combinations. genPageData turns a buffer of page data
 * followed by OOB into its ECC-bearing form for one of those combinations. The 1-bit ECC case is
 * computed here, in place. Every other case goes to the inherited genPageDataBytes with a pair of
 * constants chosen by ECC type and page size.
 */
package com.selnelor.fastboot.packagers.nand.ip;

import com.selnelor.fastboot.model.define.IBurner;
import com.selnelor.fastboot.packagers.nand.FlashOption;
import com.selnelor.fastboot.packagers.nand.PageType;
import com.selnelor.fastboot.packagers.nand.ecc.ECCBase;
import com.selnelor.fastboot.packagers.nand.ecc.ECCType;
import com.selnelor.fastboot.utilitily.BytesUtils;

/**
 * V500 nand controller type
 */
public class NandIPV500 extends NandIPCommon {
    /**
     * OOB offset pairs exposed through the static getters below, which return clones so callers
     * cannot alter the shared arrays.
     */
    private static final int[] oobfree_2k_1bit = {22,42};
    private static final int[] oobfree_def = {2,30};
    private static final int HINFC504_EPM_POS = 28;
	/**
	 * make 1bit ECC page data
	 * @param pagebuf
	 * @param option 
	 * @param oobSize 
	 */
	private void make1bitData(byte[] pagebuf, FlashOption option, int oobSize) {
		byte[] buf = null;
		// Offsets come from the option's page size and OOB size, not from the oobSize argument.
		// pagebuf must hold at least pagesize plus OOB bytes and is rewritten in place.
		int pagesize = option.getPageType().getPageSize();
		int oobsize = option.getOOBSize();
		ECCBase ecc = new ECCBase();

		// For 2K pages, ECC for each 16-byte OOB quarter is computed first and its 2 bytes are
		// stored from pagesize+14 on. Then each 512-byte data chunk gets 3 ECC bytes at
		// pagesize+2+i*3, so chunk 3 ends at pagesize+13.
		if (option.getPageType() == PageType.Size2K) {
			//1.ecc data
			for (int i = 0; i < 4; i++) {
				byte[] ecc_buf = BytesUtils.genBytesWithFF(4);
				ecc.ecc_1bit_gen(BytesUtils.genSubBytes(pagebuf, pagesize + i * 16, 16), 16, ecc_buf);
				pagebuf[pagesize + 14 + i * 2] = ecc_buf[0];
				pagebuf[pagesize + 14 + i * 2 + 1] = ecc_buf[1];
			}
			//2. data
			for (int i = 0; i < pagesize / 512; i++) {
				byte[] ecc_buf = BytesUtils.genBytesWithFF(4);
				ecc.ecc_1bit_gen(BytesUtils.genSubBytes(pagebuf, i * 512, 512), 512, ecc_buf);
				pagebuf[pagesize + 2 + i * 3] = ecc_buf[0];
				pagebuf[pagesize + 2 + i * 3 + 1] = ecc_buf[1];
				pagebuf[pagesize + 2 + i * 3 + 2] = ecc_buf[2];
			}
		} else {
			//1.copy page to tmp buf
		    buf = new byte[pagesize + oobsize];
			// Any other page size is treated as two 2K halves. The untouched copy in buf is the
			// source for the shifted second half and for the OOB, since pagebuf is overwritten
			// below.
			BytesUtils.copyBytes(buf, pagebuf, 0, 0, pagesize + oobsize);

			//2. first 2k
			//		data
			for (int i = 0; i < 4; i++) {
				byte[] ecc_buf = BytesUtils.genBytesWithFF(4);
				ecc.ecc_1bit_gen(BytesUtils.genSubBytes(pagebuf, i * 512, 512), 512, ecc_buf);
				// The first half's four ECC triples fill bytes 2048 to 2059. That is why the
				// second half starts at 2060 and its ECC at 2060+2048=4108.
				pagebuf[2048 + i * 3] = ecc_buf[0];
				pagebuf[2048 + i * 3 + 1] = ecc_buf[1];
				pagebuf[2048 + i * 3 + 2] = ecc_buf[2];
			}

			//			move second 2k data behind the first ecc bytes
			BytesUtils.copyBytes(pagebuf, buf, 2060, 2048, 2048);

			//3. second 2k
			for (int i = 0; i < 4; i++) {
				byte[] ecc_buf = BytesUtils.genBytesWithFF(4);
				ecc.ecc_1bit_gen(BytesUtils.genSubBytes(pagebuf, 2060 + i * 512, 512), 512, ecc_buf);
				pagebuf[4108 + i * 3] = ecc_buf[0];
				pagebuf[4108 + i * 3 + 1] = ecc_buf[1];
				pagebuf[4108 + i * 3 + 2] = ecc_buf[2];
			}

			// copy oob data
			BytesUtils.copyBytes(pagebuf, buf, pagesize + 24, pagesize, 56);
			//eccdata
			for (int i = 0; i < 4; i++) {
				// With a 4K page the 56 OOB bytes now start at 4096+24=4120, just after the second
				// half's ECC ends at 4119. The OOB ECC then reads 16-byte chunks from pagesize and
				// writes 2 bytes each from pagesize+80.
				byte[] ecc_buf = BytesUtils.genBytesWithFF(4);
				ecc.ecc_1bit_gen(BytesUtils.genSubBytes(pagebuf, pagesize + i * 16, 16), 16, ecc_buf);
				pagebuf[pagesize + 24 + 56 + i * 2] = ecc_buf[0];
				pagebuf[pagesize + 24 + 56 + i * 2 + 1] = ecc_buf[1];
			}
		}
	}

	@Override
	public FlashOption[] getAvailableOptions(IBurner burner) {
        // Each option pairs an ECC type, page size and OOB size. genPageData matches only on the
        // ECC type and page size.
        return new FlashOption[] {
            new FlashOption(ECCType.Ecc1bit,PageType.Size2K,64),//oob 64
            new FlashOption(ECCType.Ecc4bit,PageType.Size2K,64),//oob 64
            new FlashOption(ECCType.Ecc16bit1k,PageType.Size2K,64),//oob 64
            new FlashOption(ECCType.Ecc24bit1k,PageType.Size2K,128),//oob 128

            new FlashOption(ECCType.Ecc1bit,PageType.Size4K,128),//oob 128
            new FlashOption(ECCType.Ecc4bit,PageType.Size4K,128),
            new FlashOption(ECCType.Ecc16bit1k,PageType.Size4K,128),
            new FlashOption(ECCType.Ecc24bit1k,PageType.Size4K,200),

            new FlashOption(ECCType.Ecc24bit1k,PageType.Size8K,368),
            new FlashOption(ECCType.Ecc40bit1k,PageType.Size8K,600),
        };
	}

	@Override
	public byte[] genPageData(byte[] pagebuf, FlashOption option, int oobSize) {
		// One ECC instance is passed to whichever genPageDataBytes call is taken. The two integer
		// arguments differ by ECC type and page size, and the 24-bit and 40-bit cases use the same
		// pair for every page size.
		ECCBase ecc = new ECCBase();

        //1 bit
		if (option.getEccType() == ECCType.Ecc1bit) {
			make1bitData(pagebuf, option, oobSize);
			// The 1-bit path returns the same array it filled in place.
			return pagebuf;
		//4bit
		} else if (option.getEccType() == ECCType.Ecc4bit) {
			if (option.getPageType() == PageType.Size2K) {
				return genPageDataBytes(ecc, option, pagebuf, 34, 14);
			} else if (option.getPageType() == PageType.Size4K) {
				return genPageDataBytes(ecc, option, pagebuf, 46, 14);
			}
		//16bit
		} else if (option.getEccType() == ECCType.Ecc16bit1k) {
			if (option.getPageType() == PageType.Size2K) {
				return genPageDataBytes(ecc, option, pagebuf, 6, 28);

			} else if (option.getPageType() == PageType.Size4K) {
				return genPageDataBytes(ecc, option, pagebuf,  14, 28);
			}
		//24bit
		} else if (option.getEccType() == ECCType.Ecc24bit1k) {
			if (option.getPageType() == PageType.Size2K) {
				return genPageDataBytes(ecc, option, pagebuf, 30, 42);
			} else if (option.getPageType() == PageType.Size4K) {
				return genPageDataBytes(ecc, option, pagebuf, 30, 42);
			} else if (option.getPageType() == PageType.Size8K) {
				return genPageDataBytes(ecc, option, pagebuf, 30, 42);
			}
		//40bit
		} else if (option.getEccType() == ECCType.Ecc40bit1k) {
			if (option.getPageType() == PageType.Size8K) {
				return genPageDataBytes(ecc, option, pagebuf, 30, 70);
			} else if (option.getPageType() == PageType.Size16K) {
				// 16K with 40-bit ECC is handled here, although getAvailableOptions offers no 16K
				// option.
				return genPageDataBytes(ecc, option, pagebuf, 30, 70);
			}
		}
		// Reached when the ECC type and page size match no branch, for example 4-bit ECC on an 8K
		// page.
		return null;
	}

	@Override
	public String toString() {
		return "HiNand IP V500";
	}

    public static int[] getOobfree2k1bit() {
        return oobfree_2k_1bit.clone();
    }

    public static int[] getOobfreeDef() {
        return oobfree_def.clone();
    }

    public static int getHinfc504EpmPos() {
        return HINFC504_EPM_POS;
    }
}
