package org.obvelin.connector.manager;

import org.obvelin.connector.api.IConnection;

/**
 * Told by the connection manager when settings come and go and when the active connection is
 * connected, about to be closed, or closed.
 */
public interface IManagerChangedListener2 {

	public void connectionSettingAdded(IConnectorSetting connectionSettings);

	public void connectionSettingRemoved(IConnectorSetting connectionSettings);

	public void activeConnectionChanged();

	/**
	 * The connection is open, logged in and already the active one.
	 */
	public void connected(IConnection<?> connection);

	/**
	 * The connection is about to be closed; it is still the active one.
	 */
	public void unconnectioning(IConnection<?> connection);

	public void unconnectioned(IConnection<?> connection);

}
