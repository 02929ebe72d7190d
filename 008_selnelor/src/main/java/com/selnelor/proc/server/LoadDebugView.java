/*
 * Builds a DebugView from an XML file named after the caller's argument. getDebugView hands the
 * name to loadFile, which clears a temp folder, parses the file with dom4j and passes the root
 * element to setDebugViewModel. That method sends each top-level child, by tag name, to
 * setBindTabel, setDebugModel or setDebugCommand. setDebugModel then walks debugitem elements
 * through setDebuggerItem, which fills conditions (setCondition plus the recursive setOperator),
 * log text and remark text. When the file is missing or unreadable, a warning dialog is shown, the
 * active workbench window is closed and null is returned.
 */
package com.selnelor.proc.server;

import com.selnelor.proc.Messages;
import com.selnelor.proc.model.DebugBindTable;
import com.selnelor.proc.model.DebugCommand;
import com.selnelor.proc.model.DebugItem;
import com.selnelor.proc.model.DebugModel;
import com.selnelor.proc.model.DebugOperator;
import com.selnelor.proc.model.DebugView;
import com.selnelor.proc.model.DubugRemarkModel;
import com.selnelor.proc.model.OperatorType;
import com.selnelor.proc.utils.FileUtils;
import com.selnelor.proc.utils.ProcUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.dom4j.tree.DefaultAttribute;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.xml.sax.SAXException;

/**
 * 加载调测配置的xml文件
 *
 */
public class LoadDebugView {
    static Logger logger = LogManager.getLogger(LoadDebugView.class);
    /**
     * Literal separator that setRemark places between remark arg values; in the joined string the
     * values are kept apart only by this exact text.
     */
    private static String SPLITSTR = "SPLITSTR";
    
    /**
     * 获取调测视图的模型
     *
     * @param name
     * @return
     */
    public static DebugView getDebugView(String name) {
        // Each call rereads and reparses the file with nothing cached, so edits to the XML show up
        // on the next call.
        return loadFile(name);
    }
    
    /**
     * 将读取的xml文件信息设置到view模型中
     *
     * @param root xml文件的根节点
     * @return
     */
    private static DebugView setDebugViewModel(Element root) {
        // The returned view gets a null bind table when the root has no bindtable child. Its two
        // lists stay empty, not null, when there are no modul or commond children.
        DebugView view = new DebugView();
        DebugBindTable bindTabel = null;
        ArrayList<DebugModel> models = new ArrayList<DebugModel>(50);
        ArrayList<DebugCommand> commands = new ArrayList<DebugCommand>(20);
        
        // Children are read in document order and tag names match case-insensitively; any other
        // tag is skipped. A second bindtable replaces the first, so only the last one counts.
        for (int j = 0; j < root.elements().size(); j++) {
            Element elements = (Element)root.elements().get(j);
            if ("bindtable".equalsIgnoreCase(elements.getName())) {
                bindTabel = setBindTabel(elements);
            }
            else if ("modul".equalsIgnoreCase(elements.getName())) {
                DebugModel model = setDebugModel(elements);
                models.add(model);
            }
            else if ("commond".equalsIgnoreCase(elements.getName())) {
                DebugCommand command = setDebugCommand(elements);
                commands.add(command);
            }
        }
        
        view.setBindTable(bindTabel);
        view.setDebugModels(models);
        view.setCommands(commands);
        
        return view;
    }
    
