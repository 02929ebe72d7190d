/*
 * Gathers environment lookups for the flashing tool and parses the chip definition XML into Chip
 * and Tool objects. The static isCmdLine flag chooses where several lookups read from:
 * command-line mode uses JarUtility, CmdMain and PreferenceConfig, while the default GUI mode uses
 * the Eclipse platform, the OSGi device-manager service and FastbootPreferences. getProductLine
 * chains getChipName and getToolType into a device property query. getToolType caches its answer
 * on first use, so setCmdLine has to be called before that first call for the tool type to match
 * the mode.
 */
package com.selnelor.fastboot.utilitily;

import com.selnelor.fastboot.Activator;
import com.selnelor.fastboot.log.Log;
import com.selnelor.fastboot.model.ProductLine;
import com.selnelor.fastboot.model.ToolType;
import com.selnelor.fastboot.model.TransferWay;
import com.selnelor.fastboot.model.config.PreferenceConfig;
import com.selnelor.fastboot.model.devices.unknown.UnknownDevice;
import com.selnelor.fastboot.preferences.FastbootPreferences;
import com.selnelor.fastboot.views.CmdMain;
import com.obvelin.selnelor.platform.api.IDeviceManager;
import com.obvelin.selnelor.platform.api.chips.Chip;
import com.obvelin.selnelor.platform.api.chips.Tool;
import com.obvelin.selnelor.platform.ui.internal.IniUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.layout.GridData;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.xml.sax.SAXException;

public class HiToolUtils {
    /**
     * Element and attribute names read by getChip, which walks root > ProductLines >
     * ProductLine(id) > Chip(id, name) > ToolRef(id, param).
     */
    public static final String PRODUCTLINESSTR = "ProductLines";
    public static final String PRODUCTLINESTR = "ProductLine";
    public static final String ID = "id";
    public static final String TOOLREFNAME = "HiBurn";
    public static final String NAME = "name";
    public static final String PARAM = "param";
    public static final String TOOLREF = "ToolRef";
    public static final String CHIP = "Chip";
    public static final String JAVAHEASPACE = "Java heap space";

    /**
     * IPUtils.isBlank treats this wildcard address as an empty IP.
     */
    public static final String ALLHOSTADDRESS = "0.0.0.0";

    /**
     * One mebibyte; it turns a split size configured in megabytes into bytes, so a setting of 8
     * yields 8,388,608.
     */
    public static final int SINGLESIZE = 1024 * 1024;
    
    /**
     * Both port-query strings end at the colon and run through a shell pipe; getPortCmd picks one
     * by OS name.
     */
    private static final String DEFAULT_TFTP_PORT_CMD = "cmd.exe /c netstat -aon|findstr :";

    private static final String DEFAULT_TFTP_PORT_LINUX_CMD = "/bin/sh -c netstat -tunlp|grep :";

    /**
     * @return the isCmdLine
     */
    public static boolean isCmdLine() {
    	return isCmdLine;
    }

    /**
     * @param isCmdLine
     *            the isCmdLine to set
     */
    public static void setCmdLine(boolean isCmdLine) {
    	HiToolUtils.isCmdLine = isCmdLine;
    }

    /**
     * False by default, which selects the GUI sources; getToolType reads it only once and caches
     * the result.
     */
    private static boolean isCmdLine = false;

    /**
     * 获取工具路径
     * 
     * @return
     */
    public static String getInstallPath() {
    	// Command-line mode uses the jar's folder with a trailing separator so file names can be
    	// appended; when that folder is unknown it logs an error and returns null.
    	if (isCmdLine()) {
            String jarDir = JarUtility.getJarDir();
            if (jarDir != null) {
                if (!jarDir.endsWith(File.separator)) {
                    jarDir = jarDir.concat(File.separator);
                }
            } else {
                Log.errorln("jar path is null.");
            }
            return jarDir;
        }
    	
        // On Windows the platform URL path has a slash before the drive, as in /C:/tool/, so it is
        // cut to C:/tool/. A path starting with // is returned untouched, Linux keeps its root
        // slash, and any other OS is treated the Windows way.
        String path = Platform.getInstallLocation().getURL().getPath();
        if (path.startsWith("//")) {
            return path;
        } else if (path.startsWith("/")) {
            String osName = System.getProperties().getProperty("os.name");
            if (osName.toLowerCase().startsWith("windows")) {
                path = path.substring(1);
            } else if (osName.toLowerCase().startsWith("linux")) {
                return path;
            } else {
                path = path.substring(1);
            }
        }
        return path;
    }

