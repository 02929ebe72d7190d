/*
 * Builds NAND burn images for a V620-class controller. For each checked partition, make reads the
 * source file page by page, marks two spare bytes, encodes the page through genPageData, may
 * scramble it with NandCRandom, and writes page-plus-OOB records to a .burn file.
 * getAvailableOptions must run first on the same instance, because it stores the burner and the
 * board TYPE property that make reads later. In pin save mode, for a partition at address 0, one
 * 32-byte sector is bit-inverted in each of the first two pages, at indexes found in the static
 * tables. With empty-page support, the image is padded with blank pages up to a whole block.
 */
package com.selnelor.fastboot.packagers.nand.ip;

import com.selnelor.fastboot.Messages;
import com.selnelor.fastboot.model.FileSystem;
import com.selnelor.fastboot.model.PartitionItem;
import com.selnelor.fastboot.model.config.PreferenceConfig;
import com.selnelor.fastboot.model.define.IBurner;
import com.selnelor.fastboot.model.define.IFastbootProgressMonitor;
import com.selnelor.fastboot.model.devices.unknown.UDProperties;
import com.selnelor.fastboot.model.devices.unknown.UnknownDevice;
import com.selnelor.fastboot.packagers.nand.BlockType;
import com.selnelor.fastboot.packagers.nand.FlashOption;
import com.selnelor.fastboot.packagers.nand.NandCRandom;
import com.selnelor.fastboot.packagers.nand.PageType;
import com.selnelor.fastboot.packagers.nand.ReverseBlockSizeSector;
import com.selnelor.fastboot.packagers.nand.ReversePageEccSector;
import com.selnelor.fastboot.packagers.nand.ecc.ECCType;
import com.selnelor.fastboot.packagers.nand.ecc.ECCV620;
import com.selnelor.fastboot.preferences.FastbootPreferences;
import com.selnelor.fastboot.utilitily.BytesUtils;
import com.selnelor.fastboot.utilitily.FileUtils;
import com.selnelor.fastboot.utilitily.HiToolUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

public class NandIPV620 extends NandIPCommon {
	/**
	 * Used OOB byte counts keyed by page size and ECC strength, for example "2k24bit" to 116. The
	 * map is static and filled by every constructor call, but the values are constants, so a
	 * second instance writes the same entries again. getUsedOobSize is the only reader.
	 */
	private static Map<String, Integer> map = new HashMap<String, Integer>();
	/**
	 * Passed as the first argument to every entry of the reverse-sector tables below.
	 */
	private static int NANDIP_V620 = 1568;
	/**
	 * Chip names that isFMCV100 compares case-insensitively, after any '-' in the detected name is
	 * turned into '_'. A match selects the FMC option list and the FMC page/ECC reverse table.
	 */
	private static String[] FMCV100LIST = { "Hi3716MV410", "Hi3716MV420","Hi3716MV410_CA","Hi3716MV420_CA","Hi3716MV410_CA_N","Hi3716MV420_CA_N",
		"Hi3751V620","Hi3796MV200",  "Hi3716MV430", "Hi3796CV300", "Hi3716MV450","Hi3796AV200", "Hi3716MV410", "Hi3798CV200",
		"Hi3798MV200",  "Hi3798MV300", "Hi3798MV310", "Hi3798MV300E", "Hi3798MV320","Hi3561MV100", "Hi3798MV200H","Hi3798MV300H",
		"Hi3716DV110", "Hi3716DV110H","Hi3716MV330","Hi3716MV330_CA" };
	/**
	 * Stored by getAvailableOptions; make reads the device setting through it to get the pin save
	 * mode and empty-page support.
	 */
	private IBurner burner;
	/**
	 * Maps each page size and ECC pair to a sector index. In pin save mode, make inverts 32 bytes
	 * starting at index * 32 in page 0. Lookup takes the first entry that matches both fields.
	 */
	private static final ReversePageEccSector[] hinfc620_page_ecc_reverse_sector = {
		new ReversePageEccSector(NANDIP_V620, PageType.Size2K, ECCType.Ecc8bit512, 0),
		new ReversePageEccSector(NANDIP_V620, PageType.Size2K, ECCType.Ecc4bit, 1),
		new ReversePageEccSector(NANDIP_V620, PageType.Size2K, ECCType.Ecc4bit, 1),
		new ReversePageEccSector(NANDIP_V620, PageType.Size2K, ECCType.Ecc24bit1k, 2),
		new ReversePageEccSector(NANDIP_V620, PageType.Size4K, ECCType.Ecc8bit512, 3),
		new ReversePageEccSector(NANDIP_V620, PageType.Size4K, ECCType.Ecc4bit, 4),
		new ReversePageEccSector(NANDIP_V620, PageType.Size4K, ECCType.Ecc4bit, 4),
		new ReversePageEccSector(NANDIP_V620, PageType.Size4K, ECCType.Ecc24bit1k, 5),
		new ReversePageEccSector(NANDIP_V620, PageType.Size8K, ECCType.Ecc24bit1k, 6),
		new ReversePageEccSector(NANDIP_V620, PageType.Size8K, ECCType.Ecc40bit1k, 7),
		new ReversePageEccSector(NANDIP_V620, PageType.Size16K, ECCType.Ecc40bit1k, 8),
		new ReversePageEccSector(NANDIP_V620, PageType.Size16K, ECCType.Ecc64bit1k, 9),
		new ReversePageEccSector(NANDIP_V620, PageType.Size8K, ECCType.Ecc64bit1k, 10),
	};
	
