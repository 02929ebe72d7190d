/*
 * Base SWT panel for burn, erase and upload actions on a device through an IBurner, with all
 * dialogs to the user. Each action follows the same path: an optional user confirmation, a
 * pre-check on the burner that can stop the action with a warning, then attaching the burner to
 * the event of a shared progress monitor and starting the operation. The panel listens on that
 * same monitor. started() brings up the console view and disables the parent composite. finished()
 * re-enables it and, when dialogs are switched on, shows a result message built per event type.
 * Subclasses supply the layout and widgets, and may override enableButtons() to restore their
 * buttons when an action stops early.
 */
package com.selnelor.fastboot.ui;

import com.selnelor.fastboot.Messages;
import com.selnelor.fastboot.model.PartitionItem;
import com.selnelor.fastboot.model.ToolType;
import com.selnelor.fastboot.model.TransferWay;
import com.selnelor.fastboot.model.define.IBurner;
import com.selnelor.fastboot.model.define.IErasable;
import com.selnelor.fastboot.model.define.IFastbootProgressMonitor;
import com.selnelor.fastboot.model.define.IUploadable;
import com.selnelor.fastboot.model.devices.IUIAdapter;
import com.selnelor.fastboot.model.devices.IUIAdapterable;
import com.selnelor.fastboot.model.devices.burners.CommonBurner;
import com.selnelor.fastboot.model.devices.burners.EmmcBurner;
import com.selnelor.fastboot.model.devices.burners.PartitionBurner;
import com.selnelor.fastboot.model.event.EventType;
import com.selnelor.fastboot.model.event.FastbootEvent;
import com.selnelor.fastboot.model.event.IFastbootEventListener;
import com.selnelor.fastboot.preferences.FastbootPreferences;
import com.selnelor.fastboot.utilitily.HiToolUtils;
import com.selnelor.fastboot.views.FastbootView;

import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * Subclasses must implement createContents and createLayout. Both are called from the constructor,
 * before any subclass field initialisers have run.
 */
public abstract class BurnComposite extends Composite implements IFastbootEventListener, IUIAdapterable {
	protected static final String LABEL_BURN = Messages.BurnComposite_Burn_Text;
	protected static final String LABEL_UPLOAD = Messages.BurnComposite_Upload_Text;
	protected static final String LABEL_ERASE = Messages.BurnComposite_Erase_Text;
	protected static final String LABEL_FALSH_TYPE = Messages.BurnComposite_LABEL_FALSHTYPE;
	protected static final String LABEL_FALSH_ID = Messages.BurnComposite_LABEL_FALSHID;
	protected static final String LABEL_BROWSE = Messages.BurnComposite_Browse_Text;
	protected static final String LABEL_SAVE = Messages.BurnComposite_Save_Text;
	protected static final String LABEL_FILE = Messages.BurnComposite_LABEL_FILE;
	protected static final String LABEL_CREATE_USB_PACKAGE=Messages.BurnComposite_Create_Usb_Package_Text;
	protected static final String LABEL_MAKE_NAND_IMAGE = Messages.PartitionComposite_Button_MakeNandImage;
	/**
	 * Kept here for getUIAdapter and also pushed into the burner's context by setUIAdapter.
	 */
	private IUIAdapter adapter;

	/**
	 * Every action reads this through getBurner(). finished() compares an event's burner to it by
	 * identity.
	 */
	protected IBurner burner;
	/**
	 * Filled lazily by getProgressMonitor. Once set, it stays the same for the life of the panel.
	 */
	protected IFastbootProgressMonitor progressMonitor;
	
	/**
	 * The layout is installed before createContents, so the widgets the subclass creates are laid
	 * out by it. Registering as a listener last means events can reach the panel only after its
	 * contents exist.
	 */
	public BurnComposite(Composite parent, int style, IBurner burner) {
		super(parent, style);
		this.burner = burner;
		_setLayout(createLayout());
		createContents(this);
		// This first call decides which shared monitor the panel caches, using the tool type
		// reported by HiToolUtils. Later calls that pass ToolType.Composite get that same cached
		// monitor back.
		IFastbootProgressMonitor monitor = getProgressMonitor(HiToolUtils.getToolType());
		monitor.addListener(this);
	}
	
	/**
	 * Builds the panel exactly like the three-argument constructor. The tabItem argument is not
	 * read here.
	 */
	public BurnComposite(Composite parent, int style, IBurner burner,TabItem tabItem) {
		super(parent, style);
		this.burner = burner;
		_setLayout(createLayout());
		createContents(this);
		IFastbootProgressMonitor monitor = getProgressMonitor(HiToolUtils.getToolType());
		monitor.addListener(this);
	}
	
