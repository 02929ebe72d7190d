/*
 * Keeps the shared state of the program in one singleton reached through intance: collected proc
 * records, time differences, bind-relation and module selections, offline module entries, save
 * paths, UI flags, thread objects and telnet connections. Each collection getter returns the field
 * itself, so callers read and change the shared lists directly rather than copies. addLinked and
 * removeLinked keep bindSelectStates in step with the managers in linkedCheckStates, and the
 * selection setters drop duplicates by equalsValue or equals. Telnet connections are obtained
 * lazily from ProcUtils. Only getTelnetServersConnection is synchronized, and debugState is the
 * only volatile field.
 */
package com.selnelor.proc.server;

import com.selnelor.proc.core.DebugInfoResultServer;
import com.selnelor.proc.core.RecordingLogMppThread;
import com.selnelor.proc.core.SendCommandThread;
import com.selnelor.proc.core.TimelineThread;
import com.selnelor.proc.model.BindRelationInfo;
import com.selnelor.proc.model.BindRelationInfoImage;
import com.selnelor.proc.model.BindRelationInfoManager;
import com.selnelor.proc.model.DebugView;
import com.selnelor.proc.model.ProcInfo;
import com.selnelor.proc.model.ProcOffLineInfo;
import com.selnelor.proc.model.TimeDifference;
import com.selnelor.proc.utils.ProcUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jface.action.IAction;
import org.obvelin.exceptions.TelnetLoginException;

/**
 * globle变量操作.
 */
public class GlobleInfo {
	/**
	 * Application log
	 */
	static Logger logger = LogManager.getLogger(GlobleInfo.class);
	/**
	 * The single instance; since the constructor is private, every caller shares this one set of
	 * fields.
	 */
	public static final GlobleInfo intance = new GlobleInfo();

	/**
	 * setDebugInfo appends here without a duplicate check; 200 is only the starting capacity, not
	 * a limit.
	 */
	private ArrayList<ProcInfo> debugInfos = new ArrayList<ProcInfo>(200);
	private DebugInfoResultServer debugInfoServer = new DebugInfoResultServer();

	private boolean tempSave = true;
	private boolean save = true;
	

	private boolean once = false;

	private ArrayList<TimeDifference> timeDifference = new ArrayList<TimeDifference>(
			200);

	private String logMppInfo;
	private String procSavePath, procInfoPath,procLogMppSavePath,timeLinePath;

	/**
	 * setLinkedBindRelationInfo replaces this list wholesale, so a list obtained earlier from the
	 * getter no longer reflects the stored value after a replacement.
	 */
	private List<List<BindRelationInfoManager>> linkedBindRelationInfo = new ArrayList<List<BindRelationInfoManager>>(
			200);

	/**
	 * addLinked adds a manager here only when no equal one is already listed.
	 */
	private List<BindRelationInfoManager> linkedCheckStates = new ArrayList<>(
			200);

	private boolean isModul;

	private ArrayList<BindRelationInfo> allBindRelationInfo = new ArrayList<>(
			200);

	/**
	 * Filled by setBindSelectState and by addLinked; an entry is added only if no stored entry
	 * matches it by equalsValue.
	 */
	private ArrayList<BindRelationInfo> bindSelectStates = new ArrayList<>(200);

	/**
	 * The single-entry setModuleSelectStates follows the same equalsValue rule, while the overload
	 * that takes a list replaces this field.
	 */
	private ArrayList<BindRelationInfo> moduleSelectStates = new ArrayList<>(
			200);

	private List<BindRelationInfoImage> oldBindRelationInfoImages;
	private ProcTimelineManager procTimelineManager = new ProcTimelineManager();
	/**
	 * Static, so the list belongs to the class rather than the instance; 16 is only the initial
	 * capacity.
	 */
	private static List<TimelineThread> timelineThreadManager = new ArrayList<TimelineThread>(
			16);
	private RecordingLogMppThread recordingLogMppThread;
	private SendCommandThread commandLogMppThread;// proc文件发送命令
	/**
	 * Static and null until setTelnetServers or getTelnetServersConnection assigns it;
	 * getTelnetServers returns it as it stands, which may be null.
	 */
	private static List<TelnetServer> telnetServers;

