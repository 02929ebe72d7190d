/*
 * Works out which file systems each kind of burner may offer, using flags in UDProperties. init
 * builds the lists once, in order, by growing one list: first the partition list, then the merge
 * list as that list plus ext3 and f2fs, then, after clearing, the eMMC list. getFileSystems picks
 * a list by command-line mode and burner interface, and the lookup methods match names against it.
 */
package com.selnelor.fastboot.model.devices.unknown;

import com.selnelor.fastboot.model.FileSystem;
import com.selnelor.fastboot.model.define.IBurner;
import com.selnelor.fastboot.model.devices.ICommonBurner;
import com.selnelor.fastboot.model.devices.IEmmcBurner;
import com.selnelor.fastboot.model.devices.IFileSystemSetting;
import com.selnelor.fastboot.model.devices.IMergeBurner;
import com.selnelor.fastboot.model.devices.IPartitionBurner;
import com.selnelor.fastboot.utilitily.HiToolUtils;

import java.util.ArrayList;

public class UDFileSystemSetting implements IFileSystemSetting {

	FileSystem[] fileSystemsForPartitionBurner;
	FileSystem[] fileSystemsForEmmcBurner;
	FileSystem[] fileSystemsForMerge;
	FileSystem[] fileSystemsForCommonBurner;
	FileSystem[] fileSystemsForCmdLine;

	private UDFileSystemSetting() {

	}

	public static UDFileSystemSetting build(UDProperties properties) {
		UDFileSystemSetting setting = new UDFileSystemSetting();
		if (setting.init(properties)) {
			return setting;
		}
		return null;
	}

	private boolean init(UDProperties properties) {
		if (properties == null) {
			return false;
		}
		ArrayList<FileSystem> sys = new ArrayList<>();

		sys.add(FileSystem.none);

		// Flags count only when exactly 1; absent or other values omit the entry.
		Integer yaffs = properties.queryForInteger("YAFFS");
		if (yaffs != null && yaffs.intValue() == 1) {
			sys.add(FileSystem.yaffs);
		}
		
		Integer squashfs = properties.queryForInteger("SQUASHFS");
		if (squashfs != null && squashfs.intValue() == 1) {
			sys.add(FileSystem.squashFs);
		}

		String type = properties.queryForString("TYPE");
		// TYPE is compared case-sensitively here, so only "STB" or "BVT" add ubiFs.
		if (type != null && (type.equals("STB") ||type.equals("BVT"))){
			sys.add(FileSystem.ubiFs);
		}

		// Example: YAFFS=1 and TYPE=BVT give the partition list none, yaffs, ubiFs. With EXT
		// absent the merge list adds f2fs, and the eMMC list is none, f2fs.
		fileSystemsForPartitionBurner = new FileSystem[sys.size()];
		sys.toArray(fileSystemsForPartitionBurner);

		Integer ext3 = properties.queryForInteger("EXT");
		if (ext3 != null && ext3.intValue() == 1) {
			sys.add(FileSystem.ext3);
		}

		sys.add(FileSystem.f2fs);
		fileSystemsForMerge = new FileSystem[sys.size()];
		sys.toArray(fileSystemsForMerge);

		// Only one of these two arrays is filled, chosen by the mode at init time; the other stays
		// null.
		if (HiToolUtils.isCmdLine()) {
			fileSystemsForCmdLine = new FileSystem[sys.size()];
			sys.toArray(fileSystemsForCmdLine);
		} else {
			fileSystemsForCommonBurner = new FileSystem[sys.size()];
			sys.toArray(fileSystemsForCommonBurner);
		}
		sys.clear();
		sys.add(FileSystem.none);
		if (ext3 != null && ext3.intValue() == 1) {
			sys.add(FileSystem.ext3);
		}

		sys.add(FileSystem.f2fs);
		
		if (squashfs != null && squashfs.intValue() == 1) {
			sys.add(FileSystem.squashFs);
		}
		
		fileSystemsForEmmcBurner = new FileSystem[sys.size()];
		sys.toArray(fileSystemsForEmmcBurner);


		return true;
	}

	@Override
	public FileSystem[] getFileSystems(IBurner burner) {
		// Command-line mode returns the same list for every burner.
		if (HiToolUtils.isCmdLine()) {
			return getFileSystemsForCmdLine();
		} 
		// Checks run in this order, so a burner implementing several interfaces gets the first
		// matching list; other burners get every FileSystem value.
		if (burner instanceof ICommonBurner) {
			return getFileSystemsForCommonBurner();
		} else if (burner instanceof IEmmcBurner) {
			return getFileSystemsForEmmcBurner();
		} else if (burner instanceof IMergeBurner) {
			return getFileSystemsForMerge();
		} else if (burner instanceof IPartitionBurner) {
			return getFileSystemsForPartitionBurner();
		} else {
			return FileSystem.values();
		}
	}

	@Override
	public String[] getFileSystemNames(IBurner burner) {
		FileSystem[] fileSystems = getFileSystems(burner);
		String[] names = new String[fileSystems.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = fileSystems[i].name();
		}
		return names;
	}

	@Override
	public FileSystem findFileSystem(String fileSystemName) {
		for (FileSystem fileSystem : FileSystem.values()) {
			if (fileSystem.name().equalsIgnoreCase(fileSystemName)) {
				return fileSystem;
			}
		}
		return null;
	}
	
	@Override
	public FileSystem findFileSystem(IBurner burner, String fileSystemName) {
		for (FileSystem fileSystem : getFileSystems(burner)) {
			if (fileSystem.name().equalsIgnoreCase(fileSystemName)) {
				return fileSystem;
			}
		}
		return null;
	}
	
	/**
	 * Getters return copies, so callers cannot change the stored lists.
	 */
	public FileSystem[] getFileSystemsForPartitionBurner() {
		return fileSystemsForPartitionBurner.clone();
	}

	public FileSystem[] getFileSystemsForEmmcBurner() {
		return fileSystemsForEmmcBurner.clone();
	}

	public FileSystem[] getFileSystemsForMerge() {
		return fileSystemsForMerge.clone();
	}

	public FileSystem[] getFileSystemsForCommonBurner() {
		return fileSystemsForCommonBurner.clone();
	}

	public FileSystem[] getFileSystemsForCmdLine() {
		return fileSystemsForCmdLine.clone();
	}
}
