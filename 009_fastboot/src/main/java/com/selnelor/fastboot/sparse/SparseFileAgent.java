/*
 * Recognises Android sparse images and expands them into raw images. isAndroidSparseFile checks
 * the 28-byte SparseHeader. unsparse reads that header, then walks total_chunks SparseChunkHeader
 * records and writes raw data, fill patterns or don't-care padding to a sibling file named after
 * the input plus ".unsparse". No buffer is larger than SEPARATE_CHUNKLEN, and writeRepeated
 * spreads one buffer over a longer run.
 */
package com.selnelor.fastboot.sparse;

import com.selnelor.fastboot.model.config.PreferenceConfig;
import com.selnelor.fastboot.preferences.FastbootPreferences;
import com.selnelor.fastboot.utilitily.BytesUtils;
import com.selnelor.fastboot.utilitily.FileUtils;
import com.selnelor.fastboot.utilitily.HiToolUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.eclipse.jface.preference.IPreferenceStore;

public class SparseFileAgent {
	/**
	 * 5 MiB (5242880 bytes), the largest buffer that is allocated for one read or write.
	 */
	static final int SEPARATE_CHUNKLEN = 5 * 1024 * 1024;

	/**
	 * 判断文件是否为sparse类型
	 */
	public static boolean isAndroidSparseFile(File file) {
		if (!file.exists())
			return false;

		// A file shorter than 28 bytes cannot hold a header, so it is rejected without being
		// opened.
		if (file.length() < SparseHeader.LENGTH) {
			return false;
		}
		RandomAccessFile randFile = null;
		SparseHeader header = new SparseHeader();
		try {
			randFile = new RandomAccessFile(file, "r");
			byte[] sparseHeaderData = new byte[SparseHeader.LENGTH];
			randFile.read(sparseHeaderData);
			header.fromBytes(sparseHeaderData);
		} catch (IOException e) {
			return false;
		} finally {
			try {
				if (randFile != null)
					randFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		/*判断是否为android sparse格式*/
		if (header.magic == (0xed26ff3a & 0xFFFFFFFF)
				&& header.major_version == 0x1
				&& header.file_hdr_sz == SparseHeader.LENGTH) {
			// A file is accepted only when the magic, major version 1 and header size 28 all
			// match; the minor version and the other fields are not checked.
			return true;
		} else {
			return false;
		}
	}

	public static boolean isAndroidSparseFile(byte[] bytes) {
		if (bytes.length < SparseHeader.LENGTH) {
			return false;
		}
		SparseHeader header = new SparseHeader();		
		header.fromBytes(bytes);

		/*判断是否为android sparse格式*/
		if (header.magic == (0xed26ff3a & 0xFFFFFFFF)
				&& header.major_version == 0x1
				&& header.file_hdr_sz == SparseHeader.LENGTH) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 将sparse转换为raw
	 * @param sparseFile sparse
	 * @return raw
	 */
	public static File unsparse(File sparseFile) {
		
		String fillData = null;
		// The don't-care fill setting comes from PreferenceConfig in command-line mode and from
		// the GUI preference store otherwise; only the string "0xFF" changes the output.
		if(HiToolUtils.isCmdLine()){
			fillData = String.valueOf(PreferenceConfig.getImgFillData());			
		}else{
			IPreferenceStore preferences = FastbootPreferences.getPreferenceStore();
			fillData = preferences.getString("selnelor.fastboot.config.imageFill");
		}
		
		String newFilePath = sparseFile.getParent() + File.separator
				+ sparseFile.getName() + ".unsparse";
		long byteNum = 0;
		RandomAccessFile randFile = null;
		RandomAccessFile outFile = null;
		try {
			randFile = new RandomAccessFile(sparseFile, "r");
			outFile = new RandomAccessFile(newFilePath, "rw");

			byte[] sparseHeaderData = new byte[SparseHeader.LENGTH];

			randFile.seek(0);
			int readLen = randFile.read(sparseHeaderData);

			if (readLen != sparseHeaderData.length)
				return null;

			outFile.seek(0);

			SparseHeader sparseHeader = new SparseHeader();

			sparseHeader.fromBytes(sparseHeaderData);
			// A positive block size that is a multiple of 4 makes every chunk's byte length a
			// multiple of 4, which matches the 4-byte fill value; any other size is rejected and
			// the partial output is deleted.
			if (sparseHeader.blk_sz <= 0 || sparseHeader.blk_sz % 4 != 0) {
				outFile.close();
				FileUtils.deleteFile(new File(newFilePath));
				return null;
			}
			// byteNum is used only by the progress log below.
			byteNum += SparseHeader.LENGTH;
			for (int i = 0; i < sparseHeader.total_chunks; i++) {
				byte[] chunkHeaderData = new byte[SparseChunkHeader.LENGTH];
				int read = randFile.read(chunkHeaderData);

				if (read < 0)
					System.out.println("Read Error");

				SparseChunkHeader chunkHeader = new SparseChunkHeader();

				chunkHeader.fromBytes(chunkHeaderData);
				// chunk_sz is decoded as a signed int, so counts with the top bit set come out
				// negative and are refused.
				if (chunkHeader.chunk_sz < 0) {
					outFile.close();
					FileUtils.deleteFile(new File(newFilePath));
					return null;
				}
				byteNum += SparseChunkHeader.LENGTH;
				System.out.println( "CHUNK: " + i + " type = "
						+ chunkHeader.chunk_type + " chunk_sz = "
						+ chunkHeader.chunk_sz + " Total Bytes = " + byteNum );
				if (chunkHeader.chunk_type == SparseChunkHeader.CHUNK_TYPE_RAW) {
					// The multiplication is done as long to avoid int overflow: 1000000 blocks of
					// 4096 bytes give 4096000000, which is beyond Integer.MAX_VALUE. The result
					// must fit in the bytes left in the input.
					long chunkLen = (long) chunkHeader.chunk_sz * sparseHeader.blk_sz;
					if (chunkLen > randFile.length() - randFile.getFilePointer()) {
						outFile.close();
						FileUtils.deleteFile(new File(newFilePath));
						return null;
					}
					// Splits the data into 5 MiB pieces plus a remainder. For example, 12 MiB
					// gives a count of 3 and a remainder of 2 MiB, so pieces of 5, 5 and 2 MiB;
					// exactly 10 MiB gives a count of 2 and a remainder of 0, so the last piece
					// stays full size.
					int chunkDataSpaceCount = (int) ((chunkLen + SEPARATE_CHUNKLEN - 1) / SEPARATE_CHUNKLEN);
					int chunkDataSpaceSpace = (int) (chunkLen % SEPARATE_CHUNKLEN);
					if (chunkDataSpaceCount != 0) {
						for (int j = 0; j < chunkDataSpaceCount; j++) {
							byte[] chunkData = null;
							int len;
							if (j == chunkDataSpaceCount - 1) {
								if (chunkDataSpaceSpace == 0) {
									chunkData = new byte[SEPARATE_CHUNKLEN];
									len = SEPARATE_CHUNKLEN;
								} else {
									chunkData = new byte[chunkDataSpaceSpace];
									len = chunkDataSpaceSpace;
								}
							} else {
								chunkData = new byte[SEPARATE_CHUNKLEN];
								len = SEPARATE_CHUNKLEN;
							}
							read = randFile.read(chunkData);
							if (read < 0)
								System.out.println("Read Error");
							outFile.write(chunkData);
							byteNum += len;
						}
					} else {
						// This branch runs only when chunkLen is 0, so an empty array is read and
						// written.
						byte[] chunkData = new byte[(int) chunkLen];
						read = randFile.read(chunkData);
						if (read < 0)
							System.out.println("Read Error");
						outFile.write(chunkData);
						byteNum += chunkLen;
					}
				} else if (chunkHeader.chunk_type == SparseChunkHeader.CHUNK_TYPE_DONT_CARE) {					
					long chunkLen = (long) chunkHeader.chunk_sz * sparseHeader.blk_sz;
					// One buffer of at most 5 MiB is filled with zeros, Java's default, or with
					// 0xFF bytes when that is configured. It is then repeated over the whole
					// chunk.
					int bufLen = (int) Math.min(chunkLen, SEPARATE_CHUNKLEN);
					byte[] bytes = null;
					bytes = new byte[bufLen];
					if(fillData.equals("0xFF")){							
						bytes = BytesUtils.genBytesWithFF(bufLen);							
					}
					writeRepeated(outFile, bytes, chunkLen);
					byteNum += chunkLen;
				} else if (chunkHeader.chunk_type == SparseChunkHeader.CHUNK_TYPE_FILL) {
					byte[] fill_val = new byte[4];
					// A fill chunk carries a 4-byte value after its header; only those 4 bytes are
					// read from the input.
					int len = randFile.read(fill_val, 0, fill_val.length);
					if (len < 0)
						System.out.println("Read Error.");
					long chunkLen = (long) chunkHeader.chunk_sz * sparseHeader.blk_sz;
					byte[] fill_data = BytesUtils.genBytesFillValues(
							(int) Math.min(chunkLen, SEPARATE_CHUNKLEN),
							fill_val);
					writeRepeated(outFile, fill_data, chunkLen);
					byteNum += fill_val.length;
				} else {
					// An unknown chunk type stops the conversion and deletes the partial output.
					outFile.close();
					FileUtils.deleteFile(new File(newFilePath));
					return null;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (randFile != null)
				try {
					randFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			if (outFile != null) {
				try {
					outFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return new File(newFilePath);
	}

	private static void writeRepeated(RandomAccessFile out, byte[] block,
			long length) throws IOException {
		// Writes block again and again, cutting the last write to what remains, so a length of 12
		// MiB with a 5 MiB block writes 5, 5 and 2 MiB. The empty-block check stops an endless
		// loop when a zero-length chunk has produced a zero-length buffer.
		while (length > 0 && block.length > 0) {
			int n = (int) Math.min(block.length, length);
			out.write(block, 0, n);
			length -= n;
		}
	}

}
