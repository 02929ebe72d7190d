package com.obvelin.selnelor.platform.core;

import com.obvelin.selnelor.platform.api.IDeviceManager;
import com.obvelin.selnelor.platform.api.IHisiLog;
import com.obvelin.selnelor.platform.api.IHisiLogManager;
import com.obvelin.selnelor.platform.core.internal.DeviceManager;
import com.obvelin.selnelor.platform.core.internal.HisiLogManager;
import com.obvelin.selnelor.platform.core.internal.JaxbUtils;
import com.obvelin.selnelor.platform.core.internal.PreferenceStorageManager;
import com.obvelin.selnelor.platform.core.internal.PreferenceUtils;
import com.obvelin.selnelor.platform.core.internal.ToolManager;

import java.io.Writer;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.service.resolver.PlatformAdmin;
import org.eclipse.osgi.service.resolver.State;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.packageadmin.PackageAdmin;
import org.osgi.service.prefs.Preferences;

/**
 * The activator of the platform core: hands out the tool manager, the loggers and the framework
 * services, and registers the device manager service that the ui and the tools look up.
 */
public class PlatformCoreActivator extends AbstractUIPlugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.obvelin.selnelor.platform.core"; //$NON-NLS-1$

	// The shared instance
	private static PlatformCoreActivator plugin;

	private static BundleContext context;

	private static final IHisiLogManager logManager = new HisiLogManager();

	private final IToolManager toolManager = new ToolManager();

	private ServiceRegistration<IDeviceManager> deviceManager;

	@Override
	public void start(BundleContext bundleContext) throws Exception {
		super.start(bundleContext);
		context = bundleContext;
		plugin = this;
		deviceManager = bundleContext.registerService(IDeviceManager.class, DeviceManager.getInstance(), null);
	}

	@Override
	public void stop(BundleContext bundleContext) throws Exception {
		deviceManager.unregister();
		plugin = null;
		context = null;
		super.stop(bundleContext);
	}

	/**
	 * Returns the shared instance, null before start and after stop.
	 */
	public static PlatformCoreActivator getDefault() {
		return plugin;
	}

	public static BundleContext getBundleContext() {
		return context;
	}

	public static IHisiLog getLogger(Plugin plugin) {
		return logManager.getHisiLog(plugin);
	}

	public static void log(Throwable e) {
		getDefault().getLog().log(new Status(IStatus.ERROR, PLUGIN_ID, e.getMessage(), e));
	}

	public IToolManager getToolManager() {
		return toolManager;
	}

	public IPreferenceStorageManager getPreferenceStorageManager() {
		return PreferenceStorageManager.getInstance();
	}

	public Preferences getPreferenceNode(String pluginID, String nodeID) {
		return PreferenceUtils.getPreferenceNode(pluginID, nodeID);
	}

	public void saveXml(Object object, Writer writer) throws Exception {
		JaxbUtils.writeObject(object, writer);
	}

	/**
	 * Returns the service registered under the given type, or null when none is.
	 */
	public <T> T getService(Class<T> type) {
		ServiceReference<T> reference = context.getServiceReference(type);
		return reference == null ? null : context.getService(reference);
	}

	public PlatformAdmin getPlatformAdmin() {
		return getService(PlatformAdmin.class);
	}

	public State getState() {
		return getPlatformAdmin().getState(false);
	}

	public PackageAdmin getPackageAdmin() {
		return getService(PackageAdmin.class);
	}
}
