/*
 * Adapts the Object-typed IUIInitial interface to the platform UI activator. Every method takes
 * the shared PlatformUIActivator instance from getDefault(), casts its Object arguments to the SWT
 * or JFace types the activator expects, and forwards the call, returning the activator's result
 * unchanged. No state is kept here, so call order and lifecycle rules are those of the activator.
 * A caller passing an argument of another type gets a ClassCastException at the cast, while a null
 * argument passes the cast and reaches the activator as null.
 */
package com.obvelin.selnelor.platform.ui.internal;

import com.obvelin.selnelor.platform.ui.PlatformUIActivator;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.widgets.Shell;

import ui.IUIInitial;

public class IUIInitialImpl implements IUIInitial {
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.obvelin.selnelor.platform.api.IUIInitial#
	 * createShowLogAction(java.lang.String, java.lang.Object)
	 */
	public Object createShowLogAction(String aActionName, Object shell) {
		return PlatformUIActivator.getDefault().createShowLogAction(
				aActionName, (Shell) shell);
	}

	/**
	 * Forwards the same way as the log action: the shell argument must be an SWT Shell or null.
	 */
	public Object createShowToolAction(String aActionName, Object shell) {
		return PlatformUIActivator.getDefault().createShowToolAction(
				aActionName, (Shell) shell);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.obvelin.selnelor.platform.api.IUIInitial#
	 * createMenuStateListener(java.lang.Object)
	 */
	public Object createMenuStateListener(Object aToolActionManager) {
		// Despite its name, the argument is cast to a JFace Action, not to a manager.
		return PlatformUIActivator.getDefault().createMenuStateListener(
				(Action) aToolActionManager);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.obvelin.selnelor.platform.api.IUIInitial#
	 * addToolMenuListener(java.lang.Object)
	 */
	public void addToolMenuListener(Object aToolMenu) {
		PlatformUIActivator.getDefault().addToolMenuListener(
				(MenuManager) aToolMenu);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.obvelin.selnelor.platform.api.IUIInitial#
	 * createDeviceMenuList(java.lang.Object)
	 */
	public void createDeviceMenuList(Object iDeviceManager) {
		// The argument is cast to a MenuManager, so callers pass the menu itself, whatever the
		// parameter name suggests.
		PlatformUIActivator.getDefault().createDeviceMenuList(
				(MenuManager) iDeviceManager);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.obvelin.selnelor.platform.api.IUIInitial#
	 * updateHiToolAction(java.lang.String)
	 */
	public Object updateHiToolAction(String aActionName) {
		return PlatformUIActivator.getDefault().updateHiToolAction(
				aActionName);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.obvelin.selnelor.platform.api.IUIInitial#
	 * addLanguageMenuListener(java.lang.Object)
	 */
	public void addLanguageMenuListener(Object iLanguageManager) {
		PlatformUIActivator.getDefault().addLanguageMenuListener(
				(MenuManager) iLanguageManager);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.obvelin.selnelor.platform.api.IUIInitial#
	 * createUpdateDeviceAction(java.lang.String, java.lang.Object)
	 */
	public Object createUpdateDeviceAction(String aActionName, Object shell) {
		return PlatformUIActivator.getDefault().createUpdateDeviceAction(
				aActionName, (Shell) shell);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.obvelin.selnelor.platform.api.IUIInitial#
	 * showCurrentDeviceAction(java.lang.String)
	 */
	public Object showCurrentDeviceAction(String aActionName) {
		return PlatformUIActivator.getDefault().showCurrentDeviceAction(
				aActionName);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.obvelin.selnelor.platform.api.IUIInitial#getPreferenceStore()
	 */
	public Object getPreferenceStore() {
		// The result is typed Object here, so callers cast it back to the activator's store type.
		return PlatformUIActivator.getDefault().getPreferenceStore();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.obvelin.selnelor.platform.api.IUIInitial#postWindowOpen()
	 */
	public void postWindowOpen() {
		PlatformUIActivator.getDefault().postWindowOpen();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.obvelin.selnelor.platform.api.IUIInitial#preWindowOpen()
	 */
	public void preWindowOpen() {
		PlatformUIActivator.getDefault().preWindowOpen();
	}
}
