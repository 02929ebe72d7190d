/*
 * Static access to the install-ko command kept in the plug-in preference store under a single key.
 * getKOCommand returns the value with a trailing newline, or null when it is unset or empty;
 * getPreferenceKOCommand returns the bare value, or an empty string in that case.
 */
package org.obvelin.preferences;

import org.eclipse.jface.preference.IPreferenceStore;

public class HiToolPreferences {
	public static final String INSTALL_KO_COMMAND = "install ko command";

	static IPreferenceStore store = Activator.getDefault().getPreferenceStore();

	public static IPreferenceStore getPreferenceStore() {
		return store;
	}

	public static String getKOCommand() {
		String string = store.getString(INSTALL_KO_COMMAND);
		if (string != null && !string.isEmpty()) {
			return string + "\n";
		}
		return null;
	}
	
	public static String getPreferenceKOCommand() {
		String string = store.getString(INSTALL_KO_COMMAND);
		if (string != null && !string.isEmpty()) {
			return string;
		}
		return "";
	}

	public static void setKOCommand(String value) {
		store.setValue(INSTALL_KO_COMMAND, value);
	}
}
