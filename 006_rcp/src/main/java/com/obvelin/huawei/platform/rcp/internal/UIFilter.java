/*
 * Prunes contributions from the running workbench: wizard categories from the new, import and
 * export wizard registries, action sets and top-level preference pages, and it also switches
 * activities on and off. Each wizard method fetches its registry from WorkbenchPlugin, scans only
 * the top-level categories for fixed ids, and hands each match to removeCategory, which removes
 * every wizard in it and its subcategories through removeExtension, passing the first extension of
 * the matching extension point. The class keeps no state; every method acts directly on workbench
 * singletons, so the workbench must already be running.
 */
package com.obvelin.huawei.platform.rcp.internal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.activities.IActivity;
import org.eclipse.ui.activities.IActivityManager;
import org.eclipse.ui.activities.IWorkbenchActivitySupport;
import org.eclipse.ui.internal.WorkbenchPage;
import org.eclipse.ui.internal.WorkbenchPlugin;
import org.eclipse.ui.internal.registry.ActionSetRegistry;
import org.eclipse.ui.internal.registry.IActionSetDescriptor;
import org.eclipse.ui.internal.wizards.AbstractExtensionWizardRegistry;
import org.eclipse.ui.wizards.IWizardCategory;
import org.eclipse.ui.wizards.IWizardDescriptor;
import org.eclipse.ui.wizards.IWizardRegistry;

/**
 * Suppresses restriction warnings because the class casts to and calls internal workbench types
 * such as WorkbenchPage, ActionSetRegistry and AbstractExtensionWizardRegistry.
 */
@SuppressWarnings("restriction")
public class UIFilter {

	public static void removeNewWizards() {
		WorkbenchPlugin workbenchPlugin = WorkbenchPlugin.getDefault();
		IWizardRegistry internalNewWizardRegistry = workbenchPlugin.getNewWizardRegistry();
		AbstractExtensionWizardRegistry registry = (AbstractExtensionWizardRegistry) internalNewWizardRegistry;
		final IWizardCategory[] categories = registry.getRootCategory().getCategories();
		IExtensionRegistry er = Platform.getExtensionRegistry();
		IExtensionPoint ep = er.getExtensionPoint("org.eclipse.ui.newWizards");
		// The extensions[0] uses below require the extension point to have at least one extension,
		// otherwise the index throws ArrayIndexOutOfBoundsException.
		IExtension[] extensions = ep.getExtensions();
		// The categories array was read before the loop, so removals inside it do not shift the
		// indices being walked.
		for (int i = 0; i < categories.length; i++) {
			if (categories[i].getId().equals("org.eclipse.jdt.ui.java")) {
				removeCategory(registry, categories[i], extensions[0]);
			}
			if (categories[i].getId().equals("org.eclipse.pde.PDE")) {
				removeCategory(registry, categories[i], extensions[0]);
			}
			if (categories[i].getId().equals("org.eclipse.buckminster")) {
				removeCategory(registry, categories[i], extensions[0]);
			}
		}
	}

	/**
	 * Depth-first: removes the category's own wizards, then recurses into each subcategory. Only
	 * wizard descriptors go to removeExtension, never the category objects. For a category A
	 * holding wizard w1 and subcategory B holding w2, w1 is removed, then w2.
	 */
	public static void removeCategory(AbstractExtensionWizardRegistry registry, IWizardCategory category, IExtension extension) {
		IWizardDescriptor[] wizards = category.getWizards();
		for (int j = 0; j < wizards.length; j++) {
			registry.removeExtension(extension, new Object[] { wizards[j] });
		}
		IWizardCategory[] categories2 = category.getCategories();
		// A null or empty subcategory array ends the recursion for this branch.
		if (categories2 == null || categories2.length <= 0)
			return;
		for (IWizardCategory wizardCategory : categories2) {
			removeCategory(registry, wizardCategory, extension);
		}
	}

