/*
 * Checks a board's boot over serial. It waits for an SDK version banner, then scans the captured
 * console text for bootrom, fastboot, flash and DDR markers and records a state per indicator in
 * lightCurrentStateMap. check drives the sequence: waitPowerOn polls getCurReceived, then
 * checkBootromInfo and checkFastbootAndDdrInfo read the text gathered in the static content
 * buffer. checkFastbootAndDdrInfo calls getBootFrom, checkRegVersion and checkDdrTrainingInfo in
 * that order, and later writes to a map key replace earlier ones.
 */
package com.selnelor.fastboot.serial.workers;

import com.selnelor.fastboot.Messages;
import com.selnelor.fastboot.model.ToolType;
import com.selnelor.fastboot.model.define.ICheckerBoard;
import com.selnelor.fastboot.model.devices.unknown.UnknownDevice;
import com.selnelor.fastboot.model.receive.ReceiveTimeOutException;
import com.selnelor.fastboot.utilitily.HiToolUtils;

import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;

public class BoardBurnerWorker extends AddressBurnerWorker
{
	/**
	 * Static, so one buffer is shared by every instance; check passes it to deleteContent first,
	 * appends the power-on capture and serialReceived to it, and uses its text as the event
	 * message.
	 */
	private static StringBuilder content = new StringBuilder();

	public BoardBurnerWorker(ICheckerBoard checker, ToolType toolType)
	{
		super(checker, toolType);

	}

	/**
	 * Re-reads getCurReceived on every pass until checkSdkVersion finds the banner. Timeout and
	 * cancel are tested before each read, so the body runs at least once. A timeout after
	 * TIMEOUT_SEND_FRAME_BOARD milliseconds reports through returnError, while cancellation
	 * returns false with no error.
	 */
	private boolean waitPowerOn(IProgressMonitor uimonitor) {
		if (HiToolUtils.isDebugOn()) {
			println("InitBoard Start");
		}
		long startTime = System.currentTimeMillis();
		do {
			if ((System.currentTimeMillis() - startTime) >= TIMEOUT_SEND_FRAME_BOARD) {
				returnError(Messages.BoardCheckComposite_CheckBorad_WaitInit_ERROR);
				return false;
			}
			if (uimonitor.isCanceled()) {
				return false;
			}
		} while (!checkSdkVersion(getCurReceived()));

		return true;
	}
	
	
	/**
	 * The event is marked unsuccessful first and successful only at the end, so an exception from
	 * any step leaves it false; uimonitor.done runs in finally either way. Progress adds 20, 20,
	 * 20 and 30 of the 100 units begun. A failed power-on wait does not stop the later checks, and
	 * a normal return is always true.
	 */
	public boolean check(IProgressMonitor uimonitor)
			throws ReceiveTimeOutException, IOException {
		try {
			monitor.getEvent().setSuccess(false);
			setProgressMonitor(uimonitor);
			uimonitor.beginTask("Check Bad Blocks", 100);
			deleteContent(content);
			uimonitor.setTaskName("Init Board");
			// Light states are reset here only when the light debug switch is on.
			if(UnknownDevice.isOpenLightDebug()){
				initLightState();
			}
			boolean initBoard = waitPowerOn(uimonitor);
			// A failed wait marks SERIAL and CPU abnormal; success sets only SERIAL and leaves CPU
			// as it was.
			if(!initBoard){
				lightCurrentStateMap.put(Light_E.SERIAL.name(), Light_State_E.abnormal.ordinal());
				lightCurrentStateMap.put(Light_E.CPU.name(), Light_State_E.abnormal.ordinal());
			}else{
				lightCurrentStateMap.put(Light_E.SERIAL.name(), Light_State_E.normal.ordinal());
			}
			updateLightState();
			uimonitor.internalWorked(20);
			uimonitor.setTaskName("Waiting for fastboot boot.");
			content.append(getCurReceived());
			// The ack/nack choice below rests on the power-on result, which is also false after a
			// timeout or cancel, not only when the banner is missing.
			boolean hasSdkVersion = initBoard;

			 	uimonitor.setTaskName("Check Bootrom Startup.");
				uimonitor.internalWorked(20);
				checkBootromInfo(content.toString(), hasSdkVersion);
			
				uimonitor.setTaskName("Check Fastboot and DDR Startup.");
				uimonitor.internalWorked(20);
				checkFastbootAndDdrInfo(content.toString());

				uimonitor.internalWorked(30);
			
			
			onAdataAvailable(serialReceived);
			// serialReceived is appended after the parsing above has run, so it reaches the event
			// message but not the bootrom, fastboot or DDR checks.
			content.append(serialReceived);
			monitor.getEvent().setSuccess(true);
			monitor.getEvent().setMessage(content.toString());

		} finally {
			uimonitor.done();
		}

		return true;
	}

