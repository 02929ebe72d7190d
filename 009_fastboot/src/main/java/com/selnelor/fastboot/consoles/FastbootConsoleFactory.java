package com.selnelor.fastboot.consoles;

import com.selnelor.fastboot.preferences.FastbootPreferences;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleFactory;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

/**
 * The burner's console in the Console view, with one stream per kind of output, each in the
 * colour its preference gives. Debug output goes to the same console.
 */
public class FastbootConsoleFactory implements IConsoleFactory {
	private static final String CONSOLE_NAME = "HiBurn";
	private static FastbootConsole console;

	@Override
	public void openConsole() {
		displayConsole();
	}

	public static synchronized FastbootConsole getDefaultConsole() {
		if (console == null) {
			console = new FastbootConsole();
			ConsolePlugin.getDefault().getConsoleManager().addConsoles(new IConsole[] { console });
		}
		return console;
	}

	public static FastbootConsole getDebugConsole() {
		return getDefaultConsole();
	}

	/**
	 * Brings the console to the front of the Console view.
	 */
	public static void displayConsole() {
		IConsoleManager manager = ConsolePlugin.getDefault().getConsoleManager();
		manager.showConsoleView(getDefaultConsole());
	}

	/**
	 * Removes the console; the next use makes a new one.
	 */
	public static synchronized void clearConsole() {
		if (console != null) {
			ConsolePlugin plugin = ConsolePlugin.getDefault();
			if (plugin != null) {
				plugin.getConsoleManager().removeConsoles(new IConsole[] { console });
			}
			console = null;
		}
	}

	/**
	 * A message console with a default, info, received and warning stream.
	 */
	public static class FastbootConsole extends MessageConsole {
		private final MessageConsoleStream defaultStream;
		private final MessageConsoleStream infoStream;
		private final MessageConsoleStream receivedStream;
		private final MessageConsoleStream warningStream;

		FastbootConsole() {
			super(CONSOLE_NAME, null);
			defaultStream = newStream(FastbootPreferences.getConsoleOutDefault());
			infoStream = newStream(FastbootPreferences.getConsoleOutInfo());
			receivedStream = newStream(FastbootPreferences.getConsoleOutReceived());
			warningStream = newStream(FastbootPreferences.getConsoleOutWarning());
		}

		private MessageConsoleStream newStream(final RGB rgb) {
			final MessageConsoleStream stream = newMessageStream();
			if (rgb != null) {
				Display.getDefault().syncExec(new Runnable() {
					@Override
					public void run() {
						stream.setColor(new Color(rgb));
					}
				});
			}
			return stream;
		}

		public MessageConsoleStream getDefaultStream() {
			return defaultStream;
		}

		public MessageConsoleStream getInfoStream() {
			return infoStream;
		}

		public MessageConsoleStream getReceivedStream() {
			return receivedStream;
		}

		public MessageConsoleStream getWarningStream() {
			return warningStream;
		}
	}
}
