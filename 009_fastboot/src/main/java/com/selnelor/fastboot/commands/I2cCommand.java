/*
 * Drives a firmware upgrade over I2C through a native library reached by JNA. An open method must
 * run first: it sets the shared baudRate, deviceAddress and connected fields and opens channel 0,
 * which every later transfer reuses. The start, run and finish messages are built as byte packets
 * and sent with retries through sendI2cCmd, while the status query writes and reads directly. In
 * each packet the first byte holds the command type in its low nibble and a 4-bit checksum in its
 * high nibble. I2cCloseChannel releases the channel only while connected is set.
 */
package com.selnelor.fastboot.commands;

import com.selnelor.fastboot.Messages;
import com.selnelor.fastboot.analysis.TimeLogger;
import com.selnelor.fastboot.jna.II2cDllByJNA;
import com.selnelor.fastboot.model.ChipID;
import com.selnelor.fastboot.model.FT_STATUS;
import com.selnelor.fastboot.model.config.PreferenceConfig;
import com.selnelor.fastboot.model.define.IFastbootProgressMonitor;
import com.selnelor.fastboot.preferences.FastbootPreferences;
import com.selnelor.fastboot.serial.workers.AbstractBurnerWorker;
import com.selnelor.fastboot.utilitily.HiToolUtils;
import com.selnelor.fastboot.utilitily.I2cUtils;
import com.selnelor.fastboot.views.FastbootView;

import java.io.IOException;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

/**
 * I2C
 *
 */
public class I2cCommand {
	// 0. 写升级信息(启动升级的命令)
	// 1. 写升级数据
	// 2. 写升级完成
	// 3. 查询升级进度

	static private boolean connected = false;

	/**
	 * 默认使用第0个I2C通道
	 */
	private static final int DEFAULT_CHANNEL_ID = 0;

	/**
	 * 升级命令缓冲区长度
	 */
	private static final int I2C_BUFFER_LEN = 7;

	/**
	 * Set by each open method from the preferences, or from the command-line config on the bootrom
	 * path, and forced to the 400k value for Hi3251V500; getBaudRate exposes it.
	 */
	private static int baudRate = 0;
	/**
	 * Target address for every I2C_DeviceStream call here, 0 until an open method runs;
	 * I2cOpenChannel takes it from the preferences, I2cOpenChannelForBootrom from its argument.
	 */
	private static int deviceAddress = 0;

	/**
	 * 命令头低4位中的命令类型
	 */
	private static final int HI_MW_DB_CMD_TYPE_DB = 3;

	/**
	 * I2C 数据包总长度,bytes
	 */
	public static final int I2C_RUN_CMD_LEN = 127;

	/**
	 * I2C 数据包中数据长度
	 */
	public static final int I2C_RUN_BUFFER_LEN = 124;

	/**
	 * I2c 升级 数据块最大索引
	 */
	public static final int I2C_RUN_MAX_INDEX = 256;

	// i2C升级命令:升级启动，升级运作，升级完成以及查询升级状态
	public static enum I2cCmd {
		/**
		 * Each constant's ordinal is written as byte 1 of the packet, so START is 0, RUN 1, FINISH
		 * 2 and STATUS 3; reordering them changes the bytes sent.
		 */
		HI_MW_DB_SET_UPGRADE_START, HI_MW_DB_SET_UPGRADE_RUN, HI_MW_DB_SET_UPGRADE_FINISH, HI_MW_DB_SET_UPGRADE_STATUS
	};

	/**
	 * 升级失败
	 */
	public static final int UPGRADE_FAIL = -1;

	/**
	 * 升级运行中
	 */
	public static final int UPGRADE_RUN = 0;

	/**
	 * 升级完成
	 */
	public static final int UPGRADE_FINISH = 1;


	/**
	 * bootrom I2C通信地址
	 */
	public static final int BOOTROM_ADDRESS = 0x34;

	/**
	 * 每次发送命令时间间隔,单位ms
	 */
	private static final int BOOTROM_DELAY = 15;
	
