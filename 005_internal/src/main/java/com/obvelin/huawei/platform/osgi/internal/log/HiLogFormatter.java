package com.obvelin.huawei.platform.osgi.internal.log;

import com.obvelin.huawei.platform.osgi.internal.PluginToolManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.osgi.service.log.LogEntry;

/**
 * Writes each log record as a record element naming the tool of the logged bundle, the form in
 * which LogSynManager finds the records to delete.
 */
public class HiLogFormatter extends Formatter {
	private final EclipseLogListener listener;

	public HiLogFormatter(EclipseLogListener listener) {
		this.listener = listener;
	}

	public String format(LogRecord record) {
		LogEntry entry = listener.getLogEntry();
		String symbolicName = entry == null || entry.getBundle() == null ? "" : entry.getBundle().getSymbolicName();
		StringBuilder sb = new StringBuilder("<").append(HiLogConstants.RECORD_PROPERTY);
		attribute(sb, HiLogConstants.TOOL_SYMBOLICNAME_PROPERTY, symbolicName);
		attribute(sb, HiLogConstants.TOOL_NAME_PROPERTY, PluginToolManager.getInstance().getToolNameByBundleID(symbolicName));
		// errors (SEVERE) under the name the log viewer queries them by
		attribute(sb, HiLogConstants.LEVEL_PROPERTY, record.getLevel() == Level.SEVERE ? "ERROR" : record.getLevel().getName());
		attribute(sb, HiLogConstants.MILLIS_PROPERTY, String.valueOf(record.getMillis()));
		sb.append(">");
		element(sb, HiLogConstants.DATE_PROPERTY, new Date(record.getMillis()).toString());
		element(sb, HiLogConstants.MESSAGE_PROPERTY, formatMessage(record));
		if (record.getThrown() != null) {
			StringWriter sw = new StringWriter();
			record.getThrown().printStackTrace(new PrintWriter(sw));
			element(sb, HiLogConstants.EXCEPTION_PROPERTY, sw.toString());
		}
		return sb.append("</").append(HiLogConstants.RECORD_PROPERTY).append(">\n").toString();
	}

	private static void attribute(StringBuilder sb, String name, String value) {
		sb.append(' ').append(name).append("=\"").append(value).append('"');
	}

	private static void element(StringBuilder sb, String name, String text) {
		sb.append('<').append(name).append("><![CDATA[").append(text).append("]]></").append(name).append('>');
	}
}
