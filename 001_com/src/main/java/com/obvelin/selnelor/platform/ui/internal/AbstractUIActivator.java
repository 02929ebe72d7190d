/*
 * Sets up the platform UI plugin. At bundle start it registers the language and UI-initial
 * services and has StateListener import the default chip list, react to platform and tool disable
 * events, and recompute tool states whenever the device changes. When the window opens, it tracks
 * perspective extensions so their ids reach the welcome view, checks tool registrations, may show
 * the chip dialog, and starts the update agent. onBundleStop unregisters both registrations with
 * no null check, so it depends on onBundleStart having run, and it closes the static tracker.
 */
package com.obvelin.selnelor.platform.ui.internal;

import com.obvelin.selnelor.platform.api.IDeviceChangedListener;
import com.obvelin.selnelor.platform.api.IDeviceManager;
import com.obvelin.selnelor.platform.api.ILanguageManager;
import com.obvelin.selnelor.platform.api.chips.Chip;
import com.obvelin.selnelor.platform.core.IToolManager;
import com.obvelin.selnelor.platform.core.PlatformCoreActivator;
import com.obvelin.selnelor.platform.core.StopLicenceCheck;
import com.obvelin.selnelor.platform.core.ToolDescriptor;
import com.obvelin.selnelor.platform.core.internal.DeviceManager;
import com.obvelin.selnelor.platform.core.internal.PreferenceUtils;
import com.obvelin.selnelor.platform.ui.HiToolUtils;
import com.obvelin.selnelor.platform.ui.PlatformUIActivator;
import com.obvelin.selnelor.platform.ui.update.HiUpdateAgent;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.dynamichelpers.ExtensionTracker;
import org.eclipse.core.runtime.dynamichelpers.IExtensionChangeHandler;
import org.eclipse.core.runtime.dynamichelpers.IExtensionTracker;
import org.eclipse.core.runtime.dynamichelpers.IFilter;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PerspectiveAdapter;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.internal.WorkbenchPage;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

import ui.IUIInitial;

public class AbstractUIActivator extends AbstractUIPlugin implements IExtensionChangeHandler{

	// platform disable exit code
	public static final int PLATFROM_DISABLE_EVENT = -1;
	//tool diable exit code
	public static final int TOOL_DISABLE_EVENT = -10;

	/**
	 * Kept so onBundleStop can unregister the service. The same holds for uiInitial.
	 */
	private ServiceRegistration<ILanguageManager> languageManager;

	private ServiceRegistration<IUIInitial> uiInitial;

	/**
	 * Filled lazily by getDeviceManager and then reused for the life of the activator.
	 */
	private IDeviceManager deviceManager;
	/**
	 * Appended to the install path by plain string concatenation in initializeDefaultPreferences,
	 * with no separator inserted.
	 */
	private static final String TOOL_PLATFORMCONFIGURATION = "Resources/Common/ChipProperties/PlatformConfiguration";
	public BundleContext getContext() {
		return getBundle().getBundleContext();
	}

	/**
	 * The first call looks the service up in the OSGi registry and caches it, and later calls
	 * return the cached object. The assert only runs when assertions are enabled, so a missing
	 * service otherwise surfaces later as a null.
	 */
	public IDeviceManager getDeviceManager() {
		if (deviceManager == null){
			ServiceReference reference = getContext().getServiceReference(IDeviceManager.class.getName());
			deviceManager = (IDeviceManager) getContext().getService(reference);
			assert deviceManager != null;
		}
		return deviceManager;
	}

	/**
	 * The services are registered before StateListener starts. getDeviceManager here requires the
	 * IDeviceManager service to be available already.
	 */
	protected void onBundleStart(BundleContext context){
		languageManager = context.registerService(ILanguageManager.class, new LanguageManager(),
				null);		
		
		uiInitial = context.registerService(IUIInitial.class, new IUIInitialImpl(),
				null);

		IToolManager m = PlatformCoreActivator.getDefault().getToolManager();
		IDeviceManager dm = getDeviceManager();
		StateListener.onBundleStart(context, m, dm);
	}

	/**
	 * Tracker callback for a perspective extension being added. It also serves onWindowOpen's
	 * replay of extensions that already exist. Type 1 marks an addition.
	 */
	public void addExtension(IExtensionTracker tracker,
			final IExtension extension)
	{
		updateWelcomeViewAfterExtensionChanged(extension, 1);
	}

	/**
	 * Tracker callback for a removed extension. Type 2 marks a removal.
	 */
	public void removeExtension(final IExtension extension, Object[] objects) {
		updateWelcomeViewAfterExtensionChanged(extension, 2);
	}

	
	
