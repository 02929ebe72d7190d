/*
 * Finds the host's IPv4 addresses and subnet data, validates and compares IP and MAC strings, and
 * generates random MAC addresses. getServerIps filters the addresses gathered by getAllIPs, which
 * falls back to a second interface scan on 32-bit Windows when the first scan finds nothing.
 * getPCNetworkInfo calls getLocalMachineInfo three times to run ipconfig /all, pairs the address,
 * mask and gateway lists by position, and stores the pairs in a static list that
 * getPcNetworkInfoList returns. On failure it shows an error dialog through the SWT display.
 */
package com.selnelor.fastboot.utilitily;

import com.selnelor.fastboot.Messages;
import com.selnelor.fastboot.model.PCNetworkInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

/**
 * 
 * IP工具类
 * 
 */
public class IPUtils {

	final static String KEY_INTERFACES = "SYSTEM\\CurrentControlSet\\services\\Tcpip\\Parameters\\Interfaces";
	final static String KEY_DHCP = "EnableDHCP";
	final static String KEY_IP = "IPAddress";
	final static String KEY_DHCP_IP = "DhcpIPAddress";

	final static String DOT = ".";
	/**
	 * generatorMAC starts every address with this octet; MAC_SEPARATOR is used both to build MAC
	 * strings and to split them.
	 */
	static String MAC_START = "00";
	static String MAC_SEPARATOR = ":";

