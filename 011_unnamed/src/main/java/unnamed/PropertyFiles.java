package unnamed;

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

/**
 * Utility methods for working with property files.
 */
public class PropertyFiles {
	/**
	 * These decoded strings fix the key layout of the file; writeProperties and readProperties
	 * both depend on them, so changing one changes the format in both directions.
	 */
	private static String keyPrefix = StringCodec.decode("135940097263483138087416622");
	private static String valueSuffix = StringCodec.decode("508440638821");
	private static String valueSeparator = StringCodec.decode("13078009732228413");
	private static String nameSuffix = StringCodec.decode("1851878757");
	private static String keySeparator = StringCodec.decode("51051615839549");
	
	/**
	 * Writes the map out to the writer as a normalized property file and closes the writer.
	 */
	public static void writeProperties(Map<String, String> iu, Writer writer) throws IOException {
		// Index that pairs a name line with its value line, counting from 0 in sorted key order,
		// so the first entry gets 0 and the second 1.
		int key = 0;
		// sort the keys so that the output is consistent between runs
		Set<String> allKeys = new TreeSet<String>(iu.keySet());	
		try {
			for (String k : allKeys) {
				String value = iu.get(k);
				// Each map entry becomes two lines that share the prefix and index: one carries
				// the map key and one carries the value.
				String line = new StringBuilder(String.valueOf(keyPrefix))
						.append(key)
						.append(keySeparator)
						.append(escape(k))
						.append("\n")
						.toString();
				writer.write(line);
				line = new StringBuilder(String.valueOf(keyPrefix))
						.append(key)
						.append(valueSeparator)
						.append(escape(String.valueOf(value)))
						.append("\n")
						.toString();
				writer.write(line);
				key++;
			}
			// flush the data in the buffers once we have written everything
			writer.flush();
		} catch (IOException e) {
			// The exception is rethrown unchanged, so the finally block still closes the writer
			// before the caller sees the failure.
			throw e;
		} finally {
			try {
				// The writer is closed even after a failure. Close errors are swallowed so they
				// cannot replace the original exception.
				writer.close();
			} catch (Exception e) {
				//nothing we can do now
			}	
		}
	}

	/**
	 * Escapes a name or value so that Properties.load reads it back unchanged: a backslash, a
	 * leading space, and every character outside printable ASCII as a unicode escape.
	 */
	private static String escape(String text) {
		StringBuilder sb = new StringBuilder();
		for (char c : text.toCharArray()) {
			if (c == '\\' || (sb.length() == 0 && c == ' ')) {
				sb.append('\\').append(c);
			} else if (c < 0x20 || c > 0x7E) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Returns a map of property names and values found in the specified input stream.
	 */
	public static Map<String, String> readProperties(InputStream in) {
		Map<String, String> iuProperties = new HashMap<String, String>();
		//load the properties file
		Properties properties = new Properties();
		try {
			// A load failure is logged, not thrown, so the caller gets whatever was parsed,
			// possibly an empty map.
			properties.load(in);
		} catch (Exception e) {
			BundleLogListener.logError(e.getMessage(), e);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				//ignore
			}
		}

		//build a list of keys so we can sort them
		List<String> keys = new ArrayList<String>(properties.stringPropertyNames());
		// Sorting keeps all keys of one entry next to each other, which the inner loop needs to
		// group them.
		Collections.sort(keys);
		Iterator<String> it = keys.iterator();
		String key = "";
		//walk through the keys, and extract the entries values
		while (it.hasNext()) {
			//skip keys that do not carry the property prefix
			if (key != null && !key.startsWith(keyPrefix)) {
				key = it.next();
				continue;
			}
			if (key == null)
				continue;
			//the base key ends at the first dot after the prefix
			int index = key.indexOf('.', keyPrefix.length());
			// A prefixed key with no dot after the prefix aborts the whole read with an
			// IllegalStateException.
			if (index == -1)
				throw new IllegalStateException("bad token: " + key);
			// The base keeps its trailing dot, so the base for index 1 does not also match the
			// keys of index 10.
			String prefix = key.substring(0, index + 1);
			String propertyName = null;
			String propertyValue = null;
			// while the keys have the same property base, store up information about the property
			while (key != null && key.startsWith(prefix)) {
				String token = key.substring(prefix.length());
				if (token.equals(nameSuffix))
					propertyName = properties.getProperty(key);
				else if (token.equals(valueSuffix))
					propertyValue = properties.getProperty(key);
				// Moves on through the group; null marks the end of the keys.
				key = it.hasNext() ? (String) it.next() : null;
			}
			//ensure we have seen a value and name
			if (propertyName == null || propertyValue == null)
				continue;
			//add it to our map, so that it will be returned later on
			iuProperties.put(propertyName, propertyValue);
		}
		// Entries that lack either a name or a value are dropped. A later entry with the same name
		// overwrites an earlier one.
		return iuProperties;
	}

	/**
	 * Loads the properties of the given file, or returns an empty map if the file does not exist.
	 */
	public static Map<String, String> loadProperties(File file) throws FileNotFoundException {
		// A missing file is not an error and gives an empty map. A file that exists but cannot be
		// opened still throws FileNotFoundException.
		if (!file.exists())
			return new HashMap<String, String>();
		return readProperties(new FileInputStream(file));
	}
}
