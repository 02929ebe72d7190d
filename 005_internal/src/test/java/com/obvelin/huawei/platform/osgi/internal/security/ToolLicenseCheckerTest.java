package com.obvelin.huawei.platform.osgi.internal.security;

import static org.junit.Assert.assertEquals;

import com.obvelin.huawei.platform.osgi.internal.PluginToolManager;
import com.obvelin.huawei.sampletool.Activator;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.eclipse.osgi.service.resolver.BundleDescription;
import org.eclipse.osgi.service.resolver.DisabledInfo;
import org.eclipse.osgi.service.resolver.PlatformAdmin;
import org.eclipse.osgi.service.resolver.State;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkUtil;

/**
 * The sample tool bundle (src/test/bundles) as the framework hands it to the tool manager and the
 * licence checker: with its activator plain, and packed for another p2.inf (high bits flipped).
 */
public class ToolLicenseCheckerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void disablesToolWhoseActivatorDoesNotDecryptWithItsP2Inf() throws Exception {
		String path = "com/obvelin/huawei/sampletool/Activator.class";
		byte[] plain = Files.readAllBytes(Paths.get(Activator.class.getResource("Activator.class").toURI()));
		byte[] packed = new byte[plain.length];
		for (int i = 0; i < plain.length; i++) {
			packed[i] = (byte) (plain[i] ^ 0x80);
		}
		final Bundle[] bundles = { bundle("plain", path, plain), bundle("packed", path, packed) };
		final List<String> disabled = new ArrayList<String>();
		final BundleDescription description = proxy(BundleDescription.class, (p, m, a) -> null);
		final State state = proxy(State.class, (p, m, a) -> description);
		PlatformAdmin admin = proxy(PlatformAdmin.class, (p, m, a) -> {
			if (m.getName().equals("addDisabledInfo")) {
				disabled.add(((DisabledInfo) a[0]).getPolicyName());
			}
			return m.getName().equals("getState") ? state : null;
		});
		BundleContext context = proxy(BundleContext.class, (p, m, a) -> m.getName().equals("getBundles") ? bundles
				: m.getName().equals("createFilter") ? FrameworkUtil.createFilter((String) a[0]) : null);
		PluginToolManager.getInstance().init(null, admin, context);
		ToolLicenseChecker.validateP2Info();
		assertEquals(Arrays.asList("packed"), disabled);
	}

	private Bundle bundle(final String name, String path, byte[] activator) throws Exception {
		final File dir = tmp.newFolder(name);
		Path meta = Files.createDirectories(dir.toPath().resolve("META-INF"));
		Files.copy(Paths.get("src/test/bundles/com.obvelin.huawei.sampletool/META-INF/p2.inf"), meta.resolve("p2.inf"));
		Files.createDirectories(dir.toPath().resolve(path).getParent());
		Files.write(dir.toPath().resolve(path), activator);
		final Hashtable<String, String> headers = new Hashtable<String, String>();
		headers.put(Constants.BUNDLE_ACTIVATOR, Activator.class.getName());
		return proxy(Bundle.class, (p, m, a) -> {
			switch (m.getName()) {
			case "getSymbolicName":
				return name;
			case "getHeaders":
				return headers;
			case "getEntry":
				File f = new File(dir, (String) a[0]);
				return f.exists() ? f.toURI().toURL() : null;
			default:
				return m.getReturnType() == long.class ? 0L : m.getReturnType() == int.class ? 0 : null;
			}
		});
	}

	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, InvocationHandler handler) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, handler);
	}
}
