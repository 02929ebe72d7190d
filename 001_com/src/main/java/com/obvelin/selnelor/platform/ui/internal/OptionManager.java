package com.obvelin.selnelor.platform.ui.internal;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.ui.WorkbenchEncoding;

/**
 * Reads an ini file of [group] sections with key=value lines.
 */
public class OptionManager {
	private final File file;
	private final Map<String, String> options = new HashMap<String, String>();

	public OptionManager(File file) {
		this.file = file;
	}

	/**
	 * An unreadable file leaves no options.
	 */
	public void readFile() {
		options.clear();
		String group = ""; //$NON-NLS-1$
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file),
				WorkbenchEncoding.getWorkbenchDefaultEncoding()))) {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.startsWith("[") && line.endsWith("]")) { //$NON-NLS-1$ //$NON-NLS-2$
					group = line.substring(1, line.length() - 1).trim();
				} else if (line.indexOf('=') > 0 && !line.startsWith(";")) { //$NON-NLS-1$
					options.put(group + "/" + line.substring(0, line.indexOf('=')).trim(), //$NON-NLS-1$
							line.substring(line.indexOf('=') + 1).trim());
				}
			}
		} catch (IOException e) {
			options.clear();
		}
	}

	/**
	 * Returns null when the group holds no such key.
	 */
	public String getOption(String group, String key) {
		return options.get(group + "/" + key); //$NON-NLS-1$
	}
}
