/*
 * Lets the user pick a platform patch zip, checks it, and applies it through p2. Choosing a file
 * copies it into a temp folder under the plugin state location. The tool manager is then asked for
 * an updatable unit in that copy, and its version is compared with the installed update feature.
 * When the checks pass, the read-only fields are filled and the apply button is enabled. Pressing
 * apply runs the update check on a worker thread under a progress dialog. The dialog then closes
 * on the UI thread and reports the result; on success it marks the platform as patched and
 * requests a restart.
 */
package com.obvelin.selnelor.platform.ui.tool;

import com.obvelin.selnelor.platform.core.IToolManager;
import com.obvelin.selnelor.platform.core.PlatformCoreActivator;
import com.obvelin.selnelor.platform.core.ToolDescriptor;
import com.obvelin.selnelor.platform.ui.Messages;
import com.obvelin.selnelor.platform.ui.internal.ControlFactory;
import com.obvelin.selnelor.platform.ui.internal.FileUtils;
import com.obvelin.selnelor.platform.ui.internal.P2Utils;
import com.obvelin.selnelor.platform.ui.internal.PatchUtils;
import com.obvelin.selnelor.platform.ui.internal.ToolUpdateUtils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Platform patch dialog.
 * 
 */
public class ApplyPlatformPatchDialog extends Dialog {
  /**
   * Label width passed to the file field and each labeled field, so their labels line up.
   */
  private static final int LABEL_WIDTH = 100;

  /** Platform upgrade UI elements. */
  private Text upgradeNameField, upgradeVersionField, upgradeProviderField, upgradeReleaseDateField;

  /** Platform upgrade file. */
  private Text upgradeZipFile;

  /** Platform upgrade button. */
  private Button upgradeButton;

  /** The description of platform upgrade IU (auto created). */
  private ToolDescriptor upgradeTool;

  /**
   * Fetched once in the constructor and used both to find units in the zip and to supply the p2
   * agent and site for the update.
   */
  private IToolManager toolManager;

  /** Whether an upgrade is currently running. */
  private final boolean[] updating = new boolean[1];

  /**
   * Path of the temp copy of the chosen zip. It is null whenever there is no accepted selection,
   * and doUpgrade passes it to getSite.
   */
  private String installZip;

  /**
   * Installed update feature group, looked up once. It stays null if the lookup fails, and then
   * refreshUpgradeInfo skips the version comparison.
   */
  private IInstallableUnit platformUpdatableUnit;

  public ApplyPlatformPatchDialog(Shell parentShell) {
    super(parentShell);
    setShellStyle(getShellStyle() | SWT.RESIZE); // Allow resizing.

    toolManager = PlatformCoreActivator.getDefault().getToolManager();
    // Any lookup failure is dropped here, so the dialog still opens without a baseline version.
    try {
      platformUpdatableUnit = toolManager
          .findInstallIU("com.obvelin.selnelor.platform.update.feature.feature.group", null);
    } catch (Exception e) {
    }
  }

  @Override
  protected void configureShell(Shell newShell) {
    super.configureShell(newShell);
    newShell.setText(Messages.Apply_Platform_Patch);
    newShell.setSize(600, 300);
  }

  @Override
  protected void createButtonsForButtonBar(Composite parent) {
    GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
    parent.setLayoutData(data);

    // OK_ID routes a press of this button to okPressed, which starts the upgrade.
    upgradeButton = createButton(parent, IDialogConstants.OK_ID, Messages.ApplyPlatformPatch,
        true);
    Button cancelButton = createButton(parent, IDialogConstants.CANCEL_ID,
        IDialogConstants.CANCEL_LABEL, false);

    GridData upgradeGD = (GridData) upgradeButton.getLayoutData();
    upgradeGD.horizontalAlignment = SWT.CENTER;
    upgradeGD.grabExcessHorizontalSpace = true;
    GridData cancelGD = (GridData) cancelButton.getLayoutData();
    cancelGD.horizontalAlignment = SWT.CENTER;
    cancelGD.grabExcessHorizontalSpace = true;

    // Starts disabled. Only refreshUpgradeButton turns it on, once refreshUpgradeInfo has built
    // upgradeTool.
    upgradeButton.setEnabled(false);
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    Composite comp = (Composite) super.createDialogArea(parent);
    createUpgradInfoGroup(comp);
    return comp;
  }

