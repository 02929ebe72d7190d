/*
 * Runs a serial boot download through a native bootrom library over JNA and turns its callbacks
 * into console text, progress and status lights. The constructor stores the sub-monitor in a
 * static field that every instance shares and sets the JNA string encoding. A caller registers the
 * print and cancel callbacks, then calls bootDownloadByLib. For each step the library reports,
 * printInfo echoes debug text, forwards the info to received, turns a leading percentage into
 * sub-monitor work and, when light debugging is on, maps the step number to light updates. The
 * cancel callback polls the same static sub-monitor.
 */
package com.selnelor.fastboot.serial.workers;

import com.selnelor.fastboot.Messages;
import com.selnelor.fastboot.jna.LibBootromByJNA;
import com.selnelor.fastboot.model.burnBootByLib.BootromStep;
import com.selnelor.fastboot.model.define.IBurner;
import com.selnelor.fastboot.model.devices.IFrameSetting;
import com.selnelor.fastboot.model.devices.unknown.UnknownDevice;
import com.selnelor.fastboot.preferences.FastbootPreferences;
import com.selnelor.fastboot.utilitily.HiToolUtils;

import org.eclipse.core.runtime.SubProgressMonitor;

public class CallLibBootromForBurnWorker extends FastbootBurnerWorker {

	/**
	 * No light handling exists for this step value, so setLightDebug does nothing when it arrives.
	 */
	private static final int NO_CARE_CHAR = -1;

	/**
	 * Because this is static, the last constructor or setSubMonitor call decides which monitor all
	 * callbacks report progress to and check for cancellation.
	 */
	private static SubProgressMonitor subMonitor = null;
	
	public CallLibBootromForBurnWorker(final IFrameSetting frameSetting,
			final IBurner burner, SubProgressMonitor subMonitor) {
		super(frameSetting, burner, HiToolUtils.getToolType());
		setSubMonitor(subMonitor);
		// Makes JNA convert strings crossing the native boundary with the GBK charset; this is a
		// JVM-wide system property, not a per-worker setting.
		System.setProperty("jna.encoding", "GBK");
	}

	/**
	 * Holds nAuxPos from the latest bootDownloadByLib call; the WAIT_BOOT_RUN branch updates
	 * DDR-training lights only when it equals 1.
	 */
	private static int isNotBareBurn = 0;

	/**
	 * A nonzero native return gives true and zero gives false; the array parameters are passed
	 * straight through to the native call.
	 */
	public static boolean bootDownloadByLib(String pszSerialPort, int nAuxPos,
			int nAmendMode, String pszRunAddr, int[] pnBootDevType,
			long[] pn64DdrBase, int[] pnErrCode) {
		// Stored before the native call so the value is already set if printInfo is invoked during
		// the download.
		isNotBareBurn = nAuxPos;
		int nRet = LibBootromByJNA.instance.bootrom_BootDownload(pszSerialPort,
				nAuxPos, nAmendMode, pszRunAddr, pnBootDevType, pn64DdrBase,
				pnErrCode);

		if (nRet == 0) {
			return false;
		} else {
			return true;
		}

	}

	public static void registerPrint(
			CallLibBootromForBurnWorker callLibBootromForBurnWorker) {
		LibBootromByJNA.instance
				.RegisterPrint(callLibBootromForBurnWorker.callback);
	}

	public static void registerCancel(
			CallLibBootromForBurnWorker callLibBootromForBurnWorker) {
		LibBootromByJNA.instance
				.RegisterCancel(callLibBootromForBurnWorker.callbackCancel);
	}

	/**
	 * Answers false when no sub-monitor is set; otherwise it reports that monitor's cancelled
	 * state.
	 */
	public LibBootromByJNA.JavaCallbackCancel callbackCancel = new LibBootromByJNA.JavaCallbackCancel() {

		public boolean isCancel() {
			if (subMonitor == null) {
				return false; 
			}
			return subMonitor.isCanceled();
		}
	};
	
