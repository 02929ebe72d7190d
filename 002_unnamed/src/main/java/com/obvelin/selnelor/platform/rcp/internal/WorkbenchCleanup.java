/*
 * Static helpers that strip contributions out of the running workbench. They remove wizards from
 * the new, import and export wizard registries, action sets by id, and root preference pages, and
 * they rewrite the enabled activity set. Removals call the internal registries' removeExtension
 * with the descriptor wrapped in an array. Callers need the workbench plugin loaded, and the
 * activity and preference helpers need a running workbench.
 */
package com.obvelin.selnelor.platform.rcp.internal;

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
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.activities.IActivityManager;
import org.eclipse.ui.activities.IWorkbenchActivitySupport;
import org.eclipse.ui.internal.WorkbenchPage;
import org.eclipse.ui.internal.WorkbenchPlugin;
import org.eclipse.ui.internal.registry.ActionSetRegistry;
import org.eclipse.ui.internal.registry.IActionSetDescriptor;
import org.eclipse.ui.internal.wizards.AbstractExtensionWizardRegistry;
import org.eclipse.ui.wizards.IWizardCategory;
import org.eclipse.ui.wizards.IWizardDescriptor;

public class WorkbenchCleanup {

	/**
	 * Only top-level categories are compared against the fixed ids. Each match is emptied through
	 * the recursive helper. The first extension of the extension point is passed for every
	 * removal, so the point must have at least one extension once a category matches.
	 */
	public static void removeNewWizardCategories() {

		AbstractExtensionWizardRegistry wizardRegistry = (AbstractExtensionWizardRegistry) WorkbenchPlugin
				.getDefault().getNewWizardRegistry();

		IWizardCategory[] categories = wizardRegistry.getRootCategory()
				.getCategories();
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		IExtensionPoint point = registry
				.getExtensionPoint("org.eclipse.ui.newWizards"); //$NON-NLS-1$
		IExtension[] extensions = point.getExtensions();

		for (int i = 0; i < categories.length; i++) {
			// Ids are compared exactly, case included.
			if (categories[i].getId().equals("org.eclipse.jdt.ui.java")) //$NON-NLS-1$
				removeWizardsFromCategory(wizardRegistry, categories[i],
						extensions[0]);
			if (categories[i].getId().equals("org.eclipse.pde.PDE")) //$NON-NLS-1$
				removeWizardsFromCategory(wizardRegistry, categories[i],
						extensions[0]);
			if (categories[i].getId().equals("org.eclipse.buckminster")) //$NON-NLS-1$
				removeWizardsFromCategory(wizardRegistry, categories[i],
						extensions[0]);
		}

	}

	/**
	 * Depth-first: removes this category's wizards, then recurses into each subcategory. The
	 * categories themselves are left in place, only their wizards go.
	 */
	public static void removeWizardsFromCategory(
			AbstractExtensionWizardRegistry wizardRegistry,
			IWizardCategory category, IExtension extension) {

		IWizardDescriptor[] wizard = category.getWizards();
		for (int j = 0; j < wizard.length; j++)
			wizardRegistry.removeExtension(extension,
					new Object[] { wizard[j] });

		IWizardCategory[] categories = category.getCategories();
		// A null or empty subcategory array ends the recursion at this level.
		if ((categories == null) || (categories.length <= 0))
			return;
		for (IWizardCategory temp : categories) {
			removeWizardsFromCategory(wizardRegistry, temp, extension);
		}
	}

