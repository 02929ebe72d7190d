package com.obvelin.selnelor.platform.ui.internal;

import com.obvelin.selnelor.platform.api.chips.Chip;
import com.obvelin.selnelor.platform.api.chips.Chips;
import com.obvelin.selnelor.platform.core.internal.DeviceManager;
import com.obvelin.selnelor.platform.ui.Messages;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;

/**
 * Asks for the chip to work on and makes it the current device; a check box says whether to ask
 * again at the next start. Without cancelable there is only OK.
 */
public class ChipsSelectDialog extends Dialog {
	private final Chips chips;
	private final boolean cancelable;
	private List chipList;
	private Button popupButton;
	private boolean deviceChanged;

	public ChipsSelectDialog(Shell parentShell, Chips chips, boolean cancelable) {
		super(parentShell);
		this.chips = chips;
		this.cancelable = cancelable;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.ChipsSelectDialog_0);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite comp = (Composite) super.createDialogArea(parent);
		new Label(comp, SWT.NONE).setText(Messages.ChipsSelectDialog_1);
		chipList = new List(comp, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.heightHint = 200;
		gd.widthHint = 300;
		chipList.setLayoutData(gd);
		DeviceManager manager = (DeviceManager) DeviceManager.getInstance();
		String current = manager.getCurrentDevice();
		for (Chip chip : chips.getChips()) {
			chipList.add(chip.getName());
			if (chip.getName().equals(current)) {
				chipList.select(chipList.getItemCount() - 1);
			}
		}
		popupButton = new Button(comp, SWT.CHECK);
		popupButton.setText(Messages.ChipsSelectDialog_2);
		popupButton.setSelection(manager.needPopupDevice());
		return comp;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		if (cancelable) {
			createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
		}
	}

	@Override
	protected void okPressed() {
		DeviceManager manager = (DeviceManager) DeviceManager.getInstance();
		if (chipList.getItemCount() > 0 && chipList.getSelectionIndex() < 0) {
			MessageDialog.openWarning(getShell(), Messages.ChipsSelectDialog_3, Messages.ChipsSelectDialog_4);
			return;
		}
		manager.updateDevicePopup(popupButton.getSelection());
		if (chipList.getSelectionIndex() >= 0) {
			String chip = chipList.getItem(chipList.getSelectionIndex());
			deviceChanged = !chip.equals(manager.getCurrentDevice());
			if (deviceChanged) {
				manager.setCurrentDevice(chip);
			}
		}
		super.okPressed();
	}

	public boolean isDeviceChanged() {
		return deviceChanged;
	}
}
