/*
 * Shows the I2C settings page in a modal JFace dialog and, when OK is pressed, writes the edits
 * back into the I2cSetting passed to the constructor. The page is built inside createDialogArea,
 * so okPressed relies on that having run first. Pressing cancel leaves the setting untouched. The
 * main method opens the dialog on a new shell and prints the resulting summary once the dialog
 * closes.
 */
package org.obvelin.connector.api.ui.config.i2c;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class I2cSettingDialog extends Dialog {
    private String title = "I2c Settings";

    private I2cSettingsPage i2sSettingPage;

    private I2cSetting i2cSetting;

    public I2cSettingDialog(Shell parentShell, I2cSetting i2cSetting) {
        super(parentShell);
        this.i2cSetting = i2cSetting;
    }

    protected org.eclipse.swt.widgets.Control createDialogArea(org.eclipse.swt.widgets.Composite parent) {
        Control createDialogArea = super.createDialogArea(parent);
        i2sSettingPage = new I2cSettingsPage(i2cSetting);
        i2sSettingPage.createControl((Composite) createDialogArea);
        return createDialogArea;
    };

    protected void okPressed() {
        // Copies the widget values into the setting before the base class closes the dialog and
        // disposes its widgets. In the reverse order, the page would read controls that are
        // already disposed.
        i2sSettingPage.saveSettings();
        super.okPressed();
    }

    protected org.eclipse.swt.graphics.Point getInitialSize() {
        return new Point(400, 300);
    };

    protected void configureShell(org.eclipse.swt.widgets.Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(title);
    };

    protected void createButtonsForButtonBar(org.eclipse.swt.widgets.Composite parent) {
        // The button bar is centered, and its OK and cancel buttons are added with the standard
        // JFace IDs so that the base class handles their presses.
        GridData layoutData = new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.VERTICAL_ALIGN_CENTER);
        parent.setLayoutData(layoutData);
        createButton(parent, IDialogConstants.OK_ID, "确定", false);
        createButton(parent, IDialogConstants.CANCEL_ID, "取消", false);
    };

    public static void main(String[] args) {
        I2cSetting i2cSetting = new I2cSetting();
        I2cSettingDialog i2cSettingDialog = new I2cSettingDialog(new Shell(), i2cSetting);
        i2cSettingDialog.open();
        System.out.println(i2cSetting.getSummary());
    }

}
