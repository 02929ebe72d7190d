/*
 * Drives partition-based burning, erasing, uploading and image building for a board whose
 * partition table starts with a fastboot row, on top of the eMMC burner it extends. Each public
 * action first binds the progress monitor to an event type. Burn and upload then open the serial
 * port, an optional TFTP server and an optional I2C bootrom channel, and run a freshly built
 * CommonBurnerWorker inside an Eclipse Job. A job-change listener, added before the job is
 * scheduled, finishes the monitor and closes the transport when the job ends. The check methods
 * validate the table before each action and track per-flash-type end offsets in the shared length
 * fields.
 */
package com.selnelor.fastboot.model.devices.burners;

import com.selnelor.fastboot.Messages;
import com.selnelor.fastboot.commands.CrcCommand;
import com.selnelor.fastboot.commands.I2cCommand;
import com.selnelor.fastboot.model.BurnContext;
import com.selnelor.fastboot.model.FileSystem;
import com.selnelor.fastboot.model.FlashType;
import com.selnelor.fastboot.model.PartitionItem;
import com.selnelor.fastboot.model.ToolType;
import com.selnelor.fastboot.model.TransferWay;
import com.selnelor.fastboot.model.define.IErasable;
import com.selnelor.fastboot.model.define.IFastbootProgressMonitor;
import com.selnelor.fastboot.model.define.IUploadable;
import com.selnelor.fastboot.model.devices.ICommonBurner;
import com.selnelor.fastboot.model.devices.IDeviceSetting;
import com.selnelor.fastboot.model.devices.ITab;
import com.selnelor.fastboot.model.devices.unknown.UnknownDevice;
import com.selnelor.fastboot.model.event.EventType;
import com.selnelor.fastboot.model.event.FastbootEvent;
import com.selnelor.fastboot.model.monitor.CmdMonitor;
import com.selnelor.fastboot.model.receive.ReceiveTimeOutException;
import com.selnelor.fastboot.packagers.hipro.EmmcHiproPackager;
import com.selnelor.fastboot.packagers.hipro.HiproPackager;
import com.selnelor.fastboot.packagers.nand.FlashOption;
import com.selnelor.fastboot.packagers.nand.NandImageDialog;
import com.selnelor.fastboot.packagers.nand.ip.NandIPCommon;
import com.selnelor.fastboot.serial.workers.CommonBurnerWorker;
import com.selnelor.fastboot.ui.burners.tabs.CommonTab;
import com.selnelor.fastboot.ui.dialog.SelectNandImageDialog;
import com.selnelor.fastboot.utilitily.HiToolUtils;

import gnu.io.SerialPort;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.obvelin.tftp.hitool.TFTPService;

/**
 * Adds erase and upload to burning; the partition list reached through getChildren() and the
 * children field is the table that every check and worker reads.
 */
public class CommonBurner extends EmmcBurner implements ICommonBurner,IErasable,IUploadable{

	/**
	 * Running end offsets of used space on SPI, NAND and eMMC. checkOtherPart resets them to the
	 * fastboot row's length on its own flash type, and checkAddressOverlap advances them to start
	 * + length for each checked row, so they only hold meaningful values during and after a
	 * checkOtherPart pass.
	 */
	private long spiTotalLen = 0;
	private long nandTotalLen = 0;
	private long emmcTotalLen = 0;
	/**
	 * Output folder chosen in the last NAND image run, offered as the folder dialog's starting
	 * path next time; null until the first folder is picked.
	 */
	private String saveNandImgPath;

	
	public CommonBurner(BurnContext burnContext,ToolType toolType){
		super(burnContext,toolType);
		// Discards whatever rows the superclass set up and leaves exactly one row, named fastboot
		// with no file system; checkTable and checkOtherPart rely on index 0 being this row.
		List<PartitionItem> children = getChildren();
		children.clear();
		PartitionItem fastboot = new PartitionItem();
		fastboot.setName("fastboot");
		fastboot.setFileSystem(FileSystem.none);
		children.add(fastboot);
	}
	
