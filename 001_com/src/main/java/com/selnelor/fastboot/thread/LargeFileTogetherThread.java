/*
 * Splits large partition images into gzip-compressed temporary pieces and records where each piece
 * belongs in the partition, so a burner can write them one at a time. startMakeZipFile walks the
 * partition list and skips unchecked, missing or sub-32 MB files. Files larger than the division
 * size are split: sparse ext3/f2fs/erofs images go through createSparseTempFile, which cuts at
 * chunk boundaries and writes a fresh sparse header into each piece, and other files go through
 * the byte-range createTempFile. Smaller files are copied and compressed whole. Every piece
 * becomes a TempFileInfo inside a PartitionTempObj held in partitionTempObjList, which stop(),
 * clearTempFile and the getter share.
 */
package com.selnelor.fastboot.thread;

import com.selnelor.fastboot.Messages;
import com.selnelor.fastboot.analysis.TimeLogger;
import com.selnelor.fastboot.consoles.FastbootConsoleFactory;
import com.selnelor.fastboot.model.FileSystem;
import com.selnelor.fastboot.model.PartitionItem;
import com.selnelor.fastboot.model.define.IFastbootProgressMonitor;
import com.selnelor.fastboot.model.receive.ReceiveTimeOutException;
import com.selnelor.fastboot.serial.workers.EmmcPartitionBurnerWorker;
import com.selnelor.fastboot.sparse.SparseChunkHeader;
import com.selnelor.fastboot.sparse.SparseFileAgent;
import com.selnelor.fastboot.sparse.SparseHeader;
import com.selnelor.fastboot.utilitily.BufferedRandomAccessFile;
import com.selnelor.fastboot.utilitily.FileUtils;
import com.selnelor.fastboot.utilitily.GZipUtils;
import com.selnelor.fastboot.utilitily.HiToolUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;

// 生成临时文件
public class LargeFileTogetherThread
{	
	protected static final int SECTOR_SIZE = 512;

	/** 停止标志 */
	private boolean stopFlag;

	/**
	 * Holds one entry per partition that produced at least one compressed piece; the contains
	 * checks keep an entry from being added twice, and clearTempFile deletes files by walking this
	 * list.
	 */
	private ArrayList<PartitionTempObj> partitionTempObjList;

	/** 上位机可用内存为32MB */
	private static final int FILE_BLOCK_SIZE_32 = 32 * 1024 * 1024;
	
	/** 切分sparse文件时，单次读写chunk数据的最大空间(5MB) */
	private static final int SEPARATE_CHUNKLEN = 5 * 1024 * 1024;
	
	/**
	 * Supplies the burn context that holds the TFTP flag, plus the time loggers used around each
	 * partition.
	 */
	private EmmcPartitionBurnerWorker emmcPartitionBurnerWorker;
	/**
	 * Set at the start of startMakeZipFile; createTempFile(int, File, int) and the sparse compress
	 * calls read it to choose between the image's own directory and the install path.
	 */
	private boolean tftpOccupied;
	
	/**
	 * @param emmcPartitionBurnerWorker
	 *            worker providing the burner context and time loggers
	 */
	public LargeFileTogetherThread(
		EmmcPartitionBurnerWorker emmcPartitionBurnerWorker)
	{

		this.emmcPartitionBurnerWorker = emmcPartitionBurnerWorker;
		this.partitionTempObjList = new ArrayList<PartitionTempObj>();
		this.partitionTempObjList.clear();
	}

	/**
	 * 停止线程
	 */
	public void stop()
	{
		// Takes effect only at the top of the next partition in startMakeZipFile or at the next
		// chunk in createSparseTempFile; an in-progress copy or compression is not interrupted.
		this.stopFlag = true;
	}

