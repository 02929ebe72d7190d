/*
 * Drives a native USB library reached through JNA (`LibHiUsbByJNA.instance`) behind static methods
 * that share one connection: a static `connected` flag and a one-element `handle` array filled by
 * `USB_Open`. `openUsb` registers the print and cancel callbacks, then retries the open until it
 * succeeds, the timeout passes or the UI monitor is cancelled. The send, receive, download and
 * upload methods do nothing and report failure unless that open succeeded, and `closeUsb` releases
 * the handle and clears the flag. The native side calls back through `callback`, which forwards
 * text and advances the shared `subMonitor` from percentage strings, and through `callbackCancel`,
 * which reads the same monitor. `checkReturn` turns a native result code into an event message.
 */
package com.selnelor.fastboot.serial.workers;

import com.selnelor.fastboot.Messages;
import com.selnelor.fastboot.jna.LibHiUsbByJNA;
import com.selnelor.fastboot.model.ToolType;
import com.selnelor.fastboot.model.define.IBurner;
import com.selnelor.fastboot.model.define.IFastbootProgressMonitor;
import com.selnelor.fastboot.model.devices.IFrameSetting;
import com.selnelor.fastboot.model.event.FastbootEvent;
import com.selnelor.fastboot.utilitily.HiToolUtils;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.osgi.util.NLS;

public class CallLibUSBWorker extends FastbootBurnerWorker{

