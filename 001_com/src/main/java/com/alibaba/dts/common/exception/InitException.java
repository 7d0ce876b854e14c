/*
 * Checked exception for a failed start, with the usual three constructors; given only a cause, the
 * cause's toString becomes the message.
 */
package com.alibaba.dts.common.exception;

/**
 * A client part could not start.
 */
public class InitException extends Exception {

    private static final long serialVersionUID = 1L;

    public InitException(String message) {
        super(message);
    }

    public InitException(String message, Throwable cause) {
        super(message, cause);
    }

    public InitException(Throwable cause) {
        super(cause);
    }
}
