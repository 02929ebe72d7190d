package org.obvelin.tftp.hitool;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.commons.net.tftp.TFTP;
import org.apache.commons.net.tftp.TFTPPacket;
import org.apache.commons.net.tftp.TFTPPacketException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * UDP listener that starts one daemon TFTPTransfer thread per received packet, tracked in
 * transfers.
 */
public class TFTPService implements Runnable {
	private Logger logger = LogManager.getLogger(TFTPService.class);
	public static enum ServerMode {
		GET_ONLY, PUT_ONLY, GET_AND_PUT
	}

	/**
	 * Shared instance; the static settings below apply to every transfer regardless of instance.
	 */
	public static final TFTPService TFTPSERVICE = new TFTPService();
	public static final String DEFAULT_TFTP_PORT_CMD = "cmd.exe /c netstat -aon|findstr :";
	public static final String DEFAULT_TFTP_PORT_LINUX_CMD = "bin/sh -c -tunlp|grep :";
	/**
	 * Element 2 is rewritten by checkPort for each port, so concurrent checks on different ports
	 * interfere.
	 */
	public static final String[] DEFAULT_TFTP_PORT_LINUX_CMD_LIST = {"/bin/sh","-c","netstat -tunlp|grep :"};
	public static final String PORT_LINUX_CMD = "netstat -tunlp|grep :";
	public static final String DEFAULT_TFTP_STRING_PORT = ":69";

	private HashSet<TFTPTransfer> transfers = new HashSet<TFTPTransfer>();
	private volatile boolean shutdownServer = false;
	private TFTP serverTftp;
	/**
	 * Static settings are shared by all servers and read by transfers; changes affect later
	 * transfers.
	 */
	private static int winSizeBlockCount = 1;
	private static int settingRetransmit = 5;
	private static int tftpTimeout = 3;
	private static boolean winSizeOpen = false;
	private static boolean settingIgnoreBlockAck = true;
	private static boolean isUsb2EtherNet = false;
	
	public static boolean isUsb2EtherNet() {
		return isUsb2EtherNet;
	}

	public static void setUsb2EtherNet(boolean isUsb2EtherNet) {
		TFTPService.isUsb2EtherNet = isUsb2EtherNet;
	}

	private File serverDirectory;

	public File getServerDirectory() {
		return serverDirectory;
	}

	public static int getWinSizeBlockCount() {
		return winSizeBlockCount;
	}

	public static void setWinSizeBlockCount(int winSizeBlockCount) {
		TFTPService.winSizeBlockCount = winSizeBlockCount;
	}

	public static int getSettingRetransmit() {
		return settingRetransmit;
	}

	public static void setSettingRetransmit(int settingRetransmit) {
		TFTPService.settingRetransmit = settingRetransmit;
	}

	public static boolean isWinSizeOpen() {
		return winSizeOpen;
	}

	public static void setWinSizeOpen(boolean winSizeOpen) {
		TFTPService.winSizeOpen = winSizeOpen;
	}

	public static boolean isSettingIgnoreBlockAck() {
		return settingIgnoreBlockAck;
	}

	public static void setSettingIgnoreBlockAck(boolean settingIgnoreBlockAck) {
		TFTPService.settingIgnoreBlockAck = settingIgnoreBlockAck;
	}

	public static int getTftpTimeout() {
		return tftpTimeout;
	}

	public static void setTftpTimeout(int tftpTimeout) {
		TFTPService.tftpTimeout = tftpTimeout;
	}

	/**
	 * Set the directory this server will use while acting on GET and PUT
	 * requests.
	 * 
	 */
	public void setServerDirectory(File serverDirectory) {
		this.serverDirectory = serverDirectory;
	}

	private boolean start = false;

	public boolean isStart() {
		return start;
	}

	private int maxTimeoutRetries = 3;

	private int socketTimeout;

	/**
	 * Opens the server socket on the given address and port and starts the
	 * listener in a daemon thread.
	 * 
	 * @return false if the socket could not be opened
	 */
	public boolean start(File serverDirectory, InetAddress ipAddress, int port) throws SocketException {
		// Stores the directory before the thread starts, so the first transfer sees it.
		this.serverDirectory = serverDirectory;		
		synchronized (transfers) {
			// Saves the default timeout for transfers before it is set to 0 below.
			socketTimeout = serverTftp.getDefaultTimeout();
		}
		// Timeout 0 makes receive block until a packet arrives or close() interrupts it.
		serverTftp.setDefaultTimeout(0);
		try {
			serverTftp.open(port, ipAddress);
		} catch (SocketException e) {
			e.printStackTrace();
			return false;
		} finally {
			serverTftp.setDefaultTimeout(socketTimeout);
		}
		// Fire up the the UDP listener
		serverThread = new Thread(this, "Tftp Server");
		// Daemon thread, so a running server does not keep the JVM alive.
		serverThread.setDaemon(true);
		serverThread.start();
		start = true;
		return true;
	}
	
	public boolean start(File serverDirectory, InetAddress ipAddress, String cmd, int port) throws SocketException {
		if(!checkPort(cmd,port)){
			return false;
		}
		return start(serverDirectory, ipAddress, port);
	}
	
