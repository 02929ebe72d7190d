/*
 * Base class for device burners that holds the BurnContext and supplies shared validation,
 * connection and teardown helpers. checkBeforeBurn runs validNetConfig, which first checks that a
 * serial port is set for serial-based transfer ways. For network transfer ways it then checks the
 * server IP, the board's MAC, IP, mask and gateway, and the address relations, stopping at the
 * first failure. Validators signal success with null or OK_STATUS, and isOK accepts both.
 * Subclasses provide the worker through getBurnerWorker, which closeByTrans uses when releasing
 * the channel that matches the transfer way.
 */
package com.selnelor.fastboot.model.devices.burners;

import com.selnelor.fastboot.Messages;
import com.selnelor.fastboot.commands.I2cCommand;
import com.selnelor.fastboot.log.Log;
import com.selnelor.fastboot.model.BoardConfig;
import com.selnelor.fastboot.model.BurnContext;
import com.selnelor.fastboot.model.LocalConfig;
import com.selnelor.fastboot.model.TransferWay;
import com.selnelor.fastboot.model.config.PreferenceConfig;
import com.selnelor.fastboot.model.define.IFastbootProgressMonitor;
import com.selnelor.fastboot.model.devices.unknown.UnknownDevice;
import com.selnelor.fastboot.model.receive.ReceiveTimeOutException;
import com.selnelor.fastboot.preferences.FastbootPreferences;
import com.selnelor.fastboot.serial.workers.AbstractBurnerWorker;
import com.selnelor.fastboot.serial.workers.CallLibBootromWorker;
import com.selnelor.fastboot.serial.workers.CallLibJTAGWorker;
import com.selnelor.fastboot.serial.workers.CallLibUSBWorker;
import com.selnelor.fastboot.serial.workers.CommonBurnerWorker;
import com.selnelor.fastboot.serial.workers.SerialPort;
import com.selnelor.fastboot.utilitily.HiToolUtils;
import com.selnelor.fastboot.utilitily.IPUtils;
import com.selnelor.fastboot.utilitily.PropertiesUtility;
import com.selnelor.fastboot.views.FastbootView;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.Socket;
import java.util.TooManyListenersException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;
import org.obvelin.tftp.hitool.TFTPService;

public abstract class AbstractBurner {
	/**
	 * handleSerialPortInUse sends this text to the monitor as a warning and then to a dialog or
	 * the Log.
	 */
	protected String msg_serialPort_cannot_be_connected = "Can not connect to the Serial Port! It may be in use.";

	private BurnContext burnContext;
	protected String programmerFile;
	private SerialPort serialPort;

	public AbstractBurner(BurnContext burnContext) {
		this.burnContext = burnContext;
	}

	public String getProgrammerFile() {
		return programmerFile;
	}

	public void setProgrammerFile(String programmerFile) {
		this.programmerFile = programmerFile;
	}

	public BurnContext getBurnContext() {
		return burnContext;
	}

	protected void handleTftpStartFailed() {
		if (!HiToolUtils.isCmdLine()) {
			MessageDialog.openWarning(Display.getDefault().getActiveShell(), Messages.FASTBOOT_WARNING_Title,
					Messages.PartitionBurner_msg_start_Tftp_server_failed_on_port_69);
		} else {
			Log.errorln(Messages.PartitionBurner_msg_start_Tftp_server_failed_on_port_69);
		}
	}

	/**
	 * Copies TFTP tuning from GUI preferences or PreferenceConfig into the static TFTPService.
	 * Without TFTP window support only the block count is forced to 1; the other settings keep
	 * their earlier values. The device setting must be an UnknownDevice, or the cast throws.
	 */
	protected void getTftpPreferenceValue() {
		UnknownDevice deviceSetting = (UnknownDevice) burnContext.getDeviceSetting();
		boolean isSupportTFTPWin = deviceSetting.isSupportTFTPWin();
		if (isSupportTFTPWin) {
			if (!HiToolUtils.isCmdLine()) {
				TFTPService.setWinSizeOpen(FastbootPreferences.isOpenTftpWindowSize());
				TFTPService.setWinSizeBlockCount(FastbootPreferences.getInt("selnelor.fastboot.tftp.windowSize.blockCount"));
				TFTPService.setSettingRetransmit(FastbootPreferences.getInt("selnelor.fastboot.tftp.retry.count"));
				TFTPService.setSettingIgnoreBlockAck(FastbootPreferences.isTftpIgnoreBlockAck());
			} else {
				TFTPService.setWinSizeOpen(PreferenceConfig.isTftpWinSizeOpen());
				TFTPService.setWinSizeBlockCount(PreferenceConfig.getTftpWinSizeBlockCount());
				TFTPService.setSettingRetransmit(PreferenceConfig.getTftpRetryCount());
				TFTPService.setSettingIgnoreBlockAck(PreferenceConfig.isTftpLostEnable());
			}
		} else {
			TFTPService.setWinSizeBlockCount(1);
		}
	}

