/*
 * Configures the workbench. Every window gets an AppWindowAdvisor, the first window opens the
 * perspective whose id is UiConstants.PERSPECTIVE_ID, and workbench status reports go to one
 * ErrorStatusHandler that is created on first request. That handler decides from the style bits
 * and the exception type whether a status is written to the workbench log. It also holds the code
 * to show statuses in a status dialog, and it builds the dialog manager for that on first use.
 */
package com.obvelin.selnelor.platform.rcp.internal;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.InvalidRegistryObjectException;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.eclipse.ui.internal.WorkbenchPlugin;
import org.eclipse.ui.internal.statushandlers.IStatusDialogConstants;
import org.eclipse.ui.statushandlers.AbstractStatusHandler;
import org.eclipse.ui.statushandlers.StatusAdapter;
import org.eclipse.ui.statushandlers.StatusManager;
import org.eclipse.ui.statushandlers.WorkbenchStatusDialogManager;

/**
 * Workbench advisor that supplies the workbench window advisor, the initial
 * perspective and the workbench error handler.
 */
public class AppWorkbenchAdvisor extends BaseWorkbenchAdvisor {

	/**
	 * Stays null until the first getWorkbenchErrorHandler call; after that the same instance is
	 * returned.
	 */
	private AbstractStatusHandler workbenchErrorHandler;

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.application.WorkbenchAdvisor#
	 * createWorkbenchWindowAdvisor
	 * (org.eclipse.ui.application.IWorkbenchWindowConfigurer)
	 */
	public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		return new AppWindowAdvisor(configurer);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ui.application.WorkbenchAdvisor#getInitialWindowPerspectiveId()
	 */
	public String getInitialWindowPerspectiveId() {
		return UiConstants.PERSPECTIVE_ID;
	}

	/**
	 * Synchronized so that two threads asking at the same time cannot both see null and each build
	 * their own handler.
	 */
	public synchronized AbstractStatusHandler getWorkbenchErrorHandler() {
		if (workbenchErrorHandler == null) {
			workbenchErrorHandler = new ErrorStatusHandler();
		}
		return workbenchErrorHandler;
	}

	static class ErrorStatusHandler extends AbstractStatusHandler {
		interface StatusCodes {

			/**
			 * Notification type supported by this handler.
			 */
			public static final int NOTIFY_TYPE = 1;
		}

		private ErrorStatusHandler() {
		}

		@Override
		public boolean supportsNotification(int type) {
			// Only notification type 1 is claimed here; every other type is answered by the base
			// class.
			if (type == StatusCodes.NOTIFY_TYPE) {
				return true;
			}
			return super.supportsNotification(type);
		}

		/**
		 * Property key under which the handling style is stored on each adapter passed to handle.
		 */
		private static final QualifiedName HINT_KEY = new QualifiedName("org.eclipse.ui.workbench.statusHandlers.adapters", //$NON-NLS-1$ //$NON-NLS-2$
				"hint"); //$NON-NLS-1$
		private WorkbenchStatusDialogManager dialogManager;

		@Override
		public void handle(final StatusAdapter statusAdapter, int style) {
			try {
				// The style goes onto the adapter before any other step, so it is recorded even if
				// logging below fails.
				statusAdapter.setProperty(HINT_KEY, style);
				boolean logged = false;
				final IStatus status = statusAdapter.getStatus();
				// Invalid registry errors are only written to the log.
				if (status != null) {
					Throwable exception = (Throwable) status.getException();
					// Registry errors are logged at once, whatever the style; the flag stops the
					// style check below from writing the same status a second time.
					if (exception instanceof InvalidRegistryObjectException) {
						WorkbenchPlugin.getDefault().getLog().log(statusAdapter.getStatus());
						logged = true;
					}
				}
				// The mask test passes for any style containing the LOG bit, for example LOG|SHOW,
				// and fails for SHOW alone.
				if (((style & StatusManager.LOG) == StatusManager.LOG) && !logged) {
					// Registering the status as logged with the manager comes before the actual
					// log write.
					StatusManager.getManager().addLoggedStatus(statusAdapter.getStatus());
					WorkbenchPlugin.getDefault().getLog().log(statusAdapter.getStatus());
				}
			} catch (Exception e) {
				// no-op
			}
		}

		/**
		 * Show the status to the user in a dialog.
		 * 
		 * @param statusAdapter
		 *            The status adapter and all of its properties.
		 * @param blocking
		 *            whether the dialog should be blocking or not
		 */
		private void showStatus(StatusAdapter statusAdapter, boolean blocking) {
			// With no running workbench there is nowhere to open a dialog, so the status is only
			// logged.
			if (!PlatformUI.isWorkbenchRunning()) {
				WorkbenchPlugin.log(statusAdapter.getStatus());
				return;
			}
			getDialogManager().addStatusAdapter(statusAdapter, blocking);
			// When blocking, this loop pumps UI events until the dialog shell is gone or disposed,
			// so the caller waits while the UI stays responsive.
			if (blocking) {
				Shell shell = null;
				while (true) {
					shell = getShell();
					if (shell == null || shell.isDisposed()) {
						break;
					}
					Display display = shell.getDisplay();
					// readAndDispatch returns false when no event is queued; the thread then
					// sleeps until the next event arrives.
					if (!display.readAndDispatch()) {
						Display.getDefault().sleep();
					}
				}
			}
		}

		private Shell getShell() {
			// The loop above treats a null shell the same as a disposed one, which ends the wait.
			return (Shell) getDialogManager().getProperty(IStatusDialogConstants.SHELL);
		}

		/**
		 * Built once. The three properties are set before configureDialog runs, so a subclass can
		 * still override them there.
		 */
		private WorkbenchStatusDialogManager getDialogManager() {
			if (dialogManager == null) {
				dialogManager = new WorkbenchStatusDialogManager(null);
				dialogManager.setProperty(IStatusDialogConstants.SHOW_SUPPORT, Boolean.TRUE);
				dialogManager.setProperty(IStatusDialogConstants.HANDLE_OK_STATUSES, Boolean.TRUE);
				dialogManager.setProperty(IStatusDialogConstants.ERRORLOG_LINK, Boolean.TRUE);
				configureDialog(dialogManager);
			}
			return dialogManager;
		}

		/**
		 * Override to configure the dialog that shows the errors.
		 * 
		 * @param statusDialog
		 */
		protected void configureDialog(WorkbenchStatusDialogManager statusDialog) {
			// implement in subclasses.
		}
	}
}
