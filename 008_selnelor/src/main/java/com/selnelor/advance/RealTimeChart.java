/*
 * Draws a live or replayed timeline chart of CPU, DDR, memory, VB pool, VDEC, VENC and
 * media-memory figures with JFreeChart inside an SWT display. setSettings supplies the series
 * settings, the window length and the mode, and must come before createChart, because
 * createDataset reads those settings to build each subplot's series. In online mode, run polls
 * text blocks from the shared ProcTimelineManager and parses them into fields, nulling each block
 * it consumes. It then queues a UI-thread task that adds one point per series and appends a
 * comma-separated record to the timeline file. In offline mode, run reads one page of such
 * records, posts the page count to a label, draws the page once and stops; drawOnline(int) loads
 * other pages.
 */
package com.selnelor.advance;

import com.selnelor.proc.Messages;
import com.selnelor.proc.core.TimeLine;
import com.selnelor.proc.model.TimeLineSetting;
import com.selnelor.proc.model.XYPlotValue;
import com.selnelor.proc.server.GlobleInfo;
import com.selnelor.proc.server.ProcTimelineManager;
import com.selnelor.proc.server.TimelineServer;
import com.selnelor.proc.utils.MessageUtils;

import java.awt.Color;
import java.awt.Font;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.DateTickUnit;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.plot.CombinedDomainXYPlot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.time.Millisecond;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.xy.IntervalXYDataset;
import org.jfree.ui.RectangleEdge;

/**
 * Runs on its own thread; fields written by run are read later by tasks queued with
 * Display.asyncExec on the SWT thread, with no locking between them.
 */
public class RealTimeChart implements Runnable {
	
	//cplot ===combined  plot 
	private CombinedDomainXYPlot cplot = null;
	
	/**
	 * Series updated by key in the draw methods: the CPU group's CPU, USR, SYSTEM and IO series
	 * plus the single series of each plot built by the fallback branch of createDataset, such as
	 * DDR and MEM.
	 */
	private List<TimeSeries> timeSeriesAll = new ArrayList<TimeSeries>(200);
	
	/**
	 * Replaced whenever createDataset builds that plot; setTimeValue looks series up in these
	 * fields, so only the latest built collection receives points.
	 */
	private TimeSeriesCollection vbSeries = null;
	private TimeSeriesCollection vdecSeries = null;
	private TimeSeriesCollection vencSeries = null;
	private TimeSeriesCollection titleMediaSeries = null;
	
	/**
	 * Every subplot ever added, kept so refresh can detach them from the combined plot.
	 */
	private List<XYPlot> xyPlots = new ArrayList<XYPlot>(200);
	
	//common variable
	private float cpuInfoValues[] = new float[4];
	/**
	 * Latest DDR percentage from builderDdrInfoData; it keeps its last value while no new DDR
	 * block arrives.
	 */
	private double ddrInfoValue = 0;
	
	/**
	 * Reused buffer for one file record; saveTimeLine empties it before each sample.
	 */
	private StringBuffer tempTimeLine = new StringBuffer(2000);
	
	//output for the recorded timeline file
	private FileOutputStream outPutStream ;
	/**
	 * Reopened in append mode for every saved record and closed before the next one is written.
	 */
	private OutputStreamWriter osw;
	
	//title for offline state
	private boolean offline;
	private String offlinePath;
	/**
	 * Total record count of the offline file; divided by the page size of timeMaxValue/1000
	 * records, it gives the page count shown in afterLabe.
	 */
	private int sumLine;
	
	/**
	 * Per-name VB, VDEC, VENC and media-memory values filled by the server parsers and read on the
	 * UI thread when points are drawn and saved.
	 */
	private List<TimeLine> originalResultList = new ArrayList<TimeLine>(200);
	
	/**
	 * Pair returned by server.getFrameRate for MemTotal and MemFree: index 1 is plotted as MEM,
	 * index 0 is only written to the file as MEM0.
	 */
	private float[] memResultList = new float[2] ;
	
	/**
	 * Formats times in the tooltips and the domain tick labels.
	 */
	private SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
	
	private DecimalFormat decimalFromat0 = new DecimalFormat("0");
	
	private DecimalFormat decimalFromat00 = new DecimalFormat("0.0");
	
	static Logger logger = LogManager.getLogger(RealTimeChart.class);

	private JFreeChart chart ;
	
	/**
	 * Volatile so that setActive, called from another thread, ends the run loop after its current
	 * pass; offline mode also clears it after loading one page.
	 */
	private volatile boolean active;
	
	private String percentage = "%";
	
	private String nic = "nic";
	
	private String timeCpu = "CPU:";
	
	private String memTotal = "MemTotal";
	
	private String memFree = "MemFree";
	
	private String remain = "remain";
	
	private String sirq = "sirq";
	
	/**
	 * Separator used to split the polled text blocks into lines.
	 */
	private String warp = "\r\n";
	
	private String id = "ID";
	
	private String fps = "fps";
	
	private String ddr = "ddr";

	private String idle = "idle";

	private String usr = "usr";
	
	private String dialog = "Dialog";
	
	private String vb = "VB";
	
	private String no = "NO";
	
	private String titleSystem = "SYSTEM";
	
	private String titleIo = "IO";
	
	private String titleUse = "USR";

	private String frameRate = "FrameRate";

	private ValueAxis valueaxis;

	/**
	 * Window length in milliseconds, 600000 (10 minutes) by default. It sets the domain axis fixed
	 * range and each series' maximum item age, and divided by 1000 it gives the number of records
	 * per offline page.
	 */
	private double timeMaxValue = 1000.0*60*10;
	
	private List<List<TimeLine>> offlineList;
	
