package com.selnelor.fastboot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selnelor.fastboot.preferences.BootargsPreferencePage;
import com.selnelor.fastboot.preferences.FastbootPreferences;
import com.selnelor.fastboot.preferences.JTAGPreferencePage;
import com.selnelor.fastboot.preferences.TFTPPreferencePage;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.console.IConsoleFactory;
import org.eclipse.ui.part.ViewPart;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The bundle's plugin.xml: each extension names a class of the kind its extension point loads, the
 * perspective and the views under their class names (the ids the code finds them by), the
 * preference pages under the code's ids.
 */
public class PluginXmlTest {
	@Test
	public void extensionsCarryTheIdsTheCodeUses() throws Exception {
		Map<String, Class<?>> kinds = new HashMap<String, Class<?>>();
		kinds.put("perspective", IPerspectiveFactory.class);
		kinds.put("view", ViewPart.class);
		kinds.put("page", IWorkbenchPreferencePage.class);
		kinds.put("initializer", AbstractPreferenceInitializer.class);
		kinds.put("consoleFactory", IConsoleFactory.class);
		Map<String, String> ids = new HashMap<String, String>();
		NodeList elements = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File("bundles/com.selnelor.fastboot/plugin.xml")).getElementsByTagName("*");
		for (int i = 0; i < elements.getLength(); i++) {
			Element element = (Element) elements.item(i);
			if (element.hasAttribute("class")) {
				Class<?> type = Class.forName(element.getAttribute("class"), false, getClass().getClassLoader());
				assertTrue(type.getName(), kinds.get(element.getTagName()).isAssignableFrom(type));
				ids.put(element.getAttribute("id"), type.getName());
			}
		}
		for (String viewOrPerspective : new String[] { "com.selnelor.fastboot.perspectives.FastbootPerspective",
				"com.selnelor.fastboot.views.FastbootView", "com.selnelor.fastboot.views.LightView" }) {
			assertEquals(viewOrPerspective, ids.get(viewOrPerspective));
		}
		assertTrue(ids.get(FastbootPreferences.ID).endsWith("FastbootPreferencePage"));
		for (String page : new String[] { TFTPPreferencePage.ID, BootargsPreferencePage.ID, JTAGPreferencePage.ID }) {
			assertEquals(page, ids.get(page));
		}
	}
}
