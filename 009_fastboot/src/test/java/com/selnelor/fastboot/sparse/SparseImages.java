package com.selnelor.fastboot.sparse;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Test helper: writes Android sparse images of 4 KiB blocks and the raw image they stand for.
 */
public class SparseImages {
	public static final int BLOCK = 4096;
	private final ByteArrayOutputStream chunks = new ByteArrayOutputStream();
	private final ByteArrayOutputStream raw = new ByteArrayOutputStream();
	private int blocks;
	private int count;

	public SparseImages raw(byte[] data) {
		return chunk(0xCAC1, data.length / BLOCK, data, data);
	}

	public SparseImages fill(byte[] word, int n) {
		byte[] expanded = new byte[n * BLOCK];
		for (int i = 0; i < expanded.length; i++) {
			expanded[i] = word[i % 4];
		}
		return chunk(0xCAC2, n, word, expanded);
	}

	public SparseImages dontCare(int n, byte fill) {
		byte[] expanded = new byte[n * BLOCK];
		java.util.Arrays.fill(expanded, fill);
		return chunk(0xCAC3, n, new byte[0], expanded);
	}

	public SparseImages chunk(int type, int n, byte[] payload, byte[] expanded) {
		ByteBuffer header = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
		header.putShort((short) type).putShort((short) 0).putInt(n).putInt(12 + payload.length);
		chunks.writeBytes(header.array());
		chunks.writeBytes(payload);
		raw.writeBytes(expanded);
		blocks += n;
		count++;
		return this;
	}

	public byte[] sparse() {
		ByteBuffer header = ByteBuffer.allocate(28).order(ByteOrder.LITTLE_ENDIAN);
		header.putInt(0xed26ff3a).putShort((short) 1).putShort((short) 0).putShort((short) 28).putShort((short) 12)
				.putInt(BLOCK).putInt(blocks).putInt(count).putInt(0);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(header.array());
		out.writeBytes(chunks.toByteArray());
		return out.toByteArray();
	}

	public byte[] expanded() {
		return raw.toByteArray();
	}
}
