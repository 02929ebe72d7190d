/*
 * Builds a USB download package file from the checked partition items. loadArguments must run
 * first: it fills the shared header with one manufacturer record, an image map for each checked
 * item that has a file, the header length and each image's offset in the output. writeHeaderBytes
 * then overwrites the output with the header and its CRC, and writeImageBytes appends each image
 * as a length word, a CRC word and the file data in 4 MiB parts. doPackage runs the three in that
 * order, deletes the output when a step returns failure or cancel, and reports progress through a
 * SubMonitor.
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

import org.eclipse.core.runtime.SubMonitor;

public class HiproPackager
{
    // Pack result status
    /**
     * Package completed successfully.
     */
    public static final int PACK_STATUS_SUCCESS = 0;
    /**
     * Package completed failed.
     */
    public static final int PACK_STATUS_FAILED = 1;
    /**
     * User cancelled the package operation.
     */
    public static final int PACK_STATUS_USERCANCELED = -1;
    
    public static final int EMMC_FILE_BLOCK_SIZE = 8 * 1024;
    /**
     * Shared state built by loadArguments and read by both write methods, which assume it is
     * already set.
     */
    UsbHeader header;
    private IBurner burner;
    /**
     * Must be set before doPackage, since loadArguments walks this list.
     */
    List<PartitionItem> partitionItems;
    
    public HiproPackager(IBurner burner) {
        this.burner = burner;
    }
    
    public void setPartitionItems(List<PartitionItem> partitionItems) {
        this.partitionItems = partitionItems;
    }
    
    protected int loadArguments(SubMonitor monitor)
    {
        header = new UsbHeader();
        header.magicNum = 0x4C4F4144;
        
        UsbManuInfo manuInfo = new UsbManuInfo();
        manuInfo.manuId = 3;
        manuInfo.hardVersion = 0x01;
        manuInfo.softVersion = 0x1010101;
        manuInfo.snStart = 0;
        manuInfo.snEnd = 0xffffffff;
        manuInfo.downloadType = DownloadType.BASIC;
        manuInfo.reserved = 0;
        
        List<UsbImageMap> imgList = new ArrayList<UsbImageMap>();
        for (int i = 0; i < partitionItems.size(); ++i)
        {
            if (monitor.isCanceled())
            {
                return PACK_STATUS_USERCANCELED;
            }
            
            PartitionItem partItem = partitionItems.get(i);
            // Unchecked items and items without a file are skipped, so an empty or all-unchecked
            // list gives a manufacturer record with no image maps.
            if (partItem.isChecked() && partItem.getFile() != null)
            {
                UsbImageMap img = new UsbImageMap();
                img.fileName = partItem.getFile().getPath();
                img.fileLength = partItem.getFile().length();
                img.startAddress = partItem.getStart();
                // The end address is start plus the partition length, not the file length.
                img.endAddress = img.startAddress + partItem.getLength();
                img.flashType = partItem.getFlashType();
                img.flashIndex = 0;
                if (partItem.getFileSystem() == FileSystem.yaffs) {
                    // Yaffs images set bit 16 of flashIndex; every other file system leaves it 0.
                    img.flashIndex |= 0x10000;
                }
                imgList.add(img);
            }
        }
        manuInfo.setImageMaps(imgList);
        
        List<UsbManuInfo> manuList = new ArrayList<UsbManuInfo>();
        manuList.add(manuInfo);
        header.setManuInfos(manuList);
        
        int hLength = 0; // Sizeof(header)
        // Fixed part of the header: magic, a zero word, header length and manufacturer count
        // (4+4+4+2) plus the file length, which is 4 bytes on 32-bit series (18 total) or 8 bytes
        // otherwise (22 total).
        if (PackageData.is32BitsSeries())
            hLength = 18;
        else
            hLength = 22;
        for (int i=0; i<header.getManuInfos().size(); ++i)
        {
            if (monitor.isCanceled())
            {
                return PACK_STATUS_USERCANCELED;
            }
            // Each manufacturer record's size depends on the burner, so the header length is only
            // known after this loop.
            hLength += header.getManuInfos().get(i).getLength(burner);
        }
        header.headerLength = hLength;
        
        // Images start right after the header and each takes 8 prefix bytes plus its data; with a
        // 100-byte header and images of 1000 and 500 bytes the offsets are 100 and 1108, and
        // fileLength ends at 1616.
        long hOffset = header.headerLength;
        for (int i=0; i<header.getManuInfos().size(); ++i)
        {
            if (monitor.isCanceled())
            {
                return PACK_STATUS_USERCANCELED;
            }
            
            for( int j=0; j < header.getManuInfos().get(i).getImageMaps().size(); ++j) {
                UsbImageMap img = header.getManuInfos().get(i).getImageMaps().get(j);
                img.offset = hOffset;
                hOffset += 8 + img.fileLength;  // length + CRC fields before the image data
            }
        }
        
        header.fileLength = hOffset;
        
        return PACK_STATUS_SUCCESS;
    }
    
    /**
     * Images are copied in pieces of this size (4 MiB) so a whole image never has to sit in memory
     * at once.
     */
    static int FILE_PART_SIZE = 4 * 1024 * 1024;
    protected int writeHeaderBytes(SubMonitor subMonitor,
    		String filePath) throws IOException
    {
        // Sized to the headerLength computed by loadArguments; the writes below have to add up to
        // that length.
        PackageData packData = new PackageData(header.headerLength);
        
        packData.writeUint(header.magicNum);
        // Placeholder for the header CRC, replaced below once the CRC over the rest of the header
        // is known.
        packData.writeUint(0);
        packData.writeUint(header.headerLength);
        if (PackageData.is32BitsSeries())
            packData.writeUint(header.fileLength);
        else
            packData.writeUlong(header.fileLength);
        packData.writeUShort(header.getManuInfos().size());

        // One unit of work per image map, advanced once for each map written.
        int workCount = 0;
        for( int i = 0; i < header.getManuInfos().size(); ++i)
        {
        	workCount += header.getManuInfos().get(i).getImageMaps().size();
        }
        subMonitor.beginTask(Messages.BurnComposite_Create_Usb_Package_Text, workCount);
        
        for (int i=0; i<header.getManuInfos().size(); ++i)
        {
            if (subMonitor.isCanceled())
            {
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
            packData.writeUShort(manuInfo.getImageMaps().size());
            for( int j=0; j < manuInfo.getImageMaps().size(); ++j) {
                if (subMonitor.isCanceled())
                {
                	return PACK_STATUS_USERCANCELED;
                }
                
                UsbImageMap imageMap = manuInfo.getImageMaps().get(j);
                packData.writeUint(imageMap.fileLength);
                packData.writeUint(imageMap.offset);
                if (PackageData.is32BitsSeries())
                {
                    packData.writeUint(imageMap.startAddress);
                    packData.writeUint(imageMap.endAddress);
                }
                else
                {
                    packData.writeUlong(imageMap.startAddress);
                    packData.writeUlong(imageMap.endAddress);
                }

                // Flash type is stored as a code: 0 for SPI, 1 for NAND, 2 for any other type.
                if (imageMap.flashType == FlashType.spi) {
                    packData.writeUint(0);
                }
                else if (imageMap.flashType == FlashType.nand) {
                    packData.writeUint(1);
                }
                else {
                    packData.writeUint(2);
                }

                packData.writeUint(imageMap.flashIndex);
                subMonitor.worked(1);
            }
        }
        // The CRC is taken while the second word still holds 0, and the next call passes 4, the
        // byte position of that word.
        header.headerCrc = CRC32A.calculate(packData.getData());
        packData.writeUint(header.headerCrc, 4);
        
        FileOutputStream fos = null;
        try
        {
        	// Opened in overwrite mode, so anything the file already holds is replaced by the
        	// header.
        	fos = new FileOutputStream(filePath, false);
        	fos.write(packData.getData());
        }
        catch(IOException e)
        {
        	// An open or write failure becomes a status code, but a failure in close inside
        	// finally still propagates as IOException.
        	return PACK_STATUS_FAILED;
        }
        finally
        {
        	if(fos != null)
        	{
        		fos.close();
        	}
        }

        subMonitor.done();
        return PACK_STATUS_SUCCESS;
    }
    
    /**
     * Appends each image to the file written by writeHeaderBytes, in the same order the header
     * lists them, so the data lands at the offsets loadArguments computed.
     */
    protected int writeImageBytes(SubMonitor subMonitor,
    		String filePath)
    throws IOException
    {
        int workCount = 0;
        for( int i = 0; i < header.getManuInfos().size(); ++i)
        {
        	workCount += header.getManuInfos().get(i).getImageMaps().size();
        }
        subMonitor.beginTask(Messages.BurnComposite_Create_Usb_Package_Text, workCount);
        
        for (int i=0; i<header.getManuInfos().size(); ++i)
        {
            if (subMonitor.isCanceled())
            {
                return PACK_STATUS_USERCANCELED;
            }
            
            for( int j = 0; j < header.getManuInfos().get(i).getImageMaps().size(); ++j) {
                if (subMonitor.isCanceled())
                {
                    return PACK_STATUS_USERCANCELED;
                }
                
                UsbImageMap imageMap = header.getManuInfos().get(i).getImageMaps().get(j);
                int partCount = 0;   // count of file part
                // Ceiling division: a 10 MiB image (10485760 bytes) gives 2 full 4 MiB parts plus
                // one, so 3 parts; an empty file gives 0 parts and only its 8-byte prefix is
                // written.
                if( imageMap.fileLength % FILE_PART_SIZE == 0 )
                {
                	partCount = (int) (imageMap.fileLength / FILE_PART_SIZE);
                }
                else
                {
                	partCount = (int) (imageMap.fileLength / FILE_PART_SIZE) + 1;
                }
               
                CRC32A crc = new CRC32A();
                crc.start();
                File file = new File(filePath);
                // Output size before this image's prefix is appended; writeCrc uses it to find the
                // CRC slot.
                long fileSize = file.length();
                PackageData pd = new PackageData(8); // fileLength(uint 4bytes) + CRC(long 4bytes)
                pd.writeUint(imageMap.fileLength); 
                // CRC placeholder, overwritten by writeCrc after all parts have been hashed.
                pd.writeUint(0);
                
                FileOutputStream fos0 = null;
                try
                {
                	fos0 = new FileOutputStream(filePath, true);
                	fos0.write(pd.getData());
                }
                catch(IOException e)
                {
                	return PACK_STATUS_FAILED;
                }
                finally
                {
                	if(fos0 != null)
                	{
                		fos0.close();
                	}	
                }
                
                int result = readAndWriteParts(subMonitor, filePath, imageMap,
						partCount, crc);
                if( result != PACK_STATUS_SUCCESS )
                {
                	return result;
                }
                // Runs only after every part is appended, since the CRC covers the whole image
                // data.
                writeCrc(crc, file, fileSize);
                subMonitor.worked(1);
            }
        }
        subMonitor.done();

        return PACK_STATUS_SUCCESS;
    }

	/**
	 * Overwrites the 4-byte CRC placeholder in place; fileSize + 4 skips the length word of the
	 * prefix that began at fileSize.
	 */
	private void writeCrc(CRC32A crc, File file, long fileSize)
			throws FileNotFoundException, IOException {
		RandomAccessFile raf = null;
		try
		{
			raf = new RandomAccessFile(file,"rw");
			raf.seek(fileSize+4); // 绝对值移动
			int crcValue = crc.getValue();
			PackageData pd = new PackageData(4);
			pd.writeUint(crcValue);
			raf.write(pd.getData());
		}
		catch(IOException e)
		{
			throw e;
			
		}finally
		{
			if( raf != null)
			{
				raf.close();
			}
		}
	}

	/**
	 * Copies the image into the output part by part, feeding each part to crc in the order it is
	 * written so the CRC matches the appended bytes.
	 */
	private int readAndWriteParts(SubMonitor subMonitor, String filePath,
			UsbImageMap imageMap, int partCount, CRC32A crc) {
		// read and write file part circularly
		for( int k = 0; k < partCount ; ++k )
		{
			if (subMonitor.isCanceled())
			{
				return PACK_STATUS_USERCANCELED;
			}
			
			int partSize = 0;
			// For the 10 MiB image with 3 parts, the last part is 10485760 − 2 × 4194304 = 2097152
			// bytes; the long cast keeps the product from overflowing int for large part counts.
			if( k == partCount - 1 )
			{
				// last part file will be shorter than part size
				partSize = (int) (imageMap.fileLength - (long) FILE_PART_SIZE * (partCount-1));
			}
			else
			{
				partSize = FILE_PART_SIZE; 
			}
			
			RandomAccessFile iraf = null;
			FileOutputStream fos = null;
			try
			{
				// Both files are reopened for each part, the output in append mode, so parts land
				// one after another at the end.
				iraf = new RandomAccessFile(imageMap.fileName,"r");
				iraf.seek((long) FILE_PART_SIZE * k);
				byte b[] = new byte[partSize];
				int read = iraf.read(b);
				if( read < 0 )
				{
					System.out.println("Read Error.");
				}
				crc.update(b);
				fos = new FileOutputStream(filePath,true);
				fos.write(b);
			}
			catch(IOException e)
			{
				// Any I/O error stops the copy, and the nonzero status makes doPackage delete the
				// partly written output.
				return PACK_STATUS_FAILED;
			}
			finally
			{
				try
				{
					if( iraf != null )
					{
						iraf.close();
					}
				}catch(IOException e)
				{
				}
				try
				{
					if( fos != null )
					{
						fos.close();
					}
				}catch(IOException e)
				{
				}
			}
		}
		return PACK_STATUS_SUCCESS;
	}
    
    public int doPackage(SubMonitor subMonitor, String outputPath)
    {
        // Ten units overall: 3 go to the header step and 6 to the image step through
        // SubMonitor.convert.
        subMonitor.beginTask(Messages.BurnComposite_Create_Usb_Package_Text, 10);
        File file = new File(outputPath);
        
        int argResult = loadArguments(subMonitor);
        // Any non-success status, including cancel, deletes whatever output file already exists.
        if (argResult != 0)
        {
            if (file.exists())
            {
                FileUtils.deleteFile(file);
            }
            subMonitor.done();
            return argResult;
        }
        
        try
        {
        	int writeHeaderResult = writeHeaderBytes(SubMonitor.convert(
					subMonitor, "", 3), outputPath);
            if (writeHeaderResult != 0)
            {
                if (file.exists())
                {
                    FileUtils.deleteFile(file);
                }
                subMonitor.done();
                return writeHeaderResult;
            }
            
            int writeImageResult = writeImageBytes(SubMonitor.convert(
					subMonitor, "", 6), outputPath);
            if (writeImageResult != 0)
            {
                if (file.exists())
                {
                    FileUtils.deleteFile(file);
                }
                subMonitor.done();
                return writeImageResult;
            }

        }
        catch(IOException e){
            // An IOException from the write steps returns failure without deleting the output file
            // or calling done.
            return PACK_STATUS_FAILED;
        }
        
        subMonitor.done();
        
        return PACK_STATUS_SUCCESS;
    }
}
