package com.selnelor.proc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selnelor.advance.RealTimeChart;
import com.selnelor.proc.core.TimeLine;
import com.selnelor.proc.core.TimelineThread;
import com.selnelor.proc.model.TimeLineSetting;
import com.selnelor.proc.server.GlobleInfo;
import com.selnelor.proc.server.TelnetServer;
import com.selnelor.proc.server.TimelineServer;
import com.selnelor.proc.ui.ParameterSettingsDialog;
import com.selnelor.proc.utils.ProcUtils;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.CombinedDomainXYPlot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYDataset;
import org.junit.Test;

/**
 * The live timeline against the stand-in board as StartTimelineAction runs it (three telnet
 * sessions, the parameter dialog's charts CPU, VB and MEM, saved as CSV), then the offline
 * timeline drawn from that CSV.
 */
public class TimelineTest {

	@SuppressWarnings("unchecked")
	private static List<List<TimeLineSetting>> charts(ParameterSettingsDialog dialog, List<TimeLine> values)
			throws Exception {
		Method setting = ParameterSettingsDialog.class.getDeclaredMethod("getSetting", List.class);
		setting.setAccessible(true);
		return (List<List<TimeLineSetting>>) setting.invoke(dialog, values);
	}

	/**
	 * The curves of the groups CPU, VB and MEM, as checking them in the dialog's tree gives them.
	 */
	private static List<TimeLineSetting> choose(List<List<TimeLineSetting>> charts) {
		List<TimeLineSetting> chosen = new ArrayList<TimeLineSetting>();
		for (List<TimeLineSetting> chart : charts) {
			if (List.of("CPU", "VB", "MEM").contains(chart.get(0).getParentName())) {
				chosen.addAll(chart);
			}
		}
		return chosen;
	}

	private static int points(JFreeChart chart, String chartName) {
		for (Object subplot : ((CombinedDomainXYPlot) chart.getPlot()).getSubplots()) {
			XYPlot plot = (XYPlot) subplot;
			if (plot.getRangeAxis().getLabel().equals(chartName)) {
				return plot.getDataset().getItemCount(0);
			}
		}
		return -1;
	}

	private static double lastX(JFreeChart chart, String chartName) {
		for (Object subplot : ((CombinedDomainXYPlot) chart.getPlot()).getSubplots()) {
			XYDataset dataset = ((XYPlot) subplot).getDataset();
			if (((XYPlot) subplot).getRangeAxis().getLabel().equals(chartName)) {
				return dataset.getXValue(0, dataset.getItemCount(0) - 1);
			}
		}
		return -1;
	}

	@Test
	public void singleVbPoolIsOffered() throws Exception {
		GlobleInfo.intance.getProcTimelineManager().setVb("cat /proc/umap/vb\n"
				+ "-----VB POOL STATUS-----------------------------------------------------------\n"
				+ "PoolId  PhysAddr    VirtAddr    IsComm  Owner  BlkSz    BlkCnt  Free  MinFree\n"
				+ "     0  0x8e200000  0x0              1     -1  3110400      10    10        6\n~ # ");
		Shell shell = new Shell(Display.getDefault());
		List<String> names = new ArrayList<String>();
		for (TimeLine value : new RealTimeChart(new TimelineServer(), new Label(shell, 0)).getAllResult()) {
			names.add(value.toString());
		}
		shell.dispose();
		assertTrue(names.toString(), names.contains("PoolId0,6.0"));
	}

