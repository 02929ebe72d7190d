/*
 * Builds tftp serial commands that move a file between host and board memory, each with a timeout
 * sized from the transfer length. Both factories share the same "0x" prefix rule for addresses and
 * the same timeout formula. The speed in that formula comes from the command-line config or from
 * the stored preferences.
 */
package com.selnelor.fastboot.commands;

import com.selnelor.fastboot.model.config.PreferenceConfig;
import com.selnelor.fastboot.preferences.FastbootPreferences;
import com.selnelor.fastboot.utilitily.HiToolUtils;

import java.io.File;

/**
 * Class for command: tftp
 */
public class TFTPCommand extends SerialCommand {
	private static final String KEY_TFTP = "tftp";
	private TFTPCommand(String command){
		setCommand(command);
	}
	public static TFTPCommand download(File file,String address){
		StringBuilder sb = new StringBuilder();
		sb.append(KEY_TFTP).append(" ");
		if(!address.startsWith("0x")){
			sb.append("0x");
		}
		sb.append(address)
		.append(" ")
		.append(file.getName());
		TFTPCommand tftpCommand = new TFTPCommand(sb.toString());
		long timeout = calculateTimeout(file.length());
		tftpCommand.setTimeout(timeout);
		return tftpCommand;
	}
	 /**
	  * Worked example: a len of 10,000,000 at speed 1,000,000 gives (10 + 2) * 1000 = 12000. The
	  * quotient is truncated and two units are always added, so even an empty file yields 2000.
	  */
	 private static long calculateTimeout(long len) {

        int speed = 0;
        if (HiToolUtils.isCmdLine()) {
            speed = PreferenceConfig.getTftpSpeed();
        } else {
            speed = FastbootPreferences.getInt("selnelor.fastboot.tftp.speed");
        }

        // A speed of zero is raised to 1 so the division below cannot fail.
        if (speed == 0) {
            speed = 1;
        }
        return (len / speed + 2) * 1000;
    }
	public static TFTPCommand upload(File file,String address,String length){
		StringBuilder sb = new StringBuilder();
		sb.append(KEY_TFTP).append(" ");
		if(!address.startsWith("0x")){
			sb.append("0x");
		}
		sb.append(address).append(" ")
		.append(file.getName()).append(" ");
		if(!length.startsWith("0x")){
			sb.append("0x");
		}
		sb.append(length);
		TFTPCommand tftpCommand = new TFTPCommand(sb.toString());
		// The timeout follows the requested length text, passed through the inherited getLength,
		// not the size of the local file.
		long timeout = calculateTimeout(getLength(length));
		tftpCommand.setTimeout(timeout);
		return tftpCommand;
	}
}
