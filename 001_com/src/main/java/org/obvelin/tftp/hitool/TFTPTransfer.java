package org.obvelin.tftp.hitool;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.net.io.FromNetASCIIOutputStream;
import org.apache.commons.net.io.ToNetASCIIInputStream;
import org.apache.commons.net.tftp.TFTP;
import org.apache.commons.net.tftp.TFTPAckPacket;
import org.apache.commons.net.tftp.TFTPDataPacket;
import org.apache.commons.net.tftp.TFTPErrorPacket;
import org.apache.commons.net.tftp.TFTPPacket;
import org.apache.commons.net.tftp.TFTPPacketException;
import org.apache.commons.net.tftp.TFTPReadRequestPacket;
import org.apache.commons.net.tftp.TFTPWriteRequestPacket;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.obvelin.tftp.common.OptionAck;
import org.obvelin.tftp.common.TFTPCommon;
import org.obvelin.tftp.common.TFTPOptions;
import org.obvelin.tftp.tftp4java.prefences.TFTPPreferences;

/**
 * TFTP模式传输的抽象，实现基于TFTP协议的文件传输实现。
 * <p>
 * TFTP Transfer.
 */
public class TFTPTransfer implements Runnable {

	/**
	 * The size of the data sent at once.
	 */
	public static final int BLK_SIZE = 512;

	private Logger logger = LogManager.getLogger(TFTPTransfer.class);

	// Timeout in seconds, replaced by the preference value in the constructor
	int timeout = 5;

	// Max number of retries should a timeout happen
	private int TFTP_MAXRETRIES = 50;

	// The packet to properly handle
	private TFTPPacket tftpPacket;

	// The timeout set for the socket
	private int socketTimeout;

	// Maximum number of timeouts we allow
	private int maxTimeoutRetries;

	// The directory to use for the transfer
	private File serverDirectory;

	// The set of current transfers
	private HashSet<TFTPTransfer> transfers;

	// The right tftp sock object.
	TFTPCommon transferTftp = null;

	// The window state of this transfer's read
	private final TftpInfo tftpInfo = new TftpInfo();

	/**
	 * Save the TFTP information.
	 * <p>
	 * Save the tftp connect information.
	 * 
	 * @param tftpPacket
	 *            随机端口TFTP数据包
	 * @param socketTimeout
	 *            随机端口Socket连接超时时间
	 * @param maxTimeoutRetries
	 *            最大超时重试次数
	 * @param serverDirectory
	 *            传输目录Transfer directory
	 * @param transfers
	 *            传输连接Transfer connect
	 */
	public TFTPTransfer(TFTPPacket tftpPacket, int socketTimeout, int maxTimeoutRetries, File serverDirectory,
			HashSet<TFTPTransfer> transfers) {
		// the timeout from the TFTP Preferences.
		this.timeout = TFTPPreferences.getTimeout();
		this.socketTimeout = socketTimeout;
		this.maxTimeoutRetries = maxTimeoutRetries;
		this.tftpPacket = tftpPacket;
		this.serverDirectory = serverDirectory;
		this.transfers = transfers;
	}

	/**
	 * Shut down the transfer.
	 * <p>
	 * Close the transferTftp object and shut down the transfer.
	 */
	public void shutdown() {
		// A RuntimeException, including the one from calling this before run has created
		// transferTftp, is only printed.
		try {
			this.transferTftp.close();
		} catch (RuntimeException re) {
			re.printStackTrace();
		}
	}

