/*
 * Builds the initial workbench layout for this perspective with the editor area hidden. The main
 * view sits to the left of the editor area, and the console sits below it. A light view is added
 * on the right only when light debug is on for the current chip. Afterwards, every view that was
 * placed is marked non-closeable.
 */
package com.selnelor.fastboot.perspectives;

import com.selnelor.fastboot.model.devices.unknown.UnknownDevice;
import com.selnelor.fastboot.utilitily.HiToolUtils;
import com.selnelor.fastboot.views.FastbootView;
import com.selnelor.fastboot.views.LightView;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class FastbootPerspective implements IPerspectiveFactory {
	public static final String FASTBOOT_PERSPECTIVE_ID = FastbootPerspective.class.getName();
	String editorArea = null;
	String topFolderId = "topFolderId";
	String leftFolderId = "leftFolder";
	String rightFolderId = "rightFolder";
	String bottomFolderId = "bottomFolderId";

	@Override
	public void createInitialLayout(IPageLayout layout) {
		// Captured first because every folder in addViews is positioned relative to this editor
		// area id.
		editorArea = layout.getEditorArea();
		layout.setEditorAreaVisible(false);
		addViews(layout);
		// Must run after addViews, because it looks up view layouts that addViews has just placed.
		updateCloseAble(layout);
	}

	private void addViews(IPageLayout layout) {
		// The 0.85 ratio gives this left folder 85% of the space taken from the editor area.
		IFolderLayout topFolder = layout.createFolder(topFolderId, IPageLayout.LEFT, 0.85f, editorArea);
		topFolder.addView(FastbootView.ID);

		// Placed relative to topFolderId, so the console takes the bottom 30% of the main view's
		// folder.
		IFolderLayout bottomFolder = layout.createFolder(bottomFolderId, IPageLayout.BOTTOM, 0.7f, topFolderId);
		bottomFolder.addView("org.eclipse.ui.console.ConsoleView");

		UnknownDevice.loadLightDebug(HiToolUtils.getChipName());
		if (UnknownDevice.isOpenLightDebug()) {
			// This folder gets only 12% of the space on the right of the editor area.
			IFolderLayout rightFolder = layout.createFolder(rightFolderId, IPageLayout.RIGHT, 0.12f, editorArea);
			rightFolder.addView(LightView.ID);
		}
	}

	private void updateCloseAble(IPageLayout layout) {
		layout.getViewLayout(FastbootView.ID).setCloseable(false);
		layout.getViewLayout("org.eclipse.ui.console.ConsoleView").setCloseable(false);
		if (UnknownDevice.isOpenLightDebug()) {
			layout.getViewLayout(LightView.ID).setCloseable(false);
		}
	}
}
