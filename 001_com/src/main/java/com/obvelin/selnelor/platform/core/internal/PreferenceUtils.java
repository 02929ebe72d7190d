/*
 * Small accessors for instance-scope preferences: a child node lookup under a plugin's node, and a
 * boolean flag kept in the core activator's preference store.
 */
package com.obvelin.selnelor.platform.core.internal;

import com.obvelin.selnelor.platform.core.PlatformCoreActivator;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.IPreferenceStore;
import org.osgi.service.prefs.Preferences;

public class PreferenceUtils {
	
	public static final String Last_Perspectives_Order = "last.perspectives.order"; //$NON-NLS-1$
	public static final String Chips_File_Created = "chips.file.created"; //$NON-NLS-1$
	
	/**
	 * node creates the child if it does not exist yet; any exception, such as one from a removed
	 * node, yields null.
	 */
	public static Preferences getPreferenceNode(String pluginID, String nodeID) {
		try {
			IEclipsePreferences preferences = InstanceScope.INSTANCE
					.getNode(pluginID);
			return preferences.node(nodeID);
		} catch (Exception e) {
			return null;
		}
	}	
	
	public static boolean isAlsoImportedChipListFile(){
		IPreferenceStore preferenceStore = PlatformCoreActivator.getDefault().getPreferenceStore();
		// An unset flag reads as false, the store's default for booleans.
		return preferenceStore.getBoolean(Chips_File_Created);
	}
	
	public static void updateAlsoImportedChipListFile(boolean b){
		IPreferenceStore preferenceStore = PlatformCoreActivator.getDefault().getPreferenceStore();
		preferenceStore.setValue(Chips_File_Created, b);
	}
}
