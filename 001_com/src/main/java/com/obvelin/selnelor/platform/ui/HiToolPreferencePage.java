/*
 * Workbench preference page that edits four settings: the dialog-on-top flag in the preferences
 * Activator store, the device popup flag held by DeviceManager, the TFTP timeout and the KO
 * install command. init must run before createContents and performOk, because both use the
 * DeviceManager it fetches. Typing in the timeout field re-runs validate, which toggles page
 * validity, and performOk then writes the fields back in order.
 */
package com.obvelin.selnelor.platform.ui;

import com.obvelin.selnelor.platform.core.PlatformCoreActivator;
import com.obvelin.selnelor.platform.core.internal.DeviceManager;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.obvelin.preferences.Activator;
import org.obvelin.preferences.HiToolPreferences;
import org.obvelin.tftp.tftp4java.prefences.TFTPPreferences;

public class HiToolPreferencePage extends PreferencePage implements
		IWorkbenchPreferencePage {

	/**
	 * Key read when the checkbox is filled and written in performOk; both go through the same
	 * Activator preference store.
	 */
	private static final String HITOOL_PREF_DIALOG_ON_TOP = "dialog_on_top";
	private org.eclipse.swt.widgets.Button dialogOnTopBtn;
	/**
	 * Set by init and null until then.
	 */
	private com.obvelin.selnelor.platform.core.internal.DeviceManager instance;
	private org.eclipse.swt.widgets.Button defaultChipBtn;
	private Text tftpTimeoutText;
	private Text KOText;

	public HiToolPreferencePage() {
		super();
		// With no Defaults and Apply buttons, the values are written back when performOk runs.
		noDefaultAndApplyButton();
	}

	@Override
	public void init(IWorkbench workbench) {
		instance = (DeviceManager) DeviceManager.getInstance();
	}

	@Override
	protected Control createContents(Composite parent) {
		Group globalSettings = new Group(parent, SWT.NONE);
		globalSettings.setText(Messages.HiToolPreferencePage_0);
		globalSettings.setLayout(new GridLayout(2, false));
		globalSettings.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		dialogOnTopBtn = new org.eclipse.swt.widgets.Button(globalSettings,
				SWT.CHECK);
		dialogOnTopBtn.setText(Messages.AbstractUIActivator_3);
		dialogOnTopBtn.setSelection(Activator.getDefault()
				.getPreferenceStore().getBoolean(HITOOL_PREF_DIALOG_ON_TOP));
		defaultChipBtn = new org.eclipse.swt.widgets.Button(globalSettings,
				SWT.CHECK);
		defaultChipBtn.setText(Messages.AbstractUIActivator_2);
		// Shows the popup setting DeviceManager currently holds; performOk passes the checkbox
		// state back through updateDevicePopup.
		defaultChipBtn.setSelection(instance.needPopupDevice());

		Group netSettings = new Group(parent, SWT.NONE);
		netSettings.setText(Messages.HiToolPreferencePage_1);
		netSettings.setLayout(new GridLayout(2, false));
		netSettings.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		new Label(netSettings, SWT.NONE)
				.setText(org.obvelin.tftp.tftp4java.prefences.Messages.Preferences_Timeout + " (s)");
		tftpTimeoutText = new Text(netSettings, SWT.BORDER);
		tftpTimeoutText.setText("" + TFTPPreferences.getTimeout());
		tftpTimeoutText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Validation fires on each edit, so the stored value shown at first is not checked until
		// the user changes it.
		tftpTimeoutText.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				validate();
			}
		});
		
		Group KOSettings = new Group(parent, SWT.NONE);
		KOSettings.setText(org.obvelin.preferences.Messages.PreferencePage_InstallKOCommand);
		KOSettings.setLayout(new GridLayout(2, false));
		KOSettings.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		new Label(KOSettings, SWT.NONE).setText(org.obvelin.preferences.Messages.PreferencePage_InstallKOCommand);
		KOText = new Text(KOSettings, SWT.BORDER);
		// The command text is saved as typed, with no validation.
		KOText.setText(HiToolPreferences.getPreferenceKOCommand());
		KOText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		return parent;
	}

	/**
	 * Accepts whole numbers from 1 to 60 inclusive: "30" clears the error and makes the page
	 * valid, "0" or "61" fail the range test, and "abc" or an empty field throw
	 * NumberFormatException; both failures show the same range message and mark the page invalid.
	 */
	protected void validate() {
		String timeout = tftpTimeoutText.getText();
		String timeoutWarning = JFaceResources.format(
				"IntegerFieldEditor.errorMessageRange", //$NON-NLS-1$
				new Object[] { 1, 60 });

		try {
			int iTimeout = Integer.parseInt(timeout);
			if (iTimeout < 1 || iTimeout > 60) {
				setErrorMessage(timeoutWarning);
				setValid(false);
				updateApplyButton();
				return;
			}
		} catch (NumberFormatException e) {
			setErrorMessage(timeoutWarning);
			setValid(false);
			updateApplyButton();
			return;
		}
		setErrorMessage(null);
		setValid(true);
		updateApplyButton();
	}

	@Override
	public boolean performOk() {
		try{
		Activator.getDefault().getPreferenceStore()
				.setValue(HITOOL_PREF_DIALOG_ON_TOP, dialogOnTopBtn.getSelection());
		instance.updateDevicePopup(defaultChipBtn.getSelection());
		// A non-integer timeout throws here after the first two settings are already stored, so
		// the KO command line below is skipped.
		TFTPPreferences.setTimeout(Integer.parseInt(tftpTimeoutText.getText()));
		HiToolPreferences.setKOCommand(KOText.getText());
		}catch (NumberFormatException e) {
			// The exception is only logged, and super.performOk still runs, so the page reports OK
			// with the timeout left unchanged.
			PlatformCoreActivator.getLogger(PlatformUIActivator.getDefault()).logError(e.getMessage(), e);
		}
		return super.performOk();
	}

}
