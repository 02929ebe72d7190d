package org.obvelin.connector.api;

/**
 * Callback that lets a connection report that it was interrupted.
 */
public interface IConnectionManager {
	
	/**
	 * Notifies the connection manager that the connection was interrupted.
	 * @param current
	 */
	void notifyConnectionInterrupted(IConnection<?> current);
	
	
}
