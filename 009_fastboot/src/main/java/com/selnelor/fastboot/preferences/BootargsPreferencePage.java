/*
 * Edits named lists of boot arguments, each with a title, an ordered argument list and a
 * write-table flag, and shows each list as a "setenv" command. The model is `bootargsLists`. It is
 * loaded from one delimited preference string when the page is built and written back in
 * `performOk`. Text files of setenv lines can also be imported into it or exported from it. A left
 * table shows the lists and a right table shows the arguments of the list at `currListIndex`.
 * Every edit changes the model first, then rebuilds one or both tables and the preview text
 * through `refreshTypeList`, `refreshArgList` and `preview`.
 */
package com.selnelor.fastboot.preferences;

import com.selnelor.fastboot.Activator;
import com.selnelor.fastboot.Messages;
import com.selnelor.fastboot.model.BootArgsList;
import com.selnelor.fastboot.utilitily.FileUtils;

import java.io.File;
import java.util.ArrayList;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class BootargsPreferencePage extends PreferencePage implements
		IWorkbenchPreferencePage, PreferenceConstants {

	/**
	 * Holds the per-row controls of either table: a delete push button and a check button, both
	 * children of the table so a TableEditor can place them over a cell. It stores itself as the
	 * row's data, and the refresh methods read it back to tear the row down.
	 */
	class CellCtrlInstance {
		private Table table;
		private TableItem item;
		private Button deleteButton;
		private Button partButton;
		
		<T> CellCtrlInstance(Table table, TableItem item, ArrayList<T> list) {
			this.table = table;
			this.item = item;
			// The generic `list` is the collection the row mirrors: `bootargsLists` for the type
			// table, or one list's arguments for the parameter table. Row i must match element i
			// for the delete and check handlers to hit the right entry.
			deleteButton = new Button(table, SWT.PUSH);
			deleteButton.setImage(Activator.getImage("icons/delete.gif"));
			deleteButton.computeSize(SWT.DEFAULT, tableTypes.getItemHeight());
			deleteButton.addSelectionListener(new SelectionListener() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// The index is looked up at click time rather than stored, because rows shift
					// whenever earlier rows are removed.
					list.remove(getIndex());
					refreshTypeList();
					refreshArgList();
					preview();
				}
				@Override
				public void widgetDefaultSelected(SelectionEvent e) {}
			});
			partButton = new Button(table, SWT.CHECK);
			partButton.setBackground(Display.getCurrent().getSystemColor(35));
			partButton.addSelectionListener(new SelectionListener() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// The cast assumes the row belongs to the type table. In the parameter table
					// only the delete button is put into a cell, so this check button is never
					// shown there.
					BootArgsList baList = (BootArgsList)list.get(getIndex());
					baList.setWriteTable(partButton.getSelection());
					preview();
				}
				@Override
				public void widgetDefaultSelected(SelectionEvent e) {}
			});
			partButton.pack();
			// Both refresh methods cast every item's data back to this class. Any row added
			// without going through this constructor would make them fail.
			item.setData(this);
		}
		public Button getDeleteButton() {
			return deleteButton;
		}
		public Button getPartButton() {
			return partButton;
		}
		/**
		 * Scans by identity for the current position of this row. It gives -1 once the row has
		 * been removed from the table.
		 */
		public int getIndex() {
			for(int i=0;i<table.getItemCount();i++) {
				if(item == table.getItem(i)) {
					return i;
				}
			}
			return -1;
		}
		public void removeButtons() {
			int index = getIndex();
			// Makes a second call, or a call for a row already gone, do nothing.
			if(index == -1){
				return;
			}
			deleteButton.dispose();
			partButton.dispose();
			table.remove(index);
		}
	}
	
	/**
	 * Delimiters of the stored preference string. `split` takes them as regular expressions, and
	 * they contain no regex metacharacters.
	 */
	private static String LIST_SEP = "#LIST_SEP#";
	private static String ARG_SEP = "#ARG_SEP#";
	private static String MTDPARTS = "mtdparts";
	public static final String PERF_BOOTARGS_STR = "com.selnelor.fastboot.bootargs.str";
	public static final String PERF_BOOTARGS_NANDID = "com.selnelor.fastboot.bootargs.nandid";
	public static final String PERF_BOOTARGS_SPIID = "com.selnelor.fastboot.bootargs.spiid";
	public static final String PERF_BOOTARGS_EMMCID = "com.selnelor.fastboot.bootargs.emmcid";
	public static final String PERF_BOOTARGS_DIALOGSHOW = "com.selnelor.fastboot.bootargs.dialogshow";
	public static final String ID = "com.selnelor.fastboot.preferences.BootargsPreferencePage";
	
	Table tableTypes;
	Table tableParameters;
	Text previewText;
	Button btnAutoShow;
	ArrayList<BootArgsList> bootargsLists;
	/**
	 * Index of the list whose arguments fill the parameter table. It is clamped into range in
	 * `refreshArgList` and may go stale after deletions or an import until then.
	 */
	int currListIndex;
	
	/**
	 * Joins all lists into one string: lists are separated by LIST_SEP, a list that writes the
	 * table gets a "#PT#" prefix, and each list is title, ":", then its arguments separated by
	 * ARG_SEP. For example, list A flagged with args x and y, then list B with none, gives
	 * "#PT#A:x#ARG_SEP#y#LIST_SEP#B:".
	 */
	private String makeSaveString() {
		int listWriteCount = 0, argWriteCount;
		StringBuilder result = new StringBuilder();
		for(BootArgsList list : bootargsLists) {
			StringBuilder listStr = new StringBuilder();
			if(listWriteCount > 0) {
				listStr.append(LIST_SEP);
			}
			if(list.isWriteTable()) {
				listStr.append("#PT#");
			}
			listStr.append(list.getTitle() + ":");
			argWriteCount = 0;
			for(String arg : list.getArguments()) {
				if(argWriteCount > 0) {
					listStr.append(ARG_SEP);
				}
				listStr.append(arg);
				argWriteCount++;
			}
			result.append(listStr.toString());
			listWriteCount++;
		}
		return result.toString();
	}
	
	/**
	 * Rebuilds lists from the stored string. It splits on LIST_SEP, skips blank segments (so an
	 * empty preference yields an empty list), takes the text before the first ":" as the title,
	 * and splits the rest on ARG_SEP while dropping empty pieces.
	 */
	public static ArrayList<BootArgsList> loadBootArgs() {
		IPreferenceStore preferences = FastbootPreferences
				.getPreferenceStore();
		ArrayList<BootArgsList> tmpList = new ArrayList<BootArgsList>();
		for(String list : preferences.getString(PERF_BOOTARGS_STR).split(LIST_SEP)) {
			if(list.trim().length() == 0) {
				continue;
			}
			BootArgsList tmp = new BootArgsList(list.substring(0, list.indexOf(":")));
			for(String arg : list.substring(list.indexOf(":") + 1).split(ARG_SEP)) {
				if(arg.length() == 0) {
					continue;
				}
				tmp.getArguments().add(arg);
			}
			tmpList.add(tmp);
		}
		return tmpList;
	}
	
	/**
	 * Replaces all lists with those parsed from imported lines. Only lines whose first
	 * space-separated word is "setenv" and whose second word is non-empty count, and that second
	 * word becomes the title.
	 */
	private void loadBootArgs(ArrayList<String> lines) {
		bootargsLists.clear();
		for(String line : lines) {
			line = line.trim();
			String[] para = line.split(" ");
			if(para.length < 2) {
				continue;
			}
			if(!para[0].equals("setenv")) {
				continue;
			}
			if(para[1].length() == 0) {
				continue;
			}
			BootArgsList list = new BootArgsList(para[1]);
			// A bare "setenv name" line still creates a list, just with no arguments.
			if(para.length < 3) {
				bootargsLists.add(list);
				continue;
			}
			StringBuilder paraArea = new StringBuilder();
			for(int i=2;i<para.length;i++){
				if(i != 2) {
					paraArea.append(" ");
				}
				paraArea.append(para[i].trim());
			}
			String[] paras = null;
			// A value wrapped in single quotes is kept whole as one argument. For example, "setenv
			// bootargs 'a=1 b=2'" gives the single argument "a=1 b=2", while the unquoted form
			// gives two. An exported file therefore re-imports as one argument per list.
			if(paraArea.toString().startsWith("'") && paraArea.toString().endsWith("'")) {
				paras = new String[] { paraArea.toString().substring(1, paraArea.length()-1) };
			} else {
				paras = paraArea.toString().split(" ");
			}
			for(int i=0;i<paras.length;i++) {
				String paraStr = paras[i].trim();
				// An mtdparts token is cut out, together with its trailing space, and turns the
				// flag on instead. For example, "a=1 mtdparts=x b=2" becomes "a=1 b=2". An
				// unquoted "mtdparts=x" token becomes empty and is not added.
				if(paraStr.contains(MTDPARTS)) {
					int startIndex = paraStr.indexOf(MTDPARTS);
					int endIndex = -1;
					if(paraStr.substring(startIndex).contains(" ")) {
						endIndex = startIndex + paraStr.substring(startIndex).indexOf(" ") + 1;
					} else {
						endIndex = paraStr.length();
					}
					paraStr = paraStr.replace(paraStr.substring(startIndex, endIndex), "");
					list.setWriteTable(true);
				}
				if(paraStr.length() > 0) {
					list.getArguments().add(paraStr.trim());
				}
			}
			bootargsLists.add(list);
		}
		refreshTypeList();
		refreshArgList();
		preview();
	}
	
	/**
	 * Writes one quoted setenv line per list in the same shape as the preview, minus the
	 * "[Command]" prefix. The GBK charset is passed to the writer.
	 */
	private void saveExportFile(String path) {
		ArrayList<String> result = new ArrayList<String>();
		for(BootArgsList list : bootargsLists) {
			StringBuilder cmd = new StringBuilder();
			cmd.append("setenv ");
			cmd.append(list.getTitle() + " '");
			for(int i=0;i<list.getArguments().size();i++) {
				if(i != 0) {
					cmd.append(" ");
				}
				cmd.append(list.getArguments().get(i));
			}
			if(list.isWriteTable()) {
				// Avoids a leading space when the flag is set on a list with no arguments, giving
				// "setenv t 'mtdparts=(partition_table)'".
				if(list.getArguments().size() != 0) {
					cmd.append(" ");
				}
				cmd.append(MTDPARTS + "=(partition_table)");
			}
			cmd.append("'");
			result.add(cmd.toString());
		}
		FileUtils.writeAllLines(result, path, false, "GBK");
	}
	
	/**
	 * Builds one line per list. For example, title "bootargs", args "a=1" and "b=2", flag on gives
	 * "[Command] setenv bootargs 'a=1 b=2 mtdparts=(partition_table)'" followed by CRLF.
	 */
	private void preview() {
		StringBuilder previewStr = new StringBuilder();
		for(BootArgsList list : bootargsLists) {
			StringBuilder cmd = new StringBuilder();
			cmd.append("setenv ");
			cmd.append(list.getTitle() + " '");
			for(int i=0;i<list.getArguments().size();i++){
				if(i > 0) {
					cmd.append(" " + list.getArguments().get(i));
				} else {
					cmd.append(list.getArguments().get(i));
				}
			}
			if(list.isWriteTable()) {
				if(list.getArguments().size() != 0) {
					cmd.append(" ");
				}
				cmd.append(MTDPARTS + "=(partition_table)'");
			} else {
				cmd.append("'");
			}
			previewStr.append("[Command] " + cmd.toString() + "\r\n");
		}
		previewText.setText(previewStr.toString());
	}
	
	/**
	 * Redraw is suspended while every row is torn down and rebuilt. Each rebuilt row gets a delete
	 * button in column 0, the title in column 1 and a check button in column 2 that reflects the
	 * list's flag.
	 */
	private void refreshTypeList() {
		tableTypes.setRedraw(false);
		// `getItems` returns an array copy, so removing rows inside this loop does not disturb the
		// iteration.
		for (TableItem item : tableTypes.getItems()) {
			CellCtrlInstance delBtn = (CellCtrlInstance) item.getData();
			delBtn.removeButtons();
		}
		for (int i = 0; i < bootargsLists.size(); i++) {
			TableItem ti = new TableItem(tableTypes, SWT.NONE);
			CellCtrlInstance cellCtrl = new CellCtrlInstance(tableTypes, ti, bootargsLists);
			cellCtrl.getPartButton().setSelection(bootargsLists.get(i).isWriteTable());
			final TableEditor te = new TableEditor(tableTypes);
			final TableEditor te2 = new TableEditor(tableTypes);
			te.grabHorizontal = true;
			te2.grabHorizontal = true;
			te.horizontalAlignment = SWT.CENTER;
			te2.horizontalAlignment = SWT.CENTER;
			te.setEditor(cellCtrl.getDeleteButton(), ti, 0);
			ti.setText(1, bootargsLists.get(i).getTitle());
			te2.setEditor(cellCtrl.getPartButton(), ti, 2);
		}
		tableTypes.setRedraw(true);
		tableTypes.redraw();
	}

	/**
	 * Rebuilds the parameter table for the current list and also moves the type-table selection to
	 * that list.
	 */
	private void refreshArgList() {
		tableParameters.setRedraw(false);
		for(TableItem item : tableParameters.getItems()) {
			CellCtrlInstance delBtn = (CellCtrlInstance) item.getData();
			delBtn.removeButtons();
		}
		// Redraw must be switched back on before this early return, or the table would stay frozen
		// after `setRedraw(false)`.
		if(bootargsLists.size() == 0) {
			tableParameters.setRedraw(true);
			tableParameters.redraw();
			return;
		}
		// Pulls the index back after deletions. For example, with three lists and index 2,
		// deleting the last list leaves the index at 1.
		if(currListIndex > bootargsLists.size() - 1) {
			currListIndex = bootargsLists.size() - 1;
		}
		tableTypes.setSelection(currListIndex);
		for (String arg : bootargsLists.get(currListIndex).getArguments()) {
			TableItem ti = new TableItem(tableParameters, SWT.NONE);
			ti.setText(1, arg);
			CellCtrlInstance deleteButton = new CellCtrlInstance(tableParameters, ti, 
					bootargsLists.get(currListIndex).getArguments());
			TableEditor te = new TableEditor(tableParameters);
			te.grabHorizontal = true;
			te.setEditor(deleteButton.getDeleteButton(), ti, 0);
		}
		tableParameters.setRedraw(true);
		tableParameters.redraw();
	}
	
	/**
	 * Opens an in-place text editor on a double-clicked cell. `type` true edits list titles in the
	 * type table, and false edits arguments of the current list.
	 */
	class TableCellModifyListener implements Listener {
		TableViewer viewer;
		boolean type;

		public TableCellModifyListener(TableViewer viewer, boolean type) {
			this.viewer = viewer;
			this.type = type;
		}

		public void handleEvent(Event event) {

			Point point = new Point(event.x, event.y);

			// 获取事件发生位置
			TableItem item = viewer.getTable().getItem(point);

			if (item == null) {
				return;
			}

			// 获取行列索引
			ViewerCell cell = viewer.getCell(point);
			final int columnIndex = cell.getColumnIndex();
			// Only column 1 holds text, while columns 0 and 2 carry buttons, so other columns are
			// ignored.
			if (columnIndex != 1) {
				return;
			}
			final Text textEditor = new Text(viewer.getTable(), SWT.NONE);
			textEditor.computeSize(SWT.DEFAULT, viewer.getTable().getItemHeight());
			textEditor.setText(item.getText(columnIndex));

			// 设置编辑器
			final TableEditor editor = new TableEditor(viewer.getTable());
			editor.grabHorizontal = true;
			editor.minimumWidth = textEditor.getSize().x;
			editor.minimumHeight = textEditor.getSize().y;
			editor.setEditor(textEditor, item, columnIndex);
			textEditor.forceFocus();
			textEditor.addFocusListener(new FocusListener() {
				@Override
				public void focusGained(FocusEvent e) {
				}
				@Override
				public void focusLost(FocusEvent e) {
					// Committing happens on focus loss: the cell text is set, the editor is
					// disposed, and then the model is updated.
					Text text = (Text) editor.getEditor();
					String txt = text.getText();
					editor.getItem().setText(columnIndex, txt);
					text.dispose();
					// The model row comes from the first selected row, not from the clicked item.
					int rowIndex = viewer.getTable().getSelectionIndices()[0];
					if(type == true) {
						bootargsLists.get(rowIndex).setTitle(txt);
					} else {
						bootargsLists.get(currListIndex).getArguments().set(rowIndex, txt);
					}
					// Only the type table is rebuilt. The parameter cell already shows the new
					// text from the `setText` call above.
					refreshTypeList();
					preview();
				}
			});
		}
	}
	
	@Override
	public void init(IWorkbench workbench) {
	}

	@Override
	protected Control createContents(Composite parent) {

		// Without Apply or Restore Defaults, changes reach the preference store only through
		// `performOk`. Cancelling drops them.
		noDefaultAndApplyButton();

		Image addImage = Activator.getImage("icons/add.gif");

		// Four columns: the first row holds label and add button for types, then for parameters.
		// Each table spans two columns, and the lower composites span all four.
		GridLayout gl_parent = new GridLayout(4, false);
		parent.setLayout(gl_parent);

		Label lblTypes = new Label(parent, SWT.NONE);
		lblTypes.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false,
				1, 1));
		lblTypes.setText(Messages.BootargsPreferencePage_SetEnvType);

		Button btnAddType = new Button(parent, SWT.NONE);
		btnAddType.setImage(addImage);
		btnAddType.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The new list becomes current, so the parameter table switches to its empty
				// argument list.
				bootargsLists.add(new BootArgsList("new_type"));
				currListIndex = bootargsLists.size() - 1;
				refreshTypeList();
				refreshArgList();
				preview();
			}
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {}
		});

		Label lblParameters = new Label(parent, SWT.NONE);
		lblParameters.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true,
				false, 1, 1));
		lblParameters.setText(Messages.BootargsPreferencePage_SetEnvParameters);

		Button btnAddParameter = new Button(parent, SWT.NONE);
		btnAddParameter.setImage(addImage);
		btnAddParameter.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Arguments need a current list, so the button does nothing until a type exists.
				if(bootargsLists.size()==0) {
					return;
				}
				bootargsLists.get(currListIndex).getArguments().add("new_argument");
				refreshArgList();
				preview();
			}
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {}
		});

		TableViewer tableTypesViewer = new TableViewer(parent, SWT.BORDER | SWT.FULL_SELECTION);
		tableTypes = tableTypesViewer.getTable();
		tableTypes.setHeaderVisible(true);
		tableTypes.setLinesVisible(true);
		tableTypes.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true,
				2, 1));
		tableTypes.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Takes the first selected row as the current list and shows its arguments.
				currListIndex = tableTypes.getSelectionIndices()[0];
				refreshArgList();
				preview();
			}
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {}
		});
		tableTypes.addListener(SWT.MouseDoubleClick, new TableCellModifyListener(
				tableTypesViewer, true));
		
		// Column 0 is a fixed-width slot for the delete button. The name column 1 is the one the
		// double-click editor accepts.
		TableColumn tblclmnTypeDelete = new TableColumn(tableTypes, SWT.NONE);
		tblclmnTypeDelete.setResizable(false);
		tblclmnTypeDelete.setWidth(30);

		TableColumn tblclmnTypeName = new TableColumn(tableTypes, SWT.NONE);
		tblclmnTypeName.setWidth(100);
		tblclmnTypeName.setText(Messages.BootargsPreferencePage_SetEnvType_Name);

		TableColumn tblclmnTypePartition = new TableColumn(tableTypes,
				SWT.NONE);
		tblclmnTypePartition.setWidth(45);
		tblclmnTypePartition.setAlignment(SWT.CENTER);
		tblclmnTypePartition.setText(Messages.BootargsPreferencePage_SetEnvType_SetPart);

		TableViewer tableParametersViewer = new TableViewer(parent, SWT.BORDER | SWT.FULL_SELECTION);
		tableParameters = tableParametersViewer.getTable();
		tableParameters.setHeaderVisible(true);
		tableParameters.setLinesVisible(true);
		tableParameters.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true,
				2, 1));
		tableParameters.addListener(SWT.MouseDoubleClick, new TableCellModifyListener(
				tableParametersViewer, false));

		// Only columns 0 and 1 exist here, matching the delete button and argument text placed by
		// `refreshArgList`.
		TableColumn tblclmnParaDelete = new TableColumn(tableParameters,
				SWT.NONE);
		tblclmnParaDelete.setResizable(false);
		tblclmnParaDelete.setWidth(30);

		TableColumn tblclmnParaKey = new TableColumn(tableParameters, SWT.NONE);
		tblclmnParaKey.setWidth(300);
		tblclmnParaKey.setText(Messages.BootargsPreferencePage_SetEnvParameters_ParaItem);

		Composite composite2 = new Composite(parent, SWT.NONE);
		GridLayout gl_composite2 = new GridLayout(2, false);
		gl_composite2.marginWidth = 0;
		gl_composite2.marginHeight = 0;
		composite2.setLayout(gl_composite2);
		composite2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false,
				false, 4, 1));

		Button btnImport = new Button(composite2, SWT.NONE);
		btnImport.setText(Messages.BurnComposite_Auto_Bootargs_Import);
		btnImport.setImage(Activator.getImage("icons/bootargs_import.png"));
		GridData gd_btnImport = new GridData(SWT.LEFT, SWT.CENTER, false,false,1,1);
		gd_btnImport.widthHint = 100;
		btnImport.setLayoutData(gd_btnImport);
		btnImport.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
	            FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
	            dialog.setFilterNames(new String[] { Messages.BurnComposite_Auto_Bootargs_FileExt });
	            dialog.setFilterExtensions(new String[] { "*.*" });
	            String filePath = dialog.open();
	            if (filePath == null) {
	                return;
	            }
	            File file = new File(filePath);
	            if (!file.exists()) {
	            	MessageDialog.openWarning(getShell(), "HiBurn", 
	            			Messages.BurnComposite_Auto_Bootargs_FileNotFound);
	                return;
	            }
	            // An empty file leaves the current lists untouched. Otherwise the import replaces
	            // them all.
	            ArrayList<String> lines = FileUtils.readAllLines(filePath);
	            if(lines.size() == 0) {
	            	return;
	            }
	            loadBootArgs(lines);
			}
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {}
		});

		Button btnExport = new Button(composite2, SWT.NONE);
		btnExport.setImage(Activator.getImage("icons/bootargs_export.png"));
		btnExport.setText(Messages.BurnComposite_Auto_Bootargs_Export);
		GridData gd_btnExport = new GridData(SWT.LEFT, SWT.CENTER, false,false,1,1);
		gd_btnExport.widthHint = 100;
		btnExport.setLayoutData(gd_btnExport);
		btnExport.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
	            FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
	            dialog.setFilterNames(new String[] { Messages.BurnComposite_Auto_Bootargs_FileExt });
	            dialog.setFilterExtensions(new String[] { "*.*" });
	            // With overwrite set, the dialog asks for confirmation before an existing file is
	            // chosen.
	            dialog.setOverwrite(true);
	            String filePath = dialog.open();
	            if (filePath == null) {
	                return;
	            }
	            saveExportFile(filePath);
			}
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {}
		});

		Composite composite3 = new Composite(parent, SWT.NONE);
		GridLayout gl_composite3 = new GridLayout(2, false);
		gl_composite3.marginWidth = 0;
		gl_composite3.marginHeight = 0;
		composite3.setLayout(gl_composite3);
		composite3.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false,
				false, 4, 1));

		Label lblPreview = new Label(composite3, SWT.NONE);
		lblPreview.setText(Messages.BurnComposite_Auto_Bootargs_Preview);

		// Empty filler for the second column of the preview row.
		new Label(composite3, SWT.NONE);

		previewText = new Text(composite3, SWT.BORDER | SWT.WRAP | SWT.MULTI | SWT.V_SCROLL);
		previewText.setEditable(false);
		GridData gd_previewText = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		gd_previewText.widthHint = 340;
		gd_previewText.heightHint = 100;
		previewText.setLayoutData(gd_previewText);

		new Label(parent, SWT.NONE);
		new Label(parent, SWT.NONE);
		btnAutoShow = new Button(parent, SWT.CHECK);
		btnAutoShow.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 4, 1));
		btnAutoShow.setText(Messages.BootargsPreferencePage_OpenDialogWhenCheck);
		
		// The model must be loaded here, after all widgets exist, because the three refresh calls
		// below read both tables and the preview text.
		bootargsLists = loadBootArgs();
		IPreferenceStore preferences = FastbootPreferences.getPreferenceStore();
		btnAutoShow.setSelection(preferences.getBoolean(
				PERF_BOOTARGS_DIALOGSHOW));
		
		refreshTypeList();
		refreshArgList();
		preview();
		return parent;
	}

	@Override
	public boolean performOk() {
		IPreferenceStore preferences = FastbootPreferences.getPreferenceStore();
		preferences.setValue(PERF_BOOTARGS_STR, makeSaveString());
		preferences.setValue(PERF_BOOTARGS_DIALOGSHOW, btnAutoShow.getSelection());
		return super.performOk();
	}
}
