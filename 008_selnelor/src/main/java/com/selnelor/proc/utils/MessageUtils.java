package com.selnelor.proc.utils;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

/**
 * MessageUtils for pop message dialog
 * 
 */
public class MessageUtils {
	
	public static final int INFO = 0;
	public static final int WARN = 1;
	public static final int ERROR = -1;
	/**
	 * Show message for user
	 * 
	 * @param level
	 *            0 will popup an information dialog,
	 *            1 will popup a warning dialog,
	 *            -1 will popup an error dialog
	 * @param message
	 */
	public static void showMessage(final int level, final String title,
			final String message) {
		final Display disp = Display.getDefault();
		// Runs asynchronously on the UI thread, so the call returns before the dialog appears and
		// can be made from any thread.
		disp.asyncExec(new Runnable() {
			@Override
			public void run() {
				switch (level) {
				case INFO:
					MessageDialog.openInformation(disp.getActiveShell(),
							title, message);
					break;
				case WARN:
					MessageDialog.openWarning(disp.getActiveShell(), title,
							message);
					break;
				case ERROR:
					MessageDialog.openError(disp.getActiveShell(), title,
							message);
					break;
				// Levels other than INFO, WARN and ERROR show nothing.
				default:
					break;
				}
			}
		});
	}
}