	/**
	 * Same role as the table above, used when isFMCV100 reports the chip as an FMC part. For
	 * example, 2K with 24bit1k gives index 1, so page 0 bytes 32 to 63 are inverted.
	 */
	private static final ReversePageEccSector [] hinfc620_page_ecc_reverse_sector_fmcv100 = {
		new ReversePageEccSector(NANDIP_V620, PageType.Size2K, ECCType.Ecc4bit, 0),
		new ReversePageEccSector(NANDIP_V620, PageType.Size2K, ECCType.Ecc24bit1k, 1),
		new ReversePageEccSector(NANDIP_V620, PageType.Size4K, ECCType.Ecc4bit, 2),
		new ReversePageEccSector(NANDIP_V620, PageType.Size4K, ECCType.Ecc24bit1k, 3),
		new ReversePageEccSector(NANDIP_V620, PageType.Size8K, ECCType.Ecc24bit1k, 4),
		new ReversePageEccSector(NANDIP_V620, PageType.Size8K, ECCType.Ecc40bit1k, 5),
		new ReversePageEccSector(NANDIP_V620, PageType.Size16K, ECCType.Ecc40bit1k, 6),
		new ReversePageEccSector(NANDIP_V620, PageType.Size16K, ECCType.Ecc64bit1k, 7),
		new ReversePageEccSector(NANDIP_V620, PageType.Size8K, ECCType.Ecc64bit1k, 8),
	};
	/**
	 * Block-size sector indexes for page 1 in pin save mode. getBlockSizeReverseSector matches an
	 * entry when its block type size equals the number of pages per block.
	 */
	private static final ReverseBlockSizeSector[] hinfc620_blocksize_reverse_sector = {
		new ReverseBlockSizeSector(NANDIP_V620, BlockType.BlockSize64, 0 ),
		new ReverseBlockSizeSector(NANDIP_V620, BlockType.BlockSize128, 1 ),
		new ReverseBlockSizeSector(NANDIP_V620, BlockType.BlockSize256, 2 ),
		new ReverseBlockSizeSector(NANDIP_V620, BlockType.BlockSize512, 3 ), };
	/**
	 * TYPE property captured by getAvailableOptions. The value "BVT", in any case, switches the
	 * option list, the page sizes and where the empty flag is placed.
	 */
	private String boardType;

	/**
	 * Fills the static used-OOB map. Keys follow the pattern page size + "k" + bit count + "bit",
	 * and getUsedOobSize builds the same strings to read them back.
	 */
	public NandIPV620() {
		map.put("2k4bit", 60);
		map.put("2k8bit", 64);
		map.put("2k13bit", 64);
		map.put("2k24bit", 116);
		map.put("2k27bit", 128);
		map.put("4k4bit", 88);
		map.put("4k8bit", 128);
		map.put("4k13bit", 112);
		map.put("4k24bit", 200);
		map.put("4k27bit", 224);
		map.put("8k24bit", 368);
		map.put("8k27bit", 416);
		map.put("8k40bit", 592);
		map.put("8k41bit", 608);
		map.put("8k60bit", 896);
		map.put("8k64bit", 928);
		map.put("8k80bit", 1152);
		map.put("16k40bit", 1152);
		map.put("16k41bit", 1184);
		map.put("16k60bit", 1760);
		map.put("16k64bit", 1824);
		map.put("16k80bit", 1376);
	}

