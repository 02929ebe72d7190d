package com.obvelin.selnelor.platform.ui.tool;

import com.obvelin.selnelor.platform.api.chips.Chip;
import com.obvelin.selnelor.platform.core.PlatformCoreActivator;
import com.obvelin.selnelor.platform.core.ToolDescriptor;
import com.obvelin.selnelor.platform.core.internal.DeviceManager;
import com.obvelin.selnelor.platform.ui.Messages;
import com.obvelin.selnelor.platform.ui.internal.ControlFactory;
import com.obvelin.selnelor.platform.ui.internal.EncryptZipUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;

/**
 * The first page of the tool installation: the tool package (a repository zip, decrypted into the
 * state-location temp folder when it is encrypted), the tool it holds, the chips a test build is
 * for and a registration code. A package without a tool, or with a tool already installed, keeps
 * the page incomplete.
 */
public class InstallToolWizardPage extends WizardPage {
	private static final int LABEL_WIDTH = 100;

	/**
	 * The names of the installed tools.
	 */
	private final String[] tools;
	private Text zipField;
	private Text nameField;
	private Text versionField;
	private Text providerField;
	private Text releaseDateField;
	private Text codeField;
	private CheckboxTableViewer chipsViewer;
	private String installZipFile;

	public InstallToolWizardPage(String pageName, String[] tools) {
		super(pageName);
		this.tools = tools;
		setTitle(pageName);
		setDescription(Messages.InstallToolWizardPage_1);
		setPageComplete(false);
	}

	@Override
	public void createControl(Composite parent) {
		Composite comp = ControlFactory.createComposite(parent, 1);
		Composite c = ControlFactory.createCompositeEx(comp, 3, GridData.FILL_HORIZONTAL, 1);
		zipField = ControlFactory.createFileFieldWithWidth(c, Messages.InstallToolWizardPage_2,
				Messages.UpgradeToolDialog_25, LABEL_WIDTH, new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						refresh(zipField.getText());
					}
				});
		zipField.setEditable(false);

		Group group = ControlFactory.createGroup(comp, Messages.InstallToolWizardPage_3, 4);
		nameField = ControlFactory.createLabeledTextWithWidth(group, Messages.UpgradeToolDialog_26, SWT.BORDER,
				LABEL_WIDTH, null);
		versionField = ControlFactory.createLabeledTextWithWidth(group, Messages.UpgradeToolDialog_27, SWT.BORDER,
				LABEL_WIDTH, null);
		providerField = ControlFactory.createLabeledTextWithWidth(group, Messages.UpgradeToolDialog_28, SWT.BORDER,
				LABEL_WIDTH, null);
		releaseDateField = ControlFactory.createLabeledTextWithWidth(group, Messages.UpgradeToolDialog_29,
				SWT.BORDER, LABEL_WIDTH, null);
		ControlFactory.setEditable(false, nameField, versionField, providerField, releaseDateField);

		ControlFactory.createLabel(comp, Messages.InstallToolWizardPage_4, 1);
		List<String> chips = new ArrayList<String>();
		for (Chip chip : DeviceManager.getCurrentChips().getChips()) {
			chips.add(chip.getId());
		}
		chipsViewer = ControlFactory.createCheckboxTableViewer(comp, chips.toArray(new String[0]), -1, 80, SWT.NONE);

		Composite r = ControlFactory.createCompositeEx(comp, 2, GridData.FILL_HORIZONTAL, 1);
		ControlFactory.createLabel(r, Messages.InstallToolWizardPage_5, 1);
		codeField = new Text(r, SWT.BORDER);
		codeField.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		setControl(comp);
	}

	/**
	 * Reads the tool of the chosen package and hands it to the wizard, null when there is none.
	 */
	void refresh(String zipFile) {
		ToolDescriptor tool = null;
		String error = null;
		installZipFile = zipFile;
		try {
			if (EncryptZipUtil.isEncrypted(new File(zipFile))) {
				File temp = PlatformCoreActivator.getDefault().getStateLocation().append("temp").toFile(); //$NON-NLS-1$
				temp.mkdirs();
				installZipFile = new File(temp, new File(zipFile).getName()).getPath();
				EncryptZipUtil.decryptZip(new File(zipFile), new File(installZipFile));
			}
			IInstallableUnit unit = PlatformCoreActivator.getDefault().getToolManager().findToolUnit(installZipFile,
					new NullProgressMonitor());
			if (unit == null) {
				error = Messages.UpgradeToolDialog_15;
			} else {
				tool = new ToolDescriptor(unit);
				if (Arrays.asList(tools).contains(tool.getName())) {
					error = Messages.InstallToolWizardPage_6;
				}
			}
		} catch (Exception e) {
			error = Messages.UpgradeToolDialog_17;
		}
		((InstallToolWizard) getWizard()).setToolDescriptor(error == null ? tool : null);
		nameField.setText(tool == null ? "" : trim(tool.props.getName())); //$NON-NLS-1$
		versionField.setText(tool == null ? "" : trim(tool.props.getVersion())); //$NON-NLS-1$
		providerField.setText(tool == null ? "" : trim(tool.props.getProvider())); //$NON-NLS-1$
		releaseDateField.setText(tool == null ? "" : trim(tool.props.getReleaseDate())); //$NON-NLS-1$
		setErrorMessage(error);
		setPageComplete(error == null);
	}

	private String trim(String text) {
		return text == null ? "N/A" : text.trim(); //$NON-NLS-1$
	}

	public String getInstallZipFile() {
		return installZipFile;
	}

	public String getRegisterCode() {
		return codeField.getText().trim();
	}

	public String[] getSelectChips() {
		return Arrays.asList(chipsViewer.getCheckedElements()).toArray(new String[0]);
	}

	/**
	 * Deletes the temp folder the encrypted package was decrypted into.
	 */
	public void clean() {
		EncryptZipUtil.cleanFolder(PlatformCoreActivator.getDefault().getStateLocation().append("temp").toFile()); //$NON-NLS-1$
	}
}
