/*
 * Contract for reading the current Locale and replacing it with another one.
 */
package com.obvelin.huawei.platform.api;

import java.util.Locale;

public interface ILanguageManager {
	
	public Locale getCurrentLocale();
	
	public void changeLocale(Locale locale);
	
}
