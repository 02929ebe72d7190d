/*
 * Clears the category information held by the proc info view's manager, both its main list and the
 * other list. It then updates the view's text box from the now-cleared main list.
 */
package com.selnelor.proc.actions;

import com.selnelor.proc.server.ProcCatInfoManager;
import com.selnelor.proc.views.DebuggerProcInfoView;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;

public class ClearProcInfoAction extends BaseActionDelegate {

	private IViewPart view;

	public void run(IAction action) {
		view = PlatformUI
				.getWorkbench()
				.getActiveWorkbenchWindow()
				.getActivePage()
				.findView(DebuggerProcInfoView.ID);
		if (null != view) {
			if (view instanceof DebuggerProcInfoView) {
				DebuggerProcInfoView debuggerProcInfoView = (DebuggerProcInfoView) view;
				ProcCatInfoManager procCatInfoManager = debuggerProcInfoView.getProcCatInfoManager();
				procCatInfoManager.getOtherList().clear();
				procCatInfoManager.getProcCatInfoList().clear();
				// When the list's text form is "[]" the box is set to an empty string instead of
				// showing the brackets; any other text is shown as is.
				String str =procCatInfoManager.getProcCatInfoList().toString();
				if (str.equalsIgnoreCase("[]")) {
					debuggerProcInfoView.getCatInfotext().setText("");
				} else {
					debuggerProcInfoView.getCatInfotext().setText(str);
				}
			}
		}
	}

	public void init(IViewPart view) {

		this.view = view;
	}

}
