/*
 * Declares the methods that build UI actions and listeners and attach them to menus and windows.
 * Parameters and results are typed as Object, so implementations choose their own concrete types.
 */
package ui;

public interface IUIInitial {

	/**
	 * Window and bar arguments are plain Object, so the compiler cannot check that a caller passes
	 * the type an implementation expects.
	 */
	public abstract Object createShowLogAction(String name, Object window);

	public abstract Object createShowToolAction(String name, Object window);

	public abstract Object createUpdateDeviceAction(String name, Object window);

	public abstract Object createMenuStateListener(Object window);

	public abstract Object updateHiToolAction(String cur_toolname);

	public abstract void addToolMenuListener(Object listener);

	public abstract void createDeviceMenuList(Object bar);

	public abstract void addLanguageMenuListener(Object bar);

	public abstract Object showCurrentDeviceAction(String cur_deviceName);

	public abstract Object getPreferenceStore();

	public abstract void postWindowOpen();

	public abstract void preWindowOpen();
}