	/**
	 * Composite mode runs the burn in a background Job whose done listener does the cleanup, while
	 * other modes burn on the calling thread with a CmdMonitor and store the result in the event.
	 */
	private void commonBurn(IFastbootProgressMonitor fastbootMonitor, CommonBurnerWorker worker) {
		try {
			FastbootEvent event = fastbootMonitor.getEvent();
			if(toolType == ToolType.Composite) {
				Job fastbootJob = startBurnJob(fastbootMonitor, worker);
				closeBurnJobThread(fastbootMonitor,fastbootJob);
			} else {
				CmdMonitor cmdMonitor = new CmdMonitor();
				boolean partBurn = false;
				partBurn = worker.burn(cmdMonitor,children);
				event.setSuccess(partBurn);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ReceiveTimeOutException e) {
			e.printStackTrace();
		} catch (Throwable e) {
			e.printStackTrace();
			String message = e.getMessage();
			fastbootMonitor.getEvent().setMessage(message);
		}finally{
			// Only command-line mode finishes the monitor and closes the transport here; in
			// Composite mode the Job has not ended yet when this runs, so that cleanup is left to
			// the listener added in closeBurnJobThread.
			if(toolType == ToolType.Cmdline){
				if(fastbootMonitor != null){
					fastbootMonitor.finish();
				}
				closeByTrans();
			}
		}
	}
	
	@Override
	public void burn(IFastbootProgressMonitor fastbootMonitor) {
		// A null monitor stops the burn at once, before any port is opened.
		boolean initResult = initFastbootMonitor(fastbootMonitor, EventType.BURN);
		if(!initResult){
			return;
		}
		BurnContext context = getBurnContext();
		CommonBurnerWorker worker = getBurnerWorker();
		
		// Opens serial, TFTP and I2C as the transfer way needs; if the serial port or the I2C
		// channel cannot be opened, the method returns before commonBurn.
		initResult = initTransferway(fastbootMonitor, context, worker);
		if(!initResult){
			return;
		}
 		commonBurn(fastbootMonitor, worker);
	}

	@Override
	public void erase(IFastbootProgressMonitor fastbootMonitor) {
		boolean initResult = initFastbootMonitor(fastbootMonitor, EventType.ERASE);
		if(!initResult){
			return;
		}
		if(fastbootMonitor != null){
			// Erase sets up no transfer way, so the monitor is begun here; burn and upload call
			// begin() inside initUart, and only when no serial port is opened.
			fastbootMonitor.begin();
		}
		CommonBurnerWorker worker = getBurnerWorker();
		// The job is only built here; closeEraseJob shows its progress dialog, adds the done
		// listener and then schedules it.
		Job fastbootJob = startEarseJob(fastbootMonitor, worker);
		closeEraseJob(fastbootMonitor, worker, fastbootJob);
	}

	
	@Override
	public void eraseAll(IFastbootProgressMonitor fastbootMonitor) {
		boolean initResult = initFastbootMonitor(fastbootMonitor, EventType.ERASE);
		if(!initResult){
			return;
		}
		if(fastbootMonitor != null){
		    fastbootMonitor.begin();
		}
		CommonBurnerWorker worker = getBurnerWorker();
		// Same sequence as erase, except that the job calls the worker's eraseAll on the children
		// field.
		Job fastbootJob = startEraseAllJob(fastbootMonitor, worker);
		closeEraseAllJob(fastbootMonitor, worker, fastbootJob);
	}

	@Override
	public void upload(final IFastbootProgressMonitor fastbootMonitor,ToolType toolType) {
		boolean initResult = initFastbootMonitor(fastbootMonitor, EventType.UPLOAD);
		if(!initResult){
			return;
		}
		
		BurnContext context = getBurnContext();
		CommonBurnerWorker worker = getBurnerWorker();
		// Upload needs the same transport setup as burn; a failed serial or I2C open returns
		// before any job is created.
		initResult = initTransferway(fastbootMonitor, context, worker);
		if(!initResult){
			return;
		}
		
		Job job = startUploadJob(fastbootMonitor, worker);
		// When the job ends, the listener added by closeUploadThread calls shutDownTFTP and closes
		// the transport.
		closeUploadThread(fastbootMonitor, job);
	}
	
	@Override
	public void createImage(final IFastbootProgressMonitor fastbootMonitor){
		boolean initResult = initFastbootMonitor(fastbootMonitor, EventType.CREATE_IMAGE);
		if(!initResult){
			return;
		}
		final CommonBurnerWorker worker = getBurnerWorker();
		worker.setProgressMonitor(fastbootMonitor);
		// The monitor is non-null here because initFastbootMonitor returned true.
		final FastbootEvent event = fastbootMonitor.getEvent();
		
		List<PartitionItem> parts = getChildren();
		// Takes the eMMC image path only when FlashType.isOnlyEmmc accepts the rows; everything
		// else goes to the NAND image wizard. Both paths open SWT dialogs, so this method must run
		// on the UI thread.
		boolean onlySelectEmmc = FlashType.isOnlyEmmc(parts,FlashType.emmc);
		if(onlySelectEmmc)
		    makeEmmcBurnImage(fastbootMonitor, worker, event);
		else
			createNandImage(fastbootMonitor, parts);
	}
	
	@Override
    public void createHiProImage(final IFastbootProgressMonitor fastbootMonitor,final String outputPath
    		,final List<PartitionItem> parts) {
		boolean initResult = initFastbootMonitor(fastbootMonitor, EventType.CREATE_USB_PACKAGE);
		if(!initResult){
			return;
		}
		final CommonBurnerWorker worker = getBurnerWorker();
		worker.setProgressMonitor(fastbootMonitor);
		// Packaging runs off the UI thread; the main task's 10 work units are handed whole to the
		// packager through a SubProgressMonitor.
		Job job = new Job("Create USB package"){
			
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				monitor.beginTask("Create USB package", 10);
				
				int result = 0;
				// eMMC-only selections use the eMMC packager with this method's worker; every
				// other selection uses HiproPackager with the burner of another freshly built
				// worker.
				if(FlashType.isOnlySelectCurFlashType(parts,FlashType.emmc)){
					EmmcHiproPackager packager = new EmmcHiproPackager(worker.getBurner());
					packager.setPartitionItems(parts);
				    result = packager.doPackage(new SubProgressMonitor(monitor, 10, SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK), outputPath);
				} else {
					HiproPackager packager = new HiproPackager(getBurnerWorker().getBurner());
					packager.setPartitionItems(parts);
					result = packager.doPackage(new SubProgressMonitor(monitor, 10, SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK), outputPath);
				}
				
				// Packager result 0 means success, -1 a user cancel reported with a cancel
				// message, and any other value a failure with no message. Every branch closes both
				// monitors before returning.
				if(result == 0){
					fastbootMonitor.getEvent().setSuccess(true);
					monitor.done();
					fastbootMonitor.finish();
					return Status.OK_STATUS;
				}else if(result == -1){
					fastbootMonitor.getEvent().setSuccess(false);
					fastbootMonitor.getEvent().setMessage(Messages.BurnComposite_Usb_Pack_Canceled);
					monitor.done();
					fastbootMonitor.finish();
					return Status.CANCEL_STATUS;
				} else {
					fastbootMonitor.getEvent().setSuccess(false);
					monitor.done();
					fastbootMonitor.finish();
					return Status.CANCEL_STATUS;
				}
				
			}
		};
		// setUser(true) marks this as a user job for the platform's progress feedback, and
		// schedule() returns at once, so the caller does not wait for the package.
		job.setUser(true);
		job.schedule();
    }
	
	@Override
	public CommonBurnerWorker getBurnerWorker() {
		// Builds a new worker on every call, so callers that need one worker across several steps
		// must keep the instance they got, as burn and upload do.
		return new CommonBurnerWorker(this,toolType);
	}

	@Override
	public ITab getTab() {
         return new CommonTab();
	}
	
