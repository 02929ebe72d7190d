/*
 * Asks the user whether to run HiPro over serial or USB, and whether to proceed. The constructor
 * builds the whole shell at once, so open only positions it, shows it and spins the event loop
 * until the shell is disposed. The radio buttons and the confirm and cancel buttons write into
 * fields that the caller reads after open returns: getStatus gives 0 after confirm and 1
 * otherwise, and getSelectHiProWay gives "serial" or "usb". An extra note appears only for an eMMC
 * burner when the partition list selects only eMMC flash.
 */
package com.selnelor.fastboot.ui.dialog;

import com.selnelor.fastboot.Messages;
import com.selnelor.fastboot.model.FlashType;
import com.selnelor.fastboot.model.PartitionItem;
import com.selnelor.fastboot.model.define.IBurner;
import com.selnelor.fastboot.model.devices.burners.EmmcBurner;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;

public class SelectHiProDialog extends Dialog {
    
	private int status; // 0 make,1 cancel
	
	private String selectHiProWay;

	private IBurner burner;
	
	private List<PartitionItem> children;

	protected Shell shell;

	public SelectHiProDialog(Shell parent, int style, IBurner burner, List<PartitionItem> children) {
		super(parent, style);
		this.burner = burner;
		this.children = children;
		// These defaults give a consistent result if the shell is closed from its title bar:
		// status stays 1 (cancel) and the way matches the preselected serial button.
		this.status = 1;
		this.selectHiProWay = "serial";
		createContents();
	}
	
	/**
	 * Open the dialog.
	 * @return always {@code null}
	 */
	public Object open() {
	    // Display.getCurrent() is null off the UI thread, so open must be called from the UI
	    // thread.
	    final Monitor primary = Display.getCurrent().getPrimaryMonitor();
	    final Rectangle bounds = primary.getBounds();
	    final Rectangle rect = shell.getBounds();

	    // Centers on the primary monitor using the packed shell size; for example a 1920 by 1080
	    // monitor at 0,0 and a 300 by 200 shell give x = 810 and y = 440.
	    final int x = bounds.x + (bounds.width - rect.width) / 2;
	    final int y = bounds.y + (bounds.height - rect.height) / 2;

	    shell.setLocation(x, y);

	    shell.open();
	    shell.layout();

		final Display display = getParent().getDisplay();
		// Blocks the caller, dispatching events, until either button or the window close disposes
		// the shell; the results are then read through the getters.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return null;
	}
	
	/**
	 * Create contents of the dialog.
	 */
	private void createContents() {
		shell = new Shell(getParent(), getStyle());
		shell.setSize(320, 220);
		shell.setText(Messages.SelectHiProWay);
		
		GridLayout gl_shell = new GridLayout(2, false);
		gl_shell.verticalSpacing = 20;
		gl_shell.horizontalSpacing = 100;
		gl_shell.marginHeight = 20;
		gl_shell.marginWidth = 20;
		shell.setLayout(gl_shell);
		
		Label label = new Label(shell, SWT.NONE);
		label.setText(Messages.PleaseSelectHiProWay);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		
		final Button serialBtn = new Button(shell, SWT.RADIO);
		serialBtn.setText("HiPro_serial");
		serialBtn.setSelection(true);
		serialBtn.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		serialBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Radio buttons also fire widgetSelected when they lose selection, so this check
				// lets only the newly chosen button write the way.
				boolean selection = serialBtn.getSelection();
				if(selection) {
					SelectHiProDialog.this.selectHiProWay = "serial";
				}
			}
		});
		
		final Button usbBtn = new Button(shell, SWT.RADIO);
		usbBtn.setText("HiPro_usb");
		usbBtn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		usbBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				boolean selection = usbBtn.getSelection();
				if(selection) {
					SelectHiProDialog.this.selectHiProWay = "usb";
				}
			}
		});
		
		if ((burner instanceof EmmcBurner) 
				&& (FlashType.isOnlySelectCurFlashType(children, FlashType.emmc))) {
			Label tipLabel = new Label(shell, SWT.NONE);
			tipLabel.setLayoutData(new GridData(SWT.FILL, GridData.END, true, true, 2, 1));
			tipLabel.setText(Messages.PleaseSelectHiProWay_Notes);
		} 
		
		Composite compositeButtons = new Composite(shell, SWT.NULL);
		// The button row reuses the shell's layout object, so it gets two columns with the same
		// margins and 100 pixel spacing, putting confirm and cancel side by side.
		compositeButtons.setLayout(gl_shell);
		compositeButtons.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		
		final Button btnMake = new Button(compositeButtons, SWT.NONE);
		btnMake.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setStatus(0);
				shell.close();
			}
		});
		GridData gd_btnMake = new GridData(SWT.LEFT, SWT.BOTTOM, false, true, 1, 1);
		gd_btnMake.widthHint = 80;
		btnMake.setLayoutData(gd_btnMake);
		btnMake.setText(Messages.FASTBOOT_CONFIRM_Title);
		
		final Button btnCancel = new Button(compositeButtons, SWT.NONE);
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setStatus(1);
				shell.close();
			}
		});
		GridData gd_btnCancel = new GridData(SWT.LEFT, SWT.BOTTOM, false, true, 1, 1);
		gd_btnCancel.widthHint = 80;
		btnCancel.setLayoutData(gd_btnCancel);
		btnCancel.setText(Messages.INFO_MESSAGE_CANCEL);
		
		// Packing replaces the earlier 320 by 220 size with the size the contents need, and open
		// then uses that size for centering.
		shell.pack();
	}
	
	public String getSelectHiProWay() {
		return selectHiProWay;
	}
	
	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