	/**
	 * 开始制作压缩文件的主线程
	 */
	public void startMakeZipFile(IProgressMonitor uiMonitor, List<PartitionItem> parts,
			long tempFileDivisionSize, IFastbootProgressMonitor monitor)
			throws IOException, ReceiveTimeOutException
	{
		// Read once per run; the byte-range splitter reads the flag again for each piece it names.
		tftpOccupied = emmcPartitionBurnerWorker.getBurner().getBurnContext().isTftpOccupied();
		TimeLogger zipAndPageTimeLogger = emmcPartitionBurnerWorker.getZipAndPageTimeLogger();
		// Reset here so a stop() from an earlier run does not abort this one.
		stopFlag = false;
		for (int partIndex = 0; partIndex < parts.size(); partIndex++)
		{
			// Checked before each partition; clearTempFile deletes the pieces of every partition
			// already in the list, not only the current one.
			if (uiMonitor.isCanceled()) {
				this.clearTempFile();
				break;
			}

			if (stopFlag)
			{
				this.clearTempFile();
				break;
			}

			PartitionTempObj partitionTempObj = new PartitionTempObj();
			PartitionItem partitionItem = parts.get(partIndex);
			// Unchecked partitions and missing files are skipped without creating a list entry.
			if (!partitionItem.isChecked())
			{
				continue;
			}
			File file = partitionItem.getFile();
			if (null == file || !file.exists())
			{
				continue;
			}
			long filePartSize = file.length();// 分区文件大小

			// Images under 32 MB get no temporary pieces at all; for example, a 20 MB image is
			// skipped here.
			if (filePartSize < FILE_BLOCK_SIZE_32) 
			{
				continue;
			}
			FileSystem fileSystem = partitionItem.getFileSystem();
			String partitionName = partitionItem.getName();
			if (partitionName == null)
			{
				partitionName = "";
			}

			// The matching logEnd is reached only when the partition finishes without break or
			// exception.
			zipAndPageTimeLogger.logStart(partitionName, partitionItem.getFile().length());

			// 按照tempFileDivisionSize切分，最终切分的份数
			int totalTempCount = (int) ((filePartSize + tempFileDivisionSize - 1) / tempFileDivisionSize);

			// totalTempCount is a ceiling division, e.g. 100 MB with a 32 MB division gives (100 +
			// 31) / 32 = 4; both splitters overwrite it with the number of pieces actually
			// produced.
			partitionTempObj.setPartitionName(partitionName);
			partitionTempObj.setTotalTempCount(totalTempCount);

			// Sparse handling needs both one of these file systems and a positive sparse-format
			// check; every other file is split by raw byte ranges.
			boolean isSparse = (fileSystem == FileSystem.ext3 || fileSystem == FileSystem.f2fs || fileSystem == FileSystem.erofs)
					&& SparseFileAgent.isAndroidSparseFile(file);

			boolean result = true;

			// Stays true while pieces for this partition are still being produced and is cleared
			// only after the partition completes.
			partitionTempObj.setNeedWaitZip(true);

			// The comparison is strict, so a file exactly equal to the division size takes the
			// copy-and-compress-whole path as a single piece.
			if (filePartSize > tempFileDivisionSize)
			{
				emmcPartitionBurnerWorker.getSpellingSparseFileLogger().logStart(file.getName(), filePartSize);
				if (isSparse)
				{
					result = createSparseTempFile(uiMonitor, partIndex, file, result,
							partitionTempObj, tempFileDivisionSize, monitor);
				}
				else
				{
					result = createTempFile(uiMonitor, partIndex, file, tempFileDivisionSize,
							result, partitionTempObj, monitor);
				}
				emmcPartitionBurnerWorker.getSpellingSparseFileLogger().logEnd();
				// On failure every piece compressed so far is deleted, the partition entry is
				// dropped, and the IOException tells the caller that the run failed.
				if (!result)
				{
					for (TempFileInfo tempFileInfo : partitionTempObj.getTempFileInfoList())
					{
						File zipTempFile = tempFileInfo.getZipTempFile();
						if (zipTempFile != null && zipTempFile.exists())
						{
							this.deleteTempFile(zipTempFile);
						}
					}
					partitionTempObjList.remove(partitionTempObj);
					// Thrown, not a plain break, so the burning thread learns the zip failed.
					throw new IOException("Failed to compress " + partitionName);
				}
			}
			else
			{
				String partFilePath=null;
				// TFTP已占用时副本放在镜像所在目录，否则放在HiTool安装路径下
				if(tftpOccupied)
				{
					// The partition index prefix keeps copies of same-named images for different
					// partitions apart.
					partFilePath = file.getParent() + File.separator + partIndex + file.getName();
				}
				else
				{
					partFilePath = HiToolUtils.getInstallPath() + File.separator + partIndex + file.getName();
				}
				// 先复制一份，再压缩副本
				File partFile = new File(partFilePath);
				// If the copy fails, a disk-space warning is logged and shown on the UI thread,
				// and the break ends the whole run without an exception.
				boolean copy = FileUtils.copy(uiMonitor, file, partFile);
				if (!copy) {
					monitor.println(NLS.bind(Messages.ERROR_INFO_DISK_SPACE_LOW,partFile));
					Display.getDefault().asyncExec(new Runnable() {
						@Override
						public void run() {
							MessageDialog.openWarning(Display
								.getDefault().getActiveShell(),Messages.FASTBOOT_WARNING_Title,
								NLS.bind(Messages.ERROR_INFO_DISK_SPACE_LOW,partFile));
						}
					});
					break ;
				}
				if (isSparse)
				{
					// 文件读出
					RandomAccessFile inFile = null;
					try
					{
						// The original image is opened only to read its 28-byte header; the copy
						// is what gets compressed.
						inFile = new RandomAccessFile(file, "r");

						// 读出头信息（sparse文件头28字节）
						byte[] sparseHeaderData = new byte[28];
						// 读文件头
						inFile.seek(0);
						int read = inFile.read(sparseHeaderData);
						if (read < 0)
						{
							System.out.println("Read Error");
						}
						// 将头信息的字节数组转化为头数据对象
						SparseHeader sparseHeader = new SparseHeader();
						sparseHeader.fromBytes(sparseHeaderData);

						// The burn size is the expanded image size in blocks times block size,
						// which can be larger than the compressed or sparse file itself.
						long tempFileBurnNeedSize = sparseHeader.blk_sz * sparseHeader.total_blks;
						
						// 压缩复制出的副本
						File zipTempFile = GZipUtils.compress(uiMonitor,partFile, false, tftpOccupied);
						// A null result ends the run with break rather than an exception.
						if (zipTempFile == null)
						{
							break;
						}
						
						if(partFile != null && partFile.exists())
						{
							FileUtils.deleteFile(partFile);
						}

						TempFileInfo tempFileInfo = new TempFileInfo();
						tempFileInfo.setZipTempFile(zipTempFile);
						tempFileInfo.setTempFileBurnNeedSize(tempFileBurnNeedSize);
						// A single whole-image piece always starts at partition offset 0.
						tempFileInfo.setStartAddressOffset(0);
						tempFileInfo.setBurnState(false);
						partitionTempObj.getTempFileInfoList().add(tempFileInfo);

						if (!partitionTempObjList.contains(partitionTempObj))
						{
							partitionTempObjList.add(partitionTempObj);
						}
					}
					catch (Exception e)
					{
						monitor.println("runMakeZipThread Compress file Abnormal, error information : "
								+ e.getMessage());
						// Setting result to false makes the check after this branch throw, so the
						// caller learns the partition failed.
						result = false;
					}
					finally
					{
						if (inFile != null)
						{
							inFile.close();
						}
					}
				}
				else
				{
					// 压缩复制出的副本
					File zipTempFile = GZipUtils.compress(uiMonitor, partFile, false, tftpOccupied);
					if (zipTempFile == null)
					{
						break;
					}

					TempFileInfo tempFileInfo = new TempFileInfo();
					tempFileInfo.setZipTempFile(zipTempFile);
					// For non-sparse images the bytes to burn equal the raw file length.
					tempFileInfo.setTempFileBurnNeedSize(file.length());
					tempFileInfo.setStartAddressOffset(0);
					tempFileInfo.setBurnState(false);
					partitionTempObj.getTempFileInfoList().add(tempFileInfo);

					if (!partitionTempObjList.contains(partitionTempObj))
					{
						partitionTempObjList.add(partitionTempObj);
					}
				}
				if(partFile != null && partFile.exists())
				{
					// A failed delete of the copy is only reported; the run continues.
					boolean isDelete = FileUtils.deleteFile(partFile) ;
					if (!isDelete) {
						monitor.println(NLS.bind(Messages.FileDeleteFailed,partFile));	
					}
				}
			}
			if (!result)
			{
				throw new IOException("Failed to compress " + partitionName);
			}
			// Reached only on success, marking the partition's pieces as complete.
			partitionTempObj.setNeedWaitZip(false);
			zipAndPageTimeLogger.logEnd();
		}
	}

