package com.obvelin.selnelor.platform.rcp.internal;

import com.obvelin.selnelor.platform.rcp.Activator;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

import ui.IUIInitial;

/**
 * Base of the window advisors: runs the platform ui's start-up work around the opening of the
 * window and reopens the perspectives of the last run (BaseWorkbenchAdvisor saves them).
 */
public class BaseWindowAdvisor extends WorkbenchWindowAdvisor {

	public BaseWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		super(configurer);
	}

	/**
	 * Runs after preWindowOpen, before the window opens.
	 */
	@Override
	public void postWindowCreate() {
		IUIInitial uiInitial = Activator.getInstance().getUiInitial();
		if (uiInitial != null) {
			uiInitial.preWindowOpen();
		}
	}

	/**
	 * Reopens the perspectives of the last run in their order, back on the one shown first, then
	 * hands over to the platform ui.
	 */
	@Override
	public void postWindowOpen() {
		IWorkbenchPage page = getWindowConfigurer().getWindow().getActivePage();
		String order = getPreferenceStore().getString(UiConstants.PERSPECTIVE_ORDER_KEY);
		if (page != null && order.length() > 0) {
			IPerspectiveDescriptor shown = page.getPerspective();
			for (String id : order.split(UiConstants.SEPARATOR)) {
				IPerspectiveDescriptor perspective = PlatformUI.getWorkbench().getPerspectiveRegistry()
						.findPerspectiveWithId(id);
				if (perspective != null) {
					page.setPerspective(perspective);
				}
			}
			if (shown != null) {
				page.setPerspective(shown);
			}
		}
		// once the window is fully built: the platform ui may open a dialog
		final IUIInitial uiInitial = Activator.getInstance().getUiInitial();
		if (uiInitial != null) {
			getWindowConfigurer().getWindow().getShell().getDisplay().asyncExec(new Runnable() {
				public void run() {
					uiInitial.postWindowOpen();
				}
			});
		}
	}

	static IPreferenceStore getPreferenceStore() {
		return Activator.getInstance().getPreferenceStore();
	}
}
