package com.obvelin.huawei.platform.api;

import java.io.FileNotFoundException;
import java.util.Collection;
import java.util.Map;

/**
 * Pairs with IToolPreferenceStorage, which drives the import and export through this helper.
 */
public interface IPreferenceStorageHelper {
	
	/**
	 * @param fileName
	 * @param storageList should be kept format with the value list of text (variable, orignalValue, newValue), it means string appear 3 each time like "", "", "".
	 */
	public void savePreferencesDataToFile(String fileName, Collection<String> storageList);

	/**
	 * @param fileName
	 * @return the key-values pair map.
	 * @throws FileNotFoundException
	 * @throws Exception
	 */
	public Map<String, String> loadPreferencesDataFromFile(String fileName) throws FileNotFoundException, Exception;
	
}
