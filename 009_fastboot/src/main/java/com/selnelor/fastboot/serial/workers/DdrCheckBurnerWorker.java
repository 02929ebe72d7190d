/*
 * Runs a DDR check on a device: it downloads boot code over serial or network, either through the
 * native boot-ROM library or by a direct file transfer, then parses the captured console text into
 * per-PHY results and hands them to the DDR check view. The parse splits the text on "PHY", reads
 * each block's init value and "Err " lines, decodes status bits from the init value, and marks
 * failing DQ lines among 32 per PHY. Results live in one static list shared by all instances,
 * which getPhyInfoList clears and refills before the UI thread reads it. The download paths share
 * the inherited fileList field and the serialReceived buffer with the wait loops.
 */
package com.selnelor.fastboot.serial.workers;

import com.selnelor.fastboot.Messages;
import com.selnelor.fastboot.jna.LibBootromByJNA;
import com.selnelor.fastboot.model.BurnContext;
import com.selnelor.fastboot.model.FlashType;
import com.selnelor.fastboot.model.LocalConfig;
import com.selnelor.fastboot.model.PartitionItem;
import com.selnelor.fastboot.model.PlatformType;
import com.selnelor.fastboot.model.TransferWay;
import com.selnelor.fastboot.model.config.BurnConfig;
import com.selnelor.fastboot.model.define.IBurner;
import com.selnelor.fastboot.model.devices.IFrameSetting;
import com.selnelor.fastboot.model.devices.burners.AbstractBurner;
import com.selnelor.fastboot.model.devices.unknown.UDFrameSetting;
import com.selnelor.fastboot.model.devices.unknown.UnknownDevice;
import com.selnelor.fastboot.model.dqInfo;
import com.selnelor.fastboot.model.phyInfo;
import com.selnelor.fastboot.model.receive.ReceiveTimeOutException;
import com.selnelor.fastboot.ui.burners.DdrCheckComposite;
import com.selnelor.fastboot.utilitily.HiToolUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.swt.widgets.Display;

/**
 * burn is the entry point; the download helpers below choose between the native boot-ROM library
 * and a direct file transfer from the device setting and the transfer way.
 */
public class DdrCheckBurnerWorker extends AbstractBurnerWorker implements Modem {
	/**
	 * Loop deadline of waitBootRun in milliseconds, applied whatever timeMS it is given.
	 */
	protected static final int TIMEOUT_XMODEM_EOT = 30000;

	protected static String msg_FailedToPrepareFile = "Failed to prepare File!";
	protected static String msg_FailedToLoadVersion = "Failed to load version info!";
	protected static String msg_BootBurnedSuccessfully = "Boot burned successfully.";
	protected static final String PHY = "PHY";

	protected static final String INIT = "init";
	protected static final String INIT_0X = "init 0x";
	protected static final String BYTE0 = "Byte0";
	protected static final String BYTE = "Byte";
	protected static final String BYTE_VALUE = "0";
	protected static final String INIT_VALUE = "00000000";
	protected static final String INIT_VALUE_BREAK = "0x000000";
	protected static final String ERR = "Err ";
	protected static final String FAIL = "Fail";
	protected static final String PASS = "Pass";
	protected static final String DQ = "   DQ";
	protected static final String PHY_SEPARATOR = "PHY";
	protected static final String LINE_BREAK = "\n";
	protected static final String ENTER_BREAK = "\r";
	protected static final String BLOCK_MARKED_BAD = "WARNING: block is marked as bad";
	/**
	 * Stays null when the constructor gets a null burner.
	 */
	protected LocalConfig localConfig;
	/**
	 * Full console text captured by waitBootRunCA once the start marker is seen.
	 */
	String ubootStartLog;

	/**
	 * Length of the one-element arrays that bootDownloadByLib fills as output parameters.
	 */
	protected static final int OUTPUT_PARAM_SIZE = 1;
	/**
	 * Used as the USB reopen delay that bootDownload passes to waitBootRun, and as the whole
	 * deadline of waitBootRunCA.
	 */
	protected static final int TIMEMS = 10000;
	/**
	 * Compared with the low 16 bits of the library error code; a match means the user cancelled.
	 */
	private static final int CANCEL_CODE = 256;

	/**
	 * Static, so every instance shares it; getPhyInfoList clears it on each parse, and the UI
	 * runnable in burn reads it later on the display thread.
	 */
	private static List<phyInfo> phyInfoList = new ArrayList<phyInfo>();

