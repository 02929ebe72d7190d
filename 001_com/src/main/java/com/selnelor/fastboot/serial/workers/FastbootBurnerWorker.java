/*
 * Runs a fastboot burn on a board: it starts a boot loader in board RAM, then writes the boot
 * image to flash with board shell commands. The load step is chosen by the transfer way in the
 * burn context. It can use the native bootrom library, JTAG, raw serial frames, USB, UDP or I2C,
 * and then a second download by TFTP, JTAG CRC, USB, UDP or YModem. The methods share the
 * connection buffers and flags inherited from AbstractBurnerWorker, plus the static
 * tempFileDivisionSize. That value is set by getTempFileDivisionSize before burn and bootBurn use
 * it to place the unzip target. Calls must follow the board's life cycle: download and wait for
 * boot, load version and mode, query block size, then erase, write and reset.
 */
package com.selnelor.fastboot.serial.workers;

import com.selnelor.fastboot.Messages;
import com.selnelor.fastboot.analysis.TimeLogger;
import com.selnelor.fastboot.commands.CrcCommand;
import com.selnelor.fastboot.commands.EraseCommand;
import com.selnelor.fastboot.commands.I2cCommand;
import com.selnelor.fastboot.commands.INFOCommand;
import com.selnelor.fastboot.commands.MmcPartCommand;
import com.selnelor.fastboot.commands.NetCommand;
import com.selnelor.fastboot.commands.SFCommand;
import com.selnelor.fastboot.commands.SerialCommand;
import com.selnelor.fastboot.commands.TFTPCommand;
import com.selnelor.fastboot.commands.UnZipCommand;
import com.selnelor.fastboot.commands.WriteCommand;
import com.selnelor.fastboot.jna.LibBootromByJNA;
import com.selnelor.fastboot.jna.LibJTAGByJNA;
import com.selnelor.fastboot.model.BoardConfig;
import com.selnelor.fastboot.model.BurnContext;
import com.selnelor.fastboot.model.ChipID;
import com.selnelor.fastboot.model.FlashType;
import com.selnelor.fastboot.model.JTAG_STATUS;
import com.selnelor.fastboot.model.LocalConfig;
import com.selnelor.fastboot.model.PartitionItem;
import com.selnelor.fastboot.model.PlatformType;
import com.selnelor.fastboot.model.TransferWay;
import com.selnelor.fastboot.model.config.BurnConfig;
import com.selnelor.fastboot.model.config.PreferenceConfig;
import com.selnelor.fastboot.model.define.IBurner;
import com.selnelor.fastboot.model.define.IChecker;
import com.selnelor.fastboot.model.devices.IAddressBurner;
import com.selnelor.fastboot.model.devices.IBootBurner;
import com.selnelor.fastboot.model.devices.IFrameSetting;
import com.selnelor.fastboot.model.devices.burners.AbstractBurner;
import com.selnelor.fastboot.model.devices.burners.CommonBurner;
import com.selnelor.fastboot.model.devices.unknown.UDFrameSetting;
import com.selnelor.fastboot.model.devices.unknown.UnknownDevice;
import com.selnelor.fastboot.model.event.EventType;
import com.selnelor.fastboot.model.event.FastbootEvent;
import com.selnelor.fastboot.model.receive.ReceiveTimeOutException;
import com.selnelor.fastboot.preferences.FastbootPreferences;
import com.selnelor.fastboot.utilitily.BufferedRandomAccessFile;
import com.selnelor.fastboot.utilitily.FileUtils;
import com.selnelor.fastboot.utilitily.GZipUtils;
import com.selnelor.fastboot.utilitily.HiToolUtils;
import com.selnelor.fastboot.utilitily.PropertiesUtility;
import com.selnelor.fastboot.views.FastbootView;
import com.obvelin.selnelor.platform.api.statistics.HiToolStatistics;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;
import org.obvelin.tftp.hitool.TFTPService;
import org.obvelin.tftp.tftp4java.prefences.TFTPPreferences;

/**
 * Worker for one board, tied to an IFrameSetting and an IBurner whose burn context supplies the
 * transfer way, platform type, device setting and configs. It implements Modem so the same object
 * can act as the receiver for socket and serial ports opened through the burner.
 */
public class FastbootBurnerWorker extends AbstractBurnerWorker implements Modem
{
  /**
   * Timeout in milliseconds (30 s) used as the overall wait window in waitBootRun and as the open
   * timeout for USB reconnects.
   */
  static final int  TIMEOUT_XMODEM_EOT          = 30000;
  static String     msg_FailedToPrepareFile     = "Failed to prepare File!";
  static String     msg_FailedToLoadVersion     = "Failed to load version info!";
  static String     msg_BootBurnedSuccessfully  = "Boot burned successfully.";
  //when height locate file, do not use all of rest address space, start split file
  private static long tempFileDivisionSize = 0;

  protected static final String BLOCK_MARKED_BAD        = "WARNING: block is marked as bad";
  /**
   * Set by loadVersionInfo. It is the parsed version string, "" for USB ways that skip the query,
   * and null when nothing could be parsed.
   */
  protected String              version;
  protected BoardConfig         boardConfig;
  protected LocalConfig         localConfig;
  /**
   * Raw reply of the DDR free query kept by startFastbootUdpTransferWay, later parsed for "size:"
   * and "baseaddr:".
   */
  protected String              udpDdrFreeSizeStr;
  /**
   * Whole serial text captured when waitBootRunCA saw the boot start line. getBlockSize parses it
   * on CA platforms when the info command fails.
   */
  String                        ubootStartLog;

  protected static final int OUTPUT_PARAM_SIZE = 1;
  /**
   * 10 s. It is the window for waitBootRunCA, and the pause between closing and reopening USB in
   * waitBootRun.
   */
  protected static final int TIMEMS                 = 10000;  // ms.

  /**
   * Cancel status from the native libraries. Only the low 16 bits of the returned error code are
   * compared with it.
   */
  private static final int   CANCEL_CODE  = 0x100;

  /**
   * Phase keys passed to MmcPartCommand so it can add its partition-config commands before and
   * after the eMMC/UFS write.
   */
  public static final String WRITEBEFORE = "writeBefore";
  public static final String WRITEAFTER  = "writeAfter";

  /**
   * Per-stage timing loggers. In this class tftpTimeLogger brackets each TFTP download and
   * crcLogger brackets each CRC comparison.
   */
  protected TimeLogger    burnBootTimeLogger            = new TimeLogger();
  protected TimeLogger    tftpTimeLogger                = new TimeLogger();
  protected TimeLogger    burnTimeLogger                = new TimeLogger();
  protected TimeLogger    waitZipTimeLogger             = new TimeLogger();
  protected TimeLogger    zipAndPageTimeLogger          = new TimeLogger();
  protected TimeLogger    unZipTimeLogger               = new TimeLogger();
  protected TimeLogger    eraseTimeLogger               = new TimeLogger();
  protected TimeLogger    spellingSparseFileLogger      = new TimeLogger();
  protected TimeLogger    crcLogger                     = new TimeLogger();
  protected TimeLogger    i2cTimeLogger                 = new TimeLogger();
  protected TimeLogger    flashTimeLogger               = new TimeLogger();
  protected TimeLogger    resetTimeLogger               = new TimeLogger();
  
  private static final String PARTITION_SBL = "sbl";          //sbl分区

  /**
   * Upper bound on download-plus-CRC attempts in checkTftpCrcIfTrue and jtagAndCheckCRC.
   */
  protected static final int TFTP_MAX_RETURN_COUNT       = 3;      // Retransmit times
  
  /**
   * With a null burner the local and board configs stay null, and any method that reads the burn
   * context would fail.
   */
  public FastbootBurnerWorker(IFrameSetting frameSetting, IBurner burner)
  {
    super(frameSetting);
    this.burner = burner;
    if (burner != null)
    {
      BurnContext burnContext = burner.getBurnContext();
      localConfig = burnContext.getLocalConfig();
      boardConfig = burnContext.getBoardConfig();
    }
  }

  /**
   * Top-level boot burn. It loads a boot loader by the current transfer way, then checks version
   * and boot mode, sizes the erase and write, runs bootBurn and resets the board. The finally
   * block prints a CRC for one chip series and closes the progress monitor on every exit,
   * including early false returns.
   */
  public boolean burn(IProgressMonitor uimonitor, FlashType flashType, String filePath) throws IOException, ReceiveTimeOutException
  {
    if (!HiToolUtils.isCmdLine())
    {
      HiToolStatistics.INSTANCE.logUsage("HiBurn", "Burn By Fastboot", "ChipName: " + burner.getBurnContext().getDeviceSetting().getName());
      //Log the used Tools
      HiToolStatistics.INSTANCE.logToolInUse("HiBurn");
  
      String versionInfo = this.getVersionInfo("Burn By Fastboot");
      //Log the used Tools version
      CallLibJTAGWorker.printDebugInfo(versionInfo);
    }

    try
    {
      // The monitor is stored first because helpers such as bootDownload and downloadBootAgain
      // read the inherited uimonitor field rather than a parameter.
      setProgressMonitor(uimonitor);

      uimonitor.beginTask("", 100);

      registerJnaFunction(uimonitor, 100);

      FastbootEvent event = this.getMonitor().getEvent();
      event.init(EventType.BURN);
      setFlashType(flashType);

      TransferWay transferWay = this.burner.getBurnContext().getTransferWay();
      File file = new File(filePath);

      // Uart2Compress first initialises the board (boot download, version, optional network). It
      // then asks the board for free DDR so the compressed image and its unzip target do not
      // overlap.
      if (transferWay == TransferWay.Uart2Compress)
      {
        uimonitor.setTaskName("Init Board");

        ArrayList<FlashType> hasFlashTypes = new ArrayList<FlashType>();
        hasFlashTypes.add(flashType);

        boolean initBoard = initBoard(hasFlashTypes);

        if (!initBoard)
        {
          return false;
        }
        getTempFileDivisionSize(transferWay);
      }
      else if (transferWay == TransferWay.Usb2I2c || transferWay == TransferWay.I2CBootrom)
      {
        // I2C ways hand the whole job to burnSinglePartByI2c as a naked burn on chip 0 with start
        // address 0. The rest of this method is skipped.
        boolean result = burnSinglePartByI2c(uimonitor, file, "0", flashType, true, ChipID.chip0);
        if (result)
        {
          event.setSuccess(true);
          uimonitor.done();
          return true;
        }
        else
        {
          return false;
        }
      }
      else if (transferWay == TransferWay.USBNonNude)
      {
        boolean result = false;

        // USB non-nude sends the start frame and waits for the boot, then pushes the image over
        // USB to the DDR start address.
        result = bootromByNonNude(uimonitor);          // burn boot;
        if (!result)
        {
          return false;
        }

        result = downloadBootByUSB(uimonitor, file, transferWay);
        if (!result)
        {
          return false;
        }
      }
      else
      {
        // Remaining ways download by library or programmer. With library support or a CA platform
        // the burner's programmer file is used with the image as boot file, and NonCA without
        // library support uses bootDownload with the image alone.
        if (((UnknownDevice) this.burner.getBurnContext().getDeviceSetting()).isSupportBurnByLibBootrom())
        {
          if (!programmerDownload(SubMonitor.convert(uimonitor, "", 86), filePath, ((AbstractBurner)this.burner).getProgrammerFile(), null))
          {
            this.returnError("Failed to download fastboot!");

            return false;
          }
        }
        else
        {
          if (this.burner.getBurnContext().getPlatformType() == PlatformType.NonCA)
          {
            if (!bootDownload(SubMonitor.convert(uimonitor, "", 86), filePath))
            {
              return false;
            }
          }
          else
          {
            if (!programmerDownload(SubMonitor.convert(uimonitor, "", 86), filePath, ((AbstractBurner)this.burner).getProgrammerFile(), null))
            {
              return false;
            }
          }
        }
      }

      // A DDR target only runs from RAM. After a 2 s pause the buffered serial text plus the
      // current reply is echoed, the USB buffer is cleared, and the method ends without flashing.
      if (flashType == FlashType.ddr)
      {
        try
        {
          Thread.sleep(2000);
        }
        catch (InterruptedException e)
        {
          this.warningln("Error occurs while waiting DDR run.");
          return false;
        }

        this.received(serialRecvBuf + this.getCurReceived());
        event.setSuccess(true);
        uimonitor.done();
        this.deleteContent(usbsReceived);

        return true;
      }

      // The unzip target sits tempFileDivisionSize bytes above the DDR start. For example, start
      // 0x1000000 plus a 0x3800000 division gives "4800000".
      String unzipAddr = Long.toHexString(tempFileDivisionSize + this.getHexStartAddressForInt());

      if (this.burner.getBurnContext().getTransferWay() == TransferWay.Uart2Compress)
      {         //Only support Serial Mode
        // The image is copied, gzip-compressed and sent by YModem to the DDR start address. The
        // board later inflates it to unzipAddr, so the serial link only carries the compressed
        // bytes.
        File partFile = this.copyComFileToHiToolPath(uimonitor, file);
        if (partFile == null)
        {
          return false;
        }

        File compressFile = GZipUtils.compress(uimonitor, partFile, false, true);
        if (compressFile == null)
        {
          this.returnError(NLS.bind(Messages.ERROR_INFO_DISK_SPACE_LOW, partFile));

          return false;
        }

        boolean serialResult = this.downloadFileSerial(SubMonitor.convert(uimonitor, "", 86), compressFile, false);
        // Both temporary files are removed even if the serial download failed. Its result is
        // checked after that.
        if (compressFile.exists())
        {
          FileUtils.deleteFile(compressFile);
        }

        if (partFile.exists())
        {
          FileUtils.deleteFile(partFile);
        }

        if (!serialResult)
        {
          this.returnError(Messages.ERROR_INFO_Failed_To_Download_File);

          return false;
        }

        if (this.burner.getBurnContext().getTransferWay() == TransferWay.Uart2Compress)
        {
          // The unzip timeout is derived from the division size, which bounds how much the board
          // may inflate.
          UnZipCommand unZipCommand = UnZipCommand.unzip(this.getHexStartAddress(), unzipAddr);
          //Need time to answer command
          this.sendCommand(unZipCommand.toString(), unZipCommand.calculateTimeOut(Long.toHexString(tempFileDivisionSize)));
        }

        if (flashType == FlashType.ddr)
        {
          this.sendCommandNoReturnValue("go " + unzipAddr);
        }
      }

      uimonitor.setTaskName("Loading Info");

      // The version query proves the fastboot shell answers. Failure stops the burn before any
      // flash command is sent.
      if (!this.loadVersionInfo(transferWay))
      {
        this.warningln(msg_FailedToLoadVersion);

        return false;
      }

      FlashType loadBootMode = this.loadBootMode();

      // A null boot mode, meaning no reply or no known keyword, is accepted. Only a definite
      // mismatch with the requested flash type aborts.
      if ((flashType != loadBootMode) && (loadBootMode != null))
      {
        returnError(NLS.bind(Messages.ERROR_INFO_Invalid_Mode_And_RealMode, loadBootMode.name()));

        return false;
      }
      uimonitor.worked(1);
      uimonitor.setTaskName("Burning Boot");

      // isFastboot is true here, so NAND returns the block size and never the page size, and 0
      // means the size could not be read.
      long blockSize = this.getBlockSize(flashType, ChipID.chip0, true);

      if (blockSize == 0)
      {
        String error = "Failed to load blocksize for " + flashType.name();
        returnError(error);

        return false;
      }
      //total file length
      long fileSize = file.length();
      // Erase length is rounded up to whole blocks. For example, a 5000-byte file with 4096-byte
      // blocks erases 8192 bytes.
      long eraseLength = fileSize;

      if (eraseLength % blockSize != 0)
      {
        eraseLength = ((eraseLength / blockSize) + 1) * blockSize;
      }

      //write the length of the file
      long writeLength = this.getWriteLength(flashType, blockSize, fileSize);

      // Both lengths go to bootBurn as hex strings without a prefix. For eMMC the write length is
      // a block count (5000 bytes with 512-byte blocks gives "a").
      if (!bootBurn(SubMonitor.convert(uimonitor, "", 12), flashType, Long.toHexString(eraseLength), Long.toHexString(writeLength), ChipID.chip0))
      {
        this.returnError("Failed to burn boot.");

        return false;
      }

      TransferWay curTransferWay = burner.getBurnContext().getTransferWay();
      // The reset command is skipped only when one of three chip-series checks is true and the way
      // is one of the JTAG variants. Every other combination resets.
      boolean isResetJtag = (FastbootView.isHi3231V530Series() || FastbootView.isHi3796MV200Series() || FastbootView.isHi3716MV410_CA_N_Series())
          && (curTransferWay == TransferWay.JTAG || curTransferWay == TransferWay.JTAGAndNet || curTransferWay == TransferWay.JTAGAndSerial);
      if (!isResetJtag)
      {
        this.sendCommandNoReturnValue("reset");
      }

      event.setSuccess(true);
      this.infoln(msg_BootBurnedSuccessfully);
    }
    finally
    {
      // Runs on success and on failure, so the CRC line and the monitor close happen even when a
      // step returned false.
      File file = new File(filePath);
      printCrcValue(file);
      uimonitor.done();
    }

    return true;
  }

