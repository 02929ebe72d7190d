/*
 * Parses multi-line proc text into TimeLine name/value entries. getLineVbResult is the core step:
 * it finds a header line that contains two keywords and collects the header plus each following
 * row with the same number of space-separated fields, until an end marker. The other methods read
 * columns from those rows with getStringValue. They either create TimeLine entries
 * (getFrameRateSize, getPoolIdModel, initMedia_mem with init true) or update entries already in
 * the list by exact name (getFrameRate, getPoolId, setValue). The create call must run before the
 * update call that uses the same name prefix, or the update finds nothing. The static buffer and
 * tempFloat are shared by every instance and call.
 */
package com.selnelor.proc.server;

import com.selnelor.proc.core.TimeLine;
import com.selnelor.proc.utils.ProcUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TimelineServer {

	/**
	 * Scratch space shared by getLineVbResult and getStringValue. Each of them clears it before
	 * appending and hands out a toString copy, so a returned string is not changed by later calls.
	 */
	private static StringBuffer buffer = new StringBuffer(1000);
	/**
	 * Shared holder for the two parsed values; getFrameRate returns a clone so callers never alias
	 * it, and clears both values on entry so a field that is not matched gives 0.
	 */
	private static float tempFloat[] = new float[2];
	static Logger  logger = LogManager.getLogger(ProcUtils.class); 

	/*****************************************************************************
	 * Description : 计算字符串数组的长度
	 * Calls       : none
	 * Data Changes: none
	 * Input       : String line
	 * Output      : none
	 * Return      : int
	 *****************************************************************************/
	public int getArrayLength(String line) {
		// Counts the non-empty tokens after splitting on single spaces, so runs of spaces do not
		// add fields: "a   b" splits into "a", "", "", "b" and counts 2. Tabs are not separators.
		int bLength = 0;
		String[] resultStr = null;

		resultStr = line.split(" ");
		for (int j = 0; j < resultStr.length; j++) {
			if (resultStr[j].trim().length() > 0) {
				bLength += 1;
			}
		}

		return bLength;
	}


	/**
	 * 获取本地proc结果，mmz和vb
	 * @param proc
	 * @return
	 */
	public float[] getFrameRate(String proc, String field1, String field2){
		// Reads the text between the first ":" and the first "kB" of the matching line. For
		// example "MemTotal:   1024 kB" gives "   1024 " and then 1024. If there is no "kB" the
		// substring throws and that slot stays 0.
		String[] lines = proc.split("\n");
		tempFloat[0] = 0;
		tempFloat[1] = 0;

		
		for(int i=0; i<lines.length; i++){
			String temp = lines[i];
			if(temp.startsWith(field1)){
				try{
					String resultStr = temp.substring(temp.indexOf(":")+1, temp.indexOf("kB"))+"";
					tempFloat[0] = Float.parseFloat(resultStr.trim());
				}catch(Exception e){
					tempFloat[0] = 0;
					e.printStackTrace();
					logger.info(e.getMessage());
				}

			}else if(temp.startsWith(field2)){
				try{
					String resultStr = temp.substring(temp.indexOf(":")+1, temp.indexOf("kB"))+"";
					tempFloat[1] = Float.parseFloat(resultStr);
				}catch(Exception e){
					tempFloat[1] = 0;
					e.printStackTrace();
					logger.info(e.getMessage());
				}
				break;
			}
		}
		return tempFloat.clone();
	}

	/**
	 * 获取帧率proc结果
	 * @param proc
	 */
	public void getFrameRateSize( String proc, String field1, String field2, String name, List<TimeLine> resultList){

		TimeLine line = null;

		// Element 0 is the header row itself and the data rows follow it. Fewer than two elements
		// means no data rows, so nothing is added.
		List<String> list = getLineVbResult(field1, field2, "----", proc);
		if(list.size()<2){
			return;
		}


		// Starts at 1 to skip the header. The entry name is name plus column 0. VDEC takes column
		// 1 and VENC takes column 8. If parsing fails, the entry is still added without a value
		// set. Any other name adds nothing.
		for(int j=1;j<list.size();j++){
			if(name.equalsIgnoreCase("VDEC")){
				line = new TimeLine();
				line.setName(name + getStringValue(list.get(j), 0));
				try{
					line.setValue(Float.parseFloat(getStringValue(list.get(j), 1)));
				}catch (Exception e) {
					e.printStackTrace();
				}
				resultList.add(line);					
			}else if(name.equalsIgnoreCase("VENC")){
				line = new TimeLine();
				line.setName(name + getStringValue(list.get(j), 0));
				try{
					line.setValue(Long.parseLong(getStringValue(list.get(j), 8)));
				}catch (Exception e) {
					e.printStackTrace();
				}
				resultList.add(line);
			}

		}

	}

	/**
	 * 获取帧率proc结果
	 * @param proc
	 */
	public void getFrameRate( String proc, String field1, String field2, String name, List<TimeLine> resultList){

		List<String> list = getLineVbResult(field1, field2, "----", proc);
		String temp = null;
		String nameStr = null;
		float ValueStr;
		String[] tempString = null;
		int curFrmRateIndex = -1;


		if(list.size()>=2){
			temp = list.get(0);
			tempString = temp.split(" ");

			// Finds field2's position among the header's non-empty tokens. The counter starts at
			// -1 and is incremented before the compare, so header "ID  Type  FrmRate" with field2
			// "FrmRate" gives 2. If field2 is absent, the index ends on the last column.
			for(int i=0; i<tempString.length; i++){
				if(!tempString[i].isEmpty()){
					curFrmRateIndex++;
					if(tempString[i].equals(field2)){
						break;
					}
				}
			}

			// Only updates entries already named name plus column 0, for example ones created by
			// getFrameRateSize. Unlike getFrameRateSize, the name check here is case-sensitive.
			for(int j=1;j<list.size();j++){
				if(name.equals("VDEC")){
					try{
						nameStr = name+getStringValue(list.get(j), 0);
						ValueStr = Float.parseFloat(getStringValue(list.get(j), curFrmRateIndex));
						setValue(nameStr, ValueStr, resultList);
					}catch (Exception e) {
						e.printStackTrace();
					}
				}else if(name.equals("VENC")){
					try{
						nameStr = name + getStringValue(list.get(j), 0);
						ValueStr = Float.parseFloat(getStringValue(list.get(j), curFrmRateIndex));
						setValue(nameStr, ValueStr, resultList);
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

	}

	public void getPoolIdModel(String proc, String field, List<TimeLine> resultList){
		TimeLine line = null;

		// Creates one entry per row, named field plus column 0, with column 8 as its value.
		// getPoolId later refreshes these same names.
		List<String> list = getLineVbResult(field, "MinFree", "----", proc);

		// Needs the header plus at least one row, matching the size<2 check in
		// getFrameRateSize.
		if(list.size() >= 2){
			for(int j=1;j<list.size();j++){
				line = new TimeLine();
				line.setName(field + getStringValue(list.get(j), 0) );
				try{
					line.setValue(Float.parseFloat(getStringValue(list.get(j), 8)));
				}catch (Exception e) {
					e.printStackTrace();
				}
				resultList.add(line);
			}
		}
	}


	/**
	 * Updates only the first entry whose name matches exactly. If no entry matches, the value is
	 * dropped.
	 */
	private void setValue(String name, float value, List<TimeLine> resultList ){
		for(int i=0; i<resultList.size(); i++){
			if(resultList.get(i).getName().equals(name)){
				resultList.get(i).setValue(value);
				break;
			}
		}
	}

	/*****************************************************************************
	 * Description : 解析proc的所有脚本信息
	 * Calls       : getLineVbResult
	 * Data Changes: resultList
	 * Input       : String field ,poolid/MEM_DEV,/VDec/VENC
	 * Output      : none
	 * Return      : void
	 *****************************************************************************/
	public void getPoolId(String proc, String field, List<TimeLine> resultList){

		// Same rows and columns as getPoolIdModel, but it only updates existing entries and never
		// adds one.
		List<String> list = getLineVbResult(field, "MinFree", "----", proc);
		if(list.size() >= 2){
			for(int j=1;j<list.size();j++){
				try{
					setValue(field+getStringValue(list.get(j), 0), Float.parseFloat(getStringValue(list.get(j), 8)), resultList);
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}



	/**************************************************************************************
	 * Description : 解析proc的所有信息，找到所有匹配项
	 * Calls       : getArrayLength
	 * Data Changes: none
	 * Input       : String matchString1 关键字, String matchString2
	 * Output      : none
	 * Return      : List<String>
	 *************************************************************************************/
	/**
	 * [proc输出结果，正确的输出]

	 pool  0:      4608k type:              1pic
	 --------------------------------------------------------------------------------------
	 MinFree   Payoff   UserCnt   U[0]      U[1]         U[2]         U[3]

	 2048k 0-1-6      2     TestPool8 _1
	 1k    1-1-36     1     TestPool10 _1                  

	 pool  1:       590k type:     2:   420k    1pic      
	 ----------------------------------------------------------------------------------------
	 MinFree   Payoff   UserCnt   U[0]      U[1]         U[2]         U[3]

	 3D:
	 420k 1-2-4      2     AM_FW ATTR         AM_FW ATTR           
	 1k  1-3-36     1     TestPool12 _1                  
	 1k    2-2-8      2     TestPool6 _1         AM_FW ATTR           
	 1k    2-3-12     1     TestPool3 _1                   
	 1k    3-2-36     1     TestPool2 _1   
	 */
	public List<String> getLineVbResult(String matchString1,String matchString2,String endmatchString, String receivedBuffer) {

		String[] strs = receivedBuffer.split("\n");
		List<String> strsDate = new ArrayList<String>(100);
		String title = null;

		int beginIndex = 0;
		int endIndex = 0;
		for (int i = 0; i < strs.length; i++) {
			// Lines of 10 characters or fewer never become a header, a row or an end marker, so
			// blank lines and short lines such as "3D:" are skipped.
			if (strs[i].length() <= 10) {
				continue;
			}
			// A repeat of the current header is not added again. It reopens capture, so rows of a
			// later section with the same header keep being collected.
			if (title != null && title.equals(strs[i])) {
				endIndex = 0;
				continue;
			}
			//匹配title
			if ((strs[i].indexOf(matchString1) >= 0 && strs[i].indexOf(matchString2) >= 0)
					|| (strs[i].startsWith(matchString1) && strs[i].startsWith(matchString2))) {//match start
				// The header matches itself on field count below, so it is added to the list
				// before its rows.
				title = strs[i];
				beginIndex = i;
				endIndex = 0;
			}
			// A line starting with endmatchString or "#" closes capture. It needs an open header
			// on an earlier line, and beginIndex must be above 0, so a header on the very first
			// line never starts capture.
			if (strs[i].startsWith(endmatchString) || strs[i].startsWith("#")) {//match end
				if (beginIndex > 0 && beginIndex != i) {
					endIndex = i;
				}
			}
			// Keeps only lines with the header's field count. With header "MinFree Payoff UserCnt"
			// (3 fields), the row "2048k   0-1-6   2" is kept trimmed, and a longer pool summary
			// line is dropped.
			if (beginIndex > 0 && endIndex == 0) {

				int result0 = getArrayLength(title);
				int result1 = getArrayLength(strs[i]);

				if(result0 == result1){
					buffer.delete(0, buffer.length());//清空
					buffer.append(strs[i].trim());
					strsDate.add(buffer.toString());					
				}
			}


		}
		return strsDate;
	}


	/**
	 * 取出以空格分隔的第index个非空字段，不存在时返回"0"
	 * @return String
	 */
	public String getStringValue(String line, int index) {
		int i = 0;
		String resultTempStr[] = null;

		buffer.delete(0, buffer.length());

		// The index counts only non-empty tokens from 0. If the line has fewer fields the method
		// returns "0", which the callers then parse as the value 0.
		resultTempStr = line.split(" ");
		for(int j = 0; j < resultTempStr.length; j ++) {
			if (resultTempStr[j].length()> 0) {
				if (index == i) {
					buffer.append(resultTempStr[j]);
					return buffer.toString();
				} else {
					i += 1;
				}
			}
		}

		return "0";
	}



	/**
	 * 解析remain之后到"KB"之间的数值
	 * 
	 *  解析出错时返回0
	 */
	public int getMedia_mem(String info,String remain){
		try{
			// Uses the last occurrence of remain and reads up to the first "KB" after it. For
			// "remain = 512KB" with remain "remain", temp is "= 512", the first character is
			// dropped and the result is 512. Any exception gives 0.
			int lastIndex = info.lastIndexOf(remain);
			String temp = info.substring(lastIndex+remain.length(), info.indexOf("KB", lastIndex)).trim() + "";
			int eq = temp.indexOf("=");

			String media_memValue = "";
			if ( eq >= 0){
				media_memValue = temp.substring(1).trim();
			}else{
				media_memValue = temp;
			}

			return Integer.parseInt(media_memValue);
		}catch (Exception e) {
			return 0;
		}		
	}

	/**
	 * 解析remain之后到"KB"之间的数值，更新或添加media_Mem项
	 * 
	 *  init为true时返回"total size"的数值，否则或解析出错时返回0
	 */
	public int initMedia_mem(String info, String remain, List<TimeLine> originalResultList, boolean init){
		int valueTotal = 0;
		try{

			int lastIndex = info.lastIndexOf(remain);
			String temp = info.substring(lastIndex+remain.length(), info.indexOf("KB", lastIndex)).trim() + "";
			int eq = temp.indexOf("=");

			String media_memValue = "";
			if ( eq >= 0){
				media_memValue = temp.substring(1).trim();
			}else{
				media_memValue = temp;
			}

			int value = Integer.parseInt(media_memValue);

			// With init false, the MEDIA_MEM entry is updated (matched case-insensitively, so it
			// also finds "media_Mem") and the method returns 0.
			if(!init)
			{	
				for(int i=0;i<originalResultList.size();i++)
				{
					if(originalResultList.get(i).getName().equalsIgnoreCase("MEDIA_MEM"))
					{
						originalResultList.get(i).setValue(value);
						break;
					}
				}
			}else
			{
				// With init true, the "total size ... KB" number is parsed the same way and
				// returned. The new media_Mem entry is appended only after both numbers parse. On
				// any exception nothing is added and 0 is returned.
				int lastIndexTotalSize = info.lastIndexOf("total size");
				String tempSize = info.substring(lastIndexTotalSize+"total size".length(), info.indexOf("KB", lastIndexTotalSize)).trim() + "";
				int eqTotel = tempSize.indexOf("=");

				String media_memValue_total_size = "";
				if ( eqTotel >= 0){
					media_memValue_total_size = tempSize.substring(1).trim();
				}else{
					media_memValue_total_size = tempSize;
				}
				valueTotal = Integer.parseInt(media_memValue_total_size);
				TimeLine t = new TimeLine();
				t.setName("media_Mem");
				t.setValue(value);
				originalResultList.add(t);
			}
		}catch (Exception e) {
			return valueTotal;
		}
		return valueTotal;
	}
}
