package stubs.board;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the board's ports other than its serial line, and for its power switch, as the
 * stand-ins of the burner's device drivers (stubs/native: libhiusb, libhijtag, libhiice) reach
 * them: a Unix socket, on which each connection names its port on its first line, answered by a
 * line feed (the USB port's only while the board is switched on: a USB device switched off is not
 * there). What a driver
 * sends comes in transfers, each its length (4 bytes, big endian) and its bytes; what the board
 * sends back is a plain stream.
 * <ul>
 * <li>power on, power off: the board's power switch (BoardSerial.power); on when it is on already
 * switches it off and on. Switched off, the board answers nothing on its ports but the I2C bus's
 * 1, and closes its USB connections.</li>
 * <li>usb: the USB bootrom's frames, without sequence numbers or CRC: head FE length address, data
 * DA and payload, tail ED; head and tail answered by AA 00. Once the fastboot runs, a data frame
 * with no load pending is a command, and C asks for memory: the board answers a head and the
 * bytes that the request of its DDR program names. A boot that starts while the host is away (a
 * USB device comes back anew when its boot runs) tells the next connection.</li>
 * <li>jtag: the probe resets the board on attaching, then speaks as usb; its C names an address
 * and a length.</li>
 * <li>i2c: each transfer starts with the bus's address byte; the bootrom's slave, at 0x34, takes
 * what is written as the serial line takes it, and a read gives what it has to say, zeros when
 * nothing. The board answers each transfer with 0 when the slave is there, 1 when not.</li>
 * </ul>
 */
public class BoardLink implements Runnable {

	private static final int I2C_SLAVE = 0x34;

	private final BoardSerial board;

	private final Path path;

	/** Where the board's output for the USB and JTAG ports goes: the connection, or kept for the next. */
	private final Map<String, Port> ports = new HashMap<String, Port>();

	/** What the I2C slave has to say, until read. */
	private final ByteArrayOutputStream said = new ByteArrayOutputStream();

	public BoardLink(BoardSerial board, String path) {
		this.board = board;
		this.path = Path.of(path);
	}