	/**
	 * Both readers get the same text; only the banner result picks between them.
	 */
	private void checkBootromInfo(String recieved, boolean hasSdkVersion) {
		if (hasSdkVersion) {
			readBootromInfoAck(recieved);
		}else{
			readBootromInfoNACK(recieved);
		}
		
	}

	/**
	 * check whether the received output contains the SDK version banner
	 * 
	 * @param recieved
	 *            serial output received from the board
	 * @return true if the SDK version banner was found
	 */
	private boolean checkSdkVersion(String recieved) {
		// Null, empty and whitespace-only text count as no banner; otherwise the marker may sit
		// anywhere in the text.
		if (recieved == null || recieved.trim().length() == 0) {
			return false;
		}
		int indexOf = recieved.indexOf("SDK Version:");
		if (indexOf == -1) {
			return false;
		}
		
		return true;
	}


	/**
	 * Empty text returns at once without calling updateLightState. Each marker check is a plain
	 * substring test on the whole capture.
	 */
	private void checkFastbootAndDdrInfo(String recieved) {
		if (recieved.length() <= 0) { 
			return;
		}
		if(recieved.toString().contains("System startup")){
			lightCurrentStateMap.put(Light_E.BOOTROM.name(), Light_State_E.normal.ordinal());
			lightCurrentStateMap.put(Light_E.FASTBOOT_START.name(), Light_State_E.normal.ordinal());
		}
		else
		{
			lightCurrentStateMap.put(Light_E.FASTBOOT_START.name(), Light_State_E.abnormal.ordinal());
		}

		// This abnormal result can be replaced by a later flash branch, since those also write
		// FLASH_AND_IMAGE_MATCH.
		if(recieved.toString().contains("*** Not upport current start mode")){
			lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(), Light_State_E.abnormal.ordinal());
		}
		
		
		fastbootFromFlash = getBootFrom(recieved);
		// These two helpers read the shared content, not the argument. checkRegVersion runs first,
		// so a training error tag found after it still marks DDR_TRAINING abnormal.
		checkRegVersion(content.toString());
		checkDdrTrainingInfo(content.toString());

