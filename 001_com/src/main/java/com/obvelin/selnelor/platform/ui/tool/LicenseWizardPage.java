package com.obvelin.selnelor.platform.ui.tool;

import com.obvelin.selnelor.platform.core.ToolDescriptor;
import com.obvelin.selnelor.platform.ui.Messages;
import com.obvelin.selnelor.platform.ui.internal.ControlFactory;

import org.eclipse.equinox.p2.metadata.ILicense;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * Shows the licence agreement of the tool chosen on the first page; the page is complete once it
 * is accepted.
 */
public class LicenseWizardPage extends WizardPage {
	private Text licenseText;
	private Button acceptButton;

	public LicenseWizardPage(String pageName) {
		super(pageName);
		setTitle(pageName);
		setDescription(Messages.LicenseWizardPage_0);
		setPageComplete(false);
	}

	@Override
	public void createControl(Composite parent) {
		Composite comp = ControlFactory.createComposite(parent, 1);
		licenseText = new Text(comp, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.READ_ONLY);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.heightHint = 200;
		licenseText.setLayoutData(gd);
		acceptButton = new Button(comp, SWT.CHECK);
		acceptButton.setText(Messages.LicenseWizardPage_1);
		acceptButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setPageComplete(acceptButton.getSelection());
			}
		});
		setControl(comp);
	}

	/**
	 * Shows the licences of the current tool; the agreement has to be accepted again.
	 */
	public void refresh() {
		ToolDescriptor tool = ((InstallToolWizard) getWizard()).getToolDescriptor();
		StringBuilder text = new StringBuilder();
		if (tool != null) {
			for (ILicense license : tool.iu.getLicenses()) {
				text.append(license.getBody()).append('\n');
			}
		}
		licenseText.setText(text.length() == 0 ? Messages.LicenseWizardPage_2 : text.toString());
		acceptButton.setSelection(false);
		setPageComplete(false);
	}
}
