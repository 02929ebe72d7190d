/*
 * Workbench early-startup hook whose earlyStartup does nothing.
 */
package com.obvelin.selnelor.platform.core;

import org.eclipse.ui.IStartup;

public class StartUP implements IStartup {

	public void earlyStartup() {
	}

}
