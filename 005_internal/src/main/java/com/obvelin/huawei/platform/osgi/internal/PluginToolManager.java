/*
 * Keeps a process-wide registry of which bundles are tools or platform pieces, built from the
 * properties each bundle carries in its META_INF_P2_INF entry. init stores the framework services
 * and scans every installed bundle. isTool classifies bundles seen later on demand, and toolMap
 * caches each verdict by symbolic name so a bundle is read once. For a tool, the tool name,
 * feature, plugin list and raw properties are cross-indexed in several maps for the lookup
 * getters. Entries are read through per-protocol URLConverter service trackers, which close
 * releases.
 */
package com.obvelin.huawei.platform.osgi.internal;

import com.obvelin.huawei.platform.osgi.internal.security.StringConstants;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.osgi.service.resolver.BundleDescription;
import org.eclipse.osgi.service.resolver.DisabledInfo;
import org.eclipse.osgi.service.resolver.PlatformAdmin;
import org.eclipse.osgi.service.resolver.State;
import org.eclipse.osgi.service.urlconversion.URLConverter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.packageadmin.PackageAdmin;
import org.osgi.util.tracker.ServiceTracker;

public class PluginToolManager {
	/**
	 * The single instance. The constructor is private, and init must run first because the lookups
	 * rely on context and the admin services.
	 */
	private static final PluginToolManager INSTANCE = new PluginToolManager();
	private static final String SPLIT_CHAR = StringConstants.decode("59");

	private static String TOOL_NAME = StringConstants.decode("2147852068157609045349");
	private static String TRUE = StringConstants.decode("1953658213");
	private static String TOOL_FEATURE = StringConstants.decode("36034978083524681544326541925");
	private static String BUILD_ID = StringConstants.decode("7094692702250232164");
	private static String HI_TOOL = StringConstants.decode("79617225355116");
	private static String BUILD_VER = StringConstants.decode("1816241331776060286322");
	private static String SEP = StringConstants.decode("16448");
	private static String COM_OBVELIN_HUAWEI_PLATFORM_RCP = "com.obvelin.huawei.platform.rcp";
	private static String TOOL_PLUGINS = StringConstants.decode("36034978083527504076355497587");
	private static String HI_PLATFORM = StringConstants.decode("341953090008327039971949");
	private static String META_INF_P2_INF = StringConstants.decode("401213019706758367787217716188376678");

	/**
	 * Maps symbolic name to verdict: TRUE for tools and platform bundles, FALSE for bundles
	 * already checked and rejected.
	 */
	private Map<String, Boolean> toolMap = new HashMap<String, Boolean>();
	private Set<String> allTools = new HashSet<String>();
	private BundleContext context;
	/**
	 * Maps a tool bundle's id, and each plugin it lists, to the tool name.
	 */
	private Map<String, String> toolNames = new HashMap<String, String>();
	/**
	 * Holds both directions: tool name to feature, and feature to tool name.
	 */
	private Map<String, String> toolFeatures = new HashMap<String, String>();
	private Map<String, String> toolPlugins = new HashMap<String, String>();
	/**
	 * Properties keyed by bundle id and, when a build id exists, by the build id and version
	 * joined with SEP.
	 */
	private Map<String, Map<String, String>> p2Properties = new HashMap<String, Map<String, String>>();
	private Set<String> buildIds = new HashSet<String>();
	private PackageAdmin packageAdminService;
	private PlatformAdmin platformAdmin;
	private Bundle platformBundle;
	/**
	 * Symbolic names listed as plugins of the platform bundle; empty until that bundle is
	 * collected.
	 */
	private List<String> platformContainsPlugins = new ArrayList<String>();

	private PluginToolManager() {
	}

	public static PluginToolManager getInstance() {
		return INSTANCE;
	}

	public void init(PackageAdmin packageAdminService, PlatformAdmin platformAdmin, BundleContext context) {
		this.context = context;
		this.packageAdminService = packageAdminService;
		this.platformAdmin = platformAdmin;
		collectTools();
	}

