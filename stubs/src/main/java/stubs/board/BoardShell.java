package stubs.board;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Random;

/**
 * Stands in for the board's telnet daemon and shell as the proc debugger uses them: a login
 * ("login:", "Password:"), the prompt "# ", the echo of each command line, and the replies to
 * the commands the debugger sends: the MPP proc tables (cat /proc/umap/sys, vi, vdec, vpss, venc,
 * vb), cat /proc/meminfo, cat /proc/media-mem | grep remain, and the streams "top | grep ^CPU:"
 * and "./ddrstat" (one line for each line received) and cat /dev/logmpp (records every second),
 * which Ctrl-C ends. Every number comes from the counters below, advanced by the time passed at
 * each read.
 * <p>
 * The board it shows: two pipelines vi 0/0 &gt; vpss 0/0 &gt; venc 0 and vdec 1 &gt; vpss 0/1,
 * and vi 0/1 &gt; vpss 0/2 without input signal. vpss 0/1 stops sending after 100 frames and
 * loses the rest, vdec 1 loses a frame every 4 s, vb pool 1 has no free block.
 */
public class BoardShell {

	private static final String PROMPT = "# ";

	private static final String CRLF = "\r\n";

	private static final int FPS = 25;

	private final ServerSocket server;

	private final String user;

	private final String password;

	private final long start = System.currentTimeMillis();

	private final Random random = new Random(20240101L);

	/** Seconds since start at the last read. */
	private double seconds;

	private int vdecLost1;

	private long vpssSend1;

	private int vbFree0 = 6;

	private int vbMinFree0 = 6;

	private int memFree = 84112;

	private int mediaUsed = 200000;

