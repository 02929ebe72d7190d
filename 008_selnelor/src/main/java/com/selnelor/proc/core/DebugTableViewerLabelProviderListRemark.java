package com.selnelor.proc.core;

import com.selnelor.proc.model.DubugRemarkInfo;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * History rows of a result: the date, then the formatted remark.
 */
public class DebugTableViewerLabelProviderListRemark extends LabelProvider
		implements ITableLabelProvider
{
	@Override
	public Image getColumnImage(Object element, int columnIndex)
	{
		return null;
	}

	@Override
	public String getColumnText(Object element, int columnIndex)
	{
		if (element instanceof DubugRemarkInfo) {
			DubugRemarkInfo info = (DubugRemarkInfo) element;
			return columnIndex == 0 ? info.getDate() : info.getRemarkZh();
		}
		return null;
	}
}