	/**
	 * Stores the burner and the board TYPE as instance state for make, then returns the page/ECC
	 * choices for this board. A BVT board gets its own list first; otherwise the list depends on
	 * whether the detected chip is in FMCV100LIST. Every option is created with -1 as its third
	 * argument.
	 */
	@Override
	public FlashOption[] getAvailableOptions(IBurner burner) {
		this.burner = burner;
		UDProperties p = ((UnknownDevice) burner.getBurnContext().getDeviceSetting())
				.getProperties();
		boardType = p.queryForString("TYPE");

		if ((boardType != null) && (boardType.equalsIgnoreCase("BVT"))) {
			return new FlashOption[] { new FlashOption(ECCType.Ecc4bit, PageType.Size2K, -1),
					new FlashOption(ECCType.Ecc24bit1k, PageType.Size2K, -1),
					new FlashOption(ECCType.Ecc4bit, PageType.Size4K, -1),
					new FlashOption(ECCType.Ecc24bit1k, PageType.Size4K, -1),
					new FlashOption(ECCType.Ecc24bit1k, PageType.Size8K, -1),
					new FlashOption(ECCType.Ecc40bit1k, PageType.Size8K, -1),
					new FlashOption(ECCType.Ecc64bit1k, PageType.Size8K, -1),
					new FlashOption(ECCType.Ecc40bit1k, PageType.Size16K, -1),
					new FlashOption(ECCType.Ecc64bit1k, PageType.Size16K, -1) };
		}
		if (isFMCV100()) {
			return new FlashOption[] { new FlashOption(ECCType.Ecc4bit, PageType.Size2K, -1),
				new FlashOption(ECCType.Ecc8bit512, PageType.Size2K, -1),
				new FlashOption(ECCType.Ecc24bit1k, PageType.Size2K, -1),
				new FlashOption(ECCType.Ecc4bit, PageType.Size4K, -1),
				new FlashOption(ECCType.Ecc8bit512, PageType.Size4K, -1),
				new FlashOption(ECCType.Ecc24bit1k, PageType.Size4K, -1),
				new FlashOption(ECCType.Ecc24bit1k, PageType.Size8K, -1),
				new FlashOption(ECCType.Ecc40bit1k, PageType.Size8K, -1),
				new FlashOption(ECCType.Ecc64bit1k, PageType.Size8K, -1), 
				new FlashOption(ECCType.Ecc40bit1k, PageType.Size16K, -1),
				new FlashOption(ECCType.Ecc64bit1k, PageType.Size16K, -1) };
		}else { 
			return new FlashOption[] { new FlashOption(ECCType.Ecc4bit, PageType.Size2K, -1),
				new FlashOption(ECCType.Ecc8bit512, PageType.Size2K, -1),
				new FlashOption(ECCType.Ecc24bit1k, PageType.Size2K, -1),
				new FlashOption(ECCType.Ecc4bit, PageType.Size4K, -1),
				new FlashOption(ECCType.Ecc8bit512, PageType.Size4K, -1),
				new FlashOption(ECCType.Ecc24bit1k, PageType.Size4K, -1), 
				new FlashOption(ECCType.Ecc24bit1k, PageType.Size8K, -1),
				new FlashOption(ECCType.Ecc40bit1k, PageType.Size8K, -1), 
				new FlashOption(ECCType.Ecc40bit1k, PageType.Size16K, -1)};
		}
		
	}

	/**
	 * Picks the two integer arguments for genPageDataBytesForV620 from the ECC type and page size.
	 * A fresh ECCV620 is created on each call. Pairs not listed, such as Ecc8bit512 on 8K pages,
	 * return null, and make treats null as the end of that partition's data.
	 */
	@Override
	public byte[] genPageData(byte[] pagebuf, FlashOption option, int oobSize) {
		ECCV620 ecc = new ECCV620();
		if (option.getEccType() == ECCType.Ecc4bit) {
			if (option.getPageType() == PageType.Size2K) {
				return genPageDataBytesForV620(ecc, option, pagebuf, 30, 14);
			} else if (option.getPageType() == PageType.Size4K) {
				return genPageDataBytesForV620(ecc, option, pagebuf, 30, 14);
			}
		}
		if (option.getEccType() == ECCType.Ecc8bit512) {
			if (option.getPageType() == PageType.Size2K) {
				return genPageDataBytesForV620(ecc, option, pagebuf, 6, 28);
			} else if (option.getPageType() == PageType.Size4K) {
				return genPageDataBytesForV620(ecc, option, pagebuf, 14, 28);
			}
		}
		if (option.getEccType() == ECCType.Ecc24bit1k) {
			if (option.getPageType() == PageType.Size2K) {
				return genPageDataBytesForV620(ecc, option, pagebuf, 30, 42);
			} else if (option.getPageType() == PageType.Size4K) {
				return genPageDataBytesForV620(ecc, option, pagebuf, 30, 42);
			} else if (option.getPageType() == PageType.Size8K) {
				return genPageDataBytesForV620(ecc, option, pagebuf, 30, 42);
			}
		}
		if (option.getEccType() == ECCType.Ecc40bit1k) {
			if (option.getPageType() == PageType.Size8K) {
				return genPageDataBytesForV620(ecc, option, pagebuf, 30, 70);
			} else if (option.getPageType() == PageType.Size16K) {
				return genPageDataBytesForV620(ecc, option, pagebuf, 30, 70);
			}
		}
		if (option.getEccType() == ECCType.Ecc64bit1k) {
			if (option.getPageType() == PageType.Size8K) {
				return genPageDataBytesForV620(ecc, option, pagebuf, 30, 112);
			} else if (option.getPageType() == PageType.Size16K) {
				return genPageDataBytesForV620(ecc, option, pagebuf, 30, 112);
			}
		}
		return null;
	}

