/*
 * Scans the install location's updates folder for ".upd" files. Each one is decrypted to a sibling
 * ".zip", the original is deleted, and the zip's canonical path is recorded with a descriptor of
 * the tool unit found inside it. isOK becomes true at every exit, early ones included;
 * UpdateTipsWindow polls it, and UpdateFileInstaller later reads the map. The singleton's map is
 * never cleared, so repeated runs add to it.
 */
package com.obvelin.selnelor.platform.ui.update;

import com.obvelin.selnelor.platform.core.IToolManager;
import com.obvelin.selnelor.platform.core.PlatformCoreActivator;
import com.obvelin.selnelor.platform.core.ToolDescriptor;
import com.obvelin.selnelor.platform.ui.internal.EncryptZipUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;

public class UpdateFileChecker implements Runnable {

	private static final String DIR_UPDATES = "updates/"; //$NON-NLS-1$

	private final static String UPDATE_EXT = ".upd"; //$NON-NLS-1$
	private final static String UPDATE_ZIP = ".zip"; //$NON-NLS-1$

	public final static UpdateFileChecker INSTANCE = new UpdateFileChecker();

	/**
	 * The value is null when no tool unit was found, and the installer deletes such zips.
	 */
	HashMap<String, ToolDescriptor> updateFileList = new HashMap<String, ToolDescriptor>();
	protected boolean isOK = false;

	private UpdateFileChecker() {

	}

	public boolean isOK() {
		return isOK;
	}

	/**
	 * Get updates files list
	 * 
	 * @return new tools file path and descriptor
	 */
	public HashMap<String, ToolDescriptor> getUpdateFileList() {
		return updateFileList;
	}

	@Override
	public void run() {
		File dirUpdates = new File(Platform.getInstallLocation().getURL().getFile() + DIR_UPDATES);
		// Even with no folder the flag is set, so a waiting window still closes.
		if (!dirUpdates.exists()) {
			isOK = true;
			return;
		}

		IToolManager toolManager = PlatformCoreActivator.getDefault().getToolManager();

		// listFiles returns null if the directory cannot be read; the check then completes at once.
		File[] files = dirUpdates.listFiles();
		if (files == null) {
			isOK = true;
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				continue;
			}
			// The match is case-sensitive, so "a.UPD" is skipped.
			if (!file.getAbsolutePath().endsWith(UPDATE_EXT)) {
				continue;
			}
			File unzip = null;
			try {
				// For example, updates/tool.upd becomes updates/tool.upd.zip next to it.
				unzip = new File(file.getCanonicalPath() + UPDATE_ZIP);
			} catch (IOException exce) {
				exce.printStackTrace();
			}
			if (unzip == null) {
				continue;
			}
			EncryptZipUtil.decryptZip(file, unzip);
			// An update file that cannot be deleted is skipped, so its zip is never recorded.
			if (!file.delete()) {
				continue;
			}
			if (!unzip.exists()) {
				continue;
			}
			ToolDescriptor tool = null;
			try {
				// An exception from the lookup skips the file, while a null unit still records the
				// path with a null tool.
				IInstallableUnit unit = toolManager.findToolUnit(unzip.getCanonicalPath(), new NullProgressMonitor());
				if (unit != null) {
					tool = new ToolDescriptor(unit);
				}
			} catch (Exception e) {
				continue;
			}

			try {
				// iu is null, auto delete it
				updateFileList.put(unzip.getCanonicalPath(), tool);
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		isOK = true;
	}

}