	/**
	 * Same scan as removeNewWizards, over the import wizard registry and its extension point, with
	 * four category ids.
	 */
	public static void removeImportWizards() {
		WorkbenchPlugin workbenchPlugin = WorkbenchPlugin.getDefault();
		IWizardRegistry internalWizardRegistry = workbenchPlugin.getImportWizardRegistry();
		AbstractExtensionWizardRegistry registry = (AbstractExtensionWizardRegistry) internalWizardRegistry;
		final IWizardCategory[] categories = registry.getRootCategory().getCategories();
		IExtensionRegistry er = Platform.getExtensionRegistry();
		IExtensionPoint ep = er.getExtensionPoint("org.eclipse.ui.importWizards");
		IExtension[] extensions = ep.getExtensions();
		for (int i = 0; i < categories.length; i++) {
			if (categories[i].getId().equals("org.eclipse.buckminster")) {
				removeCategory(registry, categories[i], extensions[0]);
			}
			if (categories[i].getId().equals("org.eclipse.debug.ui")) {
				removeCategory(registry, categories[i], extensions[0]);
			}
			if (categories[i].getId().equals("org.eclipse.pde.ui.PluginDevelopment")) {
				removeCategory(registry, categories[i], extensions[0]);
			}
			if (categories[i].getId().equals("org.eclipse.equinox.p2.category")) {
				removeCategory(registry, categories[i], extensions[0]);
			}
		}
	}
	/**
	 * Same scan over the export wizard registry. Ids are compared with case-sensitive equals, so
	 * each id here must match its registry spelling exactly.
	 */
	public static void removeExportWizards() {
		WorkbenchPlugin workbenchPlugin = WorkbenchPlugin.getDefault();
		IWizardRegistry internalWizardRegistry = workbenchPlugin.getExportWizardRegistry();
		AbstractExtensionWizardRegistry registry = (AbstractExtensionWizardRegistry) internalWizardRegistry;
		IWizardCategory[] categories = registry.getRootCategory().getCategories();
		IExtensionRegistry er = Platform.getExtensionRegistry();
		IExtensionPoint ep = er.getExtensionPoint("org.eclipse.ui.exportWizards");
		IExtension[] extensions = ep.getExtensions();
		for (int i = 0; i < categories.length; i++) {
			if (categories[i].getId().equals("org.eclipse.jdt.ui.Java")) {
				removeCategory(registry, categories[i], extensions[0]);
			}
			if (categories[i].getId().equals("org.eclipse.debug.ui")) {
				removeCategory(registry, categories[i], extensions[0]);
			}
			if (categories[i].getId().equals("org.eclipse.pde.ui.PluginDevelopment")) {
				removeCategory(registry, categories[i], extensions[0]);
			}
			if (categories[i].getId().equals("org.eclipse.equinox.p2.category")) {
				removeCategory(registry, categories[i], extensions[0]);
			}
			if (categories[i].getId().equals("org.eclipse.ui.Basic")) {
				// only the Ant export wizard is removed from the basic category
				IWizardDescriptor[] wizards = categories[i].getWizards();
				// Only direct wizards of the basic category are checked; its subcategories are
				// left alone.
				for (int j = 0; j < wizards.length; j++) {
					if (wizards[j].getId().equals("org.eclipse.ant.ui.export")) {
						registry.removeExtension(extensions[0], new Object[] { wizards[j] });
					}
				}

			}
		}
	}

	/**
	 * Removes every registered action set with the given id, each through its own declaring
	 * extension rather than one shared extension as the wizard methods use.
	 */
	public static void removeActionSet(String actionSetId) {
		ActionSetRegistry reg = WorkbenchPlugin.getDefault().getActionSetRegistry();
		IActionSetDescriptor[] actionSets = reg.getActionSets();
		for (int i = 0; i < actionSets.length; i++) {
			if (actionSets[i].getId().equals(actionSetId)) {
				IExtension ext = actionSets[i].getConfigurationElement().getDeclaringExtension();
				reg.removeExtension(ext, new Object[] { actionSets[i] });
			}
		}
	}

