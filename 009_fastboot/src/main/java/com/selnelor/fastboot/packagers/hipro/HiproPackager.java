/*
 * Builds a single USB download package from the checked partition images and writes it to one
 * output file. doPackage runs three steps in a fixed order, and the header written by
 * writeHeaderBytes depends on the header model that loadArguments builds. loadArguments works out
 * the header size and each image's file offset before anything is written. writeHeaderBytes
 * creates the file with the CRC-stamped header, and writeImageBytes then appends each image as an
 * 8-byte block header followed by the image data in 4 MiB parts. If any step fails or is
 * cancelled, doPackage deletes the partly written file.
 */
package com.selnelor.fastboot.packagers.hipro;

import com.selnelor.fastboot.Messages;
import com.selnelor.fastboot.model.FileSystem;
import com.selnelor.fastboot.model.FlashType;
import com.selnelor.fastboot.model.PartitionItem;
import com.selnelor.fastboot.model.define.IBurner;
import com.selnelor.fastboot.packagers.PackageData;
import com.selnelor.fastboot.utilitily.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.SubProgressMonitor;

public class HiproPackager {
	/**
	 * Images are copied in chunks of this many bytes, so one part buffer is at most 4 MiB.
	 */
	static int FILE_PART_SIZE = 4 * 1024 * 1024;
	public static final int EMMC_FILE_BLOCK_SIZE = 8192;
	/**
	 * Every step returns one of these codes, and doPackage passes the first code that is not
	 * success back to its caller.
	 */
	public static final int PACK_STATUS_SUCCESS = 0;
	public static final int PACK_STATUS_FAILED = 1;
	public static final int PACK_STATUS_USERCANCELED = -1;
	/**
	 * The source list of partitions; only the checked items that have a file become images in the
	 * package.
	 */
	List<PartitionItem> partitionItems;
	/**
	 * Built by loadArguments and read by both write steps, so loadArguments must run first.
	 */
	UsbHeader header;
	private IBurner burner;
	public HiproPackager(IBurner burner)
	{
		this.burner = burner;
	}
	
	public void setPartitionItems(List<PartitionItem> partitionItems) {
		this.partitionItems = partitionItems;
	}
	
