/*
 * Holds a board's network settings and turns them into busybox shell lines. The constructor takes
 * the local host address as serverIp, and reads ip, subnet mask and gateway from Preferences. If
 * the local host cannot be resolved, the stack trace is printed and serverIp stays null. Setters
 * can change any value before the command builders run, and each builder reads the fields at call
 * time.
 */
package com.obvelin.huawei.ddrtraining.model.config;

import com.obvelin.huawei.ddrtraining.Preferences;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class BoardConfig {

	private String ip;
	private String subnetMask;
	private String gateway;
	private String serverIp;
	
	private String SPACE = " ";
	
	public BoardConfig(){
		try {
			this.serverIp = InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		this.ip = Preferences.getIPAddress();
		this.subnetMask = Preferences.getSubnetMask();
		this.gateway = Preferences.getGateway();
	}

	public String getServerIp() {
		return serverIp;
	}

	public void setServerIp(String serverIp) {
		this.serverIp = serverIp;
	}

	public String getGateway() {
		return gateway;
	}

	public String getIp() {
		return ip;
	}

	public String getSubnetMask() {
		return subnetMask;
	}

	public void setGateway(String gateway) {
		this.gateway = gateway;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}	

	public void setSubnetMask(String subnetMask) {
		this.subnetMask = subnetMask;
	}
	
	public String createSetIPMaskCommand(){
		return new StringBuilder("busybox ifconfig eth0").append(SPACE)
		.append(ip).append(SPACE)
		.append("netmask").append(SPACE)
		.append(subnetMask).append("\n").toString();
	}
	
	/**
	 * With filename a.bin this gives "busybox tftp -r a.bin <serverIp> -g" plus a newline.
	 */
	public String createTFTPCommand(String filename){
		return new StringBuilder("busybox tftp -r").append(SPACE)
		.append(filename).append(SPACE)
		.append(serverIp).append(SPACE)
		.append("-g\n").toString();
	}
	
}
