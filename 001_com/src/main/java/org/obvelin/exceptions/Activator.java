/*
 * Keeps the OSGi bundle context in a static field for package code: start stores the context the
 * framework passes and stop resets it to null, so getContext returns null outside that window.
 */
package org.obvelin.exceptions;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {
	private static BundleContext context;

	static BundleContext getContext() {
		return context;
	}

	private static void registerContext(BundleContext bc) {
		Activator.context = bc;
	}

	@Override
	public void start(BundleContext bundleContext) throws Exception {
		registerContext(bundleContext);

	}

	@Override
	public void stop(BundleContext bundleContext) throws Exception {
		registerContext(null);
	}

}
