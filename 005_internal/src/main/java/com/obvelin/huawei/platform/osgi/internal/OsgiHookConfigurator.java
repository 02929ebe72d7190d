package com.obvelin.huawei.platform.osgi.internal;

import com.obvelin.huawei.platform.osgi.internal.log.EclipseLogListener;
import com.obvelin.huawei.platform.osgi.internal.security.OsgiTracker;
import com.obvelin.huawei.platform.osgi.internal.security.ToolLicenseChecker;

import java.net.URLConnection;
import java.util.Properties;

import org.eclipse.osgi.baseadaptor.BaseAdaptor;
import org.eclipse.osgi.baseadaptor.HookConfigurator;
import org.eclipse.osgi.baseadaptor.HookRegistry;
import org.eclipse.osgi.baseadaptor.hooks.AdaptorHook;
import org.eclipse.osgi.framework.log.FrameworkLog;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.service.log.LogReaderService;
import org.osgi.service.packageadmin.PackageAdmin;

/**
 * Joins the hooks to the framework: named in hookconfigurators.properties of this framework
 * extension. At framework start it sets up the tool manager, the log listener, the bundle
 * tracker and the licence checker.
 */
public class OsgiHookConfigurator implements HookConfigurator, AdaptorHook {
	private BaseAdaptor adaptor;
	private OsgiTracker tracker;

	public void addHooks(HookRegistry hookRegistry) {
		hookRegistry.addBundleFileWrapperFactoryHook(new OsgiBundleFileWrapperFactory());
		hookRegistry.addClassLoadingStatsHook(new OsgiClassLoadingStatsHook());
		hookRegistry.addWatcher(new OsgiBundleWatcher());
		hookRegistry.addAdaptorHook(this);
	}

	public void initialize(BaseAdaptor initAdaptor) {
		this.adaptor = initAdaptor;
	}

	public void frameworkStart(BundleContext context) throws BundleException {
		PackageAdmin packageAdmin = (PackageAdmin) context.getService(context.getServiceReference(PackageAdmin.class.getName()));
		PluginToolManager.getInstance().init(packageAdmin, adaptor.getPlatformAdmin(), context);
		LogReaderService logReader = (LogReaderService) context.getService(context.getServiceReference(LogReaderService.class.getName()));
		logReader.addLogListener(new EclipseLogListener(HiLogUtils.getLogDirectory()));
		tracker = new OsgiTracker(context, adaptor.getPlatformAdmin());
		try {
			tracker.frameworkStart();
		} catch (Exception e) {
			throw new BundleException(e.getMessage(), e);
		}
		ToolLicenseChecker.run();
	}

	public void frameworkStopping(BundleContext context) {
		tracker.frameworkStopping();
	}

	public void frameworkStop(BundleContext context) {
		tracker.frameworkStop();
		PluginToolManager.getInstance().close();
	}

	public void addProperties(Properties properties) {
	}

	public URLConnection mapLocationToURLConnection(String location) {
		return null;
	}

	public void handleRuntimeError(Throwable error) {
	}

	public FrameworkLog createFrameworkLog() {
		return null;
	}
}