	/**
	 * Converts each checked partition into its own .burn file and reports progress, one unit per
	 * partition. A read, convert or write failure sets ret to false, which deletes that output
	 * file. Cancellation returns at once, and the finally block still closes both files.
	 */
	@Override
	public void make(String outputPath, FlashOption option, List<PartitionItem> partitions, int blockSize,
			boolean isSelectRandom, IFastbootProgressMonitor fastbootMonitor, IProgressMonitor monitor) {
		int usedOobSize = 0;
		// Zero when the option has no map entry. In that case the scrambler is given the option's
		// full OOB size instead.
		usedOobSize = getUsedOobSize(option);
		fastbootMonitor.infoln("\nStart to make nand burner image...");
		fastbootMonitor.infoln("Options: " + option.toString() + "\n");
		monitor.beginTask(Messages.NandImageDialog_Title, partitions.size());
		
		// -1 leaves scrambling off. Otherwise the value is the cycle length of the page seed. For
		// example, a 131072-byte block with 2K pages gives 131072 / 8192 = 16, so pages use seeds
		// 0 to 15 repeatedly. With 16K pages the page size is the divisor: 4194304 / 16384 = 256.
		int randomPageNum = -1;
		if (isSelectRandom) {
			if (blockSize > -1) {
				if (option.getPageType().getPageSize() == PageType.Size16K.getPageSize()) {
					randomPageNum = blockSize / (option.getPageType().getPageSize());
				} else {
					randomPageNum = blockSize / 8192;
				}
				
			}
		}
		
		for (PartitionItem item : partitions) {
			if (monitor.isCanceled()) {
				return ;
			}
			// Unchecked partitions and partitions without a file still count one unit of progress,
			// so the monitor total matches partitions.size().
			if ((!item.isChecked()) || (item.getFile() == null)) {
				monitor.worked(1);
				continue;
			}
			
			differenceBlockSize(item, blockSize);
			
			fastbootMonitor.info("Make image for '" + item.getFile().getName() + "'...");

			// Input stride per page. For yaffs images the source file already carries spare bytes
			// after each page: 32 bytes normally, or the option's full OOB size on BVT boards.
			int pageCheckSize = option.getPageType().getPageSize();
			if (item.getFileSystem() == FileSystem.yaffs) {
				if ((boardType != null) && (boardType.equalsIgnoreCase("BVT"))) {
					pageCheckSize = option.getPageType().getPageSize() + option.getOOBSize();
				} else {
					pageCheckSize = option.getPageType().getPageSize() + 32;
				}
			}
		
			// Non-yaffs files round up, so a trailing partial page is padded with 0xFF: a
			// 5000-byte file with 2048-byte pages gives (5000 + 2047) / 2048 = 3 pages. Yaffs
			// rounds down and drops a partial record: 4200 / 2080 = 2.
			int pageCount = (int) ((item.getFile().length() + pageCheckSize - 1) / pageCheckSize);
			FileSystem fs = item.getFileSystem();
			if (fs == FileSystem.yaffs) {
				pageCount = (int) (item.getFile().length() / pageCheckSize);
			}
			// Output is written to outputPath as the source file name plus ".burn". Any file
			// already there is deleted first, so stale trailing pages cannot survive into the new
			// image.
			File outFile = new File(outputPath + File.separator + item.getFile().getName() + ".burn");
			if (outFile.exists()) {
				FileUtils.deleteFile(outFile);
			}
			RandomAccessFile inRanFile = null;
			RandomAccessFile outRanFile = null;
			boolean ret = true;
			try {
				inRanFile = new RandomAccessFile(item.getFile(), "r");
				outRanFile = new RandomAccessFile(outFile, "rw");
				// Size of the buffer each page is assembled in before encoding: the page plus 32
				// spare bytes, or the page plus the full OOB on BVT boards.
				int pageMakeSize = option.getPageType().getPageSize() + 32;
				if ((boardType != null) && (boardType.equalsIgnoreCase("BVT"))) {
					pageMakeSize = option.getPageType().getPageSize() + option.getOOBSize();
				}
				long start = item.getStart();
				
				int reversePageEccEec = 0;
				int reverseBlockEec = 0;
				boolean page0ReverseFlag = false;
				boolean page1ReverseFlag = false;
				boolean nandPinSaveMpde = false;
				// Command-line runs take the pin save setting from PreferenceConfig; interactive
				// runs take it from FastbootPreferences.
				if (HiToolUtils.isCmdLine()) {
					nandPinSaveMpde = PreferenceConfig.isImgOpenPinSaveMode();
				} else {
					nandPinSaveMpde = FastbootPreferences.isNandPinSaveMpde();
				}
				// Pin save mode is disabled for SPINand on the Hi3716MV310 series
				if ((isHi3716MV310Series()) && (curSelectedNandWay != null) && (curSelectedNandWay.equals("SPINand"))) {								
					nandPinSaveMpde = false;						
				}
				
				// Both stay null/false unless the inherited curSelectedNandWay is exactly "Nand"
				// or "SPINand". Any other value means the default reverse table is used and no
				// empty-page padding is added.
				String curPinSaveMode = null;
				boolean supportEmpty = false;
				if(null != curSelectedNandWay){
					if (curSelectedNandWay.equals("Nand")) {
						curPinSaveMode = ((UnknownDevice) burner.getBurnContext().getDeviceSetting())
								.getNandPinSaveMode();
						supportEmpty = ((UnknownDevice) burner.getBurnContext().getDeviceSetting()).isSupportNandEmpty();
					}else if (curSelectedNandWay.equals("SPINand")) {
						curPinSaveMode = ((UnknownDevice) burner.getBurnContext().getDeviceSetting())
								.getSpiNandPinSaveMode();
						supportEmpty = ((UnknownDevice) burner.getBurnContext().getDeviceSetting()).isSupportSPINandEmpty();
					}	
				}
				
				// Pin save inversion applies only to a partition that starts at flash address 0.
				// Entry 0 of getPinSaveModeArray uses the static V620 arrays directly, entry 1
				// borrows a copy of the NandIPV600 table, and any other mode uses a copy of the
				// V620 table chosen by isFMCV100.
				if (nandPinSaveMpde && start == 0) {
					ReversePageEccSector[] sector = null;
					if ((curPinSaveMode != null) && (curPinSaveMode.equalsIgnoreCase((getPinSaveModeArray()[0])))) {
						if (isFMCV100()) {
							sector = NandIPV620.hinfc620_page_ecc_reverse_sector_fmcv100;
						} else {
							sector = NandIPV620.hinfc620_page_ecc_reverse_sector;
						}						
					} else if ((curPinSaveMode != null)
							&& (curPinSaveMode.equalsIgnoreCase(getPinSaveModeArray()[1]))) {
						sector = NandIPV600.hifmc100_page_ecc_reverse_sector.clone();
					}else {// for Default pin save Mode
						if (isFMCV100()) {
							sector = NandIPV620.hinfc620_page_ecc_reverse_sector_fmcv100.clone();
						} else {
							sector = NandIPV620.hinfc620_page_ecc_reverse_sector.clone();
						}
			
					}
						// If no table entry matches, the indexes stay 0, so the inversion then
						// hits bytes 0 to 31 of the page.
						PageType pageType = option.getPageType();
						ECCType eccType = option.getEccType();						
						ReversePageEccSector pageSizeEccReverseSector = getPageSizeEccReverseSector(pageType, eccType, sector);
						if (pageSizeEccReverseSector != null) {
							reversePageEccEec = pageSizeEccReverseSector.getReverse_sec();
						}
						// The block sector depends on pages per block, not on bytes. For example,
						// 131072 / 2048 = 64 pages, compared against each BlockType size.
						ReverseBlockSizeSector blockSizeReverseSector = getBlockSizeReverseSector(blockSize, pageType);
						if (blockSizeReverseSector != null) {
							reverseBlockEec = blockSizeReverseSector.getReverse_sec();
						}
					}

				// Each page starts as all 0xFF, so a short final read leaves the unread tail
				// erased.
				int i;
				for (i = 0; i < pageCount; i++) {
					if (monitor.isCanceled()) {
						return ;
					}
					byte[] buf = BytesUtils.genBytesWithFF(pageMakeSize);
					int read = 0;
					try {
						// The offset is computed in long, so input past 2 GiB is addressed
						// correctly.
						inRanFile.seek((long) i * pageCheckSize);
						// Reads at most pageCheckSize bytes. For non-yaffs input the spare area
						// therefore stays 0xFF; for yaffs input it comes from the file.
						read = inRanFile.read(buf, 0, pageCheckSize);
						if (read < 0) {
							System.out.println("Read Error.");
						}
						// Both branches zero the same two bytes, page size + 30 and + 31 (2078 and
						// 2079 for 2K pages); they differ only in buffer length. For UBIFS, only a
						// page with at least one non-0xFF byte is marked, so erased pages stay
						// fully blank.
						boolean isBVT = (boardType != null) && (boardType.equalsIgnoreCase("BVT"));
						if (isBVT) {
							int bvtPageEmptyFlag = option.getPageType().getPageSize() + 32;
							if(fs == FileSystem.ubiFs){
								if (checkBufferFF(buf, pageCheckSize)) {
									buf[bvtPageEmptyFlag - 1] = 0;
									buf[bvtPageEmptyFlag - 2] = 0;
								}
							}else{
								buf[bvtPageEmptyFlag - 1] = 0;
								buf[bvtPageEmptyFlag - 2] = 0;
							}
						} else {
							if(fs == FileSystem.ubiFs){
								if (checkBufferFF(buf, pageCheckSize)) {
									buf[pageMakeSize - 1] = 0;
									buf[pageMakeSize - 2] = 0;
								}
							}else{
								buf[pageMakeSize - 1] = 0;
								buf[pageMakeSize - 2] = 0;
							}
						}
					}catch (IOException e) {
						fastbootMonitor.warnln("FAILED! (Read data error.)");
						ret = false;
						break;
					}

					try {
						// Encoding comes before scrambling, and scrambling comes before the pin
						// save inversion, so the inverted bits are those of the final scrambled
						// page.
						buf = genPageData(buf, option, option.getOOBSize());
						if (buf != null) {
							if (randomPageNum > 0) {
								NandCRandom random = new NandCRandom();								
								if(usedOobSize != 0){
									// The seed index i % randomPageNum restarts every
									// randomPageNum pages, so each page is scrambled by its
									// position within the cycle.
									random.page_random_genV610(buf, option.getPageType().getPageSize(), usedOobSize, i % randomPageNum);
								}else{
									random.page_random_genV610(buf, option.getPageType().getPageSize(), option.getOOBSize(), i % randomPageNum);
								}
								
							}

							// Page 0 gets the page/ECC sector inverted, page 1 the block size sector
							if (nandPinSaveMpde && start == 0) {
								// Trace: on page 0 only the page/ECC sector is inverted, because
								// page0ReverseFlag is still false; the flag is then set. On page 1
								// the second test passes and the block-size sector is inverted.
								// From page 2 on, both flags are true and nothing more is
								// inverted.
								if (!page0ReverseFlag) {
									int page0ReverseOff = 32 * reversePageEccEec;
									reverseBuf(buf, page0ReverseOff, 32);
								}
								if (page0ReverseFlag && (!page1ReverseFlag)) {
									int page1ReverseOff = 32 * reverseBlockEec;
									reverseBuf(buf, page1ReverseOff, 32);
									page1ReverseFlag = true;
								}
								page0ReverseFlag = true;
							}

							// Output records are page size + OOB bytes long, whatever the input
							// stride, so page i always sits at i times that record length.
							outRanFile.seek((long) i * (option.getPageType().getPageSize() + option.getOOBSize()));
							outRanFile.write(buf);
							// After each write the file length must be a whole number of records.
							// An encoder result of any other length fails the partition and
							// deletes its output.
							if (outRanFile.length()
									% (option.getPageType().getPageSize() + option.getOOBSize()) != 0) {
								fastbootMonitor.warnln("FAILED! (Could not write output file.)");
								ret = false;
								break;
							}
						} else {
							break;
						}
					} catch (Exception e) {
						fastbootMonitor.warnln("FAILED! (Data convert error.)");
						ret = false;
						e.printStackTrace();
						break;
					}
				}

				// Pad the last block with empty pages
				if(supportEmpty){	
					int currentPageIndex = pageCount;
					int page_num_incl_data = pageCount;
					int page_per_block = blockSize / option.getPageType().getPageSize();
					int page_num_total_block = (page_num_incl_data & ~(page_per_block - 1));
					page_num_total_block += ((page_num_incl_data & (page_per_block - 1))>0) ? page_per_block : 0;
					int page_num_fill_null = page_num_total_block - page_num_incl_data;
					while(page_num_fill_null-- > 0){   					
						// A blank buffer is all 0xFF, so checkBufferFF returns false and UBIFS
						// padding pages are left unmarked, while other file systems get the two
						// zero flag bytes.
						byte[] buf = BytesUtils.genBytesWithFF(pageMakeSize);
						boolean isBVT = (boardType != null) && (boardType.equalsIgnoreCase("BVT"));
						if (isBVT) {
							int bvtPageEmptyFlag = option.getPageType().getPageSize() + 32;
							if(fs == FileSystem.ubiFs){
								if (checkBufferFF(buf, pageCheckSize)) {
									buf[bvtPageEmptyFlag - 1] = 0;
									buf[bvtPageEmptyFlag - 2] = 0;
								}
							}else{
								buf[bvtPageEmptyFlag - 1] = 0;
								buf[bvtPageEmptyFlag - 2] = 0;
							}
						} else {
							if(fs == FileSystem.ubiFs){
								if (checkBufferFF(buf, pageCheckSize)) {
									buf[pageMakeSize - 1] = 0;
									buf[pageMakeSize - 2] = 0;
								}
							}else{
								buf[pageMakeSize - 1] = 0;
								buf[pageMakeSize - 2] = 0;
							}
						}
						try {
							// Padding pages continue the seed sequence from pageCount, so they
							// scramble as if they were the following data pages.
							buf = genPageData(buf, option, option.getOOBSize());	
							if (randomPageNum > -1) {
								NandCRandom random = new NandCRandom();
								if(usedOobSize != 0){
									random.page_random_genV610(buf, option.getPageType().getPageSize(),usedOobSize, currentPageIndex % randomPageNum);
								}else{
									random.page_random_genV610(buf, option.getPageType().getPageSize(),option.getOOBSize(), currentPageIndex % randomPageNum);
								}
							}
							// No seek here: each blank record is appended at the file pointer left
							// after the last page written.
							outRanFile.write(buf);
							currentPageIndex++;
						} catch (Exception e) {
							fastbootMonitor.warnln("FAILED! (Write Empty flag error.)");
							ret = false;
							break;
						}               
					}    	       
				}
			}
			catch(FileNotFoundException e){
				fastbootMonitor.warnln("FAILED! (Source file not found.)");
				monitor.worked(1);
				continue;
			}
			finally{
				//Avoid cursor of outRanFile or inRanFile not be closed
				try {
					if (inRanFile != null)
						inRanFile.close();
				} catch (IOException e) {
					fastbootMonitor.warnln("FAILED! (Close file error.)");
				}
				try {
					if (outRanFile != null)
						outRanFile.close();
				} catch (IOException e) {
					fastbootMonitor.warnln("FAILED! (Close file error.)");
				}		
			}//end finally

					
			// Only a failed partition loses its output. The success line reports the partition's
			// configured start and length, not the size of the image.
			if (!ret) {
				FileUtils.deleteFile(outFile);
			} else {
				fastbootMonitor.info("OK!");
				fastbootMonitor.warnln("(Start Address = 0x" + Long.toHexString(item.getStart()) + ", Length = 0x"
						+ Long.toHexString(item.getLength()) + ")");
			}

			monitor.worked(1);
		}
		fastbootMonitor.infoln("\nImage creating operation ends. All of the selected partitions are processed.");
		monitor.done();
	}

