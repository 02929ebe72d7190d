package org.obvelin.connector.api.ui.config.telnet;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {

    private static final String BUNDLE_NAME = "org.obvelin.connector.api.ui.config.telnet.messages"; //$NON-NLS-1$

    public static String TelnetSetting_Title;

    public static String TelnetSetting_Host;

    public static String TelnetSetting_Port;

    public static String TelnetSetting_User;

    public static String TelnetSetting_Password;

    public static String TelnetSetting_Prompt;

    public static String TelnetSetting_InvalidPort;

    public static String TelnetSetting_EmptyHost;

    public static String TelnetSetting_Closed;

    static {
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    private Messages() {
    }
}
