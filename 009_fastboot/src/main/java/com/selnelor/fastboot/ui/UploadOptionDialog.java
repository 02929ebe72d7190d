/*
 * Dialog that lets the user pick an upload data type from a combo of UploadOption descriptions. A
 * caller may set an option before opening, and the combo then starts on it. Choosing an item maps
 * its description back to an UploadOption and stores it, and getUploadOption returns that value
 * after the dialog closes.
 */
package com.selnelor.fastboot.ui;

import com.selnelor.fastboot.Messages;
import com.selnelor.fastboot.model.UploadOption;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public class UploadOptionDialog extends Dialog {
	private UploadOption uploadOption = null;

	public UploadOptionDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);

		Label label = new Label(composite, SWT.NONE);
		label.setText(Messages.UploadOptionDialog_MessageToSelectTheDataType);

		final Combo combo = new Combo(composite, SWT.NONE);
		String[] descriptions = UploadOption.descriptions();
		combo.setItems(descriptions);
		// Only picking an item fires Selection; text typed into the editable combo does not update
		// the option.
		combo.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				String desc = combo.getText();
				setUploadOption(UploadOption.findUpdateOption(desc));
			}
		});

		// createDialogArea runs when the dialog opens, so an option set beforehand is shown. Each
		// description equal to it is selected in turn, and the last match wins.
		if (uploadOption != null) {
			String description = UploadOption.description(uploadOption);
			for (int index = 0; index < descriptions.length; index++) {
				if (descriptions[index].equals(description)) {
					combo.select(index);
				}
			}
		}

		return composite;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.UploadOptionDialog_Title);
		newShell.layout();
	}

	/**
	 * @return the uploadOption
	 */
	public UploadOption getUploadOption() {
		return uploadOption;
	}

	/**
	 * @param uploadOption the uploadOption to set
	 */
	public void setUploadOption(UploadOption uploadOption) {
		this.uploadOption = uploadOption;
	}
	
	
}
