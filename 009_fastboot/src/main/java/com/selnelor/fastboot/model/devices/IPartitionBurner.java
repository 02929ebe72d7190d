/*
 * Burner driven by a partition table: it holds the partition and table files, exposes the parsed
 * partition info, removes single items, and builds an image through createImage, while
 * checkCreateImage reports an IStatus for that build.
 */
package com.selnelor.fastboot.model.devices;

import com.selnelor.fastboot.model.PartitionInfo;
import com.selnelor.fastboot.model.PartitionItem;
import com.selnelor.fastboot.model.define.IBurner;
import com.selnelor.fastboot.model.define.IFastbootProgressMonitor;

import java.io.File;

import org.eclipse.core.runtime.IStatus;

public interface IPartitionBurner extends IBurner {
	
	public File getPartitionFile();
	public void setPartitionFile(File file);
	public PartitionInfo getPratitionInfo();
	public void remove(PartitionItem partitionItem);
	public void setTableFile(File file);
	public void createImage(IFastbootProgressMonitor monitor);
	public IStatus checkCreateImage();
}
