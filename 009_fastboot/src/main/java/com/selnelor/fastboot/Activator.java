/*
 * Manages the plug-in's life cycle and holds state shared across it. start publishes this object
 * as the shared instance returned by getDefault, registers the shutdown listener when a workbench
 * exists, and trims an oversized log; stop clears the instance and the console. Other code sets
 * the current event, which FastbootWorkbenchListener reads when the workbench closes. getImage
 * loads images through the plug-in registry or, without a workbench, straight from the class's
 * resource URL.
 */
package com.selnelor.fastboot;

import com.selnelor.fastboot.consoles.FastbootConsoleFactory;
import com.selnelor.fastboot.log.Log;
import com.selnelor.fastboot.model.devices.ISaveable;
import com.selnelor.fastboot.model.event.FastbootEvent;
import com.selnelor.fastboot.utilitily.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin {

	/**
	 * Operation in progress; its type decides whether closing the workbench asks for confirmation.
	 */
	private FastbootEvent event;

	// The plug-in ID
	public static final String PLUGIN_ID = "com.selnelor.fastboot"; //$NON-NLS-1$

	// The shared instance
	private static Activator plugin;

	// 1024 * 1024 * 128
	private static long max_size = 134217728L;
	/**
	 * HashSet equality drops duplicates; getSaveables hands out this same set, not a copy.
	 */
	private HashSet<ISaveable> saveables = new HashSet<ISaveable>();

	public static Image getImage(String imagePath) {
		ImageDescriptor imageDesc = null;
		// Without a running workbench the registry is unavailable, so the path is built from where
		// this class was loaded: the URL is cut just after the plug-in ID and the image path is
		// appended with exactly one slash. Read errors are printed and null is returned.
		if (!PlatformUI.isWorkbenchRunning()) {
			URL url = Activator.class.getResource(".");
			if (url == null) {
				return null;
			}
			String urlStr = url.toString();
			int index = urlStr.indexOf(PLUGIN_ID);
			urlStr = urlStr.substring(0, index + PLUGIN_ID.length());
			urlStr += imagePath.startsWith("/") ? imagePath : ("/" + imagePath);
			try {
				url = new URL(urlStr);
				InputStream sourceStream = url.openStream();
				ImageData source = new ImageData(sourceStream);
				ImageData mask = source.getTransparencyMask();
				return new Image(null, source, mask);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			imageDesc = imageDescriptorFromPlugin(PLUGIN_ID, imagePath);
		}
		if (imageDesc == null) {
			return null;
		}
		return imageDesc.createImage();
	}

	/**
	 * The constructor
	 */
	public Activator() {
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * org.eclipse.ui.plugin.AbstractUIPlugin#start(org.osgi.framework.BundleContext
	 * )
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Set after super.start, so getDefault then sees a started plug-in.
		setPlugin(this);
		// asks before the workbench closes while a burn, erase or upload runs
		if (PlatformUI.isWorkbenchRunning()) {
			PlatformUI.getWorkbench().addWorkbenchListener(new FastbootWorkbenchListener());
		}

		try {
			File file = Log.getLogFile().toFile();
			// A log file over 128 MiB is deleted at start; any failure here is printed so start
			// still completes.
			if (file.exists() && file.length() > max_size) {
				FileUtils.deleteFile(file);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * org.eclipse.ui.plugin.AbstractUIPlugin#stop(org.osgi.framework.BundleContext
	 * )
	 */
	public void stop(BundleContext context) throws Exception {
		setPlugin(null);
		super.stop(context);
		FastbootConsoleFactory.clearConsole();
	}

	/**
	 * Returns the shared instance
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		return plugin;
	}

	public FastbootEvent getEvent() {
		return event;
	}

	public void setEvent(FastbootEvent event) {
		this.event = event;
	}

	public void add(ISaveable saveable) {
		saveables.add(saveable);
	}

	public HashSet<ISaveable> getSaveables() {
		return saveables;
	}

	public static void setPlugin(Activator plugin) {
		Activator.plugin = plugin;
	}
}
