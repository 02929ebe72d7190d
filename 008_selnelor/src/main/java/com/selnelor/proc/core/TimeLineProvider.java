package com.selnelor.proc.core;

import com.selnelor.proc.model.TimeLineSetting;

import java.util.List;

import org.eclipse.jface.viewers.LabelProvider;

/**
 * Labels of the chart tree: a group shows the chart it draws in (the parent name of its curves),
 * a curve its name.
 */
public class TimeLineProvider extends LabelProvider
{
	@Override
	public String getText(Object element)
	{
		if (element instanceof List && !((List<?>) element).isEmpty()) {
			return ((TimeLineSetting) ((List<?>) element).get(0)).getParentName();
		}
		if (element instanceof TimeLineSetting) {
			return ((TimeLineSetting) element).getName();
		}
		return String.valueOf(element);
	}
}
