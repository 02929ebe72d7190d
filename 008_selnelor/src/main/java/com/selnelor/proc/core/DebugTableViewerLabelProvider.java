/*
 * Supplies the icon and the text for each column of a table whose rows are DebugBvtInfo entries.
 * Column 0 gets a coloured image chosen by the row's level and changed flag. Columns 1 to 4 show
 * an occurrence count, the message, a title and the latest date.
 */
package com.selnelor.proc.core;

import com.selnelor.proc.model.DebugBvtInfo;
import com.selnelor.proc.model.DebugDateArgs;
import com.selnelor.proc.views.DebuggerListView;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class DebugTableViewerLabelProvider extends LabelProvider
		implements ITableLabelProvider
{
	/**
	 * The four images are fetched once, when the provider is built, from DebuggerListView's static
	 * getters.
	 */
	private Image imageRed = DebuggerListView.getImageRed();
	private Image imageGreen = DebuggerListView.getImageGreen();
	private Image imageYellow = DebuggerListView.getImageYellow();
	private Image imageGray = DebuggerListView.getImageGray();

	@Override
	public Image getColumnImage(Object element, int columnIndex)
	{
		DebugBvtInfo s = (DebugBvtInfo) element;
		if (0 == columnIndex) {
			// A changed row shows gray for all three levels, while an unchanged row is red, yellow
			// or green. A level matching none of error, warning or info falls through to null, so
			// the cell has no image.
			if (s.isChange()) {
				if ("error".equalsIgnoreCase(s.getLevel())) {
					return imageGray;
				} else if ("warning".equalsIgnoreCase(s.getLevel())) {
					return imageGray;
				} else if ("info".equalsIgnoreCase(s.getLevel())) {
					return imageGray;
				}
			} else {
				if ("error".equalsIgnoreCase(s.getLevel())) {
					return imageRed;
				} else if ("warning".equalsIgnoreCase(s.getLevel())) {
					return imageYellow;
				} else if ("info".equalsIgnoreCase(s.getLevel())) {
					return imageGreen;
				}
			}
		}

		return null;
	}

	@Override
	public String getColumnText(Object element, int columnIndex)
	{
		if (element instanceof DebugBvtInfo) {
			DebugBvtInfo s = (DebugBvtInfo) element;
			if (columnIndex == 1) {
				// The count is the number of date entries plus getCount(): 3 dates and a count of
				// 2 show "5".
				return String.valueOf(s.getRemark().getDateList().size()
						+ s.getCount());

			} else if (columnIndex == 2) {
				return s.getRemark().getMessageZh();

			} else if (columnIndex == 3) {
				return getTitleText(s);
			} else if (columnIndex == 4) {
				// Only the last entry of the date list, the most recent one added, is shown.
				int size = s.getRemark().getDateList().size();
				String temp = String.valueOf(((DebugDateArgs) s.getRemark()
						.getDateList().get(size - 1)).getDate());
				// String.valueOf(null) gives the text "null", so this comparison catches a missing
				// date and leaves the cell empty.
				if (!temp.equals("null")) {
					return String.valueOf((temp));
				} else {
					return null;
				}

			}
		}
		return null;

	}

	private String getTitleText(DebugBvtInfo info)
	{
		// A name "vi", device 0 and channel 1 give "vi[0][1]".
		return new StringBuilder(String.valueOf(info.getName())).append("[")
				.append(info.getDevice()).append("]").append("[")
				.append(info.getChannel()).append("]").toString();
	}
}
