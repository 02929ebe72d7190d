/*
 * Builds the starting workbench layout of an Eclipse perspective. The editor area is hidden,
 * addViews then arranges three view folders around it, and updateCloseAble afterwards locks four
 * of the views open. The steps must run in that order, because the view layouts that
 * updateCloseAble looks up exist only once the views have been added.
 */
package com.selnelor.proc.perspectrives;

import com.selnelor.proc.views.DebuggerListView;
import com.selnelor.proc.views.DebuggerProcInfoView;
import com.selnelor.proc.views.DebuggerSelectView;
import com.selnelor.proc.views.DebuggerTimelineView;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class Perspective implements IPerspectiveFactory {
	/**
	 * Set from the layout before addViews runs, which uses it as the reference part for the top
	 * and bottom folders.
	 */
	String editorArea = null;

	String rightFolderId = "rightFolder";
	String topFolderId = "topFolder";
	String bottomFolderId = "bottomFolder";
	

	public void createInitialLayout(IPageLayout layout) {
		editorArea = layout.getEditorArea();
		layout.setEditorAreaVisible(false);

		// Add the views
		addViews(layout);

		// Set the views isCloseable
		updateCloseAble(layout);
	}

	private void addViews(IPageLayout layout) {
		// Add views
		IFolderLayout topFolder = layout.createFolder(topFolderId,
				IPageLayout.TOP, 0.7f, editorArea);
		topFolder.addView(DebuggerSelectView.ID);

		// The right folder splits the space of the top folder, so the top folder has to be created
		// first.
		IFolderLayout rightFolder = layout.createFolder(rightFolderId,
				IPageLayout.RIGHT, 0.3f, topFolderId);

		rightFolder.addView(DebuggerListView.ID);
		rightFolder.addView(DebuggerTimelineView.ID);

		IFolderLayout bottomFolder = layout.createFolder(bottomFolderId,
				IPageLayout.BOTTOM, 0.25f, editorArea);
		bottomFolder.addView(DebuggerProcInfoView.ID);
		// The platform console view stays closeable because updateCloseAble does not touch it.
		bottomFolder.addView("org.eclipse.ui.console.ConsoleView");

	}

	private void updateCloseAble(IPageLayout layout) {
		layout.getViewLayout(DebuggerSelectView.ID).setCloseable(false);
		layout.getViewLayout(DebuggerListView.ID).setCloseable(false);
		layout.getViewLayout(DebuggerProcInfoView.ID).setCloseable(false);
		layout.getViewLayout(DebuggerTimelineView.ID).setCloseable(false);
	}

}
