package com.selnelor.fastboot.model.devices;

import com.selnelor.fastboot.model.FileSystem;
import com.selnelor.fastboot.model.define.IBurner;

/**
 * The base interface for all file system setting.<br>
 * Each setting need provide:<br>
 * 1. fileSystem<br>
 * 2. fileSystem names<br>
 * 
 */
public interface IFileSystemSetting {
	/**
	 * The names returned here match the file systems returned for the same burner.
	 */
	public FileSystem[] getFileSystems(IBurner burner);
	public String[] getFileSystemNames(IBurner burner);
	
	/**
	 * Looks a file system up by name alone, with no burner filter.
	 */
	public FileSystem findFileSystem(String fileSystemName);
	
	
	/**
	 * 查找在burner可用的文件系统
	 * @param burner
	 * @param fileSystemName
	 */
	public FileSystem findFileSystem(IBurner burner,String fileSystemName);
}