	/**
	 * Transfer.
	 * <p>
	 * Transfers the file between the client and the server.
	 */
	@Override
	public void run() {

		try {
			logger.info("TFTPTransfer run...");
			transferTftp = new TFTPCommon();

			// 设置InputStream和OutputStream的输入和输出缓存器大小Set up this object to use the
			// provided
			// InputStream and OutputStream objects that uses the provided size
			// for the intermediatery buffer.
			transferTftp.beginBufferedOps();
			// This first timeout covers the OACK exchange; reads replace it through
			// updateSocketTimeout.
			transferTftp.setDefaultTimeout(this.socketTimeout);
			// 打开tftp连接Open the TFTP.
			transferTftp.open();
			logger.info("TFTPTransfer open");
			logger.info("tftpTimeout:" + timeout);
			logger.info("winsize block count:" + TFTPService.getWinSizeBlockCount());
			if (tftpPacket instanceof TFTPReadRequestPacket) {
				logger.info("TFTPTransfer handle Read");
				handleRead((TFTPReadRequestPacket) tftpPacket);
			} else if (tftpPacket instanceof TFTPWriteRequestPacket) {
				logger.info("TFTPTransfer handle Write");
				handleWrite((TFTPWriteRequestPacket) tftpPacket);
			}

		} catch (IOException voe) {
			voe.printStackTrace();
		} catch (TFTPPacketException e) {
			e.printStackTrace();
		} finally {
			// Buffered operations are ended before the socket closes; a socket that never opened
			// is left alone.
			if ((transferTftp != null) && (transferTftp.isOpen())) {
				logger.info("transferTftp close.");
				transferTftp.endBufferedOps();
				transferTftp.close();
			}
			// The shared set is locked while this transfer removes itself, whether or not it
			// failed.
			synchronized (transfers) {
				transfers.remove(this);
			}
		}
		logger.info("TFTPTransfer end.");
	}

	/**
	 * handleRead.
	 * 
	 * @param trrp
	 */
	private void handleRead(TFTPReadRequestPacket trrp) {
		// blksize default value. see RFC 1350
		int blksize = BLK_SIZE;
		logger.info("blksize:" + blksize);

		// timeout from the TFTP Preferences
		logger.info("timeout:" + timeout);

		// Get the file.
		InputStream input = null;
		try {
			input = new BufferedInputStream(
					new FileInputStream(this.buildSafeFile(this.serverDirectory, trrp.getFilename(), false)));
			// fileLen is the unconverted byte count, taken before any NETASCII wrapping; as an int
			// it bounds the file size.
			int fileLen = input.available();
			// convert to ASCII mode if needed
			// If the request was for NETASCII then convert the stream to be
			// ascii.
			if (trrp.getMode() == 0) {
				input = new ToNetASCIIInputStream(input);
			}
			try {
				logger.info("send Option Oack.");
				// tSize is read after wrapping, so it is taken from the converting stream, not
				// from fileLen.
				sendOptionOack(input.available(), trrp.getAddress(), trrp.getPort(), blksize, timeout, 0);
				sendFileToClientByWindowSize(trrp, blksize, input, fileLen);
				logger.info("send data end.");
			} catch (TFTPPacketException e) {
				logger.error("timeout:" + e.getMessage());
			}

		} // send an error message if the file could not be found
		catch (FileNotFoundException fnfe) {
			try {
				transferTftp.bufferedSend(
						new TFTPErrorPacket(trrp.getAddress(), trrp.getPort(), TFTPErrorPacket.FILE_NOT_FOUND, fnfe.getMessage()));
			} catch (IOException ioe) {
				logger.error("timeout:" + ioe.getMessage());
			}
		} catch (IOException ioe) {
			logger.error("timeout:" + ioe.getMessage());
		} finally {
			try {
				if (input != null) {
					input.close();
				}
			} catch (IOException ioe) {
				logger.error("timeout:" + ioe.getMessage());
			}
			logger.error("handle Read file :" + trrp.getFilename() + " close.");
		}
	}