	/**
	 * Hi3731 系列每次发送命令时间间隔,单位ms
	 */
	private static final int BOOTROM_DELAY_S3 = 3;

	/**
	 * I2C 慢速模式
	 */
	private static final int I2C_SLOW = 0;

	/**
	 * I2C 快速模式
	 */
	private static final int I2C_QUICK = 1;

	/**
	 * 当前可接收的数据
	 */
	public static final int GET_CUR_RECEIVED_LEN = 0x400;
	
	
	/**
	 * 升级启动阶段,BOOT可接收的最大数据
	 */
	public static final int WAIT_BOOT_RUN_RECE_LEN = 0x100;

	
	
	/**
	 * 默认波特率 400k
	 */
	public static final String Hi3251V100_DEFAULT_BAUDRATE = "400k";

	/**
	 * open i2c channel
	 *
	 * @return
	 */
	public static boolean I2cOpenChannel() {

		// Makes JNA convert strings between Java and native code as GBK; it is set before the
		// native open below.
		System.setProperty("jna.encoding", "GBK");
		// 0. open
		int openResult = 0;
		String strBuadRate = FastbootPreferences.getBaudRate();
		baudRate = I2cUtils.getbaudRateValue(strBuadRate);

		deviceAddress = FastbootPreferences.getDeviceAddress();
		
		// 默认低速模式
		int I2cSpeedMode = I2C_SLOW;
		
		// Hi3251V500 固定使用 400k 低速模式,其他已知芯片使用快速模式
		String currentChipName = HiToolUtils.getChipName();
		if (currentChipName == null) {
			I2cSpeedMode = I2C_SLOW;
		} else if (currentChipName.equalsIgnoreCase("Hi3251V500")) {
			// Hi3251V500 ignores the preferred rate and always opens at 400k in slow mode; any
			// other named chip keeps the preferred rate in quick mode, and no chip name means slow
			// mode at the preferred rate.
			baudRate = I2cUtils.getbaudRateValue(Hi3251V100_DEFAULT_BAUDRATE);
			I2cSpeedMode = I2C_SLOW;
		} else {
			I2cSpeedMode = I2C_QUICK;
		}
		
		try {
			// connected becomes true only after the native result passes the check; a rejected
			// result returns false and leaves connected as it was.
			openResult = II2cDllByJNA.instance.I2C_OpenChannel(DEFAULT_CHANNEL_ID, baudRate, I2cSpeedMode);
			Boolean isI2cConnect = I2cUtils.checkI2cReturn(openResult);
			if (isI2cConnect == false) {
				return false;
			}
			connected = true;
		} catch (Exception e) {
			// Exceptions and Errors thrown by the native call are both caught, clear connected and
			// report false.
			connected = false;
			e.printStackTrace();
			return false;
		} catch (Error e) {
			connected = false;
			e.printStackTrace();
			return false;
		}

		return true;
	}
	
	/**
	 * open i2c channel
	 *
	 * @return
	 */
	public static boolean I2cOpenChannelForBootrom(int slaveAddr, IFastbootProgressMonitor fastbootMonitor) {
		System.setProperty("jna.encoding", "GBK");
		// 0. open
		int openResult = 0;
		// The command line has its I2C settings in preference.config.
		baudRate = HiToolUtils.isCmdLine() ? PreferenceConfig.getCmdI2cBaudrate()
				: I2cUtils.getbaudRateValue(FastbootPreferences.getBaudRate());

		deviceAddress = slaveAddr;
		
		// 默认低速模式
		int I2cSpeedMode = I2C_SLOW;
		
		// Hi3251V500 固定使用 400k 低速模式,其他已知芯片使用快速模式
		String currentChipName = HiToolUtils.getChipName();
		// Same chip rules and outcomes as I2cOpenChannel; only the rate source, the address and
		// the monitor passed to the return check differ.
		if (currentChipName == null) {
			I2cSpeedMode = I2C_SLOW;
		} else if (currentChipName.equalsIgnoreCase("Hi3251V500")) {
			baudRate = I2cUtils.getbaudRateValue(Hi3251V100_DEFAULT_BAUDRATE);
			I2cSpeedMode = I2C_SLOW;
		} else {
			I2cSpeedMode = I2C_QUICK;
		}

		try {
			openResult = II2cDllByJNA.instance.I2C_OpenChannel(DEFAULT_CHANNEL_ID, baudRate, I2cSpeedMode);
			Boolean isI2cConnect = I2cUtils.checkI2cReturn(openResult, fastbootMonitor);
			if (isI2cConnect == false) {
				return false;
			}
			connected = true;
		} catch (Exception e) {
			connected = false;
			e.printStackTrace();
			return false;
		} catch (Error e) {
			connected = false;
			e.printStackTrace();
			return false;
		}

		return true;
	}
	