	/**
	 * Returns true as soon as any of the first length bytes is not 0xFF, and false when all of
	 * them are erased. make marks a UBIFS page only when this returns true.
	 */
	public boolean checkBufferFF(byte[] buffer, int length) {
		for (int i = 0; i < length; i++) {
			if (buffer[i] != ((byte) 0xff)) {
				return true; 	
			}
		}
		return false;
	}

	/**
	 * Prints each byte as two uppercase hex digits followed by a comma to standard output, with no
	 * trailing newline.
	 */
	public static void printHexString(byte[] b) {
		for (int i = 0; i < b.length; i++) {
			String hex = Integer.toHexString(b[i] & 0xFF);
			if (hex.length() == 1) {
				hex = '0' + hex;
			}
			System.out.print(hex.toUpperCase() + ",");
		}
	}

	/**
	 * XOR with 0xff flips every bit in [startOff, startOff + revers_len). Applying it twice
	 * restores the original bytes.
	 */
	private static void reverseBuf(byte[] buf, int startOff, int revers_len) {
		for (int i = startOff; i < (startOff + revers_len); i++) {
			buf[i] ^= 0xff;
		}
	}

	/**
	 * Linear scan that returns the first entry matching both page type and ECC type, or null when
	 * none matches.
	 */
	private ReversePageEccSector getPageSizeEccReverseSector(PageType pagetype,
			ECCType ecctype,ReversePageEccSector[] sector) {
		for (int i = 0; i < sector.length; i++) {
			if ((sector[i].getEcctype() == ecctype)
					&& (sector[i].getPagetype() == pagetype)) {
				return sector[i];
			}
		}
		return null;
	}