	/**
	 * Same pattern as the new-wizard cleanup, with four import category ids.
	 */
	public static void removeImportWizardCategories() {

		AbstractExtensionWizardRegistry wizardRegistry = (AbstractExtensionWizardRegistry) WorkbenchPlugin
				.getDefault().getImportWizardRegistry();

		IWizardCategory[] categories = wizardRegistry.getRootCategory()
				.getCategories();
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		IExtensionPoint point = registry
				.getExtensionPoint("org.eclipse.ui.importWizards"); //$NON-NLS-1$
		IExtension[] extensions = point.getExtensions();

		for (int i = 0; i < categories.length; i++) {
			if (categories[i].getId().equals("org.eclipse.buckminster")) //$NON-NLS-1$
				removeWizardsFromCategory(wizardRegistry, categories[i],
						extensions[0]);
			if (categories[i].getId().equals("org.eclipse.debug.ui")) //$NON-NLS-1$
				removeWizardsFromCategory(wizardRegistry, categories[i],
						extensions[0]);
			if (categories[i].getId().equals("org.eclipse.pde.ui.PluginDevelopment")) //$NON-NLS-1$
				removeWizardsFromCategory(wizardRegistry, categories[i],
						extensions[0]);
			if (categories[i].getId().equals("org.eclipse.equinox.p2.category")) //$NON-NLS-1$
				removeWizardsFromCategory(wizardRegistry, categories[i],
						extensions[0]);

		}

	}

	/**
	 * Besides emptying four whole categories, it removes a single wizard from the Basic category
	 * and leaves that category's other wizards.
	 */
	public static void removeExportWizardCategories() {

		AbstractExtensionWizardRegistry wizardRegistry = (AbstractExtensionWizardRegistry) WorkbenchPlugin
				.getDefault().getExportWizardRegistry();

		IWizardCategory[] categories = wizardRegistry.getRootCategory()
				.getCategories();

		IExtensionRegistry registry = Platform.getExtensionRegistry();
		IExtensionPoint point = registry
				.getExtensionPoint("org.eclipse.ui.exportWizards"); //$NON-NLS-1$
		IExtension[] extensions = point.getExtensions();

		for (int i = 0; i < categories.length; i++) {
			if (categories[i].getId().equals("org.eclipse.jdt.ui.Java")) //$NON-NLS-1$
				removeWizardsFromCategory(wizardRegistry, categories[i],
						extensions[0]);
			if (categories[i].getId().equals("org.eclipse.debug.ui")) //$NON-NLS-1$
				removeWizardsFromCategory(wizardRegistry, categories[i],
						extensions[0]);
			if (categories[i].getId().equals("org.eclipse.pde.ui.PluginDevelopment")) //$NON-NLS-1$
				removeWizardsFromCategory(wizardRegistry, categories[i],
						extensions[0]);
			if (categories[i].getId().equals("org.eclipse.equinox.p2.category")) //$NON-NLS-1$
				removeWizardsFromCategory(wizardRegistry, categories[i],
						extensions[0]);

			// Inside Basic, only the wizard whose id matches the Ant export id is removed.
			if (categories[i].getId().equals("org.eclipse.ui.Basic")) { //$NON-NLS-1$
				IWizardDescriptor[] wizard = categories[i].getWizards();
				for (int j = 0; j < wizard.length; j++) {
					if (wizard[j].getId().equals("org.eclipse.ant.ui.export")) //$NON-NLS-1$
						wizardRegistry.removeExtension(extensions[0],
								new Object[] { wizard[j] });
				}
			}

		}

	}

	/**
	 * Every descriptor with the id is removed, duplicates included. Each removal uses the
	 * descriptor's own declaring extension, not the first extension of a point.
	 */
	public static void removeActionSetById(String actionSetId) {
		ActionSetRegistry reg = WorkbenchPlugin.getDefault()
				.getActionSetRegistry();
		IActionSetDescriptor[] actionSets = reg.getActionSets();
		for (int i = 0; i < actionSets.length; i++)
			if (actionSets[i].getId().equals(actionSetId)) {
				IExtension ext = actionSets[i].getConfigurationElement()
						.getDeclaringExtension();
				reg.removeExtension(ext, new Object[] { actionSets[i] });
			}

	}