    /**
     * 设置运算符到具体的模型中
     *
     * @param operator
     * @param child
     */
    private static void setOperator(DebugOperator operator, Element child) {
        // Fills operator with one child DebugOperator for each recognised child element; and/or
        // children recurse, so <and><or><Equals/></or></and> gives And, then Or, then Equals. Leaf
        // tags read attributes by name: "value" goes to setValue, "time" goes to setTime (except
        // under changed), and every other attribute value is collected in document order into
        // args.
        DebugOperator op = null;
        ArrayList<String> strs = null;
        for (int i = 0; i < child.elements().size(); i++) {
            // A new operator and args list are made for each child so siblings never share them;
            // an unrecognised tag leaves both unused and adds nothing.
            op = new DebugOperator();
            Element childElements = (Element)child.elements().get(i);
            strs = new ArrayList<String>(50);
            if ("and".equalsIgnoreCase(childElements.getName())) {
                op.setType(OperatorType.And);
                operator.setOperstors(op);
                // Recursion depth follows the XML nesting of and/or tags, and leaf tags end it.
                setOperator(op, childElements);
            }
            else if ("or".equalsIgnoreCase(childElements.getName())) {
                op.setType(OperatorType.Or);
                operator.setOperstors(op);
                setOperator(op, childElements);
            }
            else if ("changed".equalsIgnoreCase(childElements.getName())) {
                // Attribute names compare case-insensitively. For example, <changed value="5"
                // a="x" b="y"/> gives value "5" and args [x, y]; a time attribute is not special
                // here and lands in args like any other.
                List<DefaultAttribute> attributes = childElements.attributes();
                for (int j = 0; j < attributes.size(); j++) {
                    if (attributes.get(j).getName().equalsIgnoreCase("value")) {
                        op.setValue(attributes.get(j).getValue());
                    }
                    else
                        strs.add(attributes.get(j).getValue());
                }
                op.setType(OperatorType.Changed);
                op.setArgs(strs);
                operator.setOperstors(op);
            }
            else if ("Unchanged".equalsIgnoreCase(childElements.getName())) {
                // Unchanged and the four comparison tags below follow one pattern: value and time
                // get their own setters, and all other attribute values become args in document
                // order. For example, <Equals value="3" time="10" id="cpu"/> gives value "3", time
                // "10" and args [cpu].
                List<DefaultAttribute> attributes = childElements.attributes();
                for (int j = 0; j < attributes.size(); j++) {
                    if (attributes.get(j).getName().equalsIgnoreCase("value")) {
                        op.setValue(attributes.get(j).getValue());
                    }
                    else if (attributes.get(j).getName().equalsIgnoreCase("time")) {
                        op.setTime(attributes.get(j).getValue());
                    }
                    else
                        strs.add(attributes.get(j).getValue());
                }
                op.setType(OperatorType.UNChanged);
                op.setArgs(strs);
                operator.setOperstors(op);
            }
            else if ("UnEquals".equalsIgnoreCase(childElements.getName())) {
                List<DefaultAttribute> attributes = childElements.attributes();
                for (int j = 0; j < attributes.size(); j++) {
                    if (attributes.get(j).getName().equalsIgnoreCase("value")) {
                        op.setValue(attributes.get(j).getValue());
                    }
                    else if (attributes.get(j).getName().equalsIgnoreCase("time")) {
                        op.setTime(attributes.get(j).getValue());
                    }
                    else
                        strs.add(attributes.get(j).getValue());
                }
                op.setType(OperatorType.UnEquals);
                op.setArgs(strs);
                operator.setOperstors(op);
            }
            else if ("Equals".equalsIgnoreCase(childElements.getName())) {
                List<DefaultAttribute> attributes = childElements.attributes();
                for (int j = 0; j < attributes.size(); j++) {
                    if (attributes.get(j).getName().equalsIgnoreCase("value")) {
                        op.setValue(attributes.get(j).getValue());
                    }
                    else if (attributes.get(j).getName().equalsIgnoreCase("time")) {
                        op.setTime(attributes.get(j).getValue());
                    }
                    else
                        strs.add(attributes.get(j).getValue());
                }
                op.setType(OperatorType.Equals);
                op.setArgs(strs);
                operator.setOperstors(op);
            }
            else if ("LargerThan".equalsIgnoreCase(childElements.getName())) {
                List<DefaultAttribute> attributes = childElements.attributes();
                for (int j = 0; j < attributes.size(); j++) {
                    if (attributes.get(j).getName().equalsIgnoreCase("value")) {
                        op.setValue(attributes.get(j).getValue());
                    }
                    else if (attributes.get(j).getName().equalsIgnoreCase("time")) {
                        op.setTime(attributes.get(j).getValue());
                    }
                    else
                        strs.add(attributes.get(j).getValue());
                }
                op.setType(OperatorType.LargerThan);
                op.setArgs(strs);
                operator.setOperstors(op);
            }
            else if ("LessThan".equalsIgnoreCase(childElements.getName())) {
                List<DefaultAttribute> attributes = childElements.attributes();
                for (int j = 0; j < attributes.size(); j++) {
                    if (attributes.get(j).getName().equalsIgnoreCase("value")) {
                        op.setValue(attributes.get(j).getValue());
                    }
                    else if (attributes.get(j).getName().equalsIgnoreCase("time")) {
                        op.setTime(attributes.get(j).getValue());
                    }
                    else
                        strs.add(attributes.get(j).getValue());
                }
                op.setType(OperatorType.LessThan);
                op.setArgs(strs);
                operator.setOperstors(op);
            }
        }
    }
    
