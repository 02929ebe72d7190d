/*
 * Builds the SWT controls for editing an I2cSetting: a read-only baud-rate combo and a
 * device-address text field. createControl must run before loadSettings, saveSettings or
 * validateSettings, because those methods use the widgets it creates. createControl ends by
 * calling loadSettings, which fills the combo from the properties' baud-rate table and copies the
 * current values in. saveSettings copies the widget values back into the same setting object. Each
 * combo selection or text edit notifies the optional modified listener. When the address field
 * loses focus, empty or non-hex text triggers a warning without blocking the user.
 */
package org.obvelin.connector.api.ui.config.i2c;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.obvelin.connector.api.IModifiedListener;
import org.obvelin.connector.api.Messages;

/**
 * Simple settings page that allows user to edit the I2c settings.
 * 
 * 
 */
@SuppressWarnings("restriction")
public class I2cSettingsPage {

    /**
     * Matches a lowercase "0x" followed by one to eight hex digits. matches() requires the whole
     * string to fit, so "0X1A" or " 0x1A" fail.
     */
    protected static final Pattern hexDataPatternWithPerfix = Pattern.compile("0x[0-9a-fA-F]{1,8}");

    /**
     * Matches one to eight bare hex digits, such as "1A", again against the whole string.
     */
    protected static final Pattern hexDataPattern = Pattern.compile("[0-9a-fA-F]{1,8}");

    private Combo fBaudRateCombo;

    private Text fDeviceAddress;

    /**
     * The caller's own settings object; the caller sees the edits only after saveSettings runs.
     */
    private final I2cSetting fTerminalSettings;

    private IModifiedListener modifiedListener;

    public I2cSettingsPage(I2cSetting settings) {
        fTerminalSettings = settings;
    }

    /**
     * The address text is stored exactly as typed. Checks happen only in validateSettings and in
     * the focus listener.
     */
    public void saveSettings() {
        fTerminalSettings.setfBaudRate(getComboValue(fBaudRateCombo));
        fTerminalSettings.setfDeviceAddress(fDeviceAddress.getText());
    }

    public void loadSettings() {
        I2cProperties properties = fTerminalSettings.getProperties();
        List<String> list = properties.getBaudRateTable();
        loadCombo(fBaudRateCombo, list);
        // The combo is read-only, so a stored rate that is not in the table leaves nothing
        // selected.
        setCombo(fBaudRateCombo, fTerminalSettings.getfBaudRate());
        fDeviceAddress.setText(fTerminalSettings.getfDeviceAddress());
    }

    /**
     * Selects the value, first adding it if the combo is editable. A null value does nothing, and
     * a read-only combo that lacks the value keeps its current selection.
     */
    private void setCombo(Combo combo, String value) {
        if (value == null) {
            return;
        }

        int nIndex = combo.indexOf(value);
        if (nIndex == -1) {
            if ((combo.getStyle() & SWT.READ_ONLY) != 0) {
                return;
            }
            combo.add(value);

            nIndex = combo.indexOf(value);
        }

        combo.select(nIndex);
    }

    /**
     * Returns the selected item. With no selection, an editable combo returns its typed text and a
     * read-only combo returns the empty string.
     */
    private String getComboValue(Combo combo) {
        int nIndex = combo.getSelectionIndex();

        if (nIndex == -1) {

            if ((combo.getStyle() & SWT.READ_ONLY) != 0) {
                return "";
            }

            return combo.getText();
        }

        return combo.getItem(nIndex);
    }

    /**
     * Accepts the same hex input as the focus check, such as "0x1A" or "1A". Text that does not
     * match, or is null, returns false.
     */
    public boolean validateSettings() {
        try {
            // Surrounding spaces are trimmed before matching, so " 1A " passes. Any exception
            // thrown while reading or matching makes the method return false.
            if (isValidHexString(fDeviceAddress.getText().trim())) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    public void createControl(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout gridLayout = new GridLayout(2, false);
        composite.setLayout(gridLayout);
        composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        // The two-argument overload builds a read-only combo, so the user can choose only entries
        // from the table.
        fBaudRateCombo = addLabeledCombo(composite, I2cMessages.BaudRate + ":");
        fBaudRateCombo.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                dispatchModifiedEvent();
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                dispatchModifiedEvent();
            }
        });

        Label label = new Label(composite, SWT.RIGHT);
        label.setText(I2cMessages.DeviceAddress + ":");

