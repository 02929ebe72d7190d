/*
 * Builds the partition-burning panel for a common burner: a six-column header grid holds the
 * partition-file path with its XML-path checkbox, browse and save buttons, an optional
 * partition-table checkbox and an optional programmer-file row. Below it sit a row of six action
 * buttons and a checkbox table of partition items. The table's rows come from the burner, which
 * createContents sets as the viewer input and the content provider reads back. Each action first
 * disables its own button or the whole UI. enableUI and enableButtons turn back on every control
 * that was created and is not disposed.
 */
package com.selnelor.fastboot.ui.burners;

import com.selnelor.fastboot.Messages;
import com.selnelor.fastboot.model.FlashType;
import com.selnelor.fastboot.model.PartitionItem;
import com.selnelor.fastboot.model.PlatformType;
import com.selnelor.fastboot.model.ToolType;
import com.selnelor.fastboot.model.define.IBurner;
import com.selnelor.fastboot.model.define.IFastbootProgressMonitor;
import com.selnelor.fastboot.model.devices.ICommonBurner;
import com.selnelor.fastboot.model.devices.IEmmcBurner;
import com.selnelor.fastboot.model.devices.burners.AbstractBurner;
import com.selnelor.fastboot.model.devices.burners.CommonBurner;
import com.selnelor.fastboot.model.devices.unknown.UnknownDevice;
import com.selnelor.fastboot.ui.dialog.SelectHiProDialog;
import com.selnelor.fastboot.utilitily.HiToolUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

public class CommonComposite extends PartitionComposite{
	private Button uploadButton;
	private Button eraseButton;
	private Button eraseAllButton;
	/**
	 * Stays null unless the eMMC type is 1, the platform is CA, or the device supports lib-bootrom
	 * burning; every enable and disable call checks for null first.
	 */
	private Button createPartitionTable;
	private Button browseButton;
	private Button createImageButton;

	public CommonComposite(Composite parent, int style, IBurner burner) {
		super(parent, style, burner);
	}

	@Override
	protected IContentProvider createContentProvider() {
		// Rows appear only because createContents passes getBurner() to itemViewer.setInput; the
		// provider turns that input into the burner's children.
		return new ViewerContentProvider();
	}

