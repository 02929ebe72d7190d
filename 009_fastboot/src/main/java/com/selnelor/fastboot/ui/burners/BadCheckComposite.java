/*
 * Shows a NAND bad-block panel: a bad-block map, a read-only report and two buttons that start
 * either a bad-block check or a NAND scrub on the burner, which is cast to IChecker. A click
 * disables that button and the shared UI, then starts the checker with a progress monitor. The
 * matching finished event re-enables both buttons. For CHECK events the device reply is filtered
 * for display and parsed for chip size, block size and the hex addresses after "bad blocks:".
 * Those values fill the shared BadBlockModel, then the map is redrawn and a table of block indexes
 * is appended to the report.
 */
package com.selnelor.fastboot.ui.burners;

import com.selnelor.fastboot.Messages;
import com.selnelor.fastboot.consoles.FastbootConsoleFactory;
import com.selnelor.fastboot.model.badcheck.BadBlockComposite;
import com.selnelor.fastboot.model.badcheck.BadBlockModel;
import com.selnelor.fastboot.model.define.IBurner;
import com.selnelor.fastboot.model.define.IChecker;
import com.selnelor.fastboot.model.define.IFastbootProgressMonitor;
import com.selnelor.fastboot.model.devices.burners.BadCheckBurner;
import com.selnelor.fastboot.model.event.EventType;
import com.selnelor.fastboot.model.event.FastbootEvent;
import com.selnelor.fastboot.serial.workers.WorkerUtility;
import com.selnelor.fastboot.ui.BurnComposite;
import com.selnelor.fastboot.utilitily.HiToolUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

public class BadCheckComposite extends BurnComposite
{
	private Text informationText;
	private Button checkButton;
	private Button nandScrubButton;
	private BadBlockComposite badBlockComposite;
	BadBlockModel badBlockModel;
	/**
	 * Static, so it is shared by every instance and overwritten by each updateDataModel call; it
	 * stays at -1 after a failed chip-size parse.
	 */
	private static long chipSize;
	
	/**
	 * These two strings only identify which button started an action; checkBadBlock, disableUI and
	 * enableUI compare against them with equals.
	 */
	private String nandScrub = "nandscrub";
	private String checkBad = "checkbad";
	
	public BadCheckComposite(Composite parent, int style, IBurner burner)
	{
		super(parent, style, burner);
	}
	
