package com.obvelin.selnelor.platform.ui.internal;

import com.obvelin.selnelor.platform.core.PlatformCoreActivator;
import com.obvelin.selnelor.platform.ui.PlatformUIActivator;

import java.net.InetAddress;
import java.time.Duration;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

/**
 * The current time as a time server gives it: init measures the offset of the local clock from
 * the server named by the setting ntp.server; without it, or until the answer arrives, the offset
 * is zero.
 */
public class NTP {
	private static final String SERVER = "ntp.server"; //$NON-NLS-1$

	private static volatile long offset;

	public static void init() {
		final String host = System.getProperty(SERVER);
		if (host == null || host.length() == 0) {
			return;
		}
		Thread thread = new Thread("NTP") { //$NON-NLS-1$
			@Override
			public void run() {
				NTPUDPClient client = new NTPUDPClient();
				client.setDefaultTimeout(Duration.ofSeconds(10));
				try {
					TimeInfo info = client.getTime(InetAddress.getByName(host));
					info.computeDetails();
					if (info.getOffset() != null) {
						offset = info.getOffset();
					}
				} catch (Exception e) {
					PlatformCoreActivator.getLogger(PlatformUIActivator.getDefault()).logError(e.getMessage(), e);
				} finally {
					client.close();
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	public static long getCurrentInternetTime() {
		return System.currentTimeMillis() + offset;
	}
}
