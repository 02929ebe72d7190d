package org.obvelin.tftp.hitool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.apache.commons.net.tftp.TFTP;
import org.apache.commons.net.tftp.TFTPAckPacket;
import org.apache.commons.net.tftp.TFTPDataPacket;
import org.apache.commons.net.tftp.TFTPErrorPacket;
import org.apache.commons.net.tftp.TFTPPacket;
import org.apache.commons.net.tftp.TFTPReadRequestPacket;
import org.apache.commons.net.tftp.TFTPWriteRequestPacket;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the server as a board does: a client that acknowledges the OACK and every block (commons-net's
 * TFTPClient knows no OACK).
 */
public class TFTPServiceTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private static final InetAddress LOCAL = InetAddress.getLoopbackAddress();
	private File served;
	private int port;
	private DatagramSocket client;

	@Before
	public void setUp() throws Exception {
		served = tmp.newFolder("served");
		try (DatagramSocket probe = new DatagramSocket(0, LOCAL)) {
			port = probe.getLocalPort();
		}
		client = new DatagramSocket();
		client.setSoTimeout(3000);
	}

	@After
	public void tearDown() {
		client.close();
		TFTPService.TFTPSERVICE.stop();
		TFTPService.setWinSizeBlockCount(1);
	}

	@Test
	public void servesFolderWithOptionAckAndWindowAndTakesUploads() throws Exception {
		byte[] image = random(70000);
		Files.write(new File(served, "image.bin").toPath(), image);
		TFTPService.setWinSizeBlockCount(3);
		assertTrue(TFTPService.TFTPSERVICE.start(served, LOCAL, TFTPService.DEFAULT_TFTP_PORT_LINUX_CMD, port));

		send(new TFTPReadRequestPacket(LOCAL, port, "image.bin", TFTP.BINARY_MODE));
		DatagramPacket oack = receive();
		assertEquals("\0\6blksize\000512\0tsize\00070000\0timeout\0005\0", text(oack));
		send(new TFTPAckPacket(LOCAL, oack.getPort(), 0));
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		TFTPDataPacket data;
		do {
			data = (TFTPDataPacket) TFTPPacket.newTFTPPacket(receive());
			assertEquals(got.size() / 512 + 1, data.getBlockNumber());
			got.write(data.getData(), data.getDataOffset(), data.getDataLength());
			send(new TFTPAckPacket(LOCAL, data.getPort(), data.getBlockNumber()));
		} while (data.getDataLength() == 512);
		assertArrayEquals(image, got.toByteArray());
		// 70000 bytes make 137 blocks: nothing follows the short one
		client.setSoTimeout(1500);
		assertNull(receive());

		byte[] upload = random(1500);
		send(new TFTPWriteRequestPacket(LOCAL, port, "up/loaded.bin", TFTP.BINARY_MODE));
		int transferPort = receive().getPort();
		for (int block = 1; block <= 3; block++) {
			int from = (block - 1) * 512;
			send(new TFTPDataPacket(LOCAL, transferPort, block, upload, from, Math.min(512, upload.length - from)));
			assertEquals(block, ((TFTPAckPacket) TFTPPacket.newTFTPPacket(receive())).getBlockNumber());
		}
		// the server closes the file after its last ack
		File loaded = new File(served, "up/loaded.bin");
		for (int i = 0; i < 50 && loaded.length() < upload.length; i++) {
			Thread.sleep(100);
		}
		assertArrayEquals(upload, Files.readAllBytes(loaded.toPath()));
	}

	/** A lost last block of the last window is sent again until the board acknowledges it. */
	@Test
	public void resendsBlocksOfTheLastWindowUntilAcknowledged() throws Exception {
		Files.write(new File(served, "boot.bin").toPath(), random(1500));
		TFTPService.setWinSizeBlockCount(3);
		assertTrue(TFTPService.TFTPSERVICE.start(served, LOCAL, TFTPService.DEFAULT_TFTP_PORT_LINUX_CMD, port));

		send(new TFTPReadRequestPacket(LOCAL, port, "boot.bin", TFTP.BINARY_MODE));
		int transferPort = receive().getPort();
		send(new TFTPAckPacket(LOCAL, transferPort, 0));
		for (int block = 1; block <= 3; block++) {
			assertEquals(block, ((TFTPDataPacket) TFTPPacket.newTFTPPacket(receive())).getBlockNumber());
		}
		// block 3 is lost on the way: only 1 and 2 are acknowledged
		send(new TFTPAckPacket(LOCAL, transferPort, 1));
		send(new TFTPAckPacket(LOCAL, transferPort, 2));
		client.setSoTimeout(5000);
		DatagramPacket again = receive();
		assertTrue(again != null);
		assertEquals(3, ((TFTPDataPacket) TFTPPacket.newTFTPPacket(again)).getBlockNumber());
		send(new TFTPAckPacket(LOCAL, transferPort, 3));
	}

	/** After a restart the option acknowledgement still goes again when the board's answer is lost. */
	@Test
	public void restartedServerResendsALostOptionAck() throws Exception {
		Files.write(new File(served, "boot.bin").toPath(), random(1500));
		assertTrue(TFTPService.TFTPSERVICE.start(served, LOCAL, TFTPService.DEFAULT_TFTP_PORT_LINUX_CMD, port));
		TFTPService.TFTPSERVICE.stop();
		assertTrue(TFTPService.TFTPSERVICE.start(served, LOCAL, TFTPService.DEFAULT_TFTP_PORT_LINUX_CMD, port));

		send(new TFTPReadRequestPacket(LOCAL, port, "boot.bin", TFTP.BINARY_MODE));
		assertEquals(TFTPPacket.OACK, receive().getData()[1]);
		client.setSoTimeout(8000);
		DatagramPacket again = receive();
		assertTrue(again != null);
		assertEquals(TFTPPacket.OACK, again.getData()[1]);
	}

	/** Two boards fetch at once, their blocks interleaved: each gets its own file whole. */
	@Test
	public void twoDownloadsAtOnce() throws Exception {
		byte[][] images = { random(3000), random(5000) };
		Files.write(new File(served, "a.bin").toPath(), images[0]);
		Files.write(new File(served, "b.bin").toPath(), images[1]);
		assertTrue(TFTPService.TFTPSERVICE.start(served, LOCAL, TFTPService.DEFAULT_TFTP_PORT_LINUX_CMD, port));
		DatagramSocket second = new DatagramSocket();
		second.setSoTimeout(3000);
		try {
			DatagramSocket[] clients = { client, second };
			int[] ports = new int[2];
			ByteArrayOutputStream[] got = { new ByteArrayOutputStream(), new ByteArrayOutputStream() };
			for (int c = 0; c < 2; c++) {
				clients[c].send(new TFTPReadRequestPacket(LOCAL, port, c == 0 ? "a.bin" : "b.bin", TFTP.BINARY_MODE).newDatagram());
				ports[c] = receive(clients[c]).getPort();
			}
			boolean[] done = new boolean[2];
			for (int block = 0; !done[0] || !done[1]; block++) {
				for (int c = 0; c < 2; c++) {
					if (!done[c]) {
						clients[c].send(new TFTPAckPacket(LOCAL, ports[c], block).newDatagram());
						TFTPDataPacket data = (TFTPDataPacket) TFTPPacket.newTFTPPacket(receive(clients[c]));
						got[c].write(data.getData(), data.getDataOffset(), data.getDataLength());
						done[c] = data.getDataLength() < 512;
					}
				}
			}
			clients[0].send(new TFTPAckPacket(LOCAL, ports[0], 6).newDatagram());
			clients[1].send(new TFTPAckPacket(LOCAL, ports[1], 10).newDatagram());
			assertArrayEquals(images[0], got[0].toByteArray());
			assertArrayEquals(images[1], got[1].toByteArray());
		} finally {
			second.close();
		}
	}

	@Test
	public void refusesFilesOutsideTheFolder() throws Exception {
		Files.write(new File(tmp.getRoot(), "secret.txt").toPath(), random(10));
		assertTrue(TFTPService.TFTPSERVICE.start(served, LOCAL, TFTPService.DEFAULT_TFTP_PORT_LINUX_CMD, port));

		send(new TFTPReadRequestPacket(LOCAL, port, "../secret.txt", TFTP.BINARY_MODE));
		assertNull(receive());

		send(new TFTPWriteRequestPacket(LOCAL, port, "../evil.bin", TFTP.BINARY_MODE));
		assertEquals(TFTPPacket.OACK, receive().getData()[1]);
		TFTPErrorPacket error = (TFTPErrorPacket) TFTPPacket.newTFTPPacket(receive());
		assertEquals("Cannot access files outside of the server directory", error.getMessage());
		assertFalse(new File(tmp.getRoot(), "evil.bin").exists());
	}

	@Test
	public void refusesPortHeldOnAnotherAddress() throws Exception {
		try (DatagramSocket other = new DatagramSocket(new InetSocketAddress("127.0.0.2", port))) {
			assertFalse(TFTPService.TFTPSERVICE.start(served, LOCAL, TFTPService.DEFAULT_TFTP_PORT_LINUX_CMD, port));
		}
	}

	/** A socket on 6969 leaves 69 free: the check matches the whole port, not its digits. */
	@Test
	public void portEndingInTheSameDigitsIsAnother() throws Exception {
		try (DatagramSocket other = new DatagramSocket(6969, LOCAL)) {
			assertTrue(TFTPService.TFTPSERVICE.checkPort(TFTPService.DEFAULT_TFTP_PORT_LINUX_CMD, 69));
		}
	}

	private void send(TFTPPacket packet) throws Exception {
		client.send(packet.newDatagram());
	}

	/** The next datagram, or null when none comes in time. */
	private DatagramPacket receive() throws Exception {
		return receive(client);
	}

	private static DatagramPacket receive(DatagramSocket socket) throws Exception {
		DatagramPacket packet = new DatagramPacket(new byte[600], 600);
		try {
			socket.receive(packet);
		} catch (SocketTimeoutException e) {
			return null;
		}
		return packet;
	}

	private static String text(DatagramPacket packet) {
		return new String(Arrays.copyOf(packet.getData(), packet.getLength()), java.nio.charset.StandardCharsets.US_ASCII);
	}

	private static byte[] random(int size) {
		byte[] bytes = new byte[size];
		new Random(size).nextBytes(bytes);
		return bytes;
	}
}
