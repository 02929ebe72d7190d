package com.selnelor.fastboot.utilitily;

import com.selnelor.fastboot.model.ToolType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.util.ArrayList;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * File helpers of the burner: paths under the install folder, whole-file reads and writes,
 * copies that honour a progress monitor.
 */
public class FileUtils {
	private static final int BUFFER_SIZE = 64 * 1024;

	/**
	 * A path relative to the install folder of the running tool.
	 */
	public static String toAbsolutePath(String relativePath) {
		return HiToolUtils.getInstallPath() + relativePath;
	}

	/**
	 * Same as toAbsolutePath, but the command line always resolves against the folder of its jar.
	 */
	public static String toAbsolutePath(String relativePath, ToolType toolType) {
		if (toolType == ToolType.Cmdline) {
			String jarDir = JarUtility.getJarDir();
			return (jarDir == null ? "" : jarDir + File.separator) + relativePath;
		}
		return toAbsolutePath(relativePath);
	}

	public static boolean isExists(String path) {
		return path != null && new File(path).exists();
	}

	/**
	 * Deletes a file, or a folder with all it holds; true when nothing is left.
	 */
	public static boolean deleteFile(File file) {
		if (file == null || !file.exists()) {
			return true;
		}
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		return file.delete();
	}

	/**
	 * Creates the file and its missing parent folders; false when it cannot be created.
	 */
	public static boolean isCreateNewFile(File file) {
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists() && !parent.mkdirs()) {
			return false;
		}
		try {
			return file.exists() || file.createNewFile();
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * True when the folder's disk has room for size more bytes.
	 */
	public static boolean checkFreeSpace(String directoryPath, long size) {
		return new File(directoryPath).getUsableSpace() > size;
	}

	/**
	 * Copies source to target, replacing it; false on a read or write error or when the monitor
	 * is cancelled, in which case the partial target is removed.
	 */
	public static boolean copy(IProgressMonitor monitor, File source, File target) {
		if (source.getAbsoluteFile().equals(target.getAbsoluteFile())) {
			return true;
		}
		InputStream in = null;
		OutputStream out = null;
		boolean ok = false;
		try {
			in = new FileInputStream(source);
			out = new FileOutputStream(target);
			byte[] buffer = new byte[BUFFER_SIZE];
			int read;
			while ((read = in.read(buffer)) > 0) {
				if (monitor != null && monitor.isCanceled()) {
					return false;
				}
				out.write(buffer, 0, read);
			}
			ok = true;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			close(in);
			close(out);
			if (!ok) {
				deleteFile(target);
			}
		}
		return ok;
	}

	/**
	 * The whole file, or null when it cannot be read.
	 */
	public static byte[] readAllBytes(String path) {
		try {
			return Files.readAllBytes(new File(path).toPath());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The lines of a text file in the platform charset; an unreadable file gives no lines.
	 */
	public static ArrayList<String> readAllLines(String path) {
		ArrayList<String> lines = new ArrayList<String>();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(path)));
			String line;
			while ((line = reader.readLine()) != null) {
				lines.add(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			close(reader);
		}
		return lines;
	}

	/**
	 * The text of a file under the install folder, each line ended by a line feed; null when it
	 * cannot be read.
	 */
	public static StringBuilder readFromFile(String relativePath) {
		String path = toAbsolutePath(relativePath);
		if (!isExists(path)) {
			return null;
		}
		StringBuilder builder = new StringBuilder();
		for (String line : readAllLines(path)) {
			builder.append(line).append("\n");
		}
		return builder;
	}

	/**
	 * Writes the lines, each ended by CRLF, in the given charset.
	 */
	public static boolean writeAllLines(ArrayList<String> lines, String path, boolean append, String charset) {
		Writer writer = null;
		try {
			writer = new OutputStreamWriter(new FileOutputStream(path, append), charset);
			for (String line : lines) {
				writer.write(line);
				writer.write("\r\n");
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			close(writer);
		}
	}

	private static void close(java.io.Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
