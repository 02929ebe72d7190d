package org.obvelin.connector.api.ui.config.telnet;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Asks for the telnet setting of a board: host, port, user, password and command prompt.
 */
public class TelnetSettingDialog extends Dialog {

    private final TelnetSetting telnetSetting;

    private Text host;

    private Text port;

    private Text user;

    private Text password;

    private Text prompt;

    public TelnetSettingDialog(Shell parentShell, TelnetSetting telnetSetting) {
        super(parentShell);
        this.telnetSetting = telnetSetting;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        area.setLayout(new GridLayout(2, false));
        host = createText(area, Messages.TelnetSetting_Host, telnetSetting.getHost(), SWT.BORDER);
        port = createText(area, Messages.TelnetSetting_Port, String.valueOf(telnetSetting.getNetworkPort()), SWT.BORDER);
        user = createText(area, Messages.TelnetSetting_User, telnetSetting.getUserName(), SWT.BORDER);
        password = createText(area, Messages.TelnetSetting_Password, telnetSetting.getPassword(),
            SWT.BORDER | SWT.PASSWORD);
        prompt = createText(area, Messages.TelnetSetting_Prompt, telnetSetting.getCommandPrompt(), SWT.BORDER);
        return area;
    }

    private Text createText(Composite parent, String label, String value, int style) {
        new Label(parent, SWT.NONE).setText(label);
        Text text = new Text(parent, style);
        text.setText(value);
        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        data.widthHint = 200;
        text.setLayoutData(data);
        return text;
    }

    /**
     * Keeps the dialog open while the port is not a number or the host is empty.
     */
    @Override
    protected void okPressed() {
        int networkPort;
        try {
            networkPort = Integer.parseInt(port.getText().trim());
        } catch (NumberFormatException e) {
            MessageDialog.openWarning(getShell(), Messages.TelnetSetting_Title, Messages.TelnetSetting_InvalidPort);
            return;
        }
        if (host.getText().trim().isEmpty()) {
            MessageDialog.openWarning(getShell(), Messages.TelnetSetting_Title, Messages.TelnetSetting_EmptyHost);
            return;
        }
        telnetSetting.setHost(host.getText().trim());
        telnetSetting.setNetworkPort(networkPort);
        telnetSetting.setUserName(user.getText());
        telnetSetting.setPassword(password.getText());
        telnetSetting.setCommandPrompt(prompt.getText());
        super.okPressed();
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(Messages.TelnetSetting_Title);
    }
}
