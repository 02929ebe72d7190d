/*
 * Models one partition row of a partition-table XML file and converts it in both directions. load
 * parses the file with dom4j and resolves the root's ProgrammerFile attribute. It passes each
 * child element to convert, which builds an item or returns null so the row is skipped. Both use
 * getNewFile to resolve paths against the XML file's own directory. toString renders one item as a
 * self-closing Part element, and save or getFileContent wrap those strings in a Partition_Info
 * root, so one set of attribute-name constants serves reading and writing.
 */
package com.selnelor.fastboot.model;

import com.selnelor.fastboot.serial.workers.WorkerUtility;
import com.selnelor.fastboot.utilitily.HiToolUtils;
import com.selnelor.fastboot.views.FastbootView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class PartitionItem {

    public static final String PART = "Part";

    private static final String att_Sel = "Sel";
    private static final String att_PartitionName = "PartitionName";
    private static final String att_FlashType = "FlashType";
    private static final String att_FileSystem = "FileSystem";
    private static final String att_Start = "Start";
    private static final String att_Length = "Length";
	
	private static final String att_SelectFile = "SelectFile";
	
    
    private static final String BLANK = " ";
    private static final String VALUE_START = "=\"";
    private static final String VALUE_END = "\"";
    
    private static final String att_ChipID="ChipID";
    
    /**
     * File name looked up in the XML file's directory when the root element has no ProgrammerFile
     * attribute.
     */
    private static final String PROGRAMMER_FILE = "programmer.bin";
    
	private boolean checked;
    private String name;
    private FlashType flashType=FlashType.nand;
    private FileSystem fileSystem=FileSystem.none;;
    private long start;
    /**
     * Holds -1 when the XML Length value is "-", and toString writes -1 back out as "-".
     */
    private long length;
    
    private File file;
    
    private ChipID chipID;
    private File newTempFile;
    
	public File getFile() {
		return file;
	}
	
	public FileSystem getFileSystem() {
		return fileSystem;
	}
	
	public FlashType getFlashType() {
		return flashType;
	}
	
	public long getLength() {
		return length;
	}
	
	public String getName() {
		return name;
	}
	
	public long getStart() {
		return start;
	}
	
	public void setFile(File file) {
		this.file = file;
	}
	
	public void setFileSystem(FileSystem fileSystem) {
		this.fileSystem = fileSystem;
	}
	
	public void setFlashType(FlashType flashType) {
		this.flashType = flashType;
	}
	
	public void setLength(long length) {
		this.length = length;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setStart(long start) {
		this.start = start;
	}
	
	public boolean isChecked() {
		return checked;
	}
	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public ChipID getChipID() {
		return chipID;
	}

	public void setChipID(ChipID chipID) {
		this.chipID = chipID;
	}

	public File getNewTempFile() {
		return newTempFile;
	}

	public void setNewTempFile(File newTempFile) {
		this.newTempFile = newTempFile;
	}

	@SuppressWarnings("unchecked")
	public static PartitionInfo load(File file,boolean xmlPathDefault) throws DocumentException {
		PartitionInfo info = new PartitionInfo();
		List<PartitionItem> results = info.getChildren();
		
		if (file.exists() && file.isFile()) {
		
			File home = file.getAbsoluteFile().getParentFile();
			
			SAXReader reader = new SAXReader();
			// External general entities, external parameter entities and external DTD loading are
			// switched off before parsing; a SAXException from setFeature is rethrown as a
			// DocumentException.
			try {
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch (SAXException e) {
				throw new DocumentException(e);
			}
			Document document;
			
				document = reader.read(file);
				Element root = document.getRootElement();
				
				String programmerFileStr = root.attributeValue("ProgrammerFile");
				
				// A null attribute is passed on as null, which makes getNewFile fall back to
				// programmer.bin beside the XML file.
				File programmerFile = getNewFile(home, xmlPathDefault, programmerFileStr);
				
				if (programmerFile!=null) {
					info.setProgrammerFile(programmerFile);
				}
				
				// Only elements named Part whose Sel is 0 or 1 are kept; any other child makes
				// convert return null and is skipped.
				for (Iterator<?> it = root.elementIterator(); it.hasNext();) {
					Element part = (Element) it.next();
					
					PartitionItem partitionItem = convert(part,home,xmlPathDefault);
					
					if (partitionItem == null) {
						continue;
					}
					results.add(partitionItem);
				}
				return info;
		}

		return info;
	}

	@Override
	public final String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("<");
		sb.append(PART);
		sb.append(BLANK);
		
		// checked
		sb.append(att_Sel);
		sb.append(VALUE_START);
		sb.append(isChecked()?1:0);
		sb.append(VALUE_END);
		sb.append(BLANK);
		
		// name
		sb.append(att_PartitionName);
		sb.append(VALUE_START);
		sb.append(getName()==null?"":escapeAttr(getName()));
		sb.append(VALUE_END);
		sb.append(BLANK);
		// flash type
		sb.append(att_FlashType);
		sb.append(VALUE_START);
		sb.append(getFlashType()==null?"":getFlashType().name());
		sb.append(VALUE_END);
		sb.append(BLANK);
		// file system
		sb.append(att_FileSystem);
		sb.append(VALUE_START);
		sb.append(getFileSystem()==null?"":getFileSystem().name());
		sb.append(VALUE_END);
		sb.append(BLANK);
		//att_Start
		sb.append(att_Start);
		sb.append(VALUE_START);
		sb.append(WorkerUtility.ReceiveHelper.convertUnit(getStart()));
		sb.append(VALUE_END);
		sb.append(BLANK);
		//att_Length
		sb.append(att_Length);
		sb.append(VALUE_START);
		sb.append(getLength()==-1?"-":WorkerUtility.ReceiveHelper.convertUnit(getLength()));
		sb.append(VALUE_END);
		sb.append(BLANK);
		//att_SelectFile
		sb.append(att_SelectFile);
		sb.append(VALUE_START);
		sb.append(getFile()==null?"":escapeAttr(getFile().getAbsolutePath()));
		sb.append(VALUE_END);
		
		if (FastbootView.isHi3231Series()) {
			sb.append(BLANK);
			sb.append(att_ChipID);
			sb.append(VALUE_START);
			// ChipID is written as the enum ordinal, while convert reads it back as the suffix
			// after "chip".
			sb.append(getChipID()==null?"":getChipID().ordinal());
			sb.append(VALUE_END);
		}
		
		sb.append("/>\n");
		return sb.toString();
	}
    
	/**
	 * Missing attributes are not all tolerated: a missing Sel throws NumberFormatException, and a
	 * missing PartitionName, FlashType, FileSystem or Length throws NullPointerException. Unknown
	 * flash-type or file-system names throw IllegalArgumentException from valueOf.
	 */
	public static PartitionItem convert(Element part, File home, boolean xmlPathDefault) {
		if (part == null || !part.getName().equalsIgnoreCase(PART)) {
			return null;
		}
	
		String sel = part.attributeValue(att_Sel);
		int parseInt = Integer.parseInt(sel);
		if (parseInt!=0 && parseInt!=1) {
			return null;
		}
		
		PartitionItem item = new PartitionItem();
		item.setChecked(parseInt==1);
		
		String partitionName = part.attributeValue(att_PartitionName);
		// Names are stored lower-case, so "Kernel" becomes "kernel".
		item.setName(partitionName.toLowerCase());
		
		String strFlashType = part.attributeValue(att_FlashType);
		conversionName(strFlashType,item);
		
		String strFileSystem = part.attributeValue(att_FileSystem);
		FileSystem fileSystem = FileSystem.valueOf(strFileSystem.toLowerCase());
		item.setFileSystem(fileSystem);
		
		String strStart = part.attributeValue(att_Start);
		long convert = WorkerUtility.ReceiveHelper.convertToNumber(strStart);
		item.setStart(convert);
		
		String strLength = part.attributeValue(att_Length);
		if (!strLength.equals("-")) {
			long length = WorkerUtility.ReceiveHelper.convertToNumber(strLength);
			item.setLength(length);
		}else{
			item.setLength(-1);
		}
		
		// select file
		String strSelectFile = part.attributeValue(att_SelectFile);
		// When the path cannot be resolved relative to the XML file, command-line mode still
		// accepts it as given, but only if it names an existing regular file; otherwise the item
		// keeps a null file.
		File newFile = getNewFile(home, xmlPathDefault, strSelectFile);
		if (newFile!=null) {
			item.setFile(newFile);
		}else if (strSelectFile!=null) {
			File selectFile = new File(strSelectFile);
			if (HiToolUtils.isCmdLine()) {
				if (selectFile != null && selectFile.exists() && selectFile.isFile()) {
					item.setFile(selectFile);
				}
			}
		}
		
		String strChipID = part.attributeValue(att_ChipID);
		if ( strChipID == null || strChipID.isEmpty()) {
			item.setChipID(ChipID.chip0);
		}else {
			// A value of "1" maps to chip1; an empty or missing attribute gives chip0.
			ChipID chipID = ChipID.valueOf("chip"+strChipID);
			item.setChipID(chipID);
		}

		return item;
	}

	/**
	 * & must be replaced first; otherwise the & inside the later &lt; and &quot; would itself be
	 * escaped. For example, "a<b" becomes "a&lt;b".
	 */
	private static String escapeAttr(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	private static void conversionName(String strFlashType, PartitionItem item) {
		// Accepts the two display labels as well as enum names, case-insensitively: "SPI NOR" maps
		// to spi, and "spi nand/nand" maps to nand.
		if (strFlashType.equalsIgnoreCase("spi nand/nand")) {
			strFlashType = FlashType.nand.name();
		}else if (strFlashType.equalsIgnoreCase("spi nor")) {
			strFlashType = FlashType.spi.name();
		}
		FlashType flashType = FlashType.valueOf(strFlashType.toLowerCase());
		item.setFlashType(flashType);
	}
	
	/**
	 * Resolves a path taken from the XML and returns null unless the result exists. Given home /x:
	 * null gives /x/programmer.bin; "a.bin" gives /x/a.bin; "./img/a.bin" gives /x/img/a.bin. Any
	 * other path, such as "D:\\img\\a.bin", is reduced to its last segment under home (/x/a.bin)
	 * when xmlPathDefault is set, and is used as written otherwise.
	 */
	private static File getNewFile(File home,boolean xmlPathDefault,String strSelectFile){

		File newFile = null;
		
		if (strSelectFile==null) {
			
			if (home.isDirectory()) {
				String path = home.getPath() + File.separator +PROGRAMMER_FILE;
				newFile = new File(path);
				if (newFile.exists()) {
					return newFile;
				}
			}
			return null;
		}
		
		// Backslash is tried first, so the forward slash is only consulted when the string
		// contains no backslash at all.
		int lastIndexOf = strSelectFile.lastIndexOf("\\");
		if (lastIndexOf == -1) {
			lastIndexOf = strSelectFile.lastIndexOf("/");
		}
		
		String newPath = null;
		if (lastIndexOf==-1 && strSelectFile.trim().length()!=0) {
			newPath = home.getAbsolutePath() + "/" + strSelectFile;
			newFile = new File(newPath);
		}else if (strSelectFile.startsWith("./")) {
			strSelectFile = home.getAbsolutePath() + "/" + strSelectFile.substring("./".length());
			newPath = strSelectFile;
			newFile = new File(newPath);
		}else {
			newPath = strSelectFile;
			
			if (xmlPathDefault) {
				// select default file path
				strSelectFile = strSelectFile.substring(lastIndexOf+1);
				newPath = home.getAbsolutePath() + "/" + strSelectFile;
				newFile = new File(newPath);
			}else {
				newFile = new File(strSelectFile);
			}
		}
		
		if (newFile != null) {
			// The length check catches an empty attribute. With xmlPathDefault, "" resolves to
			// home itself, which exists, so it must still be rejected here.
			if (!newFile.exists() || strSelectFile.length()==0) {
				newFile = null;
			}
		}else{
			return null;
		}
		return newFile;
	}
	
	/**
	 * Compares checked state, flash type, file system, start, length and file; name and ChipID are
	 * not compared. Files match when both are null or their absolute paths are equal ignoring
	 * case.
	 */
	public boolean partitionItemEquals(PartitionItem arg){
		if (arg==this) {
			return true;
		}
		if (checked!=arg.isChecked()) {
			return false;
		}
		if (arg.getFlashType()!=flashType) {
			return false;
		}
		if (arg.getFileSystem()!=fileSystem) {
			return false;
		}
		if (arg.getStart()!=this.getStart()) {
			return false;
		}
		
		if (arg.getLength()!=this.getLength()) {
			return false;
		}
		
		File file1 = arg.getFile();
		if (file1==null && file!=null) {
			return false;
		}else if (file1!=null && file==null) {
			return false;
		}
		
		if (file1==file) {
			return true;
		}else if (!file1.getAbsolutePath().equalsIgnoreCase(file.getAbsolutePath())) {
			return false;
		}
		return true;
	}

	/**
	 * Builds the same document as save but writes the root without a ProgrammerFile attribute and
	 * returns it as a string.
	 */
	public static String getFileContent(List<PartitionItem> children) {
		
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"GB2312\" ?>\n");
		sb.append("<Partition_Info>\n");
		for (PartitionItem item : children) {
			sb.append(item.toString());
		}
		sb.append("</Partition_Info>\n");
		return sb.toString();
	}

	/**
	 * Writes every part as GB2312 bytes, after the root's ProgrammerFile path, which is empty when
	 * no programmer file is set. IO exceptions are caught without being rethrown, and the stream
	 * is closed in finally.
	 */
	public static void save(File tableFile, PartitionInfo partitionInfo) {
		OutputStream out = null;
		try {
			out = new FileOutputStream(tableFile);
			out.write("<?xml version=\"1.0\" encoding=\"GB2312\" ?>\n".getBytes("GB2312"));
			File programmerFile = partitionInfo.getProgrammerFile();
			
			String fileStr = (programmerFile!=null)?escapeAttr(programmerFile.getPath()):"";
			
			String PartitionInfoStr = "<Partition_Info ProgrammerFile=\""+fileStr+"\">\n";
			out.write(PartitionInfoStr.getBytes("GB2312"));
			for (PartitionItem item : partitionInfo.getChildren()) {
				out.write(item.toString().getBytes("GB2312"));
			}
			out.write("</Partition_Info>\n".getBytes("GB2312"));
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
