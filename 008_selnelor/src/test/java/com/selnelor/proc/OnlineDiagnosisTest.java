package com.selnelor.proc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selnelor.proc.actions.SaveListInfoFileAction;
import com.selnelor.proc.core.DebugInfoResultServer;
import com.selnelor.proc.core.DebuggerThread;
import com.selnelor.proc.model.DebugBvtInfo;
import com.selnelor.proc.model.DebugDateArgs;
import com.selnelor.proc.model.DebugModel;
import com.selnelor.proc.model.DebugView;
import com.selnelor.proc.model.DubugRemark;
import com.selnelor.proc.model.ProcInfo;
import com.selnelor.proc.server.DebuggerServer;
import com.selnelor.proc.server.ProcCatInfoManager;
import com.selnelor.proc.server.GlobleInfo;
import com.selnelor.proc.utils.PackageBuilder;
import com.selnelor.proc.views.DebuggerListView;
import com.selnelor.proc.views.DebuggerProcInfoView;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * One Run on the module tab against the stand-in board, with the snapshots saved, as the select
 * view starts it; then the jobs that work on its results: the list view, a result's history, the
 * saved list, and the offline diagnosis of the saved snapshots.
 */
public class OnlineDiagnosisTest {

	private static final String BOARD_FAULTS = "[VB001 VB[0][1], VDEC001 VDEC[0][1], VI001 VI[0][1], "
			+ "VPSS001 VPSS[0][1], VPSS002 VPSS[0][1], VPSS003 VPSS[0][0], VPSS003 VPSS[0][1], VPSS004 VPSS[0][0]]";

	private static Shell shell;

	private static DebuggerListView listView;

	private static DebuggerProcInfoView procView;

	private static DebugView rules;

	private static Path snapshots;

	@BeforeClass
	public static void run() throws Exception {
		ProcTestSupport.connect();
		shell = new Shell(Display.getDefault());
		listView = new DebuggerListView();
		listView.createPartControl(shell);
		procView = new DebuggerProcInfoView();
		procView.createPartControl(shell);
		rules = ProcTestSupport.rules(ProcTestSupport.file("Resources/HiProc/Hi3521A.xml").toFile());
		GlobleInfo.intance.setDebugView(rules);
		for (DebugModel model : rules.getDebugModels()) {
			GlobleInfo.intance.setModuleState(model.getName());
		}
		snapshots = ProcTestSupport.file("snapshots.txt");
		GlobleInfo.intance.setProcInfoPath(snapshots.toString());
		// the shortest cycle the Cycle Setting dialog takes; a shorter one can read the same frame twice
		GlobleInfo.intance.setCycle(200);
		GlobleInfo.intance.setDebugState(false);
		GlobleInfo.intance.setOnce(false);
		new Thread(new DebuggerThread(listView, rules, procView, new DebuggerServer(), 0)).start();
		ProcTestSupport.pump(14000);
		GlobleInfo.intance.setDebugState(true);
		ProcTestSupport.pump(1000);
		GlobleInfo.intance.setProcInfoPath(null);
	}

	@AfterClass
	public static void close() {
		shell.dispose();
	}

	private static String fired(List<DebugBvtInfo> results) {
		Set<String> fired = new TreeSet<String>();
		for (DebugBvtInfo info : results) {
			fired.add(info.getErrorId() + " " + info.getName() + "[" + info.getDevice() + "][" + info.getChannel() + "]");
		}
		return fired.toString();
	}

	@Test
	public void runListsTheBoardsFaults() {
		assertEquals(BOARD_FAULTS, fired(GlobleInfo.intance.getDebugInfoServer().getList()));
		assertEquals(8, listView.getTvListView().getTable().getItemCount());
		assertTrue(procView.getCatInfotext().getText().contains("VPSS CHN STATUS"));
	}

	/** Proc Info's full buffer of 100 snapshots stays whole while the other one fills. */
	@Test
	public void fullProcInfoBufferIsKept() {
		ProcCatInfoManager manager = new ProcCatInfoManager();
		for (int i = 0; i <= ProcCatInfoManager.BVT_BUFFER_NUMBER; i++) {
			manager.add(new ProcInfo());
		}
		assertEquals(ProcCatInfoManager.BVT_BUFFER_NUMBER, manager.getProcCatInfoList().size());
		assertEquals(1, manager.getOtherList().size());
	}

	/**
	 * A double-click shows the history the list moved to its temp file (20 dates stay in memory).
	 */
	@Test
	public void historyOfAResult() throws Exception {
		DebugBvtInfo info = new DebugBvtInfo();
		info.setName("VPSS");
		info.setDevice("0");
		info.setChannel("0");
		info.setErrorId("VPSS003");
		info.setLevel("info");
		info.setRemark(new DubugRemark());
		Method read = DebuggerListView.class.getDeclaredMethod("readFileByLines", DebugBvtInfo.class);
		read.setAccessible(true);
		read.invoke(listView, info);
		List<DebugDateArgs> history = info.getRemark().getDateList();
		assertTrue(history.size() > 0);
		assertEquals("待发送 0", history.get(0).getResult());
		assertTrue(history.get(0).getDate().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
	}

	@Test
	public void savedListHoldsEveryDate() throws Exception {
		Path csv = ProcTestSupport.file("results.csv");
		Method save = SaveListInfoFileAction.class.getDeclaredMethod("saveToFile", String.class);
		save.setAccessible(true);
		save.invoke(new SaveListInfoFileAction(), csv.toString());
		List<String> lines = Files.readAllLines(csv, StandardCharsets.UTF_8);
		assertEquals(Messages.DebuggerTitle, lines.get(0));
		assertTrue(lines.stream().anyMatch(line -> line.matches(
				"\\d+,VPSS通道正在接收图像,info,\\[VPSS\\]\\[0\\]\\[0\\],[-0-9: ]+,待发送 0")));
		assertTrue(lines.stream().anyMatch(line -> line.matches(
				"\\d+ , VB池没有空闲块 , error , \\[VB\\]\\[0\\]\\[1\\] , [-0-9: ]+,块数 8 最少空闲 0")));
	}

	@Test
	public void savedSnapshotsDiagnosedOffline() throws Exception {
		assertTrue(Files.readString(snapshots).startsWith("#cat /proc/umap/vi\r\n[VIU] Version"));
		DebugInfoResultServer online = GlobleInfo.intance.getDebugInfoServer();
		GlobleInfo.intance.setDebugInfoServer(new DebugInfoResultServer());
		GlobleInfo.intance.setDebugState(false);
		new PackageBuilder(listView, procView, new DebuggerServer(), null, snapshots.toString()).run();
		GlobleInfo.intance.setDebugState(true);
		List<DebugBvtInfo> offline = GlobleInfo.intance.getDebugInfoServer().getList();
		GlobleInfo.intance.setDebugInfoServer(online);
		assertEquals(BOARD_FAULTS, fired(offline));
	}
}
