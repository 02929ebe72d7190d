package com.selnelor.fastboot.model.devices;

import com.selnelor.fastboot.model.FileInfo;
import com.selnelor.fastboot.model.FlashType;

import java.io.File;
import java.io.IOException;

/**
 * The base interface for all frame setting.<br>
 * 1. define receive and send frames for commands<br>
 * 2. define files are needed when start fastboot<br>
 * 
 */
public interface IFrameSetting {
	/**
	 * These arrays hold the frames sent for each start-up step.
	 */
	public int[] getPrepareStep0();
	public int[] getDdrStep0();
	public int[] getPrepareStep1();
	public int getThirdFileAddress();
	
	public FileInfo[] prepareFile();
	/**
	 * Builds the file list that is sent at start-up from the programmer file and the flash type.
	 */
	public FileInfo[] prepareFile(File programmerFile, FlashType flashType) throws IOException;
	public FileInfo[] prepareProgrammerFile(File LoadToolFile) throws IOException;
	
	/**
	 * Time allowed for sending the start frame.
	 */
	public long getSendStartFrameTimeout();
}
