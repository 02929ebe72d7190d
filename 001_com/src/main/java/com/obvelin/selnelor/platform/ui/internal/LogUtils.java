/*
 * Creates sortable log tables. createTableViewer wraps a TableViewer in its own composite with a
 * TableColumnLayout, installs one LogViewerSorter, and gives each column a listener that shares
 * it. Clicking a header tells the sorter which column to compare and toggles its direction,
 * updates the table's sort indicator, and refreshes the viewer, which re-sorts the HiLog rows by
 * tool name, date or message. The sorter's direction and the table's indicator are tracked
 * separately.
 */
package com.obvelin.selnelor.platform.ui.internal;

import com.obvelin.selnelor.platform.core.log.HiLog;

import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class LogUtils {
	public static class LogViewerColumnSelectionListener extends SelectionAdapter {
		private final TableViewer tableViewer;
		private LogViewerSorter  hiViewerSorter;
		private final int index;
		private TableColumn column;

		public LogViewerColumnSelectionListener(TableViewer tableViewer, TableColumn column, int i, LogViewerSorter sorter) {
			this.tableViewer = tableViewer;
			this.hiViewerSorter = sorter;
			this.column = column;
			index = i;
		}

		/**
		 * @see SelectionAdapter#widgetSelected(SelectionEvent)
		 */
		@Override
		public void widgetSelected(SelectionEvent e) {
			hiViewerSorter.setColumn(index);
			int dir = tableViewer.getTable().getSortDirection();
			// Clicking the column already shown as sorted flips the arrow; any other column starts
			// at SWT.UP.
			if (tableViewer.getTable().getSortColumn() == column) {
				dir = dir == SWT.UP ? SWT.DOWN : SWT.UP;
			} else {
				dir = SWT.UP;
			}
			tableViewer.getTable().setSortDirection(dir);
			tableViewer.getTable().setSortColumn(column);
			tableViewer.refresh();
		}
	}

	public static class LogViewerSorter extends ViewerSorter {
		private int propertyIndex;
		private int direction;
		private static final int ASCENDING = 1;

		public void setColumn(int column) {
			// Both fields start at zero, so a first click on column 0 toggles direction from 0 to
			// 1 (ascending), while a first click on column 1 sets ascending directly; a second
			// click on the same column gives 0, descending.
			if (column == this.propertyIndex) {
				// Same column as last sort; toggle the direction
				direction = 1 - direction;
			} else {
				this.propertyIndex = column;
				direction = ASCENDING;
			}
		}

		/**
		 * @see ViewerSorter#isSorterProperty(Object, String)
		 */
		@Override
		public boolean isSorterProperty(Object element, String property) {
			return true;
		}

		/**
		 * @see ViewerSorter#compare(Viewer, Object, Object)
		 */
		@Override
		public int compare(Viewer viewer, Object e1, Object e2) {
			HiLog hiLog1 = (HiLog) e1;
			HiLog hiLog2 = (HiLog) e2;
			int rc = 0;
			// Columns: 0 = tool name, 1 = date, 2 = message
			switch (propertyIndex) {
			case 0:
				rc = hiLog1.getToolName().compareTo(hiLog2.getToolName());
				break;
			case 1:
				rc = hiLog1.getDate().compareTo(hiLog2.getDate());
				break;
			case 2:
				rc = hiLog1.getMessage().compareTo(hiLog2.getMessage());
				break;
			}
			// If descending order, flip the direction
			if (direction != ASCENDING) {
				rc = -rc;
			}
			return rc;
		}

	}

	public static TableViewer createTableViewer(Composite parent, int width, int height,
			int style, String[] columns, int[] colWidths) {
		// TableColumnLayout needs the table as the only child of its composite, hence the extra
		// composite; the GridData assumes parent uses a GridLayout.
		Composite tableParent = new Composite(parent, SWT.NONE);
		GridData data = new GridData(GridData.FILL_BOTH);
		if (width != -1) {
			data.widthHint = width;
		}
		if (height != -1) {
			data.heightHint = height;
		}
		tableParent.setLayoutData(data);
		TableColumnLayout tcl = new TableColumnLayout();
		tableParent.setLayout(tcl);

		TableViewer tableViewer = new TableViewer(tableParent, SWT.BORDER | style);
		Table table = tableViewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		LogViewerSorter logViewerSorter = new LogViewerSorter();
		tableViewer.setSorter(logViewerSorter);

		for (int i = 0; i < columns.length; i++) {
			TableColumn column = new TableColumn(table, SWT.NONE);
			column.setText(columns[i]);
			// Widths are weights, not pixels, and colWidths must have at least as many entries as
			// columns.
			tcl.setColumnData(column, new ColumnWeightData(colWidths[i], true));
			column.addSelectionListener(new LogViewerColumnSelectionListener(tableViewer, column, i, logViewerSorter));
		}
		return tableViewer;
	}
}