	public DdrCheckBurnerWorker(IFrameSetting frameSetting, IBurner burner) {
		super(frameSetting);

		this.burner = burner;

		// With a null burner localConfig stays null; burn and the download methods dereference
		// burner without a check, so they need a non-null one.
		if (burner != null) {
			BurnContext burnContext = burner.getBurnContext();
			localConfig = burnContext.getLocalConfig();
		}
	}

	@Override
	public boolean burn(final IProgressMonitor uimonitor, FlashType flashType, String filePath) throws IOException,
			ReceiveTimeOutException {
		this.setProgressMonitor(uimonitor);
		uimonitor.beginTask("", 100);

		this.registerJnaFunction(uimonitor, 100);

		TransferWay transferWay = burner.getBurnContext().getTransferWay();
		// Downloads run only for serial or network transfer to an UnknownDevice; other cases go
		// straight to parsing whatever text is already buffered. Library-supported devices always
		// take programmerDownload; others take bootDownload on a NonCA platform and
		// programmerDownload otherwise, each with 86 of the 100 progress units.
		if ((TransferWay.Serial == transferWay || TransferWay.Net == transferWay)
				&& burner.getBurnContext().getDeviceSetting() instanceof UnknownDevice) {
			final UnknownDevice deviceSetting = (UnknownDevice) burner.getBurnContext().getDeviceSetting();
			if (deviceSetting.isSupportBurnByLibBootrom()) {

				if (!programmerDownload(SubMonitor.convert(uimonitor, "", 86), filePath,
						((AbstractBurner) burner).getProgrammerFile(), null)) {
					// Only this branch reports an error here; the other two failures return false
					// without a message at this level.
					returnError("Failed to download fastboot!");
					return false;
				}
			} else {
				if (PlatformType.NonCA == burner.getBurnContext().getPlatformType()) {
					if (!bootDownload(SubMonitor.convert(uimonitor, "", 86), filePath)) {
						return false;
					}
				} else {
					if (!programmerDownload(SubMonitor.convert(uimonitor, "", 86), filePath,
							((AbstractBurner) burner).getProgrammerFile(), null)) {
						return false;
					}
				}
			}
		}

		StringBuilder received = new StringBuilder();
		// Joins the earlier buffer with the latest received text so the parse sees the whole log;
		// it is echoed once before parsing.
		received.append(serialRecvBuf.toString().trim() + getCurReceived().trim());
		received(received.toString());

		getPhyInfoList(received.toString());

		// SWT widgets may only be touched on the display thread, so the view is built
		// asynchronously, after burn has already returned.
		Display.getDefault().asyncExec(new Runnable() {

			@Override
			public void run() {
				DdrCheckComposite.createPartControl(phyInfoList);
			}
		});
		deleteContent(serialReceived);
		uimonitor.done();
		return true;

	}

	/**
	 * Gives every parsed PHY a fresh set of 32 green DQ entries and turns red each one named by
	 * its error list. The index is the last two characters of each error entry, read as hex when
	 * the PHY's init text contains "0x" and as decimal otherwise; e.g. "1f" gives 31 and "12"
	 * gives 12. The index must fall in 0..31 or get throws IndexOutOfBoundsException; a
	 * non-numeric pair throws NumberFormatException, and an entry shorter than two characters
	 * makes substring throw.
	 */
	private void setDqInfoList(List<phyInfo> phyInfoList) {
		for (int i = 0; i < phyInfoList.size(); i++) {
			List<dqInfo> dqInfoList = initDqInfoList();
			List<String> dqErrList = phyInfoList.get(i).getDqErrList();
			String dqerrStr = null;
			for (int j = 0; j < dqErrList.size(); j++) {
				dqerrStr = dqErrList.get(j).substring(dqErrList.get(j).length() - 2, dqErrList.get(j).length());
				int index = 0;
				if (phyInfoList.get(i).getInit().contains("0x")) {
					index = (int) Long.parseLong(dqerrStr, 16);
				} else {
					index = Integer.parseInt(dqerrStr);
				}
				dqInfoList.get(index).setStatu(dqInfo.STATU.RED);
			}
			phyInfoList.get(i).setDqInfoList(dqInfoList);
		}
	}

	/**
	 * Builds 32 green entries, one per DQ bit, each named by a grouped 32-bit mask with only that
	 * bit set; for i = 5 the mask is 32 and the name is "0000 0000 0000 0000 0000 0000 0010 0000
	 * DQ5".
	 */
	private static List<dqInfo> initDqInfoList() {
		List<dqInfo> dqInfoList = new ArrayList<dqInfo>();
		for (int i = 0; i < 32; i++) {
			long num = (long) Math.pow(2, i);
			dqInfo dq = new dqInfo();
			dq.setName(intToBinary32(num, 32) + DQ + i);
			dq.setStatu(dqInfo.STATU.GREEN);
			dqInfoList.add(dq);
		}
		return dqInfoList;
	}