  /**
   * Create the platform update group.
   * 
   * @param comp the parent composite
   */
  private void createUpgradInfoGroup(Composite comp) {
    Group group = ControlFactory.createGroup(comp, Messages.ApplyPlatformPatchDialog_0, 4);
    Composite c = ControlFactory.createComposite(group, 3, 0, GridData.FILL_HORIZONTAL, 4);
    GridLayout layout = (GridLayout) c.getLayout();
    layout.marginWidth = 0;

    upgradeZipFile = ControlFactory.createFileFieldWithWidth(c, Messages.ApplyPlatformPatchDialog_1,
        Messages.UpgradeToolDialog_25, LABEL_WIDTH, new SelectionListener() {
          public void widgetSelected(SelectionEvent e) {
            // Reads the field text after the browse button sets it; the field is not editable, so
            // browsing is the only way to change it.
            refreshUpgradeInfo(upgradeZipFile.getText());
          }

          public void widgetDefaultSelected(SelectionEvent e) {
            widgetSelected(e);
          }

        });

    // user shouldn't edit the path.
    upgradeZipFile.setEditable(false);

    upgradeNameField = ControlFactory.createLabeledTextWithWidth(group,
        Messages.ApplyPlatformPatchDialog_2, SWT.BORDER, LABEL_WIDTH, null);
    upgradeVersionField = ControlFactory.createLabeledTextWithWidth(group,
        Messages.UpgradeToolDialog_27, SWT.BORDER, LABEL_WIDTH, null);
    upgradeProviderField = ControlFactory.createLabeledTextWithWidth(group,
        Messages.UpgradeToolDialog_28, SWT.BORDER, LABEL_WIDTH, null);
    upgradeReleaseDateField = ControlFactory.createLabeledTextWithWidth(group,
        Messages.UpgradeToolDialog_29, SWT.BORDER, LABEL_WIDTH, null);

    // These fields only display the properties of the chosen unit.
    ControlFactory.setEditable(false, upgradeNameField, upgradeVersionField, upgradeProviderField,
        upgradeReleaseDateField);
  }

  /**
   * Check the platform update zip file.
   * 
   * @param platformUpgradePath path of the selected zip file
   */
  protected void refreshUpgradeInfo(String platformUpgradePath) {
    try {
      // An empty path returns at once, but the finally block still runs, so the button keeps
      // matching the previous upgradeTool.
      if (platformUpgradePath.length() == 0) {
        return;
      }
      // The copy goes under the plugin state location so the original file is left untouched.
      IPath path = PlatformCoreActivator.getDefault().getStateLocation().append("temp");

      // Ensure necessary directory has been created.
      File upFile = new File(path.toOSString());
      // If the folder is missing and cannot be created, the exception reaches the catch below,
      // which resets the selection.
      if (!upFile.exists() && !upFile.mkdirs()) {
        throw new IllegalStateException(path.toOSString());
      }
      // The zip is copied into a temp folder under the plugin state location, keeping its own file
      // name; an older copy of the same name is deleted first, and if that fails the catch block
      // clears the selection and shows an error.
      installZip = path.append(new File(platformUpgradePath).getName()).toOSString();
      File target = new File(installZip);
      if (target.exists() && !target.delete()) {
        throw new IllegalStateException(installZip);
      }

      // copy file
      FileUtils.copyFile(platformUpgradePath, target);

      // search unit
      IInstallableUnit unit = toolManager.findPlatformUpdatableUnit(installZip,
          new NullProgressMonitor());
      // No updatable unit in the zip: forget the copy and descriptor, and blank the fields so the
      // button gets disabled.
      if (unit == null) {
        installZip = null;
        upgradeTool = null;
        clearInputText();
        MessageDialog.openError(getShell(), Messages.UpgradeToolDialog_14,
            Messages.ApplyPlatformPatchDialog_3);
      } else {
        // check version.
        boolean versionOK = true;
        try {
          if (platformUpdatableUnit != null) {
            Version newVersion = unit.getVersion();
            Version oldVersion = platformUpdatableUnit.getVersion();
            // Only an equal version is rejected; an older or newer one passes. For example, with
            // 1.2.0 installed, a zip holding 1.2.0 gets the warning, while 1.1.0 or 1.3.0
            // continues.
            if (newVersion.compareTo(oldVersion) == 0) {
              versionOK = false;
              MessageDialog.openWarning(getShell(), Messages.ApplyPlatformPatchDialog_4,
                  Messages.ApplyPlatformPatchDialog_5);
            }
          }
        } catch (Exception e) {

        }
        if (versionOK) {
          // Building the descriptor here is what enables the apply button in the finally block.
          upgradeTool = new ToolDescriptor(unit);
          ToolDescriptor.ToolProperties props = upgradeTool.props;
          upgradeNameField.setText(trim(props.getName()));
          upgradeVersionField.setText(trim(props.getVersion()));
          upgradeProviderField.setText(trim(props.getProvider()));
          upgradeReleaseDateField.setText(trim(props.getReleaseDate()));
        } else {
          installZip = null;
          upgradeTool = null;
        }
      }
    } catch (Exception e) {
      // Any failure above, from the copy, the lookup or the folder setup, ends here and leaves no
      // selection.
      installZip = null;
      upgradeTool = null;
      clearInputText();
      MessageDialog.openError(getShell(), Messages.UpgradeToolDialog_16,
          Messages.ApplyPlatformPatchDialog_6);
      return;
    } finally {
      // Runs on every exit, including the early return and the catch, so the button state always
      // follows upgradeTool.
      refreshUpgradeButton();
    }
  }

