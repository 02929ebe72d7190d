package org.obvelin.connector.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Represents a Connection.
 * 
 * Defines the name of the connection, returns an input stream, that is
 * connected with the device and sends data to the connector.
 * 
 */
public interface IConnection<T extends ISettings> {

    public String getName();

    public T getSettings();

    public void setSettings(T settings);

    public void setName(String name);

    public boolean updateSettings(T newSettings);

    /**
     * Sends the whole string; the single-character overload below sends one char. Either may throw
     * IOException.
     */
    public void send(String code) throws IOException;

    public void send(char c) throws IOException;

    /**
     * Registered streams are the ones that receive data from the connection; removing one stops
     * that delivery.
     */
    public void addOutputStream(OutputStream output);

    public void removeOutputStream(OutputStream output);

    public void close();

    public boolean isAutoReceive();

    public void setAutoReceive(boolean autoReceive);

    public OutputStream getRemoteOutputStream();

    public boolean isConnected();

    public InputStream getRemoteInputStream();

    public void setConnectionManager(IConnectionManager connectionManager);

}