	public Bundle getBundle(String symbolicName) {
		PackageAdmin admin = packageAdminService;
		if (admin == null)
			return null;
		Bundle[] bundles = admin.getBundles(symbolicName, null);
		if (bundles == null)
			return null;
		// Return the first bundle that is not installed or uninstalled
		for (int i = 0; i < bundles.length; i++) {
			// INSTALLED and UNINSTALLED are bit flags, so the mask rejects both states in one test
			// and keeps resolved, starting, active and stopping bundles.
			if ((bundles[i].getState() & (Bundle.INSTALLED | Bundle.UNINSTALLED)) == 0) {
				return bundles[i];
			}
		}
		return null;
	}

	public Bundle[] getBundles() {
		return context.getBundles();
	}

	public void collectTools() {
		for (Bundle b : context.getBundles()) {
			collectTool(b);
		}
	}

	public void disable(Bundle bundle) {
		PlatformAdmin admin = getPlatformAdmin();
		// The disabled info is attached to the bundle's description in the resolver state the
		// platform admin returns.
		State state = admin.getState(false);
		BundleDescription desc = state.getBundle(bundle.getBundleId());
		DisabledInfo info = new DisabledInfo(bundle.getSymbolicName(), "Disabled via PDE", desc);
		admin.addDisabledInfo(info);
	}

	public InputStream getBundleFileStream(Bundle b, String path) {
		// Any failure while resolving or opening the entry is swallowed and gives null. loadP2Inf
		// turns null into an empty map, so the bundle is recorded as not a tool.
		URL entry = b.getEntry(path);
		if (entry != null) {
			try {
				// resolve maps the bundle URL to its underlying form, then toFileURL maps it to a
				// file URL. Either step keeps the URL as it is when no converter is registered for
				// its protocol.
				entry = resolve(entry);
				entry = toFileURL(entry);
				InputStream stream = entry.openStream();
				return stream;
			} catch (Exception e) {
			}
		}
		return null;
	}

	public void collectTool(Bundle b) {
		String id = b.getSymbolicName();
		// Any bundle already classified, either way, is skipped.
		if (toolMap.containsKey(id)) {
			return;
		}
		InputStream stream = getBundleFileStream(b, META_INF_P2_INF);
		Map<String, String> props = P2InfUtils.loadP2Inf(stream);
		// && binds tighter than ||. The platform flag alone qualifies a bundle, while the tool
		// flag counts only when ToolFilter does not exclude the id.
		if (TRUE.equals(props.get(HI_TOOL)) && !ToolFilter.isHiToolFilterIU(id) || TRUE.equals(props.get(HI_PLATFORM))) {
			toolMap.put(id, Boolean.TRUE);
			String name = props.get(TOOL_NAME);
			toolNames.put(id, name);
			allTools.add(name);

			String feature = props.get(TOOL_FEATURE);
			toolFeatures.put(name, feature);
			toolFeatures.put(feature, name);

			String plugins = props.get(TOOL_PLUGINS);
			// Each plugin split off on SPLIT_CHAR is mapped to the tool name for
			// getToolNameByBundleID.
			String[] pArray = plugins.split(SPLIT_CHAR);
			for (String p : pArray) {
				toolNames.put(p, name);
			}

			toolPlugins.put(name, plugins);
			toolPlugins.put(feature, plugins);

			// Only the bundle with the fixed platform symbolic name becomes platformBundle, and
			// its plugin list becomes platformContainsPlugins.
			if (TRUE.equals(props.get(HI_PLATFORM)) && id.equals(COM_OBVELIN_HUAWEI_PLATFORM_RCP)) {
				platformBundle = b;
				String[] split = plugins.split(SPLIT_CHAR);
				if (split.length > 0) {
					platformContainsPlugins = Arrays.asList(split);
				}
			}

			p2Properties.put(id, props);
			String buildId = props.get(BUILD_ID);
			String buildVer = props.get(BUILD_VER);
			if (buildId != null) {
				// A missing build version still forms a key, which then ends in the text null.
				String key = buildId + SEP + buildVer;
				buildIds.add(key);
				p2Properties.put(key, props);
			}
		} else {
			// Rejected bundles are cached as FALSE so later isTool calls don't reopen their
			// entries.
			toolMap.put(b.getSymbolicName(), Boolean.FALSE);
		}
	}