	/**
	 * The public setLayout is final and does nothing, so this helper is the only way the panel's
	 * own layout gets installed.
	 */
	private void _setLayout(Layout layout) {
		super.setLayout(layout);
	}

	/**
	 * Returns false and shows an information dialog when the burner's transfer way is Usb2I2c. Any
	 * other transfer way returns true with no dialog.
	 */
	protected boolean isErase() {
		IBurner burner = getBurner();
		TransferWay transterWay = burner.getBurnContext().getTransferWay();
		if (transterWay.equals(TransferWay.Usb2I2c)) {
			MessageDialog.openInformation(getShell(), "HiBurn",
					Messages.I2C_UPGRADE_NOT_SUPPORT_ERASE);
			return false;
		} 
			return true;
		}

	/**
	 * Returns true without asking unless FastbootView.isHi3716MV410_CA_N_Series() holds and the
	 * transfer way is a JTAG mode. In that case the result is the user's answer to the confirm
	 * dialog.
	 */
	protected boolean startInfo(){
		boolean isStart=true;
		if (FastbootView.isHi3716MV410_CA_N_Series() && HiToolUtils.isJTagTransferMode(getBurner().getBurnContext().getTransferWay())) {
			//连接方式为JTAG时，开始升级前需用户确认
			isStart=MessageDialog.openConfirm(getShell(), Messages.FASTBOOT_MessageDialog_Title, Messages.ERROR_INFO_Start_JTAG);			
		}
		return isStart;
	}
	
	/**
	 * The pre-burn check runs before the JTAG confirmation, so a failing check shows its warning
	 * without asking the user anything. Both early exits call enableButtons so the subclass can
	 * undo any button state it set before calling burn.
	 */
	protected void burn() {
		IBurner burner = getBurner();

		/* 先进行烧录前校验 */
		if (!checkStatus(burner.checkBeforeBurn())) {
			enableButtons();
			return;
		}
		if (!startInfo()) {
			enableButtons();
			return;
		}

		// The burner is stored on the monitor's event before burn starts. This is what lets
		// finished() tell apart events for this panel's burner from events for other panels that
		// share the monitor.
		IFastbootProgressMonitor monitor = getProgressMonitor(ToolType.Composite);
		monitor.getEvent().setBurner(getBurner());

		/* 执行burn的过程 */
		burner.burn(monitor);
	}

	/**
	 * Does nothing here. It is a hook called whenever an action is stopped before it starts.
	 */
	protected void enableButtons() {
	}

	/**
	 * A null status counts as passing. Identity with Status.CANCEL_STATUS fails quietly with no
	 * dialog. Any other non-OK status fails and shows its message in a warning dialog.
	 */
	protected boolean checkStatus(IStatus status) {
		if (status == Status.CANCEL_STATUS)
			return false;
		boolean valid = status == null || status.isOK();
		if (!valid)
			MessageDialog.openWarning(getShell(),
					Messages.FASTBOOT_MessageDialog_Title, status.getMessage());
		return valid;
	}

	protected abstract void createContents(Composite parent);

	protected abstract Layout createLayout();

	protected boolean isAlertWhenDone() {
		return FastbootPreferences.isDialogOn();
	}

	/**
	 * Burners that are not IErasable make this return without any dialog or enableButtons call.
	 * For an EmmcBurner the checkBeforeErase step is skipped and erase starts right after the
	 * confirmation.
	 */
	protected void erase() {
		IBurner burner = getBurner();
		if (!(burner instanceof IErasable))
			return;

		IErasable eraseable = (IErasable) burner;
		if (!startInfo()) {
			enableButtons();
			return;
		}

		/* EmmcBurner 不做擦除前校验 */
		if (getBurner() instanceof EmmcBurner) {
			IFastbootProgressMonitor monitor = getProgressMonitor(ToolType.Composite);
			monitor.getEvent().setBurner(getBurner());
			eraseable.erase(monitor);
		} else {
			/* 先进行擦除前校验 */
			if (!checkStatus(eraseable.checkBeforeErase())) {
				enableButtons();
				return;
			}
			IFastbootProgressMonitor monitor = getProgressMonitor(ToolType.Composite);
			monitor.getEvent().setBurner(getBurner());
			eraseable.erase(monitor);
		}

	}

	/**
	 * No pre-erase check runs here. A CommonBurner and any other non-Emmc erasable burner get
	 * eraseAll, while an EmmcBurner gets erase instead.
	 */
	protected void eraseAll() {
		IBurner burner = getBurner();
		if (!(burner instanceof IErasable)) {
			return;
		}
		IErasable eraseable = (IErasable) burner;

		if (!startInfo()) {
			enableButtons();
			return;
		}

		IFastbootProgressMonitor monitor = getProgressMonitor(ToolType.Composite);
		if (getBurner() instanceof CommonBurner) {
			monitor.getEvent().setBurner(getBurner());
			eraseable.eraseAll(monitor);
		} else if (getBurner() instanceof EmmcBurner) {
			monitor.getEvent().setBurner(getBurner());
			eraseable.erase(monitor);
		} else {
			monitor.getEvent().setBurner(getBurner());
			eraseable.eraseAll(monitor);
		}
	}

