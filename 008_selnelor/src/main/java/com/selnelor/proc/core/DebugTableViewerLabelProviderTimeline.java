/*
 * Formats TimeLine rows for a two-column table. Column 0 shows the row name with a unit suffix
 * chosen from the name. Column 1 shows the value, formatted by the name as a clock time, a whole
 * number or the raw number.
 */
package com.selnelor.proc.core;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class DebugTableViewerLabelProviderTimeline extends LabelProvider
		implements ITableLabelProvider
{

	static Logger logger = LogManager
			.getLogger(DebugTableViewerLabelProviderTimeline.class);

	@Override
	public String getColumnText(Object element, int columnIndex)
	{
		if (element instanceof TimeLine) {
			// The buffer starts with the name. The unit suffix is then chosen by case-insensitive
			// tests, checked in order, with the first match winning.
			StringBuffer buffer = new StringBuffer(1000);
			TimeLine values = (TimeLine) element;
			String name = values.getName();
			buffer.append(values.getName());
			if (columnIndex == 0) {
				// CPU, USR, SYSTEM, IO and DDR must match exactly, apart from case. The later
				// tests only check how the name begins.
				if (name.toUpperCase().equals("CPU")) {
					buffer.append(" (%)");
				} else if (name.toUpperCase().equals("USR")) {
					buffer.append(" (%)");
				} else if (name.toUpperCase().equals("SYSTEM")) {
					buffer.append(" (%)");
				} else if (name.toUpperCase().equals("IO")) {
					buffer.append(" (%)");
				} else if (name.toUpperCase().equals("DDR")) {
					buffer.append(" (%)");
				} else if (name.toUpperCase().toUpperCase().startsWith("POOLID")) {
					buffer.append(" (MinFree Num)");
				} else if (name.toUpperCase().startsWith("VDEC")) {
					buffer.append(" (fps)");
				} else if (name.toUpperCase().startsWith("VENC")) {
					buffer.append(" (fps)");
				} else if (name.toUpperCase().startsWith("MEM")) {
					buffer.append(" (MemFree KB)");
				} else if (name.equalsIgnoreCase("MEDIA_MEM"))
					buffer.append("(remain KB)");

				return buffer.toString();

			} else if (columnIndex == 1) {
				// Unlike column 0, the tests for column 1 are case-sensitive. The time value is
				// read as milliseconds since the epoch and shown in the default time zone.
				if (name.equals("Time")) {
					long number = values.getTimeValue();
					try {
						Date date = new Date(number);
						SimpleDateFormat tempDate = new SimpleDateFormat(
								"HH:mm:ss");
						String datetime = tempDate.format(date);
						return datetime;
					} catch (Exception e) {
						return "";
					}
				} else if (name.startsWith("PoolId") || name.startsWith("VDEC")
						|| name.startsWith("VENC") || name.startsWith("MEM")
						|| name.startsWith("MEDIA_MEM")) {
					try {
						// The (int) cast drops any fractional part, so counts and frame rates show
						// as whole numbers.
						return new StringBuilder(String.valueOf((int) values.getValue())).toString();
					} catch (Exception e) {
						return "";
					}
				} else {
					// All other names, such as CPU, print the value unchanged.
					return new StringBuilder(String.valueOf(values.getValue())).toString();
				}
			}
		}
		// Other column indices and elements that are not TimeLine leave the cell empty.
		return null;
	}

	@Override
	public Image getColumnImage(Object element, int columnIndex)
	{
		return null;
	}

}