    /**
     * 获取本地语言环境
     */
    public static Locale getCurrentLocale() {
        String nl = "";
        // An empty osgi.nl setting falls back to the JVM default. Only en_US and zh_CN map to
        // their constants; any other setting, even a non-empty one, still yields the JVM default
        // locale.
        nl = IniUtils.getIniConfiguration("osgi.nl");

        if (nl.length() == 0) {
            nl = Locale.getDefault().toString();
        }

        // 根据语言字符串设置本地语言环境
        if (nl.equals(Locale.US.toString())) {
            return Locale.US;
        } else if (nl.equals(Locale.SIMPLIFIED_CHINESE.toString())) {
            return Locale.SIMPLIFIED_CHINESE;
        }

        return Locale.getDefault();
    }

    /**
     * 获取芯片型号
     * 
     * @return
     */
    public static String getChipName() {
      if (isCmdLine()) {
          return CmdMain.getChipName();
      }
      BundleContext bundleContext = Activator.getDefault().getBundle()
              .getBundleContext();
      ServiceReference<?> sreference = bundleContext
              .getServiceReference(IDeviceManager.class);
      // With no device-manager service registered, a fixed default chip name is returned instead
      // of querying a device.
      if (sreference == null) {
          return "Hi3798CV100";
      }
      IDeviceManager deviceManager = (IDeviceManager) bundleContext
              .getService(sreference);
      return deviceManager.getCurrentDevice();
    }

    /**
     * 根据OS设置宽度
     * 
     * @param gridData
     * @param windowsWidth
     * @param linuxWidth
     */
    public static void setWidthForOS(GridData gridData, int windowsWidth,
            int linuxWidth) {
        // Any OS whose name does not start with windows gets the Linux width.
        String osName = System.getProperties().getProperty("os.name");
        if (osName.toLowerCase().startsWith("windows")) {
            gridData.widthHint = windowsWidth;
        } else {
            gridData.widthHint = linuxWidth;
        }
    }

    public static ProductLine.PRODUCTLINE getProductLine() {
        String ChinName = getChipName();
        // The TYPE property of the current chip decides the line, matched ignoring case: missing
        // or STB gives STB, BVT gives BVT, and any other value falls through to DPT.
        UnknownDevice properties = new UnknownDevice(ChinName, getToolType());
        String type = properties.queryForString("TYPE");
        if (type == null) {
            return ProductLine.PRODUCTLINE.STB;
        }
        if (type.equalsIgnoreCase(ProductLine.PRODUCTLINE.STB.toString())) {
            return ProductLine.PRODUCTLINE.STB;
        }
        if (type.equalsIgnoreCase(ProductLine.PRODUCTLINE.BVT.toString())) {
            return ProductLine.PRODUCTLINE.BVT;
        }
        return ProductLine.PRODUCTLINE.DPT;
    }

	/**
	 * get tftp file split file size
	 * @return
	 */
	public static long getTftpSplitFileSize() {
		if (isCmdLine()) {
			// The stored size is in megabytes in both modes; multiplying by SINGLESIZE gives
			// bytes.
			return PreferenceConfig.getTftpSplitFileSize()* HiToolUtils.SINGLESIZE;
		}
		return FastbootPreferences.getInt("selnelor.fastboot.tftp.split.fileSize") * HiToolUtils.SINGLESIZE;
	}
	
	public static String getPortCmd() {
		String osName = System.getProperties().getProperty("os.name");
		if (osName.toLowerCase().startsWith("windows")) {
			return DEFAULT_TFTP_PORT_CMD;
		} else if (osName.toLowerCase().startsWith("linux")) {
			return DEFAULT_TFTP_PORT_LINUX_CMD;
		}
		// Any OS other than Windows or Linux gets the Linux command too.
		return DEFAULT_TFTP_PORT_LINUX_CMD;
	}
	
	public static boolean isJTagTransferMode(TransferWay transferWay) {
		// Only these three JTAG-based ways count; any other TransferWay, or null, returns false.
		if (transferWay == TransferWay.JTAG || transferWay == TransferWay.JTAGAndNet || transferWay == TransferWay.JTAGAndSerial) {
			return true;
		} else {
			return false;
		}
	}
	