	/**
	 * 获取所有网卡的IPv4地址
	 * 
	 * @return
	 */
	private static List<String> loadFromWin32Registry() {
		// Keeps only the IPv4 addresses of every interface; a SocketException is printed and
		// whatever was gathered so far is returned.
		List<String> ipList = new ArrayList<String>();
		try {
			Enumeration<NetworkInterface> networkInterfaces = NetworkInterface
					.getNetworkInterfaces();
			while (networkInterfaces.hasMoreElements()) {
				NetworkInterface networkInterface = networkInterfaces
						.nextElement();
				Enumeration<InetAddress> inetAddresses = networkInterface
						.getInetAddresses();
				while (inetAddresses.hasMoreElements()) {
					InetAddress inetAddress = inetAddresses.nextElement();
					if (inetAddress != null
							&& inetAddress instanceof Inet4Address) {
						String ip = inetAddress.getHostAddress();
						ipList.add(ip);
					}
				}

			}
			return ipList;
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return ipList;
	}

	/**
	 * 获取本机所有IP
	 * 
	 * @return
	 */
	private static List<String> getAllIPs() {
		List<String> result = new ArrayList<String>();
		try {
			Enumeration<NetworkInterface> network = NetworkInterface
					.getNetworkInterfaces();
			// A null interface enumeration is the only case that returns null, and getServerIps
			// passes that null on.
			if (network == null) {
				return null;
			}
			while (network.hasMoreElements()) {
				NetworkInterface net = network.nextElement();
				Enumeration<InetAddress> a = net.getInetAddresses();
				while (a.hasMoreElements()) {
					InetAddress addr = a.nextElement();
					result.add(addr.getHostAddress());
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}

		if (result.size() > 0) {
			return result;
		} else {
			// The fallback runs only on win32 with x86 architecture, and only when the first scan
			// found no address. Its entries are added only if they are not yet present and pass
			// isValidIP, so duplicates within the fallback list are dropped.
			if ((!"win32".equals(Platform.getOS()) || !"x86"
					.equalsIgnoreCase(Platform.getOSArch()))) {
				return result;
			}

			final List<String> loadFrom = loadFromWin32Registry();
			for (String ip : loadFrom) {
				if (result.contains(ip)) {
					continue;
				}
				if (!isValidIP(ip)) {
					continue;
				}
				result.add(ip);
			}
			return result;
		}

	}

	/**
	 * 
	 * 获取服务器IP列表，只限于ipv4
	 * 
	 * @return
	 */
	public static String[] getServerIps() {
		List<String> allIPs = getAllIPs();
		List<String> ipv4 = new ArrayList<String>();
		if (allIPs == null) {
			return null;
		}

		for (String ip : allIPs) {
			if (ip.indexOf(":") != -1 || ip.contains("127.0.0")) {
				continue;
			}
			ipv4.add(ip);
		}
		return ipv4.toArray(new String[ipv4.size()]);
	}

	/**
	 * 判断 ip1, ip2 是否属于同一个局域网内
	 * 
	 * @param ip1
	 * @param ip2
	 * @param subnetMask
	 * @return
	 */
	public static boolean isOnTheSameNetIP(String ip1, String ip2,
			String subnetMask) {
		// Each of the three strings must split on dots into exactly four parts, or the answer is
		// false.
		StringTokenizer tokenizer1 = new StringTokenizer(ip1, DOT);
		int countTokens = tokenizer1.countTokens();
		if (countTokens != 4) {
			return false;
		}

		StringTokenizer tokenizer2 = new StringTokenizer(ip2, DOT);
		countTokens = tokenizer2.countTokens();
		if (countTokens != 4) {
			return false;
		}

		StringTokenizer tokenizerSubnetMask = new StringTokenizer(subnetMask,
				DOT);
		countTokens = tokenizerSubnetMask.countTokens();
		if (countTokens != 4) {
			return false;
		}

		for (int index = 0; index < 4; index++) {
			if (tokenizer1.hasMoreElements() && tokenizer2.hasMoreElements()
					&& tokenizerSubnetMask.hasMoreElements()) {
				long tokenizer1L = Long.parseLong((String) tokenizer1
						.nextElement());
				long tokenizer2L = Long.parseLong((String) tokenizer2
						.nextElement());
				long tokenizerGatewayL = Long
						.parseLong((String) tokenizerSubnetMask.nextElement());

				if ((tokenizer1L & tokenizerGatewayL) != (tokenizer2L & tokenizerGatewayL)) {
					return false;
				}
			} else {
				return false;
			}
		}

		return true;
	}

	/**
	 * 随机生成MAC选择位（0-9 或 a-f）
	 * 
	 * @param random
	 * @return
	 */
	private static char generatorChar(Random random) {
		int ch = -1;

		while (ch == -1) {
			// Draws values from 0 to 255 until the code is an ASCII digit (48–57) or a lowercase
			// a–f (97–102), so each of the 16 hex digits is equally likely.
			ch = random.nextInt(256);
			if ((ch >= 48 && ch <= 57) || (ch >= 97 && ch <= 102)) {
				break;
			}
			ch = -1;
		}

		return (char) ch;
	}

	/**
	 * 判断是否是有效的 mac格式
	 * 
	 * @param mac
	 * @return
	 */
	public static boolean isValidMac(String mac) {

		if (mac == null || mac.length() == 0) {
			return false;
		}

		StringTokenizer sb = new StringTokenizer(mac, MAC_SEPARATOR);
		// Requires exactly six colon-separated parts, each two characters that parse as hex, such
		// as 00:1a:2b:3c:4d:5e.
		if (sb.countTokens() != 6) {
			return false;
		}

		while (sb.hasMoreElements()) {
			String nextToken = sb.nextToken();

			if (nextToken.length() != 2) {
				return false;
			}

			try {
				Integer.parseInt(nextToken, 16);
			} catch (NumberFormatException e) {
				return false;
			}
		}

		return true;
	}

	/**
	 * 生成Mac
	 * 
	 * @return
	 */
	public static String generatorMAC() {
		Random random = new Random();
		StringBuilder sb = new StringBuilder(MAC_START);
		// Five random octets follow the fixed first one, giving 17 characters such as
		// 00:3f:a0:9c:11:e7, which isValidMac accepts.
		for (int i = 0; i < 5; i++) {
			sb.append(MAC_SEPARATOR);
			sb.append(generatorChar(random)).append(generatorChar(random));
		}
		return sb.toString();
	}

	/**
	 * 判断IP是否有效。
	 * 
	 * <p>
	 * 判断规则：
	 * </p>
	 * <ul>
	 * <li>ip地址不能为空，null，也不能为0.0.0.0</li>
	 * <li>ip地址由4段组成，不能多也不能少</li>
	 * <li>每段表示的数字范围在0-255之间</li>
	 * </ul>
	 * 
	 * @param ip 需要验证的ip地址
	 * @return
	 */
	public static boolean isValidIP(String ip) {
		boolean black = isBlank(ip);
		if (black) {
			return false;
		}
		StringTokenizer tokenizer1 = new StringTokenizer(ip, DOT);
		int countTokens = tokenizer1.countTokens();

		if (countTokens != 4) {
			return false;
		}
		// StringTokenizer drops empty parts, so 1.2.3.4. still counts four tokens; this check
		// rejects the trailing dot.
		if (ip.charAt(ip.length() - 1) == '.') {
			return false;
		}

		for (int index = 0; index < countTokens; index++) {
			if (tokenizer1.hasMoreElements()) {
				Object nextElement = tokenizer1.nextElement();
				if (!(nextElement instanceof String)) {
					return false;
				}

				try {
					int parseInt = Integer.parseInt((String) nextElement);
					if (parseInt < 0 || parseInt > 255) {
						return false;
					}
				} catch (Exception e) {
					return false;
				}
			}
		}

		return true;
	}

	public static boolean isBlank(String ip) {
		if (ip == null || ip.trim().length() == 0) {
			return true;
		}

		// The all-hosts address counts as blank, which makes isValidIP reject it.
		if (HiToolUtils.ALLHOSTADDRESS.equals(ip)) {
			return true;
		}
		return false;
	}

	/**
	 * Shared result of the last getPCNetworkInfo call; both getters return this same list object.
	 */
	private static List<PCNetworkInfo> pcNetworkInfoList = new ArrayList<PCNetworkInfo>();

	/**
	 * 获取对应机器相应的PC Network 信息
	 * 
	 * @return
	 */
	public static List<PCNetworkInfo> getPCNetworkInfo() {
		try {
			pcNetworkInfoList.clear();
			// Each label is searched in both the English and the Chinese ipconfig output; the
			// three lists are matched by index, so the nth mask and gateway belong to the nth
			// address.
			List<String> ipList = getLocalMachineInfo("IP Address", "IPv4 地址");
			List<String> subnetMaskList = getLocalMachineInfo("Subnet Mask",
					"子网掩码");
			List<String> gatewayList = getLocalMachineInfo("Default Gateway",
					"默认网关");

			int ipSize = ipList.size();
			int subnetMaskSize = subnetMaskList.size();
			int gatewaySize = gatewayList.size();
			// If IP and mask counts differ nothing is added. Results replace the contents of a
			// shared static list on each call.
			if (ipSize == subnetMaskSize) {
				String priorGateWay = "";

				for (int ipIndex = 0; ipIndex < ipList.size(); ipIndex++) {
					String ip = ipList.get(ipIndex);
					String subnetMask = subnetMaskList.get(ipIndex);
					String gateway = "";

					// 此时，网卡没有网关
					if (ipIndex >= gatewaySize) {
						// When there are fewer gateways than addresses, later addresses reuse the
						// last gateway seen; if none has been seen yet, the gateway stays empty.
						gateway = priorGateWay;
					} else {
						gateway = gatewayList.get(ipIndex);

						// 网关为空时默认使用同网段的 .1 地址
						if (gateway.isEmpty()) {
							gateway = ip.substring(0, ip.lastIndexOf("."))
									+ ".1";
						}

						priorGateWay = gateway;
					}				

					PCNetworkInfo pcNetworkInfo = new PCNetworkInfo(ip,
							subnetMask, gateway);
					pcNetworkInfoList.add(pcNetworkInfo);
				}
			}
		} catch (final Exception e) {
			// syncExec runs the dialog on the UI thread and waits for it to finish; the caller
			// then gets null instead of the list.
			Display.getDefault().syncExec(new Runnable() {
				@Override
				public void run() {
					MessageDialog.openError(Display.getCurrent()
							.getActiveShell(), Messages.FASTBOOT_ERROR_Title,
							Messages.ERROR_INFO_Get_PC_IP_Failed);
				}
			});
			e.printStackTrace();
			return null;
		}

		return pcNetworkInfoList;
	}

	/**
	 * 从(ipconfig /all)的输出中获取本地机器的对应数据
	 * 
	 * @return
	 */
	public static List<String> getLocalMachineInfo(String strEn, String strCh) {
		List<String> paramList = new ArrayList<String>();
		String line = "";
		InputStream input = null;
		InputStreamReader inputRead = null;
		BufferedReader br = null;

		try {
			Process ps = null;
			String osName = System.getProperties().getProperty("os.name");
			if (osName.toLowerCase().startsWith("windows")) {
				// Windows and unrecognised systems run ipconfig through cmd, while Linux runs the
				// same command string through /bin/sh.
				ps = Runtime.getRuntime().exec("cmd /c ipconfig /all");
			} else if (osName.toLowerCase().startsWith("linux")) {
				ps = Runtime.getRuntime().exec(new String[] { "/bin/sh", "-c", "ipconfig /all" });
			} else {
				ps = Runtime.getRuntime().exec("cmd /c ipconfig /all");
			}

			input = ps.getInputStream();
			// Output is decoded with the JVM's file.encoding, which must match the console output
			// for the Chinese labels to be found.
			inputRead = new InputStreamReader(input,System.getProperty("file.encoding"));
			br = new BufferedReader(inputRead);

			while ((line = br.readLine()) != null) {

				if (line.indexOf(strEn) != -1) {

					// find ":"
					int n = line.indexOf(":");
					line = line.substring(n + 2);

					if (line.contains("(")) {
						line = line.substring(0, line.indexOf("("));
					}

					// 值中含有":"时，取下一行
					if (line.contains(":")) {
						// A value that still holds a colon, such as an IPv6 address, is replaced
						// by the trimmed next line; that read returns null at the end of the
						// output.
						line = br.readLine();

						if (line != null) {
							paramList.add(line.trim());
						}
					} else {
						paramList.add(line);
					}
				}

				// The English branch may have read past the end and left line null; skipping here
				// avoids calling indexOf on null.
				if (line == null) {
					continue;
				}

				if (line.indexOf(strCh) != -1) {
					// find ":"
					int n = line.indexOf(":");
					line = line.substring(n + 2);

					if (line.contains("(")) {
						line = line.substring(0, line.indexOf("("));
					}
					// 值中含有":"时，取下一行
					if (line.contains(":")) {
						line = br.readLine();

						if (line != null) {
							paramList.add(line.trim());
						}
					} else {
						paramList.add(line);
					}
				}

			}
			// The output is read to the end before waiting, so the process does not stall on a
			// full output pipe.
			ps.waitFor();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Each stream is closed in its own try, so a failure closing one does not stop the
			// others from being closed.
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (inputRead != null) {
				try {
					inputRead.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return paramList;
	}

	/**
	 * @return the pcNetworkInfoList
	 */
	public static List<PCNetworkInfo> getPcNetworkInfoList() {
		// Returns the shared list as the last getPCNetworkInfo call left it, which is empty before
		// the first call.
		return pcNetworkInfoList;
	}
}