	@Override
	public IStatus checkBeforeBurn() {

		// Transport settings are checked first, then the table; the first failing status is
		// returned unchanged.
		IStatus result = checkTransferWay();
		if(!isOK(result)){
			return result;
		}
		
		result = checkTable(EventType.BURN);
		if(!isOK(result)){
			return result;
		}
		
		if(toolType == ToolType.Composite){			
			// Only Composite mode checks for selected rows without a file, and it reports a
			// failure as a plain CANCEL_STATUS instead of the status that check returned.
			if (!isOK(checkHasSelectNullFile())){
				return Status.CANCEL_STATUS;
			}
		}
		return Status.OK_STATUS;
	}
	
	@Override
	public IStatus checkBeforeErase() {
		// Uses the superclass's burn check rather than this class's, so the private
		// checkTransferWay and the Composite null-file check are not run for erase.
		IStatus check = super.checkBeforeBurn();
		if(!isOK(check)){
			return check;
		}
		check = checkTable(EventType.ERASE);
		if(!isOK(check)){
			return check;
		}
		return Status.OK_STATUS;
	}

	@Override
	public IStatus checkBeforeUpload() {
		
		// Serial and network settings are validated for every transfer way here, unlike
		// checkTransferWay, which chooses them by transfer way.
		IStatus validLocalConfig = validSerialPort();
		if(!isOK(validLocalConfig)){
			return validLocalConfig;
		}   
		
		IStatus check = validNetConfig();
		if(!isOK(check)){
			return check;
		}
		
		TransferWay transferWay = getBurnContext().getTransferWay();
		boolean isI2C = transferWay == TransferWay.Usb2I2c || transferWay == TransferWay.I2CBootrom;
		boolean isUsb = transferWay == TransferWay.USBBootrom || transferWay == TransferWay.USBNonNude;
		// Upload is refused outright for the two I2C ways and the two USB ways, with the bus name
		// in the message.
		if(isI2C){
			return error(NLS.bind(Messages.AddressComposite_Current_Chip_NotSupport_Upload,"I2C"));
		}
		
		if(isUsb){
			return error(NLS.bind(Messages.AddressComposite_Current_Chip_NotSupport_Upload,"USB"));
		}
		
		check = checkTable(EventType.UPLOAD);
		if(!isOK(check)){
			return check;
		}
		
		// A pass is signalled by null, not Status.OK_STATUS, so callers must treat null as
		// success.
		return null;
	}

	@Override
	public IStatus checkCreateImage() {
		List<PartitionItem> parts = getChildren();
		// An empty table returns null, which skips every check below.
		if(parts.isEmpty()){
			return null;
		}

		// Reuses the burn-time table validation before adding the image-specific rules.
		IStatus result = checkTable(EventType.BURN);
		if(!isOK(result)){
			return result;
		}

		for(int i = 0;i < parts.size();i ++){
			// Row numbers in messages are 1-based, so the first row is reported as row 1.
			PartitionItem part = children.get(i);
			if(part.isChecked()){
				FlashType flashType = part.getFlashType();
				File file = part.getFile();
				// Checked SPI rows cannot go into an image; checked NAND rows must name an
				// existing regular file; checked eMMC rows get only checkTable's burn rules.
				if(flashType == FlashType.spi){
					highLight(part);
					return error(NLS.bind(Messages.PartitionBurner_msg_invalid_flash_type,i + 1));
				}
				if(flashType == FlashType.nand){
					if(file == null){
						highLight(part);
						return error(NLS.bind(Messages.AbstractBurner_msg_file_path_does_not_select_in_row_,i + 1));
					}
					if(!file.exists()){
						highLight(part);
						return error(NLS.bind(Messages.AbstractBurner_msg_file_does_not_exist_in_row_,i + 1));
					}
					if(file.isDirectory()){
						highLight(part);
						return error(NLS.bind(Messages.AbstractBurner_msg_the_file_can_not_be_a_directory,i + 1));
					}
				}
			}
		}
		
		// The mix test collects the flash types of every row, checked or not, so an unchecked NAND
		// row beside eMMC rows still blocks the image.
		ArrayList<FlashType> hasFlashTypes = new ArrayList<FlashType>();
		for (PartitionItem partitionItem : parts) {
			FlashType flashType = partitionItem.getFlashType();
			if(!hasFlashTypes.contains(flashType)){
				hasFlashTypes.add(flashType);
			}
		}
		// Example: eMMC plus NAND fails here, while eMMC plus SPI passes this test (checked SPI
		// rows were already rejected above).
		if(hasFlashTypes.contains(FlashType.emmc) && hasFlashTypes.contains(FlashType.nand)){
			return error(Messages.CommonComposite_Check_Burn_Image_NotSupport_Mixed);
		}
		return Status.OK_STATUS;
	}
	
	@Override
	public IStatus checkCreateHiproImage() {
		// Follows checkCreateImage, but allows checked SPI rows and widens the mix rule.
		List<PartitionItem> parts = getChildren();
		if(parts.isEmpty()){
			return null;
		}

		IStatus result = checkTable(EventType.BURN);
		if(!isOK(result)){
			return result;
		}

		for(int i = 0;i < parts.size();i ++){
			PartitionItem part = children.get(i);
			if(part.isChecked()){
				FlashType flashType = part.getFlashType();
				File file = part.getFile();
				if(flashType == FlashType.nand){
					if(file == null){
						highLight(part);
						return error(NLS.bind(Messages.AbstractBurner_msg_file_path_does_not_select_in_row_,i + 1));
					}
					if(!file.exists()){
						highLight(part);
						return error(NLS.bind(Messages.AbstractBurner_msg_file_does_not_exist_in_row_,i + 1));
					}
					if(file.isDirectory()){
						highLight(part);
						return error(NLS.bind(Messages.AbstractBurner_msg_the_file_can_not_be_a_directory,i + 1));
					}
				}
			}
		}
		
		ArrayList<FlashType> hasFlashTypes = new ArrayList<FlashType>();
		for (PartitionItem partitionItem : parts) {
			FlashType flashType = partitionItem.getFlashType();
			if(!hasFlashTypes.contains(flashType)){
				hasFlashTypes.add(flashType);
			}
		}
		// eMMC cannot share a package with NAND or SPI; as above, unchecked rows count toward the
		// mix.
		if(hasFlashTypes.contains(FlashType.emmc) && (hasFlashTypes.contains(FlashType.nand) ||hasFlashTypes.contains(FlashType.spi))){
			return error(Messages.CommonComposite_Check_Burn_Image_NotSupport_Mixed);
		}
		return Status.OK_STATUS;
	}