	/**
	 * 返回临时文件大小：不超过ddrFreeSize的32MB整数倍，至少32MB
	 */
	public long getTempFileSize(long ddrFreeSize)
	{
		// For example, 100 MB of free memory gives 3 blocks and so 96 MB; 10 MB gives 0 blocks,
		// which is raised to 1, so 32 MB.
		long blockNumber = ddrFreeSize / FILE_BLOCK_SIZE_32;
		if (blockNumber <= 0)
		{
			blockNumber = 1;
		}
		return FILE_BLOCK_SIZE_32 * blockNumber;
	}

	/**
	 * 根据线程合并文件时生成的文件列表，清除临时文件
	 */
	public void clearTempFile()
	{
		// Deletes the compressed files but leaves the list entries in place.
		for (int i = 0; i < partitionTempObjList.size(); i++)
		{
			PartitionTempObj partitionTempObj = partitionTempObjList.get(i);
			List<TempFileInfo> tempFileInfoList = partitionTempObj.getTempFileInfoList();
			for (int j = 0; j < tempFileInfoList.size(); j++)
			{
				TempFileInfo tempFileInfo = tempFileInfoList.get(j);
				if (tempFileInfo == null)
				{
					continue;
				}
				File zipTempFile = tempFileInfo.getZipTempFile();
				if (zipTempFile.exists())
				{
					this.deleteTempFile(zipTempFile);
					
				}
			}
		}
	}

	/**
	 * 删除文件，如果删除失败，进行等待
	 * 
	 * @param file 要删除的文件
	 */
	private void deleteTempFile(File file)
	{
		// Retries the delete about every millisecond for up to 5000 ms, then gives up and writes a
		// warning to the debug console if the file still exists.
		long startTime = System.currentTimeMillis();
		// 删除失败时最多重试5000毫秒
		long outTime = 5000;
		while (file != null)
		{
			boolean deleteFile = file.delete();
			if (deleteFile)
			{
				break;
			}
			else
			{
				if ((System.currentTimeMillis() - startTime) < outTime)
				{
					try
					{
						Thread.sleep(1);
					}
					catch (InterruptedException e)
					{

					}
				}
				else
				{
					break;
				}
			}
		}
		if (file != null)
		{
			if (file.exists())
			{
				FastbootConsoleFactory.getDebugConsole().getWarningStream()
						.println(file.getName()
						+ " failed to automatically deleted, please removed manually!");
			}
		}
	}