	/**
	 * Left-pads the binary form of num with zeros to bitNum digits; longer values come back
	 * unshortened, which the length check in setPhyinfoData catches. The character loop copies the
	 * string unchanged. For 0x24 and 32 the result is 26 zeros followed by "100100".
	 */
	private static String intToBinary(long num, int bitNum) {
		String bankNoStr = Long.toBinaryString(num);

		while (bankNoStr.length() < bitNum) {
			bankNoStr = "0" + bankNoStr;
		}
		char[] bankNoArray = bankNoStr.toCharArray();
		String forBankNoStr = "";
		for (int j = 0; j < bankNoArray.length; j++) {
			forBankNoStr += bankNoArray[j];
		}
		return forBankNoStr;
	}

	/**
	 * Same padding as intToBinary, then a space before every fourth digit after the first, so a
	 * 32-digit value becomes eight groups of four, 39 characters in all.
	 */
	private static String intToBinary32(long num, int bitNum) {
		String bankNoStr = Long.toBinaryString(num);

		while (bankNoStr.length() < bitNum) {
			bankNoStr = "0" + bankNoStr;
		}
		char[] bankNoArray = bankNoStr.toCharArray();
		String forBankNoStr = "";
		for (int j = 0; j < bankNoArray.length; j++) {
			if (j % 4 == 0 && j > 0) {
				forBankNoStr += " ";
			}
			forBankNoStr += bankNoArray[j];
		}
		return forBankNoStr;
	}

	private List<phyInfo> getPhyInfoList(String str) {
		// Refills the shared static list from scratch on each call; the return value is that same
		// list.
		phyInfoList.clear();
		// String.split takes a regex, but "PHY" has no special characters, so it splits on the
		// literal text. Text before the first "PHY" forms a piece too and is parsed like the rest
		// when it mentions init.
		String[] array = str.split(PHY_SEPARATOR);
		List<String> dqErrList = null;
		for (int i = 0; i < array.length; i++) {
			String arrayStr = array[i];
			// A piece with any "Err " text is red, otherwise green; each parsed piece gets its own
			// error list.
			if (arrayStr.contains("init")) {
				dqErrList = new ArrayList<String>();
				phyInfo info = new phyInfo();
				if (arrayStr.contains(ERR)) {
					info.setStatu(phyInfo.STATU.RED);
				} else {
					info.setStatu(phyInfo.STATU.GREEN);
				}
				String initStr = "";
				int firstIndex = arrayStr.indexOf(INIT);
				// Requires "init" after position 0; when it sits at position 0, or no end marker
				// follows, the init text stays empty and setPhyinfoData skips bit decoding.
				if (firstIndex > 0) {
					firstIndex = firstIndex + INIT.length();
					int lastIndex = 0;
					// The "0x" test covers the whole piece, not just the init text. Example: " 0
					// init 0x00000024\r\n Byte0 ..." yields "0x00000024" once line breaks are
					// removed and it is trimmed.
					if (arrayStr.contains("0x")) {
						lastIndex = arrayStr.indexOf(BYTE, firstIndex);
					} else {
						lastIndex = arrayStr.indexOf(BYTE0, firstIndex);
					}
					if (lastIndex > firstIndex) {
						initStr = arrayStr.substring(firstIndex, lastIndex).replaceAll(LINE_BREAK, "")
								.replaceAll("\r", "").trim();
					}
				}
				addInfo(dqErrList, arrayStr, info, initStr);
			}
		}
		// DQ marking runs only after every PHY's error list is complete.
		setDqInfoList(phyInfoList);
		return phyInfoList;
	}

	/**
	 * When the init text starts with "0x", every "0x" in it is removed. Two cases preset the three
	 * result columns: a non-zero init with errors gets "/", Pass, Fail, and an init of exactly
	 * "00000000" without errors gets "/", Pass, Pass. Other combinations leave them to
	 * setPhyinfoData, which can overwrite all three. The PHY joins the shared list last, after its
	 * errors are collected.
	 */
	private void addInfo(List<String> dqErrList, String arrayStr, phyInfo phyInfo, String initStr) {
		phyInfo.setInit(initStr);
		String initValueStr = null;
		if (initStr.startsWith("0x")) {
			initValueStr = initStr.replaceAll("0x", "");
		} else {
			initValueStr = initStr;
		}
		if (!initValueStr.equals(INIT_VALUE) && arrayStr.contains(ERR)) {
			phyInfo.setAcordqs("/");
			phyInfo.setZq(PASS);
			phyInfo.setDq(FAIL);
		}
		if (initValueStr.equals(INIT_VALUE) && !arrayStr.contains(ERR)) {
			phyInfo.setAcordqs("/");
			phyInfo.setZq(PASS);
			phyInfo.setDq(PASS);
		}
		setPhyinfoData(arrayStr, initValueStr, phyInfo, dqErrList);
		phyInfo.setDqErrList(dqErrList);
		phyInfoList.add(phyInfo);
	}

