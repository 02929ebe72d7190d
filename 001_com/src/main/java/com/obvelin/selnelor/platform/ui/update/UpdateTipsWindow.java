/*
 * Shows a small modal message while the checker or the installer, chosen by isCheck, runs
 * elsewhere. open must run on the UI thread and blocks in its own event loop until the chosen
 * job's isOK is true.
 */
package com.obvelin.selnelor.platform.ui.update;

import com.obvelin.selnelor.platform.ui.Messages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;

public class UpdateTipsWindow {

	protected boolean isCheck;
	protected Shell shell;

	public UpdateTipsWindow(boolean isCheck) {
		this.isCheck = isCheck;
	}

	public void open() {
		final Display display = Display.getDefault();
		createContents();
		shell.open();
		shell.layout();
		// The flag is checked once per pass, and display.sleep blocks until an event arrives, so
		// closing happens only after something wakes the loop.
		while (!shell.isDisposed()) {
			boolean isOK = false;
			if (isCheck) {
				isOK = UpdateFileChecker.INSTANCE.isOK();
			} else {
				isOK = UpdateFileInstaller.INSTANCE.isOK();
			}
			if (isOK) {
				shell.close();
			}
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

	/**
	 * Posts the close to the UI thread, so it can be called from another thread.
	 */
	protected void asyncClose() {
		Display display = Display.getDefault();
		display.asyncExec(new Runnable() {

			@Override
			public void run() {
				shell.close();
			}

		});
	}

	protected void createContents() {
		shell = new Shell(SWT.APPLICATION_MODAL | SWT.TITLE);
		shell.setSize(400, 150);
		shell.setText("HiTool"); //$NON-NLS-1$
		shell.setLayout(new GridLayout(1, false));

		// Display.getCurrent() is null off the UI thread, so this must run there. Example: a
		// 1920x1080 monitor at 0,0 with a 400x150 shell gives x=760 and y=465.
		Monitor primary = Display.getCurrent().getPrimaryMonitor();
		Rectangle bounds = primary.getBounds();
		Rectangle rect = shell.getBounds();
		int x = bounds.x + (bounds.width - rect.width) / 2;
		int y = bounds.y + (bounds.height - rect.height) / 2;
		shell.setLocation(x, y);

		Label lblTips = new Label(shell, SWT.NONE);
		lblTips.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true,
				true, 1, 1));
		if (isCheck) {
			lblTips.setText(Messages.UpdateTipsWindow_0);
		} else {
			lblTips.setText(Messages.UpdateTipsWindow_1);
		}

	}
}
