/*
 * Builds the menu bar and cool bar of a workbench window. The framework calls makeActions before
 * fillMenuBar. makeActions creates and registers the standard workbench actions, plus device, tool
 * and log actions from the IUIInitial service when the activator finds one. fillMenuBar then
 * places the stored actions into the File, Device, Tool, Log, Window and Help menus, and lets the
 * service fill further menus through listeners it attaches. A Help-menu listener relabels the
 * update and install entries contributed under two p2 command ids each time that menu is shown.
 */
package com.obvelin.selnelor.platform.rcp.internal;

import com.obvelin.selnelor.platform.rcp.Activator;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.ICoolBarManager;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarContributionItem;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.TypedListener;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.ide.IDEActionFactory;
import org.eclipse.ui.internal.WorkbenchMessages;
import org.eclipse.ui.internal.handlers.IActionCommandMappingService;
import org.eclipse.ui.internal.ide.IDEWorkbenchMessages;
import org.eclipse.ui.menus.CommandContributionItem;
import org.eclipse.ui.menus.CommandContributionItemParameter;

import ui.IUIInitial;

/**
 * An action bar advisor is responsible for creating, adding, and disposing of
 * the actions added to a workbench window. Each window will be populated with
 * new actions.
 */
public class MainActionBarAdvisor extends ActionBarAdvisor {
	
	private ActionFactory.IWorkbenchAction quitAction;
	private Action aboutAction;
	private ActionFactory.IWorkbenchAction preferencesAction;
	private ActionFactory.IWorkbenchAction helpContentsAction;
	private ActionFactory.IWorkbenchAction openPerspectiveAction;
	private ActionFactory.IWorkbenchAction showViewAction;
	/**
	 * Window captured in the constructor; createCommandItem reads it for shared images and
	 * services.
	 */
	private IWorkbenchWindow window;
	private ActionFactory.IWorkbenchAction resetPerspectiveAction;
	private ActionFactory.IWorkbenchAction closePerspectiveAction;
	private ActionFactory.IWorkbenchAction closeAllPerspectivesAction;
	private ActionFactory.IWorkbenchAction importAction;
	private ActionFactory.IWorkbenchAction exportAction;
	private ActionFactory.IWorkbenchAction closeAction;
	private ActionFactory.IWorkbenchAction closeAllAction;
	private ActionFactory.IWorkbenchAction helpSearchAction;
	private ActionFactory.IWorkbenchAction dynamicHelpAction;
	private ActionFactory.IWorkbenchAction openWorkspaceAction;
	private Action restartAction;
	/**
	 * This field and the next two stay null when no IUIInitial service was found in makeActions.
	 */
	private Action updateDeviceAction;
	private Action toolAction;
	private Action showLogAction;

	/**
	 * Takes the window from the configurer so it is available before makeActions runs.
	 */
	public MainActionBarAdvisor(IActionBarConfigurer configurer) {
		super(configurer);
		window = configurer.getWindowConfigurer().getWindow();
	}

	protected void makeActions(final IWorkbenchWindow window) {
		quitAction = ActionFactory.QUIT.create(window);
		register(quitAction);
		preferencesAction = ActionFactory.PREFERENCES.create(window);
		register(preferencesAction);
		openPerspectiveAction = ActionFactory.OPEN_PERSPECTIVE_DIALOG.create(window);
		register(openPerspectiveAction);
		helpContentsAction = ActionFactory.HELP_CONTENTS.create(window);
		register(helpContentsAction);
		// The show-view command id is wrapped as a window action and given a label from the
		// message bundle.
		showViewAction = new WindowCommandAction("org.eclipse.ui.views.showView", window);
		showViewAction.setText(ActionBarMessages.ActionBarAdvisorHack_0);
		register(showViewAction);
		resetPerspectiveAction = ActionFactory.RESET_PERSPECTIVE.create(window);
		register(resetPerspectiveAction);
		closePerspectiveAction = ActionFactory.CLOSE_PERSPECTIVE.create(window);
		register(closePerspectiveAction);
		closeAllPerspectivesAction = ActionFactory.CLOSE_ALL_PERSPECTIVES.create(window);
		register(closeAllPerspectivesAction);
		// Anonymous action that restarts the whole workbench when run.
		restartAction = new Action(ActionBarMessages.ActionBarAdvisorHack_1) {
			public void run() {
				PlatformUI.getWorkbench().restart();
			}
		};

		// Gives the restart action an id before it is passed to register.
		restartAction.setId("org.eclipse.ui.file.restartWorkbench");
		register(restartAction);

		helpSearchAction = ActionFactory.HELP_SEARCH.create(window);
		register(helpSearchAction);
		dynamicHelpAction = ActionFactory.DYNAMIC_HELP.create(window);
		register(dynamicHelpAction);

		openWorkspaceAction = IDEActionFactory.OPEN_WORKSPACE.create(window);
		register(openWorkspaceAction);
		importAction = ActionFactory.IMPORT.create(window);
		register(importAction);
		exportAction = ActionFactory.EXPORT.create(window);
		register(exportAction);
		closeAction = ActionFactory.CLOSE.create(window);
		register(closeAction);
		closeAllAction = ActionFactory.CLOSE_ALL.create(window);
		register(closeAllAction);

		// Service lookup through the activator. When it yields null, none of the three service
		// actions exist and their fields stay null.
		IUIInitial uiInitial = Activator.getInstance().getUiInitial();
		if (uiInitial != null) {
			// Each result from the service is cast to Action, so the service has to return Action
			// instances or these casts throw.
			updateDeviceAction = (Action) uiInitial.createUpdateDeviceAction(ActionBarMessages.ActionBarAdvisorHack_3,
					window.getShell());
			register(updateDeviceAction);
			toolAction = (Action) uiInitial.createShowToolAction(ActionBarMessages.ActionBarAdvisorHack_4,
					window.getShell());
			register(toolAction);
			showLogAction = (Action) uiInitial.createShowLogAction(ActionBarMessages.ActionBarAdvisorHack_2,
					window.getShell());
			register(showLogAction);
		}

		// The about action is created on every path, so fillHelpMenu can always add it.
		aboutAction = new AboutAction(window.getShell());
		register(aboutAction);
	}

