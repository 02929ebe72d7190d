/*
 * Gathers the settings of one burn session. It holds a LocalConfig and a BoardConfig built once
 * from the tool type, plus values set later: transfer way, platform type, JTAG frequency, device
 * setting, UI adapter and flags. The defaults are network transfer, the NonCA platform, no
 * USB-to-Ethernet and TFTP not occupied.
 */
package com.selnelor.fastboot.model;

import com.selnelor.fastboot.model.devices.IDeviceSetting;
import com.selnelor.fastboot.model.devices.IUIAdapter;
import com.selnelor.fastboot.model.devices.unknown.UnknownDevice;

public class BurnContext {
	/**
	 * Final and assigned only in the constructor, so a different local or board config needs a new
	 * context.
	 */
	private final  LocalConfig localConfig ;
	private final BoardConfig boardConfig;
	private int jtagFrequency;
	private TransferWay transferWay = TransferWay.Net;
	private boolean usbToEthernet = false;
	public boolean isUsbToEthernet() {
		return usbToEthernet;
	}

	public void setUsbToEthernet(boolean usbToEthernet) {
		this.usbToEthernet = usbToEthernet;
	}

	private PlatformType platformType = PlatformType.NonCA;
	private IUIAdapter UIAdapter;
	/**
	 * Null until setDeviceSetting is called; until then isBVTMode returns false.
	 */
	private IDeviceSetting deviceSetting;
	private boolean tftpOccupied;

	public BurnContext(ToolType toolType){
		localConfig = new LocalConfig(toolType);
		boardConfig = new BoardConfig(toolType);
	}
	public LocalConfig getLocalConfig() {
		return localConfig;
	}
	public IDeviceSetting getDeviceSetting() {
		return deviceSetting;
	}
	public void setDeviceSetting(IDeviceSetting deviceSetting) {
		this.deviceSetting = deviceSetting;
	}
	public BoardConfig getBoardConfig() {
		return boardConfig;
	}
	public IUIAdapter getUIAdapter() {
		return UIAdapter;
	}
	public void setUIAdapter(IUIAdapter uIAdapter) {
		UIAdapter = uIAdapter;
	}
	public int getJtagFrequency() {
		return jtagFrequency;
	}
	public void setJtagFrequency(int jtagFrequency) {
		this.jtagFrequency = jtagFrequency;
	}
	public TransferWay getTransferWay() {
		return transferWay;
	}
	public void setTransferWay(TransferWay transferWay) {
		this.transferWay = transferWay;
	}
	public PlatformType getPlatformType() {
		return platformType;
	}

	public void setPlatformType(PlatformType type) {
		platformType = type;
	}
	/**
	 * True for a device whose .chip file says TYPE=BVT.
	 */
	public boolean isBVTMode() {
		// Calling equalsIgnoreCase on the literal means a null TYPE value gives false instead of
		// throwing.
		return deviceSetting instanceof UnknownDevice
				&& "BVT".equalsIgnoreCase(((UnknownDevice) deviceSetting).getProperties().queryForString("TYPE"));
	}
	public boolean isTftpOccupied() {
		return tftpOccupied;
	}
	public void setTftpOccupied(boolean tftpOccupied) {
		this.tftpOccupied = tftpOccupied;
	}
}