	public BoardShell(int port, String user, String password) throws IOException {
		this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		this.user = user;
		this.password = password;
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/**
	 * Serves each telnet connection on a thread of its own.
	 */
	public void start() {
		Thread accept = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket socket = server.accept();
					new Thread(() -> new Session(socket).run(), "board session").start();
				} catch (IOException e) {
					return;
				}
			}
		}, "board telnet");
		accept.setDaemon(true);
		accept.start();
	}

	public void close() throws IOException {
		server.close();
	}

	/**
	 * Advances the counters to now.
	 */
	private synchronized void advance() {
		seconds = (System.currentTimeMillis() - start) / 1000.0;
		vdecLost1 = (int) (seconds / 4);
		vpssSend1 = Math.min(frames() - vdecLost1, 100);
		vbFree0 = 2 + random.nextInt(5);
		vbMinFree0 = Math.min(vbMinFree0, vbFree0);
		memFree = 84112 + random.nextInt(2000) - 1000;
		mediaUsed = 200000 + random.nextInt(8192);
	}

	private long frames() {
		return (long) (seconds * FPS);
	}

	private static String version(String module) {
		return "[" + module + "] Version: [MPP_V1.0.4.0 B010 Release], Build Time: [Jan  1 2024, 00:00:00]" + CRLF;
	}

	private static String title(String title) {
		String line = "-----" + title;
		return CRLF + line + "-".repeat(Math.max(5, 79 - line.length())) + CRLF;
	}

	private static String row(Object... cells) {
		StringBuilder line = new StringBuilder();
		for (Object cell : cells) {
			line.append(String.format(" %9s", cell));
		}
		return line.append(CRLF).toString();
	}

	/**
	 * The output of a shell command line, or null for a stream command.
	 */
	private synchronized String run(String command) {
		advance();
		long frames = frames();
		switch (command) {
		case "":
			return "";
		case "cat /proc/umap/sys":
			return version("SYS") + title("BIND RELATION TABLE")
					+ row("FirMod", "FirDev", "FirChn", "SecMod", "SecDev", "SecChn", "TirMod", "TirDev", "TirChn",
							"SendCnt", "rstCnt")
					+ row("vi", 0, 0, "vpss", 0, 0, "venc", 0, 0, frames, 0)
					+ row("vdec", 0, 1, "vpss", 0, 1, "null", 0, 0, frames - vdecLost1, 0)
					+ row("vi", 0, 1, "vpss", 0, 2, "null", 0, 0, 0, 0);
		case "cat /proc/umap/vi":
			return version("VIU") + title("VI CHN STATUS") + row("DevId", "ChnId", "RecvPic", "LostPic", "Fps")
					+ row(0, 0, frames, 0, FPS) + row(0, 1, 0, 0, 0);
		case "cat /proc/umap/vdec":
			return version("VDEC") + title("VDEC CHN STATUS") + row("ID", "fps", "RecvStrm", "DecFrm", "LostFrm")
					+ row(0, FPS, frames, frames, 0) + row(1, FPS, frames, frames - vdecLost1, vdecLost1);
		case "cat /proc/umap/vpss":
			return version("VPSS") + title("VPSS MODULE PARAM") + row("vpss_vb_source", "rfr_frame_comp", "max_grp_num")
					+ row(1, 0, 32) + title("VPSS CHN STATUS") + row("GrpId", "ChnId", "RecvCnt", "SendOk", "LostCnt")
					+ row(0, 0, frames, frames, 0)
					+ row(0, 1, frames - vdecLost1, vpssSend1, frames - vdecLost1 - vpssSend1) + row(0, 2, 0, 0, 0);
		case "cat /proc/umap/venc":
			return version("VENC") + title("VENC CHN STATUS") + row("ID", "LeftPics", "LeftStrm", "StrmCnt")
					+ row(0, random.nextInt(3), 0, frames) + title("VENC CHN FRAMERATE")
					+ row("NO", "Type", "Width", "Height", "Gop", "Profile", "ByFrame", "SrcFr", "FrameRate")
					+ row(0, "H264", 1920, 1080, 30, 0, 1, FPS, FPS);
		case "cat /proc/umap/vb":
			return version("VB") + title("VB POOL STATUS")
					+ row("PoolId", "PhysAddr", "VirtAddr", "IsComm", "Owner", "BlkSz", "BlkCnt", "Free", "MinFree")
					+ row(0, "0x8e200000", "0x0", 1, -1, 3110400, 10, vbFree0, vbMinFree0)
					+ row(1, "0x8fc00000", "0x0", 1, -1, 1382400, 8, 0, 0);
		case "cat /proc/meminfo":
			return "MemTotal:         255684 kB" + CRLF + "MemFree:          " + memFree + " kB" + CRLF
					+ "Buffers:            1220 kB" + CRLF;
		case "cat /proc/media-mem | grep remain":
			return String.format(" total size=524288KB(512MB),used=%dKB,remain=%dKB,zone_number=1,block_number=60",
					mediaUsed, 524288 - mediaUsed) + CRLF;
		default:
			return "-sh: " + command.split(" ")[0] + ": not found" + CRLF;
		}
	}

	private synchronized String cpuLine() {
		float usr = random.nextInt(80) / 10f + 1;
		float sys = random.nextInt(50) / 10f + 2;
		float io = random.nextInt(10) / 10f;
		return String.format("CPU: %4.1f%% usr %4.1f%% sys  0.0%% nic %4.1f%% idle %4.1f%% io  0.0%% irq  0.1%% sirq",
				usr, sys, 100 - usr - sys - io - 0.1f, io) + CRLF;
	}

	private synchronized String ddrLine() {
		return String.format("ddr0 occupancy: [%.1f%%]", 30 + random.nextInt(150) / 10f) + CRLF;
	}

	/**
	 * The log records of what happened since the last call (lost frames, missing input signal,
	 * encoded streams).
	 */
	private synchronized String logRecords(long[] last) {
		advance();
		StringBuilder records = new StringBuilder();
		long vpssLost = frames() - vdecLost1 - vpssSend1;
		if (vpssLost > last[0]) {
			records.append(String.format("<4>[%7s] [Func]:VpssSendFrame [Line]:812 [Warning]:grp 0 chn 1 lost %d frames",
					"vpss", vpssLost - last[0])).append(CRLF);
		}
		if (vdecLost1 > last[1]) {
			records.append(String.format("<4>[%7s] [Func]:VdecGetFrame [Line]:1024 [Warning]:chn 1 lost %d frames",
					"vdec", vdecLost1 - last[1])).append(CRLF);
		}
		records.append(String.format("<3>[%7s] [Func]:ViCheckSignal [Line]:433 [Error]:dev 0 chn 1 no input signal",
				"vi")).append(CRLF);
		records.append(String.format("<6>[%7s] [Func]:VencSendStream [Line]:120 [Info]:chn 0 stream count %d", "venc",
				frames())).append(CRLF);
		last[0] = vpssLost;
		last[1] = vdecLost1;
		return records.toString();
	}

	/**
	 * One telnet connection: login, then command lines until the peer closes it.
	 */
	private class Session {

		private final Socket socket;

		private InputStream in;

		private OutputStream out;

		private volatile Thread logmpp;

		/** The last byte read was a CR, so an LF right after it ends no line. */
		private boolean cr;

		Session(Socket socket) {
			this.socket = socket;
		}

		void run() {
			try {
				in = socket.getInputStream();
				out = socket.getOutputStream();
				write(CRLF + "login: ");
				String name = readLine();
				write(CRLF + "Password: ");
				String word = readLine();
				while (name != null && word != null && !(user.equals(name) && password.equals(word))) {
					write(CRLF + "Login incorrect" + CRLF + "login: ");
					name = readLine();
					write(CRLF + "Password: ");
					word = readLine();
				}
				if (name != null && word != null) {
					write(CRLF + PROMPT);
					shell();
				}
			} catch (IOException e) {
				// the peer went away
			} finally {
				logmpp = null;
				try {
					socket.close();
				} catch (IOException e) {
					// closed
				}
			}
		}

		private void shell() throws IOException {
			String stream = null;
			String line;
			while ((line = readLine()) != null) {
				if ("\u0003".equals(line)) {
					stream = null;
					logmpp = null;
					write("^C" + CRLF + PROMPT);
				} else if ("top".equals(stream)) {
					write(cpuLine());
				} else if ("ddr".equals(stream)) {
					write(ddrLine());
				} else if (stream == null) {
					line = line.trim();
					if (line.equals("top | grep ^CPU:")) {
						stream = "top";
						write(line + CRLF + cpuLine());
					} else if (line.equals("./ddrstat")) {
						stream = "ddr";
						write(line + CRLF + ddrLine());
					} else if (line.equals("cat /dev/logmpp")) {
						stream = "logmpp";
						write(line + CRLF);
						startLogmpp();
					} else {
						write(line + CRLF + BoardShell.this.run(line) + PROMPT);
					}
				}
			}
		}

		private void startLogmpp() {
			Thread thread = new Thread(() -> {
				long[] last = new long[2];
				while (logmpp == Thread.currentThread()) {
					try {
						write(logRecords(last));
						Thread.sleep(1000);
					} catch (IOException | InterruptedException e) {
						return;
					}
				}
			}, "board logmpp");
			logmpp = thread;
			thread.setDaemon(true);
			thread.start();
		}

		private synchronized void write(String text) throws IOException {
			out.write(text.getBytes(StandardCharsets.US_ASCII));
			out.flush();
		}

		/**
		 * The next line without its end (CR, LF, CR LF or CR NUL), with telnet commands (IAC ...)
		 * left out; Ctrl-C comes back at once as a line of its own. Null at the end of input.
		 */
		private String readLine() throws IOException {
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			int b;
			while ((b = in.read()) >= 0) {
				boolean afterCr = cr;
				cr = b == '\r';
				if (b == 255) {
					int command = in.read();
					if (command >= 251 && command <= 254) {
						in.read();
					}
				} else if (b == 3) {
					return "\u0003";
				} else if (b == '\r' || (b == '\n' && !afterCr)) {
					return line.toString(StandardCharsets.US_ASCII);
				} else if (b != 0 && b != '\n') {
					line.write(b);
				}
			}
			return null;
		}
	}
}