	private List<TimeLineSetting> settings;

	/**
	 * Reused to hold the matched CPU line.
	 */
	StringBuffer tempStr = new StringBuffer(100);
	
	private TimelineServer server;
	
	private Label afterLabe;
	/**
	 * 1-based page index used by run for the first offline load.
	 */
	private int cutPage = 1;
	
	/**
	 * Upper bound of the MEDIA_MEM axis; getAllResult raises it to any larger value the server
	 * reports and never lowers it.
	 */
	private int maxTitleMEDIA = 123788;

	/**
	 * server parses the polled blocks; afterLabe receives the offline page count on the UI thread.
	 */
	public RealTimeChart(TimelineServer server,Label afterLabe) {
		this.server = server;
		this.afterLabe = afterLabe;
	}
	
	/**
	 * Builds one subplot from the dataset returned by createDataset, using a line-and-shape
	 * renderer whose tooltip shows series name, HH:mm:ss time and a value in decimalFromat. Its
	 * range axis is fixed to lower..upper. size is the subplot's weight, so a weight-10 plot gets
	 * more height than a weight-7 one.
	 */
	private void add(CombinedDomainXYPlot cplot, String name, double lower,
			double upper, double tickUnit,NumberFormat decimalFromat
			,int size) {
		IntervalXYDataset data = createDataset(name);
		final XYItemRenderer renderer = new XYLineAndShapeRenderer(true, true);
		renderer.setToolTipGenerator(new StandardXYToolTipGenerator(
				"{0}: ({1}, {2})",format,decimalFromat));
		NumberAxis axis = new NumberAxis(name);
		axis.setLabelFont(new Font(dialog, Font.BOLD, 8));
		XYPlot plot = new XYPlot(data, null, axis, renderer);
		// Recorded before being added so refresh can remove it later.
		xyPlots.add(plot);
		XYPlotValue value = new XYPlotValue();
		value.setName(name);
		value.setLowerBound(lower);
		value.setNumbertickUnit(tickUnit);
		value.setUpperBound(upper);
		setNumberAxis(plot, value);
		cplot.add(plot, size);		
	}

	/**
	 * Adds subplots in the order of args. Names must match exactly, except MEDIA_MEM, which
	 * ignores case, and any other name is skipped. A null list adds nothing, though the gridline
	 * settings are still applied. Each tick unit is half the upper bound; for example, VB spans 0
	 * to 300 with ticks every 150.
	 */
	private void addCplot(List<String> args) {
		if (args != null) {
			for (int i = 0; i < args.size(); i++) {
				String titleName = args.get(i);
				if (titleName.equals("CPU")) {
					add(cplot, "CPU", 0, 100,50, decimalFromat00,7);
				} else if (titleName.equals("DDR")) {
					add(cplot, "DDR", 0, 100, 50,decimalFromat00,7);
				} else if (titleName.equals("VB")) {
					add(cplot, "VB", 0, 300,150, decimalFromat0,10);
				} else if (titleName.equals("VDEC")) {
					add(cplot, "VDEC", 0, 300,150, decimalFromat0,10);
				} else if (titleName.equals("VENC")) {
					add(cplot, "VENC", 0, 300,150, decimalFromat0,10);
				} else if (titleName.equals("MEM")) {
					add(cplot, "MEM", 0, 123524,61762, decimalFromat0,7);
				}else if (titleName.equalsIgnoreCase("MEDIA_MEM")) {
					// Reads the current maxTitleMEDIA, so a larger value found by getAllResult
					// only shows in plots built after it.
					add(cplot, "MEDIA_MEM", 0, getMaxTitleMEDIA_MEM(),getHalfMaxTitleMEDIA_MEM(), decimalFromat0,7);
				}
			}
		}
		cplot.setDomainGridlinePaint(Color.white);
		cplot.setDomainGridlinesVisible(true);
	}
	
	private int getMaxTitleMEDIA_MEM(){
		return maxTitleMEDIA;
	}
	
	private int getHalfMaxTitleMEDIA_MEM(){
		// Integer division: 123788 gives 61894.
		return maxTitleMEDIA/2;
	}
	
	/**
	 * Builds the combined chart once. refresh later swaps the subplots inside the same cplot, and
	 * the domain axis kept in valueaxis is reused by refresh, setSettings and drawOnline(int).
	 */
	public JFreeChart createChart(List<String> titles) {
		
		//date axis
		final DateAxis domainAxis = new DateAxis();
		// Auto tick selection is switched on next, so JFreeChart may replace this 120-second unit
		// with one that fits the visible range.
		domainAxis.setTickUnit(new DateTickUnit(DateTickUnit.SECOND, 120,format));
		domainAxis.setAutoTickUnitSelection(true);
		domainAxis.setAxisLineVisible(true);
		
		//cplot
		cplot = new CombinedDomainXYPlot(domainAxis);
		cplot.setGap(10.0);
		cplot.setWeight(50);
		addCplot(titles);
		
		//jfreeChart
		chart = new JFreeChart(
				"Timeline",
				JFreeChart.DEFAULT_TITLE_FONT, cplot, false);
		// The combined plot is itself an XYPlot, so this returns cplot and its shared date axis.
		final XYPlot plot = chart.getXYPlot();
		plot.setDomainZeroBaselineVisible(true);
		valueaxis = plot.getDomainAxis();
		valueaxis.setAutoRangeMinimumSize(5.0);
		// Inverted, so time increases from right to left and the newest samples sit at the left
		// edge.
		valueaxis.setInverted(true);
		// While auto range is on, only the last timeMaxValue milliseconds are shown.
		valueaxis.setFixedAutoRange(timeMaxValue);
		chart.setBackgroundPaint(Color.white);
		
		// The legend is built here at the bottom because the constructor above was told not to
		// create one.
		LegendTitle legend = new LegendTitle(cplot);
		legend.setPosition(RectangleEdge.BOTTOM);
		chart.addSubtitle(legend);
		
		return chart;
		
	}

