/*
 * Builds the burn tool's main view: host settings (serial port, server IP), board network settings
 * (IP, mask, gateway, MAC), a group of transfer-way radio buttons, an optional JTAG frequency
 * combo, and one tab per burner of the selected device. State is shared through static fields: the
 * BurnContext, the current chip name and type, and the JTAG rate combo. These are read by the
 * static chip predicates and by other classes. init registers with the device manager and calls
 * deviceChanged, which stores the context. createPartControl then builds widgets from that
 * context. On later device changes, the radio buttons are added or disposed according to what the
 * device supports. Selection listeners write the chosen TransferWay into the context, and
 * refreshTransferConfig and refreshBoardConfigEnable then recompute which widgets stay enabled.
 */
package com.selnelor.fastboot.views;

import com.selnelor.fastboot.Activator;
import com.selnelor.fastboot.Messages;
import com.selnelor.fastboot.commands.I2cCommand;
import com.selnelor.fastboot.consoles.FastbootConsoleFactory;
import com.selnelor.fastboot.jna.LibJTAGByJNA;
import com.selnelor.fastboot.jna.LibJTAGByJNA.EJtagChipType;
import com.selnelor.fastboot.model.BoardConfig;
import com.selnelor.fastboot.model.BurnContext;
import com.selnelor.fastboot.model.LocalConfig;
import com.selnelor.fastboot.model.PCNetworkInfo;
import com.selnelor.fastboot.model.PartitionItem;
import com.selnelor.fastboot.model.PlatformType;
import com.selnelor.fastboot.model.ProductLine;
import com.selnelor.fastboot.model.ToolType;
import com.selnelor.fastboot.model.TransferWay;
import com.selnelor.fastboot.model.define.IBurner;
import com.selnelor.fastboot.model.define.IChecker;
import com.selnelor.fastboot.model.define.ICheckerBoard;
import com.selnelor.fastboot.model.define.IFastbootProgressMonitor;
import com.selnelor.fastboot.model.devices.IAddressBurner;
import com.selnelor.fastboot.model.devices.IBootBurner;
import com.selnelor.fastboot.model.devices.IBurnerContext;
import com.selnelor.fastboot.model.devices.IDeviceListener;
import com.selnelor.fastboot.model.devices.IDeviceSetting;
import com.selnelor.fastboot.model.devices.IMergeBurner;
import com.selnelor.fastboot.model.devices.ISaveable;
import com.selnelor.fastboot.model.devices.ITab;
import com.selnelor.fastboot.model.devices.IUIAdapter;
import com.selnelor.fastboot.model.devices.IUIAdapterable;
import com.selnelor.fastboot.model.devices.burners.BadCheckBurner;
import com.selnelor.fastboot.model.devices.burners.BoardCheckBurner;
import com.selnelor.fastboot.model.devices.unknown.UnknownDevice;
import com.selnelor.fastboot.model.event.FastbootEvent;
import com.selnelor.fastboot.perspectives.FastbootPerspective;
import com.selnelor.fastboot.preferences.FastbootPreferences;
import com.selnelor.fastboot.preferences.JTAGPreferencePage;
import com.selnelor.fastboot.serial.workers.CallLibJTAGWorker;
import com.selnelor.fastboot.serial.workers.CallLibUSBWorker;
import com.selnelor.fastboot.ui.BurnComposite;
import com.selnelor.fastboot.ui.IpAddressEditor;
import com.selnelor.fastboot.ui.MacAddressEditor;
import com.selnelor.fastboot.ui.UIAdapter;
import com.selnelor.fastboot.ui.burners.AddressComposite;
import com.selnelor.fastboot.ui.burners.PartitionComposite;
import com.selnelor.fastboot.ui.dialog.ConfigDialog;
import com.selnelor.fastboot.utilitily.HiToolUtils;
import com.selnelor.fastboot.utilitily.IPUtils;
import com.obvelin.selnelor.platform.api.IDeviceChangedListener;
import com.obvelin.selnelor.platform.api.IDeviceManager;
import com.obvelin.selnelor.platform.api.chips.Chip;
import com.obvelin.selnelor.platform.api.chips.Tool;
import com.obvelin.selnelor.platform.api.statistics.HiToolStatistics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveListener4;
import org.eclipse.ui.ISaveablePart2;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.events.IExpansionListener;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.part.ViewPart;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import com.selnelor.fastboot.utilitily.SerialHelper;
import org.obvelin.preferences.HiBurnState;
import org.obvelin.tftp.hitool.TFTPService;

/**
 * Acts as a workbench view, a save participant, a device listener, a perspective listener, and an
 * expansion and resize listener, so a single instance reacts to workbench, device-manager and
 * layout events.
 */
