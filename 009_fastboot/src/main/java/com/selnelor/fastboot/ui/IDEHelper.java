package com.selnelor.fastboot.ui;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Helpers for the workbench around the burner's dialogs.
 */
public class IDEHelper {

	/**
	 * Brings the workbench window forward, restored, so the dialog that follows is seen.
	 */
	public static void preOpenDialog() {
		if (!PlatformUI.isWorkbenchRunning()) {
			return;
		}
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (window == null) {
			return;
		}
		Shell shell = window.getShell();
		if (shell != null && !shell.isDisposed()) {
			shell.setMinimized(false);
			shell.forceActive();
		}
	}
}
