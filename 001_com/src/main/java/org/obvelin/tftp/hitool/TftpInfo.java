package org.obvelin.tftp.hitool;

import java.util.HashMap;
import java.util.Map;

/**
 * State of the read transfer in progress: its sliding window and the acknowledged bytes. Static,
 * so it serves one read at a time.
 */
public class TftpInfo {
	/** The oldest block of the window, not yet acknowledged. */
	public static int curAckIndex;
	public static int packetSize;
	public static int winSize;
	/** Bytes acknowledged by the client. */
	public static int totalBytes;
	/** The next block to send. */
	public static int lastToSend;
	/** Stage of the socket timeout, see TFTPTransfer.updateSocketTimeout. */
	public static int timeOut;
	public static int lastBlockOfFile;
	/** The count read from the file for each block sent. */
	public static Map<Integer, Integer> bytesByCountMap = new HashMap<Integer, Integer>();
}