public class FastbootView extends ViewPart implements ISaveablePart2, IDeviceListener, IDeviceChangedListener, IPerspectiveListener4,IExpansionListener,
		ControlListener {
	/**
	 * The view ID is the fully qualified class name, so it must match the ID under which the view
	 * is registered with the workbench.
	 */
	public static final String ID = FastbootView.class.getName();
	private static final int BUTTON_WIDTH = 70;
	private static final int LABEL_WIDTH_LOCAL_GROUP = 70;
	private static final int SERIAL_WIDTH = 115;
	private static final int SERIAL_WIDTH_LINUX = 130;
	/**
	 * Titles and values are paired by index: title i is shown in the combo and value i is stored
	 * as the frequency. For example, index 2 shows "6M" and stores 6000. Each title array and its
	 * value array must stay the same length.
	 */
	private static final String[] HISTBUSB2JTAG_VERA_TITLE_ITEMS = {"15M", "10M", "6M", "4M", "2M", "1M" };
	private static final int[] HISTBUSB2JTAG_VERA_VALUE_ITEMS = { 15000, 10000, 6000, 4000, 2000,1000};
	/**
	 * A shorter rate list, used when the small-board preference matches and for one chip family;
	 * here index 0 is "6M" and maps to 6000.
	 */
	private static final String[] HISTBUSB2JTAG_VERB_TITLE_ITEMS = {"6M", "4M", "2M", "1M"};
	private static final int[] HISTBUSB2JTAG_VERB_VALUE_ITEMS = { 6000, 4000, 2000,1000};
	/**
	 * The shortest list, chosen only when isHi3716MV420_CA_N_Series is true; index 0 maps "4M" to
	 * 4000.
	 */
	private static final String[] HISTBUSB2JTAG_Hi3716MV420_CA_N_TITLE_ITEMS = { "4M", "2M", "1M" };
	private static final int[] HISTBUSB2JTAG_Hi3716MV420_CA_N_VALUE_ITEMS = { 4000, 2000, 1000 };

	/**
	 * Name of the chip last applied. deviceChanged(Chip) and perspectiveActivated compare against
	 * it to skip reloading the same chip.
	 */
	private static String currentChip;
	/**
	 * Filled from the device's "TYPE" query in deviceChanged(String), so it lags until a device
	 * has gone through that path.
	 */
	private static String currentChipType;
	/**
	 * This class only stores and returns these two flags through the static accessors; none of its
	 * own methods change them.
	 */
	private static boolean isFastbootStart;
	private static boolean isStartNetwork;
	
    public static void setCurrentChip(String currentChip) {
		FastbootView.currentChip = currentChip;
	}

	public static void setCurrentChipType(String currentChipType){
		FastbootView.currentChipType = currentChipType;
	}
	public static String getCurrentChipType() {
		return currentChipType;
	}

	public static String getCurrentChip() {
		return currentChip;
	}

	public static boolean isFastbootStart() {
		return isFastbootStart;
	}

	public static boolean isStartNetwork() {
		return isStartNetwork;
	}

	public static void setStartNetwork(boolean isStartNetwork) {
		FastbootView.isStartNetwork = isStartNetwork;
	}

	public static void setFastbootStart(boolean isFastbootStart) {
		FastbootView.isFastbootStart = isFastbootStart;
	}
	/**
	 * Passed to every tab control that implements IUIAdapterable, so burn tabs can lock and unlock
	 * this view's controls. Each method checks for disposal first, because a tab may call it after
	 * the view has been torn down.
	 */
	private final IUIAdapter enableAdapter = new UIAdapter() {
		@Override
		public void disableReloadButton() {
			if(reloadButton.isDisposed()){
				return;
			}
			reloadButton.setEnabled(false);
		}

		@Override
		public void enableReloadButton() {
			if(reloadButton.isDisposed()){
				return;
			}
			reloadButton.setEnabled(true);
		}

		@Override
		public void disableServerIPSelection() {
			if(serverIpCombo.isDisposed()){
				return;
			}
			serverIpCombo.setEnabled(false);
		}

		@Override
		public void enableServerIPSelection() {
			if(serverIpCombo.isDisposed()){
				return;
			}
			serverIpCombo.setEnabled(true);
		}

		// Despite its name, this disables every transfer-way radio button as well as the serial
		// combo and the JTAG rate combo. setEnable skips buttons that were never created for this
		// device.
		@Override
		public void disableSerialSelection() {
			setEnable(netWay, false);
			setEnable(netWayNonNude, false);
			setEnable(serialWay, false);
			setEnable(usb2ethWay, false);
			setEnable(uart2Compress, false);
			setEnable(usb2I2c, false);
			setEnable(serialPortCombo, false);
			setEnable(i2cBootrom, false);
			setEnable(usbBootrom, false);
			setEnable(usbNonNude, false);
			setEnable(btnJtagAndNet, false);
			setEnable(usb2EtherNet, false);
			setEnable(btnJtagAndSerial, false);
			setEnable(btnJtag, false);
			setEnable(btnJtagRate, false);
		}

		// Only re-enables the serial port combo. The radio buttons come back through
		// enableBoradChange, which recomputes them from the current burner.
		@Override
		public void enableSerialSelection() {
			// Reads the live transfer way, so a tab must call this after the way has been stored
			// in the context.
			TransferWay transferWay = getBurnContext().getTransferWay();
			// 3231 SERIAL port Disabled
			if (isHi3231V530Series() || transferWay == TransferWay.JTAG || transferWay == TransferWay.JTAGAndNet) {
				return;
			}
			
			setEnable(serialPortCombo, true);
		}
		
		// Null-tolerant helper: a control that is absent or already disposed for the current
		// device is silently skipped.
		private void setEnable(Control control,boolean enbled){
			if(control == null || control.isDisposed()){
				return;
			}
			control.setEnabled(enbled);
		}

		@Override
		public void disableLocalChange() {
			disableSerialSelection();
			disableServerIPSelection();
		}

		@Override
		public void enableLocalChange() {
			enableSerialSelection();
			enableServerIPSelection();
		}

		// Re-derives radio-button and board-field enablement from the selected burner and transfer
		// way, rather than blindly enabling everything.
		@Override
		public void enableBoradChange() {
			enableTransferWaySelection();
			refreshTransferConfig();
		}

		// Recomputes the radio buttons the same way as enableBoradChange, then forces the board
		// network fields off, whatever the transfer way is.
		@Override
		public void disableBoradChange() {
			enableTransferWaySelection();
			enableBoardConfig(false);
		}

		// Forwards the highlight to the selected tab's composite progress monitor. Nothing happens
		// when no tab is selected or the selected tab is not a PartitionComposite.
		@Override
		public void highLight(PartitionItem part) {
			TabItem[] selection = tabFolder.getSelection();
			if (selection.length > 0) {
				Control control = selection[0].getControl();
				if (control instanceof PartitionComposite) {
					PartitionComposite p = (PartitionComposite) control;
					p.getProgressMonitor(ToolType.Composite).highlight(part);
				}
			}
		}
	};

	private FormToolkit toolkit;
	/**
	 * Burner of the selected tab, set to the first burner when tabs are built and updated on each
	 * tab switch. isSerialSupportOnly decides its result from this value.
	 */
	private IBurner currentBurn;
	private MacAddressEditor macAddressEditor;
	private IpAddressEditor ipAddressEditor;
	private Combo serialPortCombo;
	private Combo serverIpCombo;
	private Button usb2EtherNet;

	private IpAddressEditor subnetMaskEditor;
	private IpAddressEditor gatewayEditor;
	/**
	 * Last device applied. deviceChanged(IDeviceSetting) returns at once when handed the same
	 * instance, so repeated notifications do not rebuild the tabs.
	 */
	private IDeviceSetting deviceSetting = null;

	/**
	 * Static so the static helpers (setJtagRate, isSupportUfsSeries, getBurnContext) and other
	 * classes share the context of the device currently loaded.
	 */
	private static BurnContext burnContext;
	private TabFolder tabFolder;
	private Composite control;
	private Button reloadButton;
	private Combo devices;
	private IDeviceManager deviceManager;
	private Button netWay;
	private Button netWayNonNude;
	private Button serialWay;
	private Button usb2ethWay;
	private Button uart2Compress;
	private Button usb2I2c;
	private Button i2cBootrom;
	private Button usbBootrom;
	private Button usbNonNude;
	private Button btnJtagAndNet;
	private Button btnJtagAndSerial;
	/**
	 * Static because the static setJtagRate refills it; it lives inside JtagRateGroup when that
	 * group exists.
	 */
	private static Combo btnJtagRate;
	private Button btnJtag;
	private ScrolledComposite scrolledComposite;
	private Group boardGroup;
	private Group localGroup;
	private Group transferWayGroup;
	/**
	 * Stays null for chips where isSupportJTag is false. refreshScollBar and
	 * updateUIJtagDeviceChanged check it before use.
	 */
	private Group JtagRateGroup;
	private Section section;
	private Composite client;
 
	@Override
	public void createPartControl(Composite parent) {
		// Statistics tool start 
		HiToolStatistics.INSTANCE.logToolStart("HiBurn");
		// Resizes of both the shell and the parent land in controlResized, which schedules a
		// scroll-bar refresh.
		parent.getShell().addControlListener(this);
		toolkit = new FormToolkit(parent.getDisplay());
		scrolledComposite = new ScrolledComposite(parent, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		GridData scrollableLayoutData = new GridData(GridData.FILL_BOTH);
		scrolledComposite.setLayoutData(scrollableLayoutData);
		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.setExpandVertical(true);
		scrolledComposite.setMinHeight(50);
		scrolledComposite.setAlwaysShowScrollBars(true);
		ScrollBar verticalBar = scrolledComposite.getVerticalBar();
		verticalBar.setIncrement(10);
		// All sections and the tab folder are placed in this composite; the scrolled composite
		// scrolls it once its minimum size exceeds the visible area.
		control = new Composite(scrolledComposite , SWT.NONE);
		parent.addControlListener(this);
		scrolledComposite.setContent(control);
		
		control.setLayoutData(new GridData(GridData.FILL_BOTH));
		GridLayout layout = new GridLayout();
		control.setLayout(layout);
		layout.marginWidth = 5;
		layout.marginHeight = 5;
		// Four columns, so the tab folder, created later with horizontalSpan 4, occupies a full
		// row below the configuration section.
		layout.numColumns = 4;
		layout.makeColumnsEqualWidth = false;
		control.setLayout(layout);
		GridData layoutData = null;
		// pc or board config section.
		section = toolkit.createSection(control, Section.TITLE_BAR | Section.TWISTIE
				| Section.EXPANDED);

		section.setText(Messages.FastbootView_PcAndBoradConfig);
		// The client grid also has four columns, so the local, board, transfer-way and optional
		// JTAG groups sit side by side in one row.
		client = toolkit.createComposite(section, SWT.NONE);
		layout = new GridLayout(4,false);
		layout.marginLeft = 0;
		layout.marginRight = 0;
		layout.marginWidth = 0;
		client.setLayout(layout);
		section.setClient(client);
		layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		section.setLayoutData(layoutData);
		// Expanding or collapsing the section calls expansionStateChanged, which recomputes the
		// scrollable minimum size.
		section.addExpansionListener(this);
		localGroup = createLocalGroup(client);
		createBoardGroup(client);

		transferWayGroup = createTransferWayGroup(client);
		// The JTAG group is built only for chips that isSupportJTag accepts. After a device
		// change, updateUIJtagDeviceChanged creates, recreates or disposes it.
		if(isSupportJTag()){
		JtagRateGroup = createJtagRateGroup(client);
		}
		// burn config
		tabFolder = createBurnTab(control);
		// Runs only after every group exists, because it writes the context's values into the
		// serial, server-IP and board editor widgets.
		refreshAll();
		// refresh scollbar
		refreshScollBar();
		// Applied last, so the toolkit's look also reaches widgets created directly with SWT
		// constructors rather than through the toolkit.
		adapt(toolkit, control);
		
	}
	/**
	 * Sets the scrolled composite's minimum size. Width is the sum of the preferred widths of the
	 * three groups plus 120 (plus the JTAG group if present), capped at the content's preferred
	 * width. For example, groups of 400, 250 and 150 give 920; with a preferred width of 1000, the
	 * minimum width becomes 920.
	 */
	public void refreshScollBar(boolean expansionStateChanged, boolean expanded) {
		if (control == null || control.isDisposed()) {
			return;
		}
		// The preferred size of the content is the starting point; both axes are then capped
		// below.
		Point computeSize = control.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		int width = boardGroup.computeSize(SWT.DEFAULT, SWT.DEFAULT).x + localGroup.computeSize(SWT.DEFAULT, SWT.DEFAULT).x
				+ transferWayGroup.computeSize(SWT.DEFAULT, SWT.DEFAULT).x + 120;
		if(JtagRateGroup != null && !JtagRateGroup.isDisposed()){
			width += JtagRateGroup.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
		}
		
		Point size = scrolledComposite.getSize();
		// On an expansion event, an expanded section caps the height at the content's current
		// height minus 20. A collapsed one caps it at the visible scroll area minus 22, so the
		// scrollbar shrinks with the section.
		if (expansionStateChanged) {
			computeSize.x = Math.min(width, computeSize.x);
			if (expanded) {
				computeSize.y = Math.min(computeSize.y, control.getBounds().height) - 20;
			} else {
				computeSize.y = Math.min(computeSize.y, size.y) - 22;
			}
		} else {
			// Ordinary resize path: no offset, the height is capped at the content's current
			// bounds.
			computeSize.x = Math.min(width, computeSize.x);
			computeSize.y = Math.min(computeSize.y, control.getBounds().height);
		}
		scrolledComposite.setMinSize(computeSize);
		control.redraw();
	}
	/**
	 * Convenience overload for resize and creation paths, where no expansion state is involved.
	 */
	public void refreshScollBar() {
		refreshScollBar(false, false);
	}
	/**
	 * Creates the radio buttons only when a context exists; Serial always comes first. The order
	 * of the update calls matters. Later methods (USB bootrom, JTAG, JTAG-and-net) force their own
	 * selection and rewrite the transfer way, so the last applicable one usually decides the
	 * initial selection. Programmatic setSelection does not clear sibling radios, which is why
	 * those methods clear the others explicitly.
	 */
	private Group createTransferWayGroup(Composite client) {
		Group transferWayGroup = new Group(client, SWT.NONE);
		transferWayGroup.setText(Messages.FastbootView_TransferWay);
		GridLayout localLayout = new GridLayout(1, false);
		transferWayGroup.setLayout(localLayout);

		transferWayGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// This GridData is used only by the Serial button; every other button gets its own
		// instance.
		GridData layoutData = new GridData(SWT.BEGINNING);
		layoutData.minimumWidth = 55;
		if (burnContext != null) {
			serialWay = new Button(transferWayGroup, SWT.RADIO);
			serialWay.setText(Messages.FastbootView_TransferWay_Serial);
			serialWay.addListener(SWT.Selection, new Listener() {

				@Override
				public void handleEvent(Event event) {
					if (((Button) event.widget).getSelection()) {
						if (burnContext != null) {
							burnContext.setTransferWay(TransferWay.Serial);
						}
					}
					refreshTransferConfig();
				}
			});
			serialWay.setLayoutData(layoutData);

			updateNetBtn(transferWayGroup);

			updateNetWayNonNude(transferWayGroup);
			updateUsb2ethBtn(transferWayGroup);

			updateUart2Compress(transferWayGroup);
			updateUsb2I2c(transferWayGroup);
			updateI2cBootrom(transferWayGroup);
			updateUsbBootrom(transferWayGroup);
			updateUsbNonNude(transferWayGroup);
			updateJTAG(transferWayGroup);
			updateJTAGAndSerial(transferWayGroup);
			updateJTAGAndNet(transferWayGroup);
			// Casts the device setting to UnknownDevice, as every update method does. For the one
			// chip name compared here, Serial is forced after all update methods have run,
			// overriding any selection they made.
			String chipName = ((UnknownDevice)burnContext.getDeviceSetting()).getName();
			if(null != chipName && chipName.equalsIgnoreCase("Hi3500C")){
				serialWay.setSelection(true);
                burnContext.setTransferWay(TransferWay.Serial);
				refreshTransferConfig();
			}
		}
		return transferWayGroup;
	}

	private Group createJtagRateGroup(Composite client) {
		Group jtagRateGroup = new Group(client, SWT.NONE);
		jtagRateGroup.setText(Messages.FastbootView_JTAGConfig);
		GridLayout localLayout = new GridLayout(2, true);
		jtagRateGroup.setLayout(localLayout);

		jtagRateGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridData layoutData = new GridData(SWT.BEGINNING);
		layoutData.minimumWidth = 85;
		if (burnContext != null) {
			updateJtagRateBtn(jtagRateGroup);
		}
		return jtagRateGroup;
	}

	/**
	 * The flag holds isNotSupportNet, so true means the Net button must go. An existing live
	 * button is reused instead of being recreated.
	 */
	private void updateNetBtn(final Group transferWayGroup) {
		boolean isSupportUsb2eth = ((UnknownDevice) burnContext.getDeviceSetting()).isNotSupportNet();

		if (!isSupportUsb2eth) {
			if (netWay == null || netWay.isDisposed()) {
				netWay = new Button(transferWayGroup, SWT.RADIO);
			}
			netWay.setText(Messages.FastbootView_TransferWay_Net);
			netWay.addListener(SWT.Selection, new Listener() {
				@Override
				public void handleEvent(Event event) {
					if (((Button) event.widget).getSelection()) {
						if (burnContext != null) {
							burnContext.setTransferWay(TransferWay.Net);
						}
					}
					refreshTransferConfig();
				}
			});
			netWay.setLayoutData(new GridData(SWT.BEGINNING));
		} else {
			if (netWay != null) {
				if (!netWay.isDisposed()) {
					netWay.dispose();
					transferWayGroup.layout();
				}
			}
			// When Net is unavailable, the context falls back to Serial, so it never keeps a Net
			// way whose button has been disposed.
			burnContext.setTransferWay(TransferWay.Serial);
		}
	}

	/**
	 * Adds or reuses the non-nude net button when the device reports support, otherwise disposes
	 * it. It does not select the button by default.
	 */
	private void updateNetWayNonNude(final Group transferWayGroup) {
		boolean isSupportNETNonNude =((UnknownDevice) burnContext.getDeviceSetting()).isSupportNETNonNude();
		if(isSupportNETNonNude){
			if(netWayNonNude == null || netWayNonNude.isDisposed()){
				netWayNonNude = new Button(transferWayGroup, SWT.RADIO);
			}
			netWayNonNude.setText(Messages.FastbootView_TransferWay_NetNonNude);
			netWayNonNude.addListener(SWT.Selection, new Listener() {
				@Override
				public void handleEvent(Event event) {
					if (((Button) event.widget).getSelection()) {
						burnContext.setTransferWay(TransferWay.NetNonNude);
					}
					refreshTransferConfig();
				}
			});
			netWayNonNude.setLayoutData(new GridData(SWT.BEGINNING));
			// Relayout is needed so a newly created button is placed within the group.
			refreshTransferConfig();
			transferWayGroup.layout();
		}else{
			if(netWayNonNude != null){
				if(!netWayNonNude.isDisposed()){
					netWayNonNude.dispose();
					transferWayGroup.layout();
				}
			}
		}
	}

	/**
	 * Adds the USB-to-net radio when supported and selects it by default, except for the chip
	 * names excluded below.
	 */
	private void updateUsb2ethBtn(final Group transferWayGroup) {
		boolean isSupportUsb2eth = ((UnknownDevice) burnContext.getDeviceSetting()).isSupportUsb2eth();
		if (isSupportUsb2eth) {
			if (usb2ethWay == null || usb2ethWay.isDisposed()) {
				usb2ethWay = new Button(transferWayGroup, SWT.RADIO);
			}
			usb2ethWay.setText(Messages.FastbootView_TransferWay_UsbTransNet);
			usb2ethWay.addListener(SWT.Selection, new Listener() {
				@Override
				public void handleEvent(Event event) {
					if (((Button) event.widget).getSelection()) {
						burnContext.setTransferWay(TransferWay.UsbTransNet);
					}
					refreshTransferConfig();
				}
			});
			usb2ethWay.setLayoutData(new GridData(SWT.BEGINNING));
			
			String chipName = ((UnknownDevice)burnContext.getDeviceSetting()).getName();
			// needSelete is false for a null name or for any of the six listed names; the current
			// way is then kept. Any other name selects UsbTransNet.
			boolean needSelete = null != chipName && !chipName.equalsIgnoreCase("Hi3716MV310") && !chipName.equalsIgnoreCase("Hi3716MV310-CA") && !chipName.equalsIgnoreCase("Hi3798MV200") && !chipName.equalsIgnoreCase("Hi3798MV200H") && !chipName.equalsIgnoreCase("Hi3798MV300") && !chipName.equalsIgnoreCase("Hi3716DV110");
			if(needSelete){
				usb2ethWay.setSelection(true);
                burnContext.setTransferWay(TransferWay.UsbTransNet);
			}

			refreshTransferConfig();
			transferWayGroup.layout();
		} else {
			if (usb2ethWay != null) {
				if (!usb2ethWay.isDisposed()) {
					usb2ethWay.dispose();
					transferWayGroup.layout();
				}
			}
		}
	}

	/**
	 * An existing button is deselected rather than recreated. Later, updateUIStateForDeviceChanged
	 * treats the mere presence of this button as a reason to force Serial.
	 */
	private void updateUart2Compress(final Group transferWayGroup) {
		boolean isSupportUart2Compress = ((UnknownDevice) burnContext.getDeviceSetting()).isSupportUart2Compress();
		if (isSupportUart2Compress) {
			if (uart2Compress != null && !uart2Compress.isDisposed()) {
				uart2Compress.setSelection(false);
			} else {
				uart2Compress = new Button(transferWayGroup, SWT.RADIO);
			}
			uart2Compress.setText(Messages.FastbootView_TransferWay_Uart2Compress);
			uart2Compress.addListener(SWT.Selection, new Listener() {
				@Override
				public void handleEvent(Event event) {
					if (((Button) event.widget).getSelection()) {
						burnContext.setTransferWay(TransferWay.Uart2Compress);
					}
					refreshTransferConfig();
				}
			});
			uart2Compress.setLayoutData(new GridData(SWT.BEGINNING));
			refreshTransferConfig();
			transferWayGroup.layout();
		} else {
			if (uart2Compress != null) {
				if (!uart2Compress.isDisposed()) {
					uart2Compress.dispose();
					transferWayGroup.layout();
				}
			}
		}
	}

	/**
	 * Same add/reuse/dispose pattern for the USB-to-I2C way; the button is deselected on reuse and
	 * is not auto-selected.
	 */
	private void updateUsb2I2c(final Group transferWayGroup) {
		boolean isSupportUsb2I2c = ((UnknownDevice) burnContext.getDeviceSetting()).isSupportUsb2I2c();
		if (isSupportUsb2I2c) {
			if (usb2I2c != null && !usb2I2c.isDisposed()) {
				usb2I2c.setSelection(false);
			} else {
				usb2I2c = new Button(transferWayGroup, SWT.RADIO);
			}
			usb2I2c.setText(Messages.FastbootView_TransferWay_Usb2I2c);
			usb2I2c.addListener(SWT.Selection, new Listener() {
				@Override
				public void handleEvent(Event event) {
					if (((Button) event.widget).getSelection()) {
						burnContext.setTransferWay(TransferWay.Usb2I2c);
					}
					refreshTransferConfig();
				}
			});
			usb2I2c.setLayoutData(new GridData(SWT.BEGINNING));
			refreshTransferConfig();
			transferWayGroup.layout();
		} else {
			if (usb2I2c != null) {
				if (!usb2I2c.isDisposed()) {
					usb2I2c.dispose();
					transferWayGroup.layout();
				}
			}
		}
	}

	/**
	 * Same pattern for the I2C bootrom way; not auto-selected.
	 */
	private void updateI2cBootrom(final Group transferWayGroup) {
		boolean isSupportI2cbootrom = ((UnknownDevice) burnContext.getDeviceSetting()).isSupportI2CBootrom();
		if (isSupportI2cbootrom) {
			if (i2cBootrom != null && !i2cBootrom.isDisposed()) {
				i2cBootrom.setSelection(false);
			} else {
				i2cBootrom = new Button(transferWayGroup, SWT.RADIO);
			}
			i2cBootrom.setText(Messages.FastbootView_TransferWay_I2cBootrom);
			i2cBootrom.addListener(SWT.Selection, new Listener() {
				@Override
				public void handleEvent(Event event) {
					if (((Button) event.widget).getSelection()) {
						burnContext.setTransferWay(TransferWay.I2CBootrom);
					}
					refreshTransferConfig();
				}
			});
			i2cBootrom.setLayoutData(new GridData(SWT.BEGINNING));
			refreshTransferConfig();
			transferWayGroup.layout();
		} else {
			if(i2cBootrom != null){
				if (!i2cBootrom.isDisposed()) {
					i2cBootrom.dispose();
					transferWayGroup.layout();
				}
			}
		}
	}

	/**
	 * Once shown, the USB bootrom radio is selected and the context is switched to USBBootrom.
	 * This overrides whatever the earlier update methods chose.
	 */
	private void updateUsbBootrom(final Group transferWayGroup) {
		boolean isSupportUsbBootrom = ((UnknownDevice) burnContext.getDeviceSetting()).isSupportUSBBootrom();
		if (isSupportUsbBootrom) {
			if (usbBootrom == null || usbBootrom.isDisposed()) {
				usbBootrom = new Button(transferWayGroup, SWT.RADIO);
			}
			usbBootrom.setText(Messages.FastbootView_TransferWay_UsbBootrom);
			usbBootrom.addListener(SWT.Selection, new Listener() {
				@Override
				public void handleEvent(Event event) {
					if (((Button) event.widget).getSelection()) {
						burnContext.setTransferWay(TransferWay.USBBootrom);
					}
					refreshTransferConfig();
				}
			});
			usbBootrom.setLayoutData(new GridData(SWT.BEGINNING));
			refreshTransferConfig();
			transferWayGroup.layout();
			usbBootrom.setSelection(true);
            burnContext.setTransferWay(TransferWay.USBBootrom);
		} else {
			if(usbBootrom != null){
				if (!usbBootrom.isDisposed()) {
					usbBootrom.dispose();
					transferWayGroup.layout();
				}
			}
		}
	}
	
	/**
	 * Same pattern for the USB non-nude way, not auto-selected. When the button is selected,
	 * refreshTransferConfig disables the serial combo.
	 */
	private void updateUsbNonNude(final Group transferWayGroup){
		boolean isSupportUsbNonNude = ((UnknownDevice) burnContext.getDeviceSetting()).isSupportUSBNonNude();
		if (isSupportUsbNonNude) {
			if (usbNonNude == null || usbNonNude.isDisposed()) {
				usbNonNude = new Button(transferWayGroup, SWT.RADIO);
			}
			usbNonNude.setText(Messages.FastbootView_TransferWay_UsbNonNude);
			usbNonNude.addListener(SWT.Selection, new Listener() {
				@Override
				public void handleEvent(Event event) {
					if (((Button) event.widget).getSelection()) {
						burnContext.setTransferWay(TransferWay.USBNonNude);
					}
					refreshTransferConfig();
				}
			});
			usbNonNude.setLayoutData(new GridData(SWT.BEGINNING));
			refreshTransferConfig();
			transferWayGroup.layout();
		} else {
			if(checkControlVaild(usbNonNude)){
				usbNonNude.dispose();
				transferWayGroup.layout();
			}
		}
	}
	
	/**
	 * Static so it can refill the shared combo from anywhere. The default list is the first one.
	 * The second list is used when the small-board preference equals the first entry of the JTAG
	 * model list and the product line is STB. Chip-specific checks then override both choices.
	 * Index 0 is selected and its value stored, so the context always holds a frequency matching
	 * the displayed item.
	 */
	public static void setJtagRate() {
		if (btnJtagRate == null || btnJtagRate.isDisposed()) {
			return;
		}
		ProductLine.PRODUCTLINE productLine = HiToolUtils.getProductLine();
		String jtagSmallBoradModel = FastbootPreferences.getJtagSmallBoradModel();
		String[] jtagRateItems = HISTBUSB2JTAG_VERA_TITLE_ITEMS;
		// Preference-based choice; the chip checks below take priority over it.
		if (jtagSmallBoradModel.equals(JTAGPreferencePage.getJTAGSMALLMODELTYPELIST()[0][0])
				&& productLine == ProductLine.PRODUCTLINE.STB) {
			jtagRateItems = HISTBUSB2JTAG_VERB_TITLE_ITEMS;
		}

		if (isHi3716MV420_CA_N_Series()) {
			jtagRateItems = HISTBUSB2JTAG_Hi3716MV420_CA_N_TITLE_ITEMS;
		} else if (isHi3796CV300_CA_N_Series()) {
			jtagRateItems = HISTBUSB2JTAG_VERB_TITLE_ITEMS;
		}

		btnJtagRate.setItems(jtagRateItems);
		// Set the default selection of jtag rate.
		btnJtagRate.select(0);
		// Requires a non-null burnContext; getJtagFrequencyValueByIndex repeats the same list
		// choice, so index 0 resolves to the first value of the matching array.
		burnContext.setJtagFrequency(getJtagFrequencyValueByIndex(0));
		btnJtagRate.layout();
	}

	/**
	 * The label and combo are created only once. On later calls the existing combo is reused and
	 * refilled by setJtagRate.
	 */
	private void updateJtagRateBtn(final Group jtagRateGroup) {

		if (isSupportJTag()) {

			if (btnJtagRate == null || btnJtagRate.isDisposed()) {
				Label btnJtagRateLabel = new Label(jtagRateGroup, SWT.NONE);
				btnJtagRateLabel.setText(Messages.FastbootView_Frequency);
				btnJtagRate = new Combo(jtagRateGroup, SWT.BORDER | SWT.READ_ONLY);
			}
			setJtagRate();
			btnJtagRate.addListener(SWT.Selection, new Listener() {
				@Override
				public void handleEvent(Event event) {
					// Stores the value paired with the chosen title, for example the third item of
					// the default list yields 6000.
					burnContext.setJtagFrequency(getJtagFrequencyValueByIndex(btnJtagRate.getSelectionIndex()));
				}
			});
			btnJtagRate.setLayoutData(new GridData(SWT.BEGINNING));
			jtagRateGroup.layout();
		} else {
			if (checkControlVaild(btnJtagRate)) {
				btnJtagRate.dispose();
				jtagRateGroup.layout();
			}
		}
	}

	/**
	 * Must apply exactly the same selection rules as setJtagRate, or an index would map to a value
	 * from a different list. selectRate must be a valid index into the chosen array.
	 */
	private static int getJtagFrequencyValueByIndex(int selectRate) {
		ProductLine.PRODUCTLINE productLine = HiToolUtils.getProductLine();
		String jtagSmallBoradModel = FastbootPreferences.getJtagSmallBoradModel();
		int[] jtagRateItemsValue = HISTBUSB2JTAG_VERA_VALUE_ITEMS;
		if (jtagSmallBoradModel.equals(JTAGPreferencePage.getJTAGSMALLMODELTYPELIST()[0][0])
				&& productLine == ProductLine.PRODUCTLINE.STB) {
			jtagRateItemsValue = HISTBUSB2JTAG_VERB_VALUE_ITEMS;
		}

		if (isHi3716MV420_CA_N_Series()) {
			jtagRateItemsValue = HISTBUSB2JTAG_Hi3716MV420_CA_N_VALUE_ITEMS;
		} else if (isHi3796CV300_CA_N_Series()) {
			jtagRateItemsValue = HISTBUSB2JTAG_VERB_VALUE_ITEMS;
		}

		return jtagRateItemsValue[selectRate];
	}

	/**
	 * Adds the JTAG-and-serial radio without selecting it and keeps the Serial button visible. For
	 * the four listed JTAG chip types it is explicitly deselected when a net button exists, so a
	 * net way can stay selected.
	 */
	private void updateJTAGAndSerial(final Group transferWayGroup) {
		boolean isSupportJTAGAndSerial = ((UnknownDevice) burnContext.getDeviceSetting()).isSupportJTAGAndSerial();
		if (isSupportJTAGAndSerial) {
			if (btnJtagAndSerial == null || btnJtagAndSerial.isDisposed()) {
				btnJtagAndSerial = new Button(transferWayGroup, SWT.RADIO);
			}
			btnJtagAndSerial.setText(Messages.FastbootView_TransferWay_JTAGANDSerial);
			btnJtagAndSerial.setToolTipText(Messages.FastbootView_TransferWay_JTAGKEEPTHEPOWERON);
			btnJtagAndSerial.addListener(SWT.Selection, new Listener() {
				@Override
				public void handleEvent(Event event) {
					if (((Button) event.widget).getSelection()) {
						burnContext.setTransferWay(TransferWay.JTAGAndSerial);
					}
					refreshTransferConfig();
				}
			});
			btnJtagAndSerial.setLayoutData(new GridData(SWT.BEGINNING));
			transferWayGroup.layout();
			if (checkControlVaild(serialWay)) {
				serialWay.setVisible(true);
			}
			if (checkControlVaild(netWay) || checkControlVaild(netWayNonNude)) {
				if ((LibJTAGByJNA.EJtagChipType.hi3796mv200 == getJtagChipTypeByChipName()
						|| LibJTAGByJNA.EJtagChipType.hi3716mv430 == getJtagChipTypeByChipName()
						|| LibJTAGByJNA.EJtagChipType.hi3796cv300 == getJtagChipTypeByChipName()
						|| LibJTAGByJNA.EJtagChipType.hi3716mv440 == getJtagChipTypeByChipName())) {
					btnJtagAndSerial.setSelection(false);
				}
			}
		} else {
			if (checkControlVaild(btnJtagAndSerial)) {
				btnJtagAndSerial.dispose();
				transferWayGroup.layout();
			}
		}

	}

	/**
	 * Selected by default: it clears JTAG-and-serial and Serial, and sets the way to JTAGAndNet.
	 * Its label changes for one chip type. For certain chip types a net button then takes over.
	 * The NetNonNude check runs last, so when both net buttons exist and the type matches both
	 * lists, NetNonNude wins.
	 */
	private void updateJTAGAndNet(final Group transferWayGroup) {
		boolean isSupportJTAGAndNet = ((UnknownDevice) burnContext.getDeviceSetting()).isSupportJTAGAndNet();
		if (isSupportJTAGAndNet) {
			if (btnJtagAndNet == null || btnJtagAndNet.isDisposed()) {
				btnJtagAndNet = new Button(transferWayGroup, SWT.RADIO);
			}
			if (getJtagChipTypeByChipName() == LibJTAGByJNA.EJtagChipType.hi3716mv420b03) {
				btnJtagAndNet.setText(Messages.FastbootView_TransferWay_JTAGMV420B03);
			} else {
				btnJtagAndNet.setText(Messages.FastbootView_TransferWay_JTAGANDNET);
			}
			btnJtagAndNet.setToolTipText(Messages.FastbootView_TransferWay_JTAGKEEPTHEPOWERON);
			btnJtagAndNet.addListener(SWT.Selection, new Listener() {
				@Override
				public void handleEvent(Event event) {
					if (((Button) event.widget).getSelection()) {
						burnContext.setTransferWay(TransferWay.JTAGAndNet);
					}
					refreshTransferConfig();
				}
			});
			btnJtagAndNet.setLayoutData(new GridData(SWT.BEGINNING));
			refreshTransferConfig();
			transferWayGroup.layout();

			if (btnJtagAndSerial != null && !btnJtagAndSerial.isDisposed()) {
				boolean selection = btnJtagAndSerial.getSelection();
				if (selection) {
					btnJtagAndSerial.setSelection(false);
				}
			}
			btnJtagAndNet.setSelection(true);
			burnContext.setTransferWay(TransferWay.JTAGAndNet);

			if (checkControlVaild(serialWay)) {
				serialWay.setSelection(false);
				// The Serial radio is hidden for the one JTAG type and for the chip matched by
				// isHi3231V530Series; otherwise it stays visible.
				if (LibJTAGByJNA.EJtagChipType.hi3716mv420b03 == getJtagChipTypeByChipName() || isHi3231V530Series()) {
					serialWay.setVisible(false);
				} else {
					serialWay.setVisible(true);
				}
			}
			if (checkControlVaild(netWay)) {
				if ((LibJTAGByJNA.EJtagChipType.hi3796mv200 == getJtagChipTypeByChipName()
						|| LibJTAGByJNA.EJtagChipType.hi3716mv430 == getJtagChipTypeByChipName()
						|| LibJTAGByJNA.EJtagChipType.hi3796cv300 == getJtagChipTypeByChipName()
						|| LibJTAGByJNA.EJtagChipType.hi3716mv440 == getJtagChipTypeByChipName())) {
					btnJtagAndNet.setSelection(false);
					netWay.setSelection(true);
					burnContext.setTransferWay(TransferWay.Net);
				}
			}
			if (checkControlVaild(netWayNonNude)) {
				if ((LibJTAGByJNA.EJtagChipType.hi3796mv200 == getJtagChipTypeByChipName()
						|| LibJTAGByJNA.EJtagChipType.hi3716mv430 == getJtagChipTypeByChipName())) {
					btnJtagAndNet.setSelection(false);
					netWayNonNude.setSelection(true);
					burnContext.setTransferWay(TransferWay.NetNonNude);
				}
			}
		} else {
			if (checkControlVaild(btnJtagAndNet)) {
				btnJtagAndNet.dispose();
				transferWayGroup.layout();
			}
		}

	}

	/**
	 * Selects JTAG by default. If a Net button exists, Net takes over; if a NetNonNude button
	 * exists, NetNonNude takes over in turn, except for one chip type, where the branch leaves the
	 * current selection unchanged. The chip matched by isHi3231V530Series disables the serial
	 * combo and hides the Serial radio, so both must already exist.
	 */
	private void updateJTAG(final Group transferWayGroup) {
		boolean isSupportJTAG = ((UnknownDevice) burnContext.getDeviceSetting()).isSupportJTAG();
		if (isSupportJTAG) {
			if (btnJtag == null || btnJtag.isDisposed()) {
				btnJtag = new Button(transferWayGroup, SWT.RADIO);
			}
			btnJtag.setText(Messages.FastbootView_TransferWay_JTAG);
			btnJtag.setToolTipText(Messages.FastbootView_TransferWay_JTAGKEEPTHEPOWERON);
			btnJtag.addListener(SWT.Selection, new Listener() {
				@Override
				public void handleEvent(Event event) {
					if (((Button) event.widget).getSelection()) {
						burnContext.setTransferWay(TransferWay.JTAG);
					}
					refreshTransferConfig();
				}
			});
			btnJtag.setLayoutData(new GridData(SWT.BEGINNING));
			refreshTransferConfig();
			transferWayGroup.layout();

			btnJtag.setSelection(true);
			burnContext.setTransferWay(TransferWay.JTAG);
			if (isHi3231V530Series()) {
				// If only exist JTAG transmission way,do not use serial port.
				serialPortCombo.setEnabled(false);
				serialWay.setVisible(false);
			}else{
				if (checkControlVaild(serialWay)) {
					serialWay.setSelection(false);
					serialWay.setVisible(true);
				}
			}
			if (checkControlVaild(netWay)) {
				btnJtag.setSelection(false);
				netWay.setSelection(true);
				burnContext.setTransferWay(TransferWay.Net);
			}
			if (checkControlVaild(netWayNonNude)) {
				if(LibJTAGByJNA.EJtagChipType.hi3796cv300==getJtagChipTypeByChipName()){
					
				}else{
				btnJtag.setSelection(false);
				netWayNonNude.setSelection(true);
				burnContext.setTransferWay(TransferWay.NetNonNude);
				}
			}
		} else {
			if (checkControlVaild(btnJtag)) {
				btnJtag.dispose();
				transferWayGroup.layout();
			}
		}

	}

	@Override
	public void init(IViewSite site) throws PartInitException {
		super.init(site);
		// Start time for the timing line printed when running from the command line.
		long currentTimeMillis = System.currentTimeMillis();
		BundleContext bundleContext = Activator.getDefault().getBundle().getBundleContext();
		ServiceReference<?> sreference = bundleContext.getServiceReference(IDeviceManager.class);
		if (sreference == null) {
			deviceChanged(new UnknownDevice("Hi3798CV100", ToolType.Composite));
			return;
		}
		deviceManager = (IDeviceManager) bundleContext.getService(sreference);
		deviceManager.addDeviceChangedListener(this);
		String currentDevice = deviceManager.getCurrentDevice();
		if (currentDevice == null || currentDevice.trim().length() == 0) {
			return;
		}
		deviceChanged(deviceManager.findChipByName(currentDevice));
		getViewSite().getPage().getWorkbenchWindow().addPerspectiveListener(this);
		if (HiToolUtils.isCmdLine()) {
			System.out.println("------init() Time=\t" + (System.currentTimeMillis() - currentTimeMillis) + "ms");
		}
	}


	/**
	 * Walks the widget tree depth-first, so nested composites and their children all receive the
	 * toolkit styling.
	 */
	private void adapt(FormToolkit toolkit, Control control) {
		toolkit.adapt(control, false, false);
		if (control instanceof Composite) {
			Control[] children = ((Composite) control).getChildren();
			for (Control child : children) {
				adapt(toolkit, child);
			}
		}
	}

	/**
	 * Five-column grid. Row one holds the IP label and editor, the mask label and editor, and
	 * Load. Row two holds the gateway label and editor, the MAC label and editor, and Save. The
	 * optional USB-to-Ethernet checkbox follows. Each editor's Modify listener writes straight
	 * into the context's BoardConfig and the preferences.
	 */
	protected void createBoardGroup(Composite client) {
		boardGroup = new Group(client, SWT.NONE);
		boardGroup.setText(Messages.FastbootView_BoardConfig);
		GridLayout localLayout = new GridLayout(5, false);
		boardGroup.setLayout(localLayout);
		GridData localGD = new GridData(SWT.BEGINNING, SWT.FILL, false, true);
		boardGroup.setLayoutData(localGD);

		Label label = toolkit.createLabel(boardGroup, Messages.FastbootView_IPAddress);
		GridData layoutData = new GridData();
		label.setLayoutData(layoutData);

		ipAddressEditor = new IpAddressEditor(boardGroup, SWT.BORDER);
		GridData griddata = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
		ipAddressEditor.setLayoutData(griddata);
		ipAddressEditor.addListener(SWT.Modify, new Listener() {

			@Override
			public void handleEvent(Event event) {
				updateModelIpAddress(ipAddressEditor);
			}
		});

		label = toolkit.createLabel(boardGroup, Messages.FastbootView_SubnetMask);
		layoutData = new GridData(3, SWT.BEGINNING, true, false);
		layoutData.horizontalIndent = 20;
		label.setLayoutData(layoutData);

		subnetMaskEditor = new IpAddressEditor(boardGroup, SWT.BORDER);
		griddata = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
		subnetMaskEditor.setLayoutData(griddata);
		subnetMaskEditor.addListener(SWT.Modify, new Listener() {

			@Override
			public void handleEvent(Event event) {
				updateModelSubnetMaskAddress(subnetMaskEditor);
			}
		});
		Button loadButton = new Button(boardGroup, SWT.PUSH);
		loadButton.setText(Messages.FastbootView_Load);
		loadButton.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				handLoadCongig();
			}
		});
		griddata = new GridData();
		griddata.widthHint = BUTTON_WIDTH;
		loadButton.setLayoutData(griddata);
		label = toolkit.createLabel(boardGroup, Messages.FastbootView_Gateway);
		layoutData = new GridData();
		label.setLayoutData(layoutData);
		
		gatewayEditor = new IpAddressEditor(boardGroup, SWT.BORDER);
		griddata = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
		gatewayEditor.setLayoutData(griddata);
		gatewayEditor.addListener(SWT.Modify, new Listener() {

			@Override
			public void handleEvent(Event event) {
				updateModelGatewayAddress(gatewayEditor);
			}
		});
		
		label = toolkit.createLabel(boardGroup, Messages.FastbootView_MacAddress);
		layoutData = new GridData(3, SWT.BEGINNING, true, false);
		label.setLayoutData(layoutData);
		layoutData.horizontalIndent = 20;

		macAddressEditor = new MacAddressEditor(boardGroup, SWT.BORDER);
		griddata = new GridData();
		macAddressEditor.setLayoutData(griddata);
		macAddressEditor.addListener(SWT.Modify, new Listener() {

			@Override
			public void handleEvent(Event event) {
				updateModelMacAddress(macAddressEditor);
			}
		});
		
		Button saveButton = new Button(boardGroup, SWT.PUSH);
		saveButton.setText(Messages.FastbootView_Save);
		saveButton.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				handSaveCongig();
			}
		});
		griddata = new GridData();
		griddata.widthHint = BUTTON_WIDTH;
		saveButton.setLayoutData(griddata);
		
		// Called last, so the checkbox, when present, follows the Save button in the grid.
		updateUsb2EtherNet();
	}
	/**
	 * The checkbox is shown only for chips matched by isHi3796MV200Series or isHi3751V811Series. A
	 * new box pushes its initial state to TFTPService; an existing box re-syncs both the context
	 * and the service. Disposing it resets the service flag to false, so no stale setting remains.
	 */
	private void updateUsb2EtherNet(){
		if(isHi3796MV200Series() || isHi3751V811Series()){
			if(usb2EtherNet == null || usb2EtherNet.isDisposed()){
				usb2EtherNet = new Button(boardGroup, SWT.CHECK);
				usb2EtherNet.setText(Messages.FastbootView_Usb2EtherNet);
				usb2EtherNet.addListener(SWT.Selection, new Listener() {
					@Override
					public void handleEvent(Event event) {
						handUsb2EtherNet(usb2EtherNet.getSelection());
					}
				});
				
				TFTPService.setUsb2EtherNet(usb2EtherNet.getSelection());
				GridData layoutData = new GridData();
				usb2EtherNet.setLayoutData(layoutData);
				boardGroup.layout();
			}else{
				handUsb2EtherNet(usb2EtherNet.getSelection());
			}
		}else{
			if(usb2EtherNet != null){
				if(!usb2EtherNet.isDisposed()){
					TFTPService.setUsb2EtherNet(false);
					usb2EtherNet.dispose();
					boardGroup.layout();
				}
			}
		}
	}
	
	/**
	 * Does nothing without a context, so the context flag and the TFTP flag are only updated
	 * together.
	 */
	private void handUsb2EtherNet(boolean selection){
		if(burnContext == null){
			return;
		}
		burnContext.setUsbToEthernet(selection);
		TFTPService.setUsb2EtherNet(selection);
	}
	

	/**
	 * Each updateModel method mirrors one editor into both the live BoardConfig and the persisted
	 * preferences, and requires a non-null burn context.
	 */
	protected void updateModelMacAddress(MacAddressEditor macText) {
		String displayText = macText.getDisplayText();
		getBurnContext().getBoardConfig().setMac(displayText);
		FastbootPreferences.CONFIG.setClientMac(displayText);
	}

	protected void updateModelGatewayAddress(IpAddressEditor gateway) {
		getBurnContext().getBoardConfig().setGateway(gateway.getDisplayAddress());
		FastbootPreferences.CONFIG.setClientGateway(gateway.getDisplayAddress());
	}
	
	protected void updateModelSubnetMaskAddress(IpAddressEditor editor) {
		getBurnContext().getBoardConfig().setSubnetMask(editor.getDisplayAddress());
		FastbootPreferences.CONFIG.setClientNetmask(editor.getDisplayAddress());
	}

	protected void updateModelIpAddress(IpAddressEditor editor) {
		getBurnContext().getBoardConfig().setIp(editor.getDisplayAddress());
		FastbootPreferences.CONFIG.setClientIP(editor.getDisplayAddress());
	}

	/**
	 * After filling the editors from the chosen config, the model is updated explicitly, so the
	 * context and preferences match even when setting a value raises no Modify event.
	 */
	protected void handLoadCongig() {
		ConfigDialog dialog = new ConfigDialog(Display.getDefault().getActiveShell());
		if (dialog.open() == IDialogConstants.OK_ID) {
			BoardConfig boardConfig = dialog.getBoardConfig();
			if(boardConfig == null){
				return;
			}
			macAddressEditor.setText(boardConfig.getMac());
			subnetMaskEditor.setAddress(boardConfig.getSubnetMask());
			ipAddressEditor.setAddress(boardConfig.getIp());
			gatewayEditor.setAddress(boardConfig.getGateway());
			updateModelMacAddress(macAddressEditor);
			updateModelIpAddress(ipAddressEditor);
			updateModelSubnetMaskAddress(subnetMaskEditor);
			updateModelGatewayAddress(gatewayEditor);
		}
	}
	/**
	 * Appends the current board config string to the semicolon-separated list kept in preferences.
	 * It skips entries already present; contains is a plain substring test, so an entry that is a
	 * substring of the saved list also counts as present.
	 */
	protected void handSaveCongig() {
		if(burnContext == null){
			return;
		}
		String configText = burnContext.getBoardConfig().toString();	
		String wholeCongfig = FastbootPreferences.CONFIG.getClientWholeConfig();
		if(wholeCongfig.contains(configText)){
			return;
		}
		FastbootPreferences.CONFIG.setClientWholeConfig(wholeCongfig + ";" + configText);
	}
	/**
	 * Builds one tab per burner from the device's burner context. BadCheckBurner is skipped on the
	 * CA platform. An AddressComposite is registered as a folder selection listener, and tab
	 * controls that implement IUIAdapterable receive enableAdapter. currentBurn becomes the first
	 * element of the burner array.
	 */
	protected TabFolder createBurnTab(Composite control) {
		TabFolder tabFolder = new TabFolder(control, SWT.NONE);
		if (burnContext != null) {
			IBurnerContext burnerContext = burnContext.getDeviceSetting().getBurnerContext();
			IBurner[] burners = burnerContext.getBurners();
			TabItem tabItem;
			IBurner[] burnerCopy = burners;
			for (IBurner iBurner : burnerCopy) {
				if (iBurner instanceof BadCheckBurner && iBurner.getBurnContext().getPlatformType() == PlatformType.CA) {
					continue;
				}
				tabItem = new TabItem(tabFolder, SWT.NONE);
				ITab tab = iBurner.getTab();
				tabItem.setText(tab.getTitle());
				tab.bindTabItem(tabItem);
				Control tabControl = tab.createControl(tabFolder, SWT.NONE,iBurner);
				// The location of the updatePartition
				if(tabControl instanceof AddressComposite){
					tabFolder.addSelectionListener((AddressComposite)tabControl);
				}
				tabItem.setControl(tabControl);
				if (tabControl instanceof IUIAdapterable) {
					((IUIAdapterable) tabControl).setUIAdapter(enableAdapter);
				}
			}
			if (burners.length > 0) {
				currentBurn = burners[0];
			}
		}

		tabFolder.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				handleTabSwitched(event);
			}
		});
		tabFolder.setFocus();
		GridData layoutData = new GridData(GridData.FILL_BOTH);
		layoutData.horizontalSpan = 4;
		tabFolder.setLayoutData(layoutData);
		return tabFolder;

	}

	/**
	 * Assumes every tab control is a BurnComposite. When light debug is on, the label in the
	 * LightView is hidden only while a BoardCheckBurner tab is active. Enablement is then
	 * recomputed for the new burner.
	 */
	protected void handleTabSwitched(Event event) {
		TabItem[] selection = tabFolder.getSelection();
		BurnComposite control = (BurnComposite) selection[0].getControl();
		currentBurn = control.getBurner();
        if(UnknownDevice.isOpenLightDebug()){
		if((PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView(LightView.ID))!=null){
			IViewPart view =PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView(LightView.ID);  
			if(null !=view){
			LightView lightView = (LightView)view;
			if(currentBurn instanceof BoardCheckBurner){
				lightView.getTftplbl().setVisible(false);
			}else{
				 lightView.getTftplbl().setVisible(true);
			}
			}
			
		}
        }
		
		updateUIEnableAndSelections();
		control.setFocus();

	}

	/**
	 * Serial-only mode applies when the current burner supports only serial and no uart-compress
	 * button exists. In that mode the board fields are also disabled by refreshBoardConfigEnable.
	 */
	private void updateUIEnableAndSelections() {
		boolean isSerial = isSerialSupportOnly()&&(uart2Compress==null || uart2Compress.isDisposed());
		if (isSerial) {
			updateUIEnableSerial();

		} else {
			updateUIEnable();
		}
		refreshBoardConfigEnable();
	}

	/**
	 * Re-enables every transfer-way control that exists. serialWay itself is used without a check,
	 * so it must already exist.
	 */
	private void updateUIEnable() {
		serialWay.setEnabled(true);
		if(checkControlVaild(netWay)){
			netWay.setEnabled(true);
		}
		if(checkControlVaild(netWayNonNude)){
			netWayNonNude.setEnabled(true);
		}
		if (checkControlVaild(usb2ethWay)) {
			usb2ethWay.setEnabled(true);
		}
		if (checkControlVaild(uart2Compress)) {
			uart2Compress.setEnabled(true);
		}
		if (checkControlVaild(usb2I2c)) {
			usb2I2c.setEnabled(true);
		}
		if (checkControlVaild(i2cBootrom)) {
			i2cBootrom.setEnabled(true);
		}
		if (checkControlVaild(usbBootrom)) {
			usbBootrom.setEnabled(true);
		}
		if (checkControlVaild(usbNonNude)) {
			usbNonNude.setEnabled(true);
		}
		if (checkControlVaild(btnJtagAndNet)) {
			btnJtagAndNet.setEnabled(true);
		}
		if(checkControlVaild(btnJtagAndSerial)){
			btnJtagAndSerial.setEnabled(true);
		}
		if (checkControlVaild(btnJtag)) {
			btnJtag.setEnabled(true);
		}
		if (checkControlVaild(btnJtagRate)) {
			btnJtagRate.setEnabled(true);
		}
	}
	
	/**
	 * Disables every way first, then re-enables Serial and the net buttons together with each USB
	 * or JTAG button that exists. For example, when only the USB bootrom button exists, Serial,
	 * Net, NetNonNude and USB bootrom end up enabled, while USB-to-net and the I2C ways stay
	 * disabled.
	 */
	private void updateUIEnableSerial() {
		serialWay.setEnabled(false);
		if(checkControlVaild(netWay)){
			netWay.setEnabled(false);
		}
		if(checkControlVaild(netWayNonNude)){
			netWayNonNude.setEnabled(false);
		}
		if (checkControlVaild(usb2ethWay)) {
			usb2ethWay.setEnabled(false);
		}
		if (checkControlVaild(uart2Compress)) {
			uart2Compress.setEnabled(false);
		}
		if (checkControlVaild(usb2I2c)) {
			usb2I2c.setEnabled(false);
		}
		if (checkControlVaild(i2cBootrom)) {
			i2cBootrom.setEnabled(false);
		}
		if (checkControlVaild(usbBootrom)) {
			serialWay.setEnabled(true);
			if(checkControlVaild(netWay)){
				netWay.setEnabled(true);
			}
			if(checkControlVaild(netWayNonNude)){
				netWayNonNude.setEnabled(true);
			}
			usbBootrom.setEnabled(true);
		}
		if (checkControlVaild(usbNonNude)) {
			serialWay.setEnabled(true);
			if(checkControlVaild(netWay)){
				netWay.setEnabled(true);
			}
			if(checkControlVaild(netWayNonNude)){
				netWayNonNude.setEnabled(true);
			}
			usbNonNude.setEnabled(true);
		}
		
		if (checkControlVaild(btnJtagAndNet)) {
			serialWay.setEnabled(true);
			if(checkControlVaild(netWay)){
				netWay.setEnabled(true);
			}
			if(checkControlVaild(netWayNonNude)){
				netWayNonNude.setEnabled(true);
			}
			btnJtagAndNet.setEnabled(true);
		}
		if(checkControlVaild(btnJtagAndSerial)){
			serialWay.setEnabled(true);
			if(checkControlVaild(netWay)){
				netWay.setEnabled(true);
			}
			if(checkControlVaild(netWayNonNude)){
				netWayNonNude.setEnabled(true);
			}
			btnJtagAndSerial.setEnabled(true);
		}
		if (checkControlVaild(btnJtag)) {
			serialWay.setEnabled(true);
			if(checkControlVaild(netWay)){
				netWay.setEnabled(true);
			}
			if(checkControlVaild(netWayNonNude)){
				netWayNonNude.setEnabled(true);
			}
			btnJtag.setEnabled(true);
		}
		if (checkControlVaild(btnJtagRate)) {
			btnJtagRate.setEnabled(true);
		}
	}
	
	/**
	 * True only for a control that exists and is not disposed; used to guard every optional
	 * button.
	 */
	private boolean checkControlVaild(Control control) {
		if (control == null || control.isDisposed()) {
			return false;
		}

		return true;
	}

	/**
	 * Always returns the shared composite progress monitor constant.
	 */
	private IFastbootProgressMonitor getProgressMonitor() {
		IFastbootProgressMonitor progressMonitor = null;
		if (progressMonitor == null) {
			progressMonitor = IFastbootProgressMonitor.PROGRESSMONITORCOMPOSITE;
		}
		return progressMonitor;
	}

	/**
	 * Three columns. Row one holds the serial label and the combo spanning two cells; row two
	 * holds the server-IP label, the combo, and Reload.
	 */
	protected Group createLocalGroup(Composite client) {
		Group localGroup = new Group(client, SWT.NONE);
		localGroup.setText(Messages.FastbootView_LocalPCConfig);
		GridLayout localLayout = new GridLayout(3, false);
		localGroup.setLayout(localLayout);
		GridData localGD = new GridData(SWT.BEGINNING, SWT.FILL, false, true);
		localGD.minimumWidth = 200;
		localGroup.setLayoutData(localGD);

		Label label = toolkit.createLabel(localGroup, Messages.FastbootView_SerialPort);
		GridData gdData = new GridData();
		gdData.widthHint = LABEL_WIDTH_LOCAL_GROUP;
		label.setLayoutData(gdData);

		serialPortCombo = new Combo(localGroup, SWT.BORDER | SWT.READ_ONLY);
		GridData griddata = new GridData();
		griddata.grabExcessVerticalSpace = false;
		griddata.horizontalAlignment = SWT.BEGINNING;
		griddata.minimumWidth = 100;
		griddata.horizontalSpan = 2;
		HiToolUtils.setWidthForOS(griddata, SERIAL_WIDTH, SERIAL_WIDTH_LINUX);
		serialPortCombo.setLayoutData(griddata);
		serialPortCombo.setItems(SerialHelper.arraySerialPorts());
		serialPortCombo.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				// With no selection, the first port is selected and used. This assumes at least
				// one port is listed.
				int index = serialPortCombo.getSelectionIndex();
				if (index == -1) {
					serialPortCombo.select(0);
					index = 0;
				}
				String item = serialPortCombo.getItem(index);
				getBurnContext().getLocalConfig().setComPort(item);
				FastbootPreferences.CONFIG.setSerial(item);
				getProgressMonitor().infoln("Current Serial port selection: " + item);
			}
		});
		toolkit.adapt(serialPortCombo);

		label = toolkit.createLabel(localGroup, Messages.FastbootView_ServerIP);
		griddata = new GridData();
		griddata.widthHint = LABEL_WIDTH_LOCAL_GROUP;
		label.setLayoutData(griddata);

		serverIpCombo = new Combo(localGroup, SWT.READ_ONLY);
		String[] serverIps = IPUtils.getServerIps();
		serverIpCombo.setItems(serverIps);
		griddata = new GridData();
		griddata.grabExcessHorizontalSpace = true;
		griddata.grabExcessVerticalSpace = false;
		griddata.horizontalAlignment = SWT.BEGINNING;
		griddata.horizontalSpan = 1;
		HiToolUtils.setWidthForOS(griddata, SERIAL_WIDTH, SERIAL_WIDTH_LINUX);
		serverIpCombo.setLayoutData(griddata);
		serverIpCombo.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				int index = serverIpCombo.getSelectionIndex();
				String item = serverIpCombo.getItem(index);
				getBurnContext().getLocalConfig().setServerIp(item);
				FastbootPreferences.CONFIG.setServerIP(item);
				
				// These defaults remain only when the chosen item contains no dot after position
				// 0.
				String defaultIpAddress = "0.0.0.0";
				String defaultGatewayAddress = "0.0.0.0";
				if(item.lastIndexOf(".") > 0){
					defaultIpAddress = item.substring(0,item.lastIndexOf(".")) + ".0";
					defaultGatewayAddress = item.substring(0,item.lastIndexOf(".")) + ".1";
				}
				
				List<PCNetworkInfo> pcNetworkInfoList = IPUtils.getPcNetworkInfoList();
				if(pcNetworkInfoList == null || pcNetworkInfoList.size() <= 0){
					// If the cached interface list is null or empty, it is queried again.
					pcNetworkInfoList = IPUtils.getPCNetworkInfo();
				}
				
				boolean isEquals = false;
				if(pcNetworkInfoList != null){
					for(int i = 0; i < pcNetworkInfoList.size(); i++){
						PCNetworkInfo pcNetworkInfo = pcNetworkInfoList.get(i);
						String localIp = pcNetworkInfo.getIp();
						String localGateway = pcNetworkInfo.getGateway();
						String subnetMask = pcNetworkInfo.getSubnetMask();
						if(item.equalsIgnoreCase(localIp)){
							isEquals = true;
							ipAddressEditor.setAddress(defaultIpAddress);
							subnetMaskEditor.setAddress(subnetMask);
							gatewayEditor.setAddress(localGateway);
							
							getBurnContext().getBoardConfig().setIp(defaultIpAddress);
							getBurnContext().getBoardConfig().setGateway(localGateway);
							getBurnContext().getBoardConfig().setSubnetMask(subnetMask);
							FastbootPreferences.CONFIG.setClientIP(defaultIpAddress);
							FastbootPreferences.CONFIG.setClientGateway(localGateway);
							FastbootPreferences.CONFIG.setClientNetmask(subnetMask);
						}
					}
				}
				
				if(!isEquals){
					ipAddressEditor.setAddress(defaultIpAddress);
					gatewayEditor.setAddress(defaultGatewayAddress);
					
					getBurnContext().getBoardConfig().setIp(defaultIpAddress);
					getBurnContext().getBoardConfig().setGateway(defaultGatewayAddress);
					FastbootPreferences.CONFIG.setClientIP(defaultIpAddress);
					FastbootPreferences.CONFIG.setClientGateway(defaultGatewayAddress);
				}
			}
		});
		toolkit.adapt(serverIpCombo);

		// Server IPs are reloaded only while that combo is enabled, so a locked configuration is
		// not overwritten. The serial list is always refreshed and keeps the previous index when
		// still in range, otherwise 0. For example, index 3 with only two ports now listed becomes
		// 0.
		reloadButton = toolkit.createButton(localGroup, Messages.FastbootView_Reload, SWT.PUSH);
		reloadButton.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				if(serverIpCombo != null && !serverIpCombo.isDisposed() && serverIpCombo.isEnabled()){
					handleReloadServerIP();
				}
				
				if (serialPortCombo != null && !serialPortCombo.isDisposed()) {
					int lastSelectIndex = serialPortCombo.getSelectionIndex();
					serialPortCombo.setItems(SerialHelper.arraySerialPorts());
					if(lastSelectIndex < 0 || lastSelectIndex >= serialPortCombo.getItemCount()){
						lastSelectIndex = 0;
					}
					serialPortCombo.select(lastSelectIndex);
					String item = serialPortCombo.getItem(lastSelectIndex);
					getBurnContext().getLocalConfig().setComPort(item);
					FastbootPreferences.CONFIG.setSerial(item);
					getProgressMonitor().infoln("Current Serial port selection: " + item);
				}
			}
		});
		griddata = new GridData();
		griddata.widthHint = BUTTON_WIDTH;
		reloadButton.setLayoutData(griddata);

		return localGroup;
	}

	/**
	 * Selects and stores the first IP. An empty list leaves the combo empty and the stored server
	 * IP unchanged.
	 */
	protected void handleReloadServerIP() {
		String[] serverIps = IPUtils.getServerIps();
		serverIpCombo.setItems(serverIps);
		if (serverIps.length > 0) {
			serverIpCombo.select(0);
			getBurnContext().getLocalConfig().setServerIp(serverIps[0]);
			FastbootPreferences.CONFIG.setServerIP(serverIps[0]);
		}
	}
	
	/**
	 * Guarded on serialWay because updateUIEnable dereferences it unconditionally.
	 */
	private void enableTransferWaySelection() {
		if(serialWay == null || serialWay.isDisposed()){
			return;
		}

		updateUIEnableAndSelections();
	}

	/**
	 * macAddressEditor acts as the sentinel for the whole board group: if it is absent or
	 * disposed, no editor is touched.
	 */
	private void enableBoardConfig(boolean enabled) {
		if (macAddressEditor == null || macAddressEditor.isDisposed()) {
			return;
		}

		macAddressEditor.setEnabled(enabled);
		ipAddressEditor.setEnabled(enabled);
		subnetMaskEditor.setEnabled(enabled);
		gatewayEditor.setEnabled(enabled);
		serverIpCombo.setEnabled(enabled);
		if(usb2EtherNet != null && !usb2EtherNet.isDisposed()){
			usb2EtherNet.setEnabled(enabled);
		}
		if (!isSupportJTAGSerial()) {
			TransferWay transferWay = getBurnContext().getTransferWay();
			// JTAG ways leave the serial port disabled on chips without JTAG serial support
			if (transferWay == TransferWay.JTAG || transferWay == TransferWay.JTAGAndNet) {
				serialPortCombo.setEnabled(false);
			} 
		}
	}

	/**
	 * Static accessor for the shared context; it is null until deviceChanged stores one.
	 */
	public static BurnContext getBurnContext() {
		return burnContext;
	}

	/**
	 * Syncs the Net, Serial and USB-to-net radios with the context's way, then refreshes the local
	 * settings, transfer enablement and board fields, in that order.
	 */
	private void refreshAll() {
		if (burnContext != null) {
			if (netWay != null) {
				if (!netWay.isDisposed()) {
					netWay.setSelection(burnContext.getTransferWay() == TransferWay.Net);
				}
			}
			
			serialWay.setSelection(burnContext.getTransferWay() == TransferWay.Serial);
			if (usb2ethWay != null) {
				if (!usb2ethWay.isDisposed())
					usb2ethWay.setSelection(burnContext.getTransferWay() == TransferWay.UsbTransNet);
			}
		}
		refreshLocalConfig();
		refreshTransferConfig();
		refreshBoardConfig();
	}

	/**
	 * The serial combo stays enabled only while neither USB bootrom nor USB non-nude is selected.
	 * For example, selecting USB bootrom disables it. The chip matched by isHi3231V530Series is
	 * skipped, so its combo keeps whatever state it has.
	 */
	private void refreshTransferConfig() {
		if (!serialPortCombo.isDisposed() && !isHi3231V530Series()) {
			serialPortCombo.setEnabled((usbBootrom == null || usbBootrom.isDisposed() || !usbBootrom.getSelection())&&(usbNonNude == null || usbNonNude.isDisposed() || !usbNonNude.getSelection()));
		}
		if (burnContext == null) {
			return;
		}
		refreshBoardConfigEnable();
	}

	/**
	 * Serial-only burners are boot burners that are not address burners, checkers, board checkers
	 * and merge burners.
	 */
	private boolean isSerialSupportOnly() {
		if ((currentBurn instanceof IBootBurner && !(currentBurn instanceof IAddressBurner)) || currentBurn instanceof IChecker || currentBurn instanceof ICheckerBoard || currentBurn instanceof IMergeBurner) {
			return true;
		}
		return false;
	}

	/**
	 * Board network fields are enabled only for a non-serial-only burner with a network way: Net,
	 * NetNonNude, UsbTransNet or JTAGAndNet. For example, an address burner on JTAGAndNet enables
	 * them, while plain JTAG disables them.
	 */
	private void refreshBoardConfigEnable() {
		boolean enabled = !isSerialSupportOnly();
		TransferWay transferWay = getBurnContext().getTransferWay();
		boolean needSetupNetWork = transferWay == TransferWay.NetNonNude || transferWay == TransferWay.Net || transferWay == TransferWay.UsbTransNet || transferWay == TransferWay.JTAGAndNet;
		enableBoardConfig(enabled && needSetupNetWork);
	}

	/**
	 * Copies the context's BoardConfig into the editors; a null MAC is shown as an empty string.
	 */
	private void refreshBoardConfig() {
		if (burnContext == null) {
			return;		
		} 
		BoardConfig boardConfig = burnContext.getBoardConfig();
		if(boardConfig == null){
			return;		
		} 
		if (macAddressEditor != null) {
			if (!macAddressEditor.isDisposed()) {
				String mac = boardConfig.getMac();
				macAddressEditor.setText(mac == null ? "" : mac);
			}
		}
		if (ipAddressEditor != null) {
			if (!ipAddressEditor.isDisposed()) {
				ipAddressEditor.setAddress(boardConfig.getIp());
			}
		}
		if (subnetMaskEditor != null) {
			if (!subnetMaskEditor.isDisposed()) {
				subnetMaskEditor.setAddress(boardConfig.getSubnetMask());
			}
		}
		if (gatewayEditor != null) {
			if (!gatewayEditor.isDisposed()) {
				gatewayEditor.setAddress(boardConfig.getGateway());
			}
		}
	}

	/**
	 * An empty COM port selects and stores the first listed port. A known port is selected, and an
	 * unknown one leaves the combo unchanged. For the server IP, null selects the first item; a
	 * known IP is selected and written to the preferences; an unknown one is left alone.
	 */
	private void refreshLocalConfig() {
		if (burnContext == null) {
			return;
		}
		LocalConfig localConfig = burnContext.getLocalConfig();
		if(localConfig == null){
			return;
		}
		if (serialPortCombo != null) {
			if (!serialPortCombo.isDisposed()) {
				String serialPort = localConfig.getComPort();
				if (serialPort == null || serialPort.trim().length() == 0) {
					if (serialPortCombo.getItemCount() > 0) {
						serialPortCombo.select(0);
						localConfig.setComPort(serialPortCombo.getText());
					}
				} else {
					int index = serialPortCombo.indexOf(serialPort);
					if (index > -1 && serialPortCombo.getItemCount() > index) {
						serialPortCombo.select(index);
					}
				}
			}
		}

		if (serverIpCombo != null) {
			if (!serverIpCombo.isDisposed()) {
				String serverIp = localConfig.getServerIp();
				{
					if (serverIp == null) {
						if (serverIpCombo.getItemCount() > 0) {
							serverIpCombo.select(0);
							localConfig.setServerIp(serverIpCombo.getItem(0));
						}
					} else {
						int index = serverIpCombo.indexOf(serverIp);
						if (index > -1 && index <serverIpCombo.getItemCount() ) {
							serverIpCombo.select(index);
							FastbootPreferences.CONFIG.setServerIP(serverIp);
						}
					}
				}
			}
		}
	}

	@Override
	public void setFocus() {
		control.setFocus();
	}

	/**
	 * Asks every registered saveable in turn and returns CANCEL as soon as one cancels. Otherwise
	 * it returns the last answer, or DEFAULT when there are no saveables.
	 */
	public int handleSave(boolean canCancel) {
		int promptToSave = ISaveablePart2.DEFAULT;
		HashSet<ISaveable> saveables = Activator.getDefault().getSaveables();
		for (ISaveable iSaveable : saveables) {
			promptToSave = iSaveable.promptToSave(canCancel);
			if (promptToSave == ISaveablePart2.CANCEL) {
				return CANCEL;
			}
		}
		firePropertyChange(PROP_DIRTY);
		return promptToSave;
	}

	/**
	 * Unregisters the listeners, then releases only the channel that matches the current way: I2C,
	 * USB or JTAG. Serial, net and other ways release nothing here.
	 */
	@Override
	public void dispose() {
		if (deviceManager != null) {
			deviceManager.removeDeviceChangedListener(this);
		}
		IWorkbenchWindow workbenchWindow = this.getViewSite().getPage().getWorkbenchWindow();
		if (workbenchWindow != null) {
			workbenchWindow.removePerspectiveListener(this);
			workbenchWindow.getShell().removeControlListener(this);
		}
		
		// release the channel of the current transfer way
		TransferWay transferWay = getBurnContext() == null ? null : getBurnContext().getTransferWay();
		boolean isI2C = transferWay == TransferWay.Usb2I2c || transferWay == TransferWay.I2CBootrom;
		boolean isUsb = transferWay == TransferWay.USBBootrom || transferWay == TransferWay.USBNonNude;
		boolean isJtag = transferWay == TransferWay.JTAG || transferWay == TransferWay.JTAGAndNet || transferWay == TransferWay.JTAGAndSerial;
		if (isI2C) {
			I2cCommand.I2cCloseChannel();
		} else if (isUsb) {
			CallLibUSBWorker.closeUsb();
		} else if (isJtag) {
			CallLibJTAGWorker.releaseJtag();
		}

		// Statistics tool finish
		HiToolStatistics.INSTANCE.logToolFinish("HiBurn");
		super.dispose();
	}

	@Override
	public void doSave(IProgressMonitor monitor) {

	}

	@Override
	public void doSaveAs() {
	}

	@Override
	public boolean isDirty() {
		return false;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	@Override
	public boolean isSaveOnCloseNeeded() {
		return false;
	}

	/**
	 * Closing is cancelled whenever the activator holds an event; otherwise the default answer is
	 * returned.
	 */
	@Override
	public int promptToSaveOnClose() {
		FastbootEvent event = Activator.getDefault().getEvent();
		if (event != null) {
			return ISaveablePart2.CANCEL;
		}
		return ISaveablePart2.DEFAULT;
	}

	/**
	 * Prompts pending saves, then disposes the old tabs and folder. A null device leaves the view
	 * without tabs. Before createPartControl runs, control is null, so only the context is stored.
	 * Otherwise the tabs are rebuilt and each update method runs again; I2C bootrom runs before
	 * USB-to-I2C here, the reverse of the creation order.
	 */
	@Override
	public void deviceChanged(IDeviceSetting device) {

		if (device == deviceSetting) {
			return;
		}

		handleSave(false);
		HiBurnState.INSTANCE.promptToSave(false);
		boolean inDebugMode = HiToolUtils.isCmdLine();
		if (inDebugMode) {
			System.out.println("==============" + FastbootView.class.getSimpleName() + ".deviceChanged(IDeviceSetting)============");
			System.out.println(device.getName());
		}
		if (tabFolder != null) {
			if (!tabFolder.isDisposed()) {
				Control[] tabList = tabFolder.getTabList();
				for (int i = 0; i < tabList.length; i++) {
					tabList[i].dispose();
				}
				tabFolder.dispose();
			}
		}

		this.deviceSetting = device;
		if (deviceSetting == null) {
			return;
		}
		setBurnContext(this.deviceSetting.getBurnContext());

		if (control == null) {
			return;
		}
		tabFolder = createBurnTab(control);

		control.layout();

		control.getParent().layout();

		if (this.devices != null) {
			devices.setText(deviceSetting.getName());
		}
		if (burnContext != null) {
			if (netWay != null) {
				if (!netWay.isDisposed()) {
					netWay.setSelection(burnContext.getTransferWay() == TransferWay.Net);
				}
			}
			serialWay.setSelection(burnContext.getTransferWay() == TransferWay.Serial);
			
			updateNetBtn(transferWayGroup);
			updateNetWayNonNude(transferWayGroup);
			updateUsb2ethBtn(transferWayGroup);
			updateUart2Compress(transferWayGroup);

			updateI2cBootrom(transferWayGroup);
			updateUsb2I2c(transferWayGroup);

			updateUsbBootrom(transferWayGroup);
			updateUsbNonNude(transferWayGroup);
			
			updateJTAG(transferWayGroup);
			updateJTAGAndSerial(transferWayGroup);
			updateJTAGAndNet(transferWayGroup);

			// If only exist JTAG transmission way,do not use serial port.
			if (!isHi3231V530Series() && ((!checkControlVaild(btnJtagAndNet)) || !checkControlVaild(btnJtagAndSerial))) {
				if (checkControlVaild(serialWay)) {
					serialWay.setVisible(true);
				}
			}
			
			// Only the first existing button in this chain is resynced with the context. If none
			// of them exists, the way falls back to Net.
			if (checkControlVaild(usb2ethWay)) {
				usb2ethWay.setSelection(burnContext.getTransferWay() == TransferWay.UsbTransNet);
			}else if(checkControlVaild(usbBootrom)){
				usbBootrom.setSelection(burnContext.getTransferWay() == TransferWay.USBBootrom);
			}else if(checkControlVaild(btnJtagAndNet)){
				btnJtagAndNet.setSelection(burnContext.getTransferWay() == TransferWay.JTAGAndNet);
			}else if(checkControlVaild(btnJtagAndSerial)){
				btnJtagAndSerial.setSelection(burnContext.getTransferWay() == TransferWay.JTAGAndSerial);
			}else if(checkControlVaild(btnJtag)){
				btnJtag.setSelection(burnContext.getTransferWay() == TransferWay.JTAG);
			}else if(checkControlVaild(serialWay)){
				serialWay.setSelection(burnContext.getTransferWay() == TransferWay.Serial);
			}else{
				burnContext.setTransferWay(TransferWay.Net);
				if (netWay != null) {
					if (!netWay.isDisposed()) {
						netWay.setSelection(burnContext.getTransferWay() == TransferWay.Net);
					}
				}
			}

			// Expands the section so any newly added buttons are visible after the change.
			section.setExpanded(true);
		} else {
			if (usb2ethWay != null) {
				usb2ethWay.setVisible(false);
			}
		}
		
		updateUIStateForDeviceChanged();
	}

	/**
	 * The group is always rebuilt for a JTAG-capable chip, so setJtagRate refills the rate list
	 * for the new chip; otherwise the group is disposed. USB-to-Ethernet visibility is refreshed
	 * afterwards.
	 */
	private void updateUIJtagDeviceChanged() {
		if(isSupportJTag()){
			if(JtagRateGroup == null || JtagRateGroup.isDisposed()){
				JtagRateGroup = createJtagRateGroup(client);
				client.layout();
			}else{
				JtagRateGroup.dispose();
				JtagRateGroup = createJtagRateGroup(client);
				client.layout();
			}
		}else{
			if(JtagRateGroup != null && !JtagRateGroup.isDisposed()){
			JtagRateGroup.dispose();
			client.layout();
		    }
		}
		updateUsb2EtherNet();
	}
	
	/**
	 * Returns early when the board editors are gone. The enablement logic mirrors
	 * updateUIEnableAndSelections. A uart-compress button then forces Serial, but the Serial
	 * radio's selection is computed from the way read before that override. Finally the widgets'
	 * values are written into the new context, so it matches what is shown.
	 */
	private void updateUIStateForDeviceChanged() {
		updateUIJtagDeviceChanged();
		if ((gatewayEditor == null) || gatewayEditor.isDisposed()) {
			return;
		}
		
		boolean isUart2Compress = isSerialSupportOnly()&&(uart2Compress==null || uart2Compress.isDisposed());
		if (isUart2Compress) {
			serialWay.setEnabled(false);
			if(checkControlVaild(netWay)){
				netWay.setEnabled(false);
			}
			if(checkControlVaild(netWayNonNude)){
				netWayNonNude.setEnabled(false);
			}
			if (checkControlVaild(usb2ethWay)) {
				usb2ethWay.setEnabled(false);
			}
			if (checkControlVaild(uart2Compress)) {
				uart2Compress.setEnabled(false);
			}
			if (checkControlVaild(usb2I2c)) {
				usb2I2c.setEnabled(false);
			}
			
			if (checkControlVaild(i2cBootrom)) {
				i2cBootrom.setEnabled(false);
			}
			if (checkControlVaild(usbBootrom)) {
				serialWay.setEnabled(true);
				boolean isNetWay = (netWay != null) && !netWay.isDisposed();
				if (isNetWay) {
					netWay.setEnabled(true);
				}
				usbBootrom.setEnabled(true);
			}
			if (checkControlVaild(usbNonNude)) {
				serialWay.setEnabled(true);
				if(checkControlVaild(netWay)){
					netWay.setEnabled(true);
				}
				usbNonNude.setEnabled(true);
			}
			if (checkControlVaild(btnJtagAndNet)) {
				serialWay.setEnabled(true);
				if(checkControlVaild(netWay)){
					netWay.setEnabled(true);
				}
				btnJtagAndNet.setEnabled(true);
			}
			if(checkControlVaild(btnJtagAndSerial)){
				serialWay.setEnabled(true);
				if(checkControlVaild(netWay)){
					netWay.setEnabled(true);
				}
				btnJtagAndSerial.setEnabled(true);
			}
			if (checkControlVaild(btnJtag)) {
				serialWay.setEnabled(true);
				if(checkControlVaild(netWay)){
					netWay.setEnabled(true);
				}
				btnJtag.setEnabled(true);
				// Re-enabled together with the JTAG button, so the rate combo is expected to exist
				// whenever that button does.
				btnJtagRate.setEnabled(true);
			}
		} else {
			if(checkControlVaild(netWay)){
				netWay.setEnabled(true);
			}
			serialWay.setEnabled(true);
			if (checkControlVaild(usb2ethWay)) {
				usb2ethWay.setEnabled(true);
			}
			if (checkControlVaild(uart2Compress)) {
				uart2Compress.setEnabled(true);
			}
			
			if (checkControlVaild(usb2I2c)) {
				usb2I2c.setEnabled(true);
			}
			if (checkControlVaild(i2cBootrom)) {
				i2cBootrom.setEnabled(true);
			}
			if (checkControlVaild(usbBootrom)) {
				usbBootrom.setEnabled(true);
			}
			if (checkControlVaild(usbNonNude)) {
				usbNonNude.setEnabled(true);
			}
			if (checkControlVaild(btnJtagAndNet)) {
				btnJtagAndNet.setEnabled(true);
			}
			if (checkControlVaild(btnJtagAndSerial)) {
				btnJtagAndSerial.setEnabled(true);
			}
			if (checkControlVaild(btnJtag)) {
				btnJtag.setEnabled(true);
			}
			if (checkControlVaild(btnJtagRate)) {
				btnJtagRate.setEnabled(true);
			}
		}
		refreshBoardConfigEnable();
		TransferWay transferWay = burnContext.getTransferWay();
		serialWay.setSelection(transferWay == TransferWay.Serial);
		if (checkControlVaild(uart2Compress)) {
			serialWay.setSelection(true);
			burnContext.setTransferWay(TransferWay.Serial);
		}
		
		if(checkControlVaild(netWay)){
			netWay.setSelection(transferWay == TransferWay.Net);
		}
		if(checkControlVaild(usb2ethWay)){
			usb2ethWay.setSelection(transferWay == TransferWay.UsbTransNet);
		}
		// Copies the on-screen values into the new context, because a freshly loaded context may
		// hold other values than the widgets show.
		LocalConfig localConfig = burnContext.getLocalConfig();
		localConfig.setComPort(serialPortCombo.getText());
		localConfig.setServerIp(serverIpCombo.getText());
		BoardConfig boardConfig = burnContext.getBoardConfig();
		boardConfig.setIp(ipAddressEditor.getDisplayAddress());
		boardConfig.setMac(macAddressEditor.getDisplayText());
		boardConfig.setSubnetMask(subnetMaskEditor.getDisplayAddress());
		boardConfig.setGateway(gatewayEditor.getDisplayAddress());
	}

	/**
	 * An invalid name shows an error but still continues loading. The chip type is stored, light
	 * debug is loaded for the name, and the LightView is shown or hidden accordingly before
	 * delegating to deviceChanged(IDeviceSetting).
	 */
	public void deviceChanged(String deviceName) {
		if (HiToolUtils.isDebugOn()) {
			System.out.println("==============" + FastbootView.class.getSimpleName() + ".deviceChanged(" + deviceName + ")" + "==============");
		}
		if (deviceName == null || deviceName.trim().length() == 0) {
			return;
		}
		UnknownDevice ud = new UnknownDevice(deviceName, ToolType.Composite);
		if (!ud.isValid()) {
			MessageDialog.openError(getSite().getShell(), Messages.FASTBOOT_ERROR_Title,
					Messages.FastbootView_Unsupported_Device);
		}
		//指定chip后，再查询chipType
		setCurrentChipType(ud.queryForString("TYPE"));
		if(HiToolUtils.isDebugOn()){
			IFastbootProgressMonitor monitor = IFastbootProgressMonitor.PROGRESSMONITORCOMPOSITE;
			monitor.println("chip Name: " + deviceName+"\n");
			monitor.println("chip Type: " + currentChipType+"\n");
		}
		UnknownDevice.loadLightDebug(deviceName);
		if(UnknownDevice.isOpenLightDebug()){
			IWorkbench iWorkbench = PlatformUI.getWorkbench();
			IWorkbenchWindow window = iWorkbench.getActiveWorkbenchWindow();
			showConsole(window);
		}else{
			IWorkbench iWorkbench = PlatformUI.getWorkbench();
			IWorkbenchWindow window = iWorkbench.getActiveWorkbenchWindow();
			hideConsole(window);
		}
		deviceChanged(ud);
	}

	

    /**
     * With a null window, the active window is used. Hiding is posted asynchronously to the UI
     * thread, so it runs after the current event finishes.
     */
    public static void hideConsole(IWorkbenchWindow window){
    	if(window == null){
    		IWorkbench workbench = PlatformUI.getWorkbench();
    		window = workbench.getActiveWorkbenchWindow();
    		
    	}
    	if(window != null){
    		 final IWorkbenchPage page = window.getActivePage();
    		if(page != null){
    			 final IViewPart console = page.findView("com.selnelor.fastboot.views.LightView");
    			window.getWorkbench().getDisplay().asyncExec(new Runnable() {
   				 public void run() {
   			        	page.hideView(console);
   				 }
   			 });
    		}
    	}
    }
    /**
     * The LightView opens only when the active perspective is the fastboot perspective. A view
     * that fails to open only prints a stack trace.
     */
    public static void showConsole(IWorkbenchWindow window){
    	if(window == null){
    		IWorkbench workbench = PlatformUI.getWorkbench();
    		window = workbench.getActiveWorkbenchWindow();
    		
    	}
    	if(window != null){
    		 final IWorkbenchPage page = window.getActivePage();
    		if(page != null){
    			IPerspectiveDescriptor perspective = page.getPerspective();
    			boolean isNeedShow = perspective.getId().equals(FastbootPerspective.FASTBOOT_PERSPECTIVE_ID);
				if(isNeedShow){
					window.getWorkbench().getDisplay().asyncExec(new Runnable() {
					 public void run() {
				        	try {
								page.showView(LightView.ID);
							} catch (PartInitException e) {
								e.printStackTrace();
							}
					 }
				 });
				}
    		}
    	}
    }
	/**
	 * Matches the perspective ID against the perspective's class name and always shows the
	 * console. The device is reloaded only when the manager's current device differs from
	 * currentChip, which must therefore be set by then.
	 */
	@Override
	public void perspectiveActivated(IWorkbenchPage page, IPerspectiveDescriptor perspective) {
		if (FastbootPerspective.class.getName().equals(perspective.getId())) {
			// show console view
			FastbootConsoleFactory.displayConsole();
			if (deviceManager == null) {
				return;
			}
			if (control == null) {
				return;
			}


			if (HiToolUtils.isCmdLine()) {
				System.out.println("=============" + FastbootView.class.getSimpleName() + ".perspectiveActivated()" + "=============");
			}
			String currentDevice = deviceManager.getCurrentDevice();
			if(currentChip .equals(currentDevice)){
				return ;
			}
			setCurrentChip(currentDevice);
			deviceChanged(deviceManager.findChipByName(currentChip));
		}
	}

	/**
	 * Skips a chip with the same name. In development mode the chip name is used directly.
	 * Otherwise the first tool listed as contained in this bundle decides: a null param loads the
	 * chip name; else the comma-separated key=value pairs are scanned for "type". For example,
	 * "a=1, type=X" splits into "a=1" and " type=X"; the trimmed key matches, so
	 * deviceChanged("X") runs, with the value untrimmed.
	 */
	@Override
	public void deviceChanged(Chip chip) {
		boolean inDebugMode = HiToolUtils.isCmdLine();
		if (inDebugMode) {
			System.out.println("==========" + FastbootView.class.getSimpleName() + ".deviceChanged(Chip)==============");
		}
		if(chip == null){
			return;
		}
		if(inDebugMode){
			System.out.println("currentChip =" + currentChip + "\tnewChip=" + chip.getName());
		}			
		if (currentChip != null && currentChip.equals(chip.getName())) {
			return;
		}
		long currentTimeMillis = System.currentTimeMillis();
		try {
			// currentChip is updated before any branch, so even when no tool belongs to this
			// bundle, the same chip is not processed again.
			setCurrentChip(chip.getName());
			if (Platform.inDevelopmentMode()) {
				deviceChanged(chip.getName());
				return;
			}
			ArrayList<Tool> toolList = chip.getToolList();
			for (Tool tool : toolList) {
				List<String> containingPlugin = tool.getContainingPlugin();
				if (inDebugMode) {
					System.out.println("tool id=" + tool.getId() + "\tcontainingPlugin=\t" + containingPlugin + "\t current time =\t" + (System.currentTimeMillis() - currentTimeMillis) + "ms");
				}
				if (containingPlugin == null) {
					continue;
				}
				for (String pluginId : containingPlugin) {
					if (pluginId.equals(Activator.getDefault().getBundle().getSymbolicName())) {
						String param = tool.getParam();
						if (inDebugMode) {
							System.out.println("Param\t=\t'" + param + "'");
						}

						if (param == null) {
							deviceChanged(chip.getName());
							return;

						} else {
							String[] params = param.split(",");
							for (String p : params) {
								String[] keyvalue = p.split("=");
								if (inDebugMode) {
									System.out.println("Param\t=\t'" + p + "'\t" + "keyValues=\t" + "'" + Arrays.asList(keyvalue) + "'");
								}

								if (keyvalue.length == 2) {
									if ("type".equalsIgnoreCase(keyvalue[0].trim())) {
										deviceChanged(keyvalue[1]);
										return;
									}
								}
							}
						}
						deviceChanged(chip.getName());
						return;
					}
				}
			}
		} finally {
			// Runs on every return path, so the timing is printed even after the early returns.
			if (HiToolUtils.isCmdLine()) {
				System.out.println("---HiBurn---deviceChanged(Chip) Time=\t" + (System.currentTimeMillis() - currentTimeMillis) + "ms");
			}
		}
	}

	@Override
	public void perspectiveOpened(IWorkbenchPage page, IPerspectiveDescriptor perspective) {
	}

	/**
	 * Resets the pending save state when the fastboot perspective closes.
	 */
	@Override
	public void perspectiveClosed(IWorkbenchPage page, IPerspectiveDescriptor perspective) {
		if (perspective.getId().equals(FastbootPerspective.class.getName())) {
			HiBurnState.INSTANCE.promptToSave(false);
		}
	}

	@Override
	public void perspectiveDeactivated(IWorkbenchPage page, IPerspectiveDescriptor perspective) {
	}

	@Override
	public void perspectiveSavedAs(IWorkbenchPage page, IPerspectiveDescriptor oldPerspective, IPerspectiveDescriptor newPerspective) {
	}

	@Override
	public void perspectiveChanged(IWorkbenchPage page, IPerspectiveDescriptor perspective, IWorkbenchPartReference partRef, String changeId) {
	}

	/**
	 * Gives saveables a chance to prompt before the fastboot perspective is left.
	 */
	@Override
	public void perspectivePreDeactivate(IWorkbenchPage page, IPerspectiveDescriptor perspective) {
		if (perspective.getId().equals(FastbootPerspective.class.getName())) {
			handleSave(false);
		}

	}

	@Override
	public void perspectiveChanged(IWorkbenchPage page, IPerspectiveDescriptor perspective, String changeId) {
	}

	@Override
	public void expansionStateChanging(ExpansionEvent e) {
		
	}

	@Override
	public void expansionStateChanged(ExpansionEvent e) {
		// Passes the new expanded state so the height is capped against the right reference.
		refreshScollBar(true, e.getState());
	}
	@Override
	public void controlMoved(ControlEvent e) {
	
	}

	@Override
	public void controlResized(ControlEvent e) {
		// Deferred with asyncExec, so the minimum size is computed after the resize event has been
		// handled.
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				refreshScollBar();
			}
		});
		
	}

	public TabFolder getTabFolder() {
		return tabFolder;
	}
	/**
	 * Like the other chip predicates below, this reads HiToolUtils.getChipName() on each call and
	 * returns false when no chip name is set.
	 */
	public static boolean isHi3251Series(){
		String chipName = HiToolUtils.getChipName();
		if (chipName == null) {
			return false;
		}
		if (chipName.equalsIgnoreCase("Hi3251V500") || chipName.equalsIgnoreCase("Hi3251V510")) {
			return true;
		} else {
			return false;
		}
	}
	public static boolean isHi3731Series(){
		String chipName = HiToolUtils.getChipName();
		if (chipName == null) {
			return false;
		}
    // A case-sensitive prefix test, unlike the case-insensitive equality used by most other
    // predicates.
    if (chipName.startsWith("Hi3731")){
    	return true;
    }else{
		return false;
	}
  }
	
	public static boolean isHi3731V110(){
		String chipName = HiToolUtils.getChipName();
		if (chipName == null) {
			return false;
		}
   if (chipName.startsWith("Hi3731V110")){
    	return true;
   }else{
		return false;
	}
 }
	public static boolean isNeedDownLoadSBLSeries(){
		String chipName = HiToolUtils.getChipName();
		if ( chipName == null) {
			return false;
		}
		 // True for ten listed names, compared case-insensitively.
		 boolean supportSBLChip =  chipName.equalsIgnoreCase("Hi3798MV200") || chipName.equalsIgnoreCase("Hi3798CV200") || chipName.equalsIgnoreCase("Hi3798MV200H")
				 || chipName.equalsIgnoreCase("Hi3798MV300") || chipName.equalsIgnoreCase("Hi3798MV300H") || chipName.equalsIgnoreCase("Hi3798MV310") || chipName.equalsIgnoreCase("Hi3561MV100")
				 || chipName.equalsIgnoreCase("Hi3716DV110") || chipName.equalsIgnoreCase("Hi3716DV110H")|| chipName.equalsIgnoreCase("Hi3798MV300E");
		if (supportSBLChip) {
			return true;
		} else {
			return false;
		}
	}

	
	/**
	 * Maps the chip name to a JTAG chip type. Two names share the first constant, and any unlisted
	 * name, or a null name, falls back to the default constant returned last.
	 */
	public static EJtagChipType  getJtagChipTypeByChipName(){
		String chipName = HiToolUtils.getChipName();
		if (chipName == null) {
			return EJtagChipType.hi3796mv200;
		}
		boolean is420b03 = chipName.equalsIgnoreCase("Hi3716MV410_CA_N") || chipName.equalsIgnoreCase("Hi3716MV420_CA_N");
		boolean is430 = chipName.equalsIgnoreCase("Hi3716MV430");
		boolean is520 = chipName.equalsIgnoreCase("Hi3231V520");
		boolean is530 = chipName.equalsIgnoreCase("Hi3231V530");
		boolean is300 = chipName.equalsIgnoreCase("Hi3796CV300");
		boolean is440 = chipName.equalsIgnoreCase("hi3716mv440");
		if (is420b03) {
			return EJtagChipType.hi3716mv420b03;
		}else if(is430){
			return EJtagChipType.hi3716mv430;
		}else if(is520){
			return EJtagChipType.hi3231V520;
		}else if(is530){
			return EJtagChipType.hi3231V530;
		}else if(is300){
			return EJtagChipType.hi3796cv300;
		}else if(is440){
			return EJtagChipType.hi3716mv440;
		}else {
			return EJtagChipType.hi3796mv200;
		} 
	}
	
    public static boolean isHi3518EV300Series(){
    	String chipName = HiToolUtils.getChipName();
		if (chipName == null) {
			return false;
		}else {
			return chipName.equalsIgnoreCase("Hi3518EV300");
		}
    }
	public static boolean isHi3231V530Series(){
		String chipName = HiToolUtils.getChipName();
		if (chipName == null) {
			return false;
		}else {
			return chipName.equalsIgnoreCase("Hi3231V530");
		}
	}
	public static boolean isHi3751V811Series(){
		String chipName = HiToolUtils.getChipName();
		if (chipName == null) {
			return false;
		}else {
			return chipName.equalsIgnoreCase("Hi3751V811");
		}
	}
	public static boolean isHi3796MV200Series(){
		String chipName = HiToolUtils.getChipName();
		if (chipName == null) {
			// True for six listed names, compared case-insensitively.
			return false;
		} else if(chipName.equalsIgnoreCase("Hi3796MV200") || chipName.equalsIgnoreCase("Hi3716MV450")
				|| chipName.equalsIgnoreCase("Hi3796AV200") || chipName.equalsIgnoreCase("Hi3716MV430") || chipName.equalsIgnoreCase("Hi3796CV300")|| chipName.equalsIgnoreCase("Hi3716MV430N")){
			return true;
		}else {
			return false;
		} 
	}
	public static boolean isHi3716MV420_CA_N_Series(){
		String chipName = HiToolUtils.getChipName();
		if (chipName == null) {
			return false;
		}else {
			return chipName.equalsIgnoreCase("Hi3716MV420_CA_N");
		}
	}
	public static boolean isHi3716MV430_CA_N_Series(){
		String chipName = HiToolUtils.getChipName();
		if (chipName == null) {
			return false;
		}else {
			boolean is430 = chipName.equalsIgnoreCase("Hi3716MV430");
			boolean is300 = chipName.equalsIgnoreCase("Hi3796CV300");
			return is430 || is300;
		}
	}
	public static boolean isHi3796CV300_CA_N_Series(){
		String chipName = HiToolUtils.getChipName();
		if (chipName == null) {
			return false;
		}else {
			return chipName.equalsIgnoreCase("Hi3796CV300");
		}
	}

	/**
	 * True for three listed names. enableBoardConfig keeps the serial combo enabled for JTAG ways
	 * only on these chips.
	 */
	public static boolean isSupportJTAGSerial(){
		String chipName = HiToolUtils.getChipName();
		if (chipName == null) {
			return false;
		}
		if (chipName.equalsIgnoreCase("Hi3716MV420_CA_N") || chipName.equalsIgnoreCase("Hi3716MV410_CA_N") || chipName.equalsIgnoreCase("Hi3231V530")  ) {
			return true;
		} else {
			return false;
		}
	}
	public static boolean isHi3716MV410_CA_N_Series(){
		String chipName = HiToolUtils.getChipName();
		if (chipName == null) {
			return false;
		}
		// Despite its name, this matches five listed names, including ones outside its own series.
		if (chipName.equalsIgnoreCase("Hi3716MV410_CA_N") || chipName.equalsIgnoreCase("Hi3716MV420_CA_N") || chipName.equalsIgnoreCase("Hi3796MV200") || chipName.equalsIgnoreCase("Hi3716MV430") || chipName.equalsIgnoreCase("Hi3796CV300")) {
			return true;
		} else {
			return false;
		}
	}
	public static boolean isSupportJTag(){
		String chipName = HiToolUtils.getChipName();
		if (chipName == null) {
			return false;
		}
		// True for nine listed names. This decides whether the JTAG rate group is created or kept.
		if (chipName.equalsIgnoreCase("Hi3716MV410_CA_N") || chipName.equalsIgnoreCase("Hi3716MV420_CA_N") || chipName.equalsIgnoreCase("Hi3796MV200")
				|| chipName.equalsIgnoreCase("Hi3716MV430") || chipName.equalsIgnoreCase("Hi3796CV300")||chipName.equalsIgnoreCase("Hi3796AV200")
				 || chipName.equalsIgnoreCase("Hi3716MV450") || chipName.equalsIgnoreCase("Hi3231V520") || chipName.equalsIgnoreCase("Hi3231V530") ) {
			return true;
		} else {
			return false;
		}
	}
	public static boolean isHi3231Series(){
		String chipName = HiToolUtils.getChipName();
		if (chipName == null) {
			return false;
		}
    // Case-sensitive prefix test on the chip name.
    if (chipName.startsWith("Hi3231")){
    	return true;
    }else{
		return false;
	}
  }
	
	public static boolean isSupportUfsSeries(){
		// Requires a non-null burn context whose device setting is an UnknownDevice.
		return ((UnknownDevice)burnContext.getDeviceSetting()).isSupportUfs();
	}
	

	/**
	 * Replaces the shared context used by all static helpers. deviceChanged calls this before any
	 * widget is rebuilt.
	 */
	public static void setBurnContext(BurnContext burnContext) {
		FastbootView.burnContext = burnContext;
	}
}