	public static void setTelnetServers(List<TelnetServer> telnetServers) {
		GlobleInfo.telnetServers = telnetServers;
	}

	/**
	 * Created lazily by getTelnetServer, and it stays null for as long as the login keeps failing.
	 */
	private TelnetServer telnetServer;
	private boolean isFilter;
	/**
	 * Searched by getNewProcOffLineInfo; setpProcOffLineInfos appends to it without checking for
	 * duplicates.
	 */
	private List<ProcOffLineInfo> procOffLineInfos = new ArrayList<ProcOffLineInfo>(
			500);

	/**
	 * setModuleState keeps the entries unique by String.equals.
	 */
	private ArrayList<String> moduleStates = new ArrayList<>(100);

	/**
	 * 打印等级,默认info
	 */
	private String selectLevel = "Info";
	private int tabFolderIndex;
	private int tabStartFolderIndex;
	private DebugView debugView;

	/**
	 * true选中;false取消
	 */
	private boolean select = true;

	private String tsSavePath;
	/**
	 * 周期
	 */
	private int cycle = 1000;

	/**
	 * 抓取状态
	 */
	private boolean catState = false;

	/**
	 * 展示状态
	 */
	private volatile boolean debugState = true;
	private boolean offlineDebugState = true;

	private boolean self = true;

	private IAction startTimeLineAction;
	private IAction stopTimeLineAction;

	private GlobleInfo() {
	}

	public String getTsSavePath() {
		return tsSavePath;
	}

	public void setTsSavePath(String tsSavePath) {
		this.tsSavePath = tsSavePath;
	}

	public int getCycle() {
		return cycle;
	}

	public void setCycle(int cycle) {
		this.cycle = cycle;
	}

	public boolean isCatState() {
		return catState;
	}

	public void setCatState(boolean catState) {
		this.catState = catState;
	}

	public boolean isDebugState() {
		return debugState;
	}

	public void setDebugState(boolean debugState) {
		this.debugState = debugState;
	}

	public String getProcSavePath() {
		return procSavePath;
	}

	public void setProcSavePath(String procSavePath) {
		this.procSavePath = procSavePath;
	}

	public List<BindRelationInfoManager> getAlllinkedCheckStates() {
		return linkedCheckStates;
	}

	/**
	 * Registers every BindRelationInfo of the manager in bindSelectStates through
	 * setBindSelectState, which skips any already matched by equalsValue, then adds the manager
	 * itself unless an equal one is already listed. Adding the same manager twice therefore leaves
	 * one manager entry and no repeated infos.
	 */
	public void addLinked(BindRelationInfoManager linkedCheckState) {
		for (int j = 0; j < linkedCheckState.getBindRelationInfo().size(); j++) {
			BindRelationInfo info = linkedCheckState.getBindRelationInfo().get(
					j);
			setBindSelectState(info);
		}

		boolean constainsFlag = false;
		// The scan continues after a match; it only sets the flag.
		for (int i = 0; i < linkedCheckStates.size(); i++) {
			if (linkedCheckStates.get(i).equals(linkedCheckState)) {
				constainsFlag = true;
			}
		}

		if (!constainsFlag) {
			linkedCheckStates.add(linkedCheckState);
		}
	}

	/**
	 * Reverses addLinked: each of the manager's infos is taken out of bindSelectStates by
	 * equalsValue, then the manager is removed by equals. An info that another linked manager also
	 * holds is removed as well, because the list keeps only one entry per value.
	 */
	public void removeLinked(BindRelationInfoManager linkedCheckState) {
		for (int j = 0; j < linkedCheckState.getBindRelationInfo().size(); j++) {
			BindRelationInfo info = linkedCheckState.getBindRelationInfo().get(
					j);
			deleteBindSelectState(info);
		}
		linkedCheckStates.remove(linkedCheckState);
	}

