package stubs.board;

/**
 * Stands in for the embedded board the platform's tools work on. Starts the parts asked for:
 * <ul>
 * <li>--telnet &lt;port&gt; [--user &lt;name&gt;] [--password &lt;password&gt;]: the board's telnet
 * shell on 127.0.0.1 (BoardShell), as the proc debugger reads it.</li>
 * </ul>
 * Runs until killed.
 */
public class Board {

	public static void main(String[] args) throws Exception {
		int telnetPort = -1;
		String user = "root";
		String password = "";
		for (int i = 0; i + 1 < args.length; i += 2) {
			if ("--telnet".equals(args[i])) {
				telnetPort = Integer.parseInt(args[i + 1]);
			} else if ("--user".equals(args[i])) {
				user = args[i + 1];
			} else if ("--password".equals(args[i])) {
				password = args[i + 1];
			} else {
				throw new IllegalArgumentException("unknown option " + args[i]);
			}
		}
		if (telnetPort < 0) {
			System.err.println("usage: Board --telnet <port> [--user <name>] [--password <password>]");
			System.exit(2);
		}
		BoardShell shell = new BoardShell(telnetPort, user, password);
		shell.start();
		System.out.println("board telnet shell on 127.0.0.1:" + shell.getPort());
		Thread.currentThread().join();
	}
}
