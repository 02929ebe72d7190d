package com.obvelin.huawei.platform.osgi.internal;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.adaptor.LocationManager;

/**
 * The log files of the log listener, in the folder logs of the configuration area.
 */
public class HiLogUtils {

	public static File getLogDirectory() {
		File dir = new File(LocationManager.getConfigurationLocation().getURL().getFile(), "logs");
		dir.mkdirs();
		return dir;
	}

	/**
	 * The file naming the log records deleted in the log viewer.
	 */
	public static File findLogDelFile() {
		return new File(getLogDirectory(), "logs.del");
	}

	/**
	 * The files the log listener wrote, obvelin_[unique].log.[generation].
	 */
	public static List<File> findAllLogFiles() {
		File[] files = getLogDirectory().listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.startsWith("obvelin_") && !name.endsWith(".lck");
			}
		});
		return files == null ? null : Arrays.asList(files);
	}
}
