/*
 * Empties the debugger list when the list view is open in the active page. It clears the
 * server-side list, blanks both the list and remark viewers, and deletes the temporary folder of
 * offline log files.
 */
package com.selnelor.proc.actions;

import com.selnelor.proc.server.GlobleInfo;
import com.selnelor.proc.utils.FileUtils;
import com.selnelor.proc.utils.ProcUtils;
import com.selnelor.proc.views.DebuggerListView;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;

public class ClearListInfoAction extends BaseActionDelegate {

	private IViewPart view;
	private DebuggerListView listView;

	public void run(IAction action) {
			// Looked up afresh on each run, so the view stored by init is replaced by the one
			// found in the active page.
			view = PlatformUI
					.getWorkbench()
					.getActiveWorkbenchWindow()
					.getActivePage()
					.findView(DebuggerListView.ID);
			if (null != view) {
				if (view instanceof DebuggerListView) {
					listView = (DebuggerListView) view;
					GlobleInfo.intance.getDebugInfoServer().clearList();
					listView.getTvListView().setInput(null);
					listView.getTvListView().refresh();
					listView.setRemark(null);
					listView.getTvListRemark().setInput(null);
					listView.getTvListRemark().refresh();
					ProcUtils.delFolder(FileUtils
							.toAbsolutePath("Resources\\HiProc\\Temp\\"));
				}
			}
	}

	public void init(IViewPart view) {

		this.view = view;
	}
}
