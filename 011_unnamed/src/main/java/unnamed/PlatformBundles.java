package unnamed;

import java.util.ArrayList;
import java.util.List;

public class PlatformBundles {
	private static final String featureGroupSuffix = ".feature.group"; //$NON-NLS-1$
	
	/**
	 * Public and mutable; isPlatformBundleId reads it on every call, so any change affects later
	 * checks.
	 */
	public static final List<String> platformBundleIds = new ArrayList<String>();
	
	static{
		platformBundleIds.add("com.obvelin.selnelor.platform.api"); //$NON-NLS-1$
		platformBundleIds.add("com.obvelin.selnelor.platform.core"); //$NON-NLS-1$
		platformBundleIds.add("com.obvelin.selnelor.platform.doc"); //$NON-NLS-1$
		platformBundleIds.add("com.obvelin.selnelor.platform.ui"); //$NON-NLS-1$
		 
		platformBundleIds.add("com.obvelin.selnelor.platform.update.feature");//$NON-NLS-1$
	}
	
	public static boolean isPlatformBundleId(String bundleID){
		//the ids in the list carry no feature.group suffix, so strip it before the lookup
		if (bundleID.endsWith(featureGroupSuffix)){
			// Strips the suffix, for example "x.feature.group" becomes "x" before the lookup.
			bundleID = bundleID.substring(0, (bundleID.length() - featureGroupSuffix.length()));
		}

		if (platformBundleIds.contains(bundleID))
			return true;
		return false;
	}
}
