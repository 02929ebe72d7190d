/*
 * Times a sequence of parts one at a time: logStart records a start time and size, and logEnd adds
 * the elapsed time and a line for that part. exportLog formats the totals and the part lines into
 * a framed report. A zero start time means no part is being timed.
 */
package com.selnelor.fastboot.analysis;

import java.util.ArrayList;

public class TimeLogger {

	private String currentPartTitle;

	private long logStartTime;
	
	private ArrayList<String> partLogs = new ArrayList<String>();

	private long logTotalTime;
	
	private long logSizePart;
	
	private long logSizeTotal;
	
	public void logStart(String partTitle, long size) {
		// A second start while a part is timing is ignored, so its size is not counted.
		if (logStartTime != 0) {
			return;
		}
		
		logStartTime = System.currentTimeMillis();

		this.currentPartTitle = partTitle;
		this.logSizePart = size;
		
		logSizeTotal += size;
	}

	public void logEnd() {
		if (logStartTime == 0) {
			return;
		}

		long logTime = (System.currentTimeMillis() - logStartTime);
		logTotalTime += logTime;

		// Reset so the next logStart is accepted; exportLog leaves all totals and part lines in
		// place.
		logStartTime = 0;

		partLogs.add(currentPartTitle + " (Size = " + logSizePart + ") : " + logTime + " ms"); //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
	}

	public String exportLog(String title) {
		StringBuilder builder = new StringBuilder();

		builder.append("================================================================================\n"); //$NON-NLS-1$
		builder.append(title);
		builder.append(" ---- Total Size: ");
		builder.append(logSizeTotal);
		builder.append(" ---- Total Time: ");
		builder.append(logTotalTime);
		builder.append(" ms"); //$NON-NLS-1$
		builder.append("\n\n"); //$NON-NLS-1$

		for (String partLog : partLogs) {
			builder.append(partLog);
			builder.append("\n"); //$NON-NLS-1$
		}

		builder.append("\n"); //$NON-NLS-1$
		builder.append("================================================================================\n"); //$NON-NLS-1$

		return builder.toString();
	}
}
