package com.obvelin.selnelor.platform.ui.internal;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Builds the labelled fields and grid composites of the platform dialogs.
 */
public class ControlFactory {

	public static SashForm createSashForm(Composite parent, int style) {
		SashForm sash = new SashForm(parent, style);
		sash.setLayoutData(new GridData(GridData.FILL_BOTH));
		return sash;
	}

	public static Composite createComposite(Composite parent, int numColumns) {
		return createComposite(parent, numColumns, SWT.NONE, GridData.FILL_BOTH, 1);
	}

	/**
	 * A grid of numColumns columns laid out with the GridData style and spanning span columns.
	 */
	public static Composite createComposite(Composite parent, int numColumns, int style, int gridDataStyle, int span) {
		Composite composite = new Composite(parent, style);
		composite.setLayout(new GridLayout(numColumns, false));
		GridData gd = new GridData(gridDataStyle);
		gd.horizontalSpan = span;
		composite.setLayoutData(gd);
		return composite;
	}

	/**
	 * Like createComposite, without margins.
	 */
	public static Composite createCompositeEx(Composite parent, int numColumns, int gridDataStyle, int span) {
		Composite composite = createComposite(parent, numColumns, SWT.NONE, gridDataStyle, span);
		((GridLayout) composite.getLayout()).marginWidth = 0;
		((GridLayout) composite.getLayout()).marginHeight = 0;
		return composite;
	}

	public static Label createLabel(Composite parent, String text, int span) {
		Label label = new Label(parent, SWT.NONE);
		label.setText(text);
		GridData gd = new GridData();
		gd.horizontalSpan = span;
		label.setLayoutData(gd);
		return label;
	}

	public static DateTime createDateField(Composite parent, String label) {
		createLabel(parent, label, 1);
		DateTime date = new DateTime(parent, SWT.DATE | SWT.DROP_DOWN | SWT.BORDER);
		date.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		return date;
	}

	/**
	 * A read-only combo showing the first item.
	 */
	public static CCombo createSelectCCombo(Composite parent, String[] items, SelectionListener listener) {
		CCombo combo = new CCombo(parent, SWT.BORDER | SWT.READ_ONLY);
		combo.setItems(items);
		combo.select(0);
		combo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		if (listener != null) {
			combo.addSelectionListener(listener);
		}
		return combo;
	}

	/**
	 * A check box table of the items (none when null), sized by the hints when they are not -1.
	 */
	public static CheckboxTableViewer createCheckboxTableViewer(Composite parent, String[] items, int widthHint,
			int heightHint, int style) {
		CheckboxTableViewer viewer = CheckboxTableViewer.newCheckList(parent, style | SWT.BORDER);
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		viewer.setLabelProvider(new LabelProvider());
		viewer.setInput(items == null ? new String[0] : items);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.widthHint = widthHint;
		gd.heightHint = heightHint;
		viewer.getTable().setLayoutData(gd);
		return viewer;
	}

	/**
	 * A label, a path field and a button that fills the field from a file dialog; the listener,
	 * when given, hears the button too.
	 */
	public static Text createFileField(Composite parent, String label, String buttonText, SelectionListener listener) {
		createLabel(parent, label, 1);
		final Text text = new Text(parent, SWT.BORDER);
		text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Button button = new Button(parent, SWT.PUSH);
		button.setText(buttonText);
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				String path = new FileDialog(text.getShell(), SWT.OPEN).open();
				if (path != null) {
					text.setText(path);
				}
			}
		});
		if (listener != null) {
			button.addSelectionListener(listener);
		}
		return text;
	}

	/**
	 * A titled group of numColumns columns filling the width.
	 */
	public static Group createGroup(Composite parent, String text, int numColumns) {
		Group group = new Group(parent, SWT.NONE);
		group.setText(text);
		group.setLayout(new GridLayout(numColumns, false));
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		return group;
	}

	/**
	 * Like createFileField, with the label labelWidth pixels wide.
	 */
	public static Text createFileFieldWithWidth(Composite parent, String label, String buttonText, int labelWidth,
			SelectionListener listener) {
		Text text = createFileField(parent, label, buttonText, listener);
		((GridData) parent.getChildren()[parent.getChildren().length - 3].getLayoutData()).widthHint = labelWidth;
		return text;
	}

	/**
	 * A label labelWidth pixels wide and a text field beside it; the listener, when given, hears
	 * the field's changes.
	 */
	public static Text createLabeledTextWithWidth(Composite parent, String label, int style, int labelWidth,
			ModifyListener listener) {
		((GridData) createLabel(parent, label, 1).getLayoutData()).widthHint = labelWidth;
		Text text = new Text(parent, style);
		text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		if (listener != null) {
			text.addModifyListener(listener);
		}
		return text;
	}

	public static void setEditable(boolean editable, Text... texts) {
		for (Text text : texts) {
			text.setEditable(editable);
		}
	}
}