	/**
	 * update WelcomeView's perspective items  
	 * @param extension the extension
	 * @param type update type 1 add, 2 remove
	 */
	private void updateWelcomeViewAfterExtensionChanged(final IExtension extension, int type)
	{
		
		// An extension that is no longer valid cannot give its configuration elements, so the
		// update is skipped.
		if (!extension.isValid()) return;
	
		final IConfigurationElement[] configurationElements  = extension.getConfigurationElements();
		

		if (configurationElements != null && configurationElements.length > 0)
		{
			// Maps each perspective id to the update type, so every id in one extension carries
			// the same add or remove flag.
			Map<String, Integer> needUpdatePerspectiveIDS = new HashMap<String, Integer>();
			
			PlatformCoreActivator.getDefault().getToolManager();
			
			for (IConfigurationElement configurationElement: configurationElements)
			{
				String perspectiveID = configurationElement.getAttribute("id");
				
				// Only perspective ids containing "com.selnelor" reach the welcome view. A
				// duplicate id keeps a single entry.
				if (perspectiveID != null && perspectiveID.length() > 0 && perspectiveID.contains("com.selnelor"))
				{
					needUpdatePerspectiveIDS.put(perspectiveID, type);
				}
			}
		
			// Example: an added extension with ids "com.selnelor.a" and "org.x" gives
			// {com.selnelor.a=1}. An extension that matches nothing still passes an empty map.
			PerspectiveUtil.addPerspectiveToWelcomeView(needUpdatePerspectiveIDS);
		}
	}
	/**
	 * The tracker is nulled after closing, so the next onWindowOpen builds a new one.
	 */
	protected void onBundleStop() {
		languageManager.unregister();
		uiInitial.unregister();
		if (tracker != null) {
			tracker.close();
			tracker = null;
		}
	}

	/**
	 * Static, so every activator instance shares one tracker.
	 */
	private static ExtensionTracker tracker = null;

	/**
	 * The tracker reports later additions and removals on the perspectives extension point to this
	 * handler. The extensions already present are then fed through addExtension in the loop below.
	 */
	protected void onWindowOpen(){

		IExtensionRegistry reg = Platform.getExtensionRegistry();  

		final IExtensionPoint ep = reg.getExtensionPoint("org.eclipse.ui.perspectives");  

		IFilter filter = ExtensionTracker.createExtensionPointFilter(ep);
		tracker = new ExtensionTracker(reg);
		tracker.registerHandler(this,filter);

		// update start centers display
		ToolEntryBarManager.INSTANCE.init();
		StateListener.onWindowOpen();
		
		
		// add the already registered perspectives to the welcome view
		IExtension[] extensions = ep.getExtensions();
		for(int i=0;i<extensions.length;i++){
			addExtension(tracker, extensions[i]);
		}
	}
	public static class StateListener {
		static void onBundleStart(BundleContext context, final IToolManager m,
				final IDeviceManager dm) {
			//import PlatformConfiguration from the install path into the device list if not yet imported.
			loadDefaultChipsListIfNeeded();
			// Both disable events arrive as framework events whose type is one of this class's
			// exit codes.
			context.addFrameworkListener(new FrameworkListener() {
				@Override
				public void frameworkEvent(FrameworkEvent event) {
					if (event.getType() == PLATFROM_DISABLE_EVENT){
						PlatformStateControlUtils.setPlatformState(false);
						ToolStateControlUtils.autoPlatformDisabledTools();
					} else if (event.getType() == TOOL_DISABLE_EVENT){
						// For a tool disable event, the tool name travels in the throwable's
						// message.
						Throwable throwable = event.getThrowable();
						String toolName = throwable.getMessage();
						ToolStateControlUtils.autoAuthorityDisabledTool(toolName);
					} 
				}
			});
			// On every device change, each installed tool's state is recomputed and the window
			// title is refreshed. The method is synchronized, so overlapping notifications run one
			// after another.
			dm.addDeviceChangedListener(new IDeviceChangedListener() {
				public synchronized void deviceChanged(Chip device) {
					// update menu enable state
					List<ToolDescriptor> installTools = m.collectFeatureTools(m.getInstalledToolIUs());
					if (installTools != null && installTools.size() > 0){
						// A null device is passed on as an empty name.
						String deviceName = "";
						if (device != null){
							deviceName = device.getName();
						}
						// Every tool goes through the false pass before any tool goes through the
						// true pass. Each call is wrapped on its own, so one failing tool is
						// logged and the rest still update.
						for(int i = 0; i < installTools.size() ; i++){
							try{
								ToolStateControlUtils.updateToolStateForChipChange(deviceName, installTools.get(i), false);
							} catch (Exception e) {
								PlatformCoreActivator.getLogger(PlatformCoreActivator.getDefault()).logError(e.getMessage(), e);
							}
						}
						for(int i = 0; i < installTools.size() ; i++){
							try{
								ToolStateControlUtils.updateToolStateForChipChange(deviceName, installTools.get(i), true);
							} catch (Exception e) {
								PlatformCoreActivator.getLogger(PlatformCoreActivator.getDefault()).logError(e.getMessage(), e);
							}
						}
					}
					try {
						// Device changes can arrive before any workbench window exists, so the
						// title is only updated once an active window is there.
						if (Workbench.getInstance() != null && PlatformUI.getWorkbench() != null && 
								PlatformUI.getWorkbench().getActiveWorkbenchWindow() != null){
							updateCurrentWindowTitle();
						}
					} catch (Exception e) {
						PlatformCoreActivator.getLogger(PlatformCoreActivator.getDefault()).logError(e.getMessage(), e);
					}
				}
			});			
			// Reapplies the current device right after the listener is registered.
			dm.setCurrentDevice(dm.getCurrentDevice());
		}

