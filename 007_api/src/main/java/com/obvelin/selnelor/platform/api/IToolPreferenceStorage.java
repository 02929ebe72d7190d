package com.obvelin.selnelor.platform.api;

/**
 * Implemented by a tool which needs to save its preference to file.
 * 
 */
public interface IToolPreferenceStorage
{

	/**
	 * Import the default preference for this tool.
	 * 
	 * @param helper
	 *            the helper used to read the preference data
	 */
	public void importPreferences(IPreferenceStorageHelper helper);

	/**
	 * Exports the current setting of this tool.
	 * 
	 * @param helper
	 *            the helper used to write the preference data
	 */
	public void exportPreferences(IPreferenceStorageHelper helper);
}