	/**
	 * Any "Err " in the piece marks DQ as Fail and collects error entries: the piece is split on
	 * "Byte", then on line feeds, and each line with "Err " loses that prefix and its carriage
	 * returns. The duplicate check compares the text before "0x000000" is removed, and the entry
	 * is stored without it; e.g. "Err 0x0000001f\r" becomes "1f", which setDqInfoList reads as
	 * DQ31.
	 */
	private void setPhyinfoData(String arrayStr, String initValueStr, phyInfo phyInfo, List<String> dqErrList) {
		if (arrayStr.contains(ERR)) {
			phyInfo.setDq(FAIL);
			String[] arrayByteStr = arrayStr.split(BYTE);
			for (int j = 0; j < arrayByteStr.length; j++) {
				String str = arrayByteStr[j];
				if (!str.contains(PHY)) {
					String[] erArr = str.split(LINE_BREAK);
					for (int x = 0; x < erArr.length; x++) {
						String errstr = erArr[x];
						if (errstr.contains(ERR)) {
							String valueStr = errstr.replaceAll(ERR, "").replaceAll(ENTER_BREAK, "");
							if (!dqErrList.contains(valueStr)) {
								if (valueStr.contains(INIT_VALUE_BREAK)) {
									valueStr = valueStr.replaceAll(INIT_VALUE_BREAK, "");
									dqErrList.add(valueStr);
								} else {
									dqErrList.add(valueStr);
								}
							}
						}
					}
				}
			}
		}
		// initValueStr must be hex with at most 16 digits, or parseLong throws
		// NumberFormatException. An empty init string, when no init text was found between "init"
		// and "Byte", skips the bit decoding.
		if (initValueStr.isEmpty()) {
			return;
		}
		// After the string is reversed, character k is bit k: bits 5 and 6 both clear give "/" for
		// acordqs, else Fail, and bit 3 clear gives Pass for ZQ, else Fail. Example: 0x24 sets
		// bits 2 and 5, so acordqs is Fail and ZQ is Pass. A value wider than 32 bits fails the
		// length check and leaves both as addInfo set them.
		Long l = Long.parseLong(initValueStr, 16);
		String binary = intToBinary(l, 32);
		if (binary.length() == 32) {
			StringBuffer sb = new StringBuffer(binary);
			String binarySB = sb.reverse().toString();
			String acorValue = binarySB.substring(5, 6);
			String dqsValue = binarySB.substring(6, 7);
			String zqValue = binarySB.substring(3, 4);

			if (acorValue.equals(BYTE_VALUE) && dqsValue.equals(BYTE_VALUE)) {
				phyInfo.setAcordqs("/");
			} else {
				phyInfo.setAcordqs(FAIL);
			}

			if (zqValue.equals(BYTE_VALUE)) {
				phyInfo.setZq(PASS);
			} else {
				phyInfo.setZq(FAIL);
			}
		}

	}

	/**
	 * Picks one of three paths. With library support outside JTAG it delegates to
	 * burnByLibBootrom, which returns false when uimonitor is null because no sub-monitor is made.
	 * JTAG transfers return true without downloading. Otherwise it registers the print and cancel
	 * callbacks, calls the no-argument prepareFile for a null or empty path without checking its
	 * result, downloads, and waits for boot unless the flash type is DDR. The device setting must
	 * be an UnknownDevice or the cast throws ClassCastException.
	 */
	@Override
	public boolean bootDownload(String filePath) throws IOException {

		TransferWay transferWay = burner.getBurnContext().getTransferWay();
		boolean isSupportLibBootrom = ((UnknownDevice) burner.getBurnContext().getDeviceSetting())
				.isSupportBurnByLibBootrom()
				&& transferWay != TransferWay.JTAGAndNet
				&& transferWay != TransferWay.JTAG
				&& transferWay != TransferWay.JTAGAndSerial;
		boolean isBootromByJTAG = transferWay == TransferWay.JTAGAndNet || transferWay == TransferWay.JTAG
				|| transferWay == TransferWay.JTAGAndSerial;
		SubMonitor subMonitor = null;
		if (this.uimonitor != null) {
			subMonitor = SubMonitor.convert(this.uimonitor, "", 50);
		}
		if (isSupportLibBootrom) {
			return burnByLibBootrom(subMonitor, filePath);
		} else if (isBootromByJTAG) {
			return true;
		} else {
			try {
				new CallLibBootromWorker(frameSetting, burner, subMonitor);
				LibBootromByJNA.instance.Uart_RegisterPrint(CallLibBootromWorker.callback);
				LibBootromByJNA.instance.Uart_RegisterCancel(CallLibBootromWorker.callbackCancel);

				if (filePath == null || filePath.length() == 0) {
					prepareFile();
				} else {
					if (!prepareFile(filePath)) {
						returnError(msg_FailedToPrepareFile);
						return false;
					}
				}

				if (!downloadFile()) {
					returnError(Messages.ERROR_INFO_Failed_To_Download_File);
					return false;
				}
				infoln("Boot download completed!");

				if (getFlashType() == FlashType.DDR) {
					return true;
				}

				// TIMEMS here is only the delay before reopening USB; waitBootRun's own deadline
				// is TIMEOUT_XMODEM_EOT.
				if (waitBootRun(TIMEMS)) {
					infoln("Boot started successfully!");
					return true;
				} else {
					return false;
				}
			} finally {
				// fileList is dropped on every exit, including failures and exceptions.
				if (fileList != null) {
					fileList = null;
				}
			}
		}

	}

