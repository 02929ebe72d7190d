/*
 * Static helpers for a debugger UI that works over telnet connections: opening and registering
 * those connections, tearing down a debugging run, numbering output file paths, validating a
 * cycle-count input and clearing result views and temp files. The teardown methods share state
 * through the GlobleInfo.intance singleton (its timeline threads, telnet server list, LogMPP
 * recorder, debug-state flag and timeline actions) and through Eclipse views found on the active
 * workbench page. Because of that, they touch SWT widgets and must run on the UI thread. Four
 * static counters, each raised by its own getter, give successive output files distinct numbers
 * for the life of the JVM.
 */
package com.selnelor.proc.utils;

import com.selnelor.advance.RealTimeChart;
import com.selnelor.proc.Messages;
import com.selnelor.proc.core.DebugInfoResultServer;
import com.selnelor.proc.core.RecordingLogMppThread;
import com.selnelor.proc.core.TimelineThread;
import com.selnelor.proc.model.BindRelationInfo;
import com.selnelor.proc.model.TimeLineSetting;
import com.selnelor.proc.server.GlobleInfo;
import com.selnelor.proc.server.ProcConnectionManager;
import com.selnelor.proc.server.TelnetServer;
import com.selnelor.proc.views.DebuggerListView;
import com.selnelor.proc.views.DebuggerSelectView;
import com.selnelor.proc.views.DebuggerTimelineView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.obvelin.connector.api.IConnection;
import org.obvelin.connector.api.telnet.TelnetConnection;
import org.obvelin.connector.api.ui.config.telnet.TelnetSetting;
import org.obvelin.connector.manager.ConnectionManager;
import org.obvelin.connector.manager.telnet.TelnetConnectorSetting;
import org.obvelin.exceptions.TelnetLoginException;
import org.obvelin.exceptions.TimeoutException;

public class ProcUtils {

	/**
	 * Fixed shell command handed out by getCommond; nothing in this class changes it.
	 */
	private static String commond = "cat /proc/umap/sys";
	
	/**
	 * Per-kind file counters used by checkLength; each getter increments before returning, so the
	 * first number handed out is 1, and nothing here resets them.
	 */
	private static int procPathCount = 0;
	private static int procInfoPathCount = 0;
	private static int logmppPathCount = 0;
	private static int procInfoTempPathCount = 0;

	static Logger logger = LogManager.getLogger(ProcUtils.class);

	/**
	 * Renumbers a file path so each save gets a distinct name and, for the two proc result types,
	 * records it in GlobleInfo. type must be non-null because it is compared unconditionally at
	 * the end; an unknown type leaves a single-dot path unchanged.
	 */
	public static String checkLength(String path, String suffix, int procPathCount, String type) {
		int lastIndex = path.lastIndexOf(".");
		// Only a dot past index 0 counts; a path with no dot, or only a leading one, comes back as
		// given, though it is still recorded for the result types.
		if (lastIndex > 0) {
			String tempStr = new StringBuilder(path.substring(0, lastIndex)).toString();
			int last = tempStr.lastIndexOf(".");
			int lastTemp = tempStr.lastIndexOf("\\");
			// A second dot after the last backslash means the name already carries a number, which
			// is replaced by the procPathCount argument: "C:\out\r.3.xlsx" with suffix ".xlsx" and
			// count 4 becomes "C:\out\r.4.xlsx".
			if (last > 0 && last > lastTemp) {
				try {
					tempStr = new StringBuilder(tempStr.substring(0, last)).toString();
					path = new StringBuilder(tempStr).append(".").append(procPathCount).append(suffix).toString();
				} catch (Exception e) {
					path = new StringBuilder(tempStr).append(".").append(procPathCount).append(suffix).toString();
					e.printStackTrace();
				}
			} else {
				// No number yet, so this type's static counter is incremented and appended and the
				// procPathCount argument is ignored: "C:\out\r.xlsx" with PROCEXCELRESULT on first
				// use gives "C:\out\r.1.xlsx".
				if (type.equals("PROCTXTRESULT")) {
					path = new StringBuilder(tempStr).append(".").append(ProcUtils.getProcInfoPathCount()).append(suffix).toString();
				} else if (type.equals("PROCEXCELRESULT")) {
					path = new StringBuilder(tempStr).append(".").append(ProcUtils.getProcPathCount()).append(suffix).toString();
				} else if (type.equals("TEMP")) {
					path = new StringBuilder(tempStr).append(".").append(ProcUtils.getProcInfoTempPathCount()).append(suffix).toString();
				}else if (type.equals("LOGMPPEXCELRESULT")) {
					path = new StringBuilder(tempStr).append(".").append(ProcUtils.getLogmppPathCount()).append(suffix).toString();
				}
			}
		}
		// Only the txt and Excel proc results become the current save paths; TEMP and
		// LOGMPPEXCELRESULT paths are just returned.
		if (type.equals("PROCTXTRESULT")) {
			GlobleInfo.intance.setProcInfoPath(path);
		} else if (type.equals("PROCEXCELRESULT")) {
			GlobleInfo.intance.setProcSavePath(path);
		}
		return path;
	}

