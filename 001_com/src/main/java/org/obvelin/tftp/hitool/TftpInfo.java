package org.obvelin.tftp.hitool;

import java.util.HashMap;
import java.util.Map;

/**
 * State of one read transfer: its sliding window and the acknowledged bytes. Each transfer holds
 * its own, so reads may run at the same time.
 */
public class TftpInfo {
	/** The oldest block of the window, not yet acknowledged. */
	public int curAckIndex;
	public int packetSize;
	public int winSize;
	/** Bytes acknowledged by the client. */
	public int totalBytes;
	/** The next block to send. */
	public int lastToSend;
	/** Stage of the socket timeout, see TFTPTransfer.updateSocketTimeout. */
	public int timeOut;
	public int lastBlockOfFile;
	/** The count read from the file for each block sent. */
	public Map<Integer, Integer> bytesByCountMap = new HashMap<Integer, Integer>();
}
