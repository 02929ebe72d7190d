package org.obvelin.connector.manager;

/**
 * The settings of one connector, kept by the connection manager under their key.
 */
public interface IConnectorSetting {

	public String getKey();

}