	/**
	 * Integer division gives pages per block. A block size that is not a listed multiple of the
	 * page size finds no entry and returns null, which leaves the index at 0.
	 */
	private ReverseBlockSizeSector getBlockSizeReverseSector(int blocksize,PageType pageType) {
		int pageNum = blocksize / pageType.getPageSize();
		ReverseBlockSizeSector[] sector = null ;
		sector = NandIPV620.hinfc620_blocksize_reverse_sector;
		for (int i = 0; i < sector.length; i++) {
			if (sector[i].getBlocktype().getSize() == pageNum) {
				return sector[i];
			}
		}
		return null;
	}

	/**
	 * Maps the option to the matching key in the static map, for example Ecc24bit1k on 8K pages to
	 * "8k24bit", which gives 368. Pairs without a key fall through to 0.
	 */
	private int getUsedOobSize(FlashOption option){
		int usedOobSize = 0;
		if(option.getEccType() == ECCType.Ecc4bit){
			if(option.getPageType() == PageType.Size2K){
				if(map.get("2k4bit") != null){
					return map.get("2k4bit").intValue();
				}
			}
			else if(option.getPageType() == PageType.Size4K){
				if(map.get("4k4bit") != null){
					return map.get("4k4bit").intValue();
				}
			}
		}
		if(option.getEccType() == ECCType.Ecc8bit512){
			if(option.getPageType() == PageType.Size2K){
				if(map.get("2k8bit") != null){
					return map.get("2k8bit").intValue();
				}
			}
			else if(option.getPageType() == PageType.Size4K){
				if(map.get("4k8bit") != null){
					return map.get("4k8bit").intValue();
				}
			}
		}
		if(option.getEccType() == ECCType.Ecc13bit){
			if(option.getPageType() == PageType.Size2K){
				if(map.get("2k13bit") != null){
					return map.get("2k13bit").intValue();
				}
			}
			else if(option.getPageType() == PageType.Size4K){
				if(map.get("4k13bit") != null){
					return map.get("4k13bit").intValue();
				}
			}
		}
		if(option.getEccType() == ECCType.Ecc24bit1k){
			if(option.getPageType() == PageType.Size2K){
				if(map.get("2k24bit") != null){
					return map.get("2k24bit").intValue();
				}
			}
			else if(option.getPageType() == PageType.Size4K){
				if(map.get("4k24bit") != null){
					return map.get("4k24bit").intValue();
				}
			}
			else if(option.getPageType() == PageType.Size8K){
				if(map.get("8k24bit") != null){
					return map.get("8k24bit").intValue();
				}
			}
		}
		if(option.getEccType() == ECCType.Ecc27bit){
			if(option.getPageType() == PageType.Size2K){
				if(map.get("2k27bit") != null){
					return map.get("2k27bit").intValue();
				}
			}
			else if(option.getPageType() == PageType.Size4K){
				if(map.get("4k27bit") != null){
					return map.get("4k27bit").intValue();
				}
			}
			else if(option.getPageType() == PageType.Size8K){
				if(map.get("8k27bit") != null){
					return map.get("8k27bit").intValue();
				}
			}
		}
		if(option.getEccType() == ECCType.Ecc40bit1k){
			if(option.getPageType() == PageType.Size8K){
				if(map.get("8k40bit") != null){
					return map.get("8k40bit").intValue();
				}
			}
			else if(option.getPageType() == PageType.Size16K){
				if(map.get("16k40bit") != null){
					return map.get("16k40bit").intValue();
				}
			}
		}
		if(option.getEccType() == ECCType.Ecc41bit){
			if(option.getPageType() == PageType.Size8K){
				if(map.get("8k41bit") != null){
					return map.get("8k41bit").intValue();
				}
			}
			else if(option.getPageType() == PageType.Size16K){
				if(map.get("16k41bit") != null){
					return map.get("16k41bit").intValue();
				}
			}
		}
		if(option.getEccType() == ECCType.Ecc60bit){
			if(option.getPageType() == PageType.Size8K){
				if(map.get("8k60bit") != null){
					return map.get("8k60bit").intValue();
				}
			}
			else if(option.getPageType() == PageType.Size16K){
				if(map.get("16k60bit") != null){
					return map.get("16k60bit").intValue();
				}
			}
		}
		if(option.getEccType() == ECCType.Ecc64bit1k){
			if(option.getPageType() == PageType.Size8K){
				if(map.get("8k64bit") != null){
					return map.get("8k64bit").intValue();
				}
			}
			else if(option.getPageType() == PageType.Size16K){
				if(map.get("16k64bit") != null){
					return map.get("16k64bit").intValue();
				}
			}
		}
		if(option.getEccType() == ECCType.Ecc80bit){
			if(option.getPageType() == PageType.Size8K){
				if(map.get("8k80bit") != null){
					return map.get("8k80bit").intValue();
				}
			}
			else if(option.getPageType() == PageType.Size16K){
				if(map.get("16k80bit") != null){
					return map.get("16k80bit").intValue();
				}
			}
		}
		return usedOobSize;
	}
	
