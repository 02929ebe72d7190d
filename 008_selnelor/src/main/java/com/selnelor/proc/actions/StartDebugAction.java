/*
 * Starts a debug session from the debugger views, either offline by replaying a file chosen in the
 * select view or online over the active Telnet connection. run only proceeds when the list and
 * select views are open and GlobleInfo's debug state is true, which marks that no session is
 * running. Both start paths set that state to false before launching a background worker:
 * PackageBuilder offline, DebuggerThread online. The select view's controls are then locked so
 * that mainly stop stays usable, and StopDebugAction reverses this and sets the state back to
 * true.
 */
package com.selnelor.proc.actions;

import com.selnelor.proc.Messages;
import com.selnelor.proc.core.DebuggerThread;
import com.selnelor.proc.model.DebugView;
import com.selnelor.proc.server.DebuggerServer;
import com.selnelor.proc.server.GlobleInfo;
import com.selnelor.proc.utils.PackageBuilder;
import com.selnelor.proc.utils.ProcUtils;
import com.selnelor.proc.views.DebuggerListView;
import com.selnelor.proc.views.DebuggerProcInfoView;
import com.selnelor.proc.views.DebuggerSelectView;

import java.io.File;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.obvelin.connector.api.IConnection;
import org.obvelin.connector.api.telnet.TelnetConnection;
import org.obvelin.connector.manager.ConnectionManager;

public class StartDebugAction extends BaseActionDelegate {


	private IViewPart viewdebugPart;
	private IViewPart procInfoViewPart;
	private IViewPart selectViewPart;
	/**
	 * Mode of the last start: -1 before any, 0 after an offline attempt, 1 after an online start.
	 * It decides whether shared data is cleaned when switching to online.
	 */
	private int lastRecord=-1;
	private DebugView debugView;
	private DebuggerListView listView;
	private DebuggerSelectView selectView;
	private Tree tree;	
	static Logger logger = LogManager.getLogger(StartDebugAction.class);

	@Override
	public void run(IAction action) {
		super.run(action);
		int tabFolderIndex = GlobleInfo.intance.getTabFolderIndex();
		// The views are looked up on every click; if the select view or the list view is not open,
		// run does nothing.
		viewdebugPart = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView(DebuggerListView.ID);
		procInfoViewPart = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView(DebuggerProcInfoView.ID);
		selectViewPart = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView(DebuggerSelectView.ID);
		if(selectViewPart!=null&&viewdebugPart!=null&&viewdebugPart instanceof DebuggerListView){
			// A false debug state means a session is already running, so the click is ignored.
			if(GlobleInfo.intance.isDebugState()){
				listView = ((DebuggerListView) viewdebugPart);
				selectView = (DebuggerSelectView) selectViewPart;
				tree = selectView.getTree();
				Button offlineBtn = selectView.getOfflineBtn();
				Boolean select = offlineBtn.getSelection();
				// The offline check box picks the mode, and its "path" data holds the file chosen
				// in the select view.
				if(select){
					Object obj = offlineBtn.getData("path");
					if(obj!=null){
						if(obj instanceof String){
							String path = ((String)obj);
							File file = new File(path); 
							if(!file.exists()){
								// A missing file only warns, but lastRecord is still set to 0
								// below, so the next online start cleans up.
								MessageDialog.openWarning(Display.getCurrent().getActiveShell(),Messages.Information, Messages.FileNotExist);
							}else{
								ProcUtils.cleanAll();
								offlineDebugRun(tabFolderIndex,path);
							}							
						}
					}else{
						MessageDialog.openWarning(Display.getCurrent().getActiveShell(),Messages.Information, Messages.FileNotExist);
					}
					lastRecord=0;
				}else{
					// Shared data is cleaned only when the previous start was offline. For
					// example, offline then online calls cleanAll once, while two online starts in
					// a row keep the data.
					if(lastRecord==0){
						ProcUtils.cleanAll();
					}
					lastRecord=1;
					onlineDebugRun(tabFolderIndex);
				}
			}
		}
	}




	
	private void offlineDebugRun(int tabFolderIndex,String path) {
		// Offline replay needs at least one selected module in GlobleInfo; with none it warns and
		// starts nothing.
		if(GlobleInfo.intance.getModuleStates().size()<1){
			MessageDialog.openWarning(Display.getCurrent().getActiveShell(),Messages.Information,Messages.DebuggerListViewSelectModule);
			return;
		}
		GlobleInfo.intance.getTimeDifference().clear();
		DebuggerListView listView2 = (DebuggerListView) PlatformUI
				.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				.findView(DebuggerListView.ID);
		// The event list and remark tables are emptied so rows from the previous session do not
		// mix with the new file. If the list view is closed this step is skipped and null is
		// passed to PackageBuilder.
		if (listView2 != null) {
			GlobleInfo.intance.getDebugInfoServer().clearList();
			listView2.getTvListView().setInput(null);
			listView2.getTvListView().refresh();
			listView2.setRemark(null);
			listView2.getTvListRemark().setInput(null);
			listView2.getTvListRemark().refresh();
		}
		DebuggerProcInfoView procInfoViewPart = (DebuggerProcInfoView) PlatformUI
				.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				.findView(DebuggerProcInfoView.ID);
		DebuggerServer server = new DebuggerServer();

		PackageBuilder packageBuilder = new PackageBuilder(listView2,procInfoViewPart,server,selectView,path);
		// The state goes false before the thread starts, so a second click during startup is
		// ignored by run.
		GlobleInfo.intance.setDebugState(false);
		Thread thread = new Thread(packageBuilder);
		thread.start();
		GlobleInfo.intance.setOnce(false);
		selectView.getBtnRun().setEnabled(false);
		selectView.getBtnStop().setEnabled(true);
		selectView.getBtnSetCycle().setEnabled(false);
		selectView.getOfflineBtn().setEnabled(false);
		selectView.getOfflinePathBtn().setEnabled(false);
		selectView.getPathText().setEnabled(false);
		List<Button> buts = selectView.getButs();
		for (int i = 0; i < buts.size(); i++) {
			buts.get(i).setEnabled(false);
		}
		// Unlike the online path, the select-all control is left enabled here.
		if(selectView.allSelect!=null)
			selectView.allSelect.setEnabled(true);	
		
	
	}