	/**
	 * Set only by `openUsb` on success and cleared by `closeUsb`; every transfer method checks it
	 * first, so calls made before a successful open return false or 0 without reaching native
	 * code.
	 */
	private static boolean connected = false;
	/**
	 * One-element array so that the native `USB_Open` can write the device handle into it; every
	 * later native call passes `handle[0]`.
	 */
	private static long[] handle = new long[1];
	private final static int Hi3516CV300_VID = 0x12d1;
	private final static int Hi3516CV300_PID = 0xD001;
	private final static int OPEN_SUCCESS = 0;
	private final static int DOWNLOAD_SUCCESS = 1;
	public final static int SEND_TIMEOUT = 5000;
	public final static int RECV_TIMEOUT = 5000;
	public final static int RECV_IGNORE_TIMEOUT = 1000;
	public final static int GET_CUR_RECEIVED_LEN = 1024;
	public final static int WAIT_BOOT_RUN_RECE_LEN = 0x200;
	/**
	 * Shared by both callbacks and replaced by each constructor call, so progress and cancellation
	 * follow the most recently set monitor.
	 */
	private static SubProgressMonitor subMonitor;
	/**
	 * Polled by the native library to learn whether to stop; with no sub-monitor set it always
	 * answers "not cancelled".
	 */
	public final static LibHiUsbByJNA.JavaCallbackCancel callbackCancel = new LibHiUsbByJNA.JavaCallbackCancel(){
		public boolean isCancel(){
			if(subMonitor == null) {
				return false;
			} else {
				return subMonitor.isCanceled();
			}
		}
	};
	public final static LibHiUsbByJNA.JavaCallbackAdd callback = new LibHiUsbByJNA.JavaCallbackAdd() {
		public void printInfo(String printInfo, String debugInfo) {
			if (HiToolUtils.isDebugOn() && monitor != null){
				monitor.print(debugInfo);
			}
			received(printInfo);
			// debug info carrying a percentage reports download progress
			if(debugInfo != null && subMonitor != null && debugInfo.indexOf("%")!=-1){
				int progress = 0;
				try {
					// The text before the first "%" must be a bare integer, e.g. "45%" gives
					// `worked(45)`; "Download 45%" fails to parse, and the exception is printed
					// and that update skipped.
					progress = Integer.parseInt(debugInfo.substring(0, debugInfo.indexOf("%")));
					subMonitor.worked(progress);
					// notify() is called while holding the monitor's lock, as Object.notify requires.
					SubProgressMonitor current = subMonitor;
					synchronized (current) {
						current.notify();
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}
	};
	
	public CallLibUSBWorker(IFrameSetting frameSetting, IBurner burner, SubProgressMonitor subProgressMonitor, ToolType toolType) {
		super(frameSetting, burner, toolType);
		setSubMonitor(subProgressMonitor);
		// Sets a process-wide JNA property that controls how Java strings, such as the file paths
		// passed below, are encoded for native calls.
		System.setProperty("jna.encoding", "GBK");

	}

	public static boolean openUsb(IProgressMonitor uimonitor, long timeout) {
		// Built only for its side effects; passing a null sub-monitor clears the shared one, so
		// during the open no progress is reported and the cancel callback answers false.
		new CallLibUSBWorker(null, null, null, HiToolUtils.getToolType());
		LibHiUsbByJNA.instance.RegisterPrint(callback);
		LibHiUsbByJNA.instance.RegisterCancel(callbackCancel);
		long startTime = System.currentTimeMillis();
		// If the timeout has already passed before any attempt, e.g. `timeout` 0, this 1 reaches
		// `checkReturn`, which maps it to `LIBUSB_TIMEOUT` and sets the open-timeout message.
		int openResult = DOWNLOAD_SUCCESS; //set fail as default
		// Each pass checks the elapsed time first, then an existing connection, then UI
		// cancellation, and only then tries `USB_Open` again; `timeout` is in milliseconds.
		do {
			if (System.currentTimeMillis() - startTime >= timeout) {
				return checkReturn(monitor, openResult);
			} else if (connected) {
				return true;
			} else if (uimonitor.isCanceled()) {
				if (monitor != null) {
					FastbootEvent event = monitor.getEvent();
					if (event != null) {
						event.setUserCanceled(true);
						event.setSuccess(false);
						event.setMessage("User Cancelled!");
					}
				}
				return false;
			}
			
			// Any result other than 0 repeats the loop, so the last failure code is what
			// `checkReturn` reports when time runs out.
			openResult = LibHiUsbByJNA.instance.USB_Open(handle, Hi3516CV300_VID, Hi3516CV300_PID);
			System.out.println("Open USB: " + openResult);
		} while (openResult != OPEN_SUCCESS);
		connected = true;
		return  true;
	}

	/**
	 * A no-op when nothing is open, so calling it twice is harmless.
	 */
	public static void closeUsb() {
		if (connected) {
			LibHiUsbByJNA.instance.USB_Close(handle[0]);
			connected = false;
		}
	}

	/**
	 * True only when the native call reports exactly `nLen` bytes sent within `SEND_TIMEOUT`; a
	 * partial write counts as failure.
	 */
	public static boolean sendDataByUsb(byte[] pData, int nLen) {
		if (connected) {
			int sendLen = LibHiUsbByJNA.instance.USB_SendData(handle[0],pData, nLen, SEND_TIMEOUT);
			if (sendLen == nLen)
			{
				return true;
			}
			else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	/**
	 * True only when exactly `nLen` bytes arrive within `RECV_TIMEOUT`; a short read returns
	 * false, though `pData` may already hold the bytes received.
	 */
	public static boolean recvDataUsb(byte[] pData, int nLen) {
		if (connected) {
			int recvLen = LibHiUsbByJNA.instance.USB_RecvData(handle[0],pData, nLen,RECV_TIMEOUT);
			if (recvLen == nLen)
			{
				return true;
			}
			else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	/**
	 * Waits only `RECV_IGNORE_TIMEOUT` and returns the native count as-is, leaving the caller to
	 * judge short reads; 0 when not connected.
	 */
	public static int recvDataUsbIgnore(byte[] pData, int nLen) {
		if (connected) {
			return LibHiUsbByJNA.instance.USB_RecvData(handle[0],pData, nLen,RECV_IGNORE_TIMEOUT);
		} else {
			return 0;
		}
	}
	
	/**
	 * Only the file path and `ddrAddress` reach the native call, and success is a native result of
	 * 1 (`DOWNLOAD_SUCCESS`), not the 0 used for open.
	 */
	public static boolean downloadFileByUsb(IFrameSetting frameSetting, IBurner burner, SubProgressMonitor subProgressMonitor, File file, int ddrAddress) {
		String filePath = file.getPath();
		if (connected) {
			int downloadResult = LibHiUsbByJNA.instance.USB_DownloadFile(handle[0],filePath, ddrAddress);
			if (downloadResult == DOWNLOAD_SUCCESS )
			{
				return true;
			}
			else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	/**
	 * Success is judged by the same native result of 1 used for downloads.
	 */
	public static boolean uploadFileByUsb(IFrameSetting frameSetting, IBurner burner, SubProgressMonitor subProgressMonitor, File file) {
		String filePath = file.getPath();
		if (connected) {
			int downloadResult = LibHiUsbByJNA.instance.USB_UploadFile(handle[0],filePath);
			if (downloadResult == DOWNLOAD_SUCCESS )
			{
				return true;
			}
			else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	public static void registerPrint(){
		LibHiUsbByJNA.instance.RegisterPrint(callback);
	}
	
	public static void registerCancel(){
		LibHiUsbByJNA.instance.RegisterCancel(callbackCancel);
	}
	
	public static boolean isConnected(){
		return connected;
	}
	
	/**
	 * Native result codes; the `int` overload of `valueOf` sits beside the enum's generated
	 * `valueOf(String)` and returns null for codes not listed, e.g. 2.
	 */
	public enum LibUsbEnum {
		LIBUSB_SUCCESS(0),
		LIBUSB_TIMEOUT(1),
		LIBUSB_ERROR_IO(-1),
		LIBUSB_ERROR_INVALID_PARAM(-2),
		LIBUSB_ERROR_ACCESS(-3),
		LIBUSB_ERROR_NO_DEVICE(-4),
		LIBUSB_ERROR_NOT_FOUND(-5),
		LIBUSB_ERROR_BUSY(-6),
		LIBUSB_ERROR_TIMEOUT(-7),
		LIBUSB_ERROR_OVERFLOW(-8),
		LIBUSB_ERROR_PIPE(-9),
		LIBUSB_ERROR_INTERRUPTED(-10),
		LIBUSB_ERROR_NO_MEM(-11),
		LIBUSB_ERROR_NOT_SUPPORTED(-12),
		LIBUSB_ERROR_OTHER(-99);

		private int value = 0;

		LibUsbEnum(int value) {
			this.value = value;
		}
		
		public static LibUsbEnum valueOf(int value) {
			switch(value){
			case 0: return LIBUSB_SUCCESS;
			case 1: return LIBUSB_TIMEOUT;
			case -1: return LIBUSB_ERROR_IO;
			case -2: return LIBUSB_ERROR_INVALID_PARAM;
			case -3: return LIBUSB_ERROR_ACCESS;
			case -4: return LIBUSB_ERROR_NO_DEVICE;
			case -5: return LIBUSB_ERROR_NOT_FOUND;
			case -6: return LIBUSB_ERROR_BUSY;
			case -7: return LIBUSB_ERROR_TIMEOUT;
			case -8: return LIBUSB_ERROR_OVERFLOW;
			case -9: return LIBUSB_ERROR_PIPE;
			case -10: return LIBUSB_ERROR_INTERRUPTED;
			case -11: return LIBUSB_ERROR_NO_MEM;
			case -12: return LIBUSB_ERROR_NOT_SUPPORTED;
			case -99: return LIBUSB_ERROR_OTHER;
			default: return null;
			}
		}

		public int getValue() {
			return value;
		}
	}
	/**
	 * Returns true only for code 0. An unlisted code returns false without touching `monitor`,
	 * while every listed error code needs a non-null `monitor` and event. For example, -6 binds
	 * "LIBUSB_ERROR_BUSY" into the open-failed message.
	 */
	public static boolean checkReturn(IFastbootProgressMonitor monitor, int input) {
		boolean result = false;
		LibUsbEnum returnValue = LibUsbEnum.valueOf(input);
		if(returnValue == null){
			return result;
		}
			
		switch(returnValue){
			case LIBUSB_SUCCESS:
				result = true;
				break;
			case LIBUSB_TIMEOUT:
				monitor.getEvent().setMessage(Messages.ERROR_USB_OPEN_TIMEOUT);
				break;
			case LIBUSB_ERROR_IO:
				monitor.getEvent().setMessage(NLS.bind(Messages.ERROR_USB_OPEN_FAILED, LibUsbEnum.LIBUSB_ERROR_IO.name()));
				break;
			case LIBUSB_ERROR_INVALID_PARAM:
				monitor.getEvent().setMessage(NLS.bind(Messages.ERROR_USB_OPEN_FAILED, LibUsbEnum.LIBUSB_ERROR_INVALID_PARAM.name()));
				break;
			case LIBUSB_ERROR_ACCESS:
				monitor.getEvent().setMessage(NLS.bind(Messages.ERROR_USB_OPEN_FAILED, LibUsbEnum.LIBUSB_ERROR_ACCESS.name()));
				break;
			case LIBUSB_ERROR_NO_DEVICE:
				monitor.getEvent().setMessage(NLS.bind(Messages.ERROR_USB_OPEN_FAILED, LibUsbEnum.LIBUSB_ERROR_NO_DEVICE.name()));
				break;
			case LIBUSB_ERROR_NOT_FOUND:
				monitor.getEvent().setMessage(NLS.bind(Messages.ERROR_USB_OPEN_FAILED, LibUsbEnum.LIBUSB_ERROR_NOT_FOUND.name()));
				break;
			case LIBUSB_ERROR_BUSY:
				monitor.getEvent().setMessage(NLS.bind(Messages.ERROR_USB_OPEN_FAILED, LibUsbEnum.LIBUSB_ERROR_BUSY.name()));
				break;
			case LIBUSB_ERROR_TIMEOUT:
				monitor.getEvent().setMessage(NLS.bind(Messages.ERROR_USB_OPEN_FAILED, LibUsbEnum.LIBUSB_ERROR_TIMEOUT.name()));
				break;
			case LIBUSB_ERROR_OVERFLOW:
				monitor.getEvent().setMessage(NLS.bind(Messages.ERROR_USB_OPEN_FAILED, LibUsbEnum.LIBUSB_ERROR_OVERFLOW.name()));
				break;
			case LIBUSB_ERROR_PIPE:
				monitor.getEvent().setMessage(NLS.bind(Messages.ERROR_USB_OPEN_FAILED, LibUsbEnum.LIBUSB_ERROR_PIPE.name()));
				break;
			case LIBUSB_ERROR_INTERRUPTED:
				monitor.getEvent().setMessage(NLS.bind(Messages.ERROR_USB_OPEN_FAILED, LibUsbEnum.LIBUSB_ERROR_INTERRUPTED.name()));
				break;
			case LIBUSB_ERROR_NO_MEM:
				monitor.getEvent().setMessage(NLS.bind(Messages.ERROR_USB_OPEN_FAILED, LibUsbEnum.LIBUSB_ERROR_NO_MEM.name()));
				break;
			case LIBUSB_ERROR_NOT_SUPPORTED:
				monitor.getEvent().setMessage(NLS.bind(Messages.ERROR_USB_OPEN_FAILED, LibUsbEnum.LIBUSB_ERROR_NOT_SUPPORTED.name()));
				break;
			case LIBUSB_ERROR_OTHER:
				monitor.getEvent().setMessage(NLS.bind(Messages.ERROR_USB_OPEN_FAILED, LibUsbEnum.LIBUSB_ERROR_OTHER.name()));
				break;
		}

		return result;
	}
	
	/**
	 * Looks up by declaration order, not by code: `getEnum(2)` gives `LIBUSB_ERROR_IO`, and an
	 * index outside 0 to 14 throws `ArrayIndexOutOfBoundsException`.
	 */
	public static <T> LibUsbEnum getEnum(int index) {
		Class<T> clazz = (Class<T>) LibUsbEnum.class;
		Object[] c = clazz.getEnumConstants();
		return (LibUsbEnum) c[index];
	}
	
	public static SubProgressMonitor getSubMonitor() {
		return subMonitor;
	}

	public static void setSubMonitor(SubProgressMonitor subMonitor) {
		CallLibUSBWorker.subMonitor = subMonitor;
	}
}