	/**
	 * 按照临时文件大小切为小文件
	 */
	protected boolean createTempFile(IProgressMonitor uiMonitor, int partIndex, File file, long tempFileDivisionSize,
			boolean result, PartitionTempObj partitionTempObj, IFastbootProgressMonitor monitor) throws FileNotFoundException, IOException {
		// Reads the image sequentially into .partN files of at most tempFileDivisionSize bytes,
		// compresses each one, records its offset and length, and deletes the raw piece; it
		// returns false only when compression yields null.
		FileInputStream inputStream = null;

		int tempTimes = 0;

		try {
			if (file != null && file.exists() && file.isFile()) {
				inputStream = new FileInputStream(file);
				// A 2 MB buffer bounds memory use no matter how large the division size is.
				byte[] buffer = new byte[2 * 1024 * 1024];// 2M

				long totalLength = file.length();
				long startAddrOffset = 0;

				// Each pass produces one piece; the loop ends when the whole file length has been
				// consumed.
				while (result && totalLength > 0) {
					File partfile = null;
					// out小文件
					try {
						int read = -1;
						// 创建一个文件名称
						String partFilePath = null;
						// This local shadows the field and is re-read for each piece.
						boolean tftpOccupied = emmcPartitionBurnerWorker.getBurner().getBurnContext().isTftpOccupied();
						if(tftpOccupied) {
							// tempTimes is incremented while the name is built, so pieces are
							// numbered .part0, .part1, and so on.
							partFilePath = file.getParent() + File.separator + partIndex + file.getName()
									+ ".part" + tempTimes++;
						}
						else {
							partFilePath = HiToolUtils.getInstallPath() + File.separator + partIndex
							+ file.getName() + ".part" + tempTimes++;
						}
						partfile = new File(partFilePath);
						// An already existing file is not an error here; FileOutputStream
						// truncates it anyway.
						boolean createNewFile = partfile.createNewFile();
						if (!createNewFile) {
							System.out.println("Failed to create file " + partfile.getName());
						}

						OutputStream outputtream = null;
						int partLength = 0;
						try {
							outputtream = new FileOutputStream(partfile);
							// 计算一次写(read)的长度
							int length = (int) Math.min(tempFileDivisionSize, buffer.length);
							// The inner loop stops when the piece is full, when result turns
							// false, or at end of file.
							while ((partLength < tempFileDivisionSize) && result
									&& (read = inputStream.read(buffer, 0, length)) > 0) {
								outputtream.write(buffer, 0, read);
								partLength += read;
								if ((tempFileDivisionSize - partLength) < buffer.length) {
									length = (int) (tempFileDivisionSize - partLength);
								} else {
									length = buffer.length;
								}
							}
						} finally {
							if (outputtream != null) {
								outputtream.close();
							}
						}
						// 压缩小文件
						File zipTempFile = GZipUtils.compress(uiMonitor,partfile, false, tftpOccupied);
						if (zipTempFile == null) {
							result = false;
							break;
						}
						TempFileInfo tempFileInfo = new TempFileInfo();
						tempFileInfo.setZipTempFile(zipTempFile);
						// The offset is the sum of the earlier piece lengths; with 96 MB pieces
						// the offsets are 0, 100663296, 201326592 and so on.
						tempFileInfo.setStartAddressOffset(startAddrOffset);
						tempFileInfo.setTempFileBurnNeedSize(partLength);
						tempFileInfo.setBurnState(false);
						partitionTempObj.getTempFileInfoList().add(tempFileInfo);
						if (!partitionTempObjList.contains(partitionTempObj)) {
							partitionTempObjList.add(partitionTempObj);
						}
						startAddrOffset += partLength;
						totalLength -= partLength;
					} finally {
						if (partfile != null && partfile.exists()) {
							FileUtils.deleteFile(partfile);
						}
					}
				}
			}

		} finally {
			// Records the real piece count even when the method leaves early or by exception.
			partitionTempObj.setTotalTempCount(partitionTempObj.getTempFileInfoList().size());
			if (inputStream != null) {
				inputStream.close();
			}
		}

		return result;
	}