  /**
   * Single-shot UDP push of the file to the DDR start address through the bootrom library.
   * Progress jumps to 100 whatever the result.
   */
  protected boolean downloadBootByUDP(IProgressMonitor uimonitor, File file)
  {
    StringBuilder sendCommand = new StringBuilder("\nSend command");
    this.infoln(sendCommand + ":\tDownloading File : " + file.getName());
    SubMonitor subProgress = SubMonitor.convert(uimonitor, "", 100);

    boolean result = CallLibBootromWorker.UdpDownloadFile(file.getPath(), getHexStartAddressForInt());
    subProgress.worked(100);

    if (!result)
    {
      this.returnError(Messages.ERROR_INFO_UDP_DOWNLOAD_FAILED);

      return false;
    }
    return true;
  }

  /**
   * Single-shot USB push to the DDR start address. Failure records a USB download error and
   * returns false.
   */
  protected boolean downloadBootByUSB(IProgressMonitor uimonitor, File file, TransferWay transferWay)
  {
    this.infoln("\nSend command:\tDownloading File : " + file.getName());
    SubMonitor subProgress = SubMonitor.convert(uimonitor, "", 100);

    boolean result = CallLibUSBWorker.downloadFileByUsb(file, getHexStartAddressForInt(), transferWay);

    subProgress.worked(100);

    if (!result)
    {
      this.returnError(Messages.ERROR_INFO_USB_DOWNLOAD_FAILED);

      return false;
    }
    return true;
  }

  /**
   * Builds the list of board commands that copy the boot image from DDR to flash offset 0, then
   * sends them one by one and stops at the first failure. Progress is 100 units per command.
   */
  public boolean bootBurn(SubMonitor subProgressMonitor, FlashType flashType, String eraseLength, String writeLength, ChipID chipID) throws IOException,
      ReceiveTimeOutException
  {
    String address = "0x0";
    String wLen = writeLength;

    // A null write length falls back to the erase length, so callers may pass only the rounded
    // size.
    if (wLen == null)
    {
      wLen = eraseLength;
    }

    String ddrAddress = this.getHexStartAddress();
    String unzipAddr = Long.toHexString(tempFileDivisionSize + this.getHexStartAddressForInt());
    // For Uart2Compress the image was inflated at unzipAddr, so that becomes the source address
    // instead of the DDR start.
    if (this.burner.getBurnContext().getTransferWay() == TransferWay.Uart2Compress)
    {
      ddrAddress = unzipAddr;
    }

    FlashType flash = flashType;
    List<SerialCommand> commands = new ArrayList<SerialCommand>();

    // eMMC and UFS take no erase. The write is wrapped by the before and after partition-config
    // commands from MmcPartCommand.
    if ((flash == FlashType.emmc) || (flash == FlashType.ufs))
    { //Suppose it is emmc flash
      commands.clear();

      MmcPartCommand.addMmcPartConfCommand(WRITEBEFORE, commands, flash, burner);  //Before write

      int commandType = ((UnknownDevice) this.burner.getBurnContext().getDeviceSetting()).getEmmcWriteCmdType();
      int emmcType = ((UnknownDevice) this.burner.getBurnContext().getDeviceSetting()).getEmmcType();
      // On non-NonCA platforms with a non-zero write command type: emmcType 2 writes area "0", 3
      // writes area "1", and any other value uses the boot write form. Otherwise emmcType 2 writes
      // "0" and everything else writes "1".
      if ((this.burner.getBurnContext().getPlatformType() != PlatformType.NonCA) && (commandType != 0))
      {
        if (emmcType == 2)
        {
          commands.add(WriteCommand.writeeMMC(flashType, ddrAddress, "0", wLen));
        }
        else if (emmcType == 3)
        {
          commands.add(WriteCommand.writeeMMC(flashType, ddrAddress, "1", wLen));
        }
        else
        {
          commands.add(WriteCommand.bootWriteeMMC(ddrAddress, "0", wLen));
        }
      }
      else
      {
        if (emmcType == 2)
        {
          commands.add(WriteCommand.writeeMMC(flashType, ddrAddress, "0", wLen));
        }
        else
        {
          commands.add(WriteCommand.writeeMMC(flashType, ddrAddress, "1", wLen));
        }
      }
      MmcPartCommand.addMmcPartConfCommand(WRITEAFTER, commands, flash, burner); //After write
    }
    else
    {
      // SPI flash first selects the chip given by chipID so that the erase and write address the
      // right device.
      if (flash == FlashType.spi)
      {
        commands.add(SFCommand.getInstance(chipID));
      }

      // Erase comes before write because flash must be erased before programming. The erase covers
      // the rounded length, which can exceed the write length only when the caller passed a
      // smaller write.
      commands.add(EraseCommand.erase(flash, address, eraseLength));
      commands.add(WriteCommand.write(flash, ddrAddress, address, wLen));
    }
    try
    {
      int total = commands.size();
      subProgressMonitor.beginTask("", total * 100);
      subProgressMonitor.setTaskName("Burning Boot");

      // Commands run strictly in list order. A false from sendCommand aborts, and the finally
      // block still closes the sub-monitor.
      for (int i = 0; i < commands.size(); i++)  //SEND commands one by one
      {
        SerialCommand serialCommand = commands.get(i);
        subProgressMonitor.subTask("Execute command:" + serialCommand.getCommand());
        if (!this.sendCommand(serialCommand))
        {
          return false;
        }
        subProgressMonitor.worked(100);
      }
    }
    finally
    {
      subProgressMonitor.done();
    }

    return true;
  }

  /**
   * True for the three JTAG transfer ways.
   */
  private boolean isJTAG()
  {
    TransferWay transferWay = this.burner.getBurnContext().getTransferWay();
    boolean isBootromByJTAG = (transferWay == TransferWay.JTAGAndNet) || (transferWay == TransferWay.JTAG) ||(transferWay == TransferWay.JTAGAndSerial);
    return isBootromByJTAG;
  }
  
  /**
   * Boot download without a sub-monitor argument. It picks the native bootrom library, raw serial
   * frames, or JTAG, then opens the transfer socket when the static socket-transfer flag is set.
   */
  public boolean bootDownload(String filePath) throws IOException
  {
    TransferWay transferWay = this.burner.getBurnContext().getTransferWay();
    // Library support is ignored on JTAG ways, so JTAG always takes the JTAG branch even on
    // devices that support the library.
    boolean isSupportLibBootrom = ((UnknownDevice) (UnknownDevice) this.burner.getBurnContext().getDeviceSetting()).isSupportBurnByLibBootrom()
        && (transferWay != TransferWay.JTAGAndNet && transferWay != TransferWay.JTAG && transferWay != TransferWay.JTAGAndSerial);
    boolean isBootromByJTAG = (transferWay == TransferWay.JTAGAndNet) || (transferWay == TransferWay.JTAG) || (transferWay == TransferWay.JTAGAndSerial);

    // The sub-monitor comes from the inherited uimonitor field and stays null when no monitor was
    // stored. Null is passed on in that case.
    SubMonitor subMonitor = null;
    if (uimonitor != null)
    {
      subMonitor = SubMonitor.convert(uimonitor, "", 50);
    }

    boolean result = false;
    // 如果设备支持用bootrom直接烧写
    if (isSupportLibBootrom)
    {
      result = burnByLibBootrom(subMonitor, filePath);
    }
    else
    {
      if (!isBootromByJTAG)
      {
        try
        {
          // 通过串口或者网口直接烧写
          new CallLibBootromWorker(this.frameSetting, this.burner, subMonitor);
          // The native print and cancel callbacks are registered after the CallLibBootromWorker is
          // built, so that library output and cancel checks reach this run.
          LibBootromByJNA.instance.Uart_RegisterPrint(CallLibBootromWorker.callback);
          LibBootromByJNA.instance.Uart_RegisterCancel(CallLibBootromWorker.callbackCancel);

          // A non-empty path is framed as the boot file. A null or empty path lets prepareFile
          // choose the default file.
          if ((filePath != null) && (filePath.length() != 0))
          {
            if (!this.prepareFile(filePath))
            {
              this.returnError(msg_FailedToPrepareFile);
              return false;
            }
          }
          else
          {
            this.prepareFile();
          }

          if (!this.downloadFile())
          {
            this.returnError(Messages.ERROR_INFO_Failed_To_Download_File);
            return false;
          }

          this.infoln("Boot download completed!");

          // DDR targets return right after the download. Flash targets must print the boot start
          // line within the wait window.
          if (this.getFlashType() != DDR)
          {
            if (!waitBootRun(TIMEMS))
            {
              return false;
            }
            this.infoln("Boot started successfully!");
          }
          result = true;
        }
        finally
        {
          // The prepared frame list is dropped on every exit so the next download rebuilds it.
          if (fileList != null)
          {
            fileList = null;
          }
        }
      }
      else
      {
        //清空JTAG接收数据buffer
        this.deleteContent(jtagReceived);
        // The JTAG receive buffer and the fastboot-start flag are reset before JTAG runs. One chip
        // series sets the flag again only after a successful start.
        FastbootView.setFastbootStart(false);

        // 通过JTAG口连接到内存并运行Fastboot
        result = this.burnByJTAG(filePath);

        if (result)
        {
          // 使拷贝文件的开关打开，方面烧写文件
          this.infoln("Boot started successfully!");

          if (FastbootView.isHi3231V530Series())
          {
            FastbootView.setFastbootStart(true);
          }
        }
      }
    }

    // The socket is opened only after a successful load. A failed socket turns the whole download
    // into false.
    if (result && CommonBurner.isSocketTransfer)
    {
      Socket socketConnection = ((AbstractBurner) this.burner).createSocket(this.getMonitor(), this);

      if (socketConnection == null)
      {
        return false;
      }
    }

    return result;
  }

  /**
   * Downloads a file by TFTP to the DDR start address, optionally followed by a CRC check. The
   * TFTP root is moved to the file's folder when the running server points elsewhere.
   */
  protected boolean tftpAndCheckCRC(SubMonitor subProgressMonitor, File file, boolean openTftpCrcCheck) throws IOException, ReceiveTimeOutException
  {
    boolean result = false;

    // setup TFTP download home.
    if ((TFTPService.TFTPSERVICE.getServerDirectory() != null) && !TFTPService.TFTPSERVICE.getServerDirectory().equals(file.getParentFile()))
    {
      // Moving the root lets the board request the file by bare name, since TFTPCommand is built
      // from the file.
      this.switchTFTPDownloadHome(file);
    }

    if (this.tftpTimeLogger != null)
    {
      this.tftpTimeLogger.logStart(file.getName(), file.length());
    }
    if (subProgressMonitor != null)
    {
      subProgressMonitor.setTaskName("Download File : " + file.getName());
    }
    // The board's TFTP command is the transfer itself, and its success only means the command
    // returned.
    TFTPCommand downloadCommand = TFTPCommand.download(file, this.getHexStartAddress());

    result = this.sendCommand(downloadCommand);
    if (this.tftpTimeLogger != null)
    {
      this.tftpTimeLogger.logEnd();
    }

    // verify the transferred file by CRC
    if (result && openTftpCrcCheck)
    {
      // The CRC check runs only after a successful transfer, so a failed TFTP is never reported as
      // a CRC mismatch.
      result = this.checkTFTPCrc32(subProgressMonitor, file);
    }

    return result;
  }

  /**
   * Checks the CRC32 of a file transferred by TFTP.
   */
  private boolean checkTFTPCrc32(SubMonitor subProgressMonitor, File file) throws IOException, ReceiveTimeOutException
  {
    //calculate file CRC32 value
    long fileCrcValue = CrcCommand.calculateCRC(file);
    // The expected CRC is computed on the host file before the board is asked. The board then
    // computes CRC over the same length at the DDR start and the two values are compared.
    boolean result = false;
    if (this.crcLogger != null)
    {
      this.crcLogger.logStart(file.getName(), file.length());
    }

    // send CRC command and compare the returned CRC32 value
    if (this.sendCommand(CrcCommand.sendCRCCommand(file, this.getHexStartAddress())))
    {
      // The reply to the CRC command is parsed by CrcCommand.receiveCRC. An unparsable reply makes
      // the comparison fail.
      String crcReturnStr = this.getCurReceived();
      result = CrcCommand.compareFileCRC(fileCrcValue, CrcCommand.receiveCRC(crcReturnStr));

      if (!result)
      {
        // On a mismatch the TFTP window is shrunk to make the retry more conservative. With window
        // support and the option on, a count above 1 drops by one, for example 4 to 3, and the old
        // value is printed.
        boolean isSupportTFTPWin = ((UnknownDevice) (UnknownDevice) this.burner.getBurnContext().getDeviceSetting()).isSupportTFTPWin();
        if (isSupportTFTPWin)
        {
          boolean isCheck = false;
          if (HiToolUtils.isCmdLine())
          {
            //add for support tftpWinSize Open
            isCheck = PreferenceConfig.isTftpWinSizeOpen();
          }
          else
          {
            isCheck = FastbootPreferences.isOpenTftpWindowSize();
          }
          if (isCheck && TFTPService.getWinSizeBlockCount() > 0 && TFTPService.getWinSizeBlockCount() > 1)
          {
            TFTPService.setWinSizeBlockCount(TFTPService.getWinSizeBlockCount() - 1);

            this.infoln("The current Window Size value is " + (TFTPService.getWinSizeBlockCount() + 1));
          }
        }
        else
        {
          // Devices without window support are forced to a window of one block before the retry.
          TFTPService.setWinSizeBlockCount(1);
        }

        this.warningln("Warn:CRC check failed, TFTP download again.");
      }
    }
    else
    {
      this.warningln("Warn:CRC send command failed, TFTP download again.");
    }

    if (this.crcLogger != null)
    {
      this.crcLogger.logEnd();
    }

    return result;
  }

