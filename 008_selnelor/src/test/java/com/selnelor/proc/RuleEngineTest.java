package com.selnelor.proc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selnelor.proc.model.BindRelationInfo;
import com.selnelor.proc.model.DebugBvtInfo;
import com.selnelor.proc.model.ProcInfo;
import com.selnelor.proc.model.ProcOffLineInfo;
import com.selnelor.proc.server.DebuggerServer;
import com.selnelor.proc.server.GlobleInfo;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Before;
import org.junit.Test;

/**
 * The rule operators and the table reading they rest on, through DebuggerServer as offline
 * analysis drives it: the previous snapshot of module T and the next one, rules on the table
 * "T INFO" (device column Dev, channel column Chn), and the bound channels T[0][0] and T[0][1].
 */
public class RuleEngineTest {

	private static final String HEADER = "\r\n-----T PARAM------\r\n    mode\r\n       2\r\n-----T INFO-------\r\n"
			+ "     Dev     Chn    Recv    Lost\r\n";

	private final ConcurrentHashMap<String, ProcInfo> map = new ConcurrentHashMap<String, ProcInfo>();

	@Before
	public void reset() throws Exception {
		ProcTestSupport.install();
		GlobleInfo.intance.setOnce(false);
		GlobleInfo.intance.getTimeDifference().clear();
	}

	private static String table(int a0, int b0, int a1, int b1, String time) {
		return "cat /proc/umap/t\r\n[T] Version: [1]" + HEADER + String.format("       0       0 %7d %7d\r\n", a0, b0)
				+ String.format("       0       1 %7d %7d\r\n", a1, b1) + "# \r\n[2024-01-01 " + time + "]\r\n";
	}

	private static String rule(String type, String condition, String remark) {
		return "<debugitem errorcode=\"E\" level=\"error\"" + type + "><condition>" + condition + "</condition>"
				+ "<log lang=\"zh\" message=\"m\"/><remark lang=\"zh\" message=\"{0}\" arg0=\"" + remark + "\"/></debugitem>";
	}

	/**
	 * The channels (and remark values) the rule fires on, going from the old snapshot to the new.
	 */
	private List<String> fire(String rule, String device, String oldProc, String newProc) throws Exception {
		Path rules = Files.createTempFile(ProcTestSupport.install(), "rules", ".xml");
		Files.writeString(rules, "<debugview><modul name=\"T\" proc=\"cat /proc/umap/t\" device=\"" + device
				+ "\" channel=\"Chn\" tabletitle=\"T INFO\">" + rule + "</modul></debugview>");
		Path snapshot = Files.createTempFile(ProcTestSupport.install(), "snapshot", ".txt");
		Files.writeString(snapshot, newProc);
		ProcOffLineInfo section = new ProcOffLineInfo();
		section.setModel("T");
		section.setEndIndex(newProc.getBytes(StandardCharsets.UTF_8).length);
		section.setValid(true);
		section.setUse(true);
		GlobleInfo.intance.getProcOffLineInfos().clear();
		GlobleInfo.intance.setpProcOffLineInfos(section);
		ProcInfo old = new ProcInfo();
		old.setMess(oldProc);
		old.setTime(oldProc.substring(oldProc.lastIndexOf('[')).trim());
		map.put("T", old);
		ArrayList<BindRelationInfo> bound = new ArrayList<BindRelationInfo>();
		for (String chn : new String[] { "0", "1" }) {
			BindRelationInfo info = new BindRelationInfo();
			info.setModel("T");
			info.setDev("0");
			info.setChn(chn);
			bound.add(info);
		}
		ArrayList<DebugBvtInfo> results = new ArrayList<DebugBvtInfo>();
		new DebuggerServer().debugRun(results, ProcTestSupport.rules(rules.toFile()), bound, null, snapshot.toString(),
				map, new ProcInfo());
		List<String> fired = new ArrayList<String>();
		for (DebugBvtInfo info : results) {
			fired.add(info.getChannel() + "=" + info.getRemark().getDateList().get(0).getValues());
		}
		return fired;
	}

	private List<String> fire(String condition, String oldProc, String newProc) throws Exception {
		return fire(rule("", condition, "T INFO.Recv"), "Dev", oldProc, newProc);
	}

	@Test
	public void changedAndUnchangedCompareWithTheLastSnapshot() throws Exception {
		String old = table(5, 0, 7, 0, "10:00:00");
		String next = table(5, 0, 8, 0, "10:00:01");
		assertEquals("[1=[8]]", fire("<and><Changed arg=\"T INFO.Recv\"/></and>", old, next).toString());
		assertEquals("[0=[5]]", fire("<and><UNChanged arg=\"T INFO.Recv\"/></and>", old, next).toString());
	}

