/*
 * Wraps a perspective as a toolbar action that shows the given name and the perspective's image
 * and opens that perspective when run.
 */
package com.obvelin.selnelor.platform.ui.internal;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.internal.registry.PerspectiveDescriptor;

public class ToolEntryAction extends Action {

	String name;
	PerspectiveDescriptor perspective;

	public ToolEntryAction(String name, PerspectiveDescriptor perspective) {
		super();
		this.name = name;
		this.perspective = perspective;
	}

	/**
	 * Must return true before the action is used: without an image nothing is set and false tells
	 * the caller to skip it.
	 */
	public boolean init() {
		ImageDescriptor imageDescriptor = perspective.getImageDescriptor();
		if(imageDescriptor==null) return false;
		setImageDescriptor(imageDescriptor);
		setText(name);
		return true;
	}

	@Override
	public void run() {
		try {
			// Failures to open are printed and not passed on.
			PerspectiveUtil.openPerspective(perspective.getId());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
