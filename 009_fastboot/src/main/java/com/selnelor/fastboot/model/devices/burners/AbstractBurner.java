/*
 * Base for burners: it holds the shared BurnContext and tool type, checks serial, server and board
 * network settings before a burn, sets up and shuts down the TFTP service, opens the serial port
 * through a worker, and closes the transfer channel afterwards. checkBeforeBurn runs
 * validNetConfig, which runs the local serial check and then the network checks, and returns the
 * first failing status. On each user-facing path the tool type decides whether a problem opens a
 * dialog (Composite) or goes to the log, and whether settings come from FastbootPreferences or
 * PreferenceConfig.
 */
package com.selnelor.fastboot.model.devices.burners;

import com.selnelor.fastboot.Messages;
import com.selnelor.fastboot.commands.I2cCommand;
import com.selnelor.fastboot.log.Log;
import com.selnelor.fastboot.model.BoardConfig;
import com.selnelor.fastboot.model.BurnContext;
import com.selnelor.fastboot.model.LocalConfig;
import com.selnelor.fastboot.model.ToolType;
import com.selnelor.fastboot.model.TransferWay;
import com.selnelor.fastboot.model.config.PreferenceConfig;
import com.selnelor.fastboot.model.define.IFastbootProgressMonitor;
import com.selnelor.fastboot.model.devices.unknown.UnknownDevice;
import com.selnelor.fastboot.model.receive.ReceiveTimeOutException;
import com.selnelor.fastboot.preferences.FastbootPreferences;
import com.selnelor.fastboot.serial.workers.AbstractBurnerWorker;
import com.selnelor.fastboot.serial.workers.CallLibJTAGWorker;
import com.selnelor.fastboot.serial.workers.CallLibUSBWorker;
import com.selnelor.fastboot.utilitily.HiToolUtils;
import com.selnelor.fastboot.utilitily.IPUtils;
import com.selnelor.fastboot.views.FastbootView;

