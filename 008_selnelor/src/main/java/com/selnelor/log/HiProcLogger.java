package com.selnelor.log;

import com.selnelor.console.HiProcConsoleFactory;

import java.io.IOException;

/**
 * MppLogger Class print some information to log console.
 * 
 * 
 */
public class HiProcLogger {
	
	/**
	 * Writes the text as UTF-8 bytes with no newline added; a null message throws.
	 */
	public static void info(String mess){
		try {
			HiProcConsoleFactory.getDefaultConsole().getInfoStream().write(mess.getBytes("UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
