/*
 * Holds the network settings (IP, subnet mask, gateway, MAC) for a board and turns lists of them
 * to and from a single preference string. The constructor first picks a server IP on this host. It
 * then fills each field from saved values, or from the host adapter whose IP matches that server
 * IP. In GUI mode it reads and writes FastbootPreferences; in command-line mode it reads the
 * BoardConfig held by BurnConfig and writes nothing back. Each entry is stored as four
 * comma-separated fields, and entries are joined with semicolons.
 */
package com.selnelor.fastboot.model;

import com.selnelor.fastboot.model.config.BurnConfig;
import com.selnelor.fastboot.model.define.IConfig;
import com.selnelor.fastboot.preferences.FastbootPreferences;
import com.selnelor.fastboot.utilitily.HiToolUtils;
import com.selnelor.fastboot.utilitily.IPUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BoardConfig implements IConfig {

	/**
	 * Separates the four fields of one entry in toString and convert.
	 */
	public static final String DIVIDEE_SYMBOLS1 = ",";

	/**
	 * Separates entries in the whole-config string used by load and save.
	 */
	public static final String DIVIDEE_SYMBOLS2 = ";";

	/**
	 * Read once when the class is initialised and shared by every instance. Each lookup below
	 * treats null or empty as having no host adapters.
	 */
	public final static List<PCNetworkInfo> pcNetworkInfoList = IPUtils.getPCNetworkInfo();

	/**
	 * These defaults survive whenever neither saved settings nor a matching host adapter supply a
	 * value, including when the constructor returns early.
	 */
	private String mac = "15:94:67:dc:32:92";
	private String ip = "192.168.1.2";
	private String subnetMask = "255.255.255.0";
	private String gateway = "192.168.1.1";
	private int frequency = 13;
	private int smallboradmodel = 0;
	private int udpPort = 5554;
	private boolean isSocket = false;

	private String serialServerIp = "192.168.23.233";
	private short serialServerPort = 10029;

	public boolean isGeneratorMAC() {
		return isGeneratorMAC;
	}

	public void setGeneratorMAC(boolean isGeneratorMAC) {
		this.isGeneratorMAC = isGeneratorMAC;
	}

	/**
	 * Only stored and returned here; the constructor decides whether to generate a MAC from the
	 * validity of the saved one, not from this flag.
	 */
	private boolean isGeneratorMAC = false;

	public BoardConfig() {
		// GUI branch: a saved preference wins when it is non-blank. Otherwise a value is derived,
		// and for IP, gateway and mask the derived or default value may be saved back, so the next
		// construction reads it directly.
		if (!HiToolUtils.isCmdLine()) {
			String serverIP = getServerIPForBoradIP();
			// With no usable server IP, every field keeps its default and nothing is saved.
			if (serverIP == null) {
				return;
			}

			String ip = FastbootPreferences.CONFIG.getClientIP();
			if (!IPUtils.isBlank(ip)) {
				this.ip = ip;
			} else {
				if (serverIP.lastIndexOf(".") > 0) {
					String defaultIpAddress = serverIP.substring(0, serverIP.lastIndexOf("."))
							+ ".0";
					this.ip = defaultIpAddress;
					FastbootPreferences.CONFIG.setClientIP(defaultIpAddress);
				}
			}

			String gateway = FastbootPreferences.CONFIG.getClientGateway();
			if (!IPUtils.isBlank(gateway)) {
				this.gateway = gateway;
			} else {
				if (pcNetworkInfoList != null) {
					if (pcNetworkInfoList.size() > 0) {
						// Every adapter whose IP equals the server IP is checked, so with several
						// matches the last one wins. A non-empty list with no match keeps the
						// default gateway and saves nothing.
						for (int i = 0; i < pcNetworkInfoList.size(); i++) {
							PCNetworkInfo pcNetworkInfo = pcNetworkInfoList.get(i);
							String localGateway = pcNetworkInfo.getGateway();
							String localIp = pcNetworkInfo.getIp();
							if (serverIP.equalsIgnoreCase(localIp) && localGateway.lastIndexOf(".") > 0) {
								this.gateway = localGateway;
								FastbootPreferences.CONFIG.setClientGateway(localGateway);
							}
						}
					} else {
						FastbootPreferences.CONFIG.setClientGateway(this.gateway);
					}
				} else {
					FastbootPreferences.CONFIG.setClientGateway(this.gateway);
				}

			}

			String subnetMask = FastbootPreferences.CONFIG.getClientNetmask();
			if (!IPUtils.isBlank(subnetMask)) {
				this.subnetMask = subnetMask;
			} else {
				// The netmask is looked up the same way as the gateway, in setNetEnvironment.
				setNetEnvironment(serverIP);
			}

			String mac = FastbootPreferences.CONFIG.getClientMac();
			if (IPUtils.isValidMac(mac)) {
				this.mac = mac;
			} else {
				// A generated MAC is used only for this instance; unlike IP, gateway and mask, it
				// is not written to preferences.
				this.mac = IPUtils.generatorMAC();
			}


		} else {
			// Command-line branch: the values come from BurnConfig's board config. Both that
			// config and a server IP are required, otherwise the defaults remain. The init methods
			// follow the GUI rules but save nothing.
			String serverIP = getServerIPForBoradIP();
			BoardConfig boardConfig = BurnConfig.getBoardConfig();
			if (serverIP == null || boardConfig == null) {
				return;
			}
			String ip = boardConfig.getIp();
			String gateway = boardConfig.getGateway();
			String subnetMask = boardConfig.getSubnetMask();
			String mac = boardConfig.getMac();

			initIP(serverIP, ip);
			initGateway(serverIP, gateway);
			initSubnetMask(serverIP, subnetMask);
			initMac(mac);
		}
	}

	/**
	 * Sets subnetMask from the last adapter matching serverIP and saves it. When the adapter list
	 * is null or empty, it saves the current mask instead.
	 */
	private void setNetEnvironment(String serverIP) {
		if (pcNetworkInfoList != null) {
			if (pcNetworkInfoList.size() > 0) {
				for (int i = 0; i < pcNetworkInfoList.size(); i++) {
					PCNetworkInfo pcNetworkInfo = pcNetworkInfoList.get(i);
					String localSubnetMask = pcNetworkInfo.getSubnetMask();
					String localIp = pcNetworkInfo.getIp();
					if (serverIP.equalsIgnoreCase(localIp) && localSubnetMask.lastIndexOf(".") > 0) {
						subnetMask = localSubnetMask;
						FastbootPreferences.CONFIG.setClientNetmask(localSubnetMask);
					}
				}
			} else {
				FastbootPreferences.CONFIG.setClientNetmask(subnetMask);
			}
		} else {
			FastbootPreferences.CONFIG.setClientNetmask(subnetMask);
		}
	}

	private void initMac(String mac) {
		if (IPUtils.isValidMac(mac)) {
			this.mac = mac;
		} else {
			this.mac = IPUtils.generatorMAC();
		}
	}

	private void initSubnetMask(String serverIP, String subnetMask) {
		if (!IPUtils.isBlank(subnetMask)) {
			this.subnetMask = subnetMask;
		} else {
			if (pcNetworkInfoList != null && pcNetworkInfoList.size() > 0) {
				for (int i = 0; i < pcNetworkInfoList.size(); i++) {
					PCNetworkInfo pcNetworkInfo = pcNetworkInfoList.get(i);
					String localSubnetMask = pcNetworkInfo.getSubnetMask();
					String localIp = pcNetworkInfo.getIp();
					if (serverIP.equalsIgnoreCase(localIp) && localSubnetMask.lastIndexOf(".") > 0) {
						this.subnetMask = localSubnetMask;
					}
				}
			}
		}
	}

	/**
	 * Blank input falls back to the gateway of the last host adapter whose IP equals serverIP; if
	 * none matches, the default stays.
	 */
	private void initGateway(String serverIP, String gateway) {
		if (!IPUtils.isBlank(gateway)) {
			this.gateway = gateway;
		} else {
			if (pcNetworkInfoList != null && pcNetworkInfoList.size() > 0) {
				for (int i = 0; i < pcNetworkInfoList.size(); i++) {
					PCNetworkInfo pcNetworkInfo = pcNetworkInfoList.get(i);
					String localGateway = pcNetworkInfo.getGateway();
					String localIp = pcNetworkInfo.getIp();
					if (serverIP.equalsIgnoreCase(localIp) && localGateway.lastIndexOf(".") > 0) {
						this.gateway = localGateway;
					}
				}
			}
		}
	}

	/**
	 * Same derivation as the GUI branch: a non-blank ip is taken as is, else the server IP with
	 * its last octet replaced by 0.
	 */
	private void initIP(String serverIP, String ip) {
		if (!IPUtils.isBlank(ip)) {
			this.ip = ip;
		} else {
			if (serverIP.lastIndexOf(".") > 0) {
				String defaultIpAddress = serverIP.substring(0, serverIP.lastIndexOf("."))
						+ ".0";
				this.ip = defaultIpAddress;
			}
		}
	}


	/**
	 * Chooses the host IP that board settings are derived from. A configured IP that passes
	 * isValidIP is used only if IPUtils.getServerIps lists it; otherwise the first listed IP is
	 * used. An invalid one falls back to the local host address, or to the first listed IP if the
	 * host can't be resolved. Returns null when no candidate exists.
	 */
	private String getServerIPForBoradIP() {
		String serverIp = null;
		String configServerIP = null;
		if (!HiToolUtils.isCmdLine()) {
			configServerIP = FastbootPreferences.CONFIG.getServerIP();
		} else {
			if (BurnConfig.getLocalConfig() != null) {
				configServerIP = BurnConfig.getLocalConfig().getServerIp();
			}
		}
		String[] serverIps = IPUtils.getServerIps();
		if (IPUtils.isValidIP(configServerIP)) {
			if (Arrays.asList(serverIps).contains(configServerIP)) {
				serverIp = configServerIP;
			} else {
				if (serverIps.length > 0) {
					serverIp = serverIps[0];
				}
			}
		} else {
			try {
				serverIp = InetAddress.getLocalHost().getHostAddress();
			} catch (UnknownHostException e) {
				if (serverIps.length > 0) {
					serverIp = serverIps[0];
				}
			}
		}
		return serverIp;
	}

	public String getGateway() {
		return gateway;
	}

	public String getIp() {
		return ip;
	}

	public String getMac() {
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


	public int getUdpPort() {
		return udpPort;
	}

	public void setUdpPort(int port) {
		this.udpPort = port;
	}

	/**
	 * Rebuilds the list from the saved whole-config string. Entries that don't split into exactly
	 * four fields are dropped, so an empty string yields an empty list. Each kept entry runs the
	 * full constructor first, then its setters overwrite the four network fields.
	 */
	public static List<BoardConfig> load() {
		List<BoardConfig> boardConfigs = new ArrayList<BoardConfig>();
		String[] config = FastbootPreferences.CONFIG.getClientWholeConfig().split(DIVIDEE_SYMBOLS2);
		BoardConfig convert = null;
		for (String string : config) {
			convert = convert(string);
			if (convert != null) {
				boardConfigs.add(convert);
			}
		}
		return boardConfigs;
	}

	/**
	 * Inverse of load: joins each entry's toString with semicolons, with no trailing separator. An
	 * empty list gives an empty string.
	 */
	public static String save(List<BoardConfig> boardConfigs) {
		StringBuilder sb = new StringBuilder();
		for (BoardConfig boardConfig : boardConfigs) {
			if (sb.length() > 0) {
				sb.append(DIVIDEE_SYMBOLS2);
			}
			sb.append(boardConfig.toString());
		}
		return sb.toString();
	}



	public static BoardConfig convert(String setting) {
		String[] value = setting.split(DIVIDEE_SYMBOLS1);
		if (value.length != 4) {
			return null;
		}

		BoardConfig boardConfig = new BoardConfig();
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

	public boolean isSocket() {
		return isSocket;
	}

	public void setSocket(boolean isSocket) {
		this.isSocket = isSocket;
	}

	public String getSerialServerIp() {
		return serialServerIp;
	}

	public void setSerialServerIp(String setSerialServerIp) {
		this.serialServerIp = setSerialServerIp;
	}

	public short getSerialServerPort() {
		return serialServerPort;
	}

	public void setSerialServerPort(short serialServerPort) {
		this.serialServerPort = serialServerPort;
	}

	/**
	 * Writes only the four network fields, in the order convert reads them; port, frequency and
	 * serial-server settings are not part of what save stores.
	 */
	@Override
	public String toString() {
		return getMac() + DIVIDEE_SYMBOLS1 + getIp() + DIVIDEE_SYMBOLS1
				+ getSubnetMask() + DIVIDEE_SYMBOLS1 + getGateway();
	}
}
