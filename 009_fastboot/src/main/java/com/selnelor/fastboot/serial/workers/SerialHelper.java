package com.selnelor.fastboot.serial.workers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists serial port names reported by the bootrom library as one ';'-separated string.
 */
public class SerialHelper {
	private static final String SEPARATOR = ";";
	protected static final int SERIAL_PORTS_LENGTH = 300;
	/**
	 * Shared static buffer of 300 bytes, so concurrent scans overwrite each other's results.
	 */
	protected static final byte[] SERIAL_PORTS_RECEIVED = new byte[SERIAL_PORTS_LENGTH];
	
    /**
     * get all com ports from the bootrom library
     * 
     * @return ports
     */
    public static List<String> getSerialPorts() {
        String[] comNameList = arraySerialPortsByStr();
        List<String> serialPorts = new ArrayList<String>();
        for (int i = 0; i < comNameList.length; i++) {
            serialPorts.add(comNameList[i]);
        }
        return serialPorts;
    }
	
    /**
     * get all com ports from the bootrom library
     * 
     * @return ports
     */
    public static String[] arraySerialPortsByStr() {
        Arrays.fill(SERIAL_PORTS_RECEIVED, (byte) 0);
        int result = CallLibBootromWorker.ScanSerialPort(SERIAL_PORTS_RECEIVED,SERIAL_PORTS_LENGTH);
        if (0 == result) {
            // Only the bytes before the first NUL become a string, so unused bytes are not
            // attached to the last name.
            int len = 0;
            while (len < SERIAL_PORTS_LENGTH && SERIAL_PORTS_RECEIVED[len] != 0) {
                len++;
            }
            return new String(SERIAL_PORTS_RECEIVED, 0, len).split(SEPARATOR);// $NON-NLS-1$
        }
        // On failure the result holds one empty name rather than being empty.
        return new String[] { "" };// $NON-NLS-1$
    }

}
