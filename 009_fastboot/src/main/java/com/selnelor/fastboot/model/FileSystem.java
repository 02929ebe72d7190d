/*
 * A closed set of file-system kinds made as fixed singleton instances, so they compare by identity
 * like enum constants and each carries a display name. The burner class decides which kinds are
 * offered: getItems returns display names and getFileSystems returns instances. valueOf maps a
 * name back to an instance. isYaffsFile checks both a file's header and whether the current device
 * allows yaffs.
 */
package com.selnelor.fastboot.model;

import com.selnelor.fastboot.model.define.IBurner;
import com.selnelor.fastboot.model.devices.IDeviceSetting;
import com.selnelor.fastboot.model.devices.IFileSystemSetting;
import com.selnelor.fastboot.model.devices.burners.CommonBurner;
import com.selnelor.fastboot.model.devices.burners.EmmcBurner;
import com.selnelor.fastboot.model.devices.burners.PartitionBurner;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class FileSystem {
	public static final FileSystem none = new FileSystem("none");
	public static final FileSystem yaffs = new FileSystem("yaffs");
	public static final FileSystem ext3 = new FileSystem("ext3/4");
	public static final FileSystem squashFs = new FileSystem("squashfs");
	public static final FileSystem ubiFs = new FileSystem("ubifs");
	public static final FileSystem f2fs = new FileSystem("f2fs");
	
	
	/**
	 * This order sets the order of values(), the fallback list of getFileSystems(Class) and which
	 * entry valueOf matches first.
	 */
	private static FileSystem[] items = {none,yaffs,ext3,squashFs,ubiFs,f2fs};
	private static final String YAFFSHEAD = "YFSS!V10";
	private String fileName;

	private FileSystem(String fileName){
		this.fileName = fileName;
	}
	
	public String name() {
		return fileName;
	}
	
	/**
	 * Returns five names; ubifs is not among them, though values() includes it.
	 */
	public static  String[] getItems() {
		return new String[]{none.name(),yaffs.name(),ext3.name(),squashFs.name(),f2fs.name()};
	}
	public  static String[] getItems(IBurner burner) {
		
		// instanceof also matches subclasses, unlike the exact class checks in
		// getFileSystems(Class).
		if(burner instanceof CommonBurner){
			return new String[]{none.name(),yaffs.name(),ubiFs.name(),ext3.name(),squashFs.name(),f2fs.name()};
		}
		else if(burner instanceof EmmcBurner) {
			return new String[]{none.name(),ext3.name(),squashFs.name(),f2fs.name()};
		}
		else if(burner instanceof PartitionBurner) {
			return new String[]{none.name(),yaffs.name(),ubiFs.name(),squashFs.name()};
		}
		return getItems();
	}

	/**
	 * True only when the header matches, the burner, its context and its device setting are all
	 * non-null, and the device's file-system list for this burner contains yaffs. The header is
	 * read first, so an IOException from the file propagates even when the burner is null.
	 */
	public static boolean isYaffsFile(IBurner burner,File file) throws IOException {

		if(FileSystem.isYaffsFile(file)){
			if(burner==null){
				return false;
			}
			BurnContext burnContext = burner.getBurnContext();
			if(burnContext==null){
				return false;
			}
			IDeviceSetting   deviceSetting=   burnContext.getDeviceSetting();
			if(deviceSetting==null){
				return false;
			}
			IFileSystemSetting fileSystemSetting = deviceSetting.getFileSystemSetting();
			FileSystem[] fileSystems = fileSystemSetting.getFileSystems(burner);
			List<FileSystem> asList = Arrays.asList(fileSystems);
			if(asList.contains(yaffs)){
				return true;
			}
		}
		return false;

	}

	// Checks the 8-byte yaffs header at the start of the file
	private static boolean isYaffsFile(File file)throws IOException {
		byte[] szYaffsMark = new byte[8];
		FileInputStream inputStream=null;
		try {
			inputStream = new FileInputStream(file);
			// A single read may return fewer than 8 bytes, so a file of, say, 5 bytes is reported
			// as not yaffs.
			int read = inputStream.read(szYaffsMark);
			if(read!=8){
				return false;
			}
			// The bytes are decoded with the platform file.encoding property before they are
			// compared with YAFFSHEAD.
			String oldhead = new String(szYaffsMark,System.getProperty("file.encoding"));
			if(oldhead.startsWith(YAFFSHEAD)){
				return true;
			}
		}finally{
			try {
				inputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return false;
	}

	public static FileSystem[] getFileSystems(Object type) {
		Class<? extends Object> class1 = type.getClass();
		return FileSystem.getFileSystems(class1);
	}

	/**
	 * Compares exact classes, so a subclass of any burner gets the full list. Each call returns a
	 * new array.
	 */
	public static FileSystem[] getFileSystems(Class<?> type) {
		if(type == CommonBurner.class){
			return  new FileSystem[]{none,yaffs,ubiFs,ext3,squashFs,f2fs};
		}
		else if(type== EmmcBurner.class){
			return  new FileSystem[]{none,ext3,squashFs,f2fs};
		}
		else if(type== PartitionBurner.class){
			return  new FileSystem[]{none,yaffs,ubiFs,squashFs};
		}
		return items.clone();
	}
	
	public static FileSystem valueOf(String name) {
		if (name == null) {
			return null;
		}
		// The match ignores case, so "UBIFS" returns ubiFs.
		for (int i = 0; i < items.length; i++) {
			if(name.equalsIgnoreCase(items[i].name())){
				return items[i];
			}
		}
		// Aliases: "ext3" and "ext4" both map to the single ext3/4 instance. Unknown names return
		// null.
		if (name.equalsIgnoreCase("ext3") || name.equalsIgnoreCase("ext4")
				|| name.equalsIgnoreCase("ext3/4")) {
			return ext3;
		}
		return null;
	}

	/**
	 * Returns a copy, so callers cannot change the shared items array.
	 */
	public static FileSystem[] values() {
		return (FileSystem[]) items.clone();
	}
}