	public static boolean isLinux() {
		 String osName = System.getProperties().getProperty("os.name");
	     if (osName.toLowerCase().startsWith("linux")) {
	      	return true;
	     }
	      return false;
	}
	
	/**
	 * get debug switch value
	 * @return
	 */
	public static boolean isDebugOn() {
		if (isCmdLine()) {
			return PreferenceConfig.isDebugPrint();
		}
		return FastbootPreferences.isDebugOn();
	}

	private static ToolType toolType;
	
	public static ToolType getToolType() {
		// Computed on the first call from the mode flag and reused afterwards, so a later
		// setCmdLine does not change it.
		if (toolType == null) {
			if (isCmdLine()) {
				toolType = ToolType.Cmdline;
			} else {
				toolType = ToolType.Composite;
			}
		}
		return toolType;
	}
	
    /**
     * Returns null when the file cannot be read or parsed; a parsed file with no matching entries
     * gives an empty list.
     */
    public static ArrayList<Chip> getChip(String file) {
        ArrayList<Chip> chips = new ArrayList<Chip>();
        File f = new File(file);
        SAXReader reader = new SAXReader();
        // 禁止解析外部实体
        try {
            // External entities and DTD loading are turned off so that parsing reads only the
            // given file; if the parser lacks a feature, the error is printed and parsing still
            // goes ahead.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            e.printStackTrace();
        }
        Document doc = null;
        try {
            doc = reader.read(f);
        } catch (DocumentException e) {
            e.printStackTrace();
        }

        if (null == doc) {
            return null;
        }
        
        Element root = doc.getRootElement();
        List<Element> productLines = getElementListByName(
                HiToolUtils.PRODUCTLINESSTR, root);
        if (null == productLines) {
            return null;
        }

        for (Element productLineElement : productLines) {
            List<Element> productLineList = getElementListByName(
                    HiToolUtils.PRODUCTLINESTR, productLineElement);
            if (null == productLineList) {
                return null;
            }

            for (Element productLine : productLineList) {
                if (null == productLine) {
                    continue;
                }
                String productLineId = productLine
                        .attributeValue(HiToolUtils.ID);
                // Only product lines whose id is STB, DPT or BVT, in any case, are kept, and a
                // missing id skips the line; the id is stored on each Chip exactly as written in
                // the file.
                boolean isExsit = (null != productLineId && 
                		(productLineId.equalsIgnoreCase("STB") || 
                				productLineId.equalsIgnoreCase("DPT")
                				|| productLineId.equalsIgnoreCase("BVT")));
                if(!isExsit){
                	continue;
                }
                List<Element> ChipElementList = getElementListByName(HiToolUtils.CHIP, productLine);
                if(null == ChipElementList){
                	continue;
                }
                for(Element element : ChipElementList){
                	Chip chip = new Chip();
                	String chipId = element.attributeValue(HiToolUtils.ID);
                	String chipName = element.attributeValue(HiToolUtils.NAME);
                	chip.setId(chipId);
                	chip.setName(chipName);
                	chip.setProductionLine(productLineId);

                	// A chip with no ToolRef children is still added, with an empty tool list,
                	// because the lookup returns an empty list rather than null.
                	List<Element> toolRefList = getElementListByName(
                			HiToolUtils.TOOLREF, element);
                	if(null == toolRefList)
                	{
                		continue;
                	}
                	ArrayList<Tool> tools = new ArrayList<Tool>();
                	for(Element toolRef : toolRefList )
                	{
                		String toolRefId = toolRef.attributeValue(HiToolUtils.ID);
                		Tool tool = new Tool();
                		String toolRefParam = toolRef.attributeValue(HiToolUtils.PARAM);
                         tool.setParam(toolRefParam);
                		tool.setId(toolRefId);
                		tools.add(tool);
                	}
                	chip.setToolList(tools);
                	chips.add(chip);
                }
            }
        }
        return chips;
    }
    
    /**
     * Collects only the direct children with the given name, in document order; it returns null
     * just for a null name or element, and an empty list when no child matches.
     */
    private static List<Element> getElementListByName(String elementName,
            Element element) {
        if ((null == elementName) || (null == element)) {
            return null;
        }
        List<Element> elementList = new ArrayList<Element>();
        Iterator<?> i = element.elementIterator(elementName);
        while (i.hasNext()) {
            elementList.add((Element) i.next());
        }
        return elementList;
    }
}