	/**
	 * 切为sparse小文件
	 */
	protected boolean createSparseTempFile(IProgressMonitor uiMonitor, int partIndex, File file,
			boolean result, PartitionTempObj partitionTempObj, long ddrUsableSize, IFastbootProgressMonitor monitor)
			throws FileNotFoundException, IOException {
		// 读文件
		BufferedRandomAccessFile inFile = null;
		// 要写的out文件
		List<BufferedRandomAccessFile> bufferedRandomAccessFileList = new ArrayList<BufferedRandomAccessFile>();
		File tmpFile = null;

		int tempTimes = 0;
		try {
			// The input is addressed by seek, because a look-ahead read of the next chunk header
			// moves the file pointer.
			inFile = new BufferedRandomAccessFile(file, "r");

			// 构建存在文件路径名称
			tmpFile = createTempFile(partIndex, file, tempTimes);
			tempTimes++;

			// 已读出的文件长度
			long readLength = 0;

			// 文件头（28字节）
			byte[] sparseHeaderData = new byte[28];

			// 读文件头
			inFile.seek(0);
			int readHeadLen = inFile.read(sparseHeaderData);
			// A header shorter than 28 bytes ends the split with false before any output is
			// created.
			if (readHeadLen != sparseHeaderData.length) {
				return false;
			}
			readLength += 28;

			// 将头信息的字节数组转化为头数据对象
			SparseHeader sparseHeader = new SparseHeader();
			sparseHeader.fromBytes(sparseHeaderData);

			// These counters describe the piece currently being filled and are reset every time a
			// piece is sealed.
			int partBlk = 0;// dont contain Header
			int partSize = 0;// dont contain Header
			long partNeedSize = 0;
			// 块数
			int partChunkNum = 0;
			// Running offset, in expanded bytes, of the current piece within the partition.
			long offset = 0;

			// 只要文件存在 先把已经存在的删除掉
			boolean isDelete = FileUtils.deleteFile(tmpFile) ;
			if (!isDelete) {
				monitor.println(NLS.bind(Messages.FileDeleteFailed,tmpFile));
			}

			BufferedRandomAccessFile outFile = new BufferedRandomAccessFile(tmpFile, "rw");
			bufferedRandomAccessFileList.add(outFile);
			outFile.seek(0);
			// A placeholder header reserves the first 28 bytes; it is overwritten at seek(0) with
			// the real counts when the piece is sealed.
			outFile.write(SparseHeader.getEmpty());

			boolean needNewFile = false;

			long chunkLenCount = 0;
			for (int i = 0; i < sparseHeader.total_chunks; i++) {
				if (stopFlag)
				{
					clearTempFile();
					return false;
				}
				// After a piece is sealed, the next file is opened lazily at the start of the
				// following chunk.
				if (needNewFile) {
					chunkLenCount = 0;

					// 置状态
					needNewFile = false;

					tmpFile = createTempFile(partIndex, file, tempTimes);
					tempTimes++;

					outFile = new BufferedRandomAccessFile(tmpFile, "rw");
					bufferedRandomAccessFileList.add(outFile);
					outFile.seek(0);
					outFile.write(SparseHeader.getEmpty());
				}

				// 文件块头（12字节）
				inFile.seek(readLength);

				byte[] chunkHeaderData = new byte[12];
				int read = inFile.read(chunkHeaderData);
				if (read < 0) {
					System.out.println("Read Error");
				}
				readLength += 12;

				// 将块头信息的字节数组转化为块头数据对象
				SparseChunkHeader chunkHeader = new SparseChunkHeader();
				chunkHeader.fromBytes(chunkHeaderData);

				long chunkLen = 0;
				// 块类型为RAW
				if (-13631 == chunkHeader.chunk_type) {
					chunkLen = (long) chunkHeader.chunk_sz * sparseHeader.blk_sz;

					chunkLenCount += chunkLen;

					// 此时块超过ddrUsableSize，则需要拆块
					if (chunkLenCount > ddrUsableSize) {
						// Example: a 200 MB chunk with a 96 MB budget splits at 96 MB into 3 parts
						// with an 8 MB remainder, which gives parts of 96, 96 and 8 MB.
						int splitChunkDdrUsabelSize = (int) getTempFileSize(ddrUsableSize);
						int splitChunkCount = (int) ((chunkLen + splitChunkDdrUsabelSize - 1) / splitChunkDdrUsabelSize);
						int splitChunkSpace = (int) (chunkLen % splitChunkDdrUsabelSize);// 最后一块的余数长度
						// The count is zero only for a zero-length chunk, which the else branch
						// copies unchanged.
						if (splitChunkCount != 0) {
							for (int splitChunkIndex = 0; splitChunkIndex < splitChunkCount; splitChunkIndex++) {
								if (needNewFile) {
									chunkLenCount = 0;

									needNewFile = false;

									tmpFile = createTempFile(partIndex, file, tempTimes);
									tempTimes++;

									outFile = new BufferedRandomAccessFile(tmpFile, "rw");
									bufferedRandomAccessFileList.add(outFile);
									outFile.seek(0);
									outFile.write(SparseHeader.getEmpty());
								}
								// 文件块数据
								inFile.seek(readLength);

								int splteChunkLen = 0;
								if (splitChunkIndex == splitChunkCount - 1) {
									// A zero remainder means the chunk length is an exact
									// multiple, so the last part is full-sized.
									splteChunkLen = splitChunkSpace == 0 ? splitChunkDdrUsabelSize : splitChunkSpace;
								} else {
									splteChunkLen = splitChunkDdrUsabelSize;
								}

								// 已写入将被拆分的块头，splitChunkHeader.chunk_sz每次拆块重新计算，存的只是这部分的块大小
								SparseChunkHeader splitChunkHeader = new SparseChunkHeader();
								// Each part gets its own RAW header whose block count and total
								// size describe only this part's data plus the 12-byte header.
								splitChunkHeader.chunk_type = -13631;
								splitChunkHeader.reserved1 = chunkHeader.reserved1;
								splitChunkHeader.chunk_sz = splteChunkLen / sparseHeader.blk_sz;
								splitChunkHeader.total_sz = splteChunkLen
										+ 12;
								byte[] splitChunkHeaderData = splitChunkHeader.toBytes();

								outFile.write(splitChunkHeaderData);

								readLength = handleChunkData(inFile, outFile, readLength,
										splteChunkLen);

								partBlk += splitChunkHeader.chunk_sz;
								partSize += 12 + splteChunkLen;
								partNeedSize += splteChunkLen;
								partChunkNum++;

								// Every split part seals its own piece, so a chunk cut into three
								// parts yields three compressed files, and the chunk after it
								// starts a new piece.
								needNewFile = true;
								// 总块头存储的是每个文件头的信息
								SparseHeader partHeader = new SparseHeader();
								partHeader.magic = sparseHeader.magic;
								partHeader.major_version = sparseHeader.major_version;
								partHeader.minor_version = sparseHeader.minor_version;
								// Sealed headers use the fixed 28-byte file header and 12-byte
								// chunk header sizes and copy the source block size; the checksum
								// is left at zero.
								partHeader.file_hdr_sz = 28;
								partHeader.chunk_hdr_sz = 12;
								partHeader.blk_sz = sparseHeader.blk_sz;
								partHeader.total_blks = partBlk;
								partHeader.total_chunks = partChunkNum;
								partHeader.image_checksum = 0;
								outFile.seek(0);
								outFile.write(partHeader.toBytes());

								outFile.close();

								// 压缩写入的文件
								File zipTempFile = GZipUtils.compress(uiMonitor, tmpFile, false, tftpOccupied);
								if (zipTempFile == null) {
									result = false;
									return result;
								}

								TempFileInfo tempFileInfo = new TempFileInfo();
								tempFileInfo.setZipTempFile(zipTempFile);
								tempFileInfo.setTempFileBurnNeedSize(partNeedSize);
								tempFileInfo.setStartAddressOffset(offset);
								tempFileInfo.setBurnState(false);
								partitionTempObj.getTempFileInfoList().add(tempFileInfo);
								if (!partitionTempObjList.contains(partitionTempObj)) {
									partitionTempObjList.add(partitionTempObj);
								}
								// The offset advances by the expanded size this piece covers,
								// including any do-not-care gaps.
								offset += partNeedSize;

								partNeedSize = 0;

								partBlk = 0;
								partSize = 0;
								partChunkNum = 0;
								FileUtils.deleteFile(tmpFile);
							}
						} else {
							// A zero-length RAW chunk is copied as its original header with no
							// data.
							partBlk += chunkHeader.chunk_sz;
							partSize += 12 + chunkLen;
							partNeedSize += chunkLen;
							partChunkNum++;

							outFile.write(chunkHeaderData);

							readLength = handleChunkData(inFile, outFile, readLength, (int) chunkLen);
						}
					} else {
						// The chunk fits the budget, so its header is copied unchanged and its
						// data is streamed across in 5 MB slices.
						partBlk += chunkHeader.chunk_sz;
						partSize += 12 + chunkLen;
						partNeedSize += chunkLen;
						partChunkNum++;

						outFile.write(chunkHeaderData);

						readLength = handleChunkData(inFile, outFile, readLength, (int) chunkLen);

					}
				} else if (-13629 == chunkHeader.chunk_type) {
					// 块类型为DONT_CARE
					chunkLen = (long) chunkHeader.chunk_sz * sparseHeader.blk_sz;

					// DONT_CARE chunks carry no data: only the 12-byte header is written, but
					// partNeedSize still grows by the skipped length so later offsets stay
					// correct.
					partBlk += chunkHeader.chunk_sz;
					partSize += 12;
					partNeedSize += chunkLen;
					partChunkNum++;

					outFile.write(chunkHeaderData);
				} else if (-13630 == chunkHeader.chunk_type) {
					// 块类型为FILL
					chunkLen = (long) chunkHeader.chunk_sz * sparseHeader.blk_sz;

					// 文件块数据（4字节填充值）
					byte[] fill_val = new byte[4];
					// The 4-byte fill value sits directly after the chunk header, where the
					// pointer already is.
					int len = inFile.read(fill_val, 0, fill_val.length);
					if (len < 0)
					{
						System.out.println("Read Error.");
					}

					partBlk += chunkHeader.chunk_sz;
					// The full expanded length is added to partSize, so fill chunks count toward
					// the memory budget even though only 16 bytes are written.
					partSize += 12 + chunkLen;
					partNeedSize += chunkLen;
					partChunkNum++;

					outFile.write(chunkHeaderData);
					outFile.write(fill_val);
					readLength += 4;
				} else {
					// An unrecognised chunk type aborts the split: streams are closed, the partial
					// piece is deleted, a warning is shown on the UI thread, and false is
					// returned.
					System.out.println("sparse: unknow chunk type .\n");
					inFile.close();
					outFile.close();
					isDelete = FileUtils.deleteFile(tmpFile);
					if (!isDelete) {
						monitor.println(NLS.bind(Messages.FileDeleteFailed,tmpFile));
					}
					result = false;
					Display.getDefault().asyncExec(new Runnable() {
						@Override
						public void run() {
							MessageDialog.openWarning(Display
								.getDefault().getActiveShell(),Messages.FASTBOOT_WARNING_Title,
								Messages.ChunkTypeError);
						}
					});
					return result;
				}

				SparseChunkHeader nextChunkHeader = null;
				// The next chunk header is read ahead so a piece can be sealed before it would go
				// over the budget.
				if (i < sparseHeader.total_chunks - 1) {
					// 最后一个chunk无需提前拆分
					byte[] nextChunkHeaderData = new byte[12];
					// readLength is not advanced here, so the next iteration seeks back and reads
					// this header again.
					read = inFile.read(nextChunkHeaderData);
					if (read < 0) {
						System.out.println("Read Error");
					}
					nextChunkHeader = new SparseChunkHeader();
					nextChunkHeader.fromBytes(nextChunkHeaderData);
				}

				long measureValue = 0;

				if (null != nextChunkHeader) {
					if (-13631 == nextChunkHeader.chunk_type) {
						// Example: with 90 MB already in the piece, a 10 MB RAW chunk next and a
						// 96 MB budget, the measure is about 100 MB, which is above 96 MB, so the
						// piece is sealed now.
						measureValue = partSize + 12
								+ (long) nextChunkHeader.chunk_sz * sparseHeader.blk_sz;
					} else if (-13629 == nextChunkHeader.chunk_type) {
						measureValue = partSize + 12;
					} else if (-13630 == nextChunkHeader.chunk_type) {
						measureValue = partSize + 12
								+ (long) nextChunkHeader.chunk_sz * sparseHeader.blk_sz;
					} else {
						System.out.println("sparse: unknow chunk type .\n");
						inFile.close();
						outFile.close();
						isDelete = FileUtils.deleteFile(tmpFile);
						if (!isDelete) {
							monitor.println(NLS.bind(Messages.FileDeleteFailed,tmpFile));
						}
						result = false;
						Display.getDefault().asyncExec(new Runnable() {
							@Override
							public void run() {
							MessageDialog.openWarning(Display
								.getDefault().getActiveShell(),Messages.FASTBOOT_WARNING_Title,
								Messages.ChunkTypeError);
							}
							});
						return result;
					}
				}

				// The last chunk always seals the piece, because there is no next header.
				boolean isEnough = (measureValue > ddrUsableSize) || (nextChunkHeader == null);

				// The needNewFile check stops a piece that the split branch already sealed from
				// being sealed a second time.
				if (isEnough && (!needNewFile)) {
					// 置状态
					needNewFile = true;

					SparseHeader partHeader = new SparseHeader();
					partHeader.magic = sparseHeader.magic;
					partHeader.major_version = sparseHeader.major_version;
					partHeader.minor_version = sparseHeader.minor_version;
					partHeader.file_hdr_sz = 28;
					partHeader.chunk_hdr_sz = 12;
					partHeader.blk_sz = sparseHeader.blk_sz;
					partHeader.total_blks = partBlk;
					partHeader.total_chunks = partChunkNum;
					partHeader.image_checksum = 0;

					outFile.seek(0);
					// Writes the real header over the placeholder now that the piece's block and
					// chunk counts are final.
					outFile.write(partHeader.toBytes());

					outFile.close();

					// 压缩写入的文件
					if (!result) {
						isDelete = FileUtils.deleteFile(tmpFile) ;
						if (!isDelete) {
							monitor.println(NLS.bind(Messages.FileDeleteFailed,tmpFile));
						}
						return result;
					}

					File zipTempFile = GZipUtils.compress(uiMonitor,tmpFile, false, tftpOccupied);
					if (zipTempFile == null) {
						result = false;
						return result;
					}

					TempFileInfo tempFileInfo = new TempFileInfo();
					tempFileInfo.setZipTempFile(zipTempFile);
					tempFileInfo.setTempFileBurnNeedSize(partNeedSize);
					tempFileInfo.setStartAddressOffset(offset);
					tempFileInfo.setBurnState(false);
					partitionTempObj.getTempFileInfoList().add(tempFileInfo);
					if (!partitionTempObjList.contains(partitionTempObj)) {
						partitionTempObjList.add(partitionTempObj);
					}
					// The next piece starts where this one's expanded range ends.
					offset += partNeedSize;

					partNeedSize = 0;
					// 重置参数
					partBlk = 0;
					partSize = 0;
					partChunkNum = 0;
					// The uncompressed piece is no longer needed once its gzip file is recorded.
					isDelete = FileUtils.deleteFile(tmpFile);
					if (!isDelete) {
						monitor.println(NLS.bind(Messages.FileDeleteFailed,tmpFile));
					}
				}
			}
		} catch (IOException e) {
			// Only IOExceptions are caught and turned into false; any other exception propagates
			// to the caller.
			monitor.println("runMakeZipThread Compress file Abnormal, error information : "
							+  e.getMessage());
			result = false;
		} finally {
			// Runs on every exit path: it records the real piece count, closes all streams and
			// deletes the last temporary file.
			partitionTempObj.setTotalTempCount(partitionTempObj.getTempFileInfoList().size());
			closeStream(inFile, bufferedRandomAccessFileList);
			boolean isDelete = FileUtils.deleteFile(tmpFile) ;
			if (!isDelete) {
				monitor.println(NLS.bind(Messages.FileDeleteFailed,tmpFile));
			}
		}
		return result;
	}

