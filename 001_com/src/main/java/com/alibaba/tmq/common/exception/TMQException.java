package com.alibaba.tmq.common.exception;

/**
 * A call of the message-queue client failed.
 */
public class TMQException extends Exception {

	private static final long serialVersionUID = 1L;

	public TMQException(String message) {
		super(message);
	}

	public TMQException(Throwable cause) {
		super(cause);
	}
}
