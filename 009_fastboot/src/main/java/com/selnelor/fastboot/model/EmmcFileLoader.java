/*
 * Reads an XML file whose root holds Part elements, turns each into a PartitionItem, and returns
 * them in document order. load checks the file, parses it with a dom4j SAXReader, and passes each
 * Part together with the XML file's folder to convert. convert returns null for entries it
 * rejects, and load skips those. Image files named in SelectFile are looked up only in that same
 * folder.
 */
package com.selnelor.fastboot.model;

import com.selnelor.fastboot.serial.workers.WorkerUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class EmmcFileLoader
{
    public static final String PART = "Part";
    private static final String att_Sel = "Sel";
    private static final String att_PartitionName = "PartitionName";
    private static final String att_FlashType = "FlashType";
    private static final String att_FileSystem = "FileSystem";
    private static final String att_Start = "Start";
    private static final String att_Length = "Length";
    private static final String att_SelectFile = "SelectFile";

    public static List<PartitionItem> load(File file) throws DocumentException
    {
        List<PartitionItem> results = new ArrayList<PartitionItem>();
        // A missing path or a directory yields an empty list, but malformed XML still throws
        // DocumentException from read.
        if (!file.exists() || !file.isFile()) {
            return results;
        }

        SAXReader reader = new SAXReader();
        // Keep external entities and DTDs from being resolved; parsers lacking these features are used as they are
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
        }
        Document document = reader.read(file);
        Element root = document.getRootElement();
        // The absolute parent folder is used by convert to find each partition's image file.
        File home = file.getAbsoluteFile().getParentFile();

        Iterator<?> parent = root.elementIterator(PART);
        while (parent.hasNext()) {
            Element part = (Element) parent.next();
            PartitionItem partitionItem = convert(part, home);
            if (partitionItem == null) {
                continue;
            }

            results.add(partitionItem);
        }

        return results;
    }

    private static PartitionItem convert(Element part, File home)
    {
        if (part == null || !part.getName().equals(PART)) {
            return null;
        }

        String sel = part.attributeValue(att_Sel);
        // A missing or non-numeric Sel throws NumberFormatException; only 0 or 1 is accepted, so
        // Sel="2" returns null and the entry is skipped.
        int parseInt = Integer.parseInt(sel);
        if (!(parseInt == 0 || parseInt == 1)) {
            return null;
        }

        PartitionItem item = new PartitionItem();
        item.setChecked(parseInt == 1);

        String partitionName = part.attributeValue(att_PartitionName);
        item.setName(partitionName);

        String strFlashType = part.attributeValue(att_FlashType);
        // The attribute is lower-cased before valueOf, so it matches only lower-case constant
        // names; any other name throws IllegalArgumentException, as does FileSystem below.
        FlashType flashType = FlashType.valueOf(strFlashType.toLowerCase());
        item.setFlashType(flashType);

        String strFileSystem = part.attributeValue(att_FileSystem);
        FileSystem fileSystem = FileSystem.valueOf(strFileSystem.toLowerCase());
        item.setFileSystem(fileSystem);

        String strStart = part.attributeValue(att_Start);
        long convert = WorkerUtility.ReceiveHelper.convertToNumber(strStart);
        item.setStart(convert);

        String strLength = part.attributeValue(att_Length);
        // A Length of "-" is stored as -1 instead of being parsed.
        if (strLength.equals("-")) {
            item.setLength(-1L);
        } else {
            long length = WorkerUtility.ReceiveHelper.convertToNumber(strLength);
            item.setLength(length);
        }

        String strSelectFile = part.attributeValue(att_SelectFile);
        // The directory part is stripped, checking backslash first, so "C:\img\boot.img" and
        // "out/boot.img" both become "boot.img".
        int lastIndexOf = strSelectFile.lastIndexOf("\\");
        if (lastIndexOf == -1) {
            lastIndexOf = strSelectFile.lastIndexOf("/");
        }
        if (lastIndexOf != -1) {
            strSelectFile = strSelectFile.substring(lastIndexOf + 1);
        }
        String newPath = home.getAbsolutePath() + "/" + strSelectFile;
        File newFile = new File(newPath);
        // The file is set only when it exists as a regular file; otherwise the item is still
        // returned without a file.
        if (newFile.exists() && newFile.isFile()) {
            item.setFile(newFile);
        }

        return item;
    }
}
