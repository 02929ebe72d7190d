/*
 * Shows debug errors in two side-by-side tables: the left lists DebugBvtInfo rows, and the right
 * lists the dated history of the selected row's remark. Selecting a row stores its remark and
 * rebuilds the right table on the UI thread through getDebugListRmarkInfos, which fills the
 * Chinese format with each date entry's values. Double-clicking a row copies it and fills the
 * copy's history from a comma-separated text file in the temp folder, through readFileByLines and
 * getDebugBvtInfo. It then opens DebugResultDialog on that copy. Every close prompt gets a message
 * and a cancel, and disposal closes and cleans up through ProcUtils.
 */
package com.selnelor.proc.views;

import com.selnelor.proc.Activator;
import com.selnelor.proc.Messages;
import com.selnelor.proc.core.DebugTableViewerContentProvider;
import com.selnelor.proc.core.DebugTableViewerLabelProvider;
import com.selnelor.proc.core.DebugTableViewerLabelProviderListRemark;
import com.selnelor.proc.model.DebugBvtInfo;
import com.selnelor.proc.model.DebugDateArgs;
import com.selnelor.proc.model.DubugRemark;
import com.selnelor.proc.model.DubugRemarkInfo;
import com.selnelor.proc.server.GlobleInfo;
import com.selnelor.proc.ui.DebugResultDialog;
import com.selnelor.proc.ui.SelectModulDialog;
import com.selnelor.proc.utils.FileUtils;
import com.selnelor.proc.utils.ProcUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.ISaveablePart2;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.ViewPart;

public class DebuggerListView extends ViewPart implements ISaveablePart2 {

	/**
	 * Traffic-light icons are shared by all instances through the static getters and stay null
	 * until createPartControl has called loadImage.
	 */
	private static Image imageRed;
	private static Image imageGreen;
	private static Image imageYellow;
	private static Image imageGray;
	public static final String ID = DebuggerListView.class.getName();
	static Logger logger = LogManager.getLogger(DebuggerListView.class);

	public String SPLITSTR = "SPLITSTR"; 
	/**
	 * Scratch buffer reused by getDebugListRmarkInfos for every date entry, so it must be cleared
	 * before each use.
	 */
	private StringBuffer buffer = new StringBuffer();
	private TableViewer tvListView;
	private TableViewer tvListRemark;

	private String file;

	private DubugRemark remark;
	
	/**
	 * Counter behind getId; it is never reset, so ids keep rising across every file read during
	 * the view's life.
	 */
	private int number = 0;

	@Override
	public void init(IViewSite site) throws PartInitException {
		super.init(site);
	}

	private void loadImage() {
		imageRed = Activator.getImage("icons/red_light.png");
		imageGreen = Activator.getImage("icons/green_light.png");
		imageYellow = Activator.getImage("icons/yellow_light.png");
		imageGray = Activator.getImage("icons/gray_light.png");
	}

