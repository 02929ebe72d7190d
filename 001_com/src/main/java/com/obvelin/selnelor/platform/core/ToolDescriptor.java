package com.obvelin.selnelor.platform.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.Version;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;

/**
 * A tool: the installable unit of its feature with the properties the tool build wrote into it
 * (tool.name, tool.plugins, build.id, build.ver ...).
 */
public class ToolDescriptor {
	public IInstallableUnit iu;
	public ToolProperties props;

	public ToolDescriptor(IInstallableUnit iu) {
		this.iu = iu;
		this.props = new ToolProperties(iu);
	}

	public String getId() {
		return iu.getId();
	}

	/**
	 * The tool.name property, else the unit's own name, else its id.
	 */
	public String getName() {
		return props.getName();
	}

	public String getVersion() {
		return iu.getVersion().toString();
	}

	public Map<String, String> getProperties() {
		return iu.getProperties();
	}

	/**
	 * The plug-ins named by the tool.plugins property (separated by ';'), in that order.
	 */
	public String[] getPluginIds() {
		String plugins = iu.getProperty("tool.plugins"); //$NON-NLS-1$
		if (plugins == null || plugins.trim().length() == 0) {
			return new String[0];
		}
		return plugins.trim().split(";"); //$NON-NLS-1$
	}

	public List<PluginDetail> getPlugins() {
		List<PluginDetail> plugins = new ArrayList<PluginDetail>();
		for (String id : getPluginIds()) {
			plugins.add(new PluginDetail(id));
		}
		return plugins;
	}

	public static class ToolProperties {
		private IInstallableUnit iu;
		private String name;
		private String provider;
		private String version;
		private String releaseDate;

		public ToolProperties(IInstallableUnit iu) {
			this.iu = iu;
			name = iu.getProperty("tool.name"); //$NON-NLS-1$
			if (name == null) {
				name = iu.getProperty(IInstallableUnit.PROP_NAME, null);
			}
			if (name == null) {
				name = iu.getId();
			}
			provider = iu.getProperty(IInstallableUnit.PROP_PROVIDER, null);
			// major.minor.micro, and the qualifier of a tool build is its release date
			Version v = iu.getVersion();
			releaseDate = v.getSegmentCount() > 3 ? String.valueOf(v.getSegment(3)) : ""; //$NON-NLS-1$
			version = v.toString();
			if (releaseDate.length() > 0 && version.endsWith("." + releaseDate)) { //$NON-NLS-1$
				version = version.substring(0, version.length() - releaseDate.length() - 1);
			}
		}

		public String getName() {
			return name;
		}

		public String getProvider() {
			return provider;
		}

		public String getVersion() {
			return version;
		}

		public String getReleaseDate() {
			return releaseDate;
		}

		/**
		 * The unit's property of that name, null when it has none.
		 */
		public String getProperty(String key) {
			return iu.getProperty(key);
		}
	}

	/**
	 * One plug-in of a tool, read from its installed bundle; name, provider and version stay
	 * empty while the bundle is not installed.
	 */
	public static class PluginDetail {
		private String pluginId;
		private String pluginName = ""; //$NON-NLS-1$
		private String provider = ""; //$NON-NLS-1$
		private String version = ""; //$NON-NLS-1$

		public PluginDetail(String pluginId) {
			this.pluginId = pluginId;
			Bundle bundle = Platform.getBundle(pluginId);
			if (bundle != null) {
				pluginName = bundle.getHeaders().get(Constants.BUNDLE_NAME);
				provider = bundle.getHeaders().get(Constants.BUNDLE_VENDOR);
				version = bundle.getVersion().toString();
			}
		}

		public String getPluginId() {
			return pluginId;
		}

		public String getPluginName() {
			return pluginName;
		}

		public String getProvider() {
			return provider;
		}

		public String getVersion() {
			return version;
		}
	}
}
