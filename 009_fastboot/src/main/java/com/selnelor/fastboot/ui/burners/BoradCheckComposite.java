/*
 * Shows a board-check panel with one button and a read-only result text; the burner is cast to
 * ICheckerBoard. A click disables the UI, then checkBoard begins a progress monitor and either
 * starts the check or finishes the monitor when the precondition status is rejected. A started
 * event from a BoardCheckBurner hides the TFTP label in an open LightView, disables the button and
 * resets the text. The matching finished event re-enables the UI and, for CHECK events, shows the
 * trimmed reply in red.
 */
package com.selnelor.fastboot.ui.burners;

import com.selnelor.fastboot.Activator;
import com.selnelor.fastboot.Messages;
import com.selnelor.fastboot.model.define.IBurner;
import com.selnelor.fastboot.model.define.ICheckerBoard;
import com.selnelor.fastboot.model.define.IFastbootProgressMonitor;
import com.selnelor.fastboot.model.devices.burners.BoardCheckBurner;
import com.selnelor.fastboot.model.event.EventType;
import com.selnelor.fastboot.model.event.FastbootEvent;
import com.selnelor.fastboot.ui.BurnComposite;
import com.selnelor.fastboot.utilitily.HiToolUtils;
import com.selnelor.fastboot.views.LightView;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;

public class BoradCheckComposite extends BurnComposite
{
	private Composite control;
	private Button btnCheckBorad;
	private Text textInfo;
	
	/**
	 * Foreground colour applied to the result text in updateTextInfo.
	 */
	static RGB RGB_RECEIVED = new RGB(255, 0, 0);	
	static RGB WHITE_RECEIVED = new RGB(255,255,255);
	
	public BoradCheckComposite(Composite parent, int style, IBurner burner)
	{
		super(parent, style, burner);
	}

	@Override
	protected void createContents(Composite parent)
	{
		control = new Composite(parent, SWT.NONE);
		control.setLayout(new GridLayout(1, false));
		control.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		btnCheckBorad = new Button(control, SWT.PUSH);
		btnCheckBorad.setImage(Activator.getImage("icons/fix.png"));
		btnCheckBorad.setText(Messages.BoardCheckComposite_CheckBorad_Button);
		btnCheckBorad.addListener(SWT.Selection, new Listener()
		{

			@Override
			public void handleEvent(Event event)
			{
				disableUI();
				checkBoard();
			}
		});
		GridData btnCheckGD = new GridData(2, SWT.BEGINNING, true, false);
		btnCheckGD.widthHint = 250;
		btnCheckBorad.setLayoutData(btnCheckGD);

		textInfo = new Text(control, SWT.BORDER | SWT.V_SCROLL | SWT.READ_ONLY | SWT.MULTI);
		textInfo.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));
		textInfo.setText(Messages.BoardCheckComposite_CheckBorad_StartInfo+":\r\n");
	}

	private void checkBoard()
	{
		// The monitor is begun before the precondition check, so the rejected branch must finish
		// it to close the run.
		IFastbootProgressMonitor monitor = getProgressMonitor(HiToolUtils.getToolType());
		monitor.begin();
		
		ICheckerBoard checker = (ICheckerBoard)getBurner();
		if(this.checkStatus(checker.checkBeforeCheck()))
		{
			// Tagging the event with this checker lets started and finished recognise this panel's
			// own run through getBurner().
			monitor.getEvent().setBurner(checker);
			checker.check(monitor);
		}
		else
		{
			monitor.finish();
		}
	}
	
	/**
	 * Replaces the whole text with the trimmed reply, colours it red and scrolls to the bottom,
	 * since SWT clamps an oversized top index to the last line.
	 */
	private void updateTextInfo(String message)
	{
		if(textInfo.isDisposed())
			return;
		textInfo.setText(message.trim());
		textInfo.setForeground(new Color(null, BoradCheckComposite.RGB_RECEIVED));
		textInfo.setTopIndex(Integer.MAX_VALUE);
	}

	@Override
	protected Layout createLayout()
	{
		return new GridLayout(1, false);
	}
	
	@Override
	protected void disableUI()
	{
		super.disableUI();
		if (btnCheckBorad != null && (!btnCheckBorad.isDisposed()))
			btnCheckBorad.setEnabled(false);
		
	}

	@Override
	protected void enableUI()
	{
		super.enableUI();
		if (btnCheckBorad != null && (!btnCheckBorad.isDisposed()))
			btnCheckBorad.setEnabled(true);
		
	}
	@Override
	public void started(FastbootEvent event) 
	{
		if(event.getBurner() instanceof BoardCheckBurner)
		{
			// hide the TFTP label of the LightView while the board check runs
			if(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView(LightView.ID)!=null)
			{
				IViewPart view = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView(LightView.ID);
				if(view!=null)
				{
					LightView lightView =(LightView)view ;
					lightView.getTftplbl().setVisible(false);	
				}
			}
			//disable actions when starting any action
			super.started(event);
			// Only this panel's own run disables its button; runs on other BoardCheckBurners still
			// disable the shared UI through super.started.
			if(event.getBurner() == getBurner())
				btnCheckBorad.setEnabled(false);
			// Each new check clears the previous result back to the start heading.
			if(!textInfo.isDisposed())
				textInfo.setText(Messages.BoardCheckComposite_CheckBorad_StartInfo+":\r\n");
		}
	}
				
	@Override
	public void finished(FastbootEvent event)
	{
		if(event.getBurner() instanceof BoardCheckBurner)
		{
			// Re-enables the UI for any BoardCheckBurner event, not only this panel's own run.
			enableUI();
			if(event.getBurner() == getBurner())
			{
				btnCheckBorad.setEnabled(true);
			}
			// Only a non-blank CHECK reply replaces the text; other event types leave the previous
			// result in place.
			if(event.getType() == EventType.CHECK)
			{
				String message = event.getMessage();
				if(message != null && message.trim().length() != 0)
					updateTextInfo(message);
			}
			
		}
		
	}
	

}
