/*
 * Shows the saved board configurations (MAC, IP, subnet mask, gateway) in a table loaded from
 * BoardConfig.load() when the dialog area is built. OK or a double-click records the selected row,
 * which the caller reads through getBoardConfig after the dialog closes. Delete removes the
 * selected row from the shared list, refreshes the table and writes the whole list back into the
 * preferences. The table viewer, the loaded list and the chosen config are fields shared by these
 * steps, so the list must be loaded before any delete.
 */
package com.selnelor.fastboot.ui.dialog;

import com.selnelor.fastboot.Messages;
import com.selnelor.fastboot.model.BoardConfig;
import com.selnelor.fastboot.preferences.FastbootPreferences;

import java.util.Collection;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class ConfigDialog extends Dialog {
	
	/**
	 * Header texts in display order; each index matches the columnIndex that getColumnText maps to
	 * a BoardConfig field, so reordering one requires reordering the other.
	 */
	static String[] columnNames = new String[]{
		Messages.FastbootView_MacAddress,
		Messages.FastbootView_IPAddress,
		Messages.FastbootView_SubnetMask,
		Messages.FastbootView_Gateway };
	
	/**
	 * Button id for Delete; it differs from OK and CANCEL, so the inherited buttonPressed does
	 * nothing with it and the dialog stays open after a delete.
	 */
	private static final int DELETED_ID = 1025;

	private TableViewer tableViewer;
	private Table table;
	
	/**
	 * The list returned by BoardConfig.load(); it backs the table, and handleDelete removes from
	 * it and saves it back.
	 */
	private List<BoardConfig> boardConfigs;
	
	/**
	 * Filled in by buttonPressed on OK with a selection; after Cancel it keeps its previous value,
	 * null by default.
	 */
	private BoardConfig boardConfig = null;
	
	public ConfigDialog(Shell parentShell) {
		super(parentShell);
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		parent.getShell().setText(Messages.BoardConfig_Dialog);
		final Composite area = (Composite) super.createDialogArea(parent);
		
		tableViewer = new TableViewer(area, SWT.BORDER | SWT.FULL_SELECTION);
		
		table = tableViewer.getTable();
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		
		for (int i = 0; i < columnNames.length; i++) {
			TableColumn columnName = new TableColumn(table, SWT.CENTER);
			columnName.setWidth(150);
			columnName.setAlignment(SWT.CENTER);
			columnName.setText(columnNames[i]);
		}
		
		tableViewer.setLabelProvider(new ITableLabelProvider(){

			@Override
			public void addListener(ILabelProviderListener listener) {}

			@Override
			public void dispose() {}

			@Override
			public boolean isLabelProperty(Object element, String property) {
				return false;
			}

			@Override
			public void removeListener(ILabelProviderListener listener) {}

			@Override
			public Image getColumnImage(Object element, int columnIndex) {
				return null;
			}

			@Override
			public String getColumnText(Object element, int columnIndex) {
				// Columns 0 to 3 map to MAC, IP, subnet mask and gateway; any other element or
				// column index falls through to an empty string.
				if (element instanceof BoardConfig) {
					BoardConfig boardConfig = (BoardConfig) element;
					if (columnIndex == 0) {
						return boardConfig.getMac();
					} else if (columnIndex == 1) {
						return boardConfig.getIp();
					} else if (columnIndex == 2) {
						return boardConfig.getSubnetMask();
					} else if (columnIndex == 3) {
						return boardConfig.getGateway();	
					}
				}
				
				return "";
			}
			
		});
		
		tableViewer.setContentProvider(new IStructuredContentProvider(){

			@Override
			public void inputChanged(Viewer viewer, Object oldInput,
					Object newInput) {
			}

			@Override
			public void dispose() {}

			@Override
			public Object[] getElements(Object inputElement) {
				// Accepts any Collection as input, such as the list from createInput; any other
				// input shows an empty table.
				if (inputElement instanceof Collection<?>) {
					Collection<?> c = (Collection<?>) inputElement;
					return c.toArray(new Object[c.size()]);
				}
				return new Object[0];
			}
			
		});
		
		tableViewer.addDoubleClickListener(new IDoubleClickListener() {

			@Override
			public void doubleClick(DoubleClickEvent event) {
				handleDoubleClick();
			}
			
		});
		tableViewer.setInput(createInput());
		// Preselects the first row so that pressing OK without clicking a row still returns a
		// config.
		if (table.getItemCount() > 0)
			table.select(0);
		
		return area;
	}
	
	/**
	 * Routes a double-click through the same path as the OK button, so it both records the
	 * selected row and closes the dialog.
	 */
	protected void handleDoubleClick() {
		buttonPressed(OK);
	}
	
	private List<BoardConfig> createInput() {
		boardConfigs = BoardConfig.load();
		return boardConfigs;
	}
	
	@Override
	protected void buttonPressed(int buttonId) {
		IStructuredSelection selection = 
				(IStructuredSelection) tableViewer.getSelection();
		if ((buttonId == OK) && !selection.isEmpty()) {
			setBoardConfig((BoardConfig)selection.getFirstElement());
		}
		if (buttonId == DELETED_ID) {
			handleDelete();
		}
		super.buttonPressed(buttonId);
	}

	private void handleDelete() {
		IStructuredSelection selection = 
				(IStructuredSelection) tableViewer.getSelection();
		BoardConfig firstElement = (BoardConfig)selection.getFirstElement();
		boardConfigs.remove(firstElement);
		
		// Refresh re-reads the shared list through the content provider, then the selection
		// returns to the first remaining row.
		tableViewer.refresh();
		if (table != null && table.getItemCount() > 0) {
			table.select(0);
		}
		
		// Persists the whole remaining list rather than just the removed entry, so the preferences
		// mirror the table after each delete.
		FastbootPreferences.CONFIG.setClientWholeConfig(
				BoardConfig.save(boardConfigs));
	}

	@Override
	protected void initializeBounds() {
		super.initializeBounds();
		getShell().pack();
		// The packed size is discarded: the shell is always set to 650 by 400 pixels.
		Point size = new Point(650, 400);
		getShell().setSize(size);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, OK, Messages.ConfigDialog_OK, false);
		createButton(parent, DELETED_ID, 
				Messages.ConfigDialog_Delete, false);
		createButton(parent, CANCEL, Messages.ConfigDialog_Cancel, false);
	}

	public BoardConfig getBoardConfig() {
		return boardConfig;
	}

	public void setBoardConfig(BoardConfig boardConfig) {
		this.boardConfig = boardConfig;
	}
	
}
