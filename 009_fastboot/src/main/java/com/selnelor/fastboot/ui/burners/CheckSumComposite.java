/*
 * Shows a checksum panel for a local file: an algorithm choice (CRC-16 or cumulative sum), a file
 * path with a browse button, a read-only result field and a start button. It extends
 * PartitionComposite and reuses that class's tableFileText field, handleEnterOnTableFileText,
 * promptToSave and LABEL_BROWSE. On click, the combo text is mapped to an AlgorithmType and the
 * file must exist and have a length that is a multiple of four. The file, the result Text and the
 * algorithm then go to ICheckSumBurner.checkSum, which receives the result widget directly.
 */
package com.selnelor.fastboot.ui.burners;

import com.selnelor.fastboot.Messages;
import com.selnelor.fastboot.model.AlgorithmType;
import com.selnelor.fastboot.model.ToolType;
import com.selnelor.fastboot.model.define.IBurner;
import com.selnelor.fastboot.model.define.IFastbootProgressMonitor;
import com.selnelor.fastboot.model.devices.ICheckSumBurner;
import com.selnelor.fastboot.utilitily.HiToolUtils;

import java.io.File;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

public class CheckSumComposite  extends PartitionComposite
{
	private Button browseButton;
	private Button CheckSumButton;
	
	private Combo algorithmTypeCombo;
	private Text checkSumResultText;
	/**
	 * The order of these items matters, because CheckSum maps only the text of item 0 to CRC_16
	 * and any other selection to cumulative sum.
	 */
	private static String[] algorithmTypeItems = new String[] { "CRC-16",
			"Cumulative Sum" };
	
	public CheckSumComposite(Composite parent, int style, IBurner emmcBurn)
	{
		super(parent, style, emmcBurn);
	}
	
	@Override
	protected void createContents(Composite parent)
	{
		// FillLayout places the four sections in equal cells in creation order and ignores the
		// GridData that the section builders set on them.
		parent.setLayout(new FillLayout());
		
		// The call order fixes the on-screen order: algorithm, file, result, then the button.
		creareAlgorithmTypeComposite(parent);
		createCheckSumFileComposite(parent);
		createResultComposite(parent);
		createCheckSumComposite(parent);
		
	}

	private void createResultComposite(Composite parent)
	{
		Composite resultComposite = new Composite(parent, SWT.NONE);
		resultComposite.setLayout(new GridLayout(2, true));
		GridData gridData = new GridData(GridData.FILL_BOTH);
		
		resultComposite.setLayoutData(gridData);
		// The span is set on the same GridData object already attached above, so setting it after
		// setLayoutData still reaches the composite.
		gridData.horizontalSpan = 5;
		Label label = new Label(resultComposite, SWT.NONE);
		label.setText(Messages.CheckSumComposite_CheckSumResult);
		gridData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
		gridData.horizontalIndent = 20;

		label.setLayoutData(gridData);
		checkSumResultText = new Text(resultComposite, SWT.BORDER|SWT.READ_ONLY);
		GridData tableFileTextGD = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
		tableFileTextGD.horizontalSpan = 1;
		tableFileTextGD.horizontalIndent = 20;
		tableFileTextGD.widthHint = 80;
		checkSumResultText.setLayoutData(tableFileTextGD);
		checkSumResultText.addListener(SWT.DefaultSelection, new Listener()
		{
			@Override
			public void handleEvent(Event event)
			{
				handleEnterOnTableFileText();
			}

		});
	}