	/**
	 * Replaces the whole enabled set rather than removing one id. It ends up holding just id when
	 * that activity is defined, or nothing otherwise, so every other activity becomes disabled.
	 */
	public static void disableActivity(String id) {
		IWorkbenchActivitySupport workbenchActivitySupport = PlatformUI
				.getWorkbench().getActivitySupport();
		IActivityManager activityManager = workbenchActivitySupport
				.getActivityManager();
		Set enabledActivities = new HashSet();
		if (activityManager.getActivity(id).isDefined())
			enabledActivities.add(id);
		workbenchActivitySupport.setEnabledActivityIds(enabledActivities);

	}

	/**
	 * Removes each registered action set whose id appears in the array, checked by list contains;
	 * ids with no match are ignored.
	 */
	public static void removeActionSetsByIds(String[] actionsets) {
		ActionSetRegistry reg = WorkbenchPlugin.getDefault()
				.getActionSetRegistry();
		IActionSetDescriptor[] actionSets = reg.getActionSets();
		List list = Arrays.asList(actionsets);
		for (int i = 0; i < actionSets.length; i++) {
			if (list.contains(actionSets[i].getId())) {
				removeActionSet(reg, actionSets[i]);
			}
		}
	}

	public static void removeActionSet(ActionSetRegistry reg,
			IActionSetDescriptor actionSet) {
		IExtension ext = actionSet.getConfigurationElement()
				.getDeclaringExtension();
		reg.removeExtension(ext, new Object[] { actionSet });
	}

	/**
	 * Clearing the enabled set disables all activities. The perspective is then reset so the
	 * active page redraws under that state, which needs an active window with an active page.
	 */
	public static void resetPerspectiveActivities() {
		IWorkbenchActivitySupport workbenchActivitySupport = PlatformUI
				.getWorkbench().getActivitySupport();

		Set<String> enabledActivities = new HashSet<String>();

		workbenchActivitySupport.setEnabledActivityIds(enabledActivities);
		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				.resetPerspective();

	}

	/**
	 * Only collects and does not remove anything. It returns the descriptors active on the
	 * window's current page whose ids are listed, in page order. The cast ties this to the
	 * internal WorkbenchPage.
	 */
	public static ArrayList collectActionSets(IWorkbenchWindow window,
			String[] actionsetIDS) {
		ArrayList toRemove = new ArrayList();
		IActionSetDescriptor[] actionSetDescriptors = ((WorkbenchPage) window
				.getActivePage()).getActionSets();

		// collect the action sets whose ids are listed
		List list = Arrays.asList(actionsetIDS);
		for (IActionSetDescriptor actionSet : actionSetDescriptors) {
			if (list.contains(actionSet.getId())) {
				toRemove.add(actionSet);
			}
		}
		return toRemove;

	}

	/**
	 * Only the root-level nodes are checked against the fixed ids; deeper pages are reached only
	 * by removing their root.
	 */
	public static void removePreferenceNodes() {

		PreferenceManager pm = PlatformUI.getWorkbench().getPreferenceManager();
		IPreferenceNode[] nodes = pm.getRootSubNodes();
		for (IPreferenceNode n : nodes) {
			if (n.getId().equals("de.guhsoft.jinto.ui.mainPage")
					|| n.getId().equals("org.eclipse.ant.ui.AntPreferencePage")
					|| n.getId().equals(
							"org.eclipse.buckminster.ui.prefs.BuckminsterPreferencePage")
					|| n.getId().equals(
							"org.eclipse.debug.ui.DebugPreferencePage")
					|| n.getId().equals(
							"org.eclipse.help.ui.browsersPreferencePage")
					|| n.getId()
							.equals("org.eclipse.jdt.ui.preferences.JavaBasePreferencePage")
					|| n.getId().equals(
							"org.eclipse.pde.ui.MainPreferencePage")
					|| n.getId().equals("org.eclipse.team.ui.TeamPreferences")
					|| n.getId()
							.equals("org.eclipse.update.internal.ui.preferences.MainPreferencePage")) {
				// Removing a root node takes its child pages with it.
				pm.remove(n);
			}
		}

	}
}
