/*
 * Buffers incoming debug records in one of two lists, merging each one into an earlier entry with
 * the same channel, device, error id, level and name, and then pushes a filtered view of the
 * active list to an SWT table on the UI thread. add is the entry point. Once more than
 * BUFFER_NUMBER records have arrived, it first prunes the active list against the global binding
 * relations, and may switch to the other list. Each merged entry keeps up to 20 dated values; when
 * it is full, the oldest is appended to a temp file before the new one is stored. After merging,
 * add records the bindings, filters by level and by tab, file or module selection, and refreshes
 * the record table and its remark table.
 */
package com.selnelor.proc.core;

import com.selnelor.proc.Messages;
import com.selnelor.proc.model.BindRelationInfo;
import com.selnelor.proc.model.DebugBvtInfo;
import com.selnelor.proc.model.DebugDateArgs;
import com.selnelor.proc.model.DubugRemark;
import com.selnelor.proc.model.DubugRemarkInfo;
import com.selnelor.proc.server.GlobleInfo;
import com.selnelor.proc.utils.FileUtils;
import com.selnelor.proc.utils.MessageUtils;
import com.selnelor.proc.views.DebuggerListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class DebugInfoResultServer {

	/**
	 * Primary buffer; whether it or otherList receives new data is decided by isSelectList.
	 */
	private ArrayList<DebugBvtInfo> list = new ArrayList<DebugBvtInfo>(2000);

	/**
	 * Alternate buffer, made active when pruning leaves the primary list empty.
	 */
	private ArrayList<DebugBvtInfo> otherList = new ArrayList<DebugBvtInfo>(2000);

	/**
	 * Scratch list reused by clearNotExistResult to hold records to remove; it is emptied after
	 * each use.
	 */
	private ArrayList<DebugBvtInfo> cleanResultList = new ArrayList<DebugBvtInfo>(2000);

	public static final String SPLITSTR = "SPLITSTR";

	public static final int BUFFER_NUMBER = 2000;// 指定单次缓存模块数量，如超过此数量就清理模块数据

	/**
	 * Static, so shared by every instance; used only by getDebugRmarkInfos to copy a date into a
	 * String.
	 */
	private static StringBuffer buffer0 = new StringBuffer(1000);

	/**
	 * Static, so shared by every instance; used only by getDebugListRmarkInfos.
	 */
	private static StringBuffer buffer1 = new StringBuffer(1000);

	/**
	 * Distinct channel/device/name triples collected by sendBind; entries are only added, never
	 * removed.
	 */
	private ArrayList<BindRelationInfo> bindRelationInfos = new ArrayList<BindRelationInfo>(300);

	/**
	 * True while list is the active buffer, false while otherList is.
	 */
	private boolean isSelectList = true;

	/**
	 * Records received since the last pruning; reset to 0 after pruning, or to the list size when
	 * an empty list is seeded.
	 */
	private int count;

	static Logger logger = LogManager.getLogger(DebugInfoResultServer.class);

	/**
	 * Directory for temp files, computed once; getTempFileName creates it when missing.
	 */
	private String path = FileUtils.toAbsolutePath(FileUtils.getTempFileName());

	/**
	 * Reused for each line that saveFile writes, to avoid building a new buffer per line.
	 */
	private StringBuffer tempResult = new StringBuffer(1000);

	/**
	 * Counter behind getId; the first id handed out is 1.
	 */
	private int number = 0;

	/**
	 * Compares info with every entry rather than stopping at the first match, so each equal entry
	 * receives the date. Only the first date of info is used. When nothing matches, info itself is
	 * appended and flagged as changed.
	 */
	private void sendInfo(DebugBvtInfo info, List<DebugBvtInfo> list) {
		boolean bool = false;
		for (int i = 0; i < list.size(); i++) {
			boolean result = equalsDebugBvtInfo(info, list.get(i));
			if (result) {
				bool = true;
				// Example: a full entry holding 20 dates: saveFile writes and removes the oldest
				// (leaving 19) before the new date is passed to setDate. In this branch the date
				// is not cloned and gets no fresh id.
				if (list.get(i).getRemark().getDateList().size() == 20) {// 最多存放20条，如果超过将写入临时文件
					saveFile(list.get(i));// 保存到临时文件
					list.get(i).getRemark().setDate(info.getRemark().getDateList().get(0));
					list.get(i).setChange(true);
				}
				else {
					// An incoming record with an empty date list makes get(0) throw
					// IndexOutOfBoundsException.
					DebugDateArgs newDateArgs = info.getRemark().getDateList().get(0);
					if (newDateArgs != null) {
						// The clone gets a fresh id from getId; saveFile later uses that id to
						// find this date's formatted text.
						DebugDateArgs dateArgs = (DebugDateArgs) newDateArgs.deepClone(getId());
						if (dateArgs != null) {
							list.get(i).getRemark().setDate(dateArgs);
							list.get(i).setChange(true);
						}
					}
				}
			}
		}
		if (!bool) {// 如果之前队列没有此项，将新数据直接放在队列中
			list.add(info);
			info.setChange(true);
		}
	}

	private int getId() {
		number++;
		return number;
	}

	/**
	 * Case-insensitive match on five fields; a null field on newInfo throws NullPointerException.
	 */
	private boolean equalsDebugBvtInfo(DebugBvtInfo newInfo, DebugBvtInfo OldInfo) {
		if (newInfo.getChannel().equalsIgnoreCase(OldInfo.getChannel())
				&& newInfo.getDevice().equalsIgnoreCase(OldInfo.getDevice())
				&& newInfo.getErrorId().equalsIgnoreCase(OldInfo.getErrorId())
				&& newInfo.getLevel().equalsIgnoreCase(OldInfo.getLevel())
				&& newInfo.getName().equalsIgnoreCase(OldInfo.getName())) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Builds a channel/device/name triple for each record and adds it only if no equal triple is
	 * already stored. Level and error id are ignored, so records that differ only in those fields
	 * share one binding.
	 */
	private void sendBind(ArrayList<DebugBvtInfo> listInfo) {

		for (int i = 0; i < listInfo.size(); i++) {
			boolean bool = false;
			BindRelationInfo bindInfo = new BindRelationInfo();
			DebugBvtInfo info = listInfo.get(i);
			bindInfo.setChn(info.getChannel());
			bindInfo.setDev(info.getDevice());
			bindInfo.setModel(info.getName());
			for (int j = 0; j < bindRelationInfos.size(); j++) {
				if (equalsBindInfo(bindRelationInfos.get(j), bindInfo)) {
					bool = true;
				}
			}
			if (!bool) {
				bindRelationInfos.add(bindInfo);
			}
		}
	}

	/**
	 * True when channel, model and device all match, ignoring case.
	 */
	public boolean equalsBindInfo(BindRelationInfo info, BindRelationInfo obj) {
		if (obj.getChn().equalsIgnoreCase(info.getChn()) && obj.getModel().equalsIgnoreCase(info.getModel())
				&& obj.getDev().equalsIgnoreCase(info.getDev())) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * syncExec blocks the caller until the UI thread has run each block, so the input is set
	 * before icons are applied. The second block sleeps 200 ms on the UI thread, then sets an icon
	 * on each changed row by its level and clears the change flag. Row index i is taken to be the
	 * same in the table and in list. A changed record whose level is none of error, warning or
	 * info gets no icon, but its flag is still cleared.
	 */
	private void sendView(final DebuggerListView view, final List<DebugBvtInfo> list) {

		Display.getDefault().syncExec(new Runnable() {

			@Override
			public void run() {
				TableViewer viewer = view.getTvListView();
				viewer.setInput(list);
			}
		});

		Display.getDefault().syncExec(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				for (int i = 0; i < list.size(); i++) {
					DebugBvtInfo info = list.get(i);
					if (info.isChange()) {
						if ("error".equalsIgnoreCase(info.getLevel())) {
							view.getTvListView().getTable().getItem(i).setImage(getImageRed());
						} else if ("warning".equalsIgnoreCase(info.getLevel())) {
							view.getTvListView().getTable().getItem(i).setImage(getImageYellow());
						} else if ("info".equalsIgnoreCase(info.getLevel())) {
							view.getTvListView().getTable().getItem(i).setImage(getImageGreen());
						}
						info.setChange(false);
					}
				}
			}
		});
	}

	/**
	 * Shows the remark the user selected in the view, or otherwise that of the first filtered
	 * record. An empty list clears the remark table. Exceptions are logged along with the list
	 * size.
	 */
	private void sendDubugRemarkInfoView(final DebuggerListView view, List<DebugBvtInfo> list) {
		try {
			Display.getDefault().syncExec(new Runnable() {
				
				@Override
				public void run() {
					TableViewer viewer = view.getTvListRemark();
					if (list.size() > 0) {
						ArrayList<DubugRemarkInfo> infoList = null;
						if (view.getRemark() != null) {// 当用户选择了Debug记录，显示该记录的备注
							infoList = getDebugListRmarkInfos(view.getRemark());
						}
						else {
							DebugBvtInfo info = list.get(0);
							infoList = getDebugListRmarkInfos(info.getRemark());
						}
						viewer.setInput(infoList);
					}
					else {
						viewer.setInput(null);
					}
				}
			});
		} catch (Exception e) {
			logger.error("sendDubugRemarkInfoView: list" + list.size());
			logger.error("sendDubugRemarkInfoView:" + e.getMessage());
		}
	}
	
	/**
	 * Example: three records, one no longer bound: that one is removed and true is returned. If
	 * every record is still bound, or the list is empty, the whole list is cleared and false is
	 * returned, which makes add switch buffers.
	 */
	private boolean clearNotExistResult(ArrayList<DebugBvtInfo> list) {

		ArrayList<BindRelationInfo> allRelationInfo = GlobleInfo.intance.getAllBindRelationInfo();

		for (DebugBvtInfo info : list) {
			boolean	result = isExist(allRelationInfo, info);
			if(!result){
				cleanResultList.add(info);
			}
		}

		if (cleanResultList.size() > 0) {
			for (DebugBvtInfo info : cleanResultList) {
				// remove(Object) drops the first element equal to info.
				list.remove(info);
			}
			cleanResultList.clear();
			return true;

		}

		list.clear();
		return false;
	}

	/**
	 * Case-sensitive match on name, device and channel, unlike the case-insensitive equalsBindInfo
	 * and filterSelectItem.
	 */
	private boolean isExist(ArrayList<BindRelationInfo> bindRelationInfos, DebugBvtInfo info) {
		for(BindRelationInfo relationInfo: bindRelationInfos){
			if(info.getName().equals(relationInfo.getModel())
					&& info.getDevice().equals(relationInfo.getDev())&& info.getChannel().equals(relationInfo.getChn())){
				return true;
			}
		}
		return false;
	}

	/**
	 * Example: count is 1990 and a batch of 20 arrives, giving 2010 > 2000. The active list is
	 * pruned before the batch is added, and count returns to 0.
	 */
	public void add(ArrayList<DebugBvtInfo> infos, DebuggerListView view, String fileName, int tabFolderIndex) {

		count += infos.size();

		if (count > BUFFER_NUMBER) {
			if (isSelectList) {
				boolean exist = clearNotExistResult(list);
				if (!exist) {
					isSelectList = false;
				}
			} else {
				boolean exist = clearNotExistResult(otherList);
				if (!exist) {
					isSelectList = true;
				}
			}
			count = 0;
		}

		if (isSelectList) {
			// Seeding an empty list appends the batch without merging, so equal records within
			// this batch stay as separate rows.
			if (list.size() == 0) {
				for (int i = 0; i < infos.size(); i++) {
					DebugBvtInfo newInfo = infos.get(i);
					newInfo.setChange(true);
					list.add(newInfo);
				}
				count = list.size();
			}
			else {
				for (int i = 0; i < infos.size(); i++) {
					sendInfo(infos.get(i), list);
				}
			}

			// Merging must finish before sendView, because sendView reads and then clears the
			// change flags set during the merge.
			sendBind(list);
			List<DebugBvtInfo> models = filterSelectLevel(list, fileName, tabFolderIndex);
			sendView(view, models);
			sendDubugRemarkInfoView(view,models);
		}
		else {
			if (otherList.size() == 0) {
				for (int i = 0; i < infos.size(); i++) {
					DebugBvtInfo newInfo = infos.get(i);
					newInfo.setChange(true);
					otherList.add(newInfo);
				}
				count = otherList.size();
			}
			else {
				for (int i = 0; i < infos.size(); i++) {
					sendInfo(infos.get(i), otherList);
				}
			}

			sendBind(otherList);
			List<DebugBvtInfo> models = filterSelectLevel(otherList, fileName, tabFolderIndex);
			sendView(view, models);
			sendDubugRemarkInfoView(view,models);
		}

	}

	/**
	 * Prefers list, falls back to otherList, and returns null when both are empty. The returned
	 * list is the live buffer.
	 */
	public List<DebugBvtInfo> getList() {
		if (list.size() > 0) {
			return list;
		}
		else if (otherList.size() > 0) {
			return otherList;
		}
		else {
			return null;
		}
	}

	public void clearList() {
		list.clear();
		otherList.clear();
	}

	/**
	 * Produces name_device_channel_errorId_0.txt; the suffix is always 0, so each record key maps
	 * to a single file.
	 */
	private String getFileName(DebugBvtInfo info) {
		int number = 0;
		StringBuilder sb = new StringBuilder();
		sb.append(info.getName()).append("_").append(info.getDevice()).append("_").append(info.getChannel()).append("_")
				.append(info.getErrorId()).append("_").append(number).append(".txt");
		return sb.toString();
	}

	/**
	 * Joins path and name with no separator added; a null path falls back to a freshly computed
	 * temp path.
	 */
	private String getTempFileName(DebugBvtInfo info) {
		String name = getFileName(info);
		if (path != null) {
			File file = new File(path);
			if (!file.exists()) {
				file.mkdirs();
			}
			return path + name;
		}
		else {
			return FileUtils.toAbsolutePath(FileUtils.getTempFileName()) + name;
		}
	}

	/**
	 * Appends one UTF-8 line for the oldest date. The fields, comma separated, are message, level,
	 * name, device, channel, date, formatted remark and error id. Missing date or remark text
	 * leaves that field empty.
	 */
	private void saveFile(DebugBvtInfo info) {

		String path = getTempFileName(info);
		if (info != null && path != null) {

			OutputStreamWriter osw = null;
			try {
				osw = new OutputStreamWriter(

						new FileOutputStream(path, true), "UTF-8");

			} catch (Exception e) {
				e.printStackTrace();
			}
			if (osw != null) {
				if (info.getRemark().getDateList().size() > 0) {
					// The oldest date's id picks its formatted text. Since the list is non-empty
					// here, getDebugRmarkInfos returns a non-null object.
					int id = info.getRemark().getDateList().get(0).getId();
					DubugRemark remark = info.getRemark();
					DubugRemarkInfo dubugRemarkInfo = getDebugRmarkInfos(remark, id);
					tempResult.delete(0, tempResult.length());
					tempResult.append(info.getRemark().getMessageZh()).append(",").append(info.getLevel()).append(",")
							.append(info.getName()).append(",").append(info.getDevice()).append(",")
							.append(info.getChannel()).append(",");
					if (dubugRemarkInfo.getDate() != null) {
						tempResult.append(dubugRemarkInfo.getDate());
					}
					tempResult.append(",");
					if (dubugRemarkInfo.getRemarkZh() != null) {
						tempResult.append(dubugRemarkInfo.getRemarkZh());
					}
					tempResult.append(",");
					tempResult.append(info.getErrorId());
					saveItemToFile(tempResult.toString(), osw);
					info.setCount();
				}

				try {
					osw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Runs even when the writer could not be opened, so the oldest date is dropped without
			// being written in that case.
			info.getRemark().getDateList().remove(0);// 写入文件后，移除最早的一条数据
		}
	}

	/**
	 * Trims the line, writes the platform line separator and flushes. A write error is shown to
	 * the user and logged.
	 */
	private void saveItemToFile(String table, OutputStreamWriter bw) {
		if (table != null && bw != null) {
			try {
				bw.write(table.trim());
				bw.write(System.getProperty("line.separator"));
				bw.flush();
			} catch (IOException e) {
				MessageUtils.showMessage(-1, Messages.FileUtils_7, e.getMessage());
				logger.error(e.getMessage());
			}
		}
	}

	/**
	 * Returns the formatted text and date of the entry whose id matches. Example: format "{0} of
	 * {1}" with values ["3","5"] gives "3 of 5". Zero or more than eight values leave the text
	 * null. With no match, it returns the last blank object built, or null for an empty list.
	 */
	private DubugRemarkInfo getDebugRmarkInfos(DubugRemark remark, int id) {
		DubugRemarkInfo info = null;
		for (int j = 0; j < remark.getDateList().size(); j++) {
			info = new DubugRemarkInfo();
			String formatzh = remark.getFormatZh();
			List<String> values = remark.getDateList().get(j).getValues();
			if (remark.getDateList().get(j).getId() == id) {
				if (values != null && formatzh != null) {
					String zh = null;
					if (values.size() == 1) {
						zh = MessageFormat.format(formatzh, values.get(0));
					} else if (values.size() == 2) {
						zh = MessageFormat.format(formatzh, values.get(0), values.get(1));
					} else if (values.size() == 3) {
						zh = MessageFormat.format(formatzh, values.get(0), values.get(1), values.get(2));
					} else if (values.size() == 4) {
						zh = MessageFormat.format(formatzh, values.get(0), values.get(1), values.get(2), values.get(3));
					} else if (values.size() == 5) {
						zh = MessageFormat.format(formatzh, values.get(0), values.get(1), values.get(2), values.get(3),
								values.get(4));
					} else if (values.size() == 6) {
						zh = MessageFormat.format(formatzh, values.get(0), values.get(1), values.get(2), values.get(3),
								values.get(4), values.get(5));
					} else if (values.size() == 7) {
						zh = MessageFormat.format(formatzh, values.get(0), values.get(1), values.get(2), values.get(3),
								values.get(4), values.get(5), values.get(6));
					} else if (values.size() == 8) {
						zh = MessageFormat.format(formatzh, values.get(0), values.get(1), values.get(2), values.get(3),
								values.get(4), values.get(5), values.get(6), values.get(7));
					}
					info.setRemarkZh(zh);
				}

				if (remark.getDateList().get(j).getDate() != null) {
					buffer0.delete(0, buffer0.length());
					buffer0.append(remark.getDateList().get(j).getDate());
					info.setDate(buffer0.toString());
				}
				return info;
			}
		}
		return info;
	}

	/**
	 * Formats every date of the remark the same way, one row per date in list order, for the
	 * remark table.
	 */
	private ArrayList<DubugRemarkInfo> getDebugListRmarkInfos(DubugRemark remark) {
		ArrayList<DubugRemarkInfo> list = new ArrayList<DubugRemarkInfo>(200);
		DubugRemarkInfo info = null;
		for (int j = 0; j < remark.getDateList().size(); j++) {
			info = new DubugRemarkInfo();
			String formatzh = remark.getFormatZh();
			List<String> values = remark.getDateList().get(j).getValues();
			if (values != null && formatzh != null) {
				String zh = null;
				if (values.size() == 1) {
					zh = MessageFormat.format(formatzh, values.get(0));
				} else if (values.size() == 2) {
					zh = MessageFormat.format(formatzh, values.get(0), values.get(1));
				} else if (values.size() == 3) {
					zh = MessageFormat.format(formatzh, values.get(0), values.get(1), values.get(2));
				} else if (values.size() == 4) {
					zh = MessageFormat.format(formatzh, values.get(0), values.get(1), values.get(2), values.get(3));
				} else if (values.size() == 5) {
					zh = MessageFormat.format(formatzh, values.get(0), values.get(1), values.get(2), values.get(3),
							values.get(4));
				} else if (values.size() == 6) {
					zh = MessageFormat.format(formatzh, values.get(0), values.get(1), values.get(2), values.get(3),
							values.get(4), values.get(5));
				} else if (values.size() == 7) {
					zh = MessageFormat.format(formatzh, values.get(0), values.get(1), values.get(2), values.get(3),
							values.get(4), values.get(5), values.get(6));
				} else if (values.size() == 8) {
					zh = MessageFormat.format(formatzh, values.get(0), values.get(1), values.get(2), values.get(3),
							values.get(4), values.get(5), values.get(6), values.get(7));
				}
				info.setRemarkZh(zh);
			}
			if (remark.getDateList().get(j).getDate() != null) {
				buffer1.delete(0, buffer1.length());
				buffer1.append(remark.getDateList().get(j).getDate());
				info.setDate(buffer1.toString());
			}
			list.add(info);
		}
		return list;
	}

	/**
	 * Level filter: Info keeps every record, Warning keeps error and warning, and Error keeps
	 * error; any other selected level keeps none. When a file name is given, only the level filter
	 * applies. On tab 0 with no file, all records pass unless module mode is on, in which case
	 * they are narrowed to the module selection. Other tabs are narrowed to the bind selection.
	 */
	private List<DebugBvtInfo> filterSelectLevel(ArrayList<DebugBvtInfo> models, String fileName, int tabFolderIndex) {
		List<DebugBvtInfo> resultInfo = new ArrayList<DebugBvtInfo>(200);
		List<BindRelationInfo> bindRelationInfos = null;

		if (tabFolderIndex == 0 || fileName != null) {// 第一个标签页或指定了文件

			if (fileName != null) {
				for (int i = 0; i < models.size(); i++) {
					DebugBvtInfo info = models.get(i);
					if (info != null) {
						String level = GlobleInfo.intance.getSelectLevel();
						if (level.equalsIgnoreCase("Info")) {
							resultInfo.add(info);
						} else if (level.equalsIgnoreCase("Warning")) {
							if (info.getLevel().equalsIgnoreCase("error")
									|| info.getLevel().equalsIgnoreCase("Warning")) {
								resultInfo.add(info);
							}
						} else {
							if (level.equalsIgnoreCase("Error")) {
								// Unlike the other branches, this level check is case-sensitive.
								if (info.getLevel().equals("error")) {
									resultInfo.add(info);
								}
							}
						}
					}
				}
				return resultInfo;
			} else {
				if (!GlobleInfo.intance.isModul()) {// 所有模型
					for (int i = 0; i < models.size(); i++) {
						DebugBvtInfo bvtInfo = models.get(i);
						if (bvtInfo != null) {
							String level = GlobleInfo.intance.getSelectLevel();
							if (level.equalsIgnoreCase("info")) {
								resultInfo.add(bvtInfo);
							} else if (level.equalsIgnoreCase("warning")) {
								if (bvtInfo.getLevel().equalsIgnoreCase("error")
										|| bvtInfo.getLevel().equalsIgnoreCase("warning")) {
									resultInfo.add(bvtInfo);
								}
							} else {
								if (level.equalsIgnoreCase("error")) {
									if (bvtInfo.getLevel().equalsIgnoreCase("error")) {
										resultInfo.add(bvtInfo);
									}
								}
							}
						}
					}
					// Afterwards the module selection equals the full set of global bindings.
					GlobleInfo.intance.setModuleSelectStates(GlobleInfo.intance.getAllBindRelationInfo());
					return resultInfo;

				} else {// 选择输入参数
					bindRelationInfos = GlobleInfo.intance.getModuleSelectStates();
					// An empty module selection yields an empty result.
					if (bindRelationInfos.size() > 0) {
						for (int i = 0; i < models.size(); i++) {
							DebugBvtInfo bvtInfo = filterSelectItem(bindRelationInfos, models.get(i));
							if (bvtInfo != null) {
								String level = GlobleInfo.intance.getSelectLevel();
								if (level.equalsIgnoreCase("info")) {
									resultInfo.add(bvtInfo);
								} else if (level.equalsIgnoreCase("warning")) {
									if (bvtInfo.getLevel().equalsIgnoreCase("error")
											|| bvtInfo.getLevel().equalsIgnoreCase("warning")) {
										resultInfo.add(bvtInfo);
									}
								} else {
									if (level.equalsIgnoreCase("error")) {
										if (bvtInfo.getLevel().equalsIgnoreCase("error")) {
											resultInfo.add(bvtInfo);
										}
									}
								}
							}
						}
					}
					return resultInfo;
				}
			}
		} else {// 其他标签页，按绑定选择状态过滤
			bindRelationInfos = GlobleInfo.intance.getBindSelectStates();
			for (int i = 0; i < models.size(); i++) {
				DebugBvtInfo info = filterSelectItem(bindRelationInfos, models.get(i));
				if (info != null) {
					String level = GlobleInfo.intance.getSelectLevel();
					if (level.equalsIgnoreCase("Info")) {
						resultInfo.add(info);
					} else if (level.equalsIgnoreCase("Warning")) {
						if (info.getLevel().equalsIgnoreCase("error")
								|| info.getLevel().equalsIgnoreCase("Warning")) {
							resultInfo.add(info);
						}
					} else {
						if (level.equalsIgnoreCase("Error")) {
							if (info.getLevel().equalsIgnoreCase("error")) {
								resultInfo.add(info);
							}
						}
					}
				}
			}
			return resultInfo;
		}
	}

	/**
	 * Returns info when any selected triple matches its channel, device and name, ignoring case;
	 * otherwise it returns null, including when the selection is empty.
	 */
	private DebugBvtInfo filterSelectItem(List<BindRelationInfo> bindRelationInfos, DebugBvtInfo info) {
		if (bindRelationInfos.size() > 0) {
			for (int i = 0; i < bindRelationInfos.size(); i++) {
				BindRelationInfo bindInfo = bindRelationInfos.get(i);
				if (info.getChannel().equalsIgnoreCase(bindInfo.getChn())
						&& info.getDevice().equalsIgnoreCase(bindInfo.getDev())
						&& info.getName().equalsIgnoreCase(bindInfo.getModel())) {
					return info;
				}
			}
			return null;
		} else {
			return null;
		}
	}

	/**
	 * The icons come from static getters on the view.
	 */
	public Image getImageRed() {
		return DebuggerListView.getImageRed();
	}

	public Image getImageGreen() {
		return DebuggerListView.getImageGreen();
	}

	public Image getImageYellow() {
		return DebuggerListView.getImageYellow();
	}

}
