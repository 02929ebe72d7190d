package com.obvelin.selnelor.platform.ui.internal;

/**
 * Whether the platform is usable. The licence hooks disable it through a framework event
 * (AbstractUIActivator.PLATFROM_DISABLE_EVENT); it stays disabled until the program restarts.
 */
public class PlatformStateControlUtils {

	private static volatile boolean platformEnabled = true;

	public static boolean isPlatformEnabled() {
		return platformEnabled;
	}

	public static void setPlatformState(boolean enabled) {
		platformEnabled = enabled;
	}
}
