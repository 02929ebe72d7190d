/*
 * Asks the user to choose a HiPro connection mode with two radio buttons and records "serial" or
 * "usb" in selectHiProWay. The caller reads the choice through getSelectHiProWay after the dialog
 * closes; it stays null if neither button was picked. burner and children serve only to decide
 * whether to show an extra note: it appears for an EmmcBurner when
 * FlashType.isOnlySelectCurFlashType reports that the children use eMMC only.
 */
package com.selnelor.fastboot.ui.dialog;

import com.selnelor.fastboot.Messages;
import com.selnelor.fastboot.model.FlashType;
import com.selnelor.fastboot.model.PartitionItem;
import com.selnelor.fastboot.model.define.IBurner;
import com.selnelor.fastboot.model.devices.burners.EmmcBurner;

import java.util.List;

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

public class SelectHiProDialog extends Dialog{
	private String selectHiProWay;
	private IBurner burner;
	private List<PartitionItem> children;

	public SelectHiProDialog(Shell parentShell, IBurner burner, List<PartitionItem> children) {
		super(parentShell);
		this.burner = burner;
		this.children = children;
	}

	protected Control createContents(Composite parent) {
		parent.getShell().setText(Messages.SelectHiProWay);
		parent.setSize(320, 220);
		parent.setLayout(new GridLayout(1, false));
		final Composite com1 = new Composite(parent, SWT.NONE);
		com1.setLayout(new GridLayout(2, false));
		GridData gridData = new GridData(GridData.FILL_BOTH);
		com1.setLayoutData(gridData);
		Label label = new Label(com1, SWT.NONE);
		label.setText(Messages.PleaseSelectHiProWay);
		GridData labelGridData = new GridData();
		labelGridData.horizontalAlignment = GridData.FILL;
		labelGridData.horizontalSpan = 2;
		label.setLayoutData(labelGridData);
		// Both radio buttons share the parent com1, so SWT keeps them mutually exclusive.
		final Button serialBtn = new Button(com1, SWT.RADIO);
		serialBtn.setText("HiPro_serial");
		serialBtn.setLayoutData(new GridData(GridData.FILL_BOTH));
		serialBtn.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				// SWT also sends a selection event to the radio button that loses selection. This
				// check keeps that event from overwriting the new choice.
				boolean selection = serialBtn.getSelection();
				if (selection) {
					selectHiProWay = "serial";
				}
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}

		});
		final Button usbBtn = new Button(com1, SWT.RADIO);
		usbBtn.setText("HiPro_usb");
		usbBtn.setLayoutData(new GridData(GridData.FILL_BOTH));
		usbBtn.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				// Same guard as for the serial button: only the button that gains selection writes
				// its value.
				boolean selection = usbBtn.getSelection();
				if (selection) {
					selectHiProWay = "usb";
				}
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
        if(burner instanceof EmmcBurner && FlashType.isOnlySelectCurFlashType(children, FlashType.emmc)) {
            Label tipLabel = new Label(com1, SWT.NONE);
            // The note spans both grid columns and is aligned to the bottom, so it sits below the
            // two radio buttons.
            gridData = new GridData(SWT.FILL, GridData.END, true, true);
            gridData.horizontalSpan = 2;
            tipLabel.setLayoutData(gridData);
            tipLabel.setText(Messages.PleaseSelectHiProWay_Notes);
        }
		// The superclass adds the standard dialog area and the button bar after the custom
		// controls.
		return super.createContents(parent);
	}

	public String getSelectHiProWay() {
		return selectHiProWay;
	}
}