		/**
		 * Order: licence check, chip selection, perspective listener, title, re-disabling of
		 * tools, then the update run.
		 */
		static void onWindowOpen() {
			final IToolManager m = PlatformCoreActivator.getDefault().getToolManager();
			//OPEN Check Tool Authority
			if (StopLicenceCheck.openCheck()){
				List<ToolDescriptor> installTools = m.collectFeatureTools(m.getInstalledToolIUs());
				checkBundleRegData(installTools);
			}
			//@first must show chips selector page and change current device.
			if (showSelectChipDialog()){
				try{
					MenuUtils.refreshDeviceMenu();
				} catch (Exception e) {
					PlatformCoreActivator.getLogger(PlatformCoreActivator.getDefault()).logError(e.getMessage(), e);
				}
			}else{
				IDeviceManager deviceManager = DeviceManager.getInstance();
				deviceManager.setCurrentDevice(deviceManager.getCurrentDevice());
			}
			
			// When a perspective closes, the page switches to the first perspective shortcut, if
			// there is one.
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().addPerspectiveListener(new  PerspectiveAdapter(){

				@Override
				public void perspectiveClosed(IWorkbenchPage page,
						IPerspectiveDescriptor perspective) {
					super.perspectiveClosed(page, perspective);
					
					WorkbenchPage workbenchPage = (WorkbenchPage) page;
					IPerspectiveDescriptor somePerspective = PerspectiveUtil.findFirstPerspectiveShortcut();
					if (somePerspective != null)
					{
						workbenchPage.setPerspective(somePerspective);
					}
				}
				
			});
			
			// The active workbench window is used here without a null check, so this step expects
			// it to exist.
			updateCurrentWindowTitle();


			// The tool list is collected again here, after checkBundleRegData may have disabled
			// tools.
			List<ToolDescriptor> installTools = m.collectFeatureTools(m.getInstalledToolIUs());
			if (installTools != null && installTools.size() > 0){
				//Strategy : reDisalbe tools
				for (int i = 0; i < installTools.size(); i++){
					ToolStateControlUtils.reDisableToolsForBundleStateRestore(installTools.get(i));
				}
			}

			HiUpdateAgent.INSTANCE.runHiUpdate(true);
		}

		/**
		 * update current window title while device changed. 
		 */
		private static void updateCurrentWindowTitle(){
			// Example: for the title "Studio-ChipA", lastIndexOf finds index 6, and the title
			// becomes "Studio-" plus the current device. A title with no "-", or with "-" only at
			// index 0, gets "-device" appended. An empty title is left as it is.
			final Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
			String currentTitle = shell.getText();
			IDeviceManager dm = PlatformUIActivator.getDefault().getDeviceManager();
			if (currentTitle != null && currentTitle.length() > 0){
				if (currentTitle.indexOf("-") > 0){
					String  substring = currentTitle.substring(0, currentTitle.lastIndexOf("-"));
					shell.setText(substring + "-" +dm.getCurrentDevice());
				}else{
					shell.setText(currentTitle + "-" +dm.getCurrentDevice());
				}
			}
		}

