/*
 * Splits a text capture file into per-module sections and replays them as offline debug runs. run
 * first calls getPostionIndex to find where sections start: before each "Version" line, read in 5
 * MiB blocks. getProcOffLineInfos then reads each range and records, in GlobleInfo's shared list,
 * the module named in brackets on its first line, and deleteInvalidProcInfo disables modules not
 * in the module state list. The loop then alternates two steps: load one section's text per module
 * into a map, then parse that text's table rows into BindRelationInfo links for the server.
 * GlobleInfo's debug state flag ends the loop, and stopDebugRun restores the controls on the UI
 * thread.
 */
package com.selnelor.proc.utils;

import com.selnelor.proc.Messages;
import com.selnelor.proc.model.BindRelationInfo;
import com.selnelor.proc.model.DebugBvtInfo;
import com.selnelor.proc.model.DebugModel;
import com.selnelor.proc.model.DebugView;
import com.selnelor.proc.model.ProcInfo;
import com.selnelor.proc.model.ProcOffLineInfo;
import com.selnelor.proc.server.DebuggerServer;
import com.selnelor.proc.server.GlobleInfo;
import com.selnelor.proc.views.DebuggerListView;
import com.selnelor.proc.views.DebuggerProcInfoView;
import com.selnelor.proc.views.DebuggerSelectView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;

/**
 * Runs on a worker thread, so every UI call goes through Display.syncExec.
 */
public class PackageBuilder implements Runnable {
	private DebuggerListView listView;

	private DebuggerProcInfoView procInfoViewPart;

	private DebuggerServer server;

	static Logger logger = LogManager.getLogger(PackageBuilder.class);

	/**
	 * Template link, deep-cloned for each accepted table row so that each row gets its own object.
	 */
	private BindRelationInfo first = new BindRelationInfo();

	/**
	 * Template ProcInfo, cloned for each module section and also passed to server.debugRun.
	 */
	private ProcInfo procInfo = new ProcInfo();
	
	/**
	 * Path of the capture file; it is reopened for every range read.
	 */
	private String path;
	
	/**
	 * Scratch buffer, cleared before each use; toString gives a new String for the model and chn
	 * values.
	 */
	private StringBuffer buffer = new StringBuffer();
	
	private DebuggerSelectView selectView;

	public PackageBuilder(DebuggerListView listView, DebuggerProcInfoView procInfoViewPart, DebuggerServer server, DebuggerSelectView selectView, String path) {
		this.listView = listView;
		this.procInfoViewPart = procInfoViewPart;
		this.server = server;
		this.path = path;
		this.selectView = selectView;
	}
	
