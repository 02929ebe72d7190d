/*
 * Checked exception that holds only a message, with no cause and no extra fields.
 */
package com.selnelor.fastboot.model.receive;

public class ReceiveTimeOutException extends Exception {
    private static final long serialVersionUID = 1L;

    public ReceiveTimeOutException(String message) {
        super(message);
    }
}
