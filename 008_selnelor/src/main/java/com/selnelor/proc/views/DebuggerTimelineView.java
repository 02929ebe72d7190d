/*
 * Shows an Eclipse view split into two parts: a chart area taking 80% of the width and a
 * property/value table taking the other 20%. The chart area holds a JFreeChart panel, embedded
 * through the SWT_AWT bridge. A pager row above the chart writes the target page number into the
 * text box and passes it to RealTimeChart.drawOnline. The total page count is read back from the
 * afterLabe label, which is handed to the RealTimeChart when it is built. The pager controls start
 * disabled, showing 1, and the first focus after creation shows a warning dialog.
 */
package com.selnelor.proc.views;

import com.selnelor.advance.HiProcChartPanel;
import com.selnelor.advance.RealTimeChart;
import com.selnelor.proc.Messages;
import com.selnelor.proc.core.DebugTableViewerContentProvider;
import com.selnelor.proc.core.DebugTableViewerLabelProviderTimeline;
import com.selnelor.proc.server.TimelineServer;

import java.awt.Frame;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.part.ViewPart;
import org.jfree.chart.JFreeChart;

public class DebuggerTimelineView extends ViewPart {
	public static final String ID = DebuggerTimelineView.class.getName();
	private RealTimeChart rtcp;
	private TableViewer remark;
	private Composite pageComposite;
	private Text previousText;
	private Label afterLabe;
	private Button lastPage;
	private Button homePage;
	private Button previousPage;
	private Label labe;
	private Button afterOnePage;
	/**
	 * Set true only at the end of createPartControl and cleared on the first setFocus, so the
	 * warning dialog appears once per view instance.
	 */
	private boolean frist = false;