	@Override
	public String toString() {
		return "HiNand IP V620";
	}
	
	/**
	 * Returns false when no chip name is known. For example, "Hi3716MV410-CA" becomes
	 * "Hi3716MV410_CA" and matches the list.
	 */
	private boolean isFMCV100() {
		String socName = HiToolUtils.getChipName();
		if (socName == null) {
			return false;
		}
		
		if (socName.contains("-")) {
			socName = socName.replace("-", "_");
		}
		for (String str : FMCV100LIST) {
			if (socName.equalsIgnoreCase(str)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Uses the same '-' to '_' normalisation as isFMCV100. A match turns off pin save mode for
	 * SPINand images.
	 */
	private boolean isHi3716MV310Series() {
		String socName = HiToolUtils.getChipName();
		if (socName == null) {
			return false;
		}
		
		if (socName.contains("-")) {
			socName = socName.replace("-", "_");
		}	
		boolean match = (socName.equalsIgnoreCase("Hi3716MV310") ||
				socName.equalsIgnoreCase("Hi3716MV310_CA") ||
				socName.equalsIgnoreCase("Hi3716MV320") ||
				socName.equalsIgnoreCase("Hi3110EV500") ||
				socName.equalsIgnoreCase("Hi3110EV500_CA"));
		if (match) {
			return true;
		}
	
		return false;
	}
	/**
	 * Array clone is shallow: callers get a new array they can reorder, but the
	 * ReversePageEccSector objects in it are still shared.
	 */
	public static ReversePageEccSector[] getHinfc620PageEccReverseSector() {
		return hinfc620_page_ecc_reverse_sector.clone();
	}
}
