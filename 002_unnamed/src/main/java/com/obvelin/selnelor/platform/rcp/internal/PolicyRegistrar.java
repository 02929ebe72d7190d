package com.obvelin.selnelor.platform.rcp.internal;

import com.obvelin.selnelor.platform.rcp.Activator;

import org.eclipse.equinox.p2.engine.query.UserVisibleRootQuery;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.ui.Policy;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.graphics.Point;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * This class is responsible for registering a Policy instance with the OSGi
 * service registry.
 */
public class PolicyRegistrar {

	/**
	 * Set by register and cleared by unregister; both are static, so only one policy registration
	 * is tracked at a time.
	 */
	static ServiceRegistration registration;
	static PolicyPreferences policy;

	/**
	 * Reads the preferences once at registration; later preference changes reach the registered
	 * policy only if applyPreferences is called again.
	 */
	public static void register(BundleContext context) {
		// Create the policy based on the preferences and register it
		policy = new PolicyPreferences();

		policy.applyPreferences();
		registration = context.registerService(Policy.class.getName(), policy,
				null);
	}

	/**
	 * Throws NullPointerException if register was never called or unregister already ran. The
	 * context argument is not used.
	 */
	public static void unregister(BundleContext context) {
		registration.unregister();
		registration = null;
	}

	static class PolicyPreferences extends Policy {

		public PolicyPreferences() {
			super();
		}

		/**
		 * Copies each p2 UI preference into this Policy. An unset key yields the store default,
		 * false or 0, unless defaults are set elsewhere.
		 */
		public void applyPreferences() {
			IPreferenceStore prefs = Activator.getInstance()
					.getPreferenceStore();
			setRepositoriesVisible(prefs
					.getBoolean(PreferenceKeys.REPOSITORIES_VISIBLE));
			setRestartPolicy(prefs.getInt(PreferenceKeys.RESTART_POLICY));
			setShowLatestVersionsOnly(prefs
					.getBoolean(PreferenceKeys.SHOW_LATEST_VERSION_ONLY));
			setGroupByCategory(prefs
					.getBoolean(PreferenceKeys.GROUP_BY_CATEGORY));
			setShowDrilldownRequirements(prefs
					.getBoolean(PreferenceKeys.SHOW_DRILLDOWN_REQUIREMENTS));
			setFilterOnEnv(prefs.getBoolean(PreferenceKeys.FILTER_ON_ENV));
			setUpdateWizardStyle(prefs.getInt(PreferenceKeys.UPDATE_WIZARD_STYLE));
			int preferredWidth = prefs.getInt(PreferenceKeys.UPDATE_DETAILS_WIDTH);
			int preferredHeight = prefs.getInt(PreferenceKeys.UPDATE_DETAILS_HEIGHT);
			// Width and height come from two separate int keys; if both are unset the size is (0,
			// 0).
			setUpdateDetailsPreferredSize(new Point(preferredWidth, preferredHeight));

			// When true, every installable unit is listed; otherwise only group units such as
			// features are shown.
			if (prefs.getBoolean(PreferenceKeys.SHOW_ALL_BUNDLES_AVAILABLE)) {
				setVisibleAvailableIUQuery(QueryUtil.ALL_UNITS);
			} else {
				setVisibleAvailableIUQuery(QueryUtil.createIUGroupQuery());
			}
			// When true, every installed unit is listed; otherwise only user-visible roots are
			// shown.
			if (prefs.getBoolean(PreferenceKeys.SHOW_ALL_BUNDLES_INSTALLED)) {
				setVisibleInstalledIUQuery(QueryUtil.ALL_UNITS);
			} else {
				setVisibleInstalledIUQuery(new UserVisibleRootQuery());
			}

		}

	}

	static class PreferenceKeys {
		/**
		 * Identifier for the restart policy preference.
		 */
		public static final String RESTART_POLICY = "restartPolicy"; //$NON-NLS-1$

		/**
		 * Identifier for the preference indicating whether only the latest
		 * versions should be shown.
		 */
		public static final String SHOW_LATEST_VERSION_ONLY = "showLatestVersionOnly"; //$NON-NLS-1$

		/**
		 * Identifier for the preference indicating whether IUs should be
		 * grouped by category by default.
		 */
		public static final String GROUP_BY_CATEGORY = "groupByCategory"; //$NON-NLS-1$

		/**
		 * Identifier for the preference indicating whether all available units
		 * should be shown, or only groups.
		 */
		public static final String SHOW_ALL_BUNDLES_AVAILABLE = "showAllBundlesAvailable"; //$NON-NLS-1$

		/**
		 * Identifier for the preference indicating whether all installed units
		 * should be shown, or only the user-visible roots.
		 */
		public static final String SHOW_ALL_BUNDLES_INSTALLED = "showAllBundlesInstalled"; //$NON-NLS-1$

		/**
		 * Identifier for the preference indicating whether repositories are
		 * visible
		 */
		public static final String REPOSITORIES_VISIBLE = "repositoriesVisible"; //$NON-NLS-1$

		/**
		 * Identifier for the preference indicating whether drill down
		 * requirements should be shown in the UI
		 */
		public static final String SHOW_DRILLDOWN_REQUIREMENTS = "showDrilldownRequirements"; //$NON-NLS-1$

		/**
		 * Identifier for the update wizard style preference.
		 */
		public static final String UPDATE_WIZARD_STYLE = "updateWizardStyle"; //$NON-NLS-1$

		public static final String UPDATE_DETAILS_WIDTH = "updateDetailsWidth"; //$NON-NLS-1$
		
		public static final String UPDATE_DETAILS_HEIGHT = "updateDetailsHeight"; //$NON-NLS-1$

		/**
		 * Identifier for the preference indicating whether the available and
		 * installed software information should be filtered based on
		 * environment
		 */
		public static final String FILTER_ON_ENV = "filterOnEnv"; //$NON-NLS-1$
	}

}
