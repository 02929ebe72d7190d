/*
 * String identifiers of workbench editors, views, an action set and a wizard, kept as interface
 * constants so other code can refer to them by name.
 */
package com.obvelin.selnelor.platform.ui;

public interface IPerspectiveIds {
	public static final String DEFAULT_EDITOR_ID = "org.eclipse.ui.DefaultTextEditor";
	public static final String ID_LOG_VIEW = "org.eclipse.pde.runtime.LogView";
	public static final String ID_CONSOLE_VIEW = "org.eclipse.ui.console.ConsoleView";
	public static final String SEARCH_VIEW_ID = "org.eclipse.search.ui.views.SearchView";
	public static final String LAUNCH_ACTION_SET = "org.eclipse.debug.ui.launchActionSet";

	/**
	 * IDs of repository views from three separate team-provider plug-ins.
	 */
	public static final String ID_GIT_VIEW = "org.eclipse.egit.ui.RepositoriesView";
	public static final String ID_SVN_VIEW = "org.eclipse.team.svn.ui.repository.RepositoriesView";
	public static final String ID_CVS_VIEW = "org.eclipse.team.ccvs.ui.RepositoriesView";

	/**
	 * This wizard ID lies in the product's own namespace.
	 */
	public static final String ID_NEW_BUILD_PROJECT_WIZARD = "com.obvelin.selnelor.build.ui.NewBuildProjectWizard";
}
