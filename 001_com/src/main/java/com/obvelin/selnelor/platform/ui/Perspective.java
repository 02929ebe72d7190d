/*
 * Builds the initial page layout for this perspective: a single non-closable welcome view with the
 * editor area hidden, plus terminal and new-wizard shortcuts.
 */
package com.obvelin.selnelor.platform.ui;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * @project com.obvelin.selnelor.platform.ui
 */
public class Perspective implements IPerspectiveFactory {

	/**
	 * The ID of the perspective as specified in the extension.
	 */
	public static final String ID = "com.obvelin.selnelor.platform.ui.Perspective"; //$NON-NLS-1$

	public void createInitialLayout(IPageLayout layout) {
		layout.setEditorAreaVisible(false);
		// Ratio 0.95 gives the view 95% of the space beside the editor area; with that area
		// hidden, the view fills the page.
		layout.addView("com.obvelin.selnelor.platform.ui.view.welcome",
				IPageLayout.LEFT, 0.95f, layout.getEditorArea());
		// Users cannot close the welcome view from its tab.
		layout.getViewLayout("com.obvelin.selnelor.platform.ui.view.welcome")
				.setCloseable(false);
		layout.addShowViewShortcut("org.eclipse.tm.terminal.view.TerminalView");
		layout.addNewWizardShortcut("com.obvelin.selnelor.build.ui.NewBuildProjectWizard");
		layout.addNewWizardShortcut("org.eclipse.ui.wizards.new.folder");
		layout.addNewWizardShortcut("org.eclipse.ui.wizards.new.file");

	}
}
