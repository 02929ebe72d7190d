/*
 * Tells whether an installable-unit id names one of the platform's own units listed in
 * filterHiToolIU, treating a feature group id the same as its base id.
 */
package com.obvelin.selnelor.platform.core.internal;

import java.util.ArrayList;
import java.util.List;

public class ToolFilter {

	private static final String FEATURE_GROUP = ".feature.group"; //$NON-NLS-1$

	/**
	 * Filled by the static initializer; the check below reads the list as it stands at call time.
	 */
	public final static List<String> filterHiToolIU = new ArrayList<String>();

	static {
		filterHiToolIU.add("com.obvelin.selnelor.platform.api");//$NON-NLS-1$
		filterHiToolIU.add("com.obvelin.selnelor.platform.core");//$NON-NLS-1$
		filterHiToolIU.add("com.obvelin.selnelor.platform.doc");//$NON-NLS-1$
		filterHiToolIU.add("com.obvelin.selnelor.platform.ui");//$NON-NLS-1$
		filterHiToolIU.add("com.obvelin.selnelor.platform.update.feature");//$NON-NLS-1$
	};

	public static boolean isHiToolFilterIU(String id) {
		// Example: "com.obvelin.selnelor.platform.ui.feature.group" loses its suffix and matches
		// "com.obvelin.selnelor.platform.ui". An id that only starts with a listed id does not
		// match, because contains compares whole strings. id must be non-null.
		if (id.endsWith(FEATURE_GROUP)) {
			id = id.substring(0, id.length() - FEATURE_GROUP.length());
		}
		if (filterHiToolIU.contains(id)) {
			return true;
		}
		return false;
	}

}