	/**
	 * checkTFTPAckPacket
	 * @param winSizeBufferDataList
	 * @param expectBlockNumber
	 * @throws IOException
	 */
	private void checkTFTPAckPacket(List<TFTPDataPacket> winSizeBufferDataList, int expectBlockNumber)
			throws IOException {
		int receiveNumber = 0;
		int retransmits = 0;
		TFTPPacket tftpPacket = null;

		while (true) {
			tftpPacket = null;
			try {
				tftpPacket = this.transferTftp.bufferedReceive();
			} catch (InterruptedIOException e) {
			} catch (SocketException e) {
				logger.error(e.getMessage());
			} catch (IOException e) {
				logger.error(e.getMessage());
			} catch (TFTPPacketException e1) {
				logger.error(e1.getMessage());
			}

			// do not re-send if we got packet
			if (tftpPacket != null) {
				if (tftpPacket instanceof TFTPAckPacket) {
					TFTPAckPacket ack = (TFTPAckPacket) tftpPacket;
					// An ack of block 0 answers the OACK rather than a data block, so nothing is
					// removed from the window list.
					if (ack.getBlockNumber() == 0 && expectBlockNumber == 0) {
						if (winSizeBufferDataList != null) {
							tftpInfo.curAckIndex++;
						}
						return;
					}
					if (expectBlockNumber == ack.getBlockNumber()) {
						tftpInfo.curAckIndex++;
						// count the acknowledged bytes
						int length = winSizeBufferDataList.get(0).getDataLength();
						tftpInfo.totalBytes += length;
						// clear the first one.
						winSizeBufferDataList.remove(0);
						return;
					} else {
						receiveNumber++;
					}
				} else {
					// A data packet from the peer ends the wait without touching the window.
					if (tftpPacket instanceof TFTPDataPacket) {
						return;
					}
				}
			}
			// Here we know either that no packet arrived (i.e.,
			// we timed out) or that more than one unexpected
			// acknowledgement was received.
			if (tftpPacket == null || receiveNumber > 1) {
				logger.info("checkTFTPAckPacket");
				logger.info("expectBlockNumber" + expectBlockNumber);
				if (winSizeBufferDataList != null && winSizeBufferDataList.size() > 0) {
					// Resend the unacknowledged packets.
					for (TFTPDataPacket tftpData : winSizeBufferDataList) {
						this.transferTftp.bufferedSend(tftpData);
						logger.info("send data blockNumber:" + tftpData.getBlockNumber());
					}
					receiveNumber = 0;
				}
				// The old value is compared, so with TFTP_MAXRETRIES 50 the exception comes on the
				// 52nd resend round, after that round was already sent.
				if (retransmits++ > this.TFTP_MAXRETRIES) {
					throw new IOException(getClient(this.transferTftp) + " Maximum retransmit count exceeded");
				}
				logger.info("retransmits:" + retransmits);
			}
		}
	}

	/**
	 * Get Client
	 * @param tftpSock
	 * @return the local address and port of the socket
	 */
	public static String getClient(TFTP tftpSock) {

		String client;
		InetAddress addr;
		int port;

		client = "";

		// This reports the local end of the socket, not the remote client; a null address or port
		// 0 is left out, so the result may be empty.
		addr = tftpSock.getLocalAddress();
		port = tftpSock.getLocalPort();
		if (addr != null) {
			client = client + addr.getHostAddress();
		}
		if (port != 0) {
			client = client + ":";
			client = client + port;
		}
		return client;
	}

