package com.obvelin.huawei.platform.osgi.internal;

import com.obvelin.huawei.platform.osgi.internal.log.EclipseLogListener;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;

/**
 * The current time asked of the time server named by the system property ntp.server (SNTP, RFC
 * 4330), or of the local clock when none is named or the server does not answer.
 */
public class NTP {
	private static final long SECONDS_1900_TO_1970 = 2208988800L;

	public static long getCurrentInternetTime() {
		String server = System.getProperty("ntp.server");
		if (server != null) {
			DatagramSocket socket = null;
			try {
				socket = new DatagramSocket();
				socket.setSoTimeout(3000);
				byte[] buf = new byte[48];
				// version 3, client mode
				buf[0] = 0x1b;
				socket.send(new DatagramPacket(buf, buf.length, InetAddress.getByName(server), 123));
				socket.receive(new DatagramPacket(buf, buf.length));
				// the server's transmit time: seconds since 1900 and their fraction
				ByteBuffer reply = ByteBuffer.wrap(buf);
				long seconds = (reply.getInt(40) & 0xffffffffL) - SECONDS_1900_TO_1970;
				long fraction = reply.getInt(44) & 0xffffffffL;
				return seconds * 1000 + (fraction * 1000 >>> 32);
			} catch (IOException e) {
				EclipseLogListener.logPlatformError(e.getMessage(), e);
			} finally {
				if (socket != null) {
					socket.close();
				}
			}
		}
		return System.currentTimeMillis();
	}
}
