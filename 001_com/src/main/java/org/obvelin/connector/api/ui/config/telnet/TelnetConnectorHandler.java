package org.obvelin.connector.api.ui.config.telnet;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;
import org.obvelin.connector.manager.ConnectionManager;
import org.obvelin.connector.manager.IConnectorSetting;
import org.obvelin.connector.manager.telnet.TelnetConnectorSetting;

/**
 * The connector tool bar's two commands: connect to a board's telnet (asking for the setting,
 * filled with the last one) and disconnect.
 */
public class TelnetConnectorHandler extends AbstractHandler {

    public static final String CONNECT_ID = "org.obvelin.connector.telnet.connect"; //$NON-NLS-1$

    @Override
    public Object execute(ExecutionEvent event) {
        ConnectionManager manager = ConnectionManager.INSTANCE;
        if (!CONNECT_ID.equals(event.getCommand().getId())) {
            manager.disconnect();
            return null;
        }
        Shell shell = HandlerUtil.getActiveShell(event);
        TelnetSetting setting = new TelnetSetting();
        IConnectorSetting last = manager.getConnectionSettingsByKey(manager.getCurrentSettingKey());
        if (last instanceof TelnetConnectorSetting) {
            TelnetSetting old = ((TelnetConnectorSetting) last).getTelnetSetting();
            setting.setHost(old.getHost());
            setting.setNetworkPort(old.getNetworkPort());
            setting.setUserName(old.getUserName());
            setting.setPassword(old.getPassword());
            setting.setCommandPrompt(old.getCommandPrompt());
        }
        if (new TelnetSettingDialog(shell, setting).open() != Window.OK) {
            return null;
        }
        try {
            if (!manager.connect(new TelnetConnectorSetting(setting))) {
                MessageDialog.openError(shell, Messages.TelnetSetting_Title,
                    Messages.TelnetSetting_Closed + " " + setting.getSummary()); //$NON-NLS-1$
            }
        } catch (Exception e) {
            MessageDialog.openError(shell, Messages.TelnetSetting_Title,
                setting.getSummary() + ": " + e.getMessage()); //$NON-NLS-1$
        }
        return null;
    }
}
