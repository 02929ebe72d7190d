/*
 * Builds a panel that burns from a directory. It has a path field with a browse button in a
 * four-column grid, and a button row beneath it. Start Burn checks that the path is an existing
 * directory. burn() then runs the burner's pre-burn check and hands the raw path text to
 * burner.burn with a progress monitor. Subclasses can add buttons through fillButtons, and the
 * button row gets one grid column per button added.
 */
package com.selnelor.fastboot.ui.burners;

import com.selnelor.fastboot.Messages;
import com.selnelor.fastboot.model.ToolType;
import com.selnelor.fastboot.model.define.IBurner;
import com.selnelor.fastboot.model.define.IFastbootProgressMonitor;
import com.selnelor.fastboot.ui.BurnComposite;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

public class DdrComposite extends BurnComposite {
	protected Button startBurnButton;
	private Button browseButton;
	private Text fileText;
	
	public DdrComposite(Composite parent, int style, IBurner burner) {
		super(parent, style, burner);
	}

	/**
	 * Each button is centered in its cell, grabs spare width, and is at least 100 pixels wide.
	 */
	protected Button createButton(Composite buttonComp, String label) {
		Button button = new Button(buttonComp, SWT.NONE);
		button.setText(label);
		GridData layoutData = new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.GRAB_HORIZONTAL);
		layoutData.minimumWidth = 100;
		button.setLayoutData(layoutData);
		return button;
	}

	protected List<Button> createButtons(Composite buttonComp) {
		List<Button> buttons = new ArrayList<Button>();
		fillButtons(buttonComp, buttons);
		return buttons;
	}

	/**
	 * The layout is set after the buttons are created so that the column count equals the list
	 * size. With only Start Burn, for example, the grid has 1 column. Spanning 3 leaves the first
	 * of the panel's four columns empty beside it.
	 */
	protected void createButtonsControl(Composite parent) {
		Composite buttonComp = new Composite(parent, SWT.NONE);
		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.VERTICAL_ALIGN_END);
		layoutData.horizontalSpan = 3;
		buttonComp.setLayoutData(layoutData);
		List<Button> buttons = createButtons(buttonComp);
		buttonComp.setLayout(new GridLayout(buttons.size(), true));
	}

	@Override
	protected void createContents(Composite parent) {
		createDirectoryPathEditor(parent);
		createButtonsControl(parent);
	}

	protected void createDirectoryPathEditor(Composite parent) {
		Label label = new Label(parent, SWT.NONE);
		label.setText(Messages.DdrComposite_DirectoryPath);

		this.fileText = new Text(parent, SWT.BORDER);
		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
		// Label 1, text 2 and browse 1 fill the four columns set by createLayout.
		layoutData.horizontalSpan = 2;
		this.fileText.setLayoutData(layoutData);
		this.fileText.addListener(SWT.Modify, new Listener() {

			@Override
			public void handleEvent(Event event) {
				String filePath = fileText.getText();
				// A path made only of whitespace is cleared to an empty string. Setting an empty
				// text fires Modify again, but the empty string is skipped by this check, so it does not loop.
				if (filePath.length() > 0 && filePath.trim().length() == 0) {
					fileText.setText("");
				}
			}
		});

		this.browseButton = new Button(parent, SWT.NONE);
		this.browseButton.setText(LABEL_BROWSE);

		browseButton.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				DirectoryDialog dialog = new DirectoryDialog(getShell(), SWT.OPEN);
				String text = fileText.getText();
				// A non-empty path seeds the directory dialog. Cancelling leaves the field
				// unchanged.
				if (!text.isEmpty()) {
					dialog.setFilterPath(text);
				}
				String filePath = dialog.open();
				if (filePath != null) {
					fileText.setText(filePath);
				}
			}
		});
	}

	@Override
	protected void burn() {
		IBurner burner = getBurner();
		// Buttons are re-enabled whether or not the check passes. A failed check therefore leaves
		// Start Burn clickable again.
		if (checkStatus(burner.checkBeforeBurn())) {
			IFastbootProgressMonitor monitor = getProgressMonitor(ToolType.Composite);
			monitor.getEvent().setBurner(getBurner());
			burner.burn(monitor, fileText.getText());
		}
		enableButtons();
	}

	@Override
	protected Layout createLayout() {
		return new GridLayout(4, false);
	}

	@Override
	protected void disableUI() {
		// Only this panel's two buttons are disabled; the superclass's disableUI is not called.
		if (browseButton != null && !browseButton.isDisposed()) {
			browseButton.setEnabled(false);
		}
		if (startBurnButton != null && !startBurnButton.isDisposed()) {
			startBurnButton.setEnabled(false);
		}
	}

	@Override
	protected void enableButtons() {
		if (browseButton != null && !browseButton.isDisposed()) {
			browseButton.setEnabled(true);
		}
		if (startBurnButton != null && !startBurnButton.isDisposed()) {
			startBurnButton.setEnabled(true);
		}
	}

	@Override
	protected void enableUI() {
		enableButtons();
	}

	protected void fillButtons(final Composite buttonComp, List<Button> buttons) {
		startBurnButton = createButton(buttonComp, Messages.DdrComposite_StartBurn);
		startBurnButton.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				String file = fileText.getText();
				// An empty, missing or non-directory path fails isDirectory(). The user then sees
				// a warning, and the button stays enabled.
				if (new File(file).isDirectory()) {
					startBurnButton.setEnabled(false);
					burn();
				} else {
					MessageDialog.openWarning(buttonComp.getShell(),Messages.FASTBOOT_MessageDialog_Title, Messages.DdrComposite_PleaseFile);
				}
			}
		});
		buttons.add(startBurnButton);
	}
}
