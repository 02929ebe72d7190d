package com.obvelin.selnelor.platform.ui.internal;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

/**
 * A row of radio buttons, each given as { label, value }, in a group titled with the label (no
 * title when it is null).
 */
public class RadioButtonsArea {
	private final Button[] buttons;
	private final String[][] labelsAndValues;

	public RadioButtonsArea(Composite parent, String label, int numColumns, String[][] labelsAndValues) {
		this.labelsAndValues = labelsAndValues;
		Group group = new Group(parent, SWT.NONE);
		if (label != null) {
			group.setText(label);
		}
		group.setLayout(new GridLayout(numColumns, true));
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		buttons = new Button[labelsAndValues.length];
		for (int i = 0; i < labelsAndValues.length; i++) {
			buttons[i] = new Button(group, SWT.RADIO);
			buttons[i].setText(labelsAndValues[i][0]);
		}
	}

	public void setSelectedButton(int index) {
		for (int i = 0; i < buttons.length; i++) {
			buttons[i].setSelection(i == index);
		}
	}

	/**
	 * Returns -1 when no button is selected.
	 */
	public int getSeletedIndex() {
		for (int i = 0; i < buttons.length; i++) {
			if (buttons[i].getSelection()) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns null when no button is selected.
	 */
	public String getSelectedValue() {
		int index = getSeletedIndex();
		return index < 0 ? null : labelsAndValues[index][1];
	}
}
