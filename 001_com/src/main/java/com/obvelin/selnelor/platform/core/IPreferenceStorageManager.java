/*
 * Contract for exporting and importing the preferences of the given plug-in ids to or from a file,
 * each reporting a boolean result.
 */
package com.obvelin.selnelor.platform.core;

import java.io.File;

/**
 * 偏好设置的导入导出。
 */
public interface IPreferenceStorageManager {

	public boolean exportPreferences(String[] plugIdsArray,File out);
	
	public boolean importPreferences(String[] plugIdsArray,File in);
}
