package com.obvelin.selnelor.platform.rcp.internal;

import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.application.WorkbenchAdvisor;

/**
 * Base of the workbench advisors; the subclass names the window advisor, the initial
 * perspective and the error handler. Before shutdown it saves the ids of the open perspectives,
 * in their order, for BaseWindowAdvisor to reopen.
 */
public abstract class BaseWorkbenchAdvisor extends WorkbenchAdvisor {

	/**
	 * Starts the workbench's progress service, which this workbench makes only when asked: it opens
	 * the progress dialog of each user job (plugin_customization.ini: not run in background).
	 */
	@Override
	public void postStartup() {
		getWorkbenchConfigurer().getWorkbench().getProgressService();
	}

	@Override
	public boolean preShutdown() {
		IWorkbenchWindow window = getWorkbenchConfigurer().getWorkbench().getActiveWorkbenchWindow();
		IWorkbenchPage page = window == null ? null : window.getActivePage();
		if (page != null) {
			StringBuilder order = new StringBuilder();
			for (IPerspectiveDescriptor perspective : page.getOpenPerspectives()) {
				order.append(order.length() > 0 ? UiConstants.SEPARATOR : "").append(perspective.getId()); //$NON-NLS-1$
			}
			BaseWindowAdvisor.getPreferenceStore().setValue(UiConstants.PERSPECTIVE_ORDER_KEY, order.toString());
		}
		return super.preShutdown();
	}
}