	private void createCheckSumFileComposite(Composite parent)
	{
		Composite checkSumFileComposite = new Composite(parent, SWT.NONE);
		checkSumFileComposite.setLayout(new GridLayout(4, false));
		GridData gridData = new GridData(GridData.FILL_BOTH);
		
		checkSumFileComposite.setLayoutData(gridData);
		gridData.horizontalSpan = 3;
		Label CheckSumFileLabel = new Label(checkSumFileComposite, SWT.NONE);
		CheckSumFileLabel.setText(Messages.CheckSumComposite_CheckSumFile);
		gridData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
		gridData.horizontalIndent = 20;

		CheckSumFileLabel.setLayoutData(gridData);
		tableFileText = new Text(checkSumFileComposite, SWT.BORDER);
		GridData tableFileTextGD = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		tableFileTextGD.horizontalSpan = 2;
		tableFileTextGD.horizontalIndent = 20;
		tableFileText.setLayoutData(tableFileTextGD);
		tableFileText.addListener(SWT.DefaultSelection, new Listener()
		{
			@Override
			public void handleEvent(Event event)
			{
				handleEnterOnTableFileText();
			}

		});
		browseButton = new Button(checkSumFileComposite, SWT.NONE);
		gridData = new GridData();
		HiToolUtils.setWidthForOS(gridData, 60, 70);
		browseButton.setLayoutData(gridData);
		browseButton.setText(LABEL_BROWSE);
		browseButton.addListener(SWT.Selection, new Listener()
		{
			@Override
			public void handleEvent(Event event)
			{
				// The dialog opens on the current path when one is typed in. Cancelling returns
				// null and leaves the field unchanged, while promptToSave(false) runs either way.
				FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
				dialog.setFilterExtensions(new String[] { "*.bin", "*.*" });
				String text = tableFileText.getText();
				if (!text.equals(""))
				{
					dialog.setFileName(text);
				}

				String filePath = dialog.open();
				if (filePath != null)
				{
					tableFileText.setText(filePath);
				}
				promptToSave(false);
			}

		});

	}
	
	private void createCheckSumComposite(Composite parent)
	{
		Composite CheckSumComposite = new Composite(parent, SWT.NONE);
		CheckSumComposite.setLayout(new GridLayout(1, false));
		GridData gridData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		gridData.horizontalSpan = 6;
		CheckSumComposite.setLayoutData(gridData);
		CheckSumButton = new Button(CheckSumComposite, SWT.NONE);
		GridData buttonLayoutData = new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.GRAB_HORIZONTAL);
		buttonLayoutData.widthHint = 120;
		CheckSumButton.setLayoutData(buttonLayoutData);
		CheckSumButton.setText(Messages.FastbootView_TabCheckSum);
		CheckSumButton.addListener(SWT.Selection, new Listener()
		{
			@Override
			public void handleEvent(Event event)
			{
				CheckSum();
			}

		});

	}
	private void creareAlgorithmTypeComposite(Composite parent)
	{
		Composite typeComposite = new Composite(parent, SWT.NONE);
		typeComposite.setLayout(new GridLayout(2, true));

		GridData gridData = new GridData(SWT.FILL, SWT.BEGINNING, false,
				false);
		gridData.horizontalSpan = 5;
		typeComposite.setLayoutData(gridData);

		Label algorithmTypeLabel = new Label(typeComposite, SWT.NONE);
		GridData layoutData = new GridData(SWT.BEGINNING, SWT.BEGINNING,
				false, false);
		layoutData.horizontalIndent = 20;
		algorithmTypeLabel.setLayoutData(layoutData);
		algorithmTypeLabel.setText(Messages.CheckSumComposite_AlgorithmType);

		algorithmTypeCombo = new Combo(typeComposite, SWT.READ_ONLY);
		algorithmTypeCombo.setItems(algorithmTypeItems);
		algorithmTypeCombo.setLayoutData(layoutData);
		// Selecting item 0 makes CRC-16 the default, so getText() is never empty when CheckSum
		// reads it.
		algorithmTypeCombo.select(0);
	}
	
	/**
	 * A missing file does nothing: no message appears and the previous result stays. Length is
	 * checked in whole 4-byte words, so a 10-byte file gives 10 % 4 = 2, shows an error and clears
	 * the result, while a 12-byte or empty file goes through. Unlike the other panels, the monitor
	 * is passed to checkSum without begin being called here.
	 */
	private void CheckSum()
	{
		// getBurner() must implement ICheckSumBurner, otherwise this cast throws
		// ClassCastException.
		ICheckSumBurner burner=(ICheckSumBurner)getBurner();
		IFastbootProgressMonitor monitor = getProgressMonitor(ToolType.Composite);
		
		AlgorithmType algorithmType=AlgorithmType.CUMULATIVE_SUM;
		if(algorithmTypeCombo.getText().equals(algorithmTypeItems[0]))
		{
			algorithmType=AlgorithmType.CRC_16;
		}
		String path=tableFileText.getText();
		File file=new File(path);
		if(file.exists())
		{
			long length=file.length();
			// the file length must be a multiple of four bytes
			if(length % 4 > 0)
			{
				MessageDialog.openError(Display.getDefault().getActiveShell(), Messages.CheckSumComposite_CheckSumResult, Messages.CheckSumComposite_CheckSumFile_Length_ERROR);
				checkSumResultText.setText("");
				return;
			}
			burner.checkSum(monitor, file, checkSumResultText, algorithmType);
		}
	}

}
