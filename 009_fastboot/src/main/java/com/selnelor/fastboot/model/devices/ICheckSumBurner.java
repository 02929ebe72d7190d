package com.selnelor.fastboot.model.devices;

import com.selnelor.fastboot.model.AlgorithmType;
import com.selnelor.fastboot.model.define.IBurner;
import com.selnelor.fastboot.model.define.IFastbootProgressMonitor;

import java.io.File;

import org.eclipse.swt.widgets.Text;

/**
 * this class is used for the checking sum of the file.<br>
 * 
 */
public interface ICheckSumBurner extends IBurner{
	/**
	 * Checks the image file with the given algorithm, reports progress to the monitor and writes
	 * results into the text widget.
	 */
	public void checkSum(IFastbootProgressMonitor monitor, File image, Text message, AlgorithmType algorithm);
}