	@Test
	public void offlinePagesBackAndForth() throws Exception {
		Path csv = Files.createTempFile("timeline", ".csv");
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < 700; i++) {
			rows.add((1461117600000L + i * 1000L) + ",CPU,6.6,USR,2.1,SYSTEM,4.3,IO,0.0,DDR,37.5,MEM0,255684.0,MEM,84112.0,"
					+ "media_Mem," + (324288 + i) + ".0,");
		}
		Files.write(csv, rows, StandardCharsets.UTF_8);
		Shell shell = new Shell(Display.getDefault());
		ParameterSettingsDialog dialog = new ParameterSettingsDialog(shell, new ArrayList<TimeLine>(), true);
		Method check = ParameterSettingsDialog.class.getDeclaredMethod("checkValid", String.class);
		check.setAccessible(true);
		@SuppressWarnings("unchecked")
		List<TimeLine> saved = (List<TimeLine>) check.invoke(dialog, csv.toString());
		List<TimeLineSetting> chosen = new ArrayList<TimeLineSetting>();
		for (List<TimeLineSetting> chart : charts(dialog, saved)) {
			if (List.of("CPU", "MEDIA_MEM").contains(chart.get(0).getParentName())) {
				chosen.addAll(chart);
			}
		}
		RealTimeChart offline = new RealTimeChart(new TimelineServer(), new Label(shell, 0));
		JFreeChart chart = offline.createChart(null);
		offline.setSettings(chosen, 5 * 60 * 1000, true, csv.toString(), rows.size());
		offline.refresh(ProcUtils.getString(chosen));
		offline.setActive(true);
		offline.run();
		ProcTestSupport.pump(500);
		offline.drawOnline(2);
		ProcTestSupport.pump(500);
		offline.drawOnline(1);
		ProcTestSupport.pump(500);
		assertEquals(lastX(chart, "CPU"), lastX(chart, "MEDIA_MEM"), 0);
		shell.dispose();
		Files.delete(csv);
	}

	@Test
	public void liveTimelineSavedAndShownOffline() throws Exception {
		ProcTestSupport.connect();
		Shell shell = new Shell(Display.getDefault());
		List<TelnetServer> sessions = GlobleInfo.intance.getTelnetServersConnection();
		assertEquals(3, sessions.size());
		List<TimelineThread> threads = GlobleInfo.intance.getTimelineThreadManager();
		threads.add(new TimelineThread(sessions.get(0), "top | grep ^CPU:", "CPU"));
		threads.add(new TimelineThread(sessions.get(1), "./ddrstat", "DDR"));
		threads.add(new TimelineThread(sessions.get(2), new String[] { "cat /proc/umap/vb", "cat /proc/umap/vdec",
				"cat /proc/umap/venc", "cat /proc/meminfo", "cat /proc/media-mem | grep remain" }));
		for (TimelineThread thread : threads) {
			new Thread(thread).start();
		}
		RealTimeChart live = new RealTimeChart(new TimelineServer(), new Label(shell, 0));
		live.createChart(null);
		List<TimeLine> values = live.getAllResult();
		List<String> names = new ArrayList<String>();
		for (TimeLine value : values) {
			names.add(value.toString());
		}
		assertTrue(names.get(0).startsWith("PoolId0,"));
		assertTrue(names.toString(), names.containsAll(List.of("PoolId1,0.0", "VDEC0,25.0", "VDEC1,25.0", "VENC0,25.0")));
		assertTrue(names.get(names.size() - 1).startsWith("media_Mem,"));

		ParameterSettingsDialog dialog = new ParameterSettingsDialog(shell, values, false);
		List<TimeLineSetting> chosen = choose(charts(dialog, values));
		live.setSettings(chosen, 5 * 60 * 1000, false, "", 0);
		live.refresh(ProcUtils.getString(chosen));
		Path csv = ProcTestSupport.file("timeline.csv");
		Files.deleteIfExists(csv);
		GlobleInfo.intance.setTimeLinePath(csv.toString());
		live.setActive(true);
		new Thread(live).start();
		ProcTestSupport.pump(4500);
		live.setActive(false);
		ProcTestSupport.pump(1500);
		GlobleInfo.intance.setTimeLinePath(null);
		ProcUtils.closeThreadAll(threads);

		List<String> rows = Files.readAllLines(csv, StandardCharsets.UTF_8);
		assertTrue(rows.size() >= 3);
		for (String row : rows) {
			String[] cells = row.split(",");
			assertEquals(row, "CPU,USR,SYSTEM,IO,DDR,MEM0,MEM,PoolId0,PoolId1,VDEC0,VDEC1,VENC0,media_Mem",
					String.join(",", cells[1], cells[3], cells[5], cells[7], cells[9], cells[11], cells[13], cells[15],
							cells[17], cells[19], cells[21], cells[23], cells[25]));
			float cpu = Float.parseFloat(cells[2]);
			float usr = Float.parseFloat(cells[4]);
			float sys = Float.parseFloat(cells[6]);
			assertTrue(row, cpu > usr + sys && cpu < 20);
			assertTrue(row, Float.parseFloat(cells[10]) >= 30 && Float.parseFloat(cells[10]) < 45);
			assertEquals(row, "255684.0", cells[12]);
			assertEquals(row, "0.0", cells[18]);
		}

		ParameterSettingsDialog offlineDialog = new ParameterSettingsDialog(shell, new ArrayList<TimeLine>(), true);
		Method check = ParameterSettingsDialog.class.getDeclaredMethod("checkValid", String.class);
		check.setAccessible(true);
		@SuppressWarnings("unchecked")
		List<TimeLine> saved = (List<TimeLine>) check.invoke(offlineDialog, csv.toString());
		List<TimeLineSetting> offlineChosen = choose(charts(offlineDialog, saved));
		Label pages = new Label(shell, 0);
		RealTimeChart offline = new RealTimeChart(new TimelineServer(), pages);
		JFreeChart chart = offline.createChart(null);
		offline.setSettings(offlineChosen, 5 * 60 * 1000, true, csv.toString(), rows.size());
		offline.refresh(ProcUtils.getString(offlineChosen));
		offline.setActive(true);
		offline.run();
		ProcTestSupport.pump(1000);
		assertEquals("1", pages.getText());
		assertEquals(rows.size(), points(chart, "CPU"));
		assertEquals(rows.size(), points(chart, "VB"));
		assertEquals(rows.size(), points(chart, "MEM"));
		shell.dispose();
	}
}
