/*
 * Preference page where the user picks the image fill byte and switches the NAND pin save mode,
 * both kept in the plugin store that init hands to the page. createFieldEditors stacks two titled
 * groups in one column, each holding one field editor registered through addField, so the page
 * loads their values from that store and writes them back when the user applies.
 */
package com.selnelor.fastboot.preferences;

import com.selnelor.fastboot.Messages;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

@SuppressWarnings("restriction")
public class ImageFillPerference extends FieldEditorPreferencePage implements IWorkbenchPreferencePage, PreferenceConstants {

	/**
	 * Each row is a label and its stored value, so the preference holds the literal text "0x00" or
	 * "0xFF".
	 */
	private String[][] data = { 
			{ "0x00", "0x00" }, 

			{ "0xFF", "0xFF" }, };
	
	private BooleanFieldEditor pinSaveModeEditor;

	@Override
	public void init(IWorkbench workbench) {

		setPreferenceStore(FastbootPreferences.getPreferenceStore());

	}

	@Override
	protected void createFieldEditors() {
		Composite parent = getFieldEditorParent();
		parent.setLayout(new GridLayout(1, false));

		Group imageFillGroup = new Group(parent, SWT.NONE);
		imageFillGroup.setLayout(new GridLayout(1, false));
		imageFillGroup.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		imageFillGroup.setText(Messages.ImageFillPerferencePageg_Tips);

		// The label is empty because the group title carries the caption; two columns put both
		// radio buttons on one row.
		RadioGroupFieldEditor imageFillData = new RadioGroupFieldEditor(FastbootPreferences.Image_Fill_CONFIG, "", 2, data, imageFillGroup);
		addField(imageFillData);

		// The cast holds because the group was given a GridLayout above; calling layout() applies
		// the new spacing.
		GridLayout layout = (GridLayout) imageFillGroup.getLayout();
		layout.verticalSpacing = 5;
		layout.marginHeight = 5;
		layout.marginWidth = 5;
		imageFillGroup.layout();

		Group nandV610PinSaveModeGroup = new Group(parent, SWT.NONE);
		nandV610PinSaveModeGroup.setLayout(new GridLayout(1, false));
		nandV610PinSaveModeGroup.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		nandV610PinSaveModeGroup.setText(Messages.ImageFillPerferencePageg_NandPinSaveModeSetting);

		// An anonymous subclass lets the page react after the checkbox reports a change.
		pinSaveModeEditor = new BooleanFieldEditor(FastbootPreferences.Image_Fill_NAND_PIN_SAVE_MODE,
				Messages.ImageFillPerferencePageg_NandPinSaveMode, nandV610PinSaveModeGroup) {
			@Override
			protected void fireStateChanged(String property, boolean oldValue, boolean newValue) {
				super.fireStateChanged(property, oldValue, newValue);
				// The field is assigned only after this editor's constructor returns, so a change
				// raised before then would see null.
				if (pinSaveModeEditor != null) {
					// Re-enables the checkbox inside its group after every toggle, so it stays
					// editable.
					pinSaveModeEditor.setEnabled(true, nandV610PinSaveModeGroup);
				}
			}
		};
		addField(pinSaveModeEditor);

		GridLayout nandPinSaveModeLayout = (GridLayout) nandV610PinSaveModeGroup.getLayout();
		nandPinSaveModeLayout.verticalSpacing = 15;
		nandPinSaveModeLayout.marginHeight = 15;
		nandPinSaveModeLayout.marginWidth = 15;
		nandV610PinSaveModeGroup.layout();
	}
}
