/*
 * Bundle watcher that ignores every event: each type falls to the default branch and returns.
 */
package com.obvelin.huawei.platform.osgi.internal;

import org.eclipse.osgi.framework.adaptor.BundleWatcher;
import org.osgi.framework.Bundle;

public class OsgiBundleWatcher implements BundleWatcher {

	public void watchBundle(Bundle bundle, int type) {
		switch (type) {
		default:
			return;
		}
	}
}
