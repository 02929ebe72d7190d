package com.obvelin.selnelor.platform.ui.internal;

import com.obvelin.selnelor.platform.core.PlatformCoreActivator;
import com.obvelin.selnelor.platform.core.internal.PreferenceUtils;

import org.osgi.service.prefs.Preferences;

/**
 * Records in the platform core's preferences that a platform patch was applied.
 */
public class PatchUtils {
	private static final String PATCH_NODE = "platform.patch"; //$NON-NLS-1$
	private static final String PATCHED = "patched"; //$NON-NLS-1$

	public static void setPlatformPatchedFlag(boolean patched) {
		Preferences node = PreferenceUtils.getPreferenceNode("com.obvelin.selnelor.platform.core", PATCH_NODE); //$NON-NLS-1$
		try {
			node.putBoolean(PATCHED, patched);
			node.flush();
		} catch (Exception e) {
			PlatformCoreActivator.log(e);
		}
	}
}