        fDeviceAddress = new Text(composite, SWT.BORDER);
        fDeviceAddress.setText(fTerminalSettings.getfDeviceAddress());
        fDeviceAddress.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // Input is capped at six characters, so with the prefix at most four digits fit, as in
        // "0x1A2B".
        fDeviceAddress.setTextLimit(6);
        fDeviceAddress.addModifyListener(new ModifyListener() {

            @Override
            public void modifyText(ModifyEvent e) {
                // Fires on every keystroke and also on programmatic setText, including the one in
                // loadSettings. The setText call above runs before this listener is added, so it
                // does not fire.
                dispatchModifiedEvent();
            }
        });
        fDeviceAddress.addFocusListener(new FocusListener() {

            @Override
            public void focusLost(FocusEvent e) {
                // Only warns: focus is not restored and the text is not rejected. Empty text gets
                // its own message before the hex check runs.
                String textStr = fDeviceAddress.getText();
                if (textStr == null) {
                    return;
                }
                if (textStr.isEmpty()) {
                    MessageDialog.openWarning(Display.getDefault().getActiveShell(), Messages.Message_INFO,
                            Messages.Message_DeviceAddress_isNotEmpty);
                    return;
                }
                if (!isValidHexString(textStr)) {
                    MessageDialog.openWarning(Display.getDefault().getActiveShell(), Messages.Message_INFO,
                            Messages.Message_DeviceAddress_isHex);
                    return;
                }
            }

            @Override
            public void focusGained(FocusEvent e) {

            }
        });

        // Called last so that both widgets exist, since loadSettings uses the combo and the text
        // field.
        loadSettings();
    }

    private Combo addLabeledCombo(Composite composite, String label) {
        return addLabeledCombo(composite, label, true);
    }

    /**
     * Adds a right-aligned label and a horizontally filling drop-down combo, which fill the next
     * two cells of the page's two-column grid.
     */
    private Combo addLabeledCombo(Composite composite, String label, boolean readonly) {
        Label labelctrl = new Label(composite, SWT.RIGHT);
        labelctrl.setText(label);

        int flags = SWT.DROP_DOWN;
        flags |= SWT.READ_ONLY;

        Combo combo = new Combo(composite, flags);
        combo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        return combo;
    }

    /**
     * Appends each table entry that is not already present, so calling loadSettings again adds no
     * duplicates. Every entry must be a String, or the cast throws ClassCastException.
     */
    private void loadCombo(Combo ctlCombo, List<?> table) {
        Iterator<?> iter = table.iterator();
        while (iter.hasNext()) {
            String label = (String) iter.next();

            String[] items = ctlCombo.getItems();
            if (Arrays.asList(items).contains(label)) {
                continue;
            }

            ctlCombo.add(label);
        }
    }

    /**
     * The listener receives the setting object, which holds the last saved values rather than the
     * current widget contents until saveSettings runs.
     */
    protected void dispatchModifiedEvent() {
        if (modifiedListener != null) {
            modifiedListener.modified(fTerminalSettings);
        }
    }

    /**
     * @return the modifiedListener
     */
    public IModifiedListener getModifiedListener() {
        return modifiedListener;
    }

    /**
     * @param modifiedListener
     *            the modifiedListener to set
     */
    public void setModifiedListener(IModifiedListener modifiedListener) {
        this.modifiedListener = modifiedListener;

    }

    /**
    * Determines if the given <code>String</code> is a hex value of one to
    * eight digits, optionally prefixed with "0x".
    * 
    * @param hexString
    *            the String to be examined.
    * @param withPrefix
    *            true to require the "0x" prefix, false to match digits only
    * @return whether the <code>String</code> matches the expected pattern for a
    *         hex data value.
    */
    public static boolean isValidHexString(String hexString, boolean withPrefix) {
        if (withPrefix) {
            return hexDataPatternWithPerfix.matcher(hexString).matches();
        }
        return hexDataPattern.matcher(hexString).matches();
    }

    /**
     * Checks whether the specified <code>String</code> is a hex value, either
     * with or without the "0x" prefix.
     * 
     * @param str
     *            the <code>String</code> to be examined.
     * @return <code>true</code> if <code>str</code> is a valid hex value,
     *         <code>false</code> otherwise.
     */
    public static boolean isValidHexString(String str) {
        // Tries the bare-digit pattern first, then the prefixed one. For example, "1A" matches the
        // first, "0x1A" the second, and "0xG" neither. A null argument makes the matcher throw.
        return isValidHexString(str, false) || isValidHexString(str, true);
    }

}
