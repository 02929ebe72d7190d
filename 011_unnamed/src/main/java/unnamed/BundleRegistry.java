/*
 * Singleton that scans bundles for a properties entry, reads it through PropertyFiles and, for
 * qualifying bundles, records names, features, plugin lists, properties and build keys, plus the
 * platform bundle and its plugins. initialize must run first, since it supplies the context and
 * admin services and then registers every installed bundle. Each symbolic name's outcome is cached
 * in processedBundles, which isEnabled fills lazily. URL converters come from ServiceTrackers
 * cached per protocol and closed by dispose. Only the tracker cache is guarded by lock; the other
 * maps are plain HashMaps.
 */
package unnamed;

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

public class BundleRegistry {
	private static final BundleRegistry instance = new BundleRegistry();
	/**
	 * These keys and separators are stored encoded and decoded once at class load; loadBundle
	 * reads the properties under them.
	 */
	private static final String pluginSeparator = StringCodec.decode("59");

	private static String nameKey = StringCodec.decode("2147852068157609045349");
	private static String trueValue = StringCodec.decode("1953658213");
	private static String featureKey = StringCodec.decode("36034978083524681544326541925");
	private static String buildIdKey = StringCodec.decode("7094692702250232164");
	private static String activeKey = StringCodec.decode("79617225355116");
	private static String buildVersionKey = StringCodec.decode("1816241331776060286322");
	private static String buildKeySeparator = StringCodec.decode("16448");

	private static String platformBundleId = "com.obvelin.selnelor.platform.rcp"; //$NON-NLS-1$
	private static String pluginsKey = StringCodec.decode("36034978083527504076355497587");
	private static String platformFlagKey = StringCodec.decode("341953090008327039971949");
	private static String manifestPath = StringCodec.decode("401213019706758367787217716188376678");

	/**
	 * TRUE for qualifying bundles, FALSE otherwise; bundles lacking the properties entry get no
	 * key, so each later lookup opens the entry again.
	 */
	private Map<String, Boolean> processedBundles = new HashMap<String, Boolean>();
	private Set<String> knownNames = new HashSet<String>();

	private BundleContext bundleContext;
	private Map<String, String> bundleToName = new HashMap<String, String>();
	/**
	 * Holds both directions, name to feature and feature to name, in one map.
	 */
	private Map<String, String> nameToFeature = new HashMap<String, String>();
	/**
	 * Keyed by both name and feature, holding the unsplit plugin list.
	 */
	private Map<String, String> pluginsByName = new HashMap<String, String>();
	/**
	 * Keyed by symbolic name and also by build key, both pointing to the same properties map.
	 */
	private Map<String, Map<String, String>> propertiesById = new HashMap<String, Map<String, String>>();
	private Set<String> buildKeys = new HashSet<String>();
	private PackageAdmin packageAdmin;
	private PlatformAdmin platformAdmin;
	private Bundle platformBundle;
	/**
	 * Empty until the platform bundle is loaded, so isPlatformPlugin answers false before that.
	 */
	private List<String> platformPlugins = new ArrayList<String>();

	private static Object lock = new Object();

	private BundleRegistry() {
	}

	public static BundleRegistry getInstance(){
		return instance;
	}

	public void initialize(PackageAdmin packageAdminService, PlatformAdmin platformAdmin, BundleContext context) {
		this.bundleContext = context;
		this.packageAdmin = packageAdminService;
		this.platformAdmin = platformAdmin;
		registerBundles();
	}
	
	public Bundle findBundle(String id) {
		PackageAdmin packageAdmin = this.packageAdmin;
		if (packageAdmin == null)
			return null;
		Bundle[] bundles = packageAdmin.getBundles(id, null);
		if (bundles == null)
			return null;
		//Return the first bundle that is not installed or uninstalled
		for (int i = 0; i < bundles.length; i++) {
			// States are bit flags, so the mask skips only INSTALLED and UNINSTALLED bundles.
			if ((bundles[i].getState() & (Bundle.INSTALLED | Bundle.UNINSTALLED)) == 0){
				return bundles[i];
			}
		}
		return null;
	}

	public Bundle[] getBundles(){
		return bundleContext.getBundles();
	}

	public void registerBundles(){
		for (Bundle bundle : bundleContext.getBundles()){
			loadBundle(bundle);
		}
	}

	public void disableBundle(Bundle bundle){
		PlatformAdmin admin = getPlatformAdmin();
		State state = admin.getState(false);
		BundleDescription desc = state.getBundle(bundle.getBundleId());
		DisabledInfo info = new DisabledInfo(bundle.getSymbolicName(), "Disabled via PDE", desc); //$NON-NLS-1$
		admin.addDisabledInfo(info);
	}

	/**
	 * The entry URL is resolved and turned into a file URL by the converter for its protocol; any
	 * failure returns null, the same as a missing entry.
	 */
	public InputStream openBundleEntry(Bundle bundle, String entryID){
		URL url = bundle.getEntry(entryID);
		if (url == null) 
			return null;
		try {
			url = resolveURL(url);
			url = toFileUrl(url);
			InputStream retVal = (InputStream) url.openStream();
			return retVal;
		} catch (Exception ex){
			return null;
		}
	}