		// Each flash chain compares its probe result with the boot media, case-insensitively, and
		// the eMMC chain runs second, so its match write wins. Example: Boot Media eMMC with a
		// NAND controller found sets the match abnormal, but if "MMC/SD Card:" also appears it is
		// set back to normal.
		if (recieved.toString().contains("No NAND device found!!!")) {
			lightCurrentStateMap.put(Light_E.FLASH_NAND.name(), Light_State_E.warn.ordinal());
			if(null!=fastbootFromFlash &&fastbootFromFlash.equalsIgnoreCase("nand")){
				lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(), Light_State_E.abnormal.ordinal());
			}
			else{
				lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(), Light_State_E.normal.ordinal());
			}
		}
		else if (recieved.toString().contains("NAND Check Flash Memory Controller v100 ... Found") ||recieved.toString().contains("Check nand flash controller")) {
			lightCurrentStateMap.put(Light_E.FLASH_NAND.name(), Light_State_E.normal.ordinal());
			if(null!=fastbootFromFlash &&fastbootFromFlash.equalsIgnoreCase("emmc")){
				lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(), Light_State_E.abnormal.ordinal());
			}
			else{
				lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(), Light_State_E.normal.ordinal());
			}

		}else if (recieved.toString().contains("start download process.")) {
			lightCurrentStateMap.put(Light_E.FLASH_NAND.name(), Light_State_E.warn.ordinal());
		}
		
		if(recieved.toString().contains("No MMC/SD card detect when read `SDIO_CARD_DETECT` pin.")){
			lightCurrentStateMap.put(Light_E.FLASH_EMMC.name(), Light_State_E.warn.ordinal());
			if(null!=fastbootFromFlash &&fastbootFromFlash.equalsIgnoreCase("emmc")){
				lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(), Light_State_E.abnormal.ordinal());
			}
			else{
				lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(), Light_State_E.normal.ordinal());
			}
		}
		else if(recieved.toString().contains("MMC/SD Card:")){
			lightCurrentStateMap.put(Light_E.FLASH_EMMC.name(), Light_State_E.normal.ordinal());
			if(null!=fastbootFromFlash &&fastbootFromFlash.equalsIgnoreCase("nand")){
				lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(), Light_State_E.abnormal.ordinal());
			}
			else{
				lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(), Light_State_E.normal.ordinal());
			}
		}else if (recieved.toString().contains("start download process.")) {
			lightCurrentStateMap.put(Light_E.FLASH_EMMC.name(), Light_State_E.warn.ordinal());
		}
		
		updateLightState();
	
	}
	

	
	/**
	 * With "Reg Name:" present, DDR_INIT and DDR_TRAINING become normal; with it absent, both
	 * become abnormal. Empty text writes nothing but still refreshes the lights.
	 */
	private void checkRegVersion(String recieved) {
		if (recieved.length() > 0) { 
			if(recieved.toString().contains("Reg Name:")){
				lightCurrentStateMap.put(Light_E.DDR_INIT.name(), Light_State_E.normal.ordinal());
				lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.normal.ordinal());
			}
			else{
				lightCurrentStateMap.put(Light_E.DDR_INIT.name(), Light_State_E.abnormal.ordinal());
				lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.abnormal.ordinal());
			}
		}
		updateLightState();
	
	}

	/**
	 * from the device return data, get the boot media
	 * 
	 * @param recieved
	 *            bootrom image return data
	 * @return the boot media, or null if it is not present
	 */
	@Override
	protected String getBootFrom(String recieved) {
		// Takes the text after the key up to the next CRLF and trims it, e.g. "Boot Media: eMMC
		// \r\n" gives "eMMC". A missing key, or no CRLF after it, yields null, which the flash
		// checks treat as matching either flash type.
		String KEY = "Boot Media: ";
		int startIndex = recieved.indexOf(KEY);
		if (-1 == startIndex) {
			return null;
		}
		startIndex += KEY.length();
		int endIndex = recieved.indexOf("\r\n", startIndex);
		if (-1 == endIndex) {
			return null;
		}
		String strCapacity = recieved.substring(startIndex, endIndex);
		return strCapacity.trim();
	}

	/**
	 * Text that is empty, or is exactly "(OK)" ignoring case, skips every tag test but still
	 * refreshes the lights.
	 */
	private void checkDdrTrainingInfo(String recieved) {
		if (recieved.length() > 0 && !recieved.equalsIgnoreCase("(OK)")) {
			// The device setting must be an UnknownDevice or this cast throws ClassCastException.
			// Its flag picks which set of error tags is searched, and any one tag found marks
			// DDR_TRAINING abnormal.
			if(((UnknownDevice) burner.getBurnContext().getDeviceSetting()).isSupportBurnByLibBootrom()){
				if(recieved.toString().contains("WL Err")){
					lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.abnormal.ordinal());
				}
				if(recieved.toString().contains("HWG Err")){
					lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.abnormal.ordinal());
				}
				if(recieved.toString().contains("Gate Err")){
					lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.abnormal.ordinal());
				}
				if(recieved.toString().contains("DDRT Err")){
					lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.abnormal.ordinal());
				}
				if(recieved.toString().contains("HWRD Err")){
					lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.abnormal.ordinal());
				}
				if(recieved.toString().contains("MPR Err")){
					lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.abnormal.ordinal());
				}
				if(recieved.toString().contains("Dataeye Err")){
					lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.abnormal.ordinal());
				}
				if(recieved.toString().contains("DDRE")){
					lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.abnormal.ordinal());
				}
				
			}else{
				if(recieved.toString().contains("SWL")){
					lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.abnormal.ordinal());
				}
				
				if(recieved.toString().contains("SGA")){
					lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.abnormal.ordinal());
				}
				
				if(recieved.toString().contains("HGA")){
					lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.abnormal.ordinal());
				}
				
				if(recieved.toString().contains("HRD")){
					lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.abnormal.ordinal());
				}
				
				if(recieved.toString().contains("SRD")){
					lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.abnormal.ordinal());
				}
				
				
				if(recieved.toString().contains("SWD")){
					lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.abnormal.ordinal());
				}
				
				if(recieved.toString().contains("DDR training failed")){
					lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.abnormal.ordinal());
				}
				if(recieved.toString().contains("DDRE")){
					lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.abnormal.ordinal());
				}
				// Both substrings must appear, anywhere and in any order; they need not form one
				// phrase.
				if(recieved.toString().contains("DDRTR")&&recieved.toString().contains("Err")){
					lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.abnormal.ordinal());
				}
			}
			// Normal is written only when no tag above, or checkRegVersion just before, left
			// DDR_TRAINING abnormal.
			if(lightCurrentStateMap.get(Light_E.DDR_TRAINING.name())!=Light_State_E.abnormal.ordinal())
			{
			  lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.normal.ordinal());
			}
		}
		updateLightState();
		
		
	}
}