    /**
     * 设置条件的信息到具体的单个调测选项中
     *
     * @param item
     * @param child
     */
    private static void setCondition(DebugItem item, Element child) {
        // Only and/or children of a condition become operators; leaf tags placed directly under
        // condition are skipped, so a condition needs a grouping tag at its top. Each and/or child
        // gets a new root operator, which is passed to item.setOperator before setOperator reads
        // the child's own elements.
        DebugOperator operator = null;
        for (int i = 0; i < child.elements().size(); i++) {
            Element childElements = (Element)child.elements().get(i);
            operator = new DebugOperator();
            if ("and".equalsIgnoreCase(childElements.getName())) {
                operator.setType(OperatorType.And);
                item.setOperator(operator);
                setOperator(operator, childElements);
            }
            else if ("or".equalsIgnoreCase(childElements.getName())) {
                operator.setType(OperatorType.Or);
                item.setOperator(operator);
                setOperator(operator, childElements);
            }
        }
    }
    
    /**
     * 设置备注的信息到具体的单个调测选项中
     *
     * @param item
     * @param child
     */
    private static void setRemark(DebugItem item, Element child) {
        // lang is tracked while walking the attributes, so a message is stored only when a lang
        // attribute of "zh" or "en" comes before it in the element. If message comes first, or the
        // language is anything else, the message is dropped.
        String lang = null;
        // Collects every attribute whose name starts with "arg" in document order; this prefix
        // test is case-sensitive, unlike the other name checks.
        StringBuffer args = new StringBuffer(1000);
        DubugRemarkModel remark = item.getRemark();
        List<DefaultAttribute> attributes = child.attributes();
        for (int i = 0; i < attributes.size(); i++) {
            if ("lang".equalsIgnoreCase(attributes.get(i).getName())) {
                lang = attributes.get(i).getValue();
            }
            else if ("message".equalsIgnoreCase(attributes.get(i).getName())) {
                if ("zh".equalsIgnoreCase(lang)) {
                    remark.setFormatZh(attributes.get(i).getValue());
                }
                else if ("en".equalsIgnoreCase(lang)) {
                    remark.setFormatEn(attributes.get(i).getValue());
                }
            }
            else if (attributes.get(i).getName().startsWith("arg")) {
                // The first value goes in bare and each later one is prefixed with SPLITSTR, so
                // arg0="a" arg1="b" gives "aSPLITSTRb".
                if (args.length() == 0)
                    args.append(attributes.get(i).getValue());
                else
                    args.append(SPLITSTR + attributes.get(i).getValue());
            }
        }
        // Args are set only when at least one arg attribute exists; otherwise any value already on
        // the shared remark model is left as it is.
        if (args.length() > 0) remark.setArgs(args.toString());
        // Body-text fallback: when the element has exactly one attribute, which must be lang for
        // this to take effect, the trimmed text becomes that language's format. For example,
        // <remark lang="en">Disk full</remark> sets the English format to "Disk full".
        if (attributes.size() == 1 && child.getTextTrim().length() > 0) {
            if ("zh".equalsIgnoreCase(lang)) {
                remark.setFormatZh(child.getTextTrim());
            }
            else if ("en".equalsIgnoreCase(lang)) {
                remark.setFormatEn(child.getTextTrim());
            }
        }
    }
    
    /**
     * 设置日志动作到具体的单个调测选项中
     *
     * @param item
     * @param child
     */
    private static void setLog(DebugItem item, Element child) {
        // Follows the same lang-before-message rule as setRemark but writes the message fields,
        // not the format fields, so the log and remark children of one item fill the same remark
        // object.
        String lang = null;
        DubugRemarkModel remark = item.getRemark();
        List<DefaultAttribute> attributes = child.attributes();
        for (int i = 0; i < attributes.size(); i++) {
            if ("lang".equalsIgnoreCase(attributes.get(i).getName())) {
                lang = attributes.get(i).getValue();
            }
            else if ("message".equalsIgnoreCase(attributes.get(i).getName())) {
                if ("zh".equalsIgnoreCase(lang)) {
                    remark.setMessageZh(attributes.get(i).getValue());
                }
                else if ("en".equalsIgnoreCase(lang)) {
                    remark.setMessageEn(attributes.get(i).getValue());
                }
            }
        }
        // Body text is used only when lang is the single attribute and the trimmed text is not
        // empty, so it never competes with a message attribute.
        if (attributes.size() == 1 && child.getTextTrim().length() > 0) {
            if ("zh".equalsIgnoreCase(lang)) {
                remark.setMessageZh(child.getTextTrim());
            }
            else if ("en".equalsIgnoreCase(lang)) {
                remark.setMessageEn(child.getTextTrim());
            }
        }
    }
    
