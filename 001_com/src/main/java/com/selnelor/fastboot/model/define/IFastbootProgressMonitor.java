/*
 * Defines a progress monitor that is also a logger, and a default implementation that routes every
 * log level either to the command-line Log or to the Eclipse console streams, chosen by
 * HiToolUtils.isCmdLine(). A burn is bracketed by begin and finish. In GUI mode, begin hands the
 * event to the Activator, opens the log stream and tells listeners the burn started. finish clears
 * the Activator event, tells listeners it finished, resets the event type and closes the stream.
 * In GUI mode listener callbacks are queued to the SWT display thread; on the command line they
 * run on the caller's thread.
 */
package com.selnelor.fastboot.model.define;

import com.selnelor.fastboot.Activator;
import com.selnelor.fastboot.consoles.FastbootConsoleFactory;
import com.selnelor.fastboot.log.Log;
import com.selnelor.fastboot.model.PartitionItem;
import com.selnelor.fastboot.model.event.FastbootEvent;
import com.selnelor.fastboot.model.event.IFastbootEventListener;
import com.selnelor.fastboot.utilitily.HiToolUtils;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.swt.widgets.Display;

public interface IFastbootProgressMonitor extends ILog {
	/**
	 * Two separate instances, each with its own listener list, event and log stream; as interface
	 * constants they live for the whole process.
	 */
	IFastbootProgressMonitor PROGRESSMONITORCOMPOSITE = new NullProgressMonitor();
	IFastbootProgressMonitor PROGRESSMONITORCMDLINE = new NullProgressMonitor();

	public void addListener(IFastbootEventListener listener);

	public void removeListener(IFastbootEventListener listener);

	public FastbootEvent getEvent();

	public void begin();

	public void finish();

	public void highlight(PartitionItem partition);

	public void updateLength(long length);

	void log(String log);

	static class NullProgressMonitor implements IFastbootProgressMonitor {
		/**
		 * Uses the default locale-dependent pattern and only stamps the start time written by
		 * begin.
		 */
		public SimpleDateFormat dateFormat = new SimpleDateFormat();
		private FastbootEvent event = new FastbootEvent();
		/**
		 * Opened only by begin in GUI mode and closed by finish, so on the command line it stays
		 * null and log() writes nothing.
		 */
		private FileOutputStream LOG = null;

		@Override
		public FastbootEvent getEvent() {
			return event;
		}

		/**
		 * addListener rejects duplicates by equals, so each listener receives each notification
		 * once.
		 */
		private List<IFastbootEventListener> listeners = new ArrayList<IFastbootEventListener>();

		@Override
		public void addListener(IFastbootEventListener iFastbootEventListener) {
			if (iFastbootEventListener == null) {
				return;
			}
			if (!listeners.contains(iFastbootEventListener)) {
				listeners.add(iFastbootEventListener);
			}
		}

		@Override
		public void removeListener(IFastbootEventListener iFastbootEventListener) {
			if (iFastbootEventListener == null) {
				return;
			}
			if (listeners.contains(iFastbootEventListener)) {
				listeners.remove(iFastbootEventListener);
			}
		}

		@Override
		public void print(String str) {
			if (str == null) {
				return;
			}
			// Command-line runs print through Log; GUI runs print to the debug console's default
			// stream.
			if (HiToolUtils.isCmdLine()) {
				Log.print(str);
			} else {
				FastbootConsoleFactory.getDebugConsole().getDefaultStream().print(str);
			}
		}

		@Override
		public void println(String str) {
			if (str == null)
				return;
			if (HiToolUtils.isCmdLine()) {
				Log.println(str);
			} else {
				FastbootConsoleFactory.getDebugConsole().getDefaultStream().println(str);
			}
		}

		@Override
		public void error(String err) {
			if (err == null) {
				return;
			}
			if (HiToolUtils.isCmdLine()) {
				Log.error(err);
			} else {
				// GUI errors go to the default console's received stream, not the debug console
				// that print and println use.
				FastbootConsoleFactory.getDefaultConsole().getReceivedStream().print(err);
			}
		}

		@Override
		public void errorln(String err_ln) {
			if (err_ln == null) {
				return;
			}
			if (HiToolUtils.isCmdLine()) {
				Log.errorln(err_ln);
			} else {
				FastbootConsoleFactory.getDefaultConsole().getReceivedStream().println(err_ln);
			}
		}