  private void clearInputText() {
    try {
      upgradeNameField.setText("");
      upgradeVersionField.setText("");
      upgradeProviderField.setText("");
      upgradeReleaseDateField.setText("");
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private boolean doUpgrade() {
    // Guards against starting a second upgrade while one is running. The flag is cleared in the
    // worker's finally block, or below if run itself throws.
    if (!updating[0]) {
      updating[0] = true;
      ProgressMonitorDialog pmd = new ProgressMonitorDialog(getShell());
      try {
        // fork=true runs the runnable off the UI thread; cancelable=false shows no cancel button.
        pmd.run(true, false, new IRunnableWithProgress() {
          @Override
          public void run(IProgressMonitor monitor)
              throws InvocationTargetException, InterruptedException {
            try {
              monitor.beginTask(Messages.ApplyPlatformPatchDialog_7, IProgressMonitor.UNKNOWN);
              // The site is built from the temp copy in installZip, so the zip must still be in
              // place when this runs.
              IStatus status = P2Utils
                  .checkForUpdates(toolManager.getAgent(), toolManager.getSite(installZip),
                      new NullProgressMonitor());
              setReturnCode(OK);
              // Closing the dialog and showing messages touch SWT widgets, so this is done on the
              // UI thread and the worker waits until it finishes.
              Display.getDefault().syncExec(new Runnable() {

                @Override
                public void run() {
                  close();
                  if (status != null) {
                    // A status whose code is 10000 gets a warning before its severity is looked
                    // at.
                    if (status.getCode() == 10000) {
                      MessageDialog.openWarning(getShell(), Messages.UpgradeToolDialog_16,
                          Messages.ApplyPlatformPatchDialog_8);
                    } else if (status.getSeverity() == IStatus.CANCEL) {
                      // cancelled: nothing to report
                    } else if (status.getSeverity() == IStatus.ERROR) {
                      MessageDialog.openError(getShell(), Messages.UpgradeToolDialog_16,
                          Messages.ApplyPlatformPatchDialog_9 + status.getMessage());
                    } else {
                      // Every status that is not code 10000, CANCEL or ERROR counts as success.
                      PatchUtils.setPlatformPatchedFlag(true);
                      ToolUpdateUtils.requestRestart(3);
                    }
                  } else {
                    MessageDialog.openError(getShell(), Messages.UpgradeToolDialog_16,
                        Messages.ApplyPlatformPatchDialog_10);
                  }
                }
              });
            } catch (Exception e) {
              // This runs on the worker thread, so the error dialog is opened through syncExec.
              final String message = e.getMessage();
              // The dialog is not closed on this path, so after the error it stays open and the
              // user can try again.
              Display.getDefault().syncExec(new Runnable() {
                @Override
                public void run() {
                  MessageDialog.openError(getShell(), Messages.UpgradeToolDialog_16, message);
                }
              });
            } finally {
              updating[0] = false;
            }
          }
        });
      } catch (Exception e) {
        // Resets the guard when run fails before or outside the runnable's own finally block.
        updating[0] = false;
      }
    }
    return true;
  }

  /**
   * Refresh the button state.
   */
  private void refreshUpgradeButton() {
    // True only when a unit has been accepted and the button exists; the button is null until the
    // button bar is created.
    boolean state = upgradeTool != null && upgradeButton != null ? true : false;
    if (upgradeButton != null)
      upgradeButton.setEnabled(state);
  }

  @Override
  protected void okPressed() {
    // doUpgrade always returns true. Closing is done inside the upgrade runnable, so the dialog
    // stays open until it finishes, and stays open if it throws.
    if (doUpgrade()) {
    }
  }

  /**
   * trim the string. return N/A if the string is null
   * 
   * @param str the string to trim
   * @return the trimmed string, or N/A
   */
  public String trim(String str) {
    // For example, " 1.0 " becomes "1.0" and null becomes "N/A".
    return str == null ? "N/A" : str.trim(); //$NON-NLS-1$
  }
}
