package com.selnelor.fastboot.utilitily;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Gzip compression of the images that the board unpacks with its unzip command.
 */
public class GZipUtils {
	private static final int BUFFER_SIZE = 64 * 1024;

	/**
	 * Compresses file into "<name>.gz", beside it or, when besideSource is false, in the install
	 * folder; an older file of that name is replaced. Returns null on an error or when the monitor
	 * is cancelled.
	 */
	public static File compress(IProgressMonitor monitor, File file, boolean deleteSource, boolean besideSource) {
		File folder = besideSource ? file.getAbsoluteFile().getParentFile() : new File(HiToolUtils.getInstallPath());
		File target = new File(folder, file.getName() + ".gz");
		InputStream in = null;
		OutputStream out = null;
		boolean ok = false;
		try {
			in = new FileInputStream(file);
			out = new GZIPOutputStream(new FileOutputStream(target), BUFFER_SIZE);
			byte[] buffer = new byte[BUFFER_SIZE];
			int read;
			while ((read = in.read(buffer)) > 0) {
				if (monitor != null && monitor.isCanceled()) {
					return null;
				}
				out.write(buffer, 0, read);
			}
			out.close();
			out = null;
			ok = true;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (!ok) {
				FileUtils.deleteFile(target);
			}
		}
		if (!ok) {
			return null;
		}
		if (deleteSource) {
			FileUtils.deleteFile(file);
		}
		return target;
	}
}
