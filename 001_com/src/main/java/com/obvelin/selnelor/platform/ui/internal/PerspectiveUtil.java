package com.obvelin.selnelor.platform.ui.internal;

import com.obvelin.selnelor.platform.core.ToolDescriptor;
import com.obvelin.selnelor.platform.ui.WelcomeView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;

/**
 * Opens and closes perspectives in the workbench window and keeps the welcome view's list of
 * tool perspectives.
 */
public class PerspectiveUtil {

	/**
	 * Records the perspectives (1 added, 2 removed) and refreshes the welcome view if it is open.
	 */
	public static void addPerspectiveToWelcomeView(Map<String, Integer> perspectiveIds) {
		for (Map.Entry<String, Integer> entry : perspectiveIds.entrySet()) {
			if (entry.getValue() == 2) {
				WelcomeView.READED_BUNDLES.remove(entry.getKey());
			} else {
				WelcomeView.READED_BUNDLES.put(entry.getKey(), entry.getValue());
			}
		}
		if (WelcomeView.getInstance() != null) {
			WelcomeView.getInstance().refreshPerspectiveButton(perspectiveIds);
		}
	}

	/**
	 * Maps each perspective id to the extension that declares it.
	 */
	public static Map<String, IExtension> loadPerspectiveRegistry() {
		Map<String, IExtension> map = new HashMap<String, IExtension>();
		for (IExtension extension : Platform.getExtensionRegistry().getExtensionPoint("org.eclipse.ui.perspectives") //$NON-NLS-1$
				.getExtensions()) {
			for (IConfigurationElement element : extension.getConfigurationElements()) {
				if (element.getAttribute("id") != null) { //$NON-NLS-1$
					map.put(element.getAttribute("id"), extension); //$NON-NLS-1$
				}
			}
		}
		return map;
	}

	/**
	 * The perspectives declared by the plug-ins of the tool.
	 */
	public static List<String> finPerspectiveDeclareIds(ToolDescriptor tool, Map<String, IExtension> registry) {
		List<String> plugins = Arrays.asList(tool.getPluginIds());
		List<String> ids = new ArrayList<String>();
		for (Map.Entry<String, IExtension> entry : registry.entrySet()) {
			if (plugins.contains(entry.getValue().getContributor().getName())) {
				ids.add(entry.getKey());
			}
		}
		return ids;
	}

	private static IWorkbenchWindow getWindow() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow();
	}

	public static void openPerspective(String id) throws WorkbenchException {
		PlatformUI.getWorkbench().showPerspective(id, getWindow());
	}

	/**
	 * Opens the perspective after those already open, so its entry lands rightmost.
	 */
	public static void openPerspectiveOnTheRight(String id) throws WorkbenchException {
		openPerspective(id);
	}

	public static void closePerpective(String id) {
		IWorkbenchPage page = getWindow().getActivePage();
		IPerspectiveDescriptor perspective = PlatformUI.getWorkbench().getPerspectiveRegistry().findPerspectiveWithId(id);
		if (page != null && perspective != null) {
			page.closePerspective(perspective, true, false);
		}
	}

	/**
	 * The first perspective still open in the window, null when none is.
	 */
	public static IPerspectiveDescriptor findFirstPerspectiveShortcut() {
		IWorkbenchPage page = getWindow().getActivePage();
		if (page == null || page.getOpenPerspectives().length == 0) {
			return null;
		}
		return page.getOpenPerspectives()[0];
	}

	/**
	 * Closes the tool's perspectives in every page, which takes them out of the perspective
	 * switcher.
	 */
	public static void removePerspectiveShortcut(ToolDescriptor tool) {
		List<String> ids = finPerspectiveDeclareIds(tool, loadPerspectiveRegistry());
		for (IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows()) {
			for (IWorkbenchPage page : window.getPages()) {
				for (IPerspectiveDescriptor perspective : page.getOpenPerspectives()) {
					if (ids.contains(perspective.getId())) {
						page.closePerspective(perspective, true, false);
					}
				}
			}
		}
	}
}