    /**
     * 设置单个调测选项的信息
     *
     * @param items
     * @param item
     * @param childElements
     */
    private static void setDebuggerItem(ArrayList<DebugItem> items, DebugItem item, Element childElements) {
        // Reads errorcode, level and type case-insensitively; unknown attributes are ignored, and
        // missing ones leave the item's fields unset.
        List<DefaultAttribute> attributes = childElements.attributes();
        for (int i = 0; i < attributes.size(); i++) {
            if ("errorcode".equalsIgnoreCase(attributes.get(i).getName())) {
                item.setErrorId(attributes.get(i).getValue());
            }
            else if ("level".equalsIgnoreCase(attributes.get(i).getName())) {
                item.setLevel(attributes.get(i).getValue());
            }
            else if ("type".equalsIgnoreCase(attributes.get(i).getName())) {
                item.setType(attributes.get(i).getValue());
            }
        }
        // condition, log and remark children are handled in document order, so a later log or
        // remark for the same language overwrites an earlier one.
        for (int i = 0; i < childElements.elements().size(); i++) {
            Element child = (Element)childElements.elements().get(i);
            if ("condition".equalsIgnoreCase(child.getName())) {
                setCondition(item, child);
            }
            else if ("log".equalsIgnoreCase(child.getName())) {
                setLog(item, child);
            }
            else if ("remark".equalsIgnoreCase(child.getName())) {
                setRemark(item, child);
            }
        }
        // The item is appended only after all its children are read, so the list order matches the
        // order of the debugitem elements.
        items.add(item);
    }
    
    /**
     * 设置调测命令到具体模型中
     *
     * @param elements
     * @return
     */
    private static DebugCommand setDebugCommand(Element elements) {
        // name becomes the command's name and value becomes its command text; other attributes are
        // ignored and absent ones stay unset.
        DebugCommand command = new DebugCommand();
        List<DefaultAttribute> attributes = elements.attributes();
        for (int i = 0; i < attributes.size(); i++) {
            if ("name".equalsIgnoreCase(attributes.get(i).getName())) {
                command.setName(attributes.get(i).getValue());
            }
            else if ("value".equalsIgnoreCase(attributes.get(i).getName())) {
                command.setCommand(attributes.get(i).getValue());
            }
        }
        return command;
    }
    
    /**
     * 设置调测选项的集合到具体的模型中
     *
     * @param elements
     * @return
     */
    private static DebugModel setDebugModel(Element elements) {
        // Reads the name, proc, device, channel and tabletitle attributes; only debugitem children
        // are used, and any other tag is skipped.
        DebugModel model = new DebugModel();
        ArrayList<DebugItem> items = new ArrayList<DebugItem>(50);
        DebugItem item = null;
        List<DefaultAttribute> attributes = elements.attributes();
        for (int i = 0; i < attributes.size(); i++) {
            if ("name".equalsIgnoreCase(attributes.get(i).getName())) {
                model.setName(attributes.get(i).getValue());
            }
            else if ("proc".equalsIgnoreCase(attributes.get(i).getName())) {
                model.setProc(attributes.get(i).getValue());
            }
            else if ("device".equalsIgnoreCase(attributes.get(i).getName())) {
                model.setDevice(attributes.get(i).getValue());
            }
            else if ("channel".equalsIgnoreCase(attributes.get(i).getName())) {
                model.setChannel(attributes.get(i).getValue());
            }
            else if ("tabletitle".equalsIgnoreCase(attributes.get(i).getName())) {
                model.setTableTitle(attributes.get(i).getValue());
            }
        }
        for (int i = 0; i < elements.elements().size(); i++) {
            Element childElements = (Element)elements.elements().get(i);
            if ("debugitem".equalsIgnoreCase(childElements.getName())) {
                // A fresh remark model is attached before parsing because setLog and setRemark
                // write into item.getRemark() rather than creating one.
                item = new DebugItem();
                item.setRemark(new DubugRemarkModel());
                setDebuggerItem(items, item, childElements);
            }
        }
        model.setDebugItems(items);
        return model;
    }
    
