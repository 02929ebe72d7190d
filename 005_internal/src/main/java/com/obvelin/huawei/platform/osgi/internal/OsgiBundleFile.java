/*
 * Wraps a framework bundle file so that class entries stored in transformed form are decoded as
 * they are read. Every file and directory call is forwarded to the wrapped bundle file; only
 * getEntry differs. For a path ending in CLASS whose bytes do not open with the class-file magic,
 * decrypt hashes the bundle's META_INF_P2_INF entry through reflectively created digest objects to
 * get a key. It then runs the bytes through an RC4 instance built from that key and returns them
 * in a new OsgiBundleEntry. The manifest entry and all other paths come back as stored.
 */
package com.obvelin.huawei.platform.osgi.internal;

import com.obvelin.huawei.platform.osgi.internal.log.EclipseLogListener;
import com.obvelin.huawei.platform.osgi.internal.security.ReflectUtil;
import com.obvelin.huawei.platform.osgi.internal.security.StringConstants;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import org.eclipse.osgi.baseadaptor.BaseData;
import org.eclipse.osgi.baseadaptor.bundlefile.BundleEntry;
import org.eclipse.osgi.baseadaptor.bundlefile.BundleFile;

public class OsgiBundleFile extends BundleFile {
	private static String META_INF_P2_INF = StringConstants.decode("401213019706758367787217716188376678");
	private static String JAVA_SECURITY_MESSAGE_DIGEST = StringConstants.decode("43762486840192036693690957311772906280142613827505875069398512500");
	private static String SHA1 = StringConstants.decode("1397244209");
	private static String GET_INSTANCE = StringConstants.decode("124998463548682745364243301");
	private static String DIGEST = StringConstants.decode("110403869045620");
	private static String CLASS = StringConstants.decode("51004554965875");
	private static String JAVA_SECURITY_DIGEST_INPUT_STREAM = StringConstants.decode("187958449770255175959034631184996705194798560213848320868262636976402162029");
	private static String META_INF_MANIFEST_MF = StringConstants.decode("441138380382702259153990393352176630926813318470");

	/**
	 * When false, getEntry returns each entry exactly as the wrapped file gives it.
	 */
	private boolean decrypt = true;
	private final BundleFile wrapped;

	public OsgiBundleFile(BundleFile bundleFile, long bundleID, BaseData data, File content) {
		super(bundleFile.getBaseFile());
		this.wrapped = bundleFile;
	}

	public void close() throws IOException {
		wrapped.close();
	}

	public File getFile(String path, boolean nativeCode) {
		return wrapped.getFile(path, nativeCode);
	}

	public void open() throws IOException {
		wrapped.open();
	}

	public boolean containsDir(String dir) {
		return wrapped.containsDir(dir);
	}

	public Enumeration getEntryPaths(String path) {
		return wrapped.getEntryPaths(path);
	}

	public BundleEntry getEntry(String path) {
		BundleEntry entry = wrapped.getEntry(path);
		// A null entry skips all handling, and null is returned.
		if (entry != null && decrypt) {
			// The manifest entry is handed back without reading its bytes.
			if (META_INF_MANIFEST_MF.equals(path)) {
				return entry;
			}
			try {
				if (path.endsWith(CLASS)) {
					byte[] buf = entry.getBytes();
					// Bytes that already start with the class-file magic 0xCAFEBABE are plain
					// classes and pass through. An entry shorter than four bytes throws here, and
					// the catch returns it unchanged.
					if (((buf[0] & 0xff) == 0xca) && ((buf[1] & 0xff) == 0xfe) && ((buf[2] & 0xff) == 0xba) && ((buf[3] & 0xff) == 0xbe))
						return entry;
					return decrypt(entry);
				}
			} catch (Exception e) {
				EclipseLogListener.logPlatformError(e.getMessage(), e);
				return entry;
			}
		}
		return entry;
	}

	/**
	 * Returns null when the META_INF_P2_INF entry is missing, has no stream, or hashing fails. The
	 * key is recomputed on every decrypt call.
	 */
	private byte[] calculateKey() {
		try {
			BundleEntry p2 = wrapped.getEntry(META_INF_P2_INF);
			if (p2 == null) {
				return null;
			}
			InputStream in = p2.getInputStream();
			if (in == null) {
				return null;
			}
			Object sha1 = ReflectUtil.getInstance(JAVA_SECURITY_MESSAGE_DIGEST, GET_INSTANCE, SHA1);
			byte[] hash = calculateHash(sha1, in);
			return hash;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Wraps the stream in a digest-computing stream created by reflection and reads it to the end
	 * one byte at a time, so the algorithm object sees every byte. It then calls that object's
	 * DIGEST method reflectively. On any exception the stack trace is printed and null is
	 * returned; the input stream is closed in every case.
	 */
	public static byte[] calculateHash(Object algorithm, InputStream fis) throws Exception {
		try {
			BufferedInputStream bis = new BufferedInputStream(fis);
			InputStream dis = (InputStream) ReflectUtil.newInstance(JAVA_SECURITY_DIGEST_INPUT_STREAM, bis, algorithm);
			while (dis.read() != -1)
				;
			byte[] hash = (byte[]) ReflectUtil.invoke(algorithm, DIGEST);
			return hash;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(fis);
		}
		return null;
	}

	/**
	 * Decrypts the bytes of the entry with RC4.
	 */
	private BundleEntry decrypt(BundleEntry entry) throws IOException {
		// The whole entry is read into memory, and the key is derived anew for each class.
		byte[] bytes = entry.getBytes();
		byte[] key = calculateKey();
		RC4 ownRc4 = new RC4(key);
		byte[] result = ownRc4.rc4(bytes);
		// The new entry keeps the original name and file URL but serves the transformed bytes.
		return new OsgiBundleEntry(entry, entry.getName(), result, entry.getFileURL());
	}

	private static void close(InputStream in) {
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				// Ignore.
			}
		}
	}
}