	/**
	 * Clears only the manager list; bindSelectStates keeps the infos that addLinked put there.
	 */
	public void cleanLinked() {
		linkedCheckStates.clear();
	}

	public ArrayList<ProcInfo> getDebugInfos() {
		return debugInfos;
	}

	/**
	 * Appends rather than replaces, despite the setter-style name.
	 */
	public void setDebugInfo(ProcInfo debugInfo) {
		debugInfos.add(debugInfo);
	}

	public List<List<BindRelationInfoManager>> getLinkedBindRelationInfo() {
		return linkedBindRelationInfo;
	}

	public void setLinkedBindRelationInfo(
			List<List<BindRelationInfoManager>> linkedBindRelationInfo) {
		this.linkedBindRelationInfo = linkedBindRelationInfo;
	}

	public ArrayList<BindRelationInfo> getBindSelectStates() {
		return bindSelectStates;
	}

	/**
	 * Deduplicates by value: a new object that equalsValue a stored one is not added. For example,
	 * storing A and then passing a copy of A leaves the list size at 1.
	 */
	public void setBindSelectState(BindRelationInfo selectState) {
		boolean constainsFlag = false;
		for (int i = 0; i < bindSelectStates.size(); i++) {
			if (bindSelectStates.get(i).equalsValue(selectState)) {
				constainsFlag = true;
			}
		}

		if (!constainsFlag) {
			bindSelectStates.add(selectState);
		}
	}

	/**
	 * Matches by equalsValue, so the argument does not have to be the same object that was added.
	 */
	public void deleteBindSelectState(BindRelationInfo selectState) {
		for (int i = 0; i < bindSelectStates.size(); i++) {
			if (bindSelectStates.get(i).equalsValue(selectState)) {
				bindSelectStates.remove(i);
			}
		}
	}

	public ArrayList<BindRelationInfo> getModuleSelectStates() {
		return moduleSelectStates;
	}

	/**
	 * Maps the aliases REGION, VI and VO, in any case, to RGN, VIU and VOU. It then returns the
	 * first entry whose model equals the name ignoring case and that is both valid and in use, or
	 * null when none qualifies. For example, "vi" finds an entry with model "VIU". A null name
	 * throws NullPointerException once the list holds entries, because equalsIgnoreCase is called
	 * on it.
	 */
	public ProcOffLineInfo getNewProcOffLineInfo(String name) {
		if ("REGION".equalsIgnoreCase(name)) {
			name = "RGN";
		} else if ("VI".equalsIgnoreCase(name)) {
			name = "VIU";
		} else if ("VO".equalsIgnoreCase(name)) {
			name = "VOU";
		}

		for (int i = 0; i < procOffLineInfos.size(); i++) {
			ProcOffLineInfo procOffLineInfo = procOffLineInfos.get(i);
			if (name.equalsIgnoreCase(procOffLineInfo.getModel())
					&& procOffLineInfo.isValid() && procOffLineInfo.isUse()
					) {
				return procOffLineInfo;
			}
		}
		return null;
	}

	public void setpProcOffLineInfos(ProcOffLineInfo procOffLineInfo) {
		procOffLineInfos.add(procOffLineInfo);
	}

	/**
	 * Adds one entry unless an existing one matches by equalsValue; the overload that takes a list
	 * replaces the whole field instead.
	 */
	public void setModuleSelectStates(BindRelationInfo moduleSelectState) {
		boolean constainsFlag = false;
		for (int i = 0; i < moduleSelectStates.size(); i++) {
			if (moduleSelectStates.get(i).equalsValue(moduleSelectState)) {
				constainsFlag = true;
			}
		}

		if (!constainsFlag) {
			moduleSelectStates.add(moduleSelectState);
		}
	}

