package org.obvelin.tftp.common;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.net.tftp.TFTPPacket;

/**
 * Option acknowledgement (OACK, RFC 2347): the opcode 6 followed by "name\0value\0" for each
 * option.
 */
public class OptionAck {
	private final byte[] optionData;

	public OptionAck(TFTPOptions options) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		append(out, "blksize", options.getBlkSize());
		append(out, "tsize", options.gettSize());
		append(out, "timeout", options.getTimeOut());
		optionData = out.toByteArray();
	}

	private static void append(ByteArrayOutputStream out, String name, int value) {
		out.writeBytes((name + '\0' + value + '\0').getBytes(StandardCharsets.US_ASCII));
	}

	/**
	 * The options as the data of a block 0 data packet, a form the commons-net parser reads (it
	 * knows no OACK); used for tracing.
	 */
	public byte[] getAcknowledgementData() {
		return withHeader(new byte[] { 0, TFTPPacket.DATA, 0, 0 });
	}

	/**
	 * The OACK packet as sent to the client.
	 */
	public byte[] getBytes() {
		return withHeader(new byte[] { 0, TFTPPacket.OACK });
	}

	private byte[] withHeader(byte[] header) {
		byte[] bytes = Arrays.copyOf(header, header.length + optionData.length);
		System.arraycopy(optionData, 0, bytes, header.length, optionData.length);
		return bytes;
	}
}