	/**
	 * sendFileToClientByWindowSize
	 * @param trrp				READ REQ packet
	 * @param blksize			frame size 
	 * @param input				File Stream
	 * @param fileLen			File length
	 * @throws SocketException	SocketException
	 * @throws IOException		IOException
	 * @throws InterruptedIOException InterruptedIOException
	 * @throws TFTPPacketException	TFTPPacketException
	 */
	private void sendFileToClientByWindowSize(TFTPReadRequestPacket trrp, int blksize, InputStream input, int fileLen)
			throws SocketException, IOException, InterruptedIOException, TFTPPacketException {

		/**
		 * The slide window start block number
		 */
		tftpInfo.curAckIndex = 1;
		/**
		 * the package size
		 */
		tftpInfo.packetSize = blksize;
		/**
		 * The window windows size 
		 */
		if (TFTPService.isUsb2EtherNet()) {
			// A window of one block makes the transfer wait for each ack before sending the next
			// block.
			tftpInfo.winSize = 1;
		} else {
			tftpInfo.winSize = TFTPService.getWinSizeBlockCount();
		}
		/** the acknowledged bytes so far*/
		tftpInfo.totalBytes = 0;
		/** the next number to send*/
		tftpInfo.lastToSend = 1;
		/** socket timeout stage, see updateSocketTimeout**/
		tftpInfo.timeOut = 0;
		// flush
		tftpInfo.bytesByCountMap.clear();

		List<TFTPDataPacket> winSizeBufferDataList = new ArrayList<TFTPDataPacket>();
		// Example with packetSize 512: fileLen 100 gives 0 + 1 = 1 block; fileLen 1000 gives 1 +
		// 1 = 2; fileLen 1024 gives 2 + 1 = 3, the last one empty to mark the end.
		tftpInfo.lastBlockOfFile = fileLen / tftpInfo.packetSize;
		// last number
		tftpInfo.lastBlockOfFile++;
		logger.error("lastBlockOfFile" + tftpInfo.lastBlockOfFile);
		byte[] data = null;
		int read = 0;

		do {
			updateSocketTimeout();
			// Send Data Packet.
			while (tftpInfo.lastToSend <= Math.min((tftpInfo.curAckIndex + tftpInfo.winSize - 1), tftpInfo.lastBlockOfFile)) {

				// to avoid overstepping the buffer bundary
				if (tftpInfo.totalBytes + tftpInfo.packetSize > fileLen) {
					int remainLen = fileLen - tftpInfo.totalBytes;
					data = new byte[remainLen];
				} else {
					data = new byte[tftpInfo.packetSize];
				}

				read = input.read(data);
				// The raw read count is recorded, including -1 at end of stream; only the packet
				// length is clamped to 0 below.
				tftpInfo.bytesByCountMap.put(tftpInfo.lastToSend, read);
				// A negative count at end of stream is sent as an empty data packet.
				if (read < 0) {
					read = 0;
				}
				//  The max value is 65535
				int blockNumber = tftpInfo.lastToSend % 65536;
				TFTPDataPacket sentData = new TFTPDataPacket(trrp.getAddress(), trrp.getPort(), blockNumber, data, 0, read);
				this.transferTftp.bufferedSend(sentData);
				winSizeBufferDataList.add(sentData);
				tftpInfo.lastToSend++;
			}
			// Automatically check the arrival of the client confirmation and  
			// send the next batch of data
			int expectBlockNumber = tftpInfo.curAckIndex % 65536;
			checkTFTPAckPacket(winSizeBufferDataList, expectBlockNumber);

		} while (tftpInfo.curAckIndex <= tftpInfo.lastBlockOfFile);
	}

	/**
	 * Get timeout from the TFTP Preferences.
	 * @return the timeout in seconds
	 */
	public int getTimeout() {
		return this.timeout;
	}

	/**
	 * updateSocketTimeout
	 * <p>根据tftpInfo.timeOut设置socket超时时间：
	 * 0 时为超时时间的四分之一，1 时为二分之一，其他为完整的超时时间
	 * @throws SocketException
	 */
	private void updateSocketTimeout() throws SocketException {
		int tftpTimeOut = 0; //mS
		switch (tftpInfo.timeOut) {
			case 0:
				// Stage 0 uses a quarter of the timeout, rounded up: timeout 5 gives (5 + 3) / 4 =
				// 2, so 2000 ms.
				tftpTimeOut = ((getTimeout() + 3) / 4) * 1000;
				break;
			case 1:
				// Stage 1 uses half, rounded up: timeout 5 gives (5 + 1) / 2 = 3, so 3000 ms.
				tftpTimeOut = ((getTimeout() + 1) / 2) * 1000;
				break;
			default:
				tftpTimeOut = getTimeout() * 1000;
				break;

		}
		// Both the default for new receives and the current socket timeout are set, so the new
		// value applies at once.
		this.transferTftp.setDefaultTimeout(tftpTimeOut);
		this.transferTftp.setSoTimeout(tftpTimeOut);
	}

