package com.obvelin.huawei.platform.osgi.internal;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;

import org.eclipse.osgi.baseadaptor.bundlefile.BundleEntry;

/**
 * A bundle entry served from decrypted bytes; the URLs stay those of the stored entry.
 */
public class OsgiBundleEntry extends BundleEntry {
	private final BundleEntry entry;
	private final String name;
	private final byte[] bytes;
	private final URL fileURL;

	public OsgiBundleEntry(BundleEntry entry, String name, byte[] bytes, URL fileURL) {
		this.entry = entry;
		this.name = name;
		this.bytes = bytes;
		this.fileURL = fileURL;
	}

	public InputStream getInputStream() {
		return new ByteArrayInputStream(bytes);
	}

	public long getSize() {
		return bytes.length;
	}

	public String getName() {
		return name;
	}

	public long getTime() {
		return entry.getTime();
	}

	public URL getLocalURL() {
		return entry.getLocalURL();
	}

	public URL getFileURL() {
		return fileURL;
	}
}
