/*
 * Default preference storage for the core plug-in. Export hands the plug-in id and its key list to
 * the storage helper. Import asks the helper to load that plug-in's data from file and logs any
 * failure instead of throwing.
 */
package com.obvelin.selnelor.platform.core;

import com.obvelin.selnelor.platform.api.IPreferenceStorageHelper;
import com.obvelin.selnelor.platform.api.IToolPreferenceStorage;
import com.obvelin.selnelor.platform.core.internal.HisiErrorLog;

import java.io.FileNotFoundException;
import java.util.Arrays;

/**
 * Preference storage related handler.
 */
public class PreferenceHandler implements IToolPreferenceStorage {

	public void importPreferences(IPreferenceStorageHelper storageHelper) {
		try {
			storageHelper.loadPreferencesDataFromFile(getPluginId());
		} catch (FileNotFoundException e) {
			HisiErrorLog.getInstance(PlatformCoreActivator.getDefault())
					.logError(e.getMessage(), e);			
		} catch (Exception e) {
			HisiErrorLog.getInstance(PlatformCoreActivator.getDefault())
					.logError(e.getMessage(), e);
		}
	}

	public void exportPreferences(IPreferenceStorageHelper storageHelper) {
		String[] pKeys = getPreferenceKeys();
		storageHelper.savePreferencesDataToFile(getPluginId(), Arrays.asList(pKeys));		
	}

	/**
	 * Subclasses can override this and getPluginId to export their own keys under their own id.
	 */
	protected String[] getPreferenceKeys() {
		String[] keys = { "" }; //$NON-NLS-1$
		return keys;
	}

	protected String getPluginId() {
		return "com.obvelin.selnelor.platform.core"; //$NON-NLS-1$
	}
}