	/**
	 * True when no section is both in use and valid, and also when the list is empty; this ends
	 * the replay loop.
	 */
	private boolean isEndOffline() {
		List<ProcOffLineInfo> procOffLineInfos = GlobleInfo.intance.getProcOffLineInfos();
		for (int i = 0; i < procOffLineInfos.size(); i ++) {
			ProcOffLineInfo info = procOffLineInfos.get(i);
			if (info.isUse() && info.isValid()) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Linear search by exact, case-sensitive name; null when there is no debug view or no match.
	 */
	private DebugModel getDebugModel(String name) {
		DebugView view = GlobleInfo.intance.getDebugView();
		if (view != null) {
			for (int i = 0; i < view.getDebugModels().size(); i ++) {
				DebugModel model = (DebugModel) view.getDebugModels().get(i);
				String modelName = model.getName();
				if (name.equals(modelName)) {
					return model;
				}
			}
		} else {
			return null;
		}
		return null;
	}
	
	/**
	 * Treats each pair of neighbouring offsets as one section, list[i-1] up to list[i], so n
	 * offsets give at most n-1 sections; the file is reopened and closed for each one.
	 */
	private void getProcOffLineInfos(String fileName, List<Integer> list) {
		byte[] tempSectionData = null;
		int u32DataLen;
		
		File file = new File(fileName);
		
		RandomAccessFile accessFile = null;
		
		for (int i = 1; i < list.size(); i ++) {
			int endIndex = list.get(i);
			try{
				accessFile = new RandomAccessFile(file, "r");
				int srcOffset = 0;
				if (i != 0) {
					srcOffset = list.get(i - 1);
				}
				accessFile.seek(srcOffset);
				// Example: offsets 120 and 900 give a 780-byte read starting at byte 120.
				u32DataLen = endIndex - srcOffset;
				tempSectionData = new byte[u32DataLen];
				int length = accessFile.read(tempSectionData, 0, u32DataLen);
				if (length > -1) {
					String buffer = new String(tempSectionData, "UTF-8");
					ProcOffLineInfo lineInfo = processProcOffLineInfo(buffer, srcOffset, endIndex, file);
					if (lineInfo != null) {
						// Only non-null results are stored, so a zero-length range adds nothing to
						// the shared list.
						GlobleInfo.intance.setpProcOffLineInfos(lineInfo);
					}
				}	
			}  catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if(accessFile != null){
						accessFile.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
					logger.error(e.getMessage());
				}
			}
		}
	}
	
	/**
	 * The section is kept even without a bracketed module name, but it then stays not valid and
	 * not in use, so the loop skips it.
	 */
	private ProcOffLineInfo processProcOffLineInfo(String buffer, int beginIndex, int endIndex, File file) {
		if (beginIndex != endIndex) {
			ProcOffLineInfo lineInfo = new ProcOffLineInfo();
			lineInfo.setBeginIndex(beginIndex);
			lineInfo.setEndIndex(endIndex);
			String[] args = buffer.split("\r\n");
			// The module name is the text between the first "[" and the first "]" of the first
			// CRLF line; if "]" comes before "[", substring throws and the section is dropped.
			if (args[0].indexOf("[") >= 0 && args[0].indexOf("]") >= 0) {
				int begin = args[0].indexOf("[");
				int end = args[0].indexOf("]");
				try {
					String moduleName = args[0].substring(begin + 1, end);
					if (moduleName != null) {
						lineInfo.setValid(true);
						lineInfo.setUse(true);
						lineInfo.setModel(moduleName);
					}
				} catch (Exception e) {
					return null;
				}				
			}
			return lineInfo;
		}
		return null;
	}

	/**
	 * Every bracket pair is stripped but its content is kept, so a bracketed timestamp still
	 * parses; SimpleDateFormat.parse only needs the text to begin with a date in this pattern.
	 */
	private boolean eqDate(String date) {
		SimpleDateFormat tempDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//注意月份是MM
		String temp = date.replaceAll("\\[([^\\]]*)\\]", "$1");
		try {
			tempDate.parse(temp);
		} catch (ParseException e) {
			return false;//如果不能转换,肯定是错误格式
		}
		return true;
	}
	
	private String getResultDateStr(String buildString) {
		String[] args = buildString.split("\r\n");
		int j = 0;
		for (int i = (args.length - 1); i > 0; i--) {
			if (j > 8) {
				// 只检查最后几行
				return null;
			}
			String value = args[i];
			if (value.length() > 2 && eqDate(value)) {
				return value;
			}
			j++;
		}
		return null;
	}
	
	/**
	 * Disables, rather than removes, every section whose module is not in the list, so
	 * isEndOffline and the loader ignore it.
	 */
	private void deleteInvalidProcInfo(List<String> modules) {
		List<ProcOffLineInfo> procOffLineInfos = GlobleInfo.intance.getProcOffLineInfos();
		for (int i = 0; i < procOffLineInfos.size(); i ++) {
			ProcOffLineInfo info = procOffLineInfos.get(i);
			boolean bool = existProcInfo(modules, info.getModel());
			if (!bool) {
				info.setUse(false);
				info.setValid(false);
			}
		}
	}
	
	/**
	 * The RGN, VIU and VOU aliases are rewritten before a case-insensitive compare, so a section
	 * tagged "VIU" matches a module state named "vi".
	 */
	private boolean existProcInfo(List<String> modules, String moduleName) {
		if (moduleName == null) {
			return false;
		}
		for (int i = 0; i < modules.size(); i ++) {
			if (moduleName.equals("RGN")) {
				moduleName = "REGION";
			} else if (moduleName.equals("VIU")) {
				moduleName = "VI";
			} else if (moduleName.equals("VOU")) {
				moduleName = "VO";
			}
			String name = modules.get(i);
			if (name.equalsIgnoreCase(moduleName)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the table's lines, trimmed: the title line first, then every later line up to the
	 * first line that starts with the end marker or "#". Lines of one character or less are
	 * skipped.
	 */
	private ArrayList<String> getResult(String matchString, String endmatchString,String receivedBuffer) {

		String[] str = receivedBuffer.split("\n");
		ArrayList<String> strsDate = new ArrayList<String>(50);
		int beginIndex = 0;
		int endIndex = 0;
		for (int i = 0; i < str.length; i++) {
			int index;
			if (str[i].length() > 1) {
				index = str[i].indexOf(matchString);
				if (index > 0 || str[i].startsWith(matchString)) {
					beginIndex = i;
				}
				// endIndex is never reset, so only the first table per call is collected; a later
				// title match adds nothing.
				if ((str[i].startsWith(endmatchString) || str[i].startsWith("#")) && beginIndex > 0 && beginIndex != i) { //其他模块也可能有#号
					endIndex = i;
				}
				if (beginIndex > 0 && endIndex == 0) {
					strsDate.add(str[i].trim());
				}
			}
		}
		return strsDate;
	}
	
	/**
	 * Reads the byte range of the section that GlobleInfo hands out for the model, then marks that
	 * section as no longer in use, whether or not the read worked.
	 */
	private String offlineAnaylysisGetString(String model, String path) {
		String result = null;
		ProcOffLineInfo lineInfo = GlobleInfo.intance.getNewProcOffLineInfo(model);
		if (lineInfo == null) {
			return null;
		}
		final int len = lineInfo.getEndIndex() - lineInfo.getBeginIndex();
		byte[] b = new byte[len];   
		RandomAccessFile accessFile = null;
		try {
			accessFile = new RandomAccessFile(new File(path), "r");
			try {
				accessFile.seek(lineInfo.getBeginIndex());   
				int length = accessFile.read(b, 0, len);
				if (length > -1) {
					result = new String(b, "UTF-8");
				}
			}catch(IOException e) {  // 出现IO流异常时
				e.printStackTrace();
			}
		}catch(FileNotFoundException e){
			e.printStackTrace();
		}finally{
			try {
				if(accessFile != null ){
					accessFile.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		lineInfo.setUse(false);
		return result;
	}

	@Override
	public void run() {
		// An empty file gives zero blocks and an empty list, which leads to the warning below.
		List<Integer> procCountNumber = getPostionIndex(path);
		if (procCountNumber.size() <= 0) {
			Display.getDefault().syncExec(new Runnable() {
				public void run() {
					MessageDialog.openWarning(Display.getDefault().getActiveShell(), Messages.Information, Messages.OfflineAnalysisFileError);
				}
			});
			if (!GlobleInfo.intance.isDebugState()) {
				stopDebugRun();
			}
			return;
		}
		ConcurrentHashMap<String, ProcInfo> map = new ConcurrentHashMap<String, ProcInfo>(300);
		// The shared list must be cleared before parsing, because getProcOffLineInfos appends to
		// it.
		GlobleInfo.intance.getProcOffLineInfos().clear();//清空以前的数据，重新离线分析
		GlobleInfo.intance.setOnce(false);
		getProcOffLineInfos(path, procCountNumber);
		List<String> modules = GlobleInfo.intance.getModuleStates();
		deleteInvalidProcInfo(modules);
		// setDebugState(true), called from stopDebugRun or elsewhere, ends this loop; each pass
		// either loads the map or turns the loaded map into links.
		while(!GlobleInfo.intance.isDebugState()) {
			if (map.size() > 0) {

				ArrayList<DebugBvtInfo> result = new ArrayList<DebugBvtInfo>(200);
				ArrayList<BindRelationInfo> linkeds = new ArrayList<BindRelationInfo>(200);
				for (int i = 0; i < modules.size(); i++) {
					String modelName = modules.get(i);
					DebugModel model = getDebugModel(modelName);
					if (model != null) {
						String title = model.getTableTitle();
						ProcInfo procInfo = map.get(modelName);
						if (procInfo != null) {
							String str = procInfo.getMess();
							if (str != null) {
								String[] tables = title.split("\\|");
								for (String tableTitle : tables) {
									// Each "|"-separated title is looked up on its own; the first
									// two collected entries, the title and the line after it, are
									// skipped.
									ArrayList<String> strs = getResult(tableTitle,"---", str);
									int size = 0;
									if (strs.size() > 2) {
										for (int j = 2; j < strs.size(); j++) {
											String[] temp = split(strs.get(j),
													" ");
											List<String> listStr = getStringList(temp);
											// The first data row is always accepted; later rows
											// only when their token count equals the previous
											// row's. Example: counts 4,4,3,3 accept rows one, two
											// and four; row three is rejected because 3 differs
											// from 4.
											if (j < 3 || size == listStr.size()) {
												BindRelationInfo newFirst = (BindRelationInfo) first
														.deepClone();
												if (newFirst != null) {
													// Device "NULL" (any case) means rows carry only a
													// channel, so dev is fixed at "0"; otherwise the
													// row's first token is dev and the second is chn.
													if (model
															.getDevice()
															.equalsIgnoreCase("NULL")) {// progPool等
														buffer.delete(0, buffer.length());
														buffer.append(modules.get(i));
														newFirst.setModel(buffer.toString());
														newFirst.setDev("0");
														buffer.delete(0, buffer.length());
														buffer.append(listStr.get(0));
														newFirst.setChn(buffer.toString());
													} else {
														buffer.delete(0, buffer.length());
														buffer.append(modules.get(i));
														newFirst.setModel(buffer.toString());
														newFirst.setDev(listStr
																.get(0));
														buffer.delete(0, buffer.length());
														buffer.append(listStr.get(1));
														newFirst.setChn(buffer.toString());
													}
													ProcUtils.addBindRelationInfo(linkeds,newFirst);
												}
											}
											size = listStr.size();
										}
									}
								}
							}
						}
					}
				}
				GlobleInfo.intance.setAllBindRelationInfo(linkeds);
				// The map is cleared only when no links were built, so the next pass reloads
				// sections; otherwise the map goes to server.debugRun.
				if (linkeds.size() > 0) {
					server.debugRun(result,GlobleInfo.intance.getDebugView(),linkeds, procInfoViewPart, path,map,procInfo);
					GlobleInfo.intance.getDebugInfoServer().add(result, listView,path, 0);
				} else {
					map.clear();
				}
				if (isEndOffline()) {
					break;
				}
			} else {
				// Load step: clears the previous links, then fills the map with one section's text
				// per module that has both a debug model and a module state entry.
				GlobleInfo.intance.setSelf(true);
				GlobleInfo.intance.getAllBindRelationInfo().clear();
				DebugView view = GlobleInfo.intance.getDebugView();
			
				if (view != null) {
					for (int i = 0; i < view.getDebugModels().size(); i ++) {
						DebugModel model = (DebugModel) view.getDebugModels().get(i);
						for (int j = 0; j < modules.size(); j ++) {
							if (model.getName().equals(modules.get(j))){
								String temp = offlineAnaylysisGetString(model.getName(), path);
								if (temp != null) {
									// The time is set only when one of the last lines parses as a
									// date; otherwise the clone keeps the template's time.
									ProcInfo oldProc = (ProcInfo) procInfo.deepClone();
									if (oldProc != null) {
										oldProc.setMess(temp);
										String time = getResultDateStr(temp);
										if (time != null) {
											oldProc.setTime(time);
										}
										map.put(model.getName(), oldProc);
									}
								}
							}
						}
					}
				}
				// Stops when no module still had an unused section to read.
				if (map.size() == 0) {
					break;
				}
				if (isEndOffline()) {
					break;
				}
			}
		}
		// Only restores the controls if the debug state was not set already, for example by the
		// user.
		if (!GlobleInfo.intance.isDebugState()) {
			stopDebugRun();
		}
	}

	/**
	 * Does nothing when there is no select view; otherwise it re-enables the run, cycle, offline
	 * and module controls.
	 */
	private void stopDebugRun() {
		if (selectView != null) {
			Display.getDefault().syncExec(new Runnable() {
				public void run() {
					selectView.getBtnRun().setEnabled(true);
					selectView.getBtnStop().setEnabled(false);
					selectView.getBtnSetCycle().setEnabled(true);
					selectView.getOfflineBtn().setEnabled(true);
					selectView.getOfflinePathBtn().setEnabled(true);
					selectView.getPathText().setEnabled(true);
					logger.info("set btn enabled");
					List<Button> buttons = selectView.getButs();
					for (int i = 0; i < buttons.size(); i++) {
						buttons.get(i).setEnabled(true);
						logger.info("set buttons enabled");
					}
					if (selectView.allSelect != null) {
						selectView.allSelect.setEnabled(true);
					}
					Button offlineBtn = selectView.getOfflineBtn();
					Boolean select = offlineBtn.getSelection();
					// With offline mode still selected, the debug state is set to true, which
					// keeps later replay loops from starting.
					if (select) {
						offlineBtn.setEnabled(true);
						selectView.getOfflinePathBtn().setEnabled(true);
						if (!GlobleInfo.intance.isDebugState()) {
							GlobleInfo.intance.setDebugState(true);
						}
					}
					MessageDialog.openWarning(Display.getDefault().getActiveShell(), Messages.Information, Messages.OfflineAnalysisEnd);
				}
			});
		}
	}

	/**
	 * Returns file offsets: for each "Version" found, the last newline before it, plus one end
	 * offset per block. Offsets come from the decoded text index plus the block's start.
	 */
	private List<Integer> getPostionIndex(String fileName) {
		List<Integer> list = new ArrayList<Integer>(100);

		// 5 MiB blocks. Example: a 12 MiB file gives 12582912 / 5242880 = 2 remainder 2097152, so
		// three blocks, the last 2097152 bytes long. An exact multiple keeps the last block at
		// full size.
		final int BLOCK_SIZE = 5242880;

		byte[] tempSectionData = null;

		long datagramNum = 0;

		long lastSectionLength = BLOCK_SIZE;

		long u32DataLen = 0;

		File file = new File(fileName);
		long fileLength = file.length();
		// 拆分包的数目
		if (BLOCK_SIZE != 0) {
			datagramNum = fileLength / BLOCK_SIZE;
			if (0 != (fileLength % BLOCK_SIZE)) {
				lastSectionLength = fileLength % BLOCK_SIZE;
				datagramNum++;
			}
		}

		RandomAccessFile accessFile = null;
		// 逐段读取文件
		for (long dataGramIndex = 0; dataGramIndex < datagramNum; dataGramIndex++) {
			try {

				accessFile = new RandomAccessFile(file, "r");

				accessFile.seek(dataGramIndex * BLOCK_SIZE);

				// 判断是否是最后一段
				if ((datagramNum - 1) == dataGramIndex) {
					tempSectionData = new byte[(int)lastSectionLength];
					u32DataLen = lastSectionLength;
				} else {
					tempSectionData = new byte[(int)BLOCK_SIZE];
					u32DataLen = BLOCK_SIZE;
				}
				// 读取数据
				accessFile.read(tempSectionData, 0, (int)u32DataLen);

				String buffer = new String(tempSectionData, "UTF-8");
				 
				int beginIndex = 0;
				while (true) {
					int i = buffer.indexOf("Version", beginIndex);
					if (i == -1) {
						// When no more "Version" remains, the end of the block's text is recorded
						// as a boundary, so every block adds at least one offset.
						list.add((int)(buffer.length() + dataGramIndex * BLOCK_SIZE));
						break;
					}
					beginIndex = buffer.indexOf("Version", beginIndex);
					String ss = buffer.substring(0, beginIndex);
					int bg = ss.lastIndexOf("\n");
					// The newline search runs over the whole prefix; a match at index 0, or none,
					// records nothing.
					if (bg > 0) {
						list.add((int)(bg + dataGramIndex * BLOCK_SIZE));
					}
					// Skips past the 7 characters of "Version" so the next search finds the next
					// one.
					beginIndex = beginIndex + 7;
				}	
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if(accessFile != null){
						accessFile.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return list;
	}
	
	/**
	 * StringTokenizer treats runs of the delimiter as one break, so multiple spaces between
	 * columns yield no empty tokens.
	 */
	private String[] split(String str, String delim) {
		StringTokenizer kenizer = new StringTokenizer(str, delim);
		ArrayList<String> list = new ArrayList<String>();
		while (kenizer.hasMoreElements()) {
			list.add(kenizer.nextToken());
		}
		int resultSize = list.size();
		String[] result = new String[resultSize];
		return list.subList(0, resultSize).toArray(result);
	}

	/**
	 * Keeps only non-empty tokens, so the list's size is the row's column count used in the row
	 * check.
	 */
	private List<String> getStringList(String[] temp) {
		List<String> tempList = new ArrayList<String>(32);
		for (String t : temp) {
			if (t.length() > 0) {
				tempList.add(t);
			}
		}
		return tempList;
	}
}
