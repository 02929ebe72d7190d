package com.obvelin.selnelor.platform.core.log;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * One record of a platform log file: the tool that logged it, its level and time as attributes,
 * the date, message and exception as elements.
 */
public class HiLog {
	private String toolSymbolicName;
	private String toolName;
	private String level;
	private long millis;
	private String date;
	private String message;
	private String exception;

	public String getToolSymbolicName() {
		return toolSymbolicName;
	}

	@XmlAttribute(name = HiLogConstants.TOOL_SYMBOLICNAME_PROPERTY)
	public void setToolSymbolicName(String toolSymbolicName) {
		this.toolSymbolicName = toolSymbolicName;
	}

	public String getToolName() {
		return toolName;
	}

	@XmlAttribute(name = HiLogConstants.TOOL_NAME_PROPERTY)
	public void setToolName(String toolName) {
		this.toolName = toolName;
	}

	public String getLevel() {
		return level;
	}

	@XmlAttribute(name = HiLogConstants.LEVEL_PROPERTY)
	public void setLevel(String level) {
		this.level = level;
	}

	public long getMillis() {
		return millis;
	}

	@XmlAttribute(name = HiLogConstants.MILLIS_PROPERTY)
	public void setMillis(long millis) {
		this.millis = millis;
	}

	public String getDate() {
		return date;
	}

	@XmlElement(name = HiLogConstants.DATE_PROPERTY)
	public void setDate(String date) {
		this.date = date;
	}

	public String getMessage() {
		return message;
	}

	@XmlElement(name = HiLogConstants.MESSAGE_PROPERTY)
	public void setMessage(String message) {
		this.message = message;
	}

	public String getException() {
		return exception;
	}

	@XmlElement(name = HiLogConstants.EXCEPTION_PROPERTY)
	public void setException(String exception) {
		this.exception = exception;
	}
}
