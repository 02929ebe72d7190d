package stubs.board;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.CRC32;

/**
 * Stands in for the board's serial line as the burner (com.selnelor.fastboot) drives it, on the end
 * of a pty pair that socat makes: first the bootrom, which takes files in head, data and tail frames,
 * then the fastboot it starts from the last of them, which runs the commands the burner sends in
 * command frames on the board's own DDR, environment and flash image file.
 * <p>
 * Frames, big endian, each ending in the CRC-16/XMODEM of the bytes before it: head FE 00 FF 01
 * len:4 address:4; data DA seq ~seq payload, the payload being 1024 bytes or what is left of len;
 * tail ED seq ~seq. The board answers each frame with 0xAA, or 0x55 to have it again when its CRC or
 * sequence number is wrong. A command is a head frame with the length of its text and one data frame
 * with the text; the fastboot answers with its output and [EOT](OK) or [EOT](ERROR). The bootrom
 * starts the last file it took when a second passes after a tail frame without a new frame, and
 * prints "start download process."; "reset" takes the board back to its bootrom, with DDR and
 * environment cleared.
 * <p>
 * The fastboot's commands: getinfo version|bootmode|spi|nand|emmc, setenv, sf probe, sf|nand erase,
 * write and read, nand bad, nand scrub (asking first, and taking a y from the line), mmcinfo, mmc
 * erase, write and read, mw.b, crc32, tftp &lt;address&gt; &lt;file&gt; [&lt;length&gt;] (as a TFTP
 * client of serverip, port tftpdstp or 69, from ipaddr: a read, or with the length a write of that
 * much DDR), usbtftp start|end|error (the requests of the program the board runs from DDR, one at
 * a time) and reset. Numbers are hexadecimal, as in U-Boot. Each answer but usbtftp's starts on a
 * new line.
 * <p>
 * The board's other ports (USB, JTAG, I2C) and its power switch are on a Unix socket (BoardLink).
 * Switched on, the bootrom says where it boots from and, when no frame comes within half a second,
 * boots the boot that the flash holds at its start: its fastboot reports the board on the serial
 * line, ending with its SDK version. Switched off, the board takes nothing and says nothing.
 */
public class BoardSerial implements Runnable {

	/** Board options: the pty, the flash image, spi, nand or emmc, its size, a faulty DDR byte. */
	public static final List<String> OPTIONS = Arrays.asList("--serial", "--flash", "--media", "--flash-size",
			"--ddr-fault", "--bad-blocks", "--usbtftp", "--socket");

	private static final int PAGE = 1 << 16;

	private final File tty;

	private final RandomAccessFile flash;

	private final String media;

	private final long flashSize;

	private final long blockSize;

	/** The DDR byte that keeps bit 0 inverted, -1 for none. */
	private final long ddrFault;

	private final Map<Long, byte[]> ddr = new HashMap<Long, byte[]>();

	private final Map<String, String> env = new HashMap<String, String>();

	/** The NAND blocks marked bad. */
	private final Set<Long> badBlocks = new TreeSet<Long>();

	/** What the program the board runs from DDR asks for: "address file" or "address file length". */
	final List<String> requests = new ArrayList<String>();

	private final String socket;

	private InputStream serialIn;

	private OutputStream serialOut;

	/** The line that the frame in work came on, and where its answers go. */
	InputStream in;

	OutputStream out;

	/** Where the running boot prints: the line it came on. */
	private OutputStream console;

	/** The file or command text the frames carry, where it goes, how much of it came. */
	private byte[] file = new byte[0];

	private long address;

	private int received;

	private int seq;

	/** The last file the bootrom took: the boot that runs. */
	private byte[] boot;

	/** When the bootrom took its last tail frame; 0 when none is pending. */
	long tail;

	/** When the board was switched on and no frame came yet; 0 otherwise. */
	private long powerOn;

	/** Switched off: it takes nothing and says nothing. */
	boolean off;

	boolean fastboot;

	/** Whether nand scrub waits for its y. */
	private boolean scrubAsked;

