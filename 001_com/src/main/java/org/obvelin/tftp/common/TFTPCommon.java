/*
 * Sends a caller-built datagram on the inherited TFTP socket; the TFTPPacket argument is only
 * traced, never sent.
 */
package org.obvelin.tftp.common;

import java.io.IOException;
import java.net.DatagramPacket;

import org.apache.commons.net.tftp.TFTP;
import org.apache.commons.net.tftp.TFTPPacket;

public class TFTPCommon extends TFTP {
	public void sendTftpPacket(TFTPPacket packet,DatagramPacket dategramPacket) throws IOException{
		trace(">", packet);
		_socket_.send(dategramPacket);
	}
}
