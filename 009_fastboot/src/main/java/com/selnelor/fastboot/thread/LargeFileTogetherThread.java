/*
 * Cuts large partition image files into gzip-compressed pieces small enough to fit a given memory
 * size, and records each piece in a PartitionTempObj on a shared list. startMakeZipFile walks the
 * checked partitions. It skips files under 32 MiB and compresses files no larger than the division
 * size whole. Larger files are split: sparse ext3/f2fs images go chunk by chunk into
 * self-contained sparse files through createSparseTempFile, and other files are cut by byte count
 * through createTempFile. Each piece stores its compressed file, its start offset in the partition
 * and its expanded size, and is appended to the list as soon as it is ready. stop() and UI
 * cancellation are checked between partitions and between sparse chunks.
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

/**
 * Make zip file function class by fastboot mode.
 */
public class LargeFileTogetherThread {
    protected static final int SECTOR_SIZE = 512;

    /**
     * Shared result list: a partition's object is added when its first piece is ready, and later
     * pieces are appended to that same object, so a reader of this list can see a partition before
     * all of its pieces exist.
     */
    private ArrayList<PartitionTempObj> partitionTempObjList;

    /**
     * 32 MiB, used both as the smallest file size that gets packed at all and as the rounding unit
     * in getTempFileSize.
     */
    private static final int FILE_BLOCK_SIZE_32 = 32 * 1024 * 1024;

    /**
     * Size of the copy buffer and of each read/write step in handleChunkData (5 MiB).
     */
    private static final int SEPARATE_CHUNKLEN = 5 * 1024 * 1024;

    // to get log and time utility.
    private EmmcPartitionBurnerWorker emmcPartitionBurnerWorker;

    // TFTP file address has occupied sign.
    private boolean tftpOccupied;

    /**
     * Set by stop(). startMakeZipFile checks it before each partition and createSparseTempFile
     * checks it before each sparse chunk; startMakeZipFile clears it at entry.
     */
    private boolean stopFlag;

    /**
     * The worker supplies the burn context, which holds the TFTP flag, and the two time loggers
     * used while packing.
     */
    public LargeFileTogetherThread(EmmcPartitionBurnerWorker burnerWorker) {
        emmcPartitionBurnerWorker = burnerWorker;
        partitionTempObjList = new ArrayList<PartitionTempObj>();
        partitionTempObjList.clear();
    }

    /**
     * Only raises the flag; packing halts at the next partition or sparse chunk boundary, not in
     * the middle of a byte copy or a compression.
     */
    public void stop() {
        stopFlag = true;
    }

