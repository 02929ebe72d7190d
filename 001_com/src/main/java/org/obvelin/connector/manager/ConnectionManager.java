package org.obvelin.connector.manager;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.obvelin.connector.api.IConnection;
import org.obvelin.connector.api.telnet.TelnetConnection;
import org.obvelin.connector.manager.telnet.TelnetConnectorSetting;
import org.obvelin.exceptions.TelnetLoginException;
import org.obvelin.exceptions.TimeoutException;

/**
 * Holds the platform's connector settings and its one active connection, and tells the listeners
 * (the tools) when it changes.
 */
public class ConnectionManager {

	public static final ConnectionManager INSTANCE = new ConnectionManager();

	private final List<IManagerChangedListener2> listeners = new CopyOnWriteArrayList<IManagerChangedListener2>();

	private final Map<String, IConnectorSetting> settings = new LinkedHashMap<String, IConnectorSetting>();

	private String currentSettingKey;

	private IConnection<?> activeConnection;

	private ConnectionManager() {
	}

	public void addManagerChangedListener(IManagerChangedListener2 listener) {
		listeners.add(listener);
	}

	public void removeManagerChangedListener(IManagerChangedListener2 listener) {
		listeners.remove(listener);
	}

	public IConnection<?> getActiveConnection() {
		return activeConnection;
	}

	/**
	 * Key of the setting the active (or last) connection was made with.
	 */
	public String getCurrentSettingKey() {
		return currentSettingKey;
	}

	public IConnectorSetting getConnectionSettingsByKey(String key) {
		return settings.get(key);
	}

	/**
	 * Closes the active connection, opens and logs in a telnet connection with the setting, and
	 * makes it the active one. A failed login leaves no active connection and returns false.
	 */
	public synchronized boolean connect(TelnetConnectorSetting setting)
			throws IOException, TimeoutException, TelnetLoginException {
		disconnect();
		if (!settings.containsKey(setting.getKey())) {
			settings.put(setting.getKey(), setting);
			for (IManagerChangedListener2 listener : listeners) {
				listener.connectionSettingAdded(setting);
			}
		}
		currentSettingKey = setting.getKey();
		TelnetConnection connection = (TelnetConnection) TelnetConnection.createConnection(setting.getTelnetSetting());
		if (!connection.login()) {
			connection.close();
			return false;
		}
		activeConnection = connection;
		for (IManagerChangedListener2 listener : listeners) {
			listener.activeConnectionChanged();
		}
		for (IManagerChangedListener2 listener : listeners) {
			listener.connected(connection);
		}
		return true;
	}

	/**
	 * Closes the active connection, if any, telling the listeners before and after.
	 */
	public synchronized void disconnect() {
		IConnection<?> connection = activeConnection;
		if (connection == null) {
			return;
		}
		for (IManagerChangedListener2 listener : listeners) {
			listener.unconnectioning(connection);
		}
		activeConnection = null;
		connection.close();
		for (IManagerChangedListener2 listener : listeners) {
			listener.unconnectioned(connection);
		}
		for (IManagerChangedListener2 listener : listeners) {
			listener.activeConnectionChanged();
		}
	}
}