    /**
     * 设置绑定的表格
     *
     * @param elements
     * @return
     */
    private static DebugBindTable setBindTabel(Element elements) {
        // caption and order are checked independently; a bindtable without an order attribute
        // leaves the order unset rather than empty.
        DebugBindTable bindTabel = new DebugBindTable();
        List<DefaultAttribute> attributes = elements.attributes();
        for (int i = 0; i < attributes.size(); i++) {
            if ("order".equalsIgnoreCase(attributes.get(i).getName())) {
                // order is split on commas with no trimming, and String.split drops trailing empty
                // parts. So "a, b,," gives ["a", " b"], and an empty value gives one empty string.
                String strs[] = attributes.get(i).getValue().split(",");
                ArrayList<String> order = new ArrayList<String>(50);
                for (int j = 0; j < strs.length; j++) {
                    order.add(strs[j]);
                }
                bindTabel.setOrder(order);
            }
            if ("caption".equalsIgnoreCase(attributes.get(i).getName())) {
                bindTabel.setCaption(attributes.get(i).getValue());
            }
        }
        return bindTabel;
    }
    
    private static Document loadRuleConfig(File xmlFile) {
        // These SAX features are switched off so the parser does not fetch external entities or
        // DTDs named in the file. If the parser rejects a feature, the error is only logged and
        // parsing still goes ahead.
        SAXReader builder = new SAXReader();
        // 禁止解析外部实体和外部DTD
        try {
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        }
        catch (SAXException e) {
            logger.error(e.getMessage());
        }
        Document document = null;
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(xmlFile);
            // The stream is read as UTF-8. A missing file or malformed XML is logged and leaves
            // document null, which loadFile treats as a load failure.
            document = builder.read(fileInputStream, "UTF-8");
        }
        catch (FileNotFoundException e) {
            logger.error(e.getMessage());
            e.printStackTrace();
        }
        catch (DocumentException e) {
            logger.error(e.getMessage());
            e.printStackTrace();
        }
        finally {
            // The stream is closed on every path, including after a parse error; a failed close
            // only prints its trace and does not change the return value.
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return document;
    }
    
    private static DebugView loadFile(String name) {
        // The path uses backslash separators under Resources\HiProc and is resolved by
        // FileUtils.toAbsolutePath, so name "cpu" gives Resources\HiProc\cpu.xml.
        String fileName = "Resources\\HiProc\\" + name + ".xml";
        File file = new File(FileUtils.toAbsolutePath(fileName));
        // The Temp folder is deleted on every load, before the existence check, so it is cleared
        // even when the config file is missing.
        ProcUtils.delFolder(FileUtils.toAbsolutePath("Resources\\HiProc\\Temp\\"));
        if (file.exists()) {
            Document document = loadRuleConfig(file);
            try {
                // If loadRuleConfig returned null, getRootElement throws a NullPointerException
                // that the catch below handles, so parse failures and mapping failures take the
                // same warning path.
                Element root = document.getRootElement();
                return setDebugViewModel(root);
            }
            catch (Exception e) {
                // Display.getCurrent() returns a display only on the SWT UI thread, so this
                // warning path expects to run there.
                MessageDialog.openWarning(Display.getCurrent().getActiveShell(), Messages.Information,
                    Messages.DebuggerConfigurationfilefailed);
                e.printStackTrace();
                logger.error(e.getMessage());
                // After the warning, the active workbench window is closed and null is returned,
                // so callers must handle a null view.
                closeActiveWorkbenchWindow();
                return null;
            }
        }
        else{
        	// A missing file takes the same warning-and-close path, and the not-found message is
        	// also written to the log.
        	MessageDialog.openWarning(Display.getCurrent().getActiveShell(), Messages.Information,
        			Messages.DebuggerNotFileConfig);
        	logger.error(Messages.DebuggerNotFileConfig);
            closeActiveWorkbenchWindow();
        }
        return null;
    }
    
    private static void closeActiveWorkbenchWindow() {
        // Closes whichever workbench window is active at the moment of the call.
        IWorkbenchWindow parentShell = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        parentShell.close();
        
    }
    
}