	/** Timeouts of the running TFTP transfer. */
	private int tftpTimeouts;

	public BoardSerial(Map<String, String> options) throws IOException {
		tty = new File(options.get("--serial"));
		media = options.getOrDefault("--media", "spi");
		flashSize = Long.decode(options.getOrDefault("--flash-size", "0x2000000"));
		blockSize = "spi".equals(media) ? 64 << 10 : "nand".equals(media) ? 128 << 10 : 512;
		ddrFault = Long.decode(options.getOrDefault("--ddr-fault", "-1"));
		for (String block : options.getOrDefault("--bad-blocks", "").split(",")) {
			if (!block.isEmpty()) {
				badBlocks.add(Long.decode(block));
			}
		}
		for (String request : options.getOrDefault("--usbtftp", "").split(";")) {
			if (!request.isBlank()) {
				requests.add(request.trim());
			}
		}
		socket = options.get("--socket");
		flash = new RandomAccessFile(options.get("--flash"), "rw");
		byte[] erased = new byte[(int) Math.max(0, flashSize - flash.length())];
		Arrays.fill(erased, "emmc".equals(media) ? 0 : (byte) 0xFF);
		flash.seek(flash.length());
		flash.write(erased);
	}

	@Override
	public void run() {
		try (FileInputStream input = new FileInputStream(tty); FileOutputStream output = new FileOutputStream(tty)) {
			serialIn = input;
			serialOut = output;
			if (socket != null) {
				new Thread(new BoardLink(this, socket), "board link").start();
			}
			while (true) {
				synchronized (this) {
					if (off) {
						serialIn.read(new byte[serialIn.available()]);
					} else if (serialIn.available() > 0) {
						in = serialIn;
						out = serialOut;
						frame(in.read());
						continue;
					} else if (tail > 0 && System.currentTimeMillis() - tail > 1000) {
						startFastboot();
					} else if (powerOn > 0 && System.currentTimeMillis() - powerOn > 500) {
						bootFlash();
					}
				}
				Thread.sleep(5);
			}
		} catch (IOException | InterruptedException e) {
			System.err.println("board serial line closed: " + e);
		}
	}

	void frame(int first) throws IOException {
		byte[] f;
		if (scrubAsked) {
			scrub(first);
			return;
		}
		powerOn = 0;
		switch (first) {
		case 0xFE:
			if ((f = read(first, 13)) != null) {
				file = new byte[(int) number(f, 4)];
				address = number(f, 8);
				received = 0;
				seq = 1;
				tail = 0;
			}
			break;
		case 0xDA:
			int n = Math.min(1024, file.length - received);
			if ((f = read(first, n + 4)) != null) {
				System.arraycopy(f, 3, file, received, n);
				received += n;
				seq++;
				if (fastboot && received == file.length) {
					command(new String(file, StandardCharsets.ISO_8859_1).trim().split("\\s+"));
				}
			}
			break;
		case 0xED:
			if ((f = read(first, 4)) != null && !fastboot) {
				ddr(address, file, 0, file.length);
				booting(file);
			}
			break;
		default:
			// noise or a break (0x03)
		}
	}

	/** The bootrom took the last frame of a file, which runs when no other follows. */
	void booting(byte[] file) {
		boot = file;
		console = out;
		tail = System.currentTimeMillis();
	}

	/**
	 * The frame that starts with first and has rest more bytes, answered; null when it has to come
	 * again.
	 */
	private byte[] read(int first, int rest) throws IOException {
		byte[] f = new byte[rest + 1];
		f[0] = (byte) first;
		if (in.readNBytes(f, 1, rest) < rest) {
			throw new EOFException();
		}
		int end = f.length - 2;
		boolean good = crc16(f, end) == ((f[end] & 0xFF) << 8 | f[end + 1] & 0xFF)
				&& (first == 0xFE || (f[1] & 0xFF) == (seq & 0xFF) && (f[2] & 0xFF) == (~seq & 0xFF));
		out.write(good ? 0xAA : 0x55);
		out.flush();
		return good ? f : null;
	}

