/*
 * Stops live timeline collection: deactivates the open timeline view's chart, closes every thread
 * in the shared timeline thread manager and empties the telnet server collection. It then records
 * this action in the global state and, if a start action is registered, enables it and disables
 * this one.
 */
package com.selnelor.proc.actions;

import com.selnelor.advance.RealTimeChart;
import com.selnelor.proc.server.GlobleInfo;
import com.selnelor.proc.utils.ProcUtils;
import com.selnelor.proc.views.DebuggerTimelineView;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jface.action.IAction;
import org.eclipse.ui.PlatformUI;

public class StopTimelineAction extends BaseActionDelegate {
	static Logger logger = LogManager.getLogger(StopTimelineAction.class);

	@Override
	public void run(IAction action) {
		super.run(action);
		DebuggerTimelineView timeline = (DebuggerTimelineView) PlatformUI
				.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView(DebuggerTimelineView.ID);
		
		// findView returns null when the timeline view is not open, so the chart step is skipped
		// then.
		if(timeline != null){
			RealTimeChart rtcp = timeline.getRtcp();
			if(rtcp.isActive()){
				rtcp.setActive(false);
			}
		}
		//关闭所有时间线线程并清空telnet连接
		ProcUtils.closeThreadAll(GlobleInfo.intance.getTimelineThreadManager());
		
		if(GlobleInfo.intance.getTelnetServers() != null){
			GlobleInfo.intance.getTelnetServers().clear();
		}
		
		// Both branches store this action, so the global always ends up holding the most recently
		// run stop action.
		if(GlobleInfo.intance.getStopTimeLineAction() == null){
			GlobleInfo.intance.setStopTimeLineAction(action);
		}else if(!GlobleInfo.intance.getStopTimeLineAction().equals(action)){
			GlobleInfo.intance.setStopTimeLineAction(action);
		}
		
		// Enabled states are swapped only when a start action has been registered; otherwise this
		// action stays enabled.
		if(GlobleInfo.intance.getStartTimeLineAction() != null){
			logger.info("stop");
			
			logger.info("Start timeline action "+GlobleInfo.intance.getStartTimeLineAction());
			
			GlobleInfo.intance.getStartTimeLineAction().setEnabled(true);
			action.setEnabled(false);
			
			logger.info("Stop timeline action "+action);
		}

	}

}