	public Set<String> getBuildIds() {
		// Returns the live set, not a copy.
		return buildIds;
	}

	public Map<String, String> getP2Properties(String id) {
		return p2Properties.get(id);
	}

	public BundleContext getContext() {
		return context;
	}

	public PlatformAdmin getPlatformAdmin() {
		return platformAdmin;
	}

	public boolean isTool(Bundle b) {
		// An unknown bundle is collected first, so the second lookup finds its fresh verdict.
		Boolean res = toolMap.get(b.getSymbolicName());
		if (res == null) {
			collectTool(b);
		}
		res = toolMap.get(b.getSymbolicName());
		return res == null ? false : res;
	}

	public boolean isTool(String id) {
		// An id not seen yet is resolved to a running bundle through getBundle and classified from
		// that bundle.
		Boolean res = toolMap.get(id);
		if (res == null) {
			return isTool(getBundle(id));
		}
		return res.booleanValue();
	}

	public String getToolFeature(String name) {
		return toolFeatures.get(name);
	}

	public String[] getToolPlugins(String name) {
		String p = toolPlugins.get(name);
		return p.split(SPLIT_CHAR);
	}

	public boolean isPlatformContainsBundle(Bundle b) {
		return platformContainsPlugins.contains(b.getSymbolicName());
	}

	public Set<String> getAllToolNames() {
		return allTools;
	}

	private Map urlTrackers = new HashMap();

	public URLConverter getURLConverter(URL url) {
		// Trackers are created once per URL protocol and reused. The map is locked so that
		// concurrent callers share one tracker.
		String protocol = url.getProtocol();
		synchronized (urlTrackers) {
			ServiceTracker tracker = (ServiceTracker) urlTrackers.get(protocol);
			if (tracker == null) {
				// The filter matches URLConverter services whose protocol property equals this
				// URL's protocol. For a file URL the protocol part reads (protocol=file).
				String FILTER_PREFIX = "(&(objectClass=" + URLConverter.class.getName() + ")(protocol=";
				String FILTER_POSTFIX = "))";
				Filter filter = null;
				try {
					filter = getContext().createFilter(FILTER_PREFIX + protocol + FILTER_POSTFIX);
				} catch (InvalidSyntaxException e) {
					// An invalid filter returns null without caching a tracker, so the next call
					// tries again.
					return null;
				}
				tracker = new ServiceTracker(getContext(), filter, null);
				tracker.open();
				urlTrackers.put(protocol, tracker);
			}
			// Null when no matching converter service is registered.
			return (URLConverter) tracker.getService();
		}
	}

	public URL resolve(URL url) throws IOException {
		URLConverter converter = getURLConverter(url);
		return converter == null ? url : converter.resolve(url);
	}

	public URL toFileURL(URL url) throws IOException {
		URLConverter converter = getURLConverter(url);
		return converter == null ? url : converter.toFileURL(url);
	}

	public void close() {
		closeURLTrackerServices();
	}

	public void closeURLTrackerServices() {
		if (!urlTrackers.isEmpty()) {
			synchronized (urlTrackers) {
				// Each tracker is closed, and then the map is replaced so later lookups open new
				// trackers.
				for (Iterator iter = urlTrackers.keySet().iterator(); iter.hasNext();) {
					String key = (String) iter.next();
					ServiceTracker tracker = (ServiceTracker) urlTrackers.get(key);
					tracker.close();
				}
			}
			urlTrackers = new HashMap();
		}
	}

	/**
	 * Accepts either a tool bundle's own id or one of the plugins it lists.
	 */
	public String getToolNameByBundleID(String bundleID) {
		return toolNames.get(bundleID);
	}

	public Bundle getPlatformBundle() {
		return platformBundle;
	}
}
