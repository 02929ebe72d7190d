package com.obvelin.huawei.sampletool;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Test data: the activator of the sample tool bundle that src/test/equinox3/run.sh installs.
 */
public class Activator implements BundleActivator {
	public void start(BundleContext context) {
		System.out.println("sample tool started");
	}

	public void stop(BundleContext context) {
		System.out.println("sample tool stopped");
	}
}
