/*
 * Runs a DDR burn over USB as a loop that serves file requests from the board. Each pass opens
 * USB, sends "usbtftp start", then reads up to ten replies looking for a "usbtftp" line. A
 * three-token line makes downloadFile send a local file through downloadFileByUsb, and a
 * four-token line makes uploadFile pass a local file to uploadFileByUsb. Both methods resolve
 * names under targetPath with isInsideFolder and read addresses with getAddress. Each served
 * request ends with "usbtftp end" or "usbtftp error" through sendUsbCommand, the USB link is
 * closed in a finally block, and the loop starts over until the monitor is cancelled.
 */
package com.selnelor.fastboot.serial.workers;

import com.selnelor.fastboot.Messages;
import com.selnelor.fastboot.model.FlashType;
import com.selnelor.fastboot.model.ToolType;
import com.selnelor.fastboot.model.TransferWay;
import com.selnelor.fastboot.model.define.IBurner;
import com.selnelor.fastboot.model.event.EventType;
import com.selnelor.fastboot.model.receive.ReceiveTimeOutException;
import com.selnelor.fastboot.utilitily.FileUtils;
import com.obvelin.selnelor.platform.api.statistics.HiToolStatistics;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class DdrBurnerWorker extends PartitionBurnerWorker {

	/**
	 * Control strings sent to the board: start opens a session, end closes a served request and
	 * error aborts one.
	 */
	public final static String commontStart = "usbtftp start";
	public final static String commontError = "usbtftp error";
	public final static String commontEnd = "usbtftp end";
	/**
	 * Token counts of a request line after splitting on spaces: three for a download (keyword, hex
	 * address, file name), four for an upload (plus a hex length).
	 */
	public final static int DOWNLOADCOMMANDLENGTH = 3;
	public final static int UPLOADCOMMANDLENGTH = 4;
	/**
	 * How many reads the inner loop makes, empty or not, before it gives up on a session.
	 */
	private final static int receivedNumber = 10;

	/**
	 * constructor
	 * 
	 */
	public DdrBurnerWorker(final IBurner burner, final ToolType toolType) {
		super(burner, toolType);
		this.burner = burner;
	}

	/**
	 * Every exit returns true: either the transfer way is not USB, or the monitor is cancelled.
	 * Progress is set up as 100 units before the loop.
	 */
	public boolean burn(final IProgressMonitor m, final String targetPath) {
		// Hi Tool statistics start.
		HiToolStatistics.INSTANCE.logUsage(
				Messages.FASTBOOT_MessageDialog_Title, "Ddr burn",
				"ChipName: "
						+ burner.getBurnContext().getDeviceSetting().getName());
		HiToolStatistics.INSTANCE
				.logToolInUse(Messages.FASTBOOT_MessageDialog_Title);
		// Hi Tool statistics end.
		final String strDebug = getVersionInfo("Ddr burn");
		CallLibJTAGWorker.printDebugInfo(strDebug);
		// set event type
		monitor.getEvent().init(EventType.DDR_BURN);
		m.beginTask("Ddr burn", 100);
		setProgressMonitor(m);

		// download via usb
		final TransferWay curTransferWay = getBurner().getBurnContext()
				.getTransferWay();
		// Only the two USB transfer ways are served; any other way logs a warning and returns
		// without touching the device.
		if (curTransferWay != TransferWay.USBBootrom
				&& curTransferWay != TransferWay.USBNonNude) {
			warningln("\n" + Messages.DdrComposite_OnlyUsb); // DDR and run only
																// USB burning
																// is
																// supported.
			return true;
		}
		setFlashType(FlashType.ddr);
		while (true) {

			// If opening fails, nothing is sent; the finally block still closes USB and the outer
			// loop retries.
			final boolean re = waitOpenUsb(m);
			m.worked(20);
			try {
				if (re) {
					// A cancel seen right after opening tells the board to abort before returning.
					if (m.isCanceled()) {
						sendUsbCommand(commontError);
						return true;
					}
					// Its return value is discarded; it runs before the start command is sent.
					getCurReceived();
					// If the start command fails, an error is sent and the outer loop reopens USB.
					if (sendUsbCommand(commontStart)) {
						m.worked(30);
					} else {
						// try to open the usb connection again
						sendUsbCommand(commontError);
						continue;
					}

					String commands = null;
					int number = 0;// receive message number
					while (!m.isCanceled()) {
						// Timeout
						if (number == receivedNumber) {
							infoln("\nrequest information number:\t" + number);
							break;
						}

						commands = getCurUsbCommonReceived();
						if (commands == null || commands.length() <= 0) {
							infoln("\nrequest information is empty.\t");
							number++;
							continue;
						}
						// Only the first line of a multi-line reply is parsed: "usbtftp 1000
						// a.bin\nok" becomes "usbtftp 1000 a.bin".
						int pos = commands.indexOf("\n");
						if (pos > 0) {
							commands = commands.substring(0, pos);
						}
						commands = commands.trim();
						infoln("\nrequest information:" + "\t" + commands);
						// The prefix test ignores case; splitting on single spaces then decides
						// the request kind by token count.
						if (commands.toLowerCase().startsWith("usbtftp ")) {
							final String[] fileInfo = commands.split(" ");
							if (fileInfo.length < DOWNLOADCOMMANDLENGTH) {
								warning("\nSend command format error, refer to ' usbtftp get addr file '.");
								sendUsbCommand(commontError);
								break;
							}
							// A line with more than four tokens is neither served nor rejected
							// here, but still ends with the end command below.
							if (fileInfo.length == DOWNLOADCOMMANDLENGTH) {
								downloadFile(fileInfo, targetPath, m);
							} else if (fileInfo.length == UPLOADCOMMANDLENGTH) {
								uploadFile(fileInfo, targetPath, m);
							}
							// After a sent end, sleeping 300 ms delays the close in the finally
							// block.
							if (sendUsbCommand(commontEnd)) {
								try {
									Thread.sleep(300);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								break;
							} else {
								// Either way the session ends after one request, and the outer
								// loop reopens USB for the next one.
								sendUsbCommand(commontError);
								break;
							}
						}
						number++;
					}
				}
			} finally {
				// Runs on every pass, including after a failed open or a return on cancel.
				CallLibUSBWorker.closeUsb();
			}
			if (m.isCanceled()) {
				return true;
			}
		}// while
	}

	/**
	 * upload file
	 * 
	 * @param params
	 * @param targetPath
	 * @param m
	 */
	private void uploadFile(final String[] params, final String targetPath,
			final IProgressMonitor m) {
		final String addrString = params[1];
		final String fileName = params[2];
		final String readLen = params[3];

		// The file name comes from the board, so it is resolved against targetPath and checked
		// before any delete or transfer.
		final File file = new File(targetPath + File.separator + fileName);
		if (!isInsideFolder(targetPath, file)) {
			warning("\nFile name error :\t" + fileName);
			sendUsbCommand(commontError);
			return;
		}
		// An existing file of the same name is deleted first.
		if (file.exists()) { // remove the existing file
			FileUtils.deleteFile(file);
		}
		m.setTaskName("Uploading File : " + file.getName());
		m.worked(50);
		// Reports into 100 units of the UI monitor; flag 4 is
		// SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK.
		final SubProgressMonitor ms = new SubProgressMonitor(uimonitor, 100,
				4);
		uimonitor.setTaskName("Uploading " + file.getName());
		ms.setTaskName("Uploading File : " + file.getName());
		infoln("\nSend command:\t" + "Uploading File : " + file.getName());

		// getAddress returns -1 for unparsable hex, which is rejected here; a zero length is
		// rejected below.
		final int uploadAddr = getAddress(addrString);
		if (uploadAddr == -1) {
			warning("\nmemory address error :\t" + addrString);
			sendUsbCommand(commontError);
			return;
		}

		final int uploadLen = getAddress(readLen);// get upload length
		if (uploadLen == 0) {
			warning("\nmemory address length error :\t" + uploadLen);
			sendUsbCommand(commontError);
			return;
		}
		// using Usb
		boolean loadSuccess = CallLibUSBWorker.uploadFileByUsb(frameSetting,
				burner, ms, file);
		if (!loadSuccess) {
			returnError(Messages.ERROR_INFO_USB_UPLOAD_FAILED);
			sendUsbCommand(commontError);
			return;
		}
		m.worked(80);
	}

	/**
	 * download file
	 * 
	 * @param params
	 * @param targetPath
	 * @param m
	 */
	private void downloadFile(final String[] params, final String targetPath,
			final IProgressMonitor m) {
		final String addrString = params[1];
		final String fileName = params[2];

		final File file = new File(targetPath + File.separator + fileName);

		// Same containment check as uploadFile; a missing file is then reported to the board as an
		// error.
		if (!isInsideFolder(targetPath, file)) {
			warning("\nFile name error :\t" + fileName);
			sendUsbCommand(commontError);
			return;
		}

		if (!file.exists()) {
			warning("\nFile does not exist:\t" + file.getPath());
			sendUsbCommand(commontError);
			return;
		}
		m.setTaskName("Downloading File : " + file.getName());
		m.worked(50);
		final SubProgressMonitor ms = new SubProgressMonitor(uimonitor, 100,
				4);
		uimonitor.setTaskName("Burning " + file.getName());
		ms.setTaskName("Downloading File : " + file.getName());
		infoln("\nSend command:\t" + "Downloading File : " + file.getName());

		// A parsed address of zero is rejected before the transfer.
		final int downloadAddr = getAddress(addrString);
		if (downloadAddr == 0) {
			warning("\nDownload memory address Error :\t" + addrString);
			sendUsbCommand(commontError);
			return;
		}
		// using Usb
		boolean loadSuccess = CallLibUSBWorker.downloadFileByUsb(frameSetting,
				burner, ms, file, downloadAddr);
		if (!loadSuccess) {
			returnError(Messages.ERROR_INFO_USB_DOWNLOAD_FAILED);
			sendUsbCommand(commontError);
			return;
		}
		m.worked(80);
	}

	/**
	 * check that a file lies within the given folder
	 * 
	 * @param basePath
	 * @param file
	 * @return
	 */
	private static boolean isInsideFolder(final String basePath, final File file) {
		try {
			// Both paths are canonicalized, which resolves ".." and symbolic links. A separator is
			// appended so that "/img2/a" does not pass for base "/img", and "../etc/x" under
			// "/img" resolves to "/etc/x" and is refused. Any IOException while resolving yields
			// false.
			final String base = new File(basePath + File.separator)
					.getCanonicalPath();
			final String prefix = base.endsWith(File.separator) ? base : base
					+ File.separator;
			return file.getCanonicalPath().startsWith(prefix);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * get address
	 * 
	 * @param addrString
	 * @return
	 */
	private int getAddress(final String addrString) {
		String temp = addrString;
		int uploadAddr = -1;
		// A leading "0x" or "0X" is stripped and anything from the first newline on is dropped,
		// then the rest is read as hex: "0x1000" gives 4096. The value is parsed as a long, then
		// narrowed to int, which keeps the low 32 bits.
		if (temp.toLowerCase().indexOf("0x") == 0) {
			temp = temp.substring(2, temp.length());
		}
		int pos = temp.indexOf("\n");
		if (pos > 0) {
			temp = temp.substring(0, pos);
		}
		try {
			uploadAddr = (int) Long.parseLong(temp, 16);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			// -1 tells callers that parsing failed.
			return -1;
		}
		return uploadAddr;
	}

	/**
	 * send usb tftp command start,end,error
	 * 
	 * @param infocmd
	 * @return
	 */
	private boolean sendUsbCommand(final String infocmd) {
		try {
			// A false from sendCommand is reported through returnError and passed back as false.
			if (sendCommand(infocmd)) {
				return true;
			} else {
				returnError("Failed to send command " + infocmd + ". ");
				return false;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ReceiveTimeOutException e) {
			e.printStackTrace();
		}
		return true;
	}
}
