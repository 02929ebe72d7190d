/*
 * Provides an Eclipse message console with one info stream, cached in a map and recreated whenever
 * the cached stream has been closed. The constructor colors that stream blue and sets water marks
 * that bound the console's text. Color changes are queued onto the SWT display thread, which sets
 * the new Color and then disposes the one it replaces.
 */
package com.selnelor.console;

import java.util.HashMap;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

/**
 * The console exists in the whole frame aims to output some infomation.
 * 
 * 
 */
public class HiProcConsole extends MessageConsole {

	/**
	 * Both initConsole and getInfoStream apply this value, so changing it recolors the info
	 * stream.
	 */
	static RGB RGB_INFO = new RGB(0, 0, 255);

	private static String INFO = "INFO";

	public HiProcConsole(String name, ImageDescriptor imageDescriptor) {
		super(name, imageDescriptor);
		initConsole();
		// When the console text grows past 500000 characters it is trimmed back to about 400000.
		this.setWaterMarks(400000, 500000);
	}

	public HiProcConsole(String name) {
		this(name, null);
	}

	public HiProcConsole() {
		this("LogMpp Console", null);
	}

	private HashMap<String, MessageConsoleStream> streams = new HashMap<String, MessageConsoleStream>();

	void initConsole() {
		MessageConsoleStream stream;
		stream = getInfoStream();
		updateColor(stream, RGB_INFO);
	}

	public MessageConsoleStream getInfoStream() {
		MessageConsoleStream stream = streams.get(INFO);
		if (stream == null || stream.isClosed()) {
			stream = new MessageConsoleStream(this);
			streams.put(INFO, stream);
		}
		RGB rgb = RGB_INFO;
		updateColor(stream, rgb);
		return stream;
	}

	/*
	 * * update console color
	 */
	private static void updateColor(final MessageConsoleStream stream,
			final RGB color) {
		if (stream == null || color == null) {
			return;
		}
		final Color current = stream.getColor();
		if (current == null || !color.equals(current.getRGB())) {
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					// A Color built with a null device is created on the default display.
					stream.setColor(new Color(null, color));
					if (current != null) {
						current.dispose();
					}
				}
			});
		}
	}
}
