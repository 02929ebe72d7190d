package com.obvelin.selnelor.platform.rcp;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

import ui.IUIInitial;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.obvelin.selnelor.platform.rcp"; //$NON-NLS-1$

	// The shared instance
	private static Activator instance;
	/**
	 * Looked up lazily from the OSGi service registry and cached; it stays null until an
	 * IUIInitial service is registered.
	 */
	private IUIInitial uiInitial;

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * org.eclipse.ui.plugin.AbstractUIPlugin#start(org.osgi.framework.BundleContext
	 * )
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Published only after super.start so getInstance never returns a plug-in that has not
		// finished starting.
		setInstance(this);
	}

	public IUIInitial getUiInitial() {
		// A null result is not cached, so every call retries the lookup until a service appears;
		// callers must handle null.
		if (uiInitial == null) {
			ServiceReference reference = getBundle().getBundleContext().getServiceReference(IUIInitial.class);
			if (reference != null) {
				uiInitial = (IUIInitial) getBundle().getBundleContext().getService(reference);
			}
		}
		return uiInitial;
	}
	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * org.eclipse.ui.plugin.AbstractUIPlugin#stop(org.osgi.framework.BundleContext
	 * )
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		// Cleared before super.stop so no caller reaches the plug-in while it is shutting down.
		clearInstance();
		super.stop(context);
	}

	private static void setInstance(Activator activator) {
		instance = activator;
	}

	private static void clearInstance() {
		instance = null;
	}

	/**
	 * Returns null before start and after stop.
	 */
	public static Activator getInstance() {
		return instance;
	}

	/**
	 * Returns an image descriptor for the image file at the given plug-in relative
	 * path
	 *
	 * @param path the path
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return AbstractUIPlugin.imageDescriptorFromPlugin(PLUGIN_ID, path);
	}
}