	/**
	 * Hands the whole boot download to the native library, then reopens the serial port. Output
	 * values come back through one-element arrays. On success the CA flag and DDR init address are
	 * recorded; on failure only a cancel gets special handling. A null sub-monitor returns false
	 * before anything runs.
	 */
	protected boolean burnByLibBootrom(SubMonitor subProgressMonitor, String filePath) {
		if (null == subProgressMonitor) {
			return false;
		}
		try {
			new CallLibBootromWorker(frameSetting, burner, subProgressMonitor);
			LibBootromByJNA.instance.Uart_RegisterPrint(CallLibBootromWorker.callback);
			LibBootromByJNA.instance.Uart_RegisterCancel(CallLibBootromWorker.callbackCancel);
			String commName = burner.getBurnContext().getLocalConfig().getComPort();
			if (TransferWay.NetNonNude == burner.getBurnContext().getTransferWay()) {
				filePath = null;
			}
			// NetNonNude forces a null path, so the library is told to skip the boot image with
			// flag 1.
			final int bSkipBoot = (filePath == null || filePath.isEmpty()) ? 1 : 0;
			final int bUseDDR = (FlashType.DDR == getFlashType()) ? 1 : 0;
			final int[] outCaType = new int[OUTPUT_PARAM_SIZE];
			final long[] outddrInit = new long[OUTPUT_PARAM_SIZE];

			final int[] outerrorCode = new int[OUTPUT_PARAM_SIZE];
			if (UnknownDevice.isOpenLightDebug()) {
				initLightState();
			}
			infoln(getStartMessage());
			subProgressMonitor.worked(1);
			boolean bootDownloadByLib = false;
			// These three chips use the overload that also takes the chip name, after the frame
			// frequency is set from the context's dwTimeout.
			boolean is3796cv300 = "Hi3796CV300".equalsIgnoreCase(HiToolUtils.getChipName())
					|| "Hi3751V900".equalsIgnoreCase(HiToolUtils.getChipName())
					|| "Hi3716MV430N".equalsIgnoreCase(HiToolUtils.getChipName());
			if (is3796cv300) {
				CallLibBootromWorker.setTypeFrameFrequency(burner.getBurnContext().getDwTimeout());
				bootDownloadByLib = CallLibBootromWorker.bootDownloadByLib(commName, bSkipBoot, bUseDDR, filePath,
						HiToolUtils.getChipName(), outCaType, outddrInit, outerrorCode);
			} else {
				bootDownloadByLib = CallLibBootromWorker.bootDownloadByLib(commName, bSkipBoot, bUseDDR, filePath,
						outCaType, outddrInit, outerrorCode);
			}

			// Relink serial
			if (burner instanceof AbstractBurner) {
				serialPort = ((AbstractBurner) burner).openSerailPort(getMonitor(), this, burner.getBurnContext()
						.getLocalConfig()
						.getComPort());
			}

			// A failed reopen returns false even after a successful library download; a burner
			// that isn't an AbstractBurner leaves serialPort as it was.
			if (null == serialPort) {
				return false;
			}
			if (bootDownloadByLib) {
				String caType = "";
				// Only the value 1 means CA; any other value counts as noCA. frameSetting must be
				// a UDFrameSetting below or the cast throws.
				if (1 == outCaType[0]) {
					caType = "CA";
					isCaChipByLibBootrom = true;
				} else {
					caType = "noCA";
					isCaChipByLibBootrom = false;
				}
				updateCaTypeLbl(caType);
				((UDFrameSetting) this.frameSetting).setDdrInitAddrByLibBootrom(outddrInit[0]);
			} else {
				// if cancel ,it will return immediately
				if ((outerrorCode[0] & 0x0000FFFF) == CANCEL_CODE) {
					// Only the low 16 bits count: e.g. an error code of 0x00010100 masks to
					// 0x0100, which is 256, the cancel code.
					handleCancel();
					return false;
				}
			}
			subProgressMonitor.worked(100);
			return bootDownloadByLib;
		} finally {
			// done runs on every exit, including the early returns.
			subProgressMonitor.done();
		}
	}