	public void createPartControl(Composite parent) {
		loadImage();
		parent.setLayout(new FillLayout());

		SashForm form = new SashForm(parent, SWT.HORIZONTAL);
		form.setLayout(new FillLayout());

		Composite errorResults = new Composite(form, SWT.NONE);
		errorResults.setLayout(new FillLayout());
		createErrorTableViewer(errorResults);

		Composite remarksResults = new Composite(form, SWT.NONE);
		remarksResults.setLayout(new FillLayout());
		createRemarksTableViewer(remarksResults);

		// The error table gets three quarters of the width and the history table one quarter.
		form.setWeights(new int[] { 75, 25 });

	}

//错误信息指示、错误条数、报警信息、MOD、最近一次错误
	private void createErrorTableViewer(final Composite parent) {
		parent.setSize(600, 800);
		tvListView = new TableViewer(parent, SWT.MULTI
				| SWT.BORDER | SWT.FULL_SELECTION);
		Table t = tvListView.getTable();
		t.setHeaderVisible(true);
		t.setLinesVisible(true);

		TableLayout layout = new TableLayout();
		t.setLayout(layout);

		TableColumn indicator = new TableColumn(t, SWT.NONE);
		indicator.setWidth(80);
		indicator.setText(Messages.DebuggerListViewIndicator);

		TableColumn numberofErrors = new TableColumn(t, SWT.NONE);
		numberofErrors.setWidth(120);
		numberofErrors.setText(Messages.DebuggerListViewNumberofErrors);

		TableColumn alarmInformation = new TableColumn(t, SWT.NONE);
		alarmInformation.setWidth(480);
		alarmInformation.setText(Messages.DebuggerListViewAlarmInformation);

		TableColumn mod = new TableColumn(t, SWT.CHECK);
		mod.setWidth(120);
		mod.setText(Messages.DebuggerListViewMOD);
		// The listener hangs on the MOD column, so it fires when that column header is clicked,
		// not when a row is.
		mod.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {

			}

			@Override
			public void widgetSelected(SelectionEvent arg0) {
				// While a debug session runs, choosing modules is refused with a warning and no
				// dialog opens.
				if(GlobleInfo.intance.isDebugState()){
					MessageDialog.openWarning(parent.getShell(), Messages.Information,
							Messages.DebuggerListViewSelect);
					return;
				}
				SelectModulDialog select = new SelectModulDialog(parent.getShell(),
						GlobleInfo.intance.getTabStartFolderIndex());
				select.open();
			}
		});

		TableColumn latestError = new TableColumn(t, SWT.NONE);
		latestError.setWidth(150);
		latestError.setText(Messages.DebuggerListViewLatestError);

		tvListView.setContentProvider(new DebugTableViewerContentProvider());
		tvListView.setLabelProvider(new DebugTableViewerLabelProvider());

		tvListView.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection iss = (IStructuredSelection) event
						.getSelection();
			   // The instanceof check also rejects an empty selection, whose first element is
			   // null.
			   if(iss.getFirstElement() instanceof DebugBvtInfo){
				DebugBvtInfo info = (DebugBvtInfo) iss.getFirstElement();
				if(info != null){
				// The remark is stored in the field before the history table is rebuilt.
				setRemark(info.getRemark());	
				 try {
					 // asyncExec only queues the rebuild, so this catch covers the queueing and
					 // not exceptions raised later inside run.
					 Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						ArrayList<DubugRemarkInfo> remarkS = getDebugListRmarkInfos(info.getRemark());
						tvListRemark.setInput(remarkS);
						tvListRemark.refresh();
					}
				});
				   	} catch (Exception e) {
				        logger.info("tvListView"+e.getMessage());
						  }
						}
					}
				}
		});

		t.addMouseListener(new MouseListener() {
			@Override
			public void mouseUp(MouseEvent e) {

			}

			@Override
			public void mouseDown(MouseEvent e) {

			}

			@Override
			public void mouseDoubleClick(MouseEvent e) {

				if (e.getSource() instanceof Table) {
					Table table = (Table) e.getSource();
					int index = table.getSelectionIndex();
					// no row selected when double-clicking empty space
					TableItem item = index >= 0 ? table.getItem(index) : null;
					if(item != null){
						if(item.getData() instanceof DebugBvtInfo){
							DebugBvtInfo bvtInfo = (DebugBvtInfo) item.getData();
							// Only name, device, channel, error id, level and the four message and
							// format texts go into fresh objects. The history read from the file
							// therefore lands on the copy, and the row shown in the table keeps
							// its own remark.
							DebugBvtInfo newBvtInfo = new DebugBvtInfo();
							newBvtInfo.setName(bvtInfo.getName());
							newBvtInfo.setDevice(bvtInfo.getDevice());
							newBvtInfo.setChannel(bvtInfo.getChannel());
							newBvtInfo.setErrorId(bvtInfo.getErrorId());
							newBvtInfo.setLevel(bvtInfo.getLevel());
							DubugRemark remark = bvtInfo.getRemark();
							DubugRemark newRemark = new DubugRemark();
							newRemark.setMessageEn(remark.getMessageEn());
							newRemark.setMessageZh(remark.getMessageZh());
							newRemark.setFormatEn(remark.getFormatEn());
							newRemark.setFormatZh(remark.getFormatZh());
							newBvtInfo.setRemark(newRemark);
							// The copy's remark is filled with matching dated entries before the
							// dialog shows it.
							readFileByLines(newBvtInfo);
						 DebugResultDialog bindRelation = new DebugResultDialog(
									Display.getCurrent().getActiveShell(),newBvtInfo);
							bindRelation.open();
						}

					
					}
				}

			}
		});

	}

    //historical Errors
	private void createRemarksTableViewer(final Composite parent) {

		tvListRemark = new TableViewer(parent, SWT.MULTI
				| SWT.BORDER | SWT.FULL_SELECTION);
		Table t = tvListRemark.getTable();
		t.setHeaderVisible(true);
		t.setLinesVisible(true);

		TableLayout layout = new TableLayout();
		t.setLayout(layout);
		
	
		TableColumn historicalErrors = new TableColumn(t, SWT.NONE);
		historicalErrors.setWidth(170);
		historicalErrors.setText(Messages.DebuggerListViewHistoricalErrors);
		
	    TableColumn remarks = new TableColumn(t, SWT.NONE);
		remarks.setWidth(150);
		remarks.setText(Messages.DebuggerListViewRemarks);
		
		// Same content provider as the error table; only the label provider differs, giving the
		// history and remarks columns.
		tvListRemark.setContentProvider(new DebugTableViewerContentProvider());
		tvListRemark.setLabelProvider(new DebugTableViewerLabelProviderListRemark());


	}

	@Override
	public void setFocus() {
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
	}

	@Override
	public void doSaveAs() {
	}

	/**
	 * Dirty while a debug session is running, so the workbench will ask through
	 * promptToSaveOnClose.
	 */
	@Override
	public boolean isDirty() {
		return !GlobleInfo.intance.isDebugState();
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	@Override
	public boolean isSaveOnCloseNeeded() {
		return !GlobleInfo.intance.isDebugState();
	}
	
	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	
	@Override
	public int promptToSaveOnClose() {
		MessageDialog.openInformation(getSite().getShell(),
				Messages.Constants_5, Messages.Please_Stop_Before_Close);
		// Every call shows the message and answers CANCEL, so whenever the workbench asks before
		// closing, the view stays open.
		return ISaveablePart2.CANCEL;
	}

	public TableViewer getTvListView() {
		return tvListView;
	}

	public void setTvListView(TableViewer tvListView) {
		this.tvListView = tvListView;
	}

	public TableViewer getTvListRemark() {
		return tvListRemark;
	}

	public void setTvListRemark(TableViewer tvListRemark) {
		this.tvListRemark = tvListRemark;
	}

	public static Image getImageRed() {
		return imageRed;
	}

	public static Image getImageGreen() {
		return imageGreen;
	}

	public static Image getImageYellow() {
		return imageYellow;
	}

	public DubugRemark getRemark() {
		return remark;
	}

	public void setRemark(DubugRemark remark) {
		this.remark = remark;
	}
	
   /**
    * Builds one DubugRemarkInfo per entry of remark.getDateList(), in list order. The Chinese
    * format is filled by MessageFormat with only 1 to 8 values, so 0 or more than 8 values set a
    * null message, and a null format or null values leave remarkZh untouched. For example, format
    * "{0} exceeds {1}" with values ["T1","50"] gives "T1 exceeds 50".
    */
   private ArrayList<DubugRemarkInfo> getDebugListRmarkInfos(DubugRemark remark) {
		ArrayList<DubugRemarkInfo> list = new ArrayList<DubugRemarkInfo>();
		DubugRemarkInfo info = null;
			for (int j = 0; j < remark.getDateList().size(); j++) {
				info = new DubugRemarkInfo();
				String format = remark.getFormatZh();
				List<String> values = ((DebugDateArgs) remark.getDateList().get(j)).getValues();
				if (values != null && format != null) {
					String message = null;
					if (values.size() == 1) {
						message = MessageFormat.format(format, values.get(0));
					} else if (values.size() == 2) {
						message = MessageFormat.format(format, values.get(0), values.get(1));
					} else if (values.size() == 3) {
						message = MessageFormat.format(format, values.get(0), values.get(1), values.get(2));
					} else if (values.size() == 4) {
						message = MessageFormat.format(format, values.get(0), values.get(1), values.get(2), values.get(3));
					} else if (values.size() == 5) {
						message = MessageFormat.format(format, values.get(0), values.get(1), values.get(2), values.get(3), values.get(4));
					} else if (values.size() == 6) {
						message = MessageFormat.format(format, values.get(0), values.get(1), values.get(2), values.get(3), values.get(4), values.get(5));
					} else if (values.size() == 7) {
						message = MessageFormat.format(format, values.get(0), values.get(1), values.get(2), values.get(3), values.get(4), values.get(5), values.get(6));
					} else if (values.size() == 8) {
						message = MessageFormat.format(format, values.get(0), values.get(1), values.get(2), values.get(3), values.get(4), values.get(5), values.get(6), values.get(7));
					}
					info.setRemarkZh(message);
				}
				// An entry without a date keeps its date unset but is still added to the list.
				if(((DebugDateArgs) remark.getDateList().get(j)).getDate() != null)
				{
					// The shared buffer is emptied first so text from the previous entry never
					// leaks into this date.
					buffer.delete(0, buffer.length());
					buffer.append(((DebugDateArgs) remark.getDateList().get(j)).getDate());
					info.setDate(buffer.toString());
				}
				list.add(info);
			}
		return list;
	}


	public static Image getImageGray() {
		return imageGray;
	}
	
	/**
	 * The local number shadows the field and is always 0, so every name ends in "_0.txt". For
	 * example, name "P1", device "D2", channel "3" and error id "E9" give "P1_D2_3_E9_0.txt".
	 */
	private String getFileName(DebugBvtInfo info) {
		int number = 0;
		String fileName = info.getName() + "_" + info.getDevice() + "_" + info.getChannel() + "_" + info.getErrorId() + "_" + number + ".txt";
		return fileName;
	}

	private void readFileByLines(DebugBvtInfo bvtInfo) {
		// The name from getFileName is appended directly to the temp folder path; no separator is
		// added here.
		String fileName = FileUtils.toAbsolutePath(FileUtils.getTempFileName());
		fileName = fileName + getFileName(bvtInfo);
		File file = new File(fileName);
		// A missing file leaves the info without history, and no message is shown.
		if(file.exists()){
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new InputStreamReader(new FileInputStream(file),"UTF-8"));
				String tempString = null;
				DebugDateArgs dateArgs = new DebugDateArgs();
				while ((tempString = reader.readLine()) != null) {
					// Each line gets its own deep clone of a blank DebugDateArgs, numbered by
					// getId, so matched lines never share one object; a null clone skips the line.
					DebugDateArgs newDateArgs = (DebugDateArgs) dateArgs.deepClone(getId());
					if (newDateArgs != null) {
						getDebugBvtInfo(bvtInfo, tempString, newDateArgs);
					}
				}
				reader.close();
			} catch (IOException e) {
				// Read errors are only printed, and lines already matched stay on the remark.
				e.printStackTrace();
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e1) {
					}
				}
			}
		}
	}

	/**
	 * StringTokenizer drops empty tokens, so "a,,b" splits into ["a","b"], and an empty field
	 * shifts every later index.
	 */
	private String[] split(String input, String delim) {
		StringTokenizer kenizer = new StringTokenizer(input, delim);
		ArrayList<String> list = new ArrayList<String>();
		while (kenizer.hasMoreElements()){
			list.add(kenizer.nextToken());
		}
		int resultSize = list.size();
		String[] result = new String[resultSize];
		return list.subList(0, resultSize).toArray(result);
	}
	
	private void getDebugBvtInfo(DebugBvtInfo bvtInfo, String tempString,
			DebugDateArgs dateArgs) {
		String[] result = split(tempString, ",");
		// Only lines with exactly eight non-empty fields are used. Fields 2, 3, 4 and 7 must equal
		// name, device, channel and error id, and field 5 becomes the date and field 6 the result.
		// For example, "x,y,P1,D2,3,t,OK,E9" matches P1/D2/3/E9 with date "t" and result "OK", and
		// any other line is ignored.
		if (result.length == 8) {
			if (result[2].equals(bvtInfo.getName())
					&& result[3].equals(bvtInfo.getDevice())
					&& result[4].equals(bvtInfo.getChannel())
					&& result[7].equals(bvtInfo.getErrorId())) {
				dateArgs.setDate(result[5]);
				dateArgs.setResult(result[6]);
				bvtInfo.getRemark().setDate(dateArgs);
			} 
		}
	}

	private int getId() {
		// The counter is incremented before it is returned, so the first call gives 1.
		number++;
		return number;
	}
	
	@Override
	public void dispose() {
		// closeAll runs before cleanAll, and both run before the part itself is disposed.
		ProcUtils.closeAll();
		ProcUtils.cleanAll();
		super.dispose();
	}
}
