/*
 * Starts the real-time chart in the timeline view, either live from three Telnet sessions or, with
 * no connection, on an offline axis. In live mode it first launches three TimelineThread samplers
 * and registers them with GlobleInfo's timeline thread manager, then opens
 * ParameterSettingsDialog. The dialog's settings go to the view's RealTimeChart, whose own thread
 * is started only if it is not already running. Cancelling, losing the connection or choosing
 * offline stops the samplers through ProcUtils.closeThreadAll and clears the Telnet server list.
 */
package com.selnelor.proc.actions;

import com.selnelor.advance.RealTimeChart;
import com.selnelor.proc.Messages;
import com.selnelor.proc.core.TimeLine;
import com.selnelor.proc.core.TimelineThread;
import com.selnelor.proc.model.DebugCommand;
import com.selnelor.proc.model.TimeLineSetting;
import com.selnelor.proc.server.GlobleInfo;
import com.selnelor.proc.server.TelnetServer;
import com.selnelor.proc.ui.ParameterSettingsDialog;
import com.selnelor.proc.utils.MessageUtils;
import com.selnelor.proc.utils.ProcUtils;
import com.selnelor.proc.views.DebuggerTimelineView;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.obvelin.connector.api.telnet.TelnetConnection;
import org.obvelin.connector.manager.ConnectionManager;

public class StartTimelineAction extends BaseActionDelegate {


