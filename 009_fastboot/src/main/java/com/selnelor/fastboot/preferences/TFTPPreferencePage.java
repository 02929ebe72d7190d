/*
 * Builds a grid-layout preference page that edits the TFTP transfer settings held in the Fastboot
 * preference store. The workbench calls init before the page's contents are built, so the store is
 * attached before the field editors are loaded from it. createFieldEditors adds integer editors
 * with fixed valid ranges, plus boolean editors. Two of the booleans each switch a dependent
 * integer editor on or off: the lost-package switch controls the lost-package count, and the
 * window-size switch controls the block count. Each dependent editor takes its starting enabled
 * state from the stored flag, and later checkbox changes reach it through the overridden
 * fireStateChanged.
 */
package com.selnelor.fastboot.preferences;

import com.selnelor.fastboot.Messages;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class TFTPPreferencePage extends FieldEditorPreferencePage implements
		IWorkbenchPreferencePage, PreferenceConstants {
	public static final String ID = "com.selnelor.fastboot.preferences.TFTPPreferencePage"; //$NON-NLS-1$

	private BooleanFieldEditor tftpCrcEditor;

	private BooleanFieldEditor winSizeOpenEditor;
	private IntegerFieldEditor tftpBlockCountEditor;
	private IntegerFieldEditor losingPackageCountEditor;
	private BooleanFieldEditor losingpackageEditor;

	public TFTPPreferencePage() {
		super(GRID);
	}
	
	public void init(IWorkbench workbench) {
		setPreferenceStore(FastbootPreferences.getPreferenceStore());
	}

	@Override
	protected void createFieldEditors() {
		final Composite parent=this.getFieldEditorParent();
		IntegerFieldEditor editor = new IntegerFieldEditor(
				"selnelor.fastboot.tftp.speed", Messages.TFTPPreferencePage_TFTP_SPEED, parent);
		// The speed must be at least 1; the upper bound stops one short of Integer.MAX_VALUE.
		editor.setValidRange(1, Integer.MAX_VALUE - 1);
		this.addField(editor);
		
		losingpackageEditor = new BooleanFieldEditor("selnelor.fastboot.tftp.losingpackage.enable",
				Messages.TFTPPreferencePage_DEAL_WITH_LOSING_PACKAGE, parent) {

			@Override
			protected void fireStateChanged(String property, boolean oldValue, boolean newValue) {
				super.fireStateChanged(property, oldValue, newValue);
				// The count editor is assigned only after this checkbox has been created and
				// added, so the guard skips the toggle while that field is still null.
				if (null != losingPackageCountEditor) {
					losingPackageCountEditor.setEnabled(newValue, parent);
				}
			}
		};
		this.addField(losingpackageEditor);
		
		losingPackageCountEditor = new IntegerFieldEditor("selnelor.fastboot.tftp.losingpackage.count",
				Messages.TFTPPreferencePage_MAX_LOSING_PACKAGES, parent);
		this.addField(losingPackageCountEditor);
		// The enabled state is set here from the stored flag because the checkbox override reacts
		// only to later state changes, not to the first load.
		losingPackageCountEditor.setEnabled(FastbootPreferences.getBoolean("selnelor.fastboot.tftp.losingpackage.enable"), parent);
		losingPackageCountEditor.setValidRange(1, Integer.MAX_VALUE - 1);
		
		editor = new IntegerFieldEditor("selnelor.fastboot.tftp.retry.count",
				Messages.TFTPPreferencePage_TFTP_RETRY_COUNT, parent);
		this.addField(editor);
		// A retry count of 0 is accepted, unlike the other counts, which start at 1 or higher.
		editor.setValidRange(0, Integer.MAX_VALUE - 1);

		editor = new IntegerFieldEditor("selnelor.fastboot.tftp.timeout.noresponse",
				Messages.TFTPPreferencePage_TFTP_NO_RESPONSE_TIMEOUT, parent);
		this.addField(editor);
		// The no-response timeout cannot be set below 3.
		editor.setValidRange(3, Integer.MAX_VALUE - 1);

		editor = new IntegerFieldEditor("selnelor.fastboot.tftp.split.fileSize",
				Messages.TFTPPreferencePage_TFTP_SPLIT_FILE_SIZE, parent);
		this.addField(editor);
		// The split file size is limited to 30 through 150 inclusive.
		editor.setValidRange(30, 150);

		tftpCrcEditor = new BooleanFieldEditor(
				"selnelor.fastboot.tftp.crc.check",
				Messages.TFTPPreferencePage_TFTP_CRC_CHECK, parent) {
			@Override
			protected void fireStateChanged(String property, boolean oldValue, boolean newValue) {
				super.fireStateChanged(property, oldValue, newValue);

			}};
		this.addField(tftpCrcEditor);
		
		winSizeOpenEditor = new BooleanFieldEditor(
				"selnelor.fastboot.tftp.windowSize.open",
				Messages.TFTPPreferencePage_TFTP_WindowSize_Open, parent) {
			@Override
			protected void fireStateChanged(String property, boolean oldValue, boolean newValue) {
				super.fireStateChanged(property, oldValue, newValue);
				if (null != tftpBlockCountEditor) {
					tftpBlockCountEditor.setEnabled(newValue, parent);
				}
			}};
		this.addField(winSizeOpenEditor);
		
		tftpBlockCountEditor = new IntegerFieldEditor(
				"selnelor.fastboot.tftp.windowSize.blockCount",
				Messages.TFTPPreferencePage_TFTP_WindowSize_BlockCount, parent);
		this.addField(tftpBlockCountEditor);
		// As with the lost-package count, the starting enabled state mirrors the stored
		// window-size flag.
		tftpBlockCountEditor.setEnabled(FastbootPreferences.getBoolean("selnelor.fastboot.tftp.windowSize.open"), parent);
		// Only 1, 2 or 3 blocks are accepted.
		tftpBlockCountEditor.setValidRange(1, 3);
		
	}
	

}
