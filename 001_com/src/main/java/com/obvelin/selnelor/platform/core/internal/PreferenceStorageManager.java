/*
 * Finds the preference storage contribution for each plugin and runs import or export of their
 * preferences through one shared PreferenceStorageHelper per file. A lazily created singleton maps
 * each contributing bundle's name to its extension of the storage extension point. A registry
 * listener rebuilds that map when a change to the point involves an extension with configuration
 * elements. exportPreferences and importPreferences look up each requested plugin id, create its
 * storage class, and let it read or write through the helper, whose close writes the file once at
 * the end.
 */
package com.obvelin.selnelor.platform.core.internal;

import com.obvelin.selnelor.platform.api.IToolPreferenceStorage;
import com.obvelin.selnelor.platform.core.IPreferenceStorageManager;
import com.obvelin.selnelor.platform.core.PlatformCoreActivator;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionDelta;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IRegistryChangeEvent;
import org.eclipse.core.runtime.IRegistryChangeListener;
import org.eclipse.core.runtime.InvalidRegistryObjectException;
import org.eclipse.core.runtime.Platform;

public class PreferenceStorageManager implements IPreferenceStorageManager {

	static PreferenceStorageManager instance;
	/**
	 * Keyed by contributor bundle name; if one bundle contributes several extensions, the last one
	 * returned by the registry wins.
	 */
	Map<String, IExtension> pluginExtensions = new HashMap<String, IExtension>();	
	
	public static IPreferenceStorageManager getInstance() {
		if (instance == null) {
			instance = new PreferenceStorageManager();
			if (instance != null) {
				instance.init();
				// The listener is registered once, when the singleton is first created.
				Platform.getExtensionRegistry().addRegistryChangeListener(
						new IRegistryChangeListener() {
							public void registryChanged(
									IRegistryChangeEvent event) {
								try {
									// The namespace and simple id together name the same extension
									// point that init reads, so only changes to that point matter.
									// A removed extension may already be invalid, in which case
									// the registry throws and the error is logged.
									IExtensionDelta[] extensionDeltas = event
											.getExtensionDeltas(
													"com.obvelin.selnelor.platform.api", "storage"); //$NON-NLS-1$ //$NON-NLS-2$
									if (extensionDeltas != null
											&& extensionDeltas.length > 0) {
										for (IExtensionDelta extensionDelta : extensionDeltas) {
											IConfigurationElement[] configurationElements = extensionDelta
													.getExtension()
													.getConfigurationElements();
											if (configurationElements != null
													&& configurationElements.length > 0) {												
												// The whole map is rebuilt from the registry rather
												// than patched from the delta, and this may run once
												// per delta.
												instance.init();
											}
										}
									}
								} catch (InvalidRegistryObjectException e) {																					
									HisiErrorLog
											.getInstance(
													PlatformCoreActivator
															.getDefault())
											.logError(e.getMessage(), e);
								}
							}
						});
			}
		}
		return instance;
	}

	static IExtension[] getExtensions(String id) {
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		IExtensionPoint point = registry.getExtensionPoint(id);
		// Null when the extension point is not declared; init then leaves the map empty.
		if (point == null) {
			return null;
		}
		IExtension[] extensions = point.getExtensions();		
		return extensions;
	}

	void init() {
		// Clearing first makes contributions that have left the registry drop out of the map.
		pluginExtensions.clear();
		IExtension[] extensions = getExtensions("com.obvelin.selnelor.platform.api.storage"); //$NON-NLS-1$
		if (extensions != null) {
			for (IExtension e : extensions) {
				String pluginId = e.getContributor().getName();											
				pluginExtensions.put(pluginId, e);
			}
		}
	}

	IToolPreferenceStorage getToolPreferenceStorageImpl(String id) {		
		IExtension ext = pluginExtensions.get(id);
		if (ext != null) {
			// Only the first configuration element is used. Its class attribute is instantiated
			// anew on each call, so every import or export gets a fresh storage object; a creation
			// failure is logged and treated as no storage.
			IConfigurationElement[] configs = ext.getConfigurationElements();
			if (configs.length == 0)
				return null;
			try {
				return (IToolPreferenceStorage) configs[0]
						.createExecutableExtension("class"); //$NON-NLS-1$
			} catch (CoreException e) {				
				HisiErrorLog.getInstance(PlatformCoreActivator.getDefault()).logError(
						e.getMessage(), e);
			}
		}
		return null;
	}

	@Override
	public boolean exportPreferences(String[] plugins, File file) {
		boolean success = false;
		PreferenceStorageHelper helper = new PreferenceStorageHelper(file);		
		for (String id : plugins) {
			IToolPreferenceStorage storage = getToolPreferenceStorageImpl(id);
			if (storage != null) {
				try {
					storage.exportPreferences(helper);
				} catch (Exception e) {										
					HisiErrorLog.getInstance(PlatformCoreActivator.getDefault()).logError(
							e.getMessage(), e);
				}
				success = true;
			}
		}
		// close runs after the loop, so the file is written once, and only if some storage saved
		// data.
		helper.close();
		return success;
	}

	@Override
	public boolean importPreferences(String[] plugins, File file) {
		boolean success = false;
		// Sharing one helper means the file is parsed once, on the first storage's load, and that
		// result is reused for the remaining plugins.
		PreferenceStorageHelper helper = new PreferenceStorageHelper(file);		
		for (String id : plugins) {
			IToolPreferenceStorage storage = getToolPreferenceStorageImpl(id);
			if (storage != null) {
				try {
					storage.importPreferences(helper);
				} catch (Exception e) {										
					HisiErrorLog.getInstance(PlatformCoreActivator.getDefault()).logError(
							e.getMessage(), e);
				}
				success = true;
			}
		}
		helper.close();
		return success;
	}
}