	/**
	 * The monitor is unused; host and port come from the "serialServerIp" and "serialServerPort"
	 * properties.
	 */
	public Socket createSocket(IFastbootProgressMonitor monitor, AbstractBurnerWorker worker) {
		String serialServerIp = PropertiesUtility.queryForString("serialServerIp");
		String serialPortName = PropertiesUtility.queryForString("serialServerPort");
		Socket socket = worker.createSocketConnection(serialServerIp, serialPortName);
		return socket;
	}

	/**
	 * Opens the port and then calls begin even if the result is null. If the result is null or
	 * creation threw, the exception message goes on the event and the finally block calls finish,
	 * even when begin never ran. Returns null on failure.
	 */
	public SerialPort openSerailPort(IFastbootProgressMonitor monitor, AbstractBurnerWorker worker, String serialPort) {
		this.serialPort = null;
		boolean success = false;
		try {
			this.serialPort = worker.createConnection(serialPort);
			if (monitor != null) {
				monitor.begin();
			}
			if (this.serialPort != null) {
				success = true;
			}
		} catch (IOException e) {
			if (monitor != null) {
				monitor.getEvent().setMessage(e.getMessage());
			}
		} catch (TooManyListenersException e) {
			if (monitor != null) {
				monitor.getEvent().setMessage(e.getMessage());
			}
		} finally {
			if (!success) {
				if (monitor != null) {
					monitor.finish();
				}
			}
		}
		return this.serialPort;
	}

	protected abstract AbstractBurnerWorker getBurnerWorker();

	// 验证串口
	protected IStatus validSerialPort() {
		LocalConfig localConfig = burnContext.getLocalConfig();
		String serialPort = localConfig.getComPort();
		TransferWay transferWay = getBurnContext().getTransferWay();
		// Only these serial-based transfer ways require a COM port name; every other way passes.
		Boolean needCheckSerial = transferWay == TransferWay.Serial || transferWay == TransferWay.Net || transferWay == TransferWay.NetNonNude
				|| transferWay == TransferWay.Uart2Compress || transferWay == TransferWay.UsbAndSerial;
		if (needCheckSerial && (serialPort == null || serialPort.isEmpty())) {
			return error(Messages.AbstractBurner_msg_serialPort_is_null);
		}
		return Status.OK_STATUS;
	}

	protected IStatus validLocalConfig() {
		IStatus validSerialPort = validSerialPort();
		if (!isOK(validSerialPort)) {
			return validSerialPort;
		}
		return Status.OK_STATUS;
	}

	protected void handleSerialPortInUse(IFastbootProgressMonitor monitor) {
		if (monitor != null) {
			monitor.getEvent().setType(null);
			monitor.getEvent().setSuccess(false);
			monitor.warnln(msg_serialPort_cannot_be_connected);
		}
		if (!HiToolUtils.isCmdLine()) {
			Display.getDefault().syncExec(new Runnable() {
				@Override
				public void run() {
					MessageDialog.openWarning(Display.getDefault().getActiveShell(), Messages.FASTBOOT_WARNING_Title, msg_serialPort_cannot_be_connected);
				}
			});
		} else {
			Log.errorln(msg_serialPort_cannot_be_connected);
		}
	}

	/**
	 * Only marks the job as user-initiated, which makes Eclipse show its progress dialog; null is
	 * ignored.
	 */
	protected void showProgressDialog(Job job) {
		if (job == null) {
			return;
		}
		job.setUser(true);
	}

