package com.obvelin.selnelor.platform.api;

import java.io.FileNotFoundException;
import java.util.Collection;
import java.util.Map;

/**
 * Reads and writes tool preferences from and to an external file.
 */
public interface IPreferenceStorageHelper
{

	/**
	 * Loads preference data from external file specified by the given filename. The filename may include the absolute
	 * path.
	 * 
	 * @return a map with key value pair
	 */
	public Map<String, String> loadPreferencesDataFromFile(String filename) throws FileNotFoundException, Exception;

	/**
	 * Saves the preference data to the filename
	 */
	public void savePreferencesDataToFile(String filename, Collection<String> data);
}