    /**
     * Start to condense partition file.
     *
     * @param uiMonitor
     * @param parts
     * @param tempFileDivisionSize
     * @param monitor
     * @throws IOException
     *             IOException
     */
    public void startMakeZipFile(IProgressMonitor uiMonitor,
            List<PartitionItem> parts, long tempFileDivisionSize,
            IFastbootProgressMonitor monitor) throws IOException,
            ReceiveTimeOutException {
        // Read once per call and kept in the field, because createTempFile(int, File, int) and the
        // sparse compress calls use this field, so this line must run before them.
        tftpOccupied = emmcPartitionBurnerWorker.getBurner().getBurnContext()
                .isTftpOccupied();
        TimeLogger zipAndPageTimeLogger = emmcPartitionBurnerWorker
                .getZipAndPageTimeLogger();
        // Cleared here so that a stop() from an earlier run does not abort this one at once.
        stopFlag = false;
        for (int i = 0; i < parts.size(); i++) {
            // A cancel or a stop before a partition deletes the compressed pieces of every
            // partition already on the list, then ends the loop.
            if (uiMonitor.isCanceled()) {
                clearTempFile();
                break;
            }

            if (stopFlag) {
                clearTempFile();
                break;
            }

            // One object per partition; it joins partitionTempObjList only once its first
            // compressed piece exists.
            PartitionTempObj partitionTempObj = new PartitionTempObj();

            // Obtain partition information for each line of fastboot file.
            PartitionItem partitionItem = parts.get(i);
            if (!partitionItem.isChecked()) {
                continue;
            }

            File file = partitionItem.getFile();
            if (file == null || !file.exists()) {
                continue;
            }

            long filePartSize = file.length();
            // Files under FILE_BLOCK_SIZE_32 are skipped entirely: they get no piece and are never
            // added to the list.
            if (filePartSize < FILE_BLOCK_SIZE_32) {
                continue;
            }

            FileSystem fileSystem = partitionItem.getFileSystem();

            String partitionName = partitionItem.getName();
            // A null name becomes an empty string so the loggers and the failure message still get
            // a string.
            if (partitionName == null) {
                partitionName = "";
            }

            // start time log.
            zipAndPageTimeLogger.logStart(partitionName, partitionItem
                    .getFile().length());

            // Ceiling division gives an estimate that the split helpers later overwrite with the
            // real count; for example a 200 MiB file with a 96 MiB division gives (200 + 96 - 1) /
            // 96 = 3.
            int totalTempCount = (int) ((filePartSize + tempFileDivisionSize - 1) / tempFileDivisionSize);
            partitionTempObj.setPartitionName(partitionName);
            partitionTempObj.setTotalTempCount(totalTempCount);

            boolean result = true;
            //if fs is ext3/f2fs and the file is sparse, handle it as sparse;or:not.
            boolean isSparse = (fileSystem == FileSystem.ext3 || fileSystem == FileSystem.f2fs)
                    && SparseFileAgent.isAndroidSparseFile(file);

            // Marks the partition as still being packed; it is cleared after the last piece, so a
            // consumer can tell whether more pieces may still be appended.
            partitionTempObj.setNeedWaitZip(true);
            // File exceeds the specified size.
            if (filePartSize > tempFileDivisionSize) {
                // Times only the splitting path; the whole-file path below is covered by
                // zipAndPageTimeLogger alone.
                emmcPartitionBurnerWorker.getSpellingSparseFileLogger()
                        .logStart(file.getName(), filePartSize);
                // Sparse images are split chunk by chunk, others by size.
                if (isSparse) {
                    result = createSparseTempFile(uiMonitor, i, file, result,
                            partitionTempObj, tempFileDivisionSize, monitor);
                } else {
                    result = createTempFile(uiMonitor, i, file,
                            tempFileDivisionSize, result, partitionTempObj,
                            monitor);
                }

                emmcPartitionBurnerWorker.getSpellingSparseFileLogger()
                        .logEnd();
                // Both helpers return false on a compression failure, on a stop, or, for sparse
                // input, on an unknown chunk type or an I/O error.
                if (!result) {
                    // One more than the pieces made, so a burning thread that already holds this
                    // partition never counts it as complete.
                    partitionTempObj.setTotalTempCount(partitionTempObj
                            .getTempFileInfoList().size() + 1);
                    for (TempFileInfo tempFileInfo : partitionTempObj
                            .getTempFileInfoList()) {
                        deleteTempFile(tempFileInfo.getZipTempFile());
                    }
                    partitionTempObjList.remove(partitionTempObj);
                    // Unless stopped or cancelled, the failure goes to runMakeZipThread, which
                    // sets zipFailed so the burning thread stops waiting for this partition.
                    if (stopFlag || uiMonitor.isCanceled()) {
                        return;
                    }
                    throw new IOException("Failed to pack partition " + partitionName);
                }
            } else {
                // File is not bigger than the specified size.
                // Add to file to a fastboot
                String partFilePath = null;
                // The whole file is first copied to a name prefixed with the partition index, e.g.
                // index 3 and "system.img" gives "3system.img". The copy goes next to the source
                // when TFTP is occupied and under the install path otherwise.
                if (tftpOccupied) {
                    partFilePath = new StringBuilder().append(file.getParent())
                            .append(File.separator).append(i)
                            .append(file.getName()).toString();
                } else {
                    partFilePath = new StringBuilder().append(
                            HiToolUtils.getInstallPath())
                            .append(File.separator).append(i)
                            .append(file.getName()).toString();
                }
                File partFile = new File(partFilePath);

                // When the copy fails, the disk-space warning goes to the console and to a dialog,
                // and the whole run returns. Later partitions are not packed, and this partition
                // keeps needWaitZip set to true.
                boolean copy = FileUtils.copy(uiMonitor, file, partFile);
                if (!copy) {
                    monitor.println(NLS.bind(
                            Messages.ERROR_INFO_DISK_SPACE_LOW, partFile));
                    // SWT dialogs must be opened on the UI thread, so the warning is queued with
                    // asyncExec instead of being shown from this worker thread.
                    Display.getDefault().asyncExec(new Runnable() {
                        @Override
                        public void run() {
                            MessageDialog
                                    .openWarning(
                                            Display.getDefault()
                                                    .getActiveShell(),
                                            Messages.FASTBOOT_WARNING_Title,
                                            NLS.bind(
                                                    Messages.ERROR_INFO_DISK_SPACE_LOW,
                                                    partFile));
                        }
                    });
                    return;
                }

                if (isSparse) {
                    RandomAccessFile inFile = null;
                    try {
                        inFile = new RandomAccessFile(file, "r");
                        // The sparse file header occupies the first 28 bytes; only its block size
                        // and block count are needed here.
                        byte[] sparseHeaderData = new byte[28];
                        inFile.seek(0);
                        int read = inFile.read(sparseHeaderData);
                        if (read < 0) {
                            System.out.println("Read Error");
                        }

                        SparseHeader sparseHeader = new SparseHeader();
                        sparseHeader.fromBytes(sparseHeaderData);

                        // The burn size is the expanded image size, not the file length. For
                        // example, blk_sz 4096 and total_blks 25600 give 104857600 bytes (100
                        // MiB).
                        long tempFileBurnNeedSize = sparseHeader.blk_sz
                                * sparseHeader.total_blks;
                        // The copy, not the source file, is compressed, so the compressed output
                        // takes the index-prefixed name.
                        File zipTempFile = GZipUtils.compress(uiMonitor,
                                partFile, false, tftpOccupied);
                        if (zipTempFile == null) {
                            // This return passes through the finally block, which closes inFile,
                            // and ends the whole run like the copy failure above.
                            return;
                        }
                        if (partFile != null && partFile.exists()) {
                            FileUtils.deleteFile(partFile);
                        }

                        TempFileInfo tempFileInfo = new TempFileInfo();
                        tempFileInfo.setZipTempFile(zipTempFile);
                        tempFileInfo.setTempFileBurnNeedSize(tempFileBurnNeedSize);
                        tempFileInfo.setStartAddressOffset(0);
                        tempFileInfo.setBurnState(false);

                        partitionTempObj.getTempFileInfoList().add(
                                tempFileInfo);

                        // The contains check keeps the partition from being listed twice when
                        // several pieces are added to it.
                        if (!partitionTempObjList.contains(partitionTempObj)) {
                            partitionTempObjList.add(partitionTempObj);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (inFile != null) {
                            inFile.close();
                        }
                    }
                } else {
                    File zipTempFile = GZipUtils.compress(uiMonitor, partFile,
                            false, tftpOccupied);
                    if (zipTempFile == null) {
                        return;
                    }

                    TempFileInfo tempFileInfo = new TempFileInfo();
                    tempFileInfo.setZipTempFile(zipTempFile);
                    // A non-sparse file is written as is, so its burn size is just its byte
                    // length, starting at partition offset 0.
                    tempFileInfo.setTempFileBurnNeedSize(file.length());
                    tempFileInfo.setStartAddressOffset(0);
                    tempFileInfo.setBurnState(false);

                    partitionTempObj.getTempFileInfoList().add(tempFileInfo);

                    if (!partitionTempObjList.contains(partitionTempObj)) {
                        partitionTempObjList.add(partitionTempObj);
                    }
                }

                // Delete temporary file.
                if (partFile != null && partFile.exists()) {
                    // The uncompressed copy is removed once compressed; a failed delete is only
                    // reported, not treated as an error.
                    boolean isDelete = FileUtils.deleteFile(partFile);
                    if (!isDelete) {
                        monitor.println(NLS.bind(Messages.FileDeleteFailed,
                                partFile));
                    }
                }
            }
            // Reached only after the partition's pieces were all produced, or after a caught error
            // in the small sparse path.
            partitionTempObj.setNeedWaitZip(false);

            // end time log.
            zipAndPageTimeLogger.logEnd();
        }

    }

    /**
     * Rounds down to a whole number of 32 MiB blocks, with at least one block. For example, 100
     * MiB gives 3 blocks (96 MiB), while 10 MiB gives 0 blocks, which is raised to 1 and so
     * returns 32 MiB.
     */
    public long getTempFileSize(long ddrFreeSize) {
        long blockNumber = ddrFreeSize / FILE_BLOCK_SIZE_32;
        if (blockNumber <= 0) {
            blockNumber = 1;
        }
        return blockNumber * FILE_BLOCK_SIZE_32;
    }

    /**
     * delete zip temp file that not used.
     */
    public void clearTempFile() {
        // Deletes only the compressed files on disk; the partition objects and their TempFileInfo
        // entries stay in the list.
        for (int i = 0; i < partitionTempObjList.size(); i++) {
            PartitionTempObj partitionTempObj = partitionTempObjList.get(i);
            List<TempFileInfo> tempFileInfoList = partitionTempObj
                    .getTempFileInfoList();
            for (int j = 0; j < tempFileInfoList.size(); j++) {
                TempFileInfo tempFileInfo = tempFileInfoList.get(j);
                if (tempFileInfo == null) {
                    continue;
                }

                File zipTempFile = tempFileInfo.getZipTempFile();
                if (zipTempFile.exists()) {
                    deleteTempFile(zipTempFile);
                }

            }
        }
    }

    /**
     * Delete temporary file in specific path.
     *
     * @param file
     */
    private void deleteTempFile(File file) {
        // Retries the delete about every millisecond for up to 5 seconds, so a file still briefly
        // held open elsewhere can be removed. A null file skips both the loop and the warning.
        long startTime = System.currentTimeMillis();
        long outTime = 5000;

        while ((file != null) && (!file.delete())) {
            if (System.currentTimeMillis() - startTime >= outTime) {
                break;
            }

            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // If the file is still present after the timeout, the only outcome is a warning on the
        // debug console; no exception is raised.
        if ((file != null) && (file.exists())) {
            FastbootConsoleFactory
                    .getDebugConsole()
                    .getWarningStream()
                    .println(
                            file.getName()
                                    + " failed to automatically deleted, please removed manually!");
        }
    }

    /**
     * Split a plain file into temporary parts and compress each part.
     * 
     * @param uiMonitor
     * @param i
     * @param file
     * @param tempFileDivisionSize
     * @param result
     * @param partitionTempObj
     * @param monitor
     * @return
     * @throws FileNotFoundException
     * @throws IOException
     */
    protected boolean createTempFile(IProgressMonitor uiMonitor, int i,
            File file, long tempFileDivisionSize, boolean result,
            PartitionTempObj partitionTempObj, IFastbootProgressMonitor monitor)
            throws FileNotFoundException, IOException {
        // tempTimes numbers the pieces ".part0", ".part1", and so on.
        FileInputStream inputStream = null;
        int tempTimes = 0;

        // The finally block replaces the estimated piece count with the number actually produced,
        // whether the loop ends normally, through return false or through an exception.
        try {
            // Check whether the file exists.
            if (file == null || !file.exists() || !file.isFile()) {
                // A missing or non-regular file returns the incoming result unchanged and yields
                // zero pieces.
                return result;
            }

            // Obtain input stream for file handling.
            inputStream = new FileInputStream(file);
            // The copy goes through a 2 MiB buffer, so one part takes several reads.
            byte[] buffer = new byte[2 * 1024 * 1024];

            long totalLength = file.length();
            long startAddrOffset = 0;

            // 如果还有剩下的没处理
            while (result && (totalLength > 0)) {
                // Obtain temporary file(s).
                int read = -1;
                int partLength = 0;
                File partfile = null;
                try {
                    // Unlike the sparse path, this re-reads the TFTP flag from the burn context
                    // for every part rather than using the field.
                    boolean tftpOccupied = emmcPartitionBurnerWorker
                            .getBurner().getBurnContext().isTftpOccupied();
                    // Create temporary file according to unused Tftp.
                    String partFilePath = null;
                    if (tftpOccupied) {
                        partFilePath = new StringBuilder()
                                .append(file.getParent())
                                .append(File.separator).append(i)
                                .append(file.getName()).append(".part")
                                .append(tempTimes++).toString();
                    } else {
                        partFilePath = new StringBuilder()
                                .append(HiToolUtils.getInstallPath())
                                .append(File.separator).append(i)
                                .append(file.getName()).append(".part")
                                .append(tempTimes++).toString();
                    }
                    partfile = new File(partFilePath);

                    // createNewFile returns false if the name already exists. That is only
                    // printed, because the FileOutputStream below overwrites the file anyway.
                    boolean createNewFile = partfile.createNewFile();
                    if (!createNewFile) {
                        System.out.println(new StringBuilder().append(
                                "Failed to create file ").append(
                                partfile.getName()));
                    }

                    OutputStream outputtream = null;
                    try {
                        outputtream = new FileOutputStream(partfile);
                        // Obtain from byte[] length.
                        int length = (int) Math.min(tempFileDivisionSize,
                                buffer.length);
                        // Read until the part is full or the input ends.
                        while ((partLength < tempFileDivisionSize) && result
                                && ((read = inputStream.read(buffer, 0, length)) > 0)) {
                            outputtream.write(buffer, 0, read);
                            partLength += read;
                            // Length of the next read.
                            if ((tempFileDivisionSize - partLength) < buffer.length) {
                                // The last read of a part is shortened so the part never exceeds
                                // the division size. For example, with a 5 MiB division and a 2
                                // MiB buffer, the requested reads are 2, 2 and 1 MiB.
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

                    // 压缩文件.
                    File zipTempFile = GZipUtils.compress(uiMonitor, partfile,
                            false, tftpOccupied);
                    // A failed compression aborts the whole file. The finally below still removes
                    // this raw part, and the caller deletes the pieces already compressed.
                    if (zipTempFile == null) {
                        return false;
                    }

                    TempFileInfo tempFileInfo = new TempFileInfo();
                    tempFileInfo.setZipTempFile(zipTempFile);
                    // The offset is the byte position in the partition where this part's data
                    // starts.
                    tempFileInfo.setStartAddressOffset(startAddrOffset);
                    tempFileInfo.setTempFileBurnNeedSize(partLength);
                    tempFileInfo.setBurnState(false);

                    partitionTempObj.getTempFileInfoList().add(tempFileInfo);
                    if (!partitionTempObjList.contains(partitionTempObj)) {
                        partitionTempObjList.add(partitionTempObj);
                    }
                } finally {
                    // The raw part is deleted even when compression or writing throws, so only
                    // compressed pieces remain on disk.
                    if ((partfile != null) && partfile.exists()) {
                        FileUtils.deleteFile(partfile);
                    }
                }

                // For example, a 200 MiB file with a 96 MiB division gives parts of 96, 96 and 8
                // MiB at offsets 0, 96 MiB and 192 MiB.
                startAddrOffset += partLength;
                totalLength -= partLength;

                if ((partfile != null) && partfile.exists()) {
                    FileUtils.deleteFile(partfile);
                }
            }
        } finally {
            // Set the total tempCount.
            partitionTempObj.setTotalTempCount(partitionTempObj
                    .getTempFileInfoList().size());

            if (inputStream != null) {
                inputStream.close();
            }
        }
        return result;
    }

    /**
     * Create temporary file for fastboot file of sparse type.
     *
     * @param uiMonitor
     *
     * @param i
     * @param file
     * @param result
     * @param partitionTempObj
     * @param ddrUsableSize
     *            free DDR size.
     * @return
     * @throws FileNotFoundException
     * @throws IOException
     */
    protected boolean createSparseTempFile(IProgressMonitor uiMonitor, int i,
            File file, boolean result, PartitionTempObj partitionTempObj,
            long ddrUsableSize, IFastbootProgressMonitor monitor)
            throws FileNotFoundException, IOException {
        // ddrUsableSize is the division size passed in by startMakeZipFile. Each temp file is a
        // complete sparse image: a placeholder header, the copied or split chunks, and then a
        // rewritten header with that piece's block and chunk counts.
        BufferedRandomAccessFile inFile = null;
        BufferedRandomAccessFile outFile = null;
        File tmpFile = null;
        int tempTimes = 0;

        try {
            inFile = new BufferedRandomAccessFile(file, "r");
            // The first piece uses suffix ".tmp0"; tempTimes then numbers the later pieces.
            tmpFile = createTempFile(i, file, tempTimes);
            tempTimes++;

            // Sparse file head for handling.
            long readLength = 0;
            byte[] sparseHeaderData = new byte[28];
            inFile.seek(0);
            int readHeadLen = inFile.read(sparseHeaderData);
            // Input shorter than a full 28-byte header yields false with no pieces; the finally
            // block still runs its cleanup.
            if (readHeadLen != sparseHeaderData.length) {
                return false;
            }
            // readLength is the absolute input position of the next chunk header, and each
            // iteration seeks to it.
            readLength += 28;

            SparseHeader sparseHeader = new SparseHeader();
            sparseHeader.fromBytes(sparseHeaderData);

            // Per-piece counters: partNeedSize is expanded bytes, partBlk is blocks, partSize is
            // bytes written after the header, and partChunkNum is the chunk count. offset is the
            // partition position where the current piece begins, and it is not reset.
            long partNeedSize = 0;
            int partBlk = 0;
            int partSize = 0;
            int partChunkNum = 0;
            long offset = 0;

            // Clear temporary files.
            boolean isDelete = FileUtils.deleteFile(tmpFile);
            if (!isDelete) {
                monitor.println(NLS.bind(Messages.FileDeleteFailed, tmpFile));
            }

            // A temporary file is created.
            outFile = new BufferedRandomAccessFile(tmpFile, "rw");
            outFile.seek(0);
            // Placeholder header at position 0 reserves the space; it is overwritten once the
            // piece's counts are known.
            outFile.write(SparseHeader.getEmpty());

            boolean needNewFile = false;

            // Start to condense the estimating
            // whether each fastboot will exceed the specified size.
            for (int j = 0; j < sparseHeader.total_chunks; j++) {

                // Stopping here deletes the compressed pieces of every listed partition, including
                // this one, and returns false; the caller then returns quietly because stopFlag is
                // set.
                if (stopFlag) {
                    clearTempFile();
                    return false;
                }
                // If exceeding the specified size, it is necessary to create a
                // new temporary file to store than the previous counts of data
                if (needNewFile) {
                    // Create a new temporary file.
                    tmpFile = createTempFile(i, file, tempTimes);
                    tempTimes++;
                    needNewFile = false;
                    // Each new piece starts with the same placeholder header as the first one.
                    outFile = new BufferedRandomAccessFile(tmpFile, "rw");
                    outFile.seek(0);
                    outFile.write(SparseHeader.getEmpty());
                }

                // Seeking back to readLength undoes the look-ahead read of the next chunk header
                // done at the end of the previous iteration.
                inFile.seek(readLength);
                byte[] chunkHeaderData = new byte[12];
                int read = inFile.read(chunkHeaderData);
                if (read < 0) {
                    System.out.println("Read Error");
                }
                readLength += 12;

                SparseChunkHeader chunkHeader = new SparseChunkHeader();
                chunkHeader.fromBytes(chunkHeaderData);
                int chunkLen = 0;

                // Chunk_raw.
                if (chunkHeader.chunk_type == -13631) {
                    // chunk_sz counts blocks, so the data length in bytes is chunk_sz * blk_sz;
                    // for example 25600 blocks of 4096 bytes is 100 MiB.
                    chunkLen = chunkHeader.chunk_sz * sparseHeader.blk_sz;

                    // If the chunk is bigger than the DDR usable size, split
                    // it into several raw chunks.
                    if (chunkLen > ddrUsableSize) {
                        // The split size is the division size rounded down to 32 MiB multiples.
                        // For example, a 100 MiB division gives 96 MiB, so a 200 MiB chunk needs
                        // (200 + 96 - 1) / 96 = 3 pieces with remainder 200 % 96 = 8 MiB.
                        int splitChunkDdrUsabelSize = (int) getTempFileSize(ddrUsableSize);

                        int splitChunkCount = (chunkLen
                                + splitChunkDdrUsabelSize - 1)
                                / splitChunkDdrUsabelSize;
                        int splitChunkSpace = chunkLen
                                % splitChunkDdrUsabelSize;

                        if (splitChunkCount != 0) {

                            // Each split piece is closed and compressed as its own sparse image
                            // before the next one starts.
                            for (int m = 0; m < splitChunkCount; m++) {
                                // The first piece has needNewFile false, so it is appended to the
                                // current temp file after any chunks already pending there; later
                                // pieces each open a fresh file.
                                if (needNewFile) {
                                    // Create a new temporary file.
                                    tmpFile = createTempFile(i, file, tempTimes);
                                    tempTimes++;
                                    needNewFile = false;
                                    outFile = new BufferedRandomAccessFile(
                                            tmpFile, "rw");
                                    outFile.seek(0);
                                    outFile.write(SparseHeader.getEmpty());
                                }
                                // Process data while processing sorts by the
                                // chunk.
                                inFile.seek(readLength);

                                int splteChunkLen = 0;

                                // The last piece takes the remainder, or a full split size when
                                // the chunk divides evenly; in the example above the pieces are
                                // 96, 96 and 8 MiB.
                                if (m == splitChunkCount - 1) {
                                    if (splitChunkSpace == 0) {
                                        splteChunkLen = splitChunkDdrUsabelSize;
                                    } else {
                                        splteChunkLen = splitChunkSpace;
                                    }
                                } else {
                                    splteChunkLen = splitChunkDdrUsabelSize;
                                }

                                // Compression according to chunk size, modified
                                // chunk_sz.
                                SparseChunkHeader splitChunkHeader = new SparseChunkHeader();
                                splitChunkHeader.chunk_type = -13631;
                                splitChunkHeader.reserved1 = chunkHeader.reserved1;
                                // The split size is a multiple of 32 MiB, so it divides evenly by
                                // a usual block size. total_sz includes the 12-byte chunk header.
                                splitChunkHeader.chunk_sz = splteChunkLen
                                        / sparseHeader.blk_sz;
                                splitChunkHeader.total_sz = splteChunkLen
                                        + 12;
                                byte[] splitChunkHeaderData = splitChunkHeader
                                        .toBytes();
                                outFile.write(splitChunkHeaderData);

                                // handle the chunk data.
                                readLength = handleChunkData(inFile, outFile,
                                        readLength, splteChunkLen);

                                partBlk += splitChunkHeader.chunk_sz;
                                partSize += 12 + splteChunkLen;
                                partNeedSize += splteChunkLen;
                                partChunkNum += 1;
                                // Setting needNewFile also stops the end-of-chunk check below from
                                // closing the same file a second time.
                                needNewFile = true;

                                // As with each verification, regenerate a new
                                // file head.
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
                                // The header is rewritten at position 0 with the counts for this
                                // piece only, so the piece can be burned on its own.
                                outFile.seek(0);
                                outFile.write(partHeader.toBytes());

                                outFile.close();

                                File zipTempFile = GZipUtils.compress(uiMonitor,
                                        tmpFile, false, tftpOccupied);
                                if (zipTempFile == null) {
                                    return false;
                                }
                                TempFileInfo tempFileInfo = new TempFileInfo();
                                tempFileInfo.setZipTempFile(zipTempFile);
                                tempFileInfo
                                        .setTempFileBurnNeedSize(partNeedSize);
                                tempFileInfo.setStartAddressOffset(offset);
                                tempFileInfo.setBurnState(false);

                                partitionTempObj.getTempFileInfoList().add(
                                        tempFileInfo);

                                if (!partitionTempObjList
                                        .contains(partitionTempObj)) {
                                    partitionTempObjList.add(partitionTempObj);
                                }
                                // The next piece starts where this one's expanded data ends; with
                                // 96 MiB pieces the offsets go 0, 96 MiB, 192 MiB.
                                offset += partNeedSize;
                                partNeedSize = 0;
                                partBlk = 0;
                                partSize = 0;
                                partChunkNum = 0;

                                // delete temp file.
                                FileUtils.deleteFile(tmpFile);
                            }
                        } else {
                            partBlk += chunkHeader.chunk_sz;
                            partSize += 12 + chunkLen;
                            partNeedSize += chunkLen;
                            partChunkNum += 1;
                            // Write to the temporary file chunk header data.
                            outFile.write(chunkHeaderData);
                            // handle the chunk data.
                            readLength = handleChunkData(inFile, outFile,
                                    readLength, chunkLen);
                        }

                    } else {
                        // If current chunk size is not bigger than the DDR
                        // usable size, just add on needed-compress file list.
                        partBlk += chunkHeader.chunk_sz;
                        // A raw chunk that fits is copied whole: its original 12-byte header, then
                        // its data via handleChunkData.
                        partSize += 12 + chunkLen;
                        partNeedSize += chunkLen;
                        partChunkNum += 1;
                        // Write to the temporary file chunk header data.
                        outFile.write(chunkHeaderData);
                        // handle the chunk data.
                        readLength = handleChunkData(inFile, outFile,
                                readLength, chunkLen);
                    }
                } else if (chunkHeader.chunk_type == -13629) {
                    // For this type only the header is copied and no payload is read. Its blocks
                    // still count in partBlk and partNeedSize, so offsets and burn sizes include
                    // the range it covers.
                    chunkLen = chunkHeader.chunk_sz * sparseHeader.blk_sz;
                    partBlk += chunkHeader.chunk_sz;
                    partSize += 12;
                    partNeedSize += chunkLen;
                    partChunkNum += 1;
                    // Write to the temporary file chunk header data.
                    outFile.write(chunkHeaderData);

                    // Chunk_fill.
                } else if (chunkHeader.chunk_type == -13630) {
                    // A 4-byte value follows this chunk's header; the code copies the header and
                    // those 4 bytes and adds 4 to readLength.
                    chunkLen = chunkHeader.chunk_sz * sparseHeader.blk_sz;
                    byte[] fill_val = new byte[4];
                    int len = inFile.read(fill_val, 0, fill_val.length);

                    if (len < 0) {
                        System.out.println("Read Error.");
                    }
                    partBlk += chunkHeader.chunk_sz;
                    partSize += 12 + chunkLen;
                    partNeedSize += chunkLen;
                    partChunkNum += 1;
                    // Write to the temporary file chunk header data.
                    outFile.write(chunkHeaderData);
                    outFile.write(fill_val);
                    readLength += 4;

                } else {
                    // An unknown chunk type aborts the whole file: the streams close, the current
                    // temp file is deleted, and a warning dialog is queued on the UI thread.
                    System.out.println("sparse: unknow chunk type .\n");
                    inFile.close();
                    outFile.close();
                    isDelete = FileUtils.deleteFile(tmpFile);
                    if (!isDelete) {
                        monitor.println(NLS.bind(Messages.FileDeleteFailed,
                                tmpFile));
                    }
                    result = false;
                    Display.getDefault().asyncExec(new Runnable() {
                        @Override
                        public void run() {
                            MessageDialog.openWarning(Display.getDefault()
                                    .getActiveShell(),
                                    Messages.FASTBOOT_WARNING_Title,
                                    Messages.ChunkTypeError);
                        }
                    });
                    return result;
                }

                // Obtain the next chunk.
                SparseChunkHeader nextChunkHeader = null;
                // Looks ahead at the next chunk header. The input pointer sits right after the
                // current chunk's data, and the seek at the top of the loop rewinds this read.
                if (j < sparseHeader.total_chunks - 1) {
                    byte[] nextChunkHeaderData = new byte[12];
                    read = inFile.read(nextChunkHeaderData);
                    if (read < 0) {
                        System.out.println("Read Error");
                    }

                    nextChunkHeader = new SparseChunkHeader();
                    nextChunkHeader.fromBytes(nextChunkHeaderData);

                }

                // Need to determine the criteria whether the next chunk size is
                // not greater than the threshold.
                long measureValue = 0;
                
                // measureValue estimates the piece size if the next chunk were added. For example,
                // with 40 MiB pending, a next raw chunk of 70 MiB and a 96 MiB division, 40 MiB +
                // 12 + 70 MiB exceeds 96 MiB, so the current piece is closed first.
                if (nextChunkHeader != null) {
                    if (nextChunkHeader.chunk_type == -13631) {
                        measureValue = partSize
                                + 12
                                + nextChunkHeader.chunk_sz
                                * sparseHeader.blk_sz;
                    } else if (nextChunkHeader.chunk_type == -13629) {
                        measureValue = partSize
                                + 12;
                    } else if (nextChunkHeader.chunk_type == -13630) {
                        measureValue = partSize
                                + 12
                                + nextChunkHeader.chunk_sz
                                * sparseHeader.blk_sz;
                    } else {
                        System.out.println("sparse: unknow chunk type .\n");
                        inFile.close();
                        outFile.close();
                        isDelete = FileUtils.deleteFile(tmpFile);
                        if (!isDelete) {
                            monitor.println(NLS.bind(Messages.FileDeleteFailed,
                                    tmpFile));
                        }
                        result = false;
                        Display.getDefault().asyncExec(new Runnable() {
                            @Override
                            public void run() {
                                MessageDialog.openWarning(Display.getDefault()
                                        .getActiveShell(),
                                        Messages.FASTBOOT_WARNING_Title,
                                        Messages.ChunkTypeError);
                            }
                        });
                        return result;
                    }
                }

                // If the measure is greater than the DDR usable size or this
                // is the last chunk, the temporary file is compressed.
                boolean isEnough = measureValue > ddrUsableSize
                        || nextChunkHeader == null;
                // A piece closes when the next chunk would overflow it or when this chunk is the
                // last one, but not right after a split, which already closed its pieces.
                if (isEnough && !needNewFile) {
                    needNewFile = true;

                    // As with each verification, regenerate a new file head.
                    SparseHeader partHeader = new SparseHeader();
                    // The header keeps the source magic, versions and block size, sets the header
                    // sizes to 28 and 12, and uses this piece's own block and chunk counts with a
                    // zero checksum.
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
                    outFile.write(partHeader.toBytes());

                    outFile.close();

                    if (!result) {
                        isDelete = FileUtils.deleteFile(tmpFile);
                        if (!isDelete) {
                            monitor.println(NLS.bind(Messages.FileDeleteFailed,
                                    tmpFile));
                        }
                        return result;
                    }

                    // Compression file.
                    File zipTempFile = GZipUtils.compress(uiMonitor, tmpFile,
                            false, tftpOccupied);
                    // A failed compression returns false at once. The finally block deletes the
                    // raw temp file, and the caller deletes the compressed pieces.
                    if (zipTempFile == null) {
                        return false;
                    }

                    // Add on temporary file list
                    TempFileInfo tempFileInfo = new TempFileInfo();
                    tempFileInfo.setZipTempFile(zipTempFile);
                    // The burn size is the expanded byte count of the chunks in this piece, not
                    // the size of the compressed file.
                    tempFileInfo.setTempFileBurnNeedSize(partNeedSize);
                    tempFileInfo.setStartAddressOffset(offset);
                    tempFileInfo.setBurnState(false);

                    partitionTempObj.getTempFileInfoList().add(tempFileInfo);
                    if (!partitionTempObjList.contains(partitionTempObj)) {
                        partitionTempObjList.add(partitionTempObj);
                    }

                    // Counters reset for the next piece, while offset carries on; for example, a
                    // piece holding 40 MiB of raw data plus a 20 MiB chunk of the header-only type
                    // spans 60 MiB, so the next piece starts at 60 MiB.
                    offset += partNeedSize;
                    partNeedSize = 0;
                    partBlk = 0;
                    partSize = 0;
                    partChunkNum = 0;

                    // Delete temporary file.
                    isDelete = FileUtils.deleteFile(tmpFile);
                    if (!isDelete) {
                        monitor.println(NLS.bind(Messages.FileDeleteFailed,
                                tmpFile));
                    }
                }
            }
        } catch (IOException e) {
            // I/O errors are reported to the console monitor and turned into a false result
            // instead of being rethrown.
            e.printStackTrace();
            monitor.println("runMakeZipThread Compress file Abnormal, error information : "
                    + e.getMessage());
            result = false;
        } finally {
            // Set the total temp count.
            partitionTempObj.setTotalTempCount(partitionTempObj
                    .getTempFileInfoList().size());

            if (inFile != null) {
                inFile.close();
            }
            if (outFile != null) {
                outFile.close();
            }

            // Removes the last uncompressed temp file on every exit path; when it was already
            // deleted, a delete-failed message may be printed.
            boolean isDelete = FileUtils.deleteFile(tmpFile);
            if (!isDelete) {
                monitor.println(NLS.bind(Messages.FileDeleteFailed, tmpFile));
            }
        }
        return result;
    }

    /**
     * 处理chunk数据的合并.
     * 
     * @param inFile
     * @param outFile
     * @param readLength
     * @param chunkLen
     * @return
     * @throws IOException
     */
    private long handleChunkData(BufferedRandomAccessFile inFile,
            BufferedRandomAccessFile outFile, long readLength, int chunkLen)
            throws IOException {
        // Copies chunkLen bytes in 5 MiB steps from the current input position. For example, 12
        // MiB needs (12 + 5 - 1) / 5 = 3 steps with remainder 2 MiB, so it reads 5, 5 and 2 MiB,
        // while 10 MiB reads 5 and 5.
        int chunkDataSpaceCount = (chunkLen + SEPARATE_CHUNKLEN - 1)
                / SEPARATE_CHUNKLEN;
        int chunkDataSpaceSpace = chunkLen % SEPARATE_CHUNKLEN;
        byte[] chunkData = new byte[SEPARATE_CHUNKLEN];
        if (chunkDataSpaceCount != 0) {

            for (int j = 0; j < chunkDataSpaceCount; j++) {
                int len = 0;
                if (j == (chunkDataSpaceCount - 1)) {
                    if (chunkDataSpaceSpace == 0) {
                        len = SEPARATE_CHUNKLEN;
                    } else {
                        len = chunkDataSpaceSpace;
                    }
                } else {
                    len = SEPARATE_CHUNKLEN;
                }
                int read = inFile.read(chunkData, 0, len);
                // On a short read the step is not written, and the position reached so far is
                // returned, so readLength stops at the last complete step.
                if (read != len) {
                    return readLength;
                }

                readLength += len;
                // Write to the temporary file chunk data.
                outFile.write(chunkData, 0, len);
            }
        } else {
            // Reached only when the step count is zero, as for a chunkLen of 0, which reads and
            // writes nothing.
            int read = inFile.read(chunkData, 0, chunkLen);
            if (read != chunkLen) {
                return readLength;
            }

            readLength += chunkLen;
            // Write to the temporary file chunk data.
            outFile.write(chunkData, 0, chunkLen);
        }

        return readLength;
    }

    /**
     * 创建临时文件.
     * 
     * @param i
     * @param file
     * @param tempTimes
     * @return
     */
    protected File createTempFile(int i, File file, int tempTimes) {
        // With TFTP occupied the temp file sits beside the source, as its full path plus ".tmp"
        // and the number. Otherwise it goes under the install path, named with the partition
        // index, e.g. "3system.img.tmp0".
        File tmpFile;
        if (tftpOccupied) {
            tmpFile = new File(new StringBuilder().append(file.getAbsolutePath())
                    .append(".tmp").append(tempTimes).toString());
        } else {
            String hiToolPath = HiToolUtils.getInstallPath();
            // Adds a separator only when the install path does not already end with one.
            if (hiToolPath.endsWith(File.separator)) {
                tmpFile = new File(new StringBuilder().append(hiToolPath)
                        .append(i).append(file.getName()).append(".tmp")
                        .append(tempTimes).toString());
            } else {
                tmpFile = new File(new StringBuilder().append(hiToolPath)
                        .append(File.separator).append(i)
                        .append(file.getName()).append(".tmp").append(tempTimes)
                        .toString());
            }
        }
        return tmpFile;
    }

    /**
     * Returns the live list itself, so a caller sees pieces as they are appended.
     */
    public ArrayList<PartitionTempObj> getPartitionTempObjList() {
        return partitionTempObjList;
    }

    /**
     * Replaces the list that all later packing appends to and that clearTempFile walks.
     */
    public void setPartitionTempObjList(
            ArrayList<PartitionTempObj> partitionTempObjList) {
        this.partitionTempObjList = partitionTempObjList;
    }

}
