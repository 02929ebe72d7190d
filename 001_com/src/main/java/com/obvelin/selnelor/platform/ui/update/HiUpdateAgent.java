/*
 * Builds a command line for an external updater program from files in the install location and
 * from the installed tools, then starts that program as a separate process. runHiUpdate reads the
 * product name from an INI file and picks a language token through getCurrentLocale. It then
 * appends a name:version pair for each installed tool and, if one is found, the version that
 * getResourceVersion parses from a text file. A missing input or an unsupported locale makes it
 * return false before anything is launched, and the singleton keeps no state between calls.
 */
package com.obvelin.selnelor.platform.ui.update;

import com.obvelin.selnelor.platform.core.IToolManager;
import com.obvelin.selnelor.platform.core.PlatformCoreActivator;
import com.obvelin.selnelor.platform.core.ToolDescriptor;
import com.obvelin.selnelor.platform.ui.internal.IniUtils;
import com.obvelin.selnelor.platform.ui.internal.OptionManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Locale;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.ui.WorkbenchEncoding;

public class HiUpdateAgent {

	private static final String CFG_FILE = "HiUpdater.ini"; //$NON-NLS-1$
	private static final String RES_VER_FILE = "Resources/about me.txt"; //$NON-NLS-1$

	private static final String CFG_GROUP = "Options"; //$NON-NLS-1$
	private static final String CFG_KEY = "Product"; //$NON-NLS-1$

	private static final String SIGN_TAB = "\t"; //$NON-NLS-1$
	private static final String SIGN_SPACE = " "; //$NON-NLS-1$
	private static final String SIGN_EMPTY = ""; //$NON-NLS-1$

	private static final String RES_VER_HEAD = "version:V"; //$NON-NLS-1$
	private static final String RES_VER_CMD = "Resources:"; //$NON-NLS-1$

	private static final String SILENT = "/S "; //$NON-NLS-1$

	public final static HiUpdateAgent INSTANCE = new HiUpdateAgent();

	private HiUpdateAgent() {

	}

	/**
	 * Prefers the osgi.nl launcher setting and falls back to the JVM default when that setting is
	 * empty. Only en_US and zh_CN map to the shared Locale constants, which runHiUpdate compares
	 * by identity; any other value returns Locale.getDefault().
	 */
	private Locale getCurrentLocale() {
		String nl = IniUtils.getIniConfiguration("osgi.nl"); //$NON-NLS-1$
		if (nl.length() == 0) {
			nl = Locale.getDefault().toString();
		}
		if (nl.equals(Locale.US.toString())) {
			return Locale.US;
		}
		if (nl.equals(Locale.SIMPLIFIED_CHINESE.toString())) {
			return Locale.SIMPLIFIED_CHINESE;
		}
		return Locale.getDefault();
	}

	/**
	 * Returns the text after "version:V" on the first matching line. It returns null when the file
	 * is absent, when no line matches or when reading fails.
	 */
	private String getResourceVersion() {
		// The install path is concatenated directly with the relative name, so that path has to
		// end in a separator.
		File resVerFile = new File(Platform.getInstallLocation().getURL().getFile() + RES_VER_FILE);
		if (!resVerFile.exists()) {
			return null;
		}
		BufferedReader reader = null;
		FileInputStream stream = null;
		try {
			stream = new FileInputStream(resVerFile);
			reader = new BufferedReader(new InputStreamReader(stream, WorkbenchEncoding.getWorkbenchDefaultEncoding()));
			String line = null;
			while ((line = reader.readLine()) != null) {
				// Every space and tab is removed, not just those at the ends: "version: V1.2 b"
				// becomes "version:V1.2b" and yields "1.2b".
				String lineTrim = line.replace(SIGN_SPACE, SIGN_EMPTY).replace(SIGN_TAB, SIGN_EMPTY);
				if (lineTrim.startsWith(RES_VER_HEAD)) {
					return lineTrim.substring(RES_VER_HEAD.length());
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			// This also runs after the early return inside the loop, so both streams are closed on
			// every path.
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * Example result: "HiUpdater.exe en HiTool P /S toolA:1.0 toolB:2.0 Resources:1.2". True only
	 * means the process started, because exec does not wait for it, and Runtime.exec(String)
	 * splits the command on whitespace.
	 */
	public boolean runHiUpdate(boolean silent) {
		File iniFile = new File(Platform.getInstallLocation().getURL().getFile() + CFG_FILE);
		if (!iniFile.exists()) {
			return false;
		}
		OptionManager manager = new OptionManager(iniFile);
		manager.readFile();
		String product = manager.getOption(CFG_GROUP, CFG_KEY);
		if (product == null) {
			return false;
		}

		StringBuilder sbCmd = new StringBuilder();
		sbCmd.append("HiUpdater.exe "); //$NON-NLS-1$

		Locale locale = getCurrentLocale();
		// Comparing with == works because getCurrentLocale returns these constants themselves when
		// the setting matches.
		if (locale == Locale.US) {
			sbCmd.append("en "); //$NON-NLS-1$
		} else if (locale == Locale.SIMPLIFIED_CHINESE) {
			sbCmd.append("cn "); //$NON-NLS-1$
		} else {
			return false;
		}

		sbCmd.append("HiTool "); //$NON-NLS-1$
		sbCmd.append(product);
		sbCmd.append(" "); //$NON-NLS-1$
		// SILENT already ends in a space, so the tool pairs that follow stay separated.
		if (silent) {
			sbCmd.append(SILENT);
		}

		IToolManager toolManager = PlatformCoreActivator.getDefault().getToolManager();
		List<IInstallableUnit> installIUs = PlatformCoreActivator.getDefault().getToolManager()
				.getInstalledToolAndPlatformIUs();
		List<ToolDescriptor> listTools = toolManager.collectFeatureToolsAndPlatform(installIUs);
		for (ToolDescriptor tool : listTools) {
			sbCmd.append(tool.getName());
			sbCmd.append(":"); //$NON-NLS-1$
			sbCmd.append(tool.getVersion());
			sbCmd.append(" "); //$NON-NLS-1$
		}

		// The resources version is appended last and has no trailing space.
		String resVer = getResourceVersion();
		if (resVer != null) {
			sbCmd.append(RES_VER_CMD);
			sbCmd.append(resVer);
		}

		Runtime rt = Runtime.getRuntime();
		try {
			rt.exec(sbCmd.toString());
		} catch (IOException e) {
			return false;
		}
		return true;
	}

}