	/**
	 * Use the information provided to send back an OACK.
	 * <p>
	 * Here we send the option acknowledgement(OACK) back..
	 * 
	 * @param tSize		 file size
	 * @param address    put address
	 * @param port		 put port
	 * @param blksize    put blksize
	 * @param timeout     put timeout
	 * @param expectBlockNumber expectBlockNumber
	 * @throws TFTPPacketException   TFTPPacketException
	 * @throws IOException IOException
	 */
	private void sendOptionOack(int tSize, InetAddress address, int port, int blksize, int timeout, int expectBlockNumber)
			throws IOException, TFTPPacketException {
		// preparing the option acknowledgement packet and blksize.
		TFTPOptions options = new TFTPOptions();
		options.setTimeOut(timeout);
		options.setBlkSize(blksize);
		options.settSize(tSize);
		logger.info("option acknowledgement.");
		logger.info("timeout:" + timeout);
		logger.info("blksize:" + blksize);
		logger.info("tSize:" + tSize);
		OptionAck oack = new OptionAck(options);
		byte[] AcknowledgementData = oack.getAcknowledgementData();
		DatagramPacket dategramPacket = new DatagramPacket(AcknowledgementData, AcknowledgementData.length, address, port);
		// The packet is built from the acknowledgement data before the datagram payload is
		// replaced by oack.getBytes(); both objects are passed on together.
		TFTPPacket tftpPacket = TFTPDataPacket.newTFTPPacket(dategramPacket);
		dategramPacket.setData(oack.getBytes());
		logger.info("Creating dategramPacket Packets.");
		logger.info("AcknowledgementData:" + AcknowledgementData.length);
		logger.info("InetAddress:" + address.getHostAddress());
		logger.info("expectBlockNumber:" + expectBlockNumber);

		/*
		 * 参照RFC2347标准The server sends the client an OACK with the options selected
		 * and acceptable.发送OACK包到客户端并且接收客户端所选的相应选项
		 */
		logger.info("send OACK option information.");
		this.transferTftp.sendTftpPacket(tftpPacket, dategramPacket);

		// Only reads (expected block 0) wait for the OACK to be acknowledged; writes pass 1, and
		// the client's first data packet is then read by handleWrite.
		if (expectBlockNumber == 0) {
			// 检测客户端的确认，Check for the client's acknowledgement.
			checkTFTPAckPacket(this.transferTftp, tftpPacket, dategramPacket, expectBlockNumber);
		}
	}

	/**
	 * checkTFTPAckPacket
	 * @param tftp						transferTftp
	 * @param tftpPacket				Send TFTP packet.
	 * @param dategramPacket			Send DatagramPacket packet.
	 * @param expectBlockNumber			expectBlockNumber
	 * @throws IOException				IOException
	 */
	private void checkTFTPAckPacket(TFTPCommon tftp, TFTPPacket tftpPacket, DatagramPacket dategramPacket, int expectBlockNumber)
			throws IOException {
		int receiveNumber = 0;
		int retransmits = 0;
		TFTPPacket tftpAckPacket = null;

		while (true) {
			tftpAckPacket = null;
			try {
				tftpAckPacket = this.transferTftp.bufferedReceive();

			} catch (InterruptedIOException e) {
				logger.error(e.getMessage());
			} catch (SocketException e) {
				logger.error(e.getMessage());
			} catch (IOException e) {
				logger.error(e.getMessage());
			} catch (TFTPPacketException e1) {
				logger.error(e1.getMessage());
			}
			// do not re-send if we got packet
			if (tftpAckPacket != null) {
				if (tftpAckPacket instanceof TFTPAckPacket) {
					TFTPAckPacket ack = (TFTPAckPacket) tftpAckPacket;
					if (expectBlockNumber == ack.getBlockNumber()) {
						return;
					} else {
						receiveNumber++;
					}
				} else {
					if (tftpAckPacket instanceof TFTPDataPacket) {
						return;
					}
				}
			}
			// 重新发送数据包到客户端。Here we know either that no packet arrived (i.e.,
			// we timed out) or that more than one unexpected
			// acknowledgement was received.
			if (tftpAckPacket == null || receiveNumber > 1) {
				logger.info("checkTFTPAckPacket");

				// The same OACK packet is resent on each timeout or repeated wrong ack, with the
				// same retry limit as the data window.
				tftp.sendTftpPacket(tftpPacket, dategramPacket); // Resend the
																	// packet.
				receiveNumber = 0;
				if (retransmits++ > this.TFTP_MAXRETRIES) {
					throw new IOException(getClient(this.transferTftp) + " Maximum retransmit count exceeded");
				}
				logger.info("retransmits: " + retransmits);
			}
		}
	}

