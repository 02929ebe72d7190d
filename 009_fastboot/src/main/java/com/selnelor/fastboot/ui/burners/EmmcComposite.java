/*
 * Builds the eMMC partition-burning panel as a six-column grid. The rows are the partition-file
 * controls, an optional partition-table checkbox with a programmer-file row, a row of action
 * buttons, and a checkbox table of partitions fed by the burner. Widget events write settings
 * straight into the IEmmcBurner from getBurner, and the action buttons hand off to burn, eraseAll,
 * upload, createImage and the HiPro package paths. Which optional controls exist depends on the
 * device setting's eMMC type, the platform type and lib-bootrom support, so enableButtons and
 * disableUI null-check each optional button before touching it.
 */
package com.selnelor.fastboot.ui.burners;

import com.selnelor.fastboot.Messages;
import com.selnelor.fastboot.model.PartitionItem;
import com.selnelor.fastboot.model.PlatformType;
import com.selnelor.fastboot.model.ToolType;
import com.selnelor.fastboot.model.define.IBurner;
import com.selnelor.fastboot.model.define.IFastbootProgressMonitor;
import com.selnelor.fastboot.model.devices.IEmmcBurner;
import com.selnelor.fastboot.model.devices.burners.AbstractBurner;
import com.selnelor.fastboot.model.devices.burners.EmmcBurner;
import com.selnelor.fastboot.model.devices.unknown.UnknownDevice;
import com.selnelor.fastboot.serial.workers.PartitionBurnerWorker;
import com.selnelor.fastboot.ui.dialog.SelectHiProDialog;
import com.selnelor.fastboot.utilitily.HiToolUtils;
import com.selnelor.fastboot.views.FastbootView;
import com.obvelin.selnelor.platform.api.statistics.HiToolStatistics;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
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

/**
 * Panel specialised for eMMC burners; getBurner narrows the inherited burner to IEmmcBurner, and
 * the table input is that same burner object.
 */
public class EmmcComposite extends PartitionComposite {

    private Button uploadButton;
    /**
     * Created only when the eMMC type is the no-MBR or the Hi3716CV200 CA type, so it stays null
     * for other devices.
     */
    private Button eraseButton;
    /**
     * Visible and wired to the burner when the eMMC type is 1; created hidden and unwired for CA
     * or lib-bootrom devices; null otherwise.
     */
    private Button createPartitionTable;
    private Button browseButton;
    /**
     * Caption and width depend on whether UFS series are supported.
     */
    private Button createImageButton;

    public EmmcComposite(Composite parent, int style, IBurner emmcBurn) {
        super(parent, style, emmcBurn);
    }

    @Override
    protected IContentProvider createContentProvider() {
        return new ViewerContentProvider();
    }

