package com.alibaba.tmq.common.exception;

/**
 * The client failed: not started, a message it could not handle, or no answer in time.
 */
public class TMQClientException extends TMQException {

	private static final long serialVersionUID = 1L;

	public TMQClientException(String message) {
		super(message);
	}

	public TMQClientException(Throwable cause) {
		super(cause);
	}
}