	/**
	 * 停止所有线程
	 * @param threads
	 */
	public static void closeThreadAll(List<TimelineThread> threads) {
		// Each thread's telnet server is marked inactive and its connection closed before the
		// thread itself is shut down.
		for (int i = 0; i < threads.size(); i++) {
			TimelineThread thread = threads.get(i);
			TelnetServer servier = thread.getServer();
			if (servier != null) {
				servier.setActive(false);
				servier.closeTelnetConnect();
			}
			thread.shutdown();

		}
		// The caller's list is emptied in place, so a list held by GlobleInfo stops referencing
		// the stopped threads.
		if (threads.size() > 0) {
			threads.clear();
		}
	}

	/**
	 * 初始化获取连接对象
	 * @return
	 * @throws TelnetLoginException 
	 */
	public static TelnetServer getTelnetServer() throws TelnetLoginException {
		// Returns null when the current connection setting is not a telnet one; connect can also
		// yield null, and that value is still wrapped in a TelnetServer.
		TelnetServer server = null;
		ConnectionManager m = ConnectionManager.INSTANCE;

		// 清空现有的连接
		ProcConnectionManager procManager = ProcConnectionManager.INSTANCE;
		// Previously registered connections are dropped first, so after a successful call
		// ProcConnectionManager holds only the new one.
		procManager.getConnections().clear();
		String currentSettings = m.getCurrentSettingKey();
		Object connectionSettings = m.getConnectionSettingsByKey(currentSettings);
		if (connectionSettings instanceof TelnetConnectorSetting) {
			IConnection<?> conneciton = ProcUtils.connect(procManager, (TelnetConnectorSetting) connectionSettings);
			server = new TelnetServer(conneciton);
		}
		return server;
	}

	/**
	 * 初始化获取多条连接对象
	 * @return
	 */
	public static List<TelnetServer> getTelnetServers() {
		// Opens three telnet connections with the current setting and returns three servers. It
		// returns null as soon as any connection fails, and an empty list when the setting is not
		// a telnet one.
		List<TelnetServer> list = new ArrayList<TelnetServer>(12);
		ConnectionManager m = ConnectionManager.INSTANCE;

		ProcConnectionManager procManager = ProcConnectionManager.INSTANCE;
		procManager.getConnections().clear();
		String currentSettings = m.getCurrentSettingKey();
		Object connectionSettings = m.getConnectionSettingsByKey(currentSettings);
		if (connectionSettings instanceof TelnetConnectorSetting) {
			for (int i = 0; i < 3; i++) {
				IConnection<?> connection = null;
				try {
					// A TelnetLoginException is logged rather than thrown, leaving connection null
					// so the method returns null; connections opened in earlier rounds stay
					// registered in procManager.
					connection = ProcUtils.connect(procManager, (TelnetConnectorSetting) connectionSettings);
				} catch (TelnetLoginException e) {
					logger.error(e.getMessage());
					e.printStackTrace();
				}
				if (connection == null) {
					return null;
				}
				TelnetServer server = new TelnetServer(connection);
				list.add(server);
			}
		} else {
			return list;
		}
		return list;
	}