	private void onlineDebugRun(int tabFolderIndex) {
		IConnection<?> active = ConnectionManager.INSTANCE.getActiveConnection();
	      if(active instanceof TelnetConnection) {
	    	  
	    	  TelnetConnection	 activeConnection = (TelnetConnection) ConnectionManager.INSTANCE.getActiveConnection();
	  			if (activeConnection==null) {
						MessageDialog.openWarning(Display.getCurrent().getActiveShell(),
								Messages.Information, Messages.Please_open_telnet);
						return;
					}

		    	  
				// Tab 0 and tab 1 of the select view need different selections. Any other index
				// starts nothing but still reaches the control locking at the end.
				if( tabFolderIndex==0){
						if(GlobleInfo.intance.getModuleStates().isEmpty()){
							MessageDialog.openWarning(viewdebugPart.getViewSite().getShell(),
									Messages.Information, Messages.DebuggerListViewSelectModule);
							return;
						}else{
							if(GlobleInfo.intance.isDebugState()){
								debugView = GlobleInfo.intance.getDebugView();
								if(debugView!=null){
									// Each start builds a fresh DebuggerServer and hands it to the
									// worker thread together with the views and the tab index.
									DebuggerServer server = new DebuggerServer();	
									GlobleInfo.intance.setDebugState(false);
									new Thread(new DebuggerThread(listView, debugView, (DebuggerProcInfoView) procInfoViewPart, server, tabFolderIndex)).start();
								}
								GlobleInfo.intance.setOnce(false);
								selectView.getBtnRun().setEnabled(false);
								selectView.getBtnStop().setEnabled(true);
								selectView.getOfflineBtn().setEnabled(false);
								selectView.getOfflinePathBtn().setEnabled(false);
								selectView.getPathText().setEnabled(false);
								logger.info("tabFolderIndex:"+tabFolderIndex);
							}
						}
						// Pipeline selections are cleared after any tab-0 start that got past the
						// module check.
						selectView.selectPipelineAll(false);
					}else if (tabFolderIndex==1){
						// Tab 1 needs, in turn, linked bind relation info, a bind selection and
						// linked check states. The first empty one shows its warning and stops the
						// start.
						if(GlobleInfo.intance.getLinkedBindRelationInfo().isEmpty()){
							MessageDialog.openWarning(viewdebugPart.getViewSite().getShell(), Messages.Information,
									Messages.DebuggerListViewPleanOBR);
							return;
						}else if(GlobleInfo.intance.getBindSelectStates().isEmpty()){
							MessageDialog.openWarning(viewdebugPart.getViewSite().getShell(),
									Messages.Information, Messages.DebuggerListViewSelectOBR);
							return;
						}else if(GlobleInfo.intance.getAlllinkedCheckStates().isEmpty()){
							MessageDialog.openWarning(viewdebugPart.getViewSite().getShell(),
									Messages.Information, Messages.DebuggerListViewSelectOBR);
							return;
						
						}else{
							if(GlobleInfo.intance.isDebugState()){
								debugView = GlobleInfo.intance.getDebugView();
								if(debugView!=null){	
									GlobleInfo.intance.setDebugState(false);
									DebuggerServer server = new DebuggerServer();									
									new Thread(new DebuggerThread(listView, debugView, (DebuggerProcInfoView) procInfoViewPart, server, tabFolderIndex)).start();
								}
								GlobleInfo.intance.setOnce(false);
								selectView.getBtnRun().setEnabled(false);
								selectView.getBtnStop().setEnabled(true);
								selectView.getBtnSetCycle().setEnabled(false);
								selectView.getOfflineBtn().setEnabled(false);
								selectView.getOfflinePathBtn().setEnabled(false);
							}						
							logger.info("tabFolderIndex:"+tabFolderIndex);
						}
						// After a tab-1 start, module buttons are unchecked as well as disabled,
						// and the module states in GlobleInfo are cleared.
						List<Button> buts = selectView.getButs();
						for (int i = 0; i < buts.size(); i++) {
							buts.get(i).setEnabled(false);
							buts.get(i).setSelection(false);
						}

						if(selectView.allSelect!=null){
							selectView.allSelect.setSelection(false);
							selectView.allSelect.setEnabled(false);
						}
						GlobleInfo.intance.getModuleStates().clear();
					}
				// Both tabs end by locking the select-all control, the module buttons and the
				// tree, so the selection cannot change while a session runs.
				if(selectView.allSelect!=null)
					selectView.allSelect.setEnabled(false);
				List<Button> buts = selectView.getButs();
				for (int i = 0; i < buts.size(); i++) {
					buts.get(i).setEnabled(false);
				}
				if(tree!=null)
					tree.setEnabled(false);
				
	      } else {
				MessageDialog.openWarning(Display.getCurrent().getActiveShell(),Messages.Information, Messages.Please_open_telnet);
			}
  			
	}




	/**
	 * Stores the hosting view, though run replaces it with a fresh lookup before using it.
	 */
	@Override
	public void init(IViewPart view) {
		viewdebugPart = view;
	}


	
}