	/**
	 * Only the exact Windows command string selects the netstat path; any other value uses the
	 * shell list and ignores cmd.
	 */
	public boolean checkPort(String cmd, int port) throws SocketException{
		if(cmd.equals(DEFAULT_TFTP_PORT_CMD)){
			if(isPortUsing(cmd + port, port)){
				return false;
			}
		}else{
			// the escaped space ends the port: grep ":69 " does not match ":6969"
			DEFAULT_TFTP_PORT_LINUX_CMD_LIST[2] = PORT_LINUX_CMD + String.valueOf(port) + "\\ ";
			if(isPortUsing(DEFAULT_TFTP_PORT_LINUX_CMD_LIST ,port) ){
				return false;
			}
		}
		return true;
	}

	
	/**
	 * Reads only the first output line; a match in a later line is not seen.
	 */
	public boolean isPortUsing(String[] cmdList,int port){
		BufferedReader br = null;
		Process process = null;
		try {			
			process = Runtime.getRuntime().exec(cmdList);			
			br = new BufferedReader(new InputStreamReader(process.getInputStream()));			
			String readLine = br.readLine();
			if(readLine == null){
				return false;
			}
			String[] resultList = readLine.split(" ");
			for(String str:resultList){
				if(str != null && str.trim().endsWith(":" + port)){
					logger.info("port :" + str);
					return true;
				}
			}
			return false;			
		}catch (IOException e) {
			e.printStackTrace();
		}finally{
			if(br != null){
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(process != null){
				process.destroy();
				process = null;
			}
		}
		// Reached only after an IOException, so a failed check reports the port as free.
		return false;
	}
	
	/**
	 * Scans all lines, unlike the array form, and returns on the first token ending in the port.
	 */
	public boolean isPortUsing(String cmd, int port){
		BufferedReader br = null;
		Process process = null;
		try {			
			process = Runtime.getRuntime().exec(cmd);			
			br = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String readLine;
			while((readLine = br.readLine()) != null){
				String[] resultList = readLine.split(" ");
				for(String str:resultList){
					if(str != null && str.trim().endsWith(":" + port)){
						logger.info("port :" + str);
						System.out.println("port :" + str);
						return true;
					}
				}
			}
		}catch (IOException e) {
			e.printStackTrace();
		}finally{
			if(br != null){
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(process != null){
				process.destroy();
				process = null;
			}
		}
		return false;
	}

	/**
	 * Shutdown the server and mark it as not started.
	 * 
	 */
	public void stop(){
		// start is cleared only after shutdown has joined the server thread.
		shutdown();
		start = false;		
	}

	// *********************** Server Implementation *****************

	/**
	 * Create a new TFTP server. The server is not started at this point.
	 * 
	 */
	public TFTPService() {
		serverTftp = new TFTP();
	}

	protected void finalize() throws Throwable {
		shutdown();
	}
	private Thread serverThread;

	/**
	 * Main server run loop goes here.
	 * 
	 */
	@Override
	public void run() {

		try {
			/*
			 * As a general rule of thumb, server closing checks should be done
			 * in the same location, not like open and close
			 */
			while (!shutdownServer) {
				try {
					TFTPPacket tftpPacket = serverTftp.receive();
					/*
					 * Server should not be blocked on any individual transfer
					 * operation.
					 */
					synchronized (transfers) {
						// Created under the transfers lock so shutdown cannot iterate while a
						// transfer is being added.
						TFTPTransfer tt = new TFTPTransfer(
								tftpPacket, socketTimeout, maxTimeoutRetries,
								serverDirectory, transfers);
						logger.info("TFTPTransfer run");
						logger.info("socketTimeout: " + socketTimeout);
						logger.info("MaxTimeoutRetries: " + maxTimeoutRetries);
						logger.info("ServerDirectory: " + serverDirectory);
						transfers.add(tt);
						Thread thread = new Thread(tt);
						thread.setDaemon(true);
						thread.start();
						logger.info("TFTPTransfer Thread start.");
					}
					
				} catch (IOException e) {
					if (shutdownServer) {
						/*
						 * Assumed the block in serverTftp.receive() was
						 * interrupted intentionally by close()
						 */
						// shutdownServer should be set, therefore finally
						// should exit
					} else {
						logger.error("Unexpected Error in TFTP Server - Server shut down! + " + e.getMessage());
					}
				}

			}// end while
		} catch (TFTPPacketException e) {
			if (shutdownServer) {
				/*
				 * we must have edited the shutdownServer after completing a
				 * socket read
				 */
				// shutdownServer should be set, therefore finally should exit
			} else {
				logger.error("Unexpected Error in TFTP Server - Server shut down! + " + e);
			}
		} finally {

			// Set so the flag reads as stopped whatever made the loop exit.
			shutdownServer = true; // set it in case some other exception
			// made us exit

			if (serverTftp != null && serverTftp.isOpen()){
				serverTftp.close();
			}

			logger.info("serverTftp: close.");

		}
	} // end run

	/**
	 * Shuts down server. This is a blocking method: it waits for the server
	 * thread to finish.
	 * 
	 */
	public void shutdown() {
		// Order matters: set the flag, stop transfers, close the socket to unblock receive, then
		// join the thread.
		logger.info("tftp execute server stop.");
		// got to handle both cases, one when it is still waiting on port
		// like waiting for a packet, and second when it is not();
		shutdownServer = true;
		// stop the transfers that are still running
		synchronized (transfers) {
			Iterator<TFTPTransfer> it = transfers.iterator();
			while (it.hasNext()) {
				it.next().shutdown();
			}
		}

		// should cause the server to shut down and our receive() to throw an
		// exception (This is a blocking call below):
		try {
			serverTftp.close();
		} catch (RuntimeException e) {
			// close() may fail intermittently; the failure is only reported
			e.printStackTrace();
		}

		try {
			if (serverThread != null) {
				// Blocks until run finishes; calling shutdown from the server thread itself would
				// never return.
				serverThread.join();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Reset so a later start can loop again; join has already returned, so the old thread
		// cannot see it.
		shutdownServer = false;
		logger.info("tftp server stop.");
	}
}
