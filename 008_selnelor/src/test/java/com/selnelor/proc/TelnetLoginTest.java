package com.selnelor.proc;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.obvelin.connector.api.telnet.TelnetConnection;
import org.obvelin.connector.api.ui.config.telnet.TelnetSetting;
import org.obvelin.exceptions.TelnetLoginException;

import stubs.board.BoardShell;

/**
 * The login every job's telnet session rests on: the board refuses a wrong password, and the
 * connection says so instead of waiting for a prompt.
 */
public class TelnetLoginTest {

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		BoardShell board = new BoardShell(0, "root", "secret");
		board.start();
		TelnetSetting setting = new TelnetSetting();
		setting.setHost("127.0.0.1");
		setting.setNetworkPort(board.getPort());
		setting.setPassword("wrong");
		try {
			((TelnetConnection) TelnetConnection.createConnection(setting)).login();
			fail("logged in with a wrong password");
		} catch (TelnetLoginException e) {
			assertTrue(e.getMessage().contains("root"));
		}
		setting.setPassword("secret");
		assertTrue(((TelnetConnection) TelnetConnection.createConnection(setting)).login());
		board.close();
	}
}