	private void closeStream(BufferedRandomAccessFile inFile,
			List<BufferedRandomAccessFile> bufferedRandomAccessFileList) throws IOException {
		// Closes the input and every output file opened during the split, including those already
		// closed when their piece was sealed.
		if (inFile != null) {
			inFile.close();
		}
		for (int i = 0; i < bufferedRandomAccessFileList.size(); i++) {
			if (bufferedRandomAccessFileList.get(i) != null) {
				bufferedRandomAccessFileList.get(i).close();
			}
		}
	}
	
	/** 
	 * 获取chunk输入流，读chunk数据，写到临时文件
	 */
    private long handleChunkData(BufferedRandomAccessFile inFile,BufferedRandomAccessFile outFile,long readLength,int chunkLen) throws IOException {
		//拆分chunk到5M大小
		//避免一次读入整个chunk到内存
		int chunkDataSpaceCount = (chunkLen + SEPARATE_CHUNKLEN - 1) / SEPARATE_CHUNKLEN;
		// Copies chunkLen bytes in slices of at most 5 MB and returns the advanced read position;
		// for example, 12 MB gives (12 + 4) / 5 = 3 slices of 5, 5 and 2 MB. A short read returns
		// early, and that slice is not counted in the position.
		int chunkDataSpaceSpace = chunkLen % SEPARATE_CHUNKLEN;
		
		byte[] chunkData = new byte[SEPARATE_CHUNKLEN];
		// The count is zero only when chunkLen is zero, so this branch reads and writes nothing.
		if(chunkDataSpaceCount == 0)
		{
			int read = inFile.read(chunkData, 0, chunkLen);
			if(read != chunkLen)
			{
				return readLength;
			}
			readLength += (long)chunkLen;
			outFile.write(chunkData, 0, chunkLen);
		}
		else
		{
			for(int j = 0; j < chunkDataSpaceCount; ++j)
			{
				int len = 0;
				if(j == chunkDataSpaceCount - 1)
				{
					if(chunkDataSpaceSpace == 0)
					{
						len = SEPARATE_CHUNKLEN;
					}
					else
					{
						len = chunkDataSpaceSpace;
					}
				}
				else
				{
					len = SEPARATE_CHUNKLEN;
				}
				
				int	read = inFile.read(chunkData, 0, len);
				if(read != len)
				{
					return readLength;
				}
				readLength += (long)len;
				outFile.write(chunkData, 0, len);
			}
		}
		return readLength;
	}

