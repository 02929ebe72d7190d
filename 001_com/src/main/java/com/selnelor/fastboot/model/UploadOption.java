/*
 * Pairs each upload option with a display description and looks options up from descriptions.
 */
package com.selnelor.fastboot.model;

import java.util.Collection;
import java.util.HashMap;
import java.util.Set;

public enum UploadOption {
	DATA_NO_OOB,
	DATA_OOB;
	
	private static HashMap<UploadOption,String> map;
	
	static{
		map=new HashMap<UploadOption, String>();
		map.put(DATA_NO_OOB, "Data without OOB(such as fastboot/kernel/ubifs/ etc.)");
		map.put(DATA_OOB, "Data with OOB(such as yaffs etc.)");
	}
	
	/**
	 * Order follows HashMap iteration, not declaration order.
	 */
	public static String[] descriptions(){
		Collection<String> values = map.values();
		return values.toArray(new String[values.size()]);
	}

	public static String description(UploadOption option){
		return map.get(option);
	}
	
	/**
	 * Needs an exact, case-sensitive match with a description; null or an unmatched string gives
	 * null.
	 */
	public static UploadOption findUpdateOption(String desc){
		
		if (desc==null) {
			return null;
		}
		Set<UploadOption> keySet = map.keySet();
		for (UploadOption updateOption : keySet) {
			if (desc.equals(description(updateOption))) {
				return updateOption;
			}
		}
		return null;
	}
	
}
