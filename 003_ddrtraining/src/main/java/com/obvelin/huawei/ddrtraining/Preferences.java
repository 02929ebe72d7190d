package com.obvelin.huawei.ddrtraining;

import org.eclipse.core.runtime.preferences.InstanceScope;

/**
 * The board's network settings for DDR training, kept in the instance preferences of this
 * bundle; empty until set.
 */
public class Preferences {
	public static final String PLUGIN_ID = "com.obvelin.huawei.ddrtraining"; //$NON-NLS-1$
	public static final String PRE_IP_ADDRESS = "board.ip"; //$NON-NLS-1$
	public static final String PRE_SUBNET_MASK = "board.subnetMask"; //$NON-NLS-1$
	public static final String PRE_GATEWAY = "board.gateway"; //$NON-NLS-1$

	private static String get(String key) {
		return InstanceScope.INSTANCE.getNode(PLUGIN_ID).get(key, ""); //$NON-NLS-1$
	}

	public static String getIPAddress() {
		return get(PRE_IP_ADDRESS);
	}

	public static String getSubnetMask() {
		return get(PRE_SUBNET_MASK);
	}

	public static String getGateway() {
		return get(PRE_GATEWAY);
	}
}
