package com.selnelor.proc;

import static org.junit.Assert.assertTrue;

import com.selnelor.proc.core.RecordingLogMppThread;
import com.selnelor.proc.core.SendCommandThread;
import com.selnelor.proc.server.GlobleInfo;
import com.selnelor.proc.server.TelnetServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * Recording logmpp against the stand-in board as RecordingLogMppAction starts it: its own telnet
 * session runs "cat /dev/logmpp" and hands on the records, which the recorder writes as CSV rows.
 * (Its echo to the LogMpp console needs the workbench.)
 */
public class LogMppRecordingTest {

	@Test
	public void recordsBecomeCsvRows() throws Exception {
		ProcTestSupport.connect();
		GlobleInfo.intance.setLogMppInfo(null);
		TelnetServer server = GlobleInfo.intance.getTelnetServer();
		server.setActive(true);
		SendCommandThread command = new SendCommandThread(server, "cat /dev/logmpp");
		command.setActive(true);
		new Thread(command).start();
		Thread.sleep(4500);
		command.setActive(false);
		server.setActive(false);
		String records = GlobleInfo.intance.getLogMppInfo();
		assertTrue(records, records.contains("<3>[     vi] [Func]:ViCheckSignal"));

		ByteArrayOutputStream csv = new ByteArrayOutputStream();
		OutputStreamWriter writer = new OutputStreamWriter(csv, StandardCharsets.UTF_8);
		Method rows = RecordingLogMppThread.class.getDeclaredMethod("processLogMpps", String.class, String.class,
				OutputStreamWriter.class);
		rows.setAccessible(true);
		rows.invoke(new RecordingLogMppThread("unused.csv", null), records, "2024-01-01 10:00:00", writer);
		String text = csv.toString(StandardCharsets.UTF_8);
		assertTrue(text, text.contains("\"2024-01-01 10:00:00\",\"3\",\"     vi\","
				+ "\" [Func]:ViCheckSignal [Line]:433 [Error]:dev 0 chn 1 no input signal\r\n\""));
		assertTrue(text, text.matches("(?s).*\"2024-01-01 10:00:00\",\"6\",\"   venc\","
				+ "\" \\[Func\\]:VencSendStream \\[Line\\]:120 \\[Info\\]:chn 0 stream count \\d+\r\n\".*"));
	}
}
