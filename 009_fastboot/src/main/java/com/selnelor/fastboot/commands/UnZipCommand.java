/*
 * Builds the unzip command from a source and a destination address, adding "0x" to each address
 * that lacks it.
 */
package com.selnelor.fastboot.commands;

/**
 * Class for command: unzip
 */
public class UnZipCommand extends SerialCommand {
	private static final String KEY_UNZIP = "unzip";
	/**
	 * Every instance shares this builder, and each unzip call clears it first, so toString returns
	 * the text of the most recent call.
	 */
	private static StringBuilder sb = new StringBuilder();
	
	private UnZipCommand(String command){
		setCommand(command);
	}
	public static UnZipCommand unzip(String srcAddr,String dstAddr){
		sb.delete(0, sb.length());
		sb.append(KEY_UNZIP).append(" ");
		if(!srcAddr.startsWith("0x")){
			sb.append("0x");
		}
		sb.append(srcAddr).append(" ");
		if(!dstAddr.startsWith("0x")){
			sb.append("0x");
		}
		sb.append(dstAddr);
		UnZipCommand unZipCommand = new UnZipCommand(sb.toString());
		return unZipCommand;
	}
	@Override
	public String toString() {
		return sb.toString();
	}

}
