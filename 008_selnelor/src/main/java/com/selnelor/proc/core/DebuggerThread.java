/*
 * Runs one diagnosis session as a polling loop that sleeps for the global cycle between passes.
 * While the ProcInfo map is empty, each pass reads every model's proc text from the server. It
 * stores a cloned ProcInfo under each model name whose proc the server confirms. Once the map
 * holds entries, each pass builds the bind-relation list, runs server.debugRun and passes any
 * results to the debug info server for the list view. State is shared through GlobleInfo.intance.
 * Its debug-state flag is the stop signal, checked after each model and each stage.
 */
package com.selnelor.proc.core;

import com.selnelor.proc.model.BindRelationInfo;
import com.selnelor.proc.model.BindRelationInfoManager;
import com.selnelor.proc.model.DebugBvtInfo;
import com.selnelor.proc.model.DebugModel;
import com.selnelor.proc.model.DebugView;
import com.selnelor.proc.model.ProcInfo;
import com.selnelor.proc.server.DebuggerServer;
import com.selnelor.proc.server.GlobleInfo;
import com.selnelor.proc.views.DebuggerListView;
import com.selnelor.proc.views.DebuggerProcInfoView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DebuggerThread implements Runnable
{
	private DebuggerListView listView;
	private DebugView debugView;
	private DebuggerProcInfoView procinfoView;
	private DebuggerServer server;
	/**
	 * Maps each model name to its captured ProcInfo. Whether the map is empty decides which phase
	 * run() performs.
	 */
	private ConcurrentHashMap<String, ProcInfo> map = new ConcurrentHashMap<String, ProcInfo>(
			100);
	/**
	 * A template relation handed to the server when it builds relations for tab 0.
	 */
	private BindRelationInfo info = new BindRelationInfo();
	/**
	 * A prototype that is deep-cloned for each model, and also passed to debugRun.
	 */
	private ProcInfo procInfo = new ProcInfo();
	private int tabFolderIndex;

	Logger logger = LogManager.getLogger(DebuggerThread.class);

	public DebuggerThread(DebuggerListView listView, DebugView debugView,
			DebuggerProcInfoView procinfoView, DebuggerServer server,
			int tabFolderIndex)
	{
		super();
		this.listView = listView;
		this.debugView = debugView;
		this.procinfoView = procinfoView;
		this.server = server;
		this.tabFolderIndex = tabFolderIndex;
	}

	@Override
	public void run()
	{
		// Records which tab started this session before any polling starts.
		GlobleInfo.intance.setTabStartFolderIndex(tabFolderIndex);
		// Reused across passes and cleared at the start of each analysis pass.
		ArrayList<BindRelationInfo> linkeds = new ArrayList<BindRelationInfo>(
				300);
		do {
			if (map.size() <= 0) {
				GlobleInfo.intance.setSelf(true);
				// Marks the session as self-started and drops relations left over from earlier
				// passes before collecting again.
				GlobleInfo.intance.getAllBindRelationInfo().clear();
				String temp;
				for (int i = 0; i < debugView.getDebugModels().size(); i++) {
					DebugModel model = (DebugModel) debugView.getDebugModels().get(i);

					temp = server.getString(model.getProc());

					boolean errorFlag = server.isExsitProc(
							model.getTableTitle(), temp);

					if (errorFlag) {
						// If deepClone returns null, the model is skipped for this pass and stays
						// out of the map.
						ProcInfo newProc = (ProcInfo) procInfo.deepClone();
						if (newProc != null) {
							newProc.setMess(temp);
							newProc.setTime(server.getCurrentTime());
							map.put(model.getName(), newProc);
							if (model.getProc() != null) {
								// A separate ProcInfo is sent to the proc-info view, so the view
								// does not share the object stored in the map.
								ProcInfo procInfo = new ProcInfo();
								procInfo.setMess(temp);
								procInfo.setTime(server.getCurrentTime());
								procinfoView.sendCatCommand(procInfo);
							}
						}
					}
					if (GlobleInfo.intance.isDebugState()) {
						logger.error("The end of diagnosis......");
						return;
					}
				}
				if (GlobleInfo.intance.isDebugState()) {
					logger.error("The end of diagnosis......");
					return;
				}

			} else {

				ArrayList<DebugBvtInfo> result = new ArrayList<DebugBvtInfo>(
						200);
				linkeds.clear();
				// On any tab other than 0, the relations of all checked managers are merged
				// without duplicates and published globally. On tab 0, the server fills the list
				// instead.
				if (tabFolderIndex != 0) {
					List<BindRelationInfoManager> linkedChecks = GlobleInfo.intance
							.getAlllinkedCheckStates();
					BindRelationInfoManager lindkedList;
					for (int i = 0; i < linkedChecks.size(); i++) {
						lindkedList = linkedChecks.get(i);
						for (int j = 0; j < lindkedList.getBindRelationInfo()
								.size(); j++) {
							BindRelationInfo info = (BindRelationInfo) lindkedList
									.getBindRelationInfo().get(j);
							boolean exist = existlinkedBindRelations(linkeds,
									info);
							if (!exist) {
								linkeds.add(info);
							}
						}
					}
					linkedChecks = null;
					GlobleInfo.intance.setAllBindRelationInfo(linkeds);

				} else {
					server.getModuleRelationShip(linkeds, map, info,
							debugView);
				}

				if (GlobleInfo.intance.isDebugState()) {
					logger.error("The end of diagnosis......");
					return;
				}

				server.debugRun(result, debugView, linkeds,
						procinfoView, null, map, procInfo);

				// Results are published when there are any, or when a filter refresh is pending.
				// Clearing the flag afterwards gives one refresh per request.
				if (result.size() > 0 || GlobleInfo.intance.isFilter()) {
					GlobleInfo.intance.getDebugInfoServer().add(result,
							listView, null, tabFolderIndex);
					GlobleInfo.intance.setFilter(false);
				}

				if (GlobleInfo.intance.isDebugState()) {
					logger.error("The end of diagnosis......");
					return;
				}
			}
			try {
				// An interrupt only logs and prints a stack trace. The loop then continues to the
				// stop check.
				Thread.sleep(GlobleInfo.intance.getCycle());
			} catch (InterruptedException e) {
				logger.error(e.getMessage());
				e.printStackTrace();
			}
		} while (!GlobleInfo.intance.isDebugState());
		logger.error("The end of diagnosis......");
	}

	/**
	 * A linear scan using equalsValue rather than equals, so merging n relations costs about n²
	 * comparisons.
	 */
	private boolean existlinkedBindRelations(
			ArrayList<BindRelationInfo> linkedBindRelations,
			BindRelationInfo info)
	{
		BindRelationInfo oldInfo;
		for (int j = 0; j < linkedBindRelations.size(); j++) {
			oldInfo = linkedBindRelations.get(j);
			if (info.equalsValue(oldInfo)) {
				return true;
			}
		}
		return false;

	}
}