	@Override
	protected void createContents(Composite parent) {
		parent.setLayout(new FillLayout());

		Composite topComp = new Composite(parent, SWT.NONE);
		// Six columns fit the first row exactly: checkbox 1, label 1, path text spanning 2, browse
		// 1 and save 1 make 6.
		topComp.setLayout(new GridLayout(6, false));
		GridData gridData = new GridData(GridData.FILL_BOTH);
		topComp.setLayoutData(gridData);
		useXMLPathAsParentButton = new Button(topComp, SWT.CHECK);
		GridData layoutData = new GridData();
		useXMLPathAsParentButton.setLayoutData(layoutData);
		useXMLPathAsParentButton.setText(Messages.PartitionComposite_LABEL_Default_Use_XML_Path);
		// Toggling reloads the partition file, with the new checkbox state, only when the trimmed
		// path names a file that exists; an empty or missing path does nothing.
		useXMLPathAsParentButton.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				String text = tableFileText.getText().trim();
				File file = new File(text);
				if (file.exists()) {
					loadPartitionFile(file, useXMLPathAsParentButton.getSelection());
				}

			}
		});
		// Setting the selection in code does not fire a Selection event, so this default does not
		// load a file.
		useXMLPathAsParentButton.setSelection(true);

		Label label = new Label(topComp, SWT.NONE);
		label.setText(Messages.CommonComposite_LABEL_PartitionFile);
		tableFileText = new Text(topComp, SWT.BORDER);

		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 2;
		tableFileText.setLayoutData(layoutData);
		// DefaultSelection fires when Enter is pressed in the single-line text field.
		tableFileText.addListener(SWT.DefaultSelection, new Listener() {
			
			@Override
			public void handleEvent(Event event) {
				handleEnterOnTableFileText();
			}
		});

		browseButton = new Button(topComp, SWT.NONE);
		layoutData = new GridData();
		HiToolUtils.setWidthForOS(layoutData, 60, 70);
		browseButton.setLayoutData(layoutData);
		browseButton.setText(LABEL_BROWSE);
		browseButton.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {

				handleBrowseFile();
			}
		});
		saveButton = new Button(topComp, SWT.NONE);
		saveButton.setLayoutData(layoutData);
		saveButton.setText(LABEL_SAVE);
		saveButton.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				savePartitionTable();
			}
		});

		// The device setting is cast to UnknownDevice, so any other device type fails here with a
		// ClassCastException. Only an eMMC type of 1 gets a visible, working checkbox.
		int emmcType = ((UnknownDevice) burner.getBurnContext().getDeviceSetting()).getEmmcType();
		if (emmcType == 1) {
			createPartitionTable = new Button(topComp, SWT.CHECK);
			createPartitionTable.setText(Messages.EmmcComposite_Create_eMMC_Partition_Table);
			createPartitionTable.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
			createPartitionTable.addListener(SWT.Selection, new Listener() {
				@Override
				public void handleEvent(Event event) {
					IEmmcBurner burner = getBurner();
					burner.setCreatePartitionTable(createPartitionTable.getSelection());
				}
			});

			// The checkbox starts from the burner's current flag, and the listener above writes
			// each toggle back to the burner.
			createPartitionTable.setSelection(getBurner().isCreatePartitionTable());
		} else {
			if (getBurner().getBurnContext().getPlatformType() == PlatformType.CA || ((UnknownDevice) getBurner().getBurnContext().getDeviceSetting()).isSupportBurnByLibBootrom()) {
				// hidden placeholder so the grid columns line up with the programmer file row
				this.createPartitionTable = new Button(topComp, SWT.CHECK);
				this.createPartitionTable.setText(Messages.EmmcComposite_Create_eMMC_Partition_Table);
				this.createPartitionTable.setVisible(false);
			}
		}
		
		// This condition matches the placeholder branch. The second row therefore starts with a
		// checkbox, visible or hidden, whenever the programmer row exists, unless the eMMC type is
		// 1.
		if(getBurner().getBurnContext().getPlatformType() == PlatformType.CA ||
				((UnknownDevice) getBurner().getBurnContext().getDeviceSetting()).isSupportBurnByLibBootrom()){
			Label programmerFileLabel = new Label(topComp, SWT.NONE);
			programmerFileLabel.setText(Messages.EmmcComposite_LABEL_PROGRAMER_FILE);
			GridData programmerLblGD = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
			programmerFileLabel.setLayoutData(programmerLblGD);
			
			this.programmerFileText = new Text(topComp, SWT.BORDER);
			GridData programmerFileTextLayout = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
			programmerFileTextLayout.horizontalSpan = 2;
			this.programmerFileText.setLayoutData(programmerFileTextLayout);
			// Each keystroke stores the trimmed path twice: as a string on the burner and as a
			// File on its partition info. This keeps the two in step.
			this.programmerFileText.addModifyListener(new ModifyListener(){

				@Override
				public void modifyText(ModifyEvent e) {
					((AbstractBurner)getBurner()).setProgrammerFile(programmerFileText.getText().trim());
					getBurner().getPratitionInfo().setProgrammerFile(new File(programmerFileText.getText().trim()));
				}
				
			});
			
			this.programmerFileBrowseButton = new Button(topComp, SWT.NONE);
			GridData programmerBtnLayout = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
			HiToolUtils.setWidthForOS(programmerBtnLayout, 125, 145);
			// Spanning 2 closes the second row at six cells: checkbox 1, label 1, text 2 and
			// button 2.
			programmerBtnLayout.horizontalSpan = 2;
			this.programmerFileBrowseButton.setLayoutData(programmerBtnLayout);
			this.programmerFileBrowseButton.setText(LABEL_BROWSE);
			this.programmerFileBrowseButton.addListener(SWT.Selection, new Listener() {
				@Override
				public void handleEvent(Event event) {
					handleBrwoseProgrammerFile();
				}
			});
		}
		

		createButtons(topComp);

		Control tableControl = createItemTable(topComp);
		// The cast depends on createItemTable storing its CheckboxTableViewer in the control's
		// data; anything else there throws here.
		itemViewer = (CheckboxTableViewer) tableControl.getData();
		itemViewer.setInput(getBurner());

		// The table spans all six columns and takes the remaining height, so it sits below both
		// header rows and the button row.
		GridData tableLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true, 6, 1);
		tableControl.setLayoutData(tableLayoutData);

		initData();
	}

	@Override
	protected Layout createLayout() {
		return new GridLayout(5, false);
	}

	@Override
	protected String getCreateImageButtonCaption() {
		return Messages.CommonComposite_LABEL_Create_BurningImg;
	}

	@Override
	protected void enableButtons() {
		if (burnButton != null && !burnButton.isDisposed()) {
			burnButton.setEnabled(true);
		}
		if (eraseButton != null && !eraseButton.isDisposed()) {
			eraseButton.setEnabled(true);
		}
		if (eraseAllButton != null && !eraseAllButton.isDisposed()) {
			eraseAllButton.setEnabled(true);
		}
		if (uploadButton != null && !uploadButton.isDisposed()) {
			uploadButton.setEnabled(true);
		}
		if (createImageButton != null && !createImageButton.isDisposed()) {
			createImageButton.setEnabled(true);
		}
		if (browseButton != null && !browseButton.isDisposed()) {
			browseButton.setEnabled(true);
		}
		if (saveButton != null && !saveButton.isDisposed()) {
			saveButton.setEnabled(true);
		}
		if (createPartitionTable != null && !createPartitionTable.isDisposed()) {
			createPartitionTable.setEnabled(true);
		}
		if (programmerFileBrowseButton != null && !programmerFileBrowseButton.isDisposed()) {
			programmerFileBrowseButton.setEnabled(true);
		}
		if (createUsbPackageButton != null && !createUsbPackageButton.isDisposed()) {
			createUsbPackageButton.setEnabled(true);
		}
	}

	@Override
	protected void enableUI() {
		// The superclass runs first. After that, a disposed composite is left alone, because
		// touching its buttons would act on destroyed widgets.
		super.enableUI();
		if (isDisposed()) {
			return;
		}
		enableButtons();
	}

	@Override
	protected void createButtons(Composite parent) {
		Composite buttonComp = new Composite(parent, SWT.NONE);
		// Six equal columns hold the six buttons created below: burn, erase, erase-all, upload,
		// create-image and create-USB-package.
		buttonComp.setLayout(new GridLayout(6, true));
		GridData gd = new GridData();
		gd.horizontalSpan = 6;
		buttonComp.setLayoutData(gd);
		burnButton = new Button(buttonComp, SWT.NONE);
		burnButton.setText(LABEL_BURN);
		GridData layoutData = new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.GRAB_HORIZONTAL);
		layoutData.widthHint = 120;
		burnButton.setLayoutData(layoutData);
		burnButton.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				// The button is disabled before burn() so that a second click cannot start another
				// run; it is re-enabled only through enableUI or enableButtons.
				burnButton.setEnabled(false);
				burn();
			}
		});

		eraseButton = new Button(buttonComp, SWT.NONE);
		eraseButton.setText(LABEL_ERASE);
		layoutData = new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.GRAB_HORIZONTAL);
		layoutData.widthHint = 120;
		eraseButton.setLayoutData(layoutData);
		eraseButton.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				eraseButton.setEnabled(false);
				erase();
			}
		});

		eraseAllButton = new Button(buttonComp, SWT.NONE);
		eraseAllButton.setText(Messages.EmmcComposite_EmmcEraseAll);
		layoutData = new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.GRAB_HORIZONTAL);
		layoutData.widthHint = 120;
		eraseAllButton.setLayoutData(layoutData);
		eraseAllButton.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				// If isErase() returns false, the handler returns early and the button stays
				// enabled.
				if (!isErase()) {
					return;
				}
				eraseAllButton.setEnabled(false);
				eraseAll();
			}
		});

		uploadButton = new Button(buttonComp, SWT.NONE);
		uploadButton.setText(LABEL_UPLOAD);
		layoutData = new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.GRAB_HORIZONTAL);
		layoutData.widthHint = 120;
		uploadButton.setLayoutData(layoutData);
		uploadButton.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				uploadButton.setEnabled(false);
				upload();
			}
		});

		createImageButton = new Button(buttonComp, SWT.NONE);
		createImageButton.setText(getCreateImageButtonCaption());
		layoutData = new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.GRAB_HORIZONTAL);
		HiToolUtils.setWidthForOS(layoutData, 140, 160);
		createImageButton.setLayoutData(layoutData);
		createImageButton.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				// The whole UI is disabled around createImage and turned back on right after it
				// returns.
				disableUI();
				List<PartitionItem> children = getBurner().getPratitionInfo().getChildren();
				// The selection is rewritten before the image is built. If the emmc-only check
				// passes, every item is checked. Otherwise, if the list passes FlashType.isEmmc,
				// only emmc items stay checked. Failing both, the user's selection is left as it
				// is.
				boolean isOnlySelectEmmc = FlashType.isOnlySelectCurFlashType(children, FlashType.emmc);
				if (isOnlySelectEmmc) {
					for (PartitionItem partitionItem : children) {
						partitionItem.setChecked(true);
					}
					updateSelection();
				} else if(FlashType.isEmmc(children, FlashType.emmc)) {
					// the image only covers eMMC partitions
					for(PartitionItem partitionItem : children) {
						partitionItem.setChecked(partitionItem.getFlashType().equals(FlashType.emmc));
					}
					updateSelection();
				} 
				createImage();
				enableUI();
			}
		});

		createUsbPackageButton = new Button(buttonComp, SWT.NONE);
		createUsbPackageButton.setText(LABEL_CREATE_USB_PACKAGE);
		layoutData = new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.GRAB_HORIZONTAL);
		HiToolUtils.setWidthForOS(layoutData, 135, 160);
		createUsbPackageButton.setLayoutData(layoutData);
		createUsbPackageButton.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// A false result from checkStatus on the burner's HiPro-image check stops the
				// handler before any dialog opens.
				if(!checkStatus(((CommonBurner)getBurner()).checkCreateHiproImage())) {
					return;
				}
				List<PartitionItem> children = getBurner().getPratitionInfo().getChildren();
				int size = children.size();
				// Only the last index is examined. With 3 items, only children.get(2) is tested,
				// and only when it is checked does checkLastPartition have to pass.
				for (int i = 0; i < size; i++) {
					PartitionItem partition = children.get(i);
					if (i == (size - 1) && partition.isChecked()) {
						if(!((CommonBurner)getBurner()).getBurnerWorker().checkLastPartition(children)) {
							return;
						}
					}
				}

				SelectHiProDialog selectHiProDialog = new SelectHiProDialog(Display.getDefault().getActiveShell(), burner, children);
				int open = selectHiProDialog.open();
				if (open == Dialog.OK) {
					String selectHiProWay = selectHiProDialog.getSelectHiProWay();
					// The serial way reuses handleCreateUsbPackage, which saves a .bin. The usb
					// way asks for a zip target instead.
					if (selectHiProWay.equals("serial")) {
						handleCreateUsbPackage();
						
					} else if (selectHiProWay.equals("usb")) {
						try {
							FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
							dialog.setOverwrite(true);
							dialog.setFileName("hipro_usb.zip");
							String filePath = dialog.open();
							if (filePath != null) {
								disableUI();
								IFastbootProgressMonitor monitor = getProgressMonitor(ToolType.Composite);
								monitor.getEvent().setBurner(getBurner());
								// dialog.open() returned the full path, but the USB handler takes
								// the folder and the file name separately. filePath is therefore
								// replaced by the dialog's filter path, and the name is read on
								// its own.
								filePath = dialog.getFilterPath();
								String fileName = dialog.getFileName();
								handleCreateHiProUsb(monitor, filePath, fileName);
							}
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
		// This replaces the layout data set at the top of the method. The button row now fills
		// horizontally and spans 5 of topComp's 6 columns.
		buttonComp.setLayoutData(new GridData(GridData.FILL, SWT.BEGINNING, true, false, 5, 1));
	}

	@Override
	protected void disableUI() {
		// The superclass runs first, and a disposed composite returns early. The null checks skip
		// the createPartitionTable and programmer-file controls when they were never built.
		super.disableUI();
		if (isDisposed()) {
			return;
		}
		if (eraseButton != null && !eraseButton.isDisposed()) {
			eraseButton.setEnabled(false);
		}
		if (eraseAllButton != null && !eraseAllButton.isDisposed()) {
			eraseAllButton.setEnabled(false);
		}
		if (uploadButton != null && !uploadButton.isDisposed()) {
			uploadButton.setEnabled(false);
		}
		if (createImageButton != null && !createImageButton.isDisposed()) {
			createImageButton.setEnabled(false);
		}
		if (browseButton != null && !browseButton.isDisposed()) {
			browseButton.setEnabled(false);
		}
		if (saveButton != null && !saveButton.isDisposed()) {
			saveButton.setEnabled(false);
		}
		if (createPartitionTable != null && !createPartitionTable.isDisposed()) {
			createPartitionTable.setEnabled(false);
		}
		if (programmerFileBrowseButton != null && !programmerFileBrowseButton.isDisposed()) {
			programmerFileBrowseButton.setEnabled(false);
		}
		if (createUsbPackageButton != null && !createUsbPackageButton.isDisposed()) {
			createUsbPackageButton.setEnabled(false);
		}
	}

	@Override
	public ICommonBurner getBurner() {
		// Narrows the burner type for the callers in this class; a burner that is not an
		// ICommonBurner fails with a ClassCastException.
		return (ICommonBurner) super.getBurner();
	}

	private static class ViewerContentProvider implements IStructuredContentProvider {

		@Override
		public void dispose() {
		}

		@Override
		public Object[] getElements(Object inputElement) {
			// Any other input yields an empty table instead of an error.
			if (inputElement instanceof CommonBurner) {
				return ((CommonBurner) inputElement).getChildren().toArray();
			}
			return new Object[] {};
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

		}
	}

	@Override
	protected void handleCreateUsbPackage() {
		// Cancelling the dialog returns null, and then nothing is disabled or started. Unlike the
		// usb branch, createHiProImage receives the full chosen path together with every child
		// item.
		List<PartitionItem> children = getBurner().getPratitionInfo().getChildren();
		FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
		dialog.setOverwrite(true);
		dialog.setFileName("usb_update.bin");
		String filePath = dialog.open();
		if (filePath != null) {
			disableUI();
			IFastbootProgressMonitor monitor = getProgressMonitor(ToolType.Composite);
			monitor.getEvent().setBurner(getBurner());
			((CommonBurner)getBurner()).createHiProImage(monitor, filePath, children);
		}
	}
}
