/*
 * Hands the workbench's action bar configurer to ActionBarAdvisorHack and adds no behavior of its
 * own.
 */
package com.obvelin.huawei.platform.rcp;

import com.obvelin.huawei.platform.rcp.internal.ActionBarAdvisorHack;

import org.eclipse.ui.application.IActionBarConfigurer;

public class ApplicationActionBarAdvisor extends ActionBarAdvisorHack {

	public ApplicationActionBarAdvisor(IActionBarConfigurer configurer) {
		super(configurer);
	}


}
