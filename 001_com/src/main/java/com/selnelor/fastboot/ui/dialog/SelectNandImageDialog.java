/*
 * Lets the user pick a NAND image type, "Nand" or "SPINand", with two radio buttons placed above
 * the standard JFace dialog area and OK and Cancel buttons. The choice is stored in a field as
 * soon as a radio is selected, and the caller reads it through getSelectNandImageWay after the
 * dialog closes.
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

public class SelectNandImageDialog extends Dialog {

	/**
	 * Null until the user selects a radio, since neither button starts selected; the value is kept
	 * whether the dialog ends with OK or Cancel.
	 */
	private String selectNandImageWay;

	public SelectNandImageDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected Control createContents(Composite parent) {
		final Composite area = parent;
		area.getShell().setText(Messages.PartitionComposite_Message);
		parent.setSize(320, 200);
		area.setLayout(new GridLayout(1, false));
		Composite com1 = new Composite(parent, SWT.NONE);
		com1.setLayout(new GridLayout(2, false));
		GridData gridData = new GridData(GridData.FILL_BOTH);
		com1.setLayoutData(gridData);
		Label label = new Label(com1, SWT.NONE);
		label.setText(Messages.PartitionComposite_Select_NandImage_Type);
		GridData labelGridData = new GridData();
		labelGridData.horizontalAlignment = SWT.FILL;
		labelGridData.horizontalSpan = 2;
		label.setLayoutData(labelGridData);
		final Button serialBtn = new Button(com1, SWT.RADIO);
		serialBtn.setText("Nand");
		serialBtn.setLayoutData(new GridData(GridData.FILL_BOTH));
		serialBtn.addSelectionListener(new SelectionListener() {
            
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The selection check skips the event sent to the button that was just deselected.
                boolean selection = serialBtn.getSelection();
                if(selection) {
                    selectNandImageWay = "Nand";
                }
            }
            
            @Override
            public void widgetDefaultSelected(SelectionEvent e) {

            }
        });
		final Button usbBtn = new Button(com1, SWT.RADIO);
		usbBtn.setText("SPINand");
		usbBtn.setLayoutData(new GridData(GridData.FILL_BOTH));
		usbBtn.addSelectionListener(new SelectionListener() {
		    @Override
            public void widgetSelected(SelectionEvent e) {
                boolean selection = usbBtn.getSelection();
                if(selection) {
                    selectNandImageWay = "SPINand";
                }
            }
            
            @Override
            public void widgetDefaultSelected(SelectionEvent e) {

            }
        });
		// Calling the inherited createContents after adding the radios places the usual dialog
		// area and button bar below them in the one-column layout.
		return super.createContents(parent);
	}
	
	public String getSelectNandImageWay() {
		return selectNandImageWay;
	}
}
