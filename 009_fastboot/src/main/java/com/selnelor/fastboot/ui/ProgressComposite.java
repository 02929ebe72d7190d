/*
 * An SWT panel that shows progress as lines of text in one read-only, wrapping, vertically
 * scrollable text widget that fills the panel. It starts with a waiting placeholder; setTask
 * replaces the placeholder with the first task and appends later ones, done appends a finish line,
 * and reset brings the placeholder back. A cancel flag is only stored and returned, and listeners
 * are kept in a list with no nulls or duplicates.
 */
package com.selnelor.fastboot.ui;

import com.selnelor.fastboot.model.event.IFastbootEventListener;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class ProgressComposite extends Composite
{
	private static final String INIT_MSG = "Waiting...";
	private Text text;
	private boolean isCanceled;
	private List<IFastbootEventListener> listeners = new ArrayList<IFastbootEventListener>();

	public ProgressComposite(Composite parent, int style)
	{
		super(parent, style);
		setLayout(new FillLayout());
		createContents(this);
	}

	private void createContents(Composite parent)
	{
		text = new Text(parent, SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL);
		text.setText(INIT_MSG);
	}

	public void done()
	{
		text.append("\nFinished!");
	}

	public void reset()
	{
		text.setText(INIT_MSG);
	}

	public boolean isCanceled()
	{
		return isCanceled;
	}

	public void setCanceled(boolean value)
	{
		this.isCanceled = value;
	}

	public void setTask(String task)
	{
		if (task == null)
		{
			return;
		}
		String oldValue = text.getText();
		// A placeholder or empty text is replaced, so after reset, setTask("Erase") shows "Erase"
		// and not "Waiting...\nErase"; later tasks go on new lines.
		if (oldValue.equals("") || oldValue.equals(INIT_MSG))
		{
			text.setText(task);
		} else
		{
			text.append("\n" + task);
		}
	}

	public void addListener(IFastbootEventListener l)
	{
		if (l == null)
		{
			return;
		}
		// The contains check uses equals, so adding the same listener twice keeps one entry.
		if (!listeners.contains(l))
		{
			listeners.add(l);
		}
	}

	public void removeListener(IFastbootEventListener l)
	{
		if (l == null)
		{
			return;
		}
		if (listeners.contains(l))
		{
			listeners.remove(l);
		}
	}
}
