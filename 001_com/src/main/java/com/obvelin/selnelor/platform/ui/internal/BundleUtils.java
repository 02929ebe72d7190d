package com.obvelin.selnelor.platform.ui.internal;

import com.obvelin.selnelor.platform.core.IToolManager;
import com.obvelin.selnelor.platform.core.PlatformCoreActivator;
import com.obvelin.selnelor.platform.core.ToolDescriptor;
import com.obvelin.selnelor.platform.core.internal.DeviceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.internal.registry.PerspectiveDescriptor;
import org.osgi.framework.Bundle;

/**
 * The core bundle helpers plus what the ui asks of the installed tools: their perspectives and
 * whether they suit a chip.
 */
public class BundleUtils extends com.obvelin.selnelor.platform.core.internal.BundleUtils {

	private static final BundleUtils INSTANCE = new BundleUtils();

	/**
	 * Row 0 the tool names, row 1 the perspective ids they declare, index for index.
	 */
	public static final String[][] TOOLS_AND_CLASSES_ARR = collectToolPerspectives();

	public static BundleUtils getInstance() {
		return INSTANCE;
	}

	public Bundle getBundle(String symbolicName) {
		return Platform.getBundle(symbolicName);
	}

	private static List<ToolDescriptor> installedTools() {
		IToolManager m = PlatformCoreActivator.getDefault().getToolManager();
		return m.collectFeatureTools(m.getInstalledToolIUs());
	}

	private static String[][] collectToolPerspectives() {
		List<String> names = new ArrayList<String>();
		List<String> ids = new ArrayList<String>();
		Map<String, IExtension> registry = PerspectiveUtil.loadPerspectiveRegistry();
		for (ToolDescriptor tool : installedTools()) {
			for (String id : PerspectiveUtil.finPerspectiveDeclareIds(tool, registry)) {
				names.add(tool.getName());
				ids.add(id);
			}
		}
		return new String[][] { names.toArray(new String[0]), ids.toArray(new String[0]) };
	}

	/**
	 * Whether an installed tool declares the perspective.
	 */
	public static boolean isExistentTool(String perspectiveId) {
		return Arrays.asList(TOOLS_AND_CLASSES_ARR[1]).contains(perspectiveId);
	}

	/**
	 * Whether the perspective belongs to an enabled tool suited to the current chip.
	 */
	public static boolean isSuitForTool(PerspectiveDescriptor perspective) {
		String device = DeviceManager.getInstance().getCurrentDevice();
		Map<String, IExtension> registry = PerspectiveUtil.loadPerspectiveRegistry();
		for (ToolDescriptor tool : installedTools()) {
			if (PerspectiveUtil.finPerspectiveDeclareIds(tool, registry).contains(perspective.getId())) {
				return isToolEnabled(tool) && suitableForChip(tool, device);
			}
		}
		return false;
	}

	/**
	 * Whether the chip's tool list names the tool's build id.
	 */
	public static boolean suitableForChip(ToolDescriptor tool, String chipName) {
		return DeviceManager.getCurrentChips().getSuitableToolIDs(chipName)
				.contains(tool.getProperties().get("build.id")); //$NON-NLS-1$
	}

	public static void closeToolPerspective(ToolDescriptor tool) {
		for (String id : PerspectiveUtil.finPerspectiveDeclareIds(tool, PerspectiveUtil.loadPerspectiveRegistry())) {
			PerspectiveUtil.closePerpective(id);
		}
	}
}