	/**
	 * Builds the header model with one manufacturer record that holds an image map for each
	 * selected partition, then fixes the header length, each image offset and the total file
	 * length.
	 */
	protected int loadArguments(SubProgressMonitor monitor) 
	{
		header = new UsbHeader();
		header.magicNum = 0x4C4F4144;
		
		UsbManuInfo manuInfo = new UsbManuInfo();
		manuInfo.manuId = 3;
		manuInfo.hardVersion = 0x01;
		manuInfo.softVersion = 0x01010101;
		manuInfo.snStart = 0;
		manuInfo.snEnd = 0xFFFFFFFF;
		manuInfo.downloadType = DownloadType.BASIC;
		manuInfo.reserved = 0;
		
		ArrayList<UsbImageMap> imgList = new ArrayList<UsbImageMap>();
		for (int i = 0; i < partitionItems.size(); i++) {
			if (monitor.isCanceled()) {
				return PACK_STATUS_USERCANCELED;
			}
			PartitionItem partItem = partitionItems.get(i);
			if (partItem.isChecked() && partItem.getFile() != null)
			{
				UsbImageMap img = new UsbImageMap();
				img.fileName = partItem.getFile().getPath();
				img.fileLength = partItem.getFile().length();
				img.startAddress = partItem.getStart();
				// The end address is exclusive: it is the start plus the partition length, not the
				// image file length.
				img.endAddress = img.startAddress + partItem.getLength();
				img.flashType = partItem.getFlashType();
				img.flashIndex = 0;
				// yaffs images are flagged in the flash index
				if (partItem.getFileSystem() == FileSystem.yaffs) {
					img.flashIndex |= 0x10000;
				}
				imgList.add(img);
			}
		}
		
		manuInfo.setImageMaps(imgList);
		
		ArrayList<UsbManuInfo> manuList = new ArrayList<UsbManuInfo>();
		manuList.add(manuInfo);
		header.setManuInfos(manuList);
		
		// The fixed header fields take 18 bytes on 32-bit series (magic, CRC, header length,
		// 4-byte file length, 2-byte count) and 22 bytes otherwise, because the file length is 8
		// bytes there.
		int hLength = 0;
		if(PackageData.is32BitsSeries()){
			hLength = 18;
		}else{
			hLength = 22;
		}
		for (int i=0;i<header.getManuInfos().size();i++)
		{
			if (monitor.isCanceled()) {
				return PACK_STATUS_USERCANCELED;
			}
			hLength += header.getManuInfos().get(i).getLength(burner);
		}
		header.headerLength = hLength;

		// Images are laid out straight after the header, and each takes an 8-byte block header
		// plus its data. For example, on 32-bit with two images the header is 18 + 30 + 2*24 = 96,
		// so the first image is at offset 96. If that image is 1000 bytes, the second is at 96 + 8
		// + 1000 = 1104.
		long hOffset = header.headerLength;
		for (int i=0;i<header.getManuInfos().size();i++)
		{
			if (monitor.isCanceled()) {
				return PACK_STATUS_USERCANCELED;
			}
			for (int j=0;j<header.getManuInfos().get(i).getImageMaps().size();j++)
			{
				UsbImageMap img = header.getManuInfos().get(i).getImageMaps().get(j);
				img.offset = hOffset;
				hOffset += 8 + img.fileLength;
			}
		}
		// After the last image, hOffset is the total size the package file will reach.
		header.fileLength = hOffset;
		return PACK_STATUS_SUCCESS;
	}
	
	/**
	 * Serialises the header in the same field order and widths that loadArguments sized, so the
	 * buffer fills exactly headerLength bytes. It then opens the file without append, which
	 * replaces any existing file at the path.
	 */
	protected int writeHeaderBytes(SubProgressMonitor monitor, String filePath) throws IOException
	{
		
		PackageData packData = new PackageData(header.headerLength);
		packData.writeUint(header.magicNum);
		// A zero placeholder for the header CRC, which is filled in once every other field is
		// written.
		packData.writeUint(0L);
		packData.writeUint(header.headerLength);
		if(PackageData.is32BitsSeries()){
			packData.writeUint(header.fileLength);
		}else{
			packData.writeUlong(header.fileLength);
		}
		packData.writeUShort(header.getManuInfos().size());
		
		int workCount = 0;
		for (int i=0;i<header.getManuInfos().size();i++)
		{
			workCount += header.getManuInfos().get(i).getImageMaps().size();
		}
		monitor.beginTask(Messages.BurnComposite_Create_Usb_Package_Text, workCount);
		for (int i=0;i<header.getManuInfos().size();i++)
		{
			if (monitor.isCanceled()) {
				return PACK_STATUS_USERCANCELED;
			}
			UsbManuInfo manuInfo = header.getManuInfos().get(i);
			packData.writeUint(manuInfo.manuId);
			packData.writeUint(manuInfo.hardVersion);
			packData.writeUint(manuInfo.softVersion);
			packData.writeUint(manuInfo.snStart);
			packData.writeUint(manuInfo.snEnd);
			packData.writeUint(manuInfo.downloadType.getCode());
			packData.writeUint(manuInfo.reserved);
			// Each manufacturer record is seven 4-byte fields plus this 2-byte image count, which
			// makes the 30 bytes counted by UsbManuInfo.getLength.
			packData.writeUShort(manuInfo.getImageMaps().size());
			
			for (int j=0;j<manuInfo.getImageMaps().size();j++)
			{
				if (monitor.isCanceled()) {
					return PACK_STATUS_USERCANCELED;
				}
				UsbImageMap imageMap = manuInfo.getImageMaps().get(j);
				packData.writeUint(imageMap.fileLength);
				packData.writeUint(imageMap.offset);
				if(PackageData.is32BitsSeries()){
					packData.writeUint(imageMap.startAddress);
					packData.writeUint(imageMap.endAddress);
				}else{
					packData.writeUlong(imageMap.startAddress);
					packData.writeUlong(imageMap.endAddress);
				}
				
				// Flash types are encoded as 0 for spi, 1 for nand and 2 for any other type.
				if (imageMap.flashType == FlashType.spi) {
					packData.writeUint(0L);
				} else if(imageMap.flashType == FlashType.nand){
					packData.writeUint(1L);
				}else{
					packData.writeUint(2L);
				}
				packData.writeUint(imageMap.flashIndex);
				monitor.worked(1);
			}
		}
		
		// the header CRC goes into the field at offset 4
		header.headerCrc = CRC32A.calculate(packData.getData());
		// The CRC is taken over the whole buffer while offset 4 still holds zero, then written
		// into that field.
		packData.writeUint(header.headerCrc, 4);
		
		FileOutputStream fos = null;
		try {
			// The header starts the file; the images are appended after it.
			fos = new FileOutputStream(filePath);
			fos.write(packData.getData());
		} catch (IOException e) {
			e.printStackTrace();
			return PACK_STATUS_FAILED;
		}finally{
			if(fos!=null){
				fos.close();
			}
		}
		
		monitor.done();
		return PACK_STATUS_SUCCESS;
	}
	
