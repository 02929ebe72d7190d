/*
 * Keeps per-bundle usage statistics in EncryptStorage: install time, start count, last start time
 * and accumulated running seconds. Each statistic is keyed by symbolic name and version joined
 * with SEP_STR, plus a suffix constant. The constructor registers the tracker as a bundle listener
 * only when StopLicenceCheck.openCheck() is true. Once registered, bundleChanged routes STARTED
 * and STOPPED events to bundleStart and bundleStop. frameworkStart is expected to run before the
 * stop methods, because frameworkStop measures the session from startupTime, and both
 * frameworkStop and frameworkStopping read the startBundles set that bundleStart fills.
 */
package com.obvelin.huawei.platform.osgi.internal.security;

import com.obvelin.huawei.platform.osgi.StopLicenceCheck;
import com.obvelin.huawei.platform.osgi.internal.PluginToolManager;
import com.obvelin.huawei.platform.osgi.internal.log.EclipseLogListener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.osgi.service.resolver.BundleDescription;
import org.eclipse.osgi.service.resolver.PlatformAdmin;
import org.eclipse.osgi.service.resolver.State;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;

/**
 * Listener to monitor bundle status.
 * 
 *
 */
public class OsgiTracker implements BundleListener {
	
	private static String ELLAPSE = StringConstants.decode("28548185394803557");
	private static String INSTALL = StringConstants.decode("29676314707455084");
	private static String SEP_STR = StringConstants.decode("16448");
	private static String COUNTER = StringConstants.decode("27988572849333618");
	private static String START = StringConstants.decode("495873782388");
	
	/**
	 * In-memory start timestamps in milliseconds, keyed like the stored START stat. Entries are
	 * only added, never removed, and bundleStop adds elapsed time only for bundles that have an
	 * entry here.
	 */
	Map<String, Long> startTime = new HashMap<String, Long>();
	private BundleContext bc;
	private PlatformAdmin platformAdmin;
	private long startupTime;
	/**
	 * Name-plus-version keys of bundles that the resolver state reported as enabled when
	 * frameworkStart ran.
	 */
	private Set<String> enableBundles = new HashSet<String>();
	/**
	 * Keys of bundles seen starting since frameworkStart. As a set it holds each version once,
	 * while the stored counter still grows on every start.
	 */
	private Set<String> startBundles = new HashSet<String>(); 
	
	public OsgiTracker(BundleContext bc, PlatformAdmin platformAdmin) {
		// The context and admin are stored even when the listener is not registered, so
		// frameworkStart can still take its snapshot.
		if (StopLicenceCheck.openCheck()) {
			bc.addBundleListener(this);
		}
		this.bc = bc;
		this.platformAdmin = platformAdmin;
	}

	public void frameworkStart() throws Exception {
		startupTime = System.currentTimeMillis();
		
		// Clearing both sets means a repeated frameworkStart starts from a fresh snapshot instead
		// of mixing two runs.
		enableBundles.clear();
		startBundles.clear();
		Bundle[] installedBundles = bc.getBundles();

		StringBuilder sb = new StringBuilder();
		
		for (int i=0;i<installedBundles.length;i++) {
			Bundle bundle = installedBundles[i];
			String name = bundle.getSymbolicName();
			String version = bundle.getVersion().toString();
			if (!isBundleEnabled(bundle)) {
				sb.append(name).append(";");
			} else {
				// Only enabled bundles can take part in the not-started accounting in
				// frameworkStop.
				enableBundles.add(name+SEP_STR+version);
			}
		}
		
		// launchSpecificTimes schedules ten separate one-shot tasks, each with the same 30 * 1000
		// = 30000 ms delay.
		TaskRunner.getInstance().launchSpecificTimes(new Runnable() {
			@Override
			public void run() {
				EncryptStorage.syncStatFile();
			}
		}, 30 * 1000, 10);
	}

	public void frameworkStop() {
		if (StopLicenceCheck.openCheck()) {
			// Bundles that were enabled but never started get the whole session length added to
			// their stored elapsed seconds.
			Set<String> notStarted = new HashSet<String>();
			notStarted.addAll(enableBundles);
			notStarted.removeAll(startBundles);
			// Integer division drops the fraction: a session of 125900 ms adds 125 seconds.
			long seconds = (System.currentTimeMillis() - startupTime) / 1000;
			for (String key : notStarted) {
				String ellapse = key+SEP_STR+ELLAPSE;
				String value = EncryptStorage.getStat(ellapse);
				// A missing stat counts as zero, but a stored value that is not a number makes
				// Long.parseLong throw.
				long t = value == null ? 0 : Long.parseLong(value);
				EncryptStorage.saveStat(ellapse, String.valueOf(t+seconds));
			}
			// Saving and syncing happen once, after the loop, rather than once per bundle.
			EncryptStorage.saveStatFile();
			EncryptStorage.syncStatFile();
		}
		// Log syncing runs whether or not the check is open.
		LogSynManager.syncLogFile();
	}
	