	/**
	 * The order of the add calls sets the left-to-right order on the bar: File, Device, Tool, Log,
	 * Window, the "additions" marker, then Help.
	 */
	protected void fillMenuBar(IMenuManager menuBar) {
		MenuManager fileMenu = new MenuManager(ActionBarMessages.ActionBarAdvisorHack_5, "file");
		MenuManager helpMenu = new MenuManager(ActionBarMessages.ActionBarAdvisorHack_6, "help");
		MenuManager windowMenu = new MenuManager(ActionBarMessages.ActionBarAdvisorHack_7, "window");

		MenuManager deviceMenu = new MenuManager(ActionBarMessages.ActionBarAdvisorHack_8, "device");
		MenuManager toolMenu = new MenuManager(ActionBarMessages.ActionBarAdvisorHack_10, "tool");
		MenuManager logMenu = new MenuManager(ActionBarMessages.ActionBarAdvisorHack_9, "log");

		menuBar.add(fileMenu);

		menuBar.add(deviceMenu);
		menuBar.add(toolMenu);
		menuBar.add(logMenu);

		// A failure while filling the three service-driven menus is logged and does not stop the
		// rest. The menus are already on the bar, so they may stay partly filled.
		try {
			fillDeviceMenu(deviceMenu);
			fillToolMenu(toolMenu);
			fillLogMenu(logMenu);
		} catch (Exception e) {
			try {
				// Logs an error status under the bundle's symbolic name; if even that throws, the
				// stack trace is printed instead.
				Activator.getInstance().getLog().log(new Status(IStatus.ERROR, Activator.getInstance().getBundle().getSymbolicName(),
						0, e.getMessage(), e));
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
		menuBar.add(windowMenu);
		// Add a group marker indicating where action set menus will appear.
		menuBar.add(new GroupMarker("additions"));
		menuBar.add(helpMenu);

		// File
		fillFileMenu(fileMenu);
		// Help(H)
		fillHelpMenu(helpMenu);

		// Window
		windowMenu.add(new Separator());
		// Perspective actions sit between two separators, and preferences comes last in the Window
		// menu.
		fillWindowMenu(windowMenu);
		windowMenu.add(new Separator());

		windowMenu.add(preferencesAction);

		// On each showing, walks the SWT menu items and relabels the command contributions whose
		// ids match the p2 update and install commands. Other items are left as they are.
		MenuListener reNameMenuListener = new MenuListener() {

			@Override
			public void menuShown(MenuEvent e) {
				Menu menu = (Menu) e.getSource();
				MenuItem[] items = menu.getItems();
				for (MenuItem item : items) {
					Object data = item.getData();
					// The instanceof test already rejects null, so the extra null check changes
					// nothing.
					if (data != null && data instanceof CommandContributionItem) {
						CommandContributionItem iContributionItem = (CommandContributionItem) data;
						if (iContributionItem.getId() != null) {
							if (iContributionItem.getId().equals("org.eclipse.equinox.p2.ui.sdk.update")) {
								item.setText(ActionBarMessages.ActionBarAdvisorHack_20);
							} else if (iContributionItem.getId().equals("org.eclipse.equinox.p2.ui.sdk.install")) {
								item.setText(ActionBarMessages.ActionBarAdvisorHack_21);
							}
						}

					}
				}

			}

			@Override
			public void menuHidden(MenuEvent e) {

			}
		};
		// Runs on every show of the Help menu and reaches the underlying SWT Menu through the
		// manager. It adds the rename listener only if no TypedListener among the Show listeners
		// wraps it, so the listener is attached once however often the menu opens.
		helpMenu.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {

				MenuManager mm = (MenuManager) manager;
				Listener[] listeners = mm.getMenu().getListeners(SWT.Show);
				boolean added = false;
				if (listeners != null && listeners.length > 0) {
					for (Listener listener : listeners) {
						if (listener instanceof TypedListener) {
							TypedListener tl = (TypedListener) listener;
							if (tl.getEventListener() == reNameMenuListener) {
								added = true;
							}
						}
					}
				}
				if (!added) {
					mm.getMenu().addMenuListener(reNameMenuListener);
				}

			}
		});
	}