	public IBurner getBurner() {
		return burner;
	}

	/**
	 * The tool type only matters on the first call. For example, if the constructor's call passes
	 * ToolType.Cmdline, the command-line monitor is cached, and a later
	 * getProgressMonitor(ToolType.Composite) still returns that command-line monitor.
	 */
	public IFastbootProgressMonitor getProgressMonitor(ToolType toolType) {
		if (progressMonitor == null) {
			if (toolType == ToolType.Cmdline) {
				progressMonitor = IFastbootProgressMonitor.PROGRESSMONITORCMDLINE;
			} else {
				progressMonitor = IFastbootProgressMonitor.PROGRESSMONITORCOMPOSITE;
			}
		}
		return progressMonitor;
	}

	@Override
	public void updateLength(long length) {
	}

	/**
	 * Any layout passed in by callers is dropped, so the layout from createLayout stays in place.
	 */
	public final void setLayout(Layout layout) {
	}
	
	/**
	 * Burners that are not IUploadable are ignored. The order here is: confirmation, then the
	 * upload check, then the upload itself with ToolType.Composite.
	 */
	protected void upload() {
		IBurner burner = getBurner();
		if (!(burner instanceof IUploadable)) {
			return;
		}
		IUploadable uploadable = (IUploadable) burner;
		if (!startInfo()) {
			enableButtons();
			return;
		}
		
		/* 校验结果为取消时不再继续 */
		IStatus checkBeforeUpload = uploadable.checkBeforeUpload();
        // checkStatus treats only the Status.CANCEL_STATUS instance as a silent cancel. Any other
        // status with CANCEL severity is not OK and would produce a warning. This check stops such
        // a status quietly first.
        if(checkBeforeUpload != null && checkBeforeUpload.getSeverity() == IStatus.CANCEL){
        	enableButtons();
        	return;
        }
		/* 先进行上传前校验 */
		if (!checkStatus(checkBeforeUpload)) {
			enableButtons();
			return;
		}
		IFastbootProgressMonitor monitor = getProgressMonitor(ToolType.Composite);
		monitor.getEvent().setBurner(getBurner());
		
		/* 执行upload的过程 */
		uploadable.upload(monitor,ToolType.Composite);
	}
	
	/**
	 * Restores the console view if it is already open, otherwise opens it. Opening failures are
	 * only printed. Either way the parent composite is then disabled for the duration of the
	 * operation.
	 */
	@Override
	public void started(FastbootEvent event) {
	        IWorkbench workbench = PlatformUI.getWorkbench();
	        IWorkbenchWindow activeWorkbenchWindow = workbench.getActiveWorkbenchWindow();
	        IWorkbenchPage activePage = activeWorkbenchWindow.getActivePage();
	        IViewPart findView = activePage.findView("org.eclipse.ui.console.ConsoleView");
	        if (findView!=null)
	        	activePage.setPartState(activePage.getReference(findView) , IWorkbenchPage.STATE_RESTORED);
	        else 
				try {
					activePage.showView("org.eclipse.ui.console.ConsoleView");
				} catch (PartInitException e) {
					e.printStackTrace();
				}
		disableUI();
	}

	/**
	 * Disabling the parent also makes its other children unusable, not only this panel's own
	 * widgets. A disposed panel or a missing parent is skipped.
	 */
	protected void disableUI() {
		if (isDisposed()||getParent() == null)
			return;
		getParent().setEnabled(false);
	}

