package com.obvelin.selnelor.platform.api;

import java.util.Locale;

/**
 * Provides services to switch the current UI language when running the platform
 * 
 */
public interface ILanguageManager
{

	/**
	 * Returns the current locale using in the platform
	 */
	public Locale getCurrentLocale();

	/**
	 * Changes the current locale of the platform UI.
	 */
	public void changeLocale(Locale newLocale);
}