	@Override
	protected IStatus checkTable(EventType event) {
		// Order matters: at least one row must be checked before row 0 is read as the fastboot
		// row, and the remaining rows are then checked against it.
		List<PartitionItem> parts = getChildren();
		
		IStatus check = checkPartSelect(parts);
		if(!isOK(check)){
			return check;
		}
		
		// Index 0 always exists here, because checkPartSelect fails on an empty list.
		check = checkFastbootPart(parts.get(0),event);
		if(!isOK(check)){
		    getBurnContext().getUIAdapter().highLight(parts.get(0));
			return check;
		}
		
		check = checkOtherPart(parts,event);
		if(!isOK(check)){
			return check;
		}
		
		return Status.OK_STATUS;
	}


	@Override
	protected IStatus checkOtherPart(List<PartitionItem> parts,
			EventType event) {
		// The allowed flash types and file systems are looked up once for this burner and reused
		// for each row.
		FlashType[] flashTypes = FlashType.getFlashTypes(this);
		FileSystem[] fileSystems = FileSystem.getFileSystems(this);

		long spiLastAddress = 0;
		long nandLastAddress = 0;
		long emmcLastAddress = 0;
		//校验除fastboot分区外所有分区
		IStatus result = Status.OK_STATUS;
		PartitionItem fastboot = parts.get(0);
		// The running totals restart from the fastboot row: its length becomes the used end offset
		// on its own flash type, and the other two start at 0.
		spiTotalLen = 0;
		nandTotalLen = 0;
		emmcTotalLen = 0;

		long fastbootPartLen = fastboot.getLength();
		if(FlashType.spi == fastboot.getFlashType()){
			spiTotalLen = fastbootPartLen;
		}else if(FlashType.nand == fastboot.getFlashType()){
			nandTotalLen = fastbootPartLen;
		}else if(FlashType.emmc == fastboot.getFlashType()){
			emmcTotalLen = fastbootPartLen;
		}
		// Row 0 is skipped because checkTable has already checked it as the fastboot row;
		// unchecked rows are skipped without any validation.
		for(int partIndex = 1;partIndex < parts.size();partIndex ++){
			PartitionItem part = parts.get(partIndex);
			if(!part.isChecked()){
				continue;
			}
			// Statuses are compared by identity with Status.OK_STATUS, so every helper must return
			// that exact constant for a pass; any other OK status would stop the loop.
			result = checkFlashAndFileSystem(partIndex, flashTypes, fileSystems, part);
			if(result != Status.OK_STATUS){
				return result;
			}
			result = checkStartAddressAndLen(part, parts.size(), partIndex);
			if(result != Status.OK_STATUS){
				return result;
			}
			//检查分区地址是否重叠，是否写入地址为0
			result = checkAddressOverlap(partIndex, part);
			if(result != Status.OK_STATUS){
				return result;
			}
			// Worked example on SPI: a fastboot length of 0x100000 sets spiTotalLen to 0x100000. A
			// row at start 0x100000 with length 0x200000 passes and moves both spiTotalLen and
			// spiLastAddress to 0x300000. A following SPI row at 0x200000 then fails the overlap
			// check.
			long start = part.getStart();
			// A zero length fails here; a length of -1 passes and counts as 0 below.
			if(0 == part.getLength()){
				highLight(part);
				return error(NLS.bind(Messages.AbstractBurner_msg_the_partition_length_must_be_nonzero_in_row_,partIndex+1));
			}
			

			//分区的起始地址必须要大于之前使用最大空间
			if(FlashType.spi == part.getFlashType()){
				if(start < spiLastAddress){
					highLight(part);
					return error(NLS.bind(Messages.AbstractBurner_messgae_the_partition_address_must_be_greater_than_the_used_size_in_row_, partIndex + 1));
				}
				// With length -1 the last address stays at start, while checkAddressOverlap stored
				// start + (-1). For start 0x300000 that gives spiLastAddress 0x300000 and
				// spiTotalLen 0x2FFFFF.
				spiLastAddress = start + (part.getLength() == -1 ? 0 : part.getLength());
			}else if(FlashType.nand == part.getFlashType()){
				if(start < nandLastAddress){ 
					highLight(part);
					return error(NLS.bind(Messages.AbstractBurner_messgae_the_partition_address_must_be_greater_than_the_used_size_in_row_, partIndex + 1));
				}
				nandLastAddress = start + (part.getLength() == -1 ? 0 : part.getLength());
			}else if(FlashType.emmc == part.getFlashType()){
				if(start < emmcLastAddress){
					highLight(part);
					return error(NLS.bind(Messages.AbstractBurner_messgae_the_partition_address_must_be_greater_than_the_used_size_in_row_, partIndex + 1));
				}
				emmcLastAddress = start + (part.getLength() == -1 ? 0 : part.getLength());
			}
			
			// BURN rows get file, start/length and network file-name checks; UPLOAD rows get only
			// checkUpload; ERASE rows get no file checks. Any other event falls through with the
			// earlier OK result and still gets the start/length and name checks.
			if(part.isChecked()){
				File file = part.getFile();
				if(EventType.BURN == event){
					result = checkBurn(parts.size(), partIndex, part, file);
				} else if(EventType.UPLOAD == event){
					result = checkUpload(parts.size(), partIndex, part, file);
					if(result != Status.OK_STATUS){
						return result;
					}
					continue;
				} else if(EventType.ERASE == event){
					continue;
				}
				
				if(result != Status.OK_STATUS){
					return result;
				}
				
				result = checkStartAndLen(part, partIndex, parts.size());
				
				if(result != Status.OK_STATUS){
					return result;
				}
	
				result = checkNetFileNameLen(partIndex, file);
				if(result != Status.OK_STATUS){
					return result;
				}
			}
		}

		return Status.OK_STATUS;
	}
	
