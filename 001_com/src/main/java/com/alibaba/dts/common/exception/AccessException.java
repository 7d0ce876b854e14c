package com.alibaba.dts.common.exception;

/**
 * The local store could not be read or written.
 */
public class AccessException extends Exception {

    private static final long serialVersionUID = 1L;

    public AccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
