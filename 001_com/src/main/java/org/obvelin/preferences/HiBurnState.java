/*
 * Singleton holding unsaved partition-table text and its file path for two tables, a plain one and
 * an eMMC one. Callers set content and path; promptToSave then asks, for each table whose content
 * is non-null, whether to save, opens a save dialog filtered to XML starting at the stored path,
 * writes the text in the workbench encoding, and clears that table's state whatever the outcome.
 * needToSave tells whether either table is pending, and clear drops both.
 */
package org.obvelin.preferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchEncoding;

public class HiBurnState {
	public static final HiBurnState INSTANCE;
	static {
		INSTANCE = new HiBurnState();
	}
	private HiBurnState() {

	}

	private File partitionPath;
	private String partitionContent;
	private File emmcParitionPath;
	private String emmcPartitionContent;
	public String getPartionContent() {
		return partitionContent;
	}

	public void setPartitionContent(String partionContent) {
		this.partitionContent = partionContent;
	}
	public String getEmmcPartitionContent() {
		return emmcPartitionContent;
	}

	public void setEmmcPartitionContent(String emmcPartitionContent) {
		this.emmcPartitionContent = emmcPartitionContent;
	}
	public void clear(){
		clearEmmcPartition();
		clearPartition();		
	}
	public void clearEmmcPartition(){
		setEmmcParitionPath(null);
		setEmmcPartitionContent(null);
	}
	public void clearPartition(){
		setPartitionContent(null);
		setPartitionPath(null);
	}
	/**
	 * Pending means non-null content; a stored path alone, with null content, does not count.
	 */
	public boolean needToSave(){
		if(getPartionContent() == null && getEmmcPartitionContent() == null){
			return false;
		}
		return true;
	}
	/**
	 * Returns 0 in every path. Each table is cleared in its own finally block, so declining,
	 * cancelling the file dialog or an IOException still discards that table's content.
	 */
	public int promptToSave(boolean canCancel){
		int result = 0;
		if(!needToSave()){
			return result;
		}
		// Needs an active workbench window; both confirm dialogs below use its shell.
		IWorkbenchWindow activeWorkbenchWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		Shell shell = activeWorkbenchWindow.getShell();		
		try {
			if(getPartionContent() != null){
				boolean openConfirm = MessageDialog.openConfirm(shell, "HiBurn", Messages.HiBurn_Whether_to_save_partitions);
				if(openConfirm){
					savePartitionTable(getPartitionPath(),getPartionContent());
				}
			}			
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			clearPartition();
		}
		try {
			if(getEmmcPartitionContent() != null){
				boolean openConfirm = MessageDialog.openConfirm(shell, "HiBurn", Messages.HiBurn_Whether_to_save_emmc_partitions);
				if(openConfirm){
					savePartitionTable(getEmmcParitionPath(),getEmmcPartitionContent());
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			clearEmmcPartition();
		}
		return result;
	}
	protected void savePartitionTable(File file, String content) throws IOException {
		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		FileDialog fileDialog = new FileDialog(shell, SWT.SAVE);			
		if (file != null) {
			// Starts the dialog in the stored file's canonical path; getCanonicalPath can throw
			// the IOException this method declares.
			fileDialog.setFilterPath(file.getCanonicalPath());
		}
		fileDialog.setFilterExtensions(new String[] { "*.xml" });
		String selectedPath = fileDialog.open();
		FileOutputStream out = null;
		// A null path means the user cancelled the dialog, so nothing is written.
		if(selectedPath != null){
			File target = new File(selectedPath);
			try{
				out = new FileOutputStream(target);
				// Writes the whole text in the workbench default encoding, replacing any existing
				// file at the chosen path.
				out.write(content.getBytes(WorkbenchEncoding.getWorkbenchDefaultEncoding()));			
			}catch(IOException e){				

			}finally{
				try {
					if(out != null){
						out.close();
					}
				} catch (IOException e) {
					// NO OPERATION NECESSARY
				}
			}
		}		
	}
	public File getPartitionPath() {
		return partitionPath;
	}

	public void setPartitionPath(File partitionPath) {
		this.partitionPath = partitionPath;
	}
	public File getEmmcParitionPath() {
		return emmcParitionPath;
	}

	public void setEmmcParitionPath(File emmcParitionPath) {
		this.emmcParitionPath = emmcParitionPath;
	}
	
}
