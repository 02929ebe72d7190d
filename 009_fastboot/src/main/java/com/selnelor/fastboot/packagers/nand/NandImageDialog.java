/*
 * Builds and runs an SWT dialog for choosing how a NAND image is made: one of the flash options
 * that the NAND IP offers for the burner, an OOB size, a randomization flag and a block size. The
 * constructor creates the widgets. open() then fills the NAND type list, centres the shell and
 * runs the event loop until the shell is disposed. The Make button checks the inputs and only then
 * stores selectedFlashOption and blockSize and closes. Callers read the results through the
 * getters after open() returns. The enabled state of widgets and the block size tables used depend
 * on whether the IP is a NandIPV600, a NandIPV620 or another kind.
 */
package com.selnelor.fastboot.packagers.nand;

import com.selnelor.fastboot.Messages;
import com.selnelor.fastboot.model.cmdline.adapter.NandImg;
import com.selnelor.fastboot.model.define.IBurner;
import com.selnelor.fastboot.packagers.nand.ip.NandIPCommon;
import com.selnelor.fastboot.packagers.nand.ip.NandIPV600;
import com.selnelor.fastboot.packagers.nand.ip.NandIPV620;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class NandImageDialog extends Dialog {

	protected Shell shell;
	private Text textOobSize;
	private Combo comboBlockSize;
	private Button buttonRandom;
	private Combo comboNandType;
	/**
	 * open() adds these to comboNandType in array order, so a combo selection index can be used
	 * directly as an index into this array.
	 */
	private FlashOption[] options;
	/**
	 * Stays null unless Make passes every check; the dialog's own code never sets it on Close.
	 */
	private FlashOption selectedFlashOption;
	/**
	 * Holds -1 when a non-V620 IP has no block size selected; stays 0 if Make never succeeds.
	 */
	private int blockSize;
	/**
	 * Mirrors the checkbox's last state as set by its listener, and is kept even if the dialog is
	 * then closed without Make.
	 */
	private boolean isSelectRandom;
	private NandIPCommon nandIp;

	/**
	 * Create the dialog.
	 * 
	 * @param parent
	 * @param style
	 */
	public NandImageDialog(Shell parent, int style, NandIPCommon nandIp, IBurner burner) {
		super(parent, style);
		// nandIp must be assigned before createContents(), because widget setup tests its type
		// when picking the block size list and enabled states.
		this.options = nandIp.getAvailableOptions(burner);
		this.nandIp = nandIp;
		setText(Messages.NandImageDialog_Title);
		createContents();
	}

	public FlashOption getSelectedFlashOption() {
		return selectedFlashOption;
	}
	
	public int getBlockSize() {
		return blockSize;
	}
	
	/**
	 * Open the dialog.
	 * 
	 * @return the result
	 */
	public Object open() {
		// The NAND type combo stays empty until open() runs, because it is filled here rather than
		// in createContents().
		for (int i = 0; i < options.length; i++) {
			comboNandType.add(options[i].toString());
		}
		
		// center the dialog on the primary monitor
		Monitor primary = Display.getCurrent().getPrimaryMonitor();
	    Rectangle bounds = primary.getBounds();
	    Rectangle rect = shell.getBounds();
	      
	    // With a primary monitor at x 0 that is 1920 wide and a shell 320 wide, x = 0 + (1920 -
	    // 320) / 2 = 800.
	    int x = bounds.x + (bounds.width - rect.width) / 2;
	    int y = bounds.y + (bounds.height - rect.height) / 2;
	      
	    shell.setLocation(x, y);
		
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		// Blocks until Make or Close closes the shell, or the window is closed; open() always
		// returns null, so results are read through the getters.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		
		return null;
	}

	/**
	 * Create contents of the dialog.
	 */
	private void createContents() {
		shell = new Shell(getParent(), getStyle());
		// shell.pack() at the end of this method resizes the shell to its preferred size, which
		// replaces this size.
		shell.setSize(320, 240);
		shell.setText(getText());
		GridLayout gl_shell = new GridLayout(2, false);
		gl_shell.verticalSpacing = 8;
		gl_shell.horizontalSpacing = 8;
		gl_shell.marginHeight = 8;
		gl_shell.marginWidth = 8;
		shell.setLayout(gl_shell);
		
		Label lblNandType = new Label(shell, SWT.NONE);
		lblNandType.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblNandType.setText(Messages.NandImageDialog_NandType);
		
		comboNandType = new Combo(shell, SWT.READ_ONLY);
		comboNandType.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboNandType.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				FlashOption option = options[comboNandType.getSelectionIndex()];
				
				// A -1 OOB size clears the field, so the user has to type a value before Make will
				// accept it.
				if (option.getOOBSize() != -1) {
					textOobSize.setText(String.valueOf(option.getOOBSize()));
				} else {
					textOobSize.setText("");
				}

				// For V620 the block size combo is enabled on any selection. For other IPs the
				// randomization checkbox is enabled or disabled to match the page size.
				if (nandIp instanceof NandIPV620) {
					comboBlockSize.setEnabled(true);
					// 8 * (1<<10) is 8192, so Size8K, Size16K and Size32K qualify; SizeLast has
					// size 0 and does not.
					if (option.getPageType().getPageSize() >= 8 * (1<<10))
					    buttonRandom.setEnabled(true);
				} else {
				    if (option.getPageType().getPageSize() >= 8 * (1<<10))
				        buttonRandom.setEnabled(true);
				    else
				        buttonRandom.setEnabled(false);
				}
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				
			}
		});
		
		Label lblOobSize = new Label(shell, SWT.NONE);
		lblOobSize.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblOobSize.setText(Messages.NandImageDialog_OOBSize);
		
		textOobSize = new Text(shell, SWT.BORDER);
		textOobSize.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblRandomization = new Label(shell, SWT.NONE);
		lblRandomization.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblRandomization.setText(Messages.NandImageDialog_Randomization);
		
		final Button btnCheckButton = new Button(shell, SWT.CHECK);
		// Disabled at first; it becomes usable only after a NAND type whose page size is at least
		// 8192 bytes is chosen.
		btnCheckButton.setEnabled(false);
		btnCheckButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// For non-V620 IPs the block size combo is usable only while randomization is
				// checked; V620 leaves that combo's state alone here.
				if(!(nandIp instanceof NandIPV620)){
					comboBlockSize.setEnabled(btnCheckButton.getSelection());
				}
				isSelectRandom = btnCheckButton.getSelection();
			}
		});
		btnCheckButton.setText(""); //$NON-NLS-1$
		this.buttonRandom = btnCheckButton;
		
		Label lblBlockSize = new Label(shell, SWT.NONE);
		lblBlockSize.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblBlockSize.setText(Messages.NandImageDialog_BlockSize);
		
		comboBlockSize = new Combo(shell, SWT.READ_ONLY);
		// Only V600 and V620 IPs start with the block size combo enabled.
		if(!(nandIp instanceof NandIPV600) && !(nandIp instanceof NandIPV620)) {
			comboBlockSize.setEnabled(false);
		} else {
			comboBlockSize.setEnabled(true);
		}
		
		// V620 lists its own block size labels; Make reads the matching size array at the same
		// index.
		if(nandIp instanceof NandIPV620){
			for (int i = 0; i < NandImg.getBlockSizeStrsV620().length; i++) {
				comboBlockSize.add(NandImg.getBlockSizeStrsV620()[i]);
			}
		} else {
			for (int i = 0; i < NandImg.getBlockSizeStrs().length; i++) {
				comboBlockSize.add(NandImg.getBlockSizeStrs()[i]);
			}
		}
		
		comboBlockSize.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblTips = new Label(shell, SWT.WRAP);
		lblTips.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		lblTips.setText(Messages.NandImageDialog_Tips);
		lblTips.setForeground(new Color(Display.getCurrent(), 255, 0, 0));
		
		Composite compositeButtons = new Composite(shell, SWT.NONE);
		GridLayout gl_compositeButtons = new GridLayout(2, false);
		gl_compositeButtons.marginWidth = 0;
		gl_compositeButtons.marginHeight = 0;
		compositeButtons.setLayout(gl_compositeButtons);
		compositeButtons.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		
		Button btnMake = new Button(compositeButtons, SWT.NONE);
		btnMake.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The checks run in order and only the first one that fails shows a warning. The
				// empty-text test is needed because the digits-only pattern also matches an empty
				// string.
				if (comboNandType.getSelectionIndex() == -1) {
					MessageDialog.openWarning(shell, "HiBurn", Messages.NandImageDialog_NandTypeError);
				} else if (textOobSize.getText() == null || textOobSize.getText().length() == 0 || !textOobSize.getText().matches("^[0-9]*$")) { //$NON-NLS-1$ //$NON-NLS-2$
					MessageDialog.openWarning(shell, "HiBurn", Messages.NandImageDialog_OOBSizeError); //$NON-NLS-1$ //$NON-NLS-2$
				} else if (Integer.parseInt(textOobSize.getText()) == 0) {
					MessageDialog.openWarning(shell, "HiBurn", Messages.NandImageDialog_OOBSizeError); //$NON-NLS-1$
				} else if (buttonRandom.getEnabled() && buttonRandom.getSelection() && comboBlockSize.getSelectionIndex() == -1) {
					MessageDialog.openWarning(shell, "HiBurn", Messages.NandImageDialog_BlockSizeError); //$NON-NLS-1$
				} else if (nandIp instanceof NandIPV620 && comboBlockSize.getSelectionIndex() == -1) {
					MessageDialog.openWarning(shell, "HiBurn", Messages.NandImageDialog_BlockSize_NotSelected_Error); //$NON-NLS-1$
				} else {
					// A new FlashOption carries the typed OOB size, so the entry in options keeps
					// its original default.
					selectedFlashOption = new FlashOption(options[comboNandType.getSelectionIndex()].getEccType(), 
							                               options[comboNandType.getSelectionIndex()].getPageType(),
							                               Integer.parseInt(textOobSize.getText()));
					// For V620 the combo index is never -1 at this point, because the previous
					// check rejects that case.
					if(nandIp instanceof NandIPV620){
						blockSize = NandImg.getBlockSizeSizesV620()[comboBlockSize.getSelectionIndex()];
					} else {
						if(comboBlockSize.getSelectionIndex() < 0){
							blockSize = -1;
						} else {
							blockSize = NandImg.getBlockSizeSizesV620()[comboBlockSize.getSelectionIndex()];
						}
					}
					
					
					// Closing disposes the shell, which ends the event loop in open().
					shell.close();
				}
			}
		});
		GridData gd_btnMake = new GridData(SWT.LEFT, SWT.BOTTOM, false, true, 1, 1);
		gd_btnMake.widthHint = 80;
		btnMake.setLayoutData(gd_btnMake);
		btnMake.setText(Messages.NandImageDialog_Make);
		
		Button btnCancel = new Button(compositeButtons, SWT.NONE);
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Closes without touching selectedFlashOption or blockSize.
				shell.close();
			}
		});
		GridData gd_btnCancel = new GridData(SWT.LEFT, SWT.BOTTOM, false, true, 1, 1);
		gd_btnCancel.widthHint = 80;
		btnCancel.setLayoutData(gd_btnCancel);
		btnCancel.setText(Messages.NandImageDialog_Close);
		
		shell.pack();
	}

	public Combo getComboBlockSize() {
		return comboBlockSize;
	}

	public void setComboBlockSize(Combo comboBlockSize) {
		// The listeners read this field when an event fires, so after a call they act on the new
		// combo.
		this.comboBlockSize = comboBlockSize;
	}

	public boolean isSelectRandom() {
		return isSelectRandom;
	}

	public void setSelectRandom(boolean isSelectRandom) {
		this.isSelectRandom = isSelectRandom;
	}
}
