/*
 * A resizable dialog for browsing, exporting and deleting log entries. The left panel collects a
 * date range, a level and checked tool names, which are the installed tools plus the platform
 * tool. Pressing query builds a condition map from the current widgets and hands it to
 * HiLogUtils.queryLogs, and the result becomes the input of the right-hand table. Export and clear
 * both act on the rows currently shown in the table, not on a new query. Export writes those rows
 * as UTF-8 XML.
 */
package com.obvelin.selnelor.platform.ui.internal;

import com.obvelin.selnelor.platform.core.IToolManager;
import com.obvelin.selnelor.platform.core.PlatformCoreActivator;
import com.obvelin.selnelor.platform.core.ToolDescriptor;
import com.obvelin.selnelor.platform.core.log.HiLog;
import com.obvelin.selnelor.platform.core.log.HiLogs;
import com.obvelin.selnelor.platform.ui.Messages;
import com.obvelin.selnelor.platform.ui.PlatformUIActivator;
import com.obvelin.selnelor.platform.ui.tool.ViewerProviderFactory;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;

public class ShowLogDialog extends Dialog {

	private DateTime startTime;
	private DateTime endTime;
	private CCombo logLevel;
	/**
	 * These are custom button ids that buttonPressed compares against.
	 */
	private final static int exportLogBtnID = 101;
	private final static int clearLogBtnID = 102;
	private TableViewer logTableViewer;
	/**
	 * Set as a side effect of getInstallTools while the master panel is built.
	 */
	private List<ToolDescriptor> installTools;
	private CheckboxTableViewer toolsViewer;
	/**
	 * The same filter is attached to the table and refreshed after a clear, so the view stays
	 * consistent with the deleted logs.
	 */
	private HiLogUtils.LogViewerFilter logViewerFilter = new HiLogUtils.LogViewerFilter();

