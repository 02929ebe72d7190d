/*
 * Class-loading stats hook whose five callbacks all have empty bodies, so registering it adds no
 * behavior to class or resource lookup. No pre-find callback throws ClassNotFoundException, and
 * recordClassDefine discards the class bytes it receives.
 */
package com.obvelin.huawei.platform.osgi.internal;

import java.net.URL;

import org.eclipse.osgi.baseadaptor.bundlefile.BundleEntry;
import org.eclipse.osgi.baseadaptor.hooks.ClassLoadingStatsHook;
import org.eclipse.osgi.baseadaptor.loader.ClasspathEntry;
import org.eclipse.osgi.baseadaptor.loader.ClasspathManager;

public class OsgiClassLoadingStatsHook implements ClassLoadingStatsHook {

	public void postFindLocalClass(String name, Class<?> clazz, ClasspathManager manager) throws ClassNotFoundException {
	}

	public void postFindLocalResource(String name, URL resource, ClasspathManager manager) {
	}

	public void preFindLocalClass(String name, ClasspathManager manager) throws ClassNotFoundException {
	}

	public void preFindLocalResource(String name, ClasspathManager manager) {
	}

	public void recordClassDefine(String name, Class<?> clazz, byte[] classbytes, ClasspathEntry classpathEntry, BundleEntry entry, ClasspathManager manager) {
	}
}