	/**
	 * Removal also matches by equalsValue, not by identity.
	 */
	public void deleteModuleSelectStates(BindRelationInfo moduleSelectState) {
		for (int i = 0; i < moduleSelectStates.size(); i++) {
			if (moduleSelectStates.get(i).equalsValue(moduleSelectState)) {
				moduleSelectStates.remove(i);
			}
		}
	}

	public boolean isSelect() {
		return select;
	}

	public void setSelect(boolean select) {
		this.select = select;
	}

	public ArrayList<String> getModuleStates() {
		return moduleStates;
	}

	/**
	 * Uniqueness uses String.equals, so case matters: "VI" and "vi" are kept as two entries.
	 */
	public void setModuleState(String module) {
		boolean constainsFlag = false;
		for (int i = 0; i < moduleStates.size(); i++) {
			if (moduleStates.get(i).equals(module)) {
				constainsFlag = true;
			}
		}
		if (!constainsFlag) {
			moduleStates.add(module);
		}
	}

	public void deleteModuleState(String module) {
		for (int i = 0; i < moduleStates.size(); i++) {
			if (moduleStates.get(i).equals(module)) {
				moduleStates.remove(i);
			}
		}
	}

	public String getSelectLevel() {
		return selectLevel;
	}

	public void setSelectLevel(String selectLevel) {
		this.selectLevel = selectLevel;
	}

	public DebugInfoResultServer getDebugInfoServer() {
		return debugInfoServer;
	}

	public void setDebugInfoServer(DebugInfoResultServer debugInfoServer) {
		this.debugInfoServer = debugInfoServer;
	}

	public boolean isTempSave() {
		return tempSave;
	}

	public void setTempSave(boolean tempSave) {
		this.tempSave = tempSave;
	}

	public boolean isSave() {
		return save;
	}

	public void setSave(boolean save) {
		this.save = save;
	}

	public int getTabFolderIndex() {
		return tabFolderIndex;
	}

	public void setTabFolderIndex(int tabFolderIndex) {
		this.tabFolderIndex = tabFolderIndex;
	}

	public boolean isOnce() {
		return once;
	}

	public void setOnce(boolean once) {
		this.once = once;
	}

	public ArrayList<TimeDifference> getTimeDifference() {
		return timeDifference;
	}

	/**
	 * Appends to the list rather than replacing it.
	 */
	public void setTimeDifference(TimeDifference timeDifference) {
		this.timeDifference.add(timeDifference);
	}

	/**
	 * Stores the caller's list itself, so later changes made through either reference affect the
	 * shared state.
	 */
	public void setModuleSelectStates(
			ArrayList<BindRelationInfo> moduleSelectStates) {
		this.moduleSelectStates = moduleSelectStates;
	}

	public ArrayList<BindRelationInfo> getAllBindRelationInfo() {
		return allBindRelationInfo;
	}

	public void setAllBindRelationInfo(
			ArrayList<BindRelationInfo> allBindRelationInfo) {
		this.allBindRelationInfo = allBindRelationInfo;
	}

	public boolean isOfflineDebugState() {
		return offlineDebugState;
	}

	public void setOfflineDebugState(boolean offlineDebugState) {
		this.offlineDebugState = offlineDebugState;
	}

	public List<ProcOffLineInfo> getProcOffLineInfos() {
		return procOffLineInfos;
	}

	public ProcTimelineManager getProcTimelineManager() {
		return procTimelineManager;
	}

	public List<TimelineThread> getTimelineThreadManager() {
		return timelineThreadManager;
	}

	public List<TelnetServer> getTelnetServers() {
		return telnetServers;
	}

