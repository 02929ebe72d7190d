package com.selnelor.fastboot.ui.burners;

import com.selnelor.fastboot.Messages;
import com.selnelor.fastboot.model.ChipID;
import com.selnelor.fastboot.model.FlashType;
import com.selnelor.fastboot.model.PlatformType;
import com.selnelor.fastboot.model.define.IBurner;
import com.selnelor.fastboot.model.devices.IBootBurner;
import com.selnelor.fastboot.model.devices.burners.AbstractBurner;
import com.selnelor.fastboot.model.devices.unknown.UnknownDevice;
import com.selnelor.fastboot.ui.BurnComposite;
import com.selnelor.fastboot.utilitily.HiToolUtils;
import com.selnelor.fastboot.views.FastbootView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

/**
 * The boot tab: a flash type, a boot file and, for CA chips, a programmer file, burned with one
 * button. The rows sit on a grid of four columns.
 */
public class FastbootComposite extends BurnComposite {
	private static final int COLUMNS = 4;

	protected Button burnButton;
	protected Combo flashTypeCombo;
	/** The flash chip (ID) combo of the Hi3231 series. */
	protected Combo flashCombo;
	protected Text fileText;
	protected Button fileBrowseButton;
	protected Text programmerFileText;
	protected Button programmerFileBrowseButton;

	public FastbootComposite(Composite parent, int style, IBurner burner) {
		super(parent, style, burner);
	}

	public FastbootComposite(Composite parent, int style, IBurner burner, TabItem tabItem) {
		super(parent, style, burner, tabItem);
	}

	@Override
	protected Layout createLayout() {
		return new GridLayout(COLUMNS, false);
	}

	@Override
	protected void createContents(Composite parent) {
		createFlashTypeEditor(parent, getBurner().getFlashType());
		if (FastbootView.isHi3231Series()) {
			createFlashIdEditor(parent);
		}
		createFileEditor(parent);
		PlatformType pt = getBurner().getBurnContext().getPlatformType();
		if (pt == PlatformType.CA
				|| ((UnknownDevice) getBurner().getBurnContext().getDeviceSetting()).isSupportBurnByLibBootrom()) {
			createProgrammerFileText(parent);
		}
		createButtonsControl(parent);
		initData();
	}