	/**
	 * handleWrite
	 * @param twrp						WRITE REQ packet		
	 * @throws IOException				IOException
	 * @throws TFTPPacketException		TFTPPacketException
	 */
	private void handleWrite(TFTPWriteRequestPacket twrp) throws IOException, TFTPPacketException {
		// Send the option acknowledgement.
		int blksize = BLK_SIZE;
		sendOptionOack(0, twrp.getAddress(), twrp.getPort(), blksize, this.timeout, 1);

		OutputStream output = null;
		try {
			// Most recent block number.
			int lastBlock = 0;

			String fileName = twrp.getFilename();

			try {
				File temp = this.buildSafeFile(this.serverDirectory, fileName, true);
				output = new BufferedOutputStream(new FileOutputStream(temp));
				boolean binary = true;
				if (twrp.getMode() == TFTP.NETASCII_MODE) {
					binary = false;
				}
				// convert to ASCII mode if needed
				if (binary == false) {
					output = new FromNetASCIIOutputStream(output);
				}

			}
			// Send the error packet to the client.
			catch (IOException ioe) {
				this.transferTftp.bufferedSend(new TFTPErrorPacket(twrp.getAddress(), twrp.getPort(), TFTPErrorPacket.UNDEFINED, ioe.getMessage()));
				return;
			}

			// This is the main loop.
			while (true) {
				TFTPPacket dataPacket = null;
				TFTPPacket lastSentAck;
				int timeoutCount = 0;

				// Keep receiving until a packet comes from the address and port of the original
				// request; packets from any other source get an UNKNOWN_TID error.
				while ((dataPacket == null) || !dataPacket.getAddress().equals(twrp.getAddress()) || dataPacket.getPort() != twrp.getPort()) {
					// if we got a packet from a different source then we
					// need to send an error back to it but should
					// get back to receiving our real transfer right away

					if (dataPacket != null) {
						this.transferTftp.bufferedSend(new TFTPErrorPacket(dataPacket.getAddress(), dataPacket.getPort(), TFTPErrorPacket.UNKNOWN_TID, "Unexpected Host or Port"));
					}

					try {
						dataPacket = this.transferTftp.bufferedReceive();
					} catch (SocketTimeoutException e) {
						// After maxTimeoutRetries timeouts in a row the SocketTimeoutException
						// ends the write; the count restarts for every new block.
						if (timeoutCount >= this.maxTimeoutRetries) {
							throw e;
						}

						// no data arrived in time, acknowledge again.
						lastSentAck = new TFTPAckPacket(twrp.getAddress(), twrp.getPort(), 1);
						this.transferTftp.bufferedSend(lastSentAck);
						timeoutCount++;
					}
				}
				// check for duplicate WRQ
				if (dataPacket instanceof TFTPWriteRequestPacket) {
					// duplicate WRQ
					// just resent ack
					lastSentAck = new TFTPAckPacket(twrp.getAddress(), twrp.getPort(), 0);
					this.transferTftp.bufferedSend(lastSentAck);
					continue;
				}

				// Made it this far then we have the right host and port to be sending
				// data to. It should be a data packet.
				if (dataPacket != null && dataPacket instanceof TFTPDataPacket) {
					// we have a data packet for the file
					
					int block = ((TFTPDataPacket) dataPacket).getBlockNumber();
					byte[] data = ((TFTPDataPacket) dataPacket).getData();
					int dataLength = ((TFTPDataPacket) dataPacket).getDataLength();
					int dataOffset = ((TFTPDataPacket) dataPacket).getDataOffset();

					// Only newer blocks are written; a repeated block is acknowledged but not
					// written twice. 65535 followed by 0 is accepted as the wrap.
					if ((block > lastBlock) || ((lastBlock == 65535) && (block == 0))) {
						// it is the expected block
						output.write(data, dataOffset, dataLength);
						lastBlock = block;
					}

					lastSentAck = new TFTPAckPacket(twrp.getAddress(), twrp.getPort(), block);
					this.transferTftp.bufferedSend(lastSentAck);

					// A block shorter than blksize, including an empty one, marks the end of the
					// file.
					if (dataLength < blksize) {

						// end of stream signal the send the ack to the
						// client and exit
						output.close();

						// After the final ack, further packets from the client are answered with
						// that ack again in case it was lost; the first timeout ends this wait.
						for (int i = 0; i < this.maxTimeoutRetries; i++) {
							try {
								dataPacket = this.transferTftp.bufferedReceive();
							} catch (SocketTimeoutException e) {
								break;
							}

							if ((dataPacket != null) && (!dataPacket.getAddress().equals(twrp.getAddress()) || dataPacket.getPort() != twrp.getPort())) {
								this.transferTftp.bufferedSend(new TFTPErrorPacket(dataPacket.getAddress(), dataPacket.getPort(), 
										TFTPErrorPacket.UNKNOWN_TID, "Unexpected Host or Port"));
							} else {
								this.transferTftp.bufferedSend(lastSentAck);
							}
						}
						// all done
						return;
					}
				} else {
					// an unexpected packet was received
					// end the transfer
					return;
				}
			}
		} finally {
			if (output != null) {
				output.close();
			}
		}
	}

