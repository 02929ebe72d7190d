package org.obvelin.connector.api.telnet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.net.telnet.TelnetClient;
import org.obvelin.connector.api.IConnection;
import org.obvelin.connector.api.IConnectionManager;
import org.obvelin.connector.api.ui.config.telnet.TelnetSetting;
import org.obvelin.exceptions.TelnetLoginException;
import org.obvelin.exceptions.TimeoutException;

/**
 * A telnet connection to a board's shell. A reader thread collects the login dialogue, then
 * hands every received byte to the added output streams while auto receive is on.
 */
public class TelnetConnection implements IConnection<TelnetSetting> {

    private final TelnetClient client = new TelnetClient();

    private final List<OutputStream> outputs = new CopyOnWriteArrayList<OutputStream>();

    private TelnetSetting settings;

    private String name;

    private volatile boolean autoReceive;

    private volatile boolean connected;

    private volatile boolean loggedIn;

    /**
     * What the board sent while logging in.
     */
    private final StringBuilder loginText = new StringBuilder();

    /**
     * Kept for the IConnection contract; the platform's ConnectionManager closes connections
     * itself.
     */
    private IConnectionManager connectionManager;

    private TelnetConnection(TelnetSetting settings) {
        this.settings = settings;
        this.name = settings.getSummary();
    }

    /**
     * Opens the socket to the setting's host and port and starts reading; the caller logs in
     * next.
     */
    public static IConnection<?> createConnection(TelnetSetting setting) throws IOException {
        TelnetConnection connection = new TelnetConnection(setting);
        connection.client.setConnectTimeout(setting.getTimeout() * 1000);
        connection.client.connect(setting.getHost(), setting.getNetworkPort());
        connection.connected = true;
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                connection.receive();
            }
        }, "telnet " + connection.name);
        reader.setDaemon(true);
        reader.start();
        return connection;
    }

    /**
     * Answers the board's "login:" and "Password:" prompts with the setting's user and password
     * and waits, at most the setting's timeout, for the command prompt. Returns false when the
     * board closes the connection first.
     */
    public synchronized boolean login() throws IOException, TimeoutException, TelnetLoginException {
        long deadline = System.currentTimeMillis() + settings.getTimeout() * 1000L;
        boolean userSent = false;
        boolean passwordSent = false;
        while (true) {
            String tail = loginText.toString().trim().toLowerCase();
            if (tail.endsWith("login:")) {
                if (userSent) {
                    close();
                    throw new TelnetLoginException("Login incorrect: " + settings.getUserName());
                }
                send(settings.getUserName() + "\n");
                userSent = true;
                loginText.setLength(0);
            } else if (tail.endsWith("password:") && !passwordSent) {
                send(settings.getPassword() + "\n");
                passwordSent = true;
                loginText.setLength(0);
            } else if (loginText.indexOf(settings.getCommandPrompt()) >= 0) {
                loggedIn = true;
                return true;
            }
            long wait = deadline - System.currentTimeMillis();
            if (!connected) {
                return false;
            }
            if (wait <= 0) {
                close();
                throw new TimeoutException("No command prompt from " + settings.getSummary());
            }
            try {
                wait(wait);
            } catch (InterruptedException e) {
                close();
                throw new IOException(e);
            }
        }
    }

    /**
     * Collects what arrives for the login, then hands it to the output streams while auto
     * receive is on.
     */
    private void receive() {
        InputStream in = client.getInputStream();
        byte[] buffer = new byte[4096];
        try {
            int length;
            while ((length = in.read(buffer)) >= 0) {
                if (!loggedIn) {
                    synchronized (this) {
                        loginText.append(new String(buffer, 0, length, StandardCharsets.ISO_8859_1));
                        notifyAll();
                    }
                } else if (autoReceive) {
                    for (OutputStream output : outputs) {
                        output.write(buffer, 0, length);
                    }
                }
            }
        } catch (IOException e) {
            // the connection was closed
        }
        synchronized (this) {
            connected = false;
            notifyAll();
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public TelnetSetting getSettings() {
        return settings;
    }

    @Override
    public void setSettings(TelnetSetting settings) {
        this.settings = settings;
    }

    @Override
    public boolean updateSettings(TelnetSetting newSettings) {
        this.settings = newSettings;
        return true;
    }

    @Override
    public void send(String code) throws IOException {
        OutputStream out = client.getOutputStream();
        out.write(code.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    @Override
    public void send(char c) throws IOException {
        send(String.valueOf(c));
    }

    @Override
    public void addOutputStream(OutputStream output) {
        outputs.add(output);
    }

    @Override
    public void removeOutputStream(OutputStream output) {
        outputs.remove(output);
    }

    @Override
    public void close() {
        connected = false;
        try {
            client.disconnect();
        } catch (IOException e) {
            // already closed
        }
    }

    @Override
    public boolean isAutoReceive() {
        return autoReceive;
    }

    @Override
    public void setAutoReceive(boolean autoReceive) {
        this.autoReceive = autoReceive;
    }

    @Override
    public OutputStream getRemoteOutputStream() {
        return client.getOutputStream();
    }

    @Override
    public boolean isConnected() {
        return connected && client.isConnected();
    }

    @Override
    public InputStream getRemoteInputStream() {
        return client.getInputStream();
    }

    @Override
    public void setConnectionManager(IConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
    }
}