  /**
   * Loads the boot through the native bootrom library over a COM port or a serial socket server.
   * It then reopens the host serial port for this worker and records CA type and DDR init address
   * reported by the library.
   */
  protected boolean burnByLibBootrom(SubMonitor subProgressMonitor, String filePath)
  {
    try
    {
      new CallLibBootromWorker(this.frameSetting, this.burner, subProgressMonitor);
      LibBootromByJNA.instance.Uart_RegisterPrint(CallLibBootromWorker.callback);
      LibBootromByJNA.instance.Uart_RegisterCancel(CallLibBootromWorker.callbackCancel);

      if (HiToolUtils.isCmdLine())
      {
        // In command-line mode the library's frame timing follows the configured download timeout.
        CallLibBootromWorker.setTypeFrameFrequency(this.burner.getBurnContext().getDwTimeout());
      }

      String commName = this.burner.getBurnContext().getLocalConfig().getComPort();

      // NetNonNude sends no file, so the library runs its non-bare mode.
      if (this.burner.getBurnContext().getTransferWay() == TransferWay.NetNonNude)
      {
        filePath = null;
      }

      // 1 means "no file given" and 0 means a boot file is supplied. For example, a null path, or
      // any path under NetNonNude, yields 1.
      int notBareBurn = (((filePath == null) || filePath.isEmpty()) ? 1 : 0);

      int ddrOrFlash = ((this.getFlashType() == DDR) ? 1 : 0);

      // Single-element arrays act as out parameters filled by the native call: CA type, DDR init
      // address and error code.
      int[] caType = new int[1];
      long[] initDdrAddr = new long[1];
      int[] errorCode = new int[1];

      //Light Debug
      if (UnknownDevice.isOpenLightDebug())
      {
        initLightState();
      }

      this.infoln(this.getStartMessage());

      this.monitorProgress(subProgressMonitor, 1);

      boolean result = false;

      // Three chip names, compared case-insensitively, use the overloads that also pass the chip
      // name to the library.
      boolean is3796cv300 = "Hi3796CV300".equalsIgnoreCase(HiToolUtils.getChipName()) || "Hi3751V900".equalsIgnoreCase(HiToolUtils.getChipName())
          || "Hi3716MV430N".equalsIgnoreCase(HiToolUtils.getChipName());
      if (is3796cv300)
      {
        if (this.boardConfig.isSocket())
        {
          result = CallLibBootromWorker.bootDownloadByLibSocket(boardConfig.getSerialServerIp(), boardConfig.getSerialServerPort(), notBareBurn,
              ddrOrFlash, filePath, HiToolUtils.getChipName(), caType, initDdrAddr, errorCode);
        }
        else
        {
          result = CallLibBootromWorker.bootDownloadByLib(commName, notBareBurn, ddrOrFlash, filePath, HiToolUtils.getChipName(), caType, initDdrAddr, errorCode);
        }
      }
      else
      {
        if (this.boardConfig.isSocket())
        {
          result = CallLibBootromWorker.bootDownloadByLibSocket(this.boardConfig.getSerialServerIp(), this.boardConfig.getSerialServerPort(), notBareBurn, ddrOrFlash,
              filePath, caType, initDdrAddr, errorCode);
        }
        else
        {
          result = CallLibBootromWorker.bootDownloadByLib(commName, notBareBurn, ddrOrFlash, filePath, caType, initDdrAddr, errorCode);
        }
      }

      // The library owns the COM port during the download. The port is reopened here for this
      // worker's own use whatever the download result, and a failed open returns false.
      if (!this.boardConfig.isSocket())
      {
        SerialPort serialPort = ((AbstractBurner) this.burner).openSerailPort(this.getMonitor(), this, this.burner.getBurnContext().getLocalConfig().getComPort());

        if (serialPort == null)
        {
          return false;
        }
      }

      if (result)
      {
        String caTypeStr = "";

        // A CA type of 1 marks a CA chip. programmerDownload reads isCaChipByLibBootrom later to
        // decide whether a second download is needed.
        if (caType[0] == 1)
        {
          caTypeStr = "CA";
          isCaChipByLibBootrom = true;
        }
        else
        {
          caTypeStr = "noCA";
          isCaChipByLibBootrom = false;
        }

        this.updateCaTypeLbl(caTypeStr);
        ((UDFrameSetting) frameSetting).setDdrInitAddrByLibBootrom(initDdrAddr[0]);
      }
      else
      {
        // Only a cancel code calls handleCancel. Other errors just return false with the library's
        // own messages already printed.
        if ((errorCode[0] & 0xFFFF) == CANCEL_CODE)
        {
          this.handleCancel();
          return false;
        }
      }

      this.monitorProgress(subProgressMonitor, 100);

      return result;
    }
    finally
    {
      if (subProgressMonitor != null)
      {
        subProgressMonitor.done();
      }
    }
  }

  /**
   * Progress helper that tolerates a null monitor, as bootDownload(String) can pass one.
   */
  private void monitorProgress(SubMonitor subProgressMonitor, int progress)
  {
    if (subProgressMonitor != null)
    {
      subProgressMonitor.worked(progress);
    }
  }

  /**
   * JTAG boot load with progress. level is passed to the library as its last argument, and
   * bootDownload(SubMonitor, String) passes the JTAG frequency. The monitor must be non-null.
   */
  protected boolean burnByJTAG(SubMonitor subProgressMonitor, String filePath, int level)
  {
    try
    {
      String commName = this.burner.getBurnContext().getLocalConfig().getComPort();

      int jtagChipType = FastbootView.getJtagChipTypeByChipName().ordinal();

      int ddrOrFlash = ((this.getFlashType() == DDR) ? 1 : 0);

      // in/out: initial DDR address
      long[] initDdrAddr = new long[1];
      // The DDR init address is in/out. It is seeded with the frame setting's third file address,
      // and the library may replace it, after which the new value is stored on the frame setting.
      initDdrAddr[0] = this.frameSetting.getThirdFileAddress();

      int[] errorCode = new int[1];

      if (FastbootView.isHi3716MV410_CA_N_Series())
      {
        this.infoln("\n" + Messages.ERROR_INFO_Start_JTAG);
      }
      subProgressMonitor.worked(1);

      // JTAG_DLL_PATH tells the native wrapper where its JTAG library lives, and commName is the
      // COM port used for console output.
      boolean result = CallLibJTAGWorker.bootDownloadByLib(jtagChipType, commName, ddrOrFlash, initDdrAddr, filePath, LibJTAGByJNA.JTAG_DLL_PATH, errorCode, level);

      if (!result)
      {
        this.checkJTAGReturn(errorCode);
        return result;
      }
      else
      {
        ((UDFrameSetting) this.frameSetting).setDdrInitAddrByLibBootrom(initDdrAddr[0]);
      }

      // For two JTAG chip types the board console is also read through the host serial port, so
      // the port is opened after a successful load.
      if ((FastbootView.getJtagChipTypeByChipName() == LibJTAGByJNA.EJtagChipType.hi3716mv420b03)
          || (FastbootView.getJtagChipTypeByChipName() == LibJTAGByJNA.EJtagChipType.hi3231V520))
      {
        SerialPort serialPort = ((AbstractBurner) this.burner).openSerailPort(this.getMonitor(), this, this.burner.getBurnContext().getLocalConfig().getComPort());

        if (serialPort == null)
        {
          return false;
        }
      }

      subProgressMonitor.worked(100);

      return result;
    }
    finally
    {
      subProgressMonitor.done();
    }
  }

  /**
   * Turns a failed JTAG status into a user message on the monitor event. Cancel is handled instead
   * of reported, and an unlisted code leaves the event message unchanged.
   */
  private void checkJTAGReturn(int[] errorCode)
  {

    // The native code may set upper bits, so only the low 16 bits select the case. For example,
    // 0x00010100 is treated as cancel (0x100).
    int error = errorCode[0] & 0xFFFF;
    if( error == CANCEL_CODE )
    {
      this.handleCancel();
    }
    else if ( error == JTAG_STATUS.OPENOCD_DEVICE_NOT_FOUND.getErrorCode() )
    {
      monitor.getEvent().setMessage(Messages.ERROR_JTAG_OPENOCD_DEVICE_NOT_FOUND);
    }
    else  if ( error == JTAG_STATUS.SERAIL_PORT_OPEN_FAILED.getErrorCode() )
    {
      monitor.getEvent().setMessage(Messages.SERAIL_PORT_OPEN_FAILED);  
    }
    else if ( error == JTAG_STATUS.SERAIL_PORT_NO_DATA.getErrorCode() )
    {
      monitor.getEvent().setMessage(Messages.SERAIL_PORT_NO_DATA);  
    }
    else if ( error == JTAG_STATUS.SERAIL_PORT_BOOT_NOT_RUN.getErrorCode() )
    {
      monitor.getEvent().setMessage(Messages.SERAIL_PORT_BOOT_NOT_RUN);  
    }
    else if ( error == JTAG_STATUS.BOOT_NOT_RUN.getErrorCode() )
    {
      monitor.getEvent().setMessage(Messages.BOOT_NOT_RUN);
    }
    else if ( error == JTAG_STATUS.INVALID_PARAMETER.getErrorCode() )
    {
      monitor.getEvent().setMessage(Messages.INVALID_PARAMETER);
    }
    else if ( error == JTAG_STATUS.WRONG_CHIP_ID.getErrorCode() )
    {
      monitor.getEvent().setMessage(Messages.WRONG_CHIP_ID);
    }
    else if ( error == JTAG_STATUS.INVALID_BASIC.getErrorCode() )
    {
      monitor.getEvent().setMessage(Messages.INVALID_BASIC);
    }
    else if( error == JTAG_STATUS.DOWNLOAD_FILE_FAILED .getErrorCode() )
    {
      monitor.getEvent().setMessage(Messages.DOWNLOAD_FILE_FAILED);
    }
    else if( error == JTAG_STATUS.READ_REG_ERROR .getErrorCode() )
    {
      monitor.getEvent().setMessage(Messages.READ_REG_ERROR);
    }
    else if( error == JTAG_STATUS.OPERATE_TIME_OUT.getErrorCode() )
    {
      monitor.getEvent().setMessage(Messages.OPERATE_TIME_OUT);
    }
    else if( error == JTAG_STATUS.INIT_OPENOCD_FAIL.getErrorCode() )
    {
      monitor.getEvent().setMessage(Messages.INIT_OPENOCD_FAIL);
    }
    else if( error == JTAG_STATUS.INIT_DDR_FAIL.getErrorCode() )
    {
      monitor.getEvent().setMessage(Messages.INIT_DDR_FAIL);
    }
    else if( error == JTAG_STATUS.CRC32_VERIFY_TIMEOUT.getErrorCode() )
    {
      monitor.getEvent().setMessage(Messages.CRC32_VERIFY_TIMEOUT);
    }
    else if( error == JTAG_STATUS.BOARD_POWER_OFF.getErrorCode() )
    {
      monitor.getEvent().setMessage(Messages.BOARD_POWER_OFF);
    }
  }

  /**
   * Same JTAG load as the overload above but without progress reporting. The frequency is taken
   * straight from the burn context.
   */
  protected boolean burnByJTAG(String filePath)
  {
    // An empty path is turned into null so the library takes its no-file path. Null stays null.
    if ((filePath != null) && filePath.isEmpty())
    {
      filePath = null;
    }

    String commName = this.burner.getBurnContext().getLocalConfig().getComPort();

    int jtagChipType = FastbootView.getJtagChipTypeByChipName().ordinal();
    int ddrOrFlash = ((this.getFlashType() == DDR) ? 1 : 0);

    // in/out: initial DDR address
    long[] initDdrAddr = new long[1];
    initDdrAddr[0] = this.frameSetting.getThirdFileAddress();

    int[] errorCode = new int[1];
    if (FastbootView.isHi3716MV410_CA_N_Series())
    {
      this.infoln("\n" + Messages.ERROR_INFO_Start_JTAG);
    }
    int jtagFrequency = this.burner.getBurnContext().getJtagFrequency();
    boolean result = CallLibJTAGWorker.bootDownloadByLib(jtagChipType, commName, ddrOrFlash, initDdrAddr,
                                                         filePath, LibJTAGByJNA.JTAG_DLL_PATH, errorCode, jtagFrequency);

    if (!result)
    {
      this.checkJTAGReturn(errorCode);
      return result;
    }
    else
    {
      ((UDFrameSetting) this.frameSetting).setDdrInitAddrByLibBootrom(initDdrAddr[0]);
    }

    if ((FastbootView.getJtagChipTypeByChipName() == LibJTAGByJNA.EJtagChipType.hi3716mv420b03)
        || (FastbootView.getJtagChipTypeByChipName() == LibJTAGByJNA.EJtagChipType.hi3231V520))
    {
      SerialPort serialPort = ((AbstractBurner) this.burner).openSerailPort(this.getMonitor(), this, this.burner.getBurnContext().getLocalConfig().getComPort());

      if (serialPort == null)
      {
        return false;
      }
    }

    return result;
  }

  /**
   * Sets the fastboot UDP server port on the board and saves the environment, so the port survives
   * the board's later use. Both commands go over serial without waiting for the end-of-transfer
   * marker.
   */
  private boolean setupUdpPort() throws IOException, ReceiveTimeOutException
  {
    int port = this.burner.getBurnContext().getBoardConfig().getUdpPort();
    NetCommand command = NetCommand.setServerPort(String.valueOf(port));

    if (!this.sendCommandDontCareEOTBySerial(command.getCommand(), command.getTimeout()))
    {
      return false;
    }

    if (!this.sendCommandDontCareEOTBySerial("saveenv", command.getTimeout()))
    {
      return false;
    }

    return true;
  }

