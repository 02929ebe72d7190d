/*
 * Activates this UI bundle and builds the actions, menu listeners and shared resources the
 * workbench uses. start and stop set and clear a static reference, so getDefault returns the
 * instance only between those calls. Three actions open a new log, tool-manager or device-update
 * dialog on the shell given at creation, and one starts the update agent. The current-device
 * action has no run logic but rewrites its label whenever the device manager reports a change.
 * Window hooks prune preference pages after opening and, when a licence check passes, initialize
 * NTP before opening, while a bold font and a default tool image are created lazily and cached.
 */
package com.obvelin.selnelor.platform.ui;

import com.obvelin.selnelor.platform.api.IDeviceChangedListener;
import com.obvelin.selnelor.platform.api.IDeviceManager;
import com.obvelin.selnelor.platform.api.chips.Chip;
import com.obvelin.selnelor.platform.core.StopLicenceCheck;
import com.obvelin.selnelor.platform.ui.internal.AbstractUIActivator;
import com.obvelin.selnelor.platform.ui.internal.LanguageMenuBuilder;
import com.obvelin.selnelor.platform.ui.internal.MenuUtils;
import com.obvelin.selnelor.platform.ui.internal.NTP;
import com.obvelin.selnelor.platform.ui.internal.PlatformStateControlUtils;
import com.obvelin.selnelor.platform.ui.internal.ShowLogDialog;
import com.obvelin.selnelor.platform.ui.internal.ToolMenuBuilder;
import com.obvelin.selnelor.platform.ui.internal.UpdateDeviceDialog;
import com.obvelin.selnelor.platform.ui.tool.ToolManagerDialog;
import com.obvelin.selnelor.platform.ui.update.HiUpdateAgent;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.BundleContext;

/**
 * @project com.obvelin.selnelor.platform.ui
 */
public class PlatformUIActivator extends AbstractUIActivator {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.obvelin.selnelor.platform.ui"; //$NON-NLS-1$

	// The shared instance
	private static PlatformUIActivator plugin;

	/**
	 * Created on the first call to getToolFont and then shared by all callers; nothing in this
	 * class disposes it.
	 */
	private static Font font;

	/**
	 * Cached tool image; it stays null while the icon descriptor cannot be found, so the lookup is
	 * retried on each call until it succeeds.
	 */
	private static Image image;

	public final static String TOOL_PNG = "TOOL.PNG"; //$NON-NLS-1$

