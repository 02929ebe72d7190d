package com.obvelin.huawei.platform.rcp;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

import ui.IUIInitial;

/**
 * Plug-in activator that keeps the running instance in a static field between start and stop, and
 * looks up the IUIInitial service on first use.
 */
public class Activator extends AbstractUIPlugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.obvelin.huawei.platform.rcp"; //$NON-NLS-1$

	// The shared instance
	private static Activator plugin;

	private IUIInitial uiInitialService;
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		registerActivator(this);
	}

	/**
	 * Looks the service up once and caches it; returns null while no IUIInitial service is
	 * registered, and keeps retrying on later calls until one is found.
	 */
	public IUIInitial getUIInitial(){
		if (uiInitialService == null) {
			BundleContext context = getBundle().getBundleContext();
			ServiceReference registration = context.getServiceReference(IUIInitial.class);
			if (registration != null) {
				uiInitialService = (IUIInitial) getBundle().getBundleContext().getService(
						registration);
			}
		}
		return uiInitialService;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		// The shared instance is cleared before the superclass stops, so getDefault returns null
		// from this point on.
		unregisterActivator();
		super.stop(context);
	}

	private static void registerActivator(Activator activator) {
		plugin = activator;
	}

	private static void unregisterActivator() {
		plugin = null;
	}

	/**
	 * Returns the shared instance
	 * 
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		// Null before start and after stop.
		return plugin;
	}

	/**
	 * Returns an image descriptor for the image file at the given plug-in
	 * relative path
	 * 
	 * @param path
	 *            the path
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}
}
