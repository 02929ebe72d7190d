/*
 * Serves DDR memory transfers over USB. burn waits for a USB link, sends 'usbtftp start', then
 * reads up to ten replies looking for a line that begins with 'usbtftp'. A three-token request
 * downloads a local file to a board address, and a four-token request uploads a memory range into
 * a local file. Both kinds of request are kept inside the given directory by isInsideDirectory.
 * Each session ends with 'usbtftp end' or 'usbtftp error' sent through sendUsbCommand, and the
 * finally block closes the USB link before the next wait.
 */
package com.selnelor.fastboot.serial.workers;

import com.selnelor.fastboot.Messages;
import com.selnelor.fastboot.model.FlashType;
import com.selnelor.fastboot.model.TransferWay;
import com.selnelor.fastboot.model.define.IBurner;
import com.selnelor.fastboot.model.event.EventType;
import com.selnelor.fastboot.model.receive.ReceiveTimeOutException;
import com.selnelor.fastboot.utilitily.FileUtils;
import com.obvelin.selnelor.platform.api.statistics.HiToolStatistics;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class DdrBurnerWorker extends PartitionBurnerWorker {

	public DdrBurnerWorker(IBurner burner) {
		super(burner);
		this.burner = burner;
	}

	/**
	 * Control lines sent to the board: start opens a session, end follows a handled request, and
	 * error aborts it.
	 */
	public static final String commontStart = "usbtftp start"; //$NON-NLS-1$ 
	public static final String commontError = "usbtftp error"; //$NON-NLS-1$
	public static final String commontEnd = "usbtftp end"; //$NON-NLS-1$

	/**
	 * Token counts of a request split on spaces: 'usbtftp addr file' is a download and 'usbtftp
	 * addr file length' is an upload.
	 */
	public static final int DOWNLOADCOMMANDLENGTH = 3;

	public static final int UPLOADCOMMANDLENGTH = 4;

	/**
	 * commond loop receive number
	 */
	private static final int receivedNumber = 10;

	/**
	 * Returns true on cancellation or when the transfer way is not USBNonNude or USBBootrom.
	 * Otherwise the outer loop serves one session after another, so the call blocks until the user
	 * cancels.
	 */
	public boolean burn(IProgressMonitor uiMonitor,String directory){

		HiToolStatistics.INSTANCE.logUsage(Messages.FASTBOOT_MessageDialog_Title,"Ddr burn", "ChipName: " + burner.getBurnContext().getDeviceSetting().getName());
		HiToolStatistics.INSTANCE.logToolInUse(Messages.FASTBOOT_MessageDialog_Title);
		String versionInfo = getVersionInfo("Ddr burn");
		CallLibJTAGWorker.printDebugInfo(versionInfo);
		monitor.getEvent().init(EventType.DDR_BURN);
		uiMonitor.beginTask("Ddr burn", 100);
		setProgressMonitor(uiMonitor);
		TransferWay curTransferWay = (TransferWay) this.getBurner()
				.getBurnContext().getTransferWay();
		if ((curTransferWay == TransferWay.USBNonNude) || (curTransferWay == TransferWay.USBBootrom)) {
			this.setFlashType(FlashType.ddr);
			// keep serving usb sessions until the user cancels
			while (true) {
				boolean startResult = waitOpenUsb(uiMonitor, curTransferWay);
				uiMonitor.worked(20);
				// The labelled try lets a failed open break straight to the finally. The link is
				// then closed and cancellation checked before the loop waits again.
				session: try {
					if(!startResult)
						break session;
					if (uiMonitor.isCanceled()) {
						this.sendUsbCommand(commontError);
						return true;
					}
					this.getCurReceived();
					if (this.sendUsbCommand(commontStart)) {
						/*
						 * start executing download operation usb and write.
						 */
						uiMonitor.worked(30);
						String received = null;
						int number = 0;
						// Reads replies until one usbtftp request is handled, ten reads are used,
						// or the user cancels.
						while (true) {
							if (uiMonitor.isCanceled()) {
								break;
							} else if (number == receivedNumber) {
								infoln("\n" + "request information number:" + "\t" + number);
								break;
							} else {
								received = this.getCurUsbCommonReceived();

								if ((received == null) || (received.length() <= 0)) {
									infoln("\n" + "request information is empty." + "\t");
									number++;

								} else {

									// Only the first line of a reply is kept; because of index >
									// 0, a reply that starts with a newline is left whole and only
									// trimmed.
									int index = received.indexOf("\n");
									if (index > 0) {
										received = received.substring(0, index);
									}
									received = received.trim();
									infoln("\n" + "request information:" + "\t" + received);
									if (received.toLowerCase().startsWith("usbtftp ")) //$NON-NLS-1$
									{
										// For example, 'usbtftp 0x80000000 a.bin' gives three
										// tokens and a download, while 'usbtftp 0x80000000
										// dump.bin 1000' gives four and an upload of 0x1000 bytes.
										// With more than four tokens neither helper runs, but end
										// is still sent.
										String[] commons = received.split(" "); //$NON-NLS-1$
										if (commons.length < DOWNLOADCOMMANDLENGTH) {
											warning("\nSend command format error, refer to ' usbtftp get addr file '."); //$NON-NLS-1$
											this.sendUsbCommand(commontError);
											break;
										} else if (commons.length == DOWNLOADCOMMANDLENGTH) {
											this.downloadFile(commons,directory,uiMonitor,curTransferWay);
										} else if (commons.length == UPLOADCOMMANDLENGTH) {
											this.uploadFile(commons,directory,uiMonitor);
										}
										// End is sent even when a helper has already sent error
										// for a bad request. If end cannot be sent, error follows
										// and the session stops.
										boolean sendEndResult = this.sendUsbCommand(commontEnd);
										if (!sendEndResult) {
											this.sendUsbCommand(commontError);
											break;
										}
										try {
											Thread.sleep(300);
										} catch (InterruptedException e) {
										}
										// One handled request ends the session, and the outer loop
										// reopens USB for the next request.
										break;
									}
									number++;
								}
							}
						}
					} else {
						this.sendUsbCommand(commontError);
						// continue still runs the finally, so the link is closed before the next
						// wait.
						continue;
					}
				} finally {
					CallLibUSBWorker.closeUsb(curTransferWay);
				}
				if (uiMonitor.isCanceled()) {
					return true;
				}
			}
		} else {
			warningln("\n" + Messages.DdrComposite_OnlyUsb);
			return true;
		}
	}

    /**
     * upload file  
     * 
     * @param commons
     * @param directory
     * @param uiMonitor
     */
    private void uploadFile(String[] commons, String directory, IProgressMonitor uiMonitor) {
        String addressStr = commons[1];
        String fileName = commons[2];
        String lengthStr = commons[3];
        // The name comes straight from the board's request, so it is joined to the directory and
        // checked before anything is deleted or written.
        File file = new File(directory + File.separator + fileName);
        if (!isInsideDirectory(file, directory)) {
            warning("\n" + "File name error :" + "\t" + fileName); //$NON-NLS-1$
            this.sendUsbCommand(commontError);
            return;
        }
        // An existing file of that name is deleted first, so the upload starts from no file.
        if (file.exists()) {
            FileUtils.deleteFile(file);
        }
        uiMonitor.setTaskName("Uploading File : " + file.getName() ); //$NON-NLS-1$
        uiMonitor.worked(50);
        SubMonitor subProgressMonitor = SubMonitor.convert(uimonitor, "", 100); //$NON-NLS-1$
        uimonitor.setTaskName("Uploading " + file.getName() );
        subProgressMonitor.setTaskName("Uploading File : " + file.getName() ); //$NON-NLS-1$
        infoln("\n" + "Send command:" + "\t" + "Uploading File : " + file.getName());

        // getAddress returns -1 when the text is not hex.
        int ddrAddress = getAddress(addressStr);
        if (ddrAddress == -1) {
            warning("\n" + "memory address error :" + "\t" + addressStr);
            this.sendUsbCommand(commontError);
            return;
        }
        // The length is parsed as hex too, so '1000' means 4096 bytes; a zero length is rejected.
        int length = getAddress(lengthStr);
        if (length == 0) {
            warning("\n" + "memory address length error :" + "\t" + length);
            this.sendUsbCommand(commontError);
            return;
        }

        // Address and length are parsed, checked and passed to the call.
        boolean loadResult = CallLibUSBWorker.uploadFileByUsb(file, 
                ddrAddress, length ,getBurner().getBurnContext().getTransferWay());

        if (!loadResult) {
            this.returnError(Messages.ERROR_INFO_USB_UPLOAD_FAILED);
            this.sendUsbCommand(commontError);
            return;
        }
        uiMonitor.worked(80);
    }
    
	/**
	 * download file operation
	 * 
	 * @param commons
	 *            instructions for splitting
	 * @param directory
	 *            the directory of the file
	 * @param uiMonitor
	 *            progress bar
	 * @param curTransferWay
	 *            burn way USBBootrom or USBNonNude
	 */
	private void downloadFile(String[] commons, String directory,
			IProgressMonitor uiMonitor, TransferWay curTransferWay) {
		String addressStr = commons[1];
		String fileName = commons[2];
		// Same name check as the upload, and the file must already exist, because its content is
		// sent to the board.
		File file = new File(directory + File.separator + fileName);
		if (!isInsideDirectory(file, directory)) {
			warning("\n" + "File name error :" //$NON-NLS-1$
					+ "\t" + fileName); //$NON-NLS-1$
			this.sendUsbCommand(commontError);
			return;
		}
		if (!file.exists()) {
			warning("\n" + "File does not exist:" //$NON-NLS-1$
					+ "\t" + file.getPath()); //$NON-NLS-1$
			this.sendUsbCommand(commontError);
			return;
		}
		uiMonitor.setTaskName("Downloading File : " + file.getName() ); //$NON-NLS-1$
		uiMonitor.worked(50);
		SubMonitor subProgressMonitor = SubMonitor.convert(uimonitor, "", 100); //$NON-NLS-1$
		uimonitor.setTaskName("Burning " + file.getName() );
		subProgressMonitor.setTaskName("Downloading File : " + file.getName() ); //$NON-NLS-1$
		infoln("\n" + "Send command:" + "\t" + "Downloading File : " + file.getName());
		

		int ddrAddress = getAddress(addressStr);
		// A parsed address of 0 is rejected before any transfer.
		if (ddrAddress == 0) {
			warning("\n" + "Download memory address Error :" + "\t"
					+ addressStr);
			this.sendUsbCommand(commontError);
			return;
		}

		boolean loadResult = CallLibUSBWorker.downloadFileByUsb(file,
				ddrAddress, curTransferWay);
		if (!loadResult) {
			this.returnError(Messages.ERROR_INFO_USB_DOWNLOAD_FAILED);
			this.sendUsbCommand(commontError);
			return;
		}
		uiMonitor.worked(80);
	}

	/**
	 * check that a file lies within the given directory
	 * 
	 * @param file
	 *            the file
	 * @param directory
	 *            the directory of the file
	 * @return boolean result
	 */
	private static boolean isInsideDirectory(File file, String directory) {
		try {
			File base = new File(directory + File.separator).getCanonicalFile();
			return file.getCanonicalFile().toPath().startsWith(base.toPath());
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * get memory address
	 * 
	 * @param addressStr
	 *            String address
	 * @return int address
	 */
	private int getAddress(String addressStr) {
		int ddrAddress;
		if (addressStr.toLowerCase().indexOf("0x") == 0) { //$NON-NLS-1$
			addressStr = addressStr.substring(2, addressStr.length());
		}
		int index = addressStr.indexOf("\n");
		if (index > 0) {
			addressStr = addressStr.substring(0, index);
		}

		try {
			ddrAddress = (int) Long.parseLong(addressStr, 0x10);
		} catch (NumberFormatException e) {
			return -1;
		}
		return ddrAddress;
	}
	
	/**
	 * send usb command
	 * @param infocmd
	 * @return boolean result
	 */
    private boolean sendUsbCommand(String infocmd) {

        String sendCommond = infocmd;

        try {

            boolean b = this.sendCommand(sendCommond);
            if (!b) {
                this.returnError("Failed to send command " + sendCommond + ". ");
                return false;
            }
        } 
        catch (IOException e) {
            return true;
        }
        catch(ReceiveTimeOutException e){
        	
        }
        return true;
    }
}
