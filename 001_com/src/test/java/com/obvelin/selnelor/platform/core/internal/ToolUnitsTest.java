package com.obvelin.selnelor.platform.core.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.obvelin.selnelor.platform.core.ToolDescriptor;

import java.util.Arrays;
import java.util.List;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.MetadataFactory.InstallableUnitDescription;
import org.eclipse.equinox.p2.metadata.Version;
import org.junit.Test;

/**
 * Which units of the p2 profile the platform takes for tools and for itself, and what it reads of
 * a tool from its feature's properties.
 */
public class ToolUnitsTest {

	static IInstallableUnit unit(String id, String version, boolean group, String... properties) {
		InstallableUnitDescription description = new InstallableUnitDescription();
		description.setId(id);
		description.setVersion(Version.create(version));
		if (group) {
			description.setProperty(InstallableUnitDescription.PROP_TYPE_GROUP, "true");
		}
		for (int i = 0; i < properties.length; i += 2) {
			description.setProperty(properties[i], properties[i + 1]);
		}
		return MetadataFactory.createInstallableUnit(description);
	}

	@Test
	public void toolsAreFeatureGroupsWithAToolNameAndThePlatformIsItsOwnFeature() {
		IInstallableUnit tool = unit("com.selnelor.demo.feature.feature.group", "1.0.1.20261210", true, "tool.name",
				"Demo", "tool.plugins", "com.selnelor.demo;com.selnelor.demo.ui", "build.id", "HiDemo");
		IInstallableUnit platform = unit("com.obvelin.selnelor.platform.update.feature.feature.group", "1.0.0", true,
				"tool.name", "Platform");
		IInstallableUnit plainFeature = unit("org.eclipse.ui.feature.group", "1.0.0", true);
		IInstallableUnit bundle = unit("com.selnelor.other", "1.0.0", false, "tool.name", "Other");
		List<IInstallableUnit> units = Arrays.asList(bundle, tool, plainFeature, platform);
		ToolManager manager = new ToolManager();

		List<ToolDescriptor> tools = manager.collectFeatureTools(units);
		assertEquals(1, tools.size());
		ToolDescriptor demo = tools.get(0);
		assertEquals(Arrays.asList("Demo", "1.0.1", "20261210", "HiDemo"), Arrays.asList(demo.getName(),
				demo.props.getVersion(), demo.props.getReleaseDate(), demo.getProperties().get("build.id")));
		assertArrayEquals(new String[] { "com.selnelor.demo", "com.selnelor.demo.ui" }, demo.getPluginIds());
		assertArrayEquals(new String[] { "Demo", "Platform" },
				manager.getToolNames(manager.collectFeatureToolsAndPlatform(units)));
	}
}