	/**
	 * Replaces the whole enabled set rather than adding to it: afterwards at most this one
	 * activity is enabled. If id is undefined, the set stays empty and every activity ends up
	 * disabled.
	 */
	public static void enableActivity(final String id) {
		IWorkbench workbench = PlatformUI.getWorkbench();
		IWorkbenchActivitySupport workbenchActivitySupport = workbench.getActivitySupport();
		final IActivityManager activityManager = workbenchActivitySupport.getActivityManager();
		Set enabledActivities = new HashSet();
		// getActivity returns a handle even for unknown ids, which is why isDefined is checked
		// instead of null.
		IActivity activity = activityManager.getActivity(id);
		if (activity.isDefined()) {
			// enable activity
			enabledActivities.add(id);
		}
		workbenchActivitySupport.setEnabledActivityIds(enabledActivities);
	}

	public static void removeActionsets(final String[] actionsets) {
		ActionSetRegistry reg = WorkbenchPlugin.getDefault().getActionSetRegistry();
		IActionSetDescriptor[] actionSets = reg.getActionSets();
		final List list = Arrays.asList(actionsets);
		for (int i = 0; i < actionSets.length; i++) {
			if (list.contains(actionSets[i].getId())) {
				removeAction(reg, actionSets[i]);
			}
		}
	}

	public static void removeAction(final ActionSetRegistry reg, final IActionSetDescriptor actionSet) {
		IExtension ext = actionSet.getConfigurationElement().getDeclaringExtension();
		reg.removeExtension(ext, new Object[] { actionSet });
	}

	/**
	 * Clears every enabled activity, then resets the active page's perspective; this needs an
	 * active window with an active page, otherwise the chained calls hit null.
	 */
	public static void disableActivity() {
		IWorkbench workbench = PlatformUI.getWorkbench();
		IWorkbenchActivitySupport workbenchActivitySupport = workbench.getActivitySupport();
		Set enabledActivities = new HashSet();
		workbenchActivitySupport.setEnabledActivityIds(enabledActivities);
		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().resetPerspective();
	}

	/**
	 * Only collects matches and removes nothing: returns the action set descriptors on the
	 * window's active page whose id is in actionsetIDS, in page order, or an empty list. The
	 * active page must be a WorkbenchPage for the cast.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static ArrayList getRemoveActionSets(final IWorkbenchWindow window, String[] actionsetIDS) {
		ArrayList toRemove = new ArrayList();
		WorkbenchPage page = (WorkbenchPage) window.getActivePage();
		IActionSetDescriptor[] actionSets = page.getActionSets();
		List ids = Arrays.asList(actionsetIDS);
		for (IActionSetDescriptor actionSet : actionSets) {
			if (ids.contains(actionSet.getId())) {
				toRemove.add(actionSet);
			}
		}
		return toRemove;

	}

	/**
	 * Checks only root-level preference nodes, so removing one takes its child pages with it. The
	 * nodes array is taken before any removal, so removing during the loop does not disturb the
	 * iteration.
	 */
	public static void removePreferences() {
		PreferenceManager pm = PlatformUI.getWorkbench().getPreferenceManager();
		final IPreferenceNode[] nodes = pm.getRootSubNodes();
		for (IPreferenceNode n : nodes) {
			if (n.getId().equals("de.guhsoft.jinto.ui.mainPage"))
				pm.remove(n);
			if (n.getId().equals("org.eclipse.ant.ui.AntPreferencePage"))
				pm.remove(n);
			if (n.getId().equals("org.eclipse.buckminster.ui.prefs.BuckminsterPreferencePage"))
				pm.remove(n);
			if (n.getId().equals("org.eclipse.debug.ui.DebugPreferencePage"))
				pm.remove(n);
			if (n.getId().equals("org.eclipse.help.ui.browsersPreferencePage"))
				pm.remove(n);
			if (n.getId().equals("org.eclipse.jdt.ui.preferences.JavaBasePreferencePage"))
				pm.remove(n);
			if (n.getId().equals("org.eclipse.pde.ui.MainPreferencePage"))
				pm.remove(n);
			if (n.getId().equals("org.eclipse.team.ui.TeamPreferences"))
				pm.remove(n);
			if (n.getId().equals("org.eclipse.update.internal.ui.preferences.MainPreferencePage"))
				pm.remove(n);
		}
	}

}
