package org.obvelin.console;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.console.MessageConsole;

/**
 * The base of the tools' message consoles.
 */
public class HiConsole extends MessageConsole {

	public HiConsole(String name, ImageDescriptor imageDescriptor) {
		super(name, imageDescriptor);
	}

}
