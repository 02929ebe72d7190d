/*
 * Keeps the p2 profile of the running installation in step with the folder the product is
 * installed in, and offers lookups of that profile and of the install folder. updateProfile
 * resolves a profile id from the bundle context, falling back to a built-in id that it also
 * publishes as a system property. It then compares the profile's cache property with the canonical
 * install path. When they differ and the registry and profile are the concrete p2 engine types, it
 * clears one directory under the profile's data area and rewrites the install folder, cache and
 * roaming properties under the registry's profile lock.
 */
package com.obvelin.selnelor.platform.core.internal;

import com.obvelin.selnelor.platform.core.PlatformCoreActivator;

import java.io.File;
import java.io.IOException;

import org.eclipse.equinox.internal.p2.core.helpers.FileUtils;
import org.eclipse.equinox.internal.p2.core.helpers.ServiceHelper;
import org.eclipse.equinox.internal.p2.engine.EngineActivator;
import org.eclipse.equinox.internal.p2.engine.Profile;
import org.eclipse.equinox.internal.p2.engine.SimpleProfileRegistry;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.IProvisioningAgentProvider;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.osgi.service.datalocation.Location;

public class P2Utils {
	/**
	 * These names are kept as decimal strings and turned back into text by StringConstants.decode
	 * when the class loads.
	 */
	private static String DEFAULT_PREFERENCES_DIRNAME = StringConstants.decode("856865407720982734707"); //$NON-NLS-1$
	private static String BUCKMINSTER = StringConstants.decode("80343454941683828890297714"); //$NON-NLS-1$	
	/**
	 * Used both as the bundle context property key and as the system property name that the
	 * fallback id is written under.
	 */
	private static String ECLIPSE_P2_PROFILE = StringConstants
			.decode("8832172937528445164687600416771833374272613"); //$NON-NLS-1$

	/**
	 * Every exception from agent creation, lookup or the rewrite, including one caused by a null
	 * profile, is caught and logged here rather than thrown.
	 */
	public static void updateProfile() {
		try {

			PlatformCoreActivator bucky = PlatformCoreActivator.getDefault();
			IProvisioningAgentProvider agentProvider = bucky
					.getService(IProvisioningAgentProvider.class);
			IProvisioningAgent agent = agentProvider.createAgent(null);
			String profileId = bucky.getBundle().getBundleContext()
					.getProperty(ECLIPSE_P2_PROFILE);
			// BundleContext.getProperty falls back to system properties, so after this set, later
			// lookups in this class resolve to the same fallback id.
			if (profileId == null) {
				profileId = BUCKMINSTER;				
				System.setProperty(ECLIPSE_P2_PROFILE, profileId);
			}

			updateProfile(agent, profileId);

		} catch (Exception e) {
			HisiErrorLog.getInstance(PlatformCoreActivator.getDefault()).logError(
					e.getMessage(), e);
		}
	}

	private static void updateProfile(IProvisioningAgent agent, String profileId) {
		IProfileRegistry profileRegistry = (IProfileRegistry) agent
				.getService(IProfileRegistry.SERVICE_NAME);
		IProfile profile = profileRegistry.getProfile(profileId);
		Location installLocation = (Location) ServiceHelper.getService(
				EngineActivator.getContext(), Location.class.getName(),
				Location.INSTALL_FILTER);
		// Without an install location service there is no path to compare with, so the profile is
		// left untouched.
		if (installLocation == null)
			return;		
		File location = new File(installLocation.getURL().getPath());
		String propCache = profile.getProperty(IProfile.PROP_CACHE);		
		try {
			// The comparison ignores case; a match means the profile already points at this
			// install folder and nothing is rewritten. If canonicalization throws, the check is
			// skipped and the rewrite below goes ahead.
			if (propCache != null
					&& propCache.equalsIgnoreCase(location.getCanonicalPath())) {
				return;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Only these concrete engine classes expose the data directory, locking and direct
		// property setting; any other registry or profile type is left as it is.
		if (profile instanceof Profile
				&& profileRegistry instanceof SimpleProfileRegistry) {
			SimpleProfileRegistry reg = (SimpleProfileRegistry) profileRegistry;
			Profile p = (Profile) profile;
			File profileDataDirectory = reg.getProfileDataDirectory(profileId);
			// The named directory under the profile's data area is deleted before the new location
			// is stored.
			FileUtils.deleteAll(new File(profileDataDirectory,
					DEFAULT_PREFERENCES_DIRNAME));
			// The lock is held while the properties change and while the registry persists the
			// profile, so updateProfile has to come before unlockProfile.
			reg.lockProfile(p);
			try {				
				// Install folder and cache receive the same canonical path, which is what the
				// check above compares against on the next run. If canonicalization fails, neither
				// is set, but roaming is still set and the profile is still saved.
				p.setProperty(IProfile.PROP_INSTALL_FOLDER,location.getCanonicalPath());
				p.setProperty(IProfile.PROP_CACHE, location.getCanonicalPath());
			} catch (IOException e) {
				e.printStackTrace();
			}			
			p.setProperty(IProfile.PROP_ROAMING, "true"); //$NON-NLS-1$
			reg.updateProfile(p);
			reg.unlockProfile(p);
		}
	}

	/**
	 * Resolves the profile id the same way updateProfile does, but failures here propagate to the
	 * caller.
	 */
	public static IProfile getProfile() throws Exception {
		PlatformCoreActivator bucky = PlatformCoreActivator.getDefault();
		IProvisioningAgentProvider agentProvider = bucky
				.getService(IProvisioningAgentProvider.class);
		IProvisioningAgent agent = agentProvider.createAgent(null);

		String profileId = bucky.getBundle().getBundleContext()
				.getProperty(ECLIPSE_P2_PROFILE);
		if (profileId == null) {
			profileId = BUCKMINSTER;		   
			System.setProperty(ECLIPSE_P2_PROFILE, profileId);
		}
		IProfileRegistry profileRegistry = (IProfileRegistry) agent
				.getService(IProfileRegistry.SERVICE_NAME);		
		return profileRegistry.getProfile(profileId);
	}

	/**
	 * Returns null when no install location service is registered, the canonical install path
	 * normally, and an empty string when canonicalization throws.
	 */
	public static String getIntallDestination() {
		Location installLocation = (Location) ServiceHelper.getService(
				PlatformCoreActivator.getBundleContext(),
				Location.class.getName(), Location.INSTALL_FILTER);
		if (installLocation == null)
			return null;		
		File location = new File(installLocation.getURL().getPath());
		try {
			return location.getCanonicalPath();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ""; //$NON-NLS-1$
	}
}
