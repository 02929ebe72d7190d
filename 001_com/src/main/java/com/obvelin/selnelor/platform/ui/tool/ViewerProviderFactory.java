/*
 * Supplies JFace viewer providers for tool-related tables. One shared content provider turns a
 * List input into the viewer's rows, and getLabelProvider picks column texts by element class for
 * log entries and plugin details.
 */
package com.obvelin.selnelor.platform.ui.tool;

import com.obvelin.selnelor.platform.core.ToolDescriptor;
import com.obvelin.selnelor.platform.core.log.HiLog;

import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;

public class ViewerProviderFactory {

	/**
	 * Stateless, which lets one instance be shared by every viewer; any input that is not a List
	 * yields no rows.
	 */
	static class ListContentProvider implements IStructuredContentProvider {

		public Object[] getElements(Object input) {
			if (input instanceof List) {
				return ((List<?>) input).toArray();
			}
			return new Object[0];
		}

		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

	}

	/**
	 * Base whose methods return null for every column, so subclasses override only getColumnText
	 * and columns have no images.
	 */
	static class TableLabelProvider extends LabelProvider implements
			ITableLabelProvider {
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		public String getColumnText(Object element, int columnIndex) {
			return null;
		}
	}

	static ListContentProvider listContentProvider = new ListContentProvider();

	/**
	 * Returns list elements content provider.
	 * 
	 * @return list elements content provider.
	 */
	public static ListContentProvider getListContentProvider() {
		return listContentProvider;
	}

	/**
	 * Matches the exact class with ==, so subclasses of HiLog or PluginDetail and any other type
	 * get null. HiLog rows fill columns 0 to 2 with tool name, date and message, and column 3 is
	 * empty. PluginDetail rows fill columns 0 to 3 with provider, name, version and id. Any other
	 * index yields null.
	 */
	public static ITableLabelProvider getLabelProvider(Class<?> type) {
		if (type == HiLog.class) {
			return new TableLabelProvider() {
				public String getColumnText(Object element, int columnIndex) {
					HiLog log = (HiLog) element;
					switch (columnIndex) {
					case 0:
						return log.getToolName();
					case 1:
						return log.getDate();
					case 2:
						return log.getMessage();
					case 3:
						break;
					}
					return null;
				}

			};
		} else if (type == ToolDescriptor.PluginDetail.class) {
			return new TableLabelProvider() {
				public String getColumnText(Object element, int columnIndex) {
					ToolDescriptor.PluginDetail detail = (ToolDescriptor.PluginDetail) element;
					switch (columnIndex) {
					case 0:
						return detail.getProvider();
					case 1:
						return detail.getPluginName();
					case 2:
						return detail.getVersion();
					case 3:
						return detail.getPluginId();
					}
					return null;
				}

			};
		}
		return null;
	}
}