	@Test
	public void valuesAndCellsCompared() throws Exception {
		String old = table(0, 0, 0, 0, "10:00:00");
		String next = table(5, 9, 7, 3, "10:00:01");
		assertEquals("[0=[5]]", fire("<and><Equals arg=\"T INFO.Recv\" value=\"5\"/></and>", old, next).toString());
		assertEquals("[1=[7]]", fire("<and><UnEquals arg=\"T INFO.Recv\" value=\"5\"/></and>", old, next).toString());
		assertEquals("[1=[7]]", fire("<and><LargerThan arg=\"T INFO.Recv\" value=\"6\"/></and>", old, next).toString());
		assertEquals("[0=[5]]", fire("<and><LessThan arg=\"T INFO.Recv\" value=\"6\"/></and>", old, next).toString());
		assertEquals("[1=[7]]",
				fire("<and><LargerThan arg0=\"T INFO.Recv\" arg1=\"T INFO.Lost\"/></and>", old, next).toString());
	}

	@Test
	public void andNeedsAllOrNeedsOne() throws Exception {
		String old = table(5, 0, 7, 0, "10:00:00");
		String next = table(5, 1, 8, 0, "10:00:01");
		String both = "<Changed arg=\"T INFO.Recv\"/><Equals arg=\"T INFO.Lost\" value=\"1\"/>";
		assertEquals("[]", fire("<and>" + both + "</and>", old, next).toString());
		assertEquals("[0=[5], 1=[8]]", fire("<or>" + both + "</or>", old, next).toString());
		assertEquals("[1=[8]]", fire("<or><and>" + both + "</and><LargerThan arg=\"T INFO.Recv\" value=\"7\"/></or>", old,
				next).toString());
	}

	@Test
	public void remarkValuesAddAndSubtract() throws Exception {
		String old = table(0, 0, 0, 0, "10:00:00");
		String next = table(5, 2, 7, 3, "10:00:01");
		String changed = "<and><Changed arg=\"T INFO.Recv\"/></and>";
		assertEquals("[0=[3], 1=[4]]", fire(rule("", changed, "T INFO.Recv-T INFO.Lost"), "Dev", old, next).toString());
		assertEquals("[0=[8], 1=[10]]", fire(rule("", changed, "T INFO.Recv+3"), "Dev", old, next).toString());
	}

	@Test
	public void unchangedForLongerThanItsTime() throws Exception {
		String stuck = "<and><UNChanged arg=\"T INFO.Recv\" time=\"3\"/></and>";
		assertEquals("[]", fire(stuck, table(5, 0, 7, 0, "10:00:00"), table(5, 0, 8, 0, "10:00:02")).toString());
		assertEquals("[0=[5]]", fire(stuck, table(5, 0, 8, 0, "10:00:02"), table(5, 0, 9, 0, "10:00:06")).toString());
	}

	@Test
	public void withoutDeviceColumnTheChannelAloneMatches() throws Exception {
		String old = table(5, 0, 7, 0, "10:00:00").replace("     Dev", "").replace("       0       ", "        ");
		String next = table(5, 0, 8, 0, "10:00:01").replace("     Dev", "").replace("       0       ", "        ");
		assertTrue(next.contains("       1       8       0\r\n"));
		assertEquals("[1=[8]]", fire(rule("", "<and><Changed arg=\"T INFO.Recv\"/></and>", "T INFO.Recv"), "NULL", old, next)
				.toString());
	}

	@Test
	public void onceReadsAnotherTableAndFiresOnce() throws Exception {
		String once = rule(" type=\"once\"", "<and><Equals arg=\"T PARAM.mode\" value=\"2\"/></and>", "T PARAM.mode");
		String old = table(5, 0, 7, 0, "10:00:00");
		String next = table(5, 0, 8, 0, "10:00:01");
		assertEquals("[0=[2]]", fire(once, "Dev", old, next).toString());
		assertEquals("[]", fire(once, "Dev", old, next).toString());
	}

	@Test
	public void aTableNeedsItsTitleAHeaderAndARow() {
		DebuggerServer server = new DebuggerServer();
		String proc = table(5, 0, 7, 0, "10:00:00");
		assertTrue(server.isExsitProc("T INFO", proc));
		assertTrue(server.isExsitProc("T NONE|T INFO", proc));
		assertFalse(server.isExsitProc("T NONE", proc));
		assertFalse(server.isExsitProc("T INFO", proc.substring(0, proc.indexOf("       0       0"))));
	}
}
