/*
 * Burner form for address-based flashing: rows for flash type, an optional flash ID, hex start
 * address, hex length, the image file and an optional programmer file, followed by Burn, Erase and
 * Upload buttons. The address and length fields are filtered by HexVerifier and push each change
 * into the IAddressBurner through their Modify listeners. Choosing a partition calls
 * widgetSelected, which copies the partition's first item into these fields, and setting the field
 * text then updates the burner. The last file path and flash type are static, so they carry over
 * to every instance of this form.
 */
package com.selnelor.fastboot.ui.burners;

import com.selnelor.fastboot.Messages;
import com.selnelor.fastboot.model.FlashType;
import com.selnelor.fastboot.model.PartitionInfo;
import com.selnelor.fastboot.model.PartitionItem;
import com.selnelor.fastboot.model.PlatformType;
import com.selnelor.fastboot.model.define.IBurner;
import com.selnelor.fastboot.model.devices.IAddressBurner;
import com.selnelor.fastboot.model.devices.burners.AbstractBurner;
import com.selnelor.fastboot.model.devices.unknown.UnknownDevice;
import com.selnelor.fastboot.views.FastbootView;

import java.io.File;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

/**
 * 带有地址输入条目的界面框
 * 
 */
public class AddressComposite extends FastbootComposite implements
		SelectionListener {
	private Text lengthText;
	private Button eraseButton;
	private Button uploadButton;
	private Text addressText;
	/**
	 * 最后一次使用的文件路径.
	 */
	private static String filePath;	
	private static FlashType flashType;
	
	private long start;
	private long length;
	/**
	 * 只验证十六进制
	 */
	private static class HexVerifier implements Listener {
		/**
		 * Builds what the field would contain and vetoes the edit unless it parses as a hex long.
		 * The current text is copied into a 10-character buffer padded with '\0'. The inserted
		 * characters overwrite positions from e.start onward, and trim removes the padding before
		 * parsing. Example: "1f" plus "a" at position 2 gives "1fa" and is allowed; "g", or the
		 * "x" of an "0x" prefix, fails parseLong and is rejected.
		 */
		public void handleEvent(Event e) { 
			Text text = (Text) e.widget; 
			StringBuffer newText = new StringBuffer();
			newText.setLength(10);
			char[] textChars = text.getTextChars();
			for (int i = 0; i < textChars.length; i++) {
				newText.setCharAt(i, textChars[i]);
			}
			
			char[] chars = e.text.toCharArray();
			int index = e.start -1;
			for(int i =0; i<e.text.length(); i++) {
				index++;
				// An insert that would go past the tenth character is refused, matching the
				// field's text limit.
				if(index>=newText.length()) {
					e.doit = false;
					return;
				}
				newText.setCharAt(index, chars[i]);
			}
			newText.trimToSize();
			String value = newText.toString();
			value = value.trim();
			
			try {
				Long.parseLong(value, 16);//是否为Hex字符.
			} catch(NumberFormatException ex) {
				e.doit = false;
			}	  
		}	  
	}
	
	public AddressComposite(Composite parent, int style, IBurner burner, TabItem item) {
		super(parent, style, burner, item);
	}
	
	protected void createAddressEditor(Composite parent) {
		// Address
		Label label = new Label(parent, SWT.NONE);
		label.setText(Messages.AddressComposite_Address);

		addressText = createHexText(parent);//地址
		// Blank or whitespace-only text clears the burner's address with null; otherwise the raw
		// hex text is passed on as typed.
		addressText.addListener(SWT.Modify, new Listener(){
			@Override
			public void handleEvent(Event event) {
				String text = addressText.getText();
				if(text.trim().length()==0) {
					getBurner().setAddress(null);
				}else {
					getBurner().setAddress(text);
				} 
			}			
		});

		// (HEX)
		label = new Label(parent, SWT.NONE);
		label.setText(LABEL_HEX);
		GridData layoutData = new GridData(GridData.GRAB_HORIZONTAL);
		label.setLayoutData(layoutData);

		// An empty label fills one more grid cell after the (HEX) label.
		new Label(parent, SWT.NONE);
	}

	@Override
	protected void createContents(Composite parent) {
		// Flash Type
		createFlashTypeEditor(parent,flashType);
		
		if(FastbootView.isHi3231Series())
			createFlashIdEditor(parent);

		// Rows are created in this order, so each control lands in the parent grid in this
		// sequence.
		createAddressEditor(parent);

		// Length
		createLengthEditor(parent);

		// Filename
		createFileEditor(parent);

		boolean isSupport = false;
		{
			PlatformType pt = this.getBurner().getBurnContext().getPlatformType();
			// The programmer-file row is shown for the CA platform, for a device setting that
			// supports burning through libbootrom, or for the Hi3251 series. Unless the platform
			// is CA, the device setting must be an UnknownDevice for the cast to succeed.
			isSupport = pt == PlatformType.CA || ((UnknownDevice)this.getBurner().getBurnContext().getDeviceSetting()).isSupportBurnByLibBootrom() || FastbootView.isHi3251Series();
		}
		//是否显示programmerFileText.
		if(isSupport) {
			// Programmer File
			createProgrammerFileText(parent);
		}
		createButtonsControl(parent);
		
		// initData runs last, after every field and button exists.
		super.initData();
	}

	protected void getPartitionData(PartitionInfo partition) {
		if(partition == null) {
			return ;
		}
		// Only the partition's first child item supplies the address, length, flash type and file.
		PartitionItem data = (PartitionItem) partition.getChildren().get(0);
		
		File programmerFile = partition.getProgrammerFile();
		String programmerFileStr="";
		if(partition.getProgrammerFile()!=null){
			programmerFileStr=programmerFile.getPath();
		}
		
		// The programmer file reaches the burner only when its row was created; a partition
		// without one sets it to "".
		if(this.programmerFileText!=null){
			this.programmerFileText.setText(programmerFileStr);
			((AbstractBurner)this.getBurner()).setProgrammerFile(programmerFileStr);
		}
		
		length = data.getLength();
		start = data.getStart();
		
		try {
			// Values are shown as lower-case hex, e.g. a length of 1048576 becomes "100000".
			// Setting the text fires the Modify listeners, which store the same values in the
			// burner.
			lengthText.setText(String.valueOf(Long.toHexString(length)));
			addressText.setText(String.valueOf(Long.toHexString(start)));
		}catch(NumberFormatException ex) {
			MessageDialog.openError(this.getShell(), "Error", "Please check Length!!!");//$NON-NLS-1$ //$NON-NLS-2$
		}

		//flash Type
		flashType = data.getFlashType();
		updateFlashType(this, flashType);//更新全局函数.
		if(flashCombo!=null && !flashCombo.isDisposed()) {
			// The combo index comes from the chip ID's ordinal, so the combo items must follow the
			// enum's order.
			flashCombo.select(data.getChipID().ordinal());
			this.getBurner().setFlashId(data.getChipID());
		}
		
		//File
		try {
			if(data.getFile()!=null) {
				// filePath keeps its previous value when the item has no file, so the last used
				// path is still shown.
				filePath = data.getFile().getAbsolutePath();
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		
		if(filePath!=null) {
			updateFileEditor(this, filePath);//更新全局函数.
		}
	}

	protected Text createHexText(Composite parent) {
		Text hexText = new Text(parent, SWT.BORDER);
		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
		hexText.setLayoutData(layoutData);
		// Ten characters matches the buffer length HexVerifier works with.
		hexText.setTextLimit(10);
		hexText.addListener (SWT.Verify, new HexVerifier ());//检查输入的input是否为Hex.
		return hexText;
	}

	/**
	 * 创建长度输入条目
	 * 
	 * @param parent
	 */
	protected void createLengthEditor(Composite parent) {
		// Length
		Label label = new Label(parent, SWT.NONE);
		label.setText(Messages.AddressComposite_Length);

		lengthText = createHexText(parent);//返回Hex文本.
		//给lengthText添加句柄,完成最后的检查.
		lengthText.addListener(SWT.Modify, new Listener(){
			@Override
			public void handleEvent(Event event) {
				// Blank text clears the burner's length; text that fails hex parsing shows an
				// error dialog and leaves the burner's length as it was.
				String value = lengthText.getText();
				if(value.trim().length()==0) {
					getBurner().setLength(null);
				}else {
					try {
						Long.parseLong(value,16);
						getBurner().setLength(value);
					} catch(NumberFormatException ex) {
						MessageDialog.openError(getShell(), "Error", "Please check Length!!!");//$NON-NLS-1$ //$NON-NLS-2$
					}
				}
			}
			
		});
		// (HEX)
		label = new Label(parent, SWT.NONE);
		label.setText(LABEL_HEX);

		GridData layoutData = new GridData(GridData.GRAB_HORIZONTAL);
		label.setLayoutData(layoutData);

		new Label(parent, SWT.NONE);
	}

	protected static final String LABEL_HEX = "(HEX)"; //$NON-NLS-1$

	/**
	 * 创建控制按钮面板
	 */
	@Override
	protected void fillButtons(Composite buttonComposite,
			List<Button> buttonList) {
		// Burn
		burnButton = createButton(buttonComposite, LABEL_BURN);

		// Each button disables itself before starting its action; enableButtons turns it back on.
		burnButton.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				burnButton.setEnabled(false);
				burn();
			}
		});

		// Erase
		eraseButton = createButton(buttonComposite, LABEL_ERASE);
		eraseButton.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// Erase starts only when isErase returns true; otherwise the button stays enabled.
				if (!isErase()) {
					return;
				}

				eraseButton.setEnabled(false);
				erase();
			}
		});

		// Upload
		uploadButton = createButton(buttonComposite, LABEL_UPLOAD);
		uploadButton.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				uploadButton.setEnabled(false);
				upload();
			}
		});

		// list
		buttonList.add(burnButton);
		buttonList.add(eraseButton);
		buttonList.add(uploadButton);
	}
	
	@Override
	protected void enableUI() {
		// The UI adapter is told about the change even when this composite is already disposed;
		// only the widget updates are skipped.
		getUIAdapter().enableBoradChange();
		if (this.isDisposed())
			return;
		
		this.enableButtons();
	}
	
	@Override
	protected void enableButtons() {
		super.enableButtons();
		if (burnButton != null && !burnButton.isDisposed())
			burnButton.setEnabled(true);
		if (eraseButton != null && !eraseButton.isDisposed())
			eraseButton.setEnabled(true);
		if (uploadButton != null && !uploadButton.isDisposed())
			uploadButton.setEnabled(true);
	}
	
	@Override
	protected void disableUI() {
		getUIAdapter().disableBoradChange();
		if (this.isDisposed())
			return;
		
		if (burnButton != null && !burnButton.isDisposed())
			burnButton.setEnabled(false);
		if (eraseButton != null && !eraseButton.isDisposed())
			eraseButton.setEnabled(false);
		if (uploadButton != null && !uploadButton.isDisposed())
			uploadButton.setEnabled(false);
	}

	@Override
	public IAddressBurner getBurner() {
		return (IAddressBurner) super.getBurner();
	}
	
	@Override
	public void updateLength(long intlen) {
		// The burner gets the hex form first, e.g. 4096 becomes "1000", even if the widget is
		// gone. The field then shows the burner's value, and that setText fires the Modify
		// listener, which stores it again.
		String len = Long.toHexString(intlen);
		getBurner().setLength(len);
		
		if(this.lengthText==null || this.isDisposed()) {
			return;
		}
		
		this.lengthText.setText(this.getBurner().getLength());
	}
	
	
	@Override
	protected void handleBrwoseFileCA() {
		FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
		String text = programmerFileText.getText();
		// The dialog starts on the current path when one is shown.
		if (!text.equals("")) { //$NON-NLS-1$
			dialog.setFileName(text);
		}
		String filePath = dialog.open();
		// The field shows any chosen path, but the burner's programmer file changes only when that
		// file exists.
		if (filePath != null) {
			this.programmerFileText.setText(filePath);
			File bootFile = new File(filePath);
			if (bootFile.exists()) {
				((AbstractBurner) getBurner()).setProgrammerFile(filePath);
			}
		}
	}
	
	@Override
	protected void createProgrammerFileText(Composite parent) {

		// Label
		Label programmerFileLabel = new Label(parent, SWT.NONE);
		programmerFileLabel
				.setText(Messages.FastbootComposite_LABEL_PROGRAMER_FILE);

		// Text
		this.programmerFileText = new Text(parent, SWT.BORDER);

		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 2;

		// Text not editable
		this.programmerFileText.setEnabled(false);
		this.programmerFileText.setLayoutData(layoutData);

		// Button
		this.programmerFileBrowseButton = new Button(parent, SWT.NONE);
		this.programmerFileBrowseButton.setLayoutData(new GridData());
		this.programmerFileBrowseButton.setText(LABEL_BROWSE);
		this.programmerFileBrowseButton.addListener(SWT.Selection,
				new Listener() {
					public void handleEvent(Event event) {
						handleBrwoseFileCA();
					}
				});

	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// The selection event's data must be a PartitionInfo; null data makes getPartitionData
		// return without changes.
		this.getPartitionData((PartitionInfo)e.data);
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
	}
}