	/**
	 * The "additions" marker comes first; the show-log action is appended only when the service
	 * supplied it.
	 */
	private void fillLogMenu(MenuManager logMenu) {
		logMenu.add(new GroupMarker("additions"));
		if (showLogAction != null) {
			logMenu.add(showLogAction);
		}
	}

	/**
	 * The "allTools" submenu is created empty here. The service receives the whole Tool menu and
	 * can fill it, and the tool action sits after the last separator.
	 */
	private void fillToolMenu(MenuManager toolMenu) {
		toolMenu.add(new GroupMarker("additions"));
		toolMenu.add(new Separator());
		MenuManager allToolsMenu = new MenuManager(ActionBarMessages.ActionBarAdvisorHack_11, "allTools");
		toolMenu.add(allToolsMenu);
		IUIInitial uiInitial = Activator.getInstance().getUiInitial();
		if (uiInitial != null) {
			uiInitial.addToolMenuListener(toolMenu);
		}

		toolMenu.add(new Separator());
		toolMenu.add(toolAction);
	}

	/**
	 * Without the service, the Device menu holds only the "additions" marker.
	 */
	private void fillDeviceMenu(MenuManager deviceMenu) {
		deviceMenu.add(new GroupMarker("additions")); //$NON-NLS-1$

		IUIInitial uiInitial = Activator.getInstance().getUiInitial();
		if (uiInitial != null) {

			deviceMenu.add((Action) uiInitial.showCurrentDeviceAction(ActionBarMessages.ActionBarAdvisorHack_12));

			deviceMenu.add(new Separator());

			// The switch-device submenu carries its own command definition id. The service fills
			// its list, and the "additions" separator then goes after those entries.
			MenuManager newMenu = new MenuManager(ActionBarMessages.ActionBarAdvisorHack_14, "switchDevice");
			newMenu.setActionDefinitionId("com.obvelin.selnelor.switchDevice");
			uiInitial.createDeviceMenuList(newMenu);
			newMenu.add(new Separator("additions"));

			deviceMenu.add(newMenu);

			deviceMenu.add(new Separator());

			deviceMenu.add(updateDeviceAction);
			// The service supplies a listener, tied to the update-device action, that runs
			// whenever the Device menu is about to show.
			deviceMenu.addMenuListener((IMenuListener) uiInitial.createMenuStateListener(updateDeviceAction));
		}

	}

	/**
	 * Two group markers head the File menu, followed by the language submenu, restart, a separator
	 * and quit.
	 */
	private void fillFileMenu(MenuManager fileMenu) {

		fileMenu.add(new GroupMarker("additions"));
		fileMenu.add(new GroupMarker("fileStart"));
		fileMenu.add(createLanguageMenu());
		fileMenu.add(restartAction);
		fileMenu.add(new Separator());
		fileMenu.add(quitAction);
	}

	/**
	 * The service's extra entry goes between the first separator and the "additions" marker; about
	 * always comes last.
	 */
	private void fillHelpMenu(MenuManager helpMenu) {

		IUIInitial uiInitial = Activator.getInstance().getUiInitial();
		
		helpMenu.add(helpContentsAction);
		helpMenu.add(new Separator());
		if (uiInitial != null) {
			helpMenu.add((Action) uiInitial.updateHiToolAction(ActionBarMessages.ActionBarAdvisorHack_23));
		}
		helpMenu.add(new GroupMarker("additions"));
		helpMenu.add(new Separator());
		helpMenu.add(aboutAction);
	}

	/**
	 * The language submenu has no id, and its entries come only from the listener the service
	 * attaches.
	 */
	private MenuManager createLanguageMenu() {
		MenuManager languageMenu = new MenuManager(ActionBarMessages.ActionBarAdvisorHack_15);
		IUIInitial uiInitial = Activator.getInstance().getUiInitial();
		if (uiInitial != null) {
			uiInitial.addLanguageMenuListener(languageMenu);
		}
		return languageMenu;
	}

