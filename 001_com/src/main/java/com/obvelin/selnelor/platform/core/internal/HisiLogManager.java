/*
 * Serves per-plugin logs through the manager interface by delegating straight to
 * HisiErrorLog.getInstance.
 */
package com.obvelin.selnelor.platform.core.internal;

import com.obvelin.selnelor.platform.api.IHisiLog;
import com.obvelin.selnelor.platform.api.IHisiLogManager;

import org.eclipse.core.runtime.Plugin;

public class HisiLogManager implements IHisiLogManager {

	public IHisiLog getHisiLog(Plugin plugin) {
		return HisiErrorLog.getInstance(plugin);
	}

}
