/*
 * Dialog where the user picks a device list file and chooses to replace or append to the known
 * devices. On OK it checks that the path is non-empty and names an existing file, then passes the
 * file to the device manager. After a successful update it refreshes the device menu, logs the
 * update and closes; a failed check or update shows a message and leaves the dialog open.
 */
package com.obvelin.selnelor.platform.ui.internal;

import com.obvelin.selnelor.platform.core.PlatformCoreActivator;
import com.obvelin.selnelor.platform.ui.Messages;
import com.obvelin.selnelor.platform.ui.PlatformUIActivator;

import java.io.File;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class UpdateDeviceDialog extends Dialog {

    /**
     * Its selected value is "replace" or "append", which picks the boolean passed to
     * updateDevices.
     */
    private RadioButtonsArea radios;
    private Text fileField;

    public UpdateDeviceDialog(Shell parentShell) {
        super(parentShell);
        // Adds resizing to the default dialog shell style.
        setShellStyle(getShellStyle() | SWT.RESIZE);
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(Messages.UpdateDeviceDialog_0);
        newShell.setSize(480, 200);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite comp = (Composite) super.createDialogArea(parent);

        // Two radio buttons laid out in two columns; the first, "replace", is selected by default.
        radios = new RadioButtonsArea(comp, null, 2, new String[][] { { Messages.UpdateDeviceDialog_1, "replace" }, { Messages.UpdateDeviceDialog_3, "append" } });
        radios.setSelectedButton(0);

        // Composite with three columns that holds the file field, spanning the dialog
        // horizontally.
        Composite c = ControlFactory.createCompositeEx(comp, 3, GridData.FILL_HORIZONTAL, 1);
        fileField = ControlFactory.createFileField(c, Messages.UpdateDeviceDialog_5, Messages.UpdateDeviceDialog_6, null);

        return comp;
    }

    protected void buttonPressed(int buttonId) {
        // Button IDs 0 and 1 are the standard JFace OK and Cancel IDs.
        if (0 == buttonId) {
            String file = fileField.getText();
            // An empty path or a path that doesn't exist shows a message and returns, so the
            // dialog stays open for correction.
            if (file.length() == 0) {
                MessageDialog.openWarning(getShell(), Messages.UpdateDeviceDialog_7, Messages.UpdateDeviceDialog_8);
                return;
            }

            File chipList = new File(file);
            if (!chipList.exists()) {
                MessageDialog.openError(getShell(), Messages.UpdateDeviceDialog_9, Messages.UpdateDeviceDialog_10);
                return;
            }
            String error = "";
            if (error.length() > 0) {
                MessageDialog.openError(getShell(), Messages.UpdateDeviceDialog_11, error);
            } else {
                String selectedValue = radios.getSelectedValue();
                try {
                    // "replace" passes true and "append" passes false to updateDevices.
                    if (selectedValue.equals("replace")) {
                        PlatformUIActivator.getDefault().getDeviceManager().updateDevices(chipList, true);
                    } else if (selectedValue.equals("append")) { //$NON-NLS-1$
                        PlatformUIActivator.getDefault().getDeviceManager().updateDevices(chipList, false);
                    }
                } catch (Exception e) {
                    // A failed update shows its exception message and returns before the menu
                    // refresh, so the dialog stays open.
                    MessageDialog.openError(getShell(), Messages.UpdateDeviceDialog_9, e.getMessage());
                    return;
                }
                // The menu refresh, the log entry and closing the dialog happen only after the
                // update call returns without throwing.
                MenuUtils.refreshDeviceMenu();//刷新，所有的界面上指定菜单菜单
                PlatformCoreActivator.getLogger(PlatformUIActivator.getDefault()).logInfo(Messages.UPDATE_DEVICE_LOG);
                okPressed();
                return;
            }
        } else if (1 == buttonId) {
            cancelPressed();
        }

    }
}