	/**
	 * Returns false for a null monitor so callers abort. Otherwise it resets the event to the
	 * given type and attaches the monitor to the inherited worker field, not to the worker that
	 * getBurnerWorker builds for the action.
	 */
	private boolean initFastbootMonitor(IFastbootProgressMonitor fastbootMonitor,EventType evenType){
		if(fastbootMonitor == null){
			return false;
		}
		fastbootMonitor.getEvent().init(evenType);
		worker.setProgressMonitor(fastbootMonitor);
		return true;
	}
	
	private Job startBurnJob(final IFastbootProgressMonitor fastbootMonitor, final CommonBurnerWorker worker) {
		final FastbootEvent event = fastbootMonitor.getEvent();
		// Builds the job but does not schedule it; the caller schedules it only after adding the
		// done listener, so a fast job cannot end before its cleanup is registered.
		Job fastbootJob = new Job("Burn By Partition") {

			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
					boolean partBurn = worker.burn(monitor,children);
					event.setSuccess(partBurn);
				} catch (Throwable e) {
					monitor.setCanceled(true);
					e.printStackTrace();
					fastbootMonitor.getEvent().setMessage(e.getMessage());
					return Status.CANCEL_STATUS;
				}finally{
					worker.close();
				}
				return Status.OK_STATUS;
			}
		};

		showProgressDialog(fastbootJob);
		return fastbootJob;
	}
	
	private void closeBurnJobThread(final IFastbootProgressMonitor fastbootMonitor,Job fastbootJob) {
		
		fastbootJob.addJobChangeListener(new JobChangeAdapter(){

			@Override
			public void done(IJobChangeEvent event) {
				// Finishes the monitor, stops TFTP on a separate thread so done() does not wait
				// for the stop, then closes the transport.
				fastbootMonitor.finish();
					
				new Thread(new Runnable(){

					@Override
					public void run() {
						TFTPService.TFTPSERVICE.stop();
					}
					
				}).start();
				
				closeByTrans();	
			}	
		});
		fastbootJob.schedule();
	}
	
	private Job startEarseJob(final IFastbootProgressMonitor fastbootMonitor, final CommonBurnerWorker worker) {
		Job fastbootJob = new Job("Erase By Partition") {

			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
					// Reads the rows through getChildren() when the job runs, not when it is
					// built.
					boolean erase = worker.erase(monitor,getChildren());
					fastbootMonitor.getEvent().setSuccess(erase);
				} catch (Throwable e) {
					monitor.setCanceled(true);
					e.printStackTrace();
					fastbootMonitor.getEvent().setMessage(e.getMessage());
					return Status.CANCEL_STATUS;
				}finally{
					worker.close();
				}
				return Status.OK_STATUS;
			}
		};
		return fastbootJob;
	}

	private void closeEraseJob(final IFastbootProgressMonitor fastbootMonitor,final CommonBurnerWorker worker,
			Job fastbootJob) {
		// Shows the dialog, adds the cleanup listener and only then schedules, the same order used
		// for burn.
		showProgressDialog(fastbootJob);
		fastbootJob.addJobChangeListener(new JobChangeAdapter(){

			@Override
			public void done(IJobChangeEvent event) {
				fastbootMonitor.finish();
				closeByTrans();
			}		
		});
		fastbootJob.schedule();
	}
	
	private Job startUploadJob(final IFastbootProgressMonitor fastbootMonitor, final CommonBurnerWorker worker) {
		final FastbootEvent event = fastbootMonitor.getEvent();
		// Stores this burner in the event before the job is built.
		event.setBurner(this);
		Job job = new Job("Upload By Partition"){

			@Override
			protected IStatus run(IProgressMonitor monitor) {
				
				try {
					boolean upload = worker.upload(monitor,getChildren());
					event.setSuccess(upload);
				} catch (Throwable e) {
					monitor.setCanceled(true);
					e.printStackTrace();
					fastbootMonitor.getEvent().setMessage(e.getMessage());
					return Status.CANCEL_STATUS;
				}finally{
					worker.close();
				}
				return Status.OK_STATUS;
			}
		};
		return job;
	}
	
	private void closeUploadThread(final IFastbootProgressMonitor fastbootMonitor,Job job) {
		showProgressDialog(job);
		job.addJobChangeListener(new JobChangeAdapter(){

			@Override
			public void done(IJobChangeEvent event) {
				// Unlike burn and erase, this cleanup calls shutDownTFTP with the monitor instead
				// of finishing the monitor directly.
				shutDownTFTP(fastbootMonitor);
				closeByTrans();
			}
			
		});
		job.schedule();	
	}
	
	private boolean initTransferway(IFastbootProgressMonitor fastbootMonitor, BurnContext context, CommonBurnerWorker worker) {
		// Serial first, then TFTP, then I2C; only serial and I2C failures abort, while a TFTP
		// start failure only produces a warning inside initNetWork.
		boolean result = initUart(fastbootMonitor, context, worker);
		if(!result){
			return false;
		}
		initNetWork(fastbootMonitor, context, worker);
		
		result = initI2CBootrom(fastbootMonitor, context, worker);
		if(!result){
			return false;
		}
		return true;
	}
	
	private boolean initI2CBootrom(IFastbootProgressMonitor fastbootMonitor, BurnContext context, CommonBurnerWorker worker) {
		if(context.getTransferWay() == TransferWay.I2CBootrom) {
	        // Only the I2CBootrom way opens a channel; the address 52 passed here is echoed in the
	        // log line together with the current bit rate.
	        boolean ret = I2cCommand.I2cOpenChannelForBootrom(52, fastbootMonitor);
	        if(!ret) {
	            return false;
	        } else {
	            worker.infoln(new StringBuilder().append("\nI2C channels open success, the bit rate is ").append(I2cCommand.getBaudRate()).append(", device address is ")
	            		.append(52).toString());
	        }
	    }
		return true;
	}
	
	private boolean initUart(IFastbootProgressMonitor fastbootMonitor, BurnContext context, CommonBurnerWorker worker) {
		TransferWay transferWay = getCurTransferWay();
		// The serial port is skipped for the USB, I2C and JTAG ways listed. Because &&
		// short-circuits, the UnknownDevice cast runs only when none of them matched, and the
		// device setting must then be an UnknownDevice or the cast throws ClassCastException.
		boolean openSerial = 
				(transferWay != TransferWay.Usb2I2c)
			&& (transferWay != TransferWay.I2CBootrom)
			&& (transferWay != TransferWay.USBBootrom)
			&& (transferWay != TransferWay.USBNonNude)
			&& (transferWay != TransferWay.JTAG)
			&& (transferWay != TransferWay.JTAGAndNet)
			&& (transferWay != TransferWay.JTAGAndSerial)
			&& (!((UnknownDevice)getBurnContext().getDeviceSetting()).isSupportBurnByLibBootrom());
		if(openSerial){
			SerialPort serialPort = openSerailPort(fastbootMonitor, worker, context.getLocalConfig().getComPort());
			// A failed open returns false, which stops burn or upload before any job starts.
			if(serialPort == null){
				return false;
			}
		}else{
			if(fastbootMonitor != null){
				// When no serial port is opened, the monitor is begun here instead.
				fastbootMonitor.begin();
			}
		}
		return true;
	}

	private void initNetWork(IFastbootProgressMonitor fastbootMonitor, BurnContext context, CommonBurnerWorker worker) {
		if(worker.isNeedSetupNet(getCurTransferWay())){
			
			boolean start = false;
			InetAddress address = null;
			try {
				address = InetAddress.getByName("0.0.0.0");
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
			
			int port = CrcCommand.getTFTPPort();
			try {
				start = TFTPService.TFTPSERVICE.start(getParentFile(), address,HiToolUtils.getPortCmd(),port);
				getTftpPreferenceValue();
				// The context records the port as occupied whenever start returned false or threw.
				context.setTftpOccupied(!start);
			} catch (SocketException e) {
				context.setTftpOccupied(true);
				handleTftpStartFailed();
			}finally{
				// The warning is written both when start returned false and when it threw, because
				// start stays false in the second case.
				if(!start){
					fastbootMonitor.warnln(Messages.PartitionBurner_msg_start_Tftp_server_failed_on_port_69);
				}
			}
		}
	}
	
	private File getParentFile() {
		// Returns the parent folder of the first checked row that has a file, or null when there
		// is none; that folder becomes the TFTP root.
		if(children == null || children.isEmpty()){
			return null;
		}
		for(PartitionItem partition : children){
			if(partition.isChecked() 
					&& partition.getFile() != null){
				return partition.getFile().getParentFile();
			}
		}
		return null;
	}
	
	private IStatus checkPartSelect(List<PartitionItem> parts) {
		int selection = 0; 
		// The loop stops at the first checked row, so selection is only ever 0 or 1; an empty list
		// also produces the error.
		for(PartitionItem partitionItem : parts){
			if(partitionItem.isChecked()){
				selection ++;
				break;
			}
		}
		if(selection == 0){
			return error(Messages.AbstractBurner_msg_emmc_no_createTable_and_non_partition);
		}
		return Status.OK_STATUS;
	}

	private IStatus checkTransferWay() {
		TransferWay transferWay = getCurTransferWay();
		// Serial settings are validated for every way except the USB, I2C and JTAG variants;
		// network settings only for Net, UsbTransNet and JTAGAndNet.
		boolean checkSerial = 
				(transferWay != TransferWay.Usb2I2c)
			&& (transferWay != TransferWay.I2CBootrom)
			&& (transferWay != TransferWay.USBBootrom)
			&& (transferWay != TransferWay.USBNonNude)
			&& (transferWay != TransferWay.JTAGAndNet)
			&& (transferWay != TransferWay.JTAG)
			&& (transferWay != TransferWay.JTAGAndSerial);
		if(checkSerial){
			IStatus check = validSerialPort();
			if(!isOK(check)){
				return check;
			}
		}
		boolean checkTFTP = transferWay == TransferWay.Net || transferWay == TransferWay.UsbTransNet || transferWay == TransferWay.JTAGAndNet;
		if(checkTFTP){
			IStatus check = validNetConfig();
			if(!isOK(check)){
				return check;
			}
		}
		
		List<PartitionItem> parts = getChildren();
		boolean hasEmmcFlash = false;
		ArrayList<FlashType> hasFlashTypes = FlashType.getCurFlashTypes(parts);
		for (FlashType flashType : hasFlashTypes) {
			if(flashType == FlashType.emmc){
			    hasEmmcFlash = true;
			    break;
			}
		}
		// Uart2Compress, I2C bootrom and USB-to-I2C do not burn eMMC rows.
		boolean supportUart2Compress = hasEmmcFlash && transferWay == TransferWay.Uart2Compress;
		if(supportUart2Compress){
		    return error(NLS.bind(Messages.CommonComposite_Check_EmmcFlash_NotSupport_Current_Transmission,FlashType.emmc.name(),Messages.FastbootView_TransferWay_Uart2Compress));
		}
		// Usb2I2c is also reported under the I2C bootrom name.
		boolean supportI2C = hasEmmcFlash && (transferWay == TransferWay.I2CBootrom || transferWay == TransferWay.Usb2I2c);
		if(supportI2C) {
			return error(NLS.bind(Messages.CommonComposite_Check_EmmcFlash_NotSupport_Current_Transmission,FlashType.emmc.name(),Messages.FastbootView_TransferWay_I2cBootrom));
		}
		return Status.OK_STATUS;
	}
	
	private IStatus checkFlashAndFileSystem(int partIndex, FlashType[] flashTypes,
			FileSystem[] fileSystems, PartitionItem part) {
		// Runs in this order: file system allowed, flash type allowed, then the pairings, then the
		// YAFFS file check; the first failure highlights the row and stops.
		boolean valid = false;
		//检查文件系统是否合法
		for(FileSystem fileSystem : fileSystems){
			if(fileSystem == part.getFileSystem()){
				valid = true;
				break;
			}
		}
		
		if(!valid){
			highLight(part);
			return error(NLS.bind(Messages.AbstractBurner_msg_invalid_file_system_in_row_,partIndex+1));
		}
		valid = false;
		for(FlashType flashType : flashTypes){
			if(flashType == part.getFlashType()){ 
				valid = true;
				break;
			}
		}
		
		if(!valid){
			highLight(part);
			return error(NLS.bind(Messages.AbstractBurner_msg_invalid_flash_type_in_row_,partIndex+1));
		}

		FlashType flashType = part.getFlashType();
		FileSystem fileSystem = part.getFileSystem();
		
		// yaffs and ubiFs need NAND flash, and ext3 and f2fs need eMMC; other file systems may go
		// on any allowed flash type.
		boolean invaildFlashForYaffs = (fileSystem == FileSystem.yaffs) && (flashType != FlashType.nand);
		if(invaildFlashForYaffs ){
			highLight(part);
			return error(NLS.bind(Messages.PartitionBurner_msg_flash_SPI_and_file_system_Yaffs_can_not_be_selected_at_the_same_time_in_row_,partIndex+1));
		}
		
		boolean invaildFlashForUbifs = (fileSystem == FileSystem.ubiFs)  && (flashType != FlashType.nand);
		if(invaildFlashForUbifs){
			highLight(part);
			return error(NLS.bind(Messages.PartitionBurner_UBI_only_support_Nand_flash,partIndex+1));
		}
		
		boolean invaildFlashForExt3 = (fileSystem == FileSystem.ext3 || fileSystem == FileSystem.f2fs) && (flashType != FlashType.emmc);
		if(invaildFlashForExt3){
			highLight(part);
			return error(NLS.bind(Messages.PartitionBurner_EXT3_only_support_Emmc_flash,partIndex+1));
		}
		IStatus result = checkYaffsFile(partIndex, part, fileSystem);
		if(result != Status.OK_STATUS){
			return result;
		}
		return Status.OK_STATUS;
	}
	
	private IStatus checkAddressOverlap(int index,PartitionItem part){
		// Compares the row's start with the running total for its flash type, then advances that
		// total to start + length; a row on any other flash type leaves all totals unchanged.
		long start = part.getStart();
		long length = part.getLength();
		FlashType flashType = part.getFlashType();
		IStatus result = Status.OK_STATUS;
		if(FlashType.spi == flashType){
			result = checkFlashTotalLen(index, part, spiTotalLen, start);
			spiTotalLen = start + length;
		}else if(FlashType.nand == flashType){
			result = checkFlashTotalLen(index, part, nandTotalLen, start);
			nandTotalLen = start + length;
		}else if(FlashType.emmc == flashType){
			result = checkFlashTotalLen(index, part, emmcTotalLen, start);
			emmcTotalLen = start + length;
		}
		if(!isOK(result)){
			return result;
		}
		return Status.OK_STATUS;
	}
	
	private IStatus checkFlashTotalLen(int index,PartitionItem part,long totalLength,long start){
		// A start of 0 is allowed only while nothing is used yet on that flash (total 0);
		// otherwise the start must be at least the total. Example: with a total of 0x300000, start
		// 0x2F0000 gives an overlap error and start 0x300000 passes.
		if(0 == start && 0 != totalLength){
			highLight(part);
			return error(NLS.bind(Messages.AbstractBurner_msg_the_partition_address_must_be_nonzero_in_row_,index+1));
		}
		if(0 != totalLength){
			if(start < totalLength){
				highLight(part);
				return error(NLS.bind(Messages.PartitionBurner_msg_address_overlap_in_row_,index+1));
			}
		}
		return Status.OK_STATUS;
	}
	
	private void closeEraseAllJob(final IFastbootProgressMonitor fastbootMonitor,final CommonBurnerWorker worker,
			Job fastbootJob) {
		showProgressDialog(fastbootJob);
		fastbootJob.addJobChangeListener(new JobChangeAdapter(){

			@Override
			public void done(IJobChangeEvent event) {
				fastbootMonitor.finish();
				closeByTrans();
			}
			
		});
		fastbootJob.schedule();	
	}
	
	private Job startEraseAllJob(final IFastbootProgressMonitor fastbootMonitor,final CommonBurnerWorker worker) {
		Job fastbootJob = new Job("Erase By Partition") {

			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
					// Reads the children field directly, like the burn job, rather than through
					// getChildren().
					boolean erase = worker.eraseAll(monitor,children);
					fastbootMonitor.getEvent().setSuccess(erase);
				} catch (Throwable e) {
					monitor.setCanceled(true);
					e.printStackTrace();
					fastbootMonitor.getEvent().setMessage(e.getMessage());
					return Status.CANCEL_STATUS;
				}finally{
					worker.close();
				}
				return Status.OK_STATUS;
			}
		};
		return fastbootJob;
	}
	
	private TransferWay getCurTransferWay(){
		return getBurnContext().getTransferWay();
	}
	
	// check which versions is compatible with current chip and dispaly a dialog for choosing nand or spinand
	private NandIPCommon chooseNandSet(final UnknownDevice device, int nandIPVer, int spinandIPVer) {
		NandIPCommon nandSet = null;
	    // A version of -1 is treated as absent; only when both are present is the user asked to
	    // choose, and a cancelled dialog returns null.
	    if(nandIPVer != -1 && spinandIPVer != -1) {
	        SelectNandImageDialog selectNandImageDialog = new SelectNandImageDialog(Display.getCurrent().getActiveShell());
	        int open = selectNandImageDialog.open();
	        if(open != Window.OK){
	        	return null;
	        }
	        String selectedNandWay = selectNandImageDialog.getSelectNandImageWay();
	        // Any answer other than Nand or SPINand leaves nandSet null, which aborts image
	        // creation.
	        if(selectedNandWay.equals("Nand")){
	        	nandSet = NandIPCommon.chooseNandVersion(device);
	        } else if(selectedNandWay.equals("SPINand")) {
	        	nandSet = NandIPCommon.chooseSPINandVersion(device);
	        }
	        if(nandSet != null) {
	        	nandSet.setCurSelectedNandWay(selectedNandWay);
	        }
	    } else if(spinandIPVer != -1) {
	    	nandSet = NandIPCommon.chooseSPINandVersion(device);
	    	if(nandSet != null) {
	    		nandSet.setCurSelectedNandWay("SPINand");
	    	}
	    } else {
	    	// With only NAND present, or neither version set, the NAND chooser is used.
	    	nandSet = NandIPCommon.chooseNandVersion(device);
	    	if(nandSet != null) {
	    		nandSet.setCurSelectedNandWay("Nand");
	    	}
	    }
	    return nandSet;
    }

	private boolean checkCurChipSupport(int nandIPVer, int spinandIPVer) {
		// Accepts the chip when either the NAND or the SPI NAND version is 500, 600, 610, 611 or
		// 620; otherwise it tells the user and returns false. Example: NAND 600 with SPI NAND -1
		// passes.
		boolean noSupportNand = nandIPVer != 500 && nandIPVer != 600 && nandIPVer != 610 && nandIPVer != 611 && nandIPVer != 620;
		boolean noSupportSpi = spinandIPVer != 500 && spinandIPVer != 600 && spinandIPVer != 610 && spinandIPVer != 611 && spinandIPVer != 620;
		if(noSupportNand && noSupportSpi) {
			MessageDialog.openInformation(Display.getCurrent().getActiveShell(), 
	                "HiBurn", Messages.NandImage_DoNotSupport);
			return false;
		}
		return true;
	}

	private void createNandImage(final IFastbootProgressMonitor fastbootMonitor,
			final List<PartitionItem> parts) {
		// Runs a chain of dialogs, finishing the monitor and returning at the first refusal or
		// cancel, and only then builds the image in a Job.
		IDeviceSetting deviceSetting = getBurnContext().getDeviceSetting();
		if(deviceSetting == null) {
			MessageDialog.openInformation(Display.getCurrent().getActiveShell(), 
					"HiBurn", Messages.PartitionComposite_MakeNandImage_DoNotSupport);
			fastbootMonitor.finish();
            return;
        }
		// The device setting is assumed to be an UnknownDevice.
		final UnknownDevice device = (UnknownDevice)deviceSetting;
	    int nandIPVer = device.getNandIPVer();
	    int spinandIPVer = device.getSpinandIPVer();
	    //check if current chip support nand or spinand ip
	    boolean checkCurChipSupport = checkCurChipSupport(nandIPVer,spinandIPVer);
	    if(!checkCurChipSupport) {
	    	fastbootMonitor.finish();
	    	return;
	    }
	    //choose nand version
	    final NandIPCommon nandSet = chooseNandSet(device,nandIPVer,spinandIPVer);
	    if(nandSet == null) {
	    	fastbootMonitor.finish();
	    	return;
	    }
		final NandImageDialog dialog = new NandImageDialog(Display.getCurrent().getActiveShell(),
				SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM,nandSet,CommonBurner.this);
		dialog.open();
		final FlashOption option = dialog.getSelectedFlashOption();
		final NandIPCommon nandSetting = nandSet;
		final int blockSize = dialog.getBlockSize();
		// A null option means the NAND dialog was closed without a choice.
		if(option == null){
			fastbootMonitor.finish();
			return;
		}
		
		final boolean isSelectRandom = dialog.isSelectRandom();
		
		DirectoryDialog outputSelectDialog = new DirectoryDialog(Display.getCurrent().getActiveShell());
		outputSelectDialog.setText(Messages.NandImageDialog_DstFolder);
		outputSelectDialog.setMessage(Messages.NandImageDialog_DstFolderSelect);
		if(saveNandImgPath != null){
			outputSelectDialog.setFilterPath(saveNandImgPath);
		}
		final String path = outputSelectDialog.open();
		if(path == null){
			fastbootMonitor.finish();
			return;
		}
		// Stored before the job runs, so the next run starts in this folder even if the build
		// fails.
		saveNandImgPath = path;

		Job job = new Job("Create Nand Burner Image...") {

			@Override
			protected IStatus run(IProgressMonitor monitor) {
				// The job returns OK whatever make does; make receives both the fastboot monitor
				// and the Eclipse monitor.
				nandSetting.make(path, option, parts,blockSize, isSelectRandom,fastbootMonitor,monitor);
				return Status.OK_STATUS;
			}
		};

		showProgressDialog(job);
		
		job.addJobChangeListener(new JobChangeAdapter(){

			@Override
			public void done(IJobChangeEvent event) {
				// The completion message is posted to the UI thread with syncExec, because done()
				// may run on the job's thread; it appears whatever the job's result was.
				Display.getDefault().syncExec(new Runnable(){

					@Override
					public void run() {
						MessageDialog.openInformation(null,"HiBurn", Messages.PartitionComposite_MakeNandImage_Finish);
						
					}
				});
				
			}
			
		});
		
		job.schedule();

	}

	private void makeEmmcBurnImage(final IFastbootProgressMonitor fastbootMonitor,final CommonBurnerWorker worker,final FastbootEvent event){
		
		// Asks for an output file and rejects a folder, then builds the image in a Job with false
		// as the last createImage argument; the done listener finishes the monitor after success
		// and failure alike.
		FileDialog dialog = new FileDialog(Display.getDefault().getActiveShell(),SWT.SAVE);
		String open = dialog.open();
		if(open == null){
			fastbootMonitor.finish();
			return;
		}
		
		final File file = new File(open);
		if(file.isDirectory()){
			MessageDialog.openWarning(Display.getDefault().getActiveShell(), Messages.FASTBOOT_WARNING_Title, "Can not be a Directory!");
			fastbootMonitor.finish();
			return;
		}
		
		Job job = new Job("Making Image...") {

			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
					// Reads the rows through getChildren() when the job runs.
					boolean createImage = worker.createImage(monitor,file, getChildren(),false);
					event.setSuccess(createImage);
				} catch (Throwable e) {
					monitor.setCanceled(true);
					e.printStackTrace();
					fastbootMonitor.getEvent().setMessage(e.getMessage());
					return Status.CANCEL_STATUS;
				}finally{
					worker.close();
				}
				return Status.OK_STATUS;
			}
		};
		showProgressDialog(job);
		
		job.addJobChangeListener(new JobChangeAdapter(){

			@Override
			public void done(IJobChangeEvent event) {
				fastbootMonitor.finish();
				
			}
			
		});
		job.schedule();
	}

}