  /**
   * Prepares a UDP transfer after the boot is running. It does nothing and returns true unless the
   * way is UDP in command-line mode.
   */
  protected boolean startFastbootUdpTransferWay(IProgressMonitor uimonitor, TransferWay curTransferWay) throws IOException
  {
    if ((curTransferWay == TransferWay.UDP) && HiToolUtils.isCmdLine())
    {
      try
      {
        // The DDR free reply is read first because the later UDP service command needs its base
        // address and size. A timeout or null reply stops the setup.
        this.udpDdrFreeSizeStr = this.getDDRFreeParamBySerial();
      }
      catch (ReceiveTimeOutException e)
      {
        return false;
      }

      if (this.udpDdrFreeSizeStr == null)
      {
        return false;
      }

      try
      {
        // setup network: send all the net commands to the board
        NetCommand[] commands = buildNetCommands(curTransferWay);

        // buildNetCommands can return null only when no command array was sized, and that is
        // treated as failure.
        if (commands == null)
        {
          return false;
        }

        for (NetCommand command : commands)
        {
          if (!this.sendCommandDontCareEOTBySerial(command.getCommand(), command.getTimeout()))
          {
            return false;
          }
        }

        if (!setupUdpPort())
        {
          return false;
        }
      }
      catch (ReceiveTimeOutException e)
      {
        return false;
      }

      // Both values are cut from the same stored reply, keyed by "size:" and "baseaddr:".
      String ddrFreeSize = getDDRFreeParam("size:", udpDdrFreeSizeStr, TransferWay.Serial);
      String ddrFreeBaseAddr = getDDRFreeParam("baseaddr:", udpDdrFreeSizeStr, TransferWay.Serial);

      String command = INFOCommand.getUDPServiceCommand(ddrFreeBaseAddr, ddrFreeSize).getCommand();

      try
      {
        // The UDP service command is fire-and-forget: any I/O or timeout error is ignored and the
        // host socket is created next.
        sendCommandDontCareEOTBySerial(command, TIMEOUT_SEND_FRAME);
      }
      catch (IOException | ReceiveTimeOutException e)
      {

      }

      // The host UDP socket targets the board IP and the port set by setupUdpPort.
      if (!CallLibBootromWorker.createUdpSocket(this.burner.getBurnContext().getBoardConfig().getIp(), this.burner.getBurnContext().getBoardConfig().getUdpPort()))
      {
        return false;
      }
    }

    return true;
  }

