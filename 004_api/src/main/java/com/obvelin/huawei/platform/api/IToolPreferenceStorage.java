package com.obvelin.huawei.platform.api;

/**
 * Implemented by a tool to move its preference settings to and from a file written by the same
 * tool.
 */
public interface IToolPreferenceStorage {

	/**
	 * This method named 'importPreferences' does not means the tool's data converting from the other tool's. It only means from
	 * a file storing the data regarding the tool preference settings into this tool preference.
	 * @param helper the helper tools storing with the import/export tool preference data.  
	 */
	public void importPreferences(IPreferenceStorageHelper helper);
	
	/**
	 * This method named 'exportPreferences' correspond with the method 'importPreferences' in this interface, the data should
	 * be export into the file which is already store the tool preference data in this tool.  
	 * @param helper the helper tools storing with the import/export tool preference data.
	 */
	public void exportPreferences(IPreferenceStorageHelper helper);
	
}