	/**
	 * Setting explicit bounds turns the axis's auto range off in JFreeChart, so each subplot keeps
	 * the fixed scale passed by addCplot; tick labels use a 5-point font.
	 */
	private void setNumberAxis(XYPlot plotCpu, XYPlotValue value) {
		NumberAxis numberCpu = (NumberAxis) plotCpu.getRangeAxis();
		numberCpu.setTickLabelFont(new Font(dialog, Font.PLAIN, 5));
		numberCpu.setAutoTickUnitSelection(true);
		NumberTickUnit ntCpu = new NumberTickUnit(value.getNumbertickUnit());
		numberCpu.setTickUnit(ntCpu);
		numberCpu.setUpperBound(value.getUpperBound());
		numberCpu.setLowerBound(value.getLowerBound());
	}

	
	/**
	 * Returns the dataset for one subplot. CPU, VB, VENC and VDEC take their series from settings
	 * whose parent name equals the plot name, so settings must already be set. MEDIA_MEM and every
	 * other name get a single series named after the plot. Series stored in timeSeriesAll are
	 * filled by key in the draw methods; the VB, VENC, VDEC and MEDIA_MEM collections are filled
	 * through setTimeValue.
	 */
	private IntervalXYDataset createDataset(String name) {
		TimeSeries time = null;
		if (name.equals("CPU")) {
			TimeSeriesCollection conlleciton = new TimeSeriesCollection();
			for (int i = 0; i < settings.size(); i++) {
				// Only CPU, USR, SYSTEM and IO children become series; when drawn online they take
				// cpuInfoValues indices 0 to 3.
				if (settings.get(i).getParentName().equals(name)) {
					if (settings.get(i).getName().equals("CPU")) {
						time = new TimeSeries("CPU");
						time.setMaximumItemAge((long) timeMaxValue);
						conlleciton.addSeries(time);
						timeSeriesAll.add(time);
					} else if (settings.get(i).getName().equals(titleUse)) {
						time = new TimeSeries(titleUse);
						time.setMaximumItemAge((long) timeMaxValue);
						conlleciton.addSeries(time);
						timeSeriesAll.add(time);
					} else if (settings.get(i).getName().equals(titleSystem)) {
						time = new TimeSeries(titleSystem);
						time.setMaximumItemAge((long) timeMaxValue);
						conlleciton.addSeries(time);
						timeSeriesAll.add(time);
					} else if (settings.get(i).getName().equals(titleIo)) {
						time = new TimeSeries(titleIo);
						time.setMaximumItemAge((long) timeMaxValue);
						conlleciton.addSeries(time);
						timeSeriesAll.add(time);
					}
				}
			}
			
			return conlleciton;
		} else if (name.equals(vb)) {
			vbSeries = new TimeSeriesCollection();

			for (int i = 0; i < settings.size(); i++) {
				if (settings.get(i).getParentName().equals(name)) {
					// Each pool setting gets its own series named after the setting, which is the
					// key setTimeValue matches against.
					if (settings.get(i).getName().startsWith("PoolId")) {
						TimeSeries series = new TimeSeries(settings.get(i).getName());
						series.setMaximumItemAge((long) timeMaxValue);
						// Caps both item age, in milliseconds for Millisecond periods, and item
						// count; with the default window both limits are 600000.
						series.setMaximumItemCount((int) timeMaxValue);
						// If addSeries throws, the stack trace is printed and this setting gets no
						// series.
						try {
							vbSeries.addSeries(series);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			return vbSeries;

		} else if (name.equals("VENC")) {
			vencSeries = new TimeSeriesCollection();

			for (int i = 0; i < settings.size(); i++) {
				if (settings.get(i).getParentName().equals(name)) {
					if (settings.get(i).getName().startsWith("VENC")) {
						TimeSeries series =new TimeSeries(settings.get(i).getName());
						series.setMaximumItemAge((long) timeMaxValue);
						series.setMaximumItemCount((int) timeMaxValue);
						try {
							vencSeries.addSeries(series);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			return vencSeries;
		}
		
		else if (name.equals("VDEC")) {
			vdecSeries = new TimeSeriesCollection();

			for (int i = 0; i < settings.size(); i++) {
				if (settings.get(i).getParentName().equals(name)) {
					if (settings.get(i).getName().startsWith("VDEC")) {
						TimeSeries series =new TimeSeries(settings.get(i).getName());
						series.setMaximumItemAge((long) timeMaxValue);
						series.setMaximumItemCount((int) timeMaxValue);
						try {
							vdecSeries.addSeries(series);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			return vdecSeries;
		}else if (name.equalsIgnoreCase("MEDIA_MEM")) {
			// Not added to timeSeriesAll; MEDIA_MEM points arrive through setTimeValue by name.
			titleMediaSeries = new  TimeSeriesCollection();
			time = new TimeSeries(name);
			time.setMaximumItemAge((long) timeMaxValue);
			titleMediaSeries.addSeries(time);
			return titleMediaSeries;
		}
		
		// Fallback for every other name, such as DDR and MEM; its single series is keyed by the
		// plot name.
		time = new TimeSeries(name);
		time.setMaximumItemAge((long) timeMaxValue);
		TimeSeriesCollection conlleciton = new TimeSeriesCollection();
		conlleciton.addSeries(time);
		timeSeriesAll.add(time);
		return conlleciton;
	}

	/**
	 * Rebuilds the subplots for a new title list inside the existing chart. It clears the data,
	 * detaches the old plots, empties the per-name collections and lets addCplot build new ones.
	 * createChart must have run first, because cplot and valueaxis are used without null checks.
	 */
	public void refresh(List<String> titles){
		cleanAll();
		for ( int i = 0; i < xyPlots.size(); i++) {
			cplot.remove(xyPlots.get(i));
		}
		if(vbSeries != null){
		   vbSeries.removeAllSeries();
		}
		if(vdecSeries != null){
		   vdecSeries.removeAllSeries();
		}
		if(vencSeries != null){
		   vencSeries.removeAllSeries();
		}
		
		addCplot(titles);
		// Reapplies the window length, which setSettings may have changed.
		valueaxis.setFixedAutoRange(timeMaxValue);
	}
	
	/**
	 * Refills the shared originalResultList from the manager's current VB, VDEC, VENC and
	 * media-memory blocks after a one-second wait, and raises maxTitleMEDIA when the server
	 * reports a larger media maximum. Unlike run, it leaves the manager's blocks in place. It
	 * returns the same list instance that run and the UI tasks later use.
	 */
	public List<TimeLine> getAllResult() {
		originalResultList.clear();
		ProcTimelineManager manager = GlobleInfo.intance.getProcTimelineManager();
		
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		//get VB 
		if (manager.getVb() != null) {
			String infoVb = manager.getVb();
			server.getPoolIdModel(infoVb, "PoolId",originalResultList);
		}
		
		//get VDEC 
		if (manager.getVdec() != null) {
			String infoVdec = manager.getVdec();
			server.getFrameRateSize(infoVdec, id, fps,"VDEC",originalResultList);
		}
		
		//get VENC
		if (manager.getVenc() != null){
			String infoVenc = manager.getVenc();
			server.getFrameRateSize(infoVenc, no, frameRate,"VENC",originalResultList);
		}
		
		//get media_mem
		if (manager.getMedia_mem() != null){
			String infoVenc = manager.getMedia_mem();
			// Called with true here and with false in run, where the returned maximum is ignored.
			int maxValue = server.initMedia_mem(infoVenc,remain,originalResultList,true);
			if(maxValue > maxTitleMEDIA){
				maxTitleMEDIA = maxValue;
			}
			
		}
		
		return originalResultList;
	}
	
	 /**
	  * Reads one page of parsed records from the file at path. The page size is timeMaxValue/1000
	  * records, so 600000 ms gives 600. The first line is kept only on page 1. Each later parsed
	  * line is counted from 1 and kept when its count lies strictly between 600*(cutPage-1) and
	  * 600*cutPage, so page 1 holds the first line plus counts 1 to 599. Returns null when the
	  * file is missing or cannot be opened, and whatever was collected so far if a read fails.
	  */
	 private List<List<TimeLine>> getTimeLines(String path,double timeMaxValue,int cutPage){
		 List<List<TimeLine>> list = new ArrayList<List<TimeLine>>();
		 List<TimeLine> lines = null;
		 int timeValue = (int)(timeMaxValue/1000);
		 File file = new File(path);
		 if(file.exists()){
			 BufferedReader resultBr = null;  
			 String str = null;  
			 FileInputStream inputStream = null;
			 try {
				inputStream = new FileInputStream(file);
				try {
					resultBr = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}  
			 } catch (FileNotFoundException e1) {
					e1.printStackTrace();
					return null;
			 } 
			 try {
				resultBr = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}  

			 
			 try {
				str = resultBr.readLine();
				// The first line of the file is added, when it parses, only for the first page.
				lines = getTimeLines(str);
				if(lines != null && cutPage == 1){
				  list.add(lines);
				}
				int lineNumber = 0;
				int tempValue = timeValue;
				int countNumber = 0;
				// tempValue is never changed, so with a positive page size the loop ends at end of
				// file or once countNumber reaches the page size; a zero page size skips the loop.
				while(null != str && tempValue > 0){
				     str = resultBr.readLine();
				     if(str != null){
						 lines = getTimeLines(str);
						 // Unparseable lines are neither counted nor kept.
						 if(lines != null){
							 lineNumber ++;
							if(lineNumber > timeValue*(cutPage - 1)
									&& lineNumber < timeValue*(cutPage)){
								list.add(lines);
								countNumber ++;
							}
							 if(timeValue == countNumber){
								break; 
							 }
						 }
					 }
					
				}
			} catch (IOException e) {
				e.printStackTrace();
			}finally {
				// Closing the reader also closes the underlying file stream.
				try {
					if(resultBr != null){
					    resultBr.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		 }else{
			 return null;
		 }
		 return list;
	 }
	 
	 /**
	  * Parses one record of the form time,name,value,name,value,... as written by saveTimeLine. A
	  * line with fewer than 10 fields, a non-numeric time or any non-numeric value returns null.
	  * The first entry is named time and carries the epoch milliseconds. Each value is parsed as a
	  * float and then cast to long, so 12.7 becomes 12. A name with no following value is dropped.
	  */
	 private List<TimeLine> getTimeLines(String lineString){
			if(lineString == null){
				return null;			
			}
			// String.split drops trailing empty strings, so the comma that saveTimeLine leaves
			// after the last value does not add a field.
			String[] r = lineString.split(",");
			if(r == null || r.length < 10){
			    return null;			
			}
			List<TimeLine> offLine = new ArrayList<TimeLine>();
			TimeLine line = new TimeLine();
			try{
				long time =  Long.parseLong(r[0]);
				line.setName("time");
				line.setTimeValue(time);
				offLine.add(line);
			}catch(Exception e){
				return null;
			}
			
			line = new TimeLine();
			for(int i = 1; i < r.length; i++){
				// Odd indexes start a new named entry; even indexes fill in its value and add it.
				if(i % 2 == 0){
					try{
						line.setValue((long)Float.parseFloat(r[i]));
					}catch(Exception e){
						return null;
					}
					offLine.add(line);
				}else{
				   line =  new TimeLine();
				   line.setName(r[i]);
				}
			}
			
			return offLine;
	}
	
	/**
	 * Rounds up: 1300 records at 600 per page gives 2 with a remainder of 100, so 3 pages. A count
	 * of zero or less still yields one page. pageSize must be non-zero when countSize is positive.
	 */
	private int getCountPage(int countSize , int pageSize){
		int countPage = 0;
		if(countSize>0){
		    countPage = countSize/pageSize;
			if(countSize%pageSize != 0){
			    countPage ++;
			}
		}else{
			countPage = 1;
		}
				
		return countPage;
	}
    
	/**
	 * Loops while active. In offline mode it loads page cutPage, posts the page count and page
	 * size to afterLabe on the UI thread, clears active and draws that page once. In online mode
	 * it consumes the non-null blocks from the manager, queues a UI-thread draw and sleeps one
	 * second; when no block is present it also sleeps one second first.
	 */
	@Override
	public void run() {
		while (active) {
			if(offline){
				offlineList = getTimeLines(offlinePath,timeMaxValue,cutPage);
				final int timeValue = (int)(timeMaxValue/1000);
				// The page count comes from the sumLine given to setSettings, not from counting
				// the file.
				final int countPage = getCountPage(sumLine,timeValue);
				Display.getDefault().asyncExec(new Runnable() {
					
					@Override
					public void run() {
						// The values are also stored on the label under the keys countPage and
						// timeValue.
						afterLabe.setText(countPage+"");
						afterLabe.setData("countPage", countPage);
						afterLabe.setData("timeValue", timeValue);
					}
				});
				// Cleared before drawOffline is queued below, so the loop makes only one pass in
				// offline mode.
				active = false;
				
			}else{
				// get all result cpu ddr vb vdec vnec mem
				ProcTimelineManager manager = GlobleInfo.intance.getProcTimelineManager();
				if (manager != null && (manager.getCpu() != null ||
						manager.getDdr() != null ||
						manager.getMem() != null ||
						manager.getVb() != null ||
						manager.getVdec() != null ||
						manager.getVenc() != null||
						manager.getMedia_mem() != null)) {
					//get CPU 
					if (manager.getCpu() != null ) {
						String info = manager.getCpu();
						if (!info.isEmpty()) {									
							// Only the first line that starts with CPU: and contains sirq after
							// position 0 is parsed.
							String[] strs = info.split(warp);
						
							for (int i = 0; i < strs.length; i++) {
								if (strs[i].startsWith(timeCpu) && 
									strs[i].indexOf(sirq) > 0
									){
									// get temp string
									GlobleInfo.intance.getProcTimelineManager().setCpu(null);
									tempStr.delete(0, tempStr.length());
									tempStr.append(strs[i]);
									
									builderCpuInfoData(tempStr.toString());
									break;
									
								}
								
							}													
							
							
						}
						GlobleInfo.intance.getProcTimelineManager().setCpu(null);
					}
					
					//get DDR
					if (manager.getDdr() != null) {
						
						String info = manager.getDdr();
						if (!info.isEmpty()) {
							String[] strs = info.split(warp);
							for (int i = 0; i < strs.length; i++) {
								if (strs[i].startsWith(ddr)) {
									String tempString = strs[i];
									// Only the first line starting with ddr is used.
									ddrInfoValue = builderDdrInfoData(tempString);
									break;
								}
							}
							// Nulled only when the text is non-empty; an empty string stays in the
							// manager.
							GlobleInfo.intance.getProcTimelineManager().setDdr(null);
						}
						
					}
					
					//get VB 
					if (manager.getVb() != null) {
						String infoVb = manager.getVb();
						if (!infoVb.isEmpty()) {
							// Writes pool values into originalResultList, which setValue later
							// routes to the VB series by the PoolId prefix.
							server.getPoolId(infoVb, "PoolId",originalResultList);
							// This clears the VB field after a VB block is handled.
							GlobleInfo.intance.getProcTimelineManager().setVb(null);
						}
					}
					
					//get VDEC
					if (manager.getVdec() != null) {
						String info = manager.getVdec();
						if (!info.isEmpty()) {
							// VDEC is parsed with the labels ID and fps, and VENC below with NO
							// and FrameRate; both add their results to originalResultList.
							server.getFrameRate(info,id,fps,"VDEC",originalResultList);
							GlobleInfo.intance.getProcTimelineManager().setVdec(null);
						}
					}
					
					//get VENC
					if (manager.getVenc() != null) {
						String info = manager.getVenc();
						if (!info.isEmpty()) {
							server.getFrameRate(info,no,frameRate,"VENC",originalResultList);
							GlobleInfo.intance.getProcTimelineManager().setVenc(null);
						}
					}
					
					//get Mem
					if (manager.getMem() != null) {
						String info = manager.getMem();
						if (!info.isEmpty()) {
							// Returns the pair stored in memResultList; index 1 is the plotted MEM
							// value.
							memResultList = server.getFrameRate(info,memTotal,memFree);	
							info = null;
							GlobleInfo.intance.getProcTimelineManager().setMem(null);
						}
					}
					//get media_mem
					if (manager.getMedia_mem() != null) {
						String info = manager.getMedia_mem();
						if (!info.isEmpty()) {
							// Passes false, unlike getAllResult, and ignores the returned maximum,
							// so the MEDIA_MEM axis does not grow during polling.
							server.initMedia_mem(info,remain,originalResultList,false);
							info = null;
							// This clears the media memory field after a media memory block is handled.
							GlobleInfo.intance.getProcTimelineManager().setMedia_mem(null);
						}
					}
					
				}else{
					try {
						// Idle wait when the manager is absent or holds no block; the draw below
						// still runs with the previous values.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			
			if(offline){
				drawOffline();
			}else{
				// Even without new blocks, a point is added using the last parsed values.
				drawOnline();
			    try {
				  Thread.sleep(1000);
				} catch (InterruptedException e) {
				  e.printStackTrace();
				}
			}
		}// end while active
	}
	
	// reloads and redraws the given page of the offline file
	public void drawOnline(int cutPage){
		if(offline){
			if (valueaxis != null) {
				valueaxis.setAutoRange(true);
			}
			offlineList = getTimeLines(offlinePath,timeMaxValue,cutPage) ;
			cleanAll();
			drawOffline();
		}
	}
	
	/**
	 * Empties the data of every series but keeps the series and plots, so later draws can refill
	 * them.
	 */
	private void cleanAll(){
		for (int i = 0; i < timeSeriesAll.size(); i++) {
			TimeSeries time = timeSeriesAll.get(i);
			time.clear();
		}
		cleanTimeSeriesCollection(vbSeries);
		cleanTimeSeriesCollection(vdecSeries);
		cleanTimeSeriesCollection(vencSeries);
		cleanTimeSeriesCollection(titleMediaSeries);
	}
	
	/**
	 * Accepts null for collections whose plot was never built.
	 */
	private void cleanTimeSeriesCollection(final TimeSeriesCollection series){
		if(series != null){
			TimeSeriesCollection venctimes = series;
			List<TimeSeries> list = venctimes.getSeries();
			if(list != null){
				for(int j = 0; j< list.size();j++){
					TimeSeries time = list.get(j);
					time.clear();
				}
			}
		}
	}
	
	/**
	 * Queues one UI-thread task per sample. The task saves the record when GlobleInfo has a
	 * timeline path and otherwise closes any open file. It then adds a point at the same
	 * Millisecond to every series, so all subplots share one timestamp. Values come from the
	 * fields run parsed last.
	 */
	private void drawOnline(){
		
		 Display.getDefault().asyncExec(new Runnable() {
	 			@Override
	 			public void run() {
	 				darwOnline();
	 			}
	 			
	 			private void darwOnline(){
	 				// Current time; addOrUpdate replaces the value if two samples fall in the same
	 				// millisecond.
	 				Millisecond mill = new Millisecond();
					String path = GlobleInfo.intance.getTimeLinePath();
					if (path != null ) {
						saveTimeLine(mill,path);
					}else {
						closeBufferedWriter(outPutStream,osw);
					}
					for (int i = 0; i < timeSeriesAll.size(); i++) {
						TimeSeries time = timeSeriesAll.get(i);
						String key = (String) time.getKey();
						// USR, SYSTEM and IO are matched by suffix, CPU, DDR and MEM exactly; a
						// key that matches none gets no point.
						if (key.equals("CPU")) {
							time.addOrUpdate(mill, cpuInfoValues[0]);
						} else if (key.endsWith(titleUse)) {
							time.addOrUpdate(mill, cpuInfoValues[1]);
						} else if (key.endsWith(titleSystem)) {
							time.addOrUpdate(mill, cpuInfoValues[2]);
						} else if (key.endsWith(titleIo)) {
							time.addOrUpdate(mill, cpuInfoValues[3]);
						} else if (key.equals("DDR")) {
							time.addOrUpdate(mill, ddrInfoValue);
						} else if (key.equals("MEM")) {
							time.addOrUpdate(mill, memResultList[1]);
						}
					}
					
					if (originalResultList.size() > 0) {
						setValue(mill, originalResultList);
					}

	 			}
	 			
	 			private void setTimeLineValue(String tempValue){
	 				tempTimeLine.append(tempValue).append(",");
	 			}
	 			
	 			
	 			// Builds one record: the epoch milliseconds, then name,value pairs for CPU, USR,
	 			// SYSTEM, IO, DDR, MEM0 and MEM, then the text of each originalResultList entry,
	 			// with every item followed by a comma. The fixed part gives 15 fields, above the
	 			// 10-field minimum that getTimeLines(String) requires when reading it back.
	 			private void saveTimeLine(Millisecond mill, String  path){
	 				long cond = mill.getFirstMillisecond();
					tempTimeLine.delete(0,tempTimeLine.length());
					tempTimeLine.append(cond + ",");
										
					String tempCpu = "CPU," + cpuInfoValues[0];
					setTimeLineValue(tempCpu);
					
					
					String tempUse = titleUse + "," + cpuInfoValues[1];
					setTimeLineValue(tempUse);
					
					String tempSystem = titleSystem + "," + cpuInfoValues[2];
					setTimeLineValue(tempSystem);
					
					String tempIo = titleIo + "," + cpuInfoValues[3];
					setTimeLineValue(tempIo);
					
					String tempDdr = "DDR," + ddrInfoValue;
					setTimeLineValue(tempDdr);
					
					String tempMem0 = "MEM0," + memResultList[0];
					setTimeLineValue(tempMem0);
					
					String tempMem = "MEM," + memResultList[1];
					setTimeLineValue(tempMem);

					if (originalResultList.size() > 0) {
						for (int i = 0; i < originalResultList.size(); i++) {
							setTimeLineValue(originalResultList.get(i).toString());
						}
					}

					try {
						saveToFile(path,tempTimeLine.toString());
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
	 			}
	 			
	 			// Closes the previous writer, reopens the file in append mode and writes one
	 			// flushed line, so at most one stream stays open between samples. If the file
	 			// cannot be opened, nothing is written.
	 			private void saveToFile(String path,String secondTimeLine)
	 					throws FileNotFoundException{
	 				closeBufferedWriter(outPutStream,osw);
	 				try {
						outPutStream = new FileOutputStream(path, true);
					}  catch (FileNotFoundException e) {
						e.printStackTrace();
						outPutStream = null;
						return;
					}
					try {
						osw = new OutputStreamWriter(outPutStream,"UTF-8");
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}
					if (outPutStream != null) {
						saveItemToFile(secondTimeLine,osw);
					}
	 			}
	 			
	 			// Closes the writer before the underlying stream; an IOException from either is
	 			// printed, and the other is still closed.
	 			private void closeBufferedWriter(FileOutputStream outPutStream,
	 					OutputStreamWriter osw) {
	 				if (osw != null) {
	 					try {
	 						osw.close();
	 					} catch (IOException e) {
	 						e.printStackTrace();
	 					}		
	 				}
	 				if (outPutStream != null) {
	 					try {
	 						outPutStream.close();
	 					} catch (IOException e) {
	 						e.printStackTrace();
	 					}
	 				}
	 			}
	 			
	 			// A write failure is reported to the user through MessageUtils instead of being
	 			// thrown.
	 			private void saveItemToFile(String table, OutputStreamWriter osw) {
	 				if (table == null || osw == null) {
	 					return;
	 				}
	 				try {
	 					osw.write(table);
	 					osw.write(System.getProperty("line.separator"));
	 					osw.flush();
	 				} catch (IOException e) {
	 					MessageUtils.showMessage(-1, Messages.FileUtils_7,
	 							e.getMessage());
	 				}
	 			}
	 			
	 			
	 			// Routes every collected entry to its series by name.
	 			private void setValue(Millisecond mill, List<TimeLine> resultList) {
						for (int i = 0; i < resultList.size(); i++) {
							setTimeValue(resultList.get(i).getName(), mill,resultList.get(i).getValue());
						}
				}
	 			
	 			
	 			// Chooses the collection by name prefix: PoolId goes to VB, then VDEC and VENC,
	 			// and MEDIA_MEM matches ignoring case. It then updates the first series whose key
	 			// equals name, ignoring case. Names with no matching collection or series are
	 			// dropped, such as a pool that has no setting.
	 			private void setTimeValue(String name, Millisecond mill ,float value){
					List<TimeSeries> times = null;
					if (name.startsWith("PoolId")) {
						if (vbSeries != null) {
						   times =  vbSeries.getSeries();
						}
					} else if (name.startsWith("VDEC")) {
						if (vdecSeries != null) {
							times =  vdecSeries.getSeries();
						}
					} else if (name.startsWith("VENC")) {
						if (vencSeries != null) {
							times = vencSeries.getSeries();
						}
					}
					else if(name.equalsIgnoreCase("MEDIA_MEM")){
						if(titleMediaSeries != null){
							times = titleMediaSeries.getSeries();
						}
					}
					if(times == null){
						return;
					}
					for (int j = 0; j < times.size(); j++) {
						TimeSeries time = times.get(j);
						if(time.getKey() instanceof String){
							String oldName = (String)time.getKey();
							if (oldName.equalsIgnoreCase(name)) {
								time.addOrUpdate(mill, value);
								return;
							}
						}
					}
				} //end setTimeValue
	 		});
	}
	
	/**
	 * Queues one UI-thread task that replays the loaded page. Each record's time entry becomes the
	 * x value, and the CPU-group, DDR and MEM series take the entry with the same name. All other
	 * entries are routed by setTimeValue, as in the online draw.
	 */
	private void drawOffline(){
		 Display.getDefault().asyncExec(new Runnable() {
	 			@Override
	 			public void run() {
	 				darwOffline();
	 			}
	 			
	 			private void darwOffline(){
	 				if(offlineList != null){
	 					for(List<TimeLine> timeLine:offlineList){
	 						// getTimeLines(String) always puts the time entry first; any record
	 						// without it is skipped.
	 						TimeLine line = timeLine.get(0);
	 						if(line.getName().equals("time")){
	 							long currentTimeMillis = line.getTimeValue();
	 							// Uses the recorded epoch milliseconds instead of the current
	 							// time.
	 							Millisecond mill = new Millisecond(new Date(currentTimeMillis));
	 							for (int i = 0; i < timeSeriesAll.size(); i++) {
									TimeSeries time = timeSeriesAll.get(i);
									String key = (String) time.getKey();
									if (key.equals("CPU")) {
										for(int j = 0; j < timeLine.size(); j++){
											// Only the first entry with this exact name is used.
											if(timeLine.get(j).getName().equals(key)){
												time.addOrUpdate(mill,timeLine.get(j).getValue());
												break;
											}
										}
									} else if (key.endsWith(titleUse)) {
										for(int j = 0; j < timeLine.size(); j++){
											if(timeLine.get(j).getName().equals(key)){
												time.addOrUpdate(mill,timeLine.get(j).getValue());
												break;
											}
										}
									} else if (key.endsWith(titleSystem)) {
										for(int j = 0; j < timeLine.size(); j++){
											if(timeLine.get(j).getName().equals(key)){
												time.addOrUpdate(mill,timeLine.get(j).getValue());
												break;
											}
										}
									} else if (key.endsWith(titleIo)) {
										for(int j = 0; j < timeLine.size(); j++){
											if(timeLine.get(j).getName().equals(key)){
												time.addOrUpdate(mill,timeLine.get(j).getValue());
												break;
											}
										}
									} else if (key.equals("DDR")) {
										for(int j = 0; j < timeLine.size(); j++){
											if(timeLine.get(j).getName().equals(key)){
												time.addOrUpdate(mill,timeLine.get(j).getValue());
												break;
											}
										}
									} else if (key.equals("MEM")) {
										for(int j = 0; j < timeLine.size(); j++){
											if(timeLine.get(j).getName().equals(key)){
												time.addOrUpdate(mill,timeLine.get(j).getValue());
												break;
											}
										}
									}
								}
	 							// Every entry is also passed to setTimeValue, which ignores
	 							// entries that have no per-name series, including the time entry.
	 							if (timeLine.size() > 0) {
									setValue(mill, timeLine);
								}
	 						}
	 					}
	 				}
	 			}
	 			
	 			private void setValue(Millisecond mill, List<TimeLine> resultList) {
					for (int i = 0; i < resultList.size(); i++) {
						setTimeValue(resultList.get(i).getName(), mill,resultList.get(i).getValue());
					}
				}
	 			
	 			// Same routing as the online setTimeValue.
	 			private void setTimeValue(String name, Millisecond mill ,float value){
					List<TimeSeries> times = null;
					if (name.startsWith("PoolId")) {
						if (vbSeries != null) {
						   times =  vbSeries.getSeries();
						}
					} else if (name.startsWith("VDEC")) {
						if (vdecSeries != null) {
							times =  vdecSeries.getSeries();
						}
					} else if (name.startsWith("VENC")) {
						if (vencSeries != null) {
							times = vencSeries.getSeries();
						}
					}else if(name.equalsIgnoreCase("MEDIA_MEM")){
						if(titleMediaSeries != null){
							times = titleMediaSeries.getSeries();
						}
					}
					if(times == null){
						return;
					}
					for (int j = 0; j < times.size(); j++) {
						TimeSeries time = times.get(j);
						if(time.getKey() instanceof String){
							String oldName = (String)time.getKey();
							if (oldName.equalsIgnoreCase(name)) {
								time.addOrUpdate(mill, value);
								return;
							}
						}
					}
				} //end setTimeValue
	 		});
	}
	
	// build the ddr info data
	private double builderDdrInfoData(String temp) {
		// Extracts a percentage: it takes the text from the first [ onward, reduces bracket pairs
		// to their content and cuts before the first %. For ddr [45.5%] this gives [45.5%], then
		// 45.5%, then 45.5, and returns 45.5. Null input or a parse failure returns 0.
		double result = 0;
		try {
			if (temp != null) {
				int index = temp.indexOf("[");
				// A [ at position 0 needs no cut; with no [ at all, the whole line is kept.
				if(index > 0){
				   temp = temp.substring(index) + "";
				}
				temp = temp.replaceAll("\\[([^\\]]*)\\]", "$1");
				if(temp.indexOf(percentage)>0){
				   temp = temp.substring(0, temp.indexOf(percentage)) + "";
				}
				result = Double.parseDouble(temp);
				temp = null;
				return result;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return result;
		}
		temp = null;
		return result;
	}
	
	// build cpu  info data
	private void builderCpuInfoData(String temp) {
		// Reads four numbers, each taken from the text after a label up to the next %. The number
		// after nic is subtracted from 100 into index 0; the ones after CPU:, usr and idle go into
		// indexes 1, 2 and 3. For CPU: 5% usr 3% sys 0% nic 90% idle 2% io 0% irq 0% sirq this
		// gives 10, 5, 3 and 2. If parsing throws, values set before the failure stay updated and
		// the rest keep their old values.
		try {
			String cpuValue = temp.substring(temp.indexOf(nic) + 3,
					temp.indexOf(percentage, temp.indexOf(nic))).trim()+ "";
			
			cpuInfoValues[0] = 100 - Float.parseFloat(cpuValue);
			String usrValue = temp.substring(
					temp.indexOf(timeCpu) + 4,
					temp.indexOf(percentage, temp.indexOf(timeCpu))).trim()
					+ "";
			
			cpuInfoValues[1] = Float.parseFloat(usrValue);
			String sysValue = temp.substring(temp.indexOf(usr) + 3,
					temp.indexOf(percentage, temp.indexOf(usr))).trim()+ "";
			
			cpuInfoValues[2] = Float.parseFloat(sysValue);
			String ioValue = temp.substring(temp.indexOf(idle) + 4,
					temp.indexOf(percentage, temp.indexOf(idle))).trim()+ "";
			
			cpuInfoValues[3] = Float.parseFloat(ioValue);
		} catch (Exception e) {
			logger.error("buildeCpuInfoData" + temp);
			e.printStackTrace();
		}
	}

	//=====================set and get key==============================
	public boolean isActive() {
		return active;
	}

	/**
	 * Setting false stops run after its current pass; the new value is logged.
	 */
	public void setActive(boolean active) {
		logger.info("TealTimeChart :" + active);
		this.active = active;
	}

   /**
    * Must be called before createChart. settings drive createDataset, timeMaxValue sets the window
    * in milliseconds and the page size, and offline, offlinePath and sumLine choose replay mode
    * and the page count. It also turns auto range back on for an existing chart's date axis so its
    * fixed window applies again.
    */
   public void setSettings(List<TimeLineSetting> settings,int timeMaxValue,boolean offline
   		,String offlinePath,int sumLine) {
	   this.settings = settings;
	   this.timeMaxValue = timeMaxValue;
	   this.offline =offline;
	   this.offlinePath = offlinePath;
	   this.sumLine = sumLine;
	   if(valueaxis != null){
		   valueaxis.setAutoRange(true);
	   }
   }

	public int getSumLine() {
		return sumLine;
	}

	public int getCutPage() {
		return cutPage;
	}

}
