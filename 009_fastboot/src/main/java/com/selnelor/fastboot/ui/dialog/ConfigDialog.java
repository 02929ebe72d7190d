/*
 * Shows saved board network configurations, loaded by BoardConfig.load(ToolType.Composite), in a
 * four-column table of MAC, IP, subnet mask and gateway. OK or a double-click stores the selected
 * row, which the caller reads through getBoardConfig after the dialog closes. Delete removes the
 * selected row from the loaded list, refreshes the table and writes the whole list back to
 * FastbootPreferences.CONFIG. createDialogArea must run before any button handler, because the
 * handlers use tableViewer, table and boardConfigs, which it sets.
 */
package com.selnelor.fastboot.ui.dialog;

import com.selnelor.fastboot.Messages;
import com.selnelor.fastboot.model.BoardConfig;
import com.selnelor.fastboot.model.ToolType;
import com.selnelor.fastboot.preferences.FastbootPreferences;

import java.util.Collection;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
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
     * The header order must match the column indexes 0 to 3 used in getColumnText.
     */
    static String[] columnNames = new String[] { Messages.FastbootView_MacAddress, Messages.FastbootView_IPAddress,
            Messages.FastbootView_SubnetMask, Messages.FastbootView_Gateway };
    private TableViewer tableViewer;
    private Table table;
    private List<BoardConfig> boardConfigs;
    /**
     * This id sits just past CLIENT_ID, so it cannot clash with the standard OK and Cancel ids.
     * buttonPressed routes it to handleDelete.
     */
    private static final int DELETED_ID = IDialogConstants.CLIENT_ID+1;
    /**
     * Stays null if the dialog is cancelled or closed, or if OK is pressed with no row selected.
     */
    private BoardConfig boardConfig = null;

    public ConfigDialog(Shell parentShell) {
        super(parentShell);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        parent.getShell().setText(Messages.BoardConfig_Dialog);
        Composite area = (Composite) super.createDialogArea(parent);

        tableViewer = new TableViewer(area, SWT.FULL_SELECTION | SWT.BORDER);
        table = tableViewer.getTable();
        table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        table.setLinesVisible(true);
        table.setHeaderVisible(true);
        // Each header gets one centered 150-pixel column, so the four columns take 600 pixels of
        // the 650-pixel shell set in initializeBounds.
        for (int i = 0; i < columnNames.length; i++) {
            TableColumn columnName = new TableColumn(table, SWT.CENTER);
            columnName.setWidth(150);
            columnName.setAlignment(SWT.CENTER);
            columnName.setText(columnNames[i]);
        }
        tableViewer.setLabelProvider(new ITableLabelProvider() {

            public void addListener(ILabelProviderListener listener) {
            }

            public void dispose() {
            }

            public boolean isLabelProperty(Object element, String property) {
                return false;
            }

            public void removeListener(ILabelProviderListener listener) {
            }

            public Image getColumnImage(Object element, int columnIndex) {
                return null;
            }

            // Maps a column index to a field; for example, index 2 returns the subnet mask. A
            // non-BoardConfig element, or an index outside 0 to 3, shows an empty cell.
            public String getColumnText(Object element, int columnIndex) {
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

        tableViewer.setContentProvider(new IStructuredContentProvider() {

            public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
            }

            public void dispose() {
            }

            // Accepts any Collection, such as the List from createInput. Any other input gives an
            // empty table instead of an error.
            public Object[] getElements(Object inputElement) {
                if (inputElement instanceof Collection) {
                    Collection<?> c = (Collection<?>) inputElement;
                    return c.toArray(new Object[c.size()]);
                }
                return new Object[0];
            }
        });
        tableViewer.addDoubleClickListener(new IDoubleClickListener() {
            public void doubleClick(DoubleClickEvent event) {
                // A double-click takes the same path as pressing OK, so it records the selection
                // and closes the dialog.
                handleDoubleClick();
            }
        });
        tableViewer.setInput(createInput());
        // Preselecting the first row lets OK or Delete work without a click. An empty list leaves
        // nothing selected.
        if (table.getItemCount() > 0) {
            table.select(0);
        }
        return area;
    }

    protected void handleDoubleClick() {
        buttonPressed(IDialogConstants.OK_ID);
    }

    private List<BoardConfig> createInput() {
        // Keeps the loaded list in a field so that handleDelete removes from, and saves, the same
        // list the viewer shows.
        return boardConfigs = BoardConfig.load(ToolType.Composite);
    }

    @Override
    protected void buttonPressed(int buttonId) {
        IStructuredSelection selection = (IStructuredSelection) tableViewer.getSelection();
        if (buttonId == IDialogConstants.OK_ID) {
            if (!selection.isEmpty()) {
                BoardConfig boardConfig = (BoardConfig) selection.getFirstElement();
                setBoardConfig(boardConfig);
            }
        }
        if (buttonId == DELETED_ID) {
            handleDelete();
        }

        // The superclass closes the dialog for OK and Cancel. It does nothing for the Delete id,
        // so the dialog stays open after a delete.
        super.buttonPressed(buttonId);
    }

    private void handleDelete() {
        IStructuredSelection selection = (IStructuredSelection) tableViewer.getSelection();
        // Only the first selected element is removed; the table has no SWT.MULTI style, so it
        // allows one row at a time.
        BoardConfig firstElement = (BoardConfig) selection.getFirstElement();
        boardConfigs.remove(firstElement);
        // refresh re-reads the same list through the content provider, so the removed row
        // disappears.
        tableViewer.refresh();
        if (table != null) {
            // Reselecting the new first row gives a following OK or Delete a target.
            if (table.getItemCount() > 0) {
                table.select(0);
            }
        }
        // The remaining list replaces the stored configuration at once, so the deletion persists
        // even if the user then presses Cancel.
        FastbootPreferences.CONFIG.setClientWholeConfig(BoardConfig.save(boardConfigs));
    }

    @Override
    protected void initializeBounds() {
        super.initializeBounds();
        // pack computes a preferred size first; the fixed 650 by 400 size then overrides it.
        getShell().pack();
        Point size = new Point(650, 400);
        getShell().setSize(size);
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Passing false for the default flag means none of the three buttons becomes the dialog's
        // default button.
        createButton(parent, IDialogConstants.OK_ID, Messages.ConfigDialog_OK, false);
        createButton(parent, DELETED_ID, Messages.ConfigDialog_Delete, false);
        createButton(parent, IDialogConstants.CANCEL_ID, Messages.ConfigDialog_Cancel, false);
    }

    public BoardConfig getBoardConfig() {
        return boardConfig;
    }

    public void setBoardConfig(BoardConfig boardConfig) {
        this.boardConfig = boardConfig;
    }
}
