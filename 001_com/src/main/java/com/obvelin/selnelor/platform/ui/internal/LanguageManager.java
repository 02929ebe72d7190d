/*
 * Reads and changes the UI locale through the osgi.nl entry of config.ini. Only en_US and zh_CN
 * are recognised, anything else falls back to the JVM default, and a change is written before the
 * workbench is restarted.
 */
package com.obvelin.selnelor.platform.ui.internal;

import com.obvelin.selnelor.platform.api.ILanguageManager;

import java.util.Locale;

import org.eclipse.ui.PlatformUI;

public class LanguageManager implements ILanguageManager {

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.obvelin.selnelor.platform.api.ILanguageManager#getCurrentLocale
	 * ()
	 */
	public Locale getCurrentLocale() {
		String sLocal = IniUtils.getIniConfiguration(IniUtils.NL_KEY);
		// An empty string means no value was read from config.ini.
		if (sLocal.length() == 0) {
			sLocal = Locale.getDefault().toString();
		}
		if (sLocal.equals(Locale.US.toString()))
			return Locale.US;
		if (sLocal.equals(Locale.SIMPLIFIED_CHINESE.toString()))
			return Locale.SIMPLIFIED_CHINESE;

		return Locale.getDefault();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.obvelin.selnelor.platform.api.ILanguageManager#changeLocale(java.
	 * util.Locale)
	 */
	public void changeLocale(Locale local) {
		IniUtils.updateIniConfiguration(IniUtils.NL_KEY, local.toString());
		PlatformUI.getWorkbench().restart();
	}
}