	private void startFastboot() throws IOException {
		fastboot = true;
		tail = 0;
		out = console;
		print("\r\nSystem startup\r\nBoot: %d bytes, CRC32 %08x\r\nFlash: %s %s\r\n%sstart download process.\r\n",
				boot.length, crc32(boot), media, size(flashSize), nandProbe());
	}

	private String nandProbe() {
		return "nand".equals(media) ? "Nand: Block:" + size(blockSize) + " Page:2KB Chip:" + size(flashSize) + "*1 OOB:64B\r\n" : "";
	}

	/** Back to the bootrom, with DDR and environment cleared. */
	synchronized void reset() {
		fastboot = false;
		tail = 0;
		scrubAsked = false;
		ddr.clear();
		env.clear();
	}

	/** Switched off, or (again) on: the bootrom starts. */
	synchronized void power(boolean on) throws IOException {
		reset();
		powerOn = 0;
		off = !on;
		if (off) {
			return;
		}
		out = serialOut;
		String from = "spi".equals(media) ? "" : "Boot from " + ("nand".equals(media) ? "NAND" : "eMMC") + "\r\n";
		print("\r\nBootrom start\r\n%sBoot Media: %s\r\n", from, media.toUpperCase());
		powerOn = System.currentTimeMillis();
	}

	/**
	 * The bootrom boots the flash: the boot is what it holds from its start (sector 1 on eMMC) up to
	 * the first erased block, at most 1 MB.
	 */
	private void bootFlash() throws IOException {
		powerOn = 0;
		long start = "emmc".equals(media) ? 512 : 0;
		byte[] block = new byte[(int) Math.max(blockSize, 64 << 10)];
		byte[] erased = new byte[block.length];
		Arrays.fill(erased, "emmc".equals(media) ? 0 : (byte) 0xFF);
		ByteArrayOutputStream held = new ByteArrayOutputStream();
		while (held.size() < 1 << 20 && start + held.size() + block.length <= flashSize) {
			flash.seek(start + held.size());
			flash.readFully(block);
			if (Arrays.equals(block, erased)) {
				break;
			}
			held.write(block);
		}
		byte[] code = held.toByteArray();
		if (code.length == 0) {
			print("No boot on the %s flash\r\n", media);
			return;
		}
		boot = code;
		fastboot = true;
		console = serialOut;
		print("\r\nSystem startup\r\nReg Name: boot%08x.reg\r\n", crc32(code));
		print("spi".equals(media) ? "Check spi flash controller v350. found\r\n" : "");
		print("nand".equals(media) ? "Check nand flash controller v610. found\r\n" + nandProbe() : "No NAND device found!!!\r\n");
		print("emmc".equals(media) ? "MMC/SD Card:\r\n    Capacity: " + size(flashSize) + "\r\n"
				: "No MMC/SD card detect when read `SDIO_CARD_DETECT` pin.\r\n");
		print("SDK Version: boot %08x\r\n", crc32(code));
	}

	void command(String[] a) throws IOException {
		try {
			if ("usbtftp".equals(a[0])) {
				usbtftp(a[1]);
				return;
			}
			print("\n");
			if ("reset".equals(a[0])) {
				print("resetting ...\r\n");
				reset();
				return;
			} else if ("nand".equals(a[0]) && a.length == 2 && "scrub".equals(a[1])) {
				media("nand");
				print("NAND scrub: device 0 whole chip\r\nWarning: scrub option will erase all factory set bad blocks!\r\n"
						+ "Really scrub this NAND flash? <y/N>\r\n");
				scrubAsked = true;
				return;
			}
			execute(a);
			print("[EOT](OK)\r\n");
		} catch (IOException | RuntimeException e) {
			print("%s\r\n[EOT](ERROR)\r\n", e.getMessage());
		}
	}