  /**
   * Prepares a USB transfer after the boot is running. It does nothing unless the way is
   * UsbAndSerial.
   */
  protected boolean startFastbootUsbTransferWay(IProgressMonitor uimonitor, TransferWay curTransferWay) throws IOException
  {
    if (curTransferWay == TransferWay.UsbAndSerial)
    {
      String ddrFreeSizeStr = null;
      try
      {
        // A timeout is swallowed here, so it shows up as a null reply and the method returns
        // false.
        ddrFreeSizeStr = this.getDDRFreeParamBySerial();
        this.receivedln(ddrFreeSizeStr);
      }
      catch (ReceiveTimeOutException e)
      {

      }
      if (ddrFreeSizeStr == null)
      {
        return false;
      }
      String command = null;

      //加串号， 只有在命令模式下支持USB传文件能力
      if (HiToolUtils.isCmdLine())
      {
        // The USB serial number is sent only in command-line mode. The 1 s pause gives the board
        // time to apply it before the fastboot command.
        command = INFOCommand.getUsbSerial(BurnConfig.getUsbSerialNumber()).getCommand();
        this.infoln("\nSend command:\t" + command);
        if (!this.serialCommand(command, TIMEOUT_SEND_FRAME))
        {
          return false;
        }

        try
        {
          Thread.sleep(1000);
        }
        catch (InterruptedException e)
        {

        }
      }
      String ddrFreeSize = getDDRFreeParam("size:", ddrFreeSizeStr, TransferWay.Serial);
      String ddrFreeBaseAddr = getDDRFreeParam("baseaddr:", ddrFreeSizeStr, TransferWay.Serial);

      // The fastboot command gets the free DDR base and size so the board can receive files there.
      command = INFOCommand.getFastboot(ddrFreeBaseAddr, ddrFreeSize).getCommand();

      this.infoln("\nSend command:\t" + command);
      if (!this.serialCommandFastboot(command, TIMEOUT_SEND_FRAME))
      {
        if (HiToolUtils.isDebugOn())
        {
          println("Failed to send command frame");
        }
        return false;
      }

      try
      {
        // The 2 s pause lets the board bring up its USB gadget before the host tries to open it
        // within 3000 ms.
        Thread.sleep(2000);
      }
      catch (InterruptedException e)
      {

      }

      boolean openUsbResult = CallLibUSBWorker.openUsb(uimonitor, 3000, TransferWay.UsbAndSerial, BurnConfig.getUsbSerialNumber());
      if (openUsbResult == false)
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Download boot.
   * 
   * @param subProgressMonitor
   *            the progress monitor
   * @param filePath
   *            the boot file path
   * @return true, if successful
   * @throws IOException
   *             Signals that an I/O exception has occurred.
   */
  public boolean bootDownload(SubMonitor subProgressMonitor, String filePath) throws IOException
  {
    // The monitor gets 100 units and each branch closes it in its finally block.
    subProgressMonitor.beginTask("", 100);

    TransferWay transferWay = this.burner.getBurnContext().getTransferWay();
    // Library support only counts outside the JTAG ways, so the three branches below are mutually
    // exclusive.
    boolean isSupportLibBootrom = ((UnknownDevice) (UnknownDevice) this.burner.getBurnContext().getDeviceSetting()).isSupportBurnByLibBootrom()
        && (transferWay != TransferWay.JTAGAndNet && transferWay != TransferWay.JTAG&&transferWay != TransferWay.JTAGAndSerial);
    boolean isBootromByJTAG = (transferWay == TransferWay.JTAGAndNet) || (transferWay == TransferWay.JTAG) || (transferWay == TransferWay.JTAGAndSerial);

    if (isSupportLibBootrom)
    {
      try
      {
        subProgressMonitor.setTaskName("Downloading Boot");
        // The library download reports into 98 units carved from the stored uimonitor, not from
        // the monitor passed in.
        if (!this
            .burnByLibBootrom(SubMonitor.convert(uimonitor, "", 98), filePath))
        {
          // A failed library download refreshes the debug light panel before returning.
          this.updateLightState();
          return false;
        }

        this.infoln("Boot started successfully!");

        // After the library load the optional socket, UDP and USB setups run in that order. Each
        // one's failure ends the download with false.
        if (CommonBurner.isSocketTransfer)
        {
          Socket socketConnection = ((AbstractBurner) this.burner).createSocket(this.getMonitor(), this);

          if (socketConnection == null)
          {
            return false;
          }
        }

        if (!this.startFastbootUdpTransferWay(uimonitor, this.burner.getBurnContext().getTransferWay()))
        {
          return false;
        }

        if (!this.startFastbootUsbTransferWay(uimonitor, this.burner.getBurnContext().getTransferWay()))
        {
          return false;
        }

        return true;
      }
      finally
      {
        subProgressMonitor.done();
      }
    }
    else if (isBootromByJTAG)
    {
      // The JTAG receive buffer and fastboot-start flag are reset before the load. The flag is set
      // again only when the way is not JTAGAndNet.
      this.deleteContent(jtagReceived);
      FastbootView.setFastbootStart(false);
      int jtagFrequency = this.burner.getBurnContext().getJtagFrequency();
      try
      {
        subProgressMonitor.setTaskName("Downloading Boot");
        // 通过JTAG口连接到内存并运行Fastboot
        if (!this
            .burnByJTAG(
                        SubMonitor.convert(uimonitor, "", 98),
                              filePath, jtagFrequency))
        {
          return false;
        }
        this.infoln("Boot started successfully!");

        if (transferWay != TransferWay.JTAGAndNet)
        {
          FastbootView.setFastbootStart(true);
        }
        return true;
      }
      finally
      {
        subProgressMonitor.done();
      }
    }

    try
    {
      subProgressMonitor.setTaskName("Downloading Boot");
      // A non-empty path is framed as the boot file, and a null or empty path uses the default
      // prepared file.
      if ((filePath != null) && (filePath.length() != 0))
      {
        if (!this.prepareFile(filePath))
        {
          this.returnError(msg_FailedToPrepareFile);

          return false;
        }
      }
      else
      {
        this.prepareFile();
      }

      new CallLibBootromWorker(this.frameSetting, this.burner, subProgressMonitor);
      LibBootromByJNA.instance.Uart_RegisterPrint(CallLibBootromWorker.callback);
      LibBootromByJNA.instance.Uart_RegisterCancel(CallLibBootromWorker.callbackCancel);

      // Frames are sent through the library to the DDR start address. The five-space string is the
      // marker passed to downloadFile.
      if (!this.downloadFile(this.getHexStartAddressForInt(), filePath, "     "))
      {
        this.returnError(Messages.ERROR_INFO_Failed_To_Download_File);

        return false;
      }

      this.infoln("Boot download completed!");

      // DDR targets end here, since the loaded code is not expected to print the boot start line.
      if (this.getFlashType() == DDR)
      {
        return true;
      }

      subProgressMonitor.subTask("Waiting Boot to Run");

      if (!waitBootRun(TIMEMS))
      {
        return false;
      }

      this.infoln("Boot started successfully!");

      return true;
    }
    finally
    {
      // The prepared frame list is released and the monitor closed on every exit path.
      if (fileList != null)
      {
        fileList = null;
      }

      subProgressMonitor.done();
    }
  }

  /**
   * Programmer download.
   * 
   * @param bootFile
   *            the boot file
   * @param programmerFile
   *            the programmer file
   * @return true, if successful
   */
  public boolean programmerDownload(String bootFile, String programmerFile)
  {
    // Chooses how to load the boot or programmer by device capability and transfer way, and then
    // runs downloadBootAgain with the boot file. Any IOException from the load steps gives false.
    try
    {
      if (((UnknownDevice) (UnknownDevice) this.burner.getBurnContext().getDeviceSetting()).isSupportBurnByLibBootrom())
      {
        // With library support, nothing to send or the NetNonNude way means a default library
        // download with no file.
        boolean bootAndProgrammerisInVaild = (((bootFile == null) || bootFile.isEmpty()) && ((programmerFile == null) || programmerFile.isEmpty()))
            || (this.burner.getBurnContext().getTransferWay() == TransferWay.NetNonNude);
        if (bootAndProgrammerisInVaild)
        {
          if (!this.bootDownload(null))
          {
            return false;
          }
        }
        else
        {
          boolean programmerInvaild = (programmerFile == null) || programmerFile.isEmpty();
          if (programmerInvaild)
          {
            if (!this.bootDownload(bootFile))
            {
              return false;
            }
            else if (!isCaChipByLibBootrom)
            {
              // When only a boot file was given and the chip reported non-CA, the boot just loaded
              // is the image itself, so the second download is skipped.
              return true;
            }
          }
          else
          {
            if (!this.bootDownload(programmerFile))
            {
              return false;
            }
          }
        }
      }
      else if (this.isJTAG())
      {
        // On JTAG the programmer file is loaded when present, otherwise the boot file. The same
        // non-CA shortcut applies.
        boolean programmerInvaild = (programmerFile == null) || programmerFile.isEmpty();
        if (programmerInvaild)
        {
          if (!this.bootDownload(bootFile))
          {
            return false;
          }
          else if (!isCaChipByLibBootrom)
          {
            return true;
          }
        }
        else
        {
          if (!this.bootDownload(programmerFile))
          {
            return false;
          }
        }
      }
      else
      {
        // Raw serial path: a programmer or boot file is framed and sent. With neither file the
        // download is skipped and the code only waits for an already-running boot to print its
        // start line.
        boolean bootAndProgisInVaild = (((bootFile == null) || bootFile.isEmpty()) && ((programmerFile == null) || programmerFile.isEmpty()));
        if (!bootAndProgisInVaild)
        {
          boolean programmerInvaild = (programmerFile == null) || programmerFile.isEmpty();
          if (programmerInvaild)
          {
            if (!this.prepareProgrammerFile(bootFile))
            {
              return false;
            }
          }
          else
          {
            if (!this.prepareProgrammerFile(programmerFile))
            {
              return false;
            }
          }

          if (!this.downloadFile())
          {
            return false;
          }

          if (this.getFlashType() == DDR)
          {
            return true;
          }
        }

        // waitBootRunCA also keeps the full boot log, which getBlockSize may parse later.
        if (!this.waitBootRunCA())
        {
          return false;
        }
      }
    }
    catch (IOException e)
    {
      return false;
    }

    // Every path that did not return early, including a CA chip after a programmer load, sends the
    // real boot file again over the running loader.
    if (!downloadBootAgain(bootFile))
    {
      return false;
    }

    return true;
  }

  /**
   * Download boot again.
   * 
   * @param bootFile
   *            the boot file
   * @return true, if successful, false otherwise
   */
  private boolean downloadBootAgain(String bootFile)
  {
    // A null or empty boot file makes the second download a no-op that succeeds.
    boolean bootFileVaild = (bootFile != null) && !bootFile.isEmpty();
    if (bootFileVaild)
    {
      File bFile = new File(bootFile);
      // Burners that are boot-only (IBootBurner but not IAddressBurner), and any IChecker, are
      // treated as serial-only and never set up the network.
      boolean isSerialOnly = ((this.burner instanceof IBootBurner) && !(this.burner instanceof IAddressBurner)) || (this.burner instanceof IChecker);
      boolean downloadResult = true;
      TransferWay transferWay = this.burner.getBurnContext().getTransferWay();
      // Network is needed for Net, UsbTransNet and JTAGAndNet unless serial-only. JTAGAndNet with
      // a serial-only burner therefore falls through to the serial branch.
      boolean needOpenNetWork = isNeedOpenNetWork(isSerialOnly, transferWay);

      if (needOpenNetWork)
      {
        try
        {
          // Network setup must succeed before the TFTP root is switched and the download is sent.
          // Setup failure returns an error immediately rather than the generic download warning.
          if (setupNetwork(transferWay))
          {
            this.switchTFTPDownloadHome(bFile);
            if (!this.sendCommand(TFTPCommand.download(bFile, getHexStartAddress())))
            {
              downloadResult = false;
            }
          }
          else
          {
            returnError("Failed to setup network!");

            return false;
          }
        }
        catch (IOException e)
        {
          downloadResult = false;
        }
        catch (ReceiveTimeOutException e)
        {
          downloadResult = false;
        }
      }
      else if ((transferWay == TransferWay.JTAG) || (transferWay == TransferWay.JTAGAndSerial))
      {        //通过JTAG传输文件
        boolean result = false;
        try
        {
          // JTAG and JTAGAndSerial push the file by JTAG, with CRC retries when the CRC option is
          // on.
          result = this.jtagAndCheckCRC(bFile);
        }
        catch (IOException | ReceiveTimeOutException e)
        {
          result = false;
        }

        if (!result)
        {
          this.returnError(Messages.FAILED_TO_DOWNLOAD_FILE_BY_JTAG);

          return false;
        }
      }
      else
      {
        // The serial fallback rebuilds the library worker on a fresh 100-unit slice of the stored
        // monitor, then sends frames to the DDR start address.
        new CallLibBootromWorker(this.frameSetting, this.burner, SubMonitor.convert(this.uimonitor, "", 100));
        LibBootromByJNA.instance.Uart_RegisterPrint(CallLibBootromWorker.callback);
        LibBootromByJNA.instance.Uart_RegisterCancel(CallLibBootromWorker.callbackCancel);

        try
        {
          if (!downloadFileSerial(bFile))
          {
            downloadResult = false;
          }
        }
        catch (IOException e)
        {
          downloadResult = false;
        }
        catch (ReceiveTimeOutException e)
        {
          downloadResult = false;
        }
      }

      if (!downloadResult)
      {
        this.warningln("\nFailed to downlaod file. Please check the board status and connection, then try again.");

        return false;
      }
    }

    return true;
  }

  /**
   * is need open network
   */
  private boolean isNeedOpenNetWork(boolean isSerialOnly, TransferWay transferWay)
  {
    // True for Net, UsbTransNet and JTAGAndNet, but only when the burner is not serial-only.
    boolean needOpenNetWork = ((transferWay == TransferWay.Net) || (transferWay == TransferWay.UsbTransNet) || (transferWay == TransferWay.JTAGAndNet))
        && !isSerialOnly;
    return needOpenNetWork;
  }

  /**
   * Boot load with a sub-monitor and partition list. It works like programmerDownload(String,
   * String) but treats library and JTAG ways alike, and it honours a separate SBL partition.
   */
  public boolean programmerDownload(SubMonitor subProgressMonitor, String bootFile, String programmerFile, List<PartitionItem> parts)
  {
    subProgressMonitor.setTaskName("Downloading Boot");

    //Register Monitor
    this.registerJnaFunction(subProgressMonitor, 100);

    try
    {
      // Library support or any of the three JTAG ways takes the bootDownload(SubMonitor, String)
      // path. All other setups use raw serial frames.
      boolean isLibBootromOrJtag = ((UnknownDevice) (UnknownDevice) this.burner.getBurnContext().getDeviceSetting()).isSupportBurnByLibBootrom()
          || this.burner.getBurnContext().getTransferWay() == TransferWay.JTAGAndNet || (this.burner.getBurnContext().getTransferWay() == TransferWay.JTAG || (this.burner.getBurnContext().getTransferWay() == TransferWay.JTAGAndSerial));
      if (isLibBootromOrJtag)
      {
        boolean bootAndProgrammerisInVaild = (((bootFile == null) || bootFile.isEmpty()) && ((programmerFile == null) || programmerFile.isEmpty()))
            || (this.burner.getBurnContext().getTransferWay() == TransferWay.NetNonNude);
        if (bootAndProgrammerisInVaild)
        {
          if (!this.bootDownload(subProgressMonitor, null))
          {
            return false;
          }
        }
        else
        {
          boolean programmerInvaild = (programmerFile == null) || programmerFile.isEmpty();
          if (programmerInvaild)
          {
            if (!this.bootDownload(subProgressMonitor, bootFile))
            {
              return false;
            }
            else if (!isCaChipByLibBootrom)
            {
              return true;
            }
          }
          else
          {
            // When an SBL partition with a valid file exists and a boot file was given, the boot
            // file is loaded instead of the programmer.
            boolean needDownLoadSBL = this.getNeedDownLoadSBL(parts);
            if(needDownLoadSBL && (null != bootFile) && !bootFile.isEmpty())
            {
              if (!this.bootDownload(subProgressMonitor, bootFile))
              {
                return false;
              }
            }
            else if (!this.bootDownload(subProgressMonitor, programmerFile))
            {
              return false;
            }
          }
        }
      }
      else
      {
        boolean bootAndProgisInVaild = ((bootFile == null || bootFile.isEmpty()) && ((programmerFile == null) || programmerFile.isEmpty()));
        if (!bootAndProgisInVaild)
        {
          boolean programmerInvaild = (programmerFile == null || programmerFile.isEmpty());
          if (programmerInvaild)
          {
            if (!this.prepareProgrammerFile(bootFile))
            {
              return false;
            }
          }
          else
          {
            if (!this.prepareProgrammerFile(programmerFile))
            {
              return false;
            }
          }

          new CallLibBootromWorker(this.frameSetting, this.burner, subProgressMonitor);
          LibBootromByJNA.instance.Uart_RegisterPrint(CallLibBootromWorker.callback);
          LibBootromByJNA.instance.Uart_RegisterCancel(CallLibBootromWorker.callbackCancel);

          subProgressMonitor.subTask("Downloading boot");

          this.infoln("[Download File by Serial]\n" + "file = " + bootFile + "\n" + "address = " + this.getHexStartAddress());
          this.infoln("Serial Download Command = " + bootFile);

          if (!this.downloadFile(this.getHexStartAddressForInt(), bootFile, "     "))
          {
            return false;
          }

          if (this.getFlashType() == DDR)
          {
            return true;
          }
        }

        subProgressMonitor.subTask("Waiting Boot to Run");

        if (!waitBootRunCA())
        {
          return false;
        }
      }
    }
    catch (IOException e)
    {
      return false;
    }

    // After a successful load, DDR targets and SBL burns stop here. burnSBL handles the SBL and
    // the later boot download.
    if (this.getFlashType() == DDR)
    {
      return true;
    }
    //SBL 直接返回
    boolean needDownLoadSBL = this.getNeedDownLoadSBL(parts);
    // Decided again from the partition list, so the result matches the choice made in the branch
    // above.
    if(needDownLoadSBL)
    {
      return true;
    }

    // The second download uses the transfer-way specific overload with retries and CRC.
    subProgressMonitor.subTask("Preparing");

    if (!downloadBootAgain(subProgressMonitor, bootFile))
    {
      return false;
    }

    return true;
  }

  /**
   * Used when a separate SBL partition must be started first. It sends the SBL image by YModem,
   * waits for it to run, then downloads the fastboot image from the first partition. Without an
   * SBL partition it returns true at once.
   */
  protected boolean burnSBL(IProgressMonitor uiMonitor, List<PartitionItem> parts, String programmerPath) throws IOException, ReceiveTimeOutException
  {
    boolean needDownLoadSBL = this.getNeedDownLoadSBL(parts);
    if (needDownLoadSBL)
    {
      // A non-empty programmer path replaces the SBL partition file. A null SBL file with no
      // programmer path fails.
      File sblFile = this.getSBLFile(parts);
      if ((null != programmerPath) && !programmerPath.isEmpty())
      {
        sblFile = new File(programmerPath);
      }
      if (sblFile == null)
      {
        return false;
      }
      else
      {
        // The SBL goes over serial YModem to the DDR start address whatever the configured
        // transfer way.
        boolean result = this.downloadFileSerial(SubMonitor.convert(this.uimonitor, "", 100), sblFile, true);
        if (!result)
        {
          return result;
        }
      }
      // 串口发送start
      if (!this.waitBootRun(TIMEMS))
      {
        return false;
      }
      this.infoln("SBL Started successfully!");

      //添加Fastboot的烧写
      PartitionItem fastboot = parts.get(0);
      // The first partition is taken as the fastboot partition. When it is unchecked, starting the
      // SBL is the whole job.
      if (!fastboot.isChecked())
      {
        return true;
      }

      File file = fastboot.getFile();
      if (file == null)
      {
        return false;
      }
      String bootFilePath = file.getPath();

      // download 第二喷
      if (!this.downloadBootAgain(SubMonitor.convert(this.uimonitor, "", 95), bootFilePath))
      {
        return false;
      }

      return true;

    }
    return true;
  }

  /**
   * 判断是否需要单独烧写SBL
   * */
  protected boolean getNeedDownLoadSBL(List<PartitionItem> parts)
  {
    // Only chip series flagged as needing a separate SBL are checked, and a null list gives false.
    if (FastbootView.isNeedDownLoadSBLSeries() && (null != parts))
    {
      boolean hasSBL = false;
      boolean hasSBLFile = false;
      // The first partition named "sbl" (any case) decides the result. For example, a list with
      // "fastboot" and then "SBL" with an existing file gives true.
      for (PartitionItem partitionItem : parts)
      {
        String name = partitionItem.getName();
        if ((null != name) && name.equalsIgnoreCase(PARTITION_SBL))
        {
          hasSBL = true;
          File sblFile = partitionItem.getFile();
          // A matching partition with no file does not stop the scan, so a later "sbl" entry can
          // still supply a file.
          if (sblFile == null)
          {
            continue;
          }
          boolean vaildFile = sblFile.exists() && !sblFile.isDirectory();
          if (vaildFile)
          {
            hasSBLFile = true;
          }
          else
          {
            // A file that is missing or is a directory shows a warning dialog, ends the scan, and
            // gives false.
            MessageDialog.openWarning(Display.getCurrent().getActiveShell(), "HiBurn", Messages.WARN_SBL_IS_NOT_SELECT_FILE);
          }
          break;
        }
      }
      return hasSBL && hasSBLFile;
    }
    return false;
  }

  /**
   * 获取sbl分区文件
   * */
  private File getSBLFile(List<PartitionItem> parts)
  {
    // Returns the file of the first partition named "sbl" (any case), which may be null, or null
    // when none matches.
    for (PartitionItem partitionItem : parts)
    {
      String name = partitionItem.getName();
      if (name.equalsIgnoreCase(PARTITION_SBL))
      {
        return partitionItem.getFile();
      }
    }
    return null;
  }

  /**
   * Download boot again.
   * 
   * @param bootFile
   *            the boot file
   * @return true, if successful, false otherwise
   */
  private boolean downloadBootAgain(SubMonitor subProgressMonitor, String bootFile)
  {
    boolean bootFileVaild = (bootFile != null) && !bootFile.isEmpty();
    if (bootFileVaild)
    {
      File bFile = new File(bootFile);

      boolean downloadResult = true;
      TransferWay transferWay = this.burner.getBurnContext().getTransferWay();
      // This overload adds NetNonNude to the network ways and has no serial-only exception. Its
      // order of checks is network, JTAG (all three), USB, UDP, then serial.
      boolean needOpenNetWork = isNeedOpenNetWork(transferWay);

      if (needOpenNetWork)
      {
        try
        {
          if (setupNetwork(transferWay))
          {
            this.switchTFTPDownloadHome(bFile);
            //通过TFTP传输文件
            boolean result = false;
            int retransmitCount = 0;
            // Starts from zero retransmits, so with CRC checking on the TFTP download can run up
            // to three times.
            result = checkTftpCrcIfTrue(subProgressMonitor, bFile, result, retransmitCount);
            if (!result)
            {
              this.returnError(Messages.Partition_TFTP_CRC_Failed);

              return false;
            }
          }
          else
          {
            this.returnError("Failed to setup network!");

            return false;
          }
        }
        catch (IOException e)
        {
          downloadResult = false;
        }
        catch (ReceiveTimeOutException e)
        {
          downloadResult = false;
        }
      }
      else if ((transferWay == TransferWay.JTAGAndSerial) || (transferWay == TransferWay.JTAG)||(transferWay==TransferWay.JTAGAndNet))
      {
        //通过JTAG传输文件
        boolean result = false;
        try
        {
          result = this.jtagAndCheckCRC(bFile);
        }
        catch (IOException | ReceiveTimeOutException e)
        {
          result = false;
        }

        if (!result)
        {
          this.returnError(Messages.Partition_JTAG_CRC_Failed);

          return false;
        }
      }
      else if ((transferWay == TransferWay.UsbAndSerial) || FastbootView.isSupportUsbNonNude(transferWay))
      {
        // UsbAndSerial and ways that FastbootView reports as USB non-nude push the file over USB
        // to the DDR start address.
        downloadResult = downloadBootByUSB(subProgressMonitor, bFile, transferWay);
      }
      else if (transferWay == TransferWay.UDP)
      {
        downloadResult = downloadBootByUDP(subProgressMonitor, bFile);
      }
      else
      {
        try
        {
          //通过串口传输文件
          if (!downloadFileSerial(SubMonitor.convert(this.uimonitor, "", 20), bFile, false))
          {
            downloadResult = false;
          }
        }
        catch (IOException e)
        {
          downloadResult = false;
        }
        catch (ReceiveTimeOutException e)
        {
          downloadResult = false;
        }
      }

      if (!downloadResult)
      {
        this.warningln("\nFailed to downlaod file. Please check the board status and connection, then try again.");

        return false;
      }
    }

    return true;
  }

  /**
   * Repeats TFTP download plus CRC from the given retransmit count up to TFTP_MAX_RETURN_COUNT and
   * returns on the first match. For example, a start of 0 allows attempts 0, 1 and 2. With CRC off
   * it makes one download and returns its result.
   */
  public boolean checkTftpCrcIfTrue(SubMonitor subProgressMonitor, File bFile, boolean result, int retransmitCount) throws IOException,
      ReceiveTimeOutException
  {
    boolean openTftpCrcCheck = true;
    boolean checkResult = result;
    int retransmitMaxCount = retransmitCount;
    // The CRC check follows the command-line config or the UI preference, and is always off for
    // one chip series.
    if (HiToolUtils.isCmdLine())
    {
      openTftpCrcCheck = PreferenceConfig.isTftpCrcCheck() && !FastbootView.isHi3231V530Series();
    }
    else
    {
      openTftpCrcCheck = FastbootPreferences.isOpenTftpCrcCheck() && !FastbootView.isHi3231V530Series();
    }
    if (openTftpCrcCheck)
    {
      // When the start count is already 3 or more the loop does not run and the passed-in result
      // is returned.
      while (retransmitMaxCount < TFTP_MAX_RETURN_COUNT)
      {
        this.infoln("tftp crc count:" + retransmitMaxCount);
        checkResult = this.tftpAndCheckCRC(subProgressMonitor, bFile, openTftpCrcCheck);
        if (checkResult)
        {
          return checkResult;
        }
        retransmitMaxCount++;
      }
    }
    else
    {
      checkResult = this.tftpAndCheckCRC(subProgressMonitor, bFile, openTftpCrcCheck);
      return checkResult;
    }
    return checkResult;
  }

  private boolean isNeedOpenNetWork(TransferWay transferWay)
  {
    boolean needOpenNetWork = (transferWay == TransferWay.Net) || (transferWay == TransferWay.UsbTransNet) || (transferWay == TransferWay.JTAGAndNet)||(transferWay == TransferWay.NetNonNude);
    return needOpenNetWork;
  }

  /**
   * Sends a file by JTAG and, when the TFTP CRC option is on, verifies it. Up to three rounds are
   * made, and a send failure ends them at once.
   */
  protected boolean jtagAndCheckCRC(File partfile) throws IOException, ReceiveTimeOutException
  {
    boolean result;
    boolean openTftpCrcCheck = false;
    if (HiToolUtils.isCmdLine())
    {
      openTftpCrcCheck = PreferenceConfig.isTftpCrcCheck() && !FastbootView.isHi3231V530Series();
    }
    else
    {
      openTftpCrcCheck = FastbootPreferences.isOpenTftpCrcCheck() && !FastbootView.isHi3231V530Series();
    }

    if (openTftpCrcCheck)
    {
      int retransmitCount = 0;
      while (retransmitCount < TFTP_MAX_RETURN_COUNT)
      {
        // Each round resends the whole file before the CRC check, so a mismatch always retries the
        // full transfer.
        result = this.sendFileByJTAG(partfile);
        if (!result)
        {
          return false;
        }
        result = checkJtagCrc32(partfile);
        if (result)
        {
          return result;
        }
        retransmitCount++;
      }
    }
    else
    {
      return this.sendFileByJTAG(partfile);
    }
    // Reached only when all three CRC checks failed.
    return false;
  }

  /**
   * Check jtag crc32.
   * 
   * @param partfile
   *            the transfer file
   * @return true, if successful
   * @throws IOException
   *             Signals that an I/O exception has occurred.
   * @throws ReceiveTimeOutException
   *             the receive time out exception
   */
  protected boolean checkJtagCrc32(File partfile) throws IOException, ReceiveTimeOutException
  {
    // Same CRC comparison as the TFTP check, but with no window-size change. A failed CRC command
    // returns false without a warning.
    boolean result = false;
    //calculate file CRC32 value
    long fileCrcValue = CrcCommand.calculateCRC(partfile);

    if (crcLogger != null)
    {
      crcLogger.logStart(partfile.getName(), partfile.length());
    }

    // send CRC command and compare the returned CRC32 value
    if (this.sendCommand(CrcCommand.sendCRCCommand(partfile, this.getHexStartAddress())))
    {
      // The board's CRC reply is taken from the current receive text after sendCommand succeeded.
      String crcReturnStr = this.getCurReceived();
      result = CrcCommand.compareFileCRC(fileCrcValue, CrcCommand.receiveCRC(crcReturnStr));

      if (!result)
      {
        this.warningln("Warn:CRC check failed, JTAG download again.");
      }
    }

    if (crcLogger != null)
    {
      crcLogger.logEnd();
    }

    return result;
  }

  /**
   * Returns false for a null, missing or directory file before calling the native library.
   */
  protected boolean sendFileByJTAG(File file)
  {
    boolean checkFile = (file == null) || !file.exists() || file.isDirectory();
    if (checkFile)
    {
      return false;
    }

    this.infoln("\nSend command:\tDownloading File by JTAG: " + file.getName());
    // The DDR start address is parsed with radix 16, which expects bare hex digits.
    boolean result = CallLibJTAGWorker.sendFileByJtag(file.getPath(), Long.parseLong(this.getHexStartAddress(), 16));

    return result;
  }

  /**
   * Waits for the loaded boot to print "start download process." (checked case-insensitively),
   * echoing new text as it arrives. timeMS is only the pause before a USB reconnect, and the wait
   * window itself is 30 s.
   */
  protected boolean waitBootRun(int timeMS)
  {
    long startTime = System.currentTimeMillis();
    int offset = 0;
    String temp = null;

    CharSequence subSequence = null;
    StringBuilder i2csBuilder = new StringBuilder();
    StringBuilder usbsBuilder = new StringBuilder();
    long timeout = TIMEOUT_XMODEM_EOT;

    TransferWay transferWay = this.burner.getBurnContext().getTransferWay();
    // USB boot ways drop the USB link, wait timeMS for the board to re-enumerate, then reopen it.
    // A failed reopen ends the wait at once.
    if ((transferWay == TransferWay.USBBootrom) || (transferWay == TransferWay.USBNonNude))
    {
      CallLibUSBWorker.closeUsb(transferWay);
      sleep(timeMS);

      boolean openUsbResult = CallLibUSBWorker.openUsb(uimonitor, timeout, transferWay, BurnConfig.getUsbSerialNumber());
      if (!openUsbResult)
      {
        return false;
      }
    }

    // Busy-polls the receive source until the start line appears or 30 s have passed since the
    // method began, reconnect time included.
    while ((System.currentTimeMillis() - startTime) < timeout)
    {
      temp = getTempReceive(temp, i2csBuilder, usbsBuilder, transferWay);

      int indexOf = -1;
      // offset marks how much text was already echoed. Only the new tail is printed, while the
      // search below scans the whole accumulated text.
      if (temp != null && temp.length() > offset)
      {
        int len = temp.length();

        subSequence = temp.subSequence(offset, len);

        offset += subSequence.length();

        // New text with the marker sequence is echoed with a line break, and any other text
        // without one.
        if (subSequence.toString().indexOf(
                "\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014") == -1)
        {
          this.received(subSequence.toString());
        }
        else
        {
          this.receivedln(subSequence.toString());
        }

        // With light debug on, a reply reporting an unsupported start mode marks the flash-image
        // light abnormal. A found start line lets readBootInfo parse the log.
        indexOf = temp.toLowerCase().indexOf("start download process.");

        //Light Debug
        if (UnknownDevice.isOpenLightDebug())
        {
          if (temp.toString().contains("*** Not upport current start mode"))
          {
            lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(), Light_State_E.abnormal.ordinal());
            this.updateLightState();
          }
        }

        if (indexOf != -1)
        {
          if (UnknownDevice.isOpenLightDebug())
          {
            this.readBootInfo(temp);
          }

          this.received("\n");
          return true;
        }
      }
    }

    //Light Debug
    if (UnknownDevice.isOpenLightDebug())
    {
      lightCurrentStateMap.put(Light_E.FASTBOOT_START.name(), Light_State_E.abnormal.ordinal());
      this.updateLightState();
    }

    this.returnError(Messages.ERROR_INFO_Failed_To_Wait_Boot_Running);

    return false;
  }

  /**
   * Returns the accumulated receive text for the transfer way. It reads up to 256 bytes from I2C
   * or 512 from USB into the caller's builder, otherwise pulls serial or socket data into
   * serialReceived. An I/O error keeps the previous text.
   */
  protected String getTempReceive(String temp, StringBuilder i2csBuilder, StringBuilder usbsBuilder, TransferWay transferWay)
  {
    String tempReceived = temp;
    if (transferWay == TransferWay.I2CBootrom)
    {
      try
      {
        // The builder keeps growing across calls, so the returned string always holds all text
        // since the wait began.
        this.receiveBytesByI2c(i2csBuilder, 256);
        tempReceived = i2csBuilder.toString();
      }
      catch (IOException e)
      {
      }
    }
    else if ((transferWay == TransferWay.USBBootrom) || (transferWay == TransferWay.USBNonNude))
    {
      try
      {
        this.receiveBytesByUsbIgnore(usbsBuilder, 512, transferWay);
        tempReceived = usbsBuilder.toString();
      }
      catch (IOException e)
      {
      }
    }
    else
    {
      this.socketReceived(); // must do read to get socket data
      tempReceived = serialReceived.toString();
    }
    return tempReceived;
  }

  /**
   * CA variant of the boot wait. It reads only serialReceived for 10 s, answers the marker with a
   * byte, and stores the full log for later block-size parsing.
   */
  protected boolean waitBootRunCA()
  {
    long startTime = System.currentTimeMillis();
    int offset = 0;
    String temp = null;

    CharSequence subSequence = null;

    // The start-line check runs on every pass, even when no new data arrived.
    while ((System.currentTimeMillis() - startTime) < TIMEMS)
    {
      this.onAdataAvailable(serialReceived);

      temp = serialReceived.toString();

      if (temp.length() > offset)
      {
        int len = temp.length();

        subSequence = temp.subSequence(offset, len);

        offset += subSequence.length();

        // The check covers the whole buffer, so once the five-space marker has appeared a 0xAA
        // byte is sent each time more text arrives. A send failure ends the wait with false.
        if (temp.toString().indexOf("     ") == -1)
        {
          this.received(subSequence.toString());
        }
        else
        {
          try
          {
            this.sendBytes(new byte[] { (byte) 0xAA });
          }
          catch (IOException e)
          {
            return false;
          }

          this.receivedln(subSequence.toString());
        }
      }

      int indexOf = temp.toLowerCase().indexOf("start download process.");

      if (indexOf != -1)
      {
        // Kept so getBlockSize can parse NAND or SPI geometry from the boot log when the info
        // command fails on CA platforms.
        this.ubootStartLog = temp;
        this.received("\n");
        return true;
      }
    }

    this.returnError(Messages.ERROR_INFO_Failed_To_Wait_Boot_Running);

    return false;
  }

  /**
   * Keeps trying to open USB until it succeeds or the caller's monitor is cancelled. Each try may
   * take up to 30 s and tries are 200 ms apart.
   */
  protected boolean waitOpenUsb(IProgressMonitor uiMonitor, TransferWay curTransferWay)
  {
    CallLibUSBWorker.closeUsb(curTransferWay);

    for (;;)
    {
      // The status text goes to the stored uimonitor, while cancellation is read from the
      // uiMonitor argument.
      uimonitor.subTask("Waiting Open Usb"); //Status Bar change

      boolean openUsbResult = CallLibUSBWorker.openUsb(uimonitor, TIMEOUT_XMODEM_EOT, curTransferWay, BurnConfig.getUsbSerialNumber());
      if (openUsbResult)
      {
        this.infoln("\nOpen Usb successfully!");
        return true;
      }
      else
      {
        this.infoln("\nOpen Usb Failed!");
        if (uiMonitor.isCanceled())
        {
          return false;
        }
      }

      try
      {
        Thread.sleep(200);
      }
      catch (InterruptedException e)
      {

      }
    }
  }

  // nude download
  protected boolean bootromByNonNude(IProgressMonitor uimonitor)
  {
    //3. Send start
    if (!sendUSBStartFrame())
    {
      // The USB start frame must be accepted before any boot output can be expected.
      this.returnError(Messages.ERROR_INFO_Failed_To_Send_Start_Frame);
      return false;
    }

    //4.wait boot run
    if (this.getFlashType() != DDR)
    {
      // DDR targets skip the wait. Flash targets need the start line through waitBootRun, which
      // reconnects USB first.
      uimonitor.subTask("Waiting Boot to Run");
      if (!waitBootRun(TIMEMS))
      { // Time por Boot to complete
        return false;
      }
      this.infoln("Boot started successfully!");
    }
    return true;
  }

  /**
   * Builds server IP, client MAC, IP, netmask and gateway, plus an ethact entry when the stored
   * key is not the first one. Key 1 to 4 maps to ethact "0" to "3". A non-default key outside
   * those gives only the five base commands. UsbTransNet sends an empty MAC so the MAC is not checked.
   */
  protected NetCommand[] buildNetCommands(TransferWay transferWay)
  {
    IPreferenceStore preferences = FastbootPreferences.getPreferenceStore();
    // The selected interface key decides whether a sixth ethact command is added. The first key in
    // NetCommand.getKeyEthact() means the default interface and gives five commands.
    String ethactID = preferences.getString("selnelor.fastboot.config.ethact");
    NetCommand[] commands = null;
    if (ethactID == null)
    {
      commands = new NetCommand[5];
    }
    if ((ethactID != null) && ethactID.equalsIgnoreCase(NetCommand.getKeyEthact()[0]))
    {
      commands = new NetCommand[5];
    }
    if ((ethactID != null) && !ethactID.equalsIgnoreCase(NetCommand.getKeyEthact()[0]))
    {
      commands = new NetCommand[6];
    }
    // The TFTP preference's server IP wins when it is non-empty, otherwise the local config's
    // server IP is used.
    String serverIp = TFTPPreferences.getPRETFTPSERVERIP();
    if (commands != null)
    {
      if ((serverIp != null) && !serverIp.isEmpty())
      {
        commands[0] = NetCommand.setServerIP(serverIp);
      }
      else
      {
        commands[0] = NetCommand.setServerIP(this.localConfig.getServerIp());
      }
      if (transferWay == TransferWay.UsbTransNet)
      {
        // do not check mac address;
        commands[1] = NetCommand.setClientMAC("");
      }
      else
      {
        commands[1] = NetCommand.setClientMAC(this.getBoardConfig().getMac());
      }
      commands[2] = NetCommand.setClientIP(this.getBoardConfig().getIp());
      commands[3] = NetCommand.setClientNetMask(this.getBoardConfig().getSubnetMask());
      commands[4] = NetCommand.setClientGateway(this.getBoardConfig().getGateway());
      // For example, a stored key equal to getKeyEthact()[2] sets commands[5] to ethact "1". A key
      // matching none of the entries is trimmed back to the five base commands.
      if (ethactID != null)
      {
        if (ethactID.equalsIgnoreCase(NetCommand.getKeyEthact()[0]))
        {
          return commands;
        }
        if (ethactID.equalsIgnoreCase(NetCommand.getKeyEthact()[1]))
        {
          commands[5] = NetCommand.setEthact("0");
        }
        else if (ethactID.equalsIgnoreCase(NetCommand.getKeyEthact()[2]))
        {
          commands[5] = NetCommand.setEthact("1");
        }
        else if (ethactID.equalsIgnoreCase(NetCommand.getKeyEthact()[3]))
        {
          commands[5] = NetCommand.setEthact("2");
        }
        else if (ethactID.equalsIgnoreCase(NetCommand.getKeyEthact()[4]))
        {
          commands[5] = NetCommand.setEthact("3");
        }
        else
        {
          return Arrays.copyOf(commands, 5);
        }
      }
    }
    return commands;
  }

  /**
   * Optionally runs "usb start", then sends every net command, then sets the TFTP port when the
   * portConfigurable property is true. An IOException returns false.
   */
  protected boolean setupNetwork(TransferWay transferWay) throws ReceiveTimeOutException
  {
    try
    {
      // USB network adapters on the board need "usb start" before any net variable is used. That
      // is true for UsbTransNet and when the context says USB-to-Ethernet.
      if ((transferWay == TransferWay.UsbTransNet) || this.burner.getBurnContext().isUsbToEthernet())
      {
        String usbTransNetCmd = "usb start";
        if (!this.sendCommand(usbTransNetCmd))
        {
          this.returnError(Messages.Fastboot_NotSupportUsbTransNetWay);
          return false;
        }
      }

      NetCommand[] commands = buildNetCommands(transferWay);

      if (commands == null)
      {
        return false;
      }

      //Send commands.
      for (NetCommand command : commands)
      {
        if (!this.sendCommand(command))
        {
          return false;
        }
      }

      // The TFTP port is changed on the board only when the portConfigurable property parses as
      // true.
      String portConfigurable = PropertiesUtility.queryForString("portConfigurable");

      if ((null != portConfigurable) && Boolean.valueOf(portConfigurable))
      {
        int port = CrcCommand.getTFTPPort();
        String changePortCommand = "setenv tftpdstp " + String.valueOf(port);
 
        if (!this.sendCommand(changePortCommand))
        {
          return false;
        }
      }
    }
    catch (IOException e)
    {
      return false;
    }

    // The start-network flag is cleared only after all commands went through.
    FastbootView.setStartNetwork(false);
    return true;
  }

  /**
   * Asks the board for its boot mode and maps the reply to a flash type by keyword. It returns
   * null on send failure or when no keyword matches.
   */
  public FlashType loadBootMode() throws ReceiveTimeOutException
  {
    try
    {
      if (!this.sendCommand(INFOCommand.getBootmode()))
      {
        return null;
      }
    }
    catch (IOException e)
    {
      return null;
    }

    String strCurrentLog = this.getCurReceived().toLowerCase();

    // Keywords are tested in the order nand, spi, emmc, and the first hit wins. A lowercased reply
    // containing both "spi" and "emmc" gives spi.
    if (strCurrentLog.indexOf("nand") > -1)
    {
      return FlashType.nand;
    }

    if (strCurrentLog.indexOf("spi") > -1)
    {
      return FlashType.spi;
    }

    if (strCurrentLog.indexOf("emmc") > -1)
    {
      return FlashType.emmc;
    }

    return null;
  }

  /**
   * Returns the erase unit in bytes for a flash type and records NAND/SPI sizes in the inherited
   * fields. Zero means unknown or unsupported, and burn treats it as an error.
   */
  public long getBlockSize(FlashType type, ChipID chipID, boolean isFastboot)
  {
    // block size is fixed for the Hi3231V530 series
    if (FastbootView.isHi3231V530Series())
    {
      if (FlashType.nand == type)
      {
        this.setNandBlockSize(4 * 1024);
      }
      else if (FlashType.spi == type)
      {
        this.setSpiBlockSize(4 * 1024);
      }

      return 4 * 1024;
    }
    // eMMC uses a fixed 512-byte sector with no board query. Types other than NAND and SPI give 0.
    if (FlashType.emmc == type)
    {
      return 512;
    }
    else if ((FlashType.nand != type) && (FlashType.spi != type))
    {
      return 0;
    }

    try
    {
      // The info reply is kept whole, then parsed for block size and, for NAND, page size.
      if (this.sendCommand(INFOCommand.info(type)))
      {
        String curReceived = this.getCurReceived();
        this.setStrNandInfo(curReceived);
        long blockSize = WorkerUtility.ReceiveHelper.getBlockSize(curReceived);
        if (FlashType.nand == type)
        {
          this.setPageSize(WorkerUtility.ReceiveHelper.getPageSize(curReceived));
          this.setNandBlockSize(blockSize);

          // For NAND in page mode outside the fastboot burn, the page size is returned as the
          // unit. The fastboot burn always gets the block size.
          if ((isPage() && !isFastboot))
          {
            return this.getPageSize();
          }
          else
          {
            return this.getNandBlockSize();
          }
        }
        else if (FlashType.spi == type)
        {
          this.setSpiBlockSize(blockSize);
          return this.getSpiBlockSize();
        }
        else
        {
          return 0;
        }
      }
      else
      {
        // Only CA platforms fall back to the boot log stored by waitBootRunCA, and other platforms
        // report 0.
        if (this.burner.getBurnContext().getPlatformType() != PlatformType.CA)
        {
          return 0;
        }

        this.setStrNandInfo(this.ubootStartLog);
        long blockSize = WorkerUtility.ReceiveHelper.getBlockSize(this.ubootStartLog);
        if (FlashType.nand == type)
        {
          this.setPageSize(WorkerUtility.ReceiveHelper.getPageSize(this.ubootStartLog));
          this.setNandBlockSize(blockSize);

          if ((isPage() && !isFastboot))
          {
            return this.getPageSize();
          }
          else
          {
            return this.getNandBlockSize();
          }
        }
        else if (FlashType.spi == type)
        {
          this.setSpiBlockSize(blockSize);
          return this.getSpiBlockSize();
        }
        else
        {
          return 0;
        }
      }
    }
    catch (IOException e)
    {
      return 0;
    }
    catch (ReceiveTimeOutException e)
    {
      return 0;
    }
  }

  /**
   * get the write data length
   */
  public long getWriteLength(FlashType flashType, long blockSize, long fileSize)
  {

    long writeLength = 0;
    // Rounds the file size up to whole blocks. For example, 5000 bytes with 4096-byte blocks gives
    // 8192, and 8192 stays 8192.
    if (fileSize % blockSize != 0)
    {
      //write lenth is the fileSize divide by blockSize,round up
      writeLength = (blockSize) * ((fileSize / blockSize) + 1);
    }
    else
    {
      writeLength = fileSize;
    }

    // emmc write length is given in blocks
    if (flashType == FlashType.emmc)
    {
      // eMMC replaces that with a block count rounded up. For example, 5000 bytes with 512-byte
      // blocks gives (5000+511)/512 = 10.
      writeLength = ((fileSize + (blockSize) - 1) / (blockSize));
    }
    return writeLength;
  }

  /**
   * Pause helper: values below 1 return at once, and an interrupt just ends the pause early.
   */
  private void sleep(int timeMS)
  {
    if (timeMS < 1)
    {
      return;
    }
    try
    {
      Thread.sleep(timeMS);
    }
    catch (InterruptedException e)
    {

    }
  }

  /**
   * Pulls pending data into serialReceived and echoes the text after offset. The returned length
   * is the offset for the next call, and a negative offset is treated as 0.
   */
  protected int printBuffer(int offset)
  {
    this.onAdataAvailable(serialReceived);

    if (offset < 0)
    {
      offset = 0;
    }

    int length = serialReceived.length();

    if (length > offset)
    {
      this.received(serialReceived.substring(offset, length));
    }

    return length;
  }

  /**
   * Sends a file in library frames to the DDR start address, using the canonical path and the
   * five-space marker.
   */
  protected boolean downloadFileSerial(File file) throws IOException, ReceiveTimeOutException
  {
    this.infoln("[Download File by Serial]\n" + "file = " + file.getAbsolutePath() + "\n" + "address = " + this.getHexStartAddress());
    this.infoln("Serial Download Command = " + file.getCanonicalPath());

    return this.downloadFile(this.getHexStartAddressForInt(), file.getCanonicalPath(), "     ");
  }

  /**
   * YModem transfer to the DDR start address with its own 100-unit monitor, closed in finally.
   * isSbl is only logged.
   */
  protected boolean downloadFileSerial(SubMonitor subProgressMonitor, File file, boolean isSbl) throws IOException, ReceiveTimeOutException
  {
    try
    {
      subProgressMonitor.beginTask("", 100);
      subProgressMonitor.subTask("Serial File Transfer");
      this.infoln("[Download File by Serial]\n" + "file = " + file.getAbsolutePath() + "\n" + "address = " + this.getHexStartAddress());
      this.infoln("Serial Download Command = " + file.getAbsolutePath());
      this.infoln("                    length=" + file.length());
      this.infoln("                    isSBL=" + isSbl);

      return this.sendByXModem(this.getHexStartAddressForInt(), file.getAbsolutePath());
    }
    finally
    {
      subProgressMonitor.done();
    }
  }

  /**
   * Pulls socket or serial data into serialReceived. getTempReceive needs this before reading the
   * buffer.
   */
  public void socketReceived()
  {
    this.onAdataAvailable(serialReceived);
  }

  // transfer file by the Ymodem loader.
  public boolean sendByXModem(int bootDdrAddr, String fileName) throws IOException
  {
    // For a socket board a serial-port server connection to the configured IP and port is created
    // first, and its descriptor then carries the YModem load. Otherwise the open COM port
    // descriptor is used.
    if (this.boardConfig.isSocket())
    {
      boolean result = CallLibBootromWorker.createSerialPortServer(this.boardConfig.getSerialServerIp(), this.boardConfig.getSerialServerPort());
      if (!result)
      {
        this.infoln("Create serial port server failed.");

        return false;
      }
      this.infoln("Create serial port server success." + CallLibBootromWorker.getSocketFd());
      return CallLibBootromWorker.Ymodem_load(CallLibBootromWorker.getSocketFd(), bootDdrAddr, fileName);
    }
    else
    {
      return CallLibBootromWorker.Ymodem_load(CallLibBootromWorker.getComFd(), bootDdrAddr, fileName);
    }
  }

  /**
   * Table-driven CRC-16 over all bytes, high byte first, starting at 0. The table index uses only
   * bits 8 to 15 of the running value, and the final mask drops any higher bits the shift built
   * up.
   */
  public static int crc_16(byte[] data)
  {
    int crc = 0;

    for (int counter = 0; counter < data.length; counter++)
    {
      int d = data[counter] & 0xFF;
      crc = (crc << 8) ^ crc16_table[((crc >> 8) ^ d) & 0xFF];
    }

    return (crc & 0xFFFF);
  }

  /**
   * Reads from the board back into a file. The DDR start address, flash address and length go to
   * updateloadFile, which runs after all three receive buffers are cleared.
   */
  protected boolean upload(SubMonitor subProgressMonitor, File file, String hexAddress, String hexLength) throws IOException, ReceiveTimeOutException
  {
    // Both values are parsed as int with radix 16, so values above 7fffffff throw
    // NumberFormatException.
    int length = Integer.parseInt(hexLength, 16);
    int adress = Integer.parseInt(hexAddress, 16);

    this.infoln("Download :\t" + file.getAbsolutePath());
    this.deleteContent(serialReceived);
    this.deleteContent(i2csReceived);
    this.deleteContent(usbsReceived);

    return this.updateloadFile(this.getHexStartAddressForInt(), adress, length, file.getAbsolutePath());
  }

  /**
   * Queries and parses the fastboot version into the version field. It returns true when a version
   * was parsed.
   */
  public boolean loadVersionInfo(TransferWay transferWay)
  {
    // USB transfers do not query the version. They report success with an empty version.
    if ((transferWay == TransferWay.UsbAndSerial) || (FastbootView.isSupportUsbNonNude(transferWay)))
    {
      this.version = "";
      return true;
    }

    try
    {
      if (!this.sendCommand(INFOCommand.getVersion()))
      {
        return false;
      }
    }
    catch (IOException e)
    {

    }
    catch (ReceiveTimeOutException e)
    {

    }

    // I/O and timeout errors above are swallowed, so parsing then works on whatever the current
    // receive text holds.
    this.version = WorkerUtility.ReceiveHelper.getVersion(this.getCurReceived());

    return this.version != null;
  }

  /**
   * Queries SPI or NAND sizes only for their side effect of filling the stored size fields. Other
   * flash types do nothing.
   */
  private void loadBlockSizes(FlashType flash, ChipID chipID, boolean isFastboot)
  {
    if (flash == FlashType.spi)
    {
      this.getBlockSize(FlashType.spi, chipID, isFastboot);
    }

    if (flash == FlashType.nand)
    {
      this.getBlockSize(FlashType.nand, chipID, isFastboot);
    }
  }

  /**
   * I2C burn. On I2CBootrom with a naked burn it loads the boot and burns it by shell commands
   * without any I2C transfer. Otherwise it sends the gzip-compressed file in 124-byte I2C packets
   * and waits for the board to report the flash write.
   */
  protected boolean burnSinglePartByI2c(IProgressMonitor uimonitor, File file, String startAddress, FlashType flashType, boolean isNakedBurn, ChipID chipID)
      throws IOException, ReceiveTimeOutException
  {
    boolean result = true;
    long startAddr = Long.parseLong(startAddress, 16);

    if (!file.exists())
    {
      this.returnError(NLS.bind(Messages.PartitionBurnerWork_I2c_Not_Exist, "File"));
      return false;
    }

    // The bootrom naked path mirrors burn, with isFastboot false so NAND may use the page size. It
    // ends with reset and closing the I2C channel, so it never reaches the packet transfer below.
    if (this.burner.getBurnContext().getTransferWay() == TransferWay.I2CBootrom)
    {
      if (isNakedBurn)
      {
        if (this.burner.getBurnContext().getPlatformType() == PlatformType.NonCA)
        {
          if (!bootDownload(SubMonitor.convert(uimonitor, "", 86), file.getPath()))
          {
            return false;
          }
        }
        else
        {
          if (!programmerDownload(SubMonitor.convert(uimonitor, "", 86), file.getPath(), ((AbstractBurner)this.burner).getProgrammerFile(), null))
          {
            return false;
          }
        }

        // DDR targets only run the loaded image. After 2 s the current reply is echoed and the
        // method returns.
        if (flashType == FlashType.ddr)
        {
          this.infoln(msg_BootBurnedSuccessfully);

          try
          {
            Thread.sleep(2000);
          }
          catch (InterruptedException e)
          {
            this.warningln("Error occurs while waiting DDR run.");
            return false;
          }

          this.received(this.getCurReceived());
          uimonitor.done();

          return true;
        }

        uimonitor.setTaskName("Loading Info");
        if (this.loadVersionInfo(this.burner.getBurnContext().getTransferWay()))
        {
          FlashType loadBootMode = this.loadBootMode();

          if (flashType != loadBootMode && loadBootMode != null)
          {
            returnError(NLS.bind(Messages.ERROR_INFO_Invalid_Mode_And_RealMode, loadBootMode.name()));

            return false;
          }

          uimonitor.worked(1);
          uimonitor.setTaskName("Burning Boot");

          long blockSize = this.getBlockSize(flashType, chipID, false);

          if (blockSize == 0)
          {
            String error = "Failed to load blocksize for " + flashType.name();
            returnError(error);

            return false;
          }
          //total file length
          long fileSize = file.length();
          long eraseLength = fileSize;

          if (eraseLength % blockSize != 0)
          {
            eraseLength = ((eraseLength / blockSize) + 1) * blockSize;
          }

          //write the length of the file
          long writeLength = 0;

          if (fileSize % blockSize != 0)
          {
            //write length is the fileSize divide by blockSize,round up
            writeLength = (blockSize) * ((fileSize / blockSize) + 1);
          }
          else
          {
            writeLength = fileSize;
          }

          if (!bootBurn(SubMonitor.convert(uimonitor, "", 12), flashType, Long.toHexString(eraseLength), Long.toHexString(writeLength), ChipID.chip0))
          {
            this.returnError("Failed to burn boot.");

            return false;
          }

          this.infoln(msg_BootBurnedSuccessfully);
          this.sendCommandNoReturnValue("reset");

          I2cCommand.I2cCloseChannel();

          this.infoln("\nI2C channels were closed successfully.");
          return true;
        }
        else
        {
          this.warningln(msg_FailedToLoadVersion);

          return false;
        }
      }
      else
      {
        // For the non-naked bootrom case on listed chip series the boot is loaded and sizes are
        // read first, and the channel is then closed before being reopened below. CA tolerates a
        // missing version.
        if (FastbootView.isHi3231Series() || FastbootView.isHi3731V110())
        {
          if (this.burner.getBurnContext().getPlatformType() == PlatformType.NonCA)
          {  //Process for non CA
            result = bootDownload(null);
          }
          else
          {  // Process for CA
            result = programmerDownload(null, ((AbstractBurner)this.burner).getProgrammerFile());
          }
          if (!result)
          {
            this.returnError("Failed to Download Boot!");

            return false;
          }

          if (this.loadVersionInfo(this.burner.getBurnContext().getTransferWay())) //bootrom loadVersionInfo
          {
            this.loadBlockSizes(flashType, ChipID.chip0, false);
          }
          else
          {
            if (this.burner.getBurnContext().getPlatformType() != PlatformType.CA)
            {
              this.returnError("Failed to load version info!");
              return false;
            }
            this.loadBlockSizes(flashType, ChipID.chip0, false);

            this.warningln("Warning: Failed to load version info!");
          }

          I2cCommand.I2cCloseChannel();
        }
      }
    }

    // The packet transfer needs an open I2C channel. Its rate and device address are logged.
    if (I2cCommand.I2cOpenChannel())
    {
      this.infoln("\nI2C channels open success, the bit rate is " + I2cCommand.getBaudRate() + ", device address is 0x"
          + Integer.toHexString(I2cCommand.getDeviceAddress()));
    }
    else
    {
      return false;
    }

    // The delay preference is passed to each status poll.
    int i2cDelay = FastbootPreferences.getI2cDelay();

    // The file is copied and compressed before the I2C transfer. Both temporary files are removed
    // on every failure path and at the end.
    File partFile = this.copyComFileToHiToolPath(uimonitor, file);
    if (partFile == null)
    {
      return false;
    }

    File compressFile = GZipUtils.compress(uimonitor, partFile, false, true);
    if (compressFile == null)
    {
      this.returnError(NLS.bind(Messages.ERROR_INFO_DISK_SPACE_LOW, partFile));

      return false;
    }

    long compressFileLen = compressFile.length();
    //The File after Compression
    BufferedRandomAccessFile inFile = null;
    try
    {
      inFile = new BufferedRandomAccessFile(compressFile, "r");
      // The start packet announces the compressed length so the board can size its receive buffer.
      result = I2cCommand.sendUpgradeStart((int) compressFileLen, true);
      if (!result)
      {
        //send failed
        this.closeI2cAndDeleteTempFile(compressFile, partFile);
        return result;
      }

      // Packets carry 124 bytes. For example, 300 bytes gives dataCount (300+123)/124 = 3 and
      // dataSpace 300 % 124 = 52, so the packets hold 124, 124 and 52 bytes.
      int dataCount = (int) ((compressFileLen + 124 - 1) / 124);
      int dataSpace = (int) compressFileLen % 124;

      uimonitor.setTaskName("Downloading File");
      uimonitor.beginTask("Burn the " + file.getName(), dataCount);

      uimonitor.setTaskName("Downloading File");

      infoln("\n[Download File by I2c]");
      infoln("file = " + compressFile.getAbsolutePath());
      infoln("address = " + startAddr);
      infoln("fileLength = " + compressFileLen);

      int totalOffset = 0;
      double rateLast = 0;
      int total = (int) (compressFileLen);
      byte[] data = new byte[124];
      int upgradeIndex = 0;

      if (dataCount == 0)
      {
        int readLen = inFile.read(data, 0, data.length);
        if (readLen != data.length)
        {
          return false;
        }

        result = I2cCommand.sendUpgradeRun(upgradeIndex, data);

        if (!result)
        {
          this.closeI2cAndDeleteTempFile(compressFile, partFile);
          return result;
        }

        upgradeIndex++;
      }
      else
      {
        for (int j = 0; j < dataCount; j++)
        {
          if (uimonitor.isCanceled())
          {
            boolean handleCancel = this.handleCancel();
            if (handleCancel)
            {
              this.closeI2cAndDeleteTempFile(compressFile, partFile);
              if (partFile.exists())
              {
                FileUtils.deleteFile(partFile);
              }
              return false;
            }
          }

          int len = 0;

          if ((j == (dataCount - 1)))
          {
            if ((dataSpace == 0))
            {
              len = 124;
            }
            else
            {
              len = dataSpace;
              // The last short packet gets a fresh zeroed buffer, so the 72 unused bytes in the
              // 300-byte example are zeros rather than data from the previous packet.
              data = new byte[124];
            }
          }
          else
            len = 124;

          int read = inFile.read(data, 0, len);

          if (read < 0)
          {
            System.out.println("Read Error");
          }

          // The packet index is one byte on the wire and wraps from 255 to 0.
          if (upgradeIndex == 256)
          {
            upgradeIndex = 0;
          }

          result = I2cCommand.sendUpgradeRun(upgradeIndex, data);

          if (!result)
          {
            this.closeI2cAndDeleteTempFile(compressFile, partFile);
            if (partFile.exists())
            {
              FileUtils.deleteFile(partFile);
            }
            return result;
          }
          // The board status is polled after every tenth packet (index 10, 20, ...). A -1 aborts
          // the transfer.
          if ((upgradeIndex != 0) && ((upgradeIndex % 10) == 0))
          {
            int status = I2cCommand.sendGetUpgradeStatus(i2cDelay, monitor);

            if (status == -1)
            {
              this.closeI2cAndDeleteTempFile(compressFile, partFile);
              this.returnError(Messages.PartitionBurnerWork_I2c_Upgrade_Fail);
              return false;
            }
          }

          upgradeIndex++;
          totalOffset += len;
          this.received("#");//$NON-NLS-1$//
          // Progress text prints one '#' per packet and a percentage each time it has grown by at
          // least 1 point below 100. The final 100% is printed after the loop.
          double temp = (totalOffset * 100.00) / total;

          if ((((temp - rateLast) >= 1.0) && ((int) temp != 100)))//$NON-NLS-1$
          {
            this.receivedln(" ---- " + (int) temp + "%");//$NON-NLS-1$//$NON-NLS-2$

            rateLast = temp;
          }
          uimonitor.worked(1);
        }
      }
    }
    catch (Exception e)
    {
      // Any exception, including read errors, deletes the temporary files and reports an upgrade
      // failure. The finally block still closes the input file.
      this.closeI2cAndDeleteTempFile(compressFile, partFile);
      this.returnError(Messages.PartitionBurnerWork_I2c_Upgrade_Fail);
      return false;
    }
    finally
    {
      if (inFile != null)
      {
        inFile.close();
      }
    }

    this.receivedln(" ---- 100%");//$NON-NLS-1$

    // The finish packet passes the flash start address and chip so the board can write the
    // received data.
    result = I2cCommand.sendUpgradeFinish((int) startAddr, chipID);

    if (!result)
    {
      this.closeI2cAndDeleteTempFile(compressFile, partFile);
      return result;
    }

    int waitWriteTimeout = FastbootPreferences.getI2cTimeout();
    // The flash write is confirmed by polling status for up to the I2C timeout preference in
    // milliseconds.
    result = checkUpgradeStatus(file, waitWriteTimeout, i2cDelay);

    if (!result)
    {
      this.closeI2cAndDeleteTempFile(compressFile, partFile);
      return result;
    }

    this.closeI2cAndDeleteTempFile(compressFile, partFile);

    return true;
  }

  /**
   * Deletes the compressed file and the copied file, each only when non-null and present.
   */
  protected void closeI2cAndDeleteTempFile(File compressFile, File comFatherFile)
  {
    if (compressFile != null && compressFile.exists())
    {
      FileUtils.deleteFile(compressFile);
    }

    if (comFatherFile != null && comFatherFile.exists())
    {
      FileUtils.deleteFile(comFatherFile);
    }
  }

  /**
   * Polls the I2C upgrade status until 1 (success), -1 (failure, with serial output echoed) or the
   * timeout in milliseconds runs out. Status 0 and any other value keep waiting.
   */
  protected boolean checkUpgradeStatus(File file, long timeout, int i2cDelay)
  {
    long oldTime = System.currentTimeMillis();
    long currentTime = 0;
    boolean burnSuccess = false;

    this.receivedln("Write data to flash...");

    this.onAdataAvailable(serialReceived);
    // currentTime starts at 0, so the first poll always runs. It is refreshed after each poll.
    while (currentTime - oldTime < timeout)
    {
      int status = I2cCommand.sendGetUpgradeStatus(i2cDelay, monitor);

      if (status == -1)
      {
        this.returnError(Messages.PartitionBurnerWork_I2c_Upgrade_Fail);

        this.onAdataAvailable(serialReceived);
        if ((serialReceived != null) && (serialReceived.length() > 0))
        {
          this.receivedln(serialReceived.toString());
        }

        return false;
      }
      else if (status == 0)
      {
        //Do nothing
      }
      else if (status == 1)
      {
        this.receivedln("The " + file.getName() + " burning successfully.");
        burnSuccess = true;
        break;
      }

      currentTime = System.currentTimeMillis();
    }

    if ((serialReceived != null) && (serialReceived.length() > 0))
    {
      this.receivedln(serialReceived.toString());
    }

    if (!burnSuccess)
    {
      this.returnError(Messages.PartitionBurnerWork_I2c_Upgrade_Write_Flash_Timeout);
    }

    return burnSuccess;
  }

  /* initBoard
   * 1.bootDownload
   * 2.loadVersionInfo
   * 3.setup network if needed
   */
  public boolean initBoard(ArrayList<FlashType> hasFlashTypes) throws IOException, ReceiveTimeOutException
  {
    if (HiToolUtils.isDebugOn())
    {
      this.println("InitBoard Start");
    }

    //Step 1 Boot Download
    if (this.burner.getBurnContext().getPlatformType() == PlatformType.NonCA)
    { // CA下不下载USDP
      // NonCA boards take the plain boot download, and CA boards load the burner's programmer
      // file.
      if (!this.bootDownload(null))
      {
        return false;
      }
    }
    else
    { // CA
      if (!this.programmerDownload(null, ((AbstractBurner)this.burner).getProgrammerFile()))
      {
        return false;
      }
    }

    //Step 2 Load Version
    this.version = null;
    // version is cleared first so a value left from an earlier run cannot pass the check. A
    // missing version fails NonCA and only warns otherwise.
    boolean loadVersionInfo = this.loadVersionInfo(this.burner.getBurnContext().getTransferWay());
    if (!loadVersionInfo || (this.version == null))
    {
      if (this.burner.getBurnContext().getPlatformType() != PlatformType.CA)
      {
        this.returnError("Failed to load version info!");
        return false;
      }
      else
      {
        this.warningln("Warning: Failed to load version info!");
      }
    }

    //Step 3 Set Net
    TransferWay transferWay = this.burner.getBurnContext().getTransferWay();
    // Network setup runs for the ways listed in isNeedSetupNet. The method returns true once steps
    // 1 and 2 pass, and the setup outcome does not change that.
    if (this.isNeedSetupNet(transferWay))
    {
      this.setupNetwork(transferWay);
    }

    return true;
  }

  /**
   * True for Net, UsbTransNet, NetNonNude and JTAGAndNet.
   */
  public boolean isNeedSetupNet(TransferWay transferWay)
  {
    boolean result = (transferWay == TransferWay.Net) || (transferWay == TransferWay.UsbTransNet) || (transferWay == TransferWay.NetNonNude)
        || (transferWay == TransferWay.JTAGAndNet);
    return result;
  }

  /**
  * switch download home by @param file. All the files will download from this file's parent path.
  *
  * @param file
  */
  protected void switchTFTPDownloadHome(File file)
  {
    if (file == null)
    {
      return;
    }

    // A file argument is turned into its folder, so callers can pass the file they are about to
    // send.
    if (file.isFile())
    {
      file = file.getParentFile();
    }

    // start tftp service if it is not running
    if (!TFTPService.TFTPSERVICE.isStart())
    {
      InetAddress address = null;

      try
      {
        // When not running, the TFTP service is started on all interfaces with the configured
        // port. A failed start only prints a warning.
        address = InetAddress.getByName("0.0.0.0");
      }
      catch (UnknownHostException e)
      {
        // Do nothing
      }

      int port = FastbootPreferences.getInt("selnelor.fastboot.tftp.port");

      try
      {
        boolean result = TFTPService.TFTPSERVICE.start(file, address, HiToolUtils.getPortCmd(), port);

        if (!result)
        {
          this.warningln(Messages.PartitionBurner_msg_start_Tftp_server_failed_on_port_69);
        }
      }
      catch (SocketException e)
      {
        // Do nothing
      }
    }

    // The server directory changes only for an existing directory.
    if (file.isDirectory())
    {
      TFTPService.TFTPSERVICE.setServerDirectory(file);

      this.infoln("\tTftp server Download Home switched to <" + file.getAbsolutePath() + ">");
    }
  }

  /**
   * Copies a file for compression and transfer. When TFTP is marked occupied the target path is
   * the source path itself. Otherwise it is the tool install folder with the same name. A failed
   * copy reports low disk space and returns null.
   */
  protected File copyComFileToHiToolPath(IProgressMonitor uiMonitor, File file)
  {
    boolean tftpOccupied = this.burner.getBurnContext().isTftpOccupied();

    // copy file to the HiTool install path
    String partFilePath = null;
    String hiToolPath = null;
    if (tftpOccupied)
    {
      partFilePath = file.getPath();
    }
    else
    {
      hiToolPath = HiToolUtils.getInstallPath();
      partFilePath = hiToolPath + File.separator + file.getName();
    }

    File partFile = new File(partFilePath);
    boolean copy = FileUtils.copy(uiMonitor, file, partFile);
    if (!copy)
    {//判断磁盘空间
      this.returnError(NLS.bind(Messages.ERROR_INFO_DISK_SPACE_LOW, partFile));
      return null;
    }

    return partFile;
  }

  /**
   * Prints a CRC-16 of the file for one chip series only. A null file or a read error prints
   * nothing.
   */
  public void printCrcValue(File file)
  {
    if (!FastbootView.isHi3231Series())
    {
      return;
    }

    if (file == null)
    {
      return;
    }
    try
    {
      long crcValue = CrcCommand.calculateCRC16(file);
      this.infoln("\nCRC: " + file.getName() + " " + "0x" + Long.toHexString(crcValue));
    }
    catch (IOException e)
    {
    }
  }

  /**
   *   Computes the size used to split temporary files from the free DDR size.
   */
  protected void getTempFileDivisionSize(TransferWay curTransferWay) throws IOException, ReceiveTimeOutException
  {
    // Sets the static tempFileDivisionSize from the board's free DDR size, and burn and bootBurn
    // add it to the DDR start to get the unzip address.
    String ddrFreeSizeStr = this.getDDRFreeParam();
    long ddrFreeSize = parseLong(getDDRFreeParam("size:", ddrFreeSizeStr, curTransferWay));
    String ddrInitSize = this.getHexStartAddress();

    // A leading "0x" is removed so the start address parses as radix-16 digits.
    if (ddrInitSize.startsWith("0x"))
    {
      ddrInitSize = ddrInitSize.substring(ddrInitSize.indexOf("0x") + "0x".length());
    }

    long preferemcesSplitFileSize = HiToolUtils.getTftpSplitFileSize();
    // A free size of 0 means unknown, so the split-size preference is used.
    if (ddrFreeSize == 0)
    {  // free DDR size unknown, use the preference value
      tempFileDivisionSize = preferemcesSplitFileSize;
    }
    else if ((ddrFreeSize / 2) > (32 * 1024 * 1024))
    {
      // For more than 64 MiB free, half of what lies above the DDR start is used. For example, 128
      // MiB free and start 0x1000000 (16 MiB) give (128-16)/2 = 56 MiB.
      tempFileDivisionSize = (ddrFreeSize - Long.parseLong(ddrInitSize, 16)) / 2;
    }
    else if ((ddrFreeSize / 2) < (32 * 1024 * 1024))
    {
      // For less than 64 MiB free the whole free size is used. For example, 48 MiB free gives 48
      // MiB.
      tempFileDivisionSize = ddrFreeSize;
    }
    else
    {
      // Reached only when the free size is exactly 64 MiB, which gives 32 MiB.
      tempFileDivisionSize = (32 * 1024 * 1024);
    }
  }
  
  public BoardConfig getBoardConfig()
  {
    return this.boardConfig;
  }
}
