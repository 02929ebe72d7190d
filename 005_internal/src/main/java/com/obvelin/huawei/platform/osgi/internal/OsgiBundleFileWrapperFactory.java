/*
 * Hook through which the framework asks for bundle file wrappers. Bundles backed by a File, except
 * bundle ID 0, get an OsgiBundleFile around their bundle file. Returning null leaves the other
 * bundles unwrapped.
 */
package com.obvelin.huawei.platform.osgi.internal;

import java.io.File;
import java.io.IOException;

import org.eclipse.osgi.baseadaptor.BaseData;
import org.eclipse.osgi.baseadaptor.bundlefile.BundleFile;
import org.eclipse.osgi.baseadaptor.hooks.BundleFileWrapperFactoryHook;

/**
 * 外部接口
 */
public class OsgiBundleFileWrapperFactory implements BundleFileWrapperFactoryHook {

	public BundleFile wrapBundleFile(BundleFile bundleFile, Object content, BaseData data, boolean base) throws IOException {
		if (data.getBundleID() == 0)
			return null;
		if (!(content instanceof File))
			return null;
		long bundleId = data.getBundleID();
		OsgiBundleFile wrapperBundle = new OsgiBundleFile(bundleFile, bundleId, data, (File) content);
		return wrapperBundle;
	}
}
