/*
 * Decides whether an installable unit id is in the fixed list of ids that
 * PluginToolManager.collectTool excludes from tool detection. A feature group id is checked as its
 * base id.
 */
package com.obvelin.huawei.platform.osgi.internal;

import java.util.ArrayList;
import java.util.List;

/**
 * 初始化时需要过滤的归属IU
 *
 */
public class ToolFilter {
	private static final String FEATURE_GROUP = ".feature.group";
	public static final List<String> filterHiToolIU = new ArrayList<String>();
	static {
		filterHiToolIU.add("com.obvelin.huawei.platform.api");
		filterHiToolIU.add("com.obvelin.huawei.platform.core");
		filterHiToolIU.add("com.obvelin.huawei.platform.doc");
		filterHiToolIU.add("com.obvelin.huawei.platform.ui");
		filterHiToolIU.add("com.obvelin.huawei.platform.update.feature");
	}

	public static boolean isHiToolFilterIU(String id) {
		if (id.endsWith(FEATURE_GROUP)) {
			// 14 is the length of FEATURE_GROUP, so an id such as x.feature.group is checked as x.
			id = id.substring(0, id.length() - 14);
		}
		if (filterHiToolIU.contains(id)) {
			return true;
		}
		return false;
	}

}
