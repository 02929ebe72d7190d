package com.obvelin.huawei.platform.osgi.internal.security;

import com.obvelin.huawei.platform.osgi.internal.log.EclipseLogListener;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs operations on a shared daemon timer.
 * 
 *
 */
public class TaskRunner {
	/**
	 * The daemon timer does not keep the JVM alive. All tasks share one thread, so a slow task
	 * delays every other task.
	 */
	private Timer timer = new Timer(true);
	private final static TaskRunner instance = new TaskRunner();
	
	TaskRunner() {
	}

	public static TaskRunner getInstance() {
		return instance;
	}

	/**
	 * Schedules the operation to run once after the delay.
	 * @param op operation to run
	 * @param delay delay in milliseconds
	 */
	public void launchOnce(final Runnable op, final int delay) {
		// Scheduling failures, such as on a cancelled timer, are silently ignored.
		try {
			timer.schedule(new TimerTask() {
				public void run() {
					// Catching here keeps a failing op from killing the timer thread, which would
					// cancel every later task.
					try {
						op.run();
					} catch (Exception e) {
						EclipseLogListener.logPlatformError(e.getMessage(), e);
					}
				}
			}, delay);
		} catch (Exception e) {
		}
	}

	/**
	 * Each run is scheduled at the same delay, so the runs are not spaced apart.
	 */
	public void launchSpecificTimes(final Runnable op, final int delay, int times) {
		for (int i=0;i < times;i++) {
			launchOnce(op, delay);
		}
	}

	/**
	 * Schedules the operation to run repeatedly.
	 * @param op operation to run
	 * @param delay delay before the first run in milliseconds
	 * @param period time between runs in milliseconds
	 */
	public void launchRepeat(final Runnable op, final int delay, int period) {
		try {
			timer.schedule(new TimerTask() {
				public void run() {
					try {
						op.run();
					} catch (Exception e) {
						EclipseLogListener.logPlatformError(e.getMessage(), e);
					}
				}
			}, delay, period);
		} catch (Exception e) {
		}
	}

}
