/*
 * Imports or exports the preferences of one tool's plugins from or to a file the user names. A
 * radio group picks the mode, and a file field gives the path. Pressing the execute button runs
 * process, which checks the path and, for an import, that the file exists. It then calls the
 * preference storage manager with the tool's plugin ids, logs the action under the tool's name,
 * and reports the result. The dialog closes only when process returns true; an exception is shown
 * with its message and leaves the dialog open.
 */
package com.obvelin.selnelor.platform.ui.tool;

import com.obvelin.selnelor.platform.core.IPreferenceStorageManager;
import com.obvelin.selnelor.platform.core.PlatformCoreActivator;
import com.obvelin.selnelor.platform.core.ToolDescriptor;
import com.obvelin.selnelor.platform.ui.Messages;
import com.obvelin.selnelor.platform.ui.PlatformUIActivator;
import com.obvelin.selnelor.platform.ui.internal.ControlFactory;
import com.obvelin.selnelor.platform.ui.internal.RadioButtonsArea;

import java.io.File;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

public class ConfigurationManagementDialog extends Dialog {
  private Text filePath;
  private IPreferenceStore preferenceStore;
  private ToolDescriptor tool;
  /**
   * Radio indexes follow the order of the choices in createDialogArea: 0 is import and 1 is
   * export.
   */
  private RadioButtonsArea radios;
  private static final int IMPORT_MODE = 0;

  private static final int EXPORT_MODE = 1;

  public ConfigurationManagementDialog(Shell parentShell, ToolDescriptor tool) {
    super(parentShell);
    setShellStyle(getShellStyle() | SWT.RESIZE); // Allow resizing.
    this.tool = tool;
  }

  @Override
  protected void configureShell(Shell newShell) {
    super.configureShell(newShell);
    newShell.setText(Messages.ConfigurationManagementDialog_0);
    // Fixed initial size; SWT.RESIZE in the constructor still lets the user enlarge the dialog.
    newShell.setSize(360, 200);
  }

  @Override
  protected void createButtonsForButtonBar(Composite parent) {
    GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
    parent.setLayoutData(data);

    // OK_ID sends this button to okPressed, and CANCEL_ID below closes the dialog through the
    // default handling.
    Button excute = createButton(parent, IDialogConstants.OK_ID,
        Messages.ConfigurationManagementDialog_1, true);
    Button close = createButton(parent, IDialogConstants.CANCEL_ID,
        Messages.ConfigurationManagementDialog_2, false);

    GridData executeGD = (GridData) excute.getLayoutData();
    executeGD.horizontalAlignment = SWT.CENTER;
    executeGD.grabExcessHorizontalSpace = true;
    GridData closeGD = (GridData) close.getLayoutData();
    closeGD.horizontalAlignment = SWT.CENTER;
    closeGD.grabExcessHorizontalSpace = true;
  }

  @Override
  protected void okPressed() {
    try {
      // A false result means a validation message was shown, so the dialog stays open for
      // correction.
      if (!process())
        return;
    } catch (Exception e) {
      MessageDialog.openError(getShell(), Messages.ConfigurationManagementDialog_3,
          Messages.ConfigurationManagementDialog_4 + e.getMessage());
      return;
    }
    setReturnCode(OK);
    close();
  }

  private boolean process() {
    String path = filePath.getText();

    // check file.
    if (path == null || path.length() == 0) {
      // An empty path is caught here, before any File is built or the manager is called.
      MessageDialog.openError(getShell(), Messages.ConfigurationManagementDialog_5,
          Messages.ConfigurationManagementDialog_6);
      return false;
    }
    File file = new File(path);
    // Any index other than IMPORT_MODE takes the export branch below.
    int mode = radios.getSeletedIndex();
    String[] plugins = tool.getPluginIds();
    IPreferenceStorageManager manager = PlatformCoreActivator.getDefault()
        .getPreferenceStorageManager();
    if (IMPORT_MODE == mode) {
      // import
      if (!file.exists()) {
        // Only an import needs an existing file; an export gets the path as given.
        MessageDialog.openError(getShell(), Messages.ConfigurationManagementDialog_7,
            Messages.ConfigurationManagementDialog_8 + file.getName()
                + Messages.ConfigurationManagementDialog_9);
        return false;
      }
      // All of the tool's plugin ids go in one call, and the log entry is written only when the
      // manager reports success.
      if (manager.importPreferences(plugins, file)) {
        PlatformCoreActivator.getLogger(PlatformUIActivator.getDefault())
            .logInfo((String) tool.getProperties().get("tool.name") + " : " //$NON-NLS-1$ //$NON-NLS-2$
                + Messages.CONFIGURATION_IMPORT_LOG);
        MessageDialog.openInformation(getShell(), Messages.ConfigurationManagementDialog_10,
            Messages.ConfigurationManagementDialog_11);
      } else {
        MessageDialog.openError(getShell(), Messages.ConfigurationManagementDialog_12,
            Messages.ConfigurationManagementDialog_13);
      }
    } else {
      // export
      if (manager.exportPreferences(plugins, file)) {
        // Same log pattern as import, using the tool's "tool.name" property as the prefix.
        PlatformCoreActivator.getLogger(PlatformUIActivator.getDefault())
            .logInfo((String) tool.getProperties().get("tool.name") + " : " //$NON-NLS-1$ //$NON-NLS-2$
                + Messages.CONFIGURATION_EXPORT_LOG);
        MessageDialog.openInformation(getShell(), Messages.ConfigurationManagementDialog_14,
            Messages.ConfigurationManagementDialog_15);
      } else {
        MessageDialog.openError(getShell(), Messages.ConfigurationManagementDialog_16,
            Messages.ConfigurationManagementDialog_17);
      }
    }
    // Returns true after both the success and the failure message, so okPressed closes the dialog
    // in both cases.
    return true;
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    Composite comp = (Composite) super.createDialogArea(parent);
    radios = new RadioButtonsArea(comp, Messages.ConfigurationManagementDialog_18, 2,
        new String[][] { { Messages.ConfigurationManagementDialog_19, "import" },//$NON-NLS-1$
            { Messages.ConfigurationManagementDialog_21, "export" } }); //$NON-NLS-1$

    Composite c = ControlFactory.createCompositeEx(comp, 3,
        GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_CENTER, 1);
    filePath = ControlFactory.createFileField(c, Messages.ConfigurationManagementDialog_23,
        Messages.ConfigurationManagementDialog_24, null);

    return comp;
  }

  /**
   * The store is created on the first call with that call's plugin id, and the cached one is
   * returned afterwards.
   */
  public IPreferenceStore getPreferenceStore(String pluginId) {
    if (preferenceStore == null) {
      preferenceStore = new ScopedPreferenceStore(new InstanceScope(), pluginId);
    }
    return preferenceStore;
  }

}
