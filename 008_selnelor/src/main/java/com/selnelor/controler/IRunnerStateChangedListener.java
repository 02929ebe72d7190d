package com.selnelor.controler;

/**
 * Called on the UI thread by the runner's start and stop dispatch.
 */
public interface IRunnerStateChangedListener {

	/**
	 * fires when the runner is started.
	 * 
	 */
	void start();

	/**
	 * fires when the runner is stopped.
	 * 
	 */
	void stop();
}
