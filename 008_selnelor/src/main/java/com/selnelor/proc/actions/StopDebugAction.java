/*
 * Ends a debug session from the user's side. It sets GlobleInfo's debug state back to true, which
 * lets StartDebugAction start again, and clears the stored time differences. It then re-enables
 * the select view's run, cycle, offline, module and tree controls and disables stop, undoing what
 * a start locked.
 */
package com.selnelor.proc.actions;

import com.selnelor.proc.server.GlobleInfo;
import com.selnelor.proc.views.DebuggerSelectView;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;

public class StopDebugAction extends BaseActionDelegate {

	private IViewPart selectViewPart;
	private DebuggerSelectView selectView;
	private Tree tree;	

	static Logger logger = LogManager.getLogger(StopDebugAction.class);

	@Override
	public void run(IAction action) {
		selectViewPart = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView(DebuggerSelectView.ID);
		// These state changes happen before the view check, so they apply even when the select
		// view is closed and the method returns early.
		if(!GlobleInfo.intance.isDebugState()){
			GlobleInfo.intance.setDebugState(true);
		}
		GlobleInfo.intance.getTimeDifference().clear();
		if(selectViewPart!=null){
			selectView = (DebuggerSelectView) selectViewPart;
			selectView.getBtnRun().setEnabled(true);
			selectView.getBtnStop().setEnabled(false);
			selectView.getBtnSetCycle().setEnabled(true);
			selectView.getOfflineBtn().setEnabled(true);
			selectView.getOfflinePathBtn().setEnabled(true);
			selectView.getPathText().setEnabled(true);
			tree = selectView.getTree();
			logger.info("set btn enabled");
		} else {
			return;
		}

		// Every module check box is enabled again, and its checked state is left as it was.
		List<Button> buts = selectView.getButs();
		for (int i = 0; i < buts.size(); i++) {
			buts.get(i).setEnabled(true);
			logger.info("set buttons enabled");
		}

		if(selectView.allSelect!=null)
			selectView.allSelect.setEnabled(true);

		Button offlineBtn = selectView.getOfflineBtn();
		Boolean select = offlineBtn.getSelection();
		if(select){
			offlineBtn.setEnabled(true);
			selectView.getOfflinePathBtn().setEnabled(true);
			if(!GlobleInfo.intance.isDebugState()){
				GlobleInfo.intance.setDebugState(true);
			}
		
		}
		
		if(tree!=null)
			tree.setEnabled(true);
		
		
	}

}
