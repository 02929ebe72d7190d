/*
 * Reads and changes whether OSGi bundles are enabled by reading and editing DisabledInfo entries
 * in the resolver state from the platform admin service. A tool check comes down to its first
 * plugin's bundle. Name-based calls first resolve the symbolic name to a bundle description. Each
 * enable or disable ends with a package refresh, so the framework re-resolves the bundle.
 */
package com.obvelin.selnelor.platform.core.internal;

import com.obvelin.selnelor.platform.core.PlatformCoreActivator;
import com.obvelin.selnelor.platform.core.ToolDescriptor;

import java.util.List;

import org.eclipse.osgi.service.resolver.BundleDescription;
import org.eclipse.osgi.service.resolver.DisabledInfo;
import org.eclipse.osgi.service.resolver.PlatformAdmin;
import org.eclipse.osgi.service.resolver.State;
import org.osgi.framework.Bundle;
import org.osgi.service.packageadmin.PackageAdmin;

public class BundleUtils {
	public static boolean isToolEnabled(ToolDescriptor tool) {
		List list = tool.getPlugins();
		// A tool with no plugins counts as enabled; otherwise only the first listed plugin is
		// checked.
		if (list.size() == 0) {
			return true;
		}

		return isBundleEnabled(((ToolDescriptor.PluginDetail) list.get(0)).getPluginId());
	}

	public static boolean isBundleEnabled(String name) {
		State state = PlatformCoreActivator.getDefault().getPlatformAdmin()
				.getState(false);
		// The null version puts no version constraint on the lookup; a name missing from the state
		// yields false rather than an exception.
		BundleDescription descr = state.getBundle(name, null);
		if (descr != null) {
			return isBundleEnabled(descr.getBundle());
		}
		return false;
	}

	public static boolean isBundleEnabled(Bundle bundle) {
		PlatformAdmin plaformAdmin = PlatformCoreActivator.getDefault()
				.getPlatformAdmin();
		State state = plaformAdmin.getState(false);
		BundleDescription description = state.getBundle(bundle.getBundleId());
		// A bundle counts as enabled when the resolver holds no DisabledInfo for it.
		return state.getDisabledInfos(description).length == 0;
	}

	public static void setBundleEnabled(long id, boolean enabled) {
		State state = PlatformCoreActivator.getDefault().getState();
		BundleDescription desc = state.getBundle(id);
		if (desc == null)
			return;

		if (enabled) {
			// enable
			DisabledInfo[] infos = state.getDisabledInfos(desc);
			if (infos != null) {
				for (int i = 0; i < infos.length; i++) {
					PlatformAdmin platformAdmin = PlatformCoreActivator
							.getDefault().getPlatformAdmin();
					platformAdmin.removeDisabledInfo(infos[i]);
				}
			}
		} else {
			// disable
			DisabledInfo info = new DisabledInfo("org.eclipse.pde.ui",
					"Disabled via PDE", desc);
			PlatformAdmin platformAdmin = PlatformCoreActivator.getDefault()
					.getPlatformAdmin();
			if (platformAdmin != null) {
				platformAdmin.addDisabledInfo(info);
			}
		}

		// Refresh bundle
		Bundle bundle = PlatformCoreActivator.getDefault().getBundleContext()
				.getBundle(id);
		PackageAdmin packageAdmin = PlatformCoreActivator.getDefault()
				.getPackageAdmin();
		if (packageAdmin != null) {
			// Refreshing makes the framework re-resolve the bundle, so the changed disabled state
			// takes effect.
			packageAdmin.refreshPackages(new Bundle[] { bundle });
		}
	}

	public static void setBundleEnabled(String name, boolean enabled) {
		Long bundleId = getBundleId(name);
		if (bundleId != null) {
			setBundleEnabled(bundleId.longValue(), enabled);
		}
	}

	public static Long getBundleId(String name) {
		BundleDescription descr = PlatformCoreActivator.getDefault()
				.getPlatformAdmin().getState(false).getBundle(name, null);
		// The id is boxed so that a name not found in the state can be reported as null, which
		// setBundleEnabled(String, boolean) checks before acting.
		return descr == null ? null : new Long(descr.getBundleId());
	}
}