	public ShowLogDialog(Shell parentShell) {
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.ShowLogDialog_0);
		newShell.setSize(800, 500);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, exportLogBtnID, Messages.ShowLogDialog_2, false);
		createButton(parent, clearLogBtnID, Messages.ShowLogDialog_3, false);
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Control comp = super.createDialogArea(parent);

		SashForm sash = ControlFactory.createSashForm((Composite) comp, SWT.HORIZONTAL | SWT.SMOOTH);

		createMasterPanel(sash);
		createDetailPanel(sash);
		// The filter panel gets one third of the width and the log table two thirds.
		sash.setWeights(new int[] { 1, 2 });
		return comp;
	}

	private void createDetailPanel(SashForm sash) {
		Composite comp = ControlFactory.createComposite(sash, 1);
		GridLayout gl = new GridLayout(1, false);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		comp.setLayout(gl);
		Label logs = ControlFactory.createLabel(comp, Messages.ShowLogDialog_4, 1);
		logs.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));
		logs.setForeground(getShell().getDisplay().getSystemColor(SWT.COLOR_BLUE));
		logTableViewer = LogUtils.createTableViewer(comp, -1, -1, SWT.BORDER | SWT.FULL_SELECTION,
				getColumnNames(), new int[] { 20, 20, 60 });

		logTableViewer.addFilter(logViewerFilter);

		logTableViewer.setLabelProvider(ViewerProviderFactory.getLabelProvider(HiLog.class));
		logTableViewer.setContentProvider(ViewerProviderFactory.getListContentProvider());
	}

	private void createMasterPanel(SashForm sash) {
		Composite comp = ControlFactory.createComposite(sash, 2, SWT.BORDER, 1808, 1);
		startTime = ControlFactory.createDateField(comp, Messages.ShowLogDialog_5);
		endTime = ControlFactory.createDateField(comp, Messages.ShowLogDialog_6);
		ControlFactory.createLabel(comp, Messages.ShowLogDialog_7, 1);
		logLevel = ControlFactory.createSelectCCombo(comp, getLogLevels(), null);
		ControlFactory.createLabel(comp, Messages.ShowLogDialog_8, 2);
		// This stays null when no tool names are found and the platform tool has no name, or when
		// the lookup throws.
		String[] allTools = null;

		try {
			// get names of installed tool
			String[] installToolNames = getInstallTools();
			if (installToolNames != null && installToolNames.length > 0) {
				allTools = installToolNames;
			}

			IToolManager m = PlatformCoreActivator.getDefault().getToolManager();
			ToolDescriptor platformTool = m.findPlatformTool();
			if (platformTool != null) {
				String platformToolName = platformTool.getProperties().get("tool.name");
				if (platformToolName != null) {
					if (allTools != null) {
						// The platform tool's name is appended after the installed tools.
						allTools = Arrays.copyOf(allTools, allTools.length + 1);
						allTools[allTools.length - 1] = platformToolName;
					} else {
						allTools = new String[] { platformToolName };
					}
				}
			}
		} catch (Exception e) {
			PlatformCoreActivator.getLogger(PlatformUIActivator.getDefault()).logError(e.getMessage(), e);
		}

		toolsViewer = ControlFactory.createCheckboxTableViewer(comp, allTools, -1, -1, SWT.SINGLE);
		GridDataFactory.swtDefaults().grab(true, true).align(SWT.FILL, SWT.FILL).span(2, 1).applyTo(toolsViewer.getTable());

		Button queryLogBtn = new Button(comp, SWT.NONE);
		queryLogBtn.setText(Messages.ShowLogDialog_1);

		GridDataFactory.swtDefaults().grab(false, false).align(SWT.END, SWT.CENTER).span(2, 1).applyTo(queryLogBtn);

		queryLogBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The map is rebuilt on each click, so the query always reflects the widgets'
				// current state.
				Map<String, Object> map = constructSearchConditionMap();
				logTableViewer.setInput(HiLogUtils.queryLogs(map));
				logTableViewer.refresh();
			}
		});
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (IDialogConstants.OK_ID == buttonId) {
			okPressed();
		} else if (exportLogBtnID == buttonId) {
			FileDialog fd = new FileDialog(getShell(), SWT.SAVE);
			String path = fd.open();
			if (path != null) {
				processLogsOutput(path);
			}
		} else if (clearLogBtnID == buttonId) {
			// Deletes exactly the rows now displayed, then empties the table until the next query.
			HiLogUtils.deleteLogs(getCurrentLogs(), HiLogUtils.findLogDelFile());
			logViewerFilter.updateCurrentFilterLogs();
			logTableViewer.setInput(null);
			logTableViewer.refresh();
		}
	}

	private void processLogsOutput(String path) {
		ArrayList<HiLog> list = getCurrentLogs();
		HiLogs hilogs = new HiLogs();
		hilogs.setHilogs(list);
		// Try-with-resources closes the writer even on failure. Any exception shows an error and
		// skips the success message.
		try (OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(path), "UTF-8")) {
			PlatformCoreActivator.getDefault().saveXml(hilogs, out);
		} catch (Exception e) {
			MessageDialog.openError(getShell(), Messages.ShowLogDialog_9, Messages.ShowLogDialog_10 + e.getMessage());
			return;
		}

		MessageDialog.openInformation(getShell(), Messages.ShowLogDialog_11, Messages.ShowLogDialog_12);
	}

	private ArrayList<HiLog> getCurrentLogs() {
		ArrayList<HiLog> list = new ArrayList<HiLog>();
		// Rows are read from the SWT table, so only entries that were queried and passed the
		// viewer filter are included.
		TableItem[] items = logTableViewer.getTable().getItems();
		if (items != null && items.length > 0) {
			for (TableItem item : items) {
				HiLog hiLog = (HiLog) item.getData();
				list.add(hiLog);
			}
		}

		return list;
	}

	private Map<String, Object> constructSearchConditionMap() {
		Map<String, Object> map = new HashMap<String, Object>();
		Object[] checkedToolNames = toolsViewer.getCheckedElements();
		if (checkedToolNames != null && checkedToolNames.length > 0) {
			List<Object> checkedToolNameList = Arrays.asList(checkedToolNames);
			// The checked elements are the tool name strings given as the viewer input, so copying
			// them into a String array holds.
			String[] array = checkedToolNameList.toArray(new String[0]);
			List<String> list = Arrays.asList(array);
			if (list != null && list.size() > 0) {
				map.put("tool.name", list);
			}
		}

		// Choosing ALL adds no level condition. Any other choice is stored by its name, for
		// example "WARNING".
		if (!logLevel.getText().equals(Level.ALL.getName())) {
			map.put("log.level", logLevel.getText());
		}

		// Both bounds are stored as epoch millis under "starttime" and "endtime".
		map.put("starttime", HiLogUtils.convertDate(startTime, true).getTimeInMillis());
		map.put("endtime", HiLogUtils.convertDate(endTime, false).getTimeInMillis());

		return map;
	}

	private String[] getColumnNames() {
		return new String[] { Messages.ShowLogDialog_13, Messages.ShowLogDialog_14, Messages.ShowLogDialog_15 };
	}

	private String[] getLogLevels() {
		// ERROR and FATAL are plain strings because java.util.logging.Level has no levels by those
		// names.
		return new String[] { Level.ALL.getName(), Level.INFO.getName(), Level.WARNING.getName(), "ERROR", "FATAL" };
	}

	private String[] getInstallTools() {
		IToolManager m = PlatformCoreActivator.getDefault().getToolManager();
		// Keeps the installed descriptors in installTools and returns their display names.
		installTools = m.collectFeatureTools(m.getInstalledToolIUs());
		return m.getToolNames(installTools);
	}

}
