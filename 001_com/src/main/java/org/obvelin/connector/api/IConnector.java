package org.obvelin.connector.api;

/**
 * Represents a connector with a name and its settings.
 * 
 */
public interface IConnector<T extends ISettings> {

    /**
     * Connector identified by name, holding settings of type T.
     */
    public String getName();

    public T getSettings();

    public void setSettings(T settings);

}
