/*
 * Defines a monitor that logs text and tells event listeners when a fastboot run begins, finishes,
 * highlights a partition or updates a length. The nested NullProgressMonitor picks its behaviour
 * from a ToolType: Cmdline instances write through Log and call listeners on the calling thread,
 * while other types write to console streams and mostly post listener calls to the SWT display
 * thread. On begin, a Composite instance publishes its event to the Activator and opens a log
 * file; log appends to that file and finish closes it. Call begin first and finish last.
 */
package com.selnelor.fastboot.model.define;

import com.selnelor.fastboot.Activator;
import com.selnelor.fastboot.consoles.FastbootConsoleFactory;
import com.selnelor.fastboot.log.Log;
import com.selnelor.fastboot.model.PartitionItem;
import com.selnelor.fastboot.model.ToolType;
import com.selnelor.fastboot.model.event.FastbootEvent;
import com.selnelor.fastboot.model.event.IFastbootEventListener;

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
	 * Single shared Composite monitor, so every caller that uses it shares one listener list, one
	 * event and one log stream.
	 */
	IFastbootProgressMonitor PROGRESSMONITORCOMPOSITE = new NullProgressMonitor(ToolType.Composite);

	/**
	 * Single shared Cmdline monitor that writes through Log and notifies listeners on the calling
	 * thread.
	 */
	IFastbootProgressMonitor PROGRESSMONITORCMDLINE = new NullProgressMonitor(ToolType.Cmdline);
	
	/**
	 * add listener to listen to tool progress event.
	 * 
	 * @param iFastbootEventListener
	 */
	public void addListener(IFastbootEventListener iFastbootEventListener);
	
	/**
	 * remove listener
	 * 
	 * @param iFastbootEventListener
	 */
	public void removeListener(IFastbootEventListener iFastbootEventListener);
	
	FastbootEvent getEvent();
	/**
	 * inform listeners to start
	 */
	public void begin();
	
	/**
	 * inform listeners to finish
	 */
	public void finish();
	
	/**
	 * inform listeners to hightlight
	 * 
	 * @param part
	 */
	public void highlight(PartitionItem part);
	
	/**
	 * inform listeners to update length progress bar, if needed.
	 * 
	 * @param length
	 */
	public void updateLength(long length);
	
	/**
	 * Log to file
	 * @param log
	 */
	public void log(String log);
	
	public static class NullProgressMonitor implements IFastbootProgressMonitor {
		public SimpleDateFormat dateFormat = new SimpleDateFormat();
		private ToolType toolType;
		/**
		 * Created once and never reassigned, so the same event is reused across runs; finish sets
		 * its type back to null.
		 */
		private FastbootEvent event  = new FastbootEvent();
		/**
		 * Opened only by a Composite begin; while it is null, log writes nothing.
		 */
		private FileOutputStream LOG = null;
		public NullProgressMonitor (ToolType toolType) {
			this.toolType = toolType;
		}
		
		@Override
		public FastbootEvent getEvent(){
			return event;
		}
		
		
		/**
		 * Holds no nulls and no duplicates because of addListener's checks, so each listener gets
		 * each notification once.
		 */
		List<IFastbootEventListener> listeners = new ArrayList<IFastbootEventListener>();
		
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
			// Cmdline text goes through Log; any other type goes to the debug console's default
			// stream.
			if (ToolType.Cmdline == toolType) {
				Log.print(str);
			} else {
				FastbootConsoleFactory.getDebugConsole()
						.getDefaultStream().print(str);
			}
		}

		@Override
		public void println(String str) {
			if (str == null) {
				return;
			}
			if (ToolType.Cmdline == toolType) {
				Log.println(str);
			} else {
				FastbootConsoleFactory.getDebugConsole()
						.getDefaultStream().println(str);
			}
			
		}

		@Override
		public void error(String err) {
			if (err == null) {
				return;
			}
			// Outside Cmdline, errors go to the default console's received stream, not to the
			// debug console.
			if (ToolType.Cmdline == toolType) {
				Log.error(err);
			} else {
				FastbootConsoleFactory.getDefaultConsole()
						.getReceivedStream().print(err);
			}
		}
		
		@Override
		public void errorln(String err) {
			if (err == null) {
				return;
			}
			if (ToolType.Cmdline == toolType) {
				Log.errorln(err);
			} else {
				FastbootConsoleFactory.getDefaultConsole()
						.getReceivedStream().println(err);
			}
		}

		@Override
		public void warn(String warning) {
			if (warning == null) {
				return;
			}
			
			if (ToolType.Cmdline == toolType) {
				Log.warn(warning);
			} else {
				FastbootConsoleFactory.getDefaultConsole()
						.getWarningStream().print(warning);
			}
		}

		@Override
		public void warnln(String warning) {
			if (warning == null) {
				return;
			}
			
			if (ToolType.Cmdline == toolType) {
				Log.warningln(warning);
			} else {
				FastbootConsoleFactory.getDefaultConsole()
						.getWarningStream().println(warning);
			}
		}
		
		@Override
		public void info(String info) {
			if (info == null) {
				return;
			}
			if (ToolType.Cmdline == toolType) {
				Log.info(info);
			} else {
				FastbootConsoleFactory.getDefaultConsole().getInfoStream().print(info);
			}
		}
		
		@Override
		public void infoln(String info) {
			if (info == null) {
				return;
			}
			if (ToolType.Cmdline == toolType) {
				Log.infoln(info);
			} else {
				FastbootConsoleFactory.getDefaultConsole().getInfoStream().println(info);
			}
		}

		@Override
		public void begin() {
			
			// Every type other than Composite, Cmdline included, notifies listeners synchronously
			// before begin returns.
			if (ToolType.Composite != toolType) {
				for (final IFastbootEventListener l : listeners) {
					l.started(getEvent());
				}
			} else {
				if (event != null) {
					Activator.getDefault().setEvent(event);
				}
				try {
					// A new log stream is fetched on each begin, and its header is the formatted
					// date plus newline, carriage return, newline, encoded with the file.encoding
					// system property.
					LOG = Log.getLog();
					LOG.write((dateFormat.format(new Date()) + "\n\r\n").getBytes(
							System.getProperty("file.encoding")));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				// The runnable is queued on the display thread, so begin returns before any
				// listener's started runs.
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						for (IFastbootEventListener l : listeners) {
							l.started(getEvent());
						}
					}
				});
			}
		}

		@Override
		public void finish() {
			try {
				if (ToolType.Composite != toolType) {
					for (final IFastbootEventListener l : listeners) {
						l.finished(getEvent());
					}
					// The type is cleared only after every listener's finished has run, so
					// listeners still see it.
					getEvent().setType(null);
				} else {
					final Activator activator = Activator.getDefault();
					// With no Activator, finish returns without notifying listeners, but the
					// finally block still closes the log stream.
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
							// The reset runs inside the queued runnable, so it happens after the
							// listeners on the display thread, not when finish returns.
							getEvent().setType(null);
						}
					});
				}
			} finally {
				// The log stream is closed on every path, including the early return, and any
				// close error is ignored.
				if (LOG != null) {
					try {
						LOG.close();
					} catch (IOException e) {
					}
				}
			}
		}

		@Override
		public void highlight(final PartitionItem part) {
			if (part == null) {
				return;
			}
			// The part is wrapped in a one-item list because hightLight takes a list; the final
			// local lets the runnable capture it.
			final List<PartitionItem> list = new ArrayList<PartitionItem>();
			list.add(part);
			// Only Cmdline calls listeners directly; every other type queues the calls on the
			// display thread.
			if (ToolType.Cmdline == toolType) {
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
			if (ToolType.Cmdline == toolType) {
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
			try {
				// Writes only when a file is open and the text is non-empty, adds no line break,
				// and drops write errors.
				if (LOG != null && log != null && log.length() > 0) {
					LOG.write(log.getBytes(System.getProperty("file.encoding")));
				}
			} catch (IOException e) {
			}
		}

	}
}
