/*
 * Shows an installed tool next to a candidate package and, when confirmed, swaps the installed
 * unit for the candidate. createDialogArea builds two read-only groups and fills the installed
 * side through initData; choosing a package runs refreshUpgradeInfo, which decrypts it if needed,
 * reads its unit into upgradeTool and lets refreshUpgradeButton enable the confirm button.
 * Pressing it runs doUpgrade in a forked progress dialog, which uninstalls, installs, records the
 * new descriptor, closes the dialog and requests a restart. setNewInstalledTools must be called
 * before an upgrade runs, because the new descriptor is appended to that list.
 */
package com.obvelin.selnelor.platform.ui.tool;

import com.obvelin.selnelor.platform.core.IToolManager;
import com.obvelin.selnelor.platform.core.PlatformCoreActivator;
import com.obvelin.selnelor.platform.core.ToolDescriptor;
import com.obvelin.selnelor.platform.core.internal.DeviceManager;
import com.obvelin.selnelor.platform.ui.Messages;
import com.obvelin.selnelor.platform.ui.internal.BundleUtils;
import com.obvelin.selnelor.platform.ui.internal.ControlFactory;
import com.obvelin.selnelor.platform.ui.internal.EncryptZipUtil;
import com.obvelin.selnelor.platform.ui.internal.RegisterUtils;
import com.obvelin.selnelor.platform.ui.internal.TestBuildUtils;
import com.obvelin.selnelor.platform.ui.internal.ToolStateControlUtils;
import com.obvelin.selnelor.platform.ui.internal.ToolUpdateUtils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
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
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class UpgradeToolDialog extends Dialog {

	/**
	 * Label width shared by every labeled field in both groups.
	 */
	private static final int LABEL_WIDTH = 100;
	private Text nameField;
	private Text versionField;
	private Text providerField;
	private Text releaseDateField;
	private Text stateField;
	private Text registerStateField;
	private Text upgradeNameField;
	private Text upgradeVersionField;
	private Text upgradeProviderField;
	private Text upgradeReleaseDateField;
	private Label statusLabel;
	private Text upgradeZipFile;
	private Button upgradeButton;

	private ToolDescriptor tool;

	/**
	 * Descriptor of the unit found in the chosen package; null until a package is read, and reset
	 * to null when reading fails, which keeps the confirm button disabled.
	 */
	private ToolDescriptor upgradeTool;
	/**
	 * Set only after a successful install, when the new unit can be found again; read by callers
	 * through getNewTool.
	 */
	private ToolDescriptor installedNewTool;

	/**
	 * Set by uiUpgrade and never cleared, so once any candidate rated higher has been chosen it
	 * stays true for the dialog's life.
	 */
	private boolean upgrade = false;

	private IToolManager toolManager;
	/**
	 * One-element array so the anonymous progress runnable can write the flag; it blocks a second
	 * upgrade from starting while one is running.
	 */
	private final boolean[] updating = new boolean[1];

	/**
	 * Path handed to installIU: the chosen file itself, or for an encrypted package its decrypted
	 * copy in the temp folder.
	 */
	private String installZip;
	private List<ToolDescriptor> newInstalledTools;

	public UpgradeToolDialog(Shell parentShell, ToolDescriptor tool) {
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.RESIZE);
		this.tool = tool;
		toolManager = PlatformCoreActivator.getDefault().getToolManager();
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.UpgradeToolDialog_0);
		newShell.setSize(600, 350);
	}

	protected void createButtonsForButtonBar(Composite parent) {
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		parent.setLayoutData(data);

		upgradeButton = createButton(parent, IDialogConstants.OK_ID,
				Messages.UpgradeToolDialog_1, true);

		Button cancelButton = createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);

		GridData upgradeGD = (GridData) upgradeButton.getLayoutData();
		upgradeGD.horizontalAlignment = SWT.CENTER;
		upgradeGD.grabExcessHorizontalSpace = true;

		GridData cancelGD = (GridData) cancelButton.getLayoutData();
		cancelGD.horizontalAlignment = SWT.CENTER;
		cancelGD.grabExcessHorizontalSpace = true;

		// Starts disabled; only refreshUpgradeButton enables it, once a candidate package has been
		// read.
		upgradeButton.setEnabled(false);
	}

	@Override
	protected void okPressed() {
		if (doUpgrade()) {
		}
	}

	public ToolDescriptor getNewTool() {
		return installedNewTool;
	}

	/**
	 * Runs the whole upgrade when no other run is in progress; it returns true on every path,
	 * including when a run is already active or fails.
	 */
	private boolean doUpgrade() {
		if (!updating[0]) {
			updating[0] = true;

			ProgressMonitorDialog pmd = new ProgressMonitorDialog(getShell());
			try {
				// Forks the work (first argument true) and offers no cancel (second false), so the
				// UI thread stays free for the syncExec calls below.
				pmd.run(true, false, new IRunnableWithProgress() {
					public void run(IProgressMonitor monitor)
							throws InvocationTargetException,
							InterruptedException {
						try {
							// A total of -1 (IProgressMonitor.UNKNOWN) shows indeterminate
							// progress.
							monitor.beginTask(Messages.UpgradeToolDialog_2, -1);
							// uninstall old tool
							ToolStateControlUtils.setAutoModifyToolState(tool,
									null);
							// The old unit is uninstalled before the new one is installed. If
							// installIU then throws or reports an error, the old tool stays
							// uninstalled, and the catch only shows the error.
							toolManager.uninstallIU(tool.iu,
									new NullProgressMonitor());
							// install new tool
							if (toolManager.installIU(installZip,
									upgradeTool.iu, new NullProgressMonitor()) > IStatus.WARNING) {
								// Severities above WARNING are ERROR (4) and CANCEL (8); OK, INFO
								// and WARNING count as success.
								throw new Exception(Messages.ToolManagerDialog_10);
							}
							// Looks the unit up again by id and version so the recorded descriptor
							// reflects what was actually installed; if it is not found, nothing is
							// recorded, yet the dialog still closes.
							IInstallableUnit iu = toolManager.findInstallIU(upgradeTool.iu.getId(),
									upgradeTool.iu.getVersion().toString());
							if (iu != null) {
								installedNewTool = new ToolDescriptor(iu);
								newInstalledTools.add(installedNewTool);
								DeviceManager deviceManager = (DeviceManager) DeviceManager.getInstance();
								deviceManager.combinedNewToolSuiltableChips((String)installedNewTool.getProperties().get("build.id"), (String) installedNewTool.getProperties().get("Chips"));
							}
							// Clears the temp folder that holds decrypted packages once the
							// install no longer needs the copy.
							clean();
							setReturnCode(OK);
							// close must run on the UI thread, and syncExec makes this worker wait
							// until the dialog is closed.
							Display.getDefault().syncExec(new Runnable() {
								public void run() {
									close();
									ToolUpdateUtils.requestRestart(3);
								}
							});

						} catch (final Exception e) {
							// the runnable is forked, so the dialog has to be opened on the UI thread
							Display.getDefault().syncExec(new Runnable() {
								public void run() {
									MessageDialog.openError(getShell(),
											Messages.UpgradeToolDialog_7,e.getMessage());
								}
							});
						} finally {
							// Cleared whether the run succeeded or failed, so the button can start
							// another attempt.
							updating[0] = false;
						}
					}
				});
			} catch (Exception e) {
				// Covers the case where the progress dialog itself throws before or around the
				// runnable, so the flag is not left set.
				updating[0] = false;
			}
		}
		return true;
	}

	protected void clean() {
		// Same state-location temp folder that refreshUpgradeInfo decrypts packages into.
		EncryptZipUtil.cleanFolder(PlatformCoreActivator.getDefault()
				.getStateLocation().append("temp").toFile());
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite comp = (Composite) super.createDialogArea(parent);

		statusLabel = ControlFactory
				.createLabel(comp, Messages.UpgradeToolDialog_8, 1);
		statusLabel.setForeground(getShell().getDisplay().getSystemColor(
				SWT.COLOR_DARK_GREEN));

		// Both groups must exist before initData, which writes into their fields.
		createInstallInfoGroup(comp);
		createUpgradInfoGroup(comp);
		initData();
		return comp;
	}

	/**
	 * JFace builds the dialog area before the button bar, so the refreshUpgradeButton call here
	 * sees a null button and only changes the status label, if at all.
	 */
	private void initData() {
		if (tool != null) {
			ToolDescriptor.ToolProperties props = tool.props;

			nameField.setText(trim(props.getName()));
			versionField.setText(trim(props.getVersion()));
			providerField.setText(trim(props.getProvider()));
			releaseDateField.setText(trim(props.getReleaseDate()));
			boolean enabled = BundleUtils.isToolEnabled(tool);
			stateField
					.setText(enabled ? Messages.UpgradeToolDialog_9 : Messages.UpgradeToolDialog_10);

			// Test builds and unlimited registrations show the same text; registered tools get a
			// fixed text; otherwise the remaining trial period is appended to the prefix message.
			if (TestBuildUtils.isTestBuild(tool.getProperties())) {
				registerStateField.setText(Messages.UpgradeToolDialog_11);
			} else {
				if (RegisterUtils.isUnlimited(tool.getProperties())) {
					registerStateField.setText(Messages.UpgradeToolDialog_11);
				} else {
					Date register = RegisterUtils.getRegisterDate(tool
							.getProperties());
					if (register != null) {
						registerStateField.setText(Messages.UpgradeToolDialog_12);
					} else {
						String desc = Messages.UpgradeToolDialog_13
								+ RegisterUtils
										.getRemainingTrialPeriod(tool);
						registerStateField.setText(desc);
					}

				}
			}
			refreshUpgradeButton();
		}

	}

	/**
	 * An empty path returns at once, but the finally block still recomputes the button. Any
	 * failure, including decryption or temp-folder errors, clears the candidate and fields and
	 * shows an error.
	 */
	protected void refreshUpgradeInfo(String zipFile) {
		try {
			if (zipFile.length() == 0) {
				return;
			}
			installZip = zipFile;

			if (EncryptZipUtil.isEncrypted(new File(zipFile))) {
				// decrypt to temp folder
				IPath path = PlatformCoreActivator.getDefault()
						.getStateLocation().append("temp"); //$NON-NLS-1$
				File pathFile = new File(path.toOSString());
				// If the temp folder cannot be created, or a stale copy cannot be deleted, the
				// catch block clears the candidate and the target and shows an error.
				if (!pathFile.exists() && !pathFile.mkdirs()) {
					throw new IllegalStateException(path.toOSString());
				}
				// The decrypted copy keeps the chosen file's name, so choosing another file with
				// the same name replaces it.
				installZip = path.append(new File(zipFile).getName())
						.toOSString();
				File iZipFile = new File(installZip);
				if (iZipFile.exists() && !iZipFile.delete()) {
					throw new IllegalStateException(installZip);
				}
				EncryptZipUtil.decryptZip(new File(zipFile), iZipFile);
			}
			IInstallableUnit unit = toolManager.findToolUnit(installZip,
					new NullProgressMonitor());
			if (unit == null) {
				installZip = null;
				upgradeTool = null;
				clearInputText();
				MessageDialog.openError(getShell(),
						Messages.UpgradeToolDialog_14, Messages.UpgradeToolDialog_15);
			} else {
				upgradeTool = new ToolDescriptor(unit);
				ToolDescriptor.ToolProperties props = upgradeTool.props;

				upgradeNameField.setText(trim(props.getName()));
				upgradeVersionField.setText(trim(props.getVersion()));
				upgradeProviderField.setText(trim(props.getProvider()));
				upgradeReleaseDateField.setText(trim(props.getReleaseDate()));
			}
			refreshUpgradeButton();
		} catch (Exception e) {
			installZip = null;
			upgradeTool = null;
			clearInputText();
			MessageDialog.openError(getShell(), Messages.UpgradeToolDialog_16,
					Messages.UpgradeToolDialog_17);
		}finally{
			// Runs on every exit, so after an error upgradeTool is null and the button ends
			// disabled.
			refreshUpgradeButton();
		}
	}

	/**
	 * Only the candidate-side fields are cleared; the installed side keeps its values.
	 */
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

	/**
	 * Decides whether the confirm button is enabled and which texts it and the status label show.
	 * With no candidate, or before the button exists, it stays false. A higher version calls
	 * uiUpgrade, a lower one uiDown, and an equal version falls to the qualifier comparison. tool
	 * must be non-null whenever a candidate is set.
	 */
	private void refreshUpgradeButton() {
		boolean state = false;
		if (upgradeTool != null) {
			if (upgradeButton != null) {
				// same version: compare the release date qualifiers
				if (upgradeTool.getVersion().compareTo(tool.getVersion()) == 0) {
					String upgradeQualifier = upgradeTool.props.getReleaseDate();
					// The installed side's qualifier comes from its "version" property, while the
					// candidate's comes from its release date.
					String oldQualifier = tool.props
							.getProperty("version");

					if (upgradeQualifier == null && oldQualifier == null) {
						state = noUpdating();
					} else if (upgradeQualifier == null
							&& oldQualifier != null) {
						state = uiDown();
					} else if (upgradeQualifier != null
							&& oldQualifier == null) {
						state = uiUpgrade();
					} else if (upgradeQualifier != null
							&& oldQualifier != null) {

						// Each qualifier counts only through its leading number before the first
						// underscore; a missing underscore, one at index 0, or a non-numeric
						// prefix leaves 0. Example: "12_a" against "9_b" gives 12 > 9, so
						// uiUpgrade; "x" against "9_b" gives 0 < 9, so uiDown; "5_a" against "5_c"
						// gives equal, so noUpdating.
						long upgradeTimeLong = 0;
						long oldTimeLong = 0;

						if (upgradeQualifier.indexOf("_") > 0) { //$NON-NLS-1$
							try {
								upgradeTimeLong = Long.parseLong(upgradeQualifier
										.split("_")[0]); //$NON-NLS-1$
							} catch (NumberFormatException e) {
							}
						}

						if (oldQualifier.indexOf("_") > 0) { //$NON-NLS-1$
							try {
								oldTimeLong = Long.parseLong(oldQualifier
										.split("_")[0]); //$NON-NLS-1$
							} catch (NumberFormatException e) {
							}
						}

						if (upgradeTimeLong > oldTimeLong) {
							state = uiUpgrade();
						} else if (upgradeTimeLong < oldTimeLong) {
							state = uiDown();
						} else {
							state = noUpdating();
						}
					}

				} else if (upgradeTool.getVersion().compareTo(tool.getVersion()) > 0) {
					state = uiUpgrade();
				} else {
					state = uiDown();
				}
			}

		}
		if (upgradeButton != null && !upgradeButton.isDisposed()) {
			upgradeButton.setEnabled(state);
		}
	}

	/**
	 * Status text for an equal candidate; returning false keeps the button disabled.
	 */
	private boolean noUpdating() {
		statusLabel.setText(Messages.UpgradeToolDialog_18);
		boolean state = false;
		return state;
	}

	/**
	 * Used when the candidate rates lower; unlike uiUpgrade it leaves the upgrade flag untouched.
	 */
	private boolean uiDown() {
		statusLabel.setText(Messages.UpgradeToolDialog_21);
		upgradeButton.setText(Messages.UpgradeToolDialog_22);
		return true;
	}

	private boolean uiUpgrade() {
		statusLabel.setText(Messages.UpgradeToolDialog_19);
		upgradeButton.setText(Messages.UpgradeToolDialog_20);
		upgrade = true;
		return true;
	}

	private void createUpgradInfoGroup(Composite comp) {
		Group group = ControlFactory.createGroup(comp,
				Messages.UpgradeToolDialog_23, 4);

		Composite composite = ControlFactory.createComposite(group, 3, 0,
				GridData.FILL_HORIZONTAL, 4);
		GridLayout layout = (GridLayout) composite.getLayout();
		layout.marginWidth = 0;
		upgradeZipFile = ControlFactory.createFileFieldWithWidth(composite,
				Messages.UpgradeToolDialog_24, Messages.UpgradeToolDialog_25, LABEL_WIDTH,
				new SelectionListener() {

					// Rereads the package whenever the file field reports a selection, using
					// whatever path the field then holds.
					public void widgetSelected(SelectionEvent e) {
						refreshUpgradeInfo(upgradeZipFile.getText());
					}

					public void widgetDefaultSelected(SelectionEvent e) {
						widgetSelected(e);
					}

				});
		upgradeZipFile.setEditable(false);

		upgradeNameField = ControlFactory.createLabeledTextWithWidth(group,
				Messages.UpgradeToolDialog_26, SWT.BORDER,
				LABEL_WIDTH, null);
		upgradeVersionField = ControlFactory.createLabeledTextWithWidth(group,
				Messages.UpgradeToolDialog_27, SWT.BORDER,
				LABEL_WIDTH, null);
		upgradeProviderField = ControlFactory.createLabeledTextWithWidth(group,
				Messages.UpgradeToolDialog_28, SWT.BORDER, LABEL_WIDTH,
				null);
		upgradeReleaseDateField = ControlFactory.createLabeledTextWithWidth(
				group, Messages.UpgradeToolDialog_29, SWT.BORDER, LABEL_WIDTH,
				null);

		ControlFactory.setEditable(false, upgradeNameField,
				upgradeVersionField, upgradeProviderField,
				upgradeReleaseDateField);
	}

	/**
	 * Create install group
	 */
	private void createInstallInfoGroup(Composite comp) {
		Group group = ControlFactory.createGroup(comp,
				Messages.UpgradeToolDialog_30, 4);

		nameField = ControlFactory.createLabeledTextWithWidth(group,
				Messages.UpgradeToolDialog_31, SWT.BORDER, LABEL_WIDTH,
				null);
		versionField = ControlFactory.createLabeledTextWithWidth(group,
				Messages.UpgradeToolDialog_32, SWT.BORDER, LABEL_WIDTH,
				null);
		providerField = ControlFactory.createLabeledTextWithWidth(group,
				Messages.UpgradeToolDialog_33, SWT.BORDER, LABEL_WIDTH,
				null);
		releaseDateField = ControlFactory.createLabeledTextWithWidth(group,
				Messages.UpgradeToolDialog_34, SWT.BORDER, LABEL_WIDTH,
				null);
		stateField = ControlFactory.createLabeledTextWithWidth(group,
				Messages.UpgradeToolDialog_35, SWT.BORDER,
				LABEL_WIDTH, null);
		registerStateField = ControlFactory.createLabeledTextWithWidth(group,
				Messages.UpgradeToolDialog_36, SWT.BORDER, LABEL_WIDTH,
				null);

		ControlFactory.setEditable(false, nameField, versionField,
				providerField, releaseDateField, stateField,
				registerStateField);
	}

	/**
	 * Turns null into "N/A" so every field shows something; other text only loses leading and
	 * trailing whitespace.
	 */
	public String trim(String text) {
		return text == null ? "N/A" : text.trim(); //$NON-NLS-1$
	}

	/**
	 * @return the upgrade
	 */
	public boolean isUpgrade() {
		return upgrade;
	}

	public void setNewInstalledTools(List<ToolDescriptor> newInstalledTools) {
		this.newInstalledTools = newInstalledTools;
	}
	
}
