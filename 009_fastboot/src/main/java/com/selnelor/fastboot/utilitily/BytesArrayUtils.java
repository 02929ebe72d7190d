/*
 * Static helpers that copy a string into a byte array and read a 4-byte int in a chosen byte
 * order.
 */
package com.selnelor.fastboot.utilitily;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BytesArrayUtils {
    
    public static void setString(byte[] buffer, int offset, int length, String str) throws IndexOutOfBoundsException {
    	
        final char[] strBuffer = str.toCharArray();
        final int writeLen =  Math.min(length, strBuffer.length);
        
        for (int i = 0 ; i< writeLen; i++) {
        	// Keeps only the low 8 bits of each char; bytes between the string's end and length
        	// are left untouched.
        	buffer[offset + i] = (byte) strBuffer[i];
        }
    }

    public static int getInt(byte[] buffer, int offset, ByteOrder order) throws IndexOutOfBoundsException {
    	final ByteBuffer bb = ByteBuffer.wrap(buffer, offset, 4);
        bb.order(order);
        return bb.getInt();
    }

}
