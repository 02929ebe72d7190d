package stubs.updater;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host's updater program, which the platform's HiUpdateAgent starts as
 * "HiUpdater.exe <en|cn> HiTool <product> [/S ]<tool>:<version> ... [Resources:<version>]"
 * (the product folder's HiUpdater.exe script runs this class). It looks for no updates: it reads
 * the request, appends it as one line to HiUpdater.log in the working folder and prints it.
 */
public class HiUpdater {

	public static void main(String[] args) throws IOException {
		if (args.length < 3 || !(args[0].equals("en") || args[0].equals("cn"))) {
			System.err.println("usage: HiUpdater.exe <en|cn> <application> <product> [/S] <tool>:<version> ... [Resources:<version>]");
			System.exit(2);
		}
		boolean silent = false;
		String resources = "-";
		List<String> tools = new ArrayList<String>();
		for (int i = 3; i < args.length; i++) {
			int colon = args[i].lastIndexOf(':');
			if (args[i].equals("/S")) {
				silent = true;
			} else if (colon <= 0) {
				System.err.println("not a <name>:<version> entry: " + args[i]);
				System.exit(2);
			} else if (args[i].startsWith("Resources:")) {
				resources = args[i].substring(colon + 1);
			} else {
				tools.add(args[i].substring(0, colon) + " " + args[i].substring(colon + 1));
			}
		}
		String line = LocalDateTime.now() + " language=" + args[0] + " application=" + args[1] + " product=" + args[2]
				+ " silent=" + silent + " tools=" + tools + " resources=" + resources;
		try (Writer log = new FileWriter("HiUpdater.log", true)) {
			log.write(line + "\n");
		}
		System.out.println(line);
	}
}
