package stubs.board;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the embedded board the platform's tools work on. Starts the parts asked for:
 * <ul>
 * <li>--telnet &lt;port&gt; [--user &lt;name&gt;] [--password &lt;password&gt;]: the board's telnet
 * shell on 127.0.0.1 (BoardShell), as the proc debugger reads it.</li>
 * <li>--serial &lt;pty&gt; --flash &lt;file&gt; [--media spi|nand|emmc] [--flash-size &lt;bytes&gt;]
 * [--ddr-fault &lt;address&gt;]: the board's bootrom and fastboot on a serial line (BoardSerial), as
 * the burner drives them.</li>
 * </ul>
 * Runs until killed.
 */
public class Board {

	public static void main(String[] args) throws Exception {
		int telnetPort = -1;
		String user = "root";
		String password = "";
		Map<String, String> serial = new HashMap<String, String>();
		for (int i = 0; i + 1 < args.length; i += 2) {
			if ("--telnet".equals(args[i])) {
				telnetPort = Integer.parseInt(args[i + 1]);
			} else if ("--user".equals(args[i])) {
				user = args[i + 1];
			} else if ("--password".equals(args[i])) {
				password = args[i + 1];
			} else if (BoardSerial.OPTIONS.contains(args[i])) {
				serial.put(args[i], args[i + 1]);
			} else {
				throw new IllegalArgumentException("unknown option " + args[i]);
			}
		}
		if (telnetPort < 0 && !serial.containsKey("--serial")) {
			System.err.println("usage: Board --telnet <port> [--user <name>] [--password <password>]");
			System.err.println("       Board --serial <pty> --flash <file> [--media spi|nand|emmc] [--flash-size <bytes>] [--ddr-fault <address>]");
			System.exit(2);
		}
		if (serial.containsKey("--serial")) {
			new Thread(new BoardSerial(serial), "board serial").start();
			System.out.println("board serial line on " + serial.get("--serial"));
		}
		if (telnetPort < 0) {
			return;
		}
		BoardShell shell = new BoardShell(telnetPort, user, password);
		shell.start();
		System.out.println("board telnet shell on 127.0.0.1:" + shell.getPort());
		Thread.currentThread().join();
	}
}
