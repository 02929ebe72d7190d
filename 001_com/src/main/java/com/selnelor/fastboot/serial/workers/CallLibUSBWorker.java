package com.selnelor.fastboot.serial.workers;

import com.selnelor.fastboot.Messages;
import com.selnelor.fastboot.jna.LibHiAndroidUsbByJNA;
import com.selnelor.fastboot.jna.LibHiUsbByJNA;
import com.selnelor.fastboot.model.TransferWay;
import com.selnelor.fastboot.model.config.BurnConfig;
import com.selnelor.fastboot.model.define.IBurner;
import com.selnelor.fastboot.model.define.IFastbootProgressMonitor;
import com.selnelor.fastboot.model.devices.IFrameSetting;
import com.selnelor.fastboot.model.event.FastbootEvent;
import com.selnelor.fastboot.utilitily.HiToolUtils;
import com.selnelor.fastboot.views.FastbootView;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;

/**
 * Fastboot CallLibusbWorker
 * 
 */
public class CallLibUSBWorker extends FastbootBurnerWorker {
	/**
	 * status boolean
	 */
	private static boolean connected = false;
	
	/**
	 * USB device identification
	 */
	private static long[] handle = new long[1];
	
	/**
	 * Hi3516CV300 VID
	 */
	private static final int Hi3516CV300_VID = 0X12D1;
	
	/**
	 * Hi3516CV300 PID
	 */
	private static final int Hi3516CV300_PID = 0XD001;
	
	/**
	 * open success (usb)
	 */
	private static final int OPEN_SUCCESS = 0;
	
	/**
	 * download success (usb)
	 */
	private static final int DOWNLOAD_SUCCESS = 1;

	/**
	 * usb send Timeout
	 */
	public static final int SEND_TIMEOUT = 5000;
	
	/**
	 * usb receive Timeout
	 */
	public static final int RECV_TIMEOUT = 10000;

	/**
	 * ignore usb receive Timeout
	 */
	public static final int RECV_IGNORE_TIMEOUT = 1000;
	
	/**
	 * get cur received length
	 */
	public static final int GET_CUR_RECEIVED_LEN = 1024;
	
	/**
	 * wait boot run received length
	 */
	public static final int WAIT_BOOT_RUN_RECE_LEN = 0x200;

	/**
	 * Shared by all instances and read by the native cancel and progress callbacks, so the most
	 * recent constructor call decides which monitor those callbacks see.
	 */
	private static SubMonitor subMonitor;
	
	/**
	 * 
	 *  Call libusb worker
	 * @param frameSetting frameSetting
	 * @param burner iBurner
	 * @param subProgressMonitor subProgressMonitor
	 */
	public CallLibUSBWorker(IFrameSetting frameSetting, IBurner burner,
			SubMonitor subProgressMonitor) {
		super(frameSetting, burner);
		setSubMonitor(subProgressMonitor);
		// JNA converts Java strings to native bytes with this encoding. Windows builds use GBK and
		// every other OS uses UTF-8, and the setting is a JVM-wide system property.
		String osName = java.lang.System.getProperties().getProperty("os.name");
		if (osName.toLowerCase().startsWith("windows")) {
			System.setProperty("jna.encoding", "GBK");
		} else {
			System.setProperty("jna.encoding", "UTF-8");
		}
	}
	