	private void execute(String[] a) throws IOException {
		switch (a[0]) {
		case "getinfo":
			getinfo(a[1]);
			break;
		case "setenv":
			if (a.length > 2) {
				env.put(a[1], a[2]);
			} else {
				env.remove(a[1]);
			}
			break;
		case "sf":
		case "nand":
			media("sf".equals(a[0]) ? "spi" : "nand");
			if ("sf".equals(a[0]) && "probe".equals(a[1])) {
				print("SF: Detected flash of %s, erase size %s\r\n", size(flashSize), size(blockSize));
			} else if ("nand".equals(a[0]) && "bad".equals(a[1])) {
				print("\r\nDevice 0 bad blocks:\r\n");
				for (long block : badBlocks) {
					print("  %08x\r\n", block);
				}
			} else {
				flash(a[1], a[0], 1, Arrays.copyOfRange(a, 2, a.length));
			}
			break;
		case "mmcinfo":
			media("emmc");
			print("Device: EMMC\r\nHigh Capacity: Yes\r\nCapacity: %d\r\n", flashSize);
			break;
		case "mmc":
			media("emmc");
			flash(a[1], a[0], 512, Arrays.copyOfRange(a, 3, a.length));
			break;
		case "mw.b":
			byte[] fill = new byte[(int) hex(a[3])];
			Arrays.fill(fill, (byte) hex(a[2]));
			ddr(hex(a[1]), fill, 0, fill.length);
			break;
		case "crc32":
			long start = hex(a[1]);
			long length = hex(a[2]);
			print("crc32 for %08x ... %08x ==> %08x\r\n", start, start + length - 1, crc32(ddr(start, length)));
			break;
		case "tftp":
			if (a.length > 3) {
				tftpPut(hex(a[1]), a[2], hex(a[3]));
			} else {
				tftp(hex(a[1]), a[2]);
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown command '" + a[0] + "'");
		}
	}

	private void getinfo(String what) throws IOException {
		switch (what) {
		case "version":
			print("version: boot %08x\r\n", crc32(boot));
			break;
		case "bootmode":
			print("bootmode: %s\r\n", media);
			break;
		case "spi":
		case "nand":
		case "emmc":
			media(what);
			String page = "nand".equals(media) ? "|Page:2KB|OOB:64B" : "";
			print("Chip:%s|Block:%s%s\r\n", size(flashSize), size(blockSize), page);
			break;
		default:
			throw new IllegalArgumentException("Unknown command 'getinfo " + what + "'");
		}
	}

	/** The answer to nand scrub's question: y erases the whole flash, bad blocks too. */
	private void scrub(int answer) throws IOException {
		scrubAsked = false;
		if (answer != 'y') {
			print("scrub aborted\r\n[EOT](ERROR)\r\n");
			return;
		}
		byte[] erased = new byte[(int) blockSize];
		Arrays.fill(erased, (byte) 0xFF);
		for (long at = 0; at < flashSize; at += blockSize) {
			flash.seek(at);
			flash.write(erased);
		}
		badBlocks.clear();
		print("Erasing at 0x%x -- 100%% complete.\r\nOK\r\n[EOT](OK)\r\n", flashSize - blockSize);
	}

	/**
	 * The program running from DDR asks the host for its next request on start ("usbtftp address
	 * file" to be given a file, "usbtftp address file length" to hand memory over), and goes on to
	 * the next once the host ends it; it asks for nothing once all are done.
	 */
	private void usbtftp(String step) throws IOException {
		if (!fastboot || requests.isEmpty()) {
			return;
		}
		if ("start".equals(step)) {
			print("usbtftp %s\r\n", requests.get(0));
		} else if ("end".equals(step)) {
			System.out.println("board: usbtftp " + requests.remove(0) + " done");
		}
	}

	private void media(String type) {
		if (!media.equals(type)) {
			throw new IllegalStateException("No " + type + " flash found, the board has " + media);
		}
	}

	/**
	 * erase &lt;offset&gt; &lt;length&gt;, or write or read &lt;DDR address&gt; &lt;offset&gt;
	 * &lt;length&gt;, offsets and lengths in units of unit bytes.
	 */
	private void flash(String operation, String name, int unit, String[] a) throws IOException {
		boolean read = "read".equals(operation);
		boolean write = read || "write".equals(operation);
		if (!write && !"erase".equals(operation)) {
			throw new IllegalArgumentException("Unknown command '" + name + " " + operation + "'");
		}
		long offset = hex(a[write ? 1 : 0]) * unit;
		long length = hex(a[write ? 2 : 1]) * unit;
		if (offset + length > flashSize || (!write && (offset % blockSize != 0 || length % blockSize != 0))) {
			throw new IllegalArgumentException(name + " " + operation + ": 0x" + Long.toHexString(length) + " bytes at 0x"
					+ Long.toHexString(offset) + " out of the flash or its blocks");
		}
		byte[] data = new byte[(int) length];
		if (read) {
			flash.seek(offset);
			flash.readFully(data);
			ddr(hex(a[0]), data, 0, data.length);
			print("%s %s: 0x%x bytes at 0x%x: OK\r\n", name, operation, length, offset);
			return;
		} else if (write) {
			data = ddr(hex(a[0]), length);
		} else if (unit == 1) {
			Arrays.fill(data, (byte) 0xFF);
		}
		flash.seek(offset);
		flash.write(data);
		print("%s %s: 0x%x bytes at 0x%x: OK\r\n", name, operation, length, offset);
	}

	/**
	 * Sends the packet and returns the server's answer, read into buffer; the packet goes again
	 * on each timeout, ten in one transfer end it, and so does an error packet.
	 */
	private DatagramPacket exchange(DatagramSocket socket, DatagramPacket last, byte[] buffer) throws IOException {
		while (true) {
			socket.send(last);
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				socket.receive(packet);
			} catch (SocketTimeoutException e) {
				if (++tftpTimeouts == 10) {
					throw new IOException("\r\nRetry count exceeded");
				}
				print("T ");
				continue;
			}
			if (buffer[1] == 5) {
				throw new IOException("\r\nTFTP error: '" + new String(buffer, 4, packet.getLength() - 5, StandardCharsets.ISO_8859_1) + "' ("
						+ ((buffer[2] & 0xFF) << 8 | buffer[3] & 0xFF) + ")");
			}
			return packet;
		}
	}

