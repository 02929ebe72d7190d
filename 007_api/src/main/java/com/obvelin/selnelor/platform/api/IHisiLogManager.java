/*
 * Looks up the IHisiLog to use for a given Eclipse plugin.
 */
package com.obvelin.selnelor.platform.api;

import org.eclipse.core.runtime.Plugin;

public interface IHisiLogManager
{

	public IHisiLog getHisiLog(Plugin plugin);

}
