/*
 * Declares what a serial burner worker offers: opening a named serial port through the RXTX gnu.io
 * API, closing it, burning with a burner plus local and board configuration, and taking a fastboot
 * progress monitor.
 */
package com.selnelor.fastboot.serial.workers;

import com.selnelor.fastboot.model.BoardConfig;
import com.selnelor.fastboot.model.LocalConfig;
import com.selnelor.fastboot.model.define.IBurner;
import com.selnelor.fastboot.model.define.IFastbootProgressMonitor;

import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.util.TooManyListenersException;

public interface IBurnerWorker {
	/**
	 * Port lookup, busy-port, unsupported-setting and listener-registration failures surface as
	 * distinct exceptions.
	 */
	public SerialPort createConnection(String portName) throws IOException,
			NoSuchPortException, PortInUseException,
			UnsupportedCommOperationException, TooManyListenersException;

	public boolean close();

	public boolean burn(IBurner burner, LocalConfig localConfig,
			BoardConfig boardConfig);

	public void setProgressMonitor(IFastbootProgressMonitor monitor);
}
