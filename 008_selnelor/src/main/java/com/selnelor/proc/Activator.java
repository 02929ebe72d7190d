package com.selnelor.proc;

import com.selnelor.proc.core.TelnetManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.obvelin.connector.manager.ConnectionManager;

/**
 * Activator.
 * 
 */
public class Activator extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.selnelor.proc";

	/*
	 * plugin
	 */
	private static Activator plugin;

	static Logger logger = LogManager.getLogger(Activator.class);
	/**
	 * constructor.
	 */
	public Activator() {
	}

	/**
	 * This method is called upon plug-in activation.
	 * 
	 * @param context
	 *            bundlecontext
	 * 
	 * @throws Exception
	 *             Exception
	 */
	public void start(BundleContext context) throws Exception {
		// The plugin field must be set before configureLog, which reads the bundle version through
		// it.
		super.start(context);
		setPlugin(this);
		configureLog();
		ConnectionManager.INSTANCE
				.addManagerChangedListener(TelnetManager.getInstance());

	}

	/**
	 * @param plugin
	 *            the plug-in instance
	 */
	public static void setPlugin(Activator plugin) {
		Activator.plugin = plugin;
	}

	/**
	 * This method is called when the plug-in is stopped.
	 * 
	 * @param context
	 *            context
	 * @throws Exception
	 *             Exception
	 */
	public void stop(BundleContext context) throws Exception {
		// Clearing the instance first makes getDefault return null during shutdown.
		setPlugin(null);
		super.stop(context);
		ConnectionManager.INSTANCE
				.removeManagerChangedListener(TelnetManager.getInstance());
	}

	/**
	 * @return the plug-in instance
	 */
	public static Activator getDefault() {
		return plugin;
	}

	/**
	 * @param path
	 *            the path
	 * 
	 * @return the image description
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}

	private void configureLog() {
		logger.info(getVersionInfo());
	}

	private String getVersionInfo() {
		StringBuilder sb = new StringBuilder(200);
		// Logged once at start-up: the product bundle version and this plugin's version.
		sb.append("\n------------Version info------------").append("\n");
		sb.append(
				"Platform version:" + "\t"
						+ Platform.getProduct().getDefiningBundle()
								.getVersion().toString()).append("\n");
		sb.append(
				"HiProc version:" + "\t"
						+ plugin.getBundle().getVersion().toString()).append(
				"\n");
		sb.append(
				"------------------------------------").append("\n");
		return sb.toString();
	}

	/**
	 * Outside the workbench, builds the image URL from the location of this class. The URL is cut
	 * after the first occurrence of the plugin ID, so that ID must appear in the class location.
	 */
	public static Image getImage(String imagePath) {
		ImageDescriptor imageDesc = null;
		// SWT/Jface application started without the workbench
		if (!PlatformUI.isWorkbenchRunning()) {
			// get the url of bundle Activator class
			URL url = Activator.class.getResource(".");
			String urlStr = url.toString();
			// search index of plugin ID
			int index = urlStr.indexOf(PLUGIN_ID);
			// get bundle url
			String bundleUrl = urlStr.substring(0, index + PLUGIN_ID.length());
			// check image path start with "/" or not
			imagePath = (imagePath.startsWith("/")) ? imagePath : "/"
					+ imagePath;
			// compose destination image path
			String destUrl = bundleUrl + imagePath;
			try {
				url = new URL(destUrl);
				// The stream is not closed here; on any failure the method returns null.
				InputStream sourceStream = url.openStream();
				ImageData source = new ImageData(sourceStream);
				ImageData mask = source.getTransparencyMask();
				return new Image(null, source, mask);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// workbench started, load image when hosted in eclipse
		else {
			// With the workbench running, the image is resolved through the plugin registry.
			imageDesc = imageDescriptorFromPlugin(PLUGIN_ID, imagePath);
		}

		return (imageDesc == null) ? null : imageDesc.createImage();
	}
}
