/*
 * JAXB root element log, whose repeated record elements bind to a list of HiLog.
 */
package com.obvelin.selnelor.platform.core.log;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "log")
public class HiLogs {

	/**
	 * Stays null until setHilogs runs; the getter hands back this same list.
	 */
	ArrayList<HiLog> hilogs;

	public ArrayList<HiLog> getHilogs() {
		return hilogs;
	}

	@XmlElement(name = "record")
	public void setHilogs(ArrayList<HiLog> hilogs) {
		this.hilogs = hilogs;
	}

}
