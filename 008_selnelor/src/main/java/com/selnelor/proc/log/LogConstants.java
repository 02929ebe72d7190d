/*
 * Gives the logger properties location as a relative path and as a bundle resource URL resolved
 * when the class loads.
 */
package com.selnelor.proc.log;

import com.selnelor.proc.Activator;

import java.net.URL;

public class LogConstants {
	public final static String PROPERTIES_FILE = "./logger.properties";
	public final static URL PROPERTIES_URL = Activator.getDefault().getBundle().getResource("logger.properties");
}
