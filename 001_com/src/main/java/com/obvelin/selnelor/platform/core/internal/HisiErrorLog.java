/*
 * Wraps a plugin's Eclipse log and bundle symbolic name and turns each call into a Status of the
 * matching severity. Both values are captured in the constructor. If either could not be obtained,
 * every log method does nothing instead of failing.
 */
package com.obvelin.selnelor.platform.core.internal;

import com.obvelin.selnelor.platform.api.IHisiLog;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;

/**
 * 针对不同插件报错，将这个类的实例跟插件绑定
 */

public class HisiErrorLog implements IHisiLog {

	private static Map<Plugin, HisiErrorLog> map = new HashMap<Plugin, HisiErrorLog>();

	private ILog logger = null;

	private String pluginID = null;

	private HisiErrorLog(Plugin plugin) {
		// Any failure here, such as a plugin without a bundle, leaves the fields null, which the
		// log methods take as logging being off.
		try {
			logger = plugin.getLog();
			pluginID = plugin.getBundle().getSymbolicName();
		} catch (Exception e) {
		}
	}

	public static IHisiLog getInstance(Plugin plugin) {
			// A map hit is returned as is; otherwise a new instance is built for the plugin.
			IHisiLog hisiErrorLog = map.get(plugin);
			if (hisiErrorLog == null) {
				hisiErrorLog = (IHisiLog) new HisiErrorLog(plugin);
			}
			return hisiErrorLog;
	}

	public void logCancel(String message) {
		if (logger != null && pluginID != null) {
			logger.log(new Status(Status.CANCEL, pluginID, message));
		}
	}

	public void logError(String message, Throwable exception) {
		if (logger != null && pluginID != null) {
			// Error entries use code 0 and carry the throwable, so its stack trace reaches the
			// log.
			logger.log(new Status(Status.ERROR, pluginID, 0, message, exception));
		}
	}

	public void logInfo(String message) {
		if (logger != null && pluginID != null) {
			logger.log(new Status(Status.INFO, pluginID, message));
		}
	}

	public void logOk(String message) {
		if (logger != null && pluginID != null) {
			logger.log(new Status(Status.OK, pluginID, message));
		}
	}

	public void logWarning(String message) {
		if (logger != null && pluginID != null) {
			logger.log(new Status(Status.WARNING, pluginID, message));
		}
	}
}
