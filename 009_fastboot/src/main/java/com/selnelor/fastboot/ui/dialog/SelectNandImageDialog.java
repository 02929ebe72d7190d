/*
 * Asks the user to pick a NAND image type with two radio buttons and stores "Nand" or "SPINand" in
 * selectNandImageWay. The caller reads it through getSelectNandImageWay after the dialog closes,
 * and it stays null when no button was picked. A one-column shell holds a two-column composite, in
 * which the prompt label spans both columns.
 */
package com.selnelor.fastboot.ui.dialog;

import com.selnelor.fastboot.Messages;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class SelectNandImageDialog extends Dialog{
	private String selectNandImageWay;

	public SelectNandImageDialog(Shell parentShell) {
		super(parentShell);
	}

	protected Control createContents(Composite parent) {
		parent.getShell().setText(Messages.PartitionComposite_Message);
		parent.setSize(320, 200);
		parent.setLayout(new GridLayout(1, false));
		final Composite com1 = new Composite(parent, SWT.NONE);
		com1.setLayout(new GridLayout(2, false));
		GridData gridData = new GridData(GridData.FILL_BOTH);
		com1.setLayoutData(gridData);
		Label label = new Label(com1, SWT.NONE);
		label.setText(Messages.PartitionComposite_Select_NandImage_Type);
		GridData labelGridData = new GridData();
		labelGridData.horizontalAlignment = GridData.FILL;
		labelGridData.horizontalSpan = 2;
		label.setLayoutData(labelGridData);
		// serialBtn holds the Nand choice and usbBtn the SPINand choice; both share com1, so SWT
		// keeps them mutually exclusive.
		final Button serialBtn = new Button(com1, SWT.RADIO);
		serialBtn.setText("Nand");
		serialBtn.setLayoutData(new GridData(GridData.FILL_BOTH));
		serialBtn.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				// SWT also signals the radio button losing selection, so only a button that is now
				// selected writes its value.
				boolean selection = serialBtn.getSelection();
				if (selection) {
					selectNandImageWay = "Nand";
				}
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}

		});
		final Button usbBtn = new Button(com1, SWT.RADIO);
		usbBtn.setText("SPINand");
		usbBtn.setLayoutData(new GridData(GridData.FILL_BOTH));
		usbBtn.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				boolean selection = usbBtn.getSelection();
				if (selection) {
					selectNandImageWay = "SPINand";
				}
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		// The superclass adds the standard dialog area and the button bar after the custom
		// controls.
		return super.createContents(parent);
	}

	public String getSelectNandImageWay() {
		return selectNandImageWay;
	}
}