	/**
	 * Runs for every finished event on the shared monitor. Events whose burner is not this panel's
	 * burner produce no dialog here.
	 */
	@Override
	public void finished(FastbootEvent event) {
		// Placed before the burner check, so the parent is re-enabled even when the event belongs
		// to another panel's burner.
		enableUI();
		if (event.getBurner() != getBurner())
			return;

		if (!isAlertWhenDone())
			return;
		String message = null;
		EventType type = event.getType();
		if(type == null)
			return;
		// A user cancel always shows an information dialog, falling back to a fixed text when the
		// event has no message. It returns before the success and error handling below.
		if (event.isUserCanceled()) {
			message = event.getMessage();
			if (message == null)
				message = "User Cancelled!";
			IDEHelper.preOpenDialog();
			MessageDialog.openInformation(getShell(),
					Messages.FASTBOOT_MessageDialog_Title, message);
			return;
		}else{
			message = getMessageForAllEvent(event, message, type);
		}

		if (message != null) {
			IDEHelper.preOpenDialog();
			final String tipsMessage = message;
			/* 升级成功时，显示INFO */
			if (event.isSuccess()) {
				// Both dialogs are queued with asyncExec on the default display, so they open on
				// the UI thread after this listener returns, whichever thread sent the event.
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						MessageDialog.openInformation(getShell(),
								Messages.FASTBOOT_MessageDialog_Title,
								tipsMessage);
					}
				});
			}
			/* 升级失败显示ERROR */
			else {
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						MessageDialog.openError(getShell(),
								Messages.FASTBOOT_MessageDialog_Title,
								tipsMessage);
					}
				});
			}
		}
	}

	/**
	 * Event types other than the five listed return the message unchanged. finished() passes null,
	 * so they produce no dialog.
	 */
	private String getMessageForAllEvent(FastbootEvent event, String message,
			EventType type) {
		if (type == EventType.BURN) {
			message = getMessaageForBurn(event);
		} else if (type == EventType.ERASE) {
			message = getMessageForErase(event);
		} else if (type == EventType.UPLOAD) {
			message = getMessageForUpload(event);
		} else if (type == EventType.CREATE_IMAGE) {
			message = getMessageForCreateImage(event);
		} else if (type == EventType.CREATE_USB_PACKAGE) {
			message=getMessageForCreateUSB(event);
		}
		return message;
	}

	
	/**
	 * A success always uses the fixed success text. A failure keeps the event's own message and
	 * falls back to the fixed failure text only when that message is null.
	 */
	private String getMessageForCreateUSB(FastbootEvent event) {
		String message = event.getMessage();
		if (event.isSuccess()) {
			message=Messages.BurnComposite_Create_Usb_Package_Success;
		}else if (message==null) {
			message=Messages.BurnComposite_Create_Usb_Package_Failed;
		}
		return message;
	}

	/**
	 * Unlike the other builders there is no failure fallback. A failed event with a null message
	 * yields null, and no dialog is shown.
	 */
	private String getMessageForCreateImage(FastbootEvent event) {
		String message = event.getMessage();
		if (event.isSuccess()) {
			message = Messages.BurnComposite_Create_Image_Success;
		}
		return message;
	}

	private String getMessageForUpload(FastbootEvent event) {
		String  message= event.getMessage();
		if (event.isSuccess()) {
			message = Messages.BurnComposite_Upload_Message_Success;
		} else if (message == null) {
			message = Messages.BurnComposite_Upload_Message_Failed;
		}
		return message;
	}

	/**
	 * 获取擦除分区操作的信息
	 * @param event
	 * @return
	 */
	private String getMessageForErase(FastbootEvent event) {
		String message = event.getMessage();
		if (event.isSuccess()) {
			message = Messages.BurnComposite_Erase_Message_Success;
		} else if (message == null) {
			message = Messages.BurnComposite_Erase_Message_Failed;
		}
		return message;
	}

	/**
	 * 获取烧录分区操作的信息
	 * @param event
	 * @return
	 */
	private String getMessaageForBurn(FastbootEvent event) {
		// The burn time is appended only for PartitionBurner or EmmcBurner and only when it is
		// non-empty. For example, a time of "12s" gives the success-and-time text followed by
		// "12s.".
		String message = event.getMessage();
		if (event.isSuccess()) {
			String totalBurnTime = event.getTotalBurnTime();
			boolean isPartition = event.getBurner() instanceof PartitionBurner
					|| event.getBurner() instanceof EmmcBurner;
			if (isPartition) {
				if (totalBurnTime != null
						&& !totalBurnTime.equalsIgnoreCase("")
						) {
					message = Messages.BurnComposite_Burn_Message_Success_And_Time
							+ totalBurnTime + ".";
				} else {
					message = Messages.BurnComposite_Burn_Message_Success;
				}
			} else {
				message = Messages.BurnComposite_Burn_Message_Success;
			}
		} else if (message == null) {
			message = Messages.BurnComposite_Burn_Message_Failed;
		}
		return message;
	}

	/**
	 * Counterpart of disableUI, and skipped under the same conditions.
	 */
	protected void enableUI() {
		if (isDisposed()||getParent() == null)
			return;
		getParent().setEnabled(true);
	}

	@Override
	public void hightLight(List<PartitionItem> parts) {
	}
	
	@Override
	public IUIAdapter getUIAdapter() {
		return adapter;
	}
	
	/**
	 * Also sets the adapter on the burner's context, so the panel and the burner context hold the
	 * same adapter. The burner must therefore be non-null here.
	 */
	@Override
	public void setUIAdapter(IUIAdapter adapter) {
		this.adapter = adapter;
		burner.getBurnContext().setUIAdapter(adapter);
	}
}
