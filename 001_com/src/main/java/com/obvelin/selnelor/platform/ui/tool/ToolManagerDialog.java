package com.obvelin.selnelor.platform.ui.tool;

import com.obvelin.selnelor.platform.core.IToolManager;
import com.obvelin.selnelor.platform.core.PlatformCoreActivator;
import com.obvelin.selnelor.platform.core.ToolDescriptor;
import com.obvelin.selnelor.platform.core.internal.DeviceManager;
import com.obvelin.selnelor.platform.ui.Messages;
import com.obvelin.selnelor.platform.ui.PlatformUIActivator;
import com.obvelin.selnelor.platform.ui.internal.BundleUtils;
import com.obvelin.selnelor.platform.ui.internal.RegisterUtils;
import com.obvelin.selnelor.platform.ui.internal.TestBuildUtils;
import com.obvelin.selnelor.platform.ui.internal.ToolUpdateUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Lists the installed tools and opens the tool dialogs: install a tool from its package, upgrade
 * or downgrade the selected tool, import or export its settings, apply a platform patch.
 */
public class ToolManagerDialog extends Dialog {
	private static final int INSTALL_ID = 101;
	private static final int UPGRADE_ID = 102;
	private static final int CONFIGURATION_ID = 103;
	private static final int PATCH_ID = 104;

	private final IToolManager toolManager = PlatformCoreActivator.getDefault().getToolManager();
	private Table table;

	public ToolManagerDialog(Shell parentShell) {
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.ToolManagerDialog_0);
		newShell.setSize(640, 360);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite comp = (Composite) super.createDialogArea(parent);
		table = new Table(comp, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE);
		table.setLayoutData(new GridData(GridData.FILL_BOTH));
		table.setHeaderVisible(true);
		for (String column : new String[] { Messages.ToolManagerDialog_1, Messages.ToolManagerDialog_2,
				Messages.ToolManagerDialog_3, Messages.ToolManagerDialog_4 }) {
			new TableColumn(table, SWT.NONE).setText(column);
		}
		for (ToolDescriptor tool : toolManager.collectFeatureTools(toolManager.getInstalledToolIUs())) {
			TableItem item = new TableItem(table, SWT.NONE);
			item.setText(new String[] { tool.getName(), tool.props.getVersion(), tool.props.getReleaseDate(),
					BundleUtils.isToolEnabled(tool) ? Messages.UpgradeToolDialog_9 : Messages.UpgradeToolDialog_10 });
			item.setData(tool);
		}
		for (TableColumn column : table.getColumns()) {
			column.pack();
		}
		return comp;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, INSTALL_ID, Messages.ToolManagerDialog_5, false);
		createButton(parent, UPGRADE_ID, Messages.ToolManagerDialog_6, false);
		createButton(parent, CONFIGURATION_ID, Messages.ToolManagerDialog_7, false);
		createButton(parent, PATCH_ID, Messages.ToolManagerDialog_8, false);
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		ToolDescriptor tool = table.getSelectionCount() == 0 ? null : (ToolDescriptor) table.getSelection()[0].getData();
		if ((buttonId == UPGRADE_ID || buttonId == CONFIGURATION_ID) && tool == null) {
			MessageDialog.openInformation(getShell(), Messages.ToolManagerDialog_0, Messages.ToolManagerDialog_9);
		} else if (buttonId == INSTALL_ID) {
			install();
		} else if (buttonId == UPGRADE_ID) {
			UpgradeToolDialog dialog = new UpgradeToolDialog(getShell(), tool);
			dialog.setNewInstalledTools(new ArrayList<ToolDescriptor>());
			if (dialog.open() == OK) {
				log(tool, dialog.isUpgrade() ? Messages.UPGRADE_TOOL_LOG : Messages.DEGRADE_TOOL_LOG);
				close();
			}
		} else if (buttonId == CONFIGURATION_ID) {
			new ConfigurationManagementDialog(getShell(), tool).open();
		} else if (buttonId == PATCH_ID) {
			if (new ApplyPlatformPatchDialog(getShell()).open() == OK) {
				close();
			}
		} else {
			super.buttonPressed(buttonId);
		}
	}

	/**
	 * Installs the tool the wizard found, adds it to the chips its build names (a test build to
	 * the chips chosen in the wizard), registers the code given and asks for the restart that
	 * starts the tool.
	 */
	private void install() {
		InstallToolWizard wizard = new InstallToolWizard(toolManager.getToolNames(
				toolManager.collectFeatureTools(toolManager.getInstalledToolIUs())));
		if (new WizardDialog(getShell(), wizard).open() != OK) {
			wizard.clean();
			return;
		}
		final ToolDescriptor tool = wizard.getToolDescriptor();
		final String zip = wizard.getInstallZipFile();
		final int[] severity = { IStatus.ERROR };
		try {
			new ProgressMonitorDialog(getShell()).run(true, false, monitor -> {
				try {
					severity[0] = toolManager.installIU(zip, tool.iu, monitor);
				} catch (Exception e) {
					throw new InvocationTargetException(e);
				}
			});
		} catch (Exception e) {
			PlatformCoreActivator.getLogger(PlatformUIActivator.getDefault()).logError(e.getMessage(), e);
		}
		wizard.clean();
		if (severity[0] > IStatus.WARNING) {
			MessageDialog.openError(getShell(), Messages.ToolManagerDialog_0, Messages.ToolManagerDialog_10);
			return;
		}
		Map<String, String> properties = tool.getProperties();
		DeviceManager deviceManager = (DeviceManager) DeviceManager.getInstance();
		try {
			if (TestBuildUtils.isTestBuild(properties)) {
				deviceManager.combinedNewTestToolSuiltableChips(wizard.getSelectChips(), properties.get("build.id")); //$NON-NLS-1$
			} else {
				deviceManager.combinedNewToolSuiltableChips(properties.get("build.id"), properties.get("Chips")); //$NON-NLS-1$ //$NON-NLS-2$
			}
		} catch (Exception e) {
			PlatformCoreActivator.getLogger(PlatformUIActivator.getDefault()).logError(e.getMessage(), e);
		}
		String code = wizard.getRegisterCode();
		if (code.length() > 0) {
			if (RegisterUtils.registerCode(properties, code)) {
				log(tool, Messages.REGIST_TOOL_LOG);
			} else {
				MessageDialog.openWarning(getShell(), Messages.ToolManagerDialog_0, Messages.ToolManagerDialog_58);
			}
		}
		log(tool, Messages.INSTALL_NEWTOOL_LOG);
		close();
		ToolUpdateUtils.requestRestart(3);
	}

	private void log(ToolDescriptor tool, String message) {
		PlatformCoreActivator.getLogger(PlatformUIActivator.getDefault()).logInfo(tool.getName() + " : " + message); //$NON-NLS-1$
	}
}