	/**
	 * 构建存在文件路径名称
	 */
	protected File createTempFile(int partIndex, File file, int tempTimes) {
		// Builds a path but creates no file: next to the image as name.tmpN when TFTP is occupied,
		// otherwise under the install path with the partition index prefix, adding a separator
		// only if the path lacks one.
		File tmpFile;
		String hiToolPath =  null;
		// 临时文件名带序号，区分不同的临时文件
		if(tftpOccupied) {
			tmpFile = new File(file.getAbsolutePath() + ".tmp" + tempTimes);
		}
		else
		{
			hiToolPath = HiToolUtils.getInstallPath();
			if(hiToolPath.endsWith(File.separator))
			{
				tmpFile = new File(hiToolPath + partIndex + file.getName() + ".tmp" + tempTimes);
			}
			else
			{
				tmpFile = new File(hiToolPath + File.separator + partIndex + file.getName() + ".tmp" + tempTimes);
			}
		}
		return tmpFile;
	}

	/**
	 * Returns the live list that the splitting methods append to, not a copy.
	 */
	public ArrayList<PartitionTempObj> getPartitionTempObjList()
	{
		return partitionTempObjList;
	}

	public void setPartitionTempObjList(ArrayList<PartitionTempObj> partitionTempObjList)
	{
		// Replaces the list that clearTempFile and later appends work on.
		this.partitionTempObjList = partitionTempObjList;
	}
}