	/**
	 * Fetches the file from the TFTP server into DDR, acknowledging the option acknowledgement and
	 * each block.
	 */
	private void tftp(long load, String name) throws IOException {
		String server = env.get("serverip");
		if (server == null || env.get("ipaddr") == null) {
			throw new IllegalStateException("*** ERROR: serverip or ipaddr not set");
		}
		print("TFTP from server %s; our IP address is %s\r\nFilename '%s'.\r\nLoad address: 0x%x\r\nLoading: ", server,
				env.get("ipaddr"), name, load);
		try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName(env.get("ipaddr")))) {
			socket.setSoTimeout(2000);
			ByteArrayOutputStream request = new ByteArrayOutputStream();
			request.write(new byte[] { 0, 1 });
			request.write((name + "\0octet\0").getBytes(StandardCharsets.ISO_8859_1));
			DatagramPacket last = new DatagramPacket(request.toByteArray(), request.size(),
					InetAddress.getByName(server), Integer.parseInt(env.getOrDefault("tftpdstp", "69")));
			byte[] buffer = new byte[516];
			int block = 1;
			tftpTimeouts = 0;
			long loaded = 0;
			while (true) {
				DatagramPacket packet = exchange(socket, last, buffer);
				int number = (buffer[2] & 0xFF) << 8 | buffer[3] & 0xFF;
				last = ack(buffer[1] == 3 ? number : 0, packet.getSocketAddress());
				if (buffer[1] == 3 && number == (block & 0xFFFF)) {
					ddr(load + loaded, buffer, 4, packet.getLength() - 4);
					loaded += packet.getLength() - 4;
					if (block++ % 10 == 0) {
						print("#");
					}
					if (packet.getLength() < buffer.length) {
						socket.send(last);
						break;
					}
				}
			}
			env.put("filesize", Long.toHexString(loaded));
			print("\r\ndone\r\nBytes transferred = %d (%x hex)\r\n", loaded, loaded);
		}
	}

	/**
	 * Sends length bytes of DDR from the address to the TFTP server as the file name (a write
	 * request), each block once the server acknowledged the one before, its option acknowledgement
	 * standing for block 0.
	 */
	private void tftpPut(long from, String name, long length) throws IOException {
		String server = env.get("serverip");
		if (server == null || env.get("ipaddr") == null) {
			throw new IllegalStateException("*** ERROR: serverip or ipaddr not set");
		}
		print("TFTP to server %s; our IP address is %s\r\nFilename '%s'.\r\nSave address: 0x%x\r\nSaving: ", server,
				env.get("ipaddr"), name, from);
		try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName(env.get("ipaddr")))) {
			socket.setSoTimeout(2000);
			byte[] request = ("\0\2" + name + "\0octet\0").getBytes(StandardCharsets.ISO_8859_1);
			DatagramPacket last = new DatagramPacket(request, request.length, InetAddress.getByName(server),
					Integer.parseInt(env.getOrDefault("tftpdstp", "69")));
			byte[] buffer = new byte[516];
			int block = 0;
			tftpTimeouts = 0;
			long sent = 0;
			while (true) {
				DatagramPacket packet = exchange(socket, last, buffer);
				int number = (buffer[2] & 0xFF) << 8 | buffer[3] & 0xFF;
				if (buffer[1] == 6 && block == 0 || buffer[1] == 4 && number == (block & 0xFFFF)) {
					if (block > 0 && last.getLength() < buffer.length) {
						break;
					}
					int n = (int) Math.min(512, length - sent);
					byte[] data = new byte[4 + n];
					data[1] = 3;
					data[2] = (byte) (++block >> 8);
					data[3] = (byte) block;
					System.arraycopy(ddr(from + sent, n), 0, data, 4, n);
					last = new DatagramPacket(data, data.length, packet.getSocketAddress());
					sent += n;
					if (block % 10 == 0) {
						print("#");
					}
				}
			}
			print("\r\ndone\r\nBytes transferred = %d (%x hex)\r\n", sent, sent);
		}
	}

	private static DatagramPacket ack(int block, SocketAddress to) {
		return new DatagramPacket(new byte[] { 0, 4, (byte) (block >> 8), (byte) block }, 4, to);
	}

	byte[] ddr(long start, long length) {
		byte[] data = new byte[(int) length];
		for (int i = 0; i < length; i++) {
			byte[] page = ddr.get((start + i) / PAGE);
			data[i] = page == null ? 0 : page[(int) ((start + i) % PAGE)];
		}
		return data;
	}

	void ddr(long start, byte[] data, int offset, int length) {
		for (int i = 0; i < length; i++) {
			long at = start + i;
			byte value = (byte) (data[offset + i] ^ (at == ddrFault ? 1 : 0));
			ddr.computeIfAbsent(at / PAGE, k -> new byte[PAGE])[(int) (at % PAGE)] = value;
		}
	}

	void print(String format, Object... values) throws IOException {
		out.write(String.format(format, values).getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
	}

	static long number(byte[] f, int at) {
		return ((f[at] & 0xFFL) << 24) | ((f[at + 1] & 0xFF) << 16) | ((f[at + 2] & 0xFF) << 8) | (f[at + 3] & 0xFF);
	}

	private static long hex(String text) {
		return Long.parseLong(text.toLowerCase().replaceFirst("^0x", ""), 16);
	}

	private static long crc32(byte[] data) {
		CRC32 crc = new CRC32();
		crc.update(data);
		return crc.getValue();
	}

	/** CRC-16/XMODEM: polynomial 0x1021, initial value 0. */
	private static int crc16(byte[] data, int length) {
		int crc = 0;
		for (int i = 0; i < length; i++) {
			crc ^= (data[i] & 0xFF) << 8;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			}
		}
		return crc & 0xFFFF;
	}

	private static String size(long bytes) {
		return bytes % (1 << 20) == 0 ? (bytes >> 20) + "MB" : bytes % 1024 == 0 ? (bytes >> 10) + "KB" : bytes + "B";
	}
}
