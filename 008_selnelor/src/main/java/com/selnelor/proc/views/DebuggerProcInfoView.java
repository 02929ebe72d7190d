/*
 * Shows process information as text and keeps a running log of it on disk. sendCatCommand passes
 * each ProcInfo to handleGetCatInfo, which adds it to ProcCatInfoManager. When GlobleInfo names a
 * log path, the ProcInfo's text is also appended there. The text widget is then replaced on the UI
 * thread with either the manager's selected list or its other list. The view never reports itself
 * dirty, so closing it needs no save.
 */
package com.selnelor.proc.views;

import com.selnelor.proc.Messages;
import com.selnelor.proc.model.ProcInfo;
import com.selnelor.proc.server.GlobleInfo;
import com.selnelor.proc.server.ProcCatInfoManager;
import com.selnelor.proc.utils.MessageUtils;
import com.selnelor.proc.utils.ProcUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISaveablePart2;
import org.eclipse.ui.part.ViewPart;

public class DebuggerProcInfoView extends ViewPart implements ISaveablePart2 {

	public static final String ID = DebuggerProcInfoView.class.getName();
	static Logger logger = LogManager.getLogger(DebuggerProcInfoView.class);
    /**
     * Size threshold in bytes: 25 * 1024 * 1024 = 26,214,400. A larger log file makes this write
     * go to the path returned by ProcUtils.checkLength.
     */
    private int procLength = 25*1024*1024;
	private Text catInfotext;
	private String file;
    private String procFile;
    private ProcCatInfoManager procCatInfoManager = new ProcCatInfoManager();

	public void createPartControl(Composite parent) {
		createProcInfoTab(parent);
	
	}

	private void createProcInfoTab(Composite parent) {

		catInfotext = new Text(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);	
		
	}


	private void handleGetCatInfo(final DebuggerProcInfoView procInfoView,
			ProcInfo procInfo) {
		// The entry joins the manager whether or not a log path is set, so the display includes it
		// either way.
		procCatInfoManager.add(procInfo);
		String path = GlobleInfo.intance.getProcInfoPath();
		if (path != null) {
			File file = new File(path);
			// File.length gives 0 for a missing file, so a path that does not exist yet never
			// takes the checkLength branch.
			if (file.length() > procLength) {
				path = ProcUtils.checkLength(path, ".txt",
						ProcUtils.getProcPathCount(), "PROCTXTRESULT");
			}
			saveCatInfoToFile(path, procInfo.toString());
		}
		// syncExec makes the caller wait until the text is replaced, and the whole chosen list is
		// rendered with toString each time, not only the new entry.
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				 boolean selectList = procCatInfoManager.isSelectList();
			     if(selectList){
			    String  catInfo = procCatInfoManager.getProcCatInfoList().toString();
					procInfoView.getCatInfotext().setText(catInfo);
			     }else{
				   String  catInfo = procCatInfoManager.getOtherList().toString();
					procInfoView.getCatInfotext().setText(catInfo);
			     }
			}
		});
	}

	 private void saveCatInfoToFile(String path, String content) {
		 // Null content writes nothing, not even a line separator.
		 if (content == null) {
            	return;
            }
		 OutputStreamWriter osw = null;
			try {
				File file = new File(path);
				if(!file.exists()){
					try {
						file.createNewFile();
						// The first record of a newly created file starts with "#"; for example,
						// content "cpu 5 " becomes "#cpu 5 " and is written as "#cpu 5" after
						// trim.
						content = "#"+content;
					} catch (Exception e) {
						e.printStackTrace();
						logger.error(e.getMessage());
					}
				}
				// Opened in append mode as UTF-8, so each call adds one trimmed record followed by
				// the platform line separator.
				osw = new OutputStreamWriter(new FileOutputStream(
						path, true), "UTF-8");
				osw.write(content.toString().trim());
				osw.write(System.getProperty("line.separator"));
				osw.flush();
			} catch (IOException e) {
				// Write and close failures are shown to the user and logged, and nothing is
				// retried.
				MessageUtils.showMessage(-1, Messages.FileUtils_7,
						e.getMessage());
				logger.error(e.getMessage());
			} finally {
				if (osw != null) {
					try {
						osw.close();
					} catch (IOException e) {
						MessageUtils.showMessage(-1, Messages.FileUtils_7,
								e.getMessage());
						logger.error(e.getMessage());
					}
				}
			}
		}
	

	public void sendCatCommand(final ProcInfo procInfo) {
		// The file write runs on the caller's thread; only the text update inside handleGetCatInfo
		// moves to the UI thread.
		handleGetCatInfo(DebuggerProcInfoView.this, procInfo);
		try {
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					catInfotext.setTextLimit(catInfotext.getTextLimit());
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("sendCommand" + e.getMessage());
		}
	}

	@Override
	public void setFocus() {
	}

	public Text getCatInfotext() {
		return catInfotext;
	}

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	@Override
	public void doSave(IProgressMonitor monitor) {

	}

	@Override
	public void doSaveAs() {
	}

	@Override
	public boolean isDirty() {
		return false;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	@Override
	public boolean isSaveOnCloseNeeded() {
		return false;
	}

	@Override
	public int promptToSaveOnClose() {
		// The value 0 is ISaveablePart2.YES; since isDirty and isSaveOnCloseNeeded both return
		// false, closing never asks about saving.
		return 0;
	}


	public String getProcFile() {
		return procFile;
	}

	public void setProcFile(String procFile) {
		this.procFile = procFile;
	}

	public ProcCatInfoManager getProcCatInfoManager() {
		return procCatInfoManager;
	}

	public void setProcCatInfoManager(ProcCatInfoManager procCatInfoManager) {
		this.procCatInfoManager = procCatInfoManager;
	}

	
}