	/**
	 * Direct download used when the library path is off: prepares the file, registers the
	 * callbacks, and sends it to the start address with a five-space argument. Unlike
	 * bootDownload(String) it never waits for boot to start, so success means only that the
	 * transfer finished. fileList is cleared and the monitor finished on every exit.
	 */
	private boolean bootDownLoadByDDRCheck(SubMonitor subProgressMonitor, String filePath) throws IOException {

		try {
			subProgressMonitor.setTaskName("Downloading Boot");
			if (filePath == null || filePath.length() == 0) {
				prepareFile();
			} else {
				if (!prepareFile(filePath)) {
					returnError(msg_FailedToPrepareFile);
					return false;
				}
			}

			new CallLibBootromWorker(frameSetting, this.burner, subProgressMonitor);
			LibBootromByJNA.instance.Uart_RegisterPrint(CallLibBootromWorker.callback);
			LibBootromByJNA.instance.Uart_RegisterCancel(CallLibBootromWorker.callbackCancel);

			if (!downloadFile(getHexStartAddressForInt(), filePath, "     ")) {
				returnError(Messages.ERROR_INFO_Failed_To_Download_File);
				return false;
			}
			infoln("Boot download completed!");
		} finally {
			if (fileList != null) {
				fileList = null;
			}
			subProgressMonitor.done();
		}
		return true;
	}

	/**
	 * With library support outside JTAG, it runs burnByLibBootrom on a fresh 98-unit sub-monitor
	 * of uimonitor rather than on the monitor passed in, and refreshes the status lights on
	 * failure; the passed monitor only gets the task name and done. Otherwise the direct download
	 * of bootDownLoadByDDRCheck is used.
	 */
	@Override
	public boolean bootDownload(SubMonitor subProgressMonitor, String filePath) throws IOException {
		subProgressMonitor.beginTask("", 100);

		final TransferWay transferWay = burner.getBurnContext().getTransferWay();
		boolean isSupportLibBootrom = ((UnknownDevice) burner.getBurnContext().getDeviceSetting())
				.isSupportBurnByLibBootrom()
				&& transferWay != TransferWay.JTAGAndNet
				&& transferWay != TransferWay.JTAG
				&& transferWay != TransferWay.JTAGAndSerial;
		if (isSupportLibBootrom) {
			try {
				subProgressMonitor.setTaskName("Downloading Boot");
				if (!burnByLibBootrom(SubMonitor.convert(uimonitor, "", 98), filePath)) {
					updateLightState();
					return false;
				}
				infoln("Boot started successfully!");
				return true;
			} finally {
				subProgressMonitor.done();
			}

		} else {
			if (!bootDownLoadByDDRCheck(subProgressMonitor, filePath)) {
				return false;
			}
			return true;
		}
	}

