package com.obvelin.huawei.ddrtraining.log;

import com.obvelin.huawei.ddrtraining.console.HiTrainingConsole;

import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.MessageConsoleStream;

/**
 * Prints DDR training messages to the training console, which it adds to the console view on
 * first use; without a workbench (DataLoader.main) to standard output.
 */
public class HiLogger {

	private static MessageConsoleStream stream;

	public static synchronized void warningln(String message) {
		ConsolePlugin plugin = ConsolePlugin.getDefault();
		if (plugin == null) {
			System.out.println(message);
			return;
		}
		if (stream == null) {
			HiTrainingConsole console = new HiTrainingConsole();
			plugin.getConsoleManager().addConsoles(new IConsole[] { console });
			stream = console.newMessageStream();
		}
		stream.println(message);
	}
}
