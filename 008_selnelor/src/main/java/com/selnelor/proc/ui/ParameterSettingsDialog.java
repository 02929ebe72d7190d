/*
 * Shows a dialog for choosing time-axis chart parameters: a display time, a set of chart items
 * picked in a checkbox tree, and optionally an offline data file that replaces the live item list.
 * The constructor groups the supplied TimeLine list into per-module lists of TimeLineSetting, and
 * the tree shows those groups as parents with their settings as children. Checking and unchecking
 * in the tree keeps the shared result list in step, and the offline controls swap the tree input
 * and empty result whenever the data source changes. okPressed accepts only a valid time and one
 * to three selected items, after which callers read the getters.
 */
package com.selnelor.proc.ui;

import com.selnelor.proc.Messages;
import com.selnelor.proc.core.TimeLine;
import com.selnelor.proc.core.TimeLineProvider;
import com.selnelor.proc.core.TimeLintContentProvider;
import com.selnelor.proc.model.TimeLineSetting;
import com.selnelor.proc.utils.MessageUtils;
import com.selnelor.proc.utils.ProcUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ParameterSettingsDialog extends Dialog {
    /**
     * Display-time input; only read when OK is pressed.
     */
    private Text text;

    /**
     * Bounds passed with the display-time text to ProcUtils.checkInputLoopCount in okPressed.
     */
    private int min = 5;
    private int max = 30;

    /**
     * Stays 0 until okPressed accepts the input and parses the text into it.
     */
    private int time = 0;
    /**
     * Settings currently checked in the tree, without duplicates; emptied whenever the tree input
     * is replaced, since old selections would point at elements no longer shown.
     */
    private List<TimeLineSetting> result = new ArrayList<>(100);

    /**
     * Groups built from the constructor's live list; restored as tree input when the offline box
     * is unchecked, and may be null.
     */
    private List<List<TimeLineSetting>> online;

    private CheckboxTreeViewer procViewer;

    /**
     * Mirrors the offline checkbox and decides which message okPressed shows when the selection
     * count is wrong.
     */
    private boolean offline;
    private String offlinePathStr = "";

    private boolean selectOffline;

    /**
     * Line count of the last offline file that loaded successfully; not reset when a later file
     * fails.
     */
    private int sumLine;

    /**
     * getSetting reads selectOffline, so the field must be assigned before online is built.
     */
    public ParameterSettingsDialog(Shell parentShell, List<TimeLine> timeList, boolean selectOffline) {
        super(parentShell);
        this.selectOffline = selectOffline;
        this.online = getSetting(timeList);
    }

    @Override
    protected Control createContents(Composite parent) {
        // Fixed initial size for the dialog content; the scrolled tree below takes up the extra
        // height.
        parent.setSize(350, 680);

        /* 设置面板布局为GrideLayout，设置成1列 */
        parent.setLayout(new GridLayout(1, false));

        parent.getShell().setText(Messages.Settimeaxisparameter);
        parent.setLayoutData(new GridData(GridData.FILL_BOTH));

        // Controls are added top to bottom in creation order: offline row, display-time row, tree
        // label, then the tree.
        createOffline(parent);

        Composite selectComposite = new Composite(parent, SWT.LEFT);
        selectComposite.setLayout(new GridLayout(2, true));

        Label label = new Label(selectComposite, SWT.NONE);
        label.setText(Messages.Interfacedisplaytime);
        GridDataFactory.fillDefaults().grab(true, false).applyTo(label);

        text = new Text(selectComposite, SWT.BORDER);
        text.setText("10");
        // Two characters allow up to 99; the 5 to 30 range is only enforced in okPressed.
        text.setTextLimit(2);
        GridDataFactory.fillDefaults().grab(true, false).applyTo(text);

        Label labelSelect = new Label(selectComposite, SWT.NONE);
        labelSelect.setText(Messages.Selecttimechart);
        GridDataFactory.fillDefaults().grab(true, false).applyTo(labelSelect);

        // The offline listeners use procViewer, which is safe because they can only fire after
        // this call has created it.
        createBindingTreeViewer(parent);

        // super.createContents adds the dialog's standard area and the OK/Cancel button bar after
        // the controls built here.
        return super.createContents(parent);
    }

    /**
     * Builds the offline row: checkbox, path label, path text and browse button. The chosen path
     * is carried between them in the checkbox's "path" data entry.
     */
    private void createOffline(Composite parent) {
        Composite compositeTempFile = new Composite(parent, SWT.NULL);
        compositeTempFile.setLayout(new GridLayout(4, false));
        compositeTempFile.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

        final Button offlineBtn = new Button(compositeTempFile, SWT.CHECK);
        offlineBtn.setText(Messages.Offline);
        // When offline mode is forced, the box is checked and locked so the user cannot return to
        // the live list.
        if (selectOffline) {
            offlineBtn.setEnabled(false);
            offlineBtn.setSelection(true);
            offline = true;
        } else {
            offlineBtn.setEnabled(true);
            offlineBtn.setSelection(false);
            offline = false;
        }

        offlineBtn.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {

            }

            @Override
            public void widgetSelected(SelectionEvent e) {
                // The check state has already toggled, so an unselected button was just unchecked
                if (!offlineBtn.getSelection()) {
                    offline = false;
                    procViewer.setInput(online);
                } else {
                    offline = true;
                    // The path comes from the text field or the browse button; null means nothing
                    // has been entered or the last browse was cancelled.
                    Object path = offlineBtn.getData("path");
                    if (path != null) {
                        String tempPath = (String) path;
                        // checkValid returns null for a missing or malformed file, and the tree is
                        // then cleared and a warning shown.
                        List<TimeLine> offlineList = checkValid(tempPath);
                        if (offlineList != null) {
                            List<List<TimeLineSetting>> offlineTimeLineSetting = getSetting(offlineList);
                            procViewer.setInput(offlineTimeLineSetting);
                            sumLine = getSumLine(tempPath);
                        } else {
                            procViewer.setInput(null);
                            MessageUtils.showMessage(-1,
                                Messages.TIMELINETITLE, Messages.OFFLINEFILENOTVALID);
                        }
                    } else {
                        procViewer.setInput(null);
                    }
                }
                // Runs on both check and uncheck, because either way the tree now shows different
                // elements.
                if (result != null) {
                    result.clear();
                }
            }

        });

        Label offlinePath = new Label(compositeTempFile, SWT.NULL);
        offlinePath.setText(Messages.PerferencePath);

        final Text pathText = new Text(compositeTempFile, SWT.BORDER);
        GridData gridData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
        gridData.verticalIndent = 1;
        pathText.setLayoutData(gridData);

        pathText.addModifyListener(new ModifyListener() {

            @Override
            public void modifyText(ModifyEvent e) {
                // Keeps the checkbox data and offlinePathStr in step with whatever the user types,
                // so a typed path is used the next time the box is checked.
                offlineBtn.setData("path", pathText.getText());
                offlinePathStr = pathText.getText();
            }
        });

        Button offlinePathBtn = new Button(compositeTempFile, SWT.NULL);
        offlinePathBtn.setText(Messages.RecordingStreamDialog_LABEL_BROWSE);
        offlinePathBtn.addMouseListener(new MouseListener() {
            @Override
            public void mouseDoubleClick(MouseEvent e) {
            }

            @Override
            public void mouseDown(MouseEvent e) {
            }

            // Opens the file chooser on mouse release. A cancel clears the path; a chosen file is
            // stored and loaded at once only while offline is checked.
            @Override
            public void mouseUp(MouseEvent e) {
                FileDialog fd = new FileDialog(Display.getCurrent().getActiveShell(), SWT.OPEN);
                fd.setText("Browse");

                String path = fd.open();
                if (path == null) {
                    // Clearing the text fires the modify listener, which stores an empty path; the
                    // next line then overrides that with null.
                    pathText.setText("");
                    offlineBtn.setData("path", null);
                } else {
                    offlineBtn.setData("path", path);
                    pathText.setText(path);
                    pathText.setToolTipText(path);
                    offlinePathStr = path;
                    // While offline is unchecked the path is only stored, and it is loaded later
                    // by the checkbox listener.
                    if (offlineBtn.getSelection()) {
                        List<TimeLine> offlineList = checkValid(path);
                        if (offlineList != null) {
                            List<List<TimeLineSetting>> offlineTimeLineSetting = getSetting(offlineList);
                            procViewer.setInput(offlineTimeLineSetting);
                            sumLine = getSumLine(path);
                        } else {
                            MessageUtils.showMessage(-1,
                                Messages.TIMELINETITLE, Messages.FileNotVALID);
                            procViewer.setInput(null);
                        }
                        if (result != null) {
                            result.clear();
                        }
                    }
                }
            }

        });
    }

    /**
     * Counts the lines of a UTF-8 file. Returns 0 when the file does not exist, and on a read
     * error returns the count reached so far.
     */
    private int getSumLine(String path) {
        int line = 0;
        File file = new File(path);
        if (file.exists()) {
            BufferedReader resultBr = null;
            try {
                resultBr = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
                String result = null;
                while ((result = resultBr.readLine()) != null) {
                    line++;
                }
            } catch (IOException e) {
            } finally {
                try {
                    if (resultBr != null) {
                        resultBr.close();
                    }
                } catch (IOException e) {
                }
                try {
                    if (resultBr != null) {
                        resultBr.close();
                    }
                } catch (IOException e) {
                }
            }
        }
        return line;
    }

    /**
     * Parses the first line of an offline file into TimeLine entries; any other lines are not read
     * here. Returns null if the file is missing, unreadable, empty, has fewer than 10
     * comma-separated fields, or has a value that is not a number.
     */
    private List<TimeLine> checkValid(String path) {
        File file = new File(path);
        if (file.exists()) {
            BufferedReader resultBr = null;
            String str = null;
            try {
                resultBr = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
                str = resultBr.readLine();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (resultBr != null) {
                        resultBr.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (str != null) {
                // Field 0 is skipped. After it, odd fields are names and even fields are values,
                // e.g. "x,PoolId0,3.5,VDEC1,2,..." gives PoolId0=3.5 and VDEC1=2.0.
                final String[] r = str.split(",");
                if (r == null || r.length < 10) {
                    return null;
                }
                List<TimeLine> offLine = new ArrayList<TimeLine>();
                TimeLine line = new TimeLine();
                for (int i = 1; i < r.length; i++) {
                    // A value completes the entry begun by the previous name, so a name left at
                    // the end of the line with no value is dropped.
                    if (i % 2 == 0) {
                        try {
                            line.setValue(Float.parseFloat(r[i]));
                        } catch (Exception e) {
                            // One bad number rejects the whole file rather than skipping that
                            // entry.
                            return null;
                        }
                        offLine.add(line);
                    } else {
                        line = new TimeLine();
                        line.setName(r[i]);
                    }
                }
                return offLine;
            }
            {
                // Reached when the file exists but has no first line to read.
                return null;
            }
        }
        return null;
    }

    /**
     * Gives a control a fill-horizontal layout whose preferred width is only 15 pixels, so the
     * width comes from grabbing space in the row.
     */
    public static GridData fillHorizontal(Control control) {
        GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
        layoutData.widthHint = 15;
        control.setLayoutData(layoutData);
        return layoutData;
    }

    private void createBindingTreeViewer(Composite parent) {
        // The scrolled wrapper keeps the tree at least 320x450 and shows scroll bars when the
        // shell is smaller.
        final ScrolledComposite scrolledComposite = new ScrolledComposite(parent, SWT.H_SCROLL | SWT.V_SCROLL);
        Composite child = new Composite(scrolledComposite, SWT.NONE);
        scrolledComposite.setContent(child);
        child.setLayout(new FillLayout());
        scrolledComposite.setExpandHorizontal(true);
        scrolledComposite.setExpandVertical(true);
        scrolledComposite.setMinWidth(320);
        scrolledComposite.setMinHeight(450);

        procViewer = new CheckboxTreeViewer(child, SWT.NONE);
        procViewer.setContentProvider(new TimeLintContentProvider());
        // Input is the list of groups from getSetting; each inner list is a parent node whose
        // TimeLineSetting elements are its children.
        procViewer.setInput(online);
        procViewer.setLabelProvider(new TimeLineProvider());

        procViewer.addCheckStateListener(new ICheckStateListener() {
            @Override
            public void checkStateChanged(CheckStateChangedEvent event) {
                // Checking a group checks its whole subtree and adds each child; checking a leaf
                // adds only that setting. A leaf change does not update its parent's check mark.
                if (event.getChecked()) {
                    CheckboxTreeViewer viewer = (CheckboxTreeViewer) event.getSource();
                    if (event.getElement() instanceof List) {
                        viewer.setSubtreeChecked(event.getElement(), true);
                        List<TimeLineSetting> selectList = (List<TimeLineSetting>) event.getElement();
                        for (int i = 0; i < selectList.size(); i++) {
                            addNewItems(selectList.get(i));
                        }
                    } else {
                        TimeLineSetting setting = (TimeLineSetting) event.getElement();
                        addNewItems(setting);
                    }
                } else {
                    CheckboxTreeViewer viewer = (CheckboxTreeViewer) event.getSource();
                    if (event.getElement() instanceof List) {
                        viewer.setSubtreeChecked(event.getElement(), false);
                        List<TimeLineSetting> selectList = (List<TimeLineSetting>) event.getElement();
                        for (int i = 0; i < selectList.size(); i++) {
                            // Removal uses equals, so the outcome depends on TimeLineSetting's
                            // equality.
                            result.remove(selectList.get(i));
                        }
                    } else {
                        TimeLineSetting setting = (TimeLineSetting) event.getElement();
                        result.remove(setting);
                    }
                }
            }
        });
    }

    /**
     * Appends a setting to result unless an equal one is already there, so checking a group after
     * some of its children keeps one copy of each.
     */
    private void addNewItems(TimeLineSetting time) {
        boolean bool = true;
        for (int i = 0; i < result.size(); i++) {
            if (result.get(i).equals(time)) {
                bool = false;
                break;
            }
        }
        if (bool) {
            result.add(time);
        }
    }

    /**
     * Builds the tree groups in a fixed order: CPU (CPU, USR, SYSTEM, IO), then VB, VDEC, VENC and
     * MEDIA_MEM when they have entries, then DDR and MEM. Returns null for a null list, or for an
     * empty list when offline mode is forced.
     */
    private List<List<TimeLineSetting>> getSetting(List<TimeLine> timeList) {
        if (timeList == null) {
            return null;
        }
        // Outside forced offline mode an empty list still gives the three fixed groups CPU, DDR
        // and MEM.
        if (timeList.size() == 0 && selectOffline == true) {
            return null;
        }
        List<List<TimeLineSetting>> settings = new ArrayList<>(100);

        List<TimeLineSetting> cpu = new ArrayList<TimeLineSetting>(100);
        TimeLineSetting temp = new TimeLineSetting();
        temp.setName("CPU");
        temp.setParentName("CPU");
        cpu.add(temp);

        temp = new TimeLineSetting();
        temp.setName("USR");
        temp.setParentName("CPU");
        cpu.add(temp);

        temp = new TimeLineSetting();
        temp.setName("SYSTEM");
        temp.setParentName("CPU");
        cpu.add(temp);

        temp = new TimeLineSetting();
        temp.setName("IO");
        temp.setParentName("CPU");
        cpu.add(temp);

        List<TimeLineSetting> ddr = new ArrayList<TimeLineSetting>(10);
        temp = new TimeLineSetting();
        temp.setName("DDR");
        temp.setParentName("DDR");
        ddr.add(temp);

        List<TimeLineSetting> mem = new ArrayList<TimeLineSetting>(12);
        temp = new TimeLineSetting();
        temp.setName("MEM");
        temp.setParentName("MEM");
        mem.add(temp);

        List<TimeLineSetting> vb = new ArrayList<TimeLineSetting>(50);
        List<TimeLineSetting> vdec = new ArrayList<TimeLineSetting>(50);
        List<TimeLineSetting> venc = new ArrayList<TimeLineSetting>(50);
        List<TimeLineSetting> media_mem = new ArrayList<TimeLineSetting>(50);

        // Names are sorted by prefix: "PoolId" to VB, "VDEC" and "VENC" to their own groups, and
        // "media_Mem" in any case to MEDIA_MEM. Any other name is left out of the tree.
        for (int i = 0; i < timeList.size(); i++) {
            if (timeList.get(i).getName().startsWith("PoolId")) {
                TimeLineSetting setting = new TimeLineSetting();
                setting.setName(timeList.get(i).getName());
                setting.setParentName("VB");
                vb.add(setting);
            } else if (timeList.get(i).getName().startsWith("VDEC")) {
                TimeLineSetting setting = new TimeLineSetting();
                setting.setName(timeList.get(i).getName());
                setting.setParentName("VDEC");
                vdec.add(setting);
            } else if (timeList.get(i).getName().startsWith("VENC")) {
                TimeLineSetting setting = new TimeLineSetting();
                setting.setName(timeList.get(i).getName());
                setting.setParentName("VENC");
                venc.add(setting);
            } else if (timeList.get(i).getName().equalsIgnoreCase("media_Mem")) {
                TimeLineSetting setting = new TimeLineSetting();
                setting.setName(timeList.get(i).getName());
                setting.setParentName("MEDIA_MEM");
                media_mem.add(setting);
            }
        }
        // Module groups are added only when non-empty, so no empty parent node appears in the
        // tree.
        settings.add(cpu);
        if (vb.size() > 0) {
            settings.add(vb);
        }
        if (vdec.size() > 0) {
            settings.add(vdec);
        }
        if (venc.size() > 0) {
            settings.add(venc);
        }
        if (media_mem.size() > 0) {
            settings.add(media_mem);
        }
        settings.add(ddr);
        settings.add(mem);

        return settings;
    }

    /**
     * Valid only after the dialog was closed with OK; otherwise 0.
     */
    public int getTime() {
        return time;
    }

    /**
     * Returns the live selection list itself, not a copy.
     */
    public List<TimeLineSetting> getAllSetting() {
        return result;
    }

    /**
     * Keeps the dialog open, without closing it, unless the display time passes
     * checkInputLoopCount and one to three modules are selected.
     */
    @Override
    protected void okPressed() {
        String textValue = text.getText();
        // If this check fails the method ends here without showing a message of its own.
        boolean bool = ProcUtils.checkInputLoopCount(textValue, min, max);
        if (bool) {
            List<String> selectModul = ProcUtils.getString(result);
            // The selection is counted after ProcUtils.getString turns the result list into
            // strings.
            if (selectModul.size() > 0 && selectModul.size() <= 3) {
                // Parsed only after the check passed, so the text is taken to be a whole number in
                // the allowed range.
                time = Integer.parseInt(text.getText());
                super.okPressed();
            } else {
                // In offline mode a missing path is reported first, ahead of the zero or too-many
                // selection messages.
                if (offline) {
                    if (offlinePathStr.isEmpty()) {
                        MessageDialog.openInformation(Display.getDefault().getActiveShell(), Messages.Information,
                            Messages.FileNExist);
                    } else {
                        if (selectModul.size() == 0) {
                            MessageDialog.openInformation(Display.getDefault().getActiveShell(), Messages.Information,
                                Messages.Minimumchoose);
                        } else {
                            MessageDialog.openInformation(Display.getDefault().getActiveShell(), Messages.Information,
                                Messages.Canonlychoose);
                        }
                    }
                } else {
                    if (selectModul.size() == 0) {
                        MessageDialog.openInformation(Display.getDefault().getActiveShell(), Messages.Information,
                            Messages.Minimumchoose);
                    } else {
                        MessageDialog.openInformation(Display.getDefault().getActiveShell(), Messages.Information,
                            Messages.Canonlychoose);
                    }
                }
            }
        }
    }

    /**
     * True while the offline box is checked, including when offline mode was forced by the
     * constructor.
     */
    public boolean isOffline() {
        return offline;
    }

    /**
     * The last path typed or browsed; empty if none was given.
     */
    public String getOfflinePath() {
        return offlinePathStr;
    }

    /**
     * Meaningful only after an offline file loaded successfully; otherwise 0 or the count from an
     * earlier file.
     */
    public int getSumLine() {
        return sumLine;
    }

}
