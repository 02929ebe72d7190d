/*
 * Toggles recording of timeline data to a CSV file. The shared timeline path in GlobleInfo acts as
 * the on/off state: a non-null path means recording is on. The action's icon and text flip between
 * save and stop to match, so each run either clears the path or asks for a new one.
 */
package com.selnelor.proc.actions;

import com.selnelor.proc.Activator;
import com.selnelor.proc.Messages;
import com.selnelor.proc.server.GlobleInfo;
import com.selnelor.proc.utils.FileUtils;

import java.io.File;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IViewPart;
import org.obvelin.connector.api.IConnection;
import org.obvelin.connector.api.telnet.TelnetConnection;
import org.obvelin.connector.manager.ConnectionManager;

public class SaveTimelineAction extends BaseActionDelegate {


	@Override
	public void run(IAction action) {
		IConnection<?> active = ConnectionManager.INSTANCE.getActiveConnection();
	      // Only a Telnet connection counts as open. Any other connection, or none, falls through
	      // to the warning below and leaves the path untouched.
	      if(active instanceof TelnetConnection) {
	    	  
	    	  TelnetConnection	 activeConnection = (TelnetConnection) ConnectionManager.INSTANCE.getActiveConnection();
	  			if (activeConnection==null) {
	  				if(GlobleInfo.intance.getTimeLinePath()!=null){
	  					MessageDialog.openWarning(Display.getCurrent().getActiveShell(),Messages.Information, Messages.Please_open_telnet);
	  						return ;
	  				}
	  			}
				// A path that is already set means this run is the stop click, so the path is
				// cleared and the button goes back to its save look.
				if(GlobleInfo.intance.getTimeLinePath()!=null){
					GlobleInfo.intance.setTimeLinePath(null);
					action.setImageDescriptor(Activator.getImageDescriptor("icons/save_edit.gif"));
					action.setText(Messages.SAVE);
				}else{

					FileDialog fd = new FileDialog(Display.getCurrent().getActiveShell(), SWT.SAVE);
					fd.setFilterExtensions(new String[]{"*.csv"});
					fd.setFilterNames(new String[]{"Csv Files(*.csv)"});
					fd.setText(Messages.saveAs);
					fd.setOverwrite(true);
					// open returns null when the dialog is cancelled, and then nothing changes.
					String path = fd.open();
					if(path!=null){
						File file = new File(path);
						boolean del = true;
						// An existing file is deleted first so recording starts from an empty
						// file. If the delete fails, the path is not stored and the action keeps
						// its save state.
						if(file.exists()){
							del = FileUtils.deleteFile(file);
						}
						if(del){
							GlobleInfo.intance.setTimeLinePath(path);
							action.setImageDescriptor(Activator.getImageDescriptor("icons/save_stop.gif"));
							action.setText(Messages.Stop);
						}	
						
					}
				}		
			
	      } else {
				MessageDialog.openWarning(Display.getCurrent().getActiveShell(),Messages.Information, Messages.Please_open_telnet);
			}
	}


	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		
	}


	@Override
	public void init(IViewPart view) {
		
	}

	

	
}