	public void loadBundle(Bundle bundle) {
		String bundleID = bundle.getSymbolicName();
		if (processedBundles.containsKey(bundleID))
			return;

		//Skip bundles without the properties entry
		InputStream copied = openBundleEntry(bundle, manifestPath);
		if (copied == null)
			return;
		Map<String, String> properties = PropertyFiles.readProperties(copied);
		// && binds tighter than ||, so a bundle qualifies when its active flag is true and its id
		// isn't a listed platform id, or when its platform flag is true regardless of id.
		if (trueValue.equals(properties.get(activeKey)) && !PlatformBundles.isPlatformBundleId(bundleID)||trueValue.equals(properties.get(platformFlagKey))){
			processedBundles.put(bundleID, Boolean.TRUE);

			String name = properties.get(nameKey);
			bundleToName.put(bundleID, name);
			knownNames.add(name);

			String feature = properties.get(featureKey);
			nameToFeature.put(name, feature);
			nameToFeature.put(feature, name);

			String plugins = properties.get(pluginsKey);
			// Assumes the plugins key is present; without it split throws NullPointerException.
			String[] pluginArray = plugins.split(pluginSeparator);
			for (String plugin : pluginArray){
				bundleToName.put(plugin, name);
			}
			pluginsByName.put(name, plugins);
			pluginsByName.put(feature, plugins);
			
			if (trueValue.equals(properties.get(platformFlagKey))){
				// The platform bundle is taken only when the platform flag is true and the
				// symbolic name equals platformBundleId.
				if (bundleID.equals(platformBundleId)){
					platformBundle = bundle;
					String[] split = plugins.split(pluginSeparator);
					if (split.length > 0) {
						platformPlugins = Arrays.asList(split);
					}
				}
			}

			propertiesById.put(bundleID, properties);
			String buildID = properties.get(buildIdKey);
			String buildVer = properties.get(buildVersionKey);
			if (buildID != null) {
				// A missing build version is appended as the text "null".
				String key = new StringBuilder(buildID).append(buildKeySeparator).append(buildVer).toString();
				buildKeys.add(key);
				propertiesById.put(key, properties);
			}
		}else{
			processedBundles.put(bundle.getSymbolicName(), Boolean.FALSE);
		}
	}

	public Set<String> getBuildKeys(){
		return buildKeys;
	}

	public Map<String, String> getBundleProperties(String id){
		return propertiesById.get(id);
	}
	
	public BundleContext getBundleContext(){
		return bundleContext;
	}

	public PlatformAdmin getPlatformAdmin(){
		return platformAdmin;
	}

	public boolean isEnabled(Bundle bundle){
		Boolean res = processedBundles.get(bundle.getSymbolicName());
		// Loads unseen bundles on demand; a bundle without the entry stays absent and yields
		// false.
		if (res == null) {
			loadBundle(bundle);
		}
		res = processedBundles.get(bundle.getSymbolicName());
		return res == null ? false: res.booleanValue();
	}

	public boolean isBundleIdEnabled(String bundleId){
		Boolean res = processedBundles.get(bundleId);
		if (res == null && findBundle(bundleId) != null)
			return isEnabled(findBundle(bundleId));
		return res == null ? false : res.booleanValue();
	}
	
	public String getFeatureFor(String name) {
		return nameToFeature.get(name);
	}

	public String[] getPluginsFor(String name) {
		// Unknown names give null here, and split then throws NullPointerException.
		String p = pluginsByName.get(name);
		return p.split(pluginSeparator);
	}

	public boolean isPlatformPlugin(Bundle bundle){
		return platformPlugins.contains(bundle.getSymbolicName());
	}

	public Set<String> getNames(){
		return knownNames;
	}
	
	private Map trackers = new HashMap();
	public URLConverter getURLConverter(URL url){
		String protocol = url.getProtocol();
		synchronized (lock) {
			ServiceTracker tracker = (ServiceTracker) trackers.get(protocol);
			if (tracker == null) {
				// For protocol "bundleentry" the filter reads
				// (&(objectClass=...URLConverter)(protocol=bundleentry)).
				String FILTER_PREFIX = "(&(objectClass=" + URLConverter.class.getName() + ")(protocol="; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				String FILTER_POSTFIX = "))"; //$NON-NLS-1$
				Filter filter = null;
				try {
					filter = getBundleContext().createFilter(FILTER_PREFIX + protocol + FILTER_POSTFIX);
				} catch (InvalidSyntaxException e) {
					return null;
				}
				tracker = new ServiceTracker(getBundleContext(), filter, null);
				// Opened once per protocol and kept until closeConverterTrackers.
				tracker.open();
				trackers.put(protocol, tracker);	
			}

			// Null when no converter is registered; resolveURL and toFileUrl then return the URL
			// unchanged.
			URLConverter converter = (URLConverter) tracker.getService();
			return converter;
		}
	}

    /**
     * Resolves a bundle URL
     */
    public URL resolveURL(URL url) throws IOException {
		URLConverter converter = getURLConverter(url);
		if (converter == null)
			return url;
		return converter.resolve(url);
	}
	
    /**
     * Converts a bundle URL to a local URL
     */
	public URL toFileUrl(URL url) throws IOException {
		URLConverter converter = getURLConverter(url);
		if (converter == null)
			return url;
		return converter.toFileURL(url);
	}
	
	public void dispose(){
		closeConverterTrackers();
	}

	public void closeConverterTrackers(){
		synchronized (lock) {
			if (!trackers.isEmpty()){
				Iterator iter = trackers.keySet().iterator();
				while (iter.hasNext()){
					String key = (String)iter.next();
					ServiceTracker tracker = (ServiceTracker) trackers.get(key);
					tracker.close();
				}				
			}
			// A fresh map lets later getURLConverter calls open new trackers.
			trackers = new HashMap();
		}
	}

	public String getBundleName(String bundleID){
		return bundleToName.get(bundleID);
	}
	
	public Bundle getPlatformBundle(){
		return platformBundle;
	}
}
