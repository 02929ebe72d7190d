package com.selnelor.fastboot.model;

/**
 * Address, subnet mask and gateway of one network adapter of this PC.
 */
public class PCNetworkInfo {
	private String ip;
	private String subnetMask;
	private String gateway;

	public PCNetworkInfo(String ip, String subnetMask, String gateway) {
		this.ip = ip;
		this.subnetMask = subnetMask;
		this.gateway = gateway;
	}

	public String getIp() {
		return ip;
	}

	public String getSubnetMask() {
		return subnetMask;
	}

	public String getGateway() {
		return gateway;
	}
}