	/**
	 * Build a safe File object
	 * @param directory				The directory
	 * @param name					Name of the file.
	 * @param createSubdirs			File directory is created.
	 * @return						File
	 * @throws IOException			IOException
	 */
	private File buildSafeFile(File directory, String name, boolean createSubdirs) throws IOException {
		File temp = new File(directory, name);
		temp = temp.getCanonicalFile();
		// reject paths that leave the server directory
		if (!temp.toPath().startsWith(directory.getCanonicalFile().toPath())) {
			throw new IOException("Cannot access files outside of the server directory");
		}
		// Missing parent directories are created for writes only.
		if (createSubdirs) {
			this.createDirectory(temp.getParentFile());
		}
		return temp;
	}

	/**
	 * Create a directory and any parent directories needed to contain it.
	 * @param directory				要创建的目录，递归创建不存在的父目录
	 * @throws IOException			IOException
	 */
	private void createDirectory(File directory) throws IOException {
		// Parents are created first, recursively; a directory without a parent is left as it is.
		File parent = directory.getParentFile();
		if (parent != null) {
			if (!parent.exists()) {
				this.createDirectory(parent);
			}
			// An existing file at a parent path stops directory creation.
			if (!parent.isDirectory()) {
				throw new IOException("Invalid directory path - file in the way of requested folder");
			}
			if (directory.isDirectory()) {
				return;
			}
			boolean result = directory.mkdir();
			if (!result) {
				throw new IOException("Couldn't create requested directory");
			}
		}
	}
}
