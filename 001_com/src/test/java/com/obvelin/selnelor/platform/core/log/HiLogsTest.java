package com.obvelin.selnelor.platform.core.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obvelin.huawei.platform.osgi.internal.log.EclipseLogListener;
import com.obvelin.huawei.platform.osgi.internal.log.HiLogFormatter;
import com.obvelin.selnelor.platform.core.internal.JaxbUtils;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Records as the log listener writes them, read the way the log viewer queries them (the records
 * of a file in one log element) and exported again.
 */
public class HiLogsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void recordsReadWithTheLevelsTheViewerQueriesAndExport() throws Exception {
		HiLogFormatter formatter = new HiLogFormatter(new EclipseLogListener(folder.getRoot()));
		LogRecord error = new LogRecord(Level.SEVERE, "The chip list could not be read.");
		error.setMillis(1000L);
		error.setThrown(new IllegalStateException("no file"));
		LogRecord info = new LogRecord(Level.INFO, "The device list was updated.");
		HiLogs logs = (HiLogs) JaxbUtils.readObject(HiLogs.class,
				new StringReader("<log>" + formatter.format(error) + formatter.format(info) + "</log>"), null, null, "obvelin_0.log");

		assertEquals(2, logs.getHilogs().size());
		HiLog first = logs.getHilogs().get(0);
		assertEquals(Arrays.asList("ERROR", 1000L, "The chip list could not be read."),
				Arrays.asList(first.getLevel(), first.getMillis(), first.getMessage()));
		assertTrue(first.getException().contains("no file"));
		assertEquals("INFO", logs.getHilogs().get(1).getLevel());
		StringWriter export = new StringWriter();
		JaxbUtils.writeObject(logs, export);
		assertTrue(export.toString().contains("level=\"ERROR\" millis=\"1000\""));
	}
}
