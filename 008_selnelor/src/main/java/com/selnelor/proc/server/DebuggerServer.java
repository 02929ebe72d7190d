/*
 * Evaluates configured debug rules against text snapshots of module status tables and turns each
 * rule that matches into a DebugBvtInfo entry. A snapshot is fetched live by sending a model's
 * command over the telnet connection (when path is null) or read from a byte range of an offline
 * file (when a path is given). debugRun walks the models; processDebugModel fetches the new
 * snapshot, compares it with the previous one kept in the shared map under the model name, and
 * then stores the new one. Rules are And/Or trees whose leaf arguments name table cells, which are
 * resolved by cutting a table section out of the text and indexing its whitespace-split rows.
 * Global flags in GlobleInfo (self, once, debug state, time differences) carry state between
 * calls.
 */
package com.selnelor.proc.server;

import com.selnelor.proc.core.TelnetManager;
import com.selnelor.proc.model.BindRelationInfo;
import com.selnelor.proc.model.DebugBvtInfo;
import com.selnelor.proc.model.DebugDateArgs;
import com.selnelor.proc.model.DebugItem;
import com.selnelor.proc.model.DebugModel;
import com.selnelor.proc.model.DebugOperator;
import com.selnelor.proc.model.DebugView;
import com.selnelor.proc.model.DubugRemark;
import com.selnelor.proc.model.OperatorType;
import com.selnelor.proc.model.ProcInfo;
import com.selnelor.proc.model.ProcOffLineInfo;
import com.selnelor.proc.model.TimeDifference;
import com.selnelor.proc.utils.ProcUtils;
import com.selnelor.proc.views.DebuggerProcInfoView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DebuggerServer {
	Logger logger = LogManager.getLogger(DebuggerServer.class);
	/**
	 * Separator that processDebugItem uses to split a remark's argument string into several cell
	 * expressions; String.split treats it as a regex, and these letters have no special meaning
	 * there.
	 */
	public String SPLITSTR = "SPLITSTR";
	/**
	 * Scratch buffers reused across calls: each use clears the buffer before appending and returns
	 * toString, so callers get their own String. Because the buffers are instance state, all calls
	 * on one instance share them.
	 */
	private StringBuffer onceBuffer = new StringBuffer(1000);
	private StringBuffer plainResultBuffer = new StringBuffer(1000);
	private StringBuffer dottedResultBuffer = new StringBuffer(1000);
	private StringBuffer relationBuffer = new StringBuffer(1000);

	/**
	 * Processes the models in debugView order. With a null path (live mode) it stops right after
	 * the current model whenever the global debug state is set, and it then skips the reset of the
	 * self flag at the end. The self flag is cleared only after a full pass, so "self" items get
	 * their extra evaluation against the old snapshot during one pass only.
	 */
	public void debugRun(ArrayList<DebugBvtInfo> models, DebugView debugView,
			ArrayList<BindRelationInfo> linkedChecks, DebuggerProcInfoView procinfoView,
			String path, ConcurrentHashMap<String, ProcInfo> map, ProcInfo procInfo) {

		for (int i = 0; i < debugView.getDebugModels().size(); i++) {
			DebugModel model = debugView.getDebugModels().get(i);
			// Bindings are matched to the model by name, ignoring case; an empty list sets isDebug
			// false, and processDebugModel then only refreshes the snapshot.
			ArrayList<BindRelationInfo> devChn = getDevChns(model, linkedChecks);

			boolean isDebug = false;
			if (devChn.size() > 0) {
				isDebug = true;
			}
			processDebugModel(models, model, devChn, procinfoView, path, isDebug, map, procInfo);
			if (path == null) {
				if (GlobleInfo.intance.isDebugState()) {
					return;
				}
			}
		}
		GlobleInfo.intance.setSelf(false);
	}

	/**
	 * Returns the bindings whose model equals the model's name, ignoring case, in their original
	 * order; 200 is only the initial capacity.
	 */
	private ArrayList<BindRelationInfo> getDevChns(DebugModel model, ArrayList<BindRelationInfo> linkedChecks) {
		ArrayList<BindRelationInfo> info = new ArrayList<BindRelationInfo>(200);
		for (int i = 0; i < linkedChecks.size(); i++) {
			BindRelationInfo infos = linkedChecks.get(i);
			if (infos.getModel().equalsIgnoreCase(model.getName())) {
				info.add(infos);
			}
		}
		return info;
	}

	/**
	 * Fetches the new snapshot text and continues only if one of the model's table titles yields a
	 * section of more than two lines. The snapshot is a deep clone of the procInfo template with
	 * the text and a time filled in. In live mode the time is now and the clone is sent to the
	 * view. Offline, the time is the last timestamp line found in the text, and the clone's own
	 * time is kept if there is none.
	 */
	private void processDebugModel(ArrayList<DebugBvtInfo> debugInfolist, DebugModel model, ArrayList<BindRelationInfo> devChn,
			DebuggerProcInfoView procinfoView, String path, boolean isDebug, ConcurrentHashMap<String, ProcInfo> map,
			ProcInfo procInfo) {
		String newProc = null;
		if (path != null) {
			newProc = offlineAnaylysisGetString(model.getName(), path);
		} else {
			newProc = getString(model.getProc());
		}
		if (newProc != null && isExsitProc(model.getTableTitle(), newProc)) {
			ProcInfo newBuffer = (ProcInfo) procInfo.deepClone();
			if (newBuffer != null) {
				if (path == null) {
					newBuffer.setMess(newProc);
					newBuffer.setTime(getCurrentTime());
					procinfoView.sendCatCommand(newBuffer);
				} else {
					newBuffer.setMess(newProc);
					String newTime = getResultDateStr(newProc);
					if (newTime != null) {
						newBuffer.setTime(newTime);
					}
				}
			}

			// Without bindings no items are evaluated and the map keeps the previous snapshot.
			if (!isDebug) {
				return;
			}

			// Read once before the loop, so every item of this model is compared against the same
			// earlier snapshot, even though the map is overwritten after each item; the value is
			// null if this model has not been stored yet.
			ProcInfo oldProc = map.get(model.getName());
			for (int i = 0; i < model.getDebugItems().size(); i++) {
				DebugBvtInfo info = null;
				for (int j = 0; j < devChn.size(); j++) {
					DebugItem item = model.getDebugItems().get(i);
					if (item.getType() != null) {
						String type = item.getType();
						// "self" items compare the new snapshot with itself. While the global self
						// flag is set they are also run first with the old snapshot on both sides,
						// and that result is merged too.
						if (type != null && type.equals("self")) {
							if (GlobleInfo.intance.isSelf()) {
								info = processDebugItem(model.getDebugItems().get(i), oldProc, oldProc,
										devChn.get(j).getDev(), devChn.get(j).getChn(),
										model, path);
								if (info != null) {
									logger.info("debugItem ErrorId :" + item.getErrorId() + "  result: "
											+ info);
									processResultItem(debugInfolist, info);
								}
							}
							info = processDebugItem(model.getDebugItems().get(i), newBuffer, newBuffer,
									devChn.get(j).getDev(), devChn.get(j).getChn(), model, path);
						} else {
							info = processDebugItem(model.getDebugItems().get(i), oldProc, newBuffer,
									devChn.get(j).getDev(), devChn.get(j).getChn(), model, path);
						}
					} else {
						info = processDebugItem(model.getDebugItems().get(i), oldProc, newBuffer,
								devChn.get(j).getDev(), devChn.get(j).getChn(), model, path);
					}
					if (info != null) {
						processResultItem(debugInfolist, info);
					}
					// "once" and "Gather" items do not resolve cells by device or channel, so they
					// are evaluated for the first binding only.
					if (item.getType() != null) {
						if (item.getType().equalsIgnoreCase("once") || item.getType().equalsIgnoreCase("Gather")) {
							break;
						}
					}
				}
				// Replaces the stored snapshot with the new one; a model that has no items never
				// gets stored here.
				map.remove(model.getName());
				map.put(model.getName(), newBuffer);
			}
		}
	}

	/**
	 * Chooses the evaluator by item type. "once" runs only while the global once flag is unset: it
	 * compares the first operator's first argument cell against that operator's value and then
	 * sets the flag, so later calls skip it. "Gather" uses processOperator, which does not filter
	 * by device. A null type or "self" uses processOperstor with device and channel filtering. Any
	 * other type leaves the result false, and the method returns null.
	 */
	private DebugBvtInfo processDebugItem(DebugItem item, ProcInfo oldBuffer,ProcInfo newBuffer, String device,
			String channel, DebugModel model, String path) {
		boolean debugResult = false;
		if (item.getType() != null && !item.getType().equals("self")) {
			if (item.getType().equalsIgnoreCase("once") && !GlobleInfo.intance.isOnce()) {
				ArrayList<String> strs = null;
				String arg = item.getOperator().getOperstors().get(0).getArgs().get(0);
				String temp = processOnceString(arg, newBuffer.getMess());
				String value = item.getOperator().getOperstors().get(0).getValue();
				if (temp != null && value != null) {
					strs = new ArrayList<String>(50);
					strs.add(temp);
					strs.add(value);
				}

				GlobleInfo.intance.setOnce(true);
				// If either the cell text or the configured value is null, strs stays null and
				// processItem returns false.
				debugResult = processItem(strs, item.getOperator().getOperstors().get(0).getType());
			} else if (item.getType().equalsIgnoreCase("Gather")) {
				DebugOperator operstors = item.getOperator();
				debugResult = processOperator(operstors, oldBuffer, newBuffer);
			}
		} else {
			DebugOperator operstors = item.getOperator();
			debugResult = processOperstor(operstors, oldBuffer.getMess(), newBuffer.getMess(), device, channel, model.getDevice(), model.getChannel());
		}
		boolean onceOffline = false;
		// For a matched rule with child operators, executionTime can still turn the result false
		// for UNChanged children that carry a time threshold.
		if (item.getOperator() != null && debugResult && item.getOperator().getOperstors()!=null) {
			if (!debugResult) {
				ArrayList<DebugOperator> operator = item.getOperator().getOperstors();
				for (int index = 0; index < operator.size(); index++) {
					if (operator.get(index).getType().equals(OperatorType.UNChanged)) {
						String timeVlue = operator.get(index).getTime();
						if (timeVlue != null) {
							ArrayList<TimeDifference> times = GlobleInfo.intance.getTimeDifference();
							TimeDifference time = new TimeDifference();
							time.setName(model.getName());
							time.setChannel(channel);
							time.setDevice(device);
							for (int i = 0; i < times.size(); i++) {
								if (times.get(i).equals(time)) {
									times.remove(i);
								}
							}
							break;
						}
					}
				}
			} else {
				debugResult = executionTime(item, oldBuffer, newBuffer, device, channel,
						model, path, debugResult, onceOffline);
			}
		}

		// A match is reported with a date: the snapshot time in live mode, or the last timestamp
		// line of the text offline.
		if (debugResult) {
			DebugDateArgs dateArgs = new DebugDateArgs();
			if (path == null) {
				String cutTime = newBuffer.getTime();
				if (cutTime != null) {
					dateArgs.setDate(cutTime);
				}
			} else {
				String time = getResultDateStr(newBuffer.getMess());
				if (time != null) {
					dateArgs.setDate(time);
				}
			}

			dateArgs.setArgs(item.getRemark().getArgs());
			// The remark arguments split on SPLITSTR, e.g. "Port.RxSPLITSTRPort.Tx" gives two
			// expressions. Each is resolved with the resolver matching the item type, null results
			// are dropped, and values are set only if at least one resolved.
			String args = item.getRemark().getArgs();

			if (args != null) {
				List<String> strValue = new ArrayList<String>();
				String[] strs = args.split(SPLITSTR);

				for (int i = 0; i < strs.length; i++) {
					String value = null;
					if (item.getType() != null && !item.getType().equals("self")) {
						if (item.getType().equalsIgnoreCase("once")) {
							value = processOnceString(strs[i], newBuffer.getMess());
						} else if (item.getType().equalsIgnoreCase("Gather")) {
							value = processParameter(strs[i], newBuffer.getMess());
						}
					} else {
						value = processParameter(strs[i], newBuffer.getMess(), device, channel, model.getDevice(), model.getChannel());
					}
					if (value != null) {
						strValue.add(value);
					}
				}

				if (strValue.size() > 0) {
					dateArgs.setValues(strValue);
				}
			}

			DebugBvtInfo info = new DebugBvtInfo();
			// A new remark object per result, so setting its date does not touch the item's
			// configured remark object.
			DubugRemark remark = new DubugRemark();
			remark.setFormatEn(item.getRemark().getFormatEn());
			remark.setFormatZh(item.getRemark().getFormatZh());
			remark.setMessageEn(item.getRemark().getMessageEn());
			remark.setMessageZh(item.getRemark().getMessageZh());
			remark.setDate(dateArgs);
			info.setName(model.getName());
			info.setChannel(channel);
			info.setDevice(device);
			info.setErrorId(item.getErrorId());
			info.setLevel(item.getLevel());
			info.setRemark(remark);
			return info;
		}
		return null;
	}

	/**
	 * StringTokenizer treats \r and \n as separate delimiters, so blank lines are dropped. The
	 * scan runs backwards from the last line, checks at most 13 lines and never the first line
	 * (index 0). It returns the first line of at least 19 characters that starts with a yyyy-MM-dd
	 * HH:mm:ss stamp, otherwise null.
	 */
	private String getResultDateStr(String buildString) {
		String[] args = this.split(buildString, "\r\n");
		int j = 0;
		for (int i = args.length - 1; i > 0; i--) {
			if (j > 12) {
				break;
			}
			String value = args[i];
			if (value.length() >= 19 && eqDate(value)) {
				return value;
			}
			j++;
		}
		return null;
	}

	/**
	 * Square brackets around any group are removed and their content kept. DateFormat.parse reads
	 * a prefix of the string, so text after the timestamp does not make the check fail.
	 */
	private boolean eqDate(String date) {
		SimpleDateFormat tempDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String temp = date.replaceAll("\\[([^\\]]*)\\]", "$1");
		try {
			tempDate.parse(temp);
			return true;
		} catch (ParseException e) {
			return false;
		}
	}

	/**
	 * Merges a result into the list. Every existing entry equal on channel, name, device, errorId
	 * and level (all ignoring case) gets the first date of the new info's date list, replacing its
	 * remark date. Only if none matched is the info appended, so repeated matches update one entry
	 * instead of piling up.
	 */
	public static void processResultItem(ArrayList<DebugBvtInfo> debugInfolist, DebugBvtInfo info) {
		DebugBvtInfo temp = null;
		boolean bool = true;
		for (int i = 0; i < debugInfolist.size(); i++) {
			temp = debugInfolist.get(i);
			if (temp.getChannel().equalsIgnoreCase(info.getChannel()) && temp.getName().equalsIgnoreCase(info.getName())
					&& temp.getDevice().equalsIgnoreCase(info.getDevice())
					&& temp.getErrorId().equalsIgnoreCase(info.getErrorId())
					&& temp.getLevel().equalsIgnoreCase(info.getLevel())) {
				temp.getRemark().setDate(info.getRemark().getDateList().get(0));
				bool = false;
			}
		}
		if (bool) {
			debugInfolist.add(info);
		}
	}

	/**
	 * Takes arg "Table.Column", cuts that table's section using "--" as the end marker, and builds
	 * a grid whose width is the token count of the section's last row. It looks for header cells
	 * equal to the column ignoring case and takes the cell one row below the last such match. If
	 * arg does not split into exactly two parts, or the lookup throws, an empty string is returned
	 * rather than null.
	 */
	private String processOnceString(String arg, String oldBuffer) {
		onceBuffer.delete(0, onceBuffer.length());
		try {
			int bLength = 0;
			// StringTokenizer uses each delimiter character on its own, so both '.' and '\' split
			// here.
			String[] s = split(arg, "\\.");
			if (s.length == 2) {
				ArrayList<String> result = getResult(s[0], "--", oldBuffer);
				if (result.size() >= 2) {
					for (int i = 1; i < result.size(); i++) {
						bLength = getArrayLength(result.get(i));
					}
					int[] index = new int[2];
					String[][] models = getArrayModel(result, bLength);
					for (int i = 1; i < models.length; i++) {
						for (int j = 0; j < models[i].length; j++) {
							if (models[i][j].equalsIgnoreCase(s[1])) {
								index[0] = i + 1;
								index[1] = j;
							}
						}
					}
					onceBuffer.append(models[index[0]][index[1]]);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return onceBuffer.toString();
	}

	/**
	 * One grid row per line, each built with bLength slots by getArray.
	 */
	private String[][] getArrayModel(ArrayList<String> resultStrs, int bLength) {
		String[][] str = new String[resultStrs.size()][bLength];
		for (int i = 0; i < resultStrs.size(); i++) {
			str[i] = getArray(resultStrs.get(i), bLength);
		}
		return str;
	}

	/**
	 * When the line has exactly bLength non-blank tokens, the result is those tokens in order.
	 * Only spaces separate tokens, so a tab stays inside a token.
	 */
	private String[] getArray(String str, int bLength) {
		String[] strs = new String[bLength];
		for (int i = 0; i < strs.length; i++) {
			String[] resultStr = split(str, " ");
			for (int j = 0; j < resultStr.length; j++) {
				if (resultStr[j].trim().length() > 0) {
					try {
						strs[i] = resultStr[j];
						if (i < strs.length) {
							i++;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return strs;
	}

	/**
	 * Splits on any of the characters in delim; consecutive delimiters collapse and empty tokens
	 * are never produced, so an empty string gives an empty array.
	 */
	private String[] split(String str, String delim) {
		StringTokenizer kenizer = new StringTokenizer(str, delim);
		ArrayList<String> list = new ArrayList<String>();
		while (kenizer.hasMoreElements()) {
			list.add((String) kenizer.nextToken());
		}
		int resultSize = list.size();
		String[] result = new String[resultSize];
		return list.subList(0, resultSize).toArray(result);
	}

	/**
	 * Counts the space-separated tokens; the trim check only drops tokens made solely of other
	 * whitespace, such as tabs.
	 */
	private int getArrayLength(String str) {
		int bLength = 0;
		String[] resultStr = split(str, " ");
		for (int j = 0; j < resultStr.length; j++) {
			if (resultStr[j].trim().length() > 0) {
				bLength++;
			}
		}
		return bLength;
	}

	/**
	 * Compares each element with the one before it. Equals and UNChanged need all elements equal.
	 * Changed and UnEquals need every adjacent pair to differ. LargerThan needs strictly
	 * decreasing longs and LessThan strictly increasing ones; e.g. ["12","10"] with LargerThan
	 * gives true. The result is false for a null list, a null first element, fewer than two
	 * elements, or any other operator type. A pair that fails to parse as long is skipped and does
	 * not change the result.
	 */
	private boolean processItem(ArrayList<String> strs, OperatorType type) {
		boolean result = false;
		String tmp = null;
		if (strs != null) {
			tmp = strs.get(0);
			if (tmp != null) {
				for (int i = 1; i < strs.size(); i++) {
					if (type.equals(OperatorType.Equals) || type.equals(OperatorType.UNChanged)) {
						if (!tmp.equals(strs.get(i))) {
							return false;
						} else {
							result = true;
						}
					} else if (type.equals(OperatorType.Changed)) {
						if (tmp.equals(strs.get(i))) {
							return false;
						} else {
							result = true;
						}
					} else if (type.equals(OperatorType.UnEquals)) {
						if (tmp.equals(strs.get(i))) {
							return false;
						} else {
							result = true;
						}
					} else if (type.equals(OperatorType.LargerThan)) {
						try {
							if (Long.parseLong(tmp) <= Long.parseLong(strs.get(i))) {
								return false;
							} else {
								result = true;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (type.equals(OperatorType.LessThan)) {
						try {
							if (Long.parseLong(tmp) >= Long.parseLong(strs.get(i))) {
								return false;
							} else {
								result = true;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					tmp = strs.get(i);
				}
			}
		}
		return result;
	}

	/**
	 * Evaluates a Gather rule tree on the new snapshot without device filtering; only And/Or nodes
	 * are evaluated, and a leaf at the root gives false.
	 */
	private boolean processOperator(DebugOperator operators, ProcInfo oldBuffer, ProcInfo newBuffer) {
        boolean results = false;
        if (operators == null) {
            return false;
        }
        boolean[] collectionResults  = null;
        if (operators.getType().equals(OperatorType.And) || operators.getType().equals(OperatorType.Or)) {
            ArrayList<String> tempStrList = null;
            ArrayList<DebugOperator> list = operators.getOperstors();
            collectionResults = new boolean[list.size()];
            for (int i = 0; i < list.size(); i++) {
                DebugOperator li = list.get(i);
                if (li.getType().equals(OperatorType.And) || li.getType().equals(OperatorType.Or)) {
                    collectionResults[i] = processOperator(li, oldBuffer, newBuffer);
                } else if (li.getType().equals(OperatorType.Changed) || li.getType().equals(OperatorType.UNChanged)) {
                    tempStrList  = new ArrayList<String>(50);
                    ArrayList<String> args = li.getArgs();
                    for (int j = 0; j < args.size(); j++) {
                        tempStrList.add(processParameter(args.get(j), newBuffer.getMess()));
                    }
                    if (args.size() == 1) {
                        tempStrList.add(processParameter(args.get(0), oldBuffer.getMess()));
                    }

                    if (li.getType().equals(OperatorType.Changed)) {
                        collectionResults[i] = processItem(tempStrList, OperatorType.Changed);
                    } else if (li.getType().equals(OperatorType.UNChanged)) {
                        collectionResults[i] = processItem(tempStrList, OperatorType.UNChanged);
                    }
                } else {
                    // Other leaf operators compare new-snapshot cells with each other or with a
                    // constant through processParameters.
                    collectionResults[i] = processParameters(li, newBuffer.getMess());
                }
            }
        }
        // A single child gives its own result. And returns false at the first adjacent pair that
        // is not both true. Or returns true at the first adjacent pair with either one true, so
        // [false,false,true] becomes true on the second pair.
        if(collectionResults!=null){
            if(collectionResults.length==1){
                return collectionResults[0];
            }
            boolean temp = collectionResults[0];
            for (int i = 1; i < collectionResults.length; i++){
                if (operators.getType().equals(OperatorType.And)) {
                    if (temp && collectionResults[i]) {
                        results = true;
                    } else {
                        return false;
                    }
                } else if (operators.getType().equals(OperatorType.Or)) {
                    if (temp || collectionResults[i]) {
                        return true;
                    }
                }
                temp = collectionResults[i];
            }
            return results;
        }
        return results;
    }

	/**
	 * Strips brackets, parses both stamps with the same pattern, and returns end minus begin in
	 * whole seconds as a decimal string; e.g. stamps 90 seconds apart give "90", and an end before
	 * the begin gives a negative value. It returns null if either stamp does not parse.
	 */
	private String timeDifferenceBySecond(String beginDate, String endDate) {
		SimpleDateFormat dfs = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long between = 0;
		String time = null;
		try {
			beginDate = beginDate.replaceAll("\\[([^\\]]*)\\]", "$1");
			endDate = endDate.replaceAll("\\[([^\\]]*)\\]", "$1");
			Date begin = dfs.parse(beginDate);
			Date end = dfs.parse(endDate);
			between = (end.getTime() - begin.getTime()) / 1000;
			time = String.valueOf(between);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return time;
	}

	/**
	 * Applies each UNChanged child that has a time threshold in seconds, keyed by model name,
	 * device and channel. With no new time the result is false. If the old time is within the
	 * threshold, the key is registered in GlobleInfo with the new time and the result is cleared;
	 * with no old time it is also cleared. The result becomes true again only if a registered
	 * entry equal to the key is more than the threshold older than the new time. E.g. with
	 * threshold "60": a gap of 30 s registers and returns false, and a registered time 75 s back
	 * makes it true.
	 */
	private boolean executionTime(DebugItem item, ProcInfo oldBuffer, ProcInfo newBuffer,
			String device, String channel, DebugModel model, String path, boolean result, boolean onceOffline) {
		ArrayList<DebugOperator> operator = item.getOperator().getOperstors();
		for (int index = 0; index < operator.size(); index++) {
			if (operator.get(index).getType().equals(OperatorType.UNChanged)) {
				String timeVlue = operator.get(index).getTime();
				if (timeVlue != null) {
					ArrayList<TimeDifference> times = GlobleInfo.intance.getTimeDifference();
					TimeDifference time = new TimeDifference();
					time.setName(model.getName());
					time.setChannel(channel);
					time.setDevice(device);
					String newTime = newBuffer.getTime();
					if (newTime == null) {
						result = false;
						return result;
					} else {
						time.setData(newTime);
					}
					String oldTime = oldBuffer.getTime();
					if (oldTime != null) {
						String differenceTime = timeDifferenceBySecond(oldTime, newTime);
						if (differenceTime == null) {
							result = false;
							return result;
						}
						// The threshold must be an integer string; a parse failure here is not
						// caught in this method.
						if (Integer.parseInt(differenceTime) <= Integer.parseInt(timeVlue)) {
							GlobleInfo.intance.setTimeDifference(time);
							result = false;
						}
					} else {
						result = false;
					}

					for (int j = 0; j < times.size(); j++) {
						if (times.get(j).equals(time)) {
							String oldtime1 = times.get(j).getData();
							String differenceTime1 = timeDifferenceBySecond(oldtime1,newTime);
							if (Integer.parseInt(differenceTime1) > Integer.parseInt(timeVlue)) {
								result = true;
								break;
							}
						}
					}
				}
				if (!result) {
					return result;
				}
			}
		}
		return result;
	}

	/**
	 * The title may list alternatives separated by '|'. The snapshot counts if any alternative
	 * gives more than two lines before a "---" line, i.e. the matching line and at least two more.
	 */
	public boolean isExsitProc(String title, String proc) {
		if (proc == null) {
			return false;
		}
		String[] tables = title.split("\\|");
		for (String tableTitle : tables) {
			ArrayList<String> strs = getResult(tableTitle, "---", proc);
			if (strs.size() > 2) {
				return true;
			}
		}
		return false;
	}

	/**
	 * With no configured value, every argument is resolved and the values are chained through
	 * processItem, and a resolution exception gives false. With a value, exactly one argument is
	 * compared with it as [cell, value]; e.g. "Port.Err" with value "0" and Equals is true when
	 * that cell reads "0". With more arguments the list stays empty and the result is false.
	 */
	private boolean processParameters(DebugOperator li, String newBuffer) {
		ArrayList<String> result = new ArrayList<String>(50);
		ArrayList<String> args = li.getArgs();
		if (li.getValue() == null) {
			for (int j = 0; j < args.size(); j++) {
				try {
					result.add(processParameter(args.get(j), newBuffer));
				} catch (Exception e) {
					logger.error(e.getMessage());
					return false;
				}
			}
		} else {
			if (args.size() == 1) {
				result.add(processParameter(args.get(0), newBuffer));
				result.add(li.getValue());
			}
		}
		return this.processItem(result, li.getType());
	}

	/**
	 * Same as the Gather overload above, but cells are resolved for the given device and channel.
	 */
	private boolean processParameters(DebugOperator li, String newBuffer, String device, String channel,
			String deviceType, String channelType) {
		ArrayList<String> result = new ArrayList<String>(50);
		ArrayList<String> args = li.getArgs();
		if (li.getValue() == null) {
			for (int j = 0; j < args.size(); j++) {
				try {
					result.add(processParameter(args.get(j), newBuffer, device, channel, deviceType,
							channelType));
				} catch (Exception e) {
					logger.error(e.getMessage());
					return false;
				}
			}
		} else {
			if (args.size() == 1) {
				result.add(processParameter(args.get(0), newBuffer, device, channel, deviceType,
						channelType));
				result.add(li.getValue());
			}
		}
		return this.processItem(result, li.getType());
	}

	/**
	 * Mirror of processOperator that resolves every cell for the binding's device and channel,
	 * with the same And/Or pairwise combining.
	 */
	private boolean processOperstor(DebugOperator operators, String oldBuffer, String newBuffer, String device, String channel, String deviceType, String channelType) {
		boolean success = false;
		boolean[] tempSuccess = null;
		ArrayList<String> resultStr = null;
		if (operators == null) {
			return false;
		}
		if (operators.getType().equals(OperatorType.And) || operators.getType().equals(OperatorType.Or)) {
			ArrayList<DebugOperator> list = operators.getOperstors();
			tempSuccess = new boolean[list.size()];
			for (int i = 0; i < list.size(); i++) {
				DebugOperator li = list.get(i);
				if (li.getType().equals(OperatorType.And) || li.getType().equals(OperatorType.Or)) {
					tempSuccess[i] = processOperstor(li, oldBuffer, newBuffer, device, channel, deviceType, channelType);
				} else if (li.getType().equals(OperatorType.Changed) || li.getType().equals(OperatorType.UNChanged)) {
					resultStr = new ArrayList<String>(50);
					ArrayList<String> args = li.getArgs();
					for (int j = 0; j < args.size(); j++) {
						resultStr.add(processParameter(args.get(j), newBuffer, device, channel, deviceType, channelType));
					}
					if (args.size() == 1) {
						resultStr.add(processParameter(args.get(0), oldBuffer, device, channel, deviceType,
								channelType));
					}

					if (li.getType().equals(OperatorType.Changed)) {
						tempSuccess[i] = processItem(resultStr, OperatorType.Changed);
					} else if (li.getType().equals(OperatorType.UNChanged)) {
						tempSuccess[i] = processItem(resultStr, OperatorType.UNChanged);
					}
				} else {
					tempSuccess[i] = processParameters(li, newBuffer, device, channel, deviceType, channelType);
				}
			}
		}
		if(tempSuccess != null){
			if(tempSuccess.length == 1){
				return tempSuccess[0];
			}
			boolean temp = tempSuccess[0];
			for (int i = 1; i < tempSuccess.length; i++) {
				if (operators.getType().equals(OperatorType.And)) {
					if (temp && tempSuccess[i]) {
						success = true;
					} else {
						return false;
					}
				} else if (operators.getType().equals(OperatorType.Or)) {
					if (temp || tempSuccess[i]) {
						return true;
					}
				}
				temp = tempSuccess[i];
			}
			return success;
		}
		return success;
	}

	/**
	 * Handles "A+B" and "A-B" split at the first '+', else at the first '-'. The right side is
	 * used as a literal long if it parses, otherwise it is resolved as a cell; the left side is
	 * always resolved. E.g. "Port.Rx-5" with Rx reading "20" gives "15", and a non-numeric operand
	 * gives null. Without an operator the resolved value is returned; a dotted name that is not
	 * found gives null, and a plain name that is not found comes back unchanged.
	 */
	private String processParameter(String args, String resultBuffer) {
		String parameter = null;
		String strResult = null;
		if (args != null && !args.equals("")) {
			if (args.contains("+")) {
				int index = args.indexOf("+");
				parameter = args.substring(index + 1).trim();
				try {
					Long.parseLong(parameter);
				} catch (Exception e) {
					String temp = parameter;
					parameter = getDebugResult(temp, "----", resultBuffer);
				}
				strResult = args.substring(0, index).trim();
			} else if (args.contains("-")) {
				int index = args.indexOf("-");
				parameter = args.substring(index + 1).trim();
				try {
					Long.parseLong(parameter);
				} catch (Exception e) {
					String temp = parameter;
					parameter = getDebugResult(temp, "----", resultBuffer);
				}
				strResult = args.substring(0, index).trim();
			} else {
				strResult = args;
			}
			strResult = getDebugResult(strResult, "----", resultBuffer);
			if (args.contains("+")) {
				try {
					long args1 = Long.parseLong(parameter);
					long args2 = Long.parseLong(strResult);
					strResult = (args1 + args2) + "";
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			} else if (args.contains("-")) {
				try {
					long args1 = Long.parseLong(strResult);
					long args2 = Long.parseLong(parameter);
					strResult = (args1 - args2) + "";
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}
			return strResult;
		}
		return null;
	}

	/**
	 * Like the overload above, but a leading '+' or '-' is not taken as an operator, so "-5" goes
	 * whole to the resolver; cells are resolved for the given device and channel.
	 */
	private String processParameter(String args, String resultBuffer, String device,String channel, 
			String deviceType, String channelType) {
		String parameter = null;
		String strResult = null;
		if (args != null && !args.equals("")) {
			if (args.contains("+") && !args.startsWith("+")) {
				int index = args.indexOf("+");
				parameter = args.substring(index + 1).trim();
				try {
					Long.parseLong(parameter);
				} catch (Exception e) {
					String temp = parameter;
					parameter = getDebugResult(temp, "----", resultBuffer, device,
							channel, deviceType, channelType);
				}
				strResult = args.substring(0, index).trim();
			} else if (args.contains("-") && !args.startsWith("-")) {
				int index = args.indexOf("-");
				parameter = args.substring(index + 1).trim();
				try {
					Long.parseLong(parameter);
				} catch (Exception e) {
					String temp = parameter;
					parameter = getDebugResult(temp, "----", resultBuffer, device,
							channel, deviceType, channelType);
				}
				strResult = args.substring(0, index).trim();
			} else {
				strResult = args;
			}
			strResult = getDebugResult(strResult, "----", resultBuffer, device, channel,
					deviceType, channelType);

			if (args.contains("+") && !args.startsWith("+")) {
				try {
					long args1 = Long.parseLong(parameter);
					long args2 = Long.parseLong(strResult);
					strResult = (args1 + args2) + "";
				} catch (Exception e) {
					e.printStackTrace();
					logger.error(e.getMessage());
					return null;
				}
			} else if (args.contains("-") && !args.startsWith("-")) {
				try {
					long args1 = Long.parseLong(strResult);
					long args2 = Long.parseLong(parameter);
					strResult = (args1 - args2) + "";
				} catch (Exception e) {
					e.printStackTrace();
					logger.error(e.getMessage());
					return null;
				}
			}
			return strResult;
		}
		return null;
	}

	/**
	 * Splits on '\n' and ignores lines of one character or less. A line containing matchString
	 * starts the section; a later line starting with the end marker or '#' ends it and is itself
	 * excluded. Lines are trimmed and collected until that end, and only the first section is
	 * collected because endIndex is never reset. Since beginIndex 0 also means "not found", a
	 * match on the very first line is not picked up. E.g. "Port table","ID Rx Tx","1 20 3","----"
	 * with "Port" and "----" gives the first three lines.
	 */
	private ArrayList<String> getResult(String matchString, String endmatchString, String receivedBuffer) {
		String[] str = split(receivedBuffer, "\n");
		ArrayList<String> strsDate = new ArrayList<String>(50);
		int beginIndex = 0, endIndex = 0;
		for (int i = 0; i < str.length; i++) {
			if (str[i].length() > 1) {
				int index = str[i].indexOf(matchString);
				if (index > 0 || str[i].startsWith(matchString)) {
					beginIndex = i;
				}
				if (str[i].startsWith(endmatchString) || str[i].startsWith("#")) {
					if (beginIndex > 0 && beginIndex != i) {
						endIndex = i;
					}
				}
				if (beginIndex > 0 && endIndex == 0) {
					strsDate.add(str[i].trim());
				}
			}
		}
		return strsDate;
	}

	/**
	 * Resolves "Table.Column" to the first data row's cell. Header lines are those containing the
	 * column name after their first character; rows kept after them need the same token count and
	 * a numeric first token. A column not found gives null. For a name without exactly one dot,
	 * the section of that name is used, and the name comes back unchanged when nothing resolves,
	 * so numeric literals pass through.
	 */
	private String getDebugResult(String matchString, String endmatchString, String receivedBuffer) {
		ArrayList<String> resultStrs = new ArrayList<String>(50);
		String[] s = split(matchString, "\\.");
		int bIndex = 0;
		int bLength = 0;
		if (s.length == 2) {
			ArrayList<String> list = getResult(s[0], endmatchString, receivedBuffer);
			for (int i = 0; i < list.size(); i++) {
				// Trace for "Port.Rx" over "Port table","ID Rx Tx","1 20 3": the second line is
				// the header (bLength 3), "1 20 3" is kept, and the grid's column 1, row 1 gives
				// "20".
				int index = list.get(i).indexOf(s[1]);
				if (index > 0) {
					bIndex = i;
					bLength = getArrayLength(list.get(i));
					resultStrs.add(list.get(i));
				} else if (bIndex > 0) {
					if (bLength == getArrayLength(list.get(i))) {
						try {
							String temp = split(list.get(i), " ")[0];
							Long.parseLong(temp);
						} catch (Exception e) {
							break;
						}
						resultStrs.add(list.get(i));
					}
				}
			}
			if (resultStrs.size() > 1) {
				String[][] models = getArrayModel(resultStrs, bLength);
				int[] indexs = getRowIndex(models, s[1]);
				if (indexs[0] >= 0 && indexs[1] >= 0) {
					try {
						dottedResultBuffer.delete(0, dottedResultBuffer.length());
						return dottedResultBuffer.append(models[indexs[0]][indexs[1]]).toString();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} 
			}
			return null;
		}else{
			ArrayList<String> list = getResult(matchString, endmatchString, receivedBuffer);
			for (int i = 0; i < list.size(); i++) {
				int index = list.get(i).indexOf(matchString);
				if (index > 0) {
					bLength = getArrayLength(list.get(i));
					resultStrs.add(list.get(i));
				} else {
					if (bLength == getArrayLength(list.get(i))) {
						try {
							String temp = split(list.get(i), " ")[0];
							Long.parseLong(temp);
						} catch (Exception e) {
							break;
						}
						resultStrs.add(list.get(i));
					}
				}
			}
			if (resultStrs.size() > 1) {
				String[][] models = getArrayModel(resultStrs, bLength);
				int[] indexs = getRowIndex(models, matchString);
				plainResultBuffer.delete(0, plainResultBuffer.length());
				try {
					plainResultBuffer.append(models[indexs[0]][indexs[1]]);
				} catch (Exception e) {
					return matchString;
				}
				return plainResultBuffer.toString();
			}
		}
		return matchString;
	}

	/**
	 * Always points at grid row 1, the first row after the header, and at the column found by
	 * getRow, which is -1 when the header lacks the value.
	 */
	private int[] getRowIndex(String[][] models, String value) {
		int[] r = new int[2];
		int row = getRow(models, value);
		int column = 1;
		r[0] = column;
		r[1] = row;
		return r;
	}

	/**
	 * Returns the index of the last header cell (grid row 0) exactly equal to value, or -1.
	 */
	private int getRow(String[][] models, String value) {
		int row = -1;
		for (int j = 0; j < models[0].length; j++) {
			if (models[0][j] != null) {
				if (models[0][j].equals(value)) {
					row = j;
				}
			}
		}
		return row;
	}

	/**
	 * Device-aware version of the resolver. In the dotted branch a header may contain the column
	 * name anywhere, including at its start. Any later line with the header's token count and a
	 * numeric first token is kept. A trailing dot in matchString is put back on the column name
	 * because the tokenizer drops it. The row is then chosen by getRowIndex from device and
	 * channel rather than always being the first.
	 */
	private String getDebugResult(String matchString, String endmatchString, String receivedBuffer, String device,
								  String channel, String deviceType, String channelType) {
		ArrayList<String> resultStrs = new ArrayList<String>(50);
		String[] s = split(matchString, "\\.");
		int bIndex = 0;
		int bLength = 0;
		if (s.length == 2) {
			if (matchString.endsWith(".")) {
				s[1] += ".";
			}
			ArrayList<String> list = getResult(s[0], endmatchString, receivedBuffer);
			for (int i = 0; i < list.size(); i++) {
				int index = list.get(i).indexOf(s[1]);
				if (index >= 0) {
					bIndex = i;
					bLength = getArrayLength(list.get(i));
					resultStrs.add(list.get(i));
				} else if (bIndex >= 0) {
					if (bLength == getArrayLength(list.get(i))) {
						try {
							String temp = split(list.get(i), " ")[0];
							Long.parseLong(temp);
						} catch (Exception e) {
							break;
						}
						resultStrs.add(list.get(i));
					}
				}
			}
			if (resultStrs.size() > 1) {
				String[][] models = getArrayModel(resultStrs, bLength);
				int[] indexs = getRowIndex(models, s[1], device, channel, deviceType, channelType);
				if(indexs==null){
					return null;
				}else{
					if(indexs[0] >= 0 && indexs[1] >= 0){
						try {
							dottedResultBuffer.delete(0, dottedResultBuffer.length());
							return dottedResultBuffer.append(models[indexs[0]][indexs[1]]).toString();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}else{
						return null;
					}
				}
			}
			return null;
		}else{
			ArrayList<String> list = getResult(matchString, endmatchString, receivedBuffer);
			for (int i = 0; i < list.size(); i++) {
				int index = list.get(i).indexOf(matchString);
				if (index > 0) {
					bLength = getArrayLength(list.get(i));
					resultStrs.add(list.get(i));
				} else {
					if (bLength == getArrayLength(list.get(i))) {
						try {
							String temp = split(list.get(i), " ")[0];
							Long.parseLong(temp);
						} catch (Exception e) {
							break;
						}
						resultStrs.add(list.get(i));
					}
				}
			}
			if (resultStrs.size() > 1) {
				String[][] models = getArrayModel(resultStrs, bLength);
				int[] indexs = getRowIndex(models, matchString, device, channel, deviceType, channelType);
				plainResultBuffer.delete(0, plainResultBuffer.length());
				try {
					plainResultBuffer.append(models[indexs[0]][indexs[1]]);
				} catch (Exception e) {
					return matchString;
				}
				return plainResultBuffer.toString();
			}
		}
		return matchString;
	}

	/**
	 * Finds the value column, plus a device column when deviceType is set and a channel column
	 * when channelType is set; null and the text "null" both count as unset. It scans every grid
	 * row: channel-only needs the channel cell to match and device "0", device-only needs the
	 * device cell to match and channel "0", and with both columns both cells must match. E.g.
	 * header "Dev Chn Rx" with rows "0 1 20","0 2 7", device "0", channel "2" and value "Rx" gives
	 * row 2, column 2, i.e. "7". With no match the row is -1 and callers return null.
	 */
	private int[] getRowIndex(String[][] models, String value, String device, String channel, String deviceType,
			String channelType) {
		int changnelRow = -1;
		int deviceRow = -1;
		int[] r = new int[2];
		int row = getRow(models, value);
		int column = -1;
		if (deviceType == null || "null".equalsIgnoreCase(deviceType)) {
			if (channelType != null && !"null".equalsIgnoreCase(channelType)) {
				changnelRow = getRow(models, channelType);
			}
		} else {
			deviceRow = getRow(models, deviceType);
			changnelRow = getRow(models, channelType);
		}

		if ((deviceRow != -1 || changnelRow != -1) && row != -1) {
			for (int i = 0; i < models.length; i++) {
				if (deviceRow == -1) {
					if (changnelRow != -1) {
						if (models[i][changnelRow].equals(channel) && device.equals("0")) {
							r[0] = i;
							r[1] = row;
							return r;
						}
					} else {
						return null;
					}
				} else if (changnelRow == -1) {
					if (deviceRow != -1) {
						if (models[i][deviceRow].equals(device) && channel.equals("0")) {
							r[0] = i;
							r[1] = row;
							return r;
						}
					} else {
						return null;
					}
				} else {
					if (models[i][deviceRow].equals(device) && models[i][changnelRow].equals(channel)) {
						r[0] = i;
						r[1] = row;
						return r;
					}
				}

			}
		}
		r[0] = column;
		r[1] = row;
		return r;
	}

	/**
	 * Sends the command through the shared TelnetManager and clears its received buffer afterwards
	 * so the next command's reply starts empty. Any exception is logged and yields null, which
	 * processDebugModel treats as no snapshot.
	 */
	public String getString(String commond) {
		String str = null;
		try {
			str = TelnetManager.getInstance().sendCommond(commond);
			TelnetManager.getInstance().deleteReceivedBuffer();
		} catch (Exception e) {
			e.printStackTrace();
			logger.info(e.getMessage());
		}
		return str;
	}

	/**
	 * Keeps only non-empty tokens; tokens from split are never empty, so this mainly guards other
	 * inputs.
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

	/**
	 * Derives bindings from the snapshots already stored in the map for each module in the global
	 * module list. In each section of more than two lines, every line from the third one on with
	 * more than two tokens yields a clone of first. If the model's device is "NULL" (any case),
	 * device is "0" and channel is the first token; otherwise device and channel are the first two
	 * tokens, so row "3 1 up" gives device "3", channel "1". The finished list is published to
	 * GlobleInfo.
	 */
	public void getModuleRelationShip(ArrayList<BindRelationInfo> linkeds, ConcurrentHashMap<String, ProcInfo> map,
			BindRelationInfo first, DebugView debugView) {
		ArrayList<String> modules = GlobleInfo.intance.getModuleStates();
		for (int i = 0; i < modules.size(); i++) {
			String modluName = modules.get(i);
			String title = getTableTitle(modluName);
			ProcInfo oldBuffer = map.get(modluName);
			DebugModel model = debugView.getNameByModel(modluName);
			if (oldBuffer != null) {
				String str = oldBuffer.getMess();
				if (str != null) {
					String[] tables = title.split("\\|");
					for (String tableTitle : tables) {
						ArrayList<String> strs = getResult(tableTitle, "---", str);
						if (strs.size() > 2) {
							for (int j = 2; j < strs.size(); j++) {
								String[] temp = split(strs.get(j), " ");
								List<String> listStr = getStringList(temp);

								if (listStr.size() > 2) {
									BindRelationInfo newFirst = (BindRelationInfo) first.deepClone();
									if (newFirst != null) {
										if (model.getDevice().equalsIgnoreCase("NULL")) {
											relationBuffer.delete(0, relationBuffer.length());
											relationBuffer.append(modules.get(i));
											newFirst.setModel(relationBuffer.toString());
											newFirst.setDev("0");
											relationBuffer.delete(0, relationBuffer.length());
											relationBuffer.append(listStr.get(0));
											newFirst.setChn(relationBuffer.toString());
										} else {
											relationBuffer.delete(0, relationBuffer.length());
											relationBuffer.append(modules.get(i));
											newFirst.setModel(relationBuffer.toString());
											newFirst.setDev(listStr.get(0));
											relationBuffer.delete(0, relationBuffer.length());
											relationBuffer.append(listStr.get(1));
											newFirst.setChn(relationBuffer.toString());
										}
										ProcUtils.addBindRelationInfo(linkeds, newFirst);
									}
								}
							}
						}
					}
				}
			}
		}
		GlobleInfo.intance.setAllBindRelationInfo(linkeds);
	}

	/**
	 * Looks the title up by exact, case-sensitive name in the global debug view; it returns null
	 * when the view is missing or no model has that name.
	 */
	private String getTableTitle(String name) {
		DebugView view = GlobleInfo.intance.getDebugView();
		if (view != null) {
			for (int i = 0; i < view.getDebugModels().size(); i++) {
				DebugModel model = view.getDebugModels().get(i);
				String modelName = model.getName();
				if (name.equals(modelName)) {
					return model.getTableTitle();
				}
			}
		}else{
			return null;
		}
		return null;

	}

	/**
	 * Uses the same pattern that eqDate and timeDifferenceBySecond parse, so live snapshot times
	 * can be compared with each other; the default time zone applies.
	 */
	public String getCurrentTime() {
		SimpleDateFormat tempDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String datetime = tempDate.format(new java.util.Date());
		return datetime;
	}

	/**
	 * Reads the byte range from begin to end index recorded for the model and decodes it as UTF-8.
	 * It returns null when no range is recorded or the file cannot be opened. The range is marked
	 * unused afterwards whether or not the read succeeded.
	 */
	public static String offlineAnaylysisGetString(String model, String path) {
		String result = null;
		ProcOffLineInfo lineInfo = GlobleInfo.intance.getNewProcOffLineInfo(model);
		if (lineInfo == null) {
			return null;
		}
		int len = lineInfo.getEndIndex() - lineInfo.getBeginIndex();
		byte[] bytes = new byte[len];
		RandomAccessFile accessFile = null;
		try {
			accessFile = new RandomAccessFile(new File(path), "r");
			try {
				accessFile.seek(lineInfo.getBeginIndex());
				int length = accessFile.read(bytes, 0, len);
				if (length > -1) {
					result = new String(bytes, "UTF-8");
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			try {
				if (accessFile != null) {
					accessFile.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		lineInfo.setUse(false);
		return result;
	}
}
