package com.selnelor.fastboot.preferences;

import com.selnelor.fastboot.Messages;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.ColorFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * This class represents a preference page that is contributed to the
 * Preferences dialog. By subclassing <samp>FieldEditorPreferencePage</samp>, we
 * can use the field support built into JFace that allows us to create a page
 * that is small and knows how to save, restore and apply itself.
 */

public class FastbootPreferencePage extends FieldEditorPreferencePage
		implements IWorkbenchPreferencePage, PreferenceConstants {
	public static final String ID = "com.selnelor.fastboot.preferences.FastbootPreferencePage";

	public FastbootPreferencePage() {
		// GRID style lays each field editor's label and control out in a shared grid.
		super(FieldEditorPreferencePage.GRID);
	}

	@Override
	public void init(IWorkbench workbench) {
		// Uses the shared fastboot store, so these fields load the defaults set by the
		// initializer.
		setPreferenceStore(FastbootPreferences.getPreferenceStore());
	}
	
	@Override
	protected void createFieldEditors() {
		Composite parent = getFieldEditorParent();
		addField(new BooleanFieldEditor("selnelor.fastboot.console.out.debug",
				Messages.FastbootPreferencePage_Is_Debug_On, parent));

		addField(new ColorFieldEditor("selnelor.fastboot.console.out.rgb.default",
				Messages.FastbootPreferencePage_Debug_Message, parent));
		addField(new ColorFieldEditor("selnelor.fastboot.console.out.rgb.received",
				Messages.FastbootPreferencePage_Received_Message, parent));
		addField(new ColorFieldEditor("selnelor.fastboot.console.out.rgb.warning",
				Messages.FastbootPreferencePage_Warning_Message, parent));
		addField(new ColorFieldEditor("selnelor.fastboot.console.out.rgb.info",
				Messages.FastbootPreferencePage_Info_Message, parent));

		// Stored value true is the default, from the initializer.
		addField(new BooleanFieldEditor("selnelor.fastboot.check.network",
				Messages.FastbootPreferencePage_Is_SameNetWork_Off, parent));

		addField(new BooleanFieldEditor("selnelor.fastboot.update.bootrags",
				Messages.FastbootPreferencePage_Is_UpdateBootargs_On, parent));
	}

}
