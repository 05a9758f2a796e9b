/*
 * Base checked exception of the executor. Both constructors hand the message, and the cause if
 * given, straight to Exception.
 */
package com.zenmedex;

/**
 * Checked exception raised by the workflow executor.
 */
public class CesiumException extends Exception {

    public CesiumException(String message) {
        super(message);
    }

    public CesiumException(String message, Throwable cause) {
        super(message, cause);
    }
}