		@Override
		public void warn(String warn) {
			if (warn == null) {
				return;
			}
			if (HiToolUtils.isCmdLine()) {
				Log.warn(warn);
			} else {
				FastbootConsoleFactory.getDefaultConsole().getWarningStream().print(warn);
			}
		}

		@Override
		public void warnln(String warn_ln) {
			if (warn_ln == null) {
				return;
			}
			if (HiToolUtils.isCmdLine()) {
				Log.warningln(warn_ln);
			} else {
				FastbootConsoleFactory.getDefaultConsole().getWarningStream().println(warn_ln);
			}
		}

		@Override
		public void info(String info) {
			if (info == null) {
				return;
			}
			if (HiToolUtils.isCmdLine()) {
				Log.info(info);
			} else {
				FastbootConsoleFactory.getDefaultConsole().getInfoStream().print(info);
			}
		}

		@Override
		public void infoln(String info_ln) {
			if (info_ln == null) {
				return;
			}
			if (HiToolUtils.isCmdLine()) {
				Log.infoln(info_ln);
			} else {
				FastbootConsoleFactory.getDefaultConsole().getInfoStream().println(info_ln);
			}
		}

		@Override
		public void begin() {
			if (!HiToolUtils.isCmdLine()) {
				if (event != null) {
					// The Activator keeps this event until finish clears it with setEvent(null).
					Activator.getDefault().setEvent(event);
				}
				// 添加开始时间到日志
				try {
					LOG = Log.getLog();
					// Writes the timestamp followed by "\n\r\n" in the platform file.encoding; I/O
					// failures are ignored so the burn still starts.
					LOG.write((dateFormat.format(new Date()) + "\n\r\n").getBytes(System.getProperty("file.encoding")));
				} catch (FileNotFoundException e) {

				} catch (IOException e) {

				}
				// asyncExec only queues the callbacks, so begin returns before any listener has
				// seen started.
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						for (IFastbootEventListener l : listeners) {
							l.started(getEvent());
						}
					}
				});
			} else {
				for (IFastbootEventListener l : listeners) {
					l.started(getEvent());
				}
			}

		}

		@Override
		public void finish() {
			// The finally block closes the log stream on every path, including the early return
			// when no Activator exists.
			try {
				if (!HiToolUtils.isCmdLine()) {
					Activator activator = Activator.getDefault();
					if (activator == null) {
						return;
					}
					activator.setEvent(null);
					Display.getDefault().asyncExec(new Runnable() {
						@Override
						public void run() {
							for (IFastbootEventListener l : listeners) {
								l.finished(getEvent());
							}
							// The type is reset inside the same runnable after all finished
							// callbacks, so listeners still see the type while handling finished.
							getEvent().setType(null);
						}
					});
				} else {
					for (IFastbootEventListener l : listeners) {
						l.finished(getEvent());
					}
					getEvent().setType(null);
				}
			} finally {
				if (LOG != null) {
					try {
						LOG.close();
					} catch (IOException e) {

					}
				}
			}
		}

		@Override
		public void highlight(PartitionItem part) {
			if (part == null) {
				return;
			}
			// Listeners take a list, so the one partition is wrapped; the list is final so the
			// queued runnable can capture it.
			final List<PartitionItem> list = new ArrayList<PartitionItem>();
			list.add(part);
			if (HiToolUtils.isCmdLine()) {
				for (IFastbootEventListener l : listeners) {
					l.hightLight(list);
				}
			} else {
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						for (IFastbootEventListener l : listeners) {
							l.hightLight(list);
						}
					}
				});
			}
		}

		@Override
		public void updateLength(final long length) {
			if (HiToolUtils.isCmdLine()) {
				for (IFastbootEventListener l : listeners) {
					l.updateLength(length);
				}
			} else {
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						for (IFastbootEventListener l : listeners) {
							l.updateLength(length);
						}
					}
				});
			}
		}

		@Override
		public void log(String log) {
			// 写入日志
			try {
				// Empty or null text is skipped, as are writes before begin opened a stream; no
				// line break is added, so callers supply their own.
				if (LOG != null && log != null && log.length() > 0) {
					LOG.write(log.getBytes(System.getProperty("file.encoding")));
				}
			} catch (IOException e) {

			}
		}
	}
}
