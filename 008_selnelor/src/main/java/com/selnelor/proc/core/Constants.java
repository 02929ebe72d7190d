/*
 * Shared constants for collecting board statistics. They include shell commands that read CPU,
 * video buffer, decoder, encoder, memory and media-memory figures, along with category keys, chart
 * titles, unit suffixes, file extensions, folder names and small integers.
 */
package com.selnelor.proc.core;

public class Constants {
	/**
	 * top's output is piped through grep so only lines beginning with "CPU:" are kept.
	 */
	public final static String CPU_COMMOND = "top | grep ^CPU:";
	public final static  String VB_COMMOND = "cat /proc/umap/vb";
	public final static  String VDEC_COMMOND = "cat /proc/umap/vdec";
	public final static  String VENC_COMMOND = "cat /proc/umap/venc";
	public final static  String MEM_COMMOND = "cat /proc/meminfo";
	/**
	 * Only lines containing "remain" are kept from the media-memory listing.
	 */
	public final static  String MEDIA_MEM_COMMOND = "cat /proc/media-mem | grep remain";
	public final static  String LOGMPP_COMMOND = "cat /dev/logmpp";
	
	
	/**
	 * This is the system property key, not a separator itself; System.getProperty with it yields
	 * the platform line ending.
	 */
	public final static String SEPARATOR = "line.separator";
	/**
	 * VB is all upper case while poolId is mixed case, so the two strings compare unequal.
	 */
	public final static String VB = "POOLID";
	public final static String poolId = "PoolId";
	public final static String VDEC = "VDEC";
	public final static String VENC = "VENC";
	public final static String MEM = "MEM"; 
	public final static String CPU = "CPU";
	public final static String DDR = "DDR";
	public final static String TIME = "Time";
	public final static String IO = "IO";
	public final static String USR = "USR";
	public final static String SYSTEM = "SYSTEM";

	/**
	 * A 24-hour time pattern, so a value such as 14:05:09 is formatted without a date.
	 */
	public final static String DATEFORMAT = "HH:mm:ss";
	public final static String WARNING = "warning";
	public final static String INFO = "info";
	public final static String ERROR = "error";
	
	public final static String NULL = "null";
	/**
	 * Unit suffixes; all but REMAINPERCANTEGE start with a leading space.
	 */
	public final static String PERCANTEGE = " (%)";
	public final static String VBPERCANTEGE = " (MinFree Num)";
	public final static String VDECPERCANTEGE = " (fps)";
	public final static String MENPERCANTEGE = " (MemFree KB)";
	public final static String REMAINPERCANTEGE = "(remain KB)";
	
	public final static String BBRACKET = "[";
	public final static String EBRACKET = "]";
	/**
	 * TIMEBEGIN and TIMEEND hold the same CRLF sequence.
	 */
	public final static String TIMEBEGIN = "\r\n";
	public final static String TIMEEND = "\r\n";
	
	public final static String TXT = ".txt";
	public final static String CSV = ".csv";
	public final static String PROCINFORESULT = "PROCTXTRESULT";
	public final static String PROCSAVEPATH = "PROCEXCELRESULT";
	public final static String LOGMPPSAVEPATH = "LOGMPPEXCELRESULT";
	
	public final static String TEMPPATH = "TEMP";
	
	public final static String titleCpu = "CPU";
	public final static String titleVb = "VB";
	public final static String titleVdec = "VDEC";
	public final static String titleVenc = "VENC";
	public final static String titleDdr = "DDR";
	public final static String titleMem = "MEM";
	public final static String titleMEDIA_MEM = "MEDIA_MEM";


	public final static int BUFFERSIZE = 100000;
	
	/**
	 * Named integers; THOUSANDF holds 2000.
	 */
	public final static int ZERO = 0;
	public final static int ONE = 1;
	public final static int TWO = 2;
	public final static int THREE = 3;
	public final static int FOUR = 4;
	public final static int FIVE = 5;
	public final static int THOUSAND = 1000;
	public final static int THOUSANDF = 2000;
	public final static int THIRTY = 30;
}