	static Logger logger = LogManager.getLogger(StartTimelineAction.class);
	@Override
	public void run(IAction action) {
		DebuggerTimelineView window = (DebuggerTimelineView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView(DebuggerTimelineView.ID);
		boolean isActilve = isActilve();
		if(isActilve){
			// The DDR query comes from the first command named "DDR" in the debug view's commands.
			// With no debug view the list is empty and the warning below fires.
			ArrayList<DebugCommand> commandList = GlobleInfo.intance.getDebugView() == null ? new ArrayList<DebugCommand>() : GlobleInfo.intance.getDebugView().getCommands();
			String ddrcommand = null;
			for (int i = 0; i < commandList.size(); i++) {
				DebugCommand command = commandList.get(i);
				if (command.getName().equals("DDR")) {
					ddrcommand = command.getCommand();
					break;
				}
			}
			if(ddrcommand==null){
				MessageDialog.openWarning(Display.getCurrent().getActiveShell(),Messages.Information, Messages.DDRCONFIGERROR);
				return ;
			}
			List<TelnetServer> list = GlobleInfo.intance.getTelnetServersConnection();
			// Sampling needs exactly three Telnet sessions, one per sampler: index 0 for CPU, 1
			// for DDR and 2 for the memory reads.
			if(list==null||list.size()!=3){
				MessageUtils.showMessage(-1, Messages.TIMELINETITLE, Messages.TIMELINTNOTSTART);
				return ;
			}

			TimelineThread runnable = new TimelineThread(list.get(0),"top | grep ^CPU:","CPU");
			new Thread(runnable).start();
			GlobleInfo.intance.getTimelineThreadManager().add(runnable);
			
			runnable = new TimelineThread(list.get(1), ddrcommand,"DDR");
			new Thread(runnable).start();
			GlobleInfo.intance.getTimelineThreadManager().add(runnable);
		
			// The third sampler takes several shell commands at once instead of one command and a
			// label.
			runnable = new TimelineThread(list.get(2), new String[]{"cat /proc/umap/vb","cat /proc/umap/vdec","cat /proc/umap/venc","cat /proc/meminfo","cat /proc/media-mem | grep remain"});
			new Thread(runnable).start();
			GlobleInfo.intance.getTimelineThreadManager().add(runnable);
			
	
			logger.info("start");
			logger.info("start timeline action"+GlobleInfo.intance.getStartTimeLineAction());
			logger.info("stop timeline action"+GlobleInfo.intance.getStopTimeLineAction());
	
	
			RealTimeChart rtcp = window.getRtcp();
			List<TimeLine> timeList = rtcp.getAllResult();
			ParameterSettingsDialog d = new ParameterSettingsDialog(
					Display.getCurrent().getActiveShell(), timeList,false);
			int result = d.open();
			// 0 is the dialog's OK code; any other result goes to the sampler cleanup at the end.
			if(result==0){
				// the connection may have been closed while the dialog was open
				if(!isActilve()){
					ProcUtils.closeThreadAll(GlobleInfo.intance.getTimelineThreadManager());
					if(GlobleInfo.intance.getTelnetServers()!=null)
						GlobleInfo.intance.getTelnetServers().clear();
					return ;
				}
				List<TimeLineSetting> normalResult = d.getAllSetting();
	
				// The time value is multiplied into milliseconds as minutes, e.g. 10 becomes
				// 600000.
				int time = d.getTime();
				if(time>=5||time<=30){
					time = time*60*1000;
				}
				boolean offline = d.isOffline();
				String path = d.getOfflinePath();
				int sumLine = d.getSumLine();
				// Offline replay needs no live samples, so the samplers are stopped before the
				// chart gets its settings.
				if(offline){
					ProcUtils.closeThreadAll(GlobleInfo.intance.getTimelineThreadManager());
					if(GlobleInfo.intance.getTelnetServers()!=null)
					GlobleInfo.intance.getTelnetServers().clear();	
				}
				rtcp.setSettings(normalResult,time,offline,path,sumLine);
				
				List<String> nameList = ProcUtils.getString(normalResult);
				rtcp.refresh(nameList);	
				// Because the chart thread is started only when inactive, repeated starts just
				// update its settings and series names.
				if(!rtcp.isActive()){
					rtcp.setActive(true);
					new Thread(rtcp).start();
				}
				// In every case the stored start action ends up being this action.
				if(GlobleInfo.intance.getStartTimeLineAction()==null){
					GlobleInfo.intance.setStartTimeLineAction(action);
				}else{
					if(!GlobleInfo.intance.getStartTimeLineAction().equals((action))){
						GlobleInfo.intance.setStartTimeLineAction(action);
					}
				}
				// In live mode this action is disabled and the stop action enabled, so sampling
				// can only end through stop, and the view's page stays locked meanwhile.
				if(offline){
					
					window.setPageEnabled(true);
				}else{
					if(GlobleInfo.intance.getStopTimeLineAction()!=null){
						GlobleInfo.intance.getStopTimeLineAction().setEnabled(true);
					}
					action.setEnabled(false);
					
					window.setPageEnabled(false);
				}
	
			}else{
				ProcUtils.closeThreadAll(GlobleInfo.intance.getTimelineThreadManager());
				if(GlobleInfo.intance.getTelnetServers()!=null)
				GlobleInfo.intance.getTelnetServers().clear();
			}
			
		}else{
			// Without a Telnet connection the user may still open the chart on an offline axis; no
			// samplers are started on this path.
			boolean openConfirm = MessageDialog.openConfirm(Display.getCurrent().getActiveShell(), Messages.Information, Messages.USEOFFLINEAXIS);
			if(openConfirm){
				RealTimeChart rtcp = window.getRtcp();
				List<TimeLine> timeList = rtcp.getAllResult();
				ParameterSettingsDialog d = new ParameterSettingsDialog(
						Display.getCurrent().getActiveShell(), timeList,openConfirm);
				int result = d.open();
				if(result==0){
					List<TimeLineSetting> normalResult = d.getAllSetting();
					int time = d.getTime();
					if(time>=5||time<=30){
						time = time*60*1000;
					}
					boolean offline = d.isOffline();
					String path = d.getOfflinePath();
					int sumLine = d.getSumLine();
					rtcp.setSettings(normalResult,time,offline,path,sumLine);
					
					List<String> nameList = ProcUtils.getString(normalResult);
					rtcp.refresh(nameList);	
					if(!rtcp.isActive()){
						rtcp.setActive(true);
						new Thread(rtcp).start();
					}
					if(GlobleInfo.intance.getStartTimeLineAction()==null){
						GlobleInfo.intance.setStartTimeLineAction(action);
					}else{
						if(!GlobleInfo.intance.getStartTimeLineAction().equals((action))){
							GlobleInfo.intance.setStartTimeLineAction(action);
						}
					}
				}
				
			
						// The page is enabled once the user agrees to the offline axis, even if
						// the dialog was then cancelled.
						window.setPageEnabled(true);
			}else{
				MessageDialog.openInformation(Display.getCurrent().getActiveShell(),
					Messages.Information, Messages.Please_open_telnet);
				// Declining shows a notice and disables the page.
				window.setPageEnabled(false);
			}
		}
		

		
	}

	/**
	 * True whenever the active connection is a TelnetConnection.
	 */
	private boolean isActilve(){
		Object	 activeConnection = ConnectionManager.INSTANCE.getActiveConnection();
  			if (!(activeConnection instanceof TelnetConnection)) {
				return false;
			}
  		return true;
	}
	
	
	
}
