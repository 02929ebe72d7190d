package com.obvelin.huawei.platform.osgi.internal;

import static org.junit.Assert.assertArrayEquals;

import com.obvelin.huawei.sampletool.Activator;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.osgi.baseadaptor.bundlefile.DirBundleFile;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OsgiBundleFileTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void servesPlainClassEntryAsStored() throws Exception {
		File dir = tmp.getRoot();
		String path = "com/obvelin/huawei/sampletool/Activator.class";
		byte[] plain = Files.readAllBytes(Paths.get(Activator.class.getResource("Activator.class").toURI()));
		Path meta = Files.createDirectories(dir.toPath().resolve("META-INF"));
		Files.copy(Paths.get("src/test/bundles/com.obvelin.huawei.sampletool/META-INF/p2.inf"), meta.resolve("p2.inf"));
		Files.createDirectories(dir.toPath().resolve(path).getParent());
		Files.write(dir.toPath().resolve(path), plain);
		OsgiBundleFile file = new OsgiBundleFile(new DirBundleFile(dir, false), 2, null, dir);
		assertArrayEquals(plain, file.getEntry(path).getBytes());
	}
}
