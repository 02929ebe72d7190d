/*
 * Lets the user set the grab cycle stored in GlobleInfo through an input dialog. It works only
 * when the debugger list view is open and the active connection is a telnet connection; otherwise
 * it warns and stops. The entered value is checked against the 200 to 999999 range before it
 * replaces the stored cycle.
 */
package com.selnelor.proc.actions;

import com.selnelor.proc.Messages;
import com.selnelor.proc.server.GlobleInfo;
import com.selnelor.proc.utils.ProcUtils;
import com.selnelor.proc.views.DebuggerListView;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.obvelin.connector.api.telnet.TelnetConnection;
import org.obvelin.connector.manager.ConnectionManager;

public class CycleSettingAction extends BaseActionDelegate {

	private IViewPart view;
	private int MAX_VALUE = 999999;
	private int MIN_VALUE = 200;

	public void run(IAction action) {
		// Records the action in the base class so getAction returns it.
		super.run(action);
		view = PlatformUI
				.getWorkbench()
				.getActiveWorkbenchWindow()
				.getActivePage()
				.findView(DebuggerListView.ID);
		if (null != view) {
			if (view instanceof DebuggerListView) {
				Object activeConnection = ConnectionManager.INSTANCE.getActiveConnection();
				if (!(activeConnection instanceof TelnetConnection)) {
					MessageDialog.openWarning(view.getViewSite().getShell(), Messages.Information,
							Messages.Please_open_telnet);
					return;
				}
				String initLoopCount = null;
				// A stored cycle of zero counts as unset, so the dialog is prefilled with the
				// minimum 200.
				if (GlobleInfo.intance.getCycle() != 0) {
					initLoopCount = String.valueOf(GlobleInfo.intance.getCycle());
				} else {
					initLoopCount = MIN_VALUE + "";
				}
				InputDialog inputDialog = new InputDialog(
                        Display.getDefault().getActiveShell(), Messages.SetGrabCycle, Messages.EnterGrabRecord, initLoopCount,
                        null);
                int open = inputDialog.open();
                String value = null;
                Integer loopCount = 0;
                // Zero is the OK return code; cancelling leaves the stored cycle unchanged.
                if (open == 0) {
                	value = inputDialog.getValue();
                	boolean checkCount = ProcUtils.checkInputLoopCount(value, MIN_VALUE, MAX_VALUE);
                	// Rejected input returns without storing anything.
                	if (!checkCount) {
						return;
					}
                	loopCount = Integer.valueOf(value);
                	GlobleInfo.intance.setCycle(loopCount);
				}
				
			}
		}
	}

	public void init(IViewPart view) {

		this.view = view;
	}
}