	protected IStatus validNetConfig() {
		TransferWay transferWay = getBurnContext().getTransferWay();
		// JTAGAndNet skips the serial port check.
		if (transferWay != TransferWay.JTAGAndNet) {
			IStatus local = validLocalConfig();
			if (!isOK(local)) {
				return local;
			}
		}
		IStatus check = null;
		if (transferWay == TransferWay.Net || transferWay == TransferWay.UsbTransNet || transferWay == TransferWay.JTAGAndNet
				|| transferWay == TransferWay.NetNonNude) {
			// validBoardConfig runs before validSameNet, so validSameNet never meets a null
			// gateway, IP or mask.
			check = checkServieIP();
			if (!isOK(check)) {
				return check;
			}
			check = validBoardConfig();
			if (!isOK(check)) {
				return check;
			}
			check = validSameNet();
			if (!isOK(check)) {
				return check;
			}
		}
		// Returns null on success and for non-network transfer ways, so callers must test with
		// isOK, not status.isOK().
		return null;
	}

	protected IStatus checkServieIP() {
		String[] serverIps = IPUtils.getServerIps();
		String currentServerIp = burnContext.getLocalConfig().getServerIp();
		boolean flag = false;
		// Passes only if the configured server IP equals one entry from IPUtils.getServerIps(),
		// ignoring case; a null configured IP never matches.
		for (int i = 0; i < serverIps.length; i++) {
			if (serverIps[i].equalsIgnoreCase(currentServerIp)) {
				flag = true;
				break;
			}
		}
		if (!flag) {
			return error(Messages.PartitionBurner_msg_check_serviceIp);
		}
		return Status.OK_STATUS;
	}

	private IStatus validSameNet() {
		BoardConfig boardConfig = burnContext.getBoardConfig();
		String gateway = boardConfig.getGateway();
		String ip = boardConfig.getIp();
		String subnetMask = boardConfig.getSubnetMask();
		LocalConfig localConfig = burnContext.getLocalConfig();
		String serverIp = localConfig.getServerIp();
		if (gateway.equals(ip)) {
			return error(Messages.AbstractBurner_msg_gateway_and_ip_are_same);
		}
		if (ip.equals(serverIp)) {
			return error(Messages.AbstractBurner_msg_boardip_and_serverip_are_same);
		}
		// The same-subnet check is optional, taken from GUI preferences or PreferenceConfig
		// depending on the mode.
		boolean needCheckSameNetWork = false;
		if (!HiToolUtils.isCmdLine()) {
			needCheckSameNetWork = FastbootPreferences.isCheckSameNetWork();
		} else {
			needCheckSameNetWork = PreferenceConfig.isCheckNetWork();
		}
		if (needCheckSameNetWork) {
			if (!IPUtils.isOnTheSameNetIP(gateway, ip, subnetMask)) {
				return error(Messages.AbstractBurner_msg_boardip_and_serverip_are_same);
			}
			if (!IPUtils.isOnTheSameNetIP(serverIp, ip, subnetMask)) {
				return error(Messages.AbstractBurner_msg_boardip_and_serverip_are_not_on_the_same_net);
			}
		}
		return null;
	}

	protected IStatus validBoardConfig() {
		LocalConfig localConfig = burnContext.getLocalConfig();
		String serverIp = localConfig.getServerIp();
		if (serverIp == null || serverIp.isEmpty()) {
			return error(Messages.AbstractBurner_msg_serverIP_is_null);
		}
		BoardConfig boardConfig = burnContext.getBoardConfig();
		String mac = boardConfig.getMac();
		if (mac == null || mac.isEmpty()) {
			return error(Messages.AbstractBurner_msg_macAddress_is_null);
		}
		if (!IPUtils.isValidMac(mac)) {
			return error(Messages.AbstractBurner_msg_macAddress_is_invalid);
		}
		// Separators must sit exactly at every third position. For example, "00:1A:2B:3C:4D:5E"
		// has ':' at indexes 2, 5, 8, 11 and 14 and nowhere else, so it passes; "001A:2B:..."
		// fails at index 2.
		for (int i = 0; i < mac.length(); i++) {
			if ((i + 1) % 3 == 0) {
				if (mac.charAt(i) != ':') {
					return error(Messages.AbstractBurner_msg_macAddress_is_invalid);
				}
			} else {
				if (mac.charAt(i) == ':') {
					return error(Messages.AbstractBurner_msg_macAddress_is_invalid);
				}
			}
		}

		String ip = boardConfig.getIp();
		if (ip == null || ip.isEmpty()) {
			return error(Messages.AbstractBurner_msg_serverIP_is_null);
		}
		String subnetMask = boardConfig.getSubnetMask();
		if (IPUtils.isBlank(subnetMask)) {
			return error(Messages.AbstractBurner_msg_subnetMask_is_null);
		}
		String gateway = boardConfig.getGateway();
		if (IPUtils.isBlank(gateway)) {
			return error(Messages.AbstractBurner_msg_gateway_is_null);
		}
		return Status.OK_STATUS;
	}