	/**
	 * Appends every image in the same order that loadArguments assigned offsets, so each block
	 * lands at its recorded offset only if the file holds exactly the header when this starts.
	 */
	protected int writeImageBytes(SubProgressMonitor monitor, String filePath) throws IOException{
		int workCount = 0;
		for (int i=0;i<header.getManuInfos().size();i++)
		{
			workCount += header.getManuInfos().get(i).getImageMaps().size();
		}
		monitor.beginTask(Messages.BurnComposite_Create_Usb_Package_Text, workCount);
		for (int i=0;i<header.getManuInfos().size();i++)
		{
			if (monitor.isCanceled()) {
				return PACK_STATUS_USERCANCELED;
			}
			for (int j=0;j<header.getManuInfos().get(i).getImageMaps().size();j++)
			{
				if (monitor.isCanceled()) {
					return PACK_STATUS_USERCANCELED;
				}
				UsbImageMap imageMap = header.getManuInfos().get(i).getImageMaps().get(j);
				int partCount = 0;
				// This is a ceiling division. A 10 MiB image gives 2 full parts plus a remainder,
				// so partCount is 3, and an empty image gives 0 parts.
				if (imageMap.fileLength % FILE_PART_SIZE == 0)
					partCount = (int)(imageMap.fileLength / FILE_PART_SIZE);
				else
					partCount = (int)(imageMap.fileLength / FILE_PART_SIZE) + 1;
				CRC32A crc = new CRC32A();
				crc.start();

				
				File file = new File(filePath);
				// The file length before this image's block header is written, so the CRC
				// placeholder for this image sits at fileSize + 4.
				long fileSize = file.length();

				// image block header: length followed by a CRC placeholder
				PackageData pd = new PackageData(8);
				pd.writeUint(imageMap.fileLength);
				pd.writeUint(0L);
				
				FileOutputStream headerStream = null;
				try {
					headerStream = new FileOutputStream(filePath,true);
					headerStream.write(pd.getData());
				} catch (IOException e) {
					e.printStackTrace();
					return PACK_STATUS_FAILED;
				}finally{
					if(headerStream!=null){
						headerStream.close();
					}
				}
				
				// Each part is appended and fed into the running CRC, so the CRC covers only the
				// image data and not its block header.
				int result = this.readAndWriteParts(monitor, filePath, imageMap, partCount, crc);
				if(result!=PACK_STATUS_SUCCESS)
					return result;
				
				// The CRC can only be known after every part is read, so it is patched into the
				// placeholder afterwards.
				this.writeCrc(crc, file,fileSize);

				monitor.worked(1);
			}
		}
		monitor.done();
		return PACK_STATUS_SUCCESS;
	}

