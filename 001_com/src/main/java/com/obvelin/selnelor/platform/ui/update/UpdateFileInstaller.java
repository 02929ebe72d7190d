/*
 * Applies the checker's results. For each recorded zip it uninstalls the installed tool of the
 * same name, installs the unit from the zip, and passes the new tool's "build.id" and "Chips"
 * properties to DeviceManager. It needs UpdateFileChecker.run to have filled the map first. Any
 * zip that still exists is deleted once its entry is handled, whether the entry succeeded or
 * failed. isOK is set after the loop, and UpdateTipsWindow watches it.
 */
package com.obvelin.selnelor.platform.ui.update;

import com.obvelin.selnelor.platform.core.IToolManager;
import com.obvelin.selnelor.platform.core.PlatformCoreActivator;
import com.obvelin.selnelor.platform.core.ToolDescriptor;
import com.obvelin.selnelor.platform.core.internal.DeviceManager;
import com.obvelin.selnelor.platform.ui.internal.ToolStateControlUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;

public class UpdateFileInstaller implements Runnable {

	public final static UpdateFileInstaller INSTANCE = new UpdateFileInstaller();

	protected boolean isOK = false;

	private UpdateFileInstaller() {

	}

	public boolean isOK() {
		return isOK;
	}

	@Override
	public void run() {
		IToolManager toolManager = PlatformCoreActivator.getDefault().getToolManager();
		// This is the checker's own map instance, not a copy.
		HashMap<String, ToolDescriptor> updateList = UpdateFileChecker.INSTANCE.getUpdateFileList();
		for (Map.Entry<String, ToolDescriptor> entry : updateList.entrySet()) {
			String newToolPath = entry.getKey();
			File toolFile = new File(newToolPath);
			// Entries whose zip no longer exists are skipped without any other action.
			if (!toolFile.exists()) {
				continue;
			}
			ToolDescriptor newTool = entry.getValue();
			// no tool unit found in the update file, just remove it
			if (newTool == null) {
				if (!toolFile.delete()) {
					System.out.print("Delete temp file failed."); //$NON-NLS-1$
				}
				continue;
			}
			ToolDescriptor oldTool = null;
			// find old tool;
			List<IInstallableUnit> installIUs = PlatformCoreActivator.getDefault().getToolManager()
					.getInstalledToolAndPlatformIUs();
			List<ToolDescriptor> listTools = toolManager.collectFeatureToolsAndPlatform(installIUs);
			// The loop has no break, so if several installed tools share the name, the last one
			// wins.
			for (ToolDescriptor tool : listTools) {
				if (tool.getName().equals(newTool.getName())) {
					oldTool = tool;
				}
			}
			// A tool with no installed counterpart is not installed fresh, and its zip is
			// discarded.
			if (oldTool == null) {
				if (!toolFile.delete()) {
					System.out.print("Delete temp file failed."); //$NON-NLS-1$
				}
				continue;
			}
			// If clearing the tool state or uninstalling throws, the new tool is never installed.
			try {
				//  uninstall oldTool;
				ToolStateControlUtils.setAutoModifyToolState(oldTool,null);
				toolManager.uninstallIU(oldTool.iu, new NullProgressMonitor());
			} catch (Exception e) {
				if (!toolFile.delete()) {
					System.out.print("Delete temp file failed."); //$NON-NLS-1$
				}
				continue;
			}
			// An exception from here on arrives after the old tool's uninstall has already run.
			try {
				// install new tool;
				toolManager.installIU(newToolPath, newTool.iu, new NullProgressMonitor());
				// combine device resource
				IInstallableUnit iu = toolManager.findInstallIU(newTool.iu.getId(), newTool.iu.getVersion().toString());
				if (iu != null) {
					ToolDescriptor installedTool = new ToolDescriptor(iu);
					DeviceManager deviceManager = (DeviceManager) com.obvelin.selnelor.platform.core.internal.DeviceManager
							.getInstance();
					deviceManager.combinedNewToolSuiltableChips((String) installedTool.getProperties().get(
							"build.id"), (String) installedTool.getProperties() //$NON-NLS-1$
							.get("Chips")); //$NON-NLS-1$
				}
			} catch (Exception e) {
				if (!toolFile.delete()) {
					System.out.print("Delete temp file failed."); //$NON-NLS-1$
				}
				continue;
			}
			// This deletes the zip after a successful install.
			if (!toolFile.delete()) {
				System.out.print("Delete temp file failed."); //$NON-NLS-1$
			}
		}
		isOK = true;
	}

}