import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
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
	 * Shared source of the local config, board config, device setting and transfer way for every
	 * check and channel choice below.
	 */
	private BurnContext burnContext;
	protected String programmerFile;
	/**
	 * Composite selects warning dialogs and FastbootPreferences; any other value selects log
	 * output and PreferenceConfig.
	 */
	protected ToolType toolType;
	
	protected String msg_serialPort_cannot_be_connected = "Can not connect to the Serial Port! It may be in use.";
	
	
	public AbstractBurner(BurnContext burnContext, ToolType toolType) {
		super();
		this.burnContext = burnContext;
		this.toolType = toolType;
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
		if (toolType == ToolType.Composite) {
			MessageDialog.openWarning(Display.getDefault().getActiveShell(),
					Messages.FASTBOOT_WARNING_Title,
					Messages.PartitionBurner_msg_start_Tftp_server_failed_on_port_69);
		} else {
			Log.errorln(Messages.PartitionBurner_msg_start_Tftp_server_failed_on_port_69);
		}
	}


	/**
	 * Pushes TFTP tuning into the static TFTPService before a transfer. The device setting must be
	 * an UnknownDevice, or the cast throws ClassCastException. When the device does not support
	 * TFTP windows, only the block count is set, to 1, and the other TFTPService settings keep
	 * their current values.
	 */
	protected void getTftpPreferenceValue() {
		boolean isSupportTFTPWin=((UnknownDevice)(burnContext.getDeviceSetting())).isSupportTFTPWin();
		if(isSupportTFTPWin){
			if (toolType == ToolType.Composite) {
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
		}else{
		
			 TFTPService.setWinSizeBlockCount(1);
			
		}
	}
	
	/**
	 * Returns the connection made by the worker, or null when one of the caught exceptions occurs.
	 * On success monitor.begin is called and finishing the monitor is left to the caller. On
	 * failure the exception message goes into the monitor event, or handleSerialPortInUse handles
	 * a port in use, and the finally block finishes the monitor.
	 */
	public SerialPort openSerailPort(IFastbootProgressMonitor monitor,
			AbstractBurnerWorker worker,String serialPortName) {
		SerialPort serialPort = null;
		boolean success = false;
		try {
			serialPort = worker.createConnection(serialPortName);
			if (monitor != null) {
				monitor.begin();
			}

			success = true;
		} catch (IOException e) {
			e.printStackTrace();
			monitor.getEvent().setMessage(e.getMessage());
		} catch (NoSuchPortException e) {
			e.printStackTrace();
			monitor.getEvent().setMessage(e.getMessage());
		} catch (PortInUseException e) {
			handleSerialPortInUse(monitor, e);
		} catch (UnsupportedCommOperationException e) {
			e.printStackTrace();
			monitor.getEvent().setMessage(e.getMessage());
		} catch (TooManyListenersException e) {
			e.printStackTrace();
			monitor.getEvent().setMessage(e.getMessage());
		}finally {
			// success becomes true only after createConnection and begin both return, so finish
			// runs only when the open failed.
			if(!success){
				monitor.finish();
			}
		}
		return serialPort;
	}

	/**
	 * Supplies the worker that closeByTrans uses to report progress and to send the JTAG reset
	 * command.
	 */
	protected abstract AbstractBurnerWorker getBurnerWorker();
	
	
	// about valid configuration
	protected IStatus validSerialPort() {
		LocalConfig localConfig = burnContext.getLocalConfig();
		String comPort = localConfig.getComPort();

		TransferWay transferWay = getBurnContext().getTransferWay();

		// Only these four transfer ways use the serial port, so every other transfer way passes
		// this check even when no COM port is set.
		boolean needCheckSerial = transferWay == TransferWay.Serial
				|| transferWay == TransferWay.Net
				|| transferWay == TransferWay.NetNonNude
				|| transferWay == TransferWay.Uart2Compress;

		if (needCheckSerial && (comPort == null || comPort.isEmpty())) {
			return error(Messages.AbstractBurner_msg_serialPort_is_null);
		}
		return Status.OK_STATUS;
	}

	/**
	 * Wraps only the serial-port check and returns its failing status unchanged.
	 */
	protected IStatus validLocalConfig() {
		IStatus validSerialPort = validSerialPort();
		if (!isOK(validSerialPort)) {
			return validSerialPort;
		}

		return Status.OK_STATUS;
	}
	/**
	 * Marks the monitor event as failed with no type and warns through the monitor, then tells the
	 * user by dialog or log according to the tool type.
	 */
	protected void handleSerialPortInUse(IFastbootProgressMonitor monitor,PortInUseException e) {
		if (monitor != null) {
			monitor.getEvent().setType(null);
			monitor.getEvent().setSuccess(false);
			monitor.warnln(msg_serialPort_cannot_be_connected);
		}

		if (toolType == ToolType.Composite) {
			// syncExec blocks the calling thread until the warning has been shown and closed on
			// the UI thread.
			Display.getDefault().syncExec(new Runnable() {
						@Override
						public void run() {
							MessageDialog.openWarning(Display.getDefault()
									.getActiveShell(),
									Messages.FASTBOOT_WARNING_Title,
									msg_serialPort_cannot_be_connected);
						}
					});
		} else {
			Log.errorln(msg_serialPort_cannot_be_connected);
		}
	}
	/**
	 * Marks the job as user-initiated so the Eclipse job framework shows its progress to the user;
	 * a null job is ignored.
	 */
	protected void showProgressDialog(Job job) {
		if (job == null) {
			return;
		}
		job.setUser(true);
	}
	
	
	protected IStatus validNetConfig() {
		TransferWay transferWay =  getBurnContext().getTransferWay();
		// JTAGAndNet skips the local COM-port check, while every other transfer way must pass it
		// first.
		if ( transferWay != TransferWay.JTAGAndNet) {
			IStatus local = validLocalConfig();
			if (!isOK(local)) {
				return local;
			}			
		}

		// Order matters here: validSameNet calls equals on the gateway and board IP, which
		// validBoardConfig has just checked are present.
		if (transferWay == TransferWay.Net
				|| transferWay == TransferWay.UsbTransNet
				|| transferWay == TransferWay.JTAGAndNet) {
			// server ips
			IStatus check = checkServieIP();
			if (!isOK(check)) {
				return check;
			}

			// board config
			check = validBoardConfig();
			if (!isOK(check)) {
				return check;
			}

			// same network
			check = validSameNet();
			if (!isOK(check)) {
				return check;
			}
			
		}

		// null means every check passed; isOK treats null the same as an OK status.
		return null;
	}
	
	/**
	 * Passes only when the configured server IP is one of the addresses IPUtils.getServerIps
	 * returns.
	 */
	protected IStatus checkServieIP() {
		String[] serverIps = IPUtils.getServerIps();
		String currentServerIp = burnContext.getLocalConfig().getServerIp();
		boolean flag = false;
		for (int i = 0; i < serverIps.length; i++) {
			// The comparison ignores case, and a null current server IP never matches, so it
			// yields the error.
			if (serverIps[i].equalsIgnoreCase(currentServerIp)) {
				flag = true;
				break;
			}
		}
		if(!flag){
			return error(Messages.PartitionBurner_msg_check_serviceIp);
		}
		return Status.OK_STATUS;
	}
	
	/**
	 * make sure:<br>
	 * <p>
	 * 1. gateway and ip are not same;<br>
	 * 2. boardip and serverip are not same;<br>
	 * 3. if enabled, gateway and serverip are on the same net as boardip
	 * 
	 */

	private IStatus validSameNet() {
		// All these values are non-empty here, because validNetConfig runs validBoardConfig before
		// this method.
		BoardConfig boardConfig = burnContext.getBoardConfig();
		String gateway = boardConfig.getGateway();
		String ip = boardConfig.getIp();
		String subnetMask = boardConfig.getSubnetMask();
		LocalConfig localConfig = burnContext.getLocalConfig();
		String serverIp = localConfig.getServerIp();
		
		if (gateway.equals(ip)) {
			return error(Messages.AbstractBurner_msg_gateway_and_ip_are_same);
		} else if(ip.equals(serverIp)) {
			return error(Messages.AbstractBurner_msg_boardip_and_serverip_are_same);
		}

		// The tool-type preference decides whether the gateway and server IP must share the
		// board's subnet; when it is off, only the two equality checks above apply.
		boolean needCheckSameNetWork = false;
		if (toolType == ToolType.Composite) {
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
		// null, like OK_STATUS, passes isOK.
		return null;
	}
	
	// we need make sure:<br>
	// 1.server ip and mac are valid<br>
	// 2.ip is not null<br>
	// 3.subnet mask is not null<br>
	// 4.gateway is not null
	protected IStatus validBoardConfig(){
		// Returns the first failure in this order: server IP, MAC present, MAC valid, MAC colon
		// layout, board IP, subnet mask, gateway.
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
		
		
		// make sure mac format is "xx:xx:xx:xx:xx:xx"
		for (int i = 0; i < mac.length(); i++) {
			// Every third character must be a colon and every other character must not be, so in
			// "aa:bb:cc:dd:ee:ff" indexes 2, 5, 8, 11 and 14 are colons, while "aa-bb-cc-dd-ee-ff"
			// fails at index 2. The total length is left to the isValidMac check above.
			if ((i + 1) % 3 == 0) {
				if (mac.charAt(i) != ':') {
					return error(Messages.AbstractBurner_msg_macAddress_is_invalid);
				}
			}
			
			if ((i + 1) % 3 != 0) {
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
	 * On the command line the message is also logged; in both cases an ERROR status with plugin id
	 * "com.selnelor.fastboot" is returned for the caller to report.
	 */
	public IStatus error(String msg) {
		if(HiToolUtils.isCmdLine()){
			Log.errorln(msg);
		}
		return new Status(IStatus.ERROR, "com.selnelor.fastboot", msg);
	}
	
	/**
	 * null or an OK status counts as success; only a non-null status that is not OK fails.
	 */
	protected boolean isOK(IStatus status) {
		if (status != null && !status.isOK()) {
			return false;
		}
		return true;
	}
	/**
	 * The default pre-burn check is the network validation chain, which returns null when every
	 * check passes.
	 */
	public IStatus checkBeforeBurn() {
		return validNetConfig();
	}
	/**
	 * Returns at once: a new thread posts work to the UI thread, which shows a modal progress
	 * dialog while the TFTP service stops.
	 */
	protected void shutDownTFTP(final IFastbootProgressMonitor fastbootMonitor ){
		new Thread(new Runnable(){
			@Override
			public void run() {
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						ProgressMonitorDialog d = new ProgressMonitorDialog(
								Display.getDefault().getActiveShell());
						try {
							// fork=false runs the stop on the UI thread inside the dialog, and
							// cancelable=false leaves the user no cancel option.
							d.run(false, false, new IRunnableWithProgress() {
								@Override
								public void run(IProgressMonitor monitor)
										throws InvocationTargetException, InterruptedException {
									try {
										monitor.setTaskName(Messages.AbstractBurner_shuting_down_TFTP_Server_Please_wait_for_a_moment);
										TFTPService.TFTPSERVICE.stop();
									} finally {
										// finish runs even when stop throws, so the burn monitor
										// is finished in either case.
										fastbootMonitor.finish();
									}
								}
							});
						} catch (InvocationTargetException e) {
							e.printStackTrace();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						
					}
				});
			}}).start();
	}
	/**
	 * Closes the channel that matches the transfer way: I2C, USB or JTAG. Serial and network ways
	 * close nothing here.
	 */
	protected void closeByTrans() {

		AbstractBurnerWorker worker = getBurnerWorker();
		TransferWay transferWay = getBurnContext().getTransferWay();
		boolean isI2C = transferWay == TransferWay.Usb2I2c
				|| transferWay == TransferWay.I2CBootrom;
		boolean isUsb = transferWay == TransferWay.USBBootrom
				|| transferWay == TransferWay.USBNonNude;
		boolean isJtag= (transferWay == TransferWay.JTAG||
				transferWay == TransferWay.JTAGAndNet||
				transferWay == TransferWay.JTAGAndSerial );
		
		if(isI2C){
			I2cCommand.I2cCloseChannel();
			worker.infoln("\nI2C channels were closed successfully.");
		}else if(isUsb){
			CallLibUSBWorker.closeUsb();
			worker.infoln("\nUSB channels were closed successfully.");
		}else if(isJtag){
			// A reset command is sent before the JTAG link is released only when the FastbootView
			// series check and the fastboot-start check both hold. Send failures are printed, and
			// the release still happens.
			if((FastbootView.isHi3231V530Series()) && FastbootView.isFastbootStart()){
				String resetCommand="reset";
				try {
					worker.sendCommandNoReturnValue(resetCommand);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (ReceiveTimeOutException e) {
					e.printStackTrace();
				}
			}
			CallLibJTAGWorker.releaseJtag();
			worker.infoln("\nJTAG channels were closed successfully.");
		}
	}
}
