package org.obvelin.tftp.common;

/**
 * The options a transfer acknowledges to the client (RFC 2348 blksize, RFC 2349 timeout and
 * tsize).
 */
public class TFTPOptions {
	private int blkSize;
	private int timeOut;
	private int tSize;

	public int getBlkSize() {
		return blkSize;
	}

	public void setBlkSize(int blkSize) {
		this.blkSize = blkSize;
	}

	public int getTimeOut() {
		return timeOut;
	}

	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}

	public int gettSize() {
		return tSize;
	}

	public void settSize(int tSize) {
		this.tSize = tSize;
	}
}
