/*
 * Converts between a flat name-to-value map and a properties file in which each pair is stored as
 * two numbered keys. Both keys share PROPERTIES_PREFIX and an index; one ends in NAME and the
 * other in VALUE. saveP2Inf writes such pairs in sorted key order, and loadP2Inf parses a
 * Properties load back into the map by matching the two keys of each index. Both methods close the
 * stream or writer they are given.
 */
package com.obvelin.huawei.platform.osgi.internal;

import com.obvelin.huawei.platform.osgi.internal.log.EclipseLogListener;
import com.obvelin.huawei.platform.osgi.internal.security.StringConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

public class P2InfUtils {
	private static String PROPERTIES_PREFIX = StringConstants.decode("135940097263483138087416622");
	private static String VALUE = StringConstants.decode("508440638821");
	private static String DOT_VALUE = StringConstants.decode("13078009732228413");
	private static String NAME = StringConstants.decode("1851878757");
	private static String DOT_NAME = StringConstants.decode("51051615839549");

	/**
	 * Writes the map as numbered name/value property pairs and closes the writer.
	 * @param map
	 * @param w
	 * @throws IOException
	 */
	public static void saveP2Inf(Map<String, String> map, Writer w) throws IOException {
		// Indices run from 0 in sorted key order, so the map {b=2, a=1} writes a at index 0 and b
		// at index 1.
		int index = 0;
		Set<String> keys = new TreeSet<String>(map.keySet());
		try {
			for (String k : keys) {
				String value = map.get(k);
				String line = PROPERTIES_PREFIX + index + DOT_NAME + k + "\n";
				w.write(line);
				line = PROPERTIES_PREFIX + index + DOT_VALUE + value + "\n";
				w.write(line);
				index++;
			}
			w.flush();
		} catch (IOException e) {
			throw e;
		} finally {
			// The writer is closed even when a write fails. Errors from close are dropped, so the
			// original IOException is the one that propagates.
			try {
				w.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Load p2.inf in properties.
	 * @param in
	 * @return
	 */
	public static Map<String, String> loadP2Inf(InputStream in) {
		Map<String, String> iuProperties = new HashMap<String, String>();
		if (in == null) {
			return iuProperties;
		}
		Properties p = new Properties();
		try {
			// A failed load is logged, and parsing continues with whatever keys were read.
			p.load(in);
		} catch (Exception e) {
			EclipseLogListener.logPlatformError(e.getMessage(), e);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				// Ignore.
			}
		}
		List<String> keys = new ArrayList<String>(p.stringPropertyNames());
		// sorting keeps the keys of one numbered entry next to each other
		Collections.sort(keys);
		Iterator<String> it = keys.iterator();
		String key = "";
		while (it.hasNext()) {
			// Keys outside the prefix are skipped. After a group, the inner loop leaves key on the
			// next group's first key, which this branch then handles without calling next.
			if (!key.startsWith(PROPERTIES_PREFIX)) {
				key = it.next();
			} else {
				int dotIndex = key.indexOf('.', PROPERTIES_PREFIX.length());
				// A prefixed key with no dot after the prefix aborts the whole load with an
				// IllegalStateException.
				if (dotIndex == -1) { // can't find '.'
					throw new IllegalStateException("bad token: " + key);
				}
				// prefix of the numbered entry, including the dot
				String prefix = key.substring(0, dotIndex + 1);
				String propertyName = null, propertyValue = null;
				while ((key != null) && key.startsWith(prefix)) {
					String token = key.substring(prefix.length());
					if (token.equals(NAME))
						propertyName = p.getProperty(key);
					else if (token.equals(VALUE))
						propertyValue = p.getProperty(key);
					if (it.hasNext())
						key = it.next();
					else
						break;
				}
				// A pair is kept only when both its name key and its value key were found. A later
				// pair with the same name overwrites the earlier one.
				if (propertyName != null && propertyValue != null) {
					iuProperties.put(propertyName, propertyValue);
				}
			}
		}
		return iuProperties;
	}

	public static Map<String, String> loadP2Inf(File f) throws FileNotFoundException {
		// A missing file yields an empty map; otherwise the opened stream is closed by loadP2Inf.
		if (!f.exists()) {
			return new HashMap<String, String>();
		}
		return loadP2Inf(new FileInputStream(f));
	}
}
