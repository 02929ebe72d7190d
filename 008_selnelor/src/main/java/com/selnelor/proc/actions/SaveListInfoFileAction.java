/*
 * Exports the debugger results to a CSV file chosen by the user. After any existing file is
 * removed, saveToFile writes a title line, then rows rebuilt from the offline log text files in
 * the temp folder, then rows built from the debug info server's list. Both sections share one row
 * counter, reset to zero at the start of each save, so rows are numbered 1, 2, 3 and so on across
 * the whole file. The three buffers are reused fields, cleared before each row is built.
 */
package com.selnelor.proc.actions;

import com.selnelor.proc.Messages;
import com.selnelor.proc.model.DebugBvtInfo;
import com.selnelor.proc.model.DebugDateArgs;
import com.selnelor.proc.model.DubugRemark;
import com.selnelor.proc.model.DubugRemarkInfo;
import com.selnelor.proc.server.GlobleInfo;
import com.selnelor.proc.utils.FileUtils;
import com.selnelor.proc.utils.MessageUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IViewPart;

public class SaveListInfoFileAction extends BaseActionDelegate {

	/**
	 * Row counter advanced by getResultId; saveToFile resets it so every export starts numbering
	 * at 1.
	 */
	private int id = 0;

	private StringBuffer tempBuffer0 = new StringBuffer(1000);
	private StringBuffer tempBuffer1 = new StringBuffer(1000);
	private StringBuffer tempBuffer2 = new StringBuffer(1000);

	public void run(IAction action) {

		FileDialog fd = new FileDialog(Display.getCurrent().getActiveShell(),
				SWT.SAVE);
		fd.setFilterExtensions(new String[] { "*.csv" });
		fd.setFilterNames(new String[] { "Csv Files(*.csv)" });
		fd.setText(Messages.saveAs);

		// setOverwrite makes the dialog ask for confirmation before an existing file is chosen.
		fd.setOverwrite(true);
		String path = fd.open();

		if (path != null) {
			File file = new File(path);
			// The old file is removed because saveToFile appends to whatever is at the path.
			if (file.exists()) {
				FileUtils.deleteFile(file);
			}
			saveToFile(path);
			MessageDialog.openWarning(Display.getCurrent().getActiveShell(), Messages.Information,
					Messages.RESULTSAVE);
		}

	}

	public void selectionChanged(IAction action, ISelection selection) {

	}

	public void init(IViewPart view) {

	}

	/**
	 * 保存信息到文件
	 */
	private void saveToFile(String filePath) {
		id = 0;
		FileOutputStream outPutStream = null;
		OutputStreamWriter osw = null;

		try {
			// Opened in append mode; an IOException here, including an unsupported encoding,
			// leaves osw null so nothing is written.
			outPutStream = new FileOutputStream(filePath, true);
			osw = new OutputStreamWriter(outPutStream, "UTF-8");

		} catch (IOException e) {
			e.printStackTrace();
		}
		if (osw != null) {
			String title = Messages.DebuggerTitle;
			saveItemToFile(title, osw);
			// 把调试信息中的数Copy到已保存的文件夹中
			writerTempFile(osw);
			List<DebugBvtInfo> debugInfos = GlobleInfo.intance
					.getDebugInfoServer().getList();
			saveFile(debugInfos, osw);

		}
		// Runs even when opening failed, closing whichever of the two streams exists.
		closeBufferedWriter(osw, outPutStream);

	}