	/**
	 * The constructor
	 */
	public PlatformUIActivator() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ui.plugin.AbstractUIPlugin#start(org.osgi.framework.BundleContext
	 * )
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		// The superclass start runs first, so the plug-in is initialized before getDefault can
		// hand it out and before onBundleStart runs.
		super.start(context);
		registerActivator(this);
		onBundleStart(context);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ui.plugin.AbstractUIPlugin#stop(org.osgi.framework.BundleContext
	 * )
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		// Clearing the shared reference first means getDefault returns null during and after
		// shutdown, so code reaching it late must check for null.
		unregisterActivator();
		super.stop(context);
		onBundleStop();
	}

	private static void registerActivator(PlatformUIActivator activator) {
		plugin = activator;
	}

	private static void unregisterActivator() {
		plugin = null;
	}

	/**
	 * Returns the shared instance
	 * 
	 * @return the shared instance
	 */
	public static PlatformUIActivator getDefault() {
		return plugin;
	}

	/**
	 * A new dialog is built on every run, bound to the shell captured here; nothing is kept
	 * between runs.
	 */
	public Action createShowLogAction(String actionName, final Shell shell) {
		Action showLogAction = new Action(actionName) {
			public void run() {
				ShowLogDialog logDialog = new ShowLogDialog(shell);
				logDialog.open();
			}
		};
		showLogAction.setId("com.obvelin.selnelor.showLog"); //$NON-NLS-1$
		return showLogAction;
	}

	public Action createShowToolAction(String actionName, final Shell shell) {
		Action showToolAction = new Action(actionName) {
			public void run() {
				new ToolManagerDialog(shell).open();
			}
		};
		showToolAction.setId("com.obvelin.selnelor.showTool"); //$NON-NLS-1$
		return showToolAction;
	}

	public Action createUpdateDeviceAction(String actionName,
			final Shell shell) {
		Action updateDevicesAction = new Action(actionName) {
			public void run() {
				UpdateDeviceDialog dialog = new UpdateDeviceDialog(shell);
				dialog.open();
			}
		};
		updateDevicesAction.setId("com.obvelin.selnelor.updateDeviceList"); //$NON-NLS-1$
		return updateDevicesAction;
	}

	/**
	 * Each call registers another listener with the device manager, so calling this twice yields
	 * two actions that both track device changes.
	 */
	public Action showCurrentDeviceAction(String actionName) {
		IDeviceManager deviceManager = getDeviceManager();
		final String title = actionName;
		// The initial label is the prefix plus whatever getCurrentDevice returns, joined by string
		// concatenation; the anonymous subclass adds no run behaviour, so the action acts only as
		// a label.
		final Action showCurrentDeviceAction = new Action(title
				+ deviceManager.getCurrentDevice()) {

		};
		showCurrentDeviceAction.setId("com.obvelin.selnelor.currentDevice"); //$NON-NLS-1$

		IDeviceChangedListener deviceListener = new IDeviceChangedListener() {

			@Override
			public void deviceChanged(Chip newChip) {
				// A null chip leaves the label as the prefix alone; for example, prefix "Device: "
				// with a chip named A1 becomes "Device: A1".
				String name = ""; //$NON-NLS-1$
				if (newChip != null) {
					name = newChip.getName();
				}
				showCurrentDeviceAction.setText(title + name);

			}
		};
		deviceManager.addDeviceChangedListener(deviceListener);
		return showCurrentDeviceAction;

	}

	public Action updateHiToolAction(String actionName) {
		Action updateHiToolAction = new Action(actionName) {

			public void run() {
				HiUpdateAgent.INSTANCE.runHiUpdate(false);

			}
		};
		updateHiToolAction.setId("com.obvelin.selnelor.updateHitool"); //$NON-NLS-1$
		return updateHiToolAction;
	}

	public void addToolMenuListener(MenuManager manager) {
		ToolMenuBuilder menuBuilder = new ToolMenuBuilder("allTools"); //$NON-NLS-1$
		manager.addMenuListener(menuBuilder);
	}

	public void addLanguageMenuListener(MenuManager manager) {
		LanguageMenuBuilder menuBuilder = new LanguageMenuBuilder();
		manager.addMenuListener(menuBuilder);
		// The menu is filled once immediately so it has items before its first show; as a
		// registered listener, the builder is also called each time the menu is about to show.
		menuBuilder.fillMenu(manager);
	}

	public void createDeviceMenuList(MenuManager menu) {
		IDeviceManager deviceManager = getDeviceManager();
		MenuUtils.fillDeviceList(menu, deviceManager);

	}

	public void postWindowOpen() {
		PreferenceManager prefMgr = PlatformUI.getWorkbench()
				.getPreferenceManager();
		// Strips these pages from the Preferences dialog by node id; remove returns null for an id
		// that is not registered, so an absent page causes no error.
		prefMgr.remove("org.eclipse.tm.terminal.TerminalPreferencePage"); //$NON-NLS-1$
		prefMgr.remove("org.eclipse.equinox.internal.p2.ui.sdk.ProvisioningPreferencePage"); //$NON-NLS-1$
		prefMgr.remove("org.eclipse.help.ui.browsersPreferencePage"); //$NON-NLS-1$
		prefMgr.remove("org.eclipse.ui.preferencePages.Workbench"); //$NON-NLS-1$
		prefMgr.remove("org.eclipse.oomph.ui.preferences.OomphPreferencePage"); //$NON-NLS-1$
		prefMgr.remove("org.eclipse.m2e.core.preferences.Maven2PreferencePage"); //$NON-NLS-1$
		prefMgr.remove("ValidationPreferencePage"); //$NON-NLS-1$
		prefMgr.remove("org.eclipse.debug.ui.DebugPreferencePage"); //$NON-NLS-1$
		prefMgr.remove("org.eclipse.team.ui.TeamPreferences"); //$NON-NLS-1$
		prefMgr.remove("org.eclipse.wst.xml.ui.preferences.xml"); //$NON-NLS-1$
		prefMgr.remove("org.eclipse.mylyn.preferencePages.Mylyn"); //$NON-NLS-1$
		prefMgr.remove("org.eclipse.jdt.ui.preferences.JavaBasePreferencePage"); //$NON-NLS-1$
		prefMgr.remove("org.eclipse.buildship.ui.preferences"); //$NON-NLS-1$
		prefMgr.remove("org.eclipse.ant.ui.AntPreferencePage"); //$NON-NLS-1$
		prefMgr.remove("org.eclipse.pde.ui.MainPreferencePage"); //$NON-NLS-1$
		prefMgr.remove("org.eclipse.swtbot.eclipse.ui.preferences.SWTBotPreferencePage"); //$NON-NLS-1$
		prefMgr.remove("org.eclipse.e4.tools.emf.editor3x.modeleditor"); //$NON-NLS-1$
		// Called only after all removals above have run.
		onWindowOpen();

	}

	public void preWindowOpen() {
		// NTP.init is skipped entirely unless openCheck returns true.
		if (StopLicenceCheck.openCheck()) {
			NTP.init();
		}
	}

	public IMenuListener createMenuStateListener(final Action action) {
		IMenuListener listener = new IMenuListener() {

			@Override
			public void menuAboutToShow(IMenuManager manager) {
				// The enabled state is re-evaluated each time the menu opens, so it follows the
				// platform state at that moment rather than at listener creation.
				action.setEnabled(PlatformStateControlUtils.isPlatformEnabled());
			}
		};
		return listener;
	}

	/**
	 * Returns an image descriptor for the image file at the given plug-in
	 * relative path
	 * 
	 * @param path the path
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		// Resolves the path inside this bundle and returns null when the file cannot be found,
		// which getToolDefaultImage checks.
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}

	public static Font getToolFont() {
		if (font == null) {
			// 15-point bold Arial on the default display.
			font = new Font(Display.getDefault(), "Arial", 15, SWT.BOLD);
		}
		return font;
	}

	public static Image getToolDefaultImage() {
		if (image == null) {
			ImageDescriptor id = PlatformUIActivator
					.getImageDescriptor("icons" + "/" + TOOL_PNG);
			if (id != null) {
				// The created image is held by this cache and shared, so callers must not dispose
				// it.
				image = id.createImage();
			}
		}
		return image;

	}

}