	/**
	 * 
	 * @param uimonitor progress monitor
	 * @param timeout time out
	 * @return true or false
	 */
	public static boolean openUsb(IProgressMonitor uimonitor, long timeout, TransferWay transferWay, String serialNumber) {
		// The callbacks must be registered with the same library that performs the open, because
		// the native side consults them during USB_Open and the later transfers.
		if(transferWay == TransferWay.UsbAndSerial || FastbootView.isSupportUsbNonNude(transferWay)){
			LibHiAndroidUsbByJNA.instance.RegisterPrint(CALL_FASTBOOT_BACK_CALLBACK);
			LibHiAndroidUsbByJNA.instance.RegisterCancel(CALL_FASTBOOT_BACK_CANCEL);
		} else {
			LibHiUsbByJNA.instance.RegisterPrint(callback);
			LibHiUsbByJNA.instance.RegisterCancel(callbackCancel);
		}
		// Starts from DOWNLOAD_SUCCESS (1) rather than OPEN_SUCCESS (0). If the timeout passes
		// before any open attempt, checkReturn maps 1 to LIBUSB_TIMEOUT and reports an open
		// timeout.
		int ret = DOWNLOAD_SUCCESS;
		long start_usb = System.currentTimeMillis();
		// Retries the open with no sleep until the timeout in milliseconds runs out. A timeout of
		// zero or less skips the loop and goes straight to checkReturn.
		while ((System.currentTimeMillis() - start_usb) < timeout) {
			// A handle opened earlier and not yet closed is reused rather than opened again.
			if (isConnected()) {
				return true;
			}
			if (uimonitor.isCanceled()) {
				// log for user cancelled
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
			if(transferWay == TransferWay.UsbAndSerial || FastbootView.isSupportUsbNonNude(transferWay)){
				// now support SN connection when open usb as serial 
				boolean isExistsSerial = true;				
				// On the command line the serial-number check is turned off, but the given number
				// is still passed. In the UI the check is on and the number is cleared to null.
				if(HiToolUtils.isCmdLine()){
					isExistsSerial = false;
				} else {
					serialNumber = null;
				}
				ret = LibHiAndroidUsbByJNA.instance.USB_Open(handle, isExistsSerial, serialNumber);
			} else {
				// A value of -1 opens by VID/PID alone. Any other value selects that device among
				// several matching ones.
				int usbDeviceNumber = BurnConfig.getUsbDeviceNumber();
				if (usbDeviceNumber == -1) {
					ret = LibHiUsbByJNA.instance.USB_Open(handle, Hi3516CV300_VID, Hi3516CV300_PID);
				} else {
					ret = LibHiUsbByJNA.instance.USB_Open_Multiple(handle, Hi3516CV300_VID, Hi3516CV300_PID, usbDeviceNumber);
				}
			}
			if (ret == OPEN_SUCCESS) {
				System.out.println("Open USB Success");
				connected = true;
				return true;
			}
		}
		System.out.println("Open USB: " + ret);
		// Only the result of the last attempt is reported. checkReturn dereferences monitor on any
		// known error code, so monitor must be non-null at this point.
		return checkReturn(monitor, ret);
	}

	/**
	 * 
	 * @param transferWay transfer way
	 */
	public static void closeUsb(TransferWay transferWay) {
		// Without an open connection this does nothing, so calling it twice is harmless. The
		// transferWay must pick the same library that opened handle[0].
		if (isConnected()) {
				if(transferWay == TransferWay.UsbAndSerial || FastbootView.isSupportUsbNonNude(transferWay)){
					LibHiAndroidUsbByJNA.instance.USB_Close(handle[0]);
				} else {
					LibHiUsbByJNA.instance.USB_Close(handle[0]);
				}
				connected = false;
		}
	}

	/**
	 * 
	 * @param pData send data
	 * @param nLen data length
	 * @return is transfer success
	 */
	public static boolean sendDataByUsb(final byte[] pData, final int nLen, final TransferWay transferWay) {
		if (isConnected()) {
			int ret = -1;
			// The library is chosen differently here than in openUsb. GPT always uses the Android
			// library, and USBNonNude uses it only for the Hi3796CV300 CA N series.
			if(transferWay == TransferWay.UsbAndSerial || transferWay == TransferWay.GPT
					|| (FastbootView.isHi3796CV300_CA_N_Series() && transferWay == TransferWay.USBNonNude)){
				ret = LibHiAndroidUsbByJNA.instance.USB_SendData(handle[0], pData, nLen, SEND_TIMEOUT);
			} else {
				ret = LibHiUsbByJNA.instance.USB_SendData(handle[0], pData, nLen, SEND_TIMEOUT);
			}
			// The send succeeds only when the byte count returned equals nLen. A short write or a
			// negative error code gives false.
			if (ret == nLen) {
				return true ;
			} 
		}
		return false ;
	}

	/**
	 * 
	 * @param pData receive data
	 * @param nLen recive data length
	 * @return is transfer success
	 */
	public static boolean recvDataUsb(final byte[] pData, final int nLen, final TransferWay transferWay) {
		if (isConnected()) {
			int ret = -1;
			if(transferWay == TransferWay.UsbAndSerial || FastbootView.isSupportUsbNonNude(transferWay) 
					|| transferWay == TransferWay.GPT){
					// Uses a literal 5000 ms for the Android library, not RECV_TIMEOUT (10000 ms).
					ret = LibHiAndroidUsbByJNA.instance.USB_RecvData(handle[0], pData, nLen, 5000);
				} else {
					ret = LibHiUsbByJNA.instance.USB_RecvData(handle[0], pData, nLen, RECV_TIMEOUT);
				}
			if (ret == nLen) {
				return true;
			} 			
		}
		return false;
	}
	
	/**
	 * receive data and return the received length without checking it
	 * @param pData
	 * @param nLen
	 * @param transferWay
	 * @return received length, 0 if not connected
	 */
	public static int recvDataUsbIgnore(byte[] pData, final int nLen, final TransferWay transferWay) {
		if (isConnected()) {
			if(transferWay == TransferWay.UsbAndSerial || FastbootView.isSupportUsbNonNude(transferWay)){
				// Timeouts differ by library: RECV_TIMEOUT (10000 ms) for the Android library and
				// RECV_IGNORE_TIMEOUT (1000 ms) otherwise. A native error code is returned
				// unchanged and may be negative.
				return LibHiAndroidUsbByJNA.instance.USB_RecvData(handle[0], pData, nLen, RECV_TIMEOUT);
			} else {
				return LibHiUsbByJNA.instance.USB_RecvData(handle[0], pData, nLen, RECV_IGNORE_TIMEOUT);
			}
		}
		return 0;
	}

	/**
	 * Always uses the Android library, with no transferWay check. A non-null file is needed even
	 * when disconnected, because getPath runs before the connection check.
	 */
	public static boolean downloadFileGptByUsb(final File file) {
		String filePath = file.getPath();
		if (isConnected()) {
			int ret = LibHiAndroidUsbByJNA.instance.USB_DownloadFileGpt(handle[0], filePath);
			// The native download calls report success as 1, not the 0 that USB_Open uses.
			if (ret == DOWNLOAD_SUCCESS) {
				return true;
			} 
		}
		return false;
	}	
	
	/**
	 * 
	 * @param file transfer file
	 * @param ddrAddress the address to write in ddr
	 * @return is transfer success
	 */
	public static boolean downloadFileByUsb(final File file, final int ddrAddress, final TransferWay transferWay) {
		String filePath = file.getPath();
		if (isConnected()) {
			int ret = -1;
			if(transferWay == TransferWay.UsbAndSerial || FastbootView.isSupportUsbNonNude(transferWay)){
				ret = LibHiAndroidUsbByJNA.instance.USB_DownloadFile(handle[0], filePath, ddrAddress);
			} else {
				ret = LibHiUsbByJNA.instance.USB_DownloadFile(handle[0], filePath, ddrAddress);
			}
			if (ret == DOWNLOAD_SUCCESS) {
				return true;
			} 
		}
		return false;
	}
	

	/**
	 * 
	 * @param file transfer file
	 * @param ddrAddress the address to write in ddr
	 * @param length write file length
	 * @return is transfer success
	 */
	public static boolean uploadFileByUsb(final File file, final int ddrAddress, final int length, final TransferWay transferWay) {
		String filePath = file.getPath();
		if (isConnected()) {
			int ret = 0;
			if(transferWay == TransferWay.UsbAndSerial || FastbootView.isSupportUsbNonNude(transferWay)){
				ret = LibHiAndroidUsbByJNA.instance.USB_UploadFile(handle[0], filePath, ddrAddress, length);
			} else {
				// The other library's upload takes only the path, so ddrAddress and length are
				// ignored on that route.
				ret = LibHiUsbByJNA.instance.USB_UploadFile(handle[0], filePath);
			}
			if (ret == DOWNLOAD_SUCCESS) {
				return true ;
			} 
		}
		return false;
	}
	
	/**
	 * @param partitonName
	 * @param timeout
	 * @return is transfer success
	 */
	public static boolean eraseGptPartByUSB(String partitonName, int timeout) {
		if (isConnected()) {
			int ret = LibHiAndroidUsbByJNA.instance.USB_EraseGptPartiton(handle[0], partitonName, timeout);
			if (ret == DOWNLOAD_SUCCESS) {
				return true ;
			} 
		}
		return false;
	}

	/**
	 * @param ddrAddress
	 * @param length
	 * @param timeout
	 * @return is transfer success
	 */
	public static boolean eraseFlashByUSB(int ddrAddress, int length, int timeout) {
		if (isConnected()) {
			int ret = LibHiAndroidUsbByJNA.instance.USB_EraseFlash(handle[0], ddrAddress,length, timeout);
			if (ret == DOWNLOAD_SUCCESS) {
				return true ;
			} 
		}
		return false;
	}
	
	/**
	 * 
	 * @return if usb connected 
	 */
	public static boolean isConnected() {
		return connected;
	}

	/**
	 * Polled by the native library to abort a transfer. With no monitor set it never cancels.
	 */
	public static final LibHiUsbByJNA.JavaCallbackCancel callbackCancel = new LibHiUsbByJNA.JavaCallbackCancel() {
		@Override
		public boolean isCancel() {
			if (subMonitor == null) {
				return false;
			}
			return subMonitor.isCanceled();
		}
	};
	
	/**
	 * java callback a structure object.
	 */
	public static final LibHiUsbByJNA.JavaCallbackAdd callback = new LibHiUsbByJNA.JavaCallbackAdd() {
		public void printInfo(String printInfo, String debugInfo) {
			if (HiToolUtils.isDebugOn() && monitor != null) {
				monitor.print(debugInfo);
			}
			received(printInfo);
			if (debugInfo != null) {
				if (subMonitor != null) {
					// A debugInfo such as "37%..." parses to 37 and adds 37 work units. Units add
					// up, so the native side is expected to send increments. Text that is not a
					// number before the '%' is ignored.
					if (debugInfo.indexOf("%") != -1) {
						int progress = 0;
						try {
							progress = Integer.parseInt(debugInfo.substring(0,
									debugInfo.indexOf("%")));
							subMonitor.worked(progress);
							// Wakes a thread waiting on subMonitor for progress. notify() needs
							// the monitor lock, which is why it sits in the synchronized block.
							synchronized (subMonitor) {
								subMonitor.notify();
							}
						} catch(NumberFormatException e) {
						}
					}
				}
			}
		}
	};
	
	public static final LibHiAndroidUsbByJNA.JavaCallbackCancel CALL_FASTBOOT_BACK_CANCEL = new LibHiAndroidUsbByJNA.JavaCallbackCancel() {
		
		@Override
		public boolean isCancel() {
			if (subMonitor == null) {
				return false;
			}
			return subMonitor.isCanceled();
		}
	};
	
	/**
	 * java callback a structure object.
	 */
	public static final LibHiAndroidUsbByJNA.JavaCallbackAdd CALL_FASTBOOT_BACK_CALLBACK = new LibHiAndroidUsbByJNA.JavaCallbackAdd() {
		public void printInfo(String printInfo, String debugInfo) {
			if (HiToolUtils.isDebugOn() && monitor != null) {
				monitor.print(debugInfo);
			}
			received(printInfo);
			if (debugInfo != null) {
				if (subMonitor != null) {
					if (debugInfo.indexOf("%") != -1) {
						int progress = 0;
						try {
							progress = Integer.parseInt(debugInfo.substring(0,
									debugInfo.indexOf("%")));
							subMonitor.worked(progress);
							synchronized (subMonitor) {
								subMonitor.notify();
							}
						} catch(NumberFormatException e) {
						}
					}
				}
			}
		}	
	};

	/**
	 * 
	 * @param monitor
	 *            progressMonitor
	 * @param value
	 *            USB open return value
	 * @return true if the value indicates success
	 */
	public static boolean checkReturn(IFastbootProgressMonitor monitor, int value) {
		boolean needReturn = false;
		// Codes not listed in LibUsbEnum give null and are reported as failure with no message.
		LibUsbEnum except = LibUsbEnum.valueOf(value);
		if (except == null) {
			return needReturn;
		}
		switch (except) {
		case LIBUSB_SUCCESS:
			needReturn = true;
			break;
		// Code 1 is the loop-timeout result from openUsb and gets its own message. Code -7 is the
		// library's own timeout and goes through the generic failure message.
		case LIBUSB_TIMEOUT:
			monitor.getEvent().setMessage(
					Messages.ERROR_USB_OPEN_TIMEOUT);
			break;	
		case LIBUSB_ERROR_IO:
			monitor.getEvent().setMessage(
					NLS.bind(Messages.ERROR_USB_OPEN_FAILED,
							LibUsbEnum.LIBUSB_ERROR_IO.name()));
			break;	
		case LIBUSB_ERROR_INVALID_PARAM:
			monitor.getEvent().setMessage(
					NLS.bind(Messages.ERROR_USB_OPEN_FAILED,
							LibUsbEnum.LIBUSB_ERROR_INVALID_PARAM.name()));
			break;	
		case LIBUSB_ERROR_ACCESS:
			monitor.getEvent().setMessage(
					NLS.bind(Messages.ERROR_USB_OPEN_FAILED,
							LibUsbEnum.LIBUSB_ERROR_ACCESS.name()));
			break;	
		case LIBUSB_ERROR_NO_DEVICE:
			monitor.getEvent().setMessage(
					NLS.bind(Messages.ERROR_USB_OPEN_FAILED,
							LibUsbEnum.LIBUSB_ERROR_NO_DEVICE.name()));
			break;	
		case LIBUSB_ERROR_NOT_FOUND:
			monitor.getEvent().setMessage(
					NLS.bind(Messages.ERROR_USB_OPEN_FAILED,
							LibUsbEnum.LIBUSB_ERROR_NOT_FOUND.name()));
			break;	
		case LIBUSB_ERROR_BUSY:
			monitor.getEvent().setMessage(
					NLS.bind(Messages.ERROR_USB_OPEN_FAILED,
							LibUsbEnum.LIBUSB_ERROR_BUSY.name()));
			break;	
		case LIBUSB_ERROR_TIMEOUT:
			monitor.getEvent().setMessage(
					NLS.bind(Messages.ERROR_USB_OPEN_FAILED,
							LibUsbEnum.LIBUSB_ERROR_TIMEOUT.name()));
			break;	
		case LIBUSB_ERROR_OVERFLOW:
			monitor.getEvent().setMessage(
					NLS.bind(Messages.ERROR_USB_OPEN_FAILED,
							LibUsbEnum.LIBUSB_ERROR_OVERFLOW.name()));
			break;	
		case LIBUSB_ERROR_PIPE:
			monitor.getEvent().setMessage(
					NLS.bind(Messages.ERROR_USB_OPEN_FAILED,
							LibUsbEnum.LIBUSB_ERROR_PIPE.name()));
			break;	
		case LIBUSB_ERROR_INTERRUPTED:
			monitor.getEvent().setMessage(
					NLS.bind(Messages.ERROR_USB_OPEN_FAILED,
							LibUsbEnum.LIBUSB_ERROR_INTERRUPTED.name()));
			break;	
		case LIBUSB_ERROR_NO_MEM:
			monitor.getEvent().setMessage(
					NLS.bind(Messages.ERROR_USB_OPEN_FAILED,
							LibUsbEnum.LIBUSB_ERROR_NO_MEM.name()));
			break;	
		case LIBUSB_ERROR_NOT_SUPPORTED:
			monitor.getEvent().setMessage(
					NLS.bind(Messages.ERROR_USB_OPEN_FAILED,
							LibUsbEnum.LIBUSB_ERROR_NOT_SUPPORTED.name()));
			break;	
		case LIBUSB_ERROR_OTHER:
			monitor.getEvent().setMessage(
					NLS.bind(Messages.ERROR_USB_OPEN_FAILED,
							LibUsbEnum.LIBUSB_ERROR_OTHER.name()));
			break;	
		default:
			break;
		}
		return needReturn;
	}

	/**
	 * use for the enum type
	 * 
	 * @param index
	 *            the ordinal of the enum constant
	 * @return enum value
	 */
	public static <T> LibUsbEnum getEnum(int index) {
		// The index is an ordinal, not a libusb code. getEnum(2) gives LIBUSB_ERROR_IO. Negative
		// codes would throw ArrayIndexOutOfBoundsException.
		Class<T> clazz  = (Class) LibUsbEnum.class; 
	    T[] c = clazz.getEnumConstants();
		return (LibUsbEnum) c[index];
	}

	public static SubMonitor getSubMonitor() {
		return subMonitor;
	}

	public static void setSubMonitor(SubMonitor subProgressMonitor) {
		CallLibUSBWorker.subMonitor = subProgressMonitor;
	}
	
	
	/**
	 * Return values of the USB library calls
	 *
	 */
	public enum LibUsbEnum {
		/**
		 * The value to indicate Sucess
		 */
		LIBUSB_SUCCESS(0),
		/**
		 * The value to indicate Return TIMEOUT
		 */
		LIBUSB_TIMEOUT(1),
		/**
		 * The value to indicate an I/O error
		 */
		LIBUSB_ERROR_IO(-1),		
		/**
		 * The value to indicate an invalid parameter
		 */
		LIBUSB_ERROR_INVALID_PARAM(-2),		
		/**
		 * The value to indicate access denied
		 */		
		LIBUSB_ERROR_ACCESS(-3),
		/**
		 * The value to indicate no such device
		 */		
		LIBUSB_ERROR_NO_DEVICE(-4),
		/**
		 * The value to indicate entity not found
		 */		
		LIBUSB_ERROR_NOT_FOUND(-5),
		/**
		 * The value to indicate resource busy
		 */		
		LIBUSB_ERROR_BUSY(-6),
		/**
		 * The value to indicate operation timed out
		 */
		LIBUSB_ERROR_TIMEOUT(-7),
		/**
		 * The value to indicate overflow
		 */
		LIBUSB_ERROR_OVERFLOW(-8),
		/**
		 * The value to indicate pipe error
		 */
		LIBUSB_ERROR_PIPE(-9),
		/**
		 * The value to indicate interrupted call
		 */
		LIBUSB_ERROR_INTERRUPTED(-10),
		/**
		 * The value to indicate insufficient memory
		 */
		LIBUSB_ERROR_NO_MEM(-11),
		/**
		 * The value to indicate operation not supported
		 */
		LIBUSB_ERROR_NOT_SUPPORTED(-12),
		/**
		 * The value to indicate other error
		 */
		LIBUSB_ERROR_OTHER(-99),
		;

		/**
		 * Defined enum value
		 */
		private int value = 0;

		/**
		 * private constructor for enum constant 
		 *  value
		 * @param value
		 *            enum value defined
		 */
		private LibUsbEnum(int value) {
			this.value = value;
		}

		/**
		 * Get enum by an int value
		 * 
		 * @param value
		 *            enum value defined
		 * @return a common enum or null(if the value doesn't assign to
		 *         a enum constant)
		 */
		public static LibUsbEnum valueOf(int value) { 
		    // Maps native return codes to constants. This is separate from the enum's implicit
		    // valueOf(String), which looks up by name.
		    switch (value) {
		    case 0:  return LIBUSB_SUCCESS;
		    case 1:  return LIBUSB_TIMEOUT;
		    case -1:  return LIBUSB_ERROR_IO;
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
		    case -99:  return LIBUSB_ERROR_OTHER;
		    default:   return null;
		    } 
		} 
		   

		public int getValue() {
			return value;
		}
	}
}
