package com.obvelin.huawei.platform.api;

import org.eclipse.core.runtime.Plugin;

/**
 * Hands out an IHisiLog bound to the given plugin.
 */
public interface IHisiLogManager {
	
	/** Get the log for the given plugin */
	public IHisiLog getHisiLog(Plugin plugin);
	
}
