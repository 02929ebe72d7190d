/*
 * Supplies empty view and workbench-window action delegate callbacks for subclasses to override.
 */
package com.selnelor.proc.actions;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class BaseActionDelegate extends Action implements IViewActionDelegate,
		IWorkbenchWindowActionDelegate {
	/**
	 * Set only when run is called; subclasses that override run without calling super leave it
	 * null.
	 */
	private IAction action;

	public void run(IAction action) {

			this.action = action;

	}

	public void selectionChanged(IAction action, ISelection selection) {

	}

	public void init(IViewPart view) {

	}

	public void updateActionState() {

	}

	public IAction getAction() {
		return action;
	}

	public void dispose() {

	}

	public void init(IWorkbenchWindow window) {

	}
}
