/*
 * Shows a device's partition table in an editable checkbox table and drives burning, erasing, nand
 * image creation and package creation from it. The providers read the burner's own PartitionItem
 * list, and the cell modifier writes edits back into those same objects, re-chaining start
 * addresses per flash type. loadPartitionFile validates an XML table against the device settings
 * before refilling that list in place, and savePartitionTable writes it out. createContents must
 * build the table before initData fills its combo editors. isDirty is set by edits and cleared on
 * load and save, and it decides whether promptToSave stores the table in the global burn state.
 */
package com.selnelor.fastboot.ui.burners;

import com.selnelor.fastboot.Activator;
import com.selnelor.fastboot.Messages;
import com.selnelor.fastboot.model.FileSystem;
import com.selnelor.fastboot.model.FlashType;
import com.selnelor.fastboot.model.PartitionInfo;
import com.selnelor.fastboot.model.PartitionItem;
import com.selnelor.fastboot.model.PlatformType;
import com.selnelor.fastboot.model.ToolType;
import com.selnelor.fastboot.model.define.IBurner;
import com.selnelor.fastboot.model.define.IFastbootProgressMonitor;
import com.selnelor.fastboot.model.devices.IDeviceSetting;
import com.selnelor.fastboot.model.devices.IEmmcBurner;
import com.selnelor.fastboot.model.devices.IFileSystemSetting;
import com.selnelor.fastboot.model.devices.IFlashSetting;
import com.selnelor.fastboot.model.devices.IMergeBurner;
import com.selnelor.fastboot.model.devices.IPartitionBurner;
import com.selnelor.fastboot.model.devices.ISaveable;
import com.selnelor.fastboot.model.devices.burners.AbstractBurner;
import com.selnelor.fastboot.model.devices.burners.CommonBurner;
import com.selnelor.fastboot.model.devices.burners.EmmcBurner;
import com.selnelor.fastboot.model.devices.burners.MergeBurner;
import com.selnelor.fastboot.model.devices.burners.PartitionBurner;
import com.selnelor.fastboot.model.devices.unknown.UDProperties;
import com.selnelor.fastboot.model.devices.unknown.UnknownDevice;
import com.selnelor.fastboot.model.event.EventType;
import com.selnelor.fastboot.model.event.FastbootEvent;
import com.selnelor.fastboot.model.event.IFastbootEventListener;
import com.selnelor.fastboot.model.exceptions.InvalidElementException;
import com.selnelor.fastboot.model.exceptions.InvalidFileSystemException;
import com.selnelor.fastboot.packagers.nand.FlashOption;
import com.selnelor.fastboot.packagers.nand.NandImageDialog;
import com.selnelor.fastboot.packagers.nand.ip.NandIPCommon;
import com.selnelor.fastboot.serial.workers.WorkerUtility;
import com.selnelor.fastboot.ui.BurnComposite;
import com.selnelor.fastboot.ui.dialog.SelectHiProDialog;
import com.selnelor.fastboot.ui.dialog.SelectNandImageDialog;
import com.selnelor.fastboot.utilitily.FileUtils;
import com.selnelor.fastboot.utilitily.HiToolUtils;
import com.selnelor.fastboot.utilitily.ZipUtils;
import com.selnelor.fastboot.views.FastbootView;
import com.obvelin.selnelor.platform.api.statistics.HiToolStatistics;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnPixelData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.osgi.framework.Bundle;
import org.obvelin.preferences.HiBurnState;
import org.xml.sax.SAXException;

public class PartitionComposite extends BurnComposite implements ISaveable, IFastbootEventListener {


	protected static final String DATA_EDITOR = "EDITOR"; //$NON-NLS-1$
	protected static final String DATA_EDITOR_JUM = "EDITOR_JUM"; //$NON-NLS-1$

	protected static final String DATA_DISPOSELISTNER_JUM = "DISPOSELISTNER_JUM"; // $NON-NLS-1$ // $NON-NLS-1$
	protected static final String DATA_DISPOSELISTNER ="DISPOSELISTNER"; //$NON-NLS-1$

	/**
	 * Name the first partition of a loaded table must carry, unless the chip or burner is exempt.
	 * Rows with this name also cannot be renamed or deleted for burners that are not merge
	 * burners.
	 */
	protected static final String FASTBOOT = "fastboot";//$NON-NLS-1$

	/**
	 * Last output folder picked for nand images. It is static, so every panel instance reuses it
	 * as the starting folder of the next directory dialog.
	 */
	private static String saveNandImgPath;

	/**
	 * Attribute on each Part element of the partition XML that holds the image path.
	 * createPartitionXmlForHiProUsb rewrites it to a bare file name.
	 */
	private static final String SELECT_File = "SelectFile";

	/**
	 * Column indices of the table. They must stay in step with COLUMNS, with the cell editor array
	 * in createItemTable and with the switch in ViewerLabelProvider. When the jump column is not
	 * created, the add column takes the COL_JUMP index.
	 */
	protected static final int COL_SEL = 0;
	protected static final int COL_NAME = COL_SEL + 1;
	protected static final int COL_SELECT_FILE = COL_SEL + 2;
	protected static final int COL_FLASH_TYPE = COL_SEL + 3;
	protected static final int COL_FILE_SYSTEM = COL_SEL + 4;
	protected static final int COL_START = COL_SEL + 5;
	protected static final int COL_LENGTH = COL_SEL + 6;
	protected static final int COL_JUMP = COL_SEL + 7;
	protected static final int COL_ADD = COL_SEL + 8;

	/**
	 * Localised column headers, indexed by the COL_ constants above. The same array also serves as
	 * the viewer's column properties.
	 */
	private static final String[] COLUMNS = {
			Messages.PartitionComposite_TABLE_COLOMN_SEL, /* COL_SEL */
			Messages.PartitionComposite_TABLE_COLOMN_NAME, /* COL_NAME */
			Messages.PartitionComposite_TABLE_COLOMN_FILE, /* COL_SELECT_FILE */
			Messages.PartitionComposite_TABLE_COLOMN_FLASHTYPE, /* COL_FLASH_TYPE */
			Messages.PartitionComposite_TABLE_COLOMN_FILESYSTEM,/* COL_FILE_SYSTEM */
			Messages.PartitionComposite_TABLE_COLOMN_START,/* COL_START */
			Messages.PartitionComposite_TABLE_COLOMN_LENGTH,/* COL_LENGTH */
			Messages.PartitionComposite_TABLE_COLOMN_JUMP,/* COL_JUMP */
			Messages.PartitionComposite_TABLE_COLOMN_ADD /* COL_ADD */
	};

	/**
	 * Supplies the rows. Only a PartitionBurner input yields elements, namely its children list;
	 * any other input gives an empty table.
	 */
	private static class ViewerContentProvider implements
			IStructuredContentProvider {
		@Override
		public void dispose() {
		}

		@Override
		public Object[] getElements(Object inputElement) {
			if (inputElement instanceof PartitionBurner) {
				return ((PartitionBurner) inputElement).getChildren()
						.toArray();
			}
			return new Object[0];
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput,
				Object newInput) {
		}

	}

