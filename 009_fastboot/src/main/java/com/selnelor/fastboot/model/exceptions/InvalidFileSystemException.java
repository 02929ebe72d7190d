/*
 * Checked exception that carries only a caller-supplied message, so callers must catch or declare
 * it.
 */
package com.selnelor.fastboot.model.exceptions;

/**
 * 无效的文件系统<br/>
 * 
 */
public class InvalidFileSystemException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidFileSystemException(String message) {
        super(message);
    }
}