	private String[] split(String str, String delim) {
		// StringTokenizer treats every character of delim as a separator and drops empty tokens,
		// so "a,,b" with "," yields two elements, not three.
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
	 * 将离线日志调试保存在在TEMP里的内容拷贝到最新文件在
	 * 
	 * @param resultBw
	 *            最新的结果文件
	 */
	private void writerTempFile(OutputStreamWriter resultBw) {
		String tempFileName = FileUtils.toAbsolutePath(FileUtils
				.getTempFileName());
		File tempFile = new File(tempFileName);
		String name = null;
		String tempString = null;
		BufferedReader reader = null;
		File file = null;
		// listFiles returns null when the temp path is missing or not a directory, in which case
		// nothing is copied.
		File[] listFile = tempFile.listFiles();
		if (listFile != null) {
			for (int i = 0; i < listFile.length; i++) {
				name = listFile[i].getName();
				// The delimiter string holds a backslash and an underscore, so names split on
				// either; only names with exactly five parts whose last part contains "txt" past
				// its first character are read.
				String temp[] = split(name, "\\_");
				if (temp.length == 5) {
					if (temp[4].indexOf("txt") > 0) {
						file = new File(listFile[i].getPath());
						reader = null;
						try {
							reader = new BufferedReader(
									new InputStreamReader(new FileInputStream(
											file), "UTF-8"));
							tempString = null;
							while ((tempString = reader.readLine()) != null) {
								String value[] = split(tempString, ",");
								// Lines with other than eight non-empty comma-separated fields are
								// skipped; the eighth field is never written.
								if (value.length == 8) {

									tempBuffer0.delete(0,
											tempBuffer0.length());
									// Output row layout: counter, fields 0 and 1, fields 2 to 4
									// wrapped as [2][3][4], then fields 5 and 6; for example
									// a,b,c,d,e,f,g,h as the first row becomes
									// 1,a,b,[c][d][e],f,g.
									tempBuffer0.append(getResultId());
									tempBuffer0.append(",");
									tempBuffer0.append(value[0]);
									tempBuffer0.append(",");
									tempBuffer0.append(value[1]);
									tempBuffer0.append(",");
									tempBuffer0.append(new StringBuilder("[")
											.append(value[2]).append("]")
											.append("[").append(value[3])
											.append("]").append("[")
											.append(value[4]).append("]")
											.toString());
									tempBuffer0.append(",");
									tempBuffer0.append(value[5]);
									tempBuffer0.append(",");
									tempBuffer0.append(value[6]);
									saveItemToFile(tempBuffer0.toString(),
											resultBw);
								}

							}
							resultBw.flush();
							reader.close();
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							if (reader != null) {
								try {
									reader.close();
								} catch (IOException e1) {
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 保存一行信息
	 */
	private void saveItemToFile(String table, OutputStreamWriter bw) {
		// Null text or writer writes nothing.
		if ((table == null) || (bw == null)) {
			return;
		}
		try {
			bw.write(table);
			// Each row ends with the platform line separator and is flushed at once.
			bw.write(System.getProperty("line.separator"));
			bw.flush();
		} catch (IOException e) {
			// Write errors are reported to the user through MessageUtils and that row is lost;
			// later rows are still attempted.
			MessageUtils.showMessage(-1, Messages.FileUtils_7,
					e.getMessage());
		}
	}

	/**
	 * 保存历史日志记录
	 * 
	 * @param models
	 *            历史日志数据
	 * @param bw
	 *            结果文件
	 */
	private void saveFile(List<DebugBvtInfo> models, OutputStreamWriter bw) {
		// One row is written per date entry of each item's remark, each with its own counter
		// value; null or empty lists write nothing.
		if (models != null && models.size() > 0) {
			DebugBvtInfo debugModels = null;
			for (int i = 0; i < models.size(); i++) {
				debugModels = models.get(i);
				for (int j = 0; j < debugModels.getRemark().getDateList()
						.size(); j++) {
					int id = debugModels.getRemark().getDateList().get(j)
							.getId();
					String messagex = debugModels.getRemark().getMessageZh();

					String level = debugModels.getLevel();
					// Node column: name A, device B, channel C gives [A][B][C].
					String node = new StringBuilder().append("[")
							.append(debugModels.getName()).append("]")
							.append("[").append(debugModels.getDevice())
							.append("]").append("[")
							.append(debugModels.getChannel()).append("]")
							.toString();
					DubugRemark remark = models.get(i).getRemark();
					DubugRemarkInfo dubugRemarkInfo = getDebugRmarkInfos(
							remark, id);

					String time = debugModels.getRemark().getDateList().get(j)
							.getDate();

					// A missing date becomes an empty time column.
					if (time == null) {
						time = "";
					}

					// Because the id comes from the same date list being searched, the lookup
					// finds that entry, or the first one if ids repeat.
					if (dubugRemarkInfo != null) {
						tempBuffer1.delete(0, tempBuffer1.length());
						String remarks = dubugRemarkInfo.getRemarkZh();
						tempBuffer1.append(getResultId()).append(" , ")
								.append(messagex).append(" , ").append(level)
								.append(" , ").append(node).append(" , ")
								.append(time).append(",").append(remarks);

						saveItemToFile(tempBuffer1.toString(), bw);
					}
				}

			}
		}
	}

	/**
	 * 设置流水号
	 */
	private String getResultId() {
		id++;
		return String.valueOf(id);
	}

	private void closeBufferedWriter(OutputStreamWriter resultBw,
			FileOutputStream fileWtiter) {
		if (resultBw != null) {
			try {
				resultBw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (fileWtiter != null) {
			try {
				fileWtiter.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	// 获取中文备注
	private DubugRemarkInfo getDebugRmarkInfos(DubugRemark remark, int id) {
		// Walks the date list for the first entry with the given id, fills its remark text from
		// formatzh and that entry's values, copies its date, and stops. A fresh info object is
		// made on each step, so with no match the empty one from the last step is returned, and
		// null only when the list is empty.
		String zh;
		DubugRemarkInfo info = null;
		for (int j = 0; j < remark.getDateList().size(); j++) {
			info = new DubugRemarkInfo();
			String formatzh = remark.getFormatZh();
			List<String> values = remark.getDateList().get(j).getValues();
			if ((remark.getDateList().get(j).getId()) == id) {
				if ((values != null) && (formatzh != null)) {
					zh = null;
					// MessageFormat gets one argument per value, up to eight; other counts,
					// including zero, leave the remark null. For example format "{0} of {1}" with
					// values 3 and 5 gives "3 of 5".
					if (values.size() == 1) {
						zh = MessageFormat.format(formatzh, values.get(0));
					} else if (values.size() == 2) {
						zh = MessageFormat.format(formatzh, values.get(0),
								values.get(1));
					} else if (values.size() == 3) {
						zh = MessageFormat.format(formatzh, values.get(0),
								values.get(1), values.get(2));
					} else if (values.size() == 4) {
						zh = MessageFormat.format(formatzh, values.get(0),
								values.get(1), values.get(2), values.get(3));
					} else if (values.size() == 5) {
						zh = MessageFormat.format(formatzh, values.get(0),
								values.get(1), values.get(2), values.get(3),
								values.get(4));
					} else if (values.size() == 6) {
						zh = MessageFormat.format(formatzh, values.get(0),
								values.get(1), values.get(2), values.get(3),
								values.get(4), values.get(5));
					} else if (values.size() == 7) {
						zh = MessageFormat.format(formatzh, values.get(0),
								values.get(1), values.get(2), values.get(3),
								values.get(4), values.get(5), values.get(6));
					} else if (values.size() == 8) {
						zh = MessageFormat.format(formatzh, values.get(0),
								values.get(1), values.get(2), values.get(3),
								values.get(4), values.get(5), values.get(6),
								values.get(7));
					}

					info.setRemarkZh(zh);
				}
				if ((remark.getDateList().get(j).getDate()) != null) {
					tempBuffer2.delete(0, tempBuffer2.length());
					tempBuffer2.append(remark.getDateList().get(j).getDate());
					info.setDate(tempBuffer2.toString());

				}

				break;
			}
		}
		return info;
	}

}