	/**
	 * 发送 I2C写命令(输入输出参照I2C_DeviceStream),并校验返回值
	 *
	 * @param sizetowrite
	 * @param inputbuffer
	 * @param sizetoread
	 * @param outputbuffer
	 * @return true:表示I2C发送命令成功,false I2C发送命令失败
	 * @throws IOException
	 */
	public static boolean sendI2cCmd(int sizetowrite, byte[] inputbuffer, int sizetoread,
			byte[] outputbuffer) throws IOException {
		int setCmdResult = -1;
		int i2cDelay = FastbootPreferences.getI2cDelay();
		int i2cRetryCount = FastbootPreferences.getI2cRetryCount();
		try {
			// Counting from 1 allows at most i2cRetryCount attempts and always at least one: with
			// a count of 3 and a device that keeps failing, calls run at sendCount 1, 2 and 3, and
			// the loop leaves at 4. A result of 0 ends it early.
			int sendCount = 1;
			do {
				try {
					// The preferred delay comes before every attempt, including the first.
					Thread.sleep(i2cDelay);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// Writes sizetowrite bytes from inputbuffer and reads sizetoread bytes into
				// outputbuffer at deviceAddress; the upgrade senders pass 0 and null for the read
				// side.
				setCmdResult = II2cDllByJNA.instance.I2C_DeviceStream(DEFAULT_CHANNEL_ID,
						deviceAddress,
						sizetowrite, inputbuffer, sizetoread, outputbuffer);
				System.out.println("setCmdResult: " + setCmdResult + "sendCount: " + sendCount);
			} while (++sendCount <= i2cRetryCount && setCmdResult != 0);
		} catch (Exception e) {
			e.printStackTrace();
			// syncExec runs the modal warning on the SWT UI thread and blocks this thread until it
			// is dismissed.
			Display.getDefault().syncExec(new Runnable() {
				@Override
				public void run() {
					MessageDialog.openWarning(Display.getDefault().getActiveShell(),
							Messages.FASTBOOT_WARNING_Title, Messages.Message_FT_I2C);
				}
			});
			return false;
		} catch (Error e) {
			// An Error also clears connected, so I2cCloseChannel will then skip the native close.
			connected = false;
			Display.getDefault().syncExec(new Runnable() {
				@Override
				public void run() {
					MessageDialog.openWarning(Display.getDefault().getActiveShell(),
							Messages.FASTBOOT_WARNING_Title, Messages.Message_FT_I2C);
				}
			});
			e.printStackTrace();
			return false;
		}

		// Only the last attempt's result is checked.
		if ((I2cUtils.checkI2cReturn(setCmdResult) == true)) {
			return true;
		}

		return false;
	}
	
	
	

	/**
	 * 发送 I2C写命令(输入输出参照I2C_DeviceStream),并校验返回值
	 * 
	 * @param sizetowrite
	 * @param inputbuffer
	 * @param sizetoread
	 * @param outputbuffer
	 * @param i2cRetryCount 重传次数
	 * @param worker 用于输出调试信息
	 * @return true:表示I2C发送命令成功,false I2C发送命令失败
	 * @throws IOException
	 */
	public static boolean sendI2cCmdForBootrom(int sizetowrite, byte[] inputbuffer, int sizetoread,
			byte[] outputbuffer, int i2cRetryCount, AbstractBurnerWorker worker) throws IOException {
		// Timing is gathered only in debug mode; the label and size come from inputbuffer when it
		// is non-null, otherwise from outputbuffer.
		TimeLogger sendI2cTime = null;
		int setCmdResult = -1;
		int sendCount = 0;
		if (HiToolUtils.isDebugOn()) {
			sendI2cTime = new TimeLogger();
			if (inputbuffer != null) {
				sendI2cTime.logStart("Send I2C input data", inputbuffer.length);
			} else if (outputbuffer != null) {
				sendI2cTime.logStart("Receive I2C output data", outputbuffer.length);
			}
		}
		// Bootrom transfers use a fixed gap of 15 ms, or 3 ms for the Hi3731 series, instead of
		// the preferred delay.
		int sleepTime = BOOTROM_DELAY;
		if (FastbootView.isHi3731Series()) {
			sleepTime = BOOTROM_DELAY_S3;
		}
		try {
			// sendCount starts at 0, so a count of n allows up to n + 1 attempts: with 2 and a
			// failing device, calls run at 0, 1 and 2, and the loop exits at 3. The increment
			// comes before the result test, so sendCount ends equal to the attempts made, 1 after
			// an immediate success.
			do {
				try {
					Thread.sleep(sleepTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				setCmdResult = II2cDllByJNA.instance.I2C_DeviceStream(DEFAULT_CHANNEL_ID,
						deviceAddress,
						sizetowrite, inputbuffer, sizetoread, outputbuffer);
			} while (++sendCount <= i2cRetryCount && setCmdResult != 0);
		} catch (Exception e) {
			// Failures here only print the trace and return false: no dialog, and connected is
			// unchanged.
			e.printStackTrace();
			return false;
		} catch (Error e) {
			e.printStackTrace();
			return false;
		}
		
		// worker is touched only here, so it may be null when debug is off.
		if (HiToolUtils.isDebugOn() && sendI2cTime != null) {
			sendI2cTime.logEnd();
			worker.println("The retransmission times: " + sendCount);
			worker.println(sendI2cTime.exportLog("Single I2C time statistics"));
		}

		/**
		 * 仅当返回值为FT_OK时成功
		 */
		if (setCmdResult == FT_STATUS.FT_OK.ordinal()) {
			return true;
		}

		return false;
	}

	/**
	 * close i2c channel
	 */
	public static void I2cCloseChannel() {
		// A second call after a successful close does nothing.
		if (connected) {
			try {
				II2cDllByJNA.instance.I2C_CloseChannel(DEFAULT_CHANNEL_ID);
				connected = false;
			} catch (Exception e) {
				Display.getDefault().syncExec(new Runnable() {
					@Override
					public void run() {
						MessageDialog.openWarning(Display.getDefault().getActiveShell(),
								Messages.FASTBOOT_WARNING_Title, Messages.Message_FT_I2C);
					}
				});
			} catch (Error e) {
				connected = false;
				Display.getDefault().syncExec(new Runnable() {
					@Override
					public void run() {
						MessageDialog.openWarning(Display.getDefault().getActiveShell(),
								Messages.FASTBOOT_WARNING_Title, Messages.Message_FT_I2C);
					}
				});
				e.printStackTrace();
			}
		}
	}

	/**
	 * 启动升级
	 *
	 * @param fileLen 升级bin文件大小
	 * @return
	 */
	public static boolean sendUpgradeStart(int fileLen, boolean isSetBootinfo) {
		// Byte 0 is the header, 1 the command, 2 to 5 fileLen in little-endian order and 6 the
		// boot-info flag. For fileLen 0x1234 with the flag set, bytes 1 to 6 are 00 34 12 00 00
		// 01, their sum 0x47 gives checksum 7, and byte 0 becomes 0x73.
		byte[] data_send = new byte[I2C_BUFFER_LEN];

		data_send[1] = (byte) I2cCmd.HI_MW_DB_SET_UPGRADE_START.ordinal();
		data_send[2] = (byte) (fileLen & 0x000000ff);
		data_send[3] = (byte) ((fileLen >> 8) & 0x000000ff);
		data_send[4] = (byte) ((fileLen >> 16) & 0x000000ff);
		data_send[5] = (byte) ((fileLen >> 24) & 0x000000ff);
		data_send[6] = (byte) booleanToInt(isSetBootinfo);

		int checksum = checksum(data_send);
		// Filled last because the checksum covers bytes 1 to 6; type 3 sits in the low nibble and
		// the checksum in the high one.
		data_send[0] = (byte) (HI_MW_DB_CMD_TYPE_DB | ((checksum << 4) & 0x000000f0));

		boolean setCmdResult;
		try {
			setCmdResult = sendI2cCmd(data_send.length, data_send, 0, null);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return setCmdResult;
	}

	/**
	 * 升级运行(传输升级数据)
	 *
	 * @param index
	 * @param runData
	 * @return
	 */
	public static boolean sendUpgradeRun(int index, byte[] runData) {
		// 数据包内容为命令头、当前数据块索引和数据部分
		byte[] data_send = new byte[I2C_RUN_CMD_LEN];

		data_send[1] = (byte) I2cCmd.HI_MW_DB_SET_UPGRADE_RUN.ordinal();
		// 数据块索引
		data_send[2] = (byte) (index);

		// Copies exactly 124 bytes, runData[0..123], into packet bytes 3 to 126, so runData needs
		// at least 124 bytes or this throws ArrayIndexOutOfBoundsException, and later bytes are
		// ignored. Byte 2 above holds only the low 8 bits of index.
		for (int i = 3; i < I2C_RUN_CMD_LEN; i++) {
			data_send[i] = runData[i - 3];
		}

		// Covers bytes 1 to 126 (command, index and data); byte 0 is still 0 here.
		int checksum = checksumForRun(data_send);
		data_send[0] = (byte) (HI_MW_DB_CMD_TYPE_DB | ((checksum << 4) & 0x000000f0));

		boolean setCmdResult;
		try {
			setCmdResult = sendI2cCmd(data_send.length, data_send, 0, null);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return setCmdResult;
	}

	/**
	 * 升级完成,发送加载地址与芯片编号
	 *
	 * @param loadAddress
	 * @param platform
	 * @return
	 */
	public static boolean sendUpgradeFinish(int loadAddress, ChipID platform) {
		byte[] data_send = new byte[I2C_BUFFER_LEN];

		// Same layout as the start packet: loadAddress goes little-endian into bytes 2 to 5
		// (0x82000000 as 00 00 00 82) and the ChipID ordinal into byte 6.
		data_send[1] = (byte) I2cCmd.HI_MW_DB_SET_UPGRADE_FINISH.ordinal();
		data_send[2] = (byte) (loadAddress & 0x000000ff);
		data_send[3] = (byte) ((loadAddress >> 8) & 0x000000ff);
		data_send[4] = (byte) ((loadAddress >> 16) & 0x000000ff);
		data_send[5] = (byte) ((loadAddress >> 24) & 0x000000ff);
		data_send[6] = (byte) platform.ordinal();

		int checksum = checksum(data_send);
		data_send[0] = (byte) (HI_MW_DB_CMD_TYPE_DB | ((checksum << 4) & 0x000000f0));

		boolean setCmdResult;
		try {
			setCmdResult = sendI2cCmd(data_send.length, data_send, 0, null);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return setCmdResult;
	}
	
	/**
	 * Returns null rather than an empty string for a null or empty array; otherwise two lowercase
	 * hex digits per byte, masked to 0..255, so {0x73, (byte) 0x82} gives "7382".
	 */
	public static String bytesToHexString(byte[] src) {
		StringBuilder stringBuilder = new StringBuilder("");
		if (src == null || src.length <= 0) {
			return null;
		}
		for (int i = 0; i < src.length; i++) {
			int v = src[i] & 0xFF;
			String hv = Integer.toHexString(v);
			if (hv.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(hv);
		}
		return stringBuilder.toString();
	}

	/**
	 * 获取当前升级状态,返回读取到的状态字节
	 * 
	 * @return
	 */
	public static int sendGetUpgradeStatus(int i2cDelay, IFastbootProgressMonitor fastbootMonitor) {
		// Bypasses sendI2cCmd, so there are no retries: it writes the 7-byte query, waits i2cDelay
		// ms, then reads one byte. With all parameter bytes zero the checksum is 3 and the header
		// 0x33.
		byte[] data_send = new byte[I2C_BUFFER_LEN];
		data_send[1] = (byte) I2cCmd.HI_MW_DB_SET_UPGRADE_STATUS.ordinal();
		data_send[2] = (byte) 0;
		data_send[3] = (byte) 0;
		data_send[4] = (byte) 0;
		data_send[5] = (byte) 0;
		data_send[6] = (byte) 0;
		int checksum = checksum(data_send);
		data_send[0] = (byte) (HI_MW_DB_CMD_TYPE_DB | ((checksum << 4) & 0x000000f0));

		// A failed status write or status read is reported as UPGRADE_FAIL.
		if (II2cDllByJNA.instance.I2C_DeviceStream(DEFAULT_CHANNEL_ID,
				deviceAddress, data_send.length, data_send, 0, null) != FT_STATUS.FT_OK.ordinal()) {
			return UPGRADE_FAIL;
		}

		try {
			Thread.sleep(i2cDelay);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// fastbootMonitor is used only in debug mode.
		if (HiToolUtils.isDebugOn()) {
			fastbootMonitor.println(bytesToHexString(data_send));
		}

		byte[] data_recv = new byte[1];
		if (II2cDllByJNA.instance.I2C_DeviceStream(DEFAULT_CHANNEL_ID,
				deviceAddress, 0, null, 1, data_recv) != FT_STATUS.FT_OK.ordinal()) {
			return UPGRADE_FAIL;
		}
	
		if (HiToolUtils.isDebugOn()) {
			fastbootMonitor.println(bytesToHexString(data_recv));
		}
	
		// The byte is sign-extended, so a reply of 0xFF returns -1, equal to UPGRADE_FAIL, while 0
		// and 1 match UPGRADE_RUN and UPGRADE_FINISH.
		return data_recv[0];

	}

	/**
	 * 求出i2cWriteCmd中 1~6 字节的累加和
	 *
	 * @param i2cWriteCmd
	 * @return
	 */
	private static int checksum(byte[] i2cWriteCmd) {
		// Sums signed bytes but keeps the low nibble; a negative byte differs from its unsigned
		// value by 256, a multiple of 16, so the result equals the unsigned sum modulo 16. Byte 0
		// is left out because it carries the result.
		return (i2cWriteCmd[1] + i2cWriteCmd[2] + i2cWriteCmd[3] + i2cWriteCmd[4] + i2cWriteCmd[5] + i2cWriteCmd[6])
				& 0x0000000f;
	}

	/**
	 * 求出i2cWriteCmd中除第0个字节,'其余'字节的累加和
	 *
	 * @param i2cWriteCmd
	 * @return
	 */
	private static int checksumForRun(byte[] i2cWriteCmd) {
		// Same low-nibble rule as checksum, over every byte from index 1 to the end, 126 bytes for
		// a run packet.
		int sum = 0;
		for (int i = 0; i < i2cWriteCmd.length; i++) {
			if (i == 0) {
				continue;
			}
			sum += i2cWriteCmd[i];
		}

		return sum & 0x0000000f;
	}

	public static int booleanToInt(boolean bool) {
		return bool ? 1 : 0;
	}

	/**
	 * Rate stored by the last open call; 0 if none has run.
	 */
	public static int getBaudRate() {
		return baudRate;
	}

	public static int getDeviceAddress() {
		return deviceAddress;
	}
}
