/*
 * Lists the kinds of operation, from burning to checksums, that an event can name.
 */
package com.selnelor.fastboot.model.event;

/**
 * Event type
 */
public enum EventType {
    BURN,
    ERASE,
    UPLOAD,
    CHECK,
    CREATE_IMAGE,
    CREATE_USB_PACKAGE,
    CHECK_SUM,
    DDR_BURN,
    ;
}
