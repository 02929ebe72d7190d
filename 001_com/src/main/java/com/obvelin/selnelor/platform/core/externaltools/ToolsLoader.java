/*
 * Reads ExternalTools/tools.xml under the install location once and turns each child of its root
 * into an ExternalTool. The work happens in the constructor of the shared instance, when the class
 * is initialised. Any exception is kept and rethrown by every later getExternalTools call;
 * otherwise the same parsed list is returned each time. Paths of other files in that folder are
 * resolved with findsubfilesInExternalFolder.
 */
package com.obvelin.selnelor.platform.core.externaltools;

import com.obvelin.selnelor.platform.core.externaltools.model.ExternalTool;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.service.datalocation.Location;

/**
 * 解析ExternalTools目录下的配置数据到List<ExternalTool>中
 */

public class ToolsLoader {
	private static final String EXTERNAL_FOLDER = "ExternalTools";//$NON-NLS-1$
	private static final String TOOLS_XML = "tools.xml";//$NON-NLS-1$
	public static final ToolsLoader instance = new ToolsLoader();
	/**
	 * Stays null if parsing failed; callers get the stored exception instead.
	 */
	private List<ExternalTool> externalTools = null;
	
	private Exception e = null;
	
	private ToolsLoader() {
		try {
			externalTools = parseTools();
		} catch (Exception e2) {
			e = e2;
		}
	}
	
	public List<ExternalTool> getExternalTools() throws Exception {
		if(e!=null) {
			throw e;
		}
		else 
		{
			return externalTools;
		}
	}
	
	public File findsubfilesInExternalFolder(String subPath) {
		// Only builds the path; the file is not checked for existence.
		File subFile = new File(findExternalFolder(), subPath);
		return subFile;
	}

	private File findExternalFolder() {
		Location installLocation = Platform.getInstallLocation();
		String file = installLocation.getURL().getFile();
		File installFolder = new File(file);
		return new File(installFolder, EXTERNAL_FOLDER);
	}

	private List<ExternalTool> parseTools() throws Exception {
		List<ExternalTool> list = new ArrayList<ExternalTool>();
		File toolsXML = findsubfilesInExternalFolder(TOOLS_XML);
		SAXReader reader = new SAXReader();
		// Documents with a DOCTYPE declaration are rejected, and external entities are not
		// resolved.
		reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);//$NON-NLS-1$
		Document document = null;
		InputStream in = null;
		try {
			in = new FileInputStream(toolsXML);
			reader.setFeature("http://xml.org/sax/features/external-general-entities",false); //$NON-NLS-1$
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities",false); //$NON-NLS-1$
			document = reader.read(in);
			Element root = document.getRootElement();

			// Every child of the root counts as one tool, whatever its element name.
			for (Iterator i = root.elementIterator(); i.hasNext();) {
				Element element = (Element) i.next();
				
				// Names come from attributes, while the other fields come from child elements read
				// through convert.
				String nameCNAttr = element.attributeValue("nameCN");//$NON-NLS-1$
				// A missing attribute yields null from dom4j, which is normalised here to an empty
				// string.
				if (null == nameCNAttr || nameCNAttr.length() == 0)
					nameCNAttr = "";//$NON-NLS-1$
				
				String nameENAttr = element.attributeValue("nameEN");//$NON-NLS-1$
				if (null == nameENAttr || nameENAttr.length() == 0)
					nameENAttr = "";//$NON-NLS-1$				
				
				String exePath = convert(element, "exePath");//$NON-NLS-1$
				String descEN = convert(element, "descEN");//$NON-NLS-1$
				String descCN = convert(element, "descCN");//$NON-NLS-1$
				String iconPath = convert(element, "iconPath");//$NON-NLS-1$
				String docEN = convert(element, "docEN");//$NON-NLS-1$
				String docCN = convert(element, "docCN");//$NON-NLS-1$
				String chipName = convert(element, "chipName");//$NON-NLS-1$


				ExternalTool tool = new ExternalTool();
				tool.setNameCNAttr(nameCNAttr);
				tool.setNameENAttr(nameENAttr);
				tool.setDescCN(descCN);
				tool.setDescEN(descEN);
				tool.setIconPath(iconPath);
				tool.setExePath(exePath);
				tool.setDocCN(docCN);
				tool.setDocEN(docEN);
				tool.setChipName(chipName);
				list.add(tool);
			}
		} catch (Exception e) {
			// Errors go to the caller, and the finally block still closes the stream.
			throw e;
		} finally {
			if (in != null)
				in.close();
		}
		return list;
	}

	/**
	 * Returns the text of the named child element, or an empty string if it is missing.
	 * @param element
	 * parent element
	 * @param attributeName
	 * child element name
	 * @return child element text
	 */
	private String convert(Element element, String attributeName) {

		// element() gives null for an absent child, and the resulting exception is swallowed.
		try {
			return element.element(attributeName).getText();
		} catch (Exception ex) {			
		}
		return "";//$NON-NLS-1$
	}
}