	/**
	 * Queues setInput with asyncExec on the default display, so callers on a non-UI thread may use
	 * it. The table is updated later, not by the time this method returns.
	 */
	public void setTableValue(final Object o) {
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				remark.setInput(o);
			}
		});
	}

	@Override
	public void createPartControl(Composite parent) {
		parent.setLayout(new FillLayout());
		SashForm form = new SashForm(parent, SWT.HORIZONTAL);
		form.setLayout(new FillLayout());
		Composite timeLine = new Composite(form, SWT.NONE);
		GridLayout gl_timeLine = new GridLayout(1, false);
		timeLine.setLayout(gl_timeLine);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL);
		parent.setLayoutData(gd);
		Composite composite = new Composite(timeLine, SWT.EMBEDDED);
		composite.setLayout(new GridLayout(1, false));
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL));
		// Must run before the RealTimeChart is built, because afterLabe only exists after
		// createPage; calling it later would hand the chart a null label.
		createPage(timeLine);
		TimelineServer dataServer = new TimelineServer();
		rtcp = new RealTimeChart(dataServer, afterLabe);
		// The SWT.EMBEDDED composite hosts an AWT frame, and the chart panel is added to that
		// frame rather than to an SWT widget.
		Frame frame = SWT_AWT.new_Frame(composite);
		JFreeChart chart = rtcp.createChart(null);
		HiProcChartPanel panel = new HiProcChartPanel(chart, this);
		panel.setRangeZoomable(false);
		panel.setPopupMenu(null);
		panel.setHorizontalAxisTrace(true);
		frame.add(panel);
		Composite remarks = new Composite(form, SWT.NONE);
		remarks.setLayout(new FillLayout());
		createRemarksTableViewer(remarks);
		// The first weight goes to the chart side and the second to the remarks table, giving an
		// 80/20 split.
		form.setWeights(new int[] { 80, 20 });
		// Reads and changes the pager widgets, so it has to follow createPage.
		setPageEnabled(false);
		frist = true;
	}

	private void createPage(Composite parent) {
		pageComposite = new Composite(parent, SWT.LEFT);
		pageComposite.setLayout(new GridLayout(7, false));
		pageComposite.setLayoutData(new GridData(GridData.END, GridData.BEGINNING, true, false));
		homePage = new Button(pageComposite, SWT.NONE);
		homePage.setText(Messages.PAGEHOME);
		homePage.setData("homePage");
		setPageData(homePage);
		previousPage = new Button(pageComposite, SWT.NONE);
		previousPage.setText(Messages.PAGEPREVIOUS);
		previousPage.setData("previousPage");
		setPageData(previousPage);
		previousText = new Text(pageComposite, SWT.CENTER);
		previousText.setText("   1   ");
		previousText.setTextLimit(8);
		previousText.addKeyListener(new KeyListener() {
			@Override
			public void keyReleased(KeyEvent e) {
			}

			@Override
			public void keyPressed(KeyEvent e) {
				// Only Enter or keypad Enter commits the page. With a total of 3, typing 5 is out
				// of range, so the box becomes 3 and page 3 is drawn. Typing abc throws on parsing
				// and takes the same fallback to the last page.
				if (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) {
					try {
						String str = previousText.getText();
						int value = Integer.parseInt(str.trim());
						if (value > 0 && value <= getSumPage()) {
							setCurrentPage(value);
						} else {
							previousText.setText(getSumPage() + "");
							setCurrentPage(getSumPage());
						}
					} catch (Exception e1) {
						previousText.setText(getSumPage() + "");
						setCurrentPage(getSumPage());
						e1.printStackTrace();
					}
				}
			}
		});
		labe = new Label(pageComposite, SWT.NONE);
		labe.setText("/");
		afterLabe = new Label(pageComposite, SWT.NONE);
		afterLabe.setText("   1   ");
		afterOnePage = new Button(pageComposite, SWT.NONE);
		afterOnePage.setText(Messages.PAGENEXT);
		afterOnePage.setData("afterOnePage");
		setPageData(afterOnePage);
		lastPage = new Button(pageComposite, SWT.NONE);
		lastPage.setText(Messages.PAGELAST);
		lastPage.setData("lastPage");
		setPageData(lastPage);
	}

	private void setPageData(final Button btn) {
		btn.addMouseListener(new MouseListener() {
			@Override
			public void mouseUp(MouseEvent e) {
				// Branches on the string stored with setData when each button was made, and acts
				// on mouse release.
				String data = (String) btn.getData();
				if (data.equals("homePage")) {
					int cutpage = getCurrentPage();
					if (cutpage != 1) {
						previousText.setText("1");
						setCurrentPage(1);
					}
				} else if (data.equals("previousPage")) {
					int cutPage = getCurrentPage();
					// On page 1 this does nothing. A current page below 1, which is 0 when the box
					// holds non-numeric text, is reset to 1.
					if (cutPage <= 1) {
						if (cutPage < 1) {
							previousText.setText("1");
							setCurrentPage(1);
						}
					} else {
						previousText.setText((cutPage - 1) + "");
						setCurrentPage(--cutPage);
					}
				} else if (data.equals("afterOnePage")) {
					int cutPage = getCurrentPage();
					// On the last page this does nothing. A current page above the total is
					// clamped, so current 7 with a total of 5 draws page 5.
					if (cutPage >= getSumPage()) {
						if (cutPage > getSumPage()) {
							previousText.setText(getSumPage() + "");
							setCurrentPage(getSumPage());
						}
					} else {
						previousText.setText((cutPage + 1) + "");
						setCurrentPage(++cutPage);
					}
				} else if (data.equals("lastPage")) {
					int cutpage = getCurrentPage();
					if (cutpage != getSumPage()) {
						previousText.setText(getSumPage() + "");
						setCurrentPage(getSumPage());
					}
				}
			}

			@Override
			public void mouseDown(MouseEvent e) {
			}

			@Override
			public void mouseDoubleClick(MouseEvent e) {
			}
		});
	}

	// Non-numeric text in the page box counts as 0, before page 1, so each button then sets a
	// valid page.
	private int getCurrentPage() {
		try {
			return Integer.parseInt(previousText.getText().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Only redraws the chart; each caller updates the text box itself.
	 */
	private void setCurrentPage(int i) {
		rtcp.drawOnline(i);
	}

	private void createRemarksTableViewer(Composite parent) {
		// Two columns, 160 and 80 pixels wide, are filled by the debug content provider and the
		// timeline label provider.
		remark = new TableViewer(parent, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION);
		Table table = remark.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		TableLayout layout = new TableLayout();
		table.setLayout(layout);
		TableColumn property = new TableColumn(table, SWT.NONE);
		property.setWidth(160);
		property.setText(Messages.TIMEPROPERTY);
		TableColumn value = new TableColumn(table, SWT.NONE);
		value.setWidth(80);
		value.setText(Messages.TIMEVALUE);
		remark.setContentProvider(new DebugTableViewerContentProvider());
		remark.setLabelProvider(new DebugTableViewerLabelProviderTimeline());
	}

	@Override
	public void setFocus() {
		// Display.getCurrent returns the display only on the UI thread, where SWT calls setFocus.
		if (frist) {
			frist = false;
			MessageDialog.openWarning(Display.getCurrent().getActiveShell(), Messages.Information,
					Messages.PLEASESETPARAMETERS);
		}
	}

	public RealTimeChart getRtcp() {
		return this.rtcp;
	}

	public void setPageEnabled(boolean bool) {
		// Resets both texts to a space-padded 1, whether enabling or disabling. getCurrentPage
		// trims this text before parsing, so it reads as 1.
		previousText.setText("   1   ");
		afterLabe.setText("   1   ");
		previousText.setEnabled(bool);
		afterLabe.setEnabled(bool);
		lastPage.setEnabled(bool);
		homePage.setEnabled(bool);
		previousPage.setEnabled(bool);
		labe.setEnabled(bool);
		afterOnePage.setEnabled(bool);
	}

	public TableViewer getRemark() {
		return remark;
	}

	/**
	 * An empty label gives 1. The text is parsed without trimming, so any unparseable text,
	 * including the padded text from setPageEnabled, prints a stack trace and also gives 1.
	 */
	private int getSumPage() {
		String str = afterLabe.getText();
		if (str.isEmpty()) {
			return 1;
		} else {
			try {
				return Integer.parseInt(str);
			} catch (Exception e) {
				e.printStackTrace();
				return 1;
			}
		}
	}
}