	/**
	 * Overwrites the 4-byte CRC placeholder in place, leaving the image data that follows it
	 * unchanged.
	 */
	private void writeCrc(CRC32A crc, File file,long fileSize) throws FileNotFoundException, IOException {
		RandomAccessFile raf = null;
		try{
			raf = new RandomAccessFile(file,"rw");
			raf.seek(fileSize + 4);
			int crcValue = crc.getValue();
			PackageData pd = new PackageData(4);
			pd.writeUint(crcValue);
			raf.write(pd.getData());
		}catch(IOException ex){
			ex.printStackTrace();
			throw ex;
		}finally{
			if(raf!=null){
				raf.close();
			}
		}
	}

	/**
	 * Copies the image part by part, reopening the source and the output for each part, and
	 * appends each chunk in order.
	 */
	private int readAndWriteParts(SubProgressMonitor monitor, String filePath,UsbImageMap imageMap,
			int partCount, CRC32A crc) {
		for (int k=0;k<partCount;k++)
		{
			if (monitor.isCanceled()) {
				return PACK_STATUS_USERCANCELED;
			}
			// Every part is full size except the last, which takes the remainder: a 10 MiB image
			// has a last part of 10 - 2*4 = 2 MiB.
			int partSize = (k==partCount-1) ? (int)(imageMap.fileLength - ((long)FILE_PART_SIZE)*(partCount-1)) : FILE_PART_SIZE; 
			RandomAccessFile reader = null;
			FileOutputStream fos = null;
			try {
				reader = new RandomAccessFile(imageMap.fileName, "r");
				reader.seek(((long)FILE_PART_SIZE)*k);
				byte[] b = new byte[partSize];
				int read = reader.read(b);
				if (read < 0)
				{
					System.out.println("Read Error.");
				}
				// The whole buffer goes into the CRC and the output, so the part size sets how
				// many bytes are written.
				crc.update(b);
				fos = new FileOutputStream(filePath,true);
				fos.write(b);
			} catch (IOException e) {
				e.printStackTrace();
				return PACK_STATUS_FAILED;
			}finally{
				try {
					if(reader!=null){
						reader.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					if(fos!=null){
						fos.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return PACK_STATUS_SUCCESS;
	}

	/**
	 * The entry point: runs the three steps and returns the status code of the first step that
	 * does not succeed.
	 */
	public int doPackage(SubProgressMonitor monitor,String outputPath) {
		// Out of the 10 units, the header step gets 3 and the image step gets 6.
		monitor.beginTask(Messages.BurnComposite_Create_Usb_Package_Text, 10);
		File file = new File(outputPath);
		int argResult = this.loadArguments(monitor);
		if(argResult!=PACK_STATUS_SUCCESS){
			if (file.exists()) {
				FileUtils.deleteFile(file);
			}
			monitor.done();
			return argResult;
		}
		try {
			
			int writeHeaderResult = this.writeHeaderBytes(new SubProgressMonitor(monitor,3,SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK), outputPath);
			if(writeHeaderResult!=PACK_STATUS_SUCCESS)
			{
				if (file.exists()) {
					FileUtils.deleteFile(file);
				}
				monitor.done();
				return writeHeaderResult;
			}
			int writeImageResult = this.writeImageBytes(new SubProgressMonitor(monitor,6,SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK), outputPath);
			if(writeImageResult!=PACK_STATUS_SUCCESS)
			{
				if (file.exists()) {
					FileUtils.deleteFile(file);
				}
				monitor.done();
				return writeImageResult;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return PACK_STATUS_FAILED;
		}
		monitor.done();
		return PACK_STATUS_SUCCESS;
	}

}
