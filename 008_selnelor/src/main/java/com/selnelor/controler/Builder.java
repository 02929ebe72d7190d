package com.selnelor.controler;

import com.selnelor.proc.utils.HiProcException;

import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * Builder
 * <p/>
 * When you build sth, you need to implement this interface.
 * 
 */
public interface Builder {
	/**
	 * Runs inside a background job with its monitor; anything thrown makes the Runner job return
	 * an error status.
	 */
	IStatus createPackage(final String fileName, final IProgressMonitor monitor)
			throws IOException, HiProcException;
}