		/**
		 * 
		 * check our registered bundles if valid . if invalid . disable bundles in workbecnch.
		 * @param installTools
		 */
		private static void checkBundleRegData(List<ToolDescriptor> installTools){
			// A tool is disabled only if it is not a test build, is not unlimited, has a register
			// date and a code, and that code fails validation. If any step finds nothing, the tool
			// is left alone.
			if (installTools != null && installTools.size() > 0) {
				for (int i = 0; i < installTools.size(); i++) {
					ToolDescriptor tool = installTools.get(i);
					if (!TestBuildUtils.isTestBuild(tool.getProperties())){ // if not test build. 
						if (!RegisterUtils.isUnlimited(tool.getProperties())) { // if limited 
							if (RegisterUtils.getRegisterDate(tool.getProperties()) != null) {
								String code = RegisterUtils.getRegisterCode(tool);
								if (code != null){
									if (!RegisterUtils.isValidRegisterCode(tool, code)) {
										ToolUpdateUtils.setToolEnableState(tool, false);
									}
								}
							}
						}
					}
				}
			}
		}


		/**
		 * shows the chip selection dialog when needed.
		 * @return whether the dialog changed the current device
		 */
		private static boolean showSelectChipDialog(){
			// A one-element array lets the Runnable return its result. syncExec blocks until the
			// dialog closes. The result stays false if no popup is needed, the platform is
			// disabled, or an exception is thrown.
			final boolean[] isDeviceChanged = new boolean[1];
			final Display display = Display.getDefault();
			boolean firstLoadDefaultChips = false;
			final DeviceManager instance = (DeviceManager) DeviceManager.getInstance();
			try {
				if (instance.needPopupDevice() && PlatformStateControlUtils.isPlatformEnabled()) {
					display.syncExec(new Runnable() {
						public void run() {
							ChipsSelectDialog chipsSelectDialog = new ChipsSelectDialog(display.getActiveShell(), DeviceManager.getCurrentChips(), false);
							chipsSelectDialog.open();
							isDeviceChanged[0] = chipsSelectDialog.isDeviceChanged();
						}
					});
				}
			} catch (Exception e) {
				PlatformCoreActivator.log(e);
			}
			return isDeviceChanged[0];
		}

		/**
		 * imports the bundled chips list once.
		 * @return whether the list was resolved and marked as imported
		 */
		private static boolean firstLoadDefaultChips(){
			// Returns false at once if the preference says the list was already imported. If the
			// "chips" entry resolves to a file URL, the flag is set and true is returned, even
			// when the file is missing or the import failed. An IOException leaves the flag unset
			// and returns false.
			boolean alsoImported = PreferenceUtils.isAlsoImportedChipListFile();
			if (alsoImported){
				return false;
			}
			else{
				URL chips = PlatformCoreActivator.getDefault().find(new Path("chips"));
				if (chips != null) {
					try {
						URL resolve = FileLocator.toFileURL(chips);
						if (resolve != null){
							String file2 = resolve.getFile();
							File chipList = new File(file2);
							if (chipList.exists()) {
								try {
									DeviceManager instance = (DeviceManager) DeviceManager.getInstance();
									instance.updateDevices(chipList, false, false);
								} catch (Exception e) {
									PlatformCoreActivator.log(e);
								}

							} 
						}

						PreferenceUtils.updateAlsoImportedChipListFile(true);
						return true;
					} catch (IOException e1) {
						PlatformCoreActivator.log(e1);
						return false;
					}
				}
			}
			return false;
		}
	}
	
	
	


	/**
	 * Uses the same preference flag as firstLoadDefaultChips. The flag is set after
	 * initializeDefaultPreferences returns, even when no configuration file was found, so the
	 * import is tried only once.
	 */
	private static void loadDefaultChipsListIfNeeded(){
		boolean alsoImported = PreferenceUtils.isAlsoImportedChipListFile();
		if (!alsoImported){
			try {
				initializeDefaultPreferences();
				PreferenceUtils.updateAlsoImportedChipListFile(true);
			} catch (Exception e) {
				PlatformCoreActivator.log(e);
			}
		}
	}

	private static void initializeDefaultPreferences(){
		// The configuration file sits at a fixed relative path under the install directory.
		File file = new File(HiToolUtils.getInstallPath() + TOOL_PLATFORMCONFIGURATION);
		if (file.exists()) {
			try {
				DeviceManager instance = (DeviceManager) DeviceManager.getInstance();
				// A failed import is only logged, and the flag below is still set.
				instance.updateDevices(file, false, false);
			} catch (Exception e1) {
				PlatformCoreActivator.log(e1);
			}
			PreferenceUtils.updateAlsoImportedChipListFile(true);
		} 
	}

	/**
	 * First tries URL to URI to File. If that throws, for example because the file URL contains
	 * characters a URI must escape, it falls back to the raw URL path. Returns null if both
	 * attempts fail.
	 */
	private static File resolveFile(URL url){
		File source = null;
		try {
			source = new File(FileLocator.toFileURL(url).toURI());
		} catch (Exception e1) {
			try {
				source = new File(FileLocator.toFileURL(url).getFile());
			} catch (IOException e2) {
			}
		}
		return source;
	}

}
