package com.obvelin.huawei.platform.rcp.internal;

import com.obvelin.huawei.platform.rcp.Activator;

import org.eclipse.equinox.p2.engine.query.UserVisibleRootQuery;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.ui.Policy;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.graphics.Point;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class P2PolicyConfigurer {
	static ServiceRegistration policyRegistration;
	static CloudPolicy policy;

	/**
	 * The preferences are applied before the policy is registered, so consumers of the Policy
	 * service see the configured values from the start. Activator.getDefault must already be set.
	 */
	public static void registerP2Policy(BundleContext context) {
		policy = new CloudPolicy();
		policy.updateForPreferences();
		policyRegistration = context.registerService(Policy.class.getName(), policy, null);
	}

	/**
	 * Must follow registerP2Policy; called without a registration it fails on the null field. The
	 * policy object itself stays in its field after this.
	 */
	public static void unregisterP2Policy(BundleContext context) {
		policyRegistration.unregister();
		policyRegistration = null;
	}

	/**
	 * A specialized policy that will initialize itself based on its preference
	 * store.
	 */
	static class CloudPolicy extends Policy {

		/**
		 * Copies every preference into the policy. Keys that were never set read as false or 0 in
		 * the preference store, so the details size becomes 0 by 0 unless defaults exist.
		 */
		public void updateForPreferences() {
			IPreferenceStore prefs = Activator.getDefault().getPreferenceStore();
			setRepositoriesVisible(prefs.getBoolean(PreferenceConstants.REPOSITORIES_VISIBLE));
			setRestartPolicy(prefs.getInt(PreferenceConstants.RESTART_POLICY));
			setShowLatestVersionsOnly(prefs.getBoolean(PreferenceConstants.SHOW_LATEST_VERSION_ONLY));
			setGroupByCategory(prefs.getBoolean(PreferenceConstants.AVAILABLE_GROUP_BY_CATEGORY));
			setShowDrilldownRequirements(prefs.getBoolean(PreferenceConstants.SHOW_DRILLDOWN_REQUIREMENTS));
			setFilterOnEnv(prefs.getBoolean(PreferenceConstants.FILTER_ON_ENV));
			setUpdateWizardStyle(prefs.getInt(PreferenceConstants.UPDATE_WIZARD_STYLE));
			int preferredWidth = prefs.getInt(PreferenceConstants.UPDATE_DETAILS_WIDTH);
			int preferredHeight = prefs.getInt(PreferenceConstants.UPDATE_DETAILS_HEIGHT);
			setUpdateDetailsPreferredSize(new Point(preferredWidth, preferredHeight));
		
			// Showing all bundles lists every unit; otherwise the available view lists only group
			// units.
			if (prefs.getBoolean(PreferenceConstants.AVAILABLE_SHOW_ALL_BUNDLES))
				setVisibleAvailableIUQuery(QueryUtil.ALL_UNITS);
			else
				setVisibleAvailableIUQuery(QueryUtil.createIUGroupQuery());
			// Otherwise the installed view lists only user-visible roots.
			if (prefs.getBoolean(PreferenceConstants.INSTALLED_SHOW_ALL_BUNDLES))
				setVisibleInstalledIUQuery(QueryUtil.ALL_UNITS);
			else
				setVisibleInstalledIUQuery(new UserVisibleRootQuery());
		}
	}

	/**
	 * Preference constants used for configuring the policy
	 */
	static class PreferenceConstants {
		/* A preference name for indicating the policy for restarting */
		public static final String RESTART_POLICY = "restartPolicy"; //$NON-NLS-1$

		/*
		 * A preference name to indicate that only the most recent version
		 * should be shown.
		 */
		public static final String SHOW_LATEST_VERSION_ONLY = "showLatestVersionOnly"; //$NON-NLS-1$

		/*
		 * A preference name to indicate that the available view should
		 * categorize by category if available
		 */
		public static final String AVAILABLE_GROUP_BY_CATEGORY = "groupByCategory"; //$NON-NLS-1$

		/*
		 * A preference name to indicate that all available bundles are available in the available view.
		 * If false, just software is shown
		 */
		public static final String AVAILABLE_SHOW_ALL_BUNDLES = "showAllBundlesAvailable"; //$NON-NLS-1$

		/*
		 * A preference name to indicate that all available bundles are available in the installed view.
		 * If false, just software is shown
		 */
		public static final String INSTALLED_SHOW_ALL_BUNDLES = "showAllBundlesInstalled"; //$NON-NLS-1$

		/*
		 * A preference name to to indicate that the repositories manipulation
		 * controls should be shown or not
		 */
		public static final String REPOSITORIES_VISIBLE = "repositoriesVisible"; //$NON-NLS-1$

		/*
		 * A preference name to indicate whether to show requirements when
		 * drilling down into a IUDetailsGroup.
		 */
		public static final String SHOW_DRILLDOWN_REQUIREMENTS = "showDrilldownRequirements"; //$NON-NLS-1$

		/*
		 * An int preference value indicating the style of the update wizard
		 */
		public static final String UPDATE_WIZARD_STYLE = "updateWizardStyle"; //$NON-NLS-1$

		/*
		 * An int preference value indicating the preferred width of the update
		 * details dialog
		 */
		public static final String UPDATE_DETAILS_WIDTH = "updateDetailsWidth"; //$NON-NLS-1$

		/*
		 * An int preference value indicating the preferred height of the update
		 * details dialog
		 */
		public static final String UPDATE_DETAILS_HEIGHT = "updateDetailsHeight"; //$NON-NLS-1$

		/*
		 * A preference name to indicate whether the available view is filtered
		 * or not based on the environment
		 */
		public static final String FILTER_ON_ENV = "filterOnEnv"; //$NON-NLS-1$
	}

}