	/**
	 * Without library support it returns true and downloads nothing. Otherwise it picks one file
	 * for bootDownload(String): none when both names are empty or the transfer is NetNonNude, the
	 * boot file when only the programmer file is empty, else the programmer file. An IOException
	 * becomes false.
	 */
	@Override
	public boolean programmerDownload(String bootFile, String programmerFile) {
		try {
			if (!((UnknownDevice) burner.getBurnContext().getDeviceSetting()).isSupportBurnByLibBootrom()) {
				return true;
			}

			final boolean bootAndProgrammerisInVaild = ((bootFile == null || bootFile.isEmpty()) && (programmerFile == null || programmerFile
					.isEmpty()))
					|| (TransferWay.NetNonNude == burner.getBurnContext().getTransferWay());
			if (bootAndProgrammerisInVaild) {
				if (!bootDownload((String) null)) {
					return false;
				}
				return true;
			}
			final boolean programmerInvaild = (programmerFile == null || programmerFile.isEmpty());
			if (programmerInvaild) {
				if (!bootDownload(bootFile)) {
					return false;
				}
				if (isCaChipByLibBootrom) {
					return true;
				} else {
					return true;
				}
			}
			if (!bootDownload(programmerFile)) {
				return false;
			}
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	/**
	 * Only serial and network transfers do any work; others return true after the JNA functions
	 * are registered. When at least one file is named, the programmer file is prepared if given,
	 * else the boot file, and then the boot file name goes to downloadFile. A DDR flash type
	 * returns right after the transfer; otherwise, and also when no file was named, it waits
	 * through waitBootRunCA.
	 */
	@Override
	public boolean programmerDownload(SubMonitor subProgressMonitor, String bootFile, String programmerFile,
			List<PartitionItem> parts) {
		subProgressMonitor.setTaskName("Downloading Boot");
		this.registerJnaFunction(subProgressMonitor, 100);

		TransferWay transferWay = burner.getBurnContext().getTransferWay();
		try {
			boolean isSerial = TransferWay.Serial == transferWay || TransferWay.Net == transferWay;
			if (!isSerial) {
				return true;
			}

			final boolean bootAndProgisInVaild = (bootFile == null || bootFile.isEmpty())
					&& (programmerFile == null || programmerFile.isEmpty());
			if (!bootAndProgisInVaild) {
				final boolean programmerInvaild = (programmerFile == null || programmerFile.isEmpty());
				if (programmerInvaild) {
					if (!prepareProgrammerFile(bootFile)) {
						return false;
					}
				} else {
					if (!prepareProgrammerFile(programmerFile)) {
						return false;
					}
				}
				new CallLibBootromWorker(frameSetting, this.burner, subProgressMonitor);
				LibBootromByJNA.instance.Uart_RegisterPrint(CallLibBootromWorker.callback);
				LibBootromByJNA.instance.Uart_RegisterCancel(CallLibBootromWorker.callbackCancel);

				subProgressMonitor.subTask("Downloading boot");
				infoln("[Download File by Serial]\nfile = " + bootFile + "\naddress = " + getHexStartAddress());
				infoln("Serial Download Command = " + bootFile);
				if (!downloadFile(getHexStartAddressForInt(), bootFile, "     ")) {
					return false;
				}
				if (FlashType.DDR == getFlashType()) {
					return true;
				}
			}
			subProgressMonitor.subTask("Waiting Boot to Run");
			if (!waitBootRunCA()) {
				return false;
			}
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	/**
	 * Polls I2C, USB or serial until the text so far contains "start download process." in any
	 * case, or until TIMEOUT_XMODEM_EOT passes. Read errors are ignored and the loop keeps polling
	 * without pausing. The offset makes each new tail echo once; for serial, text already in
	 * serialReceived is echoed on the first pass since offset starts at 0.
	 */
	protected boolean waitBootRun(int timeMS) {
		long startTime = System.currentTimeMillis();

		int offset = 0;
		String temp = null;
		CharSequence subSequence = null;
		StringBuilder i2csBuilder = new StringBuilder();
		StringBuilder usbsBuilder = new StringBuilder();
		final long timeout = TIMEOUT_XMODEM_EOT;
		TransferWay transferWay = burner.getBurnContext().getTransferWay();
		// USB transfers close the device, wait timeMS, and reopen it with the configured serial
		// number; a failed reopen returns false at once.
		if (transferWay == TransferWay.USBBootrom || transferWay == TransferWay.USBNonNude) {
			CallLibUSBWorker.closeUsb(transferWay);
			sleep(timeMS);
			boolean openUsbResult = CallLibUSBWorker.openUsb(this.uimonitor, timeout, transferWay,
					BurnConfig.getUsbSerialNumber());
			if (!openUsbResult) {
				return false;
			}
		}

		while (System.currentTimeMillis() - startTime < timeout) {
			if (transferWay == TransferWay.I2CBootrom) {
				try {
					receiveBytesByI2c(i2csBuilder, 256);
					temp = i2csBuilder.toString();
				} catch (IOException e) {
				}
			} else {
				if (transferWay == TransferWay.USBBootrom || transferWay == TransferWay.USBNonNude) {
					try {
						receiveBytesByUsbIgnore(usbsBuilder, 512, transferWay);
						temp = usbsBuilder.toString();
					} catch (IOException e) {
					}
				} else {
					try {
						receiveBytes(serialReceived, 4096);
					} catch (IOException e) {
					}
					temp = serialReceived.toString();
				}
			}
			int indexOf1 = -1;
			if (null != temp && temp.length() > offset) {
				int len = temp.length();
				subSequence = temp.subSequence(offset, len);
				offset += subSequence.length();
				// A tail containing this fixed marker string is echoed with receivedln, any other
				// tail with received.
				if (subSequence.toString().indexOf("\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014") == -1) {
					received(subSequence.toString());
				} else {
					receivedln(subSequence.toString());
				}
				// The search covers all text so far, so a marker split across two reads is still
				// found.
				indexOf1 = temp.toLowerCase().indexOf("start download process.");

				// This check also covers all text so far, so once the message has arrived the
				// light is set and refreshed on every later pass that brings new text.
				if (UnknownDevice.isOpenLightDebug()
						&& temp.toString().contains("*** Not upport current start mode")) {
					lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(), Light_State_E.abnormal.ordinal());
					updateLightState();
				}
				if (indexOf1 != -1) {
					if (UnknownDevice.isOpenLightDebug()) {
						readBootInfo(temp);
					}
					received("\n");
					return true;
				}
			}
		}

		// Reached only when the deadline passes.
		if (UnknownDevice.isOpenLightDebug()) {
			lightCurrentStateMap.put(Light_E.FASTBOOT_START.name(), Light_State_E.abnormal.ordinal());
			updateLightState();
		}
		returnError(Messages.ERROR_INFO_Failed_To_Wait_Boot_Running);
		return false;
	}

	/**
	 * Serial-only variant with a TIMEMS deadline. Once the text so far contains five spaces, each
	 * new tail is answered with one 0xaa byte and echoed with receivedln; because the test covers
	 * all text, every later tail is answered too. A send failure returns false at once. On "start
	 * download process." the full text is kept in ubootStartLog.
	 */
	protected boolean waitBootRunCA() {
		long startTime = System.currentTimeMillis();

		int offset = 0;
		String temp = null;
		CharSequence subSequence = null;

		while (System.currentTimeMillis() - startTime < TIMEMS) {
			onAdataAvailable(serialReceived);
			temp = serialReceived.toString();
			if (temp.length() > offset) {
				int len = temp.length();
				subSequence = temp.subSequence(offset, len);
				offset += subSequence.length();
				if (temp.toString().indexOf("     ") == -1) {
					received(subSequence.toString());
				} else {
					try {
						sendBytes(new byte[] { (byte) 0xaa });
					} catch (IOException e) {
						return false;
					}
					receivedln(subSequence.toString());
				}
			}
			// Checked on every pass, even when no new text came.
			int indexOf1 = temp.toLowerCase().indexOf("start download process.");
			if (indexOf1 != -1) {
				ubootStartLog = temp;

				received("\n");
				return true;
			}
		}

		returnError(Messages.ERROR_INFO_Failed_To_Wait_Boot_Running);
		return false;
	}

	/**
	 * Skips non-positive delays; an interruption just ends the wait early.
	 */
	private void sleep(int timeMS) {
		if (timeMS < 1) {
			return;
		}
		try {
			Thread.sleep(timeMS);
		} catch (InterruptedException e) {
		}

	}

	/**
	 * Does nothing on the command line or when no light view exists; otherwise copies each of the
	 * eleven states in lightCurrentStateMap to its label.
	 */
	protected static void updateLightState() {
		if (HiToolUtils.isCmdLine()) {
			return;
		}
		if (getLightView() != null) {
			updateLightColor(getLightView().getSerialLbl(), lightCurrentStateMap.get(Light_E.SERIAL.name()));
			updateLightColor(getLightView().getCpuLbl(), lightCurrentStateMap.get(Light_E.CPU.name()));
			updateLightColor(getLightView().getBootromLbl(), lightCurrentStateMap.get(Light_E.BOOTROM.name()));
			updateLightColor(getLightView().getReadEmmcLbl(), lightCurrentStateMap.get(Light_E.READ_EMMC.name()));
			updateLightColor(getLightView().getReadSDLbl(), lightCurrentStateMap.get(Light_E.READ_SD.name()));
			updateLightColor(getLightView().getDdrInitLbl(), lightCurrentStateMap.get(Light_E.DDR_INIT.name()));
			updateLightColor(getLightView().getDdrTrainingLbl(), lightCurrentStateMap.get(Light_E.DDR_TRAINING.name()));
			updateLightColor(getLightView().getFastbootStartLbl(),
					lightCurrentStateMap.get(Light_E.FASTBOOT_START.name()));
			updateLightColor(getLightView().getFlashTypeMatchLbl(),
					lightCurrentStateMap.get(Light_E.FLASH_AND_IMAGE_MATCH.name()));
			updateLightColor(getLightView().getEmmcFlash(), lightCurrentStateMap.get(Light_E.FLASH_EMMC.name()));
			updateLightColor(getLightView().getNandFlash(), lightCurrentStateMap.get(Light_E.FLASH_NAND.name()));
		}

	}
}