	/**
	 * On the command line the message is also written to the Log; the returned status always has
	 * ERROR severity.
	 */
	public IStatus error(String msg) {
		if (HiToolUtils.isCmdLine()) {
			Log.errorln(msg);
		}
		return new Status(IStatus.ERROR, "com.selnelor.fastboot", msg);
	}

	/**
	 * A null status counts as success, matching the null returns of validNetConfig and
	 * validSameNet.
	 */
	protected boolean isOK(IStatus status) {
		if (status == null || status.isOK()) {
			return true;
		}
		return false;
	}

	public IStatus checkBeforeBurn() {
		return validNetConfig();
	}

	/**
	 * Default does nothing and reports 0; subclasses that erase override it.
	 */
	public int erase(IFastbootProgressMonitor fastbootMonitor, CommonBurnerWorker worker) {
		return 0;
	}

	/**
	 * A background thread queues a runnable on the UI thread, which shows a non-forking,
	 * non-cancelable progress dialog while TFTPService stops. The monitor's finish runs in finally
	 * even if stop throws; exceptions from the dialog are ignored. This needs an SWT Display, so
	 * it serves GUI mode.
	 */
	protected void shutDownTFTP(final IFastbootProgressMonitor fastbootMonitor) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						// 停止TFTP
						ProgressMonitorDialog dialog = new ProgressMonitorDialog(Display.getDefault().getActiveShell());
						try {
							dialog.run(false, false, new IRunnableWithProgress() {
								@Override
								public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
									try {
										monitor.setTaskName(Messages.AbstractBurner_shuting_down_TFTP_Server_Please_wait_for_a_moment);
										TFTPService.TFTPSERVICE.stop();
									} finally {
										fastbootMonitor.finish();
									}
								}
							});
						} catch (InvocationTargetException | InterruptedException e) {

						}
					}
				});
			}
		}).start();
	}

	protected void closeByTrans() {
		AbstractBurnerWorker worker = getBurnerWorker();
		TransferWay transferWay = getBurnContext().getTransferWay();
		// Each transfer way belongs to at most one group, so only one branch below releases a
		// channel.
		boolean isI2C = transferWay == TransferWay.Usb2I2c || transferWay == TransferWay.I2CBootrom;
		boolean isUsb = transferWay == TransferWay.USBBootrom || transferWay == TransferWay.USBNonNude || transferWay == TransferWay.UsbAndSerial;
		boolean isJtag = transferWay == TransferWay.JTAG || transferWay == TransferWay.JTAGAndNet || transferWay == TransferWay.JTAGAndSerial;
		if (isI2C) {
			I2cCommand.I2cCloseChannel();
			worker.infoln("\nI2C channels were closed successfully.");
		} else if (isUsb) {
			CallLibUSBWorker.closeUsb(transferWay);
			worker.infoln("\nUSB channels were closed successfully.");
		} else if (isJtag) {
			// On that series with fastboot running, "reset" is sent without waiting for a reply;
			// I/O errors and timeouts are ignored so the JTAG release still happens.
			if (FastbootView.isHi3231V530Series() && FastbootView.isFastbootStart()) {
				String resetCommand = "reset";// reset
				try {
					worker.sendCommandNoReturnValue(resetCommand);
				} catch (IOException | ReceiveTimeOutException e) {
				}
			}
			CallLibJTAGWorker.releaseJtag();
			worker.infoln("\nJTAG channels were closed successfully.");
		} else if (transferWay == TransferWay.UDP) {
			// -1 means no UDP descriptor is open, so the socket is closed only when one exists.
			if (CallLibBootromWorker.getUdpFd() != -1) {
				CallLibBootromWorker.closeSocket();
			}
		} else if (transferWay == TransferWay.Serial && getBurnContext().getBoardConfig().isSocket()) {
			if (CallLibBootromWorker.getSocketFd() != -1) {
				CallLibBootromWorker.DestroySerialComm(CallLibBootromWorker.getSocketFd());
			}
		}
	}
}