	@Override
	public void bundleChanged(BundleEvent event) {
		Bundle bundle = event.getBundle();
		try {
			// Only STARTED and STOPPED events are handled. Any exception, such as a non-numeric
			// stored stat, is logged rather than passed back to the framework.
			switch (event.getType()) {
			case BundleEvent.STARTED:
				bundleStart(bundle);
				break;
				
			case BundleEvent.STOPPED:
				bundleStop(bundle);
				break;
			default:
				//do nothing
			}
		} catch (Exception e) {
			EclipseLogListener.logPlatformError(e.getMessage(), e);
		}
		
	}
	
	boolean isBundleEnabled(Bundle bundle) {
		// Reads the state without asking for a mutable copy and treats a bundle as enabled when it
		// has no disabled infos.
		State state = platformAdmin.getState(false);
		BundleDescription description = state.getBundle(bundle.getBundleId());
		if (state.getDisabledInfos(description).length == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Adds the running time of a stopped bundle to its stored elapsed time.
	 * @param bundle the stopped bundle
	 */
	private void bundleStop(Bundle bundle) {
		String name = bundle.getSymbolicName();
		String version = bundle.getVersion().toString();
		// Uses the in-memory start time rather than the stored START stat, so only starts seen by
		// this instance are counted.
		Long start = startTime.get(name+SEP_STR+version+SEP_STR+START);
		if (start != null) {
			String ellapse = name+SEP_STR+version+SEP_STR+ELLAPSE;
			String value = EncryptStorage.getStat(ellapse);
			long t = value == null ? 0 : Long.parseLong(value);
			// Adds whole seconds to the stored total: with 40 stored and a start 90500 ms ago, the
			// result is 40 + 90 = 130.
			long seconds = t + (System.currentTimeMillis() - start) / 1000;
			EncryptStorage.saveStat(ellapse, String.valueOf(seconds));
			EncryptStorage.saveStatFile();
		}
	}
	/**
	 * Records the install time, start count and start time of a started bundle.
	 * @param bundle the started bundle
	 */
	private void bundleStart(Bundle bundle) {
		String name = bundle.getSymbolicName();
		String version = bundle.getVersion().toString();
		// Marks the bundle as started so that frameworkStop leaves it out of the not-started
		// accounting.
		startBundles.add(name+SEP_STR+version);
		String install = name+SEP_STR+version+SEP_STR+INSTALL;
		// The install time is written only on the first recorded start and is never overwritten
		// afterwards.
		if (EncryptStorage.getStat(install) == null) {
			EncryptStorage.saveStat(install, String.valueOf(System.currentTimeMillis()));
		}
		
		String counter = name+SEP_STR+version+SEP_STR+COUNTER;
		String value = EncryptStorage.getStat(counter);
		// A missing counter means zero, so the first start stores 1.
		int count = value == null ? 0 : Integer.parseInt(value);
		count++;
		EncryptStorage.saveStat(counter, String.valueOf(count));
		
		String start = name+SEP_STR+version+SEP_STR+START;
		long time = System.currentTimeMillis();
		startTime.put(start, time);
		EncryptStorage.saveStat(start, time + "");
		// Each start is saved and synced at once, whereas bundleStop only saves.
		EncryptStorage.saveStatFile();
		EncryptStorage.syncStatFile();
	}

	public void frameworkStopping() {
		if (StopLicenceCheck.openCheck()) {
			// For each started bundle, the first SEP_STR-separated part of its key, the symbolic
			// name, has its trial state updated.
			if (startBundles != null && startBundles.size() > 0) {
				Iterator<String> iterator = startBundles.iterator();
				while(iterator != null && iterator.hasNext()) {
					String next = iterator.next();
					String[] split = next.split(SEP_STR);
					if (split != null && split.length > 0) {
						ToolLicenseChecker.updateTrialState(ToolLicenseChecker.initRegistry(), PluginToolManager.getInstance(), split[0], true);
					}
				}
			}
		}
	}
	
}