	public LibBootromByJNA.JavaCallbackAdd callback = new LibBootromByJNA.JavaCallbackAdd() {

		@Override
		public void printInfo(int nStep, String pszComName,
				final String pszInfo, final String pszDebugInfo,
				int nIsCurStepSuccess) {
 
			// Raw debug text is printed only when the debug preference is on and a console monitor
			// exists.
			if (FastbootPreferences.isDebugOn()&&monitor != null) {
				monitor.print(pszDebugInfo);
			}

			received(pszInfo);

			if (pszDebugInfo != null && subMonitor != null) {
				
				// debug info starting with "<n>%" reports download progress
				if(pszDebugInfo.indexOf("%") != -1){
					int percent = 0;
					try {
						percent = Integer.parseInt(pszDebugInfo.substring(0,
								pszDebugInfo.indexOf("%")));

						subMonitor.worked(percent);

						// notify must run while holding the monitor's lock, and it wakes one
						// thread waiting on that same object.
						synchronized (subMonitor) {
							subMonitor.notify();
						}
					} catch (NumberFormatException e) {
					}
				}
			}

			if (pszInfo.length() > 0) {

				// A nIsCurStepSuccess of 0 counts as failure and any other value as success.
				if (UnknownDevice.isOpenLightDebug()) {
					if (nIsCurStepSuccess == 0) {
						setLightDebug(nStep, pszInfo, false);
					} else {
						setLightDebug(nStep, pszInfo, true);
					}
				}

			}

		}

		private void setLightDebug(int nStep, final String pszInfo,
				boolean nIsCurStepSuccess) {
			// Steps are matched against BootromStep ordinals, so the native step numbers must line
			// up with that enum's order.
			if (nStep == NO_CARE_CHAR) {

			} else if (nStep == BootromStep.OPEN_SERIAL_COM.ordinal()) {

			} else if (nStep == BootromStep.SEND_TYPE_FRAME.ordinal()) {
				if (nIsCurStepSuccess) {
					updateSerialLightToRight();
					readBootromInfoAck(pszInfo);
				} else {
					updateSerialLightToError();
					readBootromInfoNACK(pszInfo);
					// The head-frame error is reported only if the user has not cancelled.
					if(!subMonitor.isCanceled())
						returnError(Messages.ERROR_INFO_Failed_To_Send_Head_Frame);
				}
			} else if (nStep == BootromStep.SEND_HEAD_DATA.ordinal()
					|| nStep == BootromStep.SEND_AUX_CODE.ordinal()
					|| nStep == BootromStep.SEND_PARAM_AREA.ordinal()
					|| nStep == BootromStep.SEND_BOARD_FRAME.ordinal()) {

				if (nIsCurStepSuccess) {

					// A serial light left abnormal by an earlier step is turned back to right once
					// a later step succeeds.
					if (lightCurrentStateMap
							.get(Light_E.SERIAL.name()) != null
							&& lightCurrentStateMap
									.get(Light_E.SERIAL.name()) == Light_State_E.abnormal
											.ordinal())
						updateSerialLightToRight();

					if (((UnknownDevice) burner.getBurnContext()
							.getDeviceSetting()).isSupportDebugDDrTraining()) {
						updateSerialLightToRight();
						readBootromAndDDrAck(pszInfo);
					}

				} else {
					readAuxAreaForLibBootrom(pszInfo);
					if (((UnknownDevice) burner.getBurnContext()
							.getDeviceSetting()).isSupportDebugDDrTraining()) {
						updateSerialLightToError();
						readBootromAndDDrNAck(pszInfo);
					}
				}
			} else if (nStep == BootromStep.SEND_BOOT_IMAGE.ordinal()) {
				// The library's text for an unsupported start mode marks the flash and image match
				// light abnormal.
				if (pszInfo.contains("*** Not upport current start mode")) {
					lightCurrentStateMap.put(
							Light_E.FLASH_AND_IMAGE_MATCH.name(),
							Light_State_E.abnormal.ordinal());
					if (getLightView() != null) {
						updateLightColor(
								getLightView().getFlashTypeMatchLbl(),
								lightCurrentStateMap
										.get(Light_E.FLASH_AND_IMAGE_MATCH
												.name()));
					}
				}
			} else if (nStep == BootromStep.WAIT_BOOT_RUN.ordinal()) {

				if (nIsCurStepSuccess) {
					readBootInfo(pszInfo);

					if (isNotBareBurn == 1) {

						if (((UnknownDevice) burner.getBurnContext()
								.getDeviceSetting()).isSupportDebugDDrTraining()) {
							updateSerialLightToRight();
							readBootromAndDDrAck(pszInfo);

						}
					}

				} else {
					lightCurrentStateMap.put(Light_E.FASTBOOT_START.name(),
							Light_State_E.abnormal.ordinal());

					if (isNotBareBurn == 1) {
						if (((UnknownDevice) burner.getBurnContext()
								.getDeviceSetting()).isSupportDebugDDrTraining()) {
							updateSerialLightToError();
							readBootromAndDDrNAck(pszInfo);
						}
					}

				}

				// This check runs whether the step succeeded or failed.
				if (pszInfo.contains("*** Not upport current start mode")) {
					lightCurrentStateMap.put(
							Light_E.FLASH_AND_IMAGE_MATCH.name(),
							Light_State_E.abnormal.ordinal());
					if (getLightView() != null) {
						updateLightColor(
								getLightView().getFlashTypeMatchLbl(),
								lightCurrentStateMap
										.get(Light_E.FLASH_AND_IMAGE_MATCH
												.name()));
					}
				}
			}

		}
	};

	public static SubProgressMonitor getSubMonitor() {
		return subMonitor;
	}

	public static void setSubMonitor(SubProgressMonitor subMonitor) {
		CallLibBootromForBurnWorker.subMonitor = subMonitor;
	}

}