	private void fillWindowMenu(MenuManager menu) {
		menu.add(resetPerspectiveAction);

		menu.add(closePerspectiveAction);
		menu.add(closeAllPerspectivesAction);
	}

	private IWorkbenchWindow getWorkbenchWindow() {
		return window;
	}

	/**
	 * Adds three flat toolbars to the cool bar with the ids "connector", "terminal" and
	 * "tool_entry", and no items of their own.
	 */
	protected void fillCoolBar(ICoolBarManager coolBar) {
		IToolBarManager connectorBar = new ToolBarManager(SWT.FLAT | SWT.RIGHT);
		coolBar.add(new ToolBarContributionItem(connectorBar, "connector"));
		ToolBarManager termianBar = new ToolBarManager(SWT.FLAT | SWT.RIGHT);
		coolBar.add(new ToolBarContributionItem(termianBar, "terminal"));
		ToolBarManager toolEntryBar = new ToolBarManager(SWT.FLAT | SWT.RIGHT);
		coolBar.add(new ToolBarContributionItem(toolEntryBar, "tool_entry"));
	}

	/**
	 * The only helper that passes image keys and a help context id; the other helpers below pass
	 * null for all three.
	 */
	private IContributionItem createDeleteItem() {
		return createCommandItem(ActionFactory.DELETE.getId(), ActionFactory.DELETE.getCommandId(), ISharedImages.IMG_TOOL_DELETE,
				ISharedImages.IMG_TOOL_DELETE_DISABLED, WorkbenchMessages.Workbench_delete,
				WorkbenchMessages.Workbench_deleteToolTip, "org.eclipse.ui.delete_retarget_action_context");
	}

	private IContributionItem createRefreshItem() {
		return createCommandItem(ActionFactory.REFRESH.getId(), ActionFactory.REFRESH.getCommandId(), null, null,
				WorkbenchMessages.Workbench_refresh, WorkbenchMessages.Workbench_refreshToolTip, null);
	}

	private IContributionItem createPropertiesItem() {
		return createCommandItem(ActionFactory.PROPERTIES.getId(), ActionFactory.PROPERTIES.getCommandId(), null, null,
				WorkbenchMessages.Workbench_properties, WorkbenchMessages.Workbench_propertiesToolTip, null);
	}

	private IContributionItem createMoveItem() {
		return createCommandItem(ActionFactory.MOVE.getId(), ActionFactory.MOVE.getCommandId(), null, null,
				WorkbenchMessages.Workbench_move, WorkbenchMessages.Workbench_moveToolTip, null);
	}

	private IContributionItem createRenameItem() {
		return createCommandItem(ActionFactory.RENAME.getId(), ActionFactory.RENAME.getCommandId(), null, null,
				WorkbenchMessages.Workbench_rename, WorkbenchMessages.Workbench_renameToolTip, null);
	}

	private IContributionItem createOpenProjectItem() {
		return createCommandItem(IDEActionFactory.OPEN_PROJECT.getId(), IDEActionFactory.OPEN_PROJECT.getCommandId(), null,
				null, IDEWorkbenchMessages.OpenResourceAction_text, IDEWorkbenchMessages.OpenResourceAction_toolTip, null);
	}

	private IContributionItem createCloseProjectItem() {
		return createCommandItem(IDEActionFactory.CLOSE_PROJECT.getId(), IDEActionFactory.CLOSE_PROJECT.getCommandId(), null,
				null, IDEWorkbenchMessages.CloseResourceAction_text, IDEWorkbenchMessages.CloseResourceAction_text, null);
	}

	/**
	 * Registers the mapping from action id to command id in the window's
	 * IActionCommandMappingService, then builds a push-style command contribution. It uses the
	 * label, tooltip and shared-image descriptors looked up from the given keys.
	 */
	private IContributionItem createCommandItem(String actionId, String commandId, String image, String disabledImage,
			String label, String tooltip, String helpContextId) {
		ISharedImages sharedImages = getWorkbenchWindow().getWorkbench().getSharedImages();
		IActionCommandMappingService acms = (IActionCommandMappingService) getWorkbenchWindow()
				.getService(IActionCommandMappingService.class);
		acms.map(actionId, commandId);

		CommandContributionItemParameter commandParm = new CommandContributionItemParameter(getWorkbenchWindow(),
				actionId, commandId, null, sharedImages.getImageDescriptor(image),
				sharedImages.getImageDescriptor(disabledImage), null, label, null, tooltip,
				CommandContributionItem.STYLE_PUSH, null, false);
		return new CommandContributionItem(commandParm);
	}
}