	@Override
	protected void createContents(Composite parent)
	{
		Composite control = new Composite(parent, SWT.NONE);
		control.setLayout(new GridLayout(1, false));
		control.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		badBlockComposite = new BadBlockComposite(control, SWT.BORDER);
		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.heightHint = 30;
		badBlockComposite.setLayoutData(layoutData);
		// The composite owns this model; updateDataModel writes the parsed results into it and the
		// map is then redrawn from it.
		badBlockModel = badBlockComposite.getBadBlock();
		
		informationText = new Text(control, SWT.BORDER | SWT.V_SCROLL | SWT.READ_ONLY | SWT.MULTI);
		informationText.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));
		informationText.setText(Messages.BadCheckComposite_BadInfo + ":\r\n");

		
		{
			Composite checkComposite = new Composite(control, SWT.NONE);
			checkComposite.setLayout(new GridLayout(2, false));
			checkComposite.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

			checkButton = new Button(checkComposite, SWT.PUSH);
			GridData buttonGridData = new GridData(SWT.CENTER, SWT.BEGINNING, true, false, 1, 1);
			buttonGridData.widthHint = 100;
			buttonGridData.heightHint = 30;
			checkButton.setLayoutData(buttonGridData);
			checkButton.setText(Messages.BadCheckComposite_CheckButton_Text);
			checkButton.addListener(SWT.Selection, new Listener(){
				@Override
				public void handleEvent(Event event)
				{
					disableUI(checkBad);
					checkBadBlock(checkBad);
				}				
			});
			
			nandScrubButton = new Button(checkComposite, SWT.PUSH);
			GridData nandScrubGridData = new GridData(SWT.CENTER, SWT.BEGINNING, true, false, 1, 1);
			nandScrubGridData.widthHint = 100;
			nandScrubGridData.heightHint = 30;
			nandScrubButton.setLayoutData(nandScrubGridData);
			nandScrubButton.setText(Messages.BadCheckComposite_EraseButton_Text);
			nandScrubButton.addListener(SWT.Selection, new Listener(){
				@Override
				public void handleEvent(Event event)
				{
					disableUI(nandScrub);
					checkBadBlock(nandScrub);
				}				
			});			
		}
		
	}

	@Override
	protected Layout createLayout()
	{
		return new GridLayout(2, false);
	}


	
	/**
	 * The monitor is begun before the precondition check, so when checkStatus rejects the
	 * checker's status the monitor is finished right away to close the run it opened. A buttonName
	 * matching neither key starts nothing. getBurner() must be an IChecker, otherwise the cast
	 * throws ClassCastException.
	 */
	protected void checkBadBlock(String buttonName)
	{
		IFastbootProgressMonitor monitor = getProgressMonitor(HiToolUtils.getToolType());
		monitor.begin();
		IChecker checker = (IChecker) getBurner();
		
		if(checkStatus(checker.checkBeforeCheck()))
		{
			// Tagging the event with this checker lets started and finished compare
			// event.getBurner() with getBurner() to tell this panel's runs from others.
			monitor.getEvent().setBurner(checker);

			if(buttonName.equals(this.checkBad))
			{
				checker.check(monitor);
			}
			else if(buttonName.equals(this.nandScrub))
			{
				checker.eraseBad(monitor);
			}
		}
		else
		{
			monitor.finish();
		}
	}
	
	/**
	 * Disables only the button named by the key; the other button keeps its state here.
	 */
	protected void disableUI(String buttonName)
	{
		super.disableUI();
		if(buttonName.equals(this.checkBad))
		{
			if (checkButton != null && (!checkButton.isDisposed()))
				checkButton.setEnabled(false);
		}
		else if(buttonName.equals(this.nandScrub))
		{
			if (nandScrubButton != null && (!nandScrubButton.isDisposed()))
				nandScrubButton.setEnabled(false);
		}
	}

	protected void enableUI(String buttonName)
	{
		super.enableUI();
			
		if(buttonName.equals(this.checkBad))
		{
			if (checkButton != null && (!checkButton.isDisposed()))
				checkButton.setEnabled(true);
		}
		else if (buttonName.equals(this.nandScrub))
		{
			if (nandScrubButton != null && (! nandScrubButton.isDisposed()))
				nandScrubButton.setEnabled(true);
		}
	}
	
	/**
	 * Only events from a BadCheckBurner are handled; for this panel's own burner only the check
	 * button is disabled, whichever action was started.
	 */
	@Override
	public void started(FastbootEvent event) {
		//disable actions when starting any action
		if(event.getBurner() instanceof BadCheckBurner)
		{
			super.started(event);
			if(event.getBurner() == getBurner())
			{
				checkButton.setEnabled(false);
			}
		}
	}



	/**
	 * Builds the display text by keeping the lines before "bad blocks:", minus blank lines and
	 * lines containing "in:" or "out:" in any case, then appending the bad-block section up to
	 * "[EOT]". For example, "OUT: x\nsize 64M\nbad blocks:\r\n40000\r\n[EOT]" gives "size 64M\nbad
	 * blocks:\r\n40000\r\n".
	 */
	private String getNandContent(String recieved) {
		StringBuilder sb = new StringBuilder();
		if (recieved == null || recieved.trim().length() == 0)
			return Messages.BadCheckComposite_Nothing_to_display;

		int index1 = recieved.indexOf("bad blocks:");
		if (index1 == -1)
			return Messages.BadCheckComposite_No_Bad_Blocks_Found;

		String preStr = recieved.substring(0, index1);
		String[] preLines = preStr.split("\n");

		for (String line : preLines) {
			if (line.trim().length() == 0)
				continue;
			if (line.toLowerCase().contains("in:")
					|| line.toLowerCase().contains("out:"))
				continue;
			else
				sb.append(line).append("\n");
		}
		// When "[EOT]" is absent, the section runs to the end of the reply.
		int index2 = recieved.indexOf("[EOT]");
		index2 = index2 == -1 ? recieved.length() : index2;
		sb.append(recieved.substring(index1, index2));
		return sb.toString();
	}

	/**
	 * parse received string and add information to data model
	 */				
	@Override
	public void finished(FastbootEvent event)
	{
		// Both enableUI calls run for any BadCheckBurner event, so a run on another panel's burner
		// also re-enables these buttons.
		if(event.getBurner() instanceof BadCheckBurner)
		{
			enableUI(checkBad);
			enableUI(nandScrub);
			if(event.getBurner() == getBurner())
			{
				checkButton.setEnabled(true);
				nandScrubButton.setEnabled(true);
			}
			// Events of other types only re-enable the buttons; only a non-blank CHECK reply
			// updates the report and the model.
			if(event.getType() == EventType.CHECK)
			{
				String message = event.getMessage();
				
				if(message != null && message.trim().length() != 0)
				{
					updateDataModel(message);
				}
				
			}
			
		}
		
	}

	/**
	 * The report text is replaced first. If the chip size or the block size cannot be parsed, a
	 * warning goes to the default console and the method returns. In that case the model keeps its
	 * previous values and the map is not redrawn.
	 */
	private void updateDataModel(String message)
	{
		if(informationText.isDisposed())
			return;
		informationText.setText(getNandContent(message));
		chipSize = WorkerUtility.ReceiveHelper.getNandChipSize(message);
		if(chipSize == -1)
		{
			try
			{
				FastbootConsoleFactory.getDefaultConsole().getWarningStream().write("Failed to get Chip size\n");
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			return;
		}
		
		long blockSize = WorkerUtility.ReceiveHelper.getNandBlockSize(message);
		if(blockSize == -1)
		{
			try
			{
				FastbootConsoleFactory.getDefaultConsole().getWarningStream().write("Failed to get Block size\n");
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			return;
			
		}
		
		long[] badblocks = getBadBlocks(message);

		badBlockModel.setBadAddress(badblocks);
		badBlockModel.setChip(chipSize);
		badBlockModel.setBlock((int)blockSize);
		
		// The redraw is queued on the display thread after the model is filled; the dispose check
		// covers the widget closing before the runnable runs.
		Display.getDefault().asyncExec(new Runnable(){
			@Override
			public void run()
			{
				if(badBlockComposite.isDisposed())
					return;
				badBlockComposite.redraw();
			}
		});
		
		String transfered = getTransfered(badblocks, blockSize);
		informationText.append(transfered);
	}

	/**
	 * Returns the static value last parsed by any instance: 0 before any parse and -1 after a
	 * failed one.
	 */
	public long getChipSize() {
		return chipSize;
	}

	
	/**
	 * Each address is printed from its low 32 bits as hex, zero-padded to eight digits, with a
	 * 1-based block index. For example, address 0x40000 with block size 0x20000 gives
	 * "00040000:\tindex=3", because 262144 / 131072 + 1 = 3.
	 */
	private static String getTransfered(long[] badblocks, long blockSize)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("\r\nTransfered:\r\n");
		for (long l : badblocks) {
			String hexString = Integer.toHexString((int) l);
			// pad the address to eight hex digits
			for (int i = 0; i < 8 - hexString.length(); i++) {
				sb.append("0");
			}
			sb.append(hexString + ":\tindex=" + (l / (int) blockSize + 1) + "\r\n");
		}
		return sb.toString();
	}

	
		
	/**
	 * Parses the text between "bad blocks:" and "[EOT]", or the end of the reply, splitting it
	 * only on "\r\n". Each non-blank line is read as a hex long, and lines that fail to parse are
	 * printed and skipped. "bad blocks:\r\n1a0000\r\nzz\r\n[EOT]" yields {0x1a0000}. A reply
	 * without the marker yields an empty array.
	 */
	private long[] getBadBlocks(String message)
	{
		int index1 = message.indexOf("bad blocks:");
		if(index1 == -1)
		{
			return new long[] {};
		}
		int index2 = message.indexOf("[EOT]");
		index2 = index2 == -1 ? message.length() : index2;
		
		String content = message.substring(index1+"bad blocks:".length(), index2);
		List<Long> veclongs = new ArrayList<Long>();
		String[] lines = content.split("\r\n");
		for (String line : lines) 
		{
			if (line.trim().length() == 0)
				continue;
			try 
			{
				long longvalue = Long.parseLong(line.trim(), 16);
				veclongs.add(longvalue);
				
			} 
			catch (NumberFormatException e) 
			{
				e.printStackTrace();
			}
		}
		long[] relong = new long[veclongs.size()];
		for (int i = 0; i < relong.length; i++) 
		{
			relong[i] = veclongs.get(i);
		}
		
		
		return relong;
	}
	
}
