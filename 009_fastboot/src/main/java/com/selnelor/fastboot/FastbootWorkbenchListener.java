/*
 * Decides whether the workbench may close. When the shared event shows a burn, erase or upload in
 * progress, the user must confirm first. If closing goes ahead, an open Fastboot view gets a
 * chance to save, and cancelling that save vetoes the shutdown.
 */
package com.selnelor.fastboot;

import com.selnelor.fastboot.model.event.EventType;
import com.selnelor.fastboot.model.event.FastbootEvent;
import com.selnelor.fastboot.views.FastbootView;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.ISaveablePart2;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;

public class FastbootWorkbenchListener implements IWorkbenchListener {

	@Override
	public boolean preShutdown(IWorkbench workbench, boolean forced) {
		FastbootEvent event = Activator.getDefault().getEvent();
		boolean exit = true;
		EventType type = null;
		// No event means nothing is running, so closing proceeds without a prompt; any other type,
		// including null, also skips the dialogs.
		if (event == null) {
			exit = true;
		} else {
			type = event.getType();
		}
		IWorkbenchWindow activeWindow = workbench.getActiveWorkbenchWindow();
		if (type == EventType.BURN) {
			exit = MessageDialog.openConfirm(activeWindow == null ? null : activeWindow.getShell(),
					Messages.FASTBOOT_CONFIRM_Title,
					Messages.FastbootWorkbenchListener_fastboot_is_running_for_burning_are_you_sure_to_exit);
		} else if (type == EventType.ERASE) {
			exit = MessageDialog.openConfirm(activeWindow == null ? null : activeWindow.getShell(),
					Messages.FASTBOOT_CONFIRM_Title,
					Messages.FastbootWorkbenchListener_fastboot_is_running_for_erasing_are_you_sure_to_exit);
		} else if (type == EventType.UPLOAD) {
			exit = MessageDialog.openConfirm(activeWindow == null ? null : activeWindow.getShell(),
					Messages.FASTBOOT_CONFIRM_Title,
					Messages.FastbootWorkbenchListener_fastboot_is_running_for_uploading_are_you_sure_to_exit);
		}
		if (exit) {
			IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
			// Without an active window or page, the view check and the event reset are skipped.
			if (window == null) {
				return exit;
			}
			IWorkbenchPage activePage = window.getActivePage();
			if (activePage == null) {
				return exit;
			}
			IViewPart findView = activePage.findView("com.selnelor.fastboot.views.FastbootView"); //$NON-NLS-1$
			if (findView instanceof FastbootView) {
				FastbootView fastbootView = (FastbootView) findView;
				int handleSave = fastbootView.handleSave(true);
				// CANCEL from the save prompt returns false, keeping the workbench open with the
				// event untouched.
				if (handleSave == ISaveablePart2.CANCEL) {
					return !exit;
				}
			}
			if (event != null) {
				// Clearing the type marks the operation as no longer running once shutdown is
				// approved.
				event.setType(null);
			}
		}
		return exit;
	}

	@Override
	public void postShutdown(IWorkbench workbench) {
	}

}
