/*
 * Keeps one HiProcConsole reachable through a static field. getDefaultConsole tries three sources
 * in order: the cached console, then the first HiProcConsole already registered with the Eclipse
 * console manager, then a newly created and registered one. Whichever it finds is brought to the
 * front. displayConsole reaches the manager's console views through a private field and asks each
 * view, on the display thread, to show the console; any failure there is ignored. openConsole, the
 * IConsoleFactory callback, creates the console on first use and otherwise activates it.
 */
package com.selnelor.console;

import java.lang.reflect.Field;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleFactory;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.internal.console.ConsoleManager;
import org.eclipse.ui.internal.console.ConsoleView;

/**
 * <p>
 * add logmpp console to eclipse global consoles.
 * </p>
 * 
 * 
 */
public class HiProcConsoleFactory implements IConsoleFactory {

	private static HiProcConsole hiProcConsole;

	public static void setHiProcConsole(HiProcConsole hiProcConsole) {
		HiProcConsoleFactory.hiProcConsole = hiProcConsole;
	}

	public static HiProcConsole getDefaultConsole() {
		if (hiProcConsole != null) {
			displayConsole(hiProcConsole);
			return hiProcConsole;
		}
		final IConsoleManager consoleManager = ConsolePlugin.getDefault()
				.getConsoleManager();
		final IConsole[] consoles = consoleManager.getConsoles();
		for (IConsole iConsole : consoles) {
			if (iConsole instanceof HiProcConsole) {
				hiProcConsole = (HiProcConsole) iConsole;
				displayConsole(hiProcConsole);
				return hiProcConsole;
			}
		}
		hiProcConsole = createAndShowConsole();
		displayConsole(hiProcConsole);
		return hiProcConsole;
	}

	public static void displayConsole(final IConsole console) {
		try {
			final IConsoleManager consoleManager = ConsolePlugin.getDefault()
					.getConsoleManager();
			// fConsoleViews is a private field of the internal ConsoleManager class; if it is
			// absent or the manager has another type, the exception is caught and nothing is
			// shown.
			Field field = ConsoleManager.class
					.getDeclaredField("fConsoleViews");
			field.setAccessible(true);
			final List<?> consoleViews = (List<?>) field.get(consoleManager);
			for (int i = 0; i < consoleViews.size(); i++) {
				final Object object = consoleViews.get(i);
				// One task is queued per view; object is final, so each runnable shows the console
				// in its own view.
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						if (object instanceof ConsoleView) {
							ConsoleView consoleView = (ConsoleView) object;
							consoleView.display(console);
						}
					}
				});
			}
		} catch (Throwable e) {
			// ignore
		}
	}

	public void openConsole() {
		if (hiProcConsole == null) {
			// Unlike getDefaultConsole, this path neither searches the existing consoles nor calls
			// displayConsole.
			setHiProcConsole(createAndShowConsole());
		} else {
			hiProcConsole.activate();
		}
	}

	/**
	 * create a console.
	 * 
	 * @return the new console
	 */
	public static HiProcConsole createAndShowConsole() {
		final HiProcConsole fConsole = new HiProcConsole();
		final IConsoleManager consoleManager = ConsolePlugin.getDefault()
				.getConsoleManager();
		// Registering puts the console in the manager's list, which is the list getDefaultConsole
		// searches.
		consoleManager.addConsoles(new IConsole[] { fConsole });
		return fConsole;
	}

}