	protected void createFlashTypeEditor(Composite parent, final FlashType flashType) {
		new Label(parent, SWT.NONE).setText(LABEL_FALSH_TYPE);
		flashTypeCombo = new Combo(parent, SWT.READ_ONLY);
		flashTypeCombo.setItems(FlashType.getItems(getBurner()));
		flashTypeCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, COLUMNS - 1, 1));
		flashTypeCombo.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				getBurner().setFlashType(toFlashType(flashTypeCombo.getText()));
			}
		});
		if (flashType != null) {
			getBurner().setFlashType(flashType);
		}
	}

	protected void createFlashIdEditor(Composite parent) {
		new Label(parent, SWT.NONE).setText(LABEL_FALSH_ID);
		flashCombo = new Combo(parent, SWT.READ_ONLY);
		for (ChipID chipID : ChipID.values()) {
			flashCombo.add(chipID.name());
		}
		flashCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, COLUMNS - 1, 1));
		flashCombo.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				getBurner().setFlashId(ChipID.values()[flashCombo.getSelectionIndex()]);
			}
		});
	}

	protected void createFileEditor(Composite parent) {
		new Label(parent, SWT.NONE).setText(LABEL_FILE);
		fileText = new Text(parent, SWT.BORDER);
		fileText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, COLUMNS - 2, 1));
		fileText.addListener(SWT.Modify, new Listener() {
			@Override
			public void handleEvent(Event event) {
				getBurner().setFile(fileText.getText().trim());
			}
		});
		fileBrowseButton = new Button(parent, SWT.NONE);
		fileBrowseButton.setText(LABEL_BROWSE);
		fileBrowseButton.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
				dialog.setFileName(fileText.getText());
				String path = dialog.open();
				if (path != null) {
					fileText.setText(path);
				}
			}
		});
	}

	protected void createProgrammerFileText(Composite parent) {
		new Label(parent, SWT.NONE).setText(Messages.FastbootComposite_LABEL_PROGRAMER_FILE);
		programmerFileText = new Text(parent, SWT.BORDER);
		programmerFileText.setEnabled(false);
		programmerFileText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, COLUMNS - 2, 1));
		programmerFileBrowseButton = new Button(parent, SWT.NONE);
		programmerFileBrowseButton.setText(LABEL_BROWSE);
		programmerFileBrowseButton.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				handleBrwoseFileCA();
			}
		});
	}

	/**
	 * Lets the user pick the programmer file of a CA chip; it is given to the burner when it
	 * exists.
	 */
	protected void handleBrwoseFileCA() {
		FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
		String path = dialog.open();
		if (path != null) {
			programmerFileText.setText(path);
			if (new File(path).exists()) {
				((AbstractBurner) getBurner()).setProgrammerFile(path);
			}
		}
	}

	protected void createButtonsControl(Composite parent) {
		Composite buttonComposite = new Composite(parent, SWT.NONE);
		buttonComposite.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, COLUMNS, 1));
		List<Button> buttonList = new ArrayList<Button>();
		fillButtons(buttonComposite, buttonList);
		buttonComposite.setLayout(new GridLayout(Math.max(1, buttonList.size()), true));
	}

	protected void fillButtons(Composite buttonComposite, List<Button> buttonList) {
		burnButton = createButton(buttonComposite, LABEL_BURN);
		burnButton.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				burnButton.setEnabled(false);
				burn();
			}
		});
		buttonList.add(burnButton);
	}

	protected Button createButton(Composite parent, String text) {
		Button button = new Button(parent, SWT.NONE);
		button.setText(text);
		GridData layoutData = new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_CENTER);
		HiToolUtils.setWidthForOS(layoutData, 120, 120);
		button.setLayoutData(layoutData);
		return button;
	}

	/**
	 * Shows the burner's flash type and boot file.
	 */
	protected void initData() {
		FlashType flashType = getBurner().getFlashType();
		if (flashType != null) {
			updateFlashType(this, flashType);
		}
		if (getBurner().getFile() != null) {
			updateFileEditor(this, getBurner().getFile());
		}
	}

	/**
	 * Selects the flash type in the composite's combo and in its burner.
	 */
	protected static void updateFlashType(FastbootComposite composite, FlashType flashType) {
		composite.getBurner().setFlashType(flashType);
		if (composite.flashTypeCombo == null || composite.flashTypeCombo.isDisposed()) {
			return;
		}
		String[] items = composite.flashTypeCombo.getItems();
		for (int i = 0; i < items.length; i++) {
			if (toFlashType(items[i]) == flashType) {
				composite.flashTypeCombo.select(i);
			}
		}
	}

	/**
	 * Shows the file in the composite's file field, which passes it to its burner.
	 */
	protected static void updateFileEditor(FastbootComposite composite, String file) {
		composite.getBurner().setFile(file);
		if (composite.fileText != null && !composite.fileText.isDisposed()) {
			composite.fileText.setText(file);
		}
	}

	private static FlashType toFlashType(String item) {
		if (item.equals(FlashType.nandName)) {
			return FlashType.nand;
		} else if (item.equals(FlashType.spiName)) {
			return FlashType.spi;
		}
		return FlashType.valueOf(item);
	}

	@Override
	protected void enableButtons() {
		setButtonsEnabled(true);
	}

	@Override
	protected void enableUI() {
		super.enableUI();
		enableButtons();
	}

	@Override
	protected void disableUI() {
		super.disableUI();
		setButtonsEnabled(false);
	}

	private void setButtonsEnabled(boolean enabled) {
		for (Button button : new Button[] { burnButton, fileBrowseButton, programmerFileBrowseButton }) {
			if (button != null && !button.isDisposed()) {
				button.setEnabled(enabled);
			}
		}
	}

	@Override
	public IBootBurner getBurner() {
		return (IBootBurner) super.getBurner();
	}
}
