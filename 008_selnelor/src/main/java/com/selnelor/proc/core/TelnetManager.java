/*
 * Tracks the active telnet connection and runs commands on it one at a time. Received output is
 * copied into a static buffer capped at 100000 characters. sendCommond clears the buffer, sends
 * the command line and spins for up to 10 s until the prompt appears, then returns the buffer
 * text. The connected and unconnectioning events set the connection and prompt, raise the global
 * debug state and close actions. All of this state is static, so it is shared by every caller.
 */
package com.selnelor.proc.core;

import com.selnelor.proc.server.GlobleInfo;
import com.selnelor.proc.utils.ProcUtils;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.obvelin.connector.api.IConnection;
import org.obvelin.connector.api.telnet.TelnetConnection;
import org.obvelin.connector.manager.ConnectionManager;
import org.obvelin.connector.manager.IConnectorSetting;
import org.obvelin.connector.manager.IManagerChangedListener2;

public class TelnetManager implements IManagerChangedListener2
{
	private static TelnetManager instance = new TelnetManager();
	private static TelnetConnection telnetConnection;

	public static TelnetConnection getTelnetConnection()
	{
		return telnetConnection;
	}

	public static void setTelnetConnection(TelnetConnection telnetConnection)
	{
		TelnetManager.telnetConnection = telnetConnection;
	}

	/**
	 * Holds what the telnet connection has sent since the last clear, through currentReceivedOut.
	 */
	private static final StringBuffer receivedBuffer = new StringBuffer(100000);

	static Logger logger = LogManager.getLogger(TelnetManager.class);
	/**
	 * Null until a connection supplies a prompt. In that case the wait loop looks for "#" instead.
	 */
	private static String commandPrompt;
	public static final int TEMP_STR_LEN = 10;
	public static final String COMMAND_CAT_BVT_CHN = "cat /proc/umap/";
	public static final int CAT_TIME = 250;
	public static final int WAIT_TIME = 10000;

	public static void setCommandPrompt(String commandPrompt)
	{
		TelnetManager.commandPrompt = commandPrompt;
	}

	private TelnetManager()
	{
	}

	public final static OutputStream currentReceivedOut = new OutputStream()
	{
		@Override
		public void write(int b) throws IOException
		{
			// At 100000 characters the buffer is emptied, and the byte that arrived at that point
			// is discarded, so earlier output is lost.
			if (receivedBuffer.length() < 100000) {
				receivedBuffer.append((char) b);
			} else {
				receivedBuffer.delete(0, receivedBuffer.length());
			}
		}
	};

	@Override
	public void connectionSettingRemoved(IConnectorSetting connectionSettings)
	{
	}

	@Override
	public void connectionSettingAdded(IConnectorSetting connectionSettings)
	{
	}

	@Override
	public void connected(IConnection<?> connection)
	{
		// Uses the connection manager's active connection rather than the connection passed in.
		IConnection<?> activeConnection = ConnectionManager.INSTANCE
				.getActiveConnection();
		if (activeConnection == null || !activeConnection.isConnected()) {
			logger.error(this + "activeConnection is null");
			return;
		}
		if (activeConnection instanceof TelnetConnection) {
			// Locks the same instance as sendCommond, so switching connections cannot happen
			// during a command.
			synchronized (this) {
				setTelnetConnection((TelnetConnection) activeConnection);
				// Registering the stream sends every received byte into receivedBuffer.
				telnetConnection.addOutputStream(currentReceivedOut);
				telnetConnection.setAutoReceive(true);
				if (telnetConnection.getSettings().getCommandPrompt() != null) {
					setCommandPrompt(telnetConnection.getSettings()
							.getCommandPrompt());
				}
				// DebuggerThread treats a true debug state as a request to stop its loop.
				GlobleInfo.intance.setDebugState(true);
			}
		}
	}

	@Override
	public void unconnectioned(IConnection<?> connection)
	{
	}

	@Override
	public void activeConnectionChanged()
	{
	}
	
	@Override
	public void unconnectioning(IConnection<?> connection){
		// Only telnet connections that are closing close the open actions.
		if(connection instanceof TelnetConnection){
			ProcUtils.closeAllAction();
		}		
	}
	
	/**
	 * Returns everything received since the send, including any echo and the prompt. After a 10 s
	 * timeout it returns only what has arrived so far.
	 */
	public synchronized String sendCommond(String common)
	{
		executeCommand(common);
		return receivedBuffer.toString();
	}

	public void deleteReceivedBuffer()

	{
		receivedBuffer.delete(0, receivedBuffer.length());
	}

	private void executeCommand(String commandString)
	{
		// Without a live connection, nothing is sent. The stop flag is raised, everything is
		// closed, and the caller gets the current buffer text.
		if (telnetConnection == null || !telnetConnection.isConnected()) {
			logger.info("Disconnect telnet ");
			GlobleInfo.intance.setDebugState(true);
			ProcUtils.closeAll();
			return;
		}

		try {
			executeUserUICommand(telnetConnection, commandString + "\n");

		} catch (IOException e) {
			logger.info(e.getMessage());
			e.printStackTrace();
		}

		// wait max 10 s
		long receiveTime = System.currentTimeMillis();
		// A busy wait with no sleep. It ends when the prompt text or "#" appears in the buffer, or
		// after WAIT_TIME ms.
		while (true && (System.currentTimeMillis() - receiveTime < WAIT_TIME)) {

			if (commandPrompt != null) {
				if (receivedBuffer.toString().indexOf(commandPrompt) != -1) {
					break;
				}
			} else {
				if (receivedBuffer.toString().indexOf("#") != -1) {
					break;
				}
			}
		}
	}

	private void executeUserUICommand(IConnection<?> connection, String command)
			throws IOException
	{
		connection.setAutoReceive(true);
		// The buffer is cleared before sending, so output from earlier commands cannot match the
		// prompt test.
		receivedBuffer.delete(0, receivedBuffer.length());
		connection.send(command);
	}

	public static TelnetManager getInstance()
	{
		return instance;
	}
}
