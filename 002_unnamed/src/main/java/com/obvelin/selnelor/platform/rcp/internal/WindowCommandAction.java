package com.obvelin.selnelor.platform.rcp.internal;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.handlers.IHandlerService;

/**
 * An action that runs a workbench command in its window.
 */
public class WindowCommandAction extends Action implements ActionFactory.IWorkbenchAction {
	private final String commandId;
	private IWorkbenchWindow window;

	public WindowCommandAction(String commandId, IWorkbenchWindow window) {
		this.commandId = commandId;
		this.window = window;
		setId(commandId);
	}

	@Override
	public void run() {
		if (window == null) {
			return;
		}
		try {
			window.getService(IHandlerService.class).executeCommand(commandId, null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public void dispose() {
		window = null;
	}
}
