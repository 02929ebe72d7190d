/*
 * Holds a board's MAC, IP, subnet mask and gateway, and fills any missing ones when the object is
 * built. For ToolType.Composite the constructor reads client values from FastbootPreferences and
 * writes back the ones it derives; other tool types copy the board settings held by BurnConfig. A
 * blank IP is derived from the server IP chosen by getServerIPForBoradIP, and a blank gateway or
 * mask comes from the host interface whose IP equals that server IP. load, save and convert turn a
 * list of boards into one string, with ';' between boards and ',' between the four fields in
 * toString's order.
 */
package com.selnelor.fastboot.model;

import com.selnelor.fastboot.model.config.BurnConfig;
import com.selnelor.fastboot.model.define.IConfig;
import com.selnelor.fastboot.preferences.FastbootPreferences;
import com.selnelor.fastboot.utilitily.IPUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BoardConfig implements IConfig {
	/**
	 * Read once when the class loads and shared by every instance; the constructor and init
	 * methods only read it.
	 */
	public static final List<PCNetworkInfo> pcNetworkInfoList = IPUtils.getPCNetworkInfo();
	private String mac = null;
	private String ip = "192.168.1.2";
	private String subnetMask = "255.255.255.0";
	private String gateway = "192.168.1.1";
	public static final String DIVIDEE_SYMBOLS1 = ",";
	public static final String DIVIDEE_SYMBOLS2 = ";";
	/**
	 * Neither frequency nor smallboradmodel is set by the constructor or written by toString, so
	 * both start at 0 and are lost in a save/load round trip.
	 */
	private int frequency;
	private int smallboradmodel;
	private ToolType toolType;

	public BoardConfig(final ToolType toolType){
		this.toolType = toolType;
		if(toolType==ToolType.Composite) {
			// With no server IP the constructor returns here, so the field defaults stay and mac
			// stays null.
			String serverIP = getServerIPForBoradIP();
			if(serverIP==null) {
				return;
			}
			// A client IP saved in preferences wins. Otherwise the last group of the server IP is
			// replaced by 0 (w.x.y.z becomes w.x.y.0), and that value is saved for later runs.
			String ip = FastbootPreferences.CONFIG.getClientIP();
			if(!IPUtils.isBlank(ip))this.ip = ip;
			else if(serverIP.lastIndexOf(".")>0){
				ip = serverIP.substring(0, serverIP.lastIndexOf("."))+".0";
				this.ip = ip;
				FastbootPreferences.CONFIG.setClientIP(ip);
			}
			String Gateway = FastbootPreferences.CONFIG.getClientGateway();
			if(!IPUtils.isBlank(Gateway)) {
				this.gateway = Gateway;
			}else {
				// Scans every host interface, and the last one whose IP equals serverIP and whose
				// gateway contains a dot sets it. If the list is null or empty the default gateway
				// is saved instead; if no entry matches, nothing is saved.
				if(pcNetworkInfoList!=null) {
					if(pcNetworkInfoList.size() > 0) {
						for(int i=0;i<pcNetworkInfoList.size();i++) {
							PCNetworkInfo pcNetworkInfo = pcNetworkInfoList.get(i);
							String localIP = pcNetworkInfo.getIp();
							String localGateway = pcNetworkInfo.getGateway();
							if(serverIP.equalsIgnoreCase(localIP)) {
								if(localGateway.lastIndexOf(".")>0) {
									this.gateway = localGateway;
									FastbootPreferences.CONFIG.setClientGateway(localGateway);
								}
							}
						}
					} else {
						FastbootPreferences.CONFIG.setClientGateway(this.gateway);
					}
				} else {
					FastbootPreferences.CONFIG.setClientGateway(this.gateway);
				}
			}
			// Same lookup as the gateway above, using each interface's subnet mask.
			String netmask = FastbootPreferences.CONFIG.getClientNetmask();
			if(!IPUtils.isBlank(netmask)) {
				this.subnetMask = netmask;
			}else {
			  if(pcNetworkInfoList!=null) {
			    if(pcNetworkInfoList.size() > 0) {
					for(int i=0;i<pcNetworkInfoList.size();i++) {
						PCNetworkInfo pcNetworkInfo = pcNetworkInfoList.get(i);
						String localIP = pcNetworkInfo.getIp();
						String localSubNetMask = pcNetworkInfo.getSubnetMask();
						if(serverIP.equalsIgnoreCase(localIP)) {
							if(localSubNetMask.lastIndexOf(".")>0) {
								this.subnetMask = localSubNetMask;
								FastbootPreferences.CONFIG.setClientNetmask(localSubNetMask);
							}
						}
					}
				  }else {
					  FastbootPreferences.CONFIG.setClientNetmask(subnetMask);
				  }
			    } else {
			    	FastbootPreferences.CONFIG.setClientNetmask(subnetMask);
			    }
			}
			// A preference MAC is used only if IPUtils.isValidMac accepts it; a generated MAC is
			// not written back to preferences.
			String gestureMac = FastbootPreferences.CONFIG.getClientMac();
			if(IPUtils.isValidMac(gestureMac)) {
				this.mac = gestureMac;
			}else {
				mac = IPUtils.generatorMAC();
			}
		}else {
			String serverIP = getServerIPForBoradIP();
			// Non-composite tools copy BurnConfig's board settings. If there are none, the
			// constructor returns with the defaults and a null mac.
			BoardConfig boardConfig = BurnConfig.getBoardConfig();
			if(boardConfig ==null) {
				return;
			}
			String ip = boardConfig.getIp();
			String gateway = boardConfig.getGateway();
			String subnetMask = boardConfig.getSubnetMask();
			String mac = boardConfig.getMac();
			// serverIP may be null here, and initIP, initGateway and initSubnetMask then keep the
			// defaults when their own value is blank.
			initIP(toolType,serverIP, ip);
			initGateway(toolType,serverIP, gateway);
			initSubnetMask(toolType,serverIP, subnetMask);
			initMac(mac);
		}
	}

	/**
	 * Keeps the given mac only if IPUtils.isValidMac accepts it; otherwise it asks
	 * IPUtils.generatorMAC for a new one.
	 */
	private void initMac(String mac) {
		if(IPUtils.isValidMac(mac)) {
			this.mac = mac;
		}else {
			this.mac = IPUtils.generatorMAC();
		}
	}

	/**
	 * A non-blank mask wins; otherwise the mask of the last matching interface is used. If
	 * serverIP is null or no interface matches, the default stays. platformType is not read.
	 */
	private void initSubnetMask(ToolType platformType, String serverIP, String subnetMask) {
		if(!IPUtils.isBlank(subnetMask)) {
			this.subnetMask = subnetMask;
		}else {
			if(pcNetworkInfoList!=null) {
				if(pcNetworkInfoList.size() > 0) {
					for(int i=0;i<pcNetworkInfoList.size();i++) {
						PCNetworkInfo pcNetworkInfo = pcNetworkInfoList.get(i);
						String localIP = pcNetworkInfo.getIp();
						String localSubNetMask = pcNetworkInfo.getSubnetMask();
						if(serverIP!=null && serverIP.equalsIgnoreCase(localIP)) {
							if(localSubNetMask.lastIndexOf(".")>0) {
								this.subnetMask = localSubNetMask;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Same rule as initSubnetMask, applied to the gateway.
	 */
	private void initGateway(ToolType platformType, String serverIP, String gateway) {
		if(!IPUtils.isBlank(gateway)) {
			this.gateway = gateway;
		}else {
			if(pcNetworkInfoList!=null) {
				if(pcNetworkInfoList.size() > 0) {
					for(int i=0;i<pcNetworkInfoList.size();i++) {
						PCNetworkInfo pcNetworkInfo = pcNetworkInfoList.get(i);
						String localIP = pcNetworkInfo.getIp();
						String localGateway = pcNetworkInfo.getGateway();
						if(serverIP!=null && serverIP.equalsIgnoreCase(localIP)) {
							if(localGateway.lastIndexOf(".")>0) {
								this.gateway = localGateway;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * If ip is blank and serverIP is null or has no dot past index 0, the ip field keeps its
	 * current value.
	 */
	private void initIP(ToolType platformType, String serverIP, String ip) {
		if(!IPUtils.isBlank(ip)) {
			this.ip = ip;
		}else if(serverIP!=null && serverIP.lastIndexOf(".")>0){
			String defaultIpAddress = "0.0.0.0";
			defaultIpAddress = serverIP.substring(0, serverIP.lastIndexOf("."))+".0";
			this.ip = defaultIpAddress;
		}
	}

	/**
	 * The configured IP is used when it passes isValidIP and is among IPUtils.getServerIps();
	 * otherwise the first of those IPs is used. If the configured IP fails isValidIP,
	 * InetAddress.getLocalHost() is tried, and the first server IP is used only if that lookup
	 * throws. Returns null when no candidate exists.
	 */
	private String getServerIPForBoradIP() {
		String realServerIP = null;
		String serverIP = null;
		if(toolType ==ToolType.Composite) {
			serverIP = FastbootPreferences.CONFIG.getServerIP();
		}else {
			if(BurnConfig.getLocalConfig()!=null) {
				serverIP = BurnConfig.getLocalConfig().getServerIp();
			}
		}
		String[] ips = IPUtils.getServerIps();
		if(IPUtils.isValidIP(serverIP))
		{
			if(Arrays.asList(ips).contains(serverIP)){
				realServerIP = serverIP;
			}
			else
			{
				if(ips.length > 0)
				{
					realServerIP = ips[0];
				}
			}
		}
		else
		{
			try {
				InetAddress addr = InetAddress.getLocalHost();
				realServerIP = addr.getHostAddress().toString();
			} catch (UnknownHostException e) {
				if(ips.length > 0)
				{
					realServerIP = ips[0];
				}
			}
		}
		return realServerIP;
	}

	public String getGateway() {
		return gateway;
	}

	public String getIp(){
		return ip;
	}
	public String getMac(){
		return mac;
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
	public void setMac(String mac) {
		this.mac = mac;
	}
	public void setSubnetMask(String subnetMask) {
		this.subnetMask = subnetMask;
	}

	/**
	 * Each ';'-separated entry goes through convert, and malformed entries are skipped; an empty
	 * string gives an empty list. Each entry builds a new BoardConfig, which reruns the
	 * constructor's defaulting (including its preference writes for Composite) before convert
	 * overwrites the four fields.
	 */
	public static List<BoardConfig> load(ToolType toolType) {
		List<BoardConfig> boardConfig2s = new ArrayList<BoardConfig>();
		BoardConfig convert = null;
		String str = FastbootPreferences.CONFIG.getClientWholeConfig();
		String[] cfgs = str.split(DIVIDEE_SYMBOLS2);
		for(String config:cfgs){
			convert = convert(config,toolType);
			if(convert!=null){
				boardConfig2s.add(convert);
			}
		}
		return boardConfig2s;
	}

	/**
	 * Inverse of load: each board's toString joined by ';' with no trailing separator, and an
	 * empty list gives "". A null mac is written as the text "null".
	 */
	public static String save(List<BoardConfig> boardConfigs){
		StringBuilder sb = new StringBuilder();
		for (BoardConfig boardConfig2 : boardConfigs) {
			if(sb.length()>0){
				sb.append(DIVIDEE_SYMBOLS2);
			}
			sb.append(boardConfig2.toString());
		}
		return sb.toString();
	}

	// Expected format: mac,ip,subnetMask,gateway
	public static BoardConfig convert(String setting, ToolType toolType){
		String[] value = setting.split(DIVIDEE_SYMBOLS1);

		// String.split drops trailing empty strings, so "m,i,s," gives three fields and returns
		// null. A field containing a comma also breaks the count.
		if(value.length!=4){
			return null;
		}
		// The full constructor defaulting runs first, then the setters replace all four fields,
		// even with blank strings.
		BoardConfig boardConfig = new BoardConfig(toolType);
		boardConfig.setMac(value[0]);
		boardConfig.setIp(value[1]);
		boardConfig.setSubnetMask(value[2]);
		boardConfig.setGateway(value[3]);
		return boardConfig;
	}

	public int getFrequency() {
		return frequency;
	}
	public void setFrequency(int frequency) {
		this.frequency = frequency;
	}
	public int getSmallboradmodel() {
		return smallboradmodel;
	}
	public void setSmallboradmodel(int smallboradmodel) {
		this.smallboradmodel = smallboradmodel;
	}

	@Override
	public String toString() {
		// The field order must match the indices convert reads, or a save/load round trip swaps
		// fields.
		return mac+DIVIDEE_SYMBOLS1+ip+DIVIDEE_SYMBOLS1+subnetMask+DIVIDEE_SYMBOLS1+gateway;
	}
}
