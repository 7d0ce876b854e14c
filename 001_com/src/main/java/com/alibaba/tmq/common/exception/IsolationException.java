package com.alibaba.tmq.common.exception;

/**
 * The client runs in the isolated environment and makes no calls.
 */
public class IsolationException extends TMQException {

	private static final long serialVersionUID = 1L;

	public IsolationException(String message) {
		super(message);
	}
}
