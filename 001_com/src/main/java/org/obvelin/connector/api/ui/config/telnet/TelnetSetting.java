package org.obvelin.connector.api.ui.config.telnet;

import org.obvelin.connector.api.ISettings;

/**
 * Contains the settings for a telnet connection to a board: host, port, the login and the
 * command prompt that ends each reply of the board's shell.
 */
public class TelnetSetting implements ISettings {

    private String host = "";

    private int networkPort = 23;

    private String userName = "root";

    private String password = "";

    private String commandPrompt = "# ";

    /**
     * Seconds to wait for the board while connecting and logging in.
     */
    private int timeout = 10;

    @Override
    public String getSummary() {
        return host + ":" + networkPort; //$NON-NLS-1$
    }

    @Override
    public int getTimeout() {
        return timeout;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getNetworkPort() {
        return networkPort;
    }

    public void setNetworkPort(int networkPort) {
        this.networkPort = networkPort;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getCommandPrompt() {
        return commandPrompt;
    }

    public void setCommandPrompt(String commandPrompt) {
        this.commandPrompt = commandPrompt;
    }
}
