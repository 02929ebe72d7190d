/*
 * Moves named preference values between Eclipse instance-scope preference stores and a single XML
 * file, with one PropertySet per plugin id. Saving only gathers sets in the in-memory Preferences
 * tree and marks it dirty; the file is written only by close. Loading parses the file into that
 * same tree on first use, then copies the matching plugin's entries into its preference store. The
 * nested classes fix the XML shape: a Preferences root holding PropertySet elements with an id
 * attribute, each holding Entry elements with a key attribute and the value as text.
 */
package com.obvelin.selnelor.platform.core.internal;

import com.obvelin.selnelor.platform.api.IPreferenceStorageHelper;
import com.obvelin.selnelor.platform.core.PlatformCoreActivator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;
import javax.xml.stream.XMLInputFactory;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.WorkbenchEncoding;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

public class PreferenceStorageHelper implements IPreferenceStorageHelper {
	private File file;
	/**
	 * Shared cache for both directions, filled either by saves or by the first successful load and
	 * null until then. A load after a save on the same helper therefore reads the saved sets
	 * rather than the file.
	 */
	Preferences preferences;
	/**
	 * Set by every save. close writes only when this is true, which also means preferences is
	 * non-null at that point.
	 */
	private boolean needWrite;

	public PreferenceStorageHelper(File file) {
		this.file = file;
	}

	public IPreferenceStore getPreferenceStore(String pluginId) {
		// Each call makes a new ScopedPreferenceStore over the plugin's instance-scope node.
		return new ScopedPreferenceStore(new InstanceScope(), pluginId);
	}

	/**
	 * IPreferenceStorageHelper interface implementation
	 */
	@Override
	public void savePreferencesDataToFile(String pluginId,
			Collection<String> keys) {
		IPreferenceStore store = getPreferenceStore(pluginId);
		// Each key is read with getString, so a key with no stored value is recorded as the
		// store's default string. For keys a and b, the set gets two Entry elements in that order.
		Map<String, String> values = getPreferenceValues(store, keys);
		PropertySet set = new PropertySet();
		set.id = pluginId;
		for (String k : keys) {
			set.entry.add(new MapEntry(k, values.get(k)));
		}
		if (preferences == null) {
			preferences = new Preferences();
		}

		// Each call appends a new set, so saving the same plugin id twice yields two sets in the
		// file, and a load uses only the first.
		preferences.properties.add(set);
		needWrite = true;
	}

	@Override
	public Map<String, String> loadPreferencesDataFromFile(String pluginId) {
		IPreferenceStore store = getPreferenceStore(pluginId);		
		Map<String, String> pref = new HashMap<String, String>();
		FileInputStream stream = null;
		InputStreamReader reader = null;
		try {
			stream = new FileInputStream(file);
			reader = new InputStreamReader(stream,
					WorkbenchEncoding.getWorkbenchDefaultEncoding());
			// The file is parsed only while nothing is cached. readObject returns null on any
			// parse error, which leaves the cache empty, so the next load tries the file again.
			if (preferences == null) {
				preferences = (Preferences) readObject(Preferences.class,
						reader);
			}
			if (preferences == null)
				return null;

			// Ids are compared exactly. The first set with the plugin's id is used and the loop
			// stops, so entries in later sets with the same id are ignored.
			for (PropertySet s : preferences.properties) {
				if (!s.id.equals(pluginId))
					continue;
				for (MapEntry e : s.entry) {
					pref.put(e.key, e.value);
				}
				break;
			}			
			Set<Map.Entry<String, String>> keys = pref.entrySet();				
			for (Map.Entry<String, String> key : keys) {				
				// putValue stores each string as-is without firing property change events.
				store.putValue(key.getKey(), key.getValue());
			}

		} catch (IOException e) {
			// An IOException, such as a missing file, is printed and leaves the store unchanged.
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
		// Loaded values reach callers through the preference store; the return value is null on
		// every path.
		return null;
	}
	
	public void close(){
		if(needWrite){
			try {
				// The new FileOutputStream replaces the file's contents, and writeObject's close
				// of the writer also closes that stream.
				writeObject(preferences,new OutputStreamWriter(
						new FileOutputStream(file),
						WorkbenchEncoding.getWorkbenchDefaultEncoding()));
			} catch (IOException e) {
				HisiErrorLog.getInstance(PlatformCoreActivator.getDefault()).logError(
						e.getMessage(), e);	
			} catch (Exception e) {
				HisiErrorLog.getInstance(PlatformCoreActivator.getDefault()).logError(
						e.getMessage(), e);
			}
		}
	}

	public Map<String, String> getPreferenceValues(IPreferenceStore store,
			Collection<String> keys) {
		Map<String, String> map = new HashMap<String, String>();
		for (String key : keys) {
			map.put(key, store.getString(key));
		}
		return map;
	}	

	/**
	 * Field access maps the public list field directly, so no getters or setters are needed.
	 */
	@XmlRootElement(name = "Preferences")
	@XmlAccessorType(XmlAccessType.FIELD)
	static class Preferences {
		@XmlElement(name = "PropertySet")
		public List<PropertySet> properties = new ArrayList<PropertySet>();
	}

	@XmlRootElement(name = "PropertySet")
	@XmlAccessorType(XmlAccessType.FIELD)
	static class PropertySet {
		@XmlAttribute
		public String id;
		@XmlElement(name = "Entry")
		public List<MapEntry> entry = new ArrayList<MapEntry>();
	}

	/**
	 * value becomes the element text and key an attribute, giving elements such as Entry key="k"
	 * with text v. JAXB uses the no-argument constructor when unmarshalling.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType
	static class MapEntry {
		@XmlAttribute
		public String key;
		@XmlValue
		public String value;

		public MapEntry() {
		}

		public MapEntry(String k, String v) {
			this.key = k;
			this.value = v;
		}
	}

	// xml write operations.
	public static void writeObject(Object o, Writer writer) throws Exception {
		JAXBContext context = JaxbUtils.newContext(o.getClass());
		Marshaller marshaller = context.createMarshaller();
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
		marshaller.marshal(o, writer);
		writer.flush();
		writer.close();
	}

	// xml read operations.
	public static Object readObject(Class c, Reader reader) throws IOException {
		Object obj = null;
		try {
			JAXBContext context = JaxbUtils.newContext(c);
			Unmarshaller unmarshaller = context.createUnmarshaller();
			// no DTDs or external entities in the parsed document
			XMLInputFactory xif = XMLInputFactory.newInstance();
			xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			obj = unmarshaller.unmarshal(xif.createXMLStreamReader(reader));
		} catch (Exception e) {
			return obj;
		} finally {
			reader.close();
		}
		return obj;
	}	
}
