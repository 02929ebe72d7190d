/*
 * Contract for a serial burn worker. createConnection opens a named port as a SerialPort, burn
 * runs a burn from a burner and configs, close releases the worker, and setProgressMonitor
 * attaches progress reporting.
 */
package com.selnelor.fastboot.serial.workers;

import com.selnelor.fastboot.model.BoardConfig;
import com.selnelor.fastboot.model.LocalConfig;
import com.selnelor.fastboot.model.define.IBurner;
import com.selnelor.fastboot.model.define.IFastbootProgressMonitor;

import java.io.IOException;
import java.util.TooManyListenersException;

public interface IBurnerWorker {	
	public SerialPort createConnection(String comName) throws IOException,TooManyListenersException;
	public boolean close();
	public boolean burn(IBurner burner,LocalConfig localConfig,BoardConfig boardConfig);
	public void setProgressMonitor(IFastbootProgressMonitor monitor);
}
