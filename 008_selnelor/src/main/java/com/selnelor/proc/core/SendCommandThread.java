package com.selnelor.proc.core;

import com.selnelor.proc.server.TelnetServer;

public class SendCommandThread implements Runnable
{
	private String command;
	private TelnetServer server;
	private volatile boolean active;

	public SendCommandThread(TelnetServer server, String command)
	{
		this.command = command;
		this.server = server;
	}

	@Override
	public void run()
	{
		// Sends the command again and again with no pause until active is cleared. The field is
		// volatile, so another thread's change is seen here.
		while (active) {
			server.sendOnceCommond(command);
		}
	}

	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}
}
