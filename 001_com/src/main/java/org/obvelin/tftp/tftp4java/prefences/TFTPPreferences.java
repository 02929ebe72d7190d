package org.obvelin.tftp.tftp4java.prefences;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.BackingStoreException;

/**
 * TFTP server settings, kept in the instance preferences of the org.obvelin.tftp bundle. Outside
 * the platform (the command-line burner) the defaults apply.
 */
public class TFTPPreferences {
	public static final String PLUGIN_ID = "org.obvelin.tftp"; //$NON-NLS-1$
	/** Timeout in seconds. */
	public static final String PRE_TFTP_TIMEOUT = "tftp.timeout"; //$NON-NLS-1$
	/** The server IP the board is told to fetch from; empty for the local configuration's. */
	public static final String PRE_TFTP_SERVER_IP = "tftp.server.ip"; //$NON-NLS-1$
	public static final int DEFAULT_TIMEOUT = 5;

	private static IEclipsePreferences getNode() {
		return Platform.isRunning() ? InstanceScope.INSTANCE.getNode(PLUGIN_ID) : null;
	}

	public static int getTimeout() {
		IEclipsePreferences node = getNode();
		return node == null ? DEFAULT_TIMEOUT : node.getInt(PRE_TFTP_TIMEOUT, DEFAULT_TIMEOUT);
	}

	public static void setTimeout(int timeout) {
		IEclipsePreferences node = getNode();
		if (node == null) {
			return;
		}
		node.putInt(PRE_TFTP_TIMEOUT, timeout);
		try {
			node.flush();
		} catch (BackingStoreException e) {
			e.printStackTrace();
		}
	}

	public static String getPRETFTPSERVERIP() {
		IEclipsePreferences node = getNode();
		return node == null ? "" : node.get(PRE_TFTP_SERVER_IP, ""); //$NON-NLS-1$
	}
}
