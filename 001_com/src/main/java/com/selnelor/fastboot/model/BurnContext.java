/*
 * Gathers the settings for one burn operation: the local and board network configs, transfer way,
 * timing values, platform type, eMMC boot type, and the UI and device hooks. The two configs are
 * created once in the constructor and their references never change. Every other field is mutable
 * through its setter and starts with the default shown.
 */
package com.selnelor.fastboot.model;

import com.selnelor.fastboot.model.devices.IDeviceSetting;
import com.selnelor.fastboot.model.devices.IUIAdapter;

public class BurnContext {

	private final LocalConfig localConfig;
	private final BoardConfig boardConfig;

	/**
	 * Stays 0 until setJtagFrequency is called.
	 */
	private int jtagFrequency;

	private TransferWay transferWay = TransferWay.Net;
	private int dwTimeout = 13;

    private boolean usbToEthernet = false;
	
	private String emmcBootType = "boot";
	
	public boolean isUsbToEthernet() {
		return usbToEthernet;
	}

	public void setUsbToEthernet(boolean usbToEthernet) {
		this.usbToEthernet = usbToEthernet;
	}
	private PlatformType platformType = PlatformType.NonCA;


	/**
	 * Null until setUIAdapter is called; deviceSetting likewise stays null until set.
	 */
	private IUIAdapter UIAdapter;

	private IDeviceSetting deviceSetting;
	
	private boolean tftpOccupied;

	/**
	 * Constructing a BurnContext runs BoardConfig's network detection, which in GUI mode may write
	 * preferences.
	 */
	public BurnContext() {
		this.localConfig = new LocalConfig();
		this.boardConfig = new BoardConfig();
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

	public int getDwTimeout() {
		return dwTimeout;
	}

	public void setDwTimeout(int dwTimeout) {
		this.dwTimeout = dwTimeout;
	}

	public PlatformType getPlatformType() {
		return platformType;
	}

	public void setPlatformType(PlatformType type) {
		this.platformType = type;
	}

	public boolean isTftpOccupied() {
		return tftpOccupied;
	}

	public void setTftpOccupied(boolean tftpOccupied) {
		this.tftpOccupied = tftpOccupied;
	}
	
	public String getEmmcBootType() {
		return emmcBootType;
	}

	public void setEmmcBootType(String emmcBootType) {
		this.emmcBootType = emmcBootType;
	}
}