	/**
	 * Creates a telnet connection from the setting and logs in; on success it registers the
	 * connection with the given manager and returns it, otherwise null. A refused login with no
	 * exception returns null silently, an IOException or TimeoutException also queues a warning
	 * naming host:port, and TelnetLoginException propagates.
	 */
	private static IConnection<?> connect(final ProcConnectionManager m, TelnetConnectorSetting connector) throws TelnetLoginException {

		// One-element array so the anonymous Runnable below can read a message assigned after the
		// array is declared.
		final String[] err = new String[1];
		TelnetSetting telnetSetting = connector.getTelnetSetting();
		try {
			IConnection<?> connection = TelnetConnection.createConnection(telnetSetting);
			if (connection != null) {
				boolean login = ((TelnetConnection) connection).login();
				if (login) {
					m.setConnections(connection);
					return connection;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			err[0] = NLS.bind(Messages.ConnectingAction_Failed_to_Connect_Telnet, (telnetSetting.getHost() + ":" + telnetSetting.getNetworkPort()));
		} catch (TimeoutException e) {
			e.printStackTrace();
			err[0] = NLS.bind(Messages.ConnectingAction_Telnet_Timeout, (telnetSetting.getHost() + ":" + telnetSetting.getNetworkPort()));
		}
		if (err[0] != null) {
			// asyncExec queues the dialog on the SWT UI thread and returns at once, so connect
			// returns null without waiting for the user.
			Display.getDefault().asyncExec(new Runnable() {

				@Override
				public void run() {
					MessageDialog.openWarning(Display.getDefault().getActiveShell(), Messages.Warning, err[0]);
				}
			});
		}
		return null;
	}

	/**
	 * 自增
	 * @return
	 */
	public static int getProcPathCount() {
		// Pre-increment: the first call returns 1, the next 2; the three getters below follow the
		// same pattern with their own counters.
		ProcUtils.procPathCount++;
		return ProcUtils.procPathCount;
	}

	/**
	 * 自增
	 * @return
	 */
	public static int getProcInfoPathCount() {
		ProcUtils.procInfoPathCount++;
		return ProcUtils.procInfoPathCount;
	}
	
	/**
	 * 自增
	 * @return
	 */
	public static int getLogmppPathCount() {
		ProcUtils.logmppPathCount++;
		return ProcUtils.logmppPathCount;
	}
	
	/**
	 * 自增
	 * @return
	 */
	public static int getProcInfoTempPathCount() {
		ProcUtils.procInfoTempPathCount++;
		return ProcUtils.procInfoTempPathCount;
	}
	
	/**
	 * Tears down a run for the given select view. It re-enables its controls, each checked for
	 * null, sets the debug state true and stops the LogMPP recorder, timeline threads and live
	 * chart. It then empties the telnet server list and enables Start while disabling Stop. Unlike
	 * the no-argument closeAll, it leaves the Stop button enabled and keeps the time-difference
	 * list.
	 */
	public static void closeAll(DebuggerSelectView selectView) {
			if (!GlobleInfo.intance.isDebugState()) {
				GlobleInfo.intance.setDebugState(true);							
			}
			// 视图页面激活,按钮可用
			Button btnRun = selectView.getBtnRun();
			if (btnRun != null) {
				btnRun.setEnabled(true);
				btnRun.update();
			}
			Button btnStop = selectView.getBtnStop();
			if (btnStop != null) {
				btnStop.setEnabled(true);
				btnStop.update();
			}
			Button btnSetCycle = selectView.getBtnSetCycle();
			if (btnSetCycle != null) {
				btnSetCycle.setEnabled(true);
				btnSetCycle.update();
			}
			
			Button btnOfflineBtn = selectView.getOfflineBtn();
			if (btnOfflineBtn != null) {
				btnOfflineBtn.setEnabled(true);
				btnOfflineBtn.update();
			}
			
			Button btnOfflinePath = selectView.getOfflinePathBtn();
			if (btnOfflinePath != null) {
				btnOfflinePath.setEnabled(true);
				btnOfflinePath.update();
			}
			
			Text PathText = selectView.getPathText();
			if (PathText !=null) {
				PathText.setEnabled(true);
				PathText.update();
			}
			
			// getButs must not return null; every button in it is enabled.
			List<Button> buttons = selectView.getButs();
			for (int i = 0; i < buttons.size(); i++) {
				buttons.get(i).setEnabled(true);
			}
			
			if (selectView.allSelect != null) {
				selectView.allSelect.setEnabled(true);
			}
			Button offlineBtn = selectView.getOfflineBtn();
			if (offlineBtn != null) {
				Boolean select = offlineBtn.getSelection();
				if (select) {
					offlineBtn.setEnabled(true);
					selectView.getOfflinePathBtn().setEnabled(true);
					if (!GlobleInfo.intance.isDebugState()) {
						GlobleInfo.intance.setDebugState(true);								
					}
				}
			}
			
			// 判断是否在记录LogMPP
			RecordingLogMppThread recording = GlobleInfo.intance.getRecordingLogMppThread();
			// The recorder is only flagged inactive; it stays referenced by GlobleInfo.
			if (recording != null) {
				recording.setActive(false);
			}
			
			// 判断线程是否正在运行
			List<TimelineThread> timeLineThreadManager = GlobleInfo.intance.getTimelineThreadManager();
			// Closing the threads also closes the connections of their servers; the following
			// clear of GlobleInfo's server list only drops references.
			ProcUtils.closeThreadAll(timeLineThreadManager);
			
			// 关闭所有服务清除缓存
			if (GlobleInfo.intance.getTelnetServers() != null) {
				GlobleInfo.intance.getTelnetServers().clear();
			}
			// 实时的关闭运行按钮逻辑
			DebuggerTimelineView timelineView = (DebuggerTimelineView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
					.findView(DebuggerTimelineView.ID);
			// findView returns null when the timeline view is not open, and then no chart is
			// stopped.
			if (timelineView != null) {
				RealTimeChart chart = timelineView.getRtcp();
				if (chart != null && chart.isActive()) {
					chart.setActive(false);
				}
			}
			if (GlobleInfo.intance.getStopTimeLineAction() != null) {
				GlobleInfo.intance.getStopTimeLineAction().setEnabled(false);
			}
			
			if (GlobleInfo.intance.getStartTimeLineAction() != null) {
				GlobleInfo.intance.getStartTimeLineAction().setEnabled(true);
			}
			logger.info("stop" + GlobleInfo.intance.getStopTimeLineAction());
			logger.info("stop" + GlobleInfo.intance.getStartTimeLineAction());
			logger.info("stop");
	}
	
	/**
	 * Same teardown as closeAll(DebuggerSelectView), but it looks up the select view itself. When
	 * the view is found, every button and the path text are assumed to exist, and Stop is
	 * disabled. It also clears GlobleInfo's time-difference list.
	 */
	public static void closeAll() {
		IViewPart view = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView(DebuggerSelectView.ID);
		if (view != null) {
			DebuggerSelectView selectViewPart = (DebuggerSelectView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
					.findView(DebuggerSelectView.ID);
			if (selectViewPart != null) {
				DebuggerSelectView selectView = selectViewPart;
				// 视图页面激活,按钮可用
				selectView.getBtnRun().setEnabled(true);
				selectView.getBtnRun().update();
				selectView.getBtnStop().setEnabled(false);
				selectView.getBtnStop().update();
				selectView.getBtnSetCycle().setEnabled(true);
				selectView.getBtnSetCycle().update();
				
				selectView.getOfflineBtn().setEnabled(true);
				selectView.getOfflineBtn().update();
				
				selectView.getOfflinePathBtn().setEnabled(true);
				selectView.getOfflinePathBtn().update();
				
				selectView.getPathText().setEnabled(true);
				selectView.getPathText().update();
				List<Button> buttons = selectView.getButs();
				for (int i = 0; i < buttons.size(); i++) {
					buttons.get(i).setEnabled(true);
				}
				
				if (selectView.allSelect != null) {
					selectView.allSelect.setEnabled(true);
				}
			}
		}
		// The debug state ends true whether or not the select view is open.
		if (!GlobleInfo.intance.isDebugState()) {
			GlobleInfo.intance.setDebugState(true);							
		}
		// 记录时间差的集合
		GlobleInfo.intance.getTimeDifference().clear();
		// 判断是否在记录LogMPP
		RecordingLogMppThread recording = GlobleInfo.intance.getRecordingLogMppThread();
		if (recording != null) {
			recording.setActive(false);
		}
		// 判断线程是否正在运行
		List<TimelineThread> timeLineThreadManager = GlobleInfo.intance.getTimelineThreadManager();
		ProcUtils.closeThreadAll(timeLineThreadManager);
		
		// 关闭所有服务清除缓存
		if (GlobleInfo.intance.getTelnetServers() != null) {
			GlobleInfo.intance.getTelnetServers().clear();
		}
		// 实时的关闭运行按钮逻辑
		DebuggerTimelineView timelineView = (DebuggerTimelineView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				.findView(DebuggerTimelineView.ID);
		if (timelineView != null) {
			RealTimeChart chart = timelineView.getRtcp();
			if (chart != null && chart.isActive()) {
				chart.setActive(false);
			}
		}
		if (GlobleInfo.intance.getStopTimeLineAction() != null) {
			GlobleInfo.intance.getStopTimeLineAction().setEnabled(false);
		}
		
		if (GlobleInfo.intance.getStartTimeLineAction() != null) {
			GlobleInfo.intance.getStartTimeLineAction().setEnabled(true);
		}
		logger.info("stop" + GlobleInfo.intance.getStopTimeLineAction());
		logger.info("stop" + GlobleInfo.intance.getStartTimeLineAction());
		logger.info("stop");
	}
	
	public static String getCommond() {
		return commond;
	}
	
	
	/**
	* 删除指定文件夹下所有文件
	* @param path 文件夹完整绝对路径
	*/
	private static boolean delAllFile(String path) {
		// Returns true only when at least one subdirectory was met and processed recursively; a
		// missing path, a plain file or a folder holding only files gives false even though those
		// files are deleted. Results of delete are ignored.
		boolean flag = false;
		File file = new File(path);
		if (!file.exists()) {
		  return flag;
		}
		if (!file.isDirectory()) {
		  return flag;
		}
		String[] tempList = file.list();
		File temp = null;
		// Any exception here, such as list() returning null, unwinds to the try in delFolder,
		// which is the only outside caller.
		for (int i = 0; i < tempList.length; i++) {
		   if (path.endsWith(File.separator)) {
		      temp = new File(path + tempList[i]);
		   } else {
		       temp = new File(path + File.separator + tempList[i]);
		   }
		   if (temp.isFile()) {
		      temp.delete();
		   }
		   if (temp.isDirectory()) {
		      // Mutual recursion with delFolder: the subfolder is emptied here, then delFolder
		      // finds it already empty and deletes it.
		      delAllFile(path+"/"+ tempList[i]);//先删除文件夹里面的文件
		      delFolder(path+"/"+ tempList[i]);//再删除空文件夹
		      flag = true;
		   }
		}
		return flag;
	}
	
	/**
	* 删除文件夹
	* @param folderPath 文件夹完整绝对路径
	*/
	public static void delFolder(String folderPath) {
		// The folder is emptied first because File.delete fails on a non-empty directory; if any
		// file inside could not be removed the folder stays and nothing is reported.
		try {
		   delAllFile(folderPath); //删除完里面所有内容
		   String filePath = folderPath;
		   filePath = filePath.toString();
		   File myFilePath = new File(filePath);
		   myFilePath.delete(); //删除空文件夹
		} catch (Exception e) {
		  e.printStackTrace(); 
		}
	}

	/**
	 * check cycle count
	 * @param inputValue
	 * @param MAX_VALUE
	 * @return
	 */
	public static boolean checkInputLoopCount(String inputValue, int MIN_VALUE, int MAX_VALUE) {
		// Digits only: a sign, space or decimal point fails, so negative values never reach the
		// range checks.
		Pattern patten = Pattern.compile("^[0-9]*$");
		// Each failure shows a modal information dialog and returns false, so this must run on the
		// UI thread.
		if (inputValue == null || inputValue.equals("") || inputValue.length() == 0) {
			MessageDialog.openInformation(Display.getDefault().getActiveShell(), Messages.Information, Messages.CycleNotEmpty);
			return false;
		} else if (!patten.matcher(inputValue).matches()) {
			MessageDialog.openInformation(Display.getDefault().getActiveShell(), Messages.Information, Messages.PleaseEnterNumbers);
			return false;
		} else {
			// parseInt throws for digit strings beyond int range, such as "3000000000"; the catch
			// reports that with the same too-large message.
			try {
				if ((Integer.parseInt(inputValue) > MAX_VALUE)) {
					MessageDialog.openInformation(Display.getDefault().getActiveShell(), Messages.Information, NLS.bind(Messages.PleaseEnterIntNumbers, MAX_VALUE));
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				MessageDialog.openInformation(Display.getDefault().getActiveShell(), Messages.Information, NLS.bind(Messages.PleaseEnterIntNumbers, MAX_VALUE));
				return false;
			}
			// Both bounds are inclusive: with MIN 1 and MAX 100, "0" and "101" fail while "1" and
			// "100" pass.
			if (Integer.parseInt(inputValue) < MIN_VALUE) {
				MessageDialog.openInformation(Display.getDefault().getActiveShell(), Messages.Information, NLS.bind(Messages.PleaseEnterIntMinNumbers, MIN_VALUE));
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Collects the parent names of consecutive runs: a name is added when its run ends, and the
	 * last run's name only if not already present. Separated repeats can survive: A,A,B,A gives
	 * [A,B] but A,B,A,B gives [A,B,A]. An empty input gives an empty list.
	 */
	public static List<String> getString(List<TimeLineSetting> settings) {
		List<String> result = new ArrayList<String>(50);
		
		String temp = null;
		for (int i = 0; i < settings.size(); i++) {
			if (temp == null) {
				temp = settings.get(i).getParentName();
			}
			else {
				String name = settings.get(i).getParentName();
				if (!name.equals(temp)) {
					result.add(temp);
					temp = name;
				}
			}
		}
		boolean exist = false;
		for (int i = 0; i < result.size(); i++) {
			if (result.get(i).equals(temp)) {
				exist = true;
				break;
			}
		}
		if (!exist && temp != null) {
			result.add(temp);
		}
		
		return result;
	}
	
	/**
	 * Teardown that finds the select view itself. Controls are reset and the debug state set true
	 * only when offline mode is unselected and the debug state is false; otherwise both stay as
	 * they are. The rest matches closeAll(), plus the LogMPP save path is cleared.
	 */
	public static void closeAllAction() {
		DebuggerSelectView selectViewPart = (DebuggerSelectView) PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow().getActivePage().findView(DebuggerSelectView.ID);
		if (selectViewPart != null) {
			Button offlineBtn = selectViewPart.getOfflineBtn();
			// When the view is open, its offline button must exist, since it is read without a
			// null check.
			if (!offlineBtn.getSelection() && !GlobleInfo.intance.isDebugState()) {
				GlobleInfo.intance.setDebugState(true);
				DebuggerSelectView selectView = selectViewPart;
				// 视图页面激活,按钮可用
				selectView.getBtnRun().setEnabled(true);
				selectView.getBtnStop().setEnabled(false);
				selectView.getBtnSetCycle().setEnabled(true);
				selectView.getOfflineBtn().setEnabled(true);
				selectView.getOfflinePathBtn().setEnabled(true);
				selectView.getPathText().setEnabled(true);
				List<Button> buttons = selectView.getButs();
				for (int i = 0; i < buttons.size(); i++) {
					buttons.get(i).setEnabled(true);
				}
				
				if (selectView.allSelect != null) {
					selectView.allSelect.setEnabled(true);
				}
			}
		}
		// 记录时间差的集合
		GlobleInfo.intance.getTimeDifference().clear();
		// 判断是否在记录LogMPP
		RecordingLogMppThread recording = GlobleInfo.intance.getRecordingLogMppThread();
		if (recording != null) {
			recording.setActive(false);
		}
		// 判断线程是否正在运行
		List<TimelineThread> timeLineThreadManager = GlobleInfo.intance.getTimelineThreadManager();
		ProcUtils.closeThreadAll(timeLineThreadManager);
		
		// 关闭所有服务清除缓存
		if (GlobleInfo.intance.getTelnetServers() != null) {
			GlobleInfo.intance.getTelnetServers().clear();
		}
		// 实时的关闭运行按钮逻辑
		DebuggerTimelineView timelineView = (DebuggerTimelineView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				.findView(DebuggerTimelineView.ID);
		if (timelineView != null) {
			RealTimeChart chart = timelineView.getRtcp();
			if (chart != null && chart.isActive()) {
				chart.setActive(false);
			}
		}
		if (GlobleInfo.intance.getStopTimeLineAction() != null) {
			GlobleInfo.intance.getStopTimeLineAction().setEnabled(false);
		}
		
		if (GlobleInfo.intance.getStartTimeLineAction() != null) {
			GlobleInfo.intance.getStartTimeLineAction().setEnabled(true);
		}
		// Unlike the closeAll variants, this teardown also resets the LogMPP save path to null.
		if (GlobleInfo.intance.getProcLogMppSavePath() != null) {
			GlobleInfo.intance.setProcLogMppSavePath(null);
		}
		logger.info("stop " + GlobleInfo.intance.getStopTimeLineAction());
		logger.info("stop " + GlobleInfo.intance.getStartTimeLineAction());
		logger.info("stop ");

	}

	/**
	 * Empties the list view and its remark table, clears the result server's stored list and
	 * deletes the Temp folder under Resources\HiProc, resolved to an absolute path by FileUtils.
	 */
	public static void cleanAll() {
		IViewPart viewdebugPart = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView(DebuggerListView.ID);
		if (viewdebugPart != null && viewdebugPart instanceof DebuggerListView) {
			DebuggerListView listView = (DebuggerListView) viewdebugPart;
			// Setting a null input and refreshing leaves each viewer showing no rows.
			listView.getTvListView().setInput(null);
			listView.getTvListView().refresh();
			listView.setRemark(null);
			listView.getTvListRemark().setInput(null);
			listView.getTvListRemark().refresh();
		}
		
		DebugInfoResultServer resultServer = GlobleInfo.intance.getDebugInfoServer();
		if (resultServer != null) {
			resultServer.clearList();
		}

		// delFolder removes the Temp folder itself as well, not just its contents.
		ProcUtils.delFolder(FileUtils.toAbsolutePath("Resources\\HiProc\\Temp\\"));
	}

	/**
	 * Appends newFirst unless an entry already matches it by equalsValue, so this path never adds
	 * a value duplicate; the check is a linear scan of the list.
	 */
	public static void addBindRelationInfo(List<BindRelationInfo> linkeds, BindRelationInfo newFirst) {
		boolean exist = false;
		for (BindRelationInfo info:linkeds) {
			if (info.equalsValue(newFirst)){
				exist = true;
				break;
			}
		}
		if (!exist) {
			linkeds.add(newFirst);
		}
	}

}
