package com.selnelor.fastboot.ui.burners;

import com.selnelor.fastboot.Messages;
import com.selnelor.fastboot.model.ToolType;
import com.selnelor.fastboot.model.define.IBurner;
import com.selnelor.fastboot.model.define.IFastbootProgressMonitor;
import com.selnelor.fastboot.model.devices.IMergeBurner;
import com.selnelor.fastboot.model.event.EventType;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * The partition table of the merge tab, with one button that merges the checked partition images
 * into one flash image file.
 */
public class MergeComposite extends PartitionComposite {

	public MergeComposite(Composite parent, int style, IBurner burner) {
		super(parent, style, burner);
	}

	@Override
	protected void createButtons(Composite parent) {
		Composite buttonComp = new Composite(parent, SWT.NONE);
		buttonComp.setLayout(new GridLayout(1, true));
		buttonComp.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 6, 1));
		burnButton = new Button(buttonComp, SWT.NONE);
		burnButton.setText(Messages.MergeComposite_MergeImage_Button);
		GridData layoutData = new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_CENTER);
		layoutData.widthHint = 120;
		burnButton.setLayoutData(layoutData);
		burnButton.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				burnButton.setEnabled(false);
				mergeImage();
			}
		});
	}

	/**
	 * Checks the table as a burn would, then lets the burner ask for the output file and merge.
	 */
	private void mergeImage() {
		if (!checkStatus(getBurner().checkBeforeBurn())) {
			enableButtons();
			return;
		}
		disableUI();
		IFastbootProgressMonitor monitor = getProgressMonitor(ToolType.Composite);
		monitor.getEvent().init(EventType.CREATE_IMAGE);
		monitor.getEvent().setBurner(getBurner());
		((IMergeBurner) getBurner()).mergeImage(monitor);
	}
}
