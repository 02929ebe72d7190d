/*
 * Toggles saving of proc information to a text file. The button shows save or stop: a set path
 * means saving is on. Clicking then clears either the view's proc file or the path in GlobleInfo
 * and restores the save icon. Otherwise the user picks a .txt path, any existing file is deleted,
 * and the path is stored in GlobleInfo with the stop icon shown; this action writes no data
 * itself.
 */
package com.selnelor.proc.actions;

import com.selnelor.proc.Activator;
import com.selnelor.proc.Messages;
import com.selnelor.proc.server.GlobleInfo;
import com.selnelor.proc.utils.FileUtils;
import com.selnelor.proc.views.DebuggerProcInfoView;

import java.io.File;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;

public class SaveProcInfoFileAction extends BaseActionDelegate {
	
	private IViewPart view;

	public void run(IAction action) {
		view = PlatformUI
				.getWorkbench()
				.getActiveWorkbenchWindow()
				.getActivePage()
				.findView(DebuggerProcInfoView.ID);
		if (null != view) {
			if (view instanceof DebuggerProcInfoView) {
				DebuggerProcInfoView procInfoView = (DebuggerProcInfoView) view;

				// The view's proc file takes precedence: when it is set, only it is cleared and
				// the global path is left as is.
				if (procInfoView.getProcFile() != null) {
					procInfoView.setProcFile(null);
					action.setImageDescriptor(Activator
							.getImageDescriptor("icons/save_edit.gif"));
					action.setText(Messages.SAVE);
				} 
				else 
				{
					if(GlobleInfo.intance.getProcInfoPath()!=null)
					{
						GlobleInfo.intance.setProcInfoPath(null);
						action.setImageDescriptor(Activator.getImageDescriptor("icons/save_edit.gif"));
						action.setText(Messages.SAVE);
					}
					else
					{
						FileDialog fd = new FileDialog(view.getSite().getShell(),SWT.SAVE);
						fd.setFilterExtensions(new String[] { "*.txt" });
						fd.setFilterNames(new String[] { "Txt Files(*.txt)" });
						fd.setText(Messages.saveAs);
						
						fd.setOverwrite(true);
						String path = fd.open();
									
						if (path != null) {
							File file = new File(path);
							boolean delete=true;
							if (file.exists()) {
								delete = FileUtils.deleteFile(file);
			
							}
							// If the old file cannot be deleted, the path stays unset and the
							// button keeps showing save.
							if(delete)
							{										
								 GlobleInfo.intance.setProcInfoPath(path);
								 action.setImageDescriptor( Activator.getImageDescriptor("icons/save_stop.gif"));		
								 action.setText(Messages.Stop);
							}		
						}
					}
				
				}

			}

		}
	}

	public void selectionChanged(IAction action, ISelection selection) {

	}

	public void init(IViewPart view) {

		this.view = view;
	}

}