	/**
	 * Reloads the list from ProcUtils when it is null or holds any count other than three, and
	 * otherwise returns the cached list. If a reload yields two servers, for example, the next
	 * call reloads again. Because the method is synchronized, two threads cannot reload through it
	 * at the same time.
	 */
	public synchronized List<TelnetServer> getTelnetServersConnection() {
		if (telnetServers == null) {
			setTelnetServers(ProcUtils.getTelnetServers());
		} else if (telnetServers.size() != 3) {
			setTelnetServers(ProcUtils.getTelnetServers());
		}
		return telnetServers;
	}

	public String getProcLogMppSavePath() {
		return procLogMppSavePath;
	}

	public void setProcLogMppSavePath(String procLogMppSavePath) {
		this.procLogMppSavePath = procLogMppSavePath;
	}

	/**
	 * Returns the telnet server, creating it on first use.
	 */
	public TelnetServer getTelnetServer() {
		if (telnetServer == null) {
			// On TelnetLoginException the error is logged, the field stays null and null is
			// returned; a later call tries the login again.
			try {
				telnetServer =  ProcUtils.getTelnetServer();
			} catch (TelnetLoginException e) {
				logger.error("getTelnetServer:"+e.getMessage());
				e.printStackTrace();
			}
		}
		return telnetServer;
	}

	public String getLogMppInfo() {
		return logMppInfo;
	}

	public void setLogMppInfo(String logMppInfo) {
		this.logMppInfo = logMppInfo;
	}

	public RecordingLogMppThread getRecordingLogMppThread() {
		return recordingLogMppThread;
	}

	public void setRecordingLogMppThread(
			RecordingLogMppThread recordingLogMppThread) {
		this.recordingLogMppThread = recordingLogMppThread;
	}

	public IAction getStartTimeLineAction() {
		return startTimeLineAction;
	}

	public void setStartTimeLineAction(IAction startTimeLineAction) {
		this.startTimeLineAction = startTimeLineAction;
	}

	public IAction getStopTimeLineAction() {
		return stopTimeLineAction;
	}

	public void setStopTimeLineAction(IAction stopTimeLineAction) {
		this.stopTimeLineAction = stopTimeLineAction;
	}

	public SendCommandThread getCommandLogMppThread() {
		return commandLogMppThread;
	}

	public void setCommandLogMppThread(SendCommandThread commandLogMppThread) {
		this.commandLogMppThread = commandLogMppThread;
	}

	public boolean isModul() {
		return isModul;
	}

	public void setModul(boolean isModul) {
		this.isModul = isModul;
	}

	public boolean isFilter() {
		return isFilter;
	}

	public void setFilter(boolean isFilter) {
		this.isFilter = isFilter;
	}

	public String getProcInfoPath() {
		return procInfoPath;
	}

	public void setProcInfoPath(String procInfoPath) {
		this.procInfoPath = procInfoPath;
	}

	public boolean isSelf() {
		return self;
	}

	public void setSelf(boolean self) {
		this.self = self;
	}

	public List<BindRelationInfoImage> getOldBindRelationInfoImages() {
		return oldBindRelationInfoImages;
	}

	public void setOldBindRelationInfoImages(
			List<BindRelationInfoImage> oldBindRelationInfoImages) {
		this.oldBindRelationInfoImages = oldBindRelationInfoImages;
	}

	public DebugView getDebugView() {
		return debugView;
	}

	public void setDebugView(DebugView debugView) {
		this.debugView = debugView;
	}

	public int getTabStartFolderIndex() {
		return tabStartFolderIndex;
	}

	public void setTabStartFolderIndex(int tabStartFolderIndex) {
		this.tabStartFolderIndex = tabStartFolderIndex;
	}

	public String getTimeLinePath() {
		return timeLinePath;
	}

	public void setTimeLinePath(String timeLinePath) {
		this.timeLinePath = timeLinePath;
	}
	
	
	/**
	 * Standard charset name, usable with String and stream encoding calls.
	 */
	public final static String UTF_8="UTF-8";

}