    @Override
    protected void createContents(Composite parent) {

        parent.setLayout(new FillLayout());

        Composite topComp = new Composite(parent, SWT.NONE);
        topComp.setLayout(new GridLayout(6, false));
        GridData gridData = new GridData(GridData.FILL_BOTH);
        topComp.setLayoutData(gridData);

        // First cell of the six-column top row; with the label, the two-column text field, and the
        // browse and save buttons it fills exactly six columns.
        useXMLPathAsParentButton = new Button(topComp, SWT.CHECK);
        GridData layoutData = new GridData();
        useXMLPathAsParentButton.setLayoutData(layoutData);
        useXMLPathAsParentButton.setText(Messages.PartitionComposite_LABEL_Default_Use_XML_Path);

        useXMLPathAsParentButton.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                // Toggling the checkbox reloads the partition file, so the new parent-path choice
                // takes effect immediately.
                String text = tableFileText.getText().trim();

                File file = new File(text);
                // A path that does not exist on disk is ignored silently rather than reported.
                if (!file.exists()) {
                    return;
                }
                loadPartitionFile(file, useXMLPathAsParentButton.getSelection());
            }
        });
        // Set after the listener is added; SWT does not send a Selection event for a programmatic
        // setSelection, so no file is loaded here.
        useXMLPathAsParentButton.setSelection(true);

        Label label = new Label(topComp, SWT.NONE);
        label.setText(Messages.EmmcComposite_LABEL_PartitionFile);

        tableFileText = new Text(topComp, SWT.BORDER);
        layoutData = new GridData(GridData.FILL_HORIZONTAL);
        layoutData.horizontalSpan = 2;
        tableFileText.setLayoutData(layoutData);
        // DefaultSelection fires when Enter is pressed in the text field.
        tableFileText.addListener(SWT.DefaultSelection, new Listener() {
            public void handleEvent(Event event) {
                handleEnterOnTableFileText();
            }
        });

        browseButton = new Button(topComp, SWT.NONE);
        layoutData = new GridData();
        // The same GridData is reused for the save button below, so both buttons get the same
        // OS-dependent width.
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
            public void handleEvent(Event event) {
                savePartitionTable();
            }
        });

        /** 初始化createPartitionTable复选框 */
        int emmcType = ((UnknownDevice) burner.getBurnContext().getDeviceSetting()).getEmmcType();
        // The checkbox mirrors the burner's create-partition-table flag both ways: it is
        // initialised from the burner and writes back on each click.
        if (emmcType == 1) {
            createPartitionTable = new Button(topComp, SWT.CHECK);
            createPartitionTable.setText(Messages.EmmcComposite_Create_eMMC_Partition_Table);
            createPartitionTable.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
            createPartitionTable.addListener(SWT.Selection, new Listener() {
                public void handleEvent(Event event) {
                    IEmmcBurner burner = getBurner();
                    boolean createPartitionTableFlag = createPartitionTable.getSelection();

                    burner.setCreatePartitionTable(createPartitionTableFlag);
                }

            });
            createPartitionTable.setSelection(getBurner().isCreatePartitionTable());
        } else if (getBurner().getBurnContext().getPlatformType() == PlatformType.CA ||
                ((UnknownDevice) getBurner().getBurnContext().getDeviceSetting()).isSupportBurnByLibBootrom()) {
            // Created but hidden and given no layout data, so without a GridData exclude flag it
            // still takes one cell of the grid. Example: one cell plus label (1), text (2) and
            // browse (2) fills the six columns.
            createPartitionTable = new Button(topComp, SWT.CHECK);
            createPartitionTable.setText(Messages.EmmcComposite_Create_eMMC_Partition_Table);
            // Never gets a listener, but enableButtons and disableUI still toggle it because it is
            // non-null.
            createPartitionTable.setVisible(false);
        }

        // 对于CA 芯片是用、使用lib_bootrom编译出来的fastboot、对应的新增programmer elf file文件的加载
        if (getBurner().getBurnContext().getPlatformType() == PlatformType.CA ||
                ((UnknownDevice) getBurner().getBurnContext().getDeviceSetting()).isSupportBurnByLibBootrom()) {
            Label programmerFileLabel = new Label(topComp, SWT.NONE);
            programmerFileLabel.setText(Messages.EmmcComposite_LABEL_PROGRAMER_FILE);
            GridData programmerLblGD = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);

            programmerFileLabel.setLayoutData(programmerLblGD);

            programmerFileText = new Text(topComp, SWT.BORDER);
            GridData programmerFileTextLayout = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
            programmerFileTextLayout.horizontalSpan = 2;

            programmerFileText.setLayoutData(programmerFileTextLayout);
            // Runs on every keystroke, pushing the trimmed path both to the burner and to the
            // partition info as a File; no existence check is made here.
            programmerFileText.addModifyListener(new ModifyListener() {

                @Override
                public void modifyText(ModifyEvent e) {
                    String fileStr = programmerFileText.getText().trim();
                    ((AbstractBurner) getBurner()).setProgrammerFile(fileStr);

                    getBurner().getPratitionInfo().setProgrammerFile(new File(fileStr));
                }
            });
            programmerFileBrowseButton = new Button(topComp, SWT.NONE);
            GridData programmerBtnLayout = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
            HiToolUtils.setWidthForOS(programmerBtnLayout, 125, 145);

            // Spans two columns so the programmer row ends flush with the six-column grid.
            programmerBtnLayout.horizontalSpan = 2;
            programmerFileBrowseButton.setLayoutData(programmerBtnLayout);
            programmerFileBrowseButton.setText(LABEL_BROWSE);
            programmerFileBrowseButton.addListener(SWT.Selection, new Listener() {
                public void handleEvent(Event event) {
                    handleBrwoseProgrammerFile();
                }
            });
        }

        // Buttons and table are added after the optional rows so they always start on fresh grid
        // rows with their full-width spans.
        createButtons(topComp);

        Control tableControl = createItemTable(topComp);

        // The table viewer is stored as the control's data by createItemTable; the cast depends on
        // that.
        itemViewer = (CheckboxTableViewer) tableControl.getData();
        // The burner itself is the viewer input; ViewerContentProvider turns it into the partition
        // rows.
        itemViewer.setInput(getBurner());

        GridData layoutData2 = new GridData(SWT.FILL, SWT.FILL, true, true, 6, 1);
        tableControl.setLayoutData(layoutData2);

        initData();
    }

    @Override
    protected Layout createLayout() {
        return new GridLayout(5, false);
    }

    @Override
    protected void initData() {
    }

    @Override
    protected String getCreateImageButtonCaption() {
        // The caption is chosen per call from the static UFS support flag, so it shows the
        // combined eMMC/UFS wording when that support is on.
        if (FastbootView.isSupportUfsSeries()) {
            return Messages.EmmcComposite_LABEL_CREATE_EmmcOrUfs_IMAGE;
        }
        return Messages.EmmcComposite_LABEL_CREATE_IMAGE;
    }

    @Override
    protected void enableButtons() {
        // Each optional button may never have been created for this device, and any may already be
        // disposed when the panel closes, hence the paired checks.
        if (burnButton != null && !burnButton.isDisposed()) {
            burnButton.setEnabled(true);
        }
        if (eraseButton != null && !eraseButton.isDisposed()) {
            eraseButton.setEnabled(true);
        }
        if (this.uploadButton != null && !uploadButton.isDisposed()) {
            this.uploadButton.setEnabled(true);
        }
        if (this.createImageButton != null && !createImageButton.isDisposed()) {
            this.createImageButton.setEnabled(true);
        }

        if (this.browseButton != null && !browseButton.isDisposed()) {
            this.browseButton.setEnabled(true);
        }

        if (this.saveButton != null && !saveButton.isDisposed()) {
            this.saveButton.setEnabled(true);
        }
        if (this.createPartitionTable != null && !createPartitionTable.isDisposed()) {
            createPartitionTable.setEnabled(true);
        }
        if (programmerFileBrowseButton != null && !programmerFileBrowseButton.isDisposed()) {
            programmerFileBrowseButton.setEnabled(true);
        }

        if (this.createUsbPackageButton != null && !this.createUsbPackageButton.isDisposed()) {
            this.createUsbPackageButton.setEnabled(true);
        }
    }

    @Override
    protected void enableUI() {
        // The superclass runs first; if the panel was disposed meanwhile, no buttons are touched.
        super.enableUI();
        if (isDisposed()) {
            return;
        }
        enableButtons();
    }

    @Override
    protected void createButtons(Composite parent) {
        Composite buttonComp = new Composite(parent, SWT.NONE);
        // Four equal columns hold burn, upload, create-image and create-package; the layout
        // becomes five when the erase button is added.
        buttonComp.setLayout(new GridLayout(4, true));
        GridData gd = new GridData();
        gd.horizontalSpan = 6;
        buttonComp.setLayoutData(gd);
        GridData layoutData;
        burnButton = new Button(buttonComp, SWT.NONE);
        burnButton.setText(LABEL_BURN);

        layoutData = new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.GRAB_HORIZONTAL);
        layoutData.widthHint = 120;
        burnButton.setLayoutData(layoutData);
        burnButton.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                // Disabled before burn() starts so a second click cannot start a parallel burn.
                burnButton.setEnabled(false);
                burn();
            }
        });

        int emmcType = ((UnknownDevice) burner.getBurnContext().getDeviceSetting()).getEmmcType();
        // The ordinal of the worker's eMMC type enum is compared with the device's integer eMMC
        // type, so the enum order must match the values stored in the device settings.
        if (emmcType == PartitionBurnerWorker.EMMC_TYPE_E.EMMC_NO_MBR_TYPE.ordinal() ||
                emmcType == PartitionBurnerWorker.EMMC_TYPE_E.EMMC_HI3716CV200_CA_TYPE.ordinal()) {
            buttonComp.setLayout(new GridLayout(5, true));
            eraseButton = new Button(buttonComp, SWT.NONE);
            eraseButton.setText(Messages.EmmcComposite_EmmcEraseAll);

            layoutData = new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.GRAB_HORIZONTAL);
            layoutData.widthHint = 120;
            eraseButton.setLayoutData(layoutData);
            eraseButton.addListener(SWT.Selection, new Listener() {
                public void handleEvent(Event event) {
                    // isErase gates the action; when it returns false the button stays enabled and
                    // nothing runs.
                    if (!isErase()) {
                        return;
                    }
                    eraseButton.setEnabled(false);
                    eraseAll();
                }
            });
        }

        uploadButton = new Button(buttonComp, SWT.NONE);
        uploadButton.setText(LABEL_UPLOAD);

        layoutData = new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.GRAB_HORIZONTAL);
        layoutData.widthHint = 120;
        uploadButton.setLayoutData(layoutData);
        uploadButton.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                uploadButton.setEnabled(false);
                upload();
            }
        });

        createImageButton = new Button(buttonComp, SWT.NONE);
        createImageButton.setText(getCreateImageButtonCaption());
        layoutData = new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.GRAB_HORIZONTAL);
        HiToolUtils.setWidthForOS(layoutData, 130, 160);
        // A fixed 240 hint overrides the OS-dependent width to fit the longer UFS caption.
        if (FastbootView.isSupportUfsSeries()) {
            layoutData.widthHint = 240;
        }
        createImageButton.setLayoutData(layoutData);
        createImageButton.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                createImageButton.setEnabled(false);
                // Every partition is checked and the viewer refreshed before createImage, so the
                // image always covers the full table regardless of earlier user choices.
                List<PartitionItem> children = getBurner().getPratitionInfo().getChildren();
                for (PartitionItem partitionItem : children) {
                    partitionItem.setChecked(true);
                }
                updateSelection();

                createImage();
            }
        });

        createUsbPackageButton = new Button(buttonComp, SWT.NONE);
        createUsbPackageButton.setText(LABEL_CREATE_USB_PACKAGE);
        layoutData = new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.GRAB_HORIZONTAL);
        HiToolUtils.setWidthForOS(layoutData, 120, 160);

        createUsbPackageButton.setLayoutData(layoutData);
        createUsbPackageButton.addListener(SWT.Selection, new Listener() {

            @Override
            public void handleEvent(Event event) {
                // Stops before any dialog when the burner reports the HiPro image cannot be
                // created.
                if (!checkStatus(((EmmcBurner) getBurner()).checkCreateHiproImage())) {
                    return;
                }
                List<PartitionItem> children = getBurner().getPratitionInfo().getChildren();

                // Only the last entry is inspected, and only when it is checked. Example: with
                // three partitions, index 2 is validated by checkLastPartition, and a false result
                // aborts; an empty list skips the loop.
                int size = children.size();
                for (int i = 0; i < size; i++) {
                    PartitionItem partition = children.get(i);

                    if (i == size - 1 && partition.isChecked()) {
                        if (!((EmmcBurner)getBurner()).getBurnerWorker().checkLastPartition(children)) {
                            return;
                        }
                    }
                }
                SelectHiProDialog selectHiProDialog = new SelectHiProDialog(Display.getDefault().getActiveShell(), burner, children);
                int open = selectHiProDialog.open();
                if (open == Window.OK) {
                    String selectHiProWay = selectHiProDialog.getSelectHiProWay();
                    // Serial goes to handleCreateUsbPackage, usb to the zip export below; any
                    // other value, or a cancelled dialog, does nothing.
                    if (selectHiProWay.equals("serial")) {
                        HiToolStatistics.INSTANCE.logUsage("HiBurn",
                                "Create HiPro-serial Image By Emmc",
                                "ChipName: " + burner.getBurnContext().getDeviceSetting().getName());
                        HiToolStatistics.INSTANCE.logToolInUse("HiBurn");
                        handleCreateUsbPackage();
                    } else if (selectHiProWay.equals("usb")) {
                        HiToolStatistics.INSTANCE.logUsage("HiBurn",
                                "Create HiPro-usb Image By Emmc",
                                "ChipName: " + burner.getBurnContext().getDeviceSetting().getName());
                        HiToolStatistics.INSTANCE.logToolInUse("HiBurn");
                        FileDialog dialog;
                        try {
                            dialog = new FileDialog(getShell(), SWT.SAVE);
                            dialog.setOverwrite(true);
                            dialog.setFileName("hipro_usb.zip");

                            String filePath = dialog.open();

                            // A null path means the save dialog was cancelled, so the UI is left
                            // enabled.
                            if (filePath != null) {
                                disableUI();
                                IFastbootProgressMonitor monitor = getProgressMonitor(ToolType.Composite);
                                monitor.getEvent().setBurner(getBurner());
                                // The full path returned by open is replaced by the dialog's
                                // directory, and the file name is passed separately to
                                // handleCreateHiProUsb.
                                filePath = dialog.getFilterPath();
                                String fileName = dialog.getFileName();
                                handleCreateHiProUsb(monitor, filePath ,fileName);
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                   }
                }

            }
        });

        // Replaces the span-6 data set at the top of this method, so the button row finally spans
        // five parent columns and fills horizontally.
        buttonComp.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 5, 1));

    }

    @Override
    protected void disableUI() {
        // Mirrors enableButtons for the other controls; the burn button is not touched here.
        super.disableUI();
        if (this.isDisposed()) {
            return;
        }
        if (this.eraseButton != null && !this.eraseButton.isDisposed()) {
            this.eraseButton.setEnabled(false);
        }
        if (this.uploadButton != null && !this.uploadButton.isDisposed()) {
            this.uploadButton.setEnabled(false);
        }
        if (this.createImageButton != null && !this.createImageButton.isDisposed()) {
            this.createImageButton.setEnabled(false);
        }

        if (this.browseButton != null && !this.browseButton.isDisposed()) {
            this.browseButton.setEnabled(false);
        }

        if (this.saveButton != null && !this.saveButton.isDisposed()) {
            this.saveButton.setEnabled(false);
        }
        if (this.createPartitionTable != null && !this.createPartitionTable.isDisposed()) {
            this.createPartitionTable.setEnabled(false);
        }

        if (this.programmerFileBrowseButton != null && !this.programmerFileBrowseButton.isDisposed()) {
            this.programmerFileBrowseButton.setEnabled(false);
        }

        if (this.createUsbPackageButton != null && !this.createUsbPackageButton.isDisposed()) {
            this.createUsbPackageButton.setEnabled(false);
        }
    }

    @Override
    public IEmmcBurner getBurner() {
        // Narrowing cast; the constructor's burner must implement IEmmcBurner or every call here
        // fails with a ClassCastException.
        return (IEmmcBurner) super.getBurner();
    }

    @Override
    protected void handleCreateUsbPackage() {
        // Unlike the create-image action, the current checked states are kept, so the package
        // reflects the user's selection.
        List<PartitionItem> children = getBurner().getPratitionInfo().getChildren();
        FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
        dialog.setOverwrite(true);
        dialog.setFileName("usb_update.bin");

        String filePath = dialog.open();

        // Cancelling the save dialog leaves everything enabled; otherwise the UI is disabled
        // before the image build starts, and the monitor event carries the burner.
        if (filePath != null) {
            disableUI();
            IFastbootProgressMonitor monitor = getProgressMonitor(ToolType.Composite);
            monitor.getEvent().setBurner(getBurner());
            ((EmmcBurner) getBurner()).createHiProImage(monitor,
                    filePath,
                    children);
        }

    }

    /**
     * Static so it holds no reference to the panel; it keeps no state, so inputChanged and dispose
     * have nothing to do.
     */
    private static class ViewerContentProvider implements IStructuredContentProvider {
        public void inputChanged(final Viewer v, final Object oldInput, final Object newInput) {
        }

        public void dispose() {
        }

        public Object[] getElements(final Object parent) {
            // Only an EmmcBurner input yields rows, one per child; any other input, including
            // null, gives an empty table.
            if (parent instanceof EmmcBurner) {
                return ((EmmcBurner) parent).getChildren().toArray();
            } else {
                return new Object[] {};
            }
        }
    }

}
