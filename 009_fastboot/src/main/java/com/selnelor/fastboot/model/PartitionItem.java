/*
 * Reads and writes partition table XML. load parses the file with dom4j, passes each child element
 * to convert, and resolves file paths through getNewFile against the table's own folder. toString
 * renders one item as a Part element, and save or getFileContent wrap those elements in a
 * Partition_Info root declared as GB2312. Start and Length go through convertToNumber when read
 * and convertUnit when written.
 */
package com.selnelor.fastboot.model;

import com.selnelor.fastboot.serial.workers.WorkerUtility;
import com.selnelor.fastboot.views.FastbootView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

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
    private static final String att_ChipID = "ChipID";

    private boolean checked;
    private String name;
    private FlashType flashType = FlashType.nand;
    private FileSystem fileSystem = FileSystem.none;
    private long start;
    /**
     * -1 stands for a length written as "-" in the XML; other values come from convertToNumber.
     */
    private long length;
    private File file;
    /**
     * Null is written as an empty ChipID attribute; convert never leaves it null.
     */
    private ChipID chipID;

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

    /**
     * Returns an empty PartitionInfo, not an error, when tableFile is missing or is not a regular
     * file. Malformed XML raises DocumentException, and exceptions from convert, such as
     * NumberFormatException for a missing Sel, also propagate.
     */
    public static PartitionInfo load(File tableFile, boolean xmlPathDefault)
            throws DocumentException {
        PartitionInfo partitionInfo = new PartitionInfo();
        List<PartitionItem> results = partitionInfo.getChildren();

        if (!tableFile.exists() || !tableFile.isFile())
            return partitionInfo;
        File home = tableFile.getAbsoluteFile().getParentFile();
        SAXReader reader = new SAXReader();
        // Every external entity or DTD reference resolves to empty text, so parsing never reads a
        // referenced DTD.
        reader.setEntityResolver(new EntityResolver() {
            @Override
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }
        });
        Document document = reader.read(tableFile);
        Element root = document.getRootElement();
        // The root's ProgrammerFile attribute follows the same path rules as SelectFile; it stays
        // null when absent or when the file does not exist.
        String programmerFileStr = root
                .attributeValue(PartitionInfo.att_ProgrammerFile);

        File programmerFile = null;
        programmerFile = getNewFile(home, xmlPathDefault, programmerFileStr);
        if (programmerFile != null) {
            partitionInfo.setProgrammerFile(programmerFile);
        }

        // Only direct children of the root are read; elements not named Part, or whose Sel is
        // neither 0 nor 1, come back null and are skipped.
        for (Iterator<?> iterator = root.elementIterator(); iterator.hasNext();) {
            Element element = (Element) iterator.next();
            PartitionItem partitionItem = convert(element, home, xmlPathDefault);
            if (null == partitionItem) {
                continue;
            }
            results.add(partitionItem);
        }
        return partitionInfo;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("<").append(PART).append(BLANK);
        sb.append(att_Sel).append(VALUE_START).append(isChecked() ? "1" : "0")
                .append(VALUE_END);
        sb.append(BLANK);
        sb.append(att_PartitionName)
                .append(VALUE_START)
                .append(getName() == null ? "" : escapeAttr(getName()))
                .append(VALUE_END);
        sb.append(BLANK);
        sb.append(att_FlashType)
                .append(VALUE_START)
                .append(getFlashType() == null ? "" : getFlashType().name())
                .append(VALUE_END);
        sb.append(BLANK);
        sb.append(att_FileSystem)
                .append(VALUE_START)
                .append(getFileSystem() == null ? "" : getFileSystem().name())
                .append(VALUE_END);
        sb.append(BLANK);
        sb.append(att_Start)
                .append(VALUE_START)
                .append(WorkerUtility.ReceiveHelper.convertUnit(getStart()))
                .append(VALUE_END);
        sb.append(BLANK);
        sb.append(att_Length)
                .append(VALUE_START)
                .append(getLength() == -1 ? "-" : WorkerUtility.ReceiveHelper.convertUnit(getLength()))
                .append(VALUE_END);
        sb.append(BLANK);
        sb.append(att_SelectFile)
                .append(VALUE_START)
                .append(getFile() == null ? "" : escapeAttr(getFile().getAbsolutePath()))
                .append(VALUE_END);

        if (FastbootView.isHi3231Series()) {
            sb.append(BLANK);
            sb.append(att_ChipID).append(VALUE_START)
                    .append(getChipID() == null ? "" : getChipID().ordinal())
                    .append(VALUE_END);
        }
        sb.append("/>\n");
        return sb.toString();
    }

    /**
     * Returns null for a null element, a name other than Part ignoring case, or a Sel other than 0
     * or 1. A missing Sel, PartitionName, FlashType, FileSystem or Length throws instead, as does
     * FlashType or FileSystem text naming no constant, since valueOf raises
     * IllegalArgumentException.
     */
    public static PartitionItem convert(Element element, File home, boolean xmlPathDefault) {
        PartitionItem partitionItem = null;
        if (null == element || !element.getName().equalsIgnoreCase(PART)) {
            return partitionItem;
        }
        String sel = element.attributeValue(att_Sel);
        int selected = Integer.parseInt(sel);
        if (!(selected == 0 || selected == 1)) {
            return partitionItem;
        }

        partitionItem = new PartitionItem();
        partitionItem.setChecked(selected == 1);

        String partitionName = element.attributeValue(att_PartitionName);
        partitionItem.setName(partitionName.toLowerCase());

        String strFlashType = element.attributeValue(att_FlashType);
        FlashType flashType = FlashType.valueOf(strFlashType.toLowerCase());
        partitionItem.setFlashType(flashType);

        String strFileSystem = element.attributeValue(att_FileSystem);
        FileSystem fileSystem = FileSystem.valueOf(strFileSystem.toLowerCase());
        partitionItem.setFileSystem(fileSystem);

        String strStart = element.attributeValue(att_Start);
        long start = WorkerUtility.ReceiveHelper.convertToNumber(strStart);
        partitionItem.setStart(start);

        String strLength = element.attributeValue(att_Length);
        // "-" means no fixed length and is kept as -1; any other text is parsed by
        // convertToNumber.
        if (!strLength.equals("-")) {
            long length = WorkerUtility.ReceiveHelper.convertToNumber(strLength);
            partitionItem.setLength(length);
        } else {
            partitionItem.setLength(-1);
        }
        String strSelectFile = element.attributeValue(att_SelectFile);
        File bfile = getNewFile(home, xmlPathDefault, strSelectFile);
        partitionItem.setFile(bfile);

        String strChipID = element.attributeValue(att_ChipID);
        // An absent or empty ChipID defaults to chip0; a value naming no constant makes valueOf
        // throw.
        if (strChipID != null && !strChipID.isEmpty()) {
            strChipID = "chip" + strChipID;
            ChipID chipID = ChipID.valueOf(strChipID);
            partitionItem.setChipID(chipID);
        } else {
            partitionItem.setChipID(ChipID.chip0);
        }

        return partitionItem;
    }

    /**
     * & is replaced first so the & inside the later &lt; and &quot; is not escaped again; for
     * example a&"b becomes a&amp;&quot;b.
     */
    private static String escapeAttr(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    /**
     * Resolves a table path to a File or null. Text with no slash or backslash is a name inside
     * home, and a leading ./ puts the rest under home. Otherwise, when xmlPathDefault is true,
     * only the part after the last separator is kept and placed under home; when it is false the
     * path is used as written. A backslash is searched first, so with home /work/img and
     * xmlPathDefault true, C:\out\kernel.bin becomes /work/img/kernel.bin.
     */
    private static File getNewFile(File home, boolean xmlPathDefault, String strSelectFile) {
        if (strSelectFile == null) {
            return null;
        }
        File bfile;
        int index = strSelectFile.lastIndexOf("\\");
        if (index == -1) {
            index = strSelectFile.lastIndexOf("/");
        }
        String filePath = null;
        if (index == -1 && strSelectFile.trim().length() != 0) {
            filePath = home.getAbsolutePath() + "/" + strSelectFile;
            bfile = new File(filePath);
        } else {
            if (strSelectFile.startsWith("./")) {
                strSelectFile = home.getAbsolutePath()
                        + "/"
                        + strSelectFile.substring("./".length());
                filePath = strSelectFile;
                bfile = new File(filePath);
            } else {
                filePath = strSelectFile;
                if (xmlPathDefault) {
                    strSelectFile = strSelectFile.substring(index + 1);
                    filePath = home.getAbsolutePath() + "/" + strSelectFile;
                    bfile = new File(filePath);
                } else {
                    bfile = new File(strSelectFile);
                }
            }
        }
        // Every branch above sets bfile, so the result is either null or a File that existed when
        // resolved; an empty resulting path also gives null.
        if (null != bfile && (!bfile.exists() || strSelectFile.length() == 0)) {
            bfile = null;
        }
        return bfile;
    }

    /**
     * Compares checked state, flash type, file system, start, length and the files' absolute paths
     * ignoring case; name and chip ID are not compared. arg must not be null, since its getters
     * run before any null check.
     */
    public boolean partitionItemEquals(PartitionItem arg) {
        if (arg == this) {
            return true;
        }
        if (checked != arg.isChecked()) {
            return false;
        }
        if (arg.getFlashType() != flashType) {
            return false;
        }
        if (arg.getFileSystem() != fileSystem) {
            return false;
        }
        if (arg.getStart() != getStart()) {
            return false;
        }
        if (arg.getLength() != getLength()) {
            return false;
        }
        File oFile = arg.getFile();
        if ((oFile == null && file != null) || (oFile != null && file == null)) {
            return false;
        }
        // Reached only when both files are null or both are set; the identity test returns true
        // for the both-null case before paths are read.
        if (oFile == file) {
            return true;
        }
        if (!oFile.getAbsolutePath().equalsIgnoreCase(file.getAbsolutePath())) {
            return false;
        }

        return true;
    }

    /**
     * Builds the same document as save but without a ProgrammerFile attribute, returning text that
     * declares GB2312 and leaving encoding to whoever writes it.
     */
    public static String getFileContent(List<PartitionItem> mlist) {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"GB2312\" ?>\n");
        sb.append("<Partition_Info>\n");
        for (PartitionItem partitionModel : mlist) {
            sb.append(partitionModel.toString());
        }
        sb.append("</Partition_Info>\n");
        return sb.toString();
    }

    /**
     * Writes the header, the root with its ProgrammerFile attribute, one line per row and the
     * closing tag, each encoded as GB2312 to match the declaration; characters with no GB2312 form
     * are replaced by getBytes. I/O failures are printed, not thrown, and the stream is closed in
     * finally either way.
     */
    public static void save(File output, PartitionInfo partitionInfo) {
        OutputStream ioStream = null;
        try {
            ioStream = new FileOutputStream(output);
            StringBuilder sb = new StringBuilder();
            sb.append("<?xml version=\"1.0\" encoding=\"GB2312\" ?>\n");
            ioStream.write(sb.toString().getBytes("GB2312"));
            File programmerFile = partitionInfo.getProgrammerFile();
            String fileStr;
            if (programmerFile != null) {
                // ProgrammerFile keeps the File's own path, possibly relative, while each
                // SelectFile is written as an absolute path.
                fileStr = escapeAttr(programmerFile.getPath());
            } else {
                fileStr = "";
            }
            sb.delete(0, sb.length());
            sb.append("<Partition_Info ProgrammerFile=\"").append(fileStr)
                    .append("\">\n");
            ioStream.write(sb.toString().getBytes("GB2312"));
            for (PartitionItem partitionModel : partitionInfo.getChildren()) {
                sb.delete(0, sb.length());
                sb.append(partitionModel.toString());
                ioStream.write(sb.toString().getBytes("GB2312"));
            }
            sb.delete(0, sb.length());
            sb.append("</Partition_Info>\n");
            ioStream.write(sb.toString().getBytes("GB2312"));
        } catch (FileNotFoundException ie) {
            ie.printStackTrace();
        } catch (IOException ie) {
            ie.printStackTrace();
        } finally {
            if (ioStream != null) {
                try {
                    ioStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
