/*
 * Toggles recording of the logmpp output to a CSV file over the active telnet connection.
 * GlobleInfo holds the state: a non-null save path means recording is running, and it also keeps
 * the telnet server and the two worker threads so a later click can stop them. Starting sets the
 * path and swaps the icon and text to stop. It then launches a command thread that sends the cat
 * command and a recording thread that writes to the chosen file.
 */
package com.selnelor.proc.actions;

import com.selnelor.proc.Activator;
import com.selnelor.proc.Messages;
import com.selnelor.proc.core.RecordingLogMppThread;
import com.selnelor.proc.core.SendCommandThread;
import com.selnelor.proc.server.GlobleInfo;
import com.selnelor.proc.server.TelnetServer;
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

public class RecordingLogMppAction extends BaseActionDelegate {

	public void run(IAction action) {

		IConnection<?> iConnection = ConnectionManager.INSTANCE
				.getActiveConnection();
		if(iConnection instanceof TelnetConnection){

			TelnetConnection activeConnection = (TelnetConnection) ConnectionManager.INSTANCE.getActiveConnection();
			if (activeConnection == null && GlobleInfo.intance.getProcLogMppSavePath() != null) {
				MessageDialog.openWarning(Display.getCurrent().getActiveShell(), Messages.Information,
						Messages.Please_open_telnet);
				return;
			}
			
			// Already recording: clear the path, restore the start icon and text, and switch off
			// the command thread, the telnet server and the recording thread, each only if it
			// exists.
			if(GlobleInfo.intance.getProcLogMppSavePath()!=null)
			{
				GlobleInfo.intance.setProcLogMppSavePath(null);
				action.setImageDescriptor( Activator.getImageDescriptor("icons/video_run.ico"));
				action.setText(Messages.RECORDINGLOGMPP);

				RecordingLogMppThread recording = GlobleInfo.intance.getRecordingLogMppThread();
				SendCommandThread command = GlobleInfo.intance.getCommandLogMppThread();
				
				if(command != null)
				{
					command.setActive(false);
				}
				
				TelnetServer server = GlobleInfo.intance.getTelnetServer();
				
				if(server != null)
				{
					server.setActive(false);
				}
				
				
				if(recording != null)
				{
					recording.setActive(false);
				}
			}
			else
			{
					
				FileDialog fd = new FileDialog(Display.getCurrent().getActiveShell(),SWT.SAVE);
				fd.setFilterExtensions(new String[] { "*.csv" });
				fd.setFilterNames(new String[] { "Csv Files(*.csv)" });
				fd.setText(Messages.saveAs);
				
				fd.setOverwrite(true);
				String path = fd.open();
							
				if (path != null) {
					File file = new File(path);
					boolean delete=true;
					// An existing file is deleted first; if deletion fails, recording stays off
					// and nothing changes.
					if (file.exists()) {
						delete = FileUtils.deleteFile(file);
	
					}
					if(delete)
					{										
						 GlobleInfo.intance.setProcLogMppSavePath(path);
						 action.setImageDescriptor( Activator.getImageDescriptor("icons/video_stop.ico"));		
						 action.setText(Messages.STOPRECORDINGLOGMPP);
						
						TelnetServer server = GlobleInfo.intance.getTelnetServer();
						// Without a telnet server the path and stop icon are still set, but no
						// threads start.
						if(server!=null)
						{
							server.setActive(true);
							
							// Each worker runs on its own new thread and is stored in GlobleInfo
							// so the stop branch can reach it.
							SendCommandThread commandThread = new SendCommandThread(server,"cat /dev/logmpp");
							commandThread.setActive(true);
							new Thread(commandThread).start();
							GlobleInfo.intance.setCommandLogMppThread(commandThread);
							
							RecordingLogMppThread thread = new RecordingLogMppThread(path,action);
							thread.setActive(true);
							new Thread(thread).start();
							GlobleInfo.intance.setRecordingLogMppThread(thread);
							
						}
						  
					}		
				}
			}
			
		}
		else
		{
			// Any connection other than telnet, including none, only shows the warning.
			MessageDialog.openWarning(Display.getCurrent().getActiveShell(), Messages.Information,
					Messages.Please_open_telnet);
		
		}

	}

	public void selectionChanged(IAction action, ISelection selection) {
	
	}
	
	public void init(IViewPart view) {

	
	}
}
