package com.selnelor.proc;

import com.selnelor.proc.core.TelnetManager;
import com.selnelor.proc.model.DebugView;
import com.selnelor.proc.server.LoadDebugView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.eclipse.core.internal.runtime.InternalPlatform;
import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.eclipse.swt.widgets.Display;
import org.obvelin.connector.api.ui.config.telnet.TelnetSetting;
import org.obvelin.connector.manager.ConnectionManager;
import org.obvelin.connector.manager.telnet.TelnetConnectorSetting;

import stubs.board.BoardShell;

/**
 * What the debugger finds in the desktop program, for the tests: an install location holding the
 * shipped rule files (an OSGi framework gives Platform its locations), the stand-in board
 * connected as the active telnet connection, and the UI thread's display.
 */
public final class ProcTestSupport {

	public static Path install;

	private static BoardShell board;

	private ProcTestSupport() {
	}

	public static synchronized Path install() throws Exception {
		if (install == null) {
			install = Files.createTempDirectory("proc-install");
			Path rules = Files.createDirectories(install.resolve("Resources/HiProc"));
			for (File file : new File("../product/root/Resources/HiProc").listFiles()) {
				Files.copy(file.toPath(), rules.resolve(file.getName()), StandardCopyOption.REPLACE_EXISTING);
			}
			Map<String, String> properties = new HashMap<String, String>();
			properties.put("osgi.install.area", install.toUri().toString());
			properties.put("osgi.configuration.area", install.resolve("configuration").toUri().toString());
			properties.put("osgi.instance.area", install.resolve("workspace").toUri().toString());
			EclipseStarter.setInitialProperties(properties);
			InternalPlatform.getDefault().start(EclipseStarter.startup(new String[0], null));
		}
		return install;
	}

	/**
	 * The rules of a chip as LoadDebugView reads them from its file.
	 */
	public static DebugView rules(File file) throws Exception {
		Method load = LoadDebugView.class.getDeclaredMethod("loadRuleConfig", File.class);
		Method model = LoadDebugView.class.getDeclaredMethod("setDebugViewModel", Element.class);
		load.setAccessible(true);
		model.setAccessible(true);
		return (DebugView) model.invoke(null, ((Document) load.invoke(null, file)).getRootElement());
	}

	/**
	 * Starts the stand-in board (once) and makes it the platform's active telnet connection, as
	 * the connector tool bar does; TelnetManager hears of it as in the running program.
	 */
	public static synchronized TelnetSetting connect() throws Exception {
		install();
		if (board == null) {
			board = new BoardShell(0, "root", "");
			board.start();
			ConnectionManager.INSTANCE.addManagerChangedListener(TelnetManager.getInstance());
		}
		TelnetSetting setting = new TelnetSetting();
		setting.setHost("127.0.0.1");
		setting.setNetworkPort(board.getPort());
		if (ConnectionManager.INSTANCE.getActiveConnection() == null) {
			ConnectionManager.INSTANCE.connect(new TelnetConnectorSetting(setting));
		}
		return setting;
	}

	/**
	 * Runs the UI thread's event loop for the given time, so that workers' syncExec calls go
	 * through.
	 */
	public static void pump(long millis) {
		Display display = Display.getDefault();
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	public static Path file(String name) {
		return Paths.get(install.toString(), name);
	}
}