	/**
	 * Renders each PartitionItem cell as text. Columns without a case (selection, jump, add) get
	 * an empty string. A length of -1, which loading only accepts on the last row, shows as "-".
	 */
	private class ViewerLabelProvider extends LabelProvider implements
			ITableLabelProvider {
		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			if (element instanceof PartitionItem) {
				PartitionItem item = (PartitionItem) element;
				switch (columnIndex) {
				case COL_NAME:
					return item.getName();
				case COL_SELECT_FILE:
					File file = item.getFile();
					if (file == null) {
						return ""; //$NON-NLS-1$
					}
					// The path is trimmed from the left to fit labelWidth, which the table resize
					// listener sets to the file column width minus 10 pixels. Before the first
					// resize labelWidth is 0, so the cell shows just "...".
					return getRealString(file.getAbsolutePath(), labelWidth);
				case COL_FLASH_TYPE:
					FlashType flashType = item.getFlashType();
					if (flashType == null) {
						return ""; //$NON-NLS-1$
					}
					// These two display strings must match the ones compared in getValue and
					// modify, which map them back to the enum names nand and spi. Other flash
					// types show their enum name.
					if (flashType == FlashType.nand) {
						return "spi nand/nand";
					} else if (flashType == FlashType.spi) {
						return "spi nor";
					}
					return flashType.name();
				case COL_FILE_SYSTEM:
					FileSystem fileSystem = item.getFileSystem();
					return fileSystem == null ? "" : fileSystem.name(); //$NON-NLS-1$
				case COL_START:
					return WorkerUtility.ReceiveHelper.convertUnit(item
							.getStart());
				case COL_LENGTH:
					if (item.getLength() == -1) {
						return "-"; //$NON-NLS-1$
					}
					return WorkerUtility.ReceiveHelper.convertUnit(item
							.getLength());
				}
			}
			return "";
		}

	}

	/**
	 * The viewer the rest of the class works with. createContents takes it from the table
	 * composite's data, so it is the same object as viewer.
	 */
	protected CheckboxTableViewer itemViewer;

	protected boolean vBarVisibility = false;

	protected Button burnButton;


	protected Text tableFileText;
	private ComboBoxCellEditor fileSystemEditor;
	private ComboBoxCellEditor flashTypeEditor;

	private Button eraseButton;

	private Button eraseAllButton;
	private Button browseButton;
	private Button makeNandImageButton;
	protected Button saveButton;
	protected Button createUsbPackageButton;
	protected Button useXMLPathAsParentButton;
	protected Text programmerFileText;
	protected Button programmerFileBrowseButton;



	/**
	 * The partition.xml written inside the usb package staging folder; each package build
	 * overwrites it.
	 */
	private File partitionFile;
	/**
	 * Tab hosting this panel, set from outside through setTabItem. The jump button uses its parent
	 * tab folder, so it must be set before that button is pressed.
	 */
	private TabItem tabItem;
	private CheckboxTableViewer viewer;

	

	public PartitionComposite(Composite parent, int style, IBurner burner) {
		super(parent, style, burner);
		Activator.getDefault().add(this);
		if(!(this instanceof EmmcComposite) ) {
			IFastbootProgressMonitor iFastbootProgressMonitor = getProgressMonitor(ToolType.Composite);
			if(Platform.getProduct()==null){
				return;
			}
			Bundle define = Platform.getProduct().getDefiningBundle();
			String hiToolVersion = define.getVersion().toString();
			Bundle bundle = Activator.getDefault().getBundle();
			String hiBurnVersion = bundle.getVersion().toString();
			iFastbootProgressMonitor.infoln("Platform Version: "+hiToolVersion);
			// Only the part before the last dot of the plug-in version is printed, so 1.2.3.v1
			// appears as 1.2.3.
			iFastbootProgressMonitor.infoln("HiBurn Version: "+hiBurnVersion.substring(0, hiBurnVersion.lastIndexOf(".")));
			iFastbootProgressMonitor.infoln("Acme Chip Corp. All rights reserved. (C) 2011-2019");
			UnknownDevice unknownDevice = (UnknownDevice) burner.getBurnContext().getDeviceSetting();
			UDProperties properties = unknownDevice.getProperties();
			String boardType = properties.queryForString("TYPE");
			if(boardType != null){
				if( !boardType.equalsIgnoreCase("BVT")){
					String currentChip = FastbootView.getCurrentChip();
					iFastbootProgressMonitor.infoln("Mod: "+currentChip);
				}
			}
			iFastbootProgressMonitor.infoln("\n");
		}
	}

	/**
	 * Reports whether the table was edited since the last load or save; promptToSave checks it.
	 */
	public boolean isDirty() {
		return isDirty;
	}

	boolean isDirty = false;

	/**
	 * Pixel width available for the file path text. It is updated asynchronously on each table
	 * resize and read by the label provider.
	 */
	int labelWidth = 0;

	/**
	 * Compares two partition lists position by position with partitionItemEquals, so a different
	 * size or a different order counts as different. loadPartitionFile uses it to skip the
	 * overwrite prompt when the loaded file matches the current table.
	 */
	protected boolean isSamePartitionItems(List<PartitionItem> left,
			List<PartitionItem> right) {
		if (left.size() != right.size()) {
			return false;
		}
		for (int i = 0; i < right.size(); i++) {
			if (!left.get(i).partitionItemEquals(right.get(i))) {
				return false;

			}
		}
		return true;
	}

	/**
	 * Builds a six column grid: the XML path check box, the partition file field with browse and
	 * save, an optional programmer file row, the button bar, and the table spanning all six
	 * columns. The viewer input is set to the burner before initData runs, and initData fills the
	 * combo editors that createItemTable creates, so this order must be kept.
	 */
	@Override
	protected void createContents(Composite parent) {
		parent.setLayout(new FillLayout());

		Composite com1 = new Composite(parent, SWT.NONE);
		com1.setLayout(new GridLayout(6, false));
		GridData gridData = new GridData(GridData.FILL_BOTH);
		com1.setLayoutData(gridData);

		useXMLPathAsParentButton = new Button(com1, SWT.CHECK);
		GridData layoutData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
		useXMLPathAsParentButton.setLayoutData(layoutData);
		useXMLPathAsParentButton.setText(Messages.PartitionComposite_LABEL_Default_Use_XML_Path);
		// Toggling the check box reloads the current table file, if it exists, passing the new
		// check box value to PartitionItem.load.
		useXMLPathAsParentButton.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				String text = tableFileText.getText().trim();
				File file = new File(text);
				if(file.exists()) {
					loadPartitionFile(file,useXMLPathAsParentButton.getSelection());
				}
			}
		});
		// Selected by default, so loads from Enter or Browse pass true until the user clears it.
		useXMLPathAsParentButton.setSelection(true);

		Label label = new Label(com1, SWT.NONE);
		layoutData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
		layoutData.horizontalIndent = 20;
		label.setLayoutData(layoutData);
		label.setText(Messages.PartitionComposite_LABEL_PARTITION_FILE);

		tableFileText = new Text(com1, SWT.BORDER);
		GridData tableFileTextGD = new GridData(SWT.FILL, SWT.BEGINNING, true,
				false);
		tableFileTextGD.horizontalIndent = 5;
		tableFileTextGD.horizontalSpan = 2;
		tableFileText.setLayoutData(tableFileTextGD);

		// Pressing Enter in the path field loads the typed file, or opens the browse dialog when
		// no such file exists.
		tableFileText.addListener(SWT.DefaultSelection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				handleEnterOnTableFileText();
			}
		});

		browseButton = new Button(com1, SWT.NONE);
		layoutData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
		HiToolUtils.setWidthForOS(layoutData, 60, 70);
		browseButton.setLayoutData(layoutData);
		browseButton.setText(LABEL_BROWSE);
		browseButton.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				handleBrowseFile();
			}
		});

		saveButton = new Button(com1, SWT.NONE);
		// Shares the browse button's GridData object, so both buttons get the same width hint.
		saveButton.setLayoutData(layoutData);
		saveButton.setText(LABEL_SAVE);
		saveButton.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				savePartitionTable();
			}
		});


		// The programmer file row is only built for the CA platform type or for devices reporting
		// isSupportBurnByLibBootrom. Elsewhere programmerFileText and programmerFileBrowseButton
		// stay null, which is why later uses check them for null.
		if(getBurner().getBurnContext().getPlatformType() == PlatformType.CA || 
				((UnknownDevice) getBurner().getBurnContext().getDeviceSetting()).isSupportBurnByLibBootrom()){
			// invisible placeholder keeping the grid columns aligned with the row above
			Button btnCheckButton = new Button(com1, SWT.CHECK);
			layoutData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
			btnCheckButton.setLayoutData(layoutData);
			btnCheckButton.setText(Messages.PartitionComposite_LABEL_Default_Use_XML_Path);
			btnCheckButton.setVisible(false);
			Label programmerFileLabel = new Label(com1, SWT.NONE);
			programmerFileLabel.setText(Messages.PartitionComposite_LABEL_PROGRAMER_FILE);
			GridData programmerLblGD = new GridData(SWT.BEGINNING, SWT.BEGINNING, false,
					false);
			programmerLblGD.horizontalIndent = 15;
			programmerFileLabel.setLayoutData(programmerLblGD);
	
			programmerFileText = new Text(com1, SWT.BORDER);
			GridData programmerTextGD = new GridData(SWT.FILL, SWT.BEGINNING, true,
					false);
			programmerTextGD.horizontalIndent = 5;
			programmerTextGD.horizontalSpan = 2;
			programmerFileText.setLayoutData(programmerTextGD);

			// Every change pushes the trimmed text to both the burner and its partition info, so
			// the two stay in step without an apply step. An empty field stores a File with an
			// empty path, not null.
			programmerFileText.addModifyListener(new ModifyListener() {
			
				@Override
				public void modifyText(ModifyEvent e) {
					String fileStr = programmerFileText.getText().trim();
					((AbstractBurner)getBurner()).setProgrammerFile(fileStr);
					getBurner().getPratitionInfo().setProgrammerFile(new File(fileStr));
					
				}
			});

			programmerFileBrowseButton = new Button(com1, SWT.NONE);
			layoutData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
			// Spans the last two grid columns. The row is then hidden check box (1) + label (1) +
			// text (2) + button (2) = 6 columns.
			layoutData.horizontalSpan = 2;
			HiToolUtils.setWidthForOS(layoutData, 125, 145);
			programmerFileBrowseButton.setLayoutData(layoutData);
			programmerFileBrowseButton.setText(LABEL_BROWSE);
			programmerFileBrowseButton.addListener(SWT.Selection, new Listener() {
				@Override
				public void handleEvent(Event event) {
					handleBrwoseProgrammerFile();
					
				}
			});
		}

		// createButtons runs first so the button bar row sits above the table in the grid.
		createButtons(com1);
		Control tableControl = createItemTable(com1);
		// createItemTable returns the wrapping composite with the viewer stored as its data, and
		// this line reads it back.
		itemViewer = (CheckboxTableViewer) tableControl.getData();
		itemViewer.setInput(getBurner());
		GridData layoutData2 = new GridData(SWT.FILL, SWT.FILL, true, true, 6,1);
		tableControl.setLayoutData(layoutData2);
		initData();
	}

	/**
	 * Creates the action bar: burn, erase, erase all, make nand image and create usb package. The
	 * burn and erase handlers disable a button before starting their work.
	 */
	protected void createButtons(Composite parent) {
		Composite buttonComp = new Composite(parent, SWT.NONE);
		// Five equal columns, one per button.
		buttonComp.setLayout(new GridLayout(5, true));
		GridData gd = new GridData();
		gd.horizontalSpan = 6;
		buttonComp.setLayoutData(gd);

		burnButton = new Button(buttonComp, SWT.NONE);
		burnButton.setText(LABEL_BURN);
		GridData layoutData = new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_CENTER);
		layoutData.widthHint = 120;
		burnButton.setLayoutData(layoutData);
		burnButton.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// Disabled before burn() is called, so a double click cannot start two burns.
				burnButton.setEnabled(false);
				burn();
			}
		});

		eraseButton = new Button(buttonComp, SWT.NONE);
		eraseButton.setText(LABEL_ERASE);
		layoutData = new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_CENTER);
		layoutData.widthHint = 120;
		eraseButton.setLayoutData(layoutData);
		eraseButton.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// When isErase returns false the click does nothing and the button stays enabled.
				if (!isErase()) {
					return;
				}
				eraseButton.setEnabled(false);
				erase();
				
			}
		});
		
		eraseAllButton = new Button(buttonComp, SWT.NONE);
		eraseAllButton.setText(Messages.EmmcComposite_EmmcEraseAll);
		layoutData = new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_CENTER);
		layoutData.widthHint = 120;
		eraseAllButton.setLayoutData(layoutData);
		eraseAllButton.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				if (!isErase()) {
					return;
				}
				eraseButton.setEnabled(false);
				eraseAll();
			}
		});

		makeNandImageButton = new Button(buttonComp, SWT.NONE);
		makeNandImageButton.setText(LABEL_MAKE_NAND_IMAGE);
		layoutData = new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_CENTER);
		HiToolUtils.setWidthForOS(layoutData, 150, 160);
		makeNandImageButton.setLayoutData(layoutData);
		makeNandImageButton.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(org.eclipse.swt.widgets.Event event) {
				// Requires at least one checked row that has an image file; otherwise only an
				// information message is shown. The burner's checkCreateImage result then decides
				// between the nand dialog flow and re-enabling the buttons.
				boolean hasImg = false;
				List<PartitionItem> children = getBurner().getPratitionInfo()
						.getChildren();
				for (PartitionItem partitonItem : children) {
					if (partitonItem.isChecked()&& partitonItem.getFile()!=null) {
						hasImg = true;
						break;
					}
				}
				if (!hasImg) {
					MessageDialog.openInformation(getShell(),
							Messages.FastbootPreferencePage_Info_Message,
							Messages.PartitionComposite_msg_please_check_one_Partition);
				} else {
					IPartitionBurner burner = getBurner();
					if (checkStatus(burner.checkCreateImage())) {
						handleCreateNandImage();
					} else {
						enableButtons();
					}
				}

			}
		});

		createUsbPackageButton = new Button(buttonComp, SWT.NONE);
		createUsbPackageButton.setText(LABEL_CREATE_USB_PACKAGE);
		layoutData = new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_CENTER);
		HiToolUtils.setWidthForOS(layoutData, 120, 160);
		createUsbPackageButton.setLayoutData(layoutData);
		createUsbPackageButton.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(org.eclipse.swt.widgets.Event event) {

				// Runs the burner's pre-check first. Then, if the last row is checked, the burner
				// validates the list with checkLastPartition. The loop only acts on its final
				// iteration, so earlier rows are not tested here.
				if (!checkStatus(((PartitionBurner) getBurner())
						.checkBeforeMakeHiPro())) {
					return;
				}
				final List<PartitionItem> children = getBurner()
						.getPratitionInfo().getChildren();
				int size = children.size();
				PartitionItem partition;
				for (int i = 0; i < size; i++) {
					partition = children.get(i);
					if (i == size - 1&& partition.isChecked()) {
						if (!((PartitionBurner) getBurner())
								.checkLastPartition(children)) {
							return;
						}
					}
				}

				// The dialog chooses between a serial and a usb package. "serial" goes to
				// handleCreateUsbPackage, which has the burner build one binary. "usb" asks for a
				// zip file and builds it in handleCreateHiProUsb. Cancelling, or any other value,
				// does nothing.
				final SelectHiProDialog selectHiProDialog = new SelectHiProDialog(
						Display.getDefault().getActiveShell(), burner, children);
				int selectHiProWayId = selectHiProDialog.open();
				if (selectHiProWayId == Window.OK) {

					String selectHiProWay = selectHiProDialog.getSelectHiProWay();

					if (selectHiProWay.equals("serial")) {
						// Usage is logged with the device name before the package is built.
						HiToolStatistics.INSTANCE.logUsage("HiBurn","Create HiPro-serial Image By Partition", "ChipName: "+ getBurner().getBurnContext().getDeviceSetting().getName());
						HiToolStatistics.INSTANCE.logToolInUse("HiBurn");
						handleCreateUsbPackage();

					} else if (selectHiProWay.equals("usb")) {
						HiToolStatistics.INSTANCE.logUsage("HiBurn","Create HiPro-usb Image By Partition", "ChipName: "+ getBurner().getBurnContext().getDeviceSetting().getName());
						HiToolStatistics.INSTANCE.logToolInUse("HiBurn");
						try {
							FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
							dialog.setOverwrite(true);
							dialog.setFileName("hipro_usb.zip"); //$NON-NLS-1$
							String filePath = dialog.open();

							if (filePath != null) {
								disableUI();
								IFastbootProgressMonitor fastbootMonitor = getProgressMonitor(ToolType.Composite);
								fastbootMonitor.getEvent()
										.setBurner(getBurner());
								// The folder and the bare name are read from the dialog
								// separately, because handleCreateHiProUsb stages files in a
								// subfolder of that folder and writes the zip beside it.
								filePath = dialog.getFilterPath();
								String fileName = dialog.getFileName();
								handleCreateHiProUsb(fastbootMonitor, filePath,
										fileName);
							}
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
					}
					return;
				}
			}
		});


		// Replaces the GridData set at the top with one that fills horizontally and spans four
		// columns.
		buttonComp.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 4, 1));
	}

	/**
	 * Builds the usb package in a background user Job. It stages a HiProTemp folder under
	 * filePath, writes a partition.xml with bare file names, copies each checked row's image into
	 * the folder, zips the folder into filePath/fileName and deletes it. Each exit path sets the
	 * event result and calls monitor.done and fastbootMonitor.finish once; every failure or cancel
	 * returns CANCEL_STATUS. The caller disables the UI before calling this.
	 */
	protected void handleCreateHiProUsb(
			final IFastbootProgressMonitor fastbootMonitor,
			final String filePath, final String fileName)
			throws FileNotFoundException {
		// Tags the shared event as a usb package creation before the job reports on it.
		fastbootMonitor.getEvent().init(EventType.CREATE_USB_PACKAGE);
		Job job = new Job("Create USB package") {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				// The task is sized at 10 units. Progress advances by 1 after the XML is written
				// and by 3 after copying.
				monitor.beginTask("Create USB package", 10); //$NON-NLS-1$
				monitor.subTask("Create TempDirectory"); //$NON-NLS-1$
				String HiProTemp = "HiProTemp";//$NON-NLS-1$
				File tempDirectory = new File(filePath + "/" + HiProTemp); //$NON-NLS-1$
				// An existing HiProTemp folder is passed to ZipUtils.deleteAllFiles before
				// staging; a missing one is created with mkdir.
				if (!tempDirectory.exists()) {
					tempDirectory.mkdir();
				} else {
					ZipUtils.deleteAllFiles(tempDirectory);
				}
				final String tempDirectoryPath = tempDirectory
						.getAbsolutePath();

				// create partition table xml file.
				monitor.subTask("Create HiPro partition table XML"); //$NON-NLS-1$
				// The XML is written first. If that fails, the staging folder is cleared and the
				// job ends without copying anything.
				if (!createPartitionXmlForHiProUsb(tempDirectoryPath)) {
					if (tempDirectory.exists()) {
						ZipUtils.deleteAllFiles(tempDirectory);
					}
					fastbootMonitor.getEvent().setSuccess(false);
					monitor.done();
					fastbootMonitor.finish();
					return Status.CANCEL_STATUS;
				}
				monitor.worked(1);
				// copy image file to composite temp directory
				monitor.subTask("Copy partition file to tempDirectory"); //$NON-NLS-1$
				List<PartitionItem> parts = ((PartitionBurner) getBurner()).getChildren();
				int size = parts.size();
				PartitionItem partition;

				// Cancellation is checked once per row, before its copy, so a cancel takes effect
				// at the next partition boundary.
				for (int i = 0; i < size; i++) {
					partition = parts.get(i);
					if (monitor.isCanceled()) {
						if (tempDirectory.exists()) {
							ZipUtils.deleteAllFiles(tempDirectory);
						}
						fastbootMonitor.getEvent().setSuccess(false);
						fastbootMonitor.getEvent().setMessage(Messages.BurnComposite_Usb_Pack_Canceled);
						monitor.done();
						fastbootMonitor.finish();
						return Status.CANCEL_STATUS;
					}
					if (partition.isChecked()) {
						// A checked row without an image aborts the package. The message uses the
						// 1-based row number, so index 2 is reported as row 3.
						if (partition.getFile() == null) {
							if (tempDirectory.exists()) {
								ZipUtils.deleteAllFiles(tempDirectory);
							}
							fastbootMonitor.getEvent().setSuccess(false);
							fastbootMonitor.getEvent().setMessage(NLS.bind(Messages.AbstractBurner_msg_file_does_not_exist_in_row_, i+1));
							monitor.done();
							fastbootMonitor.finish();
							return Status.CANCEL_STATUS;
						}
						File file = partition.getFile();
						String filePath1 = file.getAbsolutePath();
						// Images are copied flat into the staging folder under their own file
						// names, matching the bare names written into partition.xml. Two rows
						// whose images share a name copy to the same target path.
						String fileNewPath = new StringBuilder(tempDirectory.getAbsolutePath()).append("/").append(file.getName()).toString(); //$NON-NLS-1$
						
						// Backslashes are turned into forward slashes in both paths before the
						// File objects are built.
						filePath1 = filePath1.replace("\\", "/");
						fileNewPath = fileNewPath.replace("\\", "/");
						
						
						File oldFile = new File(filePath1);
						File newFile = new File(fileNewPath);
						boolean copy = FileUtils.copy(monitor, oldFile, newFile);
						// A failed copy is reported with the low disk space message, naming the
						// target file.
						if (!copy) {
							fastbootMonitor.getEvent().setSuccess(false);
							fastbootMonitor.getEvent().setMessage(
									NLS.bind(Messages.ERROR_INFO_DISK_SPACE_LOW,newFile));
							monitor.done();
							fastbootMonitor.finish();
							return Status.CANCEL_STATUS;
						}
					}
				}
				monitor.worked(3);
				// zip the image and delete temporary directory
				monitor.subTask("Is compressed image");//$NON-NLS-1$
				if (filePath != null) {
					File outFile = new File(filePath + "/" + fileName); //$NON-NLS-1$
					OutputStream out = null;
					try {
						out = new FileOutputStream(outFile);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						fastbootMonitor.getEvent().setSuccess(false);
						monitor.done();
						fastbootMonitor.finish();
						return Status.CANCEL_STATUS;
					}
					// The folder is zipped and deleted before the cancel check. A cancel that
					// arrives during zipping therefore deletes the finished zip afterwards rather
					// than stopping the zip.
					ZipUtils.zipFolderToStream(tempDirectoryPath, out);
					ZipUtils.deleteAllFiles(tempDirectory);
					if (monitor.isCanceled()) {
						if (outFile.exists()) {
							FileUtils.deleteFile(outFile);
						}
						fastbootMonitor.getEvent().setSuccess(false);
						fastbootMonitor.getEvent().setMessage(Messages.BurnComposite_Usb_Pack_Canceled);
						monitor.done();
						fastbootMonitor.finish();
						return Status.CANCEL_STATUS;
					}
				}
				fastbootMonitor.getEvent().setSuccess(true);
				monitor.done();
				fastbootMonitor.finish();

				return Status.OK_STATUS;
			}
		};
		job.setUser(true);
		job.schedule();
	}

	/**
	 * Writes the current partition list to partition.xml in the staging folder with
	 * getPartitionXml. It then reparses the file with dom4j and rewrites each Part's SelectFile
	 * attribute to the bare file name, because the images sit beside it in the package. Returns
	 * false on any failure so the job can abort. The file creation and parse error dialogs go
	 * through syncExec because this runs on the job thread.
	 */
	private boolean createPartitionXmlForHiProUsb(String tempDirectoryPath) {
		String partitionFilePath = tempDirectoryPath + "/" //$NON-NLS-1$
				+ "partition.xml"; //$NON-NLS-1$

		Document document = null;
		try {
			partitionFile = new File(partitionFilePath);
			if (partitionFile.exists()) {
				FileUtils.deleteFile(partitionFile);
			}
			// Any existing partition.xml is deleted first, so a fresh file is created for this
			// package.
			boolean isCreate = FileUtils.isCreateNewFile(partitionFile);
			if (!isCreate) {
				final String failedPath = partitionFile.getPath();
				Display.getDefault().syncExec(new Runnable() {
					@Override
					public void run() {
						MessageDialog
								.openError(
										Display.getDefault().getActiveShell(),
										"Error",
										NLS.bind(
												Messages.AddressBurnerWorker_PartFile_Create_Failed,
												failedPath));
					}
				});
				return false;
			}
			if (partitionFile != null && partitionFile.exists()) {

				// getPartitionXml writes each item's toString between Partition_Info tags. The
				// loop below expects those strings to form Part elements that each carry a
				// SelectFile attribute.
				PartitionComposite.getPartitionXml(partitionFile,
						this.getBurner().getPratitionInfo().getChildren());
				SAXReader reader = new SAXReader();
				try {
					// Disallows DOCTYPE declarations on the parser. If the feature cannot be set,
					// the stack trace is printed and parsing continues.
					reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //$NON-NLS-1$
				} catch (SAXException e) {
					e.printStackTrace();
				}

				document = reader.read(partitionFile);

				Element root = document.getRootElement();

				Element part;
				String strSelectFile;

				for (Iterator<?> partIterator = root.elementIterator("Part"); partIterator //$NON-NLS-1$
						.hasNext();) {
					part = (Element) partIterator.next();

					Attribute attribute = part.attribute(SELECT_File);
					strSelectFile = part.attributeValue(SELECT_File);
					// change the selcetFile into only fileName

					int lastIndexOf = strSelectFile.lastIndexOf("\\"); // $NON-NLS-1$ // $NON-NLS-1$
					if (lastIndexOf == -1) {
						lastIndexOf = strSelectFile.lastIndexOf("/"); //$NON-NLS-1$
					}
					String newSelctFile = strSelectFile
							.substring(lastIndexOf + 1);

					attribute.setValue(newSelctFile);
				}

				// Output is pretty-printed through a GB2312 stream writer. The format encoding set
				// next is read by writer.write for the XML declaration, matching what
				// getPartitionXml wrote.
				OutputFormat format = OutputFormat.createPrettyPrint();
				XMLWriter writer = null;
				writer = new XMLWriter(new OutputStreamWriter(
						new FileOutputStream(partitionFilePath), "GB2312"),format); //$NON-NLS-1$
				format.setEncoding("GB2312"); //$NON-NLS-1$
				writer.write(document);
				writer.close();
				return true;

			} else {
				MessageDialog.openError(Display.getDefault().getActiveShell(),
						"Error",
						Messages.UanbleParseXml);
				return false;
			}
		} catch (DocumentException e) {
			e.printStackTrace();
			Display.getDefault().syncExec(new Runnable() {
				@Override
				public void run() {
					MessageDialog.openError(Display.getDefault().getActiveShell(),
							"Error",
							Messages.UanbleParseXml);
				}
			});
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			Display.getDefault().syncExec(new Runnable() {
				@Override
				public void run() {
					MessageDialog.openError(Display.getDefault().getActiveShell(),
							"Error", e.getMessage());
				}
			});
			return false;
		}

	}

	/**
	 * Writes a minimal partition table file: a GB2312 XML declaration, a Partition_Info root, and
	 * each item's toString in list order. I/O errors are printed and not rethrown, and the stream
	 * is closed in finally.
	 */
	public static void getPartitionXml(File tableFile,List<PartitionItem> children) {
		OutputStream out = null;
		try {
			out = new FileOutputStream(tableFile);
			out.write(("<?xml version=\"1.0\" encoding=\"GB2312\" ?>\n").getBytes("GB2312")); //$NON-NLS-1$ //$NON-NLS-2$
			out.write(("<Partition_Info>\n").getBytes("GB2312")); //$NON-NLS-1$ //$NON-NLS-2$

			// foreach the item of partiton
			for (PartitionItem item : children) {
				out.write(item.toString().getBytes("GB2312")); //$NON-NLS-1$
			}

			out.write(("</Partition_Info>\n").getBytes("GB2312")); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	protected String getCreateImageButtonCaption() {
		return Messages.PartitionComposite_ButtonCaption_CreateImage;
	}

	/**
	 * Runs the burner's image pre-check. On success it binds the event to the burner and starts
	 * image creation; otherwise it re-enables the buttons.
	 */
	protected void createImage() {
		IPartitionBurner burner = (IPartitionBurner) this.getBurner();
		if (checkStatus(burner.checkCreateImage())) {
			IFastbootProgressMonitor fastbootMonitor = getProgressMonitor(ToolType.Composite);
			fastbootMonitor.getEvent().setBurner(getBurner());
			burner.createImage(fastbootMonitor);
		} else {
			enableButtons();
		}
	}

	/**
	 * Fills the two combo editors with the device's names for this burner. Each flash item must be
	 * a FlashType name or one of the two display strings, and each file system item a FileSystem
	 * name, because modify turns the chosen item back into an enum with valueOf.
	 */
	protected void initData() {
		IPartitionBurner burner = getBurner();
		IDeviceSetting deviceSetting = burner.getBurnContext()
				.getDeviceSetting();
		IFlashSetting flashSetting = deviceSetting.getFlashSetting();
		String[] flashNames = flashSetting.getFlashNames(burner);
		flashTypeEditor.setItems(flashNames);
		String[] fileSystemNames = deviceSetting.getFileSystemSetting().getFileSystemNames(burner);
		fileSystemEditor.setItems(fileSystemNames);
	}

	protected void handleEnterOnTableFileText() {
		// Returns quietly when the path field has not been built yet or is already disposed.
		if (tableFileText == null || tableFileText.isDisposed()) {
			return;
		}
		String text = tableFileText.getText().trim();
		File file = new File(text);
		if (!file.exists()) {
			handleBrowseFile();
		} else {
			loadPartitionFile(file,useXMLPathAsParentButton.getSelection());
		}

	}

	/**
	 * Custom paint for selected rows. It clears the hot flag, draws a red outline across the full
	 * client width, and clears the selected flag so the native selection highlight is not drawn.
	 * Unselected rows return right after the hot flag is cleared. The red Color is created and
	 * disposed on every paint.
	 */
	protected void handlePaintTableItem(Event event) {
		event.detail &= ~SWT.HOT;
		if ((event.detail & SWT.SELECTED) == 0) {
			return;
		}

		Table table = (Table) event.widget;
		int clientWidth = table.getClientArea().width;

		GC gc = event.gc;
		Color oldForeground = gc.getForeground();
		Color oldBackground = gc.getBackground();
		Color foreground = new Color(null, new RGB(255, 0, 0));
		gc.setForeground(foreground);
		gc.drawRectangle(0, event.y, clientWidth, event.height - 2);
		foreground.dispose();
		gc.setForeground(oldForeground);
		gc.setBackground(oldBackground);
		event.detail &= ~SWT.SELECTED;
	}

	/**
	 * Opens an XML chooser seeded with the current text. The chosen path is shown even if the file
	 * does not exist, but it is only loaded when it does. promptToSave(false) runs even when the
	 * dialog was cancelled.
	 */
	protected void handleBrowseFile() {
		FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
		dialog.setFilterExtensions(new String[] { "*.xml" }); //$NON-NLS-1$
		String text = tableFileText.getText();
		if (!text.equals("")) { //$NON-NLS-1$
			dialog.setFileName(text);
		}
		String filePath = dialog.open();
		if (filePath != null) {
			tableFileText.setText(filePath);
			File tableFile = new File(filePath);
			if (tableFile.exists()) {
				loadPartitionFile(tableFile,useXMLPathAsParentButton.getSelection());
			}
		}
		promptToSave(false);
	}

	/**
	 * Parses a table with PartitionItem.load and validates it, showing a warning instead of
	 * loading when any check fails. Only after validation does it update the programmer file and,
	 * after a confirm when the table differs, replace the shared children list. isDirty is cleared
	 * at the end, even when loading was rejected or the overwrite was declined.
	 */
	protected void loadPartitionFile(File tableFile,boolean xmlPathDefault) {
		try {
			PartitionInfo info = PartitionItem.load(tableFile,xmlPathDefault);
			List<PartitionItem> load = info.getChildren();
			if (load.isEmpty()) {
				// An empty table is routed into the generic invalid file warning by throwing
				// DocumentException.
				throw new org.dom4j.DocumentException();
			}
			PartitionItem partitionItem = load.get(0);
			// Hi3500C does not require the first partition to be fastboot
			String chipName = ((UnknownDevice) this.getBurner().getBurnContext().getDeviceSetting()).getName();
			// The first row must be named exactly fastboot (case-sensitive here) unless the chip
			// name is the exempt one or the burner is a merge burner.
			if( (chipName==null || !chipName.equalsIgnoreCase("Hi3500C"))  //$NON-NLS-1$
					&& !(burner instanceof IMergeBurner)
					&& !(FASTBOOT.equals(partitionItem.getName())) ) {
				throw new org.dom4j.DocumentException();
			}
			IPartitionBurner burner = getBurner();

			IDeviceSetting deviceSetting = burner.getBurnContext().getDeviceSetting();
			IFlashSetting flashSetting = deviceSetting.getFlashSetting();
			IFileSystemSetting fileSystemSetting = deviceSetting.getFileSystemSetting();
			List<FileSystem> fileSystems = Arrays.asList(fileSystemSetting.getFileSystems(burner));
			List<FlashType> flashes = Arrays.asList(flashSetting.getFlashTypes(burner));
			// For eMMC burners only the exact value -1 is tested, and it is accepted only on the
			// last row. Other burners reject any negative length except on the last row. Example:
			// three rows with lengths 1M, -1 and 2M are rejected at row 2. Every row's flash type
			// and file system must also be among those the device offers for this burner.
			if(burner instanceof IEmmcBurner ){
				for (int i = 0; i < load.size(); i++) {
					PartitionItem part = load.get(i);
					if (part.getLength() == -1 && i != load.size() - 1 && (i != load.size()-1)
							) {
						throw new InvalidElementException(NLS.bind(Messages.PartitionComposite_PartitionInvalidLength_For_PARTITION, new String[]{part.getName()}));
					}
					if (!flashes.contains(part.getFlashType())) {
						throw new InvalidElementException(NLS.bind(Messages.PartitionComposite_FlashTypeUnsupported, new String[]{part.getName()}));
					}

					if (!fileSystems.contains(part.getFileSystem())) {
						throw new InvalidFileSystemException(NLS.bind(Messages.PartitionComposite_FileSystemUnsupported, new String[]{part.getName()}));
					}
				}
			}else{
				for (int i = 0; i < load.size(); i++) {
					PartitionItem part = load.get(i);
					if (part.getLength() < 0 && i != load.size() - 1 ) {
						throw new InvalidElementException(NLS.bind(Messages.PartitionComposite_PartitionInvalidLength_For_PARTITION, new String[]{part.getName()}));
					}

					if (!flashes.contains(part.getFlashType())) {
						throw new InvalidElementException(NLS.bind(Messages.PartitionComposite_FlashTypeUnsupported, new String[]{part.getName()}));
					}

					if (!fileSystems.contains(part.getFileSystem())) {
						throw new InvalidFileSystemException(NLS.bind(Messages.PartitionComposite_FileSystemUnsupported, new String[]{part.getName()}));
					}
				}
				
			}

			PartitionInfo partitionInfo = getBurner().getPratitionInfo();
			File programmerFile = info.getProgrammerFile();
			// The programmer file is only synced when the programmer row exists. setText also
			// fires the modify listener: with no programmer file, the listener first stores new
			// File("") in the partition info, and the next line then replaces it with null.
			if (programmerFileText != null) {
				if (programmerFile != null) {
					programmerFileText.setText(programmerFile.getPath());
					this.getBurner().getPratitionInfo().setProgrammerFile(programmerFile);
				} else {
					programmerFileText.setText("");
					this.getBurner().getPratitionInfo().setProgrammerFile(null);
				}
			}
			
			List<PartitionItem> children = partitionInfo.getChildren();
			boolean overwrite = true;
			// The overwrite prompt appears only when the current table has more than one row and
			// differs from the loaded one. A table of zero or one row is replaced without asking.
			if (children.size() > 1) {
				if (!isSamePartitionItems(load, children)) {
					overwrite = MessageDialog
							.openConfirm(Display.getDefault().getActiveShell(),
									Messages.FASTBOOT_CONFIRM_Title,
									
											Messages.PartitionComposite_msg_Make_sure_to_overwrite_partitions);
				}
			}
			if (overwrite) {
				// The list is cleared and refilled in place rather than replaced, because the
				// content provider and every address helper read the burner's own children list.
				children.clear();
				children.addAll(load);
				this.getBurner().setTableFile(tableFile);
				itemViewer.refresh();
				updateSelection();
			}
		} catch (DocumentException e) {
			MessageDialog
					.openWarning(
							Display.getDefault().getActiveShell(),
							Messages.FASTBOOT_WARNING_Title,
							Messages.PartitionComposite_msg_invalid_partition_file_please_check_the_file);
		} catch (InvalidFileSystemException e) {
			MessageDialog.openWarning(Display.getDefault().getActiveShell(),
					Messages.FASTBOOT_WARNING_Title,
					e.getMessage());
		} catch (InvalidElementException e) {
			MessageDialog.openWarning(Display.getDefault().getActiveShell(),
					Messages.FASTBOOT_WARNING_Title,
					e.getMessage());
		}
		isDirty = false;
	}

	/**
	 * Copies each row's model checked flag onto its table item. The viewer keeps check state on
	 * the table items, so this is needed after refreshes and bulk changes.
	 */
	protected void updateSelection() {
		for (TableItem tableItem : itemViewer.getTable().getItems()) {
			PartitionItem data = (PartitionItem) tableItem.getData();
			tableItem.setChecked(data.isChecked());
		}
	}

	/**
	 * Builds the table in a bordered composite with a TableColumnLayout. It adds the six fixed
	 * columns, then a jump column only for partition or common burners that are neither eMMC nor
	 * merge burners, then the add column. The jump and delete buttons are TableEditors that are
	 * rebuilt for the selected row on every selection change.
	 */
	protected Control createItemTable(Composite parent) {
		final Composite control = new Composite(parent, SWT.BORDER);

		TableColumnLayout tcl = new TableColumnLayout();
		control.setLayout(tcl);
		viewer = CheckboxTableViewer.newCheckList(control, SWT.FULL_SELECTION
				| SWT.V_SCROLL | SWT.RADIO);
		viewer.setContentProvider(createContentProvider());
		viewer.setLabelProvider(createLabelProvider());
		final Table table = viewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		// Every row paint goes through handlePaintTableItem to draw the red selection outline.
		table.addListener(SWT.PaintItem, new Listener() {

			@Override
			public void handleEvent(Event event) {
				PartitionComposite.this.handlePaintTableItem(event);
			}

		});

		TableColumn column = new TableColumn(table, SWT.CENTER, COL_SEL);
		column.setImage(Activator.getImage("icons/check.bmp")); //$NON-NLS-1$
		column.setResizable(false);
		column.setMoveable(true);
		column.setAlignment(SWT.CENTER);
		tcl.setColumnData(column, new ColumnPixelData(35, false));
		// Clicking the check column header toggles all rows. isAllChecked reads the viewer's check
		// state, which only changes in updateSelection after the loop, so every row gets the same
		// value: all cleared if all were checked, otherwise all checked. isDirty is not set here.
		column.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				List<PartitionItem> children = getBurner().getPratitionInfo()
						.getChildren();
				for (PartitionItem partitionItem : children) {
					partitionItem.setChecked(!isAllChecked());
				}
				updateSelection();
				
			}
		});

		viewer.addCheckStateListener(new ICheckStateListener() {
			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {
				// Ticking a row updates the model item and marks the table dirty, so promptToSave
				// records it.
				PartitionItem item = (PartitionItem) event.getElement();
				item.setChecked(event.getChecked());
				isDirty = true;
				promptToSave(false);
			}
		});

		// Minimum pixel width shared by the weighted columns. Of 14 weight units, the file column
		// takes 8, the name column 2 and the other four columns 1 each.
		final int minWeidth = 35;
		column = new TableColumn(table, SWT.CENTER, COL_NAME);
		column.setResizable(true);
		column.setMoveable(true);
		column.setText(COLUMNS[COL_NAME]);
		column.setAlignment(SWT.CENTER);
		tcl.setColumnData(column,
				new ColumnWeightData(2, minWeidth, false));

		column = new TableColumn(table, SWT.LEFT, COL_SELECT_FILE);
		column.setResizable(true);
		column.setMoveable(true);
		column.setText(COLUMNS[COL_SELECT_FILE]);
		column.setAlignment(SWT.RIGHT);
		tcl.setColumnData(column, new ColumnWeightData(8, minWeidth, false));

		column = new TableColumn(table, SWT.CENTER, COL_FLASH_TYPE);
		column.setResizable(true);
		column.setMoveable(true);
		column.setText(COLUMNS[COL_FLASH_TYPE]);
		column.setAlignment(SWT.CENTER);
		tcl.setColumnData(column, new ColumnWeightData(1, minWeidth, false));

		column = new TableColumn(table, SWT.CENTER, COL_FILE_SYSTEM);
		column.setResizable(true);
		column.setMoveable(true);
		column.setText(COLUMNS[COL_FILE_SYSTEM]);
		column.setAlignment(SWT.CENTER);
		tcl.setColumnData(column, new ColumnWeightData(1, minWeidth, false));

		column = new TableColumn(table, SWT.CENTER, COL_START);
		column.setResizable(true);
		column.setMoveable(true);
		column.setText(COLUMNS[COL_START]);
		column.setAlignment(SWT.CENTER);
		tcl.setColumnData(column, new ColumnWeightData(1, minWeidth, false));

		column = new TableColumn(table, SWT.CENTER, COL_LENGTH);
		column.setResizable(true);
		column.setMoveable(true);
		column.setText(COLUMNS[COL_LENGTH]);
		column.setAlignment(SWT.CENTER);
		tcl.setColumnData(column, new ColumnWeightData(1, minWeidth, false));

		// add ,delete partition (excepet eMMC)
		TableEditor addEditor = null;
		TableColumn jumpCol = null;
		String chipName = ((UnknownDevice) burner.getBurnContext()
				.getDeviceSetting()).getName();

		// The jump column exists only for PartitionBurner or CommonBurner instances that are
		// neither EmmcBurner nor MergeBurner.
		boolean needJumpFunction = (burner instanceof PartitionBurner ||burner instanceof CommonBurner)
				&& !(this.burner instanceof EmmcBurner) && !(burner instanceof MergeBurner);
		if (needJumpFunction) {
			jumpCol = new TableColumn(table, SWT.CENTER, COL_JUMP);
			jumpCol.setAlignment(SWT.CENTER);
			jumpCol.setMoveable(true);
			jumpCol.setResizable(false);
			jumpCol.setText(COLUMNS[COL_JUMP]);
			tcl.setColumnData(jumpCol, new ColumnPixelData(50, false));

			TableViewerColumn JumpColumn = new TableViewerColumn(viewer,
					jumpCol);
			// Empty label provider: the column shows no text, only the button editor placed on the
			// selected row.
			JumpColumn.setLabelProvider(new CellLabelProvider() {
				@Override
				public void update(ViewerCell cell) {
				}
			});

			// Raises the row height to 25 pixels so the editor buttons fit. setTableItemHeight
			// does this through reflection.
			this.setTableItemHeight(table, 25);
			final TableEditor jumpEditor = new TableEditor(table);
			jumpEditor.horizontalAlignment = SWT.LEFT;
			jumpEditor.grabHorizontal = true;
			jumpEditor.minimumWidth = 50;

			// On each selection change the previous jump button is disposed and a new one is
			// attached to the first selected row, so at most one jump button exists.
			viewer.addSelectionChangedListener(new ISelectionChangedListener() {
				@Override
				public void selectionChanged(SelectionChangedEvent event) {
					Control oldEditor = jumpEditor.getEditor();
					if (oldEditor != null) {
						oldEditor.dispose();
					}

					TableItem[] selection = viewer.getTable().getSelection();
					if (selection.length == 0) {
						return;
					}
					final TableItem item = selection[0];
					if (item == null) {
						return;
					}

					Button jumpBtn = new Button(table, SWT.NONE);
					jumpBtn.setImage(Activator
							.getImage("icons/bootargs_export.png"));
					jumpBtn.addSelectionListener(new SelectionListener() {
						@Override
						public void widgetSelected(SelectionEvent e) {
							// Pressing jump packs the selected row, plus the programmer file if
							// one is typed, into a new PartitionInfo. It stores that as data on
							// the first tab, selects the second tab, and fires a Selection event
							// carrying the same data on the tab folder. This assumes the folder
							// has at least two tabs and that setTabItem was called.
							PartitionInfo data = new PartitionInfo();
							IStructuredSelection selection = (IStructuredSelection) itemViewer
									.getSelection();
							if (selection.isEmpty()) {
								return;
							}
							PartitionItem itme = (PartitionItem) selection
									.getFirstElement();
							if (programmerFileText != null && programmerFileText.getText() != null && !programmerFileText.getText().isEmpty()) {
								data.setProgrammerFile(new File(programmerFileText.getText().trim()));
								
							}
							data.getChildren().add(itme);
							TabItem[] items = tabItem.getParent().getItems();
							if (items[0].getText().equals(
									Messages.FastbootView_TabAddress)) {
							}
							items[0].setData(data);
							items[0].getParent().setSelection(items[1]);

							Event event2 = new Event();
							event2.data = data;
							tabItem.getParent().notifyListeners(SWT.Selection,
									event2);
							itemViewer.refresh(true);
						}

						@Override
						public void widgetDefaultSelected(SelectionEvent e) {
						}
					});
					jumpEditor.setEditor(jumpBtn, item, COL_JUMP);
				}

			});
		}

		// Without the jump column the add column takes index COL_JUMP, so column indices stay
		// contiguous. The delete button placement below follows that shift.
		TableColumn addCol = null;

		if (jumpCol == null) {
			addCol = new TableColumn(table, SWT.CENTER, COL_JUMP);
		} else {
			addCol = new TableColumn(table, SWT.CENTER, COL_ADD);
		}

		addCol.setAlignment(SWT.CENTER);
		addCol.setMoveable(true);
		addCol.setResizable(false);
		addCol.setImage(Activator.getImage("icons/add.jpg"));
		tcl.setColumnData(addCol, new ColumnPixelData(50, false));

		// Clicking the add column header inserts a partition after the selected row, or after the
		// first row when nothing is selected. It then lays out the composite again.
		addCol.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				handleAddNewPartition();
				promptToSave(false);
				control.layout();
			}
		});

		TableViewerColumn addColumn = new TableViewerColumn(viewer, addCol);
		addColumn.setLabelProvider(new CellLabelProvider() {
			@Override
			public void update(ViewerCell cell) {
			}
		});

		setTableItemHeight(table, 25);
		addEditor = new TableEditor(table);
		addEditor.horizontalAlignment = SWT.LEFT;
		addEditor.grabHorizontal = true;
		addEditor.minimumWidth = 50;

		final TableEditor finalAddEditor = addEditor;
		// Uses the same rebuild-on-selection pattern for the delete button. A row named fastboot
		// gets no button unless the burner is a merge burner. eMMC and merge burners have no jump
		// column, so their button goes into COL_JUMP; all others use COL_ADD.
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				Control oldEditor = finalAddEditor.getEditor();
				if (oldEditor != null) {
					oldEditor.dispose();
				}
				TableItem[] selection = viewer.getTable().getSelection();
				if (selection.length == 0) {
					return;
				}
				final TableItem item = selection[0];
				if (item == null) {
					return;
				}

				PartitionItem data = (PartitionItem) item.getData();
				if (!(burner instanceof IMergeBurner)
						&& FASTBOOT.equalsIgnoreCase(data.getName())) {
					return;
				}
				Button newEditor = new Button(table, SWT.NONE);
				newEditor.setImage(Activator.getImage("icons/delrow.ico")); //$NON-NLS-1$
				newEditor.addSelectionListener(new SelectionListener() {
					@Override
					public void widgetSelected(SelectionEvent e) {

						// The fastboot guard is repeated at click time. The row to remove is then
						// re-read from the viewer selection, so the removed row is whatever is
						// selected when the button is pressed. promptToSave is not called here.
						PartitionItem data = (PartitionItem) item.getData();
						if (FASTBOOT.equalsIgnoreCase(data.getName())
								&& !(burner instanceof IMergeBurner)) {
							return;
						}

						IStructuredSelection selection = (IStructuredSelection) itemViewer.getSelection();
						if (selection.isEmpty()) {return;}
						data = (PartitionItem) selection.getFirstElement();
						if (FASTBOOT.equalsIgnoreCase(data.getName())
								&& !(burner instanceof IMergeBurner)) {
							return;
						}
						getBurner().remove(data);
						itemViewer.refresh(true);
						isDirty = true;

					}

					@Override
					public void widgetDefaultSelected(SelectionEvent e) {
					}
				});

				// Hi3500C partitions cannot be deleted
				if (chipName == null || !chipName.equals("Hi3500C")) {
					if (burner instanceof EmmcBurner
							|| burner instanceof MergeBurner) {
						finalAddEditor.setEditor(newEditor, item, COL_JUMP);
					} else {
						finalAddEditor.setEditor(newEditor, item, COL_ADD);
					}
				}

			}

		});
		// On resize, labelWidth is recomputed in an asyncExec that runs after the synchronous
		// layout below has applied the new column widths. The viewer is then refreshed so paths
		// are trimmed again; any exception there is printed and ignored.
		table.addListener(SWT.Resize, new Listener() {
			
			@Override
			public void handleEvent(Event event) {
				final ScrollBar verticalBar = table.getVerticalBar();
				Display.getDefault().asyncExec(new Runnable() {
					
					@Override
					public void run() {
						try {
							// File column width minus 10 pixels; a 310-pixel column gives
							// labelWidth 300.
							labelWidth = table.getColumn(COL_SELECT_FILE).getWidth() - 10;
							viewer.refresh();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				
				if (verticalBar != null) {
					PartitionComposite.this.setvBarVisibility(PartitionComposite.this.vBarVisibility);
				}
				control.layout();
			}
		});
		final ScrollBar verticalBar = table.getVerticalBar();
		if (verticalBar != null) {
			this.setvBarVisibility(vBarVisibility);
		}
		
		// The column properties are the header strings, so the cell modifier identifies a column
		// by comparing its property with COLUMNS entries.
		viewer.setColumnProperties(COLUMNS);
		// Connects the cell editors to PartitionItem fields. getValue returns text for text
		// editors and an index for combo editors. modify converts the value back, validates it,
		// re-chains start addresses, and sets isDirty only when a value really changes.
		viewer.setCellModifier(new ICellModifier() {
			@Override
			public boolean canModify(Object element, String property) {
				PartitionItem value = null;

				if (element instanceof PartitionItem) {
					value = (PartitionItem) element;
				} else if (element instanceof TableItem) {
					value = (PartitionItem) ((TableItem) element).getData();
				}

				String chipName = ((UnknownDevice) burner.getBurnContext()
						.getDeviceSetting()).getName();
				if (chipName != null && chipName.equals("Hi3500C")
						|| PartitionComposite.this.getBurner() instanceof IMergeBurner) {
					return true;
				} else {
					if (COLUMNS[COL_NAME].equals(property)
							&& FASTBOOT.equals(value.getName())) {
						return false;
					}
				}

				return true;
			}

			@Override
			public Object getValue(Object element, String property) {
				PartitionItem value = null;

				if (element instanceof PartitionItem) {
					value = (PartitionItem) element;
				} else if (element instanceof TableItem) {
					value = (PartitionItem) ((TableItem) element).getData();
				}
				if (property.equals(COLUMNS[COL_NAME])) {
					String name = value.getName();
					return name == null ? "" : name; //$NON-NLS-1$
				} else if (property.equals(COLUMNS[COL_SELECT_FILE])) {
					File file = value.getFile();
					return file != null ? file.getAbsolutePath() : ""; //$NON-NLS-1$
				} else if (property.equals(COLUMNS[COL_FLASH_TYPE])) {
					FlashType flashType = value.getFlashType();
					
					String[] items = flashTypeEditor.getItems();
					for (int i = 0; i < items.length; i++) {
						String name = items[i];
						if (name.equals("spi nand/nand")) {
							name = FlashType.nand.name();
						} else if (name.equals("spi nor")) {
							name = FlashType.spi.name();
						}
						if (name.equals(flashType.name())) {
							return i;
						}
					}
					return 0;
				} else if (property.equals(COLUMNS[COL_FILE_SYSTEM])) {
					// File system items are compared with the enum name as is, so a combo item is
					// preselected only if it reads exactly like the FileSystem constant; otherwise
					// index 0.
					String[] items = fileSystemEditor.getItems();
					for (int i = 0; i < items.length; i++) {
						if (items[i].equals(value.getFileSystem().name())) {
							return i;
						}
					}
					return 0;
				} else if (property.equals(COLUMNS[COL_START])) {
					return WorkerUtility.ReceiveHelper.convertUnit(value
							.getStart());
				} else if (property.equals(COLUMNS[COL_LENGTH])) {
					long length = value.getLength();
					if (length == -1) {
						return "-"; //$NON-NLS-1$
					}
					return WorkerUtility.ReceiveHelper.convertUnit(length);
				}
				// Columns without an editor fall through and return the item itself.
				return value;
			}

			@Override
			public void modify(Object element, String property, Object value) {

				PartitionItem item = null;
				if (element instanceof PartitionItem) {
					item = (PartitionItem) element;
				} else if (element instanceof TableItem) {
					item = (PartitionItem) ((TableItem) element).getData();
				}

				if (property.equals(COLUMNS[COL_NAME])) {
					if (item.getName() == null
							|| !item.getName().equals(value)) {
						item.setName((String) value);
						isDirty = true;
					}
				} else if (property.equals(COLUMNS[COL_SELECT_FILE])) {
					// An empty path clears the file. The same path, ignoring case, keeps the file
					// but still re-derives the file system from the extension. Any other path
					// stores a new File and re-derives. updateFileSystem also sets isDirty
					// whenever the extension matches an offered file system.
					String valueStr = (String) value;
					if (valueStr == null || valueStr.isEmpty()) {
						if (item.getFile() != null) {
							isDirty = true;
							item.setFile(null);
						}
					} else {
						if (item.getFile() != null
								&& item.getFile().getAbsolutePath()
										.equalsIgnoreCase(valueStr)) {
							File file = item.getFile();
							updateFileSystem(item, file);
						} else {
							File file = new File(valueStr);
							item.setFile(file);

							updateFileSystem(item, file);
							isDirty = true;
						}

					}
				} else if (property.equals(COLUMNS[COL_FLASH_TYPE])) {
					// An index of -1, meaning nothing was chosen in the combo, is treated as the
					// first item. After a real change, updateFlashTypeAddress moves the row to the
					// end of its new flash type's chain and closes up the old type's chain.
					Integer index = (Integer) value;
					if (index == -1) {
						index = 0;
					}
					String string = flashTypeEditor.getItems()[index];
					if (string.equals("spi nand/nand")) {
						string = FlashType.nand.name();
					} else if (string.equals("spi nor")) {
						string = FlashType.spi.name();
					}
					FlashType oldValue = item.getFlashType();
					if (oldValue != FlashType.valueOf(string)) {
						item.setFlashType(FlashType.valueOf(string));

						updateFlashTypeAddress(item, oldValue);
						PartitionComposite.this.isDirty = true;
					}
				} else if (property.equals(COLUMNS[COL_FILE_SYSTEM])) {
					Integer index = (Integer) value;
					if (index == -1) {
						index = 0;
					}
					// Same -1 handling. FileSystem.valueOf throws if the combo text is not a
					// constant name.
					String string = fileSystemEditor.getItems()[index];
					FileSystem oldValue = item.getFileSystem();
					FileSystem valueOf = FileSystem.valueOf(string);
					if (oldValue != valueOf) {
						item.setFileSystem(valueOf);
						isDirty = true;
					}
				} else if (property.equals(COLUMNS[COL_START])) {
					// Start addresses must be multiples of 512, and empty text means 0. A value
					// converting to 1048576 (2048 × 512) passes; 1000 is rejected with a warning.
					// A rejected value is not stored, but addresses are still re-chained from the
					// unchanged item. A valid change is stored, and later rows of the same flash
					// type are moved to follow it.
					String valueStr = (String) value;
					long convertToNumber;
					if (valueStr.equals("")) { //$NON-NLS-1$
						convertToNumber = 0;
					} else {
						convertToNumber = WorkerUtility.ReceiveHelper
								.convertToNumber(valueStr);
						if ((convertToNumber % 512) != 0) {
							MessageDialog
									.openWarning(
											getShell(),
											Messages.FASTBOOT_WARNING_Title,
											Messages.PartitionComposite_InvalidUnit);
							updateAddresses(item);
							return;
						}
					}
					if (convertToNumber != item.getStart()) {
						item.setStart(convertToNumber);
						updateAddresses(item);
						isDirty = true;
					}
				} else if (property.equals(COLUMNS[COL_LENGTH])) {
					long convertToNumber;
					String valueStr = (String) value;
					// Empty text stores nothing.
					if (valueStr.equals("")) { //$NON-NLS-1$
						convertToNumber = 0;
					} else {
						
						List<PartitionItem> children = getBurner().getPratitionInfo().getChildren();
						// "-" is accepted only for the last row of an eMMC or partition burner and
						// stores -1. Any other text must convert to a multiple of 512, for example
						// 2097152 for 2 MiB. Otherwise a warning is shown and the old length is
						// kept.
						if (valueStr.equals("-") && (getBurner() instanceof EmmcBurner
								|| getBurner() instanceof PartitionBurner) && children.size()>0&&children.get(children.size()-1)==item) { //$NON-NLS-1$
							convertToNumber = -1;
							isDirty = false;
							if (item.getLength() != convertToNumber) {
								item.setLength(convertToNumber);
								itemViewer.refresh(item);
								updateAddresses(item);
							}
						}else {
							convertToNumber = WorkerUtility.ReceiveHelper.convertToNumber(valueStr);
							if ((convertToNumber % 512) != 0) {
								MessageDialog.openWarning(
												getShell(),
												Messages.FASTBOOT_WARNING_Title,
												Messages.PartitionComposite_msg_partition_length_should_be_with_unit_KorM_or_1024_times);
								
							} else {

								if (item.getLength() != convertToNumber) {
									item.setLength(convertToNumber);
									isDirty = true;
									updateAddresses(item);
								}
							}
						}
					}
				}
				// Every edit ends with a full refresh and promptToSave, which records the table in
				// the burn state when it is dirty.
				viewer.refresh();
				promptToSave(false);
				
			}

			// Sets the file system from the image extension, but only when the combo offers the
			// matching entry. .ext3 and .ext4 need "ext3/4" and set ext3; .yaffs and .yaffs2 need
			// "yaffs"; .ubi needs "ubifs"; .squashfs needs "squashfs". Matching ignores case, so
			// rootfs.EXT4 also selects ext3. Other extensions leave the file system unchanged.
			private void updateFileSystem(PartitionItem item, File file) {
				String fileName = file.getName();
				if (fileName.toLowerCase().endsWith(".ext3") //$NON-NLS-1$
						|| fileName.toLowerCase().endsWith(".ext4")) {//$NON-NLS-1$
					String[] systemItems = fileSystemEditor
							.getItems();
					for (int systemIndex = 0; systemIndex < systemItems.length; systemIndex++) {
						String systemItem = systemItems[systemIndex];
						if (systemItem.equalsIgnoreCase("ext3/4")) { //$NON-NLS-1$
							item
									.setFileSystem(FileSystem.ext3);
							isDirty = true;
							break;
						}
					}
				}
				if (fileName.toLowerCase().endsWith(".yaffs") //$NON-NLS-1$
						|| fileName.toLowerCase().endsWith(".yaffs2")) { //$NON-NLS-1$
					String[] systemItems = fileSystemEditor
							.getItems();
					for (int systemIndex = 0; systemIndex < systemItems.length; systemIndex++) {
						String systemItem = systemItems[systemIndex];
						if (systemItem.equalsIgnoreCase("yaffs")) { //$NON-NLS-1$
							item
									.setFileSystem(FileSystem.yaffs);
							isDirty = true;
							break;
						}
					}
				}
				if (fileName.toLowerCase().endsWith(".ubi")) { //$NON-NLS-1$
					String[] systemItems = fileSystemEditor
							.getItems();
					for (int systemIndex = 0; systemIndex < systemItems.length; systemIndex++) {
						String systemItem = systemItems[systemIndex];
						if (systemItem.equalsIgnoreCase("ubifs")) { //$NON-NLS-1$
							item
									.setFileSystem(FileSystem.ubiFs);
							isDirty = true;
							break;
						}
					}
				}
				if (fileName.toLowerCase().endsWith(".squashfs")) { //$NON-NLS-1$
					String[] systemItems = fileSystemEditor
							.getItems();
					for (int systemIndex = 0; systemIndex < systemItems.length; systemIndex++) {
						String systemItem = systemItems[systemIndex];
						if (systemItem.equalsIgnoreCase("squashfs")) { //$NON-NLS-1$
							item
									.setFileSystem(FileSystem.squashFs);
							isDirty = true;
							break;
						}
					}
				}
			}

		});

		
		// flashTypeEditor and fileSystemEditor must exist before initData runs, which
		// createContents calls only after this method returns.
		TextCellEditor nameEditor = new TextCellEditor(table);
		flashTypeEditor = new ComboBoxCellEditor(table,
				FlashType.getItems(getBurner()), SWT.CENTER | SWT.READ_ONLY);
		fileSystemEditor = new ComboBoxCellEditor(table,
				FileSystem.getItems(getBurner()), SWT.CENTER | SWT.READ_ONLY);
		TextCellEditor startEditor = new TextCellEditor(table);
		TextCellEditor lengthEditor = new TextCellEditor(table);
		// Opens a file chooser; merge burners only see *.img files. The current path is offered as
		// the starting name only if it is an existing file and the burn context is not in BVT
		// mode. Returning null on cancel leaves the cell unchanged.
		DialogCellEditor fileEditor = new DialogCellEditor(table) {
			@Override
			protected Object openDialogBox(Control cellEditorWindow) {
				FileDialog dialog = new FileDialog(getShell());
				if (getBurner() instanceof MergeBurner) {
					dialog.setFilterExtensions(new String[] {"*.img" });//$NON-NLS-1$
					dialog.setFilterNames(new String[] { "(*.img)" });//$NON-NLS-1$
				}
				String string = (String) this.doGetValue();
				if (string != null && !string.isEmpty()) {
					File f = new File(string);
					if (f.exists()&& f.isFile()&& (!getBurner().getBurnContext().isBVTMode())) {
						dialog.setFileName(string);
					}
				}
				String selectedPath = dialog.open();
				return selectedPath;

			}
		};
		// Editors are indexed by column. The selection, jump and add columns get null, so clicking
		// them never opens an editor.
		viewer.setCellEditors(new CellEditor[] { null, nameEditor, fileEditor,
				flashTypeEditor, fileSystemEditor, startEditor, lengthEditor, null });
		control.setData(viewer);
		return control;
	}

	protected FastbootEvent getEvent(){
		return null;
	}
	protected long getChipSize(){
		return 0;
	}
	/**
	 * Inserts a new partition right after the selected row, after the first row when nothing is
	 * selected, or as the only row of an empty table. Its flash type comes from the selected row,
	 * else the last row, else the device's first flash type. Its file system is always the
	 * device's first.
	 */
	protected void handleAddNewPartition() {
		StructuredSelection selection = (StructuredSelection) itemViewer.getSelection();
		FlashType flashType = null;
		PartitionItem lastPartition;
		int index = 0;
		List<PartitionItem> children = getBurner().getPratitionInfo().getChildren();
		if (!selection.isEmpty()) {
			PartitionItem firstElement = (PartitionItem) selection.getFirstElement();
			flashType = firstElement.getFlashType();
			index = children.indexOf(firstElement);
		} else if (children.size() > 0) {
			PartitionItem partitionItem = children.get(children.size() - 1);
			flashType = partitionItem.getFlashType();
		}

		IDeviceSetting deviceSetting = getBurner().getBurnContext().getDeviceSetting();
		IFlashSetting flashSetting = deviceSetting.getFlashSetting();
		if (flashType == null) {
			flashType = flashSetting.getFlashTypes(getBurner())[0];
		}
		PartitionItem newItem = new PartitionItem();

		IFileSystemSetting fileSystemSetting = deviceSetting
				.getFileSystemSetting();
		FileSystem[] fileSystems = fileSystemSetting.getFileSystems(getBurner());
		newItem.setFileSystem(fileSystems[0]);
		newItem.setFlashType(flashType);
		if (children.size() == 0) {
			newItem.setStart(0);
			children.add(0, newItem);
		} else {
			lastPartition = children.get(index);
			// The new row starts where the previous row ends, with a negative length counted as 0.
			// After a row at 0 with length 0x100000, the new row starts at 0x100000.
			// updateAddressesForAddNew then shifts later rows of the same flash type.
			newItem.setStart(lastPartition.getStart()+ (lastPartition.getLength()<0?0: lastPartition.getLength()));
			index++;
			children.add(index, newItem);
		}
		updateAddressesForAddNew(newItem,index);
		isDirty = true;
		promptToSave(false);

		itemViewer.refresh();
		itemViewer.setSelection(new StructuredSelection(newItem), true);
	}

	protected IBaseLabelProvider createLabelProvider() {
		return new ViewerLabelProvider();
	}

	protected IContentProvider createContentProvider() {
		return new ViewerContentProvider();
	}

	@Override
	protected Layout createLayout() {
		return new GridLayout(4, false);
	}

	/**
	 * True when the viewer's checked count equals the row count, so an empty table counts as all
	 * checked.
	 */
	protected boolean isAllChecked() {
		Object[] checkedElements = itemViewer.getCheckedElements();
		if (checkedElements.length == getBurner().getPratitionInfo()
				.getChildren().size()) {
			return true;
		}
		return false;
	}

	/**
	 * Asks for a target XML file. While the chosen file exists, the user is asked whether to
	 * overwrite it; No reopens the file chooser, and a cancelled chooser returns null and ends the
	 * method. The file is created if needed, written with PartitionItem.save, shown in the path
	 * field and stored on the burner, and then isDirty is cleared.
	 */
	protected void savePartitionTable() {
		File out = getPartitionFilePath(getBurner().getPartitionFile());
		if (out == null) {
			return;
		}
		// button index returned by the dialog: 0 = Yes, 1 = No
		int open = 1;
		while (out != null && out.exists() && open == 1) {
			MessageDialog dialog = new MessageDialog(getShell(),
					Messages.FASTBOOT_MessageDialog_Title, null, 
					NLS.bind(Messages.PartitionComposite_msg_file_exists_already_whether_to_overwrite_it,out.getAbsolutePath()),
					MessageDialog.QUESTION_WITH_CANCEL, new String[] {IDialogConstants.YES_LABEL,IDialogConstants.NO_LABEL }, 0);
			open = dialog.open();
			if (open == 1) {
				out = getPartitionFilePath(getBurner().getPartitionFile());
			}
		}
		// A result of 2 is the Cancel button added by QUESTION_WITH_CANCEL, and any other result
		// means the dialog was closed; nothing is written in those cases.
		if (out == null || (open != 0 && open != 1)) {
			return;
		}
		if (!out.exists()) {
			try {
				out.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		PartitionItem.save(out, getBurner().getPratitionInfo());
		tableFileText.setText(out.getAbsolutePath());
		getBurner().setPartitionFile(out);
		isDirty = false;
	}

	/**
	 * Opens a save dialog for XML files, starting from the current partition file when there is
	 * one. Returns null when the dialog is cancelled.
	 */
	protected File getPartitionFilePath(File partitionFile) {
		FileDialog d = new FileDialog(getShell(), SWT.SAVE);
		d.setFilterExtensions(new String[] { "*.xml" }); //$NON-NLS-1$
		d.setFilterNames(new String[] {Messages.BurnComposite_Save_Filter_XML });
		if (partitionFile != null) {
			d.setFilterPath(partitionFile.getAbsolutePath());
			d.setFileName(partitionFile.getName());
		}
		String open = d.open();
		if (open == null) {
			return null;
		}
		return new File(open);
	}

	/**
	 * Sets the row height through the declared setItemHeight method via reflection. If the method
	 * is missing or the call fails, the exception is ignored and the current height stays. Nothing
	 * happens when the height already matches.
	 */
	protected void setTableItemHeight(Table table, int height) {
		int itemHeight = table.getItemHeight();
		if (itemHeight == height) {
			return;
		}
		try {
			Method method = Table.class.getDeclaredMethod("setItemHeight", int.class);//$NON-NLS-1$
			method.setAccessible(true);
			method.invoke(table, height);
		} catch (SecurityException e) {
		} catch (NoSuchMethodException e) {
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
	}

	/**
	 * Returns the end address of the nearest earlier row with the same flash type as part: that
	 * row's start, plus its length if positive. For rows nand 0+0x100000, spi 0+0x40000, then part
	 * (nand), the result is 0x100000. A part with no such row, or not in the list, gets 0.
	 */
	protected long getLastAddress(PartitionItem part) {
		List<PartitionItem> children = getBurner().getPratitionInfo().getChildren();
		if (!children.contains(part)) {
			return 0;
		}
		long address = 0;
		for (PartitionItem item : children) {
			if (item == part) {
				return address;
			}
			if (part.getFlashType() == item.getFlashType()) {
				address = item.getStart();
				if (item.getLength() > 0) {
					address += item.getLength();
				}
			}
		}
		return 0;
	}

	/**
	 * Called after a row's flash type changes. It places the row at the end of its new type's
	 * chain and re-chains later rows of that type. It then packs the rows of the old type back to
	 * back: the first keeps its start and each later one gets the previous end. For example,
	 * old-type rows at 0 (length 0x100000) and 0x300000 end up at 0 and 0x100000.
	 */
	protected void updateFlashTypeAddress(PartitionItem part,FlashType oldType) {
		part.setStart(getLastAddress(part));
		updateAddresses(part);
		long address = 0;
		for (PartitionItem item : getBurner().getPratitionInfo().getChildren()) {
			if (item.getFlashType() != oldType) {
				continue;
			}
			if (address == 0) {
				address = item.getStart();
			} else {
				item.setStart(address);
			}
			address += item.getLength();
		}
		itemViewer.refresh();
	}

	/**
	 * Re-chains the rows after part that share its flash type. Each gets the running end address,
	 * starting from part's start plus its length, with a negative length counted as 0. For
	 * example, part at 0x100000 with length 0x200000 moves the next same-type row to 0x300000.
	 * Earlier rows, rows of other types, and everything when part ends at 0 are left alone.
	 */
	protected void updateAddresses(PartitionItem part) {
		long address = 0;
		for (PartitionItem item : this.getBurner().getPratitionInfo().getChildren()) {
			if (address > 0 && item.getFlashType() == part.getFlashType()) {
				item.setStart(address);
				if (item.getLength() > 0) address += item.getLength();
			}
			if (item == part) {
				address = part.getStart() + (part.getLength()<0?0: part.getLength());
			}
		}
		itemViewer.refresh();
	}

	/**
	 * Like updateAddresses, but starting at a known index. Rows after index with part's flash type
	 * are chained from the end of the row at index, and a chain that ends at 0 still moves later
	 * rows to 0.
	 */
	protected void updateAddressesForAddNew(PartitionItem part, int index) {
		List<PartitionItem> children = getBurner().getPratitionInfo().getChildren();
		PartitionItem item = children.get(index);
		long address = item.getStart();
		if (item.getLength() > 0) address += item.getLength();
		for (int i = index + 1; i < children.size(); i++) {
			item = children.get(i);
			if (item.getFlashType() == part.getFlashType()) {
				item.setStart(address);
				if (item.getLength() > 0) address += item.getLength();
			}
		}
		itemViewer.refresh();
	}

	/**
	 * After the base handling, clears the table selection. Through the selection listeners this
	 * also disposes the jump and delete buttons.
	 */
	@Override
	public void finished(FastbootEvent event) {
		super.finished(event);
		if (itemViewer != null) {
			itemViewer.setSelection(new StructuredSelection());
		}
	}

	/**
	 * After the base disabling, turns off every action button of this panel. The null and disposed
	 * checks cover the optional programmer button and calls made after the panel is closed.
	 */
	@Override
	protected void disableUI() {
		super.disableUI();
		
		if (this.burnButton != null && !this.burnButton.isDisposed()) {
			this.burnButton.setEnabled(false);
		}
		if (this.eraseButton != null && !this.eraseButton.isDisposed()) {
			this.eraseButton.setEnabled(false);
		}
		if (this.eraseAllButton != null && !this.eraseAllButton.isDisposed()) {
			this.eraseAllButton.setEnabled(false);
		}
		
		if (this.browseButton != null && !this.browseButton.isDisposed()) {
			this.browseButton.setEnabled(false);
		}
		if (this.saveButton != null && !this.saveButton.isDisposed()) {
			this.saveButton.setEnabled(false);
		}
		if (this.programmerFileBrowseButton != null&& !this.programmerFileBrowseButton.isDisposed()) {
			this.programmerFileBrowseButton.setEnabled(false);
		}
		if (this.createUsbPackageButton != null && !this.createUsbPackageButton.isDisposed()) {
			this.createUsbPackageButton.setEnabled(false);
		}
		if (this.makeNandImageButton != null && !this.makeNandImageButton.isDisposed()) {
			this.makeNandImageButton.setEnabled(false);
		}

	}

	/**
	 * Re-enables the same buttons that disableUI turns off, without calling the base class;
	 * enableUI adds the base part.
	 */
	@Override
	protected void enableButtons() {
		if (this.burnButton != null && !this.burnButton.isDisposed()) {
			this.burnButton.setEnabled(true);
		}
		if (this.eraseButton != null && !this.eraseButton.isDisposed()) {
			this.eraseButton.setEnabled(true);
		}		
	    if (this.eraseAllButton != null && !this.eraseAllButton.isDisposed()) {
			this.eraseAllButton.setEnabled(true); 
	    }
		if (this.browseButton != null && !this.browseButton.isDisposed()) {
			this.browseButton.setEnabled(true);
		}
		if (this.saveButton != null && !this.saveButton.isDisposed()) {
			this.saveButton.setEnabled(true);
		}
		if (this.programmerFileBrowseButton != null&& !this.programmerFileBrowseButton.isDisposed()) {
			this.programmerFileBrowseButton.setEnabled(true);
		}
		if (this.createUsbPackageButton != null && !this.createUsbPackageButton.isDisposed()) {
			this.createUsbPackageButton.setEnabled(true);
		}
		if (this.makeNandImageButton != null && !this.makeNandImageButton.isDisposed()) {
			this.makeNandImageButton.setEnabled(true);
		}
		
	}

	@Override
	protected void enableUI() {
		super.enableUI();
		enableButtons();
	}

	/**
	 * Selects and reveals the given rows and focuses the table's parent composite. An empty list
	 * or a disposed panel is ignored.
	 */
	@Override
	public void hightLight(List<PartitionItem> parts) {
		if (parts.isEmpty()) {
			return;
		}
		if (!isDisposed()) {
			if (this.itemViewer != null) {
				itemViewer.setSelection(new StructuredSelection(parts), true);
				this.itemViewer.getControl().getParent().setFocus();
			}
		}
	}

	/**
	 * Never prompts and always returns 0, whatever canCancel is. When the table is dirty, it
	 * stores the partition file and the serialized table in the global burn state: in the eMMC
	 * slots for eMMC burners, otherwise in the general slots. isDirty is not cleared here.
	 */
	@Override
	public int promptToSave(boolean canCancel) {
		int open = 0;
		if (this.isDisposed()) {
			return open;
		}
		if (isDirty()) {
			HiBurnState hiBurnState = HiBurnState.INSTANCE;
			IPartitionBurner burner = this.getBurner();
			String fileContent = PartitionItem.getFileContent(getBurner().getPratitionInfo().getChildren());
			File partitionFile = burner.getPartitionFile();
			if (burner instanceof IEmmcBurner) {
				hiBurnState.setEmmcParitionPath(partitionFile);
				hiBurnState.setEmmcPartitionContent(fileContent);
			} else {
				hiBurnState.setPartitionPath(partitionFile);
				hiBurnState.setPartitionContent(fileContent);
			}
		}
		return open;
	}

	/**
	 * Narrows the base burner to IPartitionBurner; a burner of another type fails with
	 * ClassCastException.
	 */
	@Override
	public IPartitionBurner getBurner() {
		return (IPartitionBurner) super.getBurner();
	}

	protected void handleBrwoseProgrammerFile() {
		FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
		String text = programmerFileText.getText();
		if (!text.equals("")) { //$NON-NLS-1$
			dialog.setFileName(text);
		}
		String filePath = dialog.open();
		// Setting the text fires the modify listener, which already stores the path on the burner
		// and the partition info. The burner is then set again, to null when the chosen file does
		// not exist.
		if (filePath != null) {
			programmerFileText.setText(filePath);
			File bootFile = new File(filePath);
			if (bootFile.exists()) {
				((AbstractBurner)getBurner()).setProgrammerFile(filePath);
			} else {
				((AbstractBurner)getBurner()).setProgrammerFile(null);
			}
		}
	}


	/**
	 * Serial package. Asks for an output file named usb_update.bin by default, disables the UI,
	 * binds the event to the burner and hands all rows to createHiProImage. Cancelling the dialog
	 * does nothing.
	 */
	protected void handleCreateUsbPackage() {

		List<PartitionItem> children = getBurner().getPratitionInfo().getChildren();
		FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
		dialog.setOverwrite(true);
		dialog.setFileName("usb_update.bin"); //$NON-NLS-1$
		String filePath = dialog.open();
		if (filePath != null) {
			disableUI();
			IFastbootProgressMonitor fastbootMonitor = getProgressMonitor(ToolType.Composite);
			fastbootMonitor.getEvent().setBurner(getBurner());
			((PartitionBurner)getBurner()).createHiProImage(fastbootMonitor, filePath, children);
		}

	}

	/**
	 * Logs usage, checks that the device has a supported nand or SPI nand interface version, and
	 * picks the matching settings object. It then runs the nand option dialog and an output folder
	 * dialog, and finally makes the image in a user Job. The done listener shows a finish message
	 * and re-enables the UI whatever make reported.
	 */
	protected void handleCreateNandImage() {
		HiToolStatistics.INSTANCE.logUsage("HiBurn","Create Nand Image By Partition", "ChipName: "+ burner.getBurnContext().getDeviceSetting().getName());
		HiToolStatistics.INSTANCE.logToolInUse("HiBurn");
		IDeviceSetting deviceSetting = this.getBurner().getBurnContext().getDeviceSetting();
				
		if(deviceSetting == null) {
			MessageDialog.openInformation(Display.getCurrent().getActiveShell(),
					"HiBurn", Messages.PartitionComposite_MakeNandImage_DoNotSupport);
			return;
		}
		UnknownDevice device = (UnknownDevice)deviceSetting;
		// Accepted versions are 500, 600, 610, 611 and 620; the device passes if its nand or its
		// SPI nand version is one of them.
		if(device.getNandIPVer() != 500 && device.getNandIPVer() != 600 
				&& device.getNandIPVer() != 610 && device.getNandIPVer() != 611 && device.getNandIPVer() != 620
				&& device.getSpinandIPVer() != 500 && device.getSpinandIPVer() != 600 
				&& device.getSpinandIPVer() != 610 && device.getSpinandIPVer() != 611 && device.getSpinandIPVer() != 620) {
			MessageDialog.openInformation(Display.getCurrent().getActiveShell(),
					"HiBurn", Messages.NandImage_DoNotSupport);
			return;
		}
		
		NandIPCommon nandSet = null;
		// The branches treat -1 as meaning an interface is not present. With both interfaces
		// present the user picks Nand or SPINand; otherwise the present one is used; with neither,
		// the nand settings are tried.
		if(device.getNandIPVer() != -1 && device.getSpinandIPVer() != -1) {
			SelectNandImageDialog selectNandImageDialog = new SelectNandImageDialog(Display.getCurrent().getActiveShell());
			int result = selectNandImageDialog.open();
			if (result != Dialog.OK) {
				return;
			}
			String selectedNandWay = selectNandImageDialog.getSelectNandImageWay();
			if(selectedNandWay.equals("Nand")) {
				nandSet = NandIPCommon.chooseNandVersion(device);
			} else if(selectedNandWay.equals("SPINand")) {
				nandSet = NandIPCommon.chooseSPINandVersion(device);
			}
			if (nandSet != null)
				nandSet.setCurSelectedNandWay(selectedNandWay);
		} else if(device.getNandIPVer() != -1) {
			nandSet = NandIPCommon.chooseNandVersion(device);
			if (nandSet != null)
				nandSet.setCurSelectedNandWay("Nand");
		} else if(device.getSpinandIPVer() != -1) {
			nandSet = NandIPCommon.chooseSPINandVersion(device);
			if (nandSet != null)
				nandSet.setCurSelectedNandWay("SPINand");
		} else {
			nandSet = NandIPCommon.chooseNandVersion(device);
			if (nandSet != null)
				nandSet.setCurSelectedNandWay("Nand");
		}
		if(nandSet == null) {
			return;
		}
		
		NandImageDialog dialog = new NandImageDialog(getShell(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL,
				nandSet, burner);
		dialog.open();
		
		final FlashOption option = dialog.getSelectedFlashOption();
		final NandIPCommon nandSetting = nandSet;
		final int blockSize = dialog.getBlockSize();
		if (option == null) {
			return; // not select nand
		}
		final boolean isSelectRandom = dialog.isSelectRandom();
		
		DirectoryDialog outputSelectDialog = new DirectoryDialog(getShell());
		outputSelectDialog.setText(Messages.NandImageDialog_DstFolder);
		outputSelectDialog
				.setMessage(Messages.NandImageDialog_DstFolderSelect);
		// The folder chosen last time, kept in the static field, seeds the directory dialog.
		if (saveNandImgPath != null) {
			outputSelectDialog.setFilterPath(saveNandImgPath);
		}

		final String path = outputSelectDialog.open();
		if (path == null) {
			return; // not choose dir
		}
		saveNandImgPath = path;

		this.disableUI();
		final IFastbootProgressMonitor fastbootMonitor = getProgressMonitor(ToolType.Composite);
		
		Job job = new Job("Create Nand Burner Image...") {//$NON-NLS-1$

			@Override
			protected IStatus run(IProgressMonitor monitor) {

	
				// make runs on the job thread and reports through both monitors; the job always
				// returns OK_STATUS.
				nandSetting.make(path, option, getBurner().getPratitionInfo().getChildren(), blockSize, isSelectRandom, fastbootMonitor, monitor);
	
				return Status.OK_STATUS;
			}

		};
		job.addJobChangeListener(new IJobChangeListener() {

			@Override
			public void sleeping(IJobChangeEvent event) {

			}

			@Override
			public void scheduled(IJobChangeEvent event) {

			}

			@Override
			public void running(IJobChangeEvent event) {
				

			}

			@Override
			public void done(IJobChangeEvent event) {
				// The done callback runs off the UI thread, and both the dialog and enableUI touch
				// widgets, so they go through syncExec.
				Display.getDefault().syncExec(new Runnable() {
					@Override
					public void run() {
						MessageDialog.openInformation(
								null,
								"HiBurn", Messages.PartitionComposite_MakeNandImage_Finish); //$NON-NLS-1$

						enableUI();
					}
				});
			}

			@Override
			public void awake(IJobChangeEvent event) {

			}

			@Override
			public void aboutToRun(IJobChangeEvent event) {

			}
		});
		job.setUser(true);
		job.schedule();

	}

	/**
	 * Left-trims a path until its pixel width, measured with the path field's font, fits total,
	 * then replaces the first three remaining characters with "...". Characters are removed two at
	 * a time, so the result can be slightly narrower than total. A temporary Shell, Label and GC
	 * are created on each call and disposed in finally. If total is 0, the string shrinks to
	 * nothing and the result is just "...".
	 */
	String getRealString(String realFileName, int total) {
		Font font = this.tableFileText.getFont();
		if (font == null)
			return ""; //$NON-NLS-1$
		Shell shell = null;
		Label label = null;
		GC gc = null;
		try {
			shell = new Shell();
			label = new Label(shell, SWT.NONE);
			label.setFont(font);
			gc = new GC(label);
			int width = getStringWidth(shell, gc, label, realFileName);
			if (total >= width)
				return realFileName;
			StringBuilder sb = new StringBuilder(realFileName);
			while (width > total) {
				sb.delete(0, 2);
				width = getStringWidth(shell, gc, label, sb.toString());
			}
			sb.delete(0, 3).insert(0, "..."); //$NON-NLS-1$
			return sb.toString();
		} finally {
			if (gc != null)
				gc.dispose();
			if (shell != null)
				shell.dispose();
		}
	}

	/**
	 * Sums the advance width of each character using the GC's current font.
	 */
	private static int getStringWidth(Shell shell, GC gc, Label label,
			String string) {
		int width = 0;
		for (int i = 0; i < string.length(); i++) {
			char c = string.charAt(i);
			width += gc.getAdvanceWidth(c);
		}
		return width;
	}

	public void setTabItem(TabItem tabItem) {
		this.tabItem = tabItem;
	}

	/**
	 * Disposes the table item equal to itm and refreshes the viewer. The burner's partition list
	 * is not changed.
	 */
	public void deleteItem(CheckboxTableViewer itemViewer, TableItem itm) {
		TableItem[] items = itemViewer.getTable().getItems();
		for (int i = 0; i < items.length; i++) {
			if (items[i].equals(itm)) {
				items[i].dispose();
				items[i] = null;

				itemViewer.refresh();
			}
		}
	}

	public boolean isvBarVisibility() {
		return vBarVisibility;
	}

	public void setvBarVisibility(boolean vBarVisibility) {
		this.vBarVisibility = vBarVisibility;
	}

	

}