	@Override
	public void run() {
		try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
			// bound under another name first: the socket appears under its own once it listens
			Path bound = Path.of(path + ".bind");
			Files.deleteIfExists(bound);
			server.bind(UnixDomainSocketAddress.of(bound));
			Files.move(bound, path, StandardCopyOption.REPLACE_EXISTING);
			while (true) {
				SocketChannel channel = server.accept();
				new Thread(() -> serve(channel), "board link").start();
			}
		} catch (IOException e) {
			System.err.println("board link closed: " + e);
		}
	}

	private void serve(SocketChannel channel) {
		String name = "";
		// Channels.newInputStream would hold the channel's lock while it waits, keeping out the
		// board's output from other threads.
		try (DataInputStream in = new DataInputStream(new InputStream() {
			@Override
			public int read() throws IOException {
				byte[] b = new byte[1];
				return read(b, 0, 1) < 1 ? -1 : b[0] & 0xFF;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				return channel.read(ByteBuffer.wrap(b, off, len));
			}
		}); OutputStream out = new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				write(new byte[] { (byte) b }, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				for (ByteBuffer buffer = ByteBuffer.wrap(b, off, len); buffer.hasRemaining();) {
					channel.write(buffer);
				}
			}
		}) {
			for (int c; (c = in.read()) > 0 && c != '\n';) {
				name += (char) c;
			}
			if (name.startsWith("power ")) {
				synchronized (board) {
					board.power("power on".equals(name));
					ports.clear();
					said.reset();
				}
				return;
			}
			Port port;
			synchronized (board) {
				if (board.off && "usb".equals(name)) {
					return;
				}
				out.write('\n');
				port = ports.computeIfAbsent(name, k -> new Port());
				port.connect(out);
				if ("jtag".equals(name)) {
					board.reset();
				}
			}
			System.out.println("board: " + name + " attached");
			Load load = new Load();
			while (true) {
				byte[] t = new byte[in.readInt()];
				in.readFully(t);
				synchronized (board) {
					if (board.off) {
						if ("usb".equals(name)) {
							return;
						}
						out.write("i2c".equals(name) ? new byte[] { 1 } : new byte[0]);
						continue;
					}
					board.out = port;
					if ("i2c".equals(name)) {
						i2c(t, out);
					} else {
						transfer(t, load);
					}
				}
			}
		} catch (IOException e) {
			// the driver closed its end
		} finally {
			synchronized (board) {
				if (ports.containsKey(name)) {
					ports.get(name).to = null;
					System.out.println("board: " + name + " detached");
				}
			}
		}
	}

	/** The memory load in work on a connection. */
	private static class Load {
		long address;
		long length;
		long loaded;
	}

	private void transfer(byte[] t, Load load) throws IOException {
		switch (t[0] & 0xFF) {
		case 0xFE:
			load.length = BoardSerial.number(t, 1);
			load.address = BoardSerial.number(t, 5);
			load.loaded = 0;
			board.tail = 0;
			board.out.write(new byte[] { (byte) 0xAA, 0 });
			break;
		case 0xDA:
			if (load.loaded < load.length) {
				board.ddr(load.address + load.loaded, t, 1, t.length - 1);
				load.loaded += t.length - 1;
			} else if (board.fastboot) {
				board.command(new String(t, 1, t.length - 1, StandardCharsets.ISO_8859_1).trim().split("\\s+"));
			}
			break;
		case 0xED:
			if (!board.fastboot) {
				board.booting(board.ddr(load.address, load.loaded));
			}
			board.out.write(new byte[] { (byte) 0xAA, 0 });
			break;
		case 'C':
			long address = t.length == 9 ? BoardSerial.number(t, 1) : -1;
			long length = t.length == 9 ? BoardSerial.number(t, 5) : -1;
			String[] request = board.requests.isEmpty() ? new String[0] : board.requests.get(0).split(" ");
			if (address < 0 && request.length == 3) {
				address = Long.decode(request[0]);
				length = Long.decode(request[2]);
			}
			if (address >= 0) {
				byte[] head = { (byte) 0xFE, (byte) (length >> 24), (byte) (length >> 16), (byte) (length >> 8), (byte) length,
						(byte) (address >> 24), (byte) (address >> 16), (byte) (address >> 8), (byte) address };
				board.out.write(head);
				board.out.write(board.ddr(address, length));
			}
			break;
		default:
			// not a frame the board knows
		}
	}

	private void i2c(byte[] t, OutputStream connection) throws IOException {
		if ((t[0] & 0xFF) >> 1 != I2C_SLAVE) {
			connection.write(1);
			return;
		}
		connection.write(0);
		if ((t[0] & 1) == 0) {
			board.out = said;
			board.in = new ByteArrayInputStream(t, 1, t.length - 1);
			while (board.in.available() > 0) {
				board.frame(board.in.read());
			}
		} else {
			byte[] bytes = said.toByteArray();
			int asked = (t[1] & 0xFF) << 8 | t[2] & 0xFF;
			int n = Math.min(asked, bytes.length);
			connection.write(bytes, 0, n);
			connection.write(new byte[asked - n]);
			said.reset();
			said.write(bytes, n, bytes.length - n);
		}
	}

	/** The output of one port: to its connection, or kept until one opens. */
	private static class Port extends OutputStream {
		private OutputStream to;

		private final ByteArrayOutputStream kept = new ByteArrayOutputStream();

		void connect(OutputStream connection) throws IOException {
			kept.writeTo(connection);
			kept.reset();
			to = connection;
		}

		@Override
		public void write(int b) throws IOException {
			write(new byte[] { (byte) b }, 0, 1);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			if (to == null) {
				kept.write(b, off, len);
			} else {
				to.write(b, off, len);
			}
		}
	}
}
