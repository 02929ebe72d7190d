package com.selnelor.advance;

import com.selnelor.proc.core.TimeLine;
import com.selnelor.proc.views.DebuggerTimelineView;

import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.CombinedDomainXYPlot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYDataset;

/**
 * The timeline chart panel: as the mouse moves over the charts it shows, in the timeline view's
 * property table, the time under the mouse and each curve's value at the nearest point.
 */
public class HiProcChartPanel extends ChartPanel {

	private static final long serialVersionUID = 1L;

	private final DebuggerTimelineView view;

	public HiProcChartPanel(JFreeChart chart, DebuggerTimelineView view) {
		super(chart);
		this.view = view;
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		super.mouseMoved(e);
		Rectangle2D area = getScreenDataArea();
		if (area == null || !area.contains(e.getPoint())) {
			return;
		}
		CombinedDomainXYPlot plot = (CombinedDomainXYPlot) getChart().getPlot();
		double x = plot.getDomainAxis().java2DToValue(e.getX(), area, plot.getDomainAxisEdge());
		List<TimeLine> values = new ArrayList<TimeLine>();
		TimeLine time = new TimeLine();
		time.setName("Time");
		time.setTimeValue((long) x);
		values.add(time);
		for (Object subplot : plot.getSubplots()) {
			XYDataset data = ((XYPlot) subplot).getDataset();
			for (int series = 0; data != null && series < data.getSeriesCount(); series++) {
				int nearest = -1;
				for (int item = 0; item < data.getItemCount(series); item++) {
					if (nearest < 0 || Math.abs(data.getXValue(series, item) - x)
							< Math.abs(data.getXValue(series, nearest) - x)) {
						nearest = item;
					}
				}
				if (nearest >= 0) {
					TimeLine line = new TimeLine();
					line.setName(String.valueOf(data.getSeriesKey(series)));
					line.setValue((float) data.getYValue(series, nearest));
					values.add(line);
				}
			}
		}
		view.setTableValue(values);
	}
}
