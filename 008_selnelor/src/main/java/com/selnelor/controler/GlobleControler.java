/*
 * Holds a process-wide singleton with the runner-state listener list and a shared Runner, and
 * passes start and stop events to each listener on the SWT display thread.
 */
package com.selnelor.controler;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Display;

public class GlobleControler {

	public final static GlobleControler intance;

	static {
		intance = new GlobleControler();
	}

	public final static Runner runner;

	static {
		runner = new Runner();
	}

	public enum Protocol {
		HISI, SSU;
	}

	private GlobleControler() {
		listeners = new ArrayList<IRunnerStateChangedListener>(100);
	}

	public List<IRunnerStateChangedListener> listeners;

	public void addRunnerStateChangedListener(
			IRunnerStateChangedListener listener) {
		// A listener added twice is kept once, so it is notified once per event.
		if (listeners.contains(listener)) {
			return;
		}
		listeners.add(listener);
	}

	public void removeRunnerStateChangedListener(
			IRunnerStateChangedListener listener) {
		if (!listeners.contains(listener)) {
			return;
		}
		listeners.remove(listener);
	}

	public void dispatchRunnerStart() {
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				// The loop runs later, on the UI thread, over the live list, so a listener must
				// not add or remove listeners from inside start() or stop().
				for (IRunnerStateChangedListener listener : listeners) {
					listener.start();
				}
			}
		});
	}

	public void dispatchRunnerStop() {
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				for (IRunnerStateChangedListener listener : listeners) {
					listener.stop();
				}
			}
		});
	}
}
