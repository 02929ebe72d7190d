package com.obvelin.selnelor.platform.rcp.internal;

import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;

/**
 * The workbench window advisor hooks UI events related to the workbench window
 * and defines its look.
 * 
 * 
 */
public class AppWindowAdvisor extends BaseWindowAdvisor {

	/**
	 * Each workbench window gets its own advisor and its own action bar advisor.
	 */
	public AppWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		super(configurer);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ui.application.WorkbenchWindowAdvisor#createActionBarAdvisor
	 * (org.eclipse.ui.application.IActionBarConfigurer)
	 */
	public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer configurer) {
		return new StandardActionBarAdvisor(configurer);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ui.application.WorkbenchWindowAdvisor#preWindowOpen()
	 */
	@Override
	public void preWindowOpen() {
		IWorkbenchWindowConfigurer configurer = getWindowConfigurer();
		// The perspective bar and status line are hidden before the window is created.
		configurer.setShowPerspectiveBar(false);
		configurer.setShowStatusLine(false);
	}
}
